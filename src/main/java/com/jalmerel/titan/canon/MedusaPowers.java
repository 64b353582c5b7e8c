/*
 * Runs MEDUSA's combat moves tick by tick for a CanonTitanEntity. tickMove is given the move's
 * current tick; it fires turning, sounds, strikes and particles on fixed tick numbers and returns
 * the move's end tick. Melee strikes go through entity.strikeArcPublic, and blow picks a hit or
 * miss sound from its result. The gaze defers the hit decision to Stonegaze.resolve on the wind-up
 * tick, then draws the beam, reports petrification to bonding and sets its cooldown through
 * gazeCooldown.
 */
package com.jalmerel.titan.canon;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.titan.bond.BondingEvents;
import com.jalmerel.titan.gaze.Stonegaze;
import com.jalmerel.titan.gaze.StonegazeTuning;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * MEDUSA's moves: claw, double claw, tail sweep, sidestep dodge and the petrifying gaze
 */
public final class MedusaPowers {
    private MedusaPowers() {
    }

    public static final double SPEED = 0.38;

    public static final double KNOCKBACK_RESISTANCE = 0.35;

    public static final double CLAW_REACH = 2.6, CLAW_ARC = 0.35, TAIL_REACH = 3.0;
    /**
     * With DOUBLE at 0.65, the two blows of a double claw add up to 1.3 times a single claw's
     * factor.
     */
    public static final double CLAW = 1.0;
    /** each blow of the double claw lands weaker than a single claw */
    public static final double DOUBLE = 0.65;
    public static final double TAIL = 0.6;

    public static final double CLAW_SPEED = 1.25, TAIL_SPEED = 1.15;
    /**
     * Claw timeline: swing sound at tick 4, strike at tick 6, move over at tick 16.
     */
    public static final int CLAW_HIT = 6, CLAW_END = 16;
    /**
     * Double claw: sounds at ticks 3 and 15, strikes at ticks 5 and 17, move over at tick 25.
     */
    public static final int DOUBLE_HIT_1 = 5, DOUBLE_HIT_2 = 17, DOUBLE_END = 25;
    public static final int TAIL_HIT = 11, TAIL_END = 24;
    public static final int DODGE_END = 18;

    public static final int CLAW_COOLDOWN = 12, DOUBLE_COOLDOWN = 50, TAIL_COOLDOWN = 100;
    public static final int DODGE_COOLDOWN = 70;

    /**
     * MED_CLAW_L counts as a Medusa move and is ticked exactly like MED_CLAW.
     */
    public static boolean isMedusaMove(CanonTitanEntity.Move move) {
        return move == CanonTitanEntity.Move.MED_CLAW || move == CanonTitanEntity.Move.MED_CLAW_L
                || move == CanonTitanEntity.Move.MED_DOUBLE
                || move == CanonTitanEntity.Move.MED_TAIL || move == CanonTitanEntity.Move.MED_DODGE
                || move == CanonTitanEntity.Move.MED_GAZE;
    }

    /** gaze cooldown: a gaze that did not petrify recovers fastest; a petrifying one waits longer,
     * less so when powerbonded */
    public static int gazeCooldown(CanonTitanEntity entity, boolean resolved) {
        // A gaze that did not resolve gets the missed cooldown whether or not the Titan is
        // powerbonded.
        if (!resolved) {
            return StonegazeTuning.COOLDOWN_MISSED;
        }
        return entity.isPowerbonded() ? StonegazeTuning.POWERBOND_COOLDOWN : StonegazeTuning.COOLDOWN;
    }

    /** what happens on tick [tick] of a Medusa move; returns the move's end tick */
    public static int tickMove(ServerLevel level, CanonTitanEntity entity, CanonTitanEntity.Move move,
                               @Nullable LivingEntity target, int tick) {
        switch (move) {
            case MED_CLAW, MED_CLAW_L -> {
                // Turning stops once the hit tick is reached, so the facing at that point decides
                // where the strike lands.
                if (target != null && tick < CLAW_HIT) {
                    entity.turnToward(target, 25f);
                }
                if (tick == CLAW_HIT - 2) {
                    entity.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 1.3f);
                }
                if (tick == CLAW_HIT) {
                    blow(entity, entity.strikeArcPublic(target, CLAW_REACH, CLAW_ARC, CLAW, 0.35,
                            false));
                }
                return CLAW_END;
            }
            case MED_DOUBLE -> {
                // Tracking lasts until the second blow, and the final flag passed to
                // strikeArcPublic is true only for that second blow.
                if (target != null && tick < DOUBLE_HIT_2) {
                    entity.turnToward(target, 25f);
                }
                if (tick == DOUBLE_HIT_1 - 2 || tick == DOUBLE_HIT_2 - 2) {
                    entity.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 1.4f);
                }
                if (tick == DOUBLE_HIT_1 || tick == DOUBLE_HIT_2) {
                    blow(entity, entity.strikeArcPublic(target, CLAW_REACH, CLAW_ARC, DOUBLE, 0.25,
                            tick == DOUBLE_HIT_2));
                }
                return DOUBLE_END;
            }
            case MED_TAIL -> {
                if (tick == TAIL_HIT - 3) {
                    entity.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.7f);
                }
                if (tick == TAIL_HIT) {
                    blow(entity, entity.strikeArcPublic(target, TAIL_REACH, -1.0, TAIL, 1.1, false));
                    // Three sweep particles spread 1.4 blocks sideways around the body, 0.4 above
                    // its feet.
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                            entity.getX(), entity.getY() + 0.4, entity.getZ(), 3, 1.4, 0.1, 1.4, 0);
                }
                return TAIL_END;
            }
            case MED_DODGE -> {
                // (-z, 0, x) is the facing turned 90° in the horizontal plane, so facing +x
                // (1,0,0) gives (0,0,1) scaled by medusaDodgeSide()*0.32; vertical speed is kept
                // so gravity still acts.
                if (tick <= 6) {
                    Vec3 forward = entity.forward();
                    Vec3 side = new Vec3(-forward.z, 0, forward.x).scale(entity.medusaDodgeSide() * 0.32);
                    entity.setDeltaMovement(side.x, entity.getDeltaMovement().y, side.z);
                }
                if (tick == 1) {
                    entity.playSound(SoundEvents.SAND_STEP, 1f, 0.6f);
                }
                return DODGE_END;
            }
            case MED_GAZE -> {
                return tickGaze(level, entity, target, tick);
            }
            default -> {
                // A non-Medusa move reports end tick 1.
                return 1;
            }
        }
    }

    /**
     * A result above zero counts as landed: a strong-hit sound at pitch 1.1, otherwise the
     * no-damage sound at pitch 1.2.
     */
    private static void blow(CanonTitanEntity entity, int hitResult) {
        entity.playSound(hitResult > 0 ? SoundEvents.PLAYER_ATTACK_STRONG
                : SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.9f, hitResult > 0 ? 1.1f : 1.2f);
    }

    /** gaze particles: a greenish eye glow while charging, grey stone dust along a petrifying beam */
    private static final DustParticleOptions EYE_GLOW = new DustParticleOptions(
            new Vector3f(0.75f, 1.0f, 0.55f), 0.7f);
    /**
     * RGB components in 0 to 1, followed by the particle size.
     */
    private static final DustParticleOptions STONE_DUST = new DustParticleOptions(
            new Vector3f(0.62f, 0.62f, 0.58f), 1.1f);

    private static int tickGaze(ServerLevel level, CanonTitanEntity entity,
                                @Nullable LivingEntity target, int tick) {
        Vec3 eyes = Stonegaze.eyes(entity);
        if (tick < StonegazeTuning.WINDUP) {
            // charge-up: face the target and let the eyes glow
            if (target != null) {
                entity.turnToward(target, 18f);
                entity.getLookControl().setLookAt(target, 40f, 40f);
            }
            if (tick == 1) {
                entity.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, 0.5f);
            }
            if (tick % 2 == 0) {
                // Glow grows during the charge: on even ticks it sends 1 + tick/6 particles, so
                // tick 12 sends 3.
                level.sendParticles(EYE_GLOW, eyes.x, eyes.y, eyes.z, 1 + tick / 6, 0.15, 0.06, 0.15, 0);
            }
        }
        // The outcome is decided once, exactly on the wind-up tick; earlier ticks only charge.
        if (tick == StonegazeTuning.WINDUP) {
            Stonegaze.Outcome outcome = Stonegaze.resolve(entity, target);
            boolean froze = outcome == Stonegaze.Outcome.PETRIFIED;
            // the beam: a straight line from her eyes towards the target, at most 14 blocks long
            Vec3 aim = (target != null ? target.getEyePosition()
                    : eyes.add(entity.forward().scale(6.0))).subtract(eyes);
            double reach = Math.min(aim.length(), StonegazeTuning.RANGE);
            Vec3 step = aim.normalize();
            // Particles start 0.8 blocks out and step 0.9 blocks: a 5-block reach gives points at
            // 0.8, 1.7, 2.6, 3.5 and 4.4.
            for (double at = 0.8; at < reach; at += 0.9) {
                level.sendParticles(froze ? STONE_DUST : EYE_GLOW,
                        eyes.x + step.x * at, eyes.y + step.y * at, eyes.z + step.z * at, 1, 0.03, 0.03, 0.03, 0);
            }
            entity.playSound(SoundEvents.ILLUSIONER_CAST_SPELL, 0.6f, 0.6f);
            if (froze) {
                // a petrifying gaze counts as a successful ability for bonding
                BondingEvents.abilitySucceeded(entity, target);
            }
            // froze is passed as the resolved flag, so any outcome other than PETRIFIED takes the
            // missed cooldown.
            entity.cooldown(CanonTitanEntity.Move.MED_GAZE, gazeCooldown(entity, froze));
        }
        // The same end tick is returned on every tick, wind-up included.
        return StonegazeTuning.CAST_END; // end tick of the gaze move
    }
}
