/*
 * Records a gate's owner and opens the gate while authorized titans are close by. Both claim and
 * onLoad register the gate in GuardianIndex under its owner. serverTick checks once every five
 * ticks. When any TitanEntity within 3 blocks passes GuardianGateBlock.authorized for the owner,
 * it refills a 40-tick timer. Otherwise it counts the timer down by 5. The OPEN block state
 * changes only when the open result flips. openTicks is not saved, so a reloaded gate starts
 * closed.
 */
package com.jalmerel.block.entity;

import com.jalmerel.block.GuardianGateBlock;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModBlockEntities;
import com.jalmerel.titan.guardian.GuardianIndex;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Per-placement state for a Guardian Gate: who owns it, and its open timer. */
public final class GuardianGateBlockEntity extends BlockEntity {

    private @Nullable UUID owner;
    private String ownerName = "";
    /** Ticks the gate stays open after an authorized titan was last seen nearby. */
    private int openTicks;

    public GuardianGateBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GUARDIAN_GATE.get(), pos, state);
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public void claim(ServerPlayer player) {
        owner = player.getUUID();
        ownerName = player.getGameProfile().getName();
        if (level instanceof ServerLevel serverLevel) {
            GuardianIndex.get(serverLevel.getServer()).addGate(owner, serverLevel.dimension(), worldPosition);
        }
        setChanged();
    }

    /** Opens while authorized titans are near, and closes a short while after they leave. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, GuardianGateBlockEntity be) {
        // pos.asLong() & 3 yields 0 to 3, which is always below 5, so each gate matches one
        // residue of game time mod 5. For example, low bits of 2 give checks at ticks 2, 7, 12 and
        // so on.
        if (level.getGameTime() % 5 != (pos.asLong() & 3)) {
            return; // staggered check every 5 ticks
        }
        boolean wantOpen = !level.getEntitiesOfClass(TitanEntity.class,
                new AABB(pos).inflate(3.0), titan -> GuardianGateBlock.authorized(titan, be.owner)).isEmpty();
        if (wantOpen) {
            // Steps of 5 match the check cadence: 40 drops to 0 after eight checks with no titan,
            // about 40 ticks after the last sighting.
            be.openTicks = 40;
        } else if (be.openTicks > 0) {
            be.openTicks -= 5;
        }
        boolean open = be.openTicks > 0;
        // Comparing before setting avoids a block update and a door sound on every check.
        if (state.getValue(GuardianGateBlock.OPEN) != open) {
            level.setBlock(pos, state.setValue(GuardianGateBlock.OPEN, open), 3);
            level.playSound(null, pos, open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                    SoundSource.BLOCKS, 0.6f, 0.8f);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putString("OwnerName", ownerName);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Unowned gates stay out of the index, because addGate needs an owner.
        if (level instanceof ServerLevel serverLevel && owner != null) {
            GuardianIndex.get(serverLevel.getServer()).addGate(owner, serverLevel.dimension(), worldPosition);
        }
    }
}
