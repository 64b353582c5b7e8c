/*
 * Gates and dispatches one NPC spell cast. cast runs its checks in order: supported spell,
 * silence, Hippolyta hold-back, Thor cast rule, cooldown, then energy. A spell in DIRECT is then
 * resolved inside direct(). Any other spell is handed to the seeker's castNpcSpell, after face or
 * faceAway has turned the seeker. Only after the cast resolves does cast charge energy (except for
 * PAID_ON_RELEASE spells), start the cooldown, record Thor casts and break cover, so a cast that
 * fails to resolve costs nothing here.
 */
package com.jalmerel.npc.ai;

import com.jalmerel.amazon.AmazonQueen;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.BreakspellManager;
import com.jalmerel.spell.FallProtection;
import com.jalmerel.spell.HidesightManager;
import com.jalmerel.spell.HyperstrideManager;
import com.jalmerel.spell.SpellCastAnimations;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellSoundscape;
import com.jalmerel.spell.catalog.BuffManager;
import com.jalmerel.spell.catalog.FistManager;
import com.jalmerel.spell.catalog.RestraintManager;
import com.jalmerel.spell.catalog.SpellDispel;
import com.jalmerel.thor.ThorGuardians;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Routes one brain-chosen spell through the right execution path. Silence, cast gates, energy and cooldown are all
 * enforced here, uniformly for NPCs.
 */
public final class NpcSpellExecutor {
    /** Spells whose energy is not consumed here when the cast succeeds. */
    private static final Set<SpellDefinition> PAID_ON_RELEASE = EnumSet.of(
            SpellDefinition.BOLTFLARE, SpellDefinition.RAYPULSE, SpellDefinition.AUGERFROST,
            SpellDefinition.NULLCURSE, SpellDefinition.DARKWAVE, SpellDefinition.DARKVOID);
    /** Spells executed directly by this class instead of through the seeker's own spell casting. */
    private static final Set<SpellDefinition> DIRECT = EnumSet.of(
            SpellDefinition.DRAGONFIST, SpellDefinition.HYPERSTRIDE, SpellDefinition.HONORGUARD,
            SpellDefinition.FEATHERDROP, SpellDefinition.EVERFIGHT, SpellDefinition.NEWLIFE,
            SpellDefinition.BREAKSPELL, SpellDefinition.HIDESIGHT, SpellDefinition.TOUCHRAM);
    /** Spells an NPC never casts. */
    private static final Set<SpellDefinition> UNSUPPORTED = EnumSet.of(
            SpellDefinition.ARMORFORGE, SpellDefinition.BATTLEFORGE, SpellDefinition.THORNSTAFF, SpellDefinition.LOGOSBOOK,
            SpellDefinition.CYPHERCALL, SpellDefinition.CYPHERSUMMON, SpellDefinition.KNOWLEDGELOCK, SpellDefinition.ROPETRICK,
            SpellDefinition.DOPPLEMORPH, SpellDefinition.CLONEMASK, SpellDefinition.OATHMAKER, SpellDefinition.TELEKINESIS,
            SpellDefinition.FARSLIP, SpellDefinition.FRIENDFACE, SpellDefinition.POWERSCAN, SpellDefinition.FINDSHAPE);

    private NpcSpellExecutor() {}

    /**
     * True for every spell outside UNSUPPORTED; cast checks this before anything else.
     */
    public static boolean supports(SpellDefinition spell) {
        return !UNSUPPORTED.contains(spell);
    }

    /**
     * Casts {@code spell} at {@code target} (null targets the caster). Returns true when the spell actually went
     * live — charged and started on cooldown.
     */
    public static boolean cast(ServerLevel level, SeekerNpcEntity seeker, SpellDefinition spell,
            @Nullable LivingEntity target, @Nullable LivingEntity threat) {
        if (!supports(spell)) return false;
        // None of the checks from here through the energy test charges energy or starts a
        // cooldown, so an early false leaves both unchanged.
        if (BuffManager.hasFlag(seeker, BuffManager.Flag.SILENCED)) return false;
        if (seeker.isHippolyta() && AmazonQueen.holdsBack(seeker, false)) return false;
        if (seeker.isThorPeople() && !ThorGuardians.mayCast(seeker, spell)) return false;
        if (SeekerManager.remainingSpellCooldownGeneric(seeker, spell) > 0L) return false;
        // Energy is only checked here; the charge waits until the spell has resolved.
        if (!SeekerManager.hasEnergy(seeker, spell.energyCost())) return false;

        // A null target means a self-cast; the comparison resolvedTarget == seeker later passes a
        // null target to the cast visual.
        LivingEntity resolvedTarget = target != null ? target : seeker;
        boolean resolved;
        if (DIRECT.contains(spell)) {
            resolved = direct(level, seeker, spell, resolvedTarget);
            if (resolved) SpellCastAnimations.visual(seeker, spell, resolvedTarget == seeker ? null : resolvedTarget);
        } else {
            // SLIPSTREAM and FIREPORT turn the seeker away from the threat, and keep the current
            // heading when there is none. Other spells aimed at someone else turn toward the
            // target before castNpcSpell runs; self-targeted spells keep the current facing.
            if (spell == SpellDefinition.SLIPSTREAM || spell == SpellDefinition.FIREPORT) {
                if (threat != null) faceAway(seeker, threat);
            } else if (resolvedTarget != seeker) {
                face(seeker, resolvedTarget);
            }
            resolved = seeker.castNpcSpell(level, resolvedTarget, spell);
        }
        if (!resolved) return false;
        // PAID_ON_RELEASE spells skip the charge here. For other spells, a failed consume returns
        // false before the cooldown starts.
        if (!PAID_ON_RELEASE.contains(spell) && !SeekerManager.consumeEnergy(seeker, spell.energyCost())) return false;
        SeekerManager.startSpellCooldownGeneric(seeker, spell);
        if (seeker.isThorPeople()) ThorGuardians.noteCast(seeker, spell);
        // Any spell with a nonzero damage or control weight in SpellAiMeta breaks the seeker's
        // cover; purely supportive spells leave it intact.
        if (SpellAiMeta.of(spell).damage() > 0 || SpellAiMeta.of(spell).control() > 0) BuffManager.breakCover(seeker);
        return true;
    }

    /**
     * Each case returns whether the spell took effect, and cast charges and cools down only on
     * true. Spells outside DIRECT reach the default case and return false.
     */
    private static boolean direct(ServerLevel level, SeekerNpcEntity seeker, SpellDefinition spell, LivingEntity target) {
        switch (spell) {
            case DRAGONFIST -> {
                FistManager.arm(seeker, SpellDefinition.DRAGONFIST, 200, false);
                SpellSoundscape.cast(level, seeker, spell);
                return true;
            }
            case HYPERSTRIDE -> {
                // Success is read back through isActive after activation rather than assumed.
                HyperstrideManager.activate(seeker, 160);
                if (HyperstrideManager.isActive(seeker)) {
                    SpellSoundscape.cast(level, seeker, spell);
                    return true;
                }
                return false;
            }
            case HONORGUARD -> {
                boolean ok = seeker.activateNpcHonorguard(100);
                if (ok) SpellSoundscape.cast(level, seeker, spell);
                return ok;
            }
            case FEATHERDROP -> {
                FallProtection.grant(seeker, 100, true);
                seeker.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, true));
                SpellSoundscape.cast(level, seeker, spell);
                return true;
            }
            case EVERFIGHT -> {
                seeker.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 600, 2, false, true, true));
                seeker.brainEverfightStarted();
                SpellSoundscape.cast(level, seeker, spell);
                return true;
            }
            case NEWLIFE -> {
                // Particles and sound play only when the restore succeeds; otherwise the cast
                // counts as failed.
                boolean restored = seeker.newlifeRestoreTitan();
                if (restored) {
                    level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, seeker.getX(), seeker.getY(0.6), seeker.getZ(),
                            30, 0.5, 0.7, 0.5, 0.25);
                    SpellSoundscape.cast(level, seeker, spell);
                }
                return restored;
            }
            case BREAKSPELL -> {
                // The sound plays in every case, but the cast counts only if something was
                // cleansed or a restraint was released. For example, a target with nothing to
                // remove yields 0 + 0 and no release, so it returns false: no energy spent and no
                // cooldown.
                int cleansed = BreakspellManager.cleanse(target) + SpellDispel.cleanseHarmful(target);
                boolean released = RestraintManager.release(target, true);
                SpellSoundscape.cast(level, seeker, spell);
                return cleansed > 0 || released;
            }
            case HIDESIGHT -> {
                HidesightManager.conceal(seeker, 160);
                SpellSoundscape.cast(level, seeker, spell);
                return true;
            }
            case TOUCHRAM -> {
                // Needs a target other than the caster and a horizontal offset of at least 0.01
                // blocks (the square root of 1.0E-4) so the direction can be normalized.
                if (target == seeker) return false;
                Vec3 toward = target.position().subtract(seeker.position()).multiply(1, 0, 1);
                if (toward.lengthSqr() < 1.0E-4) return false;
                Vec3 dash = toward.normalize();
                face(seeker, target);
                // Replaces the velocity rather than adding to it: 1.7 horizontally toward the
                // target and 0.25 upward. hurtMarked makes the server send the new motion to
                // clients.
                seeker.setDeltaMovement(dash.x * 1.7, 0.25, dash.z * 1.7);
                seeker.hurtMarked = true;
                seeker.brainStartTouchram();
                SpellSoundscape.cast(level, seeker, spell);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** Points the seeker's head and body at a target. */
    public static void face(LivingEntity seeker, LivingEntity target) {
        // Aims from the eye position at the centre of the target's box. Subtracting 90 degrees
        // converts atan2 to Minecraft yaw: a target straight along +Z gives atan2(1, 0) = 90, so
        // yaw 0. Pitch is negative when the target is above, and it is clamped to ±60 degrees.
        Vec3 delta = target.getBoundingBox().getCenter().subtract(seeker.getEyePosition());
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        float yaw = (float) (Mth.atan2(delta.z, delta.x) * (180.0 / Math.PI)) - 90.0F;
        float pitch = (float) -(Mth.atan2(delta.y, horizontal) * (180.0 / Math.PI));
        seeker.setYRot(yaw);
        seeker.setYHeadRot(yaw);
        seeker.setYBodyRot(yaw);
        seeker.setXRot(Mth.clamp(pitch, -60.0F, 60.0F));
    }

    /**
     * Uses horizontal directions only and levels the pitch. A zero offset falls back to +X, which
     * gives atan2(0, 1) - 90 = -90, facing east.
     */
    private static void faceAway(LivingEntity seeker, LivingEntity threat) {
        Vec3 away = seeker.position().subtract(threat.position()).multiply(1, 0, 1);
        if (away.lengthSqr() < 1.0E-4) away = new Vec3(1.0, 0.0, 0.0);
        float yaw = (float) (Mth.atan2(away.z, away.x) * (180.0 / Math.PI)) - 90.0F;
        seeker.setYRot(yaw);
        seeker.setYHeadRot(yaw);
        seeker.setYBodyRot(yaw);
        seeker.setXRot(0.0F);
    }
}
