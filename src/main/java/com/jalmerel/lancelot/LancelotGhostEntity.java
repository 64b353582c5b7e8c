/*
 * A base monster whose two synced counters drive its life cycle. emerge starts a countdown that
 * aiStep lowers on the server. A lethal hit is turned by die into a vanish counter that aiStep
 * raises each server tick, drawing a shrinking vortex until burst drops experience and removes the
 * ghost. While either counter is above zero, hurt refuses damage and foe reports no target. inArc
 * and fling are helpers for subclasses to find and knock back victims, and subclasses set the
 * experience amount.
 */
package com.jalmerel.lancelot;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Base for Sir Lancelot's ghosts. They emerge invulnerable, hunt players, spare their
    own kind, and instead of dying they dissolve in a vortex that ends in a burst of
    experience. */
public abstract class LancelotGhostEntity extends Monster implements GeoEntity {

    /**
     * Emergence ticks remaining. It counts down to 0 on the server, and the synced value lets
     * clients see it.
     */
    private static final EntityDataAccessor<Integer> EMERGE =
            SynchedEntityData.defineId(LancelotGhostEntity.class, EntityDataSerializers.INT);
    /** 0 = alive; otherwise ticks into the death vortex. Synced so the vortex shows on
        clients, and saved so a reload can't resurrect the kill. */
    private static final EntityDataAccessor<Integer> VANISH =
            SynchedEntityData.defineId(LancelotGhostEntity.class, EntityDataSerializers.INT);

    /** Length of the emergence, during which the ghost is invulnerable. */
    public static final int EMERGE_TICKS = 30;
    /**
     * The vanish value goes 1, 2, ... so the vortex draws for steps 1 to 34, then burst and
     * discard run on step 34.
     */
    public static final int VANISH_TICKS = 34;

    /**
     * Protected so subclasses can use the same tint.
     */
    protected static final Vector3f GLOW = new Vector3f(0.35f, 1.0f, 0.55f);

    /**
     * GeckoLib's animation state for this instance, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    protected LancelotGhostEntity(EntityType<? extends LancelotGhostEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0; // experience comes from the vanish burst instead
        // Together with removeWhenFarAway returning false, this keeps ghosts from despawning.
        this.setPersistenceRequired();
    }

    /** Starts the emergence countdown and faces the ghost the given way. */
    public void emerge(float yaw) {
        this.entityData.set(EMERGE, EMERGE_TICKS);
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    public boolean emerging() {
        return this.entityData.get(EMERGE) > 0;
    }

    public boolean vanishing() {
        return this.entityData.get(VANISH) > 0;
    }

    /** Emerging or vanishing. */
    public boolean busy() {
        return emerging() || vanishing();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Both counters start at 0, meaning the ghost is neither emerging nor vanishing.
        builder.define(EMERGE, 0);
        builder.define(VANISH, 0);
    }

    /** Float, strike back at attackers (alerting other ghosts), and hunt players. */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // The class argument makes the ghost ignore damage from other ghosts when choosing whom to
        // retaliate against.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, LancelotGhostEntity.class).setAlertOthers());
        // true requires line of sight to pick a player.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        int rise = this.entityData.get(EMERGE);
        // Only the server lowers the counter. Clients read the synced value.
        if (rise > 0 && !this.level().isClientSide) {
            this.entityData.set(EMERGE, rise - 1);
        }

        if (this.level().isClientSide) {
            // The body's glow.
            if (this.random.nextInt(3) == 0) {
                this.level().addParticle(new DustParticleOptions(GLOW, 0.9f),
                        this.getRandomX(0.6), this.getY() + this.random.nextDouble() * 0.6,
                        this.getRandomZ(0.6), 0, 0.02, 0);
            }
            // Vanish logic runs only on the server.
            return;
        }

        ServerLevel level = (ServerLevel) this.level();
        int fade = this.entityData.get(VANISH);
        if (fade > 0) {
            // A vanishing ghost is frozen in place.
            this.getNavigation().stop();
            this.setDeltaMovement(Vec3.ZERO);
            // The incremented value is stored before vortex draws with the old step. When the
            // ghost is discarded, the final increment is never drawn.
            this.entityData.set(VANISH, fade + 1);
            vortex(level, fade);
            if (fade >= VANISH_TICKS) {
                burst(level);
                this.discard();
            }
        }
    }

    private void vortex(ServerLevel level, int step) {
        double x = this.getX(), y = this.getY(0.55), z = this.getZ();
        // fraction rises from 1/34 to 1 over the vanish.
        float fraction = step / (float) VANISH_TICKS;
        for (int i = 0; i < 6; i++) {
            // Six points 60 degrees apart, rotating 0.55 radians per step.
            double angle = step * 0.55 + i * Math.PI / 3.0;
            // The radius shrinks from about 1.46 at step 1, through 0.85 at step 17, to 0.2 at
            // step 34.
            double radius = 1.3 * (1 - fraction) + 0.2;
            double rx = x + Math.cos(angle) * radius, rz = z + Math.sin(angle) * radius;
            double ry = y + (this.random.nextDouble() - 0.5) * 1.6 * (1 - fraction);
            level.sendParticles(new DustParticleOptions(GLOW, 1.4f), rx, ry, rz, 1, 0, 0, 0, 0);
            // With a count of 0, the offsets act as a direction, so each soul particle moves
            // toward the centre at speed 0.12.
            level.sendParticles(ParticleTypes.SOUL, rx, ry, rz, 0, x - rx, y - ry, z - rz, 0.12);
        }
        // Ink grows from 2 to 10 particles as its spread widens from 0.15 to 0.45.
        level.sendParticles(ParticleTypes.SQUID_INK, x, y, z, 2 + (int) (fraction * 8),
                0.15 + fraction * 0.3, 0.15 + fraction * 0.3, 0.15 + fraction * 0.3, 0.01);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, x, y, z, 4, 0.4, 0.6, 0.4, 0.05);
        // The sound plays on steps 1, 9, 17, 25 and 33, and its pitch falls from about 1.77 to
        // about 0.83.
        if (step % 8 == 1) {
            level.playSound(null, this.blockPosition(), SoundEvents.PORTAL_AMBIENT,
                    SoundSource.HOSTILE, 0.6f, 1.8f - fraction);
        }
    }

    private void burst(ServerLevel level) {
        double x = this.getX(), y = this.getY(0.55), z = this.getZ();
        level.sendParticles(ParticleTypes.END_ROD, x, y, z, 50, 0.1, 0.1, 0.1, 0.45);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, x, y, z, 60, 0.3, 0.3, 0.3, 0.6);
        level.sendParticles(ParticleTypes.SQUID_INK, x, y, z, 30, 0.4, 0.4, 0.4, 0.15);
        level.sendParticles(new DustParticleOptions(GLOW, 2.0f), x, y, z, 40, 0.8, 1.0, 0.8, 0.0);
        level.playSound(null, this.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.2f, 0.5f);
        level.playSound(null, this.blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 0.5f, 1.6f);
        // The orb is placed at the feet with the amount from the subclass.
        level.addFreshEntity(new ExperienceOrb(level, x, this.getY(), z, experience()));
    }

    /** Experience dropped by the final burst. */
    protected abstract int experience();

    /** Invulnerable while emerging or vanishing (unless the damage bypasses
        invulnerability); never takes fall or suffocation damage. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage tagged as bypassing invulnerability, such as the kill command, still lands.
        if (busy() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (source.is(DamageTypes.FALL) || source.is(DamageTypes.IN_WALL)) return false;
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        // A real death happens on the client, for a ghost already vanishing, or from
        // invulnerability-bypassing damage.
        if (this.level().isClientSide || vanishing() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            super.die(source);
            return;
        }
        // Instead of dying, hold at 1 HP and start the vanish vortex.
        this.setHealth(1.0f);
        this.entityData.set(VANISH, 1);
        // Dropping the target stops it from attacking during the vortex.
        this.setTarget(null);
    }

    /** Ghosts and ghost swords are allies. */
    @Override
    public boolean isAlliedTo(Entity other) {
        return other instanceof LancelotGhostEntity || other instanceof GhostSwordEntity || super.isAlliedTo(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Stops ghosts from targeting one another, matching the retaliation filter in
        // registerGoals.
        return !(target instanceof LancelotGhostEntity) && super.canAttack(target);
    }

    /**
     * Returns null while the ghost is busy, so attacks that rely on it stop during emergence and
     * vanishing.
     */
    protected @Nullable LivingEntity foe() {
        LivingEntity target = this.getTarget();
        return target != null && target.isAlive() && !busy() ? target : null;
    }

    /** Living non-allies within {@code range} in the forward arc (facing dot product at
        least {@code dotMin}), or very close by. */
    protected java.util.List<LivingEntity> inArc(double range, double dotMin) {
        // Uses yaw only, so facing is horizontal.
        Vec3 ahead = Vec3.directionFromRotation(0, this.getYRot());
        return this.level().getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(range), e -> {
                    if (e == this || e instanceof LancelotGhostEntity || !e.isAlive() || isAlliedTo(e)) return false;
                    // The vertical offset is dropped, so height never affects the arc.
                    Vec3 toward = e.position().subtract(this.position()).multiply(1, 0, 1);
                    double dist = toward.length();
                    // The range is widened by half the target's width. Anything within 0.8 blocks
                    // counts whatever the facing. Example: dotMin 0.5 allows targets up to 60
                    // degrees either side.
                    return dist <= range + e.getBbWidth() * 0.5
                            && (dist < 0.8 || toward.normalize().dot(ahead) >= dotMin);
                });
    }

    protected void fling(LivingEntity target, double strength, double lift) {
        Vec3 away = target.position().subtract(this.position()).multiply(1, 0, 1);
        // A target within 0.01 blocks horizontally has no usable direction, so it is pushed along
        // the ghost's facing instead.
        if (away.lengthSqr() < 1.0e-4) away = Vec3.directionFromRotation(0, this.getYRot());
        // Knockback resistance reduces the push by up to 60%. Example: strength 1.5 with
        // resistance 0.5 gives 1.5 × 0.7 = 1.05.
        away = away.normalize().scale(strength * (1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) * 0.6));
        target.setDeltaMovement(target.getDeltaMovement().add(away.x, lift, away.z));
        // Forces the velocity change to be synced to clients.
        target.hurtMarked = true;
    }

    // ==== MECHANICS ====

    /** Ghosts take no fall damage. */
    @Override
    protected void checkFallDamage(double fallDistance, boolean onGround, BlockState state, BlockPos pos) {}

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Ghosts never despawn, however far away the players are.
        return false;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    /** Ghosts drop no loot; their reward is the burst's experience. */
    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean isSensitiveToWater() {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.VEX_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.VEX_HURT;
    }

    @Override
    public float getVoicePitch() {
        // Lowers the pitch of the vex sounds.
        return 0.55f;
    }

    // ==== SAVE DATA ====

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the vanish counter is saved, so a ghost that reloads mid-emergence comes back with
        // emergence over.
        tag.putInt("Vanish", this.entityData.get(VANISH));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as 0, which loads the ghost as alive.
        this.entityData.set(VANISH, tag.getInt("Vanish"));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
