package com.jalmerel.block.entity;

import com.jalmerel.registry.ModBlockEntities;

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
 * The relic on a display pedestal. Temples and tombs tag the block entity's persistent data with
 * their id, which the block reads when the relic is taken.
 */
public final class RelicDisplayBlockEntity extends BlockEntity {
    /**
     * Never null; an empty display holds ItemStack.EMPTY.
     */
    private ItemStack relic = ItemStack.EMPTY;

    public RelicDisplayBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RELIC_DISPLAY.get(), pos, state);
    }

    public ItemStack relic() {
        return relic;
    }

    public boolean hasRelic() {
        return !relic.isEmpty();
    }

    /** Puts a copy of the stack on the display, replacing whatever was there. */
    public void setRelic(ItemStack stack) {
        // The relic is stored as a copy, so later changes to the caller's stack do not change what
        // is displayed.
        relic = stack.copy();
        sync();
    }

    /** Takes the relic off the display; an empty stack when there was none. */
    public ItemStack take() {
        // Hands over the stored stack itself. The caller owns it from here on.
        ItemStack out = relic;
        relic = ItemStack.EMPTY;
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
        // An empty relic writes no key, and loadAdditional reads a missing key as empty.
        if (!relic.isEmpty()) {
            tag.put("Relic", relic.save(registries));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Anything but a compound under "Relic" leaves the display empty.
        relic = tag.contains("Relic", Tag.TAG_COMPOUND)
                ? ItemStack.parseOptional(registries, tag.getCompound("Relic")) : ItemStack.EMPTY;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the relic only; the temple and tomb ids stay on the server.
        CompoundTag tag = new CompoundTag();
        if (!relic.isEmpty()) {
            tag.put("Relic", relic.save(registries));
        }
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag, so this path also sends only the relic.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
