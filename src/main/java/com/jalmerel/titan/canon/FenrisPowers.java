package com.jalmerel.titan.canon;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.CanonTitanEntity.Move;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Fenris's powers: claws, bite, maul, the double claw, the snarl, the roar, the pounce, and the
 * two furious combos (Fury, and Primal Fury below a third of his health). Hit frames come from
 * {@link FenrisTracks}. A heavy blow breaks him off his move unless he is furious.
 */
public final class FenrisPowers {

    private FenrisPowers() {}

    /** Claw and bite reach from his edge, and the cone they sweep. */
    private static final double REACH = 2.6;
    /**
     * The cone is given as a cosine: 0.35 is about 70 degrees.
     */
    private static final double ARC_COS = 0.35;
    /** Damage multiplier per strike kind: claw, bite, hammer, crush. */
    private static final double[] KIND_DAMAGE = {1.0, 1.2, 1.5, 2.0};
    /**
     * Knockback per strike kind, in the same order as KIND_DAMAGE. FenrisTracks' kinds index both
     * arrays, so they must stay within 0..3.
     */
    private static final double[] KIND_KNOCKBACK = {0.3, 0.2, 0.6, 1.0};
    /** Primal Fury replaces Fury below this share of his health. */
    private static final float PRIMAL_BELOW = 0.34F;
    /** Lost health within {@link #BREAK_WINDOW} ticks that breaks him off, as a share of max health. */
    private static final float BREAK_SHARE = 0.12F;
    /**
     * 40 ticks, two seconds.
     */
    private static final int BREAK_WINDOW = 40;
    /**
     * Radius in blocks.
     */
    private static final double ROAR_RADIUS = 8.0;

    /** Per-Fenris combat state. */
    public static final class State {
        /** The combat goal's current state name, for the debug line. */
        public String aiState = "IDLE";
        /** The next plain claw comes from the right paw. */
        public boolean rightClaw;
        /** Roared already in this engagement. */
        public boolean roared;
        /** Health lost in the current break window and when the window began. */
        public float recentLoss;
        /**
         * The game time, in ticks, at which the current window began.
         */
        public long lossSince;
    }

    /** Whether a move is one of the furious combos (glowing eyes, no break-off). */
    public static boolean furious(Move move) {
        return move == Move.FEN_FURY || move == Move.FEN_PRIMAL;
    }

    /** The furious combo he would use now. */
    public static Move fury(CanonTitanEntity fenris) {
        // Strictly below a third: at 300 max health, Primal Fury starts below 102.
        return fenris.getHealth() < fenris.getMaxHealth() * PRIMAL_BELOW ? Move.FEN_PRIMAL : Move.FEN_FURY;
    }

    public static int furyCooldown(CanonTitanEntity fenris) {
        // Primal Fury waits longer, 900 against 600.
        return fury(fenris) == Move.FEN_PRIMAL ? 900 : 600;
    }

    /** Alternates the paws. */
    public static Move nextClaw(CanonTitanEntity fenris) {
        State state = fenris.fenState();
        // The paw flips before it is read. rightClaw starts false, so the first claw uses the
        // right paw.
        state.rightClaw = !state.rightClaw;
        return state.rightClaw ? Move.FEN_CLAW_R : Move.FEN_CLAW_L;
    }

    /** Once per engagement, when the roar is ready. */
    public static boolean wantsRoar(CanonTitanEntity fenris) {
        // roared is set only at the roar's burst frame, so a roar broken off before it bursts may
        // be tried again.
        return !fenris.fenState().roared && fenris.ready(Move.FEN_ROAR) && !fenris.abilitiesSuppressed();
    }

    public static boolean canPounce(CanonTitanEntity fenris, LivingEntity target) {
        return fenris.onGround() && fenris.ready(Move.FEN_POUNCE) && !fenris.abilitiesSuppressed()
                && target.isAlive() && fenris.hasLineOfSight(target);
    }

    /** The engagement is over: the next one may roar again. */
    public static void disengage(CanonTitanEntity fenris) {
        State state = fenris.fenState();
        state.roared = false;
        // lossSince is left as it is. A loss after the window has lapsed opens a fresh window.
        state.recentLoss = 0.0F;
    }

    /**
     * Counts lost health; once a window's loss passes the break share he drops a non-furious move.
     * Returns true when he broke off.
     */
    public static boolean breaksOff(CanonTitanEntity fenris, float lost) {
        if (lost <= 0.0F) {
            return false;
        }
        State state = fenris.fenState();
        long now = fenris.level().getGameTime();
        // A loss more than 40 ticks after the window began starts a new window. Losses inside the
        // window add up.
        if (now - state.lossSince > BREAK_WINDOW) {
            state.recentLoss = 0.0F;
            state.lossSince = now;
        }
        state.recentLoss += lost;
        // Example: at 300 max health the threshold is 36. During a furious move the loss keeps
        // adding up but never breaks him off.
        if (state.recentLoss < fenris.getMaxHealth() * BREAK_SHARE || furious(fenris.move())) {
            return false;
        }
        // The count is reset, so the next break needs a full share again.
        state.recentLoss = 0.0F;
        fenris.cancelMove();
        return true;
    }

    /**
     * Advances a Fenris move by one tick.
     *
     * @return the move's length in ticks.
     */
    public static int tickMove(ServerLevel level, CanonTitanEntity fenris, Move move,
                               @Nullable LivingEntity target, int beat) {
        // beat is the tick within the move. Each effect fires only on the beat FenrisTracks names,
        // so it happens once per move.
        switch (move) {
            case FEN_CLAW_L, FEN_CLAW_R -> {
                if (beat == FenrisTracks.CLAW_HIT) hit(fenris, target, FenrisTracks.CLAW);
                return FenrisTracks.CLAW_END;
            }
            case FEN_BITE -> {
                if (beat == FenrisTracks.BITE_HIT) hit(fenris, target, FenrisTracks.BITE);
                return FenrisTracks.BITE_END;
            }
            case FEN_MAUL -> {
                if (beat == FenrisTracks.MAUL_HIT) hit(fenris, target, FenrisTracks.HAMMER);
                return FenrisTracks.MAUL_END;
            }
            case FEN_DOUBLE -> {
                if (beat == FenrisTracks.DOUBLE_HIT_1 || beat == FenrisTracks.DOUBLE_HIT_2) {
                    hit(fenris, target, FenrisTracks.CLAW);
                }
                return FenrisTracks.DOUBLE_END;
            }
            case FEN_SNARL -> {
                if (beat == 4) fenris.playSound(SoundEvents.WOLF_GROWL, 1.4F, 0.5F);
                return FenrisTracks.SNARL_END;
            }
            case FEN_ROAR -> {
                if (beat == FenrisTracks.ROAR_BURST) roar(level, fenris);
                return FenrisTracks.ROAR_END;
            }
            case FEN_POUNCE -> {
                // With no target the pounce still plays and lands, but he does not leap.
                if (beat == FenrisTracks.POUNCE_OFF && target != null) leap(fenris, target);
                if (beat == FenrisTracks.POUNCE_LAND) hit(fenris, target, FenrisTracks.CRUSH);
                return FenrisTracks.POUNCE_END;
            }
            case FEN_FURY -> {
                combo(fenris, target, beat, FenrisTracks.FURY_HITS, FenrisTracks.FURY_KINDS);
                return FenrisTracks.FURY_END;
            }
            case FEN_PRIMAL -> {
                combo(fenris, target, beat, FenrisTracks.PRIMAL_HITS, FenrisTracks.PRIMAL_KINDS);
                return FenrisTracks.PRIMAL_END;
            }
            default -> {
                // Moves that are not his end after one tick.
                return 1;
            }
        }
    }

    private static void combo(CanonTitanEntity fenris, @Nullable LivingEntity target, int beat, int[] hits, int[] kinds) {
        // hits and kinds pair up by index, and kinds must be at least as long. A beat listed twice
        // strikes twice.
        for (int i = 0; i < hits.length; i++) {
            if (beat == hits[i]) hit(fenris, target, kinds[i]);
        }
    }

    private static void hit(CanonTitanEntity fenris, @Nullable LivingEntity target, int kind) {
        int landed = fenris.strikeArcPublic(target, REACH, ARC_COS, KIND_DAMAGE[kind], KIND_KNOCKBACK[kind], false);
        // A landed bite growls, any other landed strike sounds a strong hit, and a miss sounds no
        // damage.
        fenris.playSound(landed > 0 ? (kind == FenrisTracks.BITE ? SoundEvents.WOLF_GROWL : SoundEvents.PLAYER_ATTACK_STRONG)
                : SoundEvents.PLAYER_ATTACK_NODAMAGE, 1.1F, 0.7F);
    }

    private static void leap(CanonTitanEntity fenris, LivingEntity target) {
        Vec3 to = target.position().subtract(fenris.position()).multiply(1, 0, 1);
        // If the target is straight above or below, the zero vector cannot be normalized, so he
        // leaps straight ahead.
        Vec3 dir = to.lengthSqr() < 1.0E-6 ? fenris.forward() : to.normalize();
        // Speed is 0.6 plus the horizontal distance over 8, capped at 1.6. Four blocks away gives
        // 1.1, and 8 or more reaches the cap. The vertical lift is always 0.55.
        double speed = Math.min(1.6, Math.sqrt(to.lengthSqr()) / 8.0 + 0.6);
        fenris.setDeltaMovement(dir.x * speed, 0.55, dir.z * speed);
        // This makes the new motion take effect and reach clients.
        fenris.hasImpulse = true;
    }

    /** The roar: enemies around him are weakened and slowed. */
    private static void roar(ServerLevel level, CanonTitanEntity fenris) {
        // Set at the burst, so a roar broken off earlier does not count.
        fenris.fenState().roared = true;
        fenris.playSound(SoundEvents.RAVAGER_ROAR, 2.0F, 0.6F);
        for (LivingEntity enemy : fenris.enemiesWithin(ROAR_RADIUS)) {
            enemy.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
            enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
        }
        // A single particle with no spread or speed.
        level.sendParticles(ParticleTypes.SONIC_BOOM, fenris.getX(), fenris.getY(0.6), fenris.getZ(), 1, 0, 0, 0, 0);
    }

    public static String debug(CanonTitanEntity fenris) {
        State state = fenris.fenState();
        return "  ai: " + state.aiState + "  roared: " + state.roared
                + "  fury: " + fury(fenris) + " ready " + fenris.ready(fury(fenris));
    }
}
