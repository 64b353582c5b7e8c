package com.jalmerel.client.screen;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * Client-side cache of companion data received as NBT, keyed by entity id.
 */
public final class CompanionClientData {

    /**
     * One tag per entity id; a later accept for the same id replaces the earlier tag.
     */
    private static final Map<Integer, CompoundTag> DATA = new HashMap<>();
    // Incremented on every update so readers can detect changes.
    private static int version;

    private CompanionClientData() {
    }

    public static void accept(int entityId, CompoundTag tag) {
        DATA.put(entityId, tag);
        // Bumped on every accept, even when the same tag is stored again.
        version++;
    }

    public static @Nullable CompoundTag get(int entityId) {
        return DATA.get(entityId);
    }

    public static int version() {
        return version;
    }

    public static void clear() {
        DATA.clear();
    }
}
