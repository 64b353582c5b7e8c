package com.jalmerel.block.entity;

import com.jalmerel.registry.ModBlockEntities;
import com.jalmerel.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The willblade hanging over a display. A new display holds a plain willblade; the block item
 * clears it when its stack says the display is empty.
 */
public final class WillbladeDisplayBlockEntity extends BlockEntity {
    /**
     * Never null: it is either a blade or ItemStack.EMPTY.
     */
    private ItemStack willblade;

    public WillbladeDisplayBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WILLBLADE_DISPLAY.get(), pos, state);
        // A fresh display starts with a plain blade. Loaded data or clearWillblade may replace it.
        this.willblade = new ItemStack(ModItems.WILLBLADE.get());
    }

    public boolean hasWillblade() {
        return !willblade.isEmpty();
    }

    /** The displayed blade itself, not a copy; empty when the display holds none. */
    public ItemStack displayedWillblade() {
        // Changing this stack alters the display without calling setChanged or syncing it.
        return willblade;
    }

    public void clearWillblade() {
        willblade = ItemStack.EMPTY;
        sync();
    }

    /** Hangs a copy of one blade from {@code stack}; refused while a blade already hangs here. */
    public boolean insertWillblade(ItemStack stack) {
        // An empty stack is refused as well. Nothing is hung then, and the caller should not
        // shrink its stack.
        if (hasWillblade() || stack.isEmpty()) {
            return false;
        }
        // Only one blade hangs: from a stack of 3, a copy of 1 is taken, and the caller's stack is
        // left for it to shrink.
        willblade = stack.copyWithCount(1);
        sync();
        return true;
    }

    /** Takes the blade down, leaving the display empty. */
    public ItemStack takeWillblade() {
        // Hands over the stored stack. The caller owns it from here on.
        ItemStack out = willblade;
        willblade = ItemStack.EMPTY;
        sync();
        return out;
    }

    private void sync() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An empty display is saved with an explicit flag, so it does not load back as the default
        // blade.
        tag.putBoolean("Empty", willblade.isEmpty());
        if (!willblade.isEmpty()) {
            tag.put("Willblade", willblade.save(registries));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A saved blade wins. Only the Empty flag clears the display. A tag with neither keeps the
        // constructor's default blade.
        if (tag.contains("Willblade", Tag.TAG_COMPOUND)) {
            willblade = ItemStack.parseOptional(registries, tag.getCompound("Willblade"));
        } else if (tag.getBoolean("Empty")) {
            willblade = ItemStack.EMPTY;
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The Empty flag must reach the client too, or a client-side entity would keep showing its
        // default blade.
        return saveWithoutMetadata(registries);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
