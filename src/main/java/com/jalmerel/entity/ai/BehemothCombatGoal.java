package com.jalmerel.entity.ai;

import com.jalmerel.entity.BehemothEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.behemoth.BehemothTuning;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * The Behemoth's combat AI: walk up to the target, then commit to slow,
 * telegraphed moves:
 * <ul>
 * <li>Swipe — the basic strike against a target in reach.</li>
 * <li>Stone Globe Slam — a long windup that crushes the area in front of it;
 * used against Titans and large targets, and on every third blow otherwise.</li>
 * <li>Stomp — for small targets close to its feet.</li>
 * <li>Earthshaker — started on request or when enough victims are in range.</li>
 * </ul>
 */
public final class BehemothCombatGoal extends Goal {
    private static final int SWIPE = 0;
    private static final int GLOBE = 1;
    private static final int STOMP = 2;
    private static final int EARTHSHAKER = 3;

    private final BehemothEntity titan;
    /**
     * A kind of -1 means no move is in progress.
     */
    private int kind = -1;
    private int moveTicks;
    private int swipeCooldown;
    private int globeCooldown;
    private int stompCooldown;
    private int pathTicks;
    private int decisionTicks;
    private int blows;
    /**
     * The largest value means the first measurement never counts as stuck.
     */
    private double lastDistance = Double.MAX_VALUE;
    private int stuckTicks;
    private boolean unreachable;

    public BehemothCombatGoal(BehemothEntity titan) {
        this.titan = titan;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private boolean hasTarget() {
        LivingEntity target = titan.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public boolean canUse() {
        if (titan.isRecalling() || TitanControl.maintaining(titan)) {
            return false;
        }
        return hasTarget() || (titan.earthshakerRequested() && titan.isEarthshakerReady());
    }

    @Override
    public boolean canContinueToUse() {
        if (titan.isRecalling() || !titan.isAlive() || TitanControl.maintaining(titan)) {
            return false;
        }
        // Let a committed blow finish even if the target died mid-move.
        return (kind >= 0 && moveTicks > 0) || canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void stop() {
        titan.getNavigation().stop();
        titan.setTitanAction(TitanEntity.TitanAction.IDLE);
        // Resetting kind and moveTicks here drops any unfinished move without giving it a
        // cooldown.
        kind = -1;
        moveTicks = 0;
        stuckTicks = 0;
        unreachable = false;
        lastDistance = Double.MAX_VALUE;
    }

    /**
     * A new target may be taken when there is no living current target, while the
     * titan is being maintained, or when the current target is more than 15 blocks away.
     */
    public static boolean mayRetarget(TitanEntity titan) {
        LivingEntity current = titan.getTarget();
        if (current == null || !current.isAlive() || TitanControl.maintaining(titan)) {
            return true;
        }
        double near = BehemothTuning.COMMIT_DISTANCE;
        // Squared distances are compared, so 15 blocks becomes 225.
        return titan.distanceToSqr(current) > near * near;
    }

    private double flatDistance(LivingEntity target) {
        return titan.position().subtract(target.position()).horizontalDistance();
    }

    /** The Behemoth reaches far: 7.5 blocks beyond the edges of both bodies. */
    private boolean inReach(LivingEntity target, double slack) {
        // For example, widths of 4 and 1 give 2.5 + 7.5 = 10 blocks of flat reach, and the target
        // must also overlap the titan's height from one block below its feet.
        double reach = (titan.getBbWidth() + target.getBbWidth()) * 0.5 + BehemothTuning.REACH_BONUS + slack;
        return flatDistance(target) <= reach
                && target.getBoundingBox().maxY >= titan.getY() - 1.0
                && target.getY() <= titan.getY() + titan.getBbHeight();
    }

    /** A target the Behemoth may step on: small, close, and on about the same level. */
    private boolean stompable(LivingEntity target, double slack) {
        double range = (titan.getBbWidth() + target.getBbWidth()) * 0.5 + BehemothTuning.STOMP_RANGE + slack;
        return titan.isSmallBody(target)
                && flatDistance(target) <= range
                && Math.abs(target.getY() - titan.getY()) <= 1.5;
    }

    /**
     * Whether the target lies in front of the Behemoth (horizontal facing dot
     * product at least minDot). Targets inside its own body count as in front.
     */
    private boolean inFront(LivingEntity target, double minDot) {
        Vec3 to = target.position().subtract(titan.position()).multiply(1.0, 0.0, 1.0);
        double flat = to.length();
        // A zero flat vector cannot be normalized, so a target directly above or below counts as
        // in front.
        if (flat < 0.01) {
            return true;
        }
        if (flat < titan.getBbWidth() * 0.5) {
            return true;
        }
        return titan.forward().dot(to.normalize()) >= minDot;
    }

    @Override
    public void tick() {
        if (swipeCooldown > 0) {
            swipeCooldown--;
        }
        if (globeCooldown > 0) {
            globeCooldown--;
        }
        if (stompCooldown > 0) {
            stompCooldown--;
        }
        if (pathTicks > 0) {
            pathTicks--;
        }
        titan.setSprinting(false);
        // Once started, the Earthshaker runs to the end whether or not there is a target.
        if (kind == EARTHSHAKER && moveTicks > 0) {
            tickEarthshaker();
            return;
        }
        LivingEntity target = titan.getTarget();
        // An invalid target is also cleared on the entity, so other goals do not keep chasing it.
        if (target != null && (!target.isAlive() || !TitanControl.validCombatTarget(titan, target))) {
            target = null;
            titan.setTarget(null);
        }
        if (target == null) {
            // Without a target, end any move in progress, then either start a
            // requested Earthshaker or drop the request.
            if (kind >= 0) {
                finishMove();
            }
            // A request is kept only when something is in range to hit; otherwise it is cleared so
            // it does not fire later by surprise.
            if (titan.earthshakerRequested() && titan.isEarthshakerReady()
                    && !titan.earthshakerVictims().isEmpty()) {
                startEarthshaker();
            } else {
                titan.clearEarthshakerRequest();
            }
            return;
        }
        boolean acting = moveTicks > 0;
        // The titan turns more slowly while striking, so a target can sidestep a committed blow.
        float turn = acting ? BehemothTuning.TURN_SPEED_ATTACKING : BehemothTuning.TURN_SPEED;
        titan.getLookControl().setLookAt(target, turn, turn);
        if (acting) {
            tickBlow(target);
            return;
        }
        titan.setTitanAction(TitanEntity.TitanAction.IDLE);
        // The Earthshaker check runs only once every 10 idle ticks, not on every tick.
        if (--decisionTicks <= 0) {
            decisionTicks = BehemothTuning.DECISION_INTERVAL;
            if (shouldEarthshake(target)) {
                startEarthshaker();
                return;
            }
        }

        boolean inReach = inReach(target, 0.0);
        updateReachability(target, inReach);
        if (inReach) {
            titan.getNavigation().stop();
            if (!inFront(target, 0.6)) {
                // Navigation is already stopped here, so the titan only turns in place until the
                // facing dot product reaches 0.6.
                return; // wait until facing the target
            }
            // Stomp small targets at its feet first.
            if (stompCooldown == 0 && stompable(target, 0.0)) {
                start(STOMP);
            } else if (globeCooldown == 0 && swipeCooldown == 0
                    && (target instanceof TitanEntity || !titan.isSmallBody(target) || blows % 3 == 2)) {
                // Titans and large targets get the globe slam; small targets
                // only on every third blow.
                start(GLOBE);
            } else if (swipeCooldown == 0) {
                start(SWIPE);
            }
            return;
        }
        advance(target);
    }

    /** Whether to start the Earthshaker now instead of fighting in melee. */
    private boolean shouldEarthshake(LivingEntity target) {
        if (!titan.isEarthshakerReady()) {
            return false;
        }
        List<LivingEntity> victims = titan.earthshakerVictims();
        if (victims.isEmpty()) {
            return false;
        }
        if (titan.earthshakerRequested()) {
            return true; // explicitly requested
        }
        if (victims.size() >= BehemothTuning.EARTHSHAKER_MIN_ENEMIES) {
            return true; // several victims in range
        }
        // A single victim is worth it only when it is a large Titan
        // (max health at least 150) within 7 blocks.
        return target instanceof TitanEntity t
                && victims.contains(t)
                && t.getMaxHealth() >= BehemothTuning.EARTHSHAKER_STRONG_TITAN_HP
                && titan.earthshakerDistance(t) <= BehemothTuning.EARTHSHAKER_STRONG_TITAN_RANGE;
    }

    private void updateReachability(LivingEntity target, boolean inReach) {
        if (inReach) {
            unreachable = false;
            stuckTicks = 0;
            lastDistance = Double.MAX_VALUE;
            return;
        }
        boolean tooHigh = target.getY() > titan.getY() + titan.getBbHeight();
        double dist = flatDistance(target);
        // A tick counts as stuck only when the flat distance has not shrunk by at least 0.02 and
        // the navigation has given up or the body is pushing into a wall.
        if (dist > lastDistance - 0.02 && (titan.getNavigation().isDone() || titan.horizontalCollision)) {
            stuckTicks++;
        } else if (dist < lastDistance - 0.05) {
            // Real progress of more than 0.05 per tick removes two stuck ticks, so brief snags
            // while approaching never add up to 60.
            stuckTicks = Math.max(0, stuckTicks - 2);
        }
        lastDistance = dist;
        // A target above the titan's head is unreachable at once; otherwise it takes more than 60
        // stuck ticks, which is 3 seconds at 20 ticks per second.
        unreachable = tooHigh || stuckTicks > BehemothTuning.STUCK_LIMIT;
    }

    private void advance(LivingEntity target) {
        if (unreachable) {
            titan.getNavigation().stop();
            // While unreachable the navigation is stopped, so stuckTicks keeps climbing each tick.
            // At 181 it drops to 30, below the limit of 60, so pathing resumes, and after about 31
            // more stuck ticks the target is given up on again.
            if (stuckTicks > 180) {
                stuckTicks = 30; // try pathing again after a while
            }
            return;
        }
        if (pathTicks == 0) {
            titan.getNavigation().moveTo(target, BehemothTuning.WALK_SPEED_MODIFIER);
            pathTicks = 10;
        }
    }

    /* ---------------- moves ---------------- */

    private void start(int kind) {
        this.kind = kind;
        // moveTicks starts at 1 so the next tick counts as acting; tickBlow increments before
        // comparing, so a swipe's impact at 11 lands 10 ticks after start, and the move ends 27
        // ticks after start.
        moveTicks = 1;
        blows++;
        titan.getNavigation().stop();
        titan.setTitanAction(switch (kind) {
            case GLOBE -> TitanEntity.TitanAction.BEHEMOTH_GLOBE;
            case STOMP -> TitanEntity.TitanAction.BEHEMOTH_STOMP;
            default -> TitanEntity.TitanAction.BEHEMOTH_SWIPE;
        });
        titan.playSound(kind == GLOBE ? SoundEvents.GRINDSTONE_USE : SoundEvents.RAVAGER_ATTACK, 1.3F, 0.5F);
    }

    private void tickBlow(LivingEntity target) {
        titan.getNavigation().stop();
        Vec3 motion = titan.getDeltaMovement();
        // Keeping only 20% of horizontal motion holds the titan nearly still during a blow, while
        // gravity still acts.
        titan.setDeltaMovement(motion.multiply(0.2, 1.0, 0.2));
        moveTicks++;
        int impact = switch (kind) {
            case GLOBE -> BehemothTuning.GLOBE_IMPACT_TICK;
            case STOMP -> BehemothTuning.STOMP_IMPACT_TICK;
            default -> BehemothTuning.SWIPE_IMPACT_TICK;
        };
        int end = switch (kind) {
            case GLOBE -> BehemothTuning.GLOBE_END_TICK;
            case STOMP -> BehemothTuning.STOMP_END_TICK;
            default -> BehemothTuning.SWIPE_END_TICK;
        };
        if (moveTicks == impact) {
            switch (kind) {
                case GLOBE -> titan.globeImpact(
                        titan.globeImpactPoint().distanceTo(target.position()) <= BehemothTuning.GLOBE_IMPACT_RADIUS + target.getBbWidth()
                                ? target : null);
                case STOMP -> titan.stompImpact(stompable(target, 0.75) ? target : null);
                // The extra 0.75 of slack at impact allows for the target drifting during the
                // windup.
                default -> titan.swipeImpact(inReach(target, 0.75) ? target : null);
            }
        }
        if (moveTicks >= end) {
            finishMove();
        }
    }

    private void finishMove() {
        switch (kind) {
            // A cooldown is set only when a move finishes; a move cut short by stop never starts
            // its cooldown.
            case SWIPE -> swipeCooldown = BehemothTuning.SWIPE_COOLDOWN;
            case GLOBE -> {
                globeCooldown = BehemothTuning.GLOBE_COOLDOWN;
                swipeCooldown = 10;
            }
            case STOMP -> {
                stompCooldown = BehemothTuning.STOMP_COOLDOWN;
                swipeCooldown = 8;
            }
            default -> {
            }
        }
        moveTicks = 0;
        kind = -1;
        titan.setTitanAction(TitanEntity.TitanAction.IDLE);
    }

    /* ---------------- Earthshaker ---------------- */

    private void startEarthshaker() {
        kind = EARTHSHAKER;
        moveTicks = 1;
        titan.clearEarthshakerRequest();
        titan.getNavigation().stop();
        titan.setTitanAction(TitanEntity.TitanAction.BEHEMOTH_EARTHSHAKER);
        // The roar is the audible telegraph of the windup.
        titan.playSound(SoundEvents.RAVAGER_ROAR, 1.8F, 0.45F);
    }

    private void tickEarthshaker() {
        titan.getNavigation().stop();
        Vec3 motion = titan.getDeltaMovement();
        titan.setDeltaMovement(motion.multiply(0.1, 1.0, 0.1));
        LivingEntity target = titan.getTarget();
        if (target != null) {
            titan.getLookControl().setLookAt(target, 5.0F, 5.0F);
        }
        moveTicks++;
        // Dirt bursts fall on ticks 4, 8, 12 and 16, all before the impact on tick 20.
        if (titan.level() instanceof ServerLevel level
                && moveTicks < BehemothTuning.EARTHSHAKER_IMPACT_TICK && moveTicks % 4 == 0) {
            // Dirt kicked up around the feet during the windup.
            level.sendParticles(new BlockParticleOption(
                    ParticleTypes.BLOCK,
                    Blocks.DIRT.defaultBlockState()),
                    titan.getX(), titan.getY() + 0.1, titan.getZ(), 4, 1.5, 0.05, 1.5, 0.02);
        }
        if (moveTicks == BehemothTuning.EARTHSHAKER_IMPACT_TICK) {
            titan.earthshakerImpact();
        }
        // The whole Earthshaker lasts 51 ticks after start, and the impact comes 19 ticks in.
        if (moveTicks >= BehemothTuning.EARTHSHAKER_END_TICK) {
            moveTicks = 0;
            kind = -1;
            // Max keeps any longer swipe cooldown that is already running instead of shortening
            // it.
            swipeCooldown = Math.max(swipeCooldown, 6);
            titan.setTitanAction(TitanEntity.TitanAction.IDLE);
        }
    }

    @Nullable
    public String currentMove() {
        return switch (kind) {
            case SWIPE -> "swipe";
            case GLOBE -> "stone globe slam";
            case STOMP -> "stomp";
            case EARTHSHAKER -> "Earthshaker (winding up)";
            default -> null;
        };
    }
}
