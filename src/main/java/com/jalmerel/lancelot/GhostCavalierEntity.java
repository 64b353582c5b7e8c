/*
 * Implements a Lancelot ghost that ignores block collision and gravity, chases survival players
 * near an optional home, and makes timed melee swings. The Drift goal steers it toward foe() each
 * tick. On the server, aiStep handles targeting, the home leash, drifting home when idle, and a
 * swing state machine. A swing starts when the cooldown is zero and the foe is close and visible;
 * it then advances one tick per aiStep, deals arc damage at hitAt, and ends at swingLength by
 * resetting the cooldown. The action controller plays whichever named animation aiStep triggers.
 */
package com.jalmerel.lancelot;

import com.jalmerel.titan.TitanDefinition;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * A ghost cavalier: drifts through blocks toward its target, stays leashed near its home and slashes
 * in an arc in front of it. About one swing in three is a stronger cross slash.
 */
public final class GhostCavalierEntity extends LancelotGhostEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.cavalier.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.cavalier.walk");
    private static final RawAnimation SLASH = RawAnimation.begin().thenPlay("animation.cavalier.slash");
    private static final RawAnimation CROSS = RawAnimation.begin().thenPlay("animation.cavalier.cross_slash");

    /**
     * Speed in blocks per tick, used both for the chase in Drift and for the homeward drift in
     * aiStep.
     */
    private static final double SPEED = 0.26;

    /** Current swing tick (-1 when idle), the swing's total length, and the tick its blow lands on. */
    private int swing = -1, swingLength, hitAt;
    /**
     * Whether the current swing is the cross slash. It is chosen once when the swing starts and
     * read on the hit tick to set arc, damage and knockback.
     */
    private boolean cross;
    /**
     * Ticks left before the next swing may start. The initial 40 delays the first attack, and each
     * finished swing resets it to a value from 18 to 31.
     */
    private int cooldown = 40;
    /**
     * A null home means no leash: nearHome accepts every entity and the idle return to home is
     * skipped.
     */
    @Nullable private BlockPos home;
    /**
     * nearHome uses the same 26-block radius, written there as a literal. LEASH + 13 gives the
     * 39-block player search radius in aiStep.
     */
    private static final double LEASH = 26.0;

    public GhostCavalierEntity(final EntityType<? extends GhostCavalierEntity> type, final Level level) {
        super(type, level);
        this.noPhysics = true;
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Health, damage and armor come from the CAVALIER definition, with armor set to twice its
        // defense. For example, a defense of 5 gives armor 10.
        final var def = TitanDefinition.CAVALIER;
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, def.maxHealth())
                .add(Attributes.ATTACK_DAMAGE, def.basicDamage())
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.60D)
                .add(Attributes.ARMOR, def.defense() * 2.0D);
    }

    @Override
    protected int experience() { return 25; }

    /**
     * Stores an immutable copy, so a mutable position passed in cannot shift the home later.
     */
    public void setHome(final BlockPos home) { this.home = home.immutable(); }

    @Override protected void registerGoals() {
        // Strikes back at attackers, except other Lancelot ghosts.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, LancelotGhostEntity.class));
        goalSelector.addGoal(2, new Drift());
    }

    private boolean nearHome(final Entity entity) {
        // Compares the squared distance to the home block's horizontal centre against 676 (26
        // squared), which avoids a square root. An entity 26 or more blocks away counts as outside
        // the leash.
        return home == null || entity.distanceToSqr(home.getX() + 0.5, home.getY(), home.getZ() + 0.5) < 26 * 26;
    }

    /**
     * Shrinking the box by 0.3 on each side ignores shallow overlaps, so only a body well inside
     * blocks counts as buried. A buried ghost keeps moving instead of holding for a strike, and it
     * cannot start a swing.
     */
    private boolean buried() { return !level().noCollision(this, getBoundingBox().deflate(0.3)); }

    /** Flies toward the foe; holds position while swinging or when close enough to strike. */
    private final class Drift extends Goal {
        Drift() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override public boolean canUse() { return foe() != null; }
        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override public void tick() {
            final GhostCavalierEntity s = GhostCavalierEntity.this;
            final LivingEntity foe = s.foe();
            if (foe == null) return;
            s.face(foe);
            if (s.swing >= 0) {
                // Mid-swing: hold position, only following the foe's height.
                s.setDeltaMovement(0.0, (foe.getY() - s.getY()) * 0.1, 0.0);
                return;
            }
            final Vec3 to = new Vec3(foe.getX() - s.getX(), foe.getY() - s.getY(), foe.getZ() - s.getZ());
            // Only horizontal distance is measured. A foe 1 block away sideways and 5 blocks up
            // still counts as close enough to hold position.
            final double planar = Math.sqrt(to.x * to.x + to.z * to.z);
            if (planar < 1.8 && !s.buried()) {
                // Close enough to strike: hold position.
                s.setDeltaMovement(0.0, to.y * 0.1, 0.0);
                return;
            }
            // Normalising the full vector gives a speed of 0.26 along the line to the foe. The
            // vertical part is then replaced by 15% of the height gap, clamped to ±0.30. For
            // example, a foe 4 blocks up gives 0.6, which is clamped to 0.30.
            final Vec3 go = to.normalize().scale(SPEED);
            s.setDeltaMovement(go.x, Math.max(-0.30, Math.min(0.30, to.y * 0.15)), go.z);
        }
    }

    /** Turn body and head to face the given entity. */
    private void face(final LivingEntity foe) {
        // atan2(dz, dx) measures the angle from +X, and subtracting 90 converts it to Minecraft
        // yaw, where 0 faces +Z. A foe straight along +Z gives 90° minus 90, so a yaw of 0.
        final float yaw = (float) (Math.atan2(foe.getZ() - getZ(), foe.getX() - getX()) * 180.0 / Math.PI) - 90f;
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    @Override public void tick() {
        // Setting noPhysics both before and after super.tick keeps it on during the parent tick
        // and also afterwards.
        this.noPhysics = true;      // passes through blocks
        super.tick();
        this.noPhysics = true;
    }

    @Override public void aiStep() {
        super.aiStep();
        if (level().isClientSide) return;
        // Drops a target that has died or left the 26-block leash, so the chase ends near the edge
        // of the home area.
        if (getTarget() != null && (!getTarget().isAlive() || !nearHome(getTarget()))) setTarget(null);
        // Pick the nearest survival player that is near home.
        if (getTarget() == null) {
            final Player near = level().getNearestPlayer(getX(), getY(), getZ(), LEASH + 13,
                    e -> e instanceof Player p && !p.isCreative() && !p.isSpectator() && nearHome(p));
            if (near != null) setTarget(near);
        }
        if (foe() == null && !busy()) {
            // When the ghost is more than 3 blocks from home (squared distance over 9), it heads
            // home at SPEED. Otherwise its velocity is halved each tick so it settles in place.
            if (home != null && distanceToSqr(home.getX() + 0.5, home.getY(), home.getZ() + 0.5) > 9) {
                final Vec3 homeward = new Vec3(home.getX() + 0.5 - getX(), home.getY() - getY(), home.getZ() + 0.5 - getZ()).normalize().scale(SPEED);
                setDeltaMovement(homeward);
            } else {
                setDeltaMovement(getDeltaMovement().scale(0.5));
            }
        }
        // While busy, any swing in progress is cancelled and everything below is skipped,
        // including the cooldown countdown.
        if (busy()) { swing = -1; return; }
        final ServerLevel server = (ServerLevel) level();
        if (cooldown > 0) cooldown--;
        final LivingEntity foe = foe();

        if (swing >= 0) {
            swing++;
            // The swing counter rises from 0, and the blow lands once when it equals hitAt: tick
            // 11 of 24 for a slash, or tick 15 of 30 for a cross. A cross passes 0.2 instead of
            // 0.4 to inArc and multiplies damage by 1.2. For example, damage 10 becomes 12.
            if (swing == hitAt) {
                for (final LivingEntity victim : inArc(3.4, cross ? 0.2 : 0.4)) {
                    if (!hasLineOfSight(victim)) continue;
                    final float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (cross ? 1.2f : 1.0f);
                    // Knockback is applied only when hurt returns true, so a hit that deals no
                    // damage flings nobody.
                    if (victim.hurt(damageSources().mobAttack(this), dmg)) fling(victim, cross ? 1.4 : 1.0, 0.35);
                }
                // The effects are placed 2 blocks ahead along the current yaw.
                final Vec3 tip = position().add(Vec3.directionFromRotation(0, getYRot()).scale(2.0));
                server.sendParticles(ParticleTypes.SWEEP_ATTACK, tip.x, getY() + 1.6, tip.z, cross ? 2 : 1, 0.4, 0.2, 0.4, 0);
                server.sendParticles(new DustParticleOptions(GLOW, 1.6f), tip.x, getY() + 1.4, tip.z, 20, 0.8, 0.5, 0.8, 0);
                server.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.0f, 0.7f);
            }
            // Returning here, even when the swing has just ended, means a new swing can never
            // start on the same tick.
            if (swing >= swingLength) { swing = -1; cooldown = 18 + random.nextInt(14); }
            return;
        }

        // Starting a swing needs a spent cooldown, the foe within 3.6 blocks in full 3D distance,
        // the ghost not buried, and a clear line of sight.
        if (foe != null && cooldown == 0 && distanceTo(foe) < 3.6 && !buried() && hasLineOfSight(foe)) {
            // nextInt(3) == 0 makes roughly one swing in three a cross slash.
            cross = random.nextInt(3) == 0;
            swing = 0;
            swingLength = cross ? 30 : 24;
            hitAt = cross ? 15 : 11;
            triggerAnim("action", cross ? "cross" : "slash");
            server.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.HOSTILE, 1.0f, 0.6f);
        }
    }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The home is packed into one long and written only when set, so a reloaded cavalier
        // without a home stays unleashed.
        if (home != null) tag.putLong("Home", home.asLong());
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Home")) this.home = BlockPos.of(tag.getLong("Home"));
    }

    /**
     * This method deals no direct melee hit; the cavalier's damage comes from the arc swing in
     * aiStep.
     */
    @Override public boolean doHurtTarget(final net.minecraft.world.entity.Entity entity) { return false; }
    @Override public boolean isPushable() { return false; }
    @Override protected void doPush(final net.minecraft.world.entity.Entity entity) {}
    /**
     * Never reporting itself as inside a wall means overlapping blocks cause it no suffocation
     * damage.
     */
    @Override public boolean isInWall() { return false; }

    @Override public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // The move controller loops walk or idle with a 4-tick blend. The action controller stops
        // by default and plays only when aiStep triggers "slash" or "cross", so those names must
        // match the strings given to triggerAnim.
        controllers.add(new AnimationController<>(this, "move", 4, state ->
                state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        controllers.add(new AnimationController<>(this, "action", 2, state -> PlayState.STOP)
                .triggerableAnim("slash", SLASH)
                .triggerableAnim("cross", CROSS));
    }
}
