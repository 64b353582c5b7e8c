/*
 * Defines the block item for the willblade display, which records in its custom data whether the
 * display holds a willblade. defaultProperties marks new stacks as holding one, while
 * emptyDisplayStack builds a stack marked empty. When a stack is placed, a flag that is false or
 * missing clears the willblade from the new block entity.
 */
package com.jalmerel.item;

import com.jalmerel.block.entity.WillbladeDisplayBlockEntity;
import com.jalmerel.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class WillbladeDisplayBlockItem extends BlockItem {
    private static final String CONTAINS_WILLBLADE = "HuntikContainsWillblade";

    public WillbladeDisplayBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    public static Properties defaultProperties(Properties properties) {
        CompoundTag tag = new CompoundTag();
        // Items built with these properties start with the flag set to true, so a plain stack
        // places a filled display.
        tag.putBoolean(CONTAINS_WILLBLADE, true);
        return properties.component(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static ItemStack emptyDisplayStack() {
        ItemStack stack = new ItemStack(ModItems.WILLBLADE_DISPLAY.get());
        // Only the flag is changed; the rest of the stack's custom data is kept.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean(CONTAINS_WILLBLADE, false));
        return stack;
    }

    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack stack, BlockState state) {
        // Super runs first and applies any block-entity data carried by the stack, so the clear
        // below takes effect after it.
        boolean updated = super.updateCustomBlockEntityTag(pos, level, player, stack, state);
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // Any stack whose flag is not true empties the placed display, and true is returned to
        // report that the block entity changed.
        if (!data.copyTag().getBoolean(CONTAINS_WILLBLADE) && level.getBlockEntity(pos) instanceof WillbladeDisplayBlockEntity display) {
            display.clearWillblade();
            return true;
        }
        return updated;
    }
}
