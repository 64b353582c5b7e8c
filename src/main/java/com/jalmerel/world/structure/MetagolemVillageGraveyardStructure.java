/*
 * Places a graveyard beside a village. It only runs in a chunk that is both the village
 * placement's chosen start for its region and in a biome that one of the village structures
 * accepts. The graveyard centre is set 88 blocks from the chunk middle, in one of eight compass
 * directions, and the 63 by 41 footprint is centred on that point. After ground sampling, it emits
 * the same blend and graveyard pieces as the standalone structure, sharing templateOriginY for
 * vertical alignment. A separate helper scans nearby placement cells for village start chunks.
 */
package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/** A graveyard placed near a village start. */
public final class MetagolemVillageGraveyardStructure extends HuntikStructure {
    public static final MapCodec<MetagolemVillageGraveyardStructure> CODEC =
            simpleCodec(MetagolemVillageGraveyardStructure::new);
    /**
     * Footprint size in blocks, equal to the graveyard template's maximum local coordinates plus
     * one.
     */
    private static final int SIZE_X = 63;
    private static final int SIZE_Z = 41;
    /**
     * Distance in blocks from the village chunk's middle to the graveyard's centre.
     */
    private static final int DISTANCE = 88;

    public MetagolemVillageGraveyardStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos villageChunk = context.chunkPos();
        if (!villageStartsHere(context, villageChunk)) return Optional.empty();

        // Pick one of eight directions around the village centre.
        double angle = context.random().nextInt(8) * (Math.PI / 4.0);
        // Example: direction 1 gives angle π/4, and 88 times cos or sin rounds to 62, giving
        // offset (+62, +62). Direction 2 gives a cosine of nearly zero, which rounds to 0, so the
        // offset is (0, +88).
        int centerX = villageChunk.getMiddleBlockX() + (int) Math.round(Math.cos(angle) * DISTANCE);
        int centerZ = villageChunk.getMiddleBlockZ() + (int) Math.round(Math.sin(angle) * DISTANCE);
        // Integer halves 31 and 20 centre the footprint, so it spans centreX - 31 to centreX + 31
        // and centreZ - 20 to centreZ + 20.
        int originX = centerX - SIZE_X / 2;
        int originZ = centerZ - SIZE_Z / 2;
        Optional<Integer> ground = TerrainBlendPiece.findGroundY(context, originX, originZ,
                SIZE_X, SIZE_Z, 14);
        if (ground.isEmpty()) return Optional.empty();

        int groundY = ground.get();
        BlockPos templateOrigin = new BlockPos(originX, MetagolemGraveyardStructure
                .templateOriginY(groundY), originZ);
        // The stub anchor is the footprint centre at ground height, unlike the lowered template
        // origin used for the piece.
        BlockPos anchor = new BlockPos(centerX, groundY, centerZ);
        return Optional.of(new GenerationStub(anchor, builder -> {
            // Inclusive bounds, so subtracting one keeps the blend area at exactly 63 by 41
            // blocks.
            builder.addPiece(new TerrainBlendPiece(originX, originZ,
                    originX + SIZE_X - 1, originZ + SIZE_Z - 1,
                    groundY, 10));
            builder.addPiece(new MetagolemGraveyardPiece(context.structureTemplateManager(),
                    templateOrigin));
        }));
    }

    /**
     * Returns false if the village set is missing or does not use random-spread placement.
     * Otherwise it walks chunk coordinates from chunk - radius to chunk + radius in steps of the
     * placement spacing, and asks for the potential start chunk at each. It returns true as soon
     * as one start lies within radius chunks on both axes.
     */
    public static boolean villageCandidateNear(GenerationContext context, ChunkPos chunk, int radius) {
        var set = context.registryAccess().registryOrThrow(Registries.STRUCTURE_SET)
                .getHolder(BuiltinStructureSets.VILLAGES);
        if (set.isEmpty() || !(set.get().value().placement() instanceof RandomSpreadStructurePlacement p))
            return false;
        // Keeps the step at least 1 so the scan always advances even if spacing is 0.
        int step = Math.max(1, p.spacing());
        // Clamping to chunk + radius makes the last sample land exactly on the edge, which the
        // equality checks below use to end the loops. Example: radius 10, spacing 34 samples only
        // chunk - 10 and chunk + 10.
        for (int x = chunk.x - radius; ; x = Math.min(x + step, chunk.x + radius)) {
            for (int z = chunk.z - radius; ; z = Math.min(z + step, chunk.z + radius)) {
                ChunkPos start = p.getPotentialStructureChunk(context.seed(), x, z);
                if (Math.abs(start.x - chunk.x) <= radius
                        && Math.abs(start.z - chunk.z) <= radius) return true;
                if (z == chunk.z + radius) break;
            }
            if (x == chunk.x + radius) return false;
        }
    }

    /** Whether a village may start in this chunk, judged by the village placement and the biome
     * at the chunk centre. */
    static boolean villageStartsHere(GenerationContext context, ChunkPos chunk) {
        var set = context.registryAccess().registryOrThrow(Registries.STRUCTURE_SET)
                .getHolder(BuiltinStructureSets.VILLAGES);
        if (set.isEmpty() || !(set.get().value().placement() instanceof RandomSpreadStructurePlacement p))
            return false;
        // The chunk counts only if the placement picks this very chunk as the start for its own
        // cell.
        if (!p.getPotentialStructureChunk(context.seed(), chunk.x, chunk.z).equals(chunk))
            return false;
        int cx = chunk.getMiddleBlockX(), cz = chunk.getMiddleBlockZ();
        // Biome is sampled at the worldgen surface height of the chunk middle, not at sea level as
        // in MetagolemGraveyardStructure.
        int surfaceY = context.chunkGenerator().getBaseHeight(cx, cz, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState());
        Holder<Biome> centerBiome = context.chunkGenerator().getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(cx), QuartPos.fromBlock(surfaceY), QuartPos.fromBlock(cz),
                context.randomState().sampler());
        // True if any structure in the village set lists the centre biome.
        for (var entry : set.get().value().structures())
            if (entry.structure().value().biomes().contains(centerBiome)) return true;
        return false;
    }

    @Override
    public StructureType<?> type() {
        return ModWorldgen.METAGOLEM_VILLAGE_GRAVEYARD_STRUCTURE.get();
    }
}
