// Stand-in for Minecraft's Structure: settings, the generation point hook and generate() building a StructureStart.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) { this.settings = settings; }

    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) { return new SimpleCodec<>(factory); }

    /** simpleCodec's codec: reads the settings fields present in a structure's JSON and builds the structure with the factory. */
    public static final class SimpleCodec<S extends Structure> extends MapCodec<S> {
        private final Function<StructureSettings, S> factory;

        SimpleCodec(Function<StructureSettings, S> factory) { this.factory = factory; }

        /** "biomes" is a list of biome ids, one id, or "#" and a biome tag; holders come from the given registries. */
        public S decode(RegistryAccess registries, com.google.gson.JsonObject json) {
            // Only "biomes" is read; Minecraft's codec also reads step, spawn_overrides and
            // terrain_adaptation, which this stub ignores.
            net.minecraft.core.Registry<Biome> biomes = registries.registryOrThrow(net.minecraft.core.registries.Registries.BIOME);
            com.google.gson.JsonElement field = json.get("biomes");
            HolderSet<Biome> set;
            if (field == null) {
                set = HolderSet.direct();
            } else if (field.isJsonPrimitive() && field.getAsString().startsWith("#")) {
                var tag = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BIOME,
                        net.minecraft.resources.ResourceLocation.parse(field.getAsString().substring(1)));
                set = biomes.getTag(tag).orElseThrow(() -> new IllegalArgumentException("Unknown biome tag " + field));
            } else {
                java.util.List<Holder<Biome>> holders = new java.util.ArrayList<>();
                for (com.google.gson.JsonElement id : field.isJsonArray() ? field.getAsJsonArray() : java.util.List.of(field)) {
                    var key = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BIOME,
                            net.minecraft.resources.ResourceLocation.parse(id.getAsString()));
                    holders.add(biomes.getHolder(key).orElseThrow(() -> new IllegalArgumentException("Unknown biome " + id)));
                }
                set = HolderSet.direct(holders);
            }
            return factory.apply(new StructureSettings(set));
        }
    }

    public HolderSet<Biome> biomes() { return settings.biomes(); }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    public StructureStart generate(RegistryAccess registries, ChunkGenerator generator, BiomeSource biomeSource, RandomState randomState,
                                   StructureTemplateManager templates, long seed, ChunkPos pos, int references,
                                   LevelHeightAccessor height, Predicate<Holder<Biome>> allowedBiomes) {
        // The random comes from a plain RandomSource seeded with seed XOR the packed chunk
        // position, unlike Minecraft, which seeds a WorldgenRandom with the chunk's large-feature
        // seed, so the random sequences differ.
        GenerationContext context = new GenerationContext(registries, generator, biomeSource, randomState, templates,
                RandomSource.create(seed ^ pos.toLong()), seed, pos, height, allowedBiomes);
        // The point goes straight to the pieces builder; Minecraft's generate goes through
        // findValidGenerationPoint, which also rejects a point whose biome fails validBiome.
        Optional<GenerationStub> stub = findGenerationPoint(context);
        if (stub.isEmpty()) return StructureStart.INVALID_START;
        StructurePiecesBuilder builder = new StructurePiecesBuilder();
        stub.get().generator().accept(builder);
        if (builder.isEmpty()) return StructureStart.INVALID_START;
        return new StructureStart(this, pos, references, builder.build());
    }

    /**
     * Holds only biomes; Minecraft's record also has spawn overrides, a decoration step and
     * terrain adaptation.
     */
    public record StructureSettings(HolderSet<Biome> biomes) {}

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                                    RandomState randomState, StructureTemplateManager structureTemplateManager, RandomSource random,
                                    long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {}

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {}
}
