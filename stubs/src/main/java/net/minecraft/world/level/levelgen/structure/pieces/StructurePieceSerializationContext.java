// Stand-in for Minecraft's StructurePieceSerializationContext: what piece loading may need.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public record StructurePieceSerializationContext(Object resourceManager, RegistryAccess registryAccess,
                                                 StructureTemplateManager structureTemplateManager) {
}
