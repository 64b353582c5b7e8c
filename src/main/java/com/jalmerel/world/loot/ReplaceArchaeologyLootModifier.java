/*
 * Global loot modifier that swaps any non-empty roll for one Metagolem amulet. Its codec reads
 * only the standard conditions through codecStart, so which loot tables it changes is decided by
 * those conditions in data.
 */
package com.jalmerel.world.loot;

import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.titan.TitanDefinition;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

public final class ReplaceArchaeologyLootModifier extends LootModifier {
    public static final MapCodec<ReplaceArchaeologyLootModifier> CODEC = RecordCodecBuilder.mapCodec(instance ->
            codecStart(instance).apply(instance, ReplaceArchaeologyLootModifier::new));

    public ReplaceArchaeologyLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // An empty roll stays empty, so a table that drops nothing never starts yielding the
        // amulet.
        if (generatedLoot.isEmpty()) {
            return generatedLoot;
        }
        // Every rolled item is discarded however many there were; e.g. three drops become the
        // single amulet.
        generatedLoot.clear();
        generatedLoot.add(new ItemStack(ModItems.amulet(TitanDefinition.METAGOLEM)));
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return ModNpcEntities.REPLACE_ARCHAEOLOGY_LOOT.get();
    }
}
