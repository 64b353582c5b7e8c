package com.jalmerel.artifact.tutankhamun;

import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Tomb of Tutankhamun bookkeeping, saved once per world in the overworld's
 * data storage: which tombs have had their Necklace placed, which of those
 * Necklaces were claimed, and which tombs were unsealed with a Key of
 * Nefertiti.
 */
public final class TombOfTutankhamun extends SavedData {
    /** Marker name for a tomb's Necklace anchor. */
    public static final String ANCHOR_MARKER = "tutankhamun_necklace_anchor";
    /** Persistent-data key on a Relic Display block entity holding its tomb id. */
    public static final String TOMB_KEY = "huntik.tutankhamun_tomb";
    /**
     * This is the file name of the saved data. Changing it orphans existing saves.
     */
    private static final String NAME = "huntik_tomb_of_tutankhamun";

    /** Tomb id -> true once its Necklace was claimed; present once placed. */
    private final Map<UUID, Boolean> claimed = new HashMap<>();
    /** Tomb id -> true once that tomb was unsealed with a Key of Nefertiti. */
    private final Map<UUID, Boolean> unsealed = new HashMap<>();

    public static TombOfTutankhamun get(ServerLevel level) {
        // The data always comes from the overworld's storage, so tombs in every dimension share
        // one record.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(TombOfTutankhamun::new, TombOfTutankhamun::load, null),
                NAME);
    }

    private static TombOfTutankhamun load(CompoundTag tag, HolderLookup.Provider registries) {
        TombOfTutankhamun t = new TombOfTutankhamun();
        CompoundTag claimedTag = tag.getCompound("NecklaceClaimed");
        CompoundTag unsealedTag = tag.getCompound("Unsealed");
        // Keys are UUID strings written by save. A key that does not parse makes UUID.fromString
        // throw, and the load fails.
        for (String k : claimedTag.getAllKeys()) {
            t.claimed.put(UUID.fromString(k), claimedTag.getBoolean(k));
        }
        for (String k : unsealedTag.getAllKeys()) {
            t.unsealed.put(UUID.fromString(k), unsealedTag.getBoolean(k));
        }
        return t;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag claimedTag = new CompoundTag();
        CompoundTag unsealedTag = new CompoundTag();
        claimed.forEach((uuid, b) -> claimedTag.putBoolean(uuid.toString(), b));
        unsealed.forEach((uuid, b) -> unsealedTag.putBoolean(uuid.toString(), b));
        tag.put("NecklaceClaimed", claimedTag);
        tag.put("Unsealed", unsealedTag);
        return tag;
    }

    /** Places a Relic Display holding a Necklace and bound to {@code tombId}.
     *  Returns false if a Necklace was already placed for that id or the
     *  display has no block entity. */
    public static boolean placeNecklace(ServerLevel level, BlockPos pos, Direction facing, UUID tombId) {
        TombOfTutankhamun t = get(level);
        // A tomb id with any entry at all, claimed or not, already has its Necklace, so it never
        // gets a second one.
        if (t.claimed.containsKey(tombId)) return false;
        // Flag 3 updates the neighbours and sends the change to clients.
        level.setBlock(pos, ModBlocks.RELIC_DISPLAY.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, facing), 3);
        if (level.getBlockEntity(pos) instanceof RelicDisplayBlockEntity entity) {
            entity.setRelic(new ItemStack(ModItems.NECKLACE_OF_TUTANKHAMUN.get()));
            entity.getPersistentData().putUUID(TOMB_KEY, tombId);
            // The id is recorded only after the display is filled and tagged. A failed placement
            // can therefore be tried again, though the block stays placed.
            t.claimed.put(tombId, false);
            t.setDirty();
            return true;
        }
        return false;
    }

    /** Records that the Necklace of this tomb has been claimed. */
    public static void markClaimed(ServerLevel level, UUID tombId) {
        TombOfTutankhamun t = get(level);
        // setDirty runs only when the value actually changes. An id that was never placed is still
        // recorded as claimed.
        if (!Boolean.TRUE.equals(t.claimed.get(tombId))) {
            t.claimed.put(tombId, true);
            t.setDirty();
        }
    }

    /**
     * Unseals the tomb if {@code stack} is a Key of Nefertiti. Returns true
     * only the first time a tomb is unsealed.
     */
    public static boolean tryUnseal(ServerLevel level, UUID tombId, ItemStack stack) {
        // The key is checked before the saved data is loaded or changed, so a wrong item leaves no
        // trace.
        if (!TutankhamunTombSeal.canUnlock(stack)) return false;
        TombOfTutankhamun t = get(level);
        if (Boolean.TRUE.equals(t.unsealed.get(tombId))) return false;

        // This method never removes the key from the stack; only the caller can do that, depending
        // on CONSUMES_KEY.
        t.unsealed.put(tombId, true);
        t.setDirty();
        return true;
    }

    /** Whether the tomb with this {@code tombId} has been unsealed. */
    public static boolean unsealed(ServerLevel level, UUID tombId) {
        return Boolean.TRUE.equals(get(level).unsealed.get(tombId));
    }

    public static String describe(ServerLevel level) {
        TombOfTutankhamun t = get(level);
        // Claimed and unsealed count only true entries. Placed counts every tomb that has a
        // Necklace entry.
        return "Tombs of Tutankhamun with a Necklace placed: " + t.claimed.size()
                + " (claimed: " + t.claimed.values().stream().filter(b -> b).count()
                + ", unsealed: " + t.unsealed.values().stream().filter(b -> b).count()
                + "). Key of Nefertiti items tagged: "
                + BuiltInRegistries.ITEM.getTag(TutankhamunTombSeal.KEY_OF_NEFERTITI)
                        .map(named -> named.size()).orElse(0)
                + ". The Tomb structure and the Key of Nefertiti still need their implementation.";
    }
}
