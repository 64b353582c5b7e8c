package com.jalmerel.artifact.sceptre;

import com.jalmerel.block.RelicDisplayBlock;
import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The <b>Tombs of Nefertiti</b>: each placed Sceptre is recorded here against its owner's UUID,
 * together with whether that tomb has been claimed. Saved with the overworld.
 *
 * A tomb is a {@link RelicDisplayBlock} holding the Sceptre, whose block entity carries the owner's
 * UUID under {@link #TOMB_KEY}.
 */
public final class TombOfNefertiti extends SavedData {
    public static final String ANCHOR_MARKER = "nefertiti_sceptre_anchor";
    public static final String TOMB_KEY = "huntik.nefertiti_tomb";
    private static final String NAME = "huntik_tomb_of_nefertiti";

    private final Map<UUID, Boolean> tombs = new HashMap<>(); // owner -> claimed?

    /**
     * Always resolves through the overworld, so every dimension shares one record of tombs.
     */
    public static TombOfNefertiti get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(TombOfNefertiti::new, TombOfNefertiti::load, null), NAME);
    }

    private static TombOfNefertiti load(CompoundTag t, HolderLookup.Provider p) {
        TombOfNefertiti s = new TombOfNefertiti();
        CompoundTag m = t.getCompound("Tombs");
        // Keys are owner UUID strings as written by save; a key that is not a UUID makes
        // UUID.fromString throw and the load fails.
        for (String k : m.getAllKeys()) s.tombs.put(UUID.fromString(k), m.getBoolean(k));
        return s;
    }

    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider p) {
        CompoundTag m = new CompoundTag();
        tombs.forEach((k, v) -> m.putBoolean(k.toString(), v));
        t.put("Tombs", m);
        return t;
    }

    /**
     * Set out the Sceptre to begin a Tomb: place the relic display and bind it to {@code owner}.
     * No-op if that owner already has a tomb.
     */
    public static boolean placeSceptre(ServerLevel level, BlockPos pos, Direction facing, UUID owner) {
        TombOfNefertiti s = get(level);
        // One tomb per owner: an owner already recorded, claimed or not, cannot place a second.
        if (s.tombs.containsKey(owner)) return false;
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(pos, ModBlocks.RELIC_DISPLAY.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, facing), 3);
        // The owner is only recorded once the block entity exists, so a failed placement leaves no
        // record, though the block may still have been set.
        if (level.getBlockEntity(pos) instanceof RelicDisplayBlockEntity e) {
            e.setRelic(new ItemStack(ModItems.SCEPTRE_OF_NEFERTITI.get()));
            e.getPersistentData().putUUID(TOMB_KEY, owner);
            // A new tomb starts unclaimed; setDirty is needed or the change is not saved.
            s.tombs.put(owner, false);
            s.setDirty();
            return true;
        }
        return false;
    }

    /** Mark an owner's tomb as claimed. */
    public static void markClaimed(ServerLevel level, UUID owner) {
        TombOfNefertiti s = get(level);
        // Skips the write when already claimed so the data is not marked dirty for nothing; an
        // owner with no tomb gets a claimed entry here.
        if (Boolean.TRUE.equals(s.tombs.get(owner))) return;
        s.tombs.put(owner, true);
        s.setDirty();
    }

    public static boolean claimed(ServerLevel level, UUID owner) {
        // An owner with no recorded tomb reads as unclaimed.
        return Boolean.TRUE.equals(get(level).tombs.get(owner));
    }

    public static String describe(ServerLevel level) {
        TombOfNefertiti s = get(level);
        // Counts entries whose value is true, for example three tombs with one claimed gives "3
        // (claimed: 1)".
        long claimed = s.tombs.values().stream().filter(c -> c).count();
        return "Tombs of Nefertiti with a Sceptre placed: " + s.tombs.size() + " (claimed: " + claimed + ").";
    }
}
