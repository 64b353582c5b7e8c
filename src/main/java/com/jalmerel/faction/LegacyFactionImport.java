package com.jalmerel.faction;

import com.jalmerel.HuntikMod;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * One-time, best-effort import of the factions the old command-based faction system stored in a
 * world. The old save data is named {@code huntik_player_factions} and holds one compound per
 * faction ({@code Leader}/{@code Name}/{@code Members}) in its {@code Factions} list.
 */
final class LegacyFactionImport {
    private static final String LEGACY_FILE = "huntik_player_factions";

    private LegacyFactionImport() {}

    /** Reads the legacy file and seeds new factions; marks the migration as done even if it fails. */
    static void migrate(MinecraftServer server, FactionSavedData data) {
        // Set before reading so a failed or partial import is never retried on a later start;
        // setDirty makes the flag persist.
        data.legacyMigrated = true;
        data.setDirty();
        LegacyFile legacy;
        try {
            // The factory only wraps the stored compound; get returns null when the world has no
            // such file, which ends the migration quietly.
            legacy = server.overworld().getDataStorage().get(
                    new SavedData.Factory<>(() -> new LegacyFile(new CompoundTag()),
                            (tag, registryAccess) -> new LegacyFile(tag)),
                    LEGACY_FILE);
        } catch (RuntimeException e) {
            HuntikMod.LOGGER.warn("Huntik factions: could not read the old faction file, skipping migration", e);
            return;
        }
        if (legacy == null) {
            return;
        }
        // Every imported faction and member shares this one overworld game time as its creation
        // and join time.
        long now = server.overworld().getGameTime();
        int imported = 0;
        // Entries that are not compounds are filtered out by the type argument, so the cast below
        // holds.
        for (Tag raw : legacy.tag.getList("Factions", Tag.TAG_COMPOUND)) {
            CompoundTag old = (CompoundTag) raw;
            if (!old.hasUUID("Leader")) {
                continue;
            }
            UUID leader = old.getUUID("Leader");
            // Players already in a faction, including ones placed by an earlier entry in this same
            // loop, keep that faction.
            if (data.playerIndex.containsKey(leader)) {
                continue; // leader already belongs to a faction
            }
            String name = old.getString("Name").trim();
            if (name.isEmpty()) {
                continue;
            }
            // Find a free name, preferring the original name.
            String unique = name;
            int n = 2;
            while (data.factionByName(unique) != null) {
                unique = name + " " + n;
                n++;
            }
            String tag = FactionService.suggestTag(data, unique);
            FactionData f = new FactionData(UUID.randomUUID(), unique, tag, FactionStyle.emblemId("amulet"),
                    FactionStyle.COLORS[0], leader, now);
            // The leader is added first so the member loop can skip the leader's own entry.
            f.players.put(leader, new FactionData.PlayerMember(leader, FactionRank.LEADER, now));
            for (Tag mt : old.getList("Members", Tag.TAG_COMPOUND)) {
                CompoundTag member = (CompoundTag) mt;
                if (!member.hasUUID("Id")) {
                    continue;
                }
                UUID id = member.getUUID("Id");
                String known = member.getString("Name");
                // Names are cached for every listed member, even those not joined to this faction.
                if (!known.isBlank()) {
                    data.playerSummary(id).name = known;
                }
                // A member already in another faction is left out rather than moved.
                if (!id.equals(leader) && !data.playerIndex.containsKey(id)) {
                    f.players.put(id, new FactionData.PlayerMember(id, FactionRank.MEMBER, now));
                }
            }
            data.factions.put(f.id, f);
            // Reindexing after each faction lets the next entry see this faction's players and
            // name.
            data.reindex();
            imported++;
        }
        if (imported > 0) {
            HuntikMod.LOGGER.info("Huntik factions: imported {} faction(s) from the old command-based system", imported);
        }
    }

    /** Holder for the legacy compound so a {@link SavedData.Factory} can be built around it. */
    private static final class LegacyFile extends SavedData {
        private final CompoundTag tag;

        private LegacyFile(CompoundTag tag) {
            this.tag = tag;
        }

        @Override
        public CompoundTag save(CompoundTag out, HolderLookup.Provider registries) {
            // Writes back a copy of the compound it was loaded from, so a save of this holder
            // leaves the old file unchanged.
            return this.tag.copy();
        }
    }
}
