package com.jalmerel.artifact.heart;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * A power drain, stored as an end time in the player's persistent data.
 * Checked on spend attempts rather than on every tick.
 */
public final class PowerDrain {
    /**
     * Holds an absolute game time, so the drain keeps running while the player is offline and is
     * measured against the player's level clock.
     */
    private static final String KEY = "huntik.power_drained_until";

    private PowerDrain() {}

    /** Drains {@code player}'s power for {@code ticks} (extends, never shortens). */
    public static void apply(Player player, int ticks) {
        // Max with the stored end keeps a short new drain from cutting an existing longer one. A
        // missing key reads as 0, so any future end replaces it.
        long until = player.level().getGameTime() + ticks;
        player.getPersistentData().putLong(KEY,
                Math.max(until, player.getPersistentData().getLong(KEY)));
    }

    /** Ticks left; 0 once clean. */
    public static long remaining(Player player) {
        // Clamped at 0, so an end time that has passed reads as no drain and the key can stay
        // without being cleared.
        return Math.max(0L, player.getPersistentData().getLong(KEY) - player.level().getGameTime());
    }

    /** Whether the power is drained right now. */
    public static boolean drained(Player player) {
        return remaining(player) > 0L;
    }

    /** Clears an active drain. */
    public static void clear(Player player) {
        player.getPersistentData().remove(KEY);
    }

    /**
     * At spend time: if the power is drained, tells the player how many seconds
     * remain and returns true; the caller refuses the cast.
     */
    public static boolean refuse(Player player) {
        if (!drained(player)) return false;
        player.displayClientMessage(Component.translatable(
                "message.huntik.power_drained", (remaining(player) + 19L) / 20L), true);
        return true;
    }
}
