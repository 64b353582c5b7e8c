package com.jalmerel.client;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client-side HUD state: whether the actionbar is currently showing a message, the willpower and
 * energy refusal flashes, and hiding the vanilla HUD elements the mod replaces.
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class ClientHudState {

    /** How long an actionbar message counts as visible, in ticks. */
    private static final int ACTIONBAR_LIFETIME_TICKS = 70;

    private static int actionbarTicks;

    /** Wall-clock time the willpower refusal was last shown. */
    private static long willpowerRefusedAt;

    /** Wall-clock time the energy refusal was last shown. */
    private static long energyRefusedAt;

    /** How long a refusal flash lasts, in milliseconds. */
    private static final long REFUSAL_PULSE_MS = 450L;

    private ClientHudState() {
    }

    /** Marks the actionbar as freshly written to, and records the mod's willpower and energy refusals. */
    @SubscribeEvent
    public static void onSystemMessage(ClientChatReceivedEvent.System event) {
        if (!event.isOverlay()) {
            return;
        }
        // Any overlay message restarts the visible window, not only the mod's own ones.
        actionbarTicks = ACTIONBAR_LIFETIME_TICKS;
        if (event.getMessage().getContents() instanceof TranslatableContents tc
                && "message.huntik.willpower_full".equals(tc.getKey())) {
            willpowerRefusedAt = System.currentTimeMillis();
        }
        if (event.getMessage().getContents() instanceof TranslatableContents contents
                && "message.huntik.not_enough_energy".equals(contents.getKey())) {
            energyRefusedAt = System.currentTimeMillis();
        }
    }

    /** Strength of the willpower orb's attention flash. */
    public static float willpowerPulse() {
        return pulse(willpowerRefusedAt);
    }

    /** Strength of the energy orb's attention flash. */
    public static float energyPulse() {
        return pulse(energyRefusedAt);
    }

    /**
     * Flash strength for a refusal shown at {@code refusedAt}: rises to 1.0 and is 0.0 again after
     * {@link #REFUSAL_PULSE_MS}. Eased against the system clock, so it animates smoothly however
     * fast the HUD is redrawn.
     */
    private static float pulse(long refusedAt) {
        long age = System.currentTimeMillis() - refusedAt;
        // Zero means the refusal was never shown, so there is no flash.
        if (refusedAt == 0L || age >= REFUSAL_PULSE_MS) {
            return 0.0F;
        }
        // Rises over the first fifth, then fades over the rest.
        float t = age / (float) REFUSAL_PULSE_MS;
        // Over 450 ms the rise takes the first 90 ms; at 225 ms t is 0.5, giving 1 - 0.3/0.8 =
        // 0.625.
        return t < 0.2F ? t / 0.2F : 1.0F - (t - 0.2F) / 0.8F;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (actionbarTicks > 0) {
            // Counts down one per client tick; 70 ticks is three and a half seconds.
            actionbarTicks--;
        }
    }

    /** Cancels the vanilla HUD elements the custom orbs replace. */
    @SubscribeEvent
    public static void onRenderGuiLayer(RenderGuiLayerEvent.Pre event) {
        if (isReplacedVanillaLayer(event.getName())) {
            event.setCanceled(true);
        }
    }

    private static boolean isReplacedVanillaLayer(ResourceLocation name) {
        // Cancelled in the Pre phase so these layers are never drawn.
        return VanillaGuiLayers.PLAYER_HEALTH.equals(name)
                || VanillaGuiLayers.FOOD_LEVEL.equals(name)
                || VanillaGuiLayers.EXPERIENCE_BAR.equals(name)
                || VanillaGuiLayers.EXPERIENCE_LEVEL.equals(name)
                || VanillaGuiLayers.ARMOR_LEVEL.equals(name)
                || VanillaGuiLayers.AIR_LEVEL.equals(name);
    }

    /** Whether an actionbar message was shown within the last {@link #ACTIONBAR_LIFETIME_TICKS} ticks. */
    public static boolean isActionbarVisible() {
        return actionbarTicks > 0;
    }
}
