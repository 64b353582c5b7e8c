/*
 * Keeps every faction, the player and companion indexes, non-neutral relations, pending invites
 * and relation requests, and member summaries in one save stored in the overworld's data storage.
 * get loads or creates it, caches the instance per server, and hands it to the legacy import until
 * legacyMigrated is true. load rebuilds the maps from NBT, dropping records that point at missing
 * factions, then calls reindex so playerIndex and npcIndex match the faction rosters; save writes
 * the same keys back. Relations use an order-independent pair key, so (a, b) and (b, a) reach one
 * entry.
 */
package com.jalmerel.faction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** All factions. SavedData so it survives restarts. */
public final class FactionSavedData extends SavedData {
    /**
     * Key of the saved-data entry in the overworld's data storage; get reads and creates the
     * instance under this id.
     */
    static final String FILE_ID = "huntik_factions";
    private static final SavedData.Factory<FactionSavedData> FACTORY = new SavedData.Factory<>(FactionSavedData::new,
        FactionSavedData::load);

    /**
     * Insertion-ordered, so name and tag lookups, reindex and the duplicate-member pass in load
     * all favour the faction stored first.
     */
    final Map<UUID, FactionData> factions = new LinkedHashMap<>();      // id → faction
    /**
     * Derived from the rosters by reindex and never written by save; call reindex after changing
     * any faction's players or npcs, or factionOfPlayer goes stale.
     */
    final Map<UUID, UUID> playerIndex = new HashMap<>();                // player → faction id
    final Map<UUID, UUID> npcIndex = new HashMap<>();                   // companion NPC → faction id
    /**
     * Only non-neutral pairs are kept: setRelation removes the entry for NEUTRAL, and relation
     * returns NEUTRAL for any missing key.
     */
    final Map<String, FactionRelation> relations = new HashMap<>();     // pairKey → relation (non-neutral)
    final List<Invite> invites = new ArrayList<>();
    final List<RelationRequest> requests = new ArrayList<>();
    /**
     * Summaries are saved and loaded separately from the rosters, keyed by the player's or
     * companion's UUID.
     */
    final Map<UUID, MemberSummaries.PlayerSummary> playerSummaries = new HashMap<>();
    final Map<UUID, MemberSummaries.CompanionSummary> companions = new HashMap<>();
    /**
     * While false, get skips its cache and runs the legacy import on each call; load restores it
     * from the LegacyMigrated key.
     */
    boolean legacyMigrated;

    /**
     * Times are overworld game ticks: FactionViews.build compares expiresAt with getGameTime and
     * divides the remainder by 20 to get seconds.
     */
    public record Invite(UUID faction, UUID player, UUID inviter, long createdAt, long expiresAt) {}
    public enum RequestKind { ALLIANCE, PEACE }
    /**
     * source and target are faction ids; load keeps a request only when both factions still exist.
     */
    public record RelationRequest(RequestKind kind, UUID source, UUID target, long createdAt, long expiresAt) {}

    FactionSavedData() {}

    /**
     * Holds the instance for the last server seen; a different server object forces a fresh lookup
     * through the data storage.
     */
    private static MinecraftServer cachedServer;
    private static FactionSavedData cached;

    /**
     * The fast path applies only for the same server after migration. Otherwise computeIfAbsent
     * reads the stored entry through load or builds an empty instance, and that result replaces
     * the cache before migration runs.
     */
    public static FactionSavedData get(MinecraftServer server) {
        FactionSavedData hit = cached;
        if (hit != null && cachedServer == server && hit.legacyMigrated) return hit;
        FactionSavedData data = server.overworld().getDataStorage()
            .computeIfAbsent(FACTORY, FILE_ID);
        cachedServer = server;
        cached = data;
        if (!data.legacyMigrated) {
            LegacyFactionImport.migrate(server, data);
        }
        return data;
    }

    /** Order-independent key for a relation pair. */
    static String pairKey(UUID a, UUID b) {
        // Puts the smaller UUID by compareTo first and joins with a bar, so pairKey(a, b) and
        // pairKey(b, a) give the same string; save splits on that bar to recover both ids.
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /** Case/whitespace-insensitive form used for name lookups. */
    public static String normalize(String name) {
        // Trims, collapses whitespace runs to one space and lower-cases with the root locale, so "
        // Iron   Wolves " becomes "iron wolves"; null maps to the empty string.
        return name == null ? "" : name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    @Nullable
    public FactionData faction(@Nullable UUID id) {
        return id == null ? null : factions.get(id);
    }

    @Nullable
    public FactionData factionOfPlayer(UUID player) {
        return faction(playerIndex.get(player));
    }

    @Nullable
    public FactionData factionByName(String name) {
        String key = normalize(name);
        // Linear scan comparing normalized names; the first match in insertion order wins.
        for (FactionData f : factions.values()) if (normalize(f.name).equals(key)) return f;
        return null;
    }

    @Nullable
    public FactionData factionByTag(String tag) {
        // Only the argument is trimmed; stored tags are compared as they are, ignoring case, and
        // the first match wins.
        for (FactionData f : factions.values()) if (f.tag.equalsIgnoreCase(tag.trim())) return f;
        return null;
    }

    public FactionRelation relation(UUID a, UUID b) {
        // A faction is always ALLIED with itself; this check runs before the map, so self-pairs
        // never consult it.
        if (a.equals(b)) return FactionRelation.ALLIED;
        return relations.getOrDefault(pairKey(a, b), FactionRelation.NEUTRAL);
    }

    void setRelation(UUID a, UUID b, FactionRelation relation) {
        // NEUTRAL is stored as absence of a key. Either branch marks the data dirty so the change
        // is saved.
        if (relation == FactionRelation.NEUTRAL) {
            relations.remove(pairKey(a, b));
        } else {
            relations.put(pairKey(a, b), relation);
        }
        setDirty();
    }

    /** Rebuilds the player/companion → faction indexes after structural changes. */
    void reindex() {
        // Clearing first drops ids no longer in any roster. putIfAbsent keeps the first faction in
        // insertion order when an id appears in several rosters.
        playerIndex.clear();
        npcIndex.clear();
        for (FactionData f : factions.values()) {
            for (UUID p : f.players.keySet()) playerIndex.putIfAbsent(p, f.id);
            for (UUID n : f.npcs.keySet()) npcIndex.putIfAbsent(n, f.id);
        }
    }

    public MemberSummaries.PlayerSummary playerSummary(UUID player) {
        // Creates and stores an empty summary on first access, so callers never get null.
        return playerSummaries.computeIfAbsent(player, k -> new MemberSummaries.PlayerSummary());
    }

    public String playerName(UUID player) {
        MemberSummaries.PlayerSummary s = playerSummaries.get(player);
        // With no summary or an empty name, falls back to the first eight characters of the UUID
        // string.
        return s == null || s.name.isEmpty() ? player.toString().substring(0, 8) : s.name;
    }

    private static FactionSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        FactionSavedData data = new FactionSavedData();
        data.legacyMigrated = tag.getBoolean("LegacyMigrated");
        for (Tag e : tag.getList("Factions", Tag.TAG_COMPOUND)) {
            FactionData f = FactionData.load((CompoundTag) e);
            // Factions that fail to load or have no players are skipped, so later records
            // referring to them are discarded as well.
            if (f != null && !f.players.isEmpty()) data.factions.put(f.id, f);
        }
        // A player belongs to one faction only: a non-leader member already listed
        // in an earlier faction is dropped from the later one.
        Set<UUID> seen = new HashSet<>();
        for (FactionData f : data.factions.values()) {
            // Example: if P is a plain member of F1 and then F2, P stays in F1 and is removed from
            // F2. Leaders are never removed here, so a leader who is also an earlier faction's
            // member stays in both, and reindex maps them to the earlier faction.
            f.players.keySet().removeIf(p -> !p.equals(f.leader) && !seen.add(p));
            // The leader is marked as seen after its own faction's pass, so it still removes the
            // same id from later factions.
            seen.add(f.leader);
        }
        for (Tag e : tag.getList("Relations", Tag.TAG_COMPOUND)) {
            CompoundTag r = (CompoundTag) e;
            if (!r.hasUUID("A") || !r.hasUUID("B")) continue;
            UUID a = r.getUUID("A");
            UUID b = r.getUUID("B");
            FactionRelation rel = FactionRelation.parse(r.getString("Relation"));
            // Keeps only non-neutral relations between two distinct factions that both loaded.
            if (rel != FactionRelation.NEUTRAL && data.factions.containsKey(a) && data.factions.containsKey(b) && !a.equals(b)) {
                data.relations.put(pairKey(a, b), rel);
            }
        }
        for (Tag e : tag.getList("Invites", Tag.TAG_COMPOUND)) {
            CompoundTag i = (CompoundTag) e;
            if (!i.hasUUID("Faction") || !i.hasUUID("Player") || !i.hasUUID("Inviter")) continue;
            // Invites whose faction was dropped are discarded; the player and inviter ids are not
            // checked against anything.
            if (!data.factions.containsKey(i.getUUID("Faction"))) continue;
            data.invites.add(new Invite(i.getUUID("Faction"), i.getUUID("Player"), i.getUUID("Inviter"),
                i.getLong("Created"), i.getLong("Expires")));
        }
        for (Tag e : tag.getList("Requests", Tag.TAG_COMPOUND)) {
            CompoundTag r = (CompoundTag) e;
            if (!r.hasUUID("Source") || !r.hasUUID("Target")) continue;
            if (!data.factions.containsKey(r.getUUID("Source")) || !data.factions.containsKey(r.getUUID("Target"))) continue;
            // Only the exact string PEACE gives PEACE; any other or missing kind loads as
            // ALLIANCE.
            RequestKind kind = "PEACE".equals(r.getString("Kind")) ? RequestKind.PEACE : RequestKind.ALLIANCE;
            data.requests.add(new RelationRequest(kind, r.getUUID("Source"), r.getUUID("Target"),
                r.getLong("Created"), r.getLong("Expires")));
        }
        CompoundTag players = tag.getCompound("PlayerSummaries");
        for (String key : players.getAllKeys()) {
            // A key that is not a valid UUID string makes UUID.fromString throw
            // IllegalArgumentException, and only that entry is skipped.
            try {
                data.playerSummaries.put(UUID.fromString(key),
                    MemberSummaries.PlayerSummary.load(players.getCompound(key)));
            } catch (IllegalArgumentException ignored) {}
        }
        CompoundTag companions = tag.getCompound("Companions");
        for (String key : companions.getAllKeys()) {
            try {
                data.companions.put(UUID.fromString(key),
                    MemberSummaries.CompanionSummary.load(companions.getCompound(key)));
            } catch (IllegalArgumentException ignored) {}
        }
        // The indexes are rebuilt from the cleaned rosters because the tag does not contain them.
        data.reindex();
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // DataVersion is written, but load does not read it.
        tag.putInt("DataVersion", 1);
        tag.putBoolean("LegacyMigrated", legacyMigrated);
        ListTag list = new ListTag();
        for (FactionData f : factions.values()) list.add(f.save());
        tag.put("Factions", list);
        ListTag rel = new ListTag();
        relations.forEach((key, value) -> {
            // The bar is escaped because split takes a regex; the two parts are the UUID strings
            // joined by pairKey.
            String[] parts = key.split("\\|");
            CompoundTag relation = new CompoundTag();
            relation.putUUID("A", UUID.fromString(parts[0]));
            relation.putUUID("B", UUID.fromString(parts[1]));
            relation.putString("Relation", value.name());
            rel.add(relation);
        });
        tag.put("Relations", rel);
        ListTag inv = new ListTag();
        for (Invite i : invites) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Faction", i.faction());
            t.putUUID("Player", i.player());
            t.putUUID("Inviter", i.inviter());
            t.putLong("Created", i.createdAt());
            t.putLong("Expires", i.expiresAt());
            inv.add(t);
        }
        tag.put("Invites", inv);
        ListTag req = new ListTag();
        for (RelationRequest r : requests) {
            CompoundTag t = new CompoundTag();
            t.putString("Kind", r.kind().name());
            t.putUUID("Source", r.source());
            t.putUUID("Target", r.target());
            t.putLong("Created", r.createdAt());
            t.putLong("Expires", r.expiresAt());
            req.add(t);
        }
        tag.put("Requests", req);
        CompoundTag players = new CompoundTag();
        playerSummaries.forEach((id, s) -> players.put(id.toString(), s.save()));
        tag.put("PlayerSummaries", players);
        CompoundTag companions = new CompoundTag();
        this.companions.forEach((id, s) -> companions.put(id.toString(), s.save()));
        tag.put("Companions", companions);
        return tag;
    }
}
