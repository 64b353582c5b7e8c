package com.jalmerel.client;

import com.jalmerel.network.FactionSyncPayload;

/**
 * Client-side faction state: the player's own view fed by {@link FactionSyncPayload} and the
 * name-tag cache for other players. Reset on logout.
 */
public final class ClientFactionData {

    /** A faction's short tag and colour. */
    public record Tag(String tag, int color) {

    }

    private static FactionSyncPayload view;
    private static int version;
    /** Name-tag cache: player → tag. */
    private static final java.util.Map<java.util.UUID, Tag> TAGS = new java.util.HashMap<>();
    private static boolean trackHome;

    private ClientFactionData() {
    }

    public static void apply(FactionSyncPayload data) {
        view = data;
        // Bumped on every sync so readers can tell the view changed without comparing payloads.
        version++;
        // Losing the home (or the faction) ends tracking so the HUD never points at nothing.
        if (!data.inFaction() || !data.home().set()) {
            trackHome = false;
        }
    }

    public static FactionSyncPayload view() {
        return view;
    }

    public static int version() {
        return version;
    }

    /** Replaces the name-tag cache and refreshes visible names. */
    public static void applyTags(com.jalmerel.network.FactionTagsPayload payload) {
        // The payload is a full replacement: players missing from it lose their tag.
        TAGS.clear();
        for (com.jalmerel.network.FactionTagsPayload.Entry e : payload.entries()) {
            TAGS.put(e.player(), new Tag(e.tag(), e.color()));
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level != null) {
            // Display names are cached per player, so they must be refreshed for the new tags to
            // show.
            for (net.minecraft.world.entity.player.Player p : mc.level.players()) {
                p.refreshDisplayName();
            }
        }
    }

    /** The cached tag for a player, or null. */
    public static Tag tag(java.util.UUID player) {
        return TAGS.get(player);
    }

    /** Whether the faction-home HUD tracker is switched on. */
    public static boolean trackingHome() {
        // Checks the current view as well, since setTrackHome can switch tracking on without a
        // faction or home.
        return trackHome && view != null && view.inFaction() && view.home().set();
    }

    public static void setTrackHome(boolean track) {
        trackHome = track;
    }

    public static void clear() {
        // The version counter is kept, so it keeps rising across sessions.
        view = null;
        TAGS.clear();
        trackHome = false;
    }
}
