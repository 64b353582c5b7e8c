/*
 * Keeps player factions, their leaders and members, pending invitations and last-seen player names
 * in one world-saved object that is fetched through get, written to NBT by save and rebuilt by
 * load. Four maps share this state: factions keyed by a trimmed, lowercased name, memberships
 * mapping each player to that key, pendingInvites mapping an invited player to a key, and
 * knownPlayerNames. Each command method checks its preconditions in a fixed order and returns the
 * first failure as an OperationResult; on success it updates the maps together and calls setDirty
 * so the storage writes them out. Readers get FactionSnapshot copies, never the live Faction
 * objects.
 */
package com.jalmerel.faction;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent data for faction membership, leadership, and pending invitations. */
public final class PlayerFactionSavedData extends SavedData {
    /**
     * The message is text meant for the player; factionName carries the faction's display name on
     * success and is null on every failure.
     */
    public record OperationResult(boolean success, String message, String factionName) {
        private static OperationResult success(String message, String factionName) {
            return new OperationResult(true, message, factionName);
        }

        private static OperationResult failure(String message) {
            return new OperationResult(false, message, null);
        }
    }

    /**
     * The key is the normalized lookup key, while name keeps the casing the creator typed.
     */
    public record FactionSnapshot(String key, String name, UUID leader, Set<UUID> members) { }

    private static final String FILE_ID = "huntik_player_factions";
    /**
     * New data starts from the empty constructor; stored data goes through load, which re-checks
     * every entry.
     */
    private static final SavedData.Factory<PlayerFactionSavedData> FACTORY =
            new SavedData.Factory<>(PlayerFactionSavedData::new, PlayerFactionSavedData::load);
    /**
     * Allows 1 to 24 Unicode letters, digits, underscores or hyphens, so "Red-Team_2" matches and
     * "Red Team" fails on the space.
     */
    private static final Pattern VALID_NAME = Pattern.compile("[\\p{L}\\p{N}_-]{1,24}");

    /**
     * Keys come from normalizeName, so "Red" and "red" refer to the same faction.
     */
    private final Map<String, Faction> factions = new HashMap<>();
    /**
     * Each player maps to at most one faction key, and this map must agree with the members set of
     * that Faction.
     */
    private final Map<UUID, String> memberships = new HashMap<>();
    /**
     * A player holds at most one invitation; a later invite from another faction replaces the
     * earlier one.
     */
    private final Map<UUID, String> pendingInvites = new HashMap<>();
    private final Map<UUID, String> knownPlayerNames = new HashMap<>();

    private PlayerFactionSavedData() { }

    /**
     * computeIfAbsent returns the instance already held by the overworld's data storage, loading
     * or creating it on first use, so every caller on one server shares the same object.
     */
    public static PlayerFactionSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE_ID);
    }

    /**
     * Rebuilds the maps while enforcing the same rules as the live code: entries with an invalid
     * or repeated name or no leader are skipped, and a player listed by several factions stays
     * only in the first one read.
     */
    private static PlayerFactionSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        PlayerFactionSavedData data = new PlayerFactionSavedData();
        ListTag factionTags = tag.getList("Factions", Tag.TAG_COMPOUND);
        for (int i = 0; i < factionTags.size(); i++) {
            CompoundTag factionTag = factionTags.getCompound(i);
            String name = factionTag.getString("Name").trim();
            String key = normalizeName(name);
            // Duplicates are compared by normalized key, so a later "RED" entry is dropped when
            // "Red" was already read.
            if (!isValidName(name) || key.isEmpty() || data.factions.containsKey(key) || !factionTag.hasUUID("Leader")) {
                continue;
            }
            UUID leader = factionTag.getUUID("Leader");
            Faction faction = new Faction(name, leader);
            ListTag members = factionTag.getList("Members", Tag.TAG_COMPOUND);
            for (int j = 0; j < members.size(); j++) {
                CompoundTag memberTag = members.getCompound(j);
                if (!memberTag.hasUUID("Id")) {
                    continue;
                }
                UUID member = memberTag.getUUID("Id");
                // A player already claimed by an earlier faction is not added again.
                if (data.memberships.putIfAbsent(member, key) == null) {
                    faction.members.add(member);
                    String knownName = memberTag.getString("Name");
                    if (!knownName.isBlank()) {
                        data.knownPlayerNames.put(member, knownName);
                    }
                }
            }
            // A leader missing from the stored member list is added back, provided no earlier
            // faction already claimed them.
            if (!faction.members.contains(leader) && data.memberships.putIfAbsent(leader, key) == null) {
                faction.members.add(leader);
            }
            // A faction is registered only when its leader ended up among its members; a leader
            // claimed by an earlier faction keeps this one out.
            if (faction.members.contains(leader)) {
                data.factions.put(key, faction);
            }
        }

        ListTag inviteTags = tag.getList("PendingInvites", Tag.TAG_COMPOUND);
        for (int i = 0; i < inviteTags.size(); i++) {
            CompoundTag inviteTag = inviteTags.getCompound(i);
            String key = inviteTag.getString("Faction");
            // Invitations are read after all factions, so only invites naming a faction that
            // survived loading are kept.
            if (inviteTag.hasUUID("Player") && data.factions.containsKey(key)) {
                data.pendingInvites.put(inviteTag.getUUID("Player"), key);
            }
        }
        return data;
    }

    /**
     * Writes each faction with its display name, leader and members, attaching a member's known
     * name when one is recorded; invitations whose faction no longer exists are left out.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag factionTags = new ListTag();
        for (Map.Entry<String, Faction> entry : factions.entrySet()) {
            Faction faction = entry.getValue();
            CompoundTag factionTag = new CompoundTag();
            factionTag.putString("Name", faction.name);
            factionTag.putUUID("Leader", faction.leader);
            ListTag members = new ListTag();
            for (UUID member : faction.members) {
                CompoundTag memberTag = new CompoundTag();
                memberTag.putUUID("Id", member);
                // The name is written only when known, matching load, which ignores blank names.
                String knownName = knownPlayerNames.get(member);
                if (knownName != null) {
                    memberTag.putString("Name", knownName);
                }
                members.add(memberTag);
            }
            factionTag.put("Members", members);
            factionTags.add(factionTag);
        }
        tag.put("Factions", factionTags);

        ListTag inviteTags = new ListTag();
        pendingInvites.forEach((player, faction) -> {
            if (factions.containsKey(faction)) {
                CompoundTag invite = new CompoundTag();
                invite.putUUID("Player", player);
                invite.putString("Faction", faction);
                inviteTags.add(invite);
            }
        });
        tag.put("PendingInvites", inviteTags);
        return tag;
    }

    /**
     * A player with no membership gives a null key, which snapshot turns into an empty result.
     */
    public Optional<FactionSnapshot> factionOf(UUID player) {
        return snapshot(memberships.get(player));
    }

    /**
     * Lookup is trimmed and case-insensitive, so " RED " finds a faction created as "Red".
     */
    public Optional<FactionSnapshot> factionNamed(String name) {
        return snapshot(normalizeName(name));
    }

    public Optional<String> pendingInviteName(UUID player) {
        String key = pendingInvites.get(player);
        Faction faction = key == null ? null : factions.get(key);
        return faction == null ? Optional.empty() : Optional.of(faction.name);
    }

    /**
     * Two players who both have no faction are not treated as allies, because a null membership
     * returns false before the comparison.
     */
    public boolean sameFaction(UUID first, UUID second) {
        if (first == null || second == null) {
            return false;
        }
        String faction = memberships.get(first);
        return faction != null && faction.equals(memberships.get(second));
    }

    /**
     * Sorted by display name ignoring case, so "alpha" comes before "Beta".
     */
    public List<FactionSnapshot> factions() {
        return factions.entrySet().stream()
                .map(entry -> snapshotOf(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparing(FactionSnapshot::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Falls back to the UUID string for players never seen with a name.
     */
    public String knownName(UUID player) {
        return knownPlayerNames.getOrDefault(player, player.toString());
    }

    /**
     * put returns the previous name, so storing the same name again compares equal and skips
     * setDirty; a first sighting returns null and marks the data dirty.
     */
    public void rememberPlayer(UUID player, String name) {
        if (player != null && name != null && !name.isBlank() && !name.equals(knownPlayerNames.put(player, name))) {
            setDirty();
        }
    }

    /**
     * Checks run in order: name shape, leader not already a member, name not taken. " Wolves " is
     * trimmed to "Wolves" and stored under key "wolves"; any invitation the leader held is
     * dropped, since they now belong to a faction.
     */
    public OperationResult create(UUID leader, String leaderName, String requestedName) {
        rememberPlayer(leader, leaderName);
        String name = requestedName == null ? "" : requestedName.trim();
        if (!isValidName(name)) {
            return OperationResult.failure("Faction names must contain 1-24 letters, numbers, underscores, or hyphens.");
        }
        if (memberships.containsKey(leader)) {
            return OperationResult.failure("You are already in a faction.");
        }
        String key = normalizeName(name);
        if (factions.containsKey(key)) {
            return OperationResult.failure("A faction named '" + name + "' already exists.");
        }
        Faction faction = new Faction(name, leader);
        faction.members.add(leader);
        factions.put(key, faction);
        memberships.put(leader, key);
        pendingInvites.remove(leader);
        setDirty();
        return OperationResult.success("Created faction " + name + '.', name);
    }

    /**
     * Only the current leader may invite, the target must not belong to any faction, and the new
     * invitation overwrites any other one the target held.
     */
    public OperationResult invite(UUID leader, UUID target, String targetName) {
        rememberPlayer(target, targetName);
        String key = memberships.get(leader);
        Faction faction = key == null ? null : factions.get(key);
        if (faction == null) {
            return OperationResult.failure("You are not in a faction.");
        }
        if (!faction.leader.equals(leader)) {
            return OperationResult.failure("Only the faction leader can invite players.");
        }
        if (leader.equals(target)) {
            return OperationResult.failure("You cannot invite yourself.");
        }
        if (memberships.containsKey(target)) {
            return OperationResult.failure(targetName + " is already in a faction.");
        }
        pendingInvites.put(target, key);
        setDirty();
        return OperationResult.success("Invited " + targetName + " to " + faction.name + '.', faction.name);
    }

    /**
     * The invitation is removed before its faction is looked up, so an invite naming a faction
     * that no longer exists is consumed and reported as no invitation.
     */
    public OperationResult accept(UUID player, String playerName) {
        rememberPlayer(player, playerName);
        if (memberships.containsKey(player)) {
            return OperationResult.failure("You are already in a faction.");
        }
        String key = pendingInvites.remove(player);
        Faction faction = key == null ? null : factions.get(key);
        if (faction == null) {
            return OperationResult.failure("You do not have a pending faction invitation.");
        }
        faction.members.add(player);
        memberships.put(player, key);
        setDirty();
        return OperationResult.success("Joined faction " + faction.name + '.', faction.name);
    }

    /**
     * Removing the invitation is the whole effect; the faction is looked up only to name it in the
     * message.
     */
    public OperationResult decline(UUID player) {
        String key = pendingInvites.remove(player);
        Faction faction = key == null ? null : factions.get(key);
        if (faction == null) {
            return OperationResult.failure("You do not have a pending faction invitation.");
        }
        setDirty();
        return OperationResult.success("Declined the invitation from " + faction.name + '.', faction.name);
    }

    /**
     * A leader may leave only while alone, in which case the faction itself is removed; any other
     * member is taken out of both the members set and memberships.
     */
    public OperationResult leave(UUID player) {
        String key = memberships.get(player);
        Faction faction = key == null ? null : factions.get(key);
        if (faction == null) {
            return OperationResult.failure("You are not in a faction.");
        }
        // A leader with three members gets this failure; a leader alone has size 1 and falls
        // through to removeFaction.
        if (faction.leader.equals(player) && faction.members.size() > 1) {
            return OperationResult.failure("Promote another member before leaving, or disband the faction.");
        }
        String name = faction.name;
        if (faction.leader.equals(player)) {
            removeFaction(key, faction);
        } else {
            faction.members.remove(player);
            memberships.remove(player);
        }
        setDirty();
        return OperationResult.success("Left faction " + name + '.', name);
    }

    /**
     * Only the leader may remove others, and never themselves; members.remove returning false
     * serves as the check that the target belongs to this faction.
     */
    public OperationResult kick(UUID leader, UUID target, String targetName) {
        String key = memberships.get(leader);
        Faction faction = key == null ? null : factions.get(key);
        if (faction == null) {
            return OperationResult.failure("You are not in a faction.");
        }
        if (!faction.leader.equals(leader)) {
            return OperationResult.failure("Only the faction leader can remove members.");
        }
        if (leader.equals(target)) {
            return OperationResult.failure("Use /huntik faction disband instead.");
        }
        if (!faction.members.remove(target)) {
            return OperationResult.failure(targetName + " is not in your faction.");
        }
        memberships.remove(target);
        setDirty();
        return OperationResult.success("Removed " + targetName + " from " + faction.name + '.', faction.name);
    }

    /**
     * Only the leader field changes, so the previous leader stays on as an ordinary member.
     */
    public OperationResult promote(UUID leader, UUID target, String targetName) {
        String key = memberships.get(leader);
        Faction faction = key == null ? null : factions.get(key);
        if (faction == null) {
            return OperationResult.failure("You are not in a faction.");
        }
        if (!faction.leader.equals(leader)) {
            return OperationResult.failure("Only the faction leader can promote a member.");
        }
        if (leader.equals(target)) {
            return OperationResult.failure("You are already the faction leader.");
        }
        if (!faction.members.contains(target)) {
            return OperationResult.failure(targetName + " is not in your faction.");
        }
        faction.leader = target;
        setDirty();
        return OperationResult.success(targetName + " is now the leader of " + faction.name + '.', faction.name);
    }

    /**
     * Removes the faction with all its memberships and invitations; members need no separate
     * notice here.
     */
    public OperationResult disband(UUID leader) {
        String key = memberships.get(leader);
        Faction faction = key == null ? null : factions.get(key);
        if (faction == null) {
            return OperationResult.failure("You are not in a faction.");
        }
        if (!faction.leader.equals(leader)) {
            return OperationResult.failure("Only the faction leader can disband it.");
        }
        String name = faction.name;
        removeFaction(key, faction);
        setDirty();
        return OperationResult.success("Disbanded faction " + name + '.', name);
    }

    /**
     * Clears the faction, every member's membership and every invitation pointing at its key, but
     * leaves setDirty to the caller.
     */
    private void removeFaction(String key, Faction faction) {
        factions.remove(key);
        faction.members.forEach(memberships::remove);
        pendingInvites.entrySet().removeIf(entry -> entry.getValue().equals(key));
    }

    /**
     * Accepts a null key so callers can pass a missing membership straight through.
     */
    private Optional<FactionSnapshot> snapshot(String key) {
        Faction faction = key == null ? null : factions.get(key);
        return faction == null ? Optional.empty() : Optional.of(snapshotOf(key, faction));
    }

    /**
     * Set.copyOf makes an unmodifiable copy, so later joins or kicks do not change a snapshot
     * already handed out.
     */
    private static FactionSnapshot snapshotOf(String key, Faction faction) {
        return new FactionSnapshot(key, faction.name, faction.leader, Set.copyOf(faction.members));
    }

    /**
     * Trims before matching, so surrounding spaces pass here; create and load trim the name
     * themselves before storing it.
     */
    public static boolean isValidName(String name) {
        return name != null && VALID_NAME.matcher(name.trim()).matches();
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the server's default locale, so keys are the
     * same on every machine.
     */
    private static String normalizeName(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Mutable holder for one faction; the LinkedHashSet keeps members in join order, which is the
     * order save writes them.
     */
    private static final class Faction {
        private final String name;
        /**
         * Not final because promote reassigns it.
         */
        private UUID leader;
        private final Set<UUID> members = new LinkedHashSet<>();

        private Faction(String name, UUID leader) {
            this.name = name;
            this.leader = leader;
        }
    }
}
