package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.AnubianConfig;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Anubian Titan combat AI: hovers above the ground while fighting and attacks
 * with punches, slams, a greatsword and a ranged flame blast.
 *
 * <ul>
 * <li><b>Floating</b> &mdash; gravity is disabled while fighting and the body
 *     is held at the configured hover height above the ground. Gravity is
 *     restored once the target is lost.</li>
 * <li><b>Melee</b> &mdash; punch ({@code MELEE}), slam ({@code SLAM}) and
 *     greatsword ({@code ANUBIAN_SWORD}), each with its own cooldown.</li>
 * <li><b>Flame blast</b> &mdash; a ranged attack ({@code RANGED}) used when the
 *     target is beyond melee reach but within flame range.</li>
 * <li><b>Subdivision</b> &mdash; while subdivided it only hovers in place; a
 *     counter target handed over afterwards is retargeted and answered with a
 *     sword blow.</li>
 * </ul>
 *
 * <p>
 * Damage and timings come from {@link AnubianConfig}; melee hits go through
 * {@link TitanEntity#performTitanAttack}.
 * </p>
 */
public final class AnubianCombatGoal extends Goal {
    private static final int PUNCH_TICKS = 16;
    private static final int PUNCH_IMPACT = 7;
    private static final int SMASH_TICKS = 22;
    private static final int SMASH_IMPACT = 10;
    private static final int SWORD_TICKS = 26;
    private static final int SWORD_IMPACT = 11;
    private static final int FLAME_TICKS = 18;
    private static final int FLAME_IMPACT = 8;
    private static final int COUNTER_WINDOW = 80;
    /** Target-facing cone that gates melee swings. */
    private static final double MELEE_FACING_CONE = 75.0;
    /**
     * Tighter target-facing cone for launching a flame blast, so the Anubian
     * must be squarely facing its target before it fires.
     */
    private static final double FLAME_FACING_CONE = 50.0;
    /** How fast the body may turn to track its target in combat. */
    private static final double BODY_TURN_SPEED = 11.0;

    private final TitanEntity anubian;

    private enum Phase { ADVANCE, ACTION }

    private Phase phase = Phase.ADVANCE;
    private int punchCooldown;
    private int smashCooldown;
    private int swordCooldown;
    private int flameCooldown;
    private TitanEntity.TitanAction action = TitanEntity.TitanAction.IDLE;
    private int actionTicks;
    private int actionElapsed;
    /** Ticks remaining in the window after a subdivision counter. */
    private int counterTicks;
    private boolean counterSwordReady;
    private boolean gravityDisabled;
    /** Remaining ticks until the hover strafe re-rolls its side. */
    private int strafeTicks;
    /** Direction (+1/-1) the Anubian circles its target while holding the line. */
    private double strafeSide = 1.0;

    public AnubianCombatGoal(TitanEntity anubian) {
        this.anubian = anubian;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = this.anubian.getTarget();
        return !this.anubian.isRecalling()
                && target != null && target.isAlive()
                && this.anubian.canAttack(target);
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        this.phase = Phase.ADVANCE;
        this.enableHover();
    }

    @Override
    public void stop() {
        this.restoreGravity();
        this.anubian.getNavigation().stop();
        this.anubian.setTitanAction(TitanEntity.TitanAction.IDLE);
        this.phase = Phase.ADVANCE;
        this.action = TitanEntity.TitanAction.IDLE;
        this.actionTicks = 0;
        this.actionElapsed = 0;
        this.counterTicks = 0;
    }

    @Override
    public void tick() {
        LivingEntity target = this.anubian.getTarget();
        // A lost, dead or allied target ends combat at once; gravity is restored here because
        // stop() may not run until the next goal check.
        if (target == null || !target.isAlive() || this.anubian.isAlliedTitanTarget(target)) {
            this.restoreGravity();
            this.anubian.setTarget(null);
            return;
        }

        if (this.punchCooldown > 0) this.punchCooldown--;
        if (this.smashCooldown > 0) this.smashCooldown--;
        if (this.swordCooldown > 0) this.swordCooldown--;
        if (this.flameCooldown > 0) this.flameCooldown--;
        if (this.counterTicks > 0) this.counterTicks--;

        // Subdivision counterattack: retarget the attacker and ready a sword blow.
        LivingEntity counter = this.anubian.consumeSubdivisionCounterTarget();
        // The counter target is consumed every tick, so a candidate that fails these checks is
        // dropped rather than kept for later.
        if (counter != null && counter.isAlive()
                && this.anubian.canAttack(counter)
                && !this.anubian.isAlliedTitanTarget(counter)) {
            this.anubian.setTarget(counter);
            target = counter;
            this.counterTicks = COUNTER_WINDOW;
            this.counterSwordReady = true;
            this.anubian.playSound(SoundEvents.RAVAGER_ROAR, 1.4F, 0.6F);
            // An action in progress is cancelled so the counter sword can be chosen immediately on
            // the next melee check.
            if (this.phase == Phase.ACTION) {
                this.phase = Phase.ADVANCE;
                this.anubian.setTitanAction(TitanEntity.TitanAction.IDLE);
            }
        }

        // While subdivided it only hovers in place and watches its target.
        if (this.anubian.isSubdivisionActive()) {
            this.enableHover();
            this.hoverInPlace();
            this.anubian.getLookControl().setLookAt(target, 60.0F, 60.0F);
            return;
        }

        // Re-asserted every tick; the flag makes repeated calls cheap and restores hover after
        // tick() cleared it without stop().
        this.enableHover();
        if (this.phase == Phase.ACTION) {
            this.tickAction(target);
        } else {
            this.tickAdvance(target);
        }
    }

    private void tickAdvance(LivingEntity target) {
        this.anubian.setTitanAction(TitanEntity.TitanAction.IDLE);
        this.anubian.getLookControl().setLookAt(target, 50.0F, 50.0F);
        FacingControl.turnBodyToward(this.anubian, target, BODY_TURN_SPEED);

        double distance = this.anubian.distanceTo(target);
        double reach = this.reach(target);
        // Reach also needs line of sight; a target behind a wall counts as out of reach, so the
        // Anubian keeps gliding instead of swinging.
        boolean inReach = distance <= reach && this.anubian.getSensing().hasLineOfSight(target);
        if (inReach) {
            this.holdGround(target);
            // Only begin a swing once the Anubian is actually squaring up to the
            // target; strikes are aimed, so it rotates onto the victim first.
            if (FacingControl.isFacing(this.anubian, target, MELEE_FACING_CONE)) {
                this.chooseMelee(target);
            }
            return;
        }

        this.glideToward(target, AnubianConfig.ADVANCE_SPEED.get());

        // Start a flame blast when the target is beyond melee reach, within
        // flame range and inside the narrower facing cone.
        if (this.flameCooldown <= 0
                && this.anubian.getSensing().hasLineOfSight(target)
                && distance > reach + 1.5
                && distance <= AnubianConfig.FLAME_MAX_RANGE.get()
                && FacingControl.isFacing(this.anubian, target, FLAME_FACING_CONE)) {
            this.beginAction(TitanEntity.TitanAction.RANGED, FLAME_TICKS);
        }
    }

    /**
     * Tries the sword first (always right after a counter), then a slam, then
     * a punch, depending on cooldowns and chance.
     */
    private void chooseMelee(LivingEntity target) {
        boolean swordReady = this.swordCooldown <= 0;

        // A pending counter forces the sword, but only once its cooldown has run out; otherwise
        // the flag stays set until it does.
        if (swordReady && (this.counterSwordReady || this.anubian.getRandom().nextFloat() < 0.4F)) {
            this.counterSwordReady = false;
            this.beginAction(TitanEntity.TitanAction.ANUBIAN_SWORD, SWORD_TICKS);
            return;
        }
        if (this.smashCooldown <= 0 && this.anubian.getRandom().nextFloat() < 0.45F) {
            this.beginAction(TitanEntity.TitanAction.SLAM, SMASH_TICKS);
            return;
        }
        // If every cooldown is still running, nothing starts and the Anubian keeps holding ground
        // in ADVANCE.
        if (this.punchCooldown <= 0) {
            this.beginAction(TitanEntity.TitanAction.MELEE, PUNCH_TICKS);
        }
    }

    /** Hovers at striking distance and circles the target so it won't rush in. */
    private void holdGround(LivingEntity target) {
        Vec3 away = this.anubian.position().subtract(target.position());
        // Flattened to the horizontal plane; when both stand at the same spot, +X is used so
        // normalize() never sees a zero vector.
        away = new Vec3(away.x, 0.0, away.z);
        if (away.lengthSqr() < 1.0E-4) {
            away = new Vec3(1.0, 0.0, 0.0);
        }
        away = away.normalize();

        // The side is re-rolled every 34 to 63 ticks, with a 50% chance to flip each time.
        if (--this.strafeTicks <= 0) {
            this.strafeTicks = 34 + this.anubian.getRandom().nextInt(30);
            if (this.anubian.getRandom().nextBoolean()) {
                this.strafeSide = -this.strafeSide;
            }
        }

        // A perpendicular offset of 0.45 blocks to the chosen side, plus a standoff at 70% of
        // reach from the target.
        Vec3 side = new Vec3(-away.z, 0.0, away.x).scale(this.strafeSide * 0.45);
        Vec3 spot = target.position().add(away.scale(this.reach(target) * 0.7)).add(side);
        this.glideTo(spot.x, spot.z, AnubianConfig.BRAWL_SPEED.get());
    }

    private void beginAction(TitanEntity.TitanAction next, int ticks) {
        this.action = next;
        this.actionTicks = ticks;
        this.actionElapsed = 0;
        this.phase = Phase.ACTION;
        this.anubian.getNavigation().stop();
        this.anubian.setTitanAction(next);
        if (next == TitanEntity.TitanAction.ANUBIAN_SWORD) {
            this.anubian.playSound(SoundEvents.ANVIL_LAND, 0.7F, 1.6F);
        } else if (next == TitanEntity.TitanAction.RANGED) {
            this.anubian.playSound(SoundEvents.BLAZE_SHOOT, 1.2F, 0.8F);
        }
    }

    private void tickAction(LivingEntity target) {
        this.actionElapsed++;
        this.anubian.getLookControl().setLookAt(target, 60.0F, 60.0F);
        FacingControl.turnBodyToward(this.anubian, target, BODY_TURN_SPEED);

        if (this.action == TitanEntity.TitanAction.RANGED) {
            // Keep drifting in at reduced speed and release the blast on the
            // impact tick.
            this.glideToward(target, AnubianConfig.ADVANCE_SPEED.get() * 0.8);
            if (this.actionElapsed == FLAME_IMPACT) {
                this.fireFlameBlast(target);
            }
        } else {
            int impact = switch (this.action) {
                case ANUBIAN_SWORD -> SWORD_IMPACT;
                case SLAM -> SMASH_IMPACT;
                default -> PUNCH_IMPACT;
            };
            // Before impact the body lunges in, on the impact tick the hit resolves once, and
            // afterwards it just hovers until the action ends.
            if (this.actionElapsed < impact) {
                this.lungeInto(target);
            } else if (this.actionElapsed == impact) {
                this.landMelee(target);
            } else {
                this.hoverInPlace();
            }
        }

        // The flame action has no separate tail phase; like melee, it returns to ADVANCE only when
        // actionTicks have elapsed.
        if (this.actionElapsed >= this.actionTicks) {
            this.phase = Phase.ADVANCE;
            this.action = TitanEntity.TitanAction.IDLE;
            this.anubian.setTitanAction(TitanEntity.TitanAction.IDLE);
        }
    }

    private void landMelee(LivingEntity target) {
        boolean sword = this.action == TitanEntity.TitanAction.ANUBIAN_SWORD;
        // The sword adds its configured bonus to reach, while punch and slam get a fixed extra
        // block over the reach used to start them.
        double reach = this.reach(target) + (sword ? AnubianConfig.SWORD_REACH_BONUS.get() : 1.0);
        boolean inReach = this.anubian.distanceToSqr(target) <= reach * reach
                && this.anubian.getSensing().hasLineOfSight(target)
                && FacingControl.isFacing(this.anubian, target, MELEE_FACING_CONE);

        // The cooldown is applied even on a miss, so a whiffed swing cannot be retried at once.
        if (sword) {
            this.swordVisuals(target);
            this.swordCooldown = AnubianConfig.SWORD_COOLDOWN.get();
        } else if (this.action == TitanEntity.TitanAction.SLAM) {
            this.smashCooldown = AnubianConfig.SMASH_COOLDOWN.get();
        } else {
            this.punchCooldown = AnubianConfig.PUNCH_COOLDOWN.get();
        }

        if (!inReach) {
            return;
        }

        if (this.anubian.performTitanAttack(target, this.action, false)) {
            double knockback = sword ? 1.2 : (this.action == TitanEntity.TitanAction.SLAM ? 1.0 : 0.6);
            // Knockback direction is from the target toward the Anubian, which pushes the target
            // away; hurtMarked makes the velocity change reach clients.
            target.knockback(knockback, this.anubian.getX() - target.getX(), this.anubian.getZ() - target.getZ());
            target.hurtMarked = true;
            if (sword) {
                this.anubian.playSound(SoundEvents.PLAYER_ATTACK_CRIT, 1.4F, 0.6F);
            }
        }
    }

    /** A wide ethereal soul-fire sweep where the greatsword passes. */
    private void swordVisuals(LivingEntity target) {
        if (!( this.anubian.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 forward = this.flatLook();
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        double reach = this.reach(target) + AnubianConfig.SWORD_REACH_BONUS.get();
        Vec3 origin = this.anubian.position().add(0.0, this.anubian.getBbHeight() * 0.55, 0.0);
        // 19 points sweep across 2.2 blocks sideways at 75% of sword reach, descending 1.4 blocks
        // from one end to the other; smoke is added at every other point.
        for (int i = 0; i <= 18; i++) {
            double t = i / 18.0;
            double sweep = (t - 0.5) * 2.2;
            Vec3 point = origin.add(forward.scale(reach * 0.75))
                    .add(side.scale(sweep))
                    .add(0.0, (0.5 - t) * 1.4, 0.0);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, point.x, point.y, point.z, 1, 0.04, 0.04, 0.04, 0.0);
            if (i % 2 == 0) {
                level.sendParticles(ParticleTypes.LARGE_SMOKE, point.x, point.y, point.z, 1, 0.06, 0.06, 0.06, 0.005);
            }
        }
        this.anubian.playSound(SoundEvents.TRIDENT_RIPTIDE_3.value(), 1.3F, 0.55F);
    }

    /**
     * Fires the flame blast at the target. It only takes effect when the target
     * is within flame range, in line of sight and inside the facing cone;
     * otherwise only the cooldown is applied. Damage uses the configured flame
     * multiplier and a hit sets the target on fire.
     */
    private void fireFlameBlast(LivingEntity target) {
        // The cooldown is set before the checks, so a blast whose target moved out of range still
        // costs its cooldown.
        this.flameCooldown = AnubianConfig.FLAME_COOLDOWN.get();

        double range = AnubianConfig.FLAME_MAX_RANGE.get();
        boolean inRange = this.anubian.distanceToSqr(target) <= range * range
                && this.anubian.getSensing().hasLineOfSight(target)
                && FacingControl.isFacing(this.anubian, target, FLAME_FACING_CONE);
        if (!inRange) {
            return;
        }

        if (this.anubian.performScaledTitanAttack(target, AnubianConfig.FLAME_DAMAGE_MULTIPLIER.get())) {
            int burn = AnubianConfig.FLAME_BURN_TICKS.get();
            // A configured burn time of zero or less leaves the target unlit.
            if (burn > 0) {
                target.igniteForTicks(burn);
            }
        }

        // The arm flames play even if the attack itself didn't land.
        this.anubian.playAnubianArmFlames(target);
    }

    /** Lunges the whole body toward the target mid-move for a strike flourish. */
    private void lungeInto(LivingEntity target) {
        Vec3 toward = target.position().subtract(this.anubian.position());
        toward = new Vec3(toward.x, 0.0, toward.z);
        // Existing motion decays to 65% and a 0.14 push toward the target is added; when they
        // overlap horizontally only the decay applies.
        Vec3 motion = this.anubian.getDeltaMovement().scale(0.65);
        if (toward.lengthSqr() > 1.0E-4) {
            motion = motion.add(toward.normalize().scale(0.14));
        }
        this.anubian.setDeltaMovement(motion.x, this.hoverLift(), motion.z);
        this.anubian.hasImpulse = true;
    }

    /** Holds the body in place with a level hover while a strike animation plays. */
    private void hoverInPlace() {
        // Decays horizontal drift to 55% per tick while keeping the hover height.
        Vec3 motion = this.anubian.getDeltaMovement().scale(0.55);
        this.anubian.setDeltaMovement(motion.x, this.hoverLift(), motion.z);
        this.anubian.hasImpulse = true;
    }

    /** Engages floating by disabling gravity. */
    private void enableHover() {
        if (!this.gravityDisabled) {
            this.anubian.setNoGravity(true);
            this.gravityDisabled = true;
        }
    }

    private void restoreGravity() {
        if (this.gravityDisabled) {
            this.anubian.setNoGravity(false);
            this.gravityDisabled = false;
        }
    }

    /** Drifts horizontally toward the target while holding the hover height. */
    private void glideToward(LivingEntity target, double speed) {
        this.glideTo(target.getX(), target.getZ(), speed);
    }

    /** Drifts horizontally toward a point while holding the hover height. */
    private void glideTo(double x, double z, double speed) {
        // Path navigation is stopped because movement is driven directly through delta movement;
        // an active path would fight the hover motion.
        this.anubian.getNavigation().stop();
        Vec3 toward = new Vec3(x - this.anubian.getX(), 0.0, z - this.anubian.getZ());
        double distance = toward.horizontalDistance();
        Vec3 motion = this.anubian.getDeltaMovement();
        // The step is capped at the remaining distance, so it never overshoots the point; under
        // 0.05 blocks it aims for zero horizontal motion to avoid dividing by a tiny distance.
        Vec3 desired = distance < 0.05 ? Vec3.ZERO : toward.scale(Math.min(speed, distance) / distance);
        double lift = this.hoverLift();
        // When pushing against a wall, vertical speed is raised to at least 0.36 so the body
        // climbs over the obstacle instead of stalling.
        if (this.anubian.horizontalCollision) {
            lift = Math.max(lift, 0.36);
        }
        // Blends 55% of the current motion with 45% of the desired step, so direction changes ease
        // in over several ticks rather than snapping.
        this.anubian.setDeltaMovement(motion.x * 0.55 + desired.x * 0.45, lift, motion.z * 0.55 + desired.z * 0.45);
        this.anubian.hasImpulse = true;
    }

    /** Vertical velocity that holds the configured height above the ground. */
    private double hoverLift() {
        double ground = this.groundBelow();
        double desired = ground + AnubianConfig.HOVER_HEIGHT.get();
        double error = desired - this.anubian.getY();
        // Proportional correction: a 2-block shortfall gives 0.5, clamped to 0.4, so vertical
        // speed never exceeds 0.4 per tick either way.
        return Mth.clamp(error * 0.25, -0.4, 0.4);
    }

    /**
     * Y of the first collision found below the Anubian, falling back to the
     * heightmap surface when nothing is found within the probe depth.
     */
    private double groundBelow() {
        AABB box = this.anubian.getBoundingBox();
        double x = this.anubian.getX();
        double z = this.anubian.getZ();
        // Probes downward in 0.5-block steps to 12 blocks below the feet, using a thin 0.6-wide
        // slab, and takes the first step that collides; 25 probes at most per call.
        for (double drop = 0.0; drop <= 12.0; drop += 0.5) {
            AABB probe = new AABB(x - 0.3, this.anubian.getY() - drop - 0.25, z - 0.3,
                    x + 0.3, this.anubian.getY() - drop, z + 0.3);
            if (!this.anubian.level().noCollision(this.anubian, probe)) {
                return this.anubian.getY() - drop;
            }
        }
        BlockPos pos = this.anubian.blockPosition();
        double surface = this.anubian.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                pos.getX(), pos.getZ());
        // The heightmap fallback never returns a ground above the current Y, so hoverLift cannot
        // pull the body up toward a surface that lies over its head; the trailing term multiplies
        // by zero and adds nothing.
        return Math.min(this.anubian.getY(), surface) - box.getYsize() * 0.0;
    }

    private double reach(LivingEntity target) {
        // Reach is half of both widths plus 1.6, never below 4; for example widths 3.0 and 0.6
        // give 1.8 + 1.6 = 3.4, so reach is 4.0.
        double collision = (this.anubian.getBbWidth() + target.getBbWidth()) * 0.5 + 1.6;
        return Math.max(4.0, collision);
    }

    private Vec3 flatLook() {
        Vec3 look = this.anubian.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // A look pointing straight up or down has no horizontal part, so +Z is used as the
        // fallback direction.
        return flat.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
    }
}
