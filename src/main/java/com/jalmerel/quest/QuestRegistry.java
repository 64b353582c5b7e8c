/*
 * Loads quest definitions from JSON data files on each data reload and keeps them in a static map
 * in load order. The event handler registers a new listener; the game then calls apply with every
 * file, which runs parse on each one, skips files that throw, sorts the rest and swaps in the
 * whole map with one assignment. all and get read that map. parse also records any legacy layouts
 * in a separate static map, which legacyLayout reads. qualify resolves ids that have no namespace
 * against huntik.
 */
package com.jalmerel.quest;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalmerel.HuntikMod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

/**
 * Loads datapack-defined quests from {@code data/<namespace>/quests/*.json}.
 */
@EventBusSubscriber(modid = "huntik")
public final class QuestRegistry extends SimpleJsonResourceReloadListener {

    /**
     * apply replaces this map rather than changing it, and volatile means a reader sees either the
     * previous map or the complete new one; it stays empty until the first reload.
     */
    private static volatile Map<String, QuestDefinition> quests = Map.of();

    public QuestRegistry() {
        // The directory name "quests" makes the base class collect JSON files from
        // data/<namespace>/quests/, keyed by namespace and path without the .json suffix.
        super(new Gson(), "quests");
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // Each reload event gets a new listener; the loaded data is static, so the instance holds
        // no state of its own.
        event.addListener(new QuestRegistry());
    }

    public static List<QuestDefinition> all() {
        // Returns a fresh list in sorted load order, so callers can change it without touching the
        // registry.
        return new ArrayList<>(quests.values());
    }

    public static QuestDefinition get(String key) {
        // Returns null for a key that no loaded quest produced.
        return quests.get(key);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> jsonMap, ResourceManager resourceManager, ProfilerFiller profiler) {
        List<QuestDefinition> parsed = new ArrayList<>();
        for (var entry : jsonMap.entrySet()) {
            try {
                // Any exception from conversion or parse skips only this file and is logged, so
                // one bad file does not empty the registry. Examples are a non-object file, a
                // missing objectives array or an unknown type.
                parsed.add(parse(entry.getKey(), GsonHelper.convertToJsonObject(entry.getValue(), "quest")));
            } catch (Exception e) {
                HuntikMod.LOGGER.error("Skipping invalid Huntik quest {}: {}", entry.getKey(), e.getMessage());
            }
        }
        // Deterministic order: the explicit sort order, then id.
        parsed.sort(Comparator.comparingInt(QuestDefinition::order).thenComparing(QuestDefinition::key));
        // LinkedHashMap keeps the sorted order for all(); if two quests share a key, the later one
        // in sort order replaces the earlier.
        Map<String, QuestDefinition> byKey = new LinkedHashMap<>();
        for (QuestDefinition q : parsed) {
            byKey.put(q.key(), q);
        }
        quests = byKey;
        HuntikMod.LOGGER.info("Loaded {} Huntik quests", byKey.size());
    }

    /** Legacy layouts, keyed by quest id then by layout id. Registered by {@link #parse} when a definition declares them. */
    private static final Map<String, Map<Integer, int[]>> LEGACY = new ConcurrentHashMap<>();

    /** The legacy layout for the given quest and layout id, or {@code null}. */
    @Nullable
    public static int[] legacyLayout(String missionKey, int layoutId) {
        // Two-level lookup: a quest with no legacy_layouts block gives null, and so does an
        // unknown layout id.
        Map<Integer, int[]> byId = LEGACY.get(missionKey);
        return byId == null ? null : byId.get(layoutId);
    }

    public static QuestDefinition parse(ResourceLocation id, JsonObject json) {
        // legacy_layouts maps numeric string keys to integer arrays, and they are stored under the
        // quest's full id: {"2": [4, 7]} stores layout 2 as {4, 7}. A non-numeric key makes
        // Integer.parseInt throw before LEGACY.put runs, and the quest is rejected.
        if (json.has("legacy_layouts")) {
            Map<Integer, int[]> layouts = new HashMap<>();
            for (var e : GsonHelper.getAsJsonObject(json, "legacy_layouts").entrySet()) {
                JsonArray array = e.getValue().getAsJsonArray();
                int[] layout = new int[array.size()];
                for (int i = 0; i < layout.length; i++) layout[i] = array.get(i).getAsInt();
                layouts.put(Integer.parseInt(e.getKey()), layout);
            }
            LEGACY.put(id.toString(), layouts);
        }

        // giver defaults to holotome and is lower-cased before the check, so "NPC:Guard" becomes
        // "npc:guard" and passes; any suffix after npc: is accepted.
        String giver = GsonHelper.getAsString(json, "giver", "holotome").toLowerCase(Locale.ROOT);
        if (!giver.equals("holotome") && !giver.startsWith("npc:") && !giver.equals("prophecy") && !giver.equals("story")) {
            throw new IllegalArgumentException("giver must be 'holotome', 'npc:<role>', 'prophecy' or 'story'");
        }

        List<QuestObjective> objectives = new ArrayList<>();
        // objectives is required, and getAsJsonArray throws if it is absent. Each entry needs a
        // type; target defaults to empty, count to 1 and text to empty.
        for (JsonElement element : GsonHelper.getAsJsonArray(json, "objectives")) {
            JsonObject o = GsonHelper.convertToJsonObject(element, "objective");
            String typeName = GsonHelper.getAsString(o, "type");
            ObjectiveType type = ObjectiveType.parse(typeName)
                    .orElseThrow(() -> new IllegalArgumentException("unknown objective type " + typeName));
            objectives.add(new QuestObjective(type,
                    GsonHelper.getAsString(o, "target", ""),
                    GsonHelper.getAsInt(o, "count", 1),
                    GsonHelper.getAsString(o, "text", "")));
        }
        // An explicit empty array gets past the lookup above, so this check catches it.
        if (objectives.isEmpty()) {
            throw new IllegalArgumentException("a quest needs at least one objective");
        }

        List<QuestReward> rewards = new ArrayList<>();
        // Rewards are optional, and a missing key leaves the list empty. Each id and amount passes
        // through QuestReward's constructor, which trims the id and raises the amount to at least
        // 1.
        if (json.has("rewards")) {
            for (JsonElement element : GsonHelper.getAsJsonArray(json, "rewards")) {
                JsonObject o = GsonHelper.convertToJsonObject(element, "reward");
                String typeName = GsonHelper.getAsString(o, "type");
                QuestReward.Type type = QuestReward.Type.parse(typeName)
                        .orElseThrow(() -> new IllegalArgumentException("unknown reward type " + typeName));
                rewards.add(new QuestReward(type, GsonHelper.getAsString(o, "id", ""),
                        GsonHelper.getAsInt(o, "amount", 1)));
            }
        }

        // "locator" is either one structure id ("huntik:tomb") or a list of them. Ids given without a
        // namespace resolve against huntik.
        List<String> locatorCandidates = new ArrayList<>();
        if (json.has("locator")) {
            JsonElement loc = json.get("locator");
            // A blank single string gives no candidates, but array entries are qualified without a
            // blank check.
            if (loc.isJsonArray()) {
                for (JsonElement el : loc.getAsJsonArray()) locatorCandidates.add(qualify(el.getAsString()));
            } else if (!loc.getAsString().isBlank()) {
                locatorCandidates.add(qualify(loc.getAsString()));
            }
        }

        // Arguments must follow the order of the QuestDefinition record components. requires_quest
        // is qualified like locator ids ("intro" becomes "huntik:intro"), but requires_titan and
        // requires_spell are stored as written. order defaults to 1000, so quests without it sort
        // after any quest given a smaller order.
        return new QuestDefinition(
                id,
                giver,
                GsonHelper.getAsInt(json, "min_seeker_level", 0),
                json.has("requires_quest") ? qualify(GsonHelper.getAsString(json, "requires_quest")) : "",
                GsonHelper.getAsString(json, "requires_titan", ""),
                GsonHelper.getAsString(json, "requires_spell", ""),
                List.copyOf(objectives),
                List.copyOf(rewards),
                List.copyOf(locatorCandidates),
                GsonHelper.getAsBoolean(json, "repeatable", false),
                GsonHelper.getAsInt(json, "order", 1000),
                MissionCategory.parse(GsonHelper.getAsString(json, "category", "side")),
                List.copyOf(strings(json, "unlock")),
                GsonHelper.getAsString(json, "unlock_source", ""),
                GsonHelper.getAsString(json, "clue", ""),
                GsonHelper.getAsBoolean(json, "enabled", true),
                GsonHelper.getAsBoolean(json, "ordered", false));
    }

    /** Read a string or a list of strings off the json into trimmed entries. */
    private static List<String> strings(JsonObject json, String key) {
        List<String> out = new ArrayList<>();
        // A missing key or a blank single string gives an empty list. Array entries are only
        // trimmed, so a blank entry stays as an empty string.
        if (!json.has(key)) return out;
        JsonElement el = json.get(key);
        if (el.isJsonArray()) {
            for (JsonElement e : el.getAsJsonArray()) out.add(e.getAsString().trim());
        } else if (!el.getAsString().isBlank()) {
            out.add(el.getAsString().trim());
        }
        return out;
    }

    /** Qualify an id: bare names resolve to {@code huntik:}, namespaced ones pass through. */
    static String qualify(String id) {
        String t = id.trim();
        // Any colon counts as a namespace: " tomb " becomes "huntik:tomb", and
        // "minecraft:stronghold" is kept as it is.
        return t.contains(":") ? t : "huntik:" + t;
    }
}
