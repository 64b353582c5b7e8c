package com.jalmerel.entity.ai;

import com.jalmerel.artifact.piedpipe.PiedPipe;
import com.jalmerel.entity.BaselairdEntity;
import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.CanonTitanEntity.Move;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.canon.CanonTuning;
import com.jalmerel.titan.canon.DarkPharaohPowers;
import com.jalmerel.titan.canon.KopeshPowers;
import com.jalmerel.titan.canon.PsikofenPowers;
import com.jalmerel.titan.canon.SekhmetPowers;
import com.jalmerel.titan.canon.SentryPowers;
import com.jalmerel.titan.canon.ThornmentVines;
import com.jalmerel.titan.flight.TitanFlightController;
import com.jalmerel.titan.summon.DependentSummon;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Combat AI for canon titans: picks moves and drives movement for each
 * {@link TitanDefinition} through the {@link CanonTitanEntity} move system.
 */
public final class CanonTitanCombatGoal extends Goal {

    private final CanonTitanEntity titan;
    private int pathTicks;
    private int decisionTicks;
    private int guardScan;
    private float orbit;
    private int strafe = 1;
    private int strafeTicks;
    private int climbTicks;
    @Nullable private Vec3 thornLastPos;   // Thornment target motion tracking
    @Nullable private LivingEntity thornLastTarget;
    private final Set<Integer> thornEngaged = new HashSet<>();   // targets a Thornment has already opened on
    @Nullable private Vec3 cavDir;   @Nullable private Vec3 cavRun;   // Cavalier attack run
    @Nullable private LivingEntity cavTarget;
    private int cavPhase, cavTicks;
    private int cavSide = 1;
    private boolean bonCharging;   private int bonChargeTicks;   // Bonelasher charge
    private int bonAttacksUntilCharge = 3;   private long bonChargeReadyAt, bonNextAttack;
    private double taoAltitude = 5.0;   private int taoDodgeCooldown, taoLastHurt; // Tao air combat
    private boolean diving, planted;   // Shakrit dive, Conquistador plant
    @Nullable private LivingEntity intercept;
    private int kopRepoTicks, kopLandCooldown, kopStuckTicks, kopDecide; // Kopesh tactics
    private int kopNoProgress;
    private double kopBestEdge = Double.MAX_VALUE;
    private boolean kopBladeNext = true; // whether the next Kopesh melee may try the khopesh blade
    private int dpStrafe = 1, dpStrafeTicks, dpRetreatTicks, dpDecide; // Dark Pharaoh
    private double dpAltitude = 3.0;
    @Nullable private Vec3 dpRetreat, dpLastPos;
    @Nullable private LivingEntity dpLastTarget;
    @Nullable private Vec3 kopRepo, kopLastPos;
    @Nullable private LivingEntity kopLastTarget;
    private int detourTicks;   // ticks left on the navigator after a straight walk was rejected
    private int psiDecide;     // Psikofen re-plan gate
    private int triDecide;     // Sentry Triclops decision gate
    private static final double TRI_SEIZE = 1.6; // Sentry Triclops grab reach
    private int sekVigGap;   // Sekhmet: ticks before the next strike
    private int sekSide = 1, sekRepoTicks, sekQueueTicks; // flanking side; post-leap reposition
    private int sekGoalTicks, sekCircleFails;            // cached flank goal lifetime; failed circle attempts
    @Nullable private Vec3 sekGoal, sekGoalTargetPos;    // flank waypoint + target position it was planned for
    @Nullable private LivingEntity sekGoalFor;
    private final ArrayDeque<Move> sekQueue = new ArrayDeque<>();
    private Move sekLastStarted = Move.NONE;                 // last Sekhmet strike started

    public CanonTitanCombatGoal(CanonTitanEntity titan) {
        this.titan = titan;
        // Random orbit phase so titans don't circle in lockstep.
        this.orbit = titan.getRandom().nextFloat() * (float) (Math.PI * 2);
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private static boolean lookingAt(Player player, Entity target) {
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(player.getEyePosition());
        // A zero-length offset is treated as looking, so normalize is never called on a zero
        // vector.
        return to.lengthSqr() < 0.0001 || player.getViewVector(1f).dot(to.normalize()) > 0.6;
    }

    private static boolean guarding(LivingEntity target) {
        return target.isBlocking() || target instanceof CanonTitanEntity t && t.shieldRaised()
                || target instanceof BaselairdEntity b && b.isShielding();
    }

    private TitanDefinition def() {
        return titan.definition();
    }

    private boolean flier() {
        return def().isFlying();
    }

    @Override
    public boolean canUse() {
        if (titan.isRecalling() || !titan.isAlive() || TitanControl.maintaining(titan)) return false;
        if (validTarget(titan.getTarget())) return true;
        // With no target: keep running to finish a move, to join an ally's fight
        // (Bonelasher intercept), and — for the Conquistador — to stand guard.
        if (titan.busy()) return true;
        // Intercept scanning without a target runs every 10th canUse call to limit entity queries.
        if (def() == TitanDefinition.BONELASHER && (++guardScan % 10 == 0) && findIntercept() != null) return true;
        return def() == TitanDefinition.CONQUISTADOR && titan.guarding();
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
        planted = false;
    }

    @Override
    public void stop() {
        titan.getNavigation().stop();
        diving = false;
        climbTicks = 0;
        intercept = null;
        // Never leave the Bonelasher stuck in a charge when the goal ends.
        if (bonCharging) endCharge();
        // A Kopesh resting on the ground takes off again when the goal ends.
        if (def() == TitanDefinition.KOPESH && titan.isRestingOnGround()
                && titan.isAlive() && !titan.isRecalling()) titan.takeOffFromRest();
        // Reposition and retreat waypoints are cleared so the next engagement plans fresh ones.
        kopLandCooldown = 0;   kopRepoTicks = 0;   kopRepo = null;   dpRetreatTicks = 0;   dpRetreat = null;
        sekQueue.clear(); sekGoal = null; sekRepoTicks = 0; sekVigGap = 0;   // no stale Sekhmet state
        if (def() == TitanDefinition.SEKHMET) SekhmetPowers.stalk(titan, false);
    }

    private boolean validTarget(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive() || target.isRemoved() || target.level() != titan.level()) return false;
        if (!TitanControl.validCombatTarget(titan, target) || PiedPipe.forbidsAttack(titan, target)) return false;
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        if (def() == TitanDefinition.SENTRY_TRICLOPS && titan.level() instanceof ServerLevel sl
                && !SentryPowers.targetAllowed(sl, titan, target)) return false;
        return !(target instanceof TitanEntity t && t.isRecalling()); // recalling titans are not targets
    }

    @Override
    public void tick() {
        if (pathTicks > 0) pathTicks--;
        LivingEntity target = titan.getTarget();
        // An invalid target is cleared first, so every branch below sees either null or a valid
        // target.
        if (target != null && !validTarget(target)) {
            titan.setTarget(null);
            target = null;
        }
        // A guarding Conquistador only pursues targets inside its guard area.
        if (def() == TitanDefinition.CONQUISTADOR && titan.guarding() && target != null
                && !titan.withinGuardArea(target.position())) {
            titan.setTarget(null);
            target = null;
        }
        // Bonelasher intercept: switch to whoever just attacked the owner or an ally.
        if (def() == TitanDefinition.BONELASHER && titan.tickCount % 5 == 0 && !titan.busy()) {
            LivingEntity fight = findIntercept();
            if (fight != null && fight != target) { intercept = fight; titan.setTarget(fight); target = fight; }
        }
        // Tao re-ranks its targets once a second.
        if (def() == TitanDefinition.TAO && titan.tickCount % 20 == 0 && !titan.busy()) {
            LivingEntity pick = taoPick(target);
            if (pick != null && pick != target) { titan.setTarget(pick); target = pick; }
        }
        if (def() == TitanDefinition.KOPESH && titan.tickCount % 20 == 0 && !titan.busy()) {
            LivingEntity pick = kopPick(target);
            if (pick != null && pick != target) { titan.setTarget(pick); target = pick; }
        }
        if (def() == TitanDefinition.THORNMENT && titan.tickCount % 20 == 0 && !titan.busy()) {
            LivingEntity pick = thornPick(target);
            if (pick != null && pick != target) { titan.setTarget(pick); target = pick; }
        }
        // Owner guard for Psikofen, Sekhmet and Sentry Triclops: adopt the hostile that
        // just hit the owner.
        if ((def() == TitanDefinition.PSIKOFEN || def() == TitanDefinition.SEKHMET
                || def() == TitanDefinition.SENTRY_TRICLOPS)
                && titan.tickCount % 10 == 0 && !titan.busy()) {
            LivingEntity att = psiOwnerAttacker();
            // Sekhmet ignores attackers that are hidden.
            if (att != null && def() == TitanDefinition.SEKHMET && SekhmetPowers.hidden(att)) att = null;
            if (att != null && att != target) { titan.setTarget(att); target = att; }
        }
        // A staggered titan only turns its head toward the target; no move or body turn is
        // started.
        if (titan.staggered()) {
            titan.getNavigation().stop();
            if (target != null) titan.getLookControl().setLookAt(target, 10f, 10f);
            return;
        }
        // A busy titan holds its current move.
        if (titan.busy()) {
            whileBusy(target);
            return;
        }
        if (target == null) {
            noTarget();
            return;
        }
        // Soft-track the target with the look control; body turns are done by face()/turnToward.
        titan.getLookControl().setLookAt(target, 30f, 30f);
        switch (def()) {
            case BONELASHER -> bonelasher(target);
            case SHAKRIT -> shakrit(target);
            case VULCANA -> vulcana(target);
            case TAO -> tao(target);
            case CAVALIER -> cavalier(target);
            case GYBOLG -> gybolg(target);
            case BREAKER -> breaker(target);
            case CONQUISTADOR -> conquistador(target);
            case OVERLOS -> overlos(target);
            case THORNMENT -> thornment(target);
            case KOPESH -> kopesh(target);
            case DARK_PHARAOH -> darkPharaoh(target);
            case PSIKOFEN -> psikofen(target);
            case SEKHMET -> sekhmet(target);
            case SENTRY_TRICLOPS -> sentry(target);
            default -> { }
        }
    }

    /** Hold still while a move plays out. Moves that carry their own displacement are left alone;
     *  a Cavalier in controlled flight keeps gliding toward its run point. */
    private void whileBusy(@Nullable LivingEntity target) {
        // These moves move the titan themselves; stopping or damping here would cancel that
        // motion.
        if (titan.move() == Move.DIVE || titan.move() == Move.KOP_DIVE || titan.move() == Move.DP_CHARGE) return;   // the move carries the titan
        if (SentryPowers.isDodge(titan.move())
                || titan.move() == Move.TRI_GRAB) return;                                                                  // dodge/grab displacement is shaped by its own tick
        if (titan.move() == Move.SEK_DODGE_L || titan.move() == Move.SEK_DODGE_R
                || titan.move() == Move.SEK_LEAP) return;                                                                  // Sekhmet dash/leap displacement is carrying
        if (titan.move() == Move.SEK_BACKSTAB) { if (target != null) face(target, 20f); return; }
        titan.getNavigation().stop();
        if (!flier() || !titan.flightControlled()) {
            // A hovering flier keeps 60% of its motion per tick; everything else keeps 20%
            // horizontally but keeps vertical motion so gravity still works.
            if (flier() && titan.isNoGravity()) titan.setDeltaMovement(titan.getDeltaMovement().scale(0.6));
            else titan.setDeltaMovement(titan.getDeltaMovement().multiply(0.2, 1, 0.2));
        } else if (def() == TitanDefinition.CAVALIER && cavRun != null) {
            // Keep gliding toward the run point while the move plays out.
            titan.accelerateFlightToward(cavRun.x, cavRun.y, cavRun.z, 0.20, TitanFlightController.Intent.ATTACK_RUN);
            // Enter the run phase, restarting its timer on entry.
            if (cavPhase != 1) cavTicks = 0;
            cavPhase = 1;
            return;
        }
        if (target != null) face(target, 12f); // keep tracking the target
    }

    /** Idle without a target: a guarding Conquistador returns to its guard post and
     *  plants there; every other titan simply stands down. */
    private void noTarget() {
        if (def() == TitanDefinition.CONQUISTADOR && titan.guarding()) {
            BlockPos anchor = titan.guardAnchor();
            // A guarding titan without an anchor just idles here.
            if (anchor == null) return;   // guarding but no anchor — nowhere to return to
            if (awayFromAnchor()) {
                planted = false;
                if (pathTicks == 0) {
                    titan.getNavigation().moveTo(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5, 1.0);
                    pathTicks = 20;
                }
            } else if (!planted) {
                planted = true;
                titan.getNavigation().stop();
                titan.startMove(Move.PLANT, null);
            }
        }
    }

    private boolean awayFromAnchor() {
        BlockPos anchor = titan.guardAnchor();
        // Within 3 blocks of the anchor's bottom centre counts as home.
        return anchor != null && titan.position().distanceTo(Vec3.atBottomCenterOf(anchor)) > CanonTuning.GUARD_HOME;
    }

    /** Edge-to-edge gap to the target — {@link CanonTitanEntity#edgeDistance}. */
    private double edge(LivingEntity target) { return titan.edgeDistance(target); }

    /** Whether the titan faces the target within the given dot threshold; always true when
     *  the target is closer than half the titan's width. */
    private boolean facing(LivingEntity target, double minDot) {
        Vec3 to = target.position().subtract(titan.position()).multiply(1, 0, 1);
        double d = to.length();
        if (d < 0.01) return true;
        // A target within half the titan's width is treated as faced, because its direction from
        // the centre is unreliable at that range.
        if (d < titan.getBbWidth() * 0.5) return true;
        return titan.forward().dot(to.normalize()) >= minDot;
    }

    /** Whether the target's body overlaps the titan's height band, widened by {@code reach}. */
    private boolean verticallyClose(LivingEntity target, double reach) {
        // Overlap test between the target's full height and the titan's height band, each widened
        // by reach.
        return target.getBoundingBox().maxY >= titan.getY() - reach
                && target.getY() <= titan.getY() + titan.getBbHeight() + reach;
    }

    /** Eased body turn toward the target, capped per tick. */
    private void face(LivingEntity target, float maxStep) {
        Vec3 to = target.position().subtract(titan.position());
        if (to.horizontalDistanceSqr() < 1.0E-4) return;
        // 57.2957763671875 converts radians to degrees. The 90-degree subtraction matches the
        // entity yaw convention, where yaw 0 faces +Z.
        float desired = (float) (Mth.atan2(to.z, to.x) * 57.2957763671875) - 90f;
        // The turn step is also capped at 1.5 times the titan's maxBodyTurn, so a large maxStep
        // cannot exceed the entity's turning limit.
        float yaw = Mth.approachDegrees(titan.yBodyRot, desired, Math.min(maxStep, titan.maxBodyTurn() * 1.5f));
        titan.setYRot(yaw);
        titan.yBodyRot = yaw;
        titan.getLookControl().setLookAt(target, 30f, 30f);
    }

    private void walkTo(LivingEntity target, double speed) {
        if (walkStraight(target, speed)) return;
        if (pathTicks == 0) {
            titan.getNavigation().moveTo(target, speed); // pathfinding as fallback
            pathTicks = 10;
        }
    }

    /**
     * Straight-line walking for titans at least 2.5 blocks wide: drive the MoveControl
     * directly toward the target when the ground along the way is walkable, otherwise
     * fall back to the navigator for a while.
     */
    private boolean walkStraight(LivingEntity target, double speed) {
        if (titan.getBbWidth() < 2.5f) return false;
        if (detourTicks > 0) { detourTicks--; return false; }                          // keep using the navigator
        Vec3 mine = titan.position();
        double dx = target.getX() - mine.x, dz = target.getZ() - mine.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Straight walking is limited to 32 blocks; beyond that, or when already on top of the
        // target, the navigator decides.
        if (dist < 0.001 || dist > 32.0) return false;
        // After bumping into something, the navigator is used for 40 ticks before straight walking
        // is tried again. This stops the titan from pressing into the same wall.
        if (titan.horizontalCollision) { detourTicks = 40; return false; }
        double y = mine.y;
        // The path is sampled every 2 blocks out to 10 blocks or the target distance, whichever is
        // shorter. Each sample starts from the ground height found at the previous one, so slopes
        // are followed step by step.
        for (double d = 2.0; d <= Math.min(dist, 10.0); d += 2.0) {
            double allowed = walkableGround(mine.x + dx / dist * d, y, mine.z + dz / dist * d);
            if (Double.isNaN(allowed)) { detourTicks = 40; return false; }
            y = allowed;
        }
        titan.getNavigation().stop();   // clear ground → walk straight at the target
        titan.getMoveControl().setWantedPosition(target.getX(), titan.getY(), target.getZ(), speed);
        return true;
    }

    private double walkableGround(double x, double currentY, double z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Probing starts at the step-up height: a solid block there means a wall the titan cannot
        // step onto, so NaN is returned. The probe then scans down at most 4 blocks below the
        // current feet for ground.
        int first = Mth.floor(currentY + titan.maxUpStep());
        if (!titan.level().getBlockState(p.set(x, first, z))
                .getCollisionShape(titan.level(), p).isEmpty()) return Double.NaN;
        for (int blockY = first - 1; blockY >= Mth.floor(currentY) - 4; blockY--) {
            BlockState state = titan.level().getBlockState(p.set(x, blockY, z));
            if (!state.getFluidState().isEmpty()) return Double.NaN; // never walk straight through fluids
            // Walking surface is the top of the first solid block found, so the returned height is
            // blockY + 1. A drop deeper than about 4 blocks yields NaN and forces the navigator.
            if (!state.getCollisionShape(titan.level(), p).isEmpty()) return blockY + 1.0;
        }
        return Double.NaN;
    }

    private void fly(Vec3 point, double speed) {
        titan.getNavigation().stop();
        titan.accelerateFlightToward(point.x, point.y, point.z, speed);
    }

    // ===== Move starters =====

    private boolean start(Move move, LivingEntity target, int cooldown) {
        if (!titan.ready(move)) return false;
        titan.getNavigation().stop();
        titan.startMove(move, target);
        // A cooldown of 0 leaves cooldown management to the move itself.
        if (cooldown > 0) titan.cooldown(move, cooldown);
        return true;
    }

    private boolean special(Move move) {
        return titan.ready(move) && !titan.abilitiesSuppressed();
    }

    /** Count of enemy titans within range. */
    private int enemyTitansNear(double range) {
        int count = 0;
        for (LivingEntity e : titan.enemiesWithin(range)) {
            if (e instanceof TitanEntity) count++;
        }
        return count;
    }

    /** The most recent attacker of the owner or an allied titan nearby that this titan
     *  can fight, else null. */
    @Nullable
    private LivingEntity findIntercept() {
        LivingEntity best = null;
        int bestAge = Integer.MAX_VALUE;
        for (LivingEntity mob : titan.level().getEntitiesOfClass(LivingEntity.class, titan.getBoundingBox().inflate(CanonTuning.GUARD_RADIUS))) {
            if (mob == titan || !mob.isAlive()
                    || !(mob == titan.getOwner()
                        || (mob instanceof TitanEntity t && TitanControl.allied(titan, t))
                        || (DependentSummon.parentOf(mob) instanceof TitanEntity parent && (parent == titan || TitanControl.allied(titan, parent))))) continue;
            LivingEntity attacker = mob.getLastHurtByMob();
            // This is the age of the mob's last hurt in its own ticks. Only hits from the last 80
            // ticks (4 seconds) count, and the youngest hit wins.
            int age = mob.tickCount - mob.getLastHurtByMobTimestamp();   // ticks since the hit
            // An attacker is only adopted if it is an area enemy or already the current target,
            // and it must be within 20 blocks. The search box itself is only 12 blocks around the
            // titan.
            if (attacker == null || age > CanonTuning.GUARD_MEMORY || attacker == titan
                    || !validTarget(attacker)
                    || !(titan.isAreaEnemy(attacker) || attacker == titan.getTarget())
                    || titan.distanceTo(attacker) > 20) continue;
            if (age < bestAge) { bestAge = age; best = attacker; }
        }
        return best;
    }

    // ===== Bonelasher — charge & melee =====

    private void bonelasher(LivingEntity target) {
        long now = titan.level().getGameTime();
        double reach = CanonTuning.BONELASHER_REACH;   // melee band
        boolean inMeleeReach = edge(target) <= reach && verticallyClose(target, 1.0);
        boolean canSee = titan.hasLineOfSight(target);
        if (bonCharging) {
            // Sprint at the target; strike once the charge has run a few ticks and it is in reach.
            titan.setSprinting(true);
            walkTo(target, CanonTuning.BONELASHER_CHARGE_SPEED);
            bonChargeTicks--;
            // The charge starts at 28 ticks, so a strike is only possible after at least 5 ticks
            // of sprinting. If nothing is in reach by the end, the charge simply expires.
            if (bonChargeTicks <= 23 && inMeleeReach && canSee) {
                endCharge();
                // A landed charge blow sets an 80–129 tick cooldown. An expired charge sets only
                // 45 ticks, so a missed charge is retried sooner.
                bonChargeReadyAt = now + 80L + titan.getRandom().nextInt(50); // ~4–6.5s cooldown
                titan.getNavigation().stop();
                face(target, 40f);
                if (start(Move.PUNCH, target, 0)) { titan.markChargedBlow(); bonNextAttack = now + CanonTuning.BONELASHER_ATTACK_GAP; }
            } else if (bonChargeTicks <= 0) {
                endCharge();
                bonChargeReadyAt = now + 45L;
            }
            return;
        }
        // A charge needs the charge cooldown over, the post-attack gap over, sight, and the target
        // not being an intercepted one. Intercepts are closed at walking pace and answered with
        // DEFEND instead.
        boolean chargeGate = now >= bonChargeReadyAt && now >= bonNextAttack && canSee && intercept != target;
        if (!inMeleeReach) {
            double edge = edge(target);
            if (chargeGate && edge > reach + 2.0) { startBonCharge(); return; }
            titan.setSprinting(edge > reach + 3.0);
            // 1.6675 is 1.45 times 1.15, so intercepting moves 15% faster.
            walkTo(target, intercept == target ? 1.6674999999999998 : CanonTuning.BONELASHER_CHASE_SPEED); // faster when intercepting
            return;
        }
        titan.setSprinting(false);
        titan.getNavigation().stop();
        face(target, 20f);
        if (!facing(target, 0.5)) return;   // still turning — never strike a target behind him
        if (intercept == target && special(Move.DEFEND)) { start(Move.DEFEND, target, CanonTuning.DEFENDER_COOLDOWN); intercept = null; return; }
        if (now < bonNextAttack) return;   // recovering from the last attack
        // bonAttacksUntilCharge counts melee attempts down toward the next charge. startBonCharge
        // resets it to 2–4.
        if (chargeGate && --bonAttacksUntilCharge <= 0) { startBonCharge(); return; }
        int roll = titan.getRandom().nextInt(10);   // Claw 40%, Bite 30% (only up close), otherwise Punch
        // The roll splits as 0–3 CLAW, 7–9 BITE, otherwise PUNCH. BITE needs an edge gap of at
        // most 0.9, so a roll of 7–9 at longer range falls back to PUNCH.
        boolean started = roll < 4 ? start(Move.CLAW, target, 0) : roll >= 7 && !(edge(target) > CanonTuning.BITE_REACH) ? start(Move.BITE, target, 0) : start(Move.PUNCH, target, 0);
        if (started) bonNextAttack = now + CanonTuning.BONELASHER_ATTACK_GAP; // one melee action at a time
    }

    private void startBonCharge() {
        // This reset makes 2 to 4 further melee attempts run before the next in-reach charge.
        bonAttacksUntilCharge = 2 + titan.getRandom().nextInt(3);
        bonCharging = true;
        bonChargeTicks = CanonTuning.BONELASHER_CHARGE_TICKS;
        titan.setSprinting(true);
        titan.playChargeStartEffect();
    }

    private void endCharge() {
        bonCharging = false;
        titan.setSprinting(false);
    }

    // ===== Shakrit — floating wyrm =====

    private void shakrit(LivingEntity target) {
        Vec3 targetPoint = target.position().add(0, target.getBbHeight() * 0.5, 0);
        double edge = titan.position().subtract(target.position()).horizontalDistance();
        // Tail swipe at enemies behind him.
        if (special(Move.TAIL)) {
            int behind = 0;
            for (LivingEntity e : titan.enemiesWithin(CanonTuning.TAIL_REACH)) {
                Vec3 to = e.position().subtract(titan.position()).multiply(1, 0, 1);
                if (to.lengthSqr() > 1.0E-4 && titan.forward().dot(to.normalize()) <= 0.2
                        && Math.abs(e.getY() - titan.getY()) <= titan.getBbHeight()) behind++;
            }
            // One enemy behind is enough. "Behind" means a dot of at most 0.2 with the forward
            // vector (about 78 degrees or more off-axis) and within the titan's height vertically.
            if (behind >= 1) { start(Move.TAIL, target, CanonTuning.TAIL_COOLDOWN); climbTicks = 20; return; }
        }
        if (climbTicks > 0) { // climb up and away after an attack
            climbTicks--;
            Vec3 away = titan.position().subtract(target.position()).multiply(1, 0, 1);
            away = away.lengthSqr() < 1.0E-4 ? titan.forward().reverse() : away.normalize();
            fly(titan.position().add(away.scale(4.0)).add(0, 3.0, 0), CanonTuning.SHAKRIT_SPEED);
            return;
        }
        if (diving) {
            fly(targetPoint, CanonTuning.SHAKRIT_DIVE_SPEED);
            face(target, 15f);
            double reach = (titan.getBbWidth() + target.getBbWidth()) * 0.5 + CanonTuning.SHAKRIT_BITE_REACH;
            // The bite triggers within half the combined widths plus 3 blocks of the target's
            // mid-body, with an extra 4 added to the squared reach as slack.
            if (titan.distanceToSqr(targetPoint) <= reach * reach + 4.0) {
                diving = false;
                start(Move.SHAKRIT_BITE, target, CanonTuning.SHAKRIT_BITE_COOLDOWN);
                climbTicks = 30;
            } else if (edge > 32) diving = false; // too far: resume orbit rather than chase
            return;
        }
        if (edge >= 6 && titan.distanceTo(target) <= CanonTuning.BREATH_RANGE && special(Move.BREATH) && titan.hasLineOfSight(target)) {
            face(target, 25f);
            if (facing(target, 0.85)) { start(Move.BREATH, target, CanonTuning.BREATH_COOLDOWN); climbTicks = 15; }
            return;
        }
        if (titan.ready(Move.SHAKRIT_BITE) && titan.hasLineOfSight(target) && titan.getRandom().nextInt(4) == 0) {
            diving = true;
            titan.playSound(SoundEvents.PHANTOM_SWOOP, 1.6f, 0.5f);
            return;
        }
        // orbit advances 0.025 radians per tick, so a full circle takes about 251 ticks, roughly
        // 12.5 seconds.
        orbit += 0.025f;   // slow orbit around the target
        double radius = CanonTuning.SHAKRIT_ORBIT + target.getBbWidth() * 0.5;
        fly(new Vec3(target.getX() + Math.cos(orbit) * radius, titan.combatFlightY(target, CanonTuning.SHAKRIT_CRUISE),
                target.getZ() + Math.sin(orbit) * radius), CanonTuning.SHAKRIT_SPEED);
    }

    // ===== Vulcana — stand-off caster =====

    private void vulcana(LivingEntity target) {
        double edge = titan.position().subtract(target.position()).horizontalDistance();
        face(target, 20f);
        if (edge(target) <= CanonTuning.FLARE_RANGE && special(Move.FLARE) && facing(target, 0.4)) { start(Move.FLARE, target, CanonTuning.FLARE_COOLDOWN); return; }
        if (target.onGround() && edge <= 17 && special(Move.FIRE_RING) && titan.hasLineOfSight(target)) {
            start(Move.FIRE_RING, target, CanonTuning.RING_COOLDOWN);
            return;
        }
        if (edge <= 19 && titan.ready(Move.FIREBALL) && titan.hasLineOfSight(target) && facing(target, 0.8)) {
            start(Move.FIREBALL, target, CanonTuning.FIREBALL_COOLDOWN);
            return;
        }
        if (--strafeTicks <= 0) {
            strafeTicks = 40 + titan.getRandom().nextInt(40);
            if (titan.getRandom().nextInt(3) == 0) strafe = -strafe; // occasionally switch strafe side
        }
        // Keep a 9–14 block band from the target and strafe sideways.
        Vec3 toT = titan.position().subtract(target.position()).multiply(1, 0, 1);
        Vec3 out = toT.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : toT.normalize();
        Vec3 lateral = new Vec3(-out.z, 0, out.x).scale(strafe);
        // The titan holds its current distance if it is within 9–14 blocks; otherwise it is pulled
        // to the nearest bound. The 3-block lateral offset makes it strafe.
        double band = Mth.clamp(edge, 9, 14);
        Vec3 goal = target.position().add(out.scale(band)).add(lateral.scale(3.0));
        fly(new Vec3(goal.x, titan.combatFlightY(target, CanonTuning.VULCANA_ALTITUDE), goal.z), 0.48875);
    }

    // ===== Tao — air combat =====

    /** Re-rank live targets, favouring titans, wounded foes, the owner's attackers, the
     *  current target and nearer enemies. */
    @Nullable
    private LivingEntity taoPick(@Nullable LivingEntity current) {
        LivingEntity best = null;
        // Starting at -1 lets any score of 0 or more win. A far, healthy non-titan can score below
        // -1, and then null is returned.
        double bestScore = -1;
        LivingEntity owner = titan.getOwner();
        for (LivingEntity e : titan.enemiesWithin(CanonTuning.TARGET_SCAN)) {
            if (!validTarget(e)) continue;
            double score = 0;
            if (e instanceof TitanEntity) score += 40;
            // Health ratio uses at least 1 as the divisor, so zero max health cannot divide by
            // zero.
            double hp = e.getHealth() / Math.max(1f, e.getMaxHealth());
            score += 20 * (1 - hp);                                  // focus wounded foes
            if (owner != null && (owner.getLastHurtByMob() == e
                    || (e instanceof Mob m && m.getTarget() == owner))) score += 25;
            if (e == current) score += 10;                          // favour current engagement
            // Score drops 0.5 per block. For example, a full-health titan 20 blocks away scores 40
            // - 10 = 30, while a half-health mob 4 blocks away that hit the owner scores 10 + 25 -
            // 2 = 33 and wins.
            score -= titan.distanceTo(e) * 0.5;
            if (score > bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    private void tao(LivingEntity target) {
        face(target, 15f);
        double edge = titan.position().subtract(target.position()).horizontalDistance();
        List<LivingEntity> close = titan.enemiesWithin(4.0);
        // Aura only against a real cluster: 3+ enemy titans nearby or 3+ enemies in close range.
        if (special(Move.AURA) && (enemyTitansNear(CanonTuning.AURA_RADIUS) >= CanonTuning.AURA_MIN_TITANS || close.size() >= 3)) {
            start(Move.AURA, target, CanonTuning.AURA_COOLDOWN); return; }
        if (!close.isEmpty() && titan.ready(Move.REPEL)) { start(Move.REPEL, close.get(0), CanonTuning.REPEL_COOLDOWN); return; }
        if (titan.distanceTo(target) <= CanonTuning.HIGH_POWER_RANGE && special(Move.HIGH_POWER) && titan.hasLineOfSight(target)) {
            int cluster = 0;
            for (LivingEntity e : titan.enemiesWithin(24)) if (e != target && e.distanceTo(target) <= 4.0) cluster++;
            if (cluster >= 1 || target instanceof TitanEntity) { start(Move.HIGH_POWER, target, CanonTuning.HIGH_POWER_COOLDOWN); return; }
        }
        if (titan.distanceTo(target) <= 24 && titan.ready(Move.ENERGY_BLAST) && titan.hasLineOfSight(target) && facing(target, 0.85)) {
            start(Move.ENERGY_BLAST, target, CanonTuning.BLAST_COOLDOWN); return;
        }
        taoEvade(target, edge);
    }

    /** Evasive flight: re-roll strafe side and altitude on a timer, dart sideways when hurt,
     *  dodge incoming shots, and keep a stand-off band around the target. */
    private void taoEvade(LivingEntity target, double edge) {
        if (taoDodgeCooldown > 0) taoDodgeCooldown--;
        if (--strafeTicks <= 0) {
            strafeTicks = 28 + titan.getRandom().nextInt(36);
            if (titan.getRandom().nextFloat() < 0.55f) strafe = -strafe;
            taoAltitude = 4.0 + titan.getRandom().nextDouble() * 4.5;
        }
        // Dart sideways on taking a hit, and flip strafe direction.
        int hurtStamp = titan.getLastHurtByMobTimestamp();
        // React only once per new hurt timestamp; hurtTime confirms the hit is still recent.
        if (hurtStamp != taoLastHurt) {
            taoLastHurt = hurtStamp;
            if (titan.hurtTime > 0) {
                strafe = -strafe;
                strafeTicks = 28 + titan.getRandom().nextInt(36);
                Vec3 toT = titan.position().subtract(target.position()).multiply(1, 0, 1);
                Vec3 side = toT.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0)
                        : new Vec3(-toT.z, 0, toT.x).normalize().scale(strafe);
                taoDart(side);
            }
        }
        taoDodgeShots();
        Vec3 toT = titan.position().subtract(target.position()).multiply(1, 0, 1);
        Vec3 out = toT.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : toT.normalize();
        Vec3 lateral = new Vec3(-out.z, 0, out.x).scale(strafe);
        if (edge < CanonTuning.TAO_RETREAT) {
            // Too close — fly out and up.
            Vec3 flee = out.add(lateral.scale(0.65)).normalize();
            Vec3 goal = titan.position().add(flee.scale(10.0));
            double aY = titan.capFlightY(target, Math.max(titan.getY() + 2.5, target.getY() + target.getBbHeight() + 4.0));
            fly(new Vec3(goal.x, aY, goal.z), 0.6875);
            return;
        }
        double band = Mth.clamp(edge, 10.5, 17.5);
        // Pull the orbit in when far, push it out when near; bob the altitude with a sine.
        double radialBias = edge > CanonTuning.TAO_MAX ? -0.75 : edge < CanonTuning.TAO_MIN ? 0.8 : 0.0;
        Vec3 goal = target.position().add(out.scale(band + radialBias)).add(lateral.scale(4.5 + titan.getRandom().nextDouble() * 1.5));
        // Adding the entity id offsets the phase per titan, so several Taos do not bob in step.
        double bob = Math.sin((titan.tickCount + titan.getId() * 7) * 0.12) * 1.6;
        fly(new Vec3(goal.x, titan.combatFlightY(target, taoAltitude + bob), goal.z), CanonTuning.TAO_EVADE_SPEED);
    }

    /** Dart out of the path of an incoming hostile projectile. */
    private void taoDodgeShots() {
        if (taoDodgeCooldown > 0) return;
        Vec3 me = titan.position().add(0, titan.getBbHeight() * 0.5, 0);
        double take = titan.getBbWidth() * 0.5 + 1.5;
        for (Projectile p : titan.level().getEntitiesOfClass(
                Projectile.class, titan.getBoundingBox().inflate(14))) {
            Entity owner = p.getOwner();
            if (owner == titan || owner == titan.getOwner()
                    || (owner instanceof LivingEntity le && !titan.isAreaEnemy(le))) continue;   // own / friendly shots
            Vec3 vel = p.getDeltaMovement();
            double speed2 = vel.lengthSqr();
            if (speed2 < 0.04) continue;   // near-stationary — not a threat
            Vec3 toMe = me.subtract(p.position());
            // t is the tick offset at which the projectile is closest to the titan's centre. Only
            // threats 1 to 15 ticks ahead are dodged.
            double t = toMe.dot(vel) / speed2;
            if (t <= 0 || t > 15) continue;   // moving away, or too far off in time
            Vec3 closest = toMe.subtract(vel.scale(t));
            // The dodge radius is half the titan's width plus 1.5, plus a quarter of its height.
            if (closest.length() > take + titan.getBbHeight() * 0.25) continue;
            // Dart perpendicular to its path, away from it.
            Vec3 perp = new Vec3(-vel.z, 0, vel.x);
            if (perp.lengthSqr() < 1.0E-4) perp = new Vec3(1, 0, 0);
            perp = perp.normalize();
            // The perpendicular is flipped to point the same way as the offset from the
            // projectile's path to the titan. The dart then widens the miss rather than crossing
            // the path.
            if (perp.dot(closest) < 0) perp = perp.scale(-1);
            taoDart(perp);
            return;
        }
    }

    private void taoDart(Vec3 dir) {
        if (taoDodgeCooldown > 0) return;
        // Darts share a 20-tick cooldown, so a hit-dart and a shot-dodge cannot stack within one
        // second.
        taoDodgeCooldown = CanonTuning.TAO_DODGE_COOLDOWN;
        titan.setDeltaMovement(titan.getDeltaMovement().add(dir.scale(CanonTuning.TAO_DODGE)).add(0, 0.25, 0));
        titan.hasImpulse = true;
    }

    // ===== Thornment — vines =====

    /** Keep a held or sludged target; otherwise prefer the nearest sludged enemy that is
     *  not yet held, else keep the current target. */
    @Nullable
    private LivingEntity thornPick(@Nullable LivingEntity current) {
        if (current != null && (ThornmentVines.isHeld(current) || KopeshPowers.isSludged(current))) return current;
        LivingEntity bestSludged = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : titan.enemiesWithin(12)) {
            if (!validTarget(e) || !KopeshPowers.isSludged(e) || ThornmentVines.isHeld(e)) continue;
            double d = titan.distanceToSqr(e);
            if (d < bestD) { bestD = d; bestSludged = e; }
        }
        return bestSludged != null ? bestSludged : current;
    }

    private void thornment(LivingEntity target) {
        double reach = ThornmentVines.reachTo(titan, target);
        boolean los = titan.hasLineOfSight(target);
        // Track target motion: moving at all, and moving away from the titan.
        Vec3 pos = target.position();
        // Velocity is measured per tick from the last position. It is zero on the first tick after
        // a target switch, so a new target is never treated as moving.
        Vec3 vel = thornLastPos != null && thornLastTarget == target ? pos.subtract(thornLastPos).multiply(1, 0, 1) : Vec3.ZERO;
        thornLastPos = pos; thornLastTarget = target;
        Vec3 toTarget = pos.subtract(titan.position()).multiply(1, 0, 1);
        // 0.0036 is 0.06 squared, so "moving" means more than 0.06 blocks per tick horizontally.
        boolean moving = vel.lengthSqr() > 0.0036;
        boolean receding = moving && toTarget.lengthSqr() > 1.0E-4 && vel.normalize().dot(toTarget.normalize()) > 0.5;
        boolean grounded = target.onGround() && !target.isNoGravity();
        LivingEntity owner = titan.getCombatOwner();
        boolean ownerClose = owner != null && owner.isAlive() && target.distanceTo(owner) < 5.0;
        LivingEntity held = ThornmentVines.held(titan);
        // Snaring is only tried on targets not yet opened on, and not on those already fighting
        // the titan (targeting it or last hurt by it).
        boolean canSnare = !thornEngaged.contains(target.getId())
                && !(target instanceof Mob m && m.getTarget() == titan) && target.getLastHurtByMob() != titan;

        // Out of vine reach or out of sight: close in.
        if (reach > 7.5 || !los) { walkTo(target, 1.15); return; }
        titan.getNavigation().stop();
        face(target, 18f);
        if (!facing(target, 0.6)) return;   // finish the turn before striking
        Move pick = null;
        // Already holding this target: strike it.
        if (held == target) {
            pick = reach <= CanonTuning.STAB_RANGE && titan.ready(Move.VINE_STAB) ? Move.VINE_STAB
                    : titan.ready(Move.VINE_SLICE) && reach <= CanonTuning.SLICE_RANGE ? Move.VINE_SLICE
                    : titan.ready(Move.VINE_WHIP) ? Move.VINE_WHIP : null;
        } else if (ownerClose) {
            // Near the owner: pull it away, or tie it up.
            pick = titan.ready(Move.VINE_PULL) ? Move.VINE_PULL
                    : held == null && titan.ready(Move.VINE_ENTANGLE) ? Move.VINE_ENTANGLE
                    : grounded && reach <= CanonTuning.TRIP_RANGE && titan.ready(Move.VINE_TRIP) ? Move.VINE_TRIP : null;
        } else if (canSnare) {
            // Open on a fresh target with a trip or an entangle.
            pick = grounded && moving && reach <= CanonTuning.TRIP_RANGE && titan.ready(Move.VINE_TRIP) ? Move.VINE_TRIP
                    : held == null && titan.ready(Move.VINE_ENTANGLE) ? Move.VINE_ENTANGLE : null;
        } else if (KopeshPowers.isSludged(target) && held == null && titan.ready(Move.VINE_ENTANGLE)) {
            pick = Move.VINE_ENTANGLE;   // sludged targets are easy to entangle
        } else if (receding && reach > 4.0 && titan.ready(Move.VINE_PULL)) {
            pick = Move.VINE_PULL;      // pull back a target moving away
        }
        // Range matrix fallback.
        if (pick == null) {
            pick = thornByRange(target, reach, grounded && moving, held == null);
        }
        if (pick == null) return;
        int cd = switch (pick) {
            case VINE_WHIP -> CanonTuning.WHIP_COOLDOWN;
            case VINE_SLICE -> CanonTuning.SLICE_COOLDOWN;
            case VINE_STAB -> CanonTuning.STAB_COOLDOWN;
            case VINE_ENTANGLE -> CanonTuning.ENTANGLE_COOLDOWN;
            case VINE_TRIP -> CanonTuning.TRIP_COOLDOWN;
            default -> CanonTuning.PULL_COOLDOWN;   // pull
        };
        // The engaged-id set is capped by clearing it once it passes 64 entries. Previously
        // engaged targets can then be snared again.
        if (thornEngaged.size() > 64) thornEngaged.clear();
        if (start(pick, target, cd)) thornEngaged.add(target.getId());
    }

    /** Weighted random pick among ready vine moves for the current reach: close range stabs
     *  and slices; mid range whips; far range whips, entangles, pulls or trips. */
    @Nullable
    private Move thornByRange(LivingEntity target, double reach, boolean groundedMoving, boolean canSnare) {
        List<Move> pool = new ArrayList<>();
        BiConsumer<Move, Integer> add = (m, weight) -> {
            if (titan.ready(m)) for (int i = 0; i < weight; i++) pool.add(m);
        };
        if (reach <= 2.5) {
            add.accept(Move.VINE_STAB, 3); add.accept(Move.VINE_SLICE, 2);
        } else if (reach <= 6.0) {
            add.accept(Move.VINE_WHIP, 3);
            // This check always holds inside this branch, so SLICE is always added at mid range.
            if (reach <= CanonTuning.SLICE_RANGE) add.accept(Move.VINE_SLICE, 2);
            if (canSnare) add.accept(Move.VINE_ENTANGLE, 1);
        } else {
            add.accept(Move.VINE_WHIP, 3);
            if (canSnare) add.accept(Move.VINE_ENTANGLE, 2);
            add.accept(Move.VINE_PULL, 1);
            if (groundedMoving && reach <= CanonTuning.TRIP_RANGE) add.accept(Move.VINE_TRIP, 2);
        }
        // Each move appears as many times as its weight, so a uniform index draws weighted. For
        // example, at far range with all moves ready the draw is WHIP 3/8, ENTANGLE 2/8, PULL 1/8,
        // TRIP 2/8.
        return pool.isEmpty() ? null : pool.get(titan.getRandom().nextInt(pool.size()));
    }

    // ===== Psikofen — psychic grips =====

    /** A recent, nearby attacker of the combat owner, else null. */
    @Nullable
    private LivingEntity psiOwnerAttacker() {
        LivingEntity owner = titan.getCombatOwner();
        if (owner == null || !owner.isAlive()) return null;
        LivingEntity att = owner.getLastHurtByMob();
        // Only hits on the owner within the last 100 ticks (5 seconds) count.
        if (att == null || owner.tickCount - owner.getLastHurtByMobTimestamp() > 100
                || att == titan || !validTarget(att) || !titan.isAreaEnemy(att)) return null;
        if (titan.distanceTo(att) > 18.0) return null;
        return att;
    }

    /** Start a psychic move with its cooldown scaled by {@link PsikofenPowers#cooldownScale}. */
    private boolean psiStart(Move move, LivingEntity target, int cooldown) {
        // For example, a 140-tick laser with a scale of 0.5 gets a 70-tick cooldown, rounded to
        // the nearest tick.
        return start(move, target, (int) Math.round(cooldown * PsikofenPowers.cooldownScale(titan)));
    }

    /** Whether a foe is worth snaring: titans, players, and anything engaged with the owner. */
    private boolean psiWorthHolding(LivingEntity e) {
        LivingEntity owner = titan.getCombatOwner();
        return e instanceof TitanEntity || e instanceof Player
                || owner != null && (e.getLastHurtMob() == owner
                        || (e instanceof Mob m && m.getTarget() == owner));
    }

    /** Stamina-aware psychic combat: snare foes with either hand, drag held victims, pierce
     *  and swing with free hands, and fall back to the laser at range or when low. */
    private void psikofen(LivingEntity target) {
        final int left = 0;
        final int right = 1;
        double stamina = PsikofenPowers.state(titan).stamina();
        boolean low = stamina < 30;
        boolean exposed = PsikofenPowers.exposed(titan);
        double edge = edge(target);
        boolean los = titan.hasLineOfSight(target);
        int heldSide = PsikofenPowers.holdingSide(titan, target);   // negative when not holding the target
        boolean holding = heldSide >= 0;
        LivingEntity owner = titan.getCombatOwner();
        boolean ownerClose = owner != null && (target.getLastHurtMob() == owner
                || target instanceof Mob m && m.getTarget() == owner)
                && target.distanceTo(owner) < 8.0;
        // Low on stamina: let go of other grips (of all grips when critical).
        if (low) PsikofenPowers.releaseExcept(titan, stamina < 15 ? null : target);
        boolean shooty = special(Move.PSI_LASER);
        double gripMax = low && shooty ? 13.0 : 8.5;                 // engagement distance
        double keepDist = low ? 6.0 : 3.5;                           // back-off radius
        if (holding && edge <= 9.0) {
            titan.getNavigation().stop();
        } else if (edge > gripMax || !los) {
            walkTo(target, low ? 0.9 : 1.05);
        } else if (edge < keepDist && !holding) {
            // Back off away from the target.
            Vec3 away = titan.position().subtract(target.position()).multiply(1, 0, 1);
            if (away.lengthSqr() > 1.0E-4) {
                Vec3 goal = titan.position().add(away.normalize().scale(4.0));
                titan.getMoveControl().setWantedPosition(goal.x, titan.getY(), goal.z, 1.0);
            }
        } else {
            titan.getNavigation().stop();
        }
        face(target, exposed ? 6f : low ? 9f : 15f);
        // Movement and turning run every tick, but move choice runs only every 4th tick.
        if (--psiDecide > 0) return;
        psiDecide = 4;                                   // re-plan every 4 ticks
        if (!facing(target, 0.75) || !los) return;

        boolean lClear = PsikofenPowers.free(titan, left);
        boolean rClear = PsikofenPowers.free(titan, right);

        // Laser when low, exposed, far, or with both hands busy.
        boolean laserWant = special(Move.PSI_LASER) && edge <= CanonTuning.PSI_LASER_RANGE;
        // Below 2 blocks the laser is skipped, so the free hands handle close range.
        if (laserWant && (low || exposed || edge > 9.0 || (!lClear && !rClear)) && edge >= 2) {
            psiStart(Move.PSI_LASER, target, CanonTuning.PSI_LASER_COOLDOWN); return;
        }
        // Disarm shield users.
        if (!low && rClear && edge <= CanonTuning.PSI_DISARM_RANGE && PsikofenPowers.shieldUser(target)
                && titan.ready(Move.PSI_DISARM) && stamina >= CanonTuning.PSI_COST_DISARM) { psiStart(Move.PSI_DISARM, target, CanonTuning.PSI_DISARM_COOLDOWN); return; }
        if (holding) {
            Move drag = heldSide == left ? Move.PSI_DRAG_L : Move.PSI_DRAG_R;
            // Drag the held victim when it threatens the owner or is far enough away.
            if ((ownerClose || edge > 6) && titan.ready(drag) && stamina >= 18) {
                psiStart(drag, target, CanonTuning.PSI_DRAG_COOLDOWN); return;
            }
            // The free hand keeps attacking.
            if (rClear && edge <= CanonTuning.PSI_PIERCE_RANGE && titan.ready(Move.PSI_PIERCE) && stamina >= CanonTuning.PSI_COST_PIERCE) {
                psiStart(Move.PSI_PIERCE, target, CanonTuning.PSI_PIERCE_COOLDOWN); return;
            }
            if (lClear && edge <= CanonTuning.PSI_SWING_RANGE && titan.ready(Move.PSI_SWING) && stamina >= CanonTuning.PSI_COST_SWING) {
                psiStart(Move.PSI_SWING, target, CanonTuning.PSI_SWING_COOLDOWN); return;
            }
            // Plenty of stamina: snare another foe worth holding.
            if (stamina >= 60 && (lClear || rClear)) {
                for (LivingEntity other : titan.enemiesWithin(CanonTuning.PSI_SNARE_RANGE)) {
                    if (other == target || PsikofenPowers.isHeld(other)
                            || !psiWorthHolding(other) || !titan.hasLineOfSight(other)
                            || !PsikofenPowers.snareable(other)) continue;
                    Move resnare = lClear ? Move.PSI_SNARE_L : Move.PSI_SNARE_R;
                    if (titan.ready(resnare)) {
                        psiStart(resnare, other, CanonTuning.PSI_SNARE_COOLDOWN); return;
                    }
                }
            }
            if (laserWant) psiStart(Move.PSI_LASER, target, CanonTuning.PSI_LASER_COOLDOWN);
            return;
        }
        // Snare a free target with a free hand.
        boolean canTractor = !low && edge >= 2 && edge <= CanonTuning.PSI_SNARE_RANGE && (lClear || rClear)
                && PsikofenPowers.snareable(target) && stamina >= 20;
        if (canTractor) {
            Move snare = lClear ? Move.PSI_SNARE_L : Move.PSI_SNARE_R;
            if (titan.ready(snare)) { psiStart(snare, target, CanonTuning.PSI_SNARE_COOLDOWN); return; }
        }
        // Melee with free hands; piercing needs a larger reserve unless already low.
        if (rClear && edge <= CanonTuning.PSI_PIERCE_RANGE && titan.ready(Move.PSI_PIERCE) && stamina >= CanonTuning.PSI_COST_PIERCE + (low ? 0 : 5)) {
            psiStart(Move.PSI_PIERCE, target, CanonTuning.PSI_PIERCE_COOLDOWN); return;
        }
        if (lClear && edge <= CanonTuning.PSI_SWING_RANGE && titan.ready(Move.PSI_SWING) && stamina >= CanonTuning.PSI_COST_SWING) {
            psiStart(Move.PSI_SWING, target, CanonTuning.PSI_SWING_COOLDOWN); return;
        }
        if (laserWant && edge >= 5) {
            psiStart(Move.PSI_LASER, target, CanonTuning.PSI_LASER_COOLDOWN); return;
        }
    }

    // ===== Sentry Triclops — guardian =====

    private void sentry(LivingEntity target) {
        CanonTitanEntity me = titan;
        // Drop a target that has left the protected area.
        Vec3 post = SentryPowers.protectPoint(me);
        if (post != null && target.position().distanceTo(post) > SentryPowers.leash(me)) {
            me.setTarget(null); me.getNavigation().stop(); return;
        }
        // Once a second, switch from a lesser target to a nearby titan, player or seeker.
        if (me.tickCount % 20 == 0 && !(target instanceof TitanEntity) && !(target instanceof Player)
                && !(target instanceof SeekerNpcEntity)) {
            for (LivingEntity e : me.enemiesWithin(12.0)) {
                if ((e instanceof TitanEntity || e instanceof Player || e instanceof SeekerNpcEntity) && validTarget(e)) {
                    me.setTarget(e); return;
                }
            }
        }
        double edge = edge(target);
        boolean los = me.hasLineOfSight(target);
        boolean low = target.getBoundingBox().maxY < me.getY() + 3.4;   // short target: use the low variants
        LivingEntity owner = me.getCombatOwner();
        boolean ownerContest = owner != null && owner.isAlive() && target.distanceTo(owner) < 8
                && (target instanceof Mob m && m.getTarget() == owner
                    || target.getLastHurtMob() == owner);
        boolean counterOpen = SentryPowers.counterOpen(me, target)
                && me.ready(low ? Move.TRI_COUNTER_LOW : Move.TRI_COUNTER);
        boolean grabOpen = !counterOpen && (me.isGuardian() || ownerContest)
                && me.ready(Move.TRI_GRAB) && ThornmentVines.sizeClass(target) < 3;
        // The approach distance depends on the planned attack: 1.8–2.0 for a counter, 1.8 for a
        // grab, otherwise 2.2 for short targets and 2.4 for tall ones. Chasing stops 0.2 inside
        // it.
        double lane = counterOpen ? (low ? CanonTuning.TRI_COUNTER_LOW_REACH : CanonTuning.TRI_COUNTER_REACH) : grabOpen ? 1.8 : low ? CanonTuning.TRI_PUNCH_LOW_REACH : CanonTuning.TRI_PUNCH_REACH;
        // Chase until the target is within reach of the chosen attack.
        if (edge > lane - 0.2 || !los) {
            // Get between the target and the owner when it threatens the owner.
            if (ownerContest && target.distanceTo(owner) > 2.5) {
                Vec3 rel = owner.position().subtract(target.position()).multiply(1, 0, 1);
                // The stand point is on the target's owner-facing side, at touching distance plus
                // 0.8 blocks.
                Vec3 hold = target.position().add(rel.normalize()
                        .scale(target.getBbWidth() * 0.5 + me.getBbWidth() * 0.5 + 0.8));
                if (pathTicks == 0) { me.getNavigation().moveTo(hold.x, hold.y, hold.z, 1.1); pathTicks = 8; }
            } else walkTo(target, 1.05);
            if (edge < 6) me.getLookControl().setLookAt(target, 30f, 30f);
            return;
        }
        me.getNavigation().stop();
        face(target, 14f);
        if (--triDecide > 0) return;   // decide every few ticks
        triDecide = 3;
        if (!facing(target, 0.7)) return;   // never punch behind
        // Counter; starting one variant also puts the other on cooldown.
        if (SentryPowers.counterOpen(me, target) && edge <= (low ? CanonTuning.TRI_COUNTER_LOW_REACH : CanonTuning.TRI_COUNTER_REACH)
                && start(low ? Move.TRI_COUNTER_LOW : Move.TRI_COUNTER, target, CanonTuning.TRI_COUNTER_COOLDOWN)) {
            // Both counter variants share one use, so starting one puts the other on the same
            // 100-tick cooldown.
            me.cooldown(low ? Move.TRI_COUNTER : Move.TRI_COUNTER_LOW, CanonTuning.TRI_COUNTER_COOLDOWN);
            SentryPowers.useCounter(me);
            return;
        }
        int crowd = 0;
        // The crowd count includes the current target, so two enemies within 2.6 blocks trigger
        // the backhand.
        for (LivingEntity e : me.enemiesWithin(CanonTuning.TRI_BACKHAND_REACH)) crowd++;
        if (crowd >= 2 && start(Move.TRI_BACKHAND, target, CanonTuning.TRI_BACKHAND_COOLDOWN)) return;   // backhand when crowded
        if (edge <= TRI_SEIZE && SentryPowers.canGrab(me, target)
                && (me.isGuardian() || ownerContest || me.getRandom().nextFloat() < 0.25f)
                && start(Move.TRI_GRAB, target, CanonTuning.TRI_GRAB_COOLDOWN)) return;
        if (SentryPowers.punchReady(me)) {
            if (start(low ? Move.TRI_PUNCH_LOW : Move.TRI_PUNCH, target, 0)) {
                SentryPowers.punchRecovery(me, CanonTuning.TRI_PUNCH_RECOVERY);
            }
        }
    }

    // ===== Sekhmet — stalker =====

    /** Flanking waypoint beside (or, for small {@code sideBias}, behind) the target, cached for
     *  a few ticks while the target stays put. */
    private Vec3 sekFlank(LivingEntity target, double sideBias) {
        // The cached waypoint is reused for up to 8 ticks while the target has moved at most 1.5
        // blocks (2.25 is 1.5 squared).
        if (sekGoal != null && sekGoalFor == target && --sekGoalTicks > 0 && sekGoalTargetPos != null
                && !(sekGoalTargetPos.distanceToSqr(target.position()) > 2.25)) return sekGoal;
        Vec3 look = SekhmetPowers.facing(target);
        Vec3 side = new Vec3(-look.z, 0, look.x);
        double dot = titan.position().subtract(target.position()).dot(side);
        // The side is only changed when clearly off the target's axis (more than 0.4), so the
        // titan does not flip-flop when directly behind.
        if (Math.abs(dot) > 0.4) sekSide = dot > 0 ? 1 : -1;   // stay on the side we are already on
        double half = target.getBbWidth() * 0.5 + titan.getBbWidth() * 0.5;
        Vec3 goal = sideBias > 0.2
                ? target.position().add(side.scale(sekSide * (half + 2.4))).add(look.scale(-0.6))
                : target.position().add(look.scale(-(half + 1.3))).add(side.scale(sekSide * 0.5));
        sekGoal = goal;
        sekGoalFor = target;
        sekGoalTargetPos = target.position();
        sekGoalTicks = 8;
        return goal;
    }

    /** Walk straight to a nearby open point, else path there. */
    private void sekGo(Vec3 goal, double speed) {
        Vec3 to = goal.subtract(titan.position()).multiply(1, 0, 1);
        if (to.length() < 0.4) { titan.getNavigation().stop(); return; }
        if (to.length() < 8.0 && SekhmetPowers.openTo(titan, to, Math.min(to.length(), 3.0))) {
            titan.getNavigation().stop();
            titan.getMoveControl().setWantedPosition(goal.x, titan.getY(), goal.z, speed);
        } else if (pathTicks == 0) {
            titan.getNavigation().moveTo(goal.x, goal.y, goal.z, speed);
            pathTicks = 8;
        }
    }

    /** Circle the target; flip direction when blocked and walk in after repeated failures. */
    private void sekCircle(LivingEntity target, double radius, double speed) {
        Vec3 away = titan.position().subtract(target.position()).multiply(1, 0, 1);
        if (away.lengthSqr() < 1.0E-4) away = titan.forward().scale(-1.0);
        // The goal sits 0.6 radians (about 34 degrees) around the target from the titan's current
        // bearing, in the direction of sekSide.
        double angle = Math.atan2(away.z, away.x) + sekSide * 0.6;
        double r = radius + target.getBbWidth() * 0.5 + titan.getBbWidth() * 0.5;
        Vec3 goal = target.position().add(Math.cos(angle) * r, 0, Math.sin(angle) * r);
        if (!SekhmetPowers.openTo(titan, goal.subtract(titan.position()), 1.5)) {
            sekSide = -sekSide;
            // A blocked circle flips direction. Two failures in a row fall back to walking
            // straight at the target.
            if (++sekCircleFails >= 2) {
                sekCircleFails = 0;
                walkTo(target, speed);
            }
            return;
        }
        sekCircleFails = 0;
        sekGo(goal, speed);
    }

    private boolean sekStart(Move move, LivingEntity target) {
        int cooldown = switch (move) {
            case SEK_BACKSTAB -> CanonTuning.SEK_BACKSTAB_MOVE_COOLDOWN;
            case SEK_DUAL -> CanonTuning.SEK_DUAL_COOLDOWN;
            case SEK_CROSS -> CanonTuning.SEK_CROSS_COOLDOWN;
            case SEK_CLAW -> CanonTuning.SEK_CLAW_COOLDOWN;
            case SEK_BITE -> CanonTuning.SEK_BITE_COOLDOWN;
            default -> 0;
        };
        if (!titan.ready(move)) return false;
        start(move, target, cooldown);
        // Slashes get a 24-tick recovery; every other Sekhmet strike gets 16.
        int recovery = move != Move.SEK_SLASH_L && move != Move.SEK_SLASH_R ? 16 : CanonTuning.SEK_SLASH_RECOVERY;
        SekhmetPowers.meleeRecovery(titan, recovery);
        sekLastStarted = move;
        return true;
    }

    private boolean sekLeap(LivingEntity target) {
        if (!titan.ready(Move.SEK_LEAP) || !SekhmetPowers.spring(titan, 0)) return false;
        titan.startMove(Move.SEK_LEAP, target);
        titan.cooldown(Move.SEK_LEAP, CanonTuning.SEK_LEAP_COOLDOWN);
        sekRepoTicks = 25 + titan.getRandom().nextInt(20);
        if (titan.getRandom().nextBoolean()) sekSide = -sekSide;
        sekGoal = null;
        return true;
    }

    private void sekhmet(LivingEntity target) {
        SekhmetPowers.stalk(titan, false);
        if (sekVigGap > 0) sekVigGap--;
        double edge = edge(target);
        boolean los = titan.hasLineOfSight(target);
        face(target, 30f);
        if (edge <= CanonTuning.SEK_SLASH_REACH && los) {
            titan.getNavigation().stop();
            // A 15-tick gap separates strikes, with a 1-in-4 chance of DUAL when it is ready.
            if (sekVigGap <= 0 && facing(target, 0.5)
                    && sekStart(titan.getRandom().nextInt(4) == 0 && titan.ready(Move.SEK_DUAL)
                            ? Move.SEK_DUAL : SekhmetPowers.nextSlash(titan), target)) {
                sekVigGap = 15;
            }
            return;
        }
        walkTo(target, 1.45);
    }

    // ===== Breaker — brawler =====

    private void breaker(LivingEntity target) {
        if (titan.ready(Move.GRAPPLE) && titan.canGrapple(target)) {
            face(target, 30f);
            if (facing(target, 0.6)) { start(Move.GRAPPLE, target, 0); return; }
        }
        if (edge(target) > CanonTuning.BREAKER_REACH || !verticallyClose(target, 1.0)) { walkTo(target, 1.2); return; }
        titan.getNavigation().stop();
        face(target, 20f);
        if (facing(target, 0.5)) start(Move.SWIPE, target, 34);
    }

    // ===== Conquistador — armored guardian =====

    private void conquistador(LivingEntity target) {
        // Clearing planted means that after a fight, the titan plants again on return to its
        // anchor.
        planted = false;
        if (PiedPipe.guardSuppressed(titan) || PiedPipe.forbidsAttack(titan, target)) {
            titan.getNavigation().stop();
            return;
        }
        if (edge(target) > CanonTuning.CONQ_REACH || !verticallyClose(target, 1.0)) {
            // A guarding Conquistador drops the chase once it has itself left the guard area.
            if (titan.guarding() && !titan.withinGuardArea(titan.position())) { titan.setTarget(null); return; }
            walkTo(target, 1.1);
            return;
        }
        titan.getNavigation().stop();
        face(target, 15f);
        if (!facing(target, 0.6)) return;   // finish the turn before striking
        if (titan.ready(Move.HEAVY_SWORD)) start(Move.HEAVY_SWORD, target, CanonTuning.HEAVY_COOLDOWN);
        else start(Move.THRUST, target, 34);
    }

    // ===== Overlos — spirit guard =====

    /** Rift the target (or another riftable enemy within 20 blocks), raise the shield after
     *  being hurt, shield-bash or spear up close, else hover just outside spear range. */
    private void overlos(LivingEntity target) {
        if (special(Move.RIFT)) {
            LivingEntity fling = titan.riftable(target) ? target : null;
            // The current target is rifted first; otherwise the first riftable enemy in 20 blocks
            // is taken.
            if (fling == null) for (LivingEntity e : titan.enemiesWithin(CanonTuning.RIFT_RANGE)) {
                if (titan.riftable(e)) { fling = e; break; }
            }
            if (fling != null) {
                face(fling, 20f);
                titan.startMove(Move.RIFT, fling);
                titan.cooldown(Move.RIFT, 88);
                return;
            }
        }
        // Raise the shield right after being hurt.
        if (titan.shieldReady() && !titan.shieldRaised()
                && titan.tickCount - titan.getLastHurtByMobTimestamp() < 10) {
            titan.raiseShield();
        }
        face(target, 10f);
        if (edge(target) <= CanonTuning.BASH_REACH && verticallyClose(target, 2.0) && titan.ready(Move.SHIELD_BASH) && facing(target, 0.5)) {
            start(Move.SHIELD_BASH, target, CanonTuning.BASH_COOLDOWN);
            return;
        }
        if (edge(target) <= CanonTuning.SPEAR_REACH && verticallyClose(target, 3.0)) {
            // In controlled flight, accelerating toward the titan's own position acts as a brake.
            if (titan.flightControlled()) titan.accelerateFlightToward(titan.getX(), titan.getY(), titan.getZ(), 0.3, TitanFlightController.Intent.COMBAT);
            else titan.setDeltaMovement(titan.getDeltaMovement().scale(0.5));
            if (facing(target, 0.75)) start(Move.SPEAR, target, CanonTuning.SPEAR_COOLDOWN);
            return;
        }
        // Hover just outside spear range, on the titan's side of the target.
        Vec3 toT = target.position().subtract(titan.position()).multiply(1, 0, 1);
        Vec3 out = toT.lengthSqr() < 1.0E-4 ? Vec3.ZERO : toT.normalize();
        // The hover distance is half the combined widths plus 3.6.
        double hoverRange = (titan.getBbWidth() + target.getBbWidth()) * 0.5 + 3.5999999999999996;
        Vec3 hover = target.position().subtract(out.scale(hoverRange));
        fly(new Vec3(hover.x, titan.combatFlightY(target, CanonTuning.OVERLOS_HOVER), hover.z), 0.225);
    }

    // ===== Kopesh — sludge & claws =====

    /** Keep a vine-held target; otherwise prefer the nearest enemy held by this titan's or an
     *  allied vine, else keep the current target. */
    @Nullable
    private LivingEntity kopPick(@Nullable LivingEntity current) {
        if (current != null && ThornmentVines.isHeld(current)) return current;
        LivingEntity holding = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : titan.enemiesWithin(16)) {
            CanonTitanEntity holder = ThornmentVines.holder(e);
            // Vine holders count when this titan, an ally, or a titan with the same combat owner
            // holds the target.
            if (holder == null || !validTarget(e) || !(holder == titan || TitanControl.allied(titan, holder)
                    || holder.getCombatOwner() != null && holder.getCombatOwner() == titan.getCombatOwner())) continue;
            double d = titan.distanceToSqr(e);
            if (d < bestD) { bestD = d; holding = e; }
        }
        return holding != null ? holding : current;
    }

    /** Flight ground height under an entity. */
    private double groundUnder(Entity target) {
        return titan.flightGroundBelow(target.getX(), target.getY() + 0.5, target.getZ());
    }

    /** Converts an absolute ground speed into a navigator speed modifier for this titan's
     *  base movement speed. */
    private double kopGround(double base) {
        // Navigator speeds multiply the base speed, so dividing gives the wanted absolute speed.
        // For example, 0.36 over a base of 0.3 gives 1.2. The 0.05 floor keeps a zero base from
        // producing an infinite speed.
        return base / Math.max(0.05, titan.getAttributeBaseValue(Attributes.MOVEMENT_SPEED));
    }

    /** Kopesh combat: take off to chase distant or fleeing targets, fight from the air while
     *  flying, and on the ground use locusts, sludge and melee with short repositions. */
    private void kopesh(LivingEntity target) {
        boolean brain = ++kopDecide % 6 == 0;   // periodic tactical re-plan
        if (kopLandCooldown > 0) kopLandCooldown--;
        double hDist = titan.position().subtract(target.position()).horizontalDistance();
        double dist = titan.distanceTo(target);
        double edge = edge(target);
        boolean los = titan.hasLineOfSight(target);
        // Target motion: moving at all, and moving away from the titan.
        Vec3 tPos = target.position();
        Vec3 vel = kopLastPos != null && kopLastTarget == target ? tPos.subtract(kopLastPos).multiply(1, 0, 1) : Vec3.ZERO;
        kopLastPos = tPos; kopLastTarget = target;
        Vec3 toTarget = tPos.subtract(titan.position()).multiply(1, 0, 1);
        Vec3 toward = toTarget.lengthSqr() < 1.0E-4 ? titan.forward() : toTarget.normalize();
        // 0.0121 is 0.11 squared. Fleeing additionally needs the motion to point more than about
        // 66 degrees toward the away direction (dot above 0.4).
        boolean moving = vel.lengthSqr() > 0.0121;
        boolean fleeing = moving && vel.normalize().dot(toward) > 0.4;
        boolean held = ThornmentVines.isHeld(target);
        boolean heldOrCalm = held || KopeshPowers.isSludged(target) && !moving;   // held, or sludged and still
        int pack = 0;
        for (LivingEntity e : titan.enemiesWithin(20)) if (e != target && e.distanceTo(target) <= 3.5) pack++;
        boolean flightControlled = titan.flightControlled();
        // Target is in the air well above its ground.
        boolean falling = !target.onGround() && !target.isInWater()
                && target.getY() - titan.groundBelow(target.getX(), target.getY(), target.getZ()) > 2.5;
        // Resting on the ground: take off to chase an airborne, distant, fleeing or unseen target.
        if (!flightControlled && titan.isRestingOnGround() && kopLandCooldown <= 0 && kopRepoTicks <= 0
                && (falling || hDist > 12 || (fleeing && hDist > 8) || (!los && hDist > 6))) {
            // Taking off sets a 40-tick landing cooldown, so the titan cannot land again
            // immediately.
            titan.takeOffFromRest(); kopLandCooldown = 40; return;
        }
        if (flightControlled) { kopeshAir(target, hDist, dist, los, fleeing, heldOrCalm, held, pack, falling, brain); return; }
        // Grounded reposition after a melee attack: back off sideways to a fixed waypoint.
        if (kopRepoTicks > 0) {
            kopRepoTicks--;
            // The waypoint is chosen once per reposition: 3 blocks back and 2.5 blocks to a random
            // side. It is cleared when the timer reaches zero.
            if (kopRepo == null) {
                Vec3 right = new Vec3(-toward.z, 0, toward.x).scale(titan.getRandom().nextBoolean() ? 2.5 : -2.5);
                Vec3 goal = titan.position().subtract(toward.scale(3.0)).add(right);
                kopRepo = new Vec3(goal.x, titan.getY(), goal.z);
                titan.getNavigation().moveTo(kopRepo.x, kopRepo.y, kopRepo.z, kopGround(CanonTuning.KOP_GROUND_SPEED));
            }
            face(target, 15f);
            if (kopRepoTicks == 0) kopRepo = null;
            return;
        }
        if (los && dist <= CanonTuning.LOCUST_RANGE && special(Move.KOP_LOCUSTS) && hDist >= 3
                && (hDist >= 10 || heldOrCalm || pack >= 1 || (brain && titan.getRandom().nextInt(4) == 0))) {
            hold(true);
            face(target, 25f);
            if (facing(target, 0.7)) start(Move.KOP_LOCUSTS, target, CanonTuning.LOCUST_COOLDOWN);
            return;
        }
        if (los && dist <= CanonTuning.SLUDGE_RANGE && hDist >= 4 && !held && special(Move.KOP_SLUDGE)
                && (fleeing || (moving && hDist >= 5) || (brain && hDist >= 6 && titan.getRandom().nextInt(3) == 0))) {
            hold(true);
            face(target, 25f);
            if (facing(target, 0.85)) start(Move.KOP_SLUDGE, target, CanonTuning.SLUDGE_COOLDOWN);
            return;
        }
        // Melee reach is longer when the blade is due next.
        boolean bladeNext = kopBladeNext && titan.ready(Move.KOP_KHOPESH) && bladeBand(target) && bladeRoom(target, edge);
        // Reach is 2.2 when the blade is due and fits, otherwise 1.3 for the claws.
        double clawReach = bladeNext ? CanonTuning.KOP_KHOPESH_REACH : CanonTuning.KOP_CLAW_REACH;
        if (edge > clawReach || !clawBand(target)) {
            walkTo(target, kopGround(edge > 4 ? 0.46799999999999997 : CanonTuning.KOP_GROUND_SPEED));   // faster when far
            face(target, 12f);
            return;
        }
        kopMelee(target, edge, heldOrCalm, true);
    }

    /** Airborne Kopesh: land to melee when close, use locusts, sludge and dives, otherwise
     *  circle and strafe around the target. */
    private void kopeshAir(LivingEntity target, double hDist, double dist, boolean los, boolean fleeing,
                           boolean heldOrCalm, boolean held, int pack, boolean falling, boolean brain) {
        if (!falling && hDist <= 6 && kopLandCooldown <= 0 && KopeshPowers.meleeReady(titan)) {
            titan.landToRest();
            // Landing sets a 60-tick cooldown, which also blocks an immediate take-off.
            kopLandCooldown = 60;
            return;
        }
        if (los && dist <= CanonTuning.LOCUST_RANGE && special(Move.KOP_LOCUSTS) && hDist >= 3
                && (hDist >= 10 || heldOrCalm || pack >= 1 || (brain && titan.getRandom().nextInt(4) == 0))) {
            hold(false); face(target, 25f);
            if (facing(target, 0.7)) start(Move.KOP_LOCUSTS, target, CanonTuning.LOCUST_COOLDOWN);
            return;
        }
        if (los && dist <= CanonTuning.SLUDGE_RANGE && hDist >= 4 && !held && special(Move.KOP_SLUDGE)
                && (fleeing || (brain && hDist >= 6 && titan.getRandom().nextInt(3) == 0))) {
            hold(false); face(target, 25f);
            if (facing(target, 0.85)) start(Move.KOP_SLUDGE, target, CanonTuning.SLUDGE_COOLDOWN);
            return;
        }
        if (los && hDist >= 3 && hDist <= 14 && titan.getY() > target.getY() + 1 && special(Move.KOP_DIVE)) {
            face(target, 25f);
            if (facing(target, 0.8)) { start(Move.KOP_DIVE, target, CanonTuning.KOP_DIVE_COOLDOWN); return; }
        }
        // Circle and strafe.
        if (--strafeTicks <= 0) {
            strafeTicks = 40 + titan.getRandom().nextInt(40);
            if (titan.getRandom().nextInt(3) == 0) strafe = -strafe;
        }
        Vec3 toT = titan.position().subtract(target.position()).multiply(1, 0, 1);
        Vec3 out = toT.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : toT.normalize();
        Vec3 lateral = new Vec3(-out.z, 0, out.x).scale(strafe * 2.5);
        double band = Mth.clamp(hDist, 5, 9);
        Vec3 goal = target.position().add(out.scale(band)).add(lateral);
        double tY = titan.combatFlightY(target, CanonTuning.KOP_HOVER);
        titan.accelerateFlightToward(goal.x, tY, goal.z, CanonTuning.KOP_SPEED, TitanFlightController.Intent.COMBAT);
        face(target, 12f);
    }

    private void hold(boolean grounded) {
        titan.getNavigation().stop();
        if (!grounded && titan.flightControlled()) titan.accelerateFlightToward(titan.getX(), titan.getY(), titan.getZ(), 0.3, TitanFlightController.Intent.COMBAT);
    }

    private void kopMelee(LivingEntity target, double edge, boolean held, boolean grounded) {
        if (grounded) titan.getNavigation().stop();
        face(target, 25f);
        if (!facing(target, 0.8)) return;
        if (!KopeshPowers.meleeReady(titan)) return;
        int roll = titan.getRandom().nextInt(10);
        boolean privilege = held || target instanceof TitanEntity;   // held/sludged targets and titans
        // Khopesh blade when scheduled (or on a privileged target) and the target fits the swing.
        if (grounded && (kopBladeNext || privilege) && titan.ready(Move.KOP_KHOPESH)
                && edge <= CanonTuning.KOP_KHOPESH_REACH && bladeBand(target) && bladeRoom(target, edge) && facing(target, 0.9)) {
            start(Move.KOP_KHOPESH, target, CanonTuning.KOP_KHOPESH_COOLDOWN);
            KopeshPowers.meleeRecovery(titan, CanonTuning.KOP_HEAVY_RECOVERY);
            // After a blade swing there is a 40% chance the blade is due next.
            kopBladeNext = titan.getRandom().nextInt(10) < 4;   // ~40% chance the blade is next
            if (titan.getRandom().nextInt(10) < 6) kopRepoTicks = 20;   // reposition ~60% of the time
            return;
        }
        // Claws need the tighter 1.3 reach. If the blade reach let the titan stop farther out,
        // nothing happens this tick.
        if (edge > CanonTuning.KOP_CLAW_REACH || !clawBand(target)) return;
        kopBladeNext = titan.getRandom().nextInt(10) < 4;
        // Double strike on privileged targets, otherwise half the time.
        if (titan.ready(Move.KOP_DOUBLE) && (privilege || roll < 5)) {
            start(Move.KOP_DOUBLE, target, CanonTuning.KOP_DOUBLE_COOLDOWN);
            KopeshPowers.meleeRecovery(titan, CanonTuning.KOP_HEAVY_RECOVERY);
            if (titan.getRandom().nextInt(10) < 5) kopRepoTicks = 18;   // ~50% reposition
        } else {
            start(Move.KOP_CLAW, target, 0);
            KopeshPowers.meleeRecovery(titan, CanonTuning.KOP_MELEE_RECOVERY);
            if (titan.getRandom().nextInt(10) < 2) kopRepoTicks = 14;   // ~20% reposition
        }
    }

    /** Whether the target's body overlaps the claws' height band. */
    private boolean clawBand(LivingEntity target) {
        double ty = titan.getY();
        return target.getBoundingBox().maxY >= ty + CanonTuning.KOP_CLAW_LOW
                && target.getBoundingBox().minY <= ty + CanonTuning.KOP_CLAW_HIGH;
    }

    /** Whether the target's body overlaps the khopesh's height band. */
    private boolean bladeBand(LivingEntity target) {
        double ty = titan.getY();
        return target.getBoundingBox().maxY >= ty + CanonTuning.KOP_BLADE_LOW
                && target.getBoundingBox().minY <= ty + CanonTuning.KOP_BLADE_HIGH;
    }

    /** Whether there is room for the khopesh swing: enough gap, or a wide target. */
    private boolean bladeRoom(LivingEntity target, double edge) {
        return edge >= 0.9 || target.getBbWidth() >= 2.0;
    }

    // ===== Dark Pharaoh — flying stand-off =====

    /** Hold altitude and a strafing stand-off from the target, shoot on line of sight, charge
     *  pinned or approaching targets, sweep at mid range, and retreat from crowds. */
    private void darkPharaoh(LivingEntity target) {
        boolean brain = ++dpDecide % 8 == 0;   // periodic tactical re-plan
        double hDist = titan.position().subtract(target.position()).horizontalDistance();
        boolean los = titan.hasLineOfSight(target);
        Vec3 tPos = target.position();
        Vec3 vel = dpLastPos != null && dpLastTarget == target ? tPos.subtract(dpLastPos).multiply(1, 0, 1) : Vec3.ZERO;
        dpLastPos = tPos; dpLastTarget = target;
        Vec3 toMe = titan.position().subtract(tPos).multiply(1, 0, 1);
        Vec3 fromTarget = toMe.lengthSqr() < 1.0E-4 ? titan.forward().reverse() : toMe.normalize();
        // Approaching means faster than 0.12 blocks per tick (0.0144 is 0.12 squared) and heading
        // within about 53 degrees of straight at the titan.
        boolean approaching = vel.lengthSqr() > 0.0144 && vel.normalize().dot(fromTarget) > 0.6;   // target closing in
        boolean pinned = DarkPharaohPowers.isStaggered(target) || ThornmentVines.isHeld(target) || KopeshPowers.isSludged(target);
        face(target, 8f);
        // Re-roll strafe side and altitude now and then.
        if (--dpStrafeTicks <= 0) {
            dpStrafeTicks = 60 + titan.getRandom().nextInt(60);
            if (titan.getRandom().nextInt(3) == 0) dpStrafe = -dpStrafe;
            dpAltitude = 2.0 + titan.getRandom().nextDouble() * 2.5;
        }
        double aY = target.getBbHeight() * 0.5 + dpAltitude;
        if (dpRetreatTicks > 0 && dpRetreat != null) { // retreating: keep flying, shoot if possible
            dpRetreatTicks--;
            fly(dpRetreat, 0.54);
            if (titan.ready(Move.DP_SHOT) && los && hDist < 6 && facing(target, 0.85)) start(Move.DP_SHOT, target, CanonTuning.SAND_SHOT_COOLDOWN);
            return;
        }
        // Crowded: retreat away from the crowd's centre.
        List<LivingEntity> crowd = titan.enemiesWithin(6.0);
        if (crowd.size() >= 3) {
            Vec3 sum = Vec3.ZERO;
            for (LivingEntity e : crowd) sum = sum.add(e.position());
            // Retreating goes 9 blocks away from the crowd's average position, and the escape
            // altitude is capped.
            Vec3 center = sum.scale(1.0 / crowd.size());
            Vec3 out = titan.position().subtract(center).multiply(1, 0, 1);
            out = out.lengthSqr() < 1.0E-4 ? fromTarget : out.normalize();
            Vec3 p = titan.position().add(out.scale(9.0));
            dpRetreat = new Vec3(p.x, titan.capFlightY(target, titan.getY() + 2.5), p.z);
            dpRetreatTicks = 30;
            return;
        }
        if (hDist < 5) { // too close: shoot if possible, otherwise back off to the side
            if (titan.ready(Move.DP_SHOT) && los && facing(target, 0.85)) { start(Move.DP_SHOT, target, CanonTuning.SAND_SHOT_COOLDOWN); return; }
            Vec3 side = new Vec3(-fromTarget.z, 0, fromTarget.x).scale(dpStrafe * 3.0);
            Vec3 retreat = target.position().add(fromTarget.scale(8.0)).add(side);
            dpRetreat = new Vec3(retreat.x, titan.combatFlightY(target, aY + 1.0), retreat.z);
            dpRetreatTicks = 25;
            return;
        }
        if (hDist >= 5 && hDist <= 10 && los && titan.flightControlled() && special(Move.DP_CHARGE)
                && (pinned || approaching || (brain && titan.getRandom().nextInt(4) == 0)) && DarkPharaohPowers.clearPath(titan, target) && facing(target, 0.9)) {
            start(Move.DP_CHARGE, target, CanonTuning.CHARGE_COOLDOWN);
            return;
        }
        if (los && hDist >= 8 && hDist <= 16 && special(Move.DP_SWEEP) && facing(target, 0.85)
                && (brain && titan.getRandom().nextInt(3) == 0 || (target instanceof TitanEntity || pinned) && brain)) {
            start(Move.DP_SWEEP, target, CanonTuning.SWEEP_COOLDOWN);
            return;
        }
        if (los && titan.distanceTo(target) <= CanonTuning.SAND_RANGE && titan.ready(Move.DP_SHOT) && facing(target, 0.85)) { start(Move.DP_SHOT, target, CanonTuning.SAND_SHOT_COOLDOWN); return; }
        // Hold an 8–12 block stand-off in sight, otherwise close in.
        double stand = los && !(hDist > 16) ? Mth.clamp(hDist, 8.0, 12.0) : Math.max(7.0, hDist - 6.0);
        Vec3 hover = target.position().add(fromTarget.scale(stand)).add(new Vec3(-fromTarget.z, 0, fromTarget.x).scale(dpStrafe * 2.0));
        double spd = hDist > 16 ? 0.5175 : 0.24750000000000003;
        fly(new Vec3(hover.x, titan.combatFlightY(target, aY), hover.z), spd);
    }

    // ===== Cavalier — attack runs =====

    private void cavalier(LivingEntity target) {
        double edge = titan.position().subtract(target.position()).horizontalDistance();
        // Climb after a dive.
        if (climbTicks > 0) { climbTicks--; fly(titan.position().add(0, 1.5, 0), 0.4); return; }
        // Turn toward the target before a dive or when close.
        if ((edge <= 14 && cavPhase == 0 && special(Move.DIVE))
                || (cavPhase == 0 && edge(target) <= 5.6)) {
            titan.turnToward(target, CanonTuning.CAVALIER_TURN);
        }
        // A dive needs a 5–14 block horizontal gap, sight, and facing. It sets only a short climb,
        // and clearing cavRun forces a fresh attack run once the dive ends.
        if (edge >= 5 && edge <= 14 && special(Move.DIVE) && titan.hasLineOfSight(target) && lookingAt(target)) {
            start(Move.DIVE, target, CanonTuning.DIVE_COOLDOWN);
            climbTicks = 10;
            cavRun = null;
            return;
        }
        // Attack run: close in, pass through to a run point past the target, swing aside, re-plan.
        if (cavTarget != target || cavRun == null) planRun(target);
        cavTicks++;
        Vec3 tc = target.position().add(0, target.getBbHeight() * 0.5, 0);
        double tY = titan.combatFlightY(target, 0.3);
        // Signed distance of the titan past the target along the planned run direction. It is
        // negative while approaching and positive once the titan has passed through, and it is 0
        // until a run has been planned.
        double coD = cavDir == null ? 0 : titan.position().subtract(target.position()).dot(cavDir);
        switch (cavPhase) {
            case 0 -> { // close in on the target
                if (edge(target) <= CanonTuning.CAVALIER_REACH && verticallyClose(target, 1.5) && lookingAt(target)) {
                    if (special(Move.CROSS_SLASH) && titan.getRandom().nextInt(3) == 0) start(Move.CROSS_SLASH, target, CanonTuning.CROSS_COOLDOWN);
                    else start(Move.DUAL_SLASH, target, 28);
                    cavPhase = 1; cavTicks = 0;
                } else if (coD > (titan.getBbWidth() + target.getBbWidth()) * 0.5 + 1 || cavTicks > 120) {
                    cavPhase = 1; cavTicks = 0; // passed / timed out → fly on to the run point
                } else titan.accelerateFlightToward(tc.x, tY, tc.z, 0.475, TitanFlightController.Intent.ATTACK_RUN);
            }
            case 1 -> { // fly to the run point
                titan.accelerateFlightToward(cavRun.x, cavRun.y, cavRun.z, 0.4275, TitanFlightController.Intent.ATTACK_RUN);
                // Phase 2 is entered on arrival within 2.5 blocks, on overshooting the target by
                // the titan's width plus 7, or after 50 ticks. That way a blocked run point cannot
                // hold the titan in phase 1.
                if (titan.position().distanceTo(cavRun) < 2.5 || coD > titan.getBbWidth() + 7 || cavTicks > 50) {
                    cavPhase = 2; cavTicks = 0;
                }
            }
            default -> { // swing aside, then re-plan
                // cavDir and cavRun are set by planRun, which runs before this switch whenever
                // cavRun is null. The default phase therefore never reads them unset.
                Vec3 side = new Vec3(-cavDir.z, 0, cavDir.x).scale(cavSide);
                Vec3 dest = cavRun.add(side.scale(6.0)).add(0, 1.5, 0);
                titan.accelerateFlightToward(dest.x, dest.y, dest.z, 0.38, TitanFlightController.Intent.ATTACK_RUN);
                // Re-planning resets cavPhase to 0 and picks a fresh side and direction from the
                // titan's current position. The next pass then approaches from wherever the
                // swing-out ended.
                if (titan.position().distanceTo(dest) < 3.0 || cavTicks > 40) planRun(target);
            }
        }
    }

    /**
     * Player-side check in the other overload: true when the target's mid-body lies within roughly
     * 53 degrees of the view vector (dot above 0.6), or when the eye is practically inside it.
     * This titan-side overload instead checks horizontal facing at dot 0.9 (about 26 degrees), and
     * counts anything within 0.3 blocks as faced.
     */
    private boolean lookingAt(LivingEntity target) {
        Vec3 to = target.position().subtract(titan.position()).multiply(1, 0, 1);
        if (to.length() < 0.3) return true;
        return titan.forward().dot(to.normalize()) >= CanonTuning.CAVALIER_LOOK_COS;
    }

    /** Plan a fresh attack run: a point past the target along the current approach
     *  direction, with a random side for the swing-out. */
    private void planRun(LivingEntity target) {
        Vec3 to = target.position().subtract(titan.position()).multiply(1, 0, 1);
        cavDir = to.lengthSqr() < 1.0E-4 ? titan.forward() : to.normalize();
        // The run point lies 6 blocks past the far edge of the target, lifted to half its height
        // plus 0.5. For example, widths 3 and 1 put it 8 blocks beyond the target's centre.
        double offset = (titan.getBbWidth() + target.getBbWidth()) * 0.5 + 6.0;
        cavRun = target.position().add(cavDir.scale(offset)).add(0, target.getBbHeight() * 0.5 + 0.5, 0);
        cavTarget = target;
        cavPhase = 0; cavTicks = 0;
        cavSide = titan.getRandom().nextBoolean() ? 1 : -1;
    }

    // ===== Gybolg — swordsman =====

    private void gybolg(LivingEntity target) {
        int foesNear = titan.enemiesWithin(CanonTuning.OUTNUMBERED_RADIUS).size();
        // Summoning needs at least two foes within 12 blocks (the target counts) or a titan
        // target.
        if (special(Move.SUMMON) && titan.calbolgs() < CanonTuning.CALBOLG_CAP
                && (foesNear >= 2 || target instanceof TitanEntity)) {
            start(Move.SUMMON, target, CanonTuning.CALBOLG_COOLDOWN); // summon while fewer than 6 Calbolgs are out
            return;
        }
        if (edge(target) > CanonTuning.GYBOLG_REACH || !verticallyClose(target, 1.0)) { walkTo(target, titan.isBerserk() ? 1.35 : 1.15); return; }
        titan.getNavigation().stop();
        face(target, 20f);
        if (!facing(target, 0.5)) return;   // finish the turn before striking
        if (special(Move.FURY_BLADE)) start(Move.FURY_BLADE, target, CanonTuning.FURY_COOLDOWN);
        else start(Move.SWORD, target, CanonTuning.SWORD_END + (titan.isBerserk() ? 2 : 8));
    }

}
