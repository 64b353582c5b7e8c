/*
 * Places a Holotome from its item on stone far from other test sites, then checks the block is
 * there, faces the player and used up the item. Using the block opens a HolotomeMenu. The test
 * quick-moves a non-amulet and then an amulet from the hotbar to check that only the amulet goes
 * into the socket, and that closing the menu gives the amulet back. The @AfterEach hook restores
 * the player's position and facing, and the finally block clears the inventory and removes the
 * block.
 */
package com.jalmerel.block;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.menu.HolotomeMenu;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.TitanDefinition;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Placing the Holotome from its item, opening its menu and using the amulet socket. */
class BlockHolotomeTest {
    private final Host host = Host.start();
    private final ServerPlayer player = host.player();
    private final ServerLevel level = host.overworld();
    private final Vec3 start = player.position();
    private final float startYaw = player.getYRot();

    /**
     * Placement depends on where the player stands and looks, so every test gets its starting
     * position and yaw back.
     */
    @AfterEach
    void putPlayerBack() {
        player.moveTo(start.x, start.y, start.z, startYaw, 0.0F);
    }

    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    @Test
    void placedHolotomeOpensMenuWhoseSocketTakesOnlyAmulets() {
        // These coordinates keep this block clear of the spots used by the other block tests.
        BlockPos floor = new BlockPos(9000, 0, 9000);
        BlockPos at = floor.above();
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        // The player stands 2.5 blocks north of the target and looks south, so the block's FACING
        // comes out NORTH, toward the player.
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() - 2.5, 0.0F, 0.0F); // looking south
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HOLOTOME.get()));
        // The click hits the top of the floor block, so the Holotome is placed one block above, at
        // at.
        assertTrue(player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(floor))).consumesAction());
        assertTrue(level.getBlockState(at).is(ModBlocks.HOLOTOME.get()));
        assertEquals(Direction.NORTH, level.getBlockState(at).getValue(HolotomeBlock.FACING));
        assertTrue(player.getMainHandItem().isEmpty());

        assertEquals(InteractionResult.CONSUME, level.getBlockState(at).useWithoutItem(level, player, hit(at)));
        HolotomeMenu menu = assertInstanceOf(HolotomeMenu.class, player.containerMenu);
        // There are 37 slots: the socket at 0, then the 36 player slots, with the 27 main slots at
        // 1 to 27 and the hotbar at 28 to 36.
        assertEquals(37, menu.slots.size());
        ItemStack amulet = new ItemStack(ModItems.amulet(TitanDefinition.CALIBAN));
        player.getInventory().setItem(3, new ItemStack(ModItems.WILLBLADE.get()));
        player.getInventory().setItem(4, amulet);
        try {
            // Menu slots 28..36 are the hotbar: slot 31 is inventory 3, slot 32 inventory 4.
            assertTrue(menu.quickMoveStack(player, 31).isEmpty());
            assertTrue(menu.amulet().isEmpty());
            assertFalse(menu.quickMoveStack(player, 32).isEmpty());
            assertTrue(menu.amulet().is(ModItems.amulet(TitanDefinition.CALIBAN)));
            assertTrue(player.getInventory().getItem(4).isEmpty());
            // Closing hands the socketed amulet back.
            player.closeContainer();
            assertTrue(menu.amulet().isEmpty());
            assertTrue(player.getInventory().contains(s -> s.is(ModItems.amulet(TitanDefinition.CALIBAN))));
        } finally {
            player.getInventory().clearContent();
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
