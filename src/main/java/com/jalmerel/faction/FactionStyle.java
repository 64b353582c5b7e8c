/*
 * Lists the allowed faction emblems and preset colors and converts between bare emblem names and
 * ids carrying the huntik:emblems/ prefix; validEmblem and validColor check input against these
 * lists.
 */
package com.jalmerel.faction;

import java.util.List;

/** Emblem icons and preset colors. */
public final class FactionStyle {
    private FactionStyle() {}

    public static final List<String> EMBLEMS = List.of(
        "amulet", "eye", "shield", "blade", "wing", "flame", "rune", "crown",
        "spiral", "compass", "claw", "star");

    /**
     * Each entry is a 24-bit RGB value, and validColor accepts only an exact match.
     */
    public static final int[] COLORS = {
        0x58E58A, 0x3FC7E8, 0x4F7BFF, 0x9A6BFF, 0xE85FD0, 0xFF5A5A, 0xFF9B3D,
        0xFFD447, 0xB8E04A, 0x2FB5A0, 0xC9D3CF, 0x8A6A4A};

    public static String emblemId(String name) {
        return "huntik:emblems/" + name;
    }

    public static boolean validEmblem(String id) {
        if (id == null || !id.startsWith("huntik:emblems/")) return false;
        return EMBLEMS.contains(id.substring("huntik:emblems/".length()));
    }

    public static String emblemName(String id) {
        // Strips the prefix without checking EMBLEMS; null or unprefixed ids fall back to amulet.
        return id != null && id.startsWith("huntik:emblems/") ? id.substring("huntik:emblems/".length()) : "amulet";
    }

    public static boolean validColor(int color) {
        for (int c : COLORS) if (c == color) return true;
        return false;
    }
}
