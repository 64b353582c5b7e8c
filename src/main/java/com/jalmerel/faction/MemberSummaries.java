/*
 * Holds the last-known display data for faction members as two mutable value classes, one for
 * players and one for companions. Each has a save method and a static load that read and write the
 * same compound keys. Fields are public and set directly by callers; the legacy faction import,
 * for example, writes a player's name into a summary. Loading tolerates missing keys, which come
 * back as empty strings, false or zero through the standard compound getters.
 */
package com.jalmerel.faction;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/** Cached member display data, kept with a last-seen time. */
public final class MemberSummaries {
    /**
     * Only a namespace for the nested summary classes, so it is never instantiated.
     */
    private MemberSummaries() {}

    /** Last-known state of a faction member's player. */
    public static final class PlayerSummary {
        /**
         * Starts as an empty string so a summary that was never filled in still saves a string
         * under Name.
         */
        public String name = "";
        public boolean seeker;
        public int level;
        public int titans;
        public int powerbonds;
        public long lastSeen;

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Name", this.name);
            tag.putBoolean("Seeker", this.seeker);
            tag.putInt("Level", this.level);
            tag.putInt("Titans", this.titans);
            tag.putInt("Powerbonds", this.powerbonds);
            tag.putLong("LastSeen", this.lastSeen);
            return tag;
        }

        /**
         * Mirrors save key for key; a tag missing any key yields that field's default, so an empty
         * compound loads as a blank summary.
         */
        static PlayerSummary load(CompoundTag tag) {
            PlayerSummary summary = new PlayerSummary();
            summary.name = tag.getString("Name");
            summary.seeker = tag.getBoolean("Seeker");
            summary.level = tag.getInt("Level");
            summary.titans = tag.getInt("Titans");
            summary.powerbonds = tag.getInt("Powerbonds");
            summary.lastSeen = tag.getLong("LastSeen");
            return summary;
        }
    }

    /** Last-known state of a companion, with its optional owner. */
    public static final class CompanionSummary {
        /**
         * Null when the companion has no owner; save then leaves out the Owner key entirely.
         */
        @Nullable
        public UUID owner;
        public String ownerName = "";
        public String name = "";
        public boolean seeker;
        public int level;
        public String status = "";
        public int titans;
        public int powerbonds;
        public int spells;
        public long lastSeen;

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            if (this.owner != null) {
                tag.putUUID("Owner", this.owner);
            }
            tag.putString("OwnerName", this.ownerName);
            tag.putString("Name", this.name);
            tag.putBoolean("Seeker", this.seeker);
            tag.putInt("Level", this.level);
            tag.putString("Status", this.status);
            tag.putInt("Titans", this.titans);
            tag.putInt("Powerbonds", this.powerbonds);
            tag.putInt("Spells", this.spells);
            tag.putLong("LastSeen", this.lastSeen);
            return tag;
        }

        static CompanionSummary load(CompoundTag tag) {
            CompanionSummary summary = new CompanionSummary();
            // Checks hasUUID first because ownerless companions are saved without the key, so they
            // load back as null instead of reading an absent UUID.
            summary.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
            summary.ownerName = tag.getString("OwnerName");
            summary.name = tag.getString("Name");
            summary.seeker = tag.getBoolean("Seeker");
            summary.level = tag.getInt("Level");
            summary.status = tag.getString("Status");
            summary.titans = tag.getInt("Titans");
            summary.powerbonds = tag.getInt("Powerbonds");
            summary.spells = tag.getInt("Spells");
            summary.lastSeen = tag.getLong("LastSeen");
            return summary;
        }
    }
}
