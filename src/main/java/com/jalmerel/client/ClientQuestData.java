/*
 * Holds the latest holotome sync as a static snapshot. apply() replaces every field and bumps a
 * version counter, which readers can compare against a remembered value to notice changes. Until
 * the first sync, every getter returns empty or neutral values.
 */
package com.jalmerel.client;

import com.jalmerel.network.HolotomeSyncPayload;
import com.jalmerel.quest.QuestView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Client-side holotome state fed by {@link HolotomeSyncPayload}. */
public final class ClientQuestData {

    private static List<QuestView> quests = List.of();
    private static String tracked = "";
    private static HolotomeSyncPayload.Locator locator = HolotomeSyncPayload.Locator.NONE;
    /**
     * Keys are either plain titan ids or "<titanId>#at:<place>" entries that stationed() splits
     * out.
     */
    private static Map<String, Integer> titanStatus = new HashMap<>();
    private static int version;

    private ClientQuestData() {
    }

    public static void apply(HolotomeSyncPayload data) {
        quests = data.quests();
        tracked = data.tracked();
        locator = data.locator();
        // A fresh map is built and swapped in rather than edited in place. A duplicate id in the
        // payload keeps the later entry.
        Map<String, Integer> statuses = new HashMap<>();
        for (HolotomeSyncPayload.TitanEntry e : data.titans()) {
            statuses.put(e.id(), e.status());
        }
        titanStatus = statuses;
        // The version rises on every apply, even when the data is identical.
        version++;
    }

    public static List<QuestView> quests() {
        return quests;
    }

    public static QuestView quest(String questId) {
        // Linear scan; returns the first quest with a matching id, or null.
        for (QuestView q : quests) {
            if (q.id().equals(questId)) {
                return q;
            }
        }
        return null;
    }

    public static String tracked() {
        return tracked;
    }

    public static HolotomeSyncPayload.Locator locator() {
        return locator;
    }

    /** Status entries keyed "<titanId>#at:<place>", returned with the prefix stripped. */
    public static java.util.Map<String, Integer> stationed(String titanId) {
        // For example, titanId "t1" turns key "t1#at:castle" into "castle". The "#at:" in the
        // prefix stops "t" from matching "t1" keys. Order follows the HashMap's unspecified
        // iteration order.
        java.util.Map<String, Integer> out = new java.util.LinkedHashMap<>();
        String prefix = titanId + "#at:";
        for (java.util.Map.Entry<String, Integer> e : titanStatus.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                out.put(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        return out;
    }

    /** The status the server reported for a titan, or 0 when it reported nothing. */
    public static int titanStatus(String id) {
        // Both unreported ids and the empty pre-sync map give 0.
        return titanStatus.getOrDefault(id, 0);
    }

    public static int version() {
        return version;
    }
}
