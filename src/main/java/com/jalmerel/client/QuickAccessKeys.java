/*
 * Declares the mod's client key mappings, registers them when key mappings are registered on the
 * mod bus, and polls them every client tick through the nested handler on the game bus. Five named
 * keys act on their own: one toggles a client config flag, one opens a status screen, and three
 * send payloads to the server. The seven keys in KEYS share one payload type and are told apart
 * only by their array index. The mappings are static finals, so registration and polling act on
 * the same instances.
 */
package com.jalmerel.client;

import com.jalmerel.client.screen.SeekerStatusScreen;
import com.jalmerel.network.OpenWillbladePayload;
import com.jalmerel.network.QuickAccessPayload;
import com.jalmerel.network.TitanAbilityPayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client-side keybindings: the rebindable quick-access slots plus the direct casts. */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class QuickAccessKeys {
    /**
     * Category shared by every mapping built through key, so they group together in the controls
     * menu.
     */
    private static final String CATEGORY = "key.categories.huntik";

    /**
     * These key codes are only starting bindings that players can rebind; polling reads the
     * mapping, not the code.
     */
    public static final KeyMapping TITAN_ABILITY = key("titan_ability", InputConstants.KEY_R);
    public static final KeyMapping TOGGLE_SEEKER_BARS = key("toggle_seeker_bars", InputConstants.KEY_B);
    public static final KeyMapping OPEN_WILLBLADE = key("open_willblade", InputConstants.KEY_N);
    public static final KeyMapping SEEKER_STATUS = key("seeker_status", InputConstants.KEY_U);
    public static final KeyMapping MOUNT_DESCEND = key("mount_descend", InputConstants.KEY_LALT);

    /**
     * The order is what the server sees: the tick handler sends each key's array index, so
     * quick_amulet is 0, willblade 1 and spell_4 6, and inserting or reordering entries shifts
     * every later index.
     */
    public static final KeyMapping[] KEYS = {
            key("quick_amulet", InputConstants.KEY_Z),
            key("willblade", InputConstants.KEY_G),
            key("holotome", InputConstants.KEY_Y),
            key("spell_1", InputConstants.KEY_H),
            key("spell_2", InputConstants.KEY_J),
            key("spell_3", InputConstants.KEY_K),
            key("spell_4", InputConstants.KEY_V)
    };

    private QuickAccessKeys() {}

    /**
     * Builds a keyboard mapping whose translation key adds the key.huntik. prefix, e.g. "spell_1"
     * gives key.huntik.spell_1.
     */
    private static KeyMapping key(String name, int keyCode) {
        return new KeyMapping("key.huntik." + name, InputConstants.Type.KEYSYM, keyCode, CATEGORY);
    }

    /**
     * Named keys are listed one by one while the loop covers KEYS, so a new array entry needs no
     * extra call but a new named field does, or it never reaches the controls screen.
     */
    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(TITAN_ABILITY);
        event.register(TOGGLE_SEEKER_BARS);
        event.register(OPEN_WILLBLADE);
        event.register(SEEKER_STATUS);
        event.register(MOUNT_DESCEND);
        for (KeyMapping mapping : KEYS) event.register(mapping);
    }

    /** Fires the keybinds each client tick. */
    @EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
    public static final class TickHandler {
        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            // Each while loop drains every press queued since the last tick, so none is lost; two
            // presses in one tick toggle the bars twice and leave them as they were.
            while (TOGGLE_SEEKER_BARS.consumeClick()) {
                HuntikClientConfig.toggleSeekerBars();
            }

            while (SEEKER_STATUS.consumeClick()) {
                // Once the first press opens the screen, further presses queued this tick find a
                // screen open and are consumed without effect.
                if (Minecraft.getInstance().player != null && Minecraft.getInstance().screen == null) {
                    Minecraft.getInstance().setScreen(new SeekerStatusScreen());
                }
            }

            while (OPEN_WILLBLADE.consumeClick()) {
                PacketDistributor.sendToServer(OpenWillbladePayload.INSTANCE);
            }

            while (TITAN_ABILITY.consumeClick()) {
                Minecraft minecraft = Minecraft.getInstance();
                // Without a player the press is still consumed and nothing is sent; the look
                // vector is narrowed to floats for the payload.
                if (minecraft.player != null) {
                    Vec3 look = minecraft.player.getLookAngle();
                    PacketDistributor.sendToServer(new TitanAbilityPayload(
                            (float) look.x, (float) look.y, (float) look.z));
                }
            }

            // Index i is what the server receives, e.g. a press on the third entry (holotome)
            // sends QuickAccessPayload(2).
            for (int i = 0; i < KEYS.length; i++) {
                while (KEYS[i].consumeClick()) {
                    PacketDistributor.sendToServer(new QuickAccessPayload(i));
                }
            }
        }
    }
}
