package com.jalmerel.atlantis;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The dial's opening: the game time it opened at, synced to clients so {@code DialRenderer} can
 * play the opening from it.
 */
public final class DialBlockEntity extends BlockEntity {
    /**
     * Far in the future until the dial opens, so the renderer's time since opening stays negative
     * (closed) and cannot overflow.
     */
    private static final long NEVER = Long.MAX_VALUE / 2;

    /**
     * A newly placed dial starts shut and stays so until open is called.
     */
    private long openedAt = NEVER;

    public DialBlockEntity(BlockPos pos, BlockState state) {
        super(AtlantisRegistry.DIAL_BE.get(), pos, state);
    }

    /** The game time the dial opened at; far in the future while it is shut. */
    public long openedAt() {
        return openedAt;
    }

    private boolean isOpen() {
        // Shut means exactly NEVER, so open(NEVER) would still read as shut.
        return openedAt != NEVER;
    }

    /** Opens the dial at {@code gameTime} and sends the change to clients. */
    public void open(long gameTime) {
        openedAt = gameTime;
        // Marks the block entity dirty so the new time is saved, then pushes a block update so
        // clients receive it.
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // A shut dial writes no key, and loading falls back to NEVER.
        if (isOpen()) {
            tag.putLong("OpenedAt", openedAt);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key resets the dial to shut instead of keeping an earlier time.
        openedAt = tag.contains("OpenedAt") ? tag.getLong("OpenedAt") : NEVER;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same fields as the save, so a shut dial syncs with no OpenedAt and
        // reads NEVER.
        return saveWithoutMetadata(registries);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag, so the renderer sees each new opening time.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
