/*
 * Keeps a player's story knowledge as plain string tokens in the player's attached
 * PlayerStoryData, and builds those tokens from fixed prefixes; only discover() also asks
 * MissionUnlockService to re-check gated missions, while forget() triggers no re-check.
 */
package com.jalmerel.story;

import com.jalmerel.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;

/**
 * Reads and writes a player's discovery tokens. Adding a new token re-runs the mission-unlock
 * evaluator.
 */
public final class DiscoveryService {
    private DiscoveryService() {}

    /**
     * Returns the live attachment, so changes made through it stay with the player.
     */
    public static PlayerStoryData data(ServerPlayer player) {
        return player.getData(ModAttachments.STORY_DATA);
    }

    public static boolean has(ServerPlayer player, String id) {
        return data(player).has(id);
    }

    /** @return {@code true} if this was new knowledge (callers may announce it once). */
    public static boolean discover(ServerPlayer player, String id) {
        // A token already held makes add() return false, so the evaluator runs only once per new
        // token.
        if (!data(player).add(id)) return false;
        MissionUnlockService.evaluate(player);
        return true;
    }

    public static boolean forget(ServerPlayer player, String id) {
        return data(player).remove(id);
    }

    /**
     * Tokens follow prefix/id/suffix, e.g. structureDiscovered("tower") gives
     * "huntik:structure/tower/discovered", the exact form MissionUnlockService.tick parses back.
     */
    public static String journalRead(String key)            { return "huntik:journal/" + key + "/read"; }
    public static String journalRestoredRead(String key)    { return "huntik:journal/" + key + "/restored_read"; }
    public static String prophecyRevealed(String id)        { return "huntik:prophecy/" + id + "/revealed"; }
    public static String artifactIdentified(String id)      { return "huntik:artifact/" + id + "/identified"; }
    public static String structureDiscovered(String id)     { return "huntik:structure/" + id + "/discovered"; }
    public static String missionOverride(String missionKey) { return "huntik:mission_unlock/" + missionKey; }
}
