package com.jalmerel.newgrange;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Places the Newgrange passage tomb template, unrotated and unmirrored.
 *
 * <p>The anchors below are fixed coordinates in the template's own frame; data markers are not used.
 */
public final class NewgrangePiece extends TemplateStructurePiece {

    public static final ResourceLocation TEMPLATE = ResourceLocation.fromNamespaceAndPath("huntik", "newgrange_passage_tomb");

    /**
     * Template size in blocks; the structure centres the footprint on X using SIZE_X / 2 = 26.
     */
    public static final int SIZE_X = 52, SIZE_Y = 24, SIZE_Z = 56;
    /**
     * Anchors below are written as GY plus or minus an offset, so moving the floor only needs this
     * value changed.
     */
    public static final int GY = 8; // template y of the build floor


    /** Relief/blend band around the masonry (local units — see {@link com.jalmerel.world.structure.TerrainBlendPiece}). */
    public static final int GROUND_X0 = 1, GROUND_X1 = 50, GROUND_Z0 = 1, GROUND_Z1 = 54;

    // ---- Algorithm anchors, in template-local coords ----
    public static final BlockPos CORE = new BlockPos(26, GY - 1, 40);       // core stone in the chamber
    /**
     * SLUICES, BASINS and CARVINGS line up by index: entry i of each belongs to the same channel
     * i.
     */
    public static final BlockPos[] SLUICES = {
            new BlockPos(21, GY + 1, 24), new BlockPos(31, GY + 1, 24), new BlockPos(29, GY + 1, 20)};
    public static final BlockPos[] BASINS = {
            new BlockPos(17, GY + 1, 26), new BlockPos(35, GY + 1, 26), new BlockPos(24, GY + 1, 16)};
    public static final BlockPos[] CARVINGS = {
            new BlockPos(16, GY + 2, 26), new BlockPos(36, GY + 2, 26), new BlockPos(24, GY + 2, 15)};
    /**
     * The door spans x 26 to 28 inclusive at z 15, starting one block above the build floor.
     */
    public static final int DOOR_X0 = 26, DOOR_X1 = 28, DOOR_Y0 = GY + 1, DOOR_Z = 15;
    public static final BlockPos[] AMBUSH = {
            new BlockPos(26, GY + 1, 44), new BlockPos(25, GY + 1, 46), new BlockPos(27, GY + 1, 46)};

    /** Interior bounds, template-local. */
    public static final int IN_X0 = 14, IN_X1 = 38, IN_Y0 = 1, IN_Y1 = 17, IN_Z0 = 10, IN_Z1 = 48;

    /** Channel block positions for channel 0, 1 or 2 (any other index gives channel 2), on the build floor. */
    public static BlockPos[] channel(int index) {
        List<BlockPos> out = new ArrayList<>();
        switch (index) {
            // Channel 0 runs x 18..25 at z 26, stopping short of the main axis at x 26.
            case 0 -> { for (int x = 18; x <= 25; x++) out.add(new BlockPos(x, GY, 26)); }
            // Channel 1 mirrors channel 0 on the east side, x 27..34.
            case 1 -> { for (int x = 27; x <= 34; x++) out.add(new BlockPos(x, GY, 26)); }
            default -> {                                    // along the main axis, then a jog west at z=17
                // Nine blocks along x 26 from z 17 to 25, then two to the west, eleven in all.
                for (int z = 17; z <= 25; z++) out.add(new BlockPos(26, GY, z));
                out.add(new BlockPos(25, GY, 17));
                out.add(new BlockPos(24, GY, 17));
            }
        }
        // A fresh array is built each call, so callers may change it without affecting later
        // calls.
        return out.toArray(new BlockPos[0]);
    }

    /**
     * Shifts down by GY so the template's build floor lands on ground level ty; for ty 70 the
     * origin y is 62.
     */
    public static BlockPos origin(int ox, int ty, int oz) { return new BlockPos(ox, ty - GY, oz); }

    public NewgrangePiece(StructureTemplateManager mgr, BlockPos origin) {
        // Rotation and mirror are fixed at none, so the template-local anchors map to world space
        // by translation alone.
        super(NewgrangeRegistry.PIECE.get(), 0, mgr, TEMPLATE, TEMPLATE.toString(), settings(), origin);
    }

    public NewgrangePiece(StructureTemplateManager mgr, CompoundTag tag) {
        // The same settings are rebuilt on load; placing with different ones would move every
        // anchor.
        super(NewgrangeRegistry.PIECE.get(), tag, mgr, loc -> settings());
    }

    private static StructurePlaceSettings settings() {
        // Entities stored in the template are not spawned.
        return new StructurePlaceSettings().setMirror(Mirror.NONE).setRotation(Rotation.NONE).setIgnoreEntities(true);
    }

    /**
     * World position of template (0,0,0); add an anchor to it to get its world position.
     */
    public BlockPos origin() { return templatePosition; }

    /** No-op: data markers are not used; the anchors above are. */
    @Override
    protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource rand, BoundingBox box) {}
}
