/*
 * Copies the local player's jump and descend keys into TitanMount's static flags on every movement
 * input update, but only while riding a mountable TitanEntity with no screen open.
 */
package com.jalmerel.client;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanMount;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/** Client-side jump/descend relays for the mounted Titan — {@link TitanMount} reads the flags. */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class TitanMountClient {
    private TitanMountClient() {}

    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        boolean mounted = event.getEntity().getVehicle() instanceof TitanEntity titan
                && TitanMount.mountable(titan) && Minecraft.getInstance().screen == null;
        // Both flags are rewritten on every update, so they fall back to false as soon as the
        // player dismounts or opens a screen, rather than staying held.
        TitanMount.inputUp = mounted && event.getInput().jumping;
        TitanMount.inputDown = mounted && QuickAccessKeys.MOUNT_DESCEND.isDown();
    }
}
