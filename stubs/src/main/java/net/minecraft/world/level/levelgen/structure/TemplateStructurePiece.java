// Stand-in for Minecraft's TemplateStructurePiece: a piece placed from a named template at a position.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class TemplateStructurePiece extends StructurePiece {
    protected final String templateName;
    protected StructureTemplate template;
    protected StructurePlaceSettings placeSettings;
    protected BlockPos templatePosition;

    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager manager, ResourceLocation location,
                                  String templateName, StructurePlaceSettings settings, BlockPos position) {
        super(type, genDepth, new BoundingBox(position));
        setOrientation(net.minecraft.core.Direction.NORTH);
        this.templateName = templateName;
        this.templatePosition = position;
        this.template = manager.getOrCreate(location);
        this.placeSettings = settings;
        net.minecraft.core.Vec3i size = template.getSize();
        // The box spans the template size from the position and ignores the settings' rotation and
        // mirror, which Minecraft applies when it computes the template's box.
        this.boundingBox = new BoundingBox(position.getX(), position.getY(), position.getZ(),
                position.getX() + Math.max(0, size.getX() - 1), position.getY() + Math.max(0, size.getY() - 1), position.getZ() + Math.max(0, size.getZ() - 1));
    }

    public TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager manager,
                                  Function<ResourceLocation, StructurePlaceSettings> settings) {
        super(type, tag);
        setOrientation(net.minecraft.core.Direction.NORTH);
        this.templateName = tag.getString("Template");
        this.templatePosition = new BlockPos(tag.getInt("TPX"), tag.getInt("TPY"), tag.getInt("TPZ"));
        ResourceLocation location = ResourceLocation.parse(templateName);
        this.template = manager.getOrCreate(location);
        this.placeSettings = settings.apply(location);
    }

    public StructureTemplate template() { return template; }

    public StructurePlaceSettings placeSettings() { return placeSettings; }

    public BlockPos templatePosition() { return templatePosition; }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("TPX", templatePosition.getX());
        tag.putInt("TPY", templatePosition.getY());
        tag.putInt("TPZ", templatePosition.getZ());
        tag.putString("Template", templateName);
        tag.putString("Rot", placeSettings.getRotation().name());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random,
                            BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        placeSettings.setBoundingBox(box);
        // Unlike Minecraft, the placement result is discarded, the box is not recomputed and
        // handleDataMarker is never called for the template's data markers.
        template.placeInWorld(level, templatePosition, pivot, placeSettings, random, 2);
    }

    protected abstract void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box);
}
