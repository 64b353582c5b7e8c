/*
 * Common base for Huntik structures: it runs the normal structure generation and then passes each
 * valid start's bounding box, together with the concrete class's simple name and the chunk
 * position, to StructureBounds.verify.
 */
package com.jalmerel.world.structure;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Base for Huntik-owned structures.
 */
public abstract class HuntikStructure extends Structure {
	protected HuntikStructure(StructureSettings config) {
		super(config);
	}

	@Override
	public StructureStart generate(RegistryAccess registries, ChunkGenerator generator, BiomeSource biomeSource, RandomState randomState, StructureTemplateManager templates, long seed, ChunkPos pos, int references, LevelHeightAccessor height, Predicate<Holder<Biome>> allowedBiomes) {
		// Invalid starts, such as when no generation point was found, skip the check. The start
		// from super is returned as it came back.
		StructureStart start = super.generate(registries, generator, biomeSource, randomState, templates, seed, pos, references, height, allowedBiomes);
		// Check the bounds of every valid start.
		if (start.isValid()) {
			StructureBounds.verify(getClass().getSimpleName(), pos, start.getBoundingBox());
		}
		return start;
	}
}
