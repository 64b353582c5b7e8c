/*
 * Loads prophecy definitions from JSON data files on each server data reload and publishes them as
 * one shared map keyed by prophecy key. The reload-listener event registers a fresh instance. The
 * reload machinery then passes it the parsed files, and apply builds a complete new map before
 * swapping it into the volatile field. Readers of get and all therefore see either the old set or
 * the new set. Each file is parsed on its own, so a bad file is logged and skipped without
 * stopping the rest.
 */
package com.jalmerel.prophecy;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalmerel.HuntikMod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

/**
 * Prophecies are <em>data-driven</em> — each is a JSON file in the
 * {@code prophecies} data directory, reloaded with the other server data.
 */
@EventBusSubscriber(modid = "huntik")
public final class ProphecyRegistry extends SimpleJsonResourceReloadListener {

    public static final String NOSTRADAMUS_AVALON = "huntik:nostradamus_avalon";

    /**
     * Replaced as a whole on each reload and never mutated in place; volatile makes the new map
     * visible to threads reading through get and all. It starts empty, so lookups before the first
     * reload return null.
     */
    private static volatile Map<String, ProphecyDefinition> prophecies = Map.of();

    public ProphecyRegistry() {
        // The superclass reads every JSON file under the prophecies data directory and passes them
        // to apply.
        super(new Gson(), "prophecies");
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new ProphecyRegistry());
    }

    /** Null when {@code id} is null or the prophecy is unknown. */
    public static ProphecyDefinition get(String id) {
        return id == null ? null : prophecies.get(id);
    }

    public static Collection<ProphecyDefinition> all() {
        // Returns the values of whichever map is current at call time; a later reload swaps in a
        // new map, so a caller holding this collection keeps seeing the older set.
        return prophecies.values();
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        // Entries keep the order in which files arrive, and a later file whose key matches an
        // earlier one overwrites it.
        Map<String, ProphecyDefinition> loaded = new LinkedHashMap<>();
        for (var entry : files.entrySet()) {
            try {
                JsonObject json = GsonHelper.convertToJsonObject(entry.getValue(), "prophecy");
                ProphecyDefinition definition = parse(entry.getKey(), json);
                loaded.put(definition.key(), definition);
            } catch (Exception e) {
                HuntikMod.LOGGER.error("Skipping invalid Huntik prophecy {}: {}", entry.getKey(), e.getMessage());
            }
        }
        // Assigned only after the loop, so the published map is never partly filled.
        prophecies = loaded;
        HuntikMod.LOGGER.info("Loaded {} Huntik prophecies", loaded.size());
    }

    /**
     * Missing fields fall back to defaults. Without conditions or moonlight there is no moonlight
     * requirement, and missing strings become empty. lines defaults to 4 and must be 1 to 8,
     * otherwise the whole file is rejected. notes defaults to 0 and is clamped, so 12 becomes 8
     * and -3 becomes 0.
     */
    static ProphecyDefinition parse(ResourceLocation id, JsonObject json) {
        boolean moonlight = json.has("conditions")
                && GsonHelper.getAsBoolean(GsonHelper.getAsJsonObject(json, "conditions"), "moonlight", false);
        List<String> lore = new ArrayList<>();
        if (json.has("lore_unlocks")) {
            for (JsonElement element : GsonHelper.getAsJsonArray(json, "lore_unlocks")) {
                lore.add(element.getAsString());
            }
        }
        int lines = GsonHelper.getAsInt(json, "lines", 4);
        if (lines < 1 || lines > 8) {
            throw new IllegalArgumentException("lines must be 1-8");
        }
        return new ProphecyDefinition(
                id,
                ResourceLocation.parse(GsonHelper.getAsString(json, "required_artifact", "huntik:nostradamus_scrying_glass")),
                ResourceLocation.parse(GsonHelper.getAsString(json, "source", "huntik:quatrain_stone")),
                moonlight,
                lines,
                Math.max(0, Math.min(8, GsonHelper.getAsInt(json, "notes", 0))),
                GsonHelper.getAsString(json, "associated_quest", ""),
                GsonHelper.getAsString(json, "discovery_flag", ""),
                List.copyOf(lore),
                GsonHelper.getAsString(json, "next_clue", ""));
    }
}
