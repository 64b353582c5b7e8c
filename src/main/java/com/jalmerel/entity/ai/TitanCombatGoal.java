/*
 * Drives a titan's fighting on every game tick. Each tick counts down the shared cooldowns, then
 * runs exactly one of these: an active Strix retreat, a timed action (swing, dive, tail sweep,
 * Lindorm roll phase or Kipperin grab), a charge, or fresh target selection. Fresh selection tries
 * a power first, then a ranged, flying or ground approach that may start a new action. Every plain
 * action starts in beginAction, which sets the animation, duration and cooldown, and tickAction
 * lands its hit once when the elapsed counter reaches the impact tick. The Lindorm roll is a chain
 * of phases (curl, roll, carry or roll-out, uncurl) that share the lindorm fields, and stop()
 * clears them and dismounts any grabbed or carried entity.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.BraheTuning;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.canon.AttackIntents;
import com.jalmerel.titan.power.TitanPowerSystem;
import com.jalmerel.titan.power.TitanPowers;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public final class TitanCombatGoal extends Goal {
    /**
     * Roll and tail tuning for the Lindorm, in blocks, game ticks or radians. Homing is the
     * largest heading change per roll tick. Contact is used both as the radius passed to
     * lindormOpponents when bowling over and as the bounding-box inflation for the hit on the main
     * target.
     */
    private static final double LINDORM_ROLL_MINIMUM_DISTANCE = 6.0;
    private static final int LINDORM_CURL_TICKS = 10;
    private static final int LINDORM_MAXIMUM_ROLL_TICKS = 50;
    private static final int LINDORM_UNCURL_TICKS = 9;
    private static final double LINDORM_ROLL_VELOCITY = 1.3;
    private static final double LINDORM_ROLL_HOMING = 0.07;
    private static final double LINDORM_ROLL_CONTACT = 0.8;
    private static final double LINDORM_TAIL_RANGE = 6.0;
    private static final int LINDORM_TAIL_TICKS = 27;
    private static final int LINDORM_TAIL_IMPACT = 13;
    private static final int LINDORM_TAIL_COOLDOWN = 110;
    private static final int LINDORM_ROLL_OUT_MAX_TICKS = 60;
    private static final double LINDORM_CARRY_DISTANCE = 7.0;
    private static final int LINDORM_SECOND_CARRY_HIT_TICK = 12;
    /**
     * For these titans, scaleSwing divides action durations, impact ticks and attack cooldowns by
     * FAST_SWING_MULTIPLIER.
     */
    private static final EnumSet<TitanDefinition> FAST_SWING_TITANS = EnumSet.of(TitanDefinition.METAGOLEM,
            TitanDefinition.UNDERGOLEM, TitanDefinition.BRAHE, TitanDefinition.LINDORM);
    private static final double FAST_SWING_MULTIPLIER = 1.5;
    private final TitanEntity titan;
    /**
     * Ticks before another attack or power may start. beginAction sets it when a swing begins, and
     * tick() keeps counting it down while the swing plays.
     */
    private int attackCooldown;
    private int chargeCooldown;
    /**
     * chargeTicks is the time left in a charge. chargeMinimumTicks is the short opening stretch
     * during which a charge cannot yet turn into a swing.
     */
    private int chargeTicks;
    private int chargeMinimumTicks;
    /**
     * While actionTicks is above zero, tick() hands control to tickAction. actionElapsed counts up
     * from 0 and is compared with the action's impact tick.
     */
    private int actionTicks;
    private int actionElapsed;
    /**
     * Counts down on in-reach swing opportunities while charging is possible. When it reaches
     * zero, the next swing is replaced by a charge.
     */
    private int attacksUntilCharge;
    /**
     * True only for the swing that ends a successful charge. It is passed to performTitanAttack
     * and cleared when that action finishes.
     */
    private boolean chargedAttack;
    private int strixRetreatTicks;
    private Vec3 strixRetreatPosition;
    /**
     * Carry state for a target scooped up by the roll. The start position and direction are used
     * to measure how far it has been pushed.
     */
    private LivingEntity lindormCarriedTarget;
    private Vec3 lindormCarryStart;
    private Vec3 lindormCarryDirection;
    private int lindormCarryTicks;
    private boolean lindormSecondCarryHit;
    private int kipperinGrabCooldown;
    private int lindormRollCooldown;
    /**
     * Non-null while the Lindorm keeps rolling after the main roll ended. The roll's heading is
     * recomputed toward the target while curling.
     */
    private Vec3 lindormRollOutDirection;
    private Vec3 lindormRollDirection;
    /**
     * Consecutive roll ticks with a horizontal collision. Any roll phase ends once this exceeds 4.
     */
    private int lindormBlockedTicks;
    /**
     * Entities already struck during the current roll. It is cleared only on the curl-to-roll
     * transition, so the carry and roll-out phases also skip anyone hit earlier in the same roll.
     */
    private final Set<UUID> lindormRollHits = new HashSet<>();
    private int lindormTailCooldown;
    private int lindormRollOutTicks;
    private int kipperinAscendTicks;
    private LivingEntity kipperinGrabbedTarget;

    public TitanCombatGoal(TitanEntity titan) {
        this.titan = titan;
        // Seeds the first charge interval (2 to 4 swings). The MOVE and LOOK flags keep other
        // goals that need movement or look control from running beside this one.
        this.attacksUntilCharge = nextChargeInterval();
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Combat is allowed only with a living target, while not recalling, and neither during a
        // seeker roll nor while an owner pilots a Kipperin.
        if (titan.isSeekerRollActive()) {
            return false;
        }
        if (titan.isOwnerPilotedKipperin()) {
            return false;
        }
        LivingEntity target = titan.getTarget();
        return !titan.isRecalling() && target != null && target.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        // Rechecking canUse each tick means losing the target, its death or a recall stops the
        // goal at once, and stop() then cleans up.
        return !titan.isSeekerRollActive() && canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Every counter in this goal is measured in game ticks, so tick() must run on each one.
        return true;
    }

    @Override
    public void stop() {
        // Dismounting carried or grabbed entities here keeps them from staying seated on the titan
        // after combat ends. Cooldowns and attacksUntilCharge are not reset, so they carry over
        // into the next time the goal starts.
        releaseLindormCarry();
        lindormRollOutDirection = null;
        lindormRollDirection = null;
        if (titan.definition() == TitanDefinition.LINDORM) {
            titan.lindormRollStepAssist(false);
        }
        if (kipperinGrabbedTarget != null) {
            kipperinGrabbedTarget.stopRiding();
            kipperinGrabbedTarget = null;
        }
        titan.getNavigation().stop();
        titan.setSprinting(false);
        // During a seeker roll the titan's current action is left untouched.
        if (!titan.isSeekerRollActive()) {
            titan.setTitanAction(TitanEntity.TitanAction.IDLE);
        }
        chargeTicks = 0;
        actionTicks = 0;
        actionElapsed = 0;
        chargedAttack = false;
        strixRetreatTicks = 0;
        strixRetreatPosition = null;
    }

    @Override
    public void tick() {
        if (titan.isSeekerRollActive()) {
            return;
        }
        LivingEntity target = titan.getTarget();
        if (target == null) {
            return;
        }
        titan.getLookControl().setLookAt(target, 45.0F, 45.0F);
        // Cooldowns tick down even while an action plays, so a cooldown runs alongside its own
        // swing. For example, a Redcap melee lasts 24 ticks with a 22-tick cooldown, so the
        // cooldown has already reached 0 when the swing ends and a new swing can start right away.
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        if (chargeCooldown > 0) {
            chargeCooldown--;
        }
        if (kipperinGrabCooldown > 0) {
            kipperinGrabCooldown--;
        }
        if (lindormRollCooldown > 0) {
            lindormRollCooldown--;
        }
        if (lindormTailCooldown > 0) {
            lindormTailCooldown--;
        }
        // The order sets priority: retreat, then action, then charge. The early returns mean only
        // one state advances per tick and approach logic is skipped until all of them are idle.
        if (strixRetreatTicks > 0) {
            tickStrixRetreat(target);
            return;
        }
        if (actionTicks > 0) {
            tickAction(target);
            return;
        }
        if (chargeTicks > 0) {
            tickCharge(target);
            return;
        }
        // Reached only with nothing in progress, so the animation and sprint are reset before an
        // approach may start something new.
        titan.setTitanAction(TitanEntity.TitanAction.IDLE);
        titan.setSprinting(false);
        TitanDefinition titanDefinition = titan.definition();
        double distanceSqr = titan.distanceToSqr(target);
        // Powers get first pick. A successful power sets a 24-tick attack cooldown, which also
        // delays normal swings.
        if (tryPowerAttack(target)) {
            return;
        }
        if (isRanged(titanDefinition)) {
            tickRangedApproach(target, distanceSqr);
        } else if (titanDefinition.isFlying()) {
            tickFlyingApproach(target, distanceSqr);
        } else {
            tickGroundApproach(target, distanceSqr);
        }
    }

    private void tickRangedApproach(LivingEntity target, double distanceSqr) {
        TitanDefinition titanDefinition = titan.definition();
        // Ranged titans hold a distance band: 6 to 14 blocks for Icarus and 4 to 11 for others.
        // Outside the band, or without line of sight, they close in; too near, they step 3 blocks
        // straight away; inside it they stop and fire once the cooldown is ready. For example, a
        // Gareon 8 blocks away with sight of the target stands and starts RANGED.
        double preferredMaximum = titanDefinition == TitanDefinition.ICARUS ? 14.0 : 11.0;
        double retreatDistance = titanDefinition == TitanDefinition.ICARUS ? 6.0 : 4.0;
        if (distanceSqr > preferredMaximum * preferredMaximum || !titan.getSensing().hasLineOfSight(target)) {
            moveToTarget(target, movementSpeed());
        } else if (distanceSqr < retreatDistance * retreatDistance) {
            Vec3 away = titan.position().subtract(target.position());
            // When the target is almost directly above or below, there is no horizontal direction
            // to normalize, so no retreat step is taken that tick.
            if (away.horizontalDistanceSqr() > 1.0E-5) {
                Vec3 step = away.normalize().scale(3.0);
                double y = titanDefinition.isFlying()
                        ? titan.combatFlightY(target, titan.cruiseAltitude())
                        : titan.getY();
                double retreatX = titan.getX() + step.x;
                double retreatZ = titan.getZ() + step.z;
                PathThrottle.moveTo(titan, retreatX, y, retreatZ, movementSpeed());
                if (titanDefinition.isFlying()) {
                    titan.accelerateFlightToward(retreatX, y, retreatZ, 0.82);
                }
            }
        } else {
            titan.getNavigation().stop();
            if (attackCooldown <= 0) {
                beginAction(TitanEntity.TitanAction.RANGED);
            }
        }
    }

    private void tickFlyingApproach(LivingEntity target, double distanceSqr) {
        // A dive may start once the target is within cruise altitude plus 4 blocks. For example,
        // with a cruise altitude of 10, distanceSqr must be at most 196 (14 blocks) with sight and
        // no cooldown.
        double diveRange = titan.cruiseAltitude() + 4.0;
        if (attackCooldown > 0 || distanceSqr > diveRange * diveRange
                || !titan.getSensing().hasLineOfSight(target)) {
            moveToTarget(target, movementSpeed());
        } else if (titan.definition() == TitanDefinition.STRIX && !titan.canBeginStrixDive()) {
            moveToTarget(target, movementSpeed());
        } else {
            beginAction(TitanEntity.TitanAction.DIVE);
        }
    }

    private void tickGroundApproach(LivingEntity target, double distanceSqr) {
        // Lindorm choices come before charges and swings. A roll needs more than 6 blocks of empty
        // space between the hulls, as measured by edgeGap, so it is used to close distance.
        if (titan.definition() == TitanDefinition.LINDORM && lindormRollCooldown <= 0 && attackCooldown <= 0
                && edgeGap(target) > LINDORM_ROLL_MINIMUM_DISTANCE && titan.getSensing().hasLineOfSight(target)) {
            beginLindormRollAttack();
            return;
        }
        // Close enough with enough enemies (or a lucky roll) -> sweep tail.
        if (titan.definition() == TitanDefinition.LINDORM
                && lindormTailCooldown <= 0 && attackCooldown <= 0 && distanceSqr <= LINDORM_TAIL_RANGE * LINDORM_TAIL_RANGE) {
            java.util.List<LivingEntity> near = titan.lindormOpponents(LINDORM_TAIL_RANGE - 1.0);
            if (near.size() >= 2 || titan.getRandom().nextInt(3) == 0) {
                beginLindormTail();
                return;
            }
            // A failed tail roll still blocks the check for 20 ticks, so the one-in-three chance
            // is not re-rolled every tick.
            lindormTailCooldown = 20;
        }
        double reach = attackReach(target);
        boolean canBuildCharge = canCharge() && chargeCooldown <= 0 && attackCooldown <= 0
                && titan.getSensing().hasLineOfSight(target);
        // Charges start only from outside melee range: beyond reach times sqrt(1.35), about 1.16
        // times reach. For example, with reach 3.3 a charge starts when distanceSqr exceeds 14.7,
        // about 3.83 blocks.
        if (canBuildCharge && distanceSqr > reach * reach * 1.35) {
            startCharge();
            return;
        }
        // Sprinting is used only beyond about 1.41 times reach, and only by titans with a run
        // animation.
        titan.setSprinting(distanceSqr > reach * reach * 2.0 && hasRunClip());
        moveToTarget(target, movementSpeed());
        if (distanceSqr <= reach * reach && attackCooldown <= 0 && titan.getSensing().hasLineOfSight(target)) {
            // Short-circuiting means the counter drops only when a charge could start. When it
            // hits zero, the titan charges even though already in reach; after the 5 minimum ticks
            // the charge ends in a charged swing, since the target is well inside 1.35 times reach
            // squared. So every 2nd to 4th in-reach swing is a charged one.
            if (canBuildCharge && --attacksUntilCharge <= 0) {
                startCharge();
            } else {
                titan.getNavigation().stop();
                beginAction(primaryAction());
            }
        }
    }

    private void startCharge() {
        attacksUntilCharge = nextChargeInterval();
        // A charge lasts at most 28 ticks and cannot turn into a swing during its first 5.
        chargeTicks = 28;
        chargeMinimumTicks = 5;
        titan.setSprinting(true);
        titan.setTitanAction(TitanEntity.TitanAction.CHARGE);
        titan.playChargeStartEffect();
    }

    private void tickCharge(LivingEntity target) {
        titan.setSprinting(true);
        titan.setTitanAction(TitanEntity.TitanAction.CHARGE);
        moveToTarget(target, chargeSpeed());
        if (chargeMinimumTicks > 0) {
            chargeMinimumTicks--;
        }
        chargeTicks--;
        double reach = attackReach(target);
        // Success requires line of sight and 1.35 times reach squared, the same margin used to
        // start a charge. It gives a long 80 to 129 tick charge cooldown and marks the swing as
        // charged. Running out of time gives only a 45-tick cooldown and no swing, and approach
        // logic resumes next tick.
        if (chargeMinimumTicks <= 0 && titan.distanceToSqr(target) <= reach * reach * 1.35
                && titan.getSensing().hasLineOfSight(target)) {
            chargeTicks = 0;
            chargeCooldown = 80 + titan.getRandom().nextInt(50);
            chargedAttack = true;
            titan.setSprinting(false);
            beginAction(primaryAction());
        } else if (chargeTicks <= 0) {
            chargeCooldown = 45;
            titan.setSprinting(false);
            titan.setTitanAction(TitanEntity.TitanAction.IDLE);
        }
    }

    private void beginAction(TitanEntity.TitanAction action) {
        // Titan-specific substitutions happen before the duration and impact tick are looked up,
        // so timings follow the final action. Caliban kicks on a 1-in-4 chance and Brahe slams
        // half the time. A Kipperin always grabs when off its grab cooldown and the target is
        // free, living and eligible, and falls back to a melee otherwise, whatever action was
        // requested.
        if (titan.definition() == TitanDefinition.CALIBAN && action == TitanEntity.TitanAction.MELEE
                && titan.getRandom().nextInt(4) == 0) {
            action = TitanEntity.TitanAction.KICK;
        }
        if (titan.definition() == TitanDefinition.BRAHE && action == TitanEntity.TitanAction.MELEE
                && titan.getRandom().nextBoolean()) {
            action = TitanEntity.TitanAction.SLAM;
        }
        if (titan.definition() == TitanDefinition.KIPPERIN) {
            LivingEntity target = titan.getTarget();
            if (kipperinGrabCooldown <= 0 && target != null && target.isAlive()
                    && target.getVehicle() == null && !isBossOrImmune(target)) {
                action = TitanEntity.TitanAction.KIPPERIN_GRAB;
                kipperinGrabbedTarget = null;
                kipperinAscendTicks = 0;
            } else {
                action = TitanEntity.TitanAction.MELEE;
            }
        }
        // Announce the impact tick before the action is set, then flush the expected intent.
        AttackIntents.expectImpact(titan, impactTick(action));
        titan.setTitanAction(action);
        AttackIntents.flushExpected(titan, action);
        // Duration, impact tick and cooldown all pass through scaleSwing. For example, a Metagolem
        // slam becomes 48 / 1.5 = 32 ticks, its impact 28 / 1.5 rounds to 19, and its cooldown 56
        // / 1.5 rounds to 37.
        actionTicks = durationTicks(action);
        actionElapsed = 0;
        attackCooldown = cooldownTicks();
    }

    private void tickAction(LivingEntity target) {
        TitanEntity.TitanAction action = titan.titanAction();
        // Grab, tail and roll actions run their own tick methods and bypass the generic impact
        // logic below.
        if (titan.definition() == TitanDefinition.KIPPERIN && action == TitanEntity.TitanAction.KIPPERIN_GRAB) {
            tickKipperinGrabAttack(target);
            return;
        }
        if (action == TitanEntity.TitanAction.LINDORM_TAIL) {
            tickLindormTail(target);
            return;
        }
        if (titan.definition() == TitanDefinition.LINDORM
                && (action == TitanEntity.TitanAction.LINDORM_CURL
                || action == TitanEntity.TitanAction.LINDORM_ROLL
                || action == TitanEntity.TitanAction.LINDORM_UNCURL)) {
            tickLindormRollAttack(target, action);
            return;
        }
        // Dives keep homing on the target through the action; every other generic action is played
        // standing still.
        if (action == TitanEntity.TitanAction.DIVE) {
            moveToDiveTarget(target, diveSpeed());
        } else {
            titan.getNavigation().stop();
        }
        actionElapsed++;
        int impactTick = impactTick(action);
        // Impact fires on exactly one tick, so each action hits at most once. A Strix whose dive
        // connects breaks off into a retreat. beginStrixRetreat zeroes actionTicks, and the return
        // skips the countdown below.
        if (actionElapsed == impactTick && canImpact(target, action)
                && titan.performTitanAttack(target, action, chargedAttack)
                && action == TitanEntity.TitanAction.DIVE
                && titan.definition() == TitanDefinition.STRIX) {
            beginStrixRetreat(target);
            return;
        }
        // Kilthane raises an 18-tick block after each finished attack.
        if (--actionTicks <= 0) {
            chargedAttack = false;
            if (titan.definition() == TitanDefinition.KILTHANE && action != TitanEntity.TitanAction.BLOCK) {
                titan.setTitanAction(TitanEntity.TitanAction.BLOCK);
                actionTicks = 18;
                actionElapsed = 0;
            } else {
                titan.setTitanAction(TitanEntity.TitanAction.IDLE);
            }
        }
    }

    /** Blocks of empty air between this titan and the target's hull (negative = overlap). */
    private double edgeGap(LivingEntity target) {
        // The distance uses the titan's own Y, so height differences are ignored. For example,
        // centers 10 blocks apart with widths 4 and 0.6 give a gap of 10 - 2.3 = 7.7.
        double centerDistance = Math.sqrt(titan.distanceToSqr(target.getX(), titan.getY(), target.getZ()));
        return centerDistance - (titan.getBbWidth() + target.getBbWidth()) * 0.5;
    }

    private void beginLindormRollAttack() {
        // Curling drops any earlier carry and roll-out. No attack cooldown is set here;
        // beginLindormUncurl sets one when the whole roll ends.
        releaseLindormCarry();
        lindormRollOutDirection = null;
        titan.getNavigation().stop();
        titan.setSprinting(false);
        titan.setTitanAction(TitanEntity.TitanAction.LINDORM_CURL);
        actionTicks = LINDORM_CURL_TICKS;
        actionElapsed = 0;
        chargedAttack = false;
    }

    private Vec3 flatToward(Vec3 point) {
        // Returns a horizontal unit vector toward the point. If the point is on top of the titan,
        // it falls back to the horizontal look direction; if that is vertical too, it uses +Z, so
        // callers never get a zero vector.
        Vec3 direction = point.subtract(titan.position());
        Vec3 flat = new Vec3(direction.x, 0.0, direction.z);
        if (flat.horizontalDistanceSqr() < 1.0e-4) {
            Vec3 look = titan.getLookAngle();
            flat = new Vec3(look.x, 0.0, look.z);
        }
        if (flat.horizontalDistanceSqr() < 1.0e-4) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return flat.normalize();
    }

    private void rollAlong(Vec3 direction) {
        titan.getNavigation().stop();
        titan.setSprinting(true);
        titan.lindormRollStepAssist(true);
        // Faces head, body and yaw along the heading, with yaw 0 looking toward +Z. For example,
        // direction (1, 0, 0) gives atan2(-1, 0) = -90 degrees.
        float yaw = (float) (Math.atan2(-direction.x, direction.z) * (180.0 / Math.PI));
        titan.setYRot(yaw);
        titan.setYHeadRot(yaw);
        titan.setYBodyRot(yaw);
        // Active power speed multipliers also boost the roll.
        double speed = LINDORM_ROLL_VELOCITY * titan.powerSpeedMultiplier();
        // Horizontal velocity is replaced outright every tick while vertical velocity is kept, so
        // gravity and step assist still act during the roll.
        titan.setDeltaMovement(direction.x * speed, titan.getDeltaMovement().y, direction.z * speed);
        titan.hasImpulse = true;
        if (titan.level() instanceof ServerLevel level && titan.tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.POOF, titan.getX(), titan.getY() + 0.1, titan.getZ(), 2, 0.3, 0.1, 0.3, 0.02);
        }
    }

    private void bowlOver(LivingEntity skip) {
        // skip excludes the entity handled separately (the roll target or the carried one), and
        // entities riding the titan are never bowled. The UUID is added before the attack, and add
        // returns false for repeats, so each opponent is tried only once per roll, even when the
        // attack fails.
        for (LivingEntity opponent : titan.lindormOpponents(LINDORM_ROLL_CONTACT)) {
            if (opponent != skip && opponent.getVehicle() != titan
                    && lindormRollHits.add(opponent.getUUID())
                    && titan.performTitanAttack(opponent, TitanEntity.TitanAction.LINDORM_ROLL, false)) {
                fling(opponent, 1.6, 0.6, true);
            }
        }
    }

    private void fling(LivingEntity entity, double horizontal, double vertical, boolean biasForward) {
        // By default the entity is pushed straight away from the titan. With biasForward during a
        // roll, it goes forward and out to whichever side it is on. For example, rolling toward +Z
        // with the entity on the +X side, the push is (1, 0, 0.6) normalized, about (0.86, 0,
        // 0.51).
        Vec3 side = flatToward(entity.position());
        if (biasForward && lindormRollDirection != null) {
            Vec3 perpendicular = new Vec3(-lindormRollDirection.z, 0.0, lindormRollDirection.x);
            double sign = perpendicular.dot(entity.position().subtract(titan.position())) >= 0.0 ? 1.0 : -1.0;
            side = lindormRollDirection.scale(0.60).add(perpendicular.scale(sign)).normalize();
        }
        // Knockback resistance counts for at most 0.9, so at least 10% of the fling always
        // applies. For example, a resistance of 0.5 halves both components. Math.max keeps any
        // larger upward speed the entity already had.
        double resistance = 1.0 - Math.min(0.9, entity.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        entity.setDeltaMovement(side.x * horizontal * resistance, Math.max(entity.getDeltaMovement().y, vertical * resistance), side.z * horizontal * resistance);
        // Marks the entity so its new velocity is sent to clients.
        entity.hurtMarked = true;
        if (titan.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.EXPLOSION, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
            level.sendParticles(ParticleTypes.CLOUD, entity.getX(), entity.getY() + 0.3, entity.getZ(), 10, 0.5, 0.3, 0.5, 0.05);
            level.playSound(null, entity.blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.HOSTILE, 1.3F, 0.6F);
        }
    }

    /** Tail sweep: everything within a radius is hurled. */
    private void beginLindormTail() {
        // The 110-tick tail cooldown starts when the sweep begins, not when it ends.
        titan.getNavigation().stop();
        titan.setSprinting(false);
        titan.setTitanAction(TitanEntity.TitanAction.LINDORM_TAIL);
        actionTicks = LINDORM_TAIL_TICKS;
        actionElapsed = 0;
        lindormTailCooldown = LINDORM_TAIL_COOLDOWN;
    }

    private void tickLindormTail(LivingEntity target) {
        titan.getNavigation().stop();
        actionElapsed++;
        // The hit comes at tick 13 of 27. These constants do not pass through scaleSwing, unlike
        // plain Lindorm swings. Particles are drawn on a 3.5-block ring while opponents are
        // gathered within 4.5 blocks.
        if (actionElapsed == LINDORM_TAIL_IMPACT) {
            if (titan.level() instanceof ServerLevel level) {
                for (int i = 0; i < 24; i++) {
                    double angle = (i * Math.PI * 2.0) / 24.0;
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                            titan.getX() + Math.cos(angle) * (LINDORM_TAIL_RANGE - 2.5), titan.getY() + 0.8,
                            titan.getZ() + Math.sin(angle) * (LINDORM_TAIL_RANGE - 2.5), 1, 0.0, 0.0, 0.0, 0.0);
                }
                level.playSound(null, titan.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 2.0F, 0.5F);
            }
            for (LivingEntity opponent : titan.lindormOpponents(LINDORM_TAIL_RANGE - 1.5)) {
                if (titan.performTitanAttack(opponent, TitanEntity.TitanAction.LINDORM_TAIL, false)) {
                    fling(opponent, 2.6, 0.95, false);
                }
            }
        }
        if (--actionTicks <= 0) {
            titan.setTitanAction(TitanEntity.TitanAction.IDLE);
            // Math.max keeps a longer cooldown that is already pending instead of shortening it.
            attackCooldown = Math.max(attackCooldown, 12);
        }
    }

    private void tickLindormRollAttack(LivingEntity target, TitanEntity.TitanAction action) {
        actionElapsed++;
        // While curling, the heading is re-aimed at the target every tick, so the roll leaves
        // along the target's position at the end of the curl.
        if (action == TitanEntity.TitanAction.LINDORM_CURL) {
            titan.getNavigation().stop();
            titan.setSprinting(false);
            lindormRollDirection = flatToward(target.position());
            if (--actionTicks <= 0) {
                titan.setTitanAction(TitanEntity.TitanAction.LINDORM_ROLL);
                actionTicks = LINDORM_MAXIMUM_ROLL_TICKS;
                actionElapsed = 0;
                lindormBlockedTicks = 0;
                lindormRollHits.clear();
            }
        } else if (action == TitanEntity.TitanAction.LINDORM_ROLL) {
            // Carry and roll-out take over the ROLL action. Their returns skip the actionTicks
            // countdown below, so each phase ends on its own limits instead.
            if (lindormCarriedTarget != null) {
                tickLindormCarry();
                return;
            }
            if (lindormRollOutDirection != null) {
                tickLindormRollOut();
                return;
            }
            if (lindormRollDirection == null) lindormRollDirection = flatToward(target.position());
            Vec3 desired = flatToward(target.position());
            // Steer the heading gently toward the target.
            if (lindormRollDirection.dot(desired) > 0.2) {
                double cross = lindormRollDirection.x * desired.z - lindormRollDirection.z * desired.x;
                double dot = lindormRollDirection.dot(desired);
                double turn = Math.max(-LINDORM_ROLL_HOMING, Math.min(LINDORM_ROLL_HOMING, Math.atan2(cross, dot)));
                double cosT = Math.cos(turn);
                double sinT = Math.sin(turn);
                lindormRollDirection = new Vec3(
                        lindormRollDirection.x * cosT - lindormRollDirection.z * sinT, 0.0,
                        lindormRollDirection.x * sinT + lindormRollDirection.z * cosT).normalize();
            }
            rollAlong(lindormRollDirection);
            bowlOver(target);
            // actionElapsed starts at 1 on the first roll tick, so the target can only be struck
            // from the second roll tick on. Recording its UUID keeps bowlOver from hitting it
            // again during a later roll-out.
            if (actionElapsed >= 2 && titan.getBoundingBox().inflate(LINDORM_ROLL_CONTACT).intersects(target.getBoundingBox())
                    && titan.performTitanAttack(target, TitanEntity.TitanAction.LINDORM_ROLL, false)) {
                lindormRollHits.add(target.getUUID());
                if (titan.level() instanceof ServerLevel level) {
                    level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, target.getX(), target.getY() + 0.5, target.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
                    level.playSound(null, target.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.9F, 1.2F);
                }
                beginLindormCarry(target);
                return;
            }
            // The roll ends after 50 ticks or after more than 4 consecutive blocked ticks.
            lindormBlockedTicks = titan.horizontalCollision ? lindormBlockedTicks + 1 : 0;
            if (--actionTicks <= 0 || lindormBlockedTicks > 4) {
                endLindormRoll();
            }
        } else {
            // Uncurl branch: stand still for 9 ticks, then go idle. The cooldowns were already set
            // when the uncurl began.
            titan.getNavigation().stop();
            titan.setSprinting(false);
            titan.lindormRollStepAssist(false);
            if (--actionTicks <= 0) {
                titan.setTitanAction(TitanEntity.TitanAction.IDLE);
            }
        }
    }

    private void beginLindormCarry(LivingEntity target) {
        // Without a roll heading, the carry direction points at the target.
        Vec3 direction = lindormRollDirection != null ? lindormRollDirection : flatToward(target.position());
        lindormCarriedTarget = target;
        lindormCarryStart = target.position();
        lindormCarryDirection = direction;
        lindormCarryTicks = 0;
        lindormSecondCarryHit = false;
        actionTicks = LINDORM_MAXIMUM_ROLL_TICKS;
        actionElapsed = 0;
        // The mount is forced. If it fails and the target is not already riding, the roll ends at
        // once, going either to roll-out or to uncurl.
        if (!target.startRiding(titan, true) && target.getVehicle() != titan) {
            lindormCarriedTarget = null;
            lindormCarryStart = null;
            endLindormRoll();
        }
    }

    /** Drops any carried target, then keeps rolling out while opponents are in reach, otherwise uncurls. */
    private void endLindormRoll() {
        // The direction must be read before releaseLindormCarry, which clears
        // lindormCarryDirection.
        Vec3 direction = lindormCarryDirection != null ? lindormCarryDirection
                : lindormRollDirection != null ? lindormRollDirection
                : flatToward(titan.position().add(titan.getLookAngle()));
        releaseLindormCarry();
        // Rolling on is skipped if the roll ended because it was blocked, so a stuck Lindorm
        // uncurls instead of pushing into the wall.
        if (titan.lindormOpponentInReach() && lindormBlockedTicks <= 4) {
            lindormRollOutDirection = direction;
            lindormRollOutTicks = 0;
        } else {
            beginLindormUncurl();
        }
    }

    private void tickLindormRollOut() {
        lindormRollOutTicks++;
        // Rolling straight on, with no homing, lasts up to 60 ticks. bowlOver(null) can hit any
        // opponent not yet struck in this roll.
        rollAlong(lindormRollOutDirection);
        bowlOver(null);
        lindormBlockedTicks = titan.horizontalCollision ? lindormBlockedTicks + 1 : 0;
        if (!titan.lindormOpponentInReach() || lindormRollOutTicks >= LINDORM_ROLL_OUT_MAX_TICKS || lindormBlockedTicks > 4) {
            lindormRollOutDirection = null;
            beginLindormUncurl();
        }
    }

    private void tickLindormCarry() {
        LivingEntity target = lindormCarriedTarget;
        // The carry ends if the target dies, changes level or has lost its carry data. If it has
        // slipped off the titan, it is re-mounted, and the roll ends only if that fails.
        if (target == null || !target.isAlive() || target.isRemoved()
                || target.level() != titan.level() || lindormCarryStart == null || lindormCarryDirection == null
                || (target.getVehicle() != titan && !target.startRiding(titan, true))) {
            endLindormRoll();
            return;
        }
        lindormCarryTicks++;
        rollAlong(lindormCarryDirection);
        bowlOver(target);
        // The second hit is retried every tick from tick 12 until performTitanAttack reports
        // success.
        if (!lindormSecondCarryHit && lindormCarryTicks >= LINDORM_SECOND_CARRY_HIT_TICK) {
            lindormSecondCarryHit = titan.performTitanAttack(target, TitanEntity.TitanAction.LINDORM_ROLL, false);
        }
        // Distance is the target's displacement projected on the carry heading, so sideways drift
        // does not count. For example, moving (5, 0, 5) along heading (0.707, 0, 0.707) gives
        // 7.07, which reaches the 7-block mark.
        Vec3 travelled = target.position().subtract(lindormCarryStart);
        boolean traveledFarEnough = travelled.x * lindormCarryDirection.x
                + travelled.z * lindormCarryDirection.z >= LINDORM_CARRY_DISTANCE;
        // A normal finish needs both the distance and the second hit. The 50-tick cap ends carries
        // that never achieve both.
        boolean finished = (traveledFarEnough && lindormSecondCarryHit) || lindormCarryTicks >= LINDORM_MAXIMUM_ROLL_TICKS;
        lindormBlockedTicks = titan.horizontalCollision ? lindormBlockedTicks + 1 : 0;
        if (finished || !target.isAlive() || lindormBlockedTicks > 4) {
            endLindormRoll();
        }
    }

    private void releaseLindormCarry() {
        // The entity is dismounted only if it is still riding this titan, so one that has since
        // mounted something else is left alone.
        if (lindormCarriedTarget != null && lindormCarriedTarget.getVehicle() == titan) {
            lindormCarriedTarget.stopRiding();
        }
        lindormCarriedTarget = null;
        lindormCarryStart = null;
        lindormCarryDirection = null;
        lindormCarryTicks = 0;
        lindormSecondCarryHit = false;
    }

    private void beginLindormUncurl() {
        releaseLindormCarry();
        lindormRollOutDirection = null;
        lindormRollDirection = null;
        titan.getNavigation().stop();
        titan.setSprinting(false);
        titan.lindormRollStepAssist(false);
        // Zeroing horizontal velocity stops the roll's momentum at once, because rollAlong had
        // been setting it directly.
        titan.setDeltaMovement(0.0, titan.getDeltaMovement().y, 0.0);
        titan.setTitanAction(TitanEntity.TitanAction.LINDORM_UNCURL);
        actionTicks = LINDORM_UNCURL_TICKS;
        actionElapsed = 0;
        // Ending a roll blocks swings for at least 20 ticks and a new roll for 50.
        attackCooldown = Math.max(attackCooldown, 20);
        lindormRollCooldown = 50;
    }

    private void beginStrixRetreat(LivingEntity target) {
        Vec3 away = titan.position().subtract(target.position());
        Vec3 flatAway = new Vec3(away.x, 0.0, away.z);
        // The horizontal away-direction falls back to the reverse of the look direction, then to
        // +X, so normalize never sees a zero vector.
        if (flatAway.lengthSqr() < 1.0E-5) {
            Vec3 look = titan.getLookAngle();
            flatAway = new Vec3(-look.x, 0.0, -look.z);
        }
        if (flatAway.lengthSqr() < 1.0E-5) {
            flatAway = new Vec3(1.0, 0.0, 0.0);
        }
        Vec3 retreatDirection = flatAway.normalize();
        Vec3 sideOffset = new Vec3(-retreatDirection.z, 0.0, retreatDirection.x)
                .scale(titan.getRandom().nextBoolean() ? 3.5 : -3.5);
        double distance = 9.0 + titan.getRandom().nextDouble() * 4.0;
        // The retreat point lies 9 to 13 blocks past the target on the far side, 3.5 blocks to a
        // random side, at cruise altitude plus 2 above the target's feet.
        strixRetreatPosition = target.position()
                .add(retreatDirection.scale(distance))
                .add(sideOffset)
                .add(0.0, titan.cruiseAltitude() + 2.0, 0.0);
        strixRetreatTicks = 45 + titan.getRandom().nextInt(16);
        // The retreat lasts 45 to 60 ticks. The attack cooldown is at least 10 ticks longer and
        // keeps counting down during the retreat. For example, a 50-tick retreat sets at least 60,
        // leaving at least 10 after arrival, so no dive starts the moment the retreat ends.
        attackCooldown = Math.max(attackCooldown, strixRetreatTicks + 10);
        actionTicks = 0;
        actionElapsed = 0;
        chargedAttack = false;
        titan.setTitanAction(TitanEntity.TitanAction.IDLE);
    }

    private void tickStrixRetreat(LivingEntity target) {
        if (strixRetreatPosition == null) {
            strixRetreatTicks = 0;
            return;
        }
        Vec3 destination = strixRetreatPosition;
        // Pathing and direct flight acceleration are both applied toward the same point each tick.
        titan.getNavigation().moveTo(destination.x, destination.y, destination.z, movementSpeed());
        titan.accelerateFlightToward(destination.x, destination.y, destination.z, 1.25);
        titan.getLookControl().setLookAt(target, 45.0F, 45.0F);
        strixRetreatTicks--;
        // The retreat ends on timeout or within 2 blocks of the point (distanceSqr 4). Either way
        // the next dive waits at least 10 more ticks.
        if (strixRetreatTicks <= 0 || titan.position().distanceToSqr(destination) <= 4.0) {
            strixRetreatTicks = 0;
            strixRetreatPosition = null;
            attackCooldown = Math.max(attackCooldown, 10);
        }
    }

    private boolean canImpact(LivingEntity target, TitanEntity.TitanAction action) {
        if (!target.isAlive()) {
            return false;
        }
        // Slam is a ground shockwave and needs no line of sight.
        if (action != TitanEntity.TitanAction.SLAM && !titan.getSensing().hasLineOfSight(target)) {
            return false;
        }
        // Impact ranges are looser than the ranges used to start an action, so a target that
        // stepped back during the windup can still be hit. Ranged reaches 17 blocks for Icarus and
        // 14 for others, against the 14 and 11 used to start firing.
        if (action == TitanEntity.TitanAction.RANGED) {
            double range = titan.definition() == TitanDefinition.ICARUS ? 17.0 : 14.0;
            return titan.distanceToSqr(target) <= range * range;
        }
        // Dives connect within 4.5 blocks. For Antedeluvian, whose reach is at least 5, that
        // becomes reach + 1.5. Other melee actions get 2 blocks of slack beyond reach.
        double reach = action == TitanEntity.TitanAction.DIVE
                ? titan.definition() == TitanDefinition.ANTEDELUVIAN ? Math.max(4.5, attackReach(target) + 1.5) : 4.5
                : attackReach(target) + 2.0;
        return titan.distanceToSqr(target) <= reach * reach;
    }

    private boolean tryPowerAttack(LivingEntity target) {
        // Powers are gated by the same attackCooldown as swings and are tried only for titans that
        // have powers.
        if (!TitanPowers.hasPowers(titan.definition()) || attackCooldown > 0) {
            return false;
        }
        if (!TitanPowerSystem.tryUseBestPower(titan, target)) {
            return false;
        }
        titan.getNavigation().stop();
        attackCooldown = 24;
        return true;
    }

    private void moveToTarget(LivingEntity target, double speed) {
        // The power speed multiplier scales all approach movement. Flyers aim at combatFlightY
        // instead of the target's height, and their direct acceleration is clamped to 0.72 to
        // 1.10. For example, a Strix at 2.65 gives 0.954.
        double moveSpeed = speed * titan.powerSpeedMultiplier();
        if (titan.definition().isFlying()) {
            double y = titan.combatFlightY(target, titan.cruiseAltitude());
            PathThrottle.moveTo(titan, target.getX(), y, target.getZ(), moveSpeed);
            titan.accelerateFlightToward(target.getX(), y, target.getZ(), Math.clamp(moveSpeed * 0.36, 0.72, 1.10));
        } else {
            PathThrottle.moveTo(titan, target, moveSpeed);
        }
    }

    private void moveToDiveTarget(LivingEntity target, double speed) {
        // Dives aim at 55% of the target's height. Acceleration is clamped to 1.15 to 1.60; for
        // example, a Strix at 3.60 gives 1.512.
        PathThrottle.moveTo(titan, target.getX(), target.getY(0.55), target.getZ(), speed);
        titan.accelerateFlightToward(target.getX(), target.getY(0.55), target.getZ(), Math.clamp(speed * 0.42, 1.15, 1.60));
    }

    private TitanEntity.TitanAction primaryAction() {
        return switch (titan.definition()) {
            case UNDERGOLEM, REDCAP, METAGOLEM -> TitanEntity.TitanAction.SLAM;
            default -> TitanEntity.TitanAction.MELEE;
        };
    }

    private boolean isRanged(TitanDefinition definition) {
        return definition == TitanDefinition.GAREON || definition == TitanDefinition.ICARUS;
    }

    private boolean canCharge() {
        return switch (titan.definition()) {
            case UNDERGOLEM, REDCAP, METAGOLEM, MARAUDER, CALIBAN, KILTHANE, ANUBIAN -> true;
            default -> false;
        };
    }

    private boolean hasRunClip() {
        return switch (titan.definition()) {
            case REDCAP, MARAUDER, CALIBAN, HARLEKIN, SABRIEL, VIGILANTE, HEARTHWARDEN, PELLINORE, PALAMEDES, LINDORM -> true;
            default -> false;
        };
    }

    private double movementSpeed() {
        return switch (titan.definition()) {
            case ICARUS -> 2.25;
            case GAREON -> 2.15;
            case STRIX -> 2.65;
            case SOLWING -> 2.45;
            case ANTEDELUVIAN -> 2.35;
            case KIPPERIN -> 2.20;
            case REDCAP, MARAUDER, HARLEKIN, VIGILANTE, HEARTHWARDEN, PELLINORE, PALAMEDES -> 1.45;
            case CALIBAN, KILTHANE -> 1.15;
            case SABRIEL -> 1.35;
            case UNDERGOLEM -> 0.72;
            case METAGOLEM -> 0.78;
            case BRAHE -> 0.65;
            case LINDORM -> 1.20;
            default -> 1.10;
        };
    }

    private double chargeSpeed() {
        return switch (titan.definition()) {
            case REDCAP, MARAUDER, HARLEKIN -> 1.90;
            case KILTHANE -> 1.65;
            default -> 1.50;
        };
    }

    private double diveSpeed() {
        return switch (titan.definition()) {
            case STRIX -> 3.60;
            case SOLWING -> 3.30;
            case ANTEDELUVIAN -> 3.10;
            case KIPPERIN -> 2.60;
            default -> 1.65;
        };
    }

    private double attackReach(LivingEntity target) {
        double scaledReach = switch (titan.definition()) {
            case UNDERGOLEM -> 9.0;
            case METAGOLEM -> 9.0;
            case CALIBAN, KILTHANE -> 3.30;
            case REDCAP, MARAUDER, HARLEKIN, SABRIEL, VIGILANTE, HEARTHWARDEN, PELLINORE, PALAMEDES -> 3.35;
            case BRAHE -> 5.0;
            case ANUBIAN -> 5.30;
            case LINDORM -> 6.0;
            case ANTEDELUVIAN -> 5.0;
            case KIPPERIN -> 3.5;
            default -> 2.40;
        };
        // Reach grows with body size so wide titans and large targets can still connect. For
        // example, a 6-wide titan against a 0.6-wide target gets at least 3.3 + 0.75 = 4.05
        // blocks, which beats a table value of 3.35.
        return Math.max(scaledReach, ((double) titan.getBbWidth() + target.getBbWidth()) * 0.5 + 0.75);
    }

    private int durationTicks(TitanEntity.TitanAction action) {
        return scaleSwing(baseDurationTicks(action));
    }

    private int baseDurationTicks(TitanEntity.TitanAction action) {
        // Titan-specific overrides are checked before the per-action cases. A Brahe uses its
        // backhand timing for every action except SLAM, and a Kipperin uses 16 ticks for anything
        // but a grab.
        if (titan.definition() == TitanDefinition.JERICHO && action == TitanEntity.TitanAction.MELEE) {
            return 28;
        }
        if (titan.definition() == TitanDefinition.BRAHE) {
            return action == TitanEntity.TitanAction.SLAM ? BraheTuning.SMASH_END_TICK : BraheTuning.BACKHAND_END_TICK;
        }
        if (titan.definition() == TitanDefinition.DENDRAS && action == TitanEntity.TitanAction.MELEE) {
            // The same usesDendrasTwinCross check also picks the matching impact tick in
            // baseImpactTick.
            return titan.usesDendrasTwinCross() ? 36 : 25;
        }
        if (titan.definition() == TitanDefinition.KIPPERIN) {
            // The grab's 80 ticks also serve as the approach timer in tickKipperinGrabAttack.
            return action == TitanEntity.TitanAction.KIPPERIN_GRAB ? 80 : 16;
        }
        if (action == TitanEntity.TitanAction.KICK) {
            return 18;
        }
        if (action == TitanEntity.TitanAction.RANGED) {
            return titan.definition() == TitanDefinition.GAREON ? 30 : 22;
        }
        if (action == TitanEntity.TitanAction.DIVE) {
            return switch (titan.definition()) {
                case STRIX -> 18;
                case SOLWING -> 20;
                case ANTEDELUVIAN -> 17;
                default -> 20;
            };
        }
        // Plain melee and slam durations. Each must stay larger than the impact tick below, or the
        // swing ends before its hit.
        return switch (titan.definition()) {
            case UNDERGOLEM -> 26;
            case REDCAP -> 24;
            case METAGOLEM -> 48;
            case MARAUDER -> 17;
            case CALIBAN -> 21;
            case KILTHANE -> 14;
            case ANUBIAN -> 10;
            case HARLEKIN -> 16;
            case SABRIEL -> 13;
            case VIGILANTE, HEARTHWARDEN, PELLINORE, PALAMEDES -> 15;
            case LINDORM -> 24;
            default -> 18;
        };
    }

    private int impactTick(TitanEntity.TitanAction action) {
        return scaleSwing(baseImpactTick(action));
    }

    private int baseImpactTick(TitanEntity.TitanAction action) {
        // Impact ticks follow the same override order as baseDurationTicks, so each action's hit
        // falls inside its own duration.
        if (titan.definition() == TitanDefinition.BRAHE) {
            return action == TitanEntity.TitanAction.SLAM ? BraheTuning.SMASH_IMPACT_TICK : BraheTuning.BACKHAND_IMPACT_TICK;
        }
        if (titan.definition() == TitanDefinition.DENDRAS && action == TitanEntity.TitanAction.MELEE) {
            return titan.usesDendrasTwinCross() ? 18 : 12;
        }
        if (titan.definition() == TitanDefinition.KIPPERIN) {
            return action == TitanEntity.TitanAction.KIPPERIN_GRAB ? 13 : 8;
        }
        if (action == TitanEntity.TitanAction.KICK) {
            return 10;
        }
        if (action == TitanEntity.TitanAction.RANGED) {
            return titan.definition() == TitanDefinition.GAREON ? 14 : 10;
        }
        if (action == TitanEntity.TitanAction.DIVE) {
            return switch (titan.definition()) {
                case STRIX, SOLWING -> 10;
                case ANTEDELUVIAN -> 8;
                default -> 10;
            };
        }
        return switch (titan.definition()) {
            case UNDERGOLEM, REDCAP -> 14;
            case METAGOLEM -> 28;
            case MARAUDER -> 10;
            case CALIBAN -> 11;
            case KILTHANE -> 10;
            case ANUBIAN -> 7;
            case HARLEKIN -> 10;
            case SABRIEL -> 6;
            case VIGILANTE, HEARTHWARDEN, PELLINORE, PALAMEDES -> 7;
            case LINDORM -> 12;
            default -> 9;
        };
    }

    /** Shortens swing timings and cooldowns for the fast-swing titans. */
    private int scaleSwing(int ticks) {
        // Rounds to the nearest tick and never goes below 1. For example, a Lindorm's 24-tick
        // swing becomes 16 and its 12-tick impact becomes 8.
        if (!FAST_SWING_TITANS.contains(titan.definition())) {
            return ticks;
        }
        return Math.max(1, (int) Math.round(ticks / FAST_SWING_MULTIPLIER));
    }

    private int cooldownTicks() {
        // Fast-swing titans also recover faster. For example, a Brahe's 36 becomes 24.
        return scaleSwing(baseCooldownTicks());
    }

    private int baseCooldownTicks() {
        return switch (titan.definition()) {
            case UNDERGOLEM -> 38;
            case REDCAP, MARAUDER, ANUBIAN, HARLEKIN, SABRIEL, VIGILANTE, HEARTHWARDEN, PELLINORE, PALAMEDES -> 22;
            case METAGOLEM -> 56;
            case ICARUS, GAREON -> 34;
            case BRAHE -> 36;
            case STRIX, SOLWING, ANTEDELUVIAN -> 30;
            case KIPPERIN -> 26;
            default -> 28;
        };
    }

    /**
     * Kipperin's grab: close the distance, latch onto the target as a rider, climb with it,
     * then drop it.
     */
    private void tickKipperinGrabAttack(LivingEntity target) {
        // Approach phase: home on the target like a dive until it is in reach and in sight. A
        // failed mount turns the grab into a plain melee hit and ends it.
        if (kipperinGrabbedTarget == null) {
            // Dive toward target
            titan.getLookControl().setLookAt(target, 45.0F, 45.0F);
            moveToDiveTarget(target, 2.4);
            double reach = attackReach(target);
            if (titan.distanceToSqr(target) <= reach * reach && titan.getSensing().hasLineOfSight(target)) {
                // Try to grab
                if (target.startRiding(titan, true)) {
                    kipperinGrabbedTarget = target;
                    kipperinAscendTicks = 40;
                    titan.playSound(SoundEvents.PHANTOM_BITE, 1.4F, 1.1F);
                    titan.playSound(SoundEvents.ARMOR_EQUIP_GENERIC.value(), 1.2F, 0.9F);
                    if (titan.level() instanceof ServerLevel level) {
                        level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + 0.5, target.getZ(), 8, 0.2, 0.2, 0.2, 0.05);
                    }
                } else {
                    titan.performTitanAttack(target, TitanEntity.TitanAction.MELEE, false);
                    endKipperinGrab();
                }
            } else if (--actionTicks <= 40) {
                // Ran out of time
                endKipperinGrab();
            }
        } else {
            // Ascending with target
            if (!kipperinGrabbedTarget.isAlive() || kipperinGrabbedTarget.getVehicle() != titan) {
                endKipperinGrab();
                return;
            }
            // Fly upward
            Vec3 movement = new Vec3(0.0, 0.75, 0.0);
            titan.setDeltaMovement(movement);
            titan.hasImpulse = true;
            // The titan is moved directly at 0.75 blocks per tick, so up to 40 ticks can lift the
            // victim about 30 blocks. Hitting a ceiling releases the victim early.
            titan.move(MoverType.SELF, movement);
            if (titan.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.CLOUD, titan.getX(), titan.getY() - 0.2, titan.getZ(), 3, 0.4, 0.1, 0.4, 0.02);
            }
            if (--kipperinAscendTicks <= 0 || (titan.verticalCollision && movement.y > 0.0)) {
                // Release — slam down
                LivingEntity victim = kipperinGrabbedTarget;
                victim.stopRiding();
                // On release the victim is given a downward speed of 1.2 and no upward speed.
                victim.setDeltaMovement(0.0, -1.2, 0.0);
                victim.hasImpulse = true;
                titan.playSound(SoundEvents.PHANTOM_SWOOP, 1.5F, 1.4F);
                titan.playSound(SoundEvents.WIND_CHARGE_BURST.value(), 1.2F, 0.8F);
                if (titan.level() instanceof ServerLevel level) {
                    level.sendParticles(ParticleTypes.GUST, victim.getX(), victim.getY(), victim.getZ(), 10, 0.3, 0.3, 0.3, 0.1);
                }
                endKipperinGrab();
            }
        }
    }

    private void endKipperinGrab() {
        // The rider is dismounted only if still on this titan. Every grab ending, whether success,
        // miss or timeout, pays the full grab cooldown and a normal attack cooldown.
        if (kipperinGrabbedTarget != null && kipperinGrabbedTarget.getVehicle() == titan) {
            kipperinGrabbedTarget.stopRiding();
        }
        kipperinGrabbedTarget = null;
        kipperinAscendTicks = 0;
        kipperinGrabCooldown = 180; // 9 second cooldown
        titan.setTitanAction(TitanEntity.TitanAction.IDLE);
        actionTicks = 0;
        attackCooldown = cooldownTicks();
    }

    private boolean isBossOrImmune(LivingEntity target) {
        // Entities taller than 5 blocks, or whose type cannot be serialized, are never grabbed.
        // beginAction then falls back to melee.
        return target.getBbHeight() > 5.0F || !target.getType().canSerialize();
    }

    /** Number of attacks until the next charge: 2 to 4. */
    private int nextChargeInterval() {
        // nextInt(3) yields 0 to 2, so the interval is 2, 3 or 4.
        return 2 + titan.getRandom().nextInt(3);
    }

}
