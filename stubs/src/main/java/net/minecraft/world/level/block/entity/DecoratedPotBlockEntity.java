// Stand-in for Minecraft's DecoratedPotBlockEntity: a pot holding one item stack.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class DecoratedPotBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;

    public DecoratedPotBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.DECORATED_POT, pos, state); }

    public ItemStack getTheItem() { return item; }

    public void setTheItem(ItemStack stack) { this.item = stack; }

    /**
     * Sherds and loot table are neither saved nor loaded here, only the item.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        item = tag.contains("item") ? ItemStack.parse(registries, tag.getCompound("item")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (!item.isEmpty()) tag.put("item", item.save(registries));
    }
}
