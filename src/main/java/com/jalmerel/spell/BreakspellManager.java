package com.jalmerel.spell;

import com.jalmerel.spell.catalog.KnowledgeLock;
import com.jalmerel.spell.catalog.SpellDispel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Throwing Breakspell — cleanse. */
public final class BreakspellManager {
    /**
     * Reach in blocks for the line-of-sight search.
     */
    public static final double REACH = 12.0;

    private BreakspellManager() {}

    /**
     * Throwing Breakspell — cleanse.
     *
     * <p>Targets the living entity in sight within {@link #REACH}, or the caster
     * when none is found, strips every harmful effect, dispels harmful spells and
     * breaks the caster's knowledge seal. Crouching throws Breakspell only at the
     * caster. Always returns {@code true}.
     */
    public static boolean cleanseTarget(ServerPlayer caster) {
        LivingEntity target = pickTarget(caster);
        if (target == null) {
            // Self-cleanse target — cleanse the caster.
            target = caster;
        }
        List<MobEffectInstance> stripped = new ArrayList<>();
        for (MobEffectInstance inst : target.getActiveEffects()) {
            // Strips every effect that is not beneficial, so neutral effects are removed as well
            // as harmful ones.
            if (!inst.getEffect().value().isBeneficial()) {
                stripped.add(inst);
            }
        }
        // Removal happens in a second pass, because changing the active effect collection while
        // iterating it would fail.
        for (MobEffectInstance inst : stripped) {
            target.removeEffect(inst.getEffect());
        }
        int dispelled = SpellDispel.cleanseHarmful(target);
        // The seal break applies to the caster even when someone else is targeted.
        if (KnowledgeLock.breakSeal(caster)) {
            dispelled++;
        }
        // Null padding makes stripped.size() the total of effects plus dispels, for the message
        // count only.
        for (int i = 0; i < dispelled; i++) stripped.add(null);
        if (target == caster) {
            caster.displayClientMessage(Component.translatable(
                    "message.huntik.breakspell.cleansed_self", stripped.size()), true);
        } else {
            caster.displayClientMessage(Component.translatable(
                    "message.huntik.breakspell.cleansed_other", stripped.size()), true);
        }
        return true;
    }

    /** Helper — strip all harmful effects from a target. Returns count stripped. */
    public static int cleanse(LivingEntity target) {
        List<MobEffectInstance> stripped = new ArrayList<>();
        for (MobEffectInstance inst : target.getActiveEffects()) {
            if (!inst.getEffect().value().isBeneficial()) {
                stripped.add(inst);
            }
        }
        for (MobEffectInstance inst : stripped) {
            target.removeEffect(inst.getEffect());
        }
        return stripped.size();
    }

    // --- Targeting helpers --------------------------------------------------

    private static LivingEntity pickTarget(ServerPlayer caster) {
        // Crouching throws Breakspell only at the caster (self-cleanse).
        if (caster.isShiftKeyDown() || caster.isCrouching()) return null;
        ServerLevel level = caster.serverLevel();
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        Vec3 end = eye.add(look.scale(REACH));
        // Inflated by 1.5 so entities near the ray but outside a tight box still count as
        // candidates.
        AABB search = caster.getBoundingBox().expandTowards(look.scale(REACH)).inflate(1.5);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, caster, eye, end, search,
                e -> e instanceof LivingEntity le && e != caster && le.isAlive() && !e.isSpectator());
        return hit != null && hit.getEntity() instanceof LivingEntity le ? le : null;
    }
}
