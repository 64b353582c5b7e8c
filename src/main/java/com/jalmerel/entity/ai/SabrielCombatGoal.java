package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.SabrielConfig;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Sabriel's duel goal: chases a target until it is in strike range, then
 * drives into it and runs a randomized combo of slashes and thrusts, lunges
 * from just outside reach, and sometimes chains straight into a fresh combo
 * (pressure chain). While her seeker is in danger, the lunge range is scaled
 * and the lunge cooldown and combo recovery are halved.
 *
 * <p>A riposte target handed over through
 * {@link TitanEntity#consumeSabrielRiposteTarget} makes her drop whatever she
 * is doing and open a riposte combo on it at scaled damage.
 *
 * <p>Unless she must keep fighting, she will not path to a point farther than
 * the leash radius from her owner; she heads back to the owner instead.
 */
public final class SabrielCombatGoal extends Goal {

    /** Speed when chasing a target or heading back to her owner. */
    static final double CHASE_SPEED = 1.45D;
    /** Circling speed around a target just out of reach. */
    static final double CIRCLE_SPEED = 0.75D;

    /**
     * Swing timings in ticks: each *_TICKS is a swing's full length, and the matching *_IMPACT is
     * the tick on which its damage lands. An impact value must stay at or below its swing length,
     * or that swing never deals damage.
     */
    private static final int SLASH_TICKS = 8;
    private static final int SLASH_IMPACT = 3;
    private static final int THRUST_TICKS = 7;
    private static final int THRUST_IMPACT = 3;
    private static final int LUNGE_TICKS = 9;
    private static final int LUNGE_IMPACT = 4;
    /** The riposte is a quick thrust. */
    private static final int RIPOSTE_TICKS = 6;
    /**
     * The riposte lands on tick 2, the earliest of all strikes, so the punish hits before the
     * struck Titan can recover.
     */
    private static final int RIPOSTE_IMPACT = 2;
    /** Bound on how many combos can chain from one pressure window. */
    private static final int MAX_CHAINED_COMBOS = 3;

    /**
     * APPROACH closes distance or starts a swing, STRIKE plays one swing tick by tick, and RECOVER
     * circles until the recovery cooldown runs out.
     */
    private enum Phase { APPROACH, STRIKE, RECOVER }

    private final TitanEntity sabriel;

    private Phase phase = Phase.APPROACH;
    private TitanEntity.TitanAction strike = TitanEntity.TitanAction.MELEE;
    private int strikeTicks;
    private int strikeElapsed;
    private boolean lunging;
    /** The swing currently in flight is a riposte (scaled-damage hit). */
    private boolean riposting;
    /**
     * Counts swings finished in the current combo. nextStrike reads it to alternate slashes and
     * thrusts, and the combo ends once it reaches comboLength.
     */
    private int comboHits;
    private int comboLength = 2;
    /** Extra combos chained from the current pressure window. */
    private int chainedCombos;

    private int recoverTicks;
    private int lungeCooldown;
    private int strafeTicks;
    private double strafeSide = 1.0D;
    /** Recomputed every tick. */
    private boolean seekerInDanger;

    public SabrielCombatGoal(TitanEntity sabriel) {
        this.sabriel = sabriel;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (sabriel.isRecalling()) {
            return false;
        }
        LivingEntity target = sabriel.getTarget();
        return target != null && target.isAlive() && sabriel.canAttack(target);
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
        this.phase = Phase.APPROACH;
        this.comboHits = 0;
        this.chainedCombos = 0;
    }

    @Override
    public void stop() {
        // Released mid-fight: put her to rest — motion and the action channel both.
        this.sabriel.getNavigation().stop();
        this.sabriel.setSprinting(false);
        this.sabriel.setTitanAction(TitanEntity.TitanAction.IDLE);
        this.phase = Phase.APPROACH;
        this.strikeTicks = 0;
        this.strikeElapsed = 0;
        this.comboHits = 0;
        this.chainedCombos = 0;
        this.recoverTicks = 0;
        this.lunging = false;
        this.riposting = false;
    }

    @Override
    public void tick() {
        LivingEntity target = this.sabriel.getTarget();
        // A dead or allied target isn't a fighter: drop it.
        if (target == null || !target.isAlive() || this.sabriel.isAlliedTitanTarget(target)) {
            this.sabriel.setTarget(null);
            return;
        }
        if (this.lungeCooldown > 0) {
            this.lungeCooldown--;
        }
        // Computed before the riposte and phase logic so that the lunge range, lunge cooldown and
        // recovery chosen this tick all see the same danger state.
        this.seekerInDanger = this.seekerInDanger();
        // A queued riposte target overrides whatever she is doing.
        LivingEntity riposte = this.sabriel.consumeSabrielRiposteTarget();
        // The riposte target is consumed before this check runs, so a target that fails the check
        // is discarded, not kept for a later tick.
        if (riposte != null && riposte.isAlive()
            && !this.sabriel.isAlliedTitanTarget(riposte) && this.sabriel.canAttack(riposte)) {
            this.sabriel.setTarget(riposte);
            target = riposte;
            this.beginRiposte();
        }
        // Her look is set every tick, whatever the phase, so she keeps facing the target while
        // circling or recovering.
        this.sabriel.getLookControl().setLookAt(target, 80.0F, 80.0F);

        switch (this.phase) {
            case APPROACH -> this.tickApproach(target);
            case STRIKE -> this.tickStrike(target);
            case RECOVER -> this.tickRecover(target);
            default -> {
            }
        }
    }

    private void tickApproach(LivingEntity target) {
        this.sabriel.setTitanAction(TitanEntity.TitanAction.IDLE);
        double dist = this.sabriel.distanceTo(target);
        double reach = this.reach(target);
        boolean seen = this.sabriel.getSensing().hasLineOfSight(target);
        if (dist <= reach && seen) {
            this.sabriel.setSprinting(false);
            this.beginCombo();
            return;
        }
        // Lunging is allowed only beyond plain reach and within this extra band, for example reach
        // 3 plus a lunge range of 2 (scaled by urgency) allows lunges out to 5.
        double lungeRange = reach + this.urgency(SabrielConfig.LUNGE_RANGE.get());
        if (seen && dist <= lungeRange && this.lungeCooldown <= 0) {
            this.beginLunge();
            return;
        }
        // The 1.5 margin separates chasing from circling. Between reach and reach plus 1.5 she
        // circles at 0.85 of reach and does not path straight at the target.
        if (dist > reach + 1.5D) {
            // Out of range: chase the target.
            this.sabriel.setSprinting(false);
            this.moveTo(target.getX(), target.getY(), target.getZ(), CHASE_SPEED);
        } else {
            // Hovering at edge range: circle instead of closing straight in.
            this.sabriel.setSprinting(false);
            this.circle(target, reach * 0.85D, CIRCLE_SPEED);
        }
    }

    private void circle(LivingEntity target, double radius, double speed) {
        // Every 14 to 31 ticks she may flip strafe direction with a fair coin, which keeps the
        // circling from being predictable.
        if (--this.strafeTicks <= 0) {
            this.strafeTicks = 14 + this.sabriel.getRandom().nextInt(18);
            if (this.sabriel.getRandom().nextBoolean()) {
                this.strafeSide = -this.strafeSide;
            }
        }
        Vec3 away = this.sabriel.position().subtract(target.position());
        Vec3 flat = new Vec3(away.x, 0.0D, away.z);
        // If she stands directly over the target, no horizontal direction exists, so +X is used to
        // avoid normalizing a zero vector.
        Vec3 norm = flat.lengthSqr() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D)
            : flat.normalize();
        // This is the horizontal perpendicular to the away direction, pushed 2.1 blocks to the
        // current side, so the destination sits on the circle and off to one side.
        Vec3 strafe = new Vec3(-norm.z, 0.0D, norm.x).scale(this.strafeSide * 2.1D);
        Vec3 dest = target.position().add(norm.scale(radius)).add(strafe);
        this.moveTo(dest.x, target.getY(), dest.z, speed);
    }

    private void beginCombo() {
        this.comboHits = 0;
        // 2..maxHits, randomized.
        int span = Math.max(1, SabrielConfig.COMBO_MAX_HITS.get() - 1);
        this.comboLength = 2 + this.sabriel.getRandom().nextInt(span);
        this.nextStrike(false, false);
    }

    private void beginLunge() {
        int cooldown = SabrielConfig.LUNGE_COOLDOWN.get();
        // While the seeker is in danger the cooldown is halved, but never below 5 ticks. For
        // example, 40 becomes 20 and 6 becomes 5.
        this.lungeCooldown = this.seekerInDanger ? Math.max(5, cooldown / 2) : cooldown;
        this.comboHits = 0;
        // A lunge starts a fresh chain count.
        this.chainedCombos = 0;
        // A lunge counts as the first hit of a combo lasting 1 to COMBO_MAX_HITS hits, so it may
        // also be the only swing.
        this.comboLength = 1
            + this.sabriel.getRandom().nextInt(Math.max(1, SabrielConfig.COMBO_MAX_HITS.get()));
        this.nextStrike(true, false);
        this.sabriel.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 1.6F);
    }

    /**
     * A punish window: skip the approach and open a riposte combo on the
     * struck Titan immediately.
     */
    private void beginRiposte() {
        this.comboHits = 0;
        this.chainedCombos = 0;
        int span = Math.max(1, SabrielConfig.COMBO_MAX_HITS.get() - 1);
        this.comboLength = 2 + this.sabriel.getRandom().nextInt(span);
        this.nextStrike(false, true);
    }

    private void nextStrike(boolean lunge, boolean riposte) {
        this.lunging = lunge;
        this.riposting = riposte;
        // Lunges, ripostes and every second combo hit are thrusts; the rest are slashes.
        boolean thrust = riposte || lunge || this.comboHits % 2 == 1;
        this.strike = thrust ? TitanEntity.TitanAction.SABRIEL_THRUST : TitanEntity.TitanAction.MELEE;
        this.strikeTicks = riposte ? RIPOSTE_TICKS : lunge ? LUNGE_TICKS : thrust ? THRUST_TICKS : SLASH_TICKS;
        this.strikeElapsed = 0;
        this.phase = Phase.STRIKE;
        // Pathing is stopped so that driveIn alone moves her during the swing.
        this.sabriel.getNavigation().stop();
        this.sabriel.setTitanAction(this.strike);
    }

    private void tickStrike(LivingEntity target) {
        this.strikeElapsed++;
        int impact = this.riposting ? RIPOSTE_IMPACT
            : this.lunging ? LUNGE_IMPACT
            : (this.strike == TitanEntity.TitanAction.SABRIEL_THRUST ? THRUST_IMPACT : SLASH_IMPACT);
        // Before the impact tick she surges toward the target. On the impact tick the hit is tried
        // once, and after it she stands still until the swing ends.
        if (this.strikeElapsed < impact) {
            // Wind-up / leap: surge toward the target so the blow lands
            // flush, not at the edge of her reach.
            this.driveIn(target, this.lunging ? SabrielConfig.LUNGE_DRIVE.get() : (this.riposting ? 0.20D : 0.16D));
        } else if (this.strikeElapsed == impact) {
            this.land(target);
        }
        if (this.strikeElapsed >= this.strikeTicks) {
            this.comboHits++;
            // Chain the combo if there are swings left and she is still on the target.
            if (this.comboHits < this.comboLength && this.inReach(target, 1.6D)) {
                this.nextStrike(false, false);
                return;
            }
            this.riposting = false;
            this.lunging = false;
            // Pressure chain: sometimes open a fresh combo right away while still in reach.
            if (this.chainedCombos < MAX_CHAINED_COMBOS && this.inReach(target, 1.2D)
                && this.sabriel.getRandom().nextDouble() < SabrielConfig.PRESSURE_CHAIN_CHANCE.get()) {
                this.chainedCombos++;
                this.beginCombo();
                return;
            }
            this.chainedCombos = 0;
            this.phase = Phase.RECOVER;
            int recovery = SabrielConfig.COMBO_RECOVERY.get();
            // While the seeker is in danger, recovery is halved but never drops below 2 ticks.
            this.recoverTicks = this.seekerInDanger ? Math.max(2, recovery / 2) : recovery;
        }
    }

    private void land(LivingEntity target) {
        // Lunges get a wider hit window, reach plus 1.9 compared with reach plus 1.2, because they
        // start from farther out.
        if (!this.inReach(target, this.lunging ? 1.9D : 1.2D)) {
            return;   // whiffed
        }
        // A riposte is the same blade at scaled damage.
        boolean fired = this.riposting
            ? this.sabriel.performScaledTitanAttack(target, SabrielConfig.RIPOSTE_DAMAGE_MULTIPLIER.get())
            : this.sabriel.performTitanAttack(target, this.strike, false);
        // If the attack did not go through, no knockback, sound or particles are applied.
        if (!fired) {
            return;
        }
        // Push the target back away from her.
        target.knockback(this.lunging ? 0.45D : 0.16D,
            this.sabriel.getX() - target.getX(),
            this.sabriel.getZ() - target.getZ());
        this.sabriel.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, this.riposting ? 1.7F : 1.5F);
        if (this.sabriel.level() instanceof ServerLevel level) {
            // Particles spawn at 60% of the target's height, which puts them roughly at the struck
            // body and not at its feet.
            Vec3 point = target.position().add(0.0D, target.getBbHeight() * 0.6D, 0.0D);
            level.sendParticles(ParticleTypes.CRIT, point.x, point.y, point.z,
                this.riposting ? 10 : 5, 0.2D, 0.2D, 0.2D, 0.06D);
        }
    }

    private void tickRecover(LivingEntity target) {
        this.sabriel.setTitanAction(TitanEntity.TitanAction.IDLE);
        this.circle(target, reach(target) * 0.9D, CIRCLE_SPEED);
        if (--this.recoverTicks <= 0) {
            this.phase = Phase.APPROACH;
        }
    }

    private boolean seekerInDanger() {
        LivingEntity owner = this.sabriel.getOwner();
        if (owner == null || !owner.isAlive()) {
            return false;
        }
        // Max health is floored at 1 to avoid dividing by zero. A fraction at or below the config
        // threshold counts as danger.
        if (owner.getHealth() / Math.max(1.0F, owner.getMaxHealth())
            <= SabrielConfig.SEEKER_DANGER_HEALTH.get()) {
            return true;
        }
        // Any attackable, non-allied entity crowding the owner counts as danger.
        return !this.sabriel.level().getEntitiesOfClass(LivingEntity.class,
            owner.getBoundingBox().inflate(4.0D),
            entity -> this.threatens(entity, owner)).isEmpty();
    }

    private boolean threatens(LivingEntity entity, LivingEntity owner) {
        if (entity == this.sabriel || entity == owner || !entity.isAlive()) {
            return false;
        }
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        return !this.sabriel.isAlliedTitanTarget(entity) && this.sabriel.canAttack(entity);
    }

    /** A seeker in danger scales her lunge range. */
    private double urgency(double base) {
        return this.seekerInDanger ? base * SabrielConfig.DANGER_SPEED_BONUS.get() : base;
    }

    /** A gentle in-strike surge toward the target so blows land flush. */
    private void driveIn(LivingEntity target, double maxStep) {
        Vec3 toward = target.position().subtract(this.sabriel.position());
        Vec3 flat = new Vec3(toward.x, 0.0D, toward.z);
        // Too close to find a horizontal direction, so no surge is applied.
        if (flat.lengthSqr() < 1.0E-4D) {
            return;
        }
        double dist = Math.sqrt(flat.lengthSqr());
        // Stop short — never drive INTO the target's body.
        double room = dist - this.reach(target) * 0.55D;
        if (room <= 0.0D) {
            return;
        }
        double step = Math.min(maxStep, room);
        Vec3 dir = flat.normalize().scale(step);
        Vec3 motion = this.sabriel.getDeltaMovement();
        // Damping the old motion by 0.6 before adding the step keeps repeated surges from piling
        // up into runaway speed.
        this.sabriel.setDeltaMovement(motion.scale(0.6D).add(dir.x, 0.0D, dir.z));
        // Flags the changed motion for the engine to process this tick.
        this.sabriel.hasImpulse = true;
    }

    private boolean inReach(LivingEntity target, double extra) {
        double r = this.reach(target) + extra;
        return this.sabriel.distanceToSqr(target) <= r * r
            && this.sabriel.getSensing().hasLineOfSight(target);
    }

    private double reach(LivingEntity target) {
        // Wider targets extend the reach.
        return Math.max(3.0D, (this.sabriel.getBbWidth() + target.getBbWidth()) * 0.5D + 1.5D);
    }

    private void moveTo(double x, double y, double z, double speed) {
        LivingEntity owner = this.sabriel.getOwner();
        // Leash: unless she must keep fighting, she won't path to a point
        // farther than the leash radius from her owner.
        if (owner != null && owner.isAlive() && !this.sabriel.mustKeepFighting(this.sabriel.getTarget())) {
            double leash = SabrielConfig.LEASH_RADIUS.get();
            if (owner.distanceToSqr(x, y, z) > leash * leash) {
                // Break off and head back to her owner at chase speed.
                PathThrottle.moveTo(this.sabriel, owner.getX(), owner.getY(), owner.getZ(), CHASE_SPEED);
                return;
            }
        }
        PathThrottle.moveTo(this.sabriel, x, y, z, speed);
    }
}
