/*
 * Raises damage dealt by Legendary Titans by a factor of 1.5, both through a pure helper and
 * through an incoming-damage listener that rewrites the event amount on the server.
 */
package com.jalmerel.titan;

import com.jalmerel.entity.TitanEntity;

import javax.annotation.Nullable;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "huntik")
public final class LegendaryAttackRule {
    public static final float LEGENDARY_DAMAGE_DEALT = 1.5F;

    private LegendaryAttackRule() {}

    @Nullable
    public static TitanEntity legendaryAttacker(DamageSource source) {
        // Damage that bypasses invulnerability is never boosted, so such sources return null
        // before any attacker check.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return null;
        }
        // The causing entity is checked before the direct one, so a Legendary causing Titan is
        // returned ahead of whatever direct entity carried the hit.
        if (source.getEntity() instanceof TitanEntity titan
                && titan.definition().isLegendary()) {
            return titan;
        }
        if (source.getDirectEntity() instanceof TitanEntity direct
                && direct.definition().isLegendary()) {
            return direct;
        }
        return null;
    }

    /**
     * Applies the same scaling as the listener without touching an event: 10 damage from a
     * Legendary attacker returns 15, and 10 from anyone else stays 10.
     */
    public static float apply(DamageSource source, float damage) {
        return legendaryAttacker(source) == null
                ? damage
                : damage * LEGENDARY_DAMAGE_DEALT;
    }

    @SubscribeEvent
    public static void onIncomingDamage(
            LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide
                || event.getAmount() <= 0.0F) {
            return;
        }
        TitanEntity attacker = legendaryAttacker(event.getSource());
        // A Legendary Titan that damages itself is left unscaled.
        if (attacker != null && attacker != event.getEntity()) {
            event.setAmount(event.getAmount() * LEGENDARY_DAMAGE_DEALT);
        }
    }
}
