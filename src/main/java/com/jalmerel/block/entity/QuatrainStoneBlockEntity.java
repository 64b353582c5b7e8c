/*
 * Stores one prophecy key per Quatrain Stone, saves it under the Prophecy tag and sends it to
 * clients with the full save data. On the server it adds its position to ProphecySources when
 * loaded and takes it out on removal or chunk unload, so the list follows the stones that are in
 * memory.
 */
package com.jalmerel.block.entity;

import com.jalmerel.prophecy.ProphecySources;
import com.jalmerel.registry.ModBlockEntities;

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
 * A Quatrain Stone: the prophecy it projects. While loaded on the server it is listed in
 * {@link ProphecySources}, so the scrying view finds it without scanning the world.
 */
public final class QuatrainStoneBlockEntity extends BlockEntity {
    /**
     * Empty means no prophecy; setProphecy turns null into empty, so null is never stored.
     */
    private String prophecyId = "";

    public QuatrainStoneBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.QUATRAIN_STONE.get(), pos, state);
    }

    /** The projected prophecy's key; empty when none is set. */
    public String prophecyId() {
        return prophecyId;
    }

    public void setProphecy(String key) {
        prophecyId = key == null ? "" : key;
        // setChanged marks the data for saving, and sendBlockUpdated makes the server send
        // getUpdatePacket to watching clients.
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            ProphecySources.add(level, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        if (level != null && !level.isClientSide) {
            ProphecySources.remove(level, worldPosition);
        }
        super.setRemoved();
    }

    /**
     * Removal and chunk unload both take the position out, so each way a stone leaves memory
     * clears its entry in ProphecySources.
     */
    @Override
    public void onChunkUnloaded() {
        if (level != null && !level.isClientSide) {
            ProphecySources.remove(level, worldPosition);
        }
        super.onChunkUnloaded();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("Prophecy", prophecyId);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        prophecyId = tag.getString("Prophecy");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the whole save without id and position metadata, so clients receive
        // the prophecy key too.
        return saveWithoutMetadata(registries);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
