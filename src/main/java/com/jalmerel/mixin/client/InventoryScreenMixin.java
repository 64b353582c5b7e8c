/*
 * Draws the Quick Access panel to the left of the inventory screen and treats clicks on that panel
 * as inside the screen, so they reach the slots the menu mixin adds there.
 */
package com.jalmerel.mixin.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(InventoryScreen.class)
public abstract class InventoryScreenMixin {

    /**
     * Drawing at HEAD of renderBg puts the panel under the background and slots, so the slot items
     * appear on top of it.
     */
    @Inject(method = "renderBg", at = @At("HEAD"))
    private void huntik$renderQuickPanel(GuiGraphics graphics, float partialTick, int mouseX, int mouseY,
                                         CallbackInfo ci) {
        AbstractContainerScreenAccessor self = (AbstractContainerScreenAccessor) this;
        // The panel sits 30px left of the screen's left edge and 4px below its top.
        int x = self.huntik$leftPos() - 30;
        int y = self.huntik$topPos() + 4;
        int slots = 7;
        // The panel is 24px wide and 2 + 7 * 20 = 142px tall, one 20px row per slot.
        graphics.fill(x, y, x + 24, y + 2 + slots * 20, 0xCC10242B);
        for (int i = 0; i < slots; i++) {
            // Each frame is a 19px outer border with a 17px inner fill inset by one pixel.
            int sy = y + 4 + i * 20;
            graphics.fill(x + 3, sy, x + 22, sy + 19, 0xFF5A7D83);
            graphics.fill(x + 4, sy + 1, x + 21, sy + 18, 0xFF162A30);
        }
    }

    /** Clicking on the quick panel must not toss the carried item out of the hand. */
    @Inject(method = "hasClickedOutside", at = @At("HEAD"), cancellable = true)
    private void huntik$panelIsInside(double mouseX, double mouseY, int left, int top, int button,
                                      CallbackInfoReturnable<Boolean> cir) {
        // For left = 100 the accepted x range is [70, 95); y runs from top + 4 up to top + 146.
        if (mouseX >= left - 30 && mouseX < left - 5
            && mouseY >= top + 4 && mouseY < top + 6 + 7 * 20) {
            cir.setReturnValue(false);
        }
    }
}
