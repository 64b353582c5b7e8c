/*
 * Cancels block breaking, block placing, ender pearl and chorus fruit teleports, and use of doors,
 * trapdoors, fence gates and containers by players not in creative or spectator mode when the
 * target lies in a sealed castle. It also strips sealed positions from every explosion. Each
 * handler takes the server level from its event and passes the position to sealed, which finds the
 * castle structure start there and checks its spear lock. Refused players get an action-bar
 * message, and a refused use also plays a closing sound.
 */
package com.jalmerel.world.structure;

import com.jalmerel.block.VladSpearLockBlock;
import com.jalmerel.block.entity.VladSpearLockBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Keeps Vlad Dracul's Castle sealed against non-creative players until a spear is
 * set in its lock.
 */
@EventBusSubscriber(modid = "huntik")
public final class CastleSeal {

    /**
     * Key matched against the structure start that covers a position.
     */
    private static final ResourceKey<Structure> CASTLE = ResourceKey.create(
        Registries.STRUCTURE,
        ResourceLocation.fromNamespaceAndPath("huntik", "vlad_dracul_castle"));

    private CastleSeal() {}

    /**
     * True when the position lies in the castle and its spear lock holds no spear.
     */
    public static boolean sealed(ServerLevel level, BlockPos pos) {
        // Finds the start of a castle that has a piece covering pos; an invalid start means the
        // position lies outside any castle.
        StructureStart start = level.structureManager().getStructureWithPieceAt(
            pos, holder -> holder.is(CASTLE));
        if (!start.isValid()) {
            return false;
        }
        // Only the first castle piece found decides; a start without one is not sealed.
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof VladDraculCastlePiece castle) {
                // Lock position in world coordinates, taken from the piece's template position
                // plus the fixed offset.
                BlockPos lock = castle.templatePosition().offset(VladDraculCastlePiece.LOCK_OFFSET);
                // An unloaded lock counts as sealed rather than loading its chunk.
                if (!level.isLoaded(lock)) {
                    return true;
                }
                // Without the lock block the castle is not sealed.
                if (!(level.getBlockState(lock).getBlock() instanceof VladSpearLockBlock)) {
                    return false;
                }
                BlockEntity blockEntity = level.getBlockEntity(lock);
                // Sealed unless the block entity is a lock entity that reports a spear; a lock
                // block whose entity is missing or of another type counts as sealed.
                return !(blockEntity instanceof VladSpearLockBlockEntity engine && engine.hasSpear());
            }
        }
        return false;
    }

    private static boolean exempt(Player player) {
        // These players bypass every check except explosions, which have no player to test.
        return player.isCreative() || player.isSpectator();
    }

    private static void refuse(Player player) {
        // Passing true shows the message on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable("message.huntik.castle_sealed"), true);
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || exempt(event.getPlayer())) {
            return;
        }
        if (sealed(level, event.getPos())) {
            event.setCanceled(true);
            refuse(event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Placements by entities that are not players pass through unchecked.
        if (!(event.getLevel() instanceof ServerLevel level)
            || !(event.getEntity() instanceof Player player)
            || exempt(player)) {
            return;
        }
        if (sealed(level, event.getPos())) {
            event.setCanceled(true);
            refuse(player);
        }
    }

    /** Explosions leave the blocks of a sealed castle intact. */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Runs sealed for each affected block separately, so the blocks a blast hits outside the
        // castle are still destroyed.
        event.getAffectedBlocks().removeIf(pos -> sealed(level, pos));
    }

    @SubscribeEvent
    public static void onPearl(EntityTeleportEvent.EnderPearl event) {
        Player player = event.getPlayer();
        if (!(player.level() instanceof ServerLevel level) || exempt(player)) {
            return;
        }
        // The landing block is tested, so a pearl thrown from outside into a sealed castle is
        // refused too.
        if (sealed(level, BlockPos.containing(event.getTarget()))) {
            event.setCanceled(true);
            refuse(player);
        }
    }

    @SubscribeEvent
    public static void onChorus(EntityTeleportEvent.ChorusFruit event) {
        // Only players are checked; other entities that eat chorus fruit teleport freely.
        if (!(event.getEntityLiving() instanceof Player player)
            || !(player.level() instanceof ServerLevel level)
            || exempt(player)) {
            return;
        }
        if (sealed(level, BlockPos.containing(event.getTarget()))) {
            event.setCanceled(true);
            refuse(player);
        }
    }

    /** Doors, trapdoors, fence gates and containers cannot be used in a sealed castle. */
    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level) || exempt(event.getEntity())) {
            return;
        }
        BlockState state = level.getBlockState(event.getPos());
        boolean passage = state.getBlock() instanceof DoorBlock
            || state.getBlock() instanceof TrapDoorBlock
            || state.getBlock() instanceof FenceGateBlock;
        // Any block with a Container block entity counts, along with the three passage types;
        // right-clicks on other blocks are never checked.
        if (passage || level.getBlockEntity(event.getPos()) instanceof Container) {
            if (sealed(level, event.getPos())) {
                event.setCanceled(true);
                refuse(event.getEntity());
                // A null player makes the sound audible to everyone nearby, including the refused
                // player.
                level.playSound(null, event.getPos(),
                    SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.6F, 0.6F);
            }
        }
    }
}
