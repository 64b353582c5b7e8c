/*
 * Global loot modifier that, for loot tables whose path starts with archaeology/, may replace the
 * whole roll with one random Titan amulet. It leaves the roll alone when an amulet is already
 * present, when the 4 percent chance fails, or when RandomTitanAmuletLootModifier.randomAmulet
 * returns an empty stack.
 */
package com.jalmerel.world.loot;

import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.registry.ModNpcEntities;
import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

public final class ArchaeologyAmuletLootModifier extends LootModifier {
    /**
     * The codec reads no fields and always builds an instance with no conditions.
     */
    public static final MapCodec<ArchaeologyAmuletLootModifier> CODEC =
            MapCodec.unit(() -> new ArchaeologyAmuletLootModifier(new LootItemCondition[0]));

    /** Percent chance that an archaeology find turns into a random amulet. */
    public static final int CHANCE_PERCENT = 4;

    public ArchaeologyAmuletLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        ResourceLocation query = context.getQueriedLootTableId();
        if (query == null || !query.getPath().startsWith("archaeology/")) {
            return generatedLoot;
        }
        // Don't replace a find that already yields an amulet.
        for (ItemStack stack : generatedLoot) {
            if (stack.getItem() instanceof TitanAmuletItem) {
                return generatedLoot;
            }
        }
        // nextInt(100) yields 0..99, so only 0 to 3 pass: four chances in a hundred.
        if (context.getRandom().nextInt(100) >= CHANCE_PERCENT) {
            return generatedLoot;
        }
        ItemStack amulet = RandomTitanAmuletLootModifier.randomAmulet(context.getRandom());
        // An empty stack keeps the original find instead of clearing it to nothing.
        if (amulet.isEmpty()) {
            return generatedLoot;
        }
        // The chance outcome takes the whole dig.
        generatedLoot.clear();
        generatedLoot.add(amulet);
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return ModNpcEntities.ARCHAEOLOGY_AMULET_LOOT.get();
    }
}
