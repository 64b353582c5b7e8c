/*
 * Draws the quest locator line at the top centre of the screen, reading locator data from
 * ClientQuestData and using the QuestClientUtil helpers for distance, compass label, dimension
 * check and arrow.
 */
package com.jalmerel.client;

import com.jalmerel.network.HolotomeSyncPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The on-screen locator: a single slim line with the target, its distance and compass
 * direction, plus a rotating arrow, centred near the top of the screen.
 */
public final class QuestHud {
    private QuestHud() {
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        HolotomeSyncPayload.Locator locator = ClientQuestData.locator();

        // Hidden when there is no player, when the GUI is hidden or the debug screen is up, or
        // when the locator has no located target in the current dimension.
        if (player == null
                || mc.options.hideGui
                || mc.getDebugOverlay().showDebugScreen()
                || !locator.present()
                || !locator.located()
                || !QuestClientUtil.sameDimension(locator.dimension())) {
            return;
        }

        int distance = QuestClientUtil.distance(player, locator.x(), locator.z());
        String compass = QuestClientUtil.direction(locator.x() + 0.5 - player.getX(), locator.z() + 0.5 - player.getZ());
        MutableComponent label = Component.empty()
                .append(locator.target())
                .append("  ~" + distance + "m " + compass);

        int width = mc.font.width(label);
        // Centres the label together with the 14 pixels reserved for the arrow.
        int left = graphics.guiWidth() / 2 - (width + 14) / 2;
        int top = 6;
        // Translucent backdrop padded around the text and arrow, from top-3 to top+11.
        graphics.fill(left - 4, top - 3, left + width + 18, top + 11, 0x80000000);
        // The arrow is centred in the reserved gap left of the text and turned toward the target.
        QuestClientUtil.drawArrow(graphics, left + 5, top + 4, 10f, QuestClientUtil.relativeBearing(player, locator.x(), locator.z()), 0xFF74FFA0);
        graphics.drawString(mc.font, label, left + 14, top, 0xFFE8FFEF, true);
    }
}
