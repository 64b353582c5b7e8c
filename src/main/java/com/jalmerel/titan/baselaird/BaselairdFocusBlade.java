/*
 * Keeps timed damage boosts for living entities, keyed by entity UUID, each holding the granting
 * titan's UUID and an expiry game time. A low-priority incoming-damage handler scales up hits from
 * any boosted living attacker that is not a titan. Expired entries are removed only when a check
 * finds them.
 */
package com.jalmerel.titan.baselaird;

import com.jalmerel.entity.TitanEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "huntik")
public final class BaselairdFocusBlade {

    /**
     * until is an absolute game time, not a count of remaining ticks.
     */
    private record Grant(UUID titan, long until) {
    }

    private static final Map<UUID, Grant> GRANTS = new ConcurrentHashMap<>();

    private BaselairdFocusBlade() {
    }

    public static void grant(LivingEntity entity, TitanEntity titan, int duration) {
        // A new grant replaces any earlier one for the same entity; at game time 1000 with
        // duration 200, the boost holds while the time stays below 1200.
        GRANTS.put(entity.getUUID(), new Grant(titan.getUUID(), entity.level().getGameTime() + duration));
    }

    public static boolean active(LivingEntity entity) {
        Grant grant = GRANTS.get(entity.getUUID());
        if (grant == null) {
            return false;
        } else if (entity.level().getGameTime() >= grant.until()) {
            // Lazy cleanup: an expired entry stays in the map until a check after its expiry
            // removes it.
            GRANTS.remove(entity.getUUID());
            return false;
        }
        return true;
    }

    public static boolean grantedBy(LivingEntity entity, TitanEntity titan) {
        Grant grant = GRANTS.get(entity.getUUID());
        return grant != null && grant.titan().equals(titan.getUUID()) && active(entity);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide || event.getAmount() <= 0f) {
            return;
        } else if (!(event.getSource().getEntity() instanceof LivingEntity owner) || owner instanceof TitanEntity) {
            return;
        } else if (owner == event.getEntity() || !active(owner)) {
            return;
        }
        // With the 0.25 bonus the factor is 1.25, so an 8-point hit becomes 10.
        event.setAmount(
            event.getAmount() * (float) (1.0 + BaselairdTuning.FOCUS_BLADE_BONUS)
        );
    }
}
