package com.jalmerel.client;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.entity.Entity;

/**
 * Client side of {@link com.jalmerel.network.JumpscarePayload}: turns the local player to face the
 * entity's eyes; it keeps no state.
 */
public final class JumpscareClient {
    private JumpscareClient() {}

    public static void start(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        Entity target = mc.level.getEntity(entityId);
        // The entity may not be loaded on this client; the player is then left as is.
        if (target != null) {
            mc.player.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        }
    }
}
