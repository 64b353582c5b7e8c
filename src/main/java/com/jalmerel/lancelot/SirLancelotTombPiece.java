package com.jalmerel.lancelot;

import com.jalmerel.world.structure.TiledTemplate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The single piece that places Lancelot's whole tomb from one {@code .nbt}
 * template, additionally placed tile by tile through {@link TiledTemplate}.
 */
public final class SirLancelotTombPiece extends TemplateStructurePiece implements TiledTemplate.Tiled {

    public static final ResourceLocation TEMPLATE =
            ResourceLocation.fromNamespaceAndPath("huntik", "sir_lancelot_tomb");

    public SirLancelotTombPiece(StructureTemplateManager mgr, BlockPos pos) {
        // Built with the same settings as the constructor that reads from the tag, so a piece
        // reloaded from its saved tag places exactly as it did when first generated.
        super(LancelotRegistry.PIECE.get(), 0, mgr, TEMPLATE, TEMPLATE.toString(),
                settings(), pos);
    }

    public SirLancelotTombPiece(StructureTemplateManager mgr, CompoundTag tag) {
        super(LancelotRegistry.PIECE.get(), tag, mgr, template -> settings());
    }

    private static StructurePlaceSettings settings() {
        return new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(Rotation.NONE)
                // Entities stored in the template are not placed.
                .setIgnoreEntities(true);
    }

    /**
     * Y origin of the template for a given ground level: the template is
     * lowered so that its local Y 55 lies at the ground level.
     */
    public static int originY(int genY) {
        // Shifts the template down so that its local Y 55 ends up at ground level. With genY 64
        // the origin is 64 + 1 - 56 = 9, and 9 + 55 = 64.
        return genY + 1 - 56;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                            RandomSource random, BoundingBox box, ChunkPos chunkPosition, BlockPos pos) {
        super.postProcess(level, manager, generator, random, box, chunkPosition, pos);
        // Runs after the normal template placement, using the same name, position and settings,
        // and clipped to the same chunk box.
        TiledTemplate.place(level, templateName, template, templatePosition, placeSettings, box, random);
    }

    @Override
    protected void handleDataMarker(String metadata, BlockPos pos, ServerLevelAccessor serverLevel,
                                    RandomSource random, BoundingBox box) {
        // Data markers are ignored.
    }

    /** World position of the template's origin corner, for callers to derive from. */
    public BlockPos origin() {
        // This position is recalculated only through the constructors, so reading it returns the
        // origin the piece was built with.
        return templatePosition;
    }

    @Override
    public String tiledTemplateName() {
        // Gives the template name under which this piece is placed tile by tile.
        return templateName;
    }
}
