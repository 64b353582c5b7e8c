package com.jalmerel.nefertiti;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Whether a wall is closed and when it last changed, both synced to the client,
 * which derives the animation from {@code (gameTime - changedAt) / duration}.
 *
 * <p>The rest of the wall is filled with real seal blocks, placed or removed by
 * the server tick once a move has finished.
 */
public final class MechanismBlockEntity extends BlockEntity {
    private boolean closed;
    /**
     * Equals Long.MIN_VALUE / 2: it is far in the past, yet subtracting it from gameTime cannot
     * overflow.
     */
    private long changedAt = -4611686018427387904L; // far enough back that a fresh wall is not mid-move
    private boolean pending;

    public MechanismBlockEntity(BlockPos pos, BlockState state) {
        super(NefertitiRegistry.MECHANISM_BE.get(), pos, state);
        // During construction the state's block already decides the starting state, for example
        // CAGE starts open.
        closed = kind().startsClosed;
    }

    public MechanismKind kind() {
        // SLAB_DOOR is the fallback if the state is not a mechanism block.
        return getBlockState().getBlock() instanceof MechanismBlock block
            ? block.kind() : MechanismKind.SLAB_DOOR;
    }

    public Direction facing() {
        return getBlockState().hasProperty(MechanismBlock.FACING)
            ? getBlockState().getValue(MechanismBlock.FACING) : Direction.NORTH;
    }

    public boolean isClosed() {
        return closed;
    }

    public long changedAt() {
        return changedAt;
    }

    /** 0 = closed, 1 = fully open. */
    public float openness(float partialTick) {
        if (level == null) return closed ? 0 : 1;
        // Clamped to the range 0 to 1. For example, with a duration of 50, being 25 ticks in gives
        // t = 0.5.
        float t = Math.max(0, Math.min(1, (level.getGameTime() - changedAt + partialTick) / kind().duration));
        // smoothstep
        float s = t * t * (3 - 2 * t);
        // For DROP the closing curve is t squared, so at t = 0.5 the openness is 0.75 rather than
        // the 0.5 that smoothstep gives.
        if (kind().motion == MechanismKind.Motion.DROP && closed) s = t * t; // the cage picks up speed
        return closed ? 1 - s : s;
    }

    public boolean moving() {
        // True for the duration ticks after each change. A fresh wall's far-past changedAt makes
        // this false.
        return level != null && level.getGameTime() - changedAt < kind().duration;
    }

    /** The cell for a cross-section coordinate: {@code (0, 0)} is this block, u runs counter-clockwise of the facing, v upward. */
    public BlockPos cell(int u, int v) {
        Direction side = facing().getCounterClockWise();
        return worldPosition.relative(side, u).above(v);
    }

    /** Does {@code pos} belong to this wall? */
    public boolean covers(BlockPos pos) {
        // Scans every cell, width times height (up to 30 for the 5 by 6 kinds).
        for (int u = 0; u < kind().width; u++)
            for (int v = 0; v < kind().height; v++)
                if (cell(u, v).equals(pos)) return true;
        return false;
    }

    public void setClosed(boolean closed) {
        // Repeating the same value is a no-op, so the timestamp is not reset and the animation
        // does not restart.
        if (level == null || this.closed == closed) return;
        this.closed = closed;
        changedAt = level.getGameTime();
        // Seals are updated later by the server tick, once the move has finished rather than at
        // its start.
        pending = true;
        setChanged();
        // The client needs the state and timestamp; it animates from those.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /** Update the seals once a move has finished. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, MechanismBlockEntity panel) {
        // Pending survives saving, so a move cut off by unloading still settles once the chunk
        // ticks again.
        if (panel.pending && level.getGameTime() - panel.changedAt >= panel.kind().duration) {
            panel.pending = false;
            panel.applySeals();
        }
    }

    public void applySeals() {
        if (level == null) return;
        for (int u = 0; u < kind().width; u++) {
            for (int v = 0; v < kind().height; v++) {
                // Cell (0, 0) is the panel itself and must never be replaced by a seal.
                if (u == 0 && v == 0) continue; // the panel block itself
                BlockPos pos = cell(u, v);
                BlockState present = level.getBlockState(pos);
                // Only air or replaceable blocks become seals, so other blocks inside the wall are
                // kept.
                if (closed && (present.isAir() || present.canBeReplaced())) {
                    level.setBlock(pos, NefertitiRegistry.DOOR_SEAL.get().defaultBlockState(), Block.UPDATE_ALL);
                } else if (!closed && present.is(NefertitiRegistry.DOOR_SEAL.get())) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Closed", closed);
        tag.putLong("ChangedAt", changedAt);
        tag.putBoolean("Pending", pending);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys keep the constructor defaults: the kind's starting state and the far-past
        // timestamp.
        if (tag.contains("Closed")) closed = tag.getBoolean("Closed");
        if (tag.contains("ChangedAt")) changedAt = tag.getLong("ChangedAt");
        pending = tag.getBoolean("Pending");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full state to the client, which needs closed and changedAt to animate.
        return saveWithoutMetadata(registries);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
