package com.jalmerel.entity;

import com.jalmerel.seeker.SeekerProgression;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.summon.DependentSummon;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A melee servant summoned in a group and bound to one parent Titan. It fights whatever the parent fights,
 * closing to melee and spreading around the target by slot, and otherwise follows the parent.
 *
 * The parent, its siblings, the parent's owner and anyone allied with them are never targets. Death drops nothing;
 * when the parent is recalled, lost for too long, or no longer lists it in its group, it dissolves.
 */
public final class CalbolgEntity extends PathfinderMob implements DependentSummon, TraceableEntity, GeoEntity {

    /**
     * Level values fed to the seeker progression formulas; DEFENSE sets max health through
     * SeekerProgression.titanMaxHealth.
     */
    public static final int ATTACK = 1;
    public static final int DEFENSE = 1;

    /** Ticks with no parent found before a gybolg de-summons. */
    private static final int ORPHAN_GRACE = 60;
    /** Ticks between swings. */
    private static final int ATTACK_COOLDOWN = 22;
    /** Delay from a synced swing start to the actual hit, so the damage lands with the visual. */
    private static final int SWING_HIT = 9;

    /** Synced swing-start tick so the client can drive the slash animation. */
    private static final EntityDataAccessor<Integer> SWING =
            SynchedEntityData.defineId(CalbolgEntity.class, EntityDataSerializers.INT);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.gybolg.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.gybolg.walk");
    private static final RawAnimation SLASH = RawAnimation.begin().thenPlay("animation.gybolg.slash");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Null until bind or a load with a saved parent; an unbound entity dissolves on its first
     * server AI step.
     */
    @Nullable private UUID parentId;   // null = not bound
    @Nullable private UUID groupId;    // identifies siblings
    private int slot;
    private int orphanTicks;
    private int attackCooldown;
    private int pathTicks;
    /** >0 mid-swing: ticks elapsed since the animation began; the hit lands when it reaches {@link #SWING_HIT}. */
    private int swingTicks;
    /**
     * Held only between a swing start and its hit tick, then cleared whether or not the hit
     * landed.
     */
    @Nullable private LivingEntity swingTarget;
    /** Last swing-start tick seen via sync; the client watches for change to start the slash. */
    private int seenSwing = Integer.MIN_VALUE;
    /** Client tickCount at which the last fresh swing was seen; the slash is timed from it. */
    private int seenSwingTick = -ATTACK_COOLDOWN;

    public CalbolgEntity(EntityType<? extends CalbolgEntity> type, Level level) {
        super(type, level);
        // Persistence keeps the server from despawning it; its lifetime is governed by
        // validateParent and dissolve instead.
        setPersistenceRequired(); // they follow a Titan; don't despawn
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, SeekerProgression.titanMaxHealth(DEFENSE))
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.MOVEMENT_SPEED, 0.31)
                .add(Attributes.FOLLOW_RANGE, 32)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.1)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Zero means no swing has happened yet; animate treats zero as "no slash" and never starts
        // one from it.
        builder.define(SWING, 0);
    }

    /** Wires this gybolg into a summoned pack. */
    public void bind(TitanEntity parent, UUID groupId, int slot) {
        this.parentId = parent.getUUID();
        this.groupId = groupId;
        this.slot = slot;
    }

    /**
     * A zero UUID stands in for "unbound" so callers of the interface never receive null; the null
     * field itself stays the real test.
     */
    @Override public UUID parentId() { return parentId == null ? new UUID(0L, 0L) : parentId; }
    @Override public UUID summonGroupId() { return groupId == null ? new UUID(0L, 0L) : groupId; }
    @Override public String servantType() { return "calbolg"; }

    @Nullable
    @Override
    public TitanEntity summonParent() {
        // Resolves only on the server and only for a living Titan, so client-side callers and dead
        // parents both yield null.
        return parentId != null && level() instanceof ServerLevel sl
                && sl.getEntity(parentId) instanceof TitanEntity titan && titan.isAlive() ? titan : null;
    }

    @Nullable
    @Override
    public Entity getOwner() {
        return summonParent();
    }

    // ---- allegiance ----------------------------------------------------------------------------------------------

    @Override
    public boolean isAlliedTo(Entity other) {
        // Sibling and self checks come before the parent lookup so the pack stays allied even
        // while the parent is missing.
        if (other == this || DependentSummon.siblings(this, other)) return true;
        TitanEntity parent = summonParent();
        if (parent == null) return super.isAlliedTo(other);
        if (other == parent) return true;
        // Another summon counts as allied when its parent is ours or is allied with ours, so rival
        // packs of friendly Titans don't fight.
        if (other instanceof DependentSummon ds && ds.summonParent() instanceof LivingEntity op) {
            return op == parent || parent.isAlliedTo(op);
        }
        return parent.isAlliedTo(other);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        Entity attacker = source.getEntity();
        // Damage tagged to bypass invulnerability, such as /kill or the void, always falls through
        // to the default rules.
        if (attacker != null && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (DependentSummon.siblings(this, attacker)) return true;   // not their own pack
            TitanEntity parent = summonParent();
            if (parent != null) {
                if (attacker == parent) return true;                     // not their Titan
                // Nor the parent Titan's owner.
                UUID ownerUuid = parent.getCombatOwnerUUID();
                // The owner is matched by UUID, so the protection holds even if the owner entity
                // isn't loaded or is offline.
                if (ownerUuid != null && ownerUuid.equals(attacker.getUUID())) return true;
            }
        }
        return super.isInvulnerableTo(source);
    }

    // ---- temporary by nature -------------------------------------------------------------------------------------

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    protected boolean shouldDropLoot() { return false; }

    public boolean shouldDropExperience() { return false; }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel sl) fade(sl, position(), getBbHeight());
    }

    @Override
    protected void tickDeath() {
        // Fade quickly and remove server-side; the client sees the sparkle instead of a corpse animation.
        if (++this.deathTime >= 16 && !level().isClientSide() && !isRemoved()) {
            remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void dissolve() {
        // Guards against fading twice when several checks dissolve it in the same tick.
        if (isRemoved()) return;
        if (level() instanceof ServerLevel sl) fade(sl, position(), getBbHeight());
        discard();
    }

    private static void fade(ServerLevel level, Vec3 pos, double height) {
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.x, pos.y + height * 0.5, pos.z, 14,
                0.35, height * 0.3, 0.35, 0.0); // the green recall glitter
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, pos.x, pos.y + 0.3, pos.z, 3,
                0.3, 0.1, 0.3, 0.01);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.HOSTILE, 1.0F, 0.8F);
    }

    /** Wooden body sounds. */
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.WOOD_HIT;
    }

    protected SoundEvent getDeathSound() {
        return SoundEvents.WOOD_BREAK;
    }

    // ---- the fight -----------------------------------------------------------------------------------------------

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel sl = (ServerLevel) level();

        TitanEntity parent = summonParent();
        // Returns before the cooldown counters tick, so a missing parent pauses cooldowns and any
        // pending swing.
        if (!validateParent(parent)) return;   // may have just dissolved

        if (attackCooldown > 0) attackCooldown--;
        if (pathTicks > 0) pathTicks--;

        // A mid-swing is committed: the hit lands once the animation reaches its hit point, if the victim is
        // still in reach, so the damage reads with the strike.
        if (swingTicks > 0 && ++swingTicks >= SWING_HIT) {
            swingTicks = 0;
            LivingEntity victim = swingTarget;
            // Reach gets 0.8 extra slack at hit time so a target stepping back slightly during the
            // wind-up is still struck.
            if (victim != null && victim.isAlive()
                    && reachOf(victim) + 0.8 >= position().subtract(victim.position()).horizontalDistance()
                    && doHurtTarget(victim)) {
                sl.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 0.8F, 1.1F);
            }
            swingTarget = null;
        }

        LivingEntity target = pickTarget(parent);
        if (target != getTarget()) setTarget(target);

        if (target == null) {
            followParent(parent);
            return;
        }

        getLookControl().setLookAt(target, 30.0F, 30.0F);
        double horizontal = position().subtract(target.position()).horizontalDistance();
        // The 2.5 vertical limit stops it from swinging at targets on a ledge above or below that
        // it can't truly reach.
        if (horizontal <= reachOf(target) && Math.abs(target.getY() - getY()) < 2.5) {
            getNavigation().stop();
            if (attackCooldown == 0) {
                swing(InteractionHand.MAIN_HAND);  // drives the swing animation
                swingTicks = 1;                    // hit resolves when the animation reaches its peak
                swingTarget = target;
                // tickCount is the server's counter for this entity; the client only watches the
                // value for change in animate and times the slash on its own tickCount.
                entityData.set(SWING, tickCount);  // sync: the client plays the slash
                attackCooldown = ATTACK_COOLDOWN;
            }
            return;
        }

        // Close in; when near, spread around the target by slot so the pack surrounds instead of stacking.
        if (pathTicks == 0) {
            // Slots are 60 degrees apart, so six slots ring the target; parent.getId() * 0.37
            // rotates each pack's ring so that two packs don't share spots.
            double orbit = slot * (Math.PI / 3) + parent.getId() * 0.37;
            double reach = target.getBbWidth() * 0.5 + 1.0;
            // Beyond 6 blocks it paths straight at the target; the orbit point is only used for
            // the final approach.
            if (horizontal > 6.0) {
                getNavigation().moveTo(target, 1.2);
            } else {
                getNavigation().moveTo(target.getX() + Math.cos(orbit) * reach,
                        target.getY(), target.getZ() + Math.sin(orbit) * reach, 1.2);
            }
            // Repaths at most every 10 ticks to limit pathfinding cost and stop jittery path
            // swaps.
            pathTicks = 10;
        }
    }

    private double reachOf(LivingEntity target) {
        // Example: two entities 0.6 wide give 0.6 + 1.3 = 1.9 blocks of horizontal reach.
        return (getBbWidth() + target.getBbWidth()) * 0.5 + 1.3;
    }

    // ---- parent / allegiance guard --------------------------------------------------------------------------------

    /** True if the parent is usable; false if it is missing (waiting or just de-summoned) or no longer keeps us. */
    private boolean validateParent(@Nullable TitanEntity parent) {
        if (parentId == null) {          // never bound — nothing to serve
            dissolve();
            return false;
        }
        if (parent == null) {
            // Waits ORPHAN_GRACE ticks (3 seconds) so a parent briefly unloaded, for example by
            // chunk loading, doesn't dissolve the pack.
            if (++orphanTicks >= ORPHAN_GRACE) dissolve();
            return false;               // parent not found — wait, then fade
        }
        orphanTicks = 0;
        // Recalled, in another level, or the pack reconstituted without us: dissolve.
        if (parent.isRecalling() || parent.level() != level()
                || !parent.dependentSummons().groupId().equals(summonGroupId())
                || !parent.dependentSummons().contains(getUUID())) {
            dissolve();
            return false;
        }
        return true;
    }

    /** A combat target the pack is allowed to take: never the parent, its allies, or their summons. */
    private boolean valid(TitanEntity parent, @Nullable LivingEntity target) {
        if (target == null || target == parent || target == this || !target.isAlive() || target.isRemoved()
                || target.level() != level()) return false;
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        // A summon without a parent, or one serving our parent or an allied Titan, is never ours to attack.
        if (target instanceof DependentSummon ds) {
            LivingEntity targetParent = ds.summonParent();
            // Parentless summons are skipped too, since their allegiance cannot be resolved.
            if (targetParent == null || targetParent == parent || TitanControl.allied(parent, targetParent)) return false;
        }
        if (target instanceof TitanEntity otherTitan && otherTitan.isRecalling()) return false; // still in the ball
        // 32 blocks at most.
        if (distanceToSqr(target) > 1024.0) return false;
        return TitanControl.validCombatTarget(parent, target) && !parent.isAlliedTitanTarget(target) && !isAlliedTo(target);
    }

    @Nullable
    private LivingEntity pickTarget(TitanEntity parent) {
        // 1. Follow the parent's current fight.
        if (valid(parent, parent.getTarget())) return parent.getTarget();
        // 2. The parent's own recent attacker (within 10 seconds).
        LivingEntity attacker = parent.getLastHurtByMob();
        // 200 ticks is 10 seconds at 20 ticks per second; the priority order keeps the pack on its
        // parent's fight first.
        if (valid(parent, attacker) && parent.tickCount - parent.getLastHurtByMobTimestamp() < 200) return attacker;
        // 3. Their own recent attacker.
        attacker = getLastHurtByMob();
        if (valid(parent, attacker) && tickCount - getLastHurtByMobTimestamp() < 200) return attacker;
        return null;
    }

    // ---- follow --------------------------------------------------------------------------------------------------

    private void followParent(TitanEntity parent) {
        double distance = distanceToSqr(parent);
        // 40 * 40 is a squared distance of 40 blocks; moveTo places it exactly on the parent's
        // position.
        if (distance > 40 * 40) {        // too far behind: teleport to the parent
            moveTo(parent.getX(), parent.getY(), parent.getZ(), getYRot(), 0);
            getNavigation().stop();
            return;
        }
        double comfort = 5.0 + parent.getBbWidth() * 0.5;
        if (distance > comfort * comfort && pathTicks == 0) {
            // Slots are anchored to the parent's body yaw, so the formation turns as the parent
            // turns.
            double angle = slot * (Math.PI / 3) + parent.yBodyRot * Mth.DEG_TO_RAD;
            double spread = 2.5 + parent.getBbWidth() * 0.5;
            getNavigation().moveTo(parent.getX() + Math.cos(angle) * spread,
                    parent.getY(), parent.getZ() + Math.sin(angle) * spread, 1.1);
            pathTicks = 15;
        }
    }

    // ---- persistence ---------------------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Absent keys load back as null, so an entity saved unbound dissolves on load.
        if (parentId != null) tag.putUUID("ParentGybolg", parentId);
        if (groupId != null) tag.putUUID("SummonGroup", groupId);
        tag.putInt("Slot", slot);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        parentId = tag.hasUUID("ParentGybolg") ? tag.getUUID("ParentGybolg") : null;
        groupId = tag.hasUUID("SummonGroup") ? tag.getUUID("SummonGroup") : null;
        slot = tag.getInt("Slot");
    }

    // ---- animation -----------------------------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "calbolg", 3, this::animate));
    }

    private PlayState animate(AnimationState<CalbolgEntity> state) {
        if (isDeadOrDying()) return state.setAndContinue(IDLE); // hold a still pose through the brief fade
        int swing = entityData.get(SWING);
        // The slash plays for one cooldown window (22 ticks) after the client sees a new synced start
        // tick, and WALK or IDLE resume afterwards.
        if (swing != seenSwing) {
            // A fresh swing started: reset the controller so the slash plays from the start. Only on change,
            // so the rest of the swing doesn't snap the pose back each tick. A value already present when
            // this entity is first seen is an old swing and does not play.
            if (swing != 0 && seenSwing != Integer.MIN_VALUE) {
                seenSwingTick = tickCount;
                state.getController().forceAnimationReset();
            }
            seenSwing = swing;
        }
        if (swing != 0 && tickCount - seenSwingTick < ATTACK_COOLDOWN) {
            return state.setAndContinue(SLASH);
        }
        return state.setAndContinue(state.isMoving() ? WALK : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
