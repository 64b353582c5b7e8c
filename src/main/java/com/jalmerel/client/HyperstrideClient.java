package com.jalmerel.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Per-entity Hyperstride state on the client: the on/off flag sent by
 * {@link com.jalmerel.network.HyperstrideStatePayload} and the timed pulse started by a fresh
 * Powerstride aura in {@link SpellAuraClient}. {@link HyperstrideLegLayer} reads it.
 */
public final class HyperstrideClient {
    /**
     * Only true is stored; false removes the entry, so containsKey is the test.
     */
    private static final Map<Integer, Boolean> ACTIVE = new HashMap<>();
    /** Game tick at which each entity's pulse ends. */
    private static final Map<Integer, Long> PULSE_UNTIL = new HashMap<>();

    private HyperstrideClient() {}

    public static void setActive(int entityId, boolean active) {
        if (active) ACTIVE.put(entityId, true);
        else ACTIVE.remove(entityId);
    }

    /** A pulse lasts {@code duration} ticks from now; a shorter repeat never cuts a longer one. */
    public static void pulse(int entityId, int duration) {
        // A negative duration counts as 0. At tick 1000, pulse(id, 40) ends at 1040. A later
        // pulse(id, 10) at tick 1010 would end at 1020, so the max keeps 1040.
        long until = now() + Math.max(0, duration);
        PULSE_UNTIL.merge(entityId, until, Math::max);
    }

    public static boolean isActive(int entityId) {
        if (ACTIVE.containsKey(entityId)) return true;
        Long until = PULSE_UNTIL.get(entityId);
        if (until == null) return false;
        // An expired pulse is dropped when it is read.
        if (now() >= until) {
            PULSE_UNTIL.remove(entityId);
            return false;
        }
        return true;
    }

    private static long now() {
        Minecraft mc = Minecraft.getInstance();
        // Without a level the time reads as 0.
        return mc.level == null ? 0L : mc.level.getGameTime();
    }
}
