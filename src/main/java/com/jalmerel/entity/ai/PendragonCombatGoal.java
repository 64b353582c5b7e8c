/*
 * Drives a Pendragon Titan on every tick while it is alive and not recalling. Each tick it
 * validates the target, moves toward the enemy or, with no enemy, toward its combat owner, and
 * then tries melee, sword rain or blast. Movement switches between ground pathing and flight.
 * Flight starts when the destination is far, more than 5 blocks above, or the ground path has been
 * blocked for 40 ticks, and it ends once the Titan is near a destination that is not elevated. A
 * melee swing is a small state machine in meleeTicks that holds off other attacks until it ends,
 * while several counters drop by one each tick to throttle replanning, special checks and the
 * presence effect.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.PendragonConfig;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.power.PendragonAbilities;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Pendragon combat: animated melee, blast, sword rain, and combat presence. */
public final class PendragonCombatGoal extends Goal {
    private static final double SWING_SPEED_MULTIPLIER = 1.5;
    private static final int BASE_ATTACK_END_TICK = 29;
    private static final int BASE_IMPACT_TICK = 8;
    private static final int BASE_MELEE_COOLDOWN = 32;

    /**
     * Each timing is its base value divided by the swing multiplier and rounded: 29/1.5 gives 19,
     * 8/1.5 gives 5 and 32/1.5 gives 21 ticks. The floors keep every timing positive.
     */
    private static final int ATTACK_END_TICK = Math.max(2, (int) Math.round(BASE_ATTACK_END_TICK / SWING_SPEED_MULTIPLIER));
    private static final int IMPACT_TICK = Math.max(1, (int) Math.round(BASE_IMPACT_TICK / SWING_SPEED_MULTIPLIER));
    private static final int MELEE_COOLDOWN = Math.max(1, (int) Math.round(BASE_MELEE_COOLDOWN / SWING_SPEED_MULTIPLIER));

    private final TitanEntity titan;
    /**
     * Zero when no swing is running; otherwise the tick count into the current swing, from 1 up to
     * ATTACK_END_TICK.
     */
    private int meleeTicks;
    private int meleeCooldown;
    private int pathTicks;
    /**
     * Counts ground ticks spent colliding or with a finished path while outside the stop range.
     * Reaching 40 forces takeoff.
     */
    private int blockedTicks;
    private int specialCheck;
    /**
     * Set once per engagement when the presence effect plays. It is cleared after more than 100
     * consecutive ticks with no enemy.
     */
    private boolean presenceShown;
    private int presenceCooldown;
    private int calmTicks;

    public PendragonCombatGoal(TitanEntity titan) {
        this.titan = titan;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        return titan.isAlive() && !titan.isRecalling();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void stop() {
        titan.getNavigation().stop();
        meleeTicks = 0;
        titan.setTitanAction(TitanEntity.TitanAction.IDLE);
    }

    /**
     * Half the summed widths plus 2.5 blocks. For example, a 2-wide Titan against a 0.6-wide
     * target reaches 1.3 + 2.5 = 3.8 blocks horizontally.
     */
    public static double reach(TitanEntity titan, LivingEntity target) {
        return (titan.getBbWidth() + target.getBbWidth()) * 0.5 + 2.5;
    }

    @Override
    public void tick() {
        if (meleeCooldown > 0) meleeCooldown--;
        if (pathTicks > 0) pathTicks--;
        if (specialCheck > 0) specialCheck--;
        if (presenceCooldown > 0) presenceCooldown--;

        LivingEntity enemy = titan.getTarget();
        // Invalid targets are dropped here, so the rest of the tick treats the Titan as having no
        // enemy.
        if (enemy != null && !TitanControl.validCombatTarget(titan, enemy)) {
            titan.setTarget(null);
            enemy = null;
        }
        if (enemy != null) {
            calmTicks = 0;
            if (!presenceShown && presenceCooldown == 0) {
                presenceShown = true;
                presenceCooldown = PendragonConfig.PRESENCE_COOLDOWN.get();
                PendragonAbilities.combatPresence(titan);
            }
        } else if (presenceShown && ++calmTicks > 100) {
            presenceShown = false;
            calmTicks = 0;
        }

        // Without an enemy, follow the combat owner - unless this is an uncontrolled guardian,
        // which then has nowhere to go.
        LivingEntity destination = enemy != null
                ? enemy
                : (titan.isGuardian() && !TitanControl.controlled(titan))
                ? null : titan.getCombatOwner();
        // With nowhere to go, landing and calling stop() clear navigation and the animation, so
        // nothing carries over from the last target.
        if (destination == null) {
            titan.setPendragonFlying(false);
            stop();
            return;
        }
        titan.getLookControl().setLookAt(destination, 25f, 25f);

        double horizontal = titan.position().subtract(destination.position()).horizontalDistance();
        double meleeReach = reach(titan, destination);
        // near uses reach + 2 for following the owner and for landing. Against an enemy, the
        // ground stop uses reach - 0.25, just inside the melee check, so the Titan halts where it
        // can still swing.
        boolean near = horizontal <= meleeReach + 2.0;
        // Against an enemy, only stop on the ground when it is within reach, vertically
        // overlapping and in line of sight.
        boolean withinGroundStopRange = enemy == null
                ? near
                : horizontal <= meleeReach - 0.25
                && enemy.getBoundingBox().maxY >= titan.getY()
                && enemy.getY() <= titan.getBoundingBox().maxY
                && titan.getSensing().hasLineOfSight(enemy);
        // A destination more than 5 blocks higher both forces takeoff and keeps the Titan airborne
        // even when it is near.
        boolean elevated = destination.getY() > titan.getY() + 5.0;
        // Lift off when the destination is far away, well overhead, or the ground path is blocked.
        if (!titan.isNoGravity()
                && (horizontal > PendragonConfig.TAKEOFF_DISTANCE.get() || elevated || blockedTicks >= 40)) {
            titan.setPendragonFlying(true);
            // Resetting the counter means another full 40 blocked ticks must pass before the next
            // forced takeoff.
            blockedTicks = 0;
        }

        if (titan.isNoGravity()) {
            if (near && !elevated) {
                // Close enough: land instead of hovering.
                titan.setPendragonFlying(false);
                // Keeps 30% of horizontal momentum and zeroes vertical momentum, so the landing
                // does not slide past the destination.
                titan.setDeltaMovement(titan.getDeltaMovement().multiply(0.3, 0, 0.3));
            } else {
                if (pathTicks == 0) {
                    // Fly just above the target; when pushing against a wall, aim at least
                    // 3 blocks above the current height.
                    double altitude = titan.capFlightY(destination,
                            Math.max(destination == enemy ? titan.combatFlightY(enemy, 3.0)
                                            : destination.getY() + 3.0,
                                    titan.getY() + (titan.horizontalCollision ? 3 : 0)));
                    titan.getNavigation().moveTo(destination.getX(), altitude, destination.getZ(), 1.0);
                    // Flight replans at most every 10 ticks; pathTicks counts down at the top of
                    // tick.
                    pathTicks = 10;
                }
                // Path finished but still not near: nudge upward when there is headroom.
                if (titan.getNavigation().isDone()) {
                    Vec3 lift = titan.position().add(0, 2, 0);
                    if (titan.level().noCollision(titan, titan.getBoundingBox().move(0, 1, 0))) {
                        titan.accelerateFlightToward(lift.x, lift.y, lift.z, PendragonConfig.FLIGHT_SPEED.get());
                    }
                }
            }
        } else {
            // Ground pathing shares the same 10-tick pathTicks throttle as flight.
            if (!withinGroundStopRange && pathTicks == 0) {
                titan.getNavigation().moveTo(destination, 1.15);
                pathTicks = 10;
            }
            if (withinGroundStopRange) {
                titan.getNavigation().stop();
                blockedTicks = 0;
            } else if (titan.onGround() && (titan.horizontalCollision || titan.getNavigation().isDone())) {
                blockedTicks++;
            } else {
                blockedTicks = 0;
            }
        }

        // Without an enemy the Titan only follows, so any swing in progress is cancelled.
        if (enemy == null) {
            meleeTicks = 0;
            titan.setTitanAction(TitanEntity.TitanAction.IDLE);
            return;
        }

        // Melee needs full reach, vertical overlap of the two bounding boxes and line of sight.
        boolean canMelee = horizontal <= meleeReach
                && enemy.getBoundingBox().maxY >= titan.getY()
                && enemy.getY() <= titan.getBoundingBox().maxY
                && titan.getSensing().hasLineOfSight(enemy);
        // While a swing runs, damage lands only at IMPACT_TICK (5), and only if the enemy is still
        // in melee range. The return keeps blast and sword rain from firing mid-swing.
        if (meleeTicks > 0) {
            meleeTicks++;
            if (meleeTicks == IMPACT_TICK && canMelee
                    && titan.performTitanAttack(enemy, TitanEntity.TitanAction.MELEE, false)) {
                PendragonAbilities.meleeCleave(titan, enemy);
            }
            // The 21-tick cooldown starts with the swing, so it outlasts the 19-tick animation by
            // a few ticks before the next swing can begin.
            if (meleeTicks >= ATTACK_END_TICK) {
                meleeTicks = 0;
                titan.setTitanAction(TitanEntity.TitanAction.IDLE);
            }
            return;
        }

        if (canMelee && meleeCooldown == 0) {
            titan.setTitanAction(TitanEntity.TitanAction.MELEE);
            meleeTicks = 1;
            meleeCooldown = MELEE_COOLDOWN;
            return;
        }

        // Special abilities are tried once every 20 ticks. The result of sword rain decides
        // whether blast may also run this tick.
        if (specialCheck == 0) {
            specialCheck = 20;
            // Skip the rest of this tick when sword rain was used.
            if (PendragonAbilities.swordRain(titan, enemy)) {
                return;
            }
        }

        // Blast is tried on every tick where the enemy is out of melee and neither a swing nor
        // sword rain used the tick.
        if (!canMelee) PendragonAbilities.blast(titan, enemy);
    }
}
