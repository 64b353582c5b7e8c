/*
 * Keeps per-puzzle Medusa cave state in world saved data attached to the overworld, so calls from
 * any dimension's level share one store. Each puzzle id maps lazily to a record holding the wild
 * guardian's UUID, a solved flag and the set of claimers. The static entry points fetch the store,
 * change the record and mark it dirty, so that save writes it back and load rebuilds it from the
 * same "Caves" compound. The intended order per puzzle is wakeWildMedusa, then puzzleSolved, then
 * claimAmulet.
 */
package com.jalmerel.titan.canon;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.TitanDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The wild MEDUSA caves, saved once per server and keyed by puzzle id: the cave's wild guardian,
 * whether that guardian's puzzle has been solved, and who has claimed its amulet (only the first
 * claim is granted)
 */
public final class MedusaCave extends SavedData {
    /**
     * Key under which the data storage files this store; a different key would not find previously
     * saved caves.
     */
    private static final String NAME = "huntik_medusa_caves";

    /**
     * Per-puzzle record; wild stays null until a guardian is spawned, and nothing here ever clears
     * it afterwards.
     */
    private static final class Cave {
        @Nullable UUID wild;
        boolean solved;
        final Set<UUID> claimed = new HashSet<>();
    }

    /**
     * Entries are created on demand by cave(), so even a refused claimAmulet call on an unknown
     * puzzle adds an empty entry, which is then saved.
     */
    private final Map<String, Cave> caves = new HashMap<>();

    /**
     * Always goes through the overworld's storage: it loads the saved store or builds an empty one
     * the first time.
     */
    public static MedusaCave get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MedusaCave::new, MedusaCave::load, null), NAME);
    }

    /**
     * Creating accessor; isSolved reads caves.get directly instead, so a plain query adds no
     * entry.
     */
    private Cave cave(String id) {
        return caves.computeIfAbsent(id, k -> new Cave());
    }

    /** the cave's wild guardian, created on first ask: never re-created after being taken or killed */
    @Nullable
    public static TitanEntity wakeWildMedusa(ServerLevel level, String puzzle, BlockPos cavePos) {
        MedusaCave data = get(level);
        Cave cave = data.cave(puzzle);
        // Once a UUID is stored, no second guardian is spawned; an unloaded, dead or discarded
        // guardian yields null.
        if (cave.wild != null) {
            return level.getEntity(cave.wild) instanceof TitanEntity e && e.isAlive() ? e : null;
        }
        // If creation fails, nothing is recorded, so a later call tries again.
        TitanEntity wild = ModEntities.titan(TitanDefinition.MEDUSA).create(level);
        if (wild == null) {
            return null;
        }
        // Centres the guardian on the block's x/z (+0.5) with a random yaw in 0 to 360 and level
        // pitch.
        wild.moveTo(cavePos.getX() + 0.5, cavePos.getY(), cavePos.getZ() + 0.5, level.random.nextFloat() * 360, 0f);
        wild.finalizeSpawn(level, level.getCurrentDifficultyAt(cavePos),
                MobSpawnType.STRUCTURE, null);
        wild.configureAsWild();
        // Persistence stops the guardian from despawning, so the stored UUID keeps naming a real
        // entity.
        wild.setPersistenceRequired();
        level.addFreshEntity(wild);
        cave.wild = wild.getUUID();
        data.setDirty();
        return wild;
    }

    /** marks the cave's puzzle as solved, so its amulet can be claimed */
    public static void puzzleSolved(ServerLevel level, String puzzle) {
        MedusaCave data = get(level);
        data.cave(puzzle).solved = true;
        data.setDirty();
    }

    public static boolean isSolved(ServerLevel level, String puzzle) {
        Cave cave = get(level).caves.get(puzzle);
        return cave != null && cave.solved;
    }

    public static ItemStack claimAmulet(ServerLevel level, String puzzle, ServerPlayer player) {
        MedusaCave data = get(level);
        Cave cave = data.cave(puzzle);
        // Any existing claim blocks further ones, including a repeat by the same player: after A
        // claims, the set is {A}, and both A and B then get EMPTY.
        if (!cave.solved || !cave.claimed.isEmpty()) {
            return ItemStack.EMPTY;
        }
        cave.claimed.add(player.getUUID());
        // The guardian is removed from the world, but its UUID stays stored, so wakeWildMedusa
        // will not respawn it.
        if (cave.wild != null && level.getEntity(cave.wild) instanceof TitanEntity wild && wild.isAlive()) {
            wild.discard();
        }
        data.setDirty();
        return new ItemStack(ModItems.amulet(TitanDefinition.MEDUSA));
    }

    // SavedData plumbing

    private static MedusaCave load(CompoundTag tag, HolderLookup.Provider provider) {
        MedusaCave data = new MedusaCave();
        CompoundTag caves = tag.getCompound("Caves");
        for (String puzzle : caves.getAllKeys()) {
            CompoundTag one = caves.getCompound(puzzle);
            Cave cave = data.cave(puzzle);
            // A missing Wild entry leaves the UUID null, so the guardian can still be spawned
            // later.
            if (one.hasUUID("Wild")) {
                cave.wild = one.getUUID("Wild");
            }
            cave.solved = one.getBoolean("Solved");
            // Each UUID is an int-array tag, matching what save writes through
            // NbtUtils.createUUID.
            ListTag claimed = one.getList("Claimed", Tag.TAG_INT_ARRAY);
            for (int i = 0; i < claimed.size(); i++) {
                cave.claimed.add(NbtUtils.loadUUID(claimed.get(i)));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        CompoundTag caves = new CompoundTag();
        this.caves.forEach((puzzle, cave) -> {
            CompoundTag one = new CompoundTag();
            if (cave.wild != null) {
                one.putUUID("Wild", cave.wild);
            }
            one.putBoolean("Solved", cave.solved);
            ListTag claimed = new ListTag();
            for (UUID uuid : cave.claimed) {
                claimed.add(NbtUtils.createUUID(uuid));
            }
            one.put("Claimed", claimed);
            caves.put(puzzle, one);
        });
        tag.put("Caves", caves);
        return tag;
    }
}
