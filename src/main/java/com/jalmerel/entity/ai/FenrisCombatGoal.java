/*
 * Drives Fenris's fight against the titan's current target as a small state machine, run every
 * tick while the target is valid or a move is still playing. Each tick tick() drops invalid
 * targets, may switch to a titan threatening the owner, then picks in priority order: roar,
 * pounce, a circling pass (with an optional pending snarl), melee at close range, or approach.
 * Moves start through start(), which checks readiness and sets cooldowns on the titan. The gap,
 * meleeTicks, exchanges, circle and chase counters carry state between ticks, and enter() mirrors
 * the current State name into the titan's fenState().aiState.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.artifact.piedpipe.PiedPipe;
import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.thor.ThorFenris;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.canon.FenrisPowers;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Fenris combat AI: stalks and chases its target, trades melee blows, pounces
 * on targets pulling away, occasionally circles (with an optional snarl), and
 * switches to titans threatening its owner.
 */
public final class FenrisCombatGoal extends Goal {
    public enum State {
        IDLE, STALKING, CHASING, CIRCLING, MELEE, RECOVERING, RESTRAINED
    }

    private final CanonTitanEntity titan;
    private State state = State.IDLE;
    /**
     * Ticks until path() may issue a new navigation request; counts down by one at the top of each
     * tick.
     */
    private int pathTicks;
    /**
     * Pause in ticks after a melee move before another may start, set to 6–10 after each one.
     */
    private int gap;
    /**
     * Grows by one per melee tick and decays by two per tick spent away; above 100 it makes
     * wantsFury return true.
     */
    private int meleeTicks;
    /**
     * Number of non-fury melee moves since the last circle or fury; at 3 or more a circle becomes
     * possible.
     */
    private int exchanges;
    private int circleTicks;

    /**
     * Ticks without getting at least 0.25 closer than bestDist; past 30 approach forces a fresh
     * path.
     */
    private int stuckTicks;
    /**
     * Advances only on ticks where the pounce band checks pass and the target is not pulling away,
     * giving a pounce check every tenth such tick.
     */
    private int pounceThink;
    /**
     * +1 or -1; picks the orbit direction and the flank side when approaching wide titans.
     */
    private int circleSide = 1;
    /**
     * Edge distance sampled every 5 ticks; -1 means no sample yet, which turns off pull-away
     * detection.
     */
    private double lastDist = -1.0;
    private double bestDist = Double.MAX_VALUE;

    @Nullable
    private CanonTitanEntity.Move last;
    @Nullable
    private LivingEntity lastTarget;
    private int lastHurtSeen;
    private boolean pendingSnarl;

    public FenrisCombatGoal(CanonTitanEntity titan) {
        this.titan = titan;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public State state() {
        return state;
    }

    @Override
    public boolean canUse() {
        if (titan.isRecalling() || !titan.isAlive() || titan.isNoAi() || TitanControl.maintaining(titan)) {
            return false;
        }
        // Staying active while busy lets a started move finish even after the target is lost.
        return validTarget(titan.getTarget()) || titan.busy();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        enter(State.STALKING);
        meleeTicks = 0;
        exchanges = 0;
        resetChase();
    }

    private void resetChase() {
        bestDist = Double.MAX_VALUE;
        stuckTicks = 0;
        lastDist = -1.0;
    }

    @Override
    public void stop() {
        titan.getNavigation().stop();
        FenrisPowers.disengage(titan);
        enter(State.IDLE);
        meleeTicks = 0;
        exchanges = 0;
        resetChase();
        pendingSnarl = false;
        circleTicks = 0;
        lastTarget = null;
    }

    private boolean validTarget(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive() || target.isRemoved() || target.level() != titan.level()) {
            return false;
        }
        if (!TitanControl.validCombatTarget(titan, target) || PiedPipe.forbidsAttack(titan, target)) {
            return false;
        }
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        if (titan.level() instanceof ServerLevel sl && ThorFenris.outsideTemple(sl, titan, target)) {
            return false;
        }
        return !(target instanceof TitanEntity other && other.isRecalling());
    }

    private void enter(State next) {
        state = next;
        titan.fenState().aiState = next.name();
    }

    @Override
    public void tick() {
        if (pathTicks > 0) {
            pathTicks--;
        }
        LivingEntity target = titan.getTarget();
        if (target != null && !validTarget(target)) {
            titan.setTarget(null);
            target = null;
        }
        // A new (or lost) target restarts the stuck and pull-away tracking so old distances do not
        // leak into the new chase.
        if (target != lastTarget) {
            lastTarget = target;
            resetChase();
        }
        // Every 10 ticks, while not mid-move and not controlled, a titan threatening the owner
        // takes over as target.
        if (!titan.busy() && titan.tickCount % 10 == 0 && !TitanControl.controlled(titan)
                && titan.getOwner() instanceof LivingEntity owner) {
            LivingEntity threat = threatTo(owner);
            if (threat != null && threat != target) {
                titan.setTarget(threat);
                target = threat;
                enter(State.CHASING);
            }
        }
        if (titan.staggered()) {
            enter(State.RECOVERING);
            titan.getNavigation().stop();
            if (target != null) {
                titan.getLookControl().setLookAt(target, 10.0F, 10.0F);
            }
            return;
        }
        if (titan.busy()) {
            whileBusy(target);
            return;
        }
        if (target == null) {
            return;
        }
        titan.getLookControl().setLookAt(target, 30.0F, 30.0F);
        double dist = titan.edgeDistance(target);
        boolean see = titan.getSensing().hasLineOfSight(target);
        // Compares against the 5-tick sample: lastDist 5.0 and dist 5.1 gives 5.1 > 5.08, so the
        // target counts as pulling away.
        boolean pullingAway = lastDist >= 0.0 && dist > lastDist + 0.08;
        if (titan.tickCount % 5 == 0) {
            lastDist = dist;
        }
        if (gap > 0) {
            gap--;
        }
        if (titan.hurtTime > 0 && titan.tickCount != lastHurtSeen) {
            lastHurtSeen = titan.tickCount;
            // Being hit while circling cuts the remaining orbit to at most 4 ticks, so Fenris
            // turns back to fight.
            if (state == State.CIRCLING) {
                circleTicks = Math.min(circleTicks, 4);
            }
        }
        if (see && dist <= 10.0 && facing(target, 0.3) && FenrisPowers.wantsRoar(titan)) {
            start(CanonTitanEntity.Move.FEN_ROAR, target, 500);
            return;
        }
        // Pounce needs sight, an edge distance of 6–12 and a narrower facing cone than the roar; a
        // fleeing target passes straight to the readiness check, otherwise every tenth check also
        // needs a coin flip.
        if (see && dist <= 12.0 && dist >= 6.0 && (pullingAway || ++pounceThink % 10 == 0) && facing(target, 0.8) && FenrisPowers.canPounce(titan, target) && (pullingAway || titan.getRandom().nextInt(2) == 0)) {
            start(CanonTitanEntity.Move.FEN_POUNCE, target, 160);
            enter(State.CHASING);
            return;
        }
        if (state == State.CIRCLING && circleTicks > 0) {
            // The snarl is started directly rather than through start(), since melee() already set
            // its 120-tick cooldown when queuing it.
            if (pendingSnarl) {
                pendingSnarl = false;
                titan.startMove(CanonTitanEntity.Move.FEN_SNARL, target);
                return;
            }
            circle(target);
            return;
        }
        pendingSnarl = false;
        // Melee needs an edge distance of 1.9 or less, sight, and vertical overlap within 1.5
        // blocks; otherwise melee pressure decays while closing in.
        if (dist <= 1.9 && see && verticallyClose(target, 1.5)) {
            melee(target, dist);
        } else {
            meleeTicks = Math.max(0, meleeTicks - 2);
            approach(target, dist, see, pullingAway);
        }
    }

    private void whileBusy(@Nullable LivingEntity target) {
        CanonTitanEntity.Move move = titan.move();
        // Pounce handles its own motion, so nothing here overrides it.
        if (move == CanonTitanEntity.Move.FEN_POUNCE) {
            return;
        }
        if (FenrisPowers.furious(move)) {
            if (target != null) {
                face(target, 15.0F);
            }
            return;
        }
        titan.getNavigation().stop();
        // Other non-fury moves bleed 80% of horizontal speed each tick, keeping Fenris nearly
        // planted while it turns toward the target.
        titan.setDeltaMovement(titan.getDeltaMovement().multiply(0.2, 1.0, 0.2));
        if (target != null) {
            face(target, 12.0F);
        }
    }

    private void approach(LivingEntity target, double dist, boolean see, boolean pullingAway) {
        if (!see || dist > 16.0) {
            enter(State.STALKING);
            path(target, 1.35);
            return;
        }
        enter(State.CHASING);
        double speed = pullingAway ? 1.75 : 1.5;
        Vec3 dest = target.position();
        // Against titans at least 2 wide at 3–9 blocks, the aim point is offset sideways from the
        // target's body facing by half its width plus 1.5; a width of 3 gives a 3.0-block offset.
        if (dist > 3.0 && dist < 9.0 && target instanceof TitanEntity other && other.getBbWidth() >= 2.0F && !pullingAway) {
            Vec3 toward = Vec3.directionFromRotation(0.0F, other.yBodyRot).multiply(1.0, 0.0, 1.0);
            Vec3 side = new Vec3(-toward.z, 0.0, toward.x).scale(circleSide * (other.getBbWidth() * 0.5 + 1.5));
            dest = target.position().add(side);
        }
        if (dist < bestDist - 0.25) {
            bestDist = dist;
            stuckTicks = 0;
        } else if (++stuckTicks > 30) {
            stuckTicks = 0;
            bestDist = dist;
            pathTicks = 0;
            path(target, speed);
            return;
        }
        if (titan.horizontalCollision && titan.onGround()) {
            titan.getJumpControl().jump();
        }
        // A recent navigation path is left to run; otherwise navigation stops and the move control
        // steers straight at dest.
        if (titan.getNavigation().isInProgress() && pathTicks > 0) {
            return;
        }
        titan.getNavigation().stop();
        titan.getMoveControl().setWantedPosition(dest.x, target.getY(), dest.z, speed);
    }

    private void path(LivingEntity target, double speed) {
        // Issues at most one moveTo per 10 ticks, because tick() counts pathTicks down before it
        // is checked here.
        if (pathTicks == 0) {
            titan.getNavigation().moveTo(target, speed);
            pathTicks = 10;
        }
    }

    private void circle(LivingEntity target) {
        circleTicks--;
        // Horizontal offset from target to titan; when the two stand on the same point, +X is used
        // so atan2 has a direction.
        Vec3 radial = titan.position().subtract(target.position()).multiply(1.0, 0.0, 1.0);
        if (radial.lengthSqr() < 1.0E-4) {
            radial = new Vec3(1.0, 0.0, 0.0);
        }
        // Orbit radius is both half-widths plus 3, e.g. 5.0 for two bodies 2 wide; the aim point
        // leads the current angle by 0.45 radians.
        double radius = target.getBbWidth() * 0.5 + titan.getBbWidth() * 0.5 + 3.0;
        double angle = Math.atan2(radial.z, radial.x) + circleSide * 0.45;
        Vec3 dest = target.position().add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
        // Bumping into something reverses the orbit direction for later ticks.
        if (titan.horizontalCollision) {
            circleSide = -circleSide;
        }
        titan.getNavigation().stop();
        titan.getMoveControl().setWantedPosition(dest.x, target.getY(), dest.z, 1.3);
        face(target, 20.0F);
        if (circleTicks <= 0) {
            enter(State.CHASING);
        }
    }

    private void melee(LivingEntity target, double edgeDist) {
        // While gap is running Fenris stays in place as RECOVERING, turning to face but not
        // attacking.
        enter(gap > 0 ? State.RECOVERING : State.MELEE);
        meleeTicks++;
        titan.getNavigation().stop();
        face(target, 30.0F);
        if (gap > 0 || !facing(target, 0.5)) {
            return;
        }
        CanonTitanEntity.Move chosen = null;
        int cooldown = 0;
        CanonTitanEntity.Move fury = FenrisPowers.fury(titan);
        // Fury takes priority when ready, abilities are not suppressed and wantsFury agrees; its
        // cooldown comes from FenrisPowers.
        if (titan.ready(fury) && !titan.abilitiesSuppressed() && wantsFury(target)) {
            chosen = fury;
            cooldown = FenrisPowers.furyCooldown(titan);
        } else {
            boolean brute = target instanceof TitanEntity || target.getMaxHealth() >= 40.0F;
            // Weights are zero when a move is not ready, was the last used, or (bite, maul) the
            // target is out of reach; maul also needs a titan or a target with 40+ max health.
            int bite = edgeDist <= 1.1 && titan.ready(CanonTitanEntity.Move.FEN_BITE) && last != CanonTitanEntity.Move.FEN_BITE ? 25 : 0;
            int doubleClaw = titan.ready(CanonTitanEntity.Move.FEN_DOUBLE) && last != CanonTitanEntity.Move.FEN_DOUBLE ? 22 : 0;
            int maul = brute && edgeDist <= 1.8 && titan.ready(CanonTitanEntity.Move.FEN_MAUL) && last != CanonTitanEntity.Move.FEN_MAUL ? 20 : 0;
            // Roll over bite + double + maul + 33: with 25, 22 and 20 it is nextInt(100) - 25, so
            // 0–24 bites, 25–46 double-claws, 47–66 mauls and 67–99 (33 of 100) take
            // FenrisPowers.nextClaw with no cooldown set here.
            int roll = titan.getRandom().nextInt(bite + doubleClaw + maul + 33) - bite;
            if (roll < 0) {
                chosen = CanonTitanEntity.Move.FEN_BITE;
                cooldown = 50;
            } else if ((roll -= doubleClaw) < 0) {
                chosen = CanonTitanEntity.Move.FEN_DOUBLE;
                cooldown = 60;
            } else if ((roll -= maul) < 0) {
                chosen = CanonTitanEntity.Move.FEN_MAUL;
                cooldown = 80;
            } else {
                chosen = FenrisPowers.nextClaw(titan);
            }
        }
        // If the chosen move is not ready nothing is recorded, and melee tries again next tick.
        if (!start(chosen, target, cooldown)) {
            return;
        }
        last = chosen;
        gap = 6 + titan.getRandom().nextInt(5);
        if (FenrisPowers.furious(chosen)) {
            exchanges = 0;
            meleeTicks = 0;
            return;
        }
        // After three or more exchanges there is a 30% chance to break off into a circle of 25–49
        // ticks in a random direction, with a 50% chance of a queued snarl when ready.
        if (++exchanges >= 3 && titan.getRandom().nextInt(10) < 3) {
            exchanges = 0;
            circleTicks = 25 + titan.getRandom().nextInt(25);
            circleSide = titan.getRandom().nextBoolean() ? 1 : -1;
            enter(State.CIRCLING);
            if (titan.ready(CanonTitanEntity.Move.FEN_SNARL) && titan.getRandom().nextBoolean()) {
                // Keeps gap at 2 or more so melee cannot restart before the circle begins.
                gap = Math.max(gap, 2);
                titan.cooldown(CanonTitanEntity.Move.FEN_SNARL, 120);
                pendingSnarl = true;
            }
        }
    }

    private boolean wantsFury(LivingEntity target) {
        // Titan targets trigger fury if legendary, with attack plus defense of 9 or more, with max
        // health at least 90% of Fenris's, or below 35% health.
        if (target instanceof TitanEntity other) {
            if (other.definition().isLegendary()) {
                return true;
            }
            if (other.definition().attack() + other.definition().defense() >= 9 || other.getMaxHealth() >= titan.getMaxHealth() * 0.9F) {
                return true;
            }
            if (other.getHealth() < other.getMaxHealth() * 0.35F) {
                return true;
            }
        }
        if (meleeTicks > 100) {
            return true;
        }
        if (!TitanControl.controlled(titan) && titan.getOwner() instanceof LivingEntity owner) {
            if (owner.getHealth() < owner.getMaxHealth() * 0.5F) {
                return true;
            }
            if (target instanceof Mob mob && mob.getTarget() == owner) {
                return true;
            }
        }
        // Reached only when no earlier rule applied; a wild Fenris then has a 1-in-4 chance.
        return titan.isWild() && titan.getRandom().nextInt(4) == 0;
    }

    @Nullable
    private LivingEntity threatTo(LivingEntity owner) {
        LivingEntity hurtBy = owner.getLastHurtByMob();
        // A titan that hurt the owner under 100 ticks ago and is within 20 blocks of them (400
        // squared) wins first; otherwise the first valid titan within a 16-block box targeting the
        // owner.
        if (hurtBy instanceof TitanEntity && owner.tickCount - owner.getLastHurtByMobTimestamp() < 100 && validTarget(hurtBy) && hurtBy.distanceToSqr(owner) < 400.0) {
            return hurtBy;
        }
        List<TitanEntity> attackers = owner.level().getEntitiesOfClass(TitanEntity.class, owner.getBoundingBox().inflate(16.0), c -> c != titan && c.getTarget() == owner && c.isAlive());
        for (TitanEntity t : attackers) {
            if (validTarget(t)) {
                return t;
            }
        }
        return null;
    }

    private boolean start(CanonTitanEntity.Move move, LivingEntity target, int cooldown) {
        if (!titan.ready(move)) {
            return false;
        }
        titan.getNavigation().stop();
        titan.startMove(move, target);
        // A cooldown of 0 starts the move without setting one here.
        if (cooldown > 0) {
            titan.cooldown(move, cooldown);
        }
        return true;
    }

    private boolean facing(LivingEntity target, double minimum) {
        Vec3 to = target.position().subtract(titan.position()).multiply(1.0, 0.0, 1.0);
        // When the target is closer than half Fenris's width horizontally, any heading counts as
        // facing.
        if (to.length() < Math.max(0.01, titan.getBbWidth() * 0.5)) {
            return true;
        }
        // Dot product of forward() with the normalized horizontal direction; callers use 0.3 for
        // roar, 0.5 for melee and 0.8 for pounce.
        return titan.forward().dot(to.normalize()) >= minimum;
    }

    private boolean verticallyClose(LivingEntity target, double allowance) {
        // True when the target's top is no lower than Fenris's feet minus allowance and its feet
        // no higher than Fenris's head plus allowance.
        return target.getBoundingBox().maxY >= titan.getY() - allowance && target.getY() <= titan.getY() + titan.getBbHeight() + allowance;
    }

    private void face(LivingEntity target, float maxTurn) {
        Vec3 to = target.position().subtract(titan.position());
        if (to.horizontalDistanceSqr() < 1.0E-4) {
            return;
        }
        // Converts the horizontal direction to Minecraft yaw, where atan2 in degrees minus 90
        // gives the heading.
        float yaw = (float) (Mth.atan2(to.z, to.x) * (180.0F / (float) Math.PI)) - 90.0F;
        // Each call turns the body by at most maxTurn or 1.5 times maxBodyTurn, whichever is
        // smaller; yRot and yBodyRot are set together so the body follows at once.
        float rotation = Mth.approachDegrees(titan.yBodyRot, yaw, Math.min(maxTurn, titan.maxBodyTurn() * 1.5F));
        titan.setYRot(rotation);
        titan.yBodyRot = rotation;
        titan.getLookControl().setLookAt(target, 30.0F, 30.0F);
    }
}
