/*
 * Finds where to place the temple and the Baselaird's lair, then builds their pieces.
 * findGenerationPoint centres the temple footprint on the chunk's middle block and asks
 * TerrainBlendPiece.findGroundY for a ground height under it. It then tries each layout from
 * layouts() in order and takes the first one whose 48 by 48 lair footprint also has a ground
 * height. The returned stub's builder calls addPieces, which adds a shelf and the temple, then a
 * shelf and the lair, then one path piece. Each layout array holds the lair offset and then x,z
 * pairs of path points, all added to the temple origin.
 */
package com.jalmerel.poseidon;

import com.jalmerel.world.structure.HuntikStructure;
import com.jalmerel.world.structure.TerrainBlendPiece;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Generates the Temple of Poseidon: the temple, the Baselaird's lair and the path between them.
 */
public final class TempleOfPoseidonStructure extends HuntikStructure {

    public static final MapCodec<TempleOfPoseidonStructure> CODEC = simpleCodec(TempleOfPoseidonStructure::new);

    /** Clear water left between the two islands. */
    public static final int GAP = 36;

    /** Template-local position of the temple's entrance. */
    private static final int ENTRANCE_X = 24;
    private static final int ENTRANCE_Z = 46;

    /** Lair offset, then the path points, all relative to the temple origin. */
    private static final int[] LAYOUT_1 = {
            87, 4, 43, 26,
            87 - 8, 26,
            87 - 8, 4 + 52,
            87 + 24, 4 + 52,
            87 + 24, 4 + 46,
    };

    /**
     * Puts the lair south of the temple at offset (4, 88), where the first layout puts it east at
     * (87, 4). Both layouts have five path points, and the first point in each is (43, 26).
     */
    private static final int[] LAYOUT_2 = {
            4, 88, 43, 26,
            54, 26,
            54, 88 + 52,
            4 + 24, 88 + 52,
            4 + 24, 88 + 46,
    };

    /** The candidate layouts, tried in order. */
    public static int[][] layouts() {
        // Returns clones, so a caller that edits the arrays it gets back never changes the static
        // layouts used by later calls.
        return new int[][]{LAYOUT_1.clone(), LAYOUT_2.clone()};
    }

    public TempleOfPoseidonStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos pos = context.chunkPos();
        // Subtracting the template-local centre makes (28, 26) land on the chunk's middle block.
        // For chunk x 0, the middle block is 8, so buildX is 8 - 28 = -20.
        int buildX = pos.getMiddleBlockX() - TempleOfPoseidonPiece.CENTRE_X;
        int buildZ = pos.getMiddleBlockZ() - TempleOfPoseidonPiece.CENTRE_Z;

        // Samples the temple site from its origin, SITE_X (51) wide and SIZE_Z (56) deep. An empty
        // result means this chunk gets no structure at all.
        Optional<Integer> templeGround = TerrainBlendPiece.findGroundY(context, buildX, buildZ,
                TempleOfPoseidonPiece.SITE_X, TempleOfPoseidonPiece.SIZE_Z, 8);
        if (templeGround.isEmpty()) {
            return Optional.empty();
        }
        // The temple height is checked once, before the loop, and each layout only adds its own
        // lair check.
        for (int[] layout : layouts()) {
            // The lair needs ground of its own under its footprint.
            Optional<Integer> lairGround = TerrainBlendPiece.findGroundY(context,
                    buildX + layout[0], buildZ + layout[1],
                    48, 48, 8);
            if (lairGround.isEmpty()) {
                continue;
            }

            // The ground heights are unpacked into plain ints here because the builder lambda
            // captures them and runs later, when the pieces are generated.
            final int templeY = templeGround.get();
            final int lairY = lairGround.get();
            final StructureTemplateManager templates = context.structureTemplateManager();

            // The stub sits at the temple's centre column, at the temple's ground height.
            return Optional.of(new GenerationStub(new BlockPos(buildX + TempleOfPoseidonPiece.CENTRE_X, templeY,
                    buildZ + TempleOfPoseidonPiece.CENTRE_Z),
                    builder -> addPieces(builder, templates, buildX, buildZ, templeY, layout, lairY)));
        }
        // Reached only when no layout found ground for the lair.
        return Optional.empty();
    }

    /** The pieces a layout assembles from — one temple, an appended lair, and the path that joins them. */
    public static void addPieces(StructurePiecesBuilder builder, StructureTemplateManager templates,
                                 int buildX, int buildZ, int templeY, int[] layout, int lairY) {
        // The lair origin is the temple origin plus the layout's first two values.
        int lairX = buildX + layout[0];
        int lairZ = buildZ + layout[1];

        // Shelf under the temple footprint.
        builder.addPiece(new TerrainBlendPiece(buildX + 1, buildZ + 1,
                buildX + TempleOfPoseidonPiece.SITE_X - 1, buildZ + TempleOfPoseidonPiece.SIZE_Z - 2, templeY,
                6));
        // originY puts template layer 41 one block above templeY. For example, a templeY of 63
        // gives an origin at 63 + 1 - 41 = 23.
        builder.addPiece(new TempleOfPoseidonPiece(templates,
                new BlockPos(buildX, TempleOfPoseidonPiece.originY(templeY), buildZ)));

        builder.addPiece(new TerrainBlendPiece(lairX, lairZ,
                lairX + 48 - 1, lairZ + 48 - 1, lairY,
                6));
        builder.addPiece(new BaselairdsLairPiece(templates,
                new BlockPos(lairX, BaselairdsLairPiece.originY(lairY), lairZ)));

        // Counts the path points after the lair offset. A layout of 12 values gives (12 - 2) / 2 =
        // 5 points.
        int arcs = (layout.length - 2) / 2;
        int[] arcX = new int[arcs];
        int[] arcZ = new int[arcs];
        for (int i = 0; i < arcs; i++) {
            // Point i is read from indices 2 + 2i and 3 + 2i and made world-space by adding the
            // temple origin.
            arcX[i] = buildX + layout[2 + 2 * i];
            arcZ[i] = buildZ + layout[2 + 2 * i + 1];
        }
        builder.addPiece(new PoseidonPathPiece(arcX, arcZ));
    }

    @Override
    public StructureType<?> type() {
        return PoseidonRegistry.TEMPLE_STRUCTURE.get();
    }
}
