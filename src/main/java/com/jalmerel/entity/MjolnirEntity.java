/*
 * Runs a thrown hammer projectile whose physics run only on the server. launch spawns it with a
 * copied item, a charge and a full-power flag, all synced to clients. Each tick sweeps the step's
 * path for hits; impactEntity or impactBlock applies damage, then impactAt adds effects and an
 * area blast. Both then call settle, which either starts a return flight run by tickReturn
 * (Loyalty plus a reachable owner) or calls drop to spawn the item. The resolved flag stops a
 * second hand-off, returning and restored pick the tick branch, and LAST keeps a readable result
 * per hammer id.
 */
package com.jalmerel.entity;

import com.jalmerel.advancement.HuntikCriteria;
import com.jalmerel.artifact.mjolnir.MjolnirArtifact;
import com.jalmerel.network.MjolnirShakePayload;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.spell.SpellEffects;
import com.jalmerel.spell.SpellTargeting;
import com.jalmerel.spell.catalog.SpellDispel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * A thrown Mjolnir. This entity flies through the world, can strike entities
 * anywhere along its path, and — for Loyalty-enchanted hammers — returns to the
 * thrower after the throw.
 *
 * <p>Server-side physics run only on the server; the rendered ItemStack, charge
 * and full-power flag are synced to clients. Projectiles move in large discrete
 * steps, which is why a per-tick swept collision check is used: without it a
 * Mjolnir at close range could pass clean through a mob between ticks.</p>
 */
public final class MjolnirEntity extends Projectile {
    /**
     * Synced copy of the thrown stack, used for rendering; it is cleared to empty once the hammer
     * is dropped or handed back, which makes loyalty() read 0 from then on.
     */
    private static final EntityDataAccessor<ItemStack> ITEM =
            SynchedEntityData.defineId(MjolnirEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Integer> CHARGE =
            SynchedEntityData.defineId(MjolnirEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FULL =
            SynchedEntityData.defineId(MjolnirEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Dust colour shared by the flight trail and the impact burst.
     */
    private static final Vector3f TRAIL = new Vector3f(0.75F, 0.88F, 1.0F);

    /** Last throw diagnostic, keyed by hammer UUID. */
    public static final Map<UUID, String> LAST = new ConcurrentHashMap<>();

    /**
     * Entity excluded from both the direct hit and the area blast; null means nobody is excluded.
     */
    @Nullable
    private UUID assistant;
    /**
     * Sum of the per-tick motion lengths, compared against 56 * range to switch from light to
     * heavy gravity.
     */
    private double travelled;
    /**
     * Set once the item has been dropped or delivered; impacts, drop and remove() check it so the
     * stack is handed off only once.
     */
    private boolean resolved;
    /**
     * Set when loaded from save; the next server tick settles the hammer in place instead of
     * flying on.
     */
    private boolean restored;
    private boolean returning;
    /**
     * Ticks spent returning; past 400 the hammer is delivered wherever it is.
     */
    private int returnTicks;
    /**
     * Fallback settle point if the hammer falls below the world's minimum build height.
     */
    private Vec3 launchedFrom = Vec3.ZERO;

    public MjolnirEntity(EntityType<? extends MjolnirEntity> type, Level level) {
        super(type, level);
    }

    /** Launch a hammer from the owner's eyes along {@code direction}. {@code full}
     *  marks a full-power throw. */
    public static MjolnirEntity launch(ServerLevel level, LivingEntity owner,
                                       @Nullable UUID assistant, ItemStack hammer,
                                       int charge, boolean full, Vec3 direction) {
        MjolnirEntity entity = new MjolnirEntity(ModEntities.MJOLNIR.get(), level);
        entity.setOwner(owner);
        entity.assistant = assistant;
        entity.setItem(hammer);
        entity.entityData.set(CHARGE, charge);
        entity.entityData.set(FULL, full);
        // Marker kept in persistent data, beside the synced FULL flag, so other code can read it
        // from the entity.
        if (full) entity.getPersistentData().putBoolean("huntik:mjolnir_full_power", true);

        Vec3 forward = direction.normalize();
        // Spawns 0.8 blocks ahead of the eyes and 0.2 lower, along the normalized direction.
        Vec3 spawn = owner.getEyePosition().add(forward.scale(0.8)).add(0, -0.2, 0);
        entity.setPos(spawn);
        entity.launchedFrom = spawn;

        // Throw speed scales with the charge; full power always flies at top speed.
        double speed = full ? 3.2 : 1.4 + (3.2 - 1.4) * charge / 100.0;
        // For example, charge 50 gives 1.4 + 1.8 * 0.5 = 2.3 blocks per tick, and charge 0 gives
        // 1.4.
        entity.setDeltaMovement(forward.scale(speed));
        level.addFreshEntity(entity);

        level.playSound(null, owner.blockPosition(), SoundEvents.TRIDENT_THROW.value(),
                SoundSource.PLAYERS, 1.2F, 0.5F);
        level.playSound(null, owner.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                SoundSource.PLAYERS, 1.0F, 0.6F);
        if (full) {
            level.playSound(null, owner.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.PLAYERS, 0.6F, 1.7F);
        }
        // Keyed by the id of the caller's stack, which is the same key impactEntity and
        // impactBlock later overwrite through getItem().
        LAST.put(MjolnirArtifact.ensureId(hammer), "PROJECTILE " + entity.getUUID()
                + " speed " + String.format("%.2f", speed) + " charge " + charge
                + (full ? " (FULL)" : ""));
        return entity;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ITEM, ItemStack.EMPTY);
        builder.define(CHARGE, 0);
        builder.define(FULL, Boolean.FALSE);
    }

    public ItemStack getItem() {
        return entityData.get(ITEM);
    }

    /**
     * Stores a copy, so later changes to the caller's stack do not change the thrown hammer.
     */
    private void setItem(ItemStack stack) {
        entityData.set(ITEM, stack.copy());
    }

    public int charge() {
        return entityData.get(CHARGE);
    }

    public boolean full() {
        return entityData.get(FULL);
    }

    @Override
    public void tick() {
        super.tick();
        // Motion is read before the client check; client-side instances do nothing further here.
        Vec3 motion = getDeltaMovement();
        Level level = level();
        if (level.isClientSide) return;
        ServerLevel server = (ServerLevel) level;

        // A returning hammer never runs flight or hit logic again, even if it was restored.
        if (returning) {
            tickReturn(server);
            return;
        }
        if (restored) {
            // Reloaded mid-flight: it settles where it is instead of resuming the
            // trajectory.
            settle(server, position(), null);
            return;
        }

        Vec3 at = position();
        Vec3 next = at.add(motion);
        // 20 * 30 = 600 ticks of flight at most; the next position being unloaded also ends the
        // flight.
        if (!server.isLoaded(BlockPos.containing(next)) || tickCount > 20 * 30) {
            // Ran into an unloaded chunk or has simply flown long enough; settle.
            settle(server, at, null);
            return;
        }

        // Sweep the whole path for this tick, not just the endpoint: a fast
        // Mjolnir covers several blocks per tick, and endpoint-only testing
        // would fly through mobs.
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() == HitResult.Type.ENTITY) {
            impactEntity(server, ((EntityHitResult) hit).getEntity());
            return;
        }
        if (hit.getType() == HitResult.Type.BLOCK) {
            impactBlock(server, (BlockHitResult) hit);
            return;
        }

        // The entity is moved here by hand, only after the sweep found nothing, so it never steps
        // past a hit.
        setPos(next);
        travelled += motion.length();
        // Light gravity until the charge-scaled range is covered, then the hammer
        // slows down and drops.
        double range = full() ? 1.0 : 0.35 + 0.65 * charge() / 100.0;
        // Charge 0 gives range 0.35, so light gravity lasts about 19.6 blocks; full power keeps it
        // for 56 blocks.
        Vec3 pulled = travelled < 56.0 * range
                ? motion.add(0, -0.012, 0)
                : motion.scale(0.94).add(0, -0.09, 0);
        setDeltaMovement(pulled);
        updateRotation();

        // Falling out of the world settles at the launch point so the item is not lost in the
        // void.
        if (getY() < server.getMinBuildHeight()) {
            settle(server, launchedFrom, null);
            return;
        }
        int density = full() ? 3 : 1;
        server.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY(), getZ(), density, 0.15, 0.15, 0.15, 0.02);
        // The dust trail appears only at charge 50 or more.
        if (charge() >= 50) {
            server.sendParticles(new DustParticleOptions(TRAIL, 1.2F), getX(), getY(), getZ(), density, 0.1, 0.1, 0.1, 0.0);
        }
    }

    // Never the owner, loose items, other hammers, or the assistant.
    @Override
    protected boolean canHitEntity(Entity target) {
        // Defers to the Projectile checks first, then removes these extra cases; the sweep in
        // tick() uses this filter.
        return super.canHitEntity(target)
                && target != getOwner()
                && !(target instanceof ItemEntity)
                && !(target instanceof MjolnirEntity)
                && (assistant == null || !assistant.equals(target.getUUID()));
    }

    private void impactEntity(ServerLevel server, Entity target) {
        // Ignores hits after the item was already handed off.
        if (resolved) return;
        if (target instanceof LivingEntity living) {
            Entity owner = getOwner();
            LivingEntity caster = owner instanceof LivingEntity l ? l : null;
            float c = charge() / 100.0F;

            float cracked = 1.0F;
            // With no living owner there is nobody to check allies against, so the target is
            // always struck.
            boolean struck = caster == null || SpellTargeting.canHarm(caster, living);
            // breakShields runs only when the earlier checks pass; cracked then shrinks the area
            // blast radius and damage in impactAt to 60%.
            if (struck && full() && SpellEffects.isGuarded(living) && SpellDispel.breakShields(living) > 0) {
                // A full-power hammer shatters the target's shields, at the cost of
                // a weaker blast.
                cracked = 0.6F;
                server.playSound(null, living.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.5F, 0.6F);
            }
            String result;
            if (!struck) {
                // Allies (or players with friendly fire off) take no damage.
                result = "no damage (ally / friendly fire off)";
            } else if (living instanceof TitanEntity titan && full()) {
                // A full-power hit deals heavy damage to a Titan; the log records
                // whether it was forced to return.
                living.invulnerableTime = 0;
                // invulnerableTime is cleared first so the hurt cooldown cannot swallow this hit.
                titan.hurt(MjolnirArtifact.electric(server, this, owner), 50.0F);
                // A Titan that starts recalling or dies from the hit counts as forced back and
                // fires the advancement criterion for a player owner.
                boolean recalled = titan.isRecalling() || !titan.isAlive();
                result = recalled
                        ? "FORCE_RETURN " + titan.definition().displayName()
                        : "hit " + titan.definition().displayName() + " (no return)";
                if (recalled && owner instanceof ServerPlayer p) HuntikCriteria.fire(p, "mjolnir_titan_defeat");
            } else {
                // Damage is split between the thrown hit and an electric shock,
                // followed by knockback along the flight direction.
                float hitDamage = MjolnirArtifact.directDamage(charge());
                living.invulnerableTime = 0;
                living.hurt(server.damageSources().thrown(this, owner), hitDamage * 0.6F);
                // Cleared again between the two hits, or the shock would land inside the cooldown
                // left by the thrown hit.
                living.invulnerableTime = 0;
                living.hurt(MjolnirArtifact.electric(server, this, owner), hitDamage * 0.4F);
                Vec3 away = getDeltaMovement();
                // Knockback subtracts the given vector, so the negated motion pushes the target
                // along the flight direction; the strength runs from 0.8 at charge 0 to 2.4 at
                // charge 100.
                living.knockback(0.8 + 1.6 * c, -away.x, -away.z);
                result = "hit " + living.getName().getString() + " for " + Math.round(hitDamage);
            }
            LAST.put(MjolnirArtifact.ensureId(getItem()), result);
            // The struck target is passed as hit so the area blast skips it.
            impactAt(server, living.getBoundingBox().getCenter(), living, cracked);
            settle(server, position(), living);
            return;
        }
        // Non-living entities get the plain blast at the hammer's position and no direct damage.
        impactAt(server, position(), null, 1.0F);
        settle(server, position(), null);
    }

    private void impactBlock(ServerLevel server, BlockHitResult hit) {
        if (resolved) return;
        LAST.put(MjolnirArtifact.ensureId(getItem()), "terrain at " + hit.getBlockPos().toShortString());
        BlockState struck = server.getBlockState(hit.getBlockPos());
        if (!struck.isAir()) {
            Vec3 point = hit.getLocation();
            // Particle count grows with charge, for example 20 + 15 = 35 at charge 50.
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, struck), point.x, point.y, point.z, 20 + (int) (30 * charge() / 100.0F), 0.4, 0.3, 0.4, 0.15);
        }
        impactAt(server, hit.getLocation(), null, 1.0F);
        // Settles 0.6 blocks back along the flight path so the dropped item is not placed inside
        // the struck block.
        settle(server, hit.getLocation().subtract(getDeltaMovement().normalize().scale(0.6)), null);
    }

    /**
     * Shared impact effects and area damage. extraScale is 1.0, or 0.6 after shields were
     * shattered.
     */
    private void impactAt(ServerLevel server, Vec3 point, @Nullable LivingEntity hit, float extraScale) {
        float c = charge() / 100.0F;
        if (c >= 0.5F) server.sendParticles(ParticleTypes.FLASH, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        server.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 20 + (int) (70.0F * c), 0.8 + c, 0.6 + c * 0.5, 0.8 + c, 0.4 + 0.4 * c);
        server.sendParticles(ParticleTypes.EXPLOSION, point.x, point.y, point.z, 1 + (int) (3.0F * c), 0.6 * c, 0.3 * c, 0.6 * c, 0.0);
        server.sendParticles(new DustParticleOptions(TRAIL, 1.6F), point.x, point.y, point.z, 10 + (int) (30.0F * c), 1.5 * c + 0.4, 0.6, 1.5 * c + 0.4, 0.0);
        server.playSound(null, point.x, point.y, point.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.0F + 2.0F * c, 0.8F);
        server.playSound(null, point.x, point.y, point.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.3F + 0.7F * c, 0.55F);
        if (full()) {
            server.playSound(null, point.x, point.y, point.z, SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 2.0F, 0.9F);
        }
        // Nearby players get a screen shake that fades with distance.
        double shakeRange = 12.0 + 16.0 * c;
        for (ServerPlayer nearby : server.players()) {
            double d = nearby.position().distanceTo(point);
            if (d < shakeRange) {
                PacketDistributor.sendToPlayer(nearby, new MjolnirShakePayload((float) ((0.4 + 0.6 * c) * (1.0 - d / shakeRange))));
            }
        }

        // One area blast at charge-dependent scale.
        double radius = Math.max(2.0, 5.0 * c) * extraScale;
        Entity owner = getOwner();
        LivingEntity caster = owner instanceof LivingEntity l ? l : null;
        for (LivingEntity target : server.getEntitiesOfClass(LivingEntity.class, new AABB(point, point).inflate(radius))) {
            if (target == hit || target == owner
                    || (assistant != null && assistant.equals(target.getUUID()))
                    || !target.isAlive()) continue;
            double d = target.position().distanceTo(point);
            // The box query is a cube, so this trims its corners to a sphere.
            if (d > radius) continue;
            if (caster != null && !SpellTargeting.canHarm(caster, target)) continue;
            // Dividing by radius + 0.5 keeps falloff above zero at the edge; at charge 100, a
            // target 2.5 blocks out gets 1 - 2.5/5.5 ≈ 0.55 and about 5.5 damage.
            float falloff = (float) (1.0 - d / (radius + 0.5));
            target.invulnerableTime = 0;
            target.hurt(MjolnirArtifact.electric(server, this, owner), (2.0F + 8.0F * c) * extraScale * falloff);
            // Push targets away from the impact point.
            Vec3 blast = target.position().subtract(point).multiply(1, 0, 1);
            // A target standing exactly on the point has no horizontal direction, so it is pushed
            // along +x instead of by a zero vector.
            if (blast.lengthSqr() < 1.0E-4) blast = new Vec3(1, 0, 0);
            blast = blast.normalize().scale((0.5 + 1.3 * c) * extraScale * falloff);
            target.push(blast.x, 0.25 + 0.35 * c * falloff, blast.z);
            // Marks the motion as changed so the push is sent to clients.
            target.hurtMarked = true;
        }
    }

    /**
     * Loyalty level of the synced stack, looked up through the enchantment registry; an empty
     * stack counts as 0.
     */
    private int loyalty(ServerLevel server) {
        ItemStack stack = getItem();
        if (stack.isEmpty()) return 0;
        return EnchantmentHelper.getItemEnchantmentLevel(server.registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT)
                .getHolderOrThrow(Enchantments.LOYALTY), stack);
    }

    @Nullable
    private ServerPlayer returnTo(ServerLevel server) {
        // Only a live, non-spectator server player in this same level can receive the hammer.
        if (!(getOwner() instanceof ServerPlayer player) || !player.isAlive()
                || player.isSpectator() || player.level() != server) return null;
        return player;
    }

    private void tickReturn(ServerLevel server) {
        ServerPlayer owner = returnTo(server);
        if (owner == null) {
            // If the owner is lost mid-return, the hammer drops where it is; drop checks only
            // resolved, so returning does not block it.
            drop(server, position(), null);
            return;
        }
        returnTicks++;
        // Forced to at least 1 so the pull never vanishes if the stack loses its enchantment.
        int loyalty = Math.max(1, loyalty(server));
        Vec3 toward = owner.getEyePosition().subtract(0, 0.4, 0).subtract(position());
        // Delivered within 1.6 blocks of a point 0.4 below the owner's eyes, or after 400 ticks.
        if (toward.lengthSqr() < 1.6 * 1.6 || returnTicks > 20 * 20) {
            ItemStack stack = getItem().copy();
            // The synced item is cleared and resolved set before discard(), so remove() does not
            // drop a second copy.
            entityData.set(ITEM, ItemStack.EMPTY);
            resolved = true;
            // Whatever the inventory cannot take is popped at the owner with no pickup delay.
            if (!owner.getInventory().add(stack) && !stack.isEmpty()) {
                ItemEntity pop = new ItemEntity(server, owner.getX(), owner.getY() + 0.5, owner.getZ(), stack);
                pop.setNoPickUpDelay();
                server.addFreshEntity(pop);
            }
            owner.inventoryMenu.broadcastChanges();
            server.playSound(null, owner.blockPosition(), SoundEvents.TRIDENT_RETURN, SoundSource.PLAYERS, 1.0F, 0.7F);
            discard();
            return;
        }
        // Higher Loyalty pulls the hammer back harder and allows a higher top speed.
        Vec3 velocity = getDeltaMovement().scale(0.9).add(toward.normalize().scale(0.06 * loyalty));
        double cap = 0.9 + 0.35 * loyalty;
        if (velocity.length() > cap) velocity = velocity.normalize().scale(cap);
        setDeltaMovement(velocity);
        // Position is set directly, with no hit test, for the whole return.
        setPos(position().add(velocity));
        updateRotation();
        server.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY(), getZ(), 1, 0.12, 0.12, 0.12, 0.02);
        if (returnTicks == 1) {
            server.playSound(null, blockPosition(), SoundEvents.TRIDENT_RETURN, SoundSource.PLAYERS, 1.0F, 0.6F);
        }
    }

    private void settle(ServerLevel server, Vec3 point, @Nullable LivingEntity hit) {
        // A second settle after resolution or mid-return does nothing.
        if (resolved || returning) return;
        // Loyalty on a hammer with a live thrower is a return trip, not a stuck one.
        if (loyalty(server) > 0 && returnTo(server) != null) {
            returning = true;
            restored = false;
            returnTicks = 0;
            setPos(point);
            // A small bounce back, reversing 20% of the motion and adding 0.3 upward, before
            // tickReturn takes over.
            setDeltaMovement(getDeltaMovement().scale(-0.2).add(0, 0.3, 0));
            return;
        }
        drop(server, point, hit);
    }

    /** Drop the Mjolnir where it lies. Used for misses and for throwers that left;
     *  the hammer stays on the ground where anyone can pick it up. */
    private void drop(ServerLevel server, Vec3 point, @Nullable LivingEntity hit) {
        if (resolved) return;
        // Set before discard(), because discard goes through remove(), which would otherwise call
        // drop again.
        resolved = true;
        ItemStack stack = getItem();
        if (!stack.isEmpty()) {
            double x = point.x;
            // Y is kept at least one above the minimum build height so the item stays in the
            // world.
            double y = Math.max(point.y, server.getMinBuildHeight() + 1);
            double z = point.z;
            ItemEntity drop = new ItemEntity(server, x, y, z, stack.copy());
            // After an entity hit the item bounces slightly back; after a miss it drifts slightly
            // forward, with a small upward hop in both cases.
            drop.setDeltaMovement(getDeltaMovement().scale(hit != null ? -0.05 : 0.02).add(0, 0.15, 0));
            drop.setPickUpDelay(15);
            server.addFreshEntity(drop);
        }
        entityData.set(ITEM, ItemStack.EMPTY);
        discard();
    }

    @Override
    public void remove(RemovalReason reason) {
        // A hammer removed for good before it resolved drops its item instead of
        // taking it along.
        if (!level().isClientSide && !resolved && reason.shouldDestroy() && level() instanceof ServerLevel server) {
            drop(server, position(), null);
            return;
        }
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag nbt) {
        super.addAdditionalSaveData(nbt);
        RegistryAccess provider = registryAccess();
        ItemStack stack = getItem();
        // An empty stack is not written, and reading then leaves the default empty item.
        if (!stack.isEmpty()) nbt.put("Mjolnir", stack.save(provider));
        nbt.putInt("Charge", charge());
        nbt.putBoolean("Full", full());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag nbt) {
        super.readAdditionalSaveData(nbt);
        if (nbt.contains("Mjolnir")) {
            setItem(ItemStack.parse(registryAccess(), nbt.getCompound("Mjolnir")).orElse(ItemStack.EMPTY));
        }
        entityData.set(CHARGE, nbt.getInt("Charge"));
        entityData.set(FULL, nbt.getBoolean("Full"));
        // Makes the next server tick call settle at the current position.
        restored = true;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders out to 160 blocks.
        return distance < 160.0 * 160.0;
    }
}
