/*
 * Calls TitanControl.end for each titan leaving a server-side level, whether it was removed or
 * unloaded. Client-side leaves are ignored.
 */
package com.jalmerel.titan;

import com.jalmerel.entity.TitanEntity;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Ends titan control whenever a titan leaves a server level.
 */
@EventBusSubscriber(modid = "huntik")
public final class DendrasControlEvents {
    private DendrasControlEvents() {
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide && event.getEntity() instanceof TitanEntity titan) TitanControl.end(titan);
    }
}
