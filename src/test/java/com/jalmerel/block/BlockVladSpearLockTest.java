/*
 * Places a Vlad spear lock, links it with setGate to a 3 by 3 gate region beside it, and fills
 * that region with castle gate blocks. An item other than the spear passes through to the default
 * interaction. Seating the spear takes it from the hand and, after enough ticks, clears every gate
 * cell. Taking the spear back with an empty hand returns it to the inventory, and after enough
 * ticks every gate cell is restored and rowsOpen reads 0.
 */
package com.jalmerel.block;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.block.entity.VladSpearLockBlockEntity;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Seating the Spear of Vlad raises the castle gate row by row; taking it lowers the gate again. */
class BlockVladSpearLockTest {
    private final Host host = Host.start();
    private final ServerPlayer player = host.player();
    private final ServerLevel level = host.overworld();
    private final Vec3 start = player.position();
    private final float startYaw = player.getYRot();

    @AfterEach
    void putPlayerBack() {
        player.moveTo(start.x, start.y, start.z, startYaw, 0.0F);
    }

    @Test
    void spearOpensAndClosesTheLinkedGate() {
        BlockPos at = new BlockPos(9030, 1, 9000);
        // The gate covers x + 2 to x + 4 and y to y + 2 on the lock's z, which is three columns by
        // three rows, nine cells in all.
        BlockPos low = at.offset(2, 0, 0), high = at.offset(4, 2, 0);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
        level.setBlock(at, ModBlocks.VLAD_SPEAR_LOCK.get().defaultBlockState(), 3);
        VladSpearLockBlockEntity lock = (VladSpearLockBlockEntity) level.getBlockEntity(at);
        // The lock is linked to its gate corners and axis before any spear is offered.
        lock.setGate(low, high, Direction.Axis.X);
        for (BlockPos cell : BlockPos.betweenClosed(low, high)) {
            level.setBlock(cell, ModBlocks.VLAD_CASTLE_GATE.get().defaultBlockState(), 3);
        }
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() - 3.5, 0.0F, 0.0F);
        try {
            ItemStack other = new ItemStack(ModItems.WILLBLADE.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, other);
            // A Willblade is not the spear, so the lock passes it to the default interaction and
            // stays empty.
            assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION,
                    level.getBlockState(at).useItemOn(other, level, player, InteractionHand.MAIN_HAND, hit));

            ItemStack spear = new ItemStack(ModItems.SPEAR_OF_VLAD.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, spear);
            assertTrue(level.getBlockState(at).useItemOn(spear, level, player, InteractionHand.MAIN_HAND, hit).consumesAction());
            assertTrue(lock.hasSpear());
            assertTrue(player.getMainHandItem().isEmpty());
            // 20 + 3 × 8 + 2 = 46 ticks are allowed for the three rows to open; afterwards the
            // corner cells are air.
            host.tick(20 + 3 * 8 + 2);
            assertTrue(lock.gateFullyOpen());
            assertTrue(level.getBlockState(low).isAir() && level.getBlockState(high).isAir());

            assertTrue(level.getBlockState(at).useWithoutItem(level, player, hit).consumesAction());
            assertFalse(lock.hasSpear());
            assertTrue(player.getInventory().contains(s -> s.is(ModItems.SPEAR_OF_VLAD.get())));
            // Closing gets 60 + 3 × 8 + 2 = 86 ticks, after which no row is open and both corners
            // hold gate blocks again.
            host.tick(60 + 3 * 8 + 2);
            assertEquals(0, lock.rowsOpen());
            assertTrue(level.getBlockState(low).is(ModBlocks.VLAD_CASTLE_GATE.get()));
            assertTrue(level.getBlockState(high).is(ModBlocks.VLAD_CASTLE_GATE.get()));
        } finally {
            player.getInventory().clearContent();
            // The box from the lock to the gate's high corner covers the lock and every gate cell.
            for (BlockPos cell : BlockPos.betweenClosed(at, high)) level.setBlock(cell, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
