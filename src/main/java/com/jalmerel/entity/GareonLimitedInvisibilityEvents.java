package com.jalmerel.entity;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Applies a Titan's Limited Invisibility: while it is active, any entity other than the Titan's owner is
 * prevented from picking it as a target by cancelling the change-target event.
 */
@EventBusSubscriber(modid = "huntik")
public final class GareonLimitedInvisibilityEvents {
    private GareonLimitedInvisibilityEvents() {
    }

    /**
     * HIGHEST priority cancels the new target before other listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    private static void onTargetChanged(LivingChangeTargetEvent event) {
        LivingEntity target = event.getNewAboutToBeSetTarget();
        if (!(target instanceof TitanEntity gareon)
                || !gareon.isLimitedInvisibilityActive()) {
            return;
        }
        // Only the Titan's owner may still target it.
        if (gareon.getOwnerUUID() == null || !gareon.getOwnerUUID().equals(event.getEntity().getUUID())) {
            event.setCanceled(true);
        }
    }
}
