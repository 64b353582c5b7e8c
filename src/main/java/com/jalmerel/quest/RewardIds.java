package com.jalmerel.quest;

import net.minecraft.resources.ResourceLocation;

/**
 * Qualifies reward ids against the {@code huntik} namespace.
 */
final class RewardIds {

    private RewardIds() {
    }

    /** Qualify a bare id against the {@code huntik} namespace; namespaced ids pass through. */
    static String qualify(String id) {
        String t = id.trim();
        // "tome" becomes "huntik:tome"; an id with a colon keeps its namespace.
        String qualified = t.contains(":") ? t : "huntik:" + t;
        // Ids that do not parse fall back to huntik:invalid. Never returns null.
        return ResourceLocation.tryParse(qualified) == null ? "huntik:invalid" : qualified;
    }
}
