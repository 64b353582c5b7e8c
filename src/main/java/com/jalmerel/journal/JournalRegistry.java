/*
 * Reload listener that reads each JSON file under the "journal" data folder whenever data is
 * reloaded, validates it and turns it into a JournalEntryDefinition. apply builds new collections
 * and publishes them by assigning volatile static fields, so readers see either the previous set
 * or the new one. A file that fails validation is skipped, logged and added to problems, and the
 * reload continues. Entries keep a sort order of order value, then id, and all() returns them in
 * that order.
 */
package com.jalmerel.journal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalmerel.HuntikMod;

import java.util.ArrayList;
import java.util.Comparator;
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
 * Data-driven Eathon's Journal entries, loaded from JSON and keyed by entry path.
 */
@EventBusSubscriber(modid = "huntik")
public final class JournalRegistry extends SimpleJsonResourceReloadListener {
    /**
     * Keyed by entry path only, so the namespace is not part of the lookup key.
     */
    private static volatile Map<String, JournalEntryDefinition> entries = Map.of();
    private static volatile List<String> problems = List.of();

    public JournalRegistry() {
        super(new Gson(), "journal");
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new JournalRegistry());
    }

    public static JournalEntryDefinition get(String entry) {
        // The null guard matters because the initial Map.of() rejects null lookups with an
        // exception.
        return entry == null ? null : entries.get(entry);
    }

    public static List<JournalEntryDefinition> all() {
        // Returns a fresh list in sorted order, so callers can modify it without touching the
        // registry.
        return new ArrayList<>(entries.values());
    }

    public static List<String> problems() {
        return problems;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> raw, ResourceManager resourceManager, ProfilerFiller profiler) {
        List<JournalEntryDefinition> loaded = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        for (Map.Entry<ResourceLocation, JsonElement> file : raw.entrySet()) {
            try {
                JsonObject json = GsonHelper.convertToJsonObject(file.getValue(), "journal entry");
                // A missing field means READABLE; a null fallback makes an unknown name come back
                // as null, which the next check turns into an error.
                PhysicalState defaultState = PhysicalState.parse(
                        GsonHelper.getAsString(json, "physical_state_default", "READABLE"), null);
                if (defaultState == null) {
                    throw new IllegalArgumentException("unknown physical_state_default");
                }
                // RESTORED is rejected as a starting state.
                if (defaultState == PhysicalState.RESTORED) {
                    throw new IllegalArgumentException("an entry cannot start RESTORED");
                }
                // Spreads default to 1 and must lie in 1 to 6 inclusive, so 0 or 7 rejects the
                // file.
                int spreads = GsonHelper.getAsInt(json, "spreads", 1);
                if (spreads < 1 || spreads > 6) {
                    throw new IllegalArgumentException("spreads must be 1-6");
                }
                List<String> visibleWhen = new ArrayList<>();
                if (json.has("visible_when")) {
                    // A non-string element makes getAsString throw, and the whole entry is skipped
                    // by the catch below.
                    for (JsonElement element : GsonHelper.getAsJsonArray(json, "visible_when")) {
                        visibleWhen.add(element.getAsString());
                    }
                }
                // The defaults are chapter "eathons_notes", order 1000 and type "TEXT". repairable
                // defaults to true only when the default state is DAMAGED.
                loaded.add(new JournalEntryDefinition(
                        file.getKey(),
                        GsonHelper.getAsString(json, "chapter", "eathons_notes"),
                        GsonHelper.getAsInt(json, "order", 1000),
                        GsonHelper.getAsString(json, "type", "TEXT"),
                        defaultState,
                        GsonHelper.getAsBoolean(json, "repairable", defaultState == PhysicalState.DAMAGED),
                        spreads,
                        json.has("art") ? GsonHelper.getAsString(json, "art") : null,
                        List.copyOf(visibleWhen)));
            } catch (Exception exception) {
                // Each failure is kept with its resource id, so problems() can report it after the
                // reload.
                String message = "journal entry " + file.getKey() + ": " + exception.getMessage();
                errors.add(message);
                HuntikMod.LOGGER.error("Skipping invalid journal entry {}: {}", file.getKey(), exception.getMessage());
            }
        }

        // Lower order values come first, for example 10 before the default 1000; ties are broken
        // alphabetically by the full id string.
        loaded.sort(Comparator.comparingInt(JournalEntryDefinition::order)
                .thenComparing(definition -> definition.id().toString()));
        Map<String, JournalEntryDefinition> byPath = new LinkedHashMap<>();
        for (JournalEntryDefinition definition : loaded) {
            // Two ids with the same path collide here: the later one in sort order replaces the
            // earlier, and keeps the earlier one's position in the map.
            byPath.put(definition.path(), definition);
        }
        // Assigned only after the whole map is built, so readers never see a half-filled registry.
        entries = byPath;
        problems = List.copyOf(errors);
        HuntikMod.LOGGER.info("Loaded {} Eathon's Journal entries", byPath.size());
    }
}
