/*
 * Builds the "factions" section of a NeoForge config once, in the static initializer, and keeps
 * the built result in SPEC. The public values are read through two get overloads, which return a
 * fallback supplied by the caller whenever reading throws.
 */
package com.jalmerel.faction;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Server-side limits and defaults for factions. */
public final class FactionConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.IntValue MAX_PLAYERS;
    public static final ModConfigSpec.IntValue MAX_NPCS;
    public static final ModConfigSpec.IntValue INVITE_EXPIRY_SECONDS;
    public static final ModConfigSpec.IntValue REQUEST_EXPIRY_SECONDS;
    public static final ModConfigSpec.IntValue NAME_MIN;
    public static final ModConfigSpec.IntValue NAME_MAX;
    public static final ModConfigSpec.IntValue TAG_MIN;
    public static final ModConfigSpec.IntValue TAG_MAX;
    public static final ModConfigSpec.IntValue RENAME_COOLDOWN_MINUTES;
    public static final ModConfigSpec.BooleanValue UNIQUE_TAGS;

    // Reading a value can fail before the config is loaded, so every read goes through a safe accessor.
    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("factions");
        // Each defineInRange call takes a key, a default, a minimum and a maximum. For example,
        // maxPlayersPerFaction defaults to 50 and is confined to 1..500.
        MAX_PLAYERS = b.comment("Most player members one faction may have.")
            .defineInRange("maxPlayersPerFaction", 50, 1, 500);
        MAX_NPCS = b.comment("Most recruited NPC members one faction may have (they never use player slots).")
            .defineInRange("maxNpcMembersPerFaction", 100, 0, 1000);
        INVITE_EXPIRY_SECONDS = b.comment("Seconds before a player invitation expires.")
            .defineInRange("inviteExpirySeconds", 600, 30, 86_400);
        REQUEST_EXPIRY_SECONDS = b.comment("Seconds before an alliance or peace request expires.")
            .defineInRange("relationRequestExpirySeconds", 1_800, 60, 604_800);
        // Each range is checked only against its own bounds; nothing here checks that the minimum
        // is at most the maximum (for example nameMinLength 32 with nameMaxLength 3).
        NAME_MIN = b.defineInRange("nameMinLength", 3, 1, 32);
        NAME_MAX = b.defineInRange("nameMaxLength", 24, 3, 32);
        TAG_MIN = b.defineInRange("tagMinLength", 2, 1, 5);
        TAG_MAX = b.defineInRange("tagMaxLength", 5, 2, 8);
        UNIQUE_TAGS = b.comment("Reject a tag another faction already uses.")
            .define("uniqueTags", true);
        RENAME_COOLDOWN_MINUTES = b.comment("Minutes between renames of one faction.")
            .defineInRange("renameCooldownMinutes", 60, 0, 10_080);
        // pop closes the section, so every key above is stored under [factions] in the TOML config
        // file.
        b.pop();
        SPEC = b.build();
    }

    private FactionConfig() {
    }

    /**
     * Catching Throwable means any failure, such as reading before the config has loaded, returns
     * the fallback instead of propagating.
     */
    public static int get(ModConfigSpec.IntValue value, int fallback) {
        try {
            return value.get();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    public static boolean get(ModConfigSpec.BooleanValue value, boolean fallback) {
        try {
            return value.get();
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
