/*
 * Holds one companion errand as mutable public fields and converts it to and from a CompoundTag,
 * with load applying defaults for missing or bad data.
 */
package com.jalmerel.companion;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * An errand the companion wants done.
 */
public final class CompanionRequest {

    public enum Kind {
        BRING_ITEM,
        KILL_HOSTILES,
        DEFEND,
        /** Walk with the companion to the escort position. */
        ESCORT
    }

    public Kind kind = Kind.BRING_ITEM;
    /** Id of the thing the request is about, parsed by {@link #itemId()}. */
    public String item = "";
    public int needed;
    public int progress;
    public boolean huntik;

    @Nullable
    public UUID helper;
    /** Time at which the request lapses. */
    public long expiresAt;
    public int escortX;
    public int escortY;
    public int escortZ;

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Kind", kind.name());
        tag.putString("Item", item);
        tag.putInt("Needed", needed);
        tag.putInt("Progress", progress);
        tag.putBoolean("Huntik", huntik);
        if (helper != null) tag.putUUID("Helper", helper);
        tag.putLong("Expires", expiresAt);
        // The escort position is stored as one three-int array under a single key.
        tag.putIntArray("Escort", new int[] {escortX, escortY, escortZ});
        return tag;
    }

    public static CompanionRequest load(CompoundTag tag) {
        CompanionRequest r = new CompanionRequest();
        // An unreadable or absent kind name falls back to BRING_ITEM.
        r.kind = com.jalmerel.companion.CompanionData.enumOr(
                Kind.class, tag.getString("Kind"), Kind.BRING_ITEM);
        r.item = tag.getString("Item");
        r.needed = tag.getInt("Needed");
        r.progress = tag.getInt("Progress");
        r.huntik = tag.getBoolean("Huntik");
        // Absent helper key leaves the request without a helper.
        r.helper = tag.hasUUID("Helper") ? tag.getUUID("Helper") : null;
        r.expiresAt = tag.getLong("Expires");
        int[] e = tag.getIntArray("Escort");
        // Any array not exactly three long, including a missing key, leaves the escort position at
        // 0, 0, 0.
        if (e.length == 3) {
            r.escortX = e[0];
            r.escortY = e[1];
            r.escortZ = e[2];
        }
        return r;
    }

    public @Nullable ResourceLocation itemId() {
        // Empty item text gives null, as does text that tryParse cannot read as an id.
        return item.isEmpty() ? null : ResourceLocation.tryParse(item);
    }

    public boolean complete() {
        // With needed 3, progress 3 counts as complete; a request with needed 0 is complete from
        // the start.
        return progress >= needed;
    }
}
