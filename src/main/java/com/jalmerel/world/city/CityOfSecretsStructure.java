package com.jalmerel.world.city;

import com.jalmerel.registry.ModWorldgen;
import com.jalmerel.world.structure.MetagolemVillageGraveyardStructure;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The City of Secrets: placed on a coastline where the template's water mask lines up with
 * ocean biomes, trying every rotation at a few offsets around the chunk.
 */
public final class CityOfSecretsStructure extends Structure {
    public static final MapCodec<CityOfSecretsStructure> CODEC = simpleCodec(CityOfSecretsStructure::new);

    public CityOfSecretsStructure(StructureSettings settings) {
        super(settings);
    }

    // Samples per side of the template's water mask.
    private static final int GRID = 8;
    // Accepted match fraction after the full-resolution refine.
    private static final double MIN_MATCH = 0.80;
    @SuppressWarnings("unused")
    private static final int MAX_LAND_ABOVE_SEA = 28;

    /**
     * Finds the best-matching layout near this chunk, or empty when none matches well enough.
     */
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos region = context.chunkPos();

        // Cities are not placed within this radius of a village candidate.
        if (MetagolemVillageGraveyardStructure.villageCandidateNear(context, region, 16)) return Optional.empty();

        // Ocean probe on a 3x3 grid, 260 blocks apart, around the chunk centre.
        int centreX = region.getMiddleBlockX(), centreZ = region.getMiddleBlockZ();
        int ocean = 0;
        for (int cx = -1; cx <= 1; cx++)
            for (int cz = -1; cz <= 1; cz++)
                if (oceanBiome(context, centreX + cx * 260, centreZ + cz * 260)) ocean++;
        // Needs 1 to 8 ocean hits among the nine probes, which spans about 520 blocks each way.
        if (ocean == 0 || ocean == 9) return Optional.empty(); // all land or all ocean: no coastline

        // Sample the template's water mask at the centres of a GRID x GRID grid.
        CityTemplate template = CityTemplate.get();
        if (template == null) return Optional.empty();
        int sea = context.chunkGenerator().getSeaLevel();
        int n = GRID * GRID;
        int[] sx = new int[n], sz = new int[n];
        boolean[] water = new boolean[n];
        int i = 0;
        for (int gx = 0; gx < GRID; gx++)
            for (int gz = 0; gz < GRID; gz++, i++) {
                // Sample cell centres: for width 400, gx = 0 gives column 25 and gx = 7 gives
                // column 375.
                sx[i] = (int) ((gx + 0.5) * template.width / GRID);
                sz[i] = (int) ((gz + 0.5) * template.length / GRID);
                water[i] = template.water(sx[i], sz[i]);
            }
        // Keyed by packed chunk position, with values from kind(). It is shared by every score and
        // mountain check in this search, so each chunk's biome is sampled once.
        HashMap<Long, Byte> cache = new HashMap<>();
        // Lift that puts the template's sea line one below the world's sea level.
        int oceanDy = (sea - 1) - template.seaY;

        // Coarse pass: every rotation at nine offsets around the chunk, sampled at stride 2.
        List<CityLayout> coarse = new ArrayList<>();
        List<Double> coarseScore = new ArrayList<>();
        for (Rotation rotation : Rotation.values())
            for (int dx = -96; dx <= 96; dx += 96)
                for (int dz = -96; dz <= 96; dz += 96) {
                    // A layout with origin 0 gives the template centre's offset under this
                    // rotation. Subtracting it puts the rotated centre exactly on centreX+dx,
                    // centreZ+dz.
                    CityLayout proto = new CityLayout(0, 0, rotation, oceanDy);
                    CityLayout layout = new CityLayout(
                            centreX + dx - proto.centreX(template), centreZ + dz - proto.centreZ(template),
                            rotation, oceanDy);
                    double q = score(context, template, layout, sx, sz, water, cache, sea, 2);
                    // The coarse pass uses 16 of the 64 samples and a looser bar of 0.70. It also
                    // drops layouts with more than one of the 16 mountain samples.
                    if (q >= MIN_MATCH - 0.10 && mountainsAround(context, template, layout, cache, sea) <= 1) {
                        coarse.add(layout);
                        coarseScore.add(q);
                    }
                }
        // Refine the candidates at full resolution.
        double best = -1;
        CityLayout winner = null;
        for (int k = 0; k < coarse.size(); k++) {
            double q = score(context, template, coarse.get(k), sx, sz, water, cache, sea, 1);
            // Strict > keeps the earliest candidate on ties.
            if (q > best) { best = q; winner = coarse.get(k); }
        }
        // Fails when no coarse candidate survived, or when the best full-resolution score is under
        // 0.80.
        if (winner == null || best < MIN_MATCH) return Optional.empty();
        CityLayout placed = winner;
        // The stub's origin sits at the rotated template centre, at sea level.
        BlockPos origin = new BlockPos(placed.centreX(template), sea, placed.centreZ(template));
        return Optional.of(new GenerationStub(origin, pieces -> {
            // The marker covers the exact footprint from 40 below to 200 above sea level, with no
            // blend margin.
            pieces.addPiece(new CityMarkerPiece(placed, placed.box(template, sea - 40, sea + 200, false)));
        }));
    }

    /**
     * Fraction of mask samples whose water flag agrees with the chunk's biome kind: water over
     * ocean, land over plain (non-ocean, non-mountain) biomes. Samples every stride-th grid cell.
     */
    private double score(GenerationContext context, CityTemplate template, CityLayout layout,
                         int[] sx, int[] sz, boolean[] water, HashMap<Long, Byte> cache,
                         int sea, int stride) {
        int match = 0, total = 0;
        for (int gx = 0; gx < GRID; gx += stride)
            for (int gz = 0; gz < GRID; gz += stride) {
                int k = gx * GRID + gz;
                byte kind = cache.computeIfAbsent(ChunkPos.asLong(
                        layout.worldX(sx[k], sz[k]) >> 4, layout.worldZ(sx[k], sz[k]) >> 4),
                        key -> kind(context, key, sea));
                total++;
                // An ocean chunk matches only a water sample. A land sample matches only kind 0,
                // so a mountain chunk never counts as a match.
                if (kind == 1 ? water[k] : (!water[k] && kind == 0)) match++;
            }
        // total is never zero: stride 1 gives 64 samples and stride 2 gives 16.
        return ((double) match) / total;
    }

    /**
     * Counts mountain samples on a ring 32 blocks outside each side of the footprint, four per side.
     */
    private int mountainsAround(GenerationContext context, CityTemplate template, CityLayout layout,
                                HashMap<Long, Byte> cache, int sea) {
        // Only the horizontal bounds are used here, so the Y range is 0.
        BoundingBox footprint = layout.box(template, 0, 0, false);
        int margin = 32, count = 0;
        for (int side = 0; side < 4; side++)
            for (int s = 0; s < 4; s++) {
                double f = (s + 0.5) / 4;
                // Samples sit at 1/8, 3/8, 5/8 and 7/8 along each side, then are pushed 32 blocks
                // outward.
                int x = footprint.minX() + (int) (f * (footprint.maxX() - footprint.minX()));
                int z = footprint.minZ() + (int) (f * (footprint.maxZ() - footprint.minZ()));
                int[] sample = switch (side) {
                    case 0 -> new int[]{x, footprint.minZ() - margin};
                    case 1 -> new int[]{x, footprint.maxZ() + margin};
                    case 2 -> new int[]{footprint.minX() - margin, z};
                    default -> new int[]{footprint.maxX() + margin, z};
                };
                if (cache.computeIfAbsent(ChunkPos.asLong(sample[0] >> 4, sample[1] >> 4),
                        k -> kind(context, k, sea)) == 2) count++;
            }
        return count;
    }

    // 1 = ocean, 2 = mountain, 0 = anything else; sampled at the chunk centre at sea level.
    private byte kind(GenerationContext context, long chunk, int sea) {
        // Noise biomes have 4-block resolution; the sample is taken at the chunk centre, at sea
        // level.
        Holder<Biome> biome = context.biomeSource().getNoiseBiome(
                QuartPos.fromBlock(ChunkPos.getX(chunk) * 16 + 8), QuartPos.fromBlock(sea),
                QuartPos.fromBlock(ChunkPos.getZ(chunk) * 16 + 8), context.randomState().sampler());
        // Ocean is tested before mountain, so a biome carrying both tags counts as ocean.
        return (byte) (biome.is(BiomeTags.IS_OCEAN) ? 1 : biome.is(BiomeTags.IS_MOUNTAIN) ? 2 : 0);
    }

    private boolean oceanBiome(GenerationContext context, int x, int z) {
        return context.biomeSource().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(context.chunkGenerator().getSeaLevel()),
                QuartPos.fromBlock(z), context.randomState().sampler())
                .is(BiomeTags.IS_OCEAN);
    }

    @Override
    public StructureType<?> type() {
        return ModWorldgen.CITY_OF_SECRETS_STRUCTURE.get();
    }
}
