package com.jalmerel.journal;

import com.jalmerel.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Issues the world's single Eathon's Journal: either from a broken vase, or by filling an empty
 * registered house vase near a player. Only one journal is ever issued per world.
 */
@EventBusSubscriber(modid = "huntik")
public final class EathonsVase {
    /** Squared distance within which a player causes a registered vase to be filled. */
    private static final double STOCK_RANGE_SQR = 20.0 * 20.0;

    private EathonsVase() {
    }

    /** Records a house vase position for later stocking. */
    public static void registerHouse(ServerLevel level, BlockPos pos) {
        // Houses are stored by dimension id string and packed position; onPlayerTick matches the
        // same string.
        JournalWorldData.get(level.getServer()).addHouse(level.dimension().location().toString(), pos.asLong());
    }

    /** Drops the journal at a broken vase if none has been issued yet. */
    public static ItemStack broken(ServerLevel level, BlockPos pos) {
        // issue records the id before the drop, so a journal is counted as issued even if this
        // entity is later lost.
        ItemStack journal = issue(level);
        if (journal.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Offsets of 0.5, 0.3, 0.5 centre the drop in the block just above its floor.
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5D, pos.getY() + 0.3D, pos.getZ() + 0.5D,
                journal.copy()));
        return journal;
    }

    /** Mint the world's one journal, recording it if absent. Empty when one already exists. */
    private static ItemStack issue(ServerLevel level) {
        JournalWorldData data = JournalWorldData.get(level.getServer());
        // The recorded id is the only guard; once set, no further journal is made here or in
        // onPlayerTick.
        if (data.canonical() != null) {
            return ItemStack.EMPTY;
        }
        ItemStack journal = new ItemStack(ModItems.EATHON_JOURNAL.get());
        data.setCanonical(EathonJournal.ensureId(journal));
        return journal;
    }

    /** Every 40 ticks, fills an empty registered vase near the player with the journal if none
     *  has been issued yet. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs on the server once per 40 ticks per player, offset 7; spectators never trigger
        // stocking.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 40 != 7 || player.isSpectator()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        JournalWorldData data = JournalWorldData.get(level.getServer());
        // Checked before the loop so the common case of an issued journal costs one lookup.
        if (data.canonical() != null || data.houseCount() == 0) {
            return; // already issued, or no houses registered
        }
        String dim = level.dimension().location().toString();
        for (int i = 0; i < data.houseCount(); i++) {
            if (!dim.equals(data.houseDim(i))) {
                continue;
            }
            BlockPos pos = BlockPos.of(data.houseVase(i));
            // The isLoaded check comes before getBlockEntity so this never loads a chunk; the pot
            // must be empty so nothing it holds is overwritten.
            if (player.blockPosition().distSqr(pos) <= STOCK_RANGE_SQR && level.isLoaded(pos)
                    && level.getBlockEntity(pos) instanceof DecoratedPotBlockEntity pot
                    && pot.getTheItem().isEmpty()) {
                ItemStack fill = issue(level);
                // Another path may have issued the journal between the check above and here.
                if (fill.isEmpty()) {
                    return;
                }
                pot.setTheItem(fill);
                // Marks the pot dirty so the inserted item is saved with the chunk.
                pot.setChanged();
                // At most one vase is filled per tick, and issue prevents any second fill later.
                return;
            }
        }
    }
}
