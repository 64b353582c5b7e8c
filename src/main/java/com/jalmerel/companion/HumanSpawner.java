/*
 * On each server chunk load, picks out the valid village structure starts in that chunk and queues
 * a task for when the start's middle chunk is loaded. That task records a claim for the start in
 * StructureAcquisitionData and, only if the claim succeeds, spawns the configured number of
 * persistent humans near the centre. The claim is the only state shared between loads, so a start
 * that loads many times is peopled at most once.
 */
package com.jalmerel.companion;

import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.world.DeferredWorldTasks;
import com.jalmerel.world.StructureAcquisitionData;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Places the humans of a village: {@link CompanionConfig#CIVILIANS_PER_VILLAGE} of them around its
 * centre, the first one a Seeker by {@link CompanionConfig#WANDERING_SEEKER_CHANCE}. Each village
 * start is claimed once, so a village is peopled only the first time it loads.
 */
public final class HumanSpawner {

    /**
     * Claim key passed to StructureAcquisitionData.claim together with the start's packed chunk
     * position.
     */
    private static final ResourceLocation VILLAGE_HUMANS_CLAIM =
            ResourceLocation.fromNamespaceAndPath("huntik", "village_humans");

    private HumanSpawner() {}

    public static void onChunkLoad(ChunkEvent.Load event) {
        // Client levels are skipped; spawning and claims happen only on the server.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (Map.Entry<Structure, StructureStart> entry : event.getChunk().getAllStarts().entrySet()) {
            ResourceLocation id = registry.getKey(entry.getKey());
            StructureStart start = entry.getValue();
            // The registry returns a null id for a structure it does not hold. Such starts are
            // skipped, and so are invalid starts.
            if (id == null || !isVillage(id) || !start.isValid()) {
                continue;
            }
            // The middle block of the start's chunk, which is the chunk's minimum plus 8. For
            // chunk 6, that is block 104.
            int x = start.getChunkPos().getMiddleBlockX();
            int z = start.getChunkPos().getMiddleBlockZ();
            // Block to chunk coordinate by shifting, so 104 >> 4 gives 6, and -5 >> 4 gives -1.
            // Spawning waits until that chunk is loaded.
            DeferredWorldTasks.whenLoaded(level, x >> 4, z >> 4, () -> populate(level, start, x, z));
        }
    }

    private static boolean isVillage(ResourceLocation id) {
        // Because && binds tighter than ||, this matches any namespace with a path starting
        // "village_", or exactly huntik:village.
        return id.getPath().startsWith("village_")
                || id.getNamespace().equals("huntik") && id.getPath().equals("village");
    }

    private static void populate(ServerLevel level, StructureStart start, int x, int z) {
        int count = CompanionConfig.get(CompanionConfig.CIVILIANS_PER_VILLAGE, 3);
        // A count of zero or less returns before claiming, so the start stays unclaimed and can
        // still be peopled later if the count is raised.
        if (count <= 0 || !StructureAcquisitionData.claim(level, VILLAGE_HUMANS_CLAIM, start.getChunkPos().toLong())) {
            return;
        }
        RandomSource random = level.getRandom();
        // One roll per village, and only the first human (i == 0) can be the Seeker.
        boolean seekerPlaced = random.nextDouble() < CompanionConfig.get(CompanionConfig.WANDERING_SEEKER_CHANCE, 0.30);
        for (int i = 0; i < count; i++) {
            HumanEntity human = ModNpcEntities.HUMAN.get().create(level);
            // A failed create ends the loop, so the remaining humans are not spawned, but the
            // claim is already taken.
            if (human == null) {
                return;
            }
            // Within the centre chunk, so the height is read from loaded terrain.
            int hx = x - 7 + random.nextInt(15);
            // The offset is 0..14, so the spread is x-7..x+7. With x = 104 that gives blocks
            // 97..111, all inside chunk 96..111.
            int hz = z - 7 + random.nextInt(15);
            // Leaves are ignored, so a human stands on the ground under a canopy rather than on
            // top of it.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, hx, hz);
            BlockPos pos = new BlockPos(hx, y, hz);
            // Centred on the block with a random yaw of 0..360 degrees.
            human.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
            human.initialise(level, i == 0 && seekerPlaced, null);
            // Without this, the spawned humans could despawn like ordinary mobs.
            human.setPersistenceRequired();
            level.addFreshEntity(human);
        }
    }
}
