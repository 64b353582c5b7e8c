package com.jalmerel.spell.catalog;

import com.jalmerel.entity.BubbleEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.ArmorbrandManager;
import com.jalmerel.spell.BristlebindManager;
import com.jalmerel.spell.PowerUpManager;
import com.jalmerel.spell.SpellDefinition;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared helpers for clearing statuses and shields from a target. Each method
 * returns how much it removed.
 */
public final class SpellDispel {

    private SpellDispel() {}

    /** Strip the harmful: a restraint, a bristlebinding, a bubble, a mind effect and up to eight harmful buffs. */
    public static int cleanseHarmful(LivingEntity entity) {
        // Counts one per kind of restraint, binding, bubble or mind effect cleared, plus one per
        // buff removed, so the total is at most twelve.
        int cleared = 0;
        if (RestraintManager.release(entity, true)) cleared++;
        if (BristlebindManager.dispel(entity)) cleared++;
        if (BubbleEntity.popAround(entity)) cleared++;
        if (MindManager.clear(entity)) cleared++;
        cleared += BuffManager.removeIf(entity, BuffManager::isHarmful, 8);
        return cleared;
    }

    /** Strip the beneficial from a foe: active power, buffs, a summoned weapon, a guard. */
    public static int stripBeneficial(LivingEntity entity, int budget) {
        // Each step runs only while the budget has room, in this order, so a budget of 1 prefers
        // active power over buffs, a weapon or a shield.
        int stripped = 0;
        if (stripped < budget && PowerUpManager.dispel(entity)) stripped++;
        if (stripped < budget) {
            // The remaining budget caps the buff removal; with a budget of 3 after a dispelled
            // power-up, at most two buffs go.
            stripped += BuffManager.removeIf(entity, definition -> !BuffManager.isHarmful(definition),
                budget - stripped);
        }
        if (stripped < budget && FistManager.isArmed(entity)) {
            FistManager.disarm(entity);
            stripped++;
        }
        if (stripped < budget && ArmorbrandManager.breakShield(entity)) stripped++;
        return stripped;
    }

    /**
     * Hexkill: on an ally it removes one harmful effect; on anyone else it
     * strips one beneficial effect, then tries a field, then a restraint.
     */
    public static boolean hexkill(LivingEntity caster, LivingEntity target) {
        // On an ally the first effect that clears ends the chain, so at most one thing is removed.
        if (SpellRules.isAlly(caster, target)) {
            return RestraintManager.release(target, true)
                || BristlebindManager.dispel(target)
                || BubbleEntity.popAround(target)
                || MindManager.clear(target)
                || BuffManager.removeIf(target, BuffManager::isHarmful, 1) > 0
                || FieldManager.dispelAround(target, 6.0, false, 1) > 0;
        }
        // The field radius here is 1.0, against 6.0 for an ally.
        return stripBeneficial(target, 1) > 0
            || FieldManager.dispelAround(target, 1.0, false, 1) > 0
            || RestraintManager.release(target, true);
    }

    /**
     * Break every active shield on a target: Honorguard, a Titan's power
     * guard, an armorbrand, Lightcoat, bubbles and nearby fields.
     */
    public static int breakShields(LivingEntity target) {
        int broken = 0;
        // Setting Honorguard to zero ends it for a seeker player; each shield kind adds one to the
        // count.
        if (target instanceof ServerPlayer seeker && SeekerManager.isHonorguardActive(seeker)) {
            SeekerManager.activateHonorguard(seeker, 0);
            broken++;
        }
        if (target instanceof SeekerNpcEntity npc && npc.isHonorguardActive()) {
            npc.breakHonorguard();
            broken++;
        }
        if (target instanceof TitanEntity titan && titan.isPowerGuarded()) {
            titan.setPowerGuardTicks(0);
            broken++;
        }
        if (ArmorbrandManager.breakShield(target)) broken++;
        if (BuffManager.remove(target, SpellDefinition.LIGHTCOAT)) broken++;
        if (BubbleEntity.popAround(target)) broken++;
        // Up to four nearby fields can be dispelled, so this alone can add at most four.
        broken += FieldManager.dispelAround(target, 1.0, true, 4);
        return broken;
    }
}
