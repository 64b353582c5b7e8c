/*
 * Cuts spell damage on the server by the victim's Blast Protection armor levels, 5% per level up
 * to 80%. deal and dealAs mark the living victim for the current thread while the attack runs. The
 * lowest-priority incoming-damage handler then reduces that victim's first damage event and clears
 * the mark. addSpell and multiplySpell track the spell share of an event apart from its starting
 * amount, so only that share is reduced.
 */
package com.jalmerel.spell;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "huntik")
public final class SpellDamage {

    /** 每级 5%。 */
    public static final float PER_LEVEL = 0.05F;
    /**
     * Sixteen summed levels reach this cap, since 16 × 0.05 = 0.80.
     */
    public static final float MAX_REDUCTION = 0.80F;

    /**
     * Victim the handler should reduce; only set while dealAs runs on the server.
     */
    private static final ThreadLocal<LivingEntity> TARGET = new ThreadLocal<>();

    private SpellDamage() {
    }

    public static boolean deal(Entity entity, DamageSource source, float amount) {
        return dealAs(entity, () -> entity.hurt(source, amount));
    }

    /**
     * The previous mark is restored in finally, so a nested call leaves the outer target marked
     * and a thrown exception leaves no stale mark. Non-living or client-side entities run the
     * attack unmarked.
     */
    public static boolean dealAs(Entity entity, BooleanSupplier attack) {
        if (entity instanceof LivingEntity living && !living.level().isClientSide) {
            LivingEntity before = TARGET.get();
            TARGET.set(living);
            try {
                return attack.getAsBoolean();
            } finally {
                TARGET.set(before);
            }
        }
        return attack.getAsBoolean();
    }

    public static float reduction(int protectionLevel) {
        if (protectionLevel <= 0) {
            return 0F;
        }
        // Level 3 gives 0.15; level 20 gives 1.0, capped to 0.80.
        return Math.min(protectionLevel * PER_LEVEL, MAX_REDUCTION);
    }

    /**
     * Returns 0 when the enchantment is absent from the registry.
     */
    public static int blastProtection(LivingEntity entity) {
        var lookup = entity.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Holder<Enchantment> blastProtection = lookup.getHolder(Enchantments.BLAST_PROTECTION).orElse(null);
        if (blastProtection == null) {
            return 0;
        }
        int level = 0;
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            level += EnchantmentHelper.getItemEnchantmentLevel(blastProtection, entity.getItemBySlot(slot));
        }
        return level;
    }

    public static float reduction(LivingEntity entity) {
        return reduction(blastProtection(entity));
    }

    public static float reduce(LivingEntity entity, float amount) {
        if (amount <= 0F || entity.level().isClientSide) {
            return amount;
        }
        return amount * (1F - reduction(entity));
    }

    /** 目标正处于 deal 之中时整击会在事件里统一减免，这里不重复减免。 */
    public static float reducePart(LivingEntity entity, float amount) {
        return TARGET.get() == entity ? amount : reduce(entity, amount);
    }

    /**
     * Only the marked target is reduced; any other entity gets the total back unchanged.
     */
    public static float landing(LivingEntity entity, float total) {
        LivingEntity target = TARGET.get();
        if (target != entity) {
            return total;
        }
        return reduce(entity, total);
    }

    /**
     * Index 0 holds the event's amount when first seen, and index 1 holds the spell share added
     * since.
     */
    private static final Map<LivingIncomingDamageEvent, float[]> BLOWS =
        Collections.synchronizedMap(new WeakHashMap<>());

    private static float[] blow(LivingIncomingDamageEvent event) {
        return BLOWS.computeIfAbsent(event, e -> new float[] { e.getAmount(), 0F });
    }

    private static void settle(LivingIncomingDamageEvent event, float[] blow) {
        event.setAmount(blow[0] + reducePart(event.getEntity(), blow[1]));
    }

    public static void addSpell(LivingIncomingDamageEvent event, float extra) {
        float[] blow = blow(event);
        blow[1] += extra;
        settle(event, blow);
    }

    public static void multiplySpell(LivingIncomingDamageEvent event, float multiplier) {
        float[] blow = blow(event);
        // The whole amount is scaled, but the change is booked to the spell share. Base 10, no
        // spell and multiplier 1.5 give a share of 5; with 20% reduction the event gets 10 + 4 =
        // 14.
        blow[1] = (blow[0] + blow[1]) * multiplier - blow[0];
        settle(event, blow);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide) {
            return;
        }
        LivingEntity target = TARGET.get();
        if (target == null) {
            return;
        }
        if (target != victim) {
            return;
        }
        // Clearing before reducing limits this path to the victim's first event in the attack;
        // reducePart handles later ones.
        TARGET.set(null);
        event.setAmount(reduce(victim, event.getAmount()));
    }
}
