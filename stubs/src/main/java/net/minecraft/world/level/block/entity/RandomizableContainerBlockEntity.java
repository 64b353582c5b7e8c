// Stand-in for Minecraft's RandomizableContainerBlockEntity: a container block entity with a loot table key and seed.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Slot reads here never fill from the loot table first, unlike Minecraft, which unpacks it
 * beforehand.
 */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity implements RandomizableContainer {
    @Nullable
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    @Nullable
    public ResourceKey<LootTable> getLootTable() { return lootTable; }

    @Override
    public void setLootTable(@Nullable ResourceKey<LootTable> lootTable) { this.lootTable = lootTable; }

    @Override
    public void setLootTableSeed(long seed) { this.lootTableSeed = seed; }
}
