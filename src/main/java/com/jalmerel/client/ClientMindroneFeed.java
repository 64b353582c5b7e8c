package com.jalmerel.client;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.network.MindroneActionPayload;
import com.jalmerel.titan.TitanDefinition;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client side of viewing through a mindrone. This repoints the camera, blocks the player's own
 * movement and interaction while the view is not theirs, and draws the monitor frame.
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class ClientMindroneFeed {

    /** Id of the mindrone currently on-screen, or -1. */
    private static int watchingId = -1;
    /** The camera setting to hand back when the feed ends; null when not watching. */
    @Nullable
    private static CameraType previousCameraType;
    /** Ticks to ignore sneak input after the feed opens. */
    private static int exitGrace;
    private static boolean sneakWasDown;
    /** Set when a pause menu was blocked; sounds are resumed on the next tick. */
    private static boolean resumeSounds;

    private ClientMindroneFeed() {
    }

    public static boolean active() {
        return watchingId >= 0;
    }

    /** The player's nearest living mindrone, or null if they have none. */
    @Nullable
    public static TitanEntity ownedMindrone() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return null;
        }
        TitanEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity entity : mc.level.entitiesForRendering()) {
            // Only the local player's own living mindrones count; entitiesForRendering limits the
            // search to loaded entities.
            if (!(entity instanceof TitanEntity titan) || titan.definition() != TitanDefinition.MINDRONE
                    || !titan.isAlive() || !mc.player.getUUID().equals(titan.getOwnerUUID())) {
                continue;
            }
            double d = titan.distanceToSqr(mc.player);
            if (d < best) {
                best = d;
                nearest = titan;
            }
        }
        return nearest;
    }

    public static void requestFeed() {
        PacketDistributor.sendToServer(new MindroneActionPayload(MindroneActionPayload.VIEW_FEED));
    }

    /** The server's word on which mindrone the player is watching, or -1 for none. */
    public static void handleServerState(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        // A negative id is the server ending the feed; it is already ended there, so nothing is
        // sent back.
        if (entityId < 0 || mc.level == null) {
            restore(false);
            return;
        }
        Entity entity = mc.level.getEntity(entityId);
        if (!(entity instanceof TitanEntity titan) || titan.definition() != TitanDefinition.MINDRONE) {
            // The mindrone is not known on this side: stop waiting and tell the server to end its feed too.
            restore(false);
            if (mc.getConnection() != null) {
                PacketDistributor.sendToServer(new MindroneActionPayload(MindroneActionPayload.STOP_FEED));
            }
            return;
        }
        // Only the first feed remembers the camera to come back to; switching drones keeps it.
        if (watchingId < 0) {
            previousCameraType = mc.options.getCameraType();
        }

        watchingId = entityId;
        // Ten ticks of grace stop the key press that opened the feed from closing it at once.
        exitGrace = 10;
        // Records the current sneak state so a key already held does not count as a new press.
        sneakWasDown = mc.options.keyShift.isDown();

        // Closes any open screen so the feed shows at once.
        mc.setScreen(null);
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.setCameraEntity(entity);
    }

    /** Hands the camera back to the player; tells the server to stop the feed when {@code stopServerSide} is set. */
    private static void restore(boolean stopServerSide) {
        Minecraft mc = Minecraft.getInstance();
        // Read before clearing so the camera type and the server notice follow only a real feed.
        boolean wasWatching = watchingId >= 0;
        watchingId = -1;
        if (mc.player != null && mc.getCameraEntity() != mc.player) {
            mc.setCameraEntity(mc.player);
        }
        if (wasWatching && previousCameraType != null) {
            mc.options.setCameraType(previousCameraType);
        }
        previousCameraType = null;
        if (wasWatching && stopServerSide && mc.getConnection() != null) {
            PacketDistributor.sendToServer(new MindroneActionPayload(MindroneActionPayload.STOP_FEED));
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the watching check, since restore has already cleared watchingId by the next
        // tick.
        if (resumeSounds) {
            resumeSounds = false;
            mc.getSoundManager().resume();
        }
        if (watchingId < 0) {
            return;
        }

        // No world or no living player: give the camera back.
        if (mc.level == null || mc.player == null || !mc.player.isAlive()) {
            restore(true);
            return;
        }

        Entity entity = mc.level.getEntity(watchingId);
        // A recalling mindrone ends the feed just as a dead or removed one does.
        if (!(entity instanceof TitanEntity titan) || entity.isRemoved() || !titan.isAlive() || titan.isRecalling()) {
            restore(true);
            return;
        }

        // Keep the camera on the mindrone, in first person.
        if (mc.getCameraEntity() != entity) {
            mc.setCameraEntity(entity);
        }
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }

        boolean shift = mc.options.keyShift.isDown();
        if (exitGrace > 0) {
            exitGrace--;
        } else if (shift != sneakWasDown && (shift || mc.options.toggleCrouch().get())) {
            // Exit on the sneak key itself: a press, or any change when crouch is a toggle.
            sneakWasDown = shift;
            restore(true);
            return;
        }
        // Kept in step during the grace ticks as well, so a release inside them does not trigger
        // an exit later.
        sneakWasDown = shift;
    }

    /** The player's own movement input is zeroed while watching. */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (watchingId < 0) {
            return;
        }
        Input input = event.getInput();
        input.forwardImpulse = 0.0F;
        input.leftImpulse = 0.0F;
        input.right = false;
        input.left = false;
        input.down = false;
        input.up = false;
        input.jumping = false;
    }

    /** No attacking, using or picking through the frame while watching. */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (watchingId >= 0) {
            event.setCanceled(true);
            // Also stops the arm swing animation that cancelling alone would leave.
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (watchingId >= 0) {
            // The player's own hand would otherwise be drawn over the mindrone's view.
            event.setCanceled(true);
        }
    }

    /** Esc ends the feed instead of opening the pause menu. */
    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (watchingId >= 0 && event.getNewScreen() instanceof PauseScreen) {
            event.setCanceled(true);
            // Sounds may have been paused for the menu; resume them on the next tick.
            resumeSounds = true;
            // Sends the stop to the server, since the player chose to leave.
            restore(true);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The connection is gone, so only the local camera state is reset.
        watchingId = -1;
        Minecraft mc = Minecraft.getInstance();
        if (previousCameraType != null) {
            mc.options.setCameraType(previousCameraType);
        }
        previousCameraType = null;
    }

    /** Draws the corner brackets, the feed title with a blinking dot, and the exit hint. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (watchingId < 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();

        // Margin, bracket arm length and thickness in pixels; the colour is a translucent green.
        int m = 6;
        int len = 34;
        int t = 1;
        int c = 0x5558E58A;
        g.fill(m, m, m + len, m + t, c);
        g.fill(m, m, m + t, m + len, c);
        g.fill(w - m - len, m, w - m, m + t, c);
        g.fill(w - m - t, m, w - m, m + len, c);
        g.fill(m, h - m - t, m + len, h - m, c);
        g.fill(m, h - m - len, m + t, h - m, c);
        g.fill(w - m - len, h - m - t, w - m, h - m, c);
        g.fill(w - m - t, h - m - len, w - m, h - m, c);

        long time = mc.level != null ? mc.level.getGameTime() : 0L;
        // Toggles every 10 game ticks: half a second on, half a second off.
        boolean blink = (time / 10L) % 2L == 0L;
        g.drawString(mc.font, Component.translatable("gui.huntik.mindrone.feed"), m + 6, m + 6, 0xFF74FFA0,
                false);
        if (blink) {
            // Blinking recording dot after the title.
            g.fill(m + 6 + mc.font.width(Component.translatable("gui.huntik.mindrone.feed")) + 4, m + 7,
                    m + 6 + mc.font.width(Component.translatable("gui.huntik.mindrone.feed")) + 8, m + 11,
                    0xFFE03030);
        }
        g.drawString(mc.font, Component.translatable("gui.huntik.mindrone.feed_exit"), m + 6, m + 18, 0xFF6F8576,
                false);
    }
}
