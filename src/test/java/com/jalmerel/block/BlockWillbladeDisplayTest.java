/*
 * Covers the willblade display, its block item and the willblade hilt menu. useWith puts a stack
 * in the main hand and then calls useItemOn with that same stack. A freshly placed display holds a
 * blade: an empty hand takes it, a non-blade passes to the default interaction, a blade hangs on
 * an empty display, and an occupied display leaves the offered blade in the hand. The
 * empty-display stack places an empty display, while the plain item places one with a blade. The
 * hilt menu opened by WillbladeItem.openAmuletSlot swaps amulets into the blade held in the main
 * hand, and number-key swaps cannot move that blade.
 */
package com.jalmerel.block;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.block.entity.WillbladeDisplayBlockEntity;
import com.jalmerel.item.WillbladeDisplayBlockItem;
import com.jalmerel.item.WillbladeItem;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.TitanDefinition;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The willblade display (take and hang a blade, the empty display item) and the willblade's hilt menu. */
class BlockWillbladeDisplayTest {
    private final Host host = Host.start();
    private final ServerPlayer player = host.player();
    private final ServerLevel level = host.overworld();

    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    private ItemInteractionResult useWith(ItemStack stack, BlockPos pos) {
        // Putting the stack in the hand first means the block sees the same stack in the hand as
        // the one passed to useItemOn.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return level.getBlockState(pos).useItemOn(stack, level, player, InteractionHand.MAIN_HAND, hit(pos));
    }

    @Test
    void takingAndHangingTheBlade() {
        BlockPos at = new BlockPos(9010, 1, 9000);
        level.setBlock(at, ModBlocks.WILLBLADE_DISPLAY.get().defaultBlockState(), 3);
        WillbladeDisplayBlockEntity display = (WillbladeDisplayBlockEntity) level.getBlockEntity(at);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // An empty hand takes the blade off the freshly placed display and puts it in the
            // inventory.
            assertTrue(level.getBlockState(at).useWithoutItem(level, player, hit(at)).consumesAction());
            assertFalse(display.hasWillblade());
            assertTrue(player.getInventory().contains(s -> s.is(ModItems.WILLBLADE.get())));

            // A Holotome is not a blade, so the call passes to the default interaction and the
            // display stays empty.
            assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION, useWith(new ItemStack(ModItems.HOLOTOME.get()), at));
            assertFalse(display.hasWillblade());
            // Hanging the blade uses up the stack in the hand.
            assertTrue(useWith(new ItemStack(ModItems.WILLBLADE.get()), at).consumesAction());
            assertTrue(display.hasWillblade());
            assertTrue(player.getMainHandItem().isEmpty());
            // An occupied display keeps the offered blade in the hand.
            assertEquals(ItemInteractionResult.CONSUME, useWith(new ItemStack(ModItems.WILLBLADE.get()), at));
            assertEquals(1, player.getMainHandItem().getCount());
        } finally {
            player.getInventory().clearContent();
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void emptyDisplayItemPlacesAnEmptyDisplay() {
        BlockPos floor = new BlockPos(9012, 0, 9000);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        try {
            // The stack from emptyDisplayStack places a display with no blade.
            player.setItemInHand(InteractionHand.MAIN_HAND, WillbladeDisplayBlockItem.emptyDisplayStack());
            player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(floor)));
            assertFalse(((WillbladeDisplayBlockEntity) level.getBlockEntity(floor.above())).hasWillblade());
            // Removing the first display frees the same spot, so the plain item places its display
            // there and it holds a blade.
            level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), 3);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WILLBLADE_DISPLAY.get()));
            player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(floor)));
            assertTrue(((WillbladeDisplayBlockEntity) level.getBlockEntity(floor.above())).hasWillblade());
        } finally {
            level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), 3);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void hiltMenuSlotsAnAmuletIntoTheHeldBlade() {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.receivedMessages().clear();
        // With nothing in the hand the menu does not open, and the first message is
        // willblade_not_held.
        WillbladeItem.openAmuletSlot(player);
        assertEquals("message.huntik.willblade_not_held", player.receivedMessages().getFirst().getString());

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WILLBLADE.get()));
        player.getInventory().setItem(12, new ItemStack(ModItems.amulet(TitanDefinition.CALIBAN)));
        try {
            WillbladeItem.openAmuletSlot(player);
            var menu = player.containerMenu;
            // A new Willblade opens with the Pendragon amulet in menu slot 0.
            assertTrue(menu.getSlot(0).getItem().is(ModItems.amulet(TitanDefinition.PENDRAGON)));
            menu.quickMoveStack(player, 0); // the default Pendragon amulet comes out
            // Once the Pendragon amulet is quick-moved out, the held blade has no slotted titan.
            assertNull(WillbladeItem.getSlottedTitan(player.getMainHandItem()));
            menu.quickMoveStack(player, 4); // inventory slot 12 is menu slot 4
            // Quick-moving the Caliban amulet from menu slot 4 seats it in the held blade and
            // empties inventory slot 12.
            assertEquals(TitanDefinition.CALIBAN, WillbladeItem.getSlottedTitan(player.getMainHandItem()));
            assertTrue(player.getInventory().getItem(12).isEmpty());
            // A number-key swap cannot move the open blade out of the hand, even onto a second blade.
            ItemStack other = new ItemStack(ModItems.WILLBLADE.get());
            // The second blade gets an empty amulet, so it has no slotted titan before the swap.
            WillbladeItem.setSlottedAmulet(other, ItemStack.EMPTY, level.registryAccess());
            player.getInventory().setItem(12, other);
            // The swap tries to trade menu slot 4, which is inventory slot 12, with the selected
            // hotbar slot that holds the open blade.
            menu.clicked(4, player.getInventory().selected, ClickType.SWAP, player);
            // The same stack object is still in slot 12, so the swap moved nothing.
            assertSame(other, player.getInventory().getItem(12));
            // Quick-moving slot 0 still takes Caliban out of the held blade, and the second blade
            // stays without a titan.
            menu.quickMoveStack(player, 0);
            assertNull(WillbladeItem.getSlottedTitan(player.getMainHandItem()));
            assertNull(WillbladeItem.getSlottedTitan(other));
        } finally {
            // Closing the menu and clearing the inventory stop this test's items from reaching
            // later tests.
            player.closeContainer();
            player.getInventory().clearContent();
        }
    }
}
