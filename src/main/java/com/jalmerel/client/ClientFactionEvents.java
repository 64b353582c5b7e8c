/*
 * Client-side faction display hooks. One prefixes a coloured faction tag onto player names,
 * reading the cache in ClientFactionData. Another wipes that faction state on logout. The home
 * tracker is a plain static method taking the frame's GuiGraphics; it reads the synced view and
 * uses QuestClientUtil for distance, compass text and the arrow.
 */
package com.jalmerel.client;

import com.jalmerel.network.FactionSyncPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Client faction event subscriptions: prefixing faction tags onto name tags and the home tracker. */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class ClientFactionEvents {

    private ClientFactionEvents() {
    }

    /** Prepend the cached faction tag to every visible player's name. */
    @SubscribeEvent
    private static void onNameFormat(PlayerEvent.NameFormat event) {
        // The tag cache is client state, so only client-side player entities get the prefix.
        if (!event.getEntity().level().isClientSide()) {
            return;
        }
        ClientFactionData.Tag tag = ClientFactionData.tag(event.getEntity().getUUID());
        // Players with no cached tag keep their name unchanged.
        if (tag == null) {
            return;
        }
        // The colour is set on the bracketed prefix literal. For example, tag "ABC" becomes "[ABC]
        // " ahead of the existing display name.
        event.setDisplayname(Component.literal("[" + tag.tag() + "] ")
                .withStyle(s -> s.withColor(TextColor.fromRgb(tag.color())))
                .append(event.getDisplayname()));
    }

    @SubscribeEvent
    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientFactionData.clear();
    }

    /** Draws the faction-home tracker: an arrow with the distance and direction, centred at the top of the HUD. */
    public static void renderHomeTracker(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // trackingHome() already requires a non-null view in a faction with a set home, so view()
        // below cannot be null.
        if (player == null || mc.options.hideGui || mc.getDebugOverlay().showDebugScreen()
                || !ClientFactionData.trackingHome()) {
            return;
        }
        FactionSyncPayload.Home home = ClientFactionData.view().home();
        // A home in another dimension draws nothing.
        if (!QuestClientUtil.sameDimension(home.dimension())) {
            return;
        }
        int dist = QuestClientUtil.distance(player, home.x(), home.z());
        // The +0.5 aims at the centre of the home block rather than its corner.
        String compass = QuestClientUtil.direction(home.x() + 0.5 - player.getX(),
                home.z() + 0.5 - player.getZ());
        // The header colour is plain RGB; OR-ing in 0xFF000000 gives it full alpha, so 0x33AA55
        // becomes 0xFF33AA55.
        int rgb = 0xFF000000 | ClientFactionData.view().header().color();
        MutableComponent text = Component.literal("Faction Home  ~" + dist + "m " + compass);
        int textWidth = mc.font.width(text);
        int cx = graphics.guiWidth() / 2;
        int top = 22;
        // The 14 pixels reserve room for the arrow and a gap before the text. For example, with
        // textWidth 100 on a 400-wide GUI, left is 200 - 57 = 143. The backdrop then spans 139 to
        // 261, the arrow centres at 148 and the text starts at 157.
        int left = cx - (textWidth + 14) / 2;
        graphics.fill(left - 4, top - 3, left + textWidth + 18, top + 11, 0x80000000);
        QuestClientUtil.drawArrow(graphics, left + 5, top + 4, 10.0F,
                QuestClientUtil.relativeBearing(player, home.x(), home.z()), rgb);
        graphics.drawString(mc.font, text, left + 14, top, 0xFFE8FFEF, true);
    }
}
