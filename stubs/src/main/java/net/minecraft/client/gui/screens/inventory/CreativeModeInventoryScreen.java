// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative inventory, over its item picker menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private boolean inventoryOpen;

    public CreativeModeInventoryScreen(Player player) {
        super(new ItemPickerMenu(player), player.getInventory(), Component.empty());
    }

    public boolean isInventoryOpen() {
        // Always false in this stub, since no tab is ever chosen; Minecraft's screen gives true
        // while its inventory tab is selected.
        return inventoryOpen;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
    }

    public static class ItemPickerMenu extends AbstractContainerMenu {
        public ItemPickerMenu(Player player) {
            super(null, 0);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public net.minecraft.world.item.ItemStack quickMoveStack(Player player, int index) {
            return net.minecraft.world.item.ItemStack.EMPTY;
        }
    }
}
