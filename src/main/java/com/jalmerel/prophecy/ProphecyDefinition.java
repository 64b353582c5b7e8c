package com.jalmerel.prophecy;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** One prophecy's data, identified by its data id. */
public record ProphecyDefinition(
        ResourceLocation id,
        ResourceLocation requiredArtifact,
        ResourceLocation source,
        boolean requiresMoonlight,
        int lines,
        int notes,
        String associatedQuest,
        String discoveryFlag,
        List<String> loreUnlocks,
        String nextClue) {

    /** Stable key — the id string. */
    public String key() {
        // The same string langBase parses back into a ResourceLocation.
        return id.toString();
    }

    /** Translation key root: {@code prophecy.<namespace>.<path>}. */
    public static String langBase(String key) {
        // A key without a namespace parses under the default minecraft namespace.
        ResourceLocation id = ResourceLocation.parse(key);
        return "prophecy." + id.getNamespace() + "." + id.getPath();
    }
}
