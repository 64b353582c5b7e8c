package com.jalmerel.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Client side of {@link com.jalmerel.network.JumpscarePayload}: remembers which entity started a
 * jumpscare and when, for as long as it lasts.
 */
public final class JumpscareClient {
    /** Length of a jumpscare in ticks. */
    public static final int DURATION = 30;

    private static int entityId = -1;
    private static long startTick;

    private JumpscareClient() {}

    /** Starts a jumpscare for the entity with this id; an unknown id is ignored. */
    public static void start(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity entity = mc.level.getEntity(entityId);
        if (entity == null) return;
        JumpscareClient.entityId = entityId;
        startTick = mc.level.getGameTime();
    }

    public static boolean isActive() {
        Minecraft mc = Minecraft.getInstance();
        return entityId >= 0 && mc.level != null && mc.level.getGameTime() - startTick < DURATION;
    }

    /** The entity of the running jumpscare, or -1. */
    public static int entityId() {
        return isActive() ? entityId : -1;
    }
}
