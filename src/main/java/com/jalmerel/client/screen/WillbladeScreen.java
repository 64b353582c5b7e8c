/*
 * Container screen for WillbladeMenu that draws its whole background with flat fills and outlines
 * instead of a texture. The pixel boxes here must line up with the slot positions the menu
 * defines, or the drawn sockets and the real slots drift apart.
 */
package com.jalmerel.client.screen;

import com.jalmerel.menu.WillbladeMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The Willblade's hilt: one amulet slot above the player inventory, drawn with plain fills. */
public final class WillbladeScreen extends AbstractContainerScreen<WillbladeMenu> {
    public WillbladeScreen(WillbladeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        // 166 - 94 = 72, placing the inventory label just above the first inventory row at y 83.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after the rest of the screen so the tooltip sits on top.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos, y = this.topPos;
        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, 0xF0202020);
        graphics.renderOutline(x, y, this.imageWidth, this.imageHeight, 0xFFC8A040);
        // The hilt socket around the amulet slot at (80, 35).
        graphics.fill(x + 79, y + 34, x + 97, y + 52, 0xFF18181C);
        graphics.renderOutline(x + 79, y + 34, 18, 18, 0xFFE0C060);
        // Inventory slot backgrounds.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Eighteen-pixel cells from x 7; the three rows start at y 83, 101 and 119.
                graphics.fill(x + 7 + col * 18, y + 83 + row * 18, x + 25 + col * 18, y + 101 + row * 18, 0xFF303030);
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar starts at y 141, a 4-pixel gap after the last row ends at 137.
            graphics.fill(x + 7 + col * 18, y + 141, x + 25 + col * 18, y + 159, 0xFF303030);
        }
    }
}
