/*
 * Holds at most one spear in a lock and drives a linked gate, a box of gate blocks stored as
 * offsets from the lock. Inserting a spear schedules opening: after a delay, `serverTick` removes
 * gate blocks one row at a time from the bottom up. Taking the spear schedules closing: rows are
 * refilled from the highest open row downward, pausing while an entity stands in that row. A
 * single counter of open rows, plus tick timestamps, carries this animation across ticks and
 * saves. Only the spear is sent to clients. When the last row opens, an advancement is awarded and
 * an event is posted.
 */
package com.jalmerel.block.entity;

import com.jalmerel.artifact.vladspear.VladSpearEvent;
import com.jalmerel.block.VladCastleGateBlock;
import com.jalmerel.item.SpearOfVladItem;
import com.jalmerel.registry.ModBlockEntities;
import com.jalmerel.registry.ModBlocks;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

public final class VladSpearLockBlockEntity extends BlockEntity {

    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.75F, 0.05F, 0.06F), 0.9F);
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.78F, 0.2F), 0.7F);

    /**
     * All three delays are in game ticks: the wait before the first row opens, the wait before
     * closing starts, and the gap between rows.
     */
    private static final int OPEN_DELAY = 20;
    private static final int CLOSE_DELAY = 60;
    private static final int ROW_TICKS = 8;
    private ItemStack spear = ItemStack.EMPTY;
    /** Gate corners, relative to this block. */
    @Nullable private int[] gateFrom;
    /**
     * Both corners are set or cleared together; if either is null, the lock counts as unlinked and
     * `serverTick` does nothing.
     */
    @Nullable private int[] gateTo;
    private Direction.Axis gateAxis = Direction.Axis.X;
    /** Gate row animation state. */
    private int rowsOpen;
    /**
     * `openAfter`, `closeAfter` and `nextStep` are absolute game times. `nextStep` throttles both
     * directions of the animation.
     */
    private long openAfter;
    private long closeAfter;
    private long nextStep;
    @Nullable
    private UUID opener;

    public VladSpearLockBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.VLAD_SPEAR_LOCK.get(), pos, state);
    }

    public boolean hasSpear() {
        return !spear.isEmpty();
    }

    public ItemStack spear() {
        return spear;
    }

    public boolean hasGate() {
        return gateFrom != null && gateTo != null;
    }

    public int rowsOpen() {
        return rowsOpen;
    }

    public int gateHeight() {
        // The height counts rows inclusively. For example, y offsets -1 and 3 give 5 rows.
        return hasGate() ? Math.abs(gateTo[1] - gateFrom[1]) + 1 : 0;
    }

    public boolean gateFullyOpen() {
        return hasGate() && rowsOpen >= gateHeight();
    }

    /** Links the gate area, stored relative to this block. */
    public void setGate(BlockPos from, BlockPos to, Direction.Axis axis) {
        final BlockPos pos = worldPosition;
        // Storing offsets instead of world positions means `min()` and `max()` rebuild the box
        // from `worldPosition`.
        this.gateFrom = new int[]{from.getX() - pos.getX(), from.getY() - pos.getY(), from.getZ() - pos.getZ()};
        this.gateTo = new int[]{to.getX() - pos.getX(), to.getY() - pos.getY(), to.getZ() - pos.getZ()};
        this.gateAxis = axis;
        setChanged();
    }

    /** Seats the spear and schedules the gate to open. */
    public boolean insert(ItemStack stack, @Nullable ServerPlayer player) {
        // Insertion is refused when a spear is already seated or when the stack is not a spear.
        if (hasSpear() || !(stack.getItem() instanceof SpearOfVladItem)) {
            return false;
        }
        // One item is kept as a copy and the caller's stack is reduced, so the caller sees its
        // stack shrink.
        spear = stack.copyWithCount(1);
        stack.shrink(1);
        opener = player == null ? null : player.getUUID();
        // This reads `level` without a null check, so the entity must already be placed in a
        // level.
        openAfter = level.getGameTime() + OPEN_DELAY;
        // `rowsOpen` is kept as is, so inserting during a close resumes opening from the current
        // row.
        nextStep = openAfter;
        sync();

        if (level instanceof ServerLevel server) {
            final BlockPos pos = worldPosition;
            server.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.0F, 0.6F);
            server.playSound(null, pos, SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 1.0F, 0.7F);
            server.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 0.8F, 0.5F);
            // Thirteen motes rise 1.6 blocks above the lock's centre, and every third one (i = 0,
            // 3, 6, 9, 12) is gold.
            for (int i = 0; i <= 12; i++) {
                server.sendParticles(i % 3 == 0 ? GOLD : RED, pos.getX() + 0.5, pos.getY() + 0.5 + (i / 12.0) * 1.6,
                        pos.getZ() + 0.5, 1, 0.08, 0.04, 0.08, 0.0);
            }
        }
        NeoForge.EVENT_BUS.post(new VladSpearEvent.Inserted(this.level, worldPosition, player));
        return true;
    }

    /** Removes the spear and schedules the gate to close. */
    public ItemStack take(@Nullable ServerPlayer player) {
        if (!hasSpear()) {
            return ItemStack.EMPTY;
        }
        // The stored stack itself is handed out, not a copy.
        final ItemStack out = spear;
        spear = ItemStack.EMPTY;
        // The gate starts closing after a delay.
        closeAfter = level.getGameTime() + CLOSE_DELAY;
        nextStep = closeAfter;
        sync();
        if (level instanceof ServerLevel server) {
            server.playSound(null, worldPosition, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 0.9F, 0.7F);
        }
        NeoForge.EVENT_BUS.post(new VladSpearEvent.Removed(this.level, worldPosition, player));
        return out;
    }

    /** Jumps the gate straight to open or closed; closing stops at a blocked row. */
    public void forceGate(boolean open) {
        if (!hasGate() || level == null) {
            return;
        }
        final int height = gateHeight();
        if (open) {
            // Only rows from `rowsOpen` upward are cleared, so rows that are already open are left
            // alone.
            for (int row = rowsOpen; row < height; row++) {
                setRow(row, false);
            }
            rowsOpen = height;
        } else {
            // The gate refills from the highest open row down and stops at the first row with an
            // entity in it, so `rowsOpen` ends at that row. This method does not change the
            // schedule, so later ticks may move the gate again depending on whether a spear is
            // seated.
            while (rowsOpen > 0 && !rowBlocked(rowsOpen - 1)) {
                setRow(rowsOpen - 1, true);
                rowsOpen--;
            }
        }
        setChanged();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, VladSpearLockBlockEntity lock) {
        if (!lock.hasGate()) {
            return;
        }
        final long now = level.getGameTime();
        // Throttles both directions, so one row changes at most every `ROW_TICKS`.
        if (now < lock.nextStep) {
            return;
        }
        final int height = lock.gateHeight();
        if (lock.hasSpear()) {
            // The opening path waits for the insert delay and stops once every row is open.
            if (now < lock.openAfter || lock.rowsOpen >= height) {
                return;
            }
            lock.setRow(lock.rowsOpen, false);
            lock.rowsOpen++;
            lock.nextStep = now + ROW_TICKS;
            // Only the first row adds the extra deep sound.
            lock.gateSound(lock.rowsOpen == 1);
            // Opening completes exactly once, when the last row clears.
            if (lock.rowsOpen >= height) {
                lock.opened();
            }
            lock.setChanged();
        } else {
            if (now < lock.closeAfter || lock.rowsOpen <= 0) {
                return;
            }
            // Rows open bottom-up, so the highest open row is `rowsOpen - 1` and is refilled
            // first.
            final int row = lock.rowsOpen - 1;
            if (lock.rowBlocked(row)) {
                // Something is standing in the doorway: wait it out.
                lock.nextStep = now + 10L;
                return;
            }
            lock.setRow(row, true);
            lock.rowsOpen--;
            lock.nextStep = now + ROW_TICKS;
            lock.gateSound(false);
            lock.setChanged();
        }
    }

    private void opened() {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // If the opener is offline or unknown, the player is null: no advancement is given, but
        // the event is still posted with a null player.
        final ServerPlayer player = opener == null ? null : server.getServer().getPlayerList().getPlayer(opener);
        server.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.7F, 0.6F);
        if (player != null) {
            final var adv = server.getServer().getAdvancements().get(
                    ResourceLocation.fromNamespaceAndPath("huntik", "open_castle_of_vlad"));
            // If no advancement is loaded under that id, the award step is skipped.
            if (adv != null) {
                player.getAdvancements().award(adv, "opened");
            }
        }
        NeoForge.EVENT_BUS.post(new VladSpearEvent.GateOpened(this.level, worldPosition, player));
    }

    /**
     * `min()` and `max()` index the corner arrays directly, so callers must check `hasGate()`
     * first.
     */
    private BlockPos min() {
        final BlockPos pos = worldPosition;
        return new BlockPos(pos.getX() + Math.min(gateFrom[0], gateTo[0]),
                pos.getY() + Math.min(gateFrom[1], gateTo[1]),
                pos.getZ() + Math.min(gateFrom[2], gateTo[2]));
    }

    private BlockPos max() {
        final BlockPos pos = worldPosition;
        return new BlockPos(pos.getX() + Math.max(gateFrom[0], gateTo[0]),
                pos.getY() + Math.max(gateFrom[1], gateTo[1]),
                pos.getZ() + Math.max(gateFrom[2], gateTo[2]));
    }

    /** Only fills air or replaceable blocks, and only removes gate blocks. */
    private void setRow(int rowFromBottom, boolean closed) {
        final BlockPos min = min();
        final BlockPos max = max();
        // Row 0 is the bottom of the box.
        final int y = min.getY() + rowFromBottom;
        final BlockState gate = ModBlocks.VLAD_CASTLE_GATE.get().defaultBlockState()
                .setValue(VladCastleGateBlock.AXIS, gateAxis);
        // Each call covers the whole horizontal rectangle at that height, so the same code works
        // for gates along either axis.
        for (BlockPos cell : BlockPos.betweenClosed(min.getX(), y, min.getZ(), max.getX(), y, max.getZ())) {
            // Cells in unloaded chunks are left unchanged.
            if (!level.isLoaded(cell)) {
                continue;
            }
            final BlockState existing = level.getBlockState(cell);
            if (closed) {
                // Closing never overwrites solid blocks placed in the doorway.
                if (existing.isAir() || existing.canBeReplaced()) {
                    level.setBlock(cell, gate, Block.UPDATE_ALL);
                }
            } else if (existing.getBlock() instanceof VladCastleGateBlock) {
                level.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    private boolean rowBlocked(int rowFromBottom) {
        final BlockPos min = min();
        final BlockPos max = max();
        final int y = min.getY() + rowFromBottom;
        // The upper bounds get +1 because block coordinates mark a cell's lower corner. For
        // example, x from 0 to 2 becomes the span 0–3.
        final AABB area = new AABB(min.getX(), y, min.getZ(), max.getX() + 1, y + 1, max.getZ() + 1);
        // Any entity that is alive and not a spectator counts as blocking, not only players and
        // mobs.
        return !level.getEntities((Entity) null, area, e -> e.isAlive() && !e.isSpectator()).isEmpty();
    }

    private void gateSound(boolean first) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // All gate sounds are played at the gate's lowest corner, not at the lock.
        final BlockPos pos = min();
        if (first) {
            server.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                    SoundSource.BLOCKS, 0.9F, 0.5F);
        }
        server.playSound(null, pos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.8F, 0.45F);
        server.playSound(null, pos, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.6F, 0.4F);
    }

    private void sync() {
        // `setChanged` marks the data for saving, and re-sending the unchanged block state makes
        // the server push `getUpdatePacket` to clients.
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!spear.isEmpty()) {
            tag.put("Spear", spear.save(registries));
        }
        if (gateFrom != null && gateTo != null) {
            tag.putIntArray("GateFrom", gateFrom);
            tag.putIntArray("GateTo", gateTo);
            tag.putString("GateAxis", gateAxis.getSerializedName());
        }
        // The counters and timestamps are always written, so the animation resumes at the same
        // point after a reload.
        tag.putInt("RowsOpen", rowsOpen);
        tag.putLong("OpenAfter", openAfter);
        tag.putLong("CloseAfter", closeAfter);
        tag.putLong("NextStep", nextStep);
        if (opener != null) {
            tag.putUUID("Opener", opener);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.spear = tag.contains("Spear", Tag.TAG_COMPOUND) ? ItemStack.parseOptional(registries, tag.getCompound("Spear")) : ItemStack.EMPTY;
        final int[] from = tag.getIntArray("GateFrom");
        final int[] to = tag.getIntArray("GateTo");
        // A missing or malformed array (any length other than 3) leaves the gate unlinked.
        this.gateFrom = from.length == 3 ? from : null;
        this.gateTo = to.length == 3 ? to : null;
        final Direction.Axis axis = Direction.Axis.byName(tag.getString("GateAxis"));
        // An unknown axis or the Y axis falls back to X, so gate blocks only ever get a horizontal
        // axis.
        this.gateAxis = axis == null || axis == Direction.Axis.Y ? Direction.Axis.X : axis;
        this.rowsOpen = tag.getInt("RowsOpen");
        this.openAfter = tag.getLong("OpenAfter");
        this.closeAfter = tag.getLong("CloseAfter");
        this.nextStep = tag.getLong("NextStep");
        this.opener = tag.hasUUID("Opener") ? tag.getUUID("Opener") : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients are sent only the spear. Gate links, timers and the opener stay on the server.
        final CompoundTag tag = new CompoundTag();
        if (!spear.isEmpty()) {
            tag.put("Spear", spear.save(registries));
        }
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        final CompoundTag tag = packet.getTag();
        // A packet without a spear clears the client's copy, so taking the spear out also reaches
        // clients.
        this.spear = tag != null && tag.contains("Spear", Tag.TAG_COMPOUND)
                ? ItemStack.parseOptional(registries, tag.getCompound("Spear")) : ItemStack.EMPTY;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        this.spear = tag.contains("Spear", Tag.TAG_COMPOUND)
                ? ItemStack.parseOptional(registries, tag.getCompound("Spear")) : ItemStack.EMPTY;
    }

    /** One-line summary of the spear and gate state. */
    public String describe() {
        // When the gate is linked, this reports raised rows against total height plus the
        // world-space corners.
        return "Spear: " + (hasSpear() ? spear.getHoverName().getString() : "none")
                + " | gate: " + (hasGate() ? rowsOpen + "/" + gateHeight() + " rows raised"
                + ", " + min().toShortString() + " to " + max().toShortString() : "not linked");
    }
}
