/*
 * Holds one faction's identity, members, home and settings as public mutable fields. save writes
 * them to a CompoundTag, and the static load rebuilds them. Player and NPC members live in
 * insertion-ordered maps keyed by UUID. rankOf returns null for anyone who is not a player member,
 * and can passes that null on to the permission check. load drops member entries without a UUID,
 * uses defaults for missing settings, and repairs the ranks so that exactly one player record, the
 * leader's, holds LEADER.
 */
package com.jalmerel.faction;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * One faction as plain data, saved to and loaded from NBT.
 *
 * <p>NPC members are stored by id and owner only, without a reference to their entity.
 */
public final class FactionData {
    /** Format version written with each saved faction. */
    public static final int DATA_VERSION = 1;

    public final UUID id;
    public String name;
    public String tag;
    public String emblem;
    public int color;
    public UUID leader;

    /**
     * LinkedHashMap keeps the join or load order. save writes entries in that order, and the
     * /faction info listing shows them in that order.
     */
    public final Map<UUID, PlayerMember> players = new LinkedHashMap<>();
    public final Map<UUID, NpcMember> npcs = new LinkedHashMap<>();

    /**
     * Null means no home is set. load also leaves it null when the saved dimension or position
     * cannot be read.
     */
    public @Nullable GlobalPos home;

    public boolean friendlyFire;
    /**
     * protectAllies and showTags default to true, and load keeps that default for saves that lack
     * the key.
     */
    public boolean protectAllies = true;
    public boolean showTags = true;

    public long createdAt;
    public long lastRename;

    /**
     * After load, this holds the version that was read, or 0 when the key is missing. save always
     * writes the current DATA_VERSION instead of this field.
     */
    public int dataVersion = DATA_VERSION;

    public FactionData(UUID id, String name, String tag, String emblem, int color, UUID leader, long createdAt) {
        this.id = id;
        this.name = name;
        this.tag = tag;
        this.emblem = emblem;
        this.color = color;
        this.leader = leader;
        this.createdAt = createdAt;
    }

    public @Nullable FactionRank rankOf(UUID player) {
        PlayerMember m = players.get(player);
        return m == null ? null : m.rank;
    }

    /**
     * A non-member reaches FactionPermission.has with a null rank, so the outcome for outsiders
     * depends on how has handles null.
     */
    public boolean can(UUID actor, FactionPermission permission) {
        return FactionPermission.has(rankOf(actor), permission);
    }

    public static final class PlayerMember {
        public final UUID id;
        public FactionRank rank;
        public final long joinedAt;

        public PlayerMember(UUID id, FactionRank rank, long joinedAt) {
            this.id = id;
            this.rank = rank;
            this.joinedAt = joinedAt;
        }
    }

    public static final class NpcMember {
        public final UUID id;
        public UUID owner;
        public FactionRank rank;
        public final long joinedAt;

        public NpcMember(UUID id, UUID owner, FactionRank rank, long joinedAt) {
            this.id = id;
            this.owner = owner;
            this.rank = rank;
            this.joinedAt = joinedAt;
        }
    }

    /**
     * Ranks are stored by enum name, which FactionRank.parse turns back into ranks in load. The
     * "Home" compound is written only when a home is set.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putString("Name", name);
        tag.putString("Tag", this.tag);
        tag.putString("Emblem", emblem);
        tag.putInt("Color", color);
        tag.putUUID("Leader", leader);

        ListTag playerList = new ListTag();
        for (PlayerMember m : players.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", m.id);
            entry.putString("Rank", m.rank.name());
            entry.putLong("Joined", m.joinedAt);
            playerList.add(entry);
        }
        tag.put("Players", playerList);

        ListTag npcList = new ListTag();
        for (NpcMember m : npcs.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", m.id);
            entry.putUUID("Owner", m.owner);
            entry.putString("Rank", m.rank.name());
            entry.putLong("Joined", m.joinedAt);
            npcList.add(entry);
        }
        tag.put("Npcs", npcList);

        if (home != null) {
            CompoundTag pos = new CompoundTag();
            pos.putString("Dim", home.dimension().location().toString());
            pos.put("Pos", NbtUtils.writeBlockPos(home.pos()));
            tag.put("Home", pos);
        }
        tag.putBoolean("FriendlyFire", friendlyFire);
        tag.putBoolean("ProtectAllies", protectAllies);
        tag.putBoolean("ShowTags", showTags);
        tag.putLong("Created", createdAt);
        tag.putLong("LastRename", lastRename);
        tag.putInt("DataVersion", DATA_VERSION);
        return tag;
    }

    public static @Nullable FactionData load(CompoundTag tag) {
        // Without Id or Leader the entry cannot be rebuilt, so load returns null. Other missing
        // fields come back from the CompoundTag getters as "" or 0.
        if (!tag.hasUUID("Id") || !tag.hasUUID("Leader")) return null;
        FactionData f = new FactionData(
            tag.getUUID("Id"), tag.getString("Name"), tag.getString("Tag"),
            tag.getString("Emblem"), tag.getInt("Color"), tag.getUUID("Leader"), tag.getLong("Created"));
        // A missing or invalid emblem is replaced with the "amulet" emblem id.
        if (!FactionStyle.validEmblem(f.emblem)) {
            f.emblem = FactionStyle.emblemId("amulet");
        }

        // getList returns an empty list when "Players" is absent or holds no compounds, so every
        // element cast here is a CompoundTag. An entry repeating an Id replaces the earlier one.
        for (Tag t : tag.getList("Players", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            if (!entry.hasUUID("Id")) continue;
            UUID id = entry.getUUID("Id");
            // An unknown or empty rank string falls back to MEMBER.
            f.players.put(id, new PlayerMember(id,
                FactionRank.parse(entry.getString("Rank"), FactionRank.MEMBER), entry.getLong("Joined")));
        }
        for (Tag t : tag.getList("Npcs", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            // An NPC entry needs both Id and Owner; otherwise it is skipped.
            if (!entry.hasUUID("Id") || !entry.hasUUID("Owner")) continue;
            UUID id = entry.getUUID("Id");
            f.npcs.put(id, new NpcMember(id, entry.getUUID("Owner"),
                FactionRank.parse(entry.getString("Rank"), FactionRank.MEMBER), entry.getLong("Joined")));
        }

        if (tag.contains("Home", Tag.TAG_COMPOUND)) {
            CompoundTag pos = tag.getCompound("Home");
            ResourceLocation dim = ResourceLocation.tryParse(pos.getString("Dim"));
            BlockPos at = NbtUtils.readBlockPos(pos, "Pos").orElse(null);
            if (dim != null && at != null) {
                f.home = GlobalPos.of(ResourceKey.create(Registries.DIMENSION, dim), at);
            }
        }
        f.friendlyFire = tag.getBoolean("FriendlyFire");
        // contains separates a missing key, which defaults to true, from a stored false, which
        // stays false.
        f.protectAllies = !tag.contains("ProtectAllies") || tag.getBoolean("ProtectAllies");
        f.showTags = !tag.contains("ShowTags") || tag.getBoolean("ShowTags");
        f.lastRename = tag.getLong("LastRename");
        f.dataVersion = tag.getInt("DataVersion");

        // Make sure the leader has a LEADER record and no other player holds that rank.
        PlayerMember leaderRecord = f.players.get(f.leader);
        // A leader with no player entry is given a LEADER record that counts as joined when the
        // faction was created.
        if (leaderRecord == null) {
            f.players.put(f.leader, new PlayerMember(f.leader, FactionRank.LEADER, f.createdAt));
        } else {
            leaderRecord.rank = FactionRank.LEADER;
        }
        // The second pass demotes any other LEADER to OFFICER. For example, if A and B were both
        // saved as LEADER and Leader is B, then A becomes OFFICER and B stays LEADER.
        for (PlayerMember m : f.players.values()) {
            if (m.rank == FactionRank.LEADER && !m.id.equals(f.leader)) m.rank = FactionRank.OFFICER;
        }
        return f;
    }
}
