/*
 * Runs a Hearthwarden's melee combat every tick. It checks the target is still valid and within
 * the leash, starts one timed move at a time and plays it out until its impact and end ticks, then
 * applies cooldowns. kind and moveTicks hold the move in progress, and while moveTicks is positive
 * tick hands control to tickMove and makes no new decisions. Pending entity requests are consumed
 * first. Then, every DECISION_INTERVAL ticks, it weighs interception, Formation Break and Guardian
 * Sweep, and otherwise strikes, sweeps or braces in reach or paths toward the target. Interception
 * sprints to a point between owner and threat, then chains straight into a sweep or brace.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.HearthwardenEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.hearthwarden.HearthwardenTuning;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.Vec3;

/** Hearthwarden's melee controller: strikes, sweeps, formation break, brace and interception. */
public final class HearthwardenCombatGoal extends Goal {
    /**
     * Move ids stored in kind; -1 means no move is playing.
     */
    private static final int STRIKE = 0, SWEEP = 1, GUARDIAN_SWEEP = 2, FORMATION_BREAK = 3,
            BRACE = 4, INTERCEPT = 5;
    private final HearthwardenEntity titan;
    private int kind = -1;
    /**
     * blowCooldown gates strike and sweep, braceCooldown gates brace, pathTicks throttles path
     * recomputation, decisionTicks spaces special-move checks, and rescueScanTicks throttles the
     * idle Formation Break check in canUse.
     */
    private int moveTicks, blowCooldown, braceCooldown, pathTicks, decisionTicks, rescueScanTicks;
    /**
     * Threat chosen when an interception begins; cleared on arrival and in stop.
     */
    private @Nullable LivingEntity interceptThreat;

    public HearthwardenCombatGoal(HearthwardenEntity titan) {
        this.titan = titan;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private boolean hasTarget() {
        LivingEntity target = this.titan.getTarget();
        return target != null && target.isAlive();
    }

    @Override public boolean canUse() {
        if (this.titan.isRecalling() || TitanControl.maintaining(this.titan)) return false;
        if (this.hasTarget() || this.titan.request() != HearthwardenEntity.Request.NONE) return true;
        // Without a target or request, only check every few ticks whether a Formation Break is wanted.
        if (--this.rescueScanTicks > 0) return false;
        this.rescueScanTicks = 10;
        return this.titan.isFormationBreakReady() && this.titan.formationBreakWanted();
    }

    @Override public boolean canContinueToUse() {
        if (this.titan.isRecalling() || !this.titan.isAlive() || TitanControl.maintaining(this.titan))
            return false;
        // Grouped as (move playing) or target or request, so a move that has begun finishes even
        // after the target is lost.
        return this.kind >= 0 && this.moveTicks > 0 || this.hasTarget()
                || this.titan.request() != HearthwardenEntity.Request.NONE;
    }

    /**
     * Move timings count ticks, so the goal must run every tick rather than every other.
     */
    @Override public boolean requiresUpdateEveryTick() { return true; }

    /**
     * Only the idle Formation Break path of canUse needs an immediate move; with a target or
     * request, tick decides.
     */
    @Override public void start() {
        if (!this.hasTarget() && this.titan.request() == HearthwardenEntity.Request.NONE
                && this.titan.isFormationBreakReady()) this.begin(FORMATION_BREAK);
    }

    /**
     * Cooldowns are left untouched, so they carry over if the goal restarts.
     */
    @Override public void stop() {
        this.titan.getNavigation().stop();
        this.titan.setSprinting(false);
        this.titan.endBrace();
        this.titan.setTitanAction(TitanEntity.TitanAction.IDLE);
        this.kind = -1;
        this.moveTicks = 0;
        this.interceptThreat = null;
    }

    private double flatDistance(LivingEntity entity) {
        return this.titan.position().subtract(entity.position()).horizontalDistance();
    }

    /** Horizontal reach measured from both bodies' edges, plus extra slack. */
    private boolean inReach(LivingEntity entity, double extra) {
        // Reach starts at the sum of the two half-widths, so wide bodies connect at the same
        // edge-to-edge gap as narrow ones.
        double reach = (this.titan.getBbWidth() + entity.getBbWidth()) * 0.5 + HearthwardenTuning.STAFF_REACH + extra;
        return this.flatDistance(entity) <= reach
                // The target must overlap the titan's vertical extent.
                && entity.getBoundingBox().maxY >= this.titan.getY() - 1.0
                && entity.getY() <= this.titan.getY() + this.titan.getBbHeight() + 0.5;
    }

    /**
     * minimum is a cosine: 0.5 allows about 60° either side of forward, 0.55 about 57° and 0.30
     * about 73°. An entity standing at the titan's own position counts as in front.
     */
    private boolean inFront(LivingEntity entity, double minimum) {
        Vec3 toward = entity.position().subtract(this.titan.position()).multiply(1, 0, 1);
        if (toward.lengthSqr() < 1.0E-4) return true;
        return this.titan.forward().dot(toward.normalize()) >= minimum;
    }

    /** Point between the owner and the threat where the body should stand. */
    private Vec3 guardPoint(LivingEntity owner, LivingEntity threat) {
        Vec3 side = threat.position().subtract(owner.position()).multiply(1, 0, 1);
        double length = side.length();
        if (length < 0.001) return owner.position();
        // Standing off by the stand-off distance plus half the body width, but never past the
        // midpoint: a threat 6 blocks away with a 4-block offset gives min(4, 3) = 3.
        double distance = Math.min(HearthwardenTuning.INTERCEPT_STAND_OFF + this.titan.getBbWidth() * 0.5, length * 0.5);
        return owner.position().add(side.scale(distance / length));
    }

    @Override public void tick() {
        // Cooldowns keep counting down while a move is playing.
        if (this.blowCooldown > 0) this.blowCooldown--;
        if (this.braceCooldown > 0) this.braceCooldown--;
        if (this.pathTicks > 0) this.pathTicks--;
        LivingEntity target = this.titan.getTarget();
        if (target != null && (!target.isAlive() || !TitanControl.validCombatTarget(this.titan, target)
                || this.titan.isFriend(target))) {
            this.titan.setTarget(null);
            target = null;
        }
        LivingEntity owner = this.titan.getOwner();
        // An owner in another dimension is treated as absent, which disables leashing and
        // interception.
        if (owner != null && owner.level() != this.titan.level()) owner = null;
        // Unless directly controlled, drop targets that draw the titan too far from its owner.
        if (target != null && owner != null && !TitanControl.controlled(this.titan)
                && this.beyondLeash(target, owner)) {
            this.titan.setTarget(null);
            target = null;
        }
        if (this.moveTicks > 0) {
            this.tickMove(target, owner);
            return;
        }
        this.titan.setSprinting(false);
        this.titan.setTitanAction(TitanEntity.TitanAction.IDLE);
        // A request is cleared even when its move is not ready; the tick then falls through to the
        // normal decision.
        var pending = this.titan.request();
        if (pending != HearthwardenEntity.Request.NONE) {
            this.titan.clearRequest();
            if (pending == HearthwardenEntity.Request.FORMATION_BREAK
                    && this.titan.isFormationBreakReady()) {
                this.begin(FORMATION_BREAK);
                return;
            }
            if (pending == HearthwardenEntity.Request.GUARDIAN_SWEEP
                    && this.titan.isGuardianSweepReady()) {
                // Turns to face the sweep's target before it begins, since the sweep hits an arc
                // in front.
                this.faceBestSweep(target);
                this.begin(GUARDIAN_SWEEP);
                return;
            }
        }
        if (target == null) {
            this.titan.getNavigation().stop();
            return;
        }
        this.titan.getLookControl().setLookAt(target, HearthwardenTuning.TURN_SPEED, HearthwardenTuning.TURN_SPEED);

        if (--this.decisionTicks <= 0) {
            this.decisionTicks = HearthwardenTuning.DECISION_INTERVAL;
            // Interception outranks the other special moves because it protects the owner.
            if (owner != null && this.shouldIntercept(target, owner)) {
                this.interceptThreat = target;
                this.begin(INTERCEPT);
                return;
            }
            if (this.titan.isFormationBreakReady() && this.titan.formationBreakWanted()) {
                this.begin(FORMATION_BREAK);
                return;
            }
            if (this.titan.isGuardianSweepReady() && this.inFront(target, 0.5)) {
                List<LivingEntity> caught = this.titan.enemiesInArc(this.titan.guardianSweepReach(), HearthwardenTuning.GUARDIAN_SWEEP_ARC_COS);
                LivingEntity seeker = owner;
                boolean focusedThreat = seeker != null && caught.stream().anyMatch(entity ->
                        HearthwardenGuardTargetGoal.attacking(entity, seeker));
                // Grouped as (enough enemies in the arc) or (an enemy attacking the owner is
                // caught and the target is caught).
                if (caught.size() >= HearthwardenTuning.GUARDIAN_SWEEP_MIN_ENEMIES || focusedThreat && caught.contains(target)) { this.begin(GUARDIAN_SWEEP); return; }
            }
        }
        if (this.inReach(target, 0.0)) {
            this.titan.getNavigation().stop();
            // Only swing once the target is roughly in front.
            if (!this.inFront(target, 0.55)) return;
            // Bracing against an incoming heavy blow takes priority over swinging.
            if (this.braceCooldown == 0 && this.heavyBlowComing(target)) this.begin(BRACE);
            else if (this.blowCooldown == 0) {
                int enemies = this.titan.enemiesInArc(this.titan.sweepReach(), HearthwardenTuning.SWEEP_ARC_COS).size();
                // Two or more enemies in the sweep arc turn a strike into a sweep.
                this.begin(enemies >= 2 ? SWEEP : STRIKE);
            }
            // While both cooldowns run, the titan simply holds its position.
        } else if (this.pathTicks == 0) {
            this.titan.getNavigation().moveTo(target, HearthwardenTuning.WALK_SPEED_MODIFIER);
            this.pathTicks = 10;
        }
    }

    /** Whether the fight has moved too far from the owner to keep pursuing the target. */
    private boolean beyondLeash(LivingEntity target, LivingEntity owner) {
        // mustKeepFighting overrides every leash rule.
        if (this.titan.mustKeepFighting(target)) return false;
        // An attacker of the owner is kept while near the owner, even if the titan itself has
        // strayed past MAX_FROM_SEEKER.
        if (HearthwardenGuardTargetGoal.attacking(target, owner)
                && target.distanceTo(owner) <= HearthwardenTuning.LEASH) return false;
        return target.distanceTo(owner) > HearthwardenTuning.LEASH || this.titan.distanceTo(owner) > HearthwardenTuning.MAX_FROM_SEEKER;
    }


    /** Intercept only a threat menacing the owner when the titan is not already between them. */
    private boolean shouldIntercept(LivingEntity target, LivingEntity owner) {
        if (!this.titan.isInterceptReady() || target.distanceTo(owner) > HearthwardenTuning.INTERCEPT_RADIUS) return false;
        if (this.inReach(target, 0.0)) return false;
        // A threat counts as menacing if it attacks the owner or stands closer to the owner than
        // to the titan.
        boolean menacing = HearthwardenGuardTargetGoal.attacking(target, owner)
                || target.distanceToSqr(owner) < this.titan.distanceToSqr(target);
        if (!menacing) return false;
        // Interception is skipped when the titan is already within 1.6 blocks of the guard point.
        return this.titan.position().distanceTo(this.guardPoint(owner, target)) > HearthwardenTuning.INTERCEPT_ARRIVED;
    }
    /** Whether the target looks about to land a heavy blow. */
    private boolean heavyBlowComing(LivingEntity target) {
        var owner = this.titan.getOwner();
        if (target instanceof TitanEntity titan) {
            var aim = titan.getTarget();
            // An enemy titan is dangerous only mid-action, aiming at this titan or its owner, and
            // with attack at least equal to this titan's.
            return titan.titanAction() != TitanEntity.TitanAction.IDLE
                    && (aim == this.titan || aim == owner)
                    && titan.definition().attack() >= this.titan.definition().attack();
        }
        if (target instanceof Creeper creeper) return creeper.getSwellDir() > 0;
        if (target instanceof Mob mob && mob.getTarget() == this.titan && mob.getAttribute(
                Attributes.ATTACK_DAMAGE) != null) {
            // Ordinary mobs need attack damage of at least 10, this titan as their target and a
            // swing in progress.
            return mob.getAttributeValue(Attributes.ATTACK_DAMAGE) >= 10.0
                    && mob.swinging;
        }
        return false;
    }

    private void faceBestSweep(@Nullable LivingEntity eligibleTarget) {
        // A deliberate target takes priority over the first enemy found in the arc.
        LivingEntity best = eligibleTarget;
        if (best == null) {
            // A cosine of -1.0 covers the full circle, so any enemy in reach qualifies.
            var candidates = this.titan.enemiesInArc(this.titan.guardianSweepReach(), -1.0);
            best = candidates.isEmpty() ? null : candidates.get(0);
        }
        if (best != null) {
            double dx = best.getX() - this.titan.getX(), dz = best.getZ() - this.titan.getZ();
            // Converts the angle from +X into Minecraft yaw, where 0 faces +Z: a target straight
            // along +Z gives atan2 = 90°, so yaw 0.
            float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
            this.titan.setYRot(yaw);
            this.titan.setYBodyRot(yaw);
            this.titan.setYHeadRot(yaw);
        }
    }

    private void begin(int kind) {
        this.kind = kind;
        // The move begins at tick 1; tickMove increments before comparing, so impact tick N fires
        // on the (N−1)th call.
        this.moveTicks = 1;
        // Interception keeps navigation, since it moves toward the guard point.
        if (kind != INTERCEPT) this.titan.getNavigation().stop();
        this.titan.setTitanAction(switch (kind) {
            case SWEEP -> TitanEntity.TitanAction.HEARTHWARDEN_SWEEP;
            case GUARDIAN_SWEEP -> TitanEntity.TitanAction.HEARTHWARDEN_GUARDIAN_SWEEP;
            case FORMATION_BREAK -> TitanEntity.TitanAction.HEARTHWARDEN_FORMATION_BREAK;
            case BRACE -> TitanEntity.TitanAction.HEARTHWARDEN_BRACE;
            case INTERCEPT -> TitanEntity.TitanAction.HEARTHWARDEN_INTERCEPT;
            default -> TitanEntity.TitanAction.HEARTHWARDEN_STRIKE;
        });
        switch (kind) {
            case GUARDIAN_SWEEP, FORMATION_BREAK -> this.titan.playSound(
                    SoundEvents.ARMOR_EQUIP_CHAIN.value(), 1.3F, 0.6F);
            case BRACE -> {
                this.titan.beginBrace();
                this.titan.playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.2F, 0.7F);
            }
            case INTERCEPT -> {
                this.titan.setSprinting(true);
                // A zero pathTicks makes the first tickIntercept path immediately.
                this.pathTicks = 0;
            }
            default -> {}
        }
    }

    private void tickMove(@Nullable LivingEntity target,
            @Nullable LivingEntity owner) {
        this.moveTicks++;
        if (this.kind == INTERCEPT) {
            this.tickIntercept(owner);
            return;
        }
        this.titan.getNavigation().stop();
        // Damp horizontal drift while the move plays; vertical motion is kept.
        var v = this.titan.getDeltaMovement();
        this.titan.setDeltaMovement(v.multiply(0.2, 1.0, 0.2));
        if (target != null) this.titan.getLookControl().setLookAt(target, HearthwardenTuning.TURN_SPEED_ATTACKING, HearthwardenTuning.TURN_SPEED_ATTACKING);
        int impact = switch (this.kind) {
            case SWEEP -> HearthwardenTuning.SWEEP_IMPACT_TICK;
            case GUARDIAN_SWEEP -> HearthwardenTuning.GUARDIAN_SWEEP_IMPACT_TICK;
            case FORMATION_BREAK -> HearthwardenTuning.FORMATION_BREAK_IMPACT_TICK;
            // Brace has no impact; -1 is never reached because moveTicks is at least 2 when
            // compared.
            case BRACE -> -1;
            default -> HearthwardenTuning.STRIKE_IMPACT_TICK;
        };
        int end = switch (this.kind) {
            case SWEEP -> HearthwardenTuning.SWEEP_END_TICK;
            case GUARDIAN_SWEEP -> HearthwardenTuning.GUARDIAN_SWEEP_END_TICK;
            case FORMATION_BREAK -> HearthwardenTuning.FORMATION_BREAK_END_TICK;
            case BRACE -> HearthwardenTuning.BRACE_END_TICK;
            default -> HearthwardenTuning.STRIKE_END_TICK;
        };
        // Pink dust rises every third tick of the Formation Break windup, on the server only.
        if (this.kind == FORMATION_BREAK && this.moveTicks < impact && this.moveTicks % 3 == 0
                && this.titan.level() instanceof ServerLevel level) {
            Vec3 p = this.titan.position().add(0, this.titan.getBbHeight() + 0.6, 0);
            level.sendParticles(HearthwardenEntity.PINK_DUST, p.x, p.y, p.z, 2, 0.25, 0.25, 0.25, 0);
        }
        if (this.moveTicks == impact) switch (this.kind) {
            // The sweep gets a direct target only within reach plus 0.75; the strike also needs it
            // within roughly 73° of forward.
            case SWEEP -> this.titan.sweepImpact(target != null && this.inReach(target, 0.75)
                    ? target : null);
            case GUARDIAN_SWEEP -> this.titan.guardianSweepImpact();
            case FORMATION_BREAK -> this.titan.formationBreakImpact();
            case BRACE -> {}
            default -> this.titan.strikeImpact(target != null && this.inReach(target, 0.75)
                    && this.inFront(target, 0.30) ? target : null);
        }
        if (this.moveTicks >= end) this.finish();
    }

    private void tickIntercept(@Nullable LivingEntity owner) {
        LivingEntity threat = this.interceptThreat;
        // Without an owner or a live threat the interception is abandoned.
        if (owner == null || threat == null || !threat.isAlive()) {
            this.titan.startInterceptCooldown();
            this.finish();
            return;
        }
        this.titan.setSprinting(true);
        Vec3 point = this.guardPoint(owner, threat);
        this.titan.getLookControl().setLookAt(threat, HearthwardenTuning.TURN_SPEED, HearthwardenTuning.TURN_SPEED);
        if (this.pathTicks == 0) {
            this.titan.getNavigation().moveTo(point.x, point.y, point.z, HearthwardenTuning.RUN_SPEED_MODIFIER);
            this.pathTicks = 5;
        }
        boolean arrived = this.titan.position().distanceTo(point) <= HearthwardenTuning.INTERCEPT_ARRIVED;
        boolean inReach = this.inReach(threat, 0.0);
        // Keeps running until arrival, contact with the threat or the INTERCEPT_MAX_TICKS limit.
        if (!arrived && !inReach && this.moveTicks < HearthwardenTuning.INTERCEPT_MAX_TICKS) return;
        this.titan.startInterceptCooldown();
        this.titan.getNavigation().stop();
        this.titan.setSprinting(false);
        this.interceptThreat = null;
        this.titan.setTitanAction(TitanEntity.TitanAction.IDLE);
        // Face the threat before the follow-up move.
        double dx = threat.getX() - this.titan.getX(), dz = threat.getZ() - this.titan.getZ();
        float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        this.titan.setYRot(yaw);
        this.titan.setYBodyRot(yaw);
        // Makes the intercepted threat the target so the follow-up move and later decisions aim at
        // it.
        if (this.titan.getTarget() != threat) this.titan.setTarget(threat);
        // The follow-up replaces the interception at once: a sweep when the threat is within reach
        // plus 0.5, otherwise a brace.
        this.begin(this.inReach(threat, 0.5) ? SWEEP : BRACE);
    }

    private void finish() {
        switch (this.kind) {
            // Plain blows pay full recovery; special moves only guarantee a short gap of 4 ticks.
            case STRIKE, SWEEP -> this.blowCooldown = HearthwardenTuning.BLOW_RECOVERY;
            case GUARDIAN_SWEEP, FORMATION_BREAK -> this.blowCooldown = Math.max(this.blowCooldown, 4);
            // Finishing a brace clears blowCooldown, so the titan can counter at once.
            case BRACE -> { this.braceCooldown = HearthwardenTuning.BRACE_COOLDOWN; this.blowCooldown = 0; this.titan.endBrace(); }
            case INTERCEPT -> {}
            default -> {}
        }
        this.moveTicks = 0;
        this.kind = -1;
        this.titan.setSprinting(false);
        this.titan.setTitanAction(TitanEntity.TitanAction.IDLE);
    }

    /**
     * Readable name of the move in progress, or null when idle.
     */
    public @Nullable String currentMove() {
        return switch (this.kind) {
            case STRIKE -> "staff strike";
            case SWEEP -> "sweeping strike";
            case GUARDIAN_SWEEP -> "Guardian Sweep";
            case FORMATION_BREAK -> "Formation Break";
            case BRACE -> "Defensive Brace";
            case INTERCEPT -> "Guardian Interception";
            default -> null;
        };
    }
}
