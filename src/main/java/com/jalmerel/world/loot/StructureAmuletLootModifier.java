/*
 * Global loot modifier, built from data through CODEC, that may add one stack of its configured
 * item to loot rolled inside a chosen structure. For each roll it finds the structure start
 * holding the loot origin and runs a seeded percent check keyed on the world seed, that start's
 * chunk and a salt. Only when that check passes does it ask StructureAcquisitionData to claim the
 * item for that start, and only a successful claim adds the stack.
 */
package com.jalmerel.world.loot;

import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.world.StructureAcquisitionData;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Adds the configured item to loot generated inside a matching structure, decided by a seeded
 * chance per structure start and claimed through {@link StructureAcquisitionData}.
 */
public final class StructureAmuletLootModifier extends LootModifier {
    /**
     * codecStart supplies the loot conditions. chance_percent is limited to 0–100: 0 never passes,
     * and 100 always passes because passesChance compares against a residue of 0–99.
     */
    public static final MapCodec<StructureAmuletLootModifier> CODEC = RecordCodecBuilder.mapCodec(instance -> codecStart(instance)
            .and(instance.group(
                    ResourceLocation.CODEC.fieldOf("structure").forGetter(modifier -> modifier.structureId),
                    BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(modifier -> modifier.item),
                    Codec.intRange(0, 100).fieldOf("chance_percent").forGetter(modifier -> modifier.chancePercent),
                    Codec.LONG.fieldOf("salt").forGetter(modifier -> modifier.salt)
            ))
            .apply(instance, StructureAmuletLootModifier::new));

    private final ResourceLocation structureId;
    private final Item item;
    private final int chancePercent;
    private final long salt;

    public StructureAmuletLootModifier(
            LootItemCondition[] conditions,
            ResourceLocation structureId,
            Item item,
            int chancePercent,
            long salt
    ) {
        super(conditions);
        this.structureId = structureId;
        this.item = item;
        this.chancePercent = chancePercent;
        this.salt = salt;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // Loot rolled without an origin position is passed through unchanged.
        Vec3 origin = context.getParamOrNull(LootContextParams.ORIGIN);
        if (origin == null) {
            return generatedLoot;
        }

        ServerLevel level = context.getLevel();
        // An id missing from the structure registry leaves loot unchanged instead of failing.
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(structureId);
        if (structure == null) {
            return generatedLoot;
        }

        // BlockPos.containing floors the origin, so the lookup asks which start has a piece
        // covering that block.
        StructureStart start = level.structureManager()
                .getStructureWithPieceAt(BlockPos.containing(origin), structure);
        if (!start.isValid()) {
            return generatedLoot;
        }

        // Keying on the start's chunk gives every chest in one structure the same roll outcome.
        long startChunk = start.getChunkPos().toLong();
        if (!passesChance(level.getSeed(), startChunk, chancePercent, salt)) {
            return generatedLoot;
        }

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        // Claiming runs after the chance check, so a failed roll never records a claim.
        if (!StructureAcquisitionData.claim(level, itemId, startChunk)) {
            return generatedLoot;
        }

        generatedLoot.add(new ItemStack(item));
        return generatedLoot;
    }

    public static boolean passesChance(long worldSeed, long startChunk, int chancePercent, long salt) {
        // floorMod keeps the residue in 0–99 even when the mixed value is negative. With
        // chancePercent 25, residues 0–24 pass.
        return Math.floorMod(mix64(worldSeed ^ startChunk ^ salt), 100L) < chancePercent;
    }

    private static long mix64(long value) {
        // Alternating xor-shifts and multiplies spread small differences in seed, chunk or salt
        // across all 64 bits.
        value = (value ^ (value >>> 30)) * 0xbf58_476d_1ce4_e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d0_49bb_1331_11ebL;
        return value ^ (value >>> 31);
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        // Returns the codec held by the registry entry, not the CODEC field directly.
        return ModNpcEntities.STRUCTURE_AMULET_LOOT.get();
    }
}
