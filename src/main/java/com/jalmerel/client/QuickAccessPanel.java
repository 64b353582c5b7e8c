/*
 * Paints an opaque frame behind the slots of any open container screen whose menu has slots backed
 * by QuickAccessContainer, during the screen's background pass. The handler first scans the menu
 * for the bounding box of those slots in screen coordinates, then draws one padded panel around
 * that box and one recessed frame per slot. Screens without such slots are left untouched.
 */
package com.jalmerel.client;

import com.jalmerel.quickaccess.QuickAccessContainer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;

/** Draws a vanilla-style background panel behind the quick-access slots. */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class QuickAccessPanel {
    /**
     * ARGB colors with a full alpha byte, so every fill is opaque.
     */
    private static final int PANEL_FILL = 0xFFC6C6C6;
    private static final int PANEL_LIGHT = 0xFFFFFFFF;
    private static final int PANEL_DARK = 0xFF555555;
    private static final int SLOT_SHADOW = 0xFF373737;
    private static final int SLOT_HIGHLIGHT = 0xFFFFFFFF;
    private static final int SLOT_FILL = 0xFF8B8B8B;

    private QuickAccessPanel() {}

    @SubscribeEvent
    public static void onRenderBackground(ContainerScreenEvent.Render.Background event) {
        AbstractContainerScreen<?> screen = event.getContainerScreen();
        int guiLeft = screen.getGuiLeft();
        int guiTop = screen.getGuiTop();

        // Starting at the extreme ints lets the first matching slot set all four bounds.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        boolean any = false;
        for (Slot slot : screen.getMenu().slots) {
            if (!(slot.container instanceof QuickAccessContainer)) continue;
            any = true;
            // Slot positions are relative to the GUI origin, so guiLeft and guiTop turn them into
            // screen positions; the + 16 on the max side covers the 16 pixel item area.
            int sx = guiLeft + slot.x;
            int sy = guiTop + slot.y;
            minX = Math.min(minX, sx);
            minY = Math.min(minY, sy);
            maxX = Math.max(maxX, sx + 16);
            maxY = Math.max(maxY, sy + 16);
        }
        // any guards the bounds: without it the panel would be drawn from the untouched MAX and
        // MIN values.
        if (!any) return;

        GuiGraphics graphics = event.getGuiGraphics();
        // Five pixels of padding on each side; e.g. one slot at x 8 with guiLeft 100 spans 108 to
        // 124, so the panel spans 103 to 129.
        drawPanel(graphics, minX - 5, minY - 5, maxX + 5, maxY + 5);
        for (Slot slot : screen.getMenu().slots) {
            if (slot.container instanceof QuickAccessContainer) {
                // The frame starts one pixel up and left so its 18 pixel square surrounds the 16
                // pixel item area.
                drawSlot(graphics, guiLeft + slot.x - 1, guiTop + slot.y - 1);
            }
        }
    }

    /**
     * x1 and y1 are exclusive ends; light edges go top and left, dark edges bottom and right,
     * drawn last so the top-right and bottom-left corner pixels end dark.
     */
    private static void drawPanel(GuiGraphics graphics, int x0, int y0, int x1, int y1) {
        graphics.fill(x0, y0, x1, y1, PANEL_FILL);
        graphics.fill(x0, y0, x1, y0 + 1, PANEL_LIGHT);
        graphics.fill(x0, y0, x0 + 1, y1, PANEL_LIGHT);
        graphics.fill(x0, y1 - 1, x1, y1, PANEL_DARK);
        graphics.fill(x1 - 1, y0, x1, y1, PANEL_DARK);
    }

    private static void drawSlot(GuiGraphics graphics, int x, int y) {
        // Layered fills give a sunken look: the shadow leaves a one-pixel top and left edge, the
        // highlight a one-pixel bottom and right edge, and the fill covers the 16 pixel interior.
        graphics.fill(x, y, x + 18, y + 18, SLOT_SHADOW);
        graphics.fill(x + 1, y + 1, x + 18, y + 18, SLOT_HIGHLIGHT);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, SLOT_FILL);
    }
}
