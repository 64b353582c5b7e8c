// Stand-in for Minecraft's BlockItem: the item form of a block (registered in Item.BY_BLOCK).
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    @Override
    public String getDescriptionId() { return block.getDescriptionId(); }

    protected boolean updateCustomBlockEntityTag(net.minecraft.core.BlockPos pos, net.minecraft.world.level.Level level,
                                                 @javax.annotation.Nullable net.minecraft.world.entity.player.Player player, ItemStack stack,
                                                 net.minecraft.world.level.block.state.BlockState state) {
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
        if (data == null || be == null) return false;
        be.loadCustomOnly(data.copyTag(), level.registryAccess());
        be.setChanged();
        return true;
    }

    public static void setBlockEntityData(ItemStack stack, BlockEntityType<?> type, CompoundTag tag) {
        CompoundTag copy = tag.copy();
        net.minecraft.resources.ResourceLocation id = BlockEntityType.getKey(type);
        if (id != null) copy.putString("id", id.toString());
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(copy));
    }
}
