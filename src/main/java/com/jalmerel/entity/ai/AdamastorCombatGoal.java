package com.jalmerel.entity.ai;

import com.jalmerel.entity.AdamastorEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.adamastor.AdamastorTuning;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Combate do Adamastor: persegue o alvo, encadeia socos com uma pancada a cada três golpes
 * e conjura a tempestade quando ela é pedida ou há inimigos por perto.
 */
public final class AdamastorCombatGoal extends Goal {

    private static final int PUNCH = 0;
    private static final int SLAM = 1;
    private static final int STORM = 2;

    private final AdamastorEntity titan;
    private int kind = -1;
    private int moveTicks;
    private int attackCooldown;
    private int pathTicks;
    private int decisionTicks;
    private int blows;
    private double lastDistance = Double.MAX_VALUE;
    private int stuckTicks;
    private boolean unreachable;

    public AdamastorCombatGoal(AdamastorEntity titan) {
        this.titan = titan;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private boolean hasTarget() {
        var target = this.titan.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public boolean canUse() {
        if (this.titan.isRecalling() || TitanControl.maintaining(this.titan)) {
            return false;
        }
        // só entra em combate com um alvo vivo ou com uma tempestade pedida e pronta
        return this.hasTarget() || (this.titan.stormRequested() && this.titan.isStormReady());
    }

    @Override
    public boolean canContinueToUse() {
        if (this.titan.isRecalling() || TitanControl.maintaining(this.titan)) {
            return false;
        }
        // uma tempestade em conjuração segue até o fim
        return (this.kind == STORM && this.moveTicks > 0) || this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void stop() {
        // blows and attackCooldown survive stop, so slam cadence and cooldown carry into the next
        // engagement.
        this.titan.getNavigation().stop();
        this.titan.setTitanAction(TitanEntity.TitanAction.IDLE);
        this.kind = -1;
        this.moveTicks = 0;
        this.stuckTicks = 0;
        this.unreachable = false;
        this.lastDistance = Double.MAX_VALUE;
    }

    /**
     * Permite trocar de alvo quando o atual está morto ou ausente, o titã está em
     * manutenção, ou o alvo está a mais de 12 blocos.
     */
    public static boolean mayRetarget(TitanEntity titan) {
        var current = titan.getTarget();
        if (current == null || !current.isAlive() || TitanControl.maintaining(titan)) {
            return true;
        }
        double slack = AdamastorTuning.COMMIT_DISTANCE;
        // Comparing squared distances avoids a square root: more than 144 means more than 12
        // blocks.
        return titan.distanceToSqr(current) > slack * slack;
    }

    /** Dentro do alcance do golpe, com folga opcional. */
    private boolean inReach(LivingEntity target, double slack) {
        double horizontal = this.titan.position().subtract(target.position()).horizontalDistance();
        // Half of both widths plus 4.5. For example, widths 3.0 and 0.6 give 1.8 + 4.5 = 6.3
        // blocks, before slack.
        double reach = (this.titan.getBbWidth() + target.getBbWidth()) * 0.5 + AdamastorTuning.HAND_REACH_BONUS + slack;
        // alvo bem acima/abaixo do punho não conta
        return horizontal <= reach
                && target.getBoundingBox().maxY >= this.titan.getY() - 1.5
                && target.getY() <= this.titan.getY() + AdamastorTuning.HAND_HEIGHT;
    }

    /** O alvo está à frente do titã, dentro do cone horizontal do golpe. */
    private boolean inFront(LivingEntity target, double minDot) {
        double yaw = Math.toRadians(this.titan.yBodyRot);
        // Minecraft yaw: 0 faces +Z and grows toward -X, which gives this sin/cos form.
        var forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        var to = target.position().subtract(this.titan.position()).multiply(1, 0, 1);
        // A target almost exactly on the titan's position counts as in front. This also avoids
        // normalizing a near-zero vector.
        if (to.lengthSqr() < 1.0e-4) {
            return true;
        }
        return forward.dot(to.normalize()) >= minDot;
    }

    @Override
    public void tick() {
        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
        if (this.pathTicks > 0) {
            this.pathTicks--;
        }
        // o titã nunca corre
        this.titan.setSprinting(false);

        // A storm cast is handled before any target check, so losing or dropping the target
        // mid-cast never cuts the cast short; canContinueToUse keeps the goal running for the same
        // reason.
        if (this.kind == STORM && this.moveTicks > 0) {
            this.tickStormCast();
            return;
        }

        var target = this.titan.getTarget();
        // alvo morto ou inválido para combate: descarta
        if (target != null
                && (!target.isAlive() || !TitanControl.validCombatTarget(this.titan, target))) {
            this.titan.setTarget(null);
            target = null;
        }
        if (target == null) {
            // sem alvo: conjura a tempestade pedida se estiver pronta, senão descarta o pedido
            if (this.titan.stormRequested() && this.titan.isStormReady()) {
                this.startStormCast();
            } else {
                // Without a target, a request that cannot be met now is dropped instead of kept
                // waiting.
                this.titan.clearStormRequest();
            }
            return;
        }

        boolean acting = this.moveTicks > 0;
        // durante o golpe o olhar gira devagar; perseguindo, acompanha mais rápido
        float turn = acting ? AdamastorTuning.TURN_SPEED_ATTACKING : AdamastorTuning.TURN_SPEED;
        this.titan.getLookControl().setLookAt(target, turn, turn);

        if (acting) {
            this.tickStrike(target);
            return;
        }

        this.titan.setTitanAction(TitanEntity.TitanAction.IDLE);
        // The storm check runs only while idle with a target, at most once every 10 ticks.
        // decisionTicks starts at 0, so the very first idle tick already checks.
        if (--this.decisionTicks <= 0) {
            this.decisionTicks = AdamastorTuning.DECISION_INTERVAL;
            if (this.shouldStorm(target)) {
                this.startStormCast();
                return;
            }
        }
        // ainda no alcance: segura a posição e encadeia os golpes
        boolean inReach = this.inReach(target, 0.0);
        this.updateReachability(target, inReach);
        if (inReach) {
            this.titan.getNavigation().stop();
            if (this.attackCooldown == 0 && this.inFront(target, 0.4)) {
                this.startStrike();
            }
            return;
        }
        // fora do alcance: avança até o alvo, ou fica parado se inalcançável
        this.advance(target);
    }

    /**
     * Decide conjurar a tempestade: precisa estar pronta e ter sido pedida, ou haver
     * dois ou mais inimigos no alcance, ou um titã inimigo a até 24 blocos.
     */
    private boolean shouldStorm(LivingEntity target) {
        if (!this.titan.isStormReady()) {
            return false;
        }
        if (this.titan.stormRequested()) {
            return true;
        }
        int near = this.titan.stormEnemiesInRange();
        if (near >= 2) {
            return true;
        }
        return near == 1 && target instanceof TitanEntity titanTarget
                && this.titan.isStormEnemy(titanTarget)
                && titanTarget.position().subtract(this.titan.position())
                        .horizontalDistance() <= AdamastorTuning.STORM_RADIUS;
    }

    /** Marca o alvo como inalcançável se está alto demais ou se o titã não se aproxima dele. */
    private void updateReachability(LivingEntity target, boolean inReach) {
        if (inReach) {
            this.unreachable = false;
            this.stuckTicks = 0;
            this.lastDistance = Double.MAX_VALUE;
            return;
        }
        boolean targetAbove = target.getY() > this.titan.getY() + AdamastorTuning.HAND_HEIGHT;
        double distance = this.titan.position().subtract(target.position()).horizontalDistance();
        // A tick counts as stuck when the distance has not shrunk by at least 0.02 and the path is
        // done or the titan is blocked sideways. Real progress of more than 0.05 takes 2 off the
        // count. Anything in between leaves it unchanged.
        if (distance > this.lastDistance - 0.02
                && (this.titan.getNavigation().isDone() || this.titan.horizontalCollision)) {
            this.stuckTicks++;
        } else if (distance < this.lastDistance - 0.05) {
            this.stuckTicks = Math.max(0, this.stuckTicks - 2);
        }
        this.lastDistance = distance;
        // At 20 ticks per second, more than 60 stuck ticks means about 3 seconds without progress.
        // A target more than 12 blocks above is unreachable right away, the same height limit
        // inReach uses.
        this.unreachable = targetAbove || this.stuckTicks > AdamastorTuning.STUCK_LIMIT;
    }

    /** Caminha até o alvo; se inalcançável, fica parado. */
    private void advance(LivingEntity target) {
        if (this.unreachable) {
            this.titan.getNavigation().stop();
            // depois de muito tempo parado, volta a tentar em breve
            if (this.stuckTicks > 180) {
                this.stuckTicks = 30;
            }
            return;
        }
        if (this.pathTicks == 0) {
            this.titan.getNavigation().moveTo(target, AdamastorTuning.WALK_SPEED_MODIFIER);
            this.pathTicks = 10;
        }
    }

    private void startStrike() {
        this.blows++;
        // a cada 3 golpes, uma pancada em vez de soco
        this.kind = this.blows % AdamastorTuning.SLAM_EVERY == 0 ? SLAM : PUNCH;
        // Any moveTicks above zero means a move is in progress. tick() and canContinueToUse rely
        // on that.
        this.moveTicks = 1;
        this.titan.getNavigation().stop();
        this.titan.setTitanAction(this.kind == SLAM
                ? TitanEntity.TitanAction.SLAM : TitanEntity.TitanAction.MELEE);
        this.titan.playSound(SoundEvents.RAVAGER_ATTACK, 1.2f, 0.4f);
    }

    private void tickStrike(LivingEntity target) {
        this.titan.getNavigation().stop();
        // Horizontal motion is damped to 20% each tick so the titan stays planted. Vertical motion
        // is untouched, so gravity and falling still work.
        this.titan.setDeltaMovement(this.titan.getDeltaMovement().multiply(0.2, 1.0, 0.2));
        this.moveTicks++;

        // tick do impacto e tick do fim do golpe
        int impact = this.kind == SLAM ? AdamastorTuning.SLAM_IMPACT_TICK : AdamastorTuning.PUNCH_IMPACT_TICK;
        int end = this.kind == SLAM ? AdamastorTuning.SLAM_END_TICK : AdamastorTuning.PUNCH_END_TICK;
        if (this.moveTicks == impact) {
            this.resolveStrike(target);
        }
        if (this.moveTicks >= end) {
            this.attackCooldown = this.kind == SLAM ? AdamastorTuning.SLAM_COOLDOWN : AdamastorTuning.PUNCH_COOLDOWN;
            this.moveTicks = 0;
            this.kind = -1;
            this.titan.setTitanAction(TitanEntity.TitanAction.IDLE);
        }
    }

    /** Aplica o golpe se o alvo ainda está ao alcance e à frente; fora disso, golpeia o vazio. */
    private void resolveStrike(LivingEntity target) {
        // The hit test is looser than the start test: 0.75 extra reach, and a cone of dot 0.1
        // (about 84° each side) instead of 0.4 (about 66°). A target that shifted a little during
        // the windup still gets hit.
        boolean hit = this.inReach(target, 0.75) && this.inFront(target, 0.1)
                && this.titan.performTitanAttack(target, TitanEntity.TitanAction.MELEE, false);
        if (hit) {
            target.knockback(AdamastorTuning.STRIKE_KNOCKBACK, this.titan.getX() - target.getX(), this.titan.getZ() - target.getZ());
        }
        if (this.titan.level() instanceof ServerLevel level) {
            double yaw = Math.toRadians(this.titan.yBodyRot);
            var forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
            var hand = this.titan.position().add(forward.scale(this.titan.getBbWidth() * 0.5 + 2.5))
                    .add(0.0, this.kind == SLAM ? 0.4 : 3.0, 0.0);
            // respingo de água e poeira na mão do golpe
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SPLASH,
                    hand.x, hand.y, hand.z, 30, 1.2, 0.4, 1.2, 0.3);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                    hand.x, hand.y, hand.z, 8, 0.8, 0.3, 0.8, 0.03);
        }
        this.titan.playSound(hit ? SoundEvents.PLAYER_ATTACK_KNOCKBACK : SoundEvents.PLAYER_ATTACK_SWEEP,
                1.5f, 0.4f);
        if (this.kind == SLAM) {
            this.titan.playSound(SoundEvents.GENERIC_BIG_FALL, 1.6f, 0.4f);
        }
    }

    // --- Tempestade do Adamastor -----------------------------------------

    /** Começa a conjurar a tempestade. */
    private void startStormCast() {
        this.kind = STORM;
        this.moveTicks = 1;
        // The request is cleared at cast start, so shouldStorm and canUse do not trigger a second
        // cast from the same request.
        this.titan.clearStormRequest();
        this.titan.getNavigation().stop();
        this.titan.setTitanAction(TitanEntity.TitanAction.ADAMASTOR_STORM);
        this.titan.playSound(SoundEvents.ELDER_GUARDIAN_AMBIENT, 2.2f, 0.4f);
    }

    /** Encantamento no ar: trava onde está, olha o alvo, e na hora certa libera a tempestade. */
    private void tickStormCast() {
        this.titan.getNavigation().stop();
        // The same planting as a strike, but firmer: only 10% of horizontal motion is kept each
        // tick.
        this.titan.setDeltaMovement(this.titan.getDeltaMovement().multiply(0.1, 1.0, 0.1));
        var target = this.titan.getTarget();
        if (target != null) {
            this.titan.getLookControl().setLookAt(target, 2.5f, 2.5f);
        }
        this.moveTicks++;

        // nuvens crescem sobre o titã durante a conjuração
        if (this.titan.level() instanceof ServerLevel level && this.moveTicks < 49 && this.moveTicks % 3 == 0) {
            double h = this.titan.getBbHeight();
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    this.titan.getX(), this.titan.getY() + h + 1.0 + this.moveTicks * 0.05,
                    this.titan.getZ(), 6, 2.5 + this.moveTicks * 0.06, 0.5,
                    2.5 + this.moveTicks * 0.06, 0.01);
        }
        // a tempestade começa no tick 49; a conjuração termina no 68
        if (this.moveTicks == AdamastorTuning.STORM_CAST_ACTIVATION_TICK) {
            // This fires exactly once per cast, because moveTicks passes 49 only once.
            this.titan.beginStorm();
        }
        if (this.moveTicks >= AdamastorTuning.STORM_CAST_END_TICK) {
            this.moveTicks = 0;
            this.kind = -1;
            // Math.max keeps any longer cooldown still pending and gives at least 6 ticks before
            // the next strike.
            this.attackCooldown = Math.max(this.attackCooldown, 6);
            this.titan.setTitanAction(TitanEntity.TitanAction.IDLE);
        }
    }

    @Nullable
    public String currentMove() {
        return switch (this.kind) {
            case PUNCH -> "punch";
            case SLAM -> "slam";
            case STORM -> "Tempestade do Adamastor (casting)";
            default -> null;
        };
    }
}
