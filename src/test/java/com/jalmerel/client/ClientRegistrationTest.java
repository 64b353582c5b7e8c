/*
 * Each test starts its own Host, has it post a client registration event, and reads back what the
 * mod put into that event object: renderer providers, menu screens, key mappings, GUI layers, item
 * extensions and reload listeners. Renderer providers are then called with contexts built from
 * parts of Minecraft.getInstance(), which runs every renderer constructor. Later tests build
 * HumanRenderer, SeekerNpcRenderer and a HumanoidModel the same way. They check the skin texture
 * chosen from companion data and the spear hold pose.
 */
package com.jalmerel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmerel.client.fx.CatalogBodyLayer;
import com.jalmerel.client.render.HolotomeItemRenderer;
import com.jalmerel.client.render.HumanRenderer;
import com.jalmerel.client.render.QuickAmuletLayer;
import com.jalmerel.client.render.SeekerNpcRenderer;
import com.jalmerel.client.render.WillbladeItemRenderer;
import com.jalmerel.companion.CompanionData;
import com.jalmerel.companion.HumanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModNpcEntities;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import org.junit.jupiter.api.Test;
import standin.Host;

/**
 * What the mod registers on the client registration events the launcher posts, the layers it adds to the
 * player renderers, the companion skins the seeker renderers wear, and the item hold poses.
 */
class ClientRegistrationTest {
    @Test
    void everyEntityMenuKeyLayerAndItemExtensionIsRegistered() {
        Host host = Host.start();
        Minecraft mc = Minecraft.getInstance();
        var renderers = host.clientEvent(EntityRenderersEvent.RegisterRenderers.class);
        EntityModelSet models = mc.getEntityModels();
        var context = new EntityRendererProvider.Context(mc.getEntityRenderDispatcher(), mc.getItemRenderer(),
                mc.getBlockRenderer(), null, null, models);
        var blockContext = new BlockEntityRendererProvider.Context(mc.getBlockEntityRenderDispatcher(),
                mc.getBlockRenderer(), mc.getItemRenderer(), mc.getEntityRenderDispatcher(), models);
        List<String> missing = new ArrayList<>();
        // Only ids in the huntik namespace are checked, and a gap is recorded rather than asserted
        // at once, so one failure lists every missing renderer and screen.
        for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            if (id.getNamespace().equals("huntik") && !renderers.getEntityRenderers().containsKey(BuiltInRegistries.ENTITY_TYPE.get(id))) {
                missing.add("renderer " + id);
            }
        }
        for (ResourceLocation id : BuiltInRegistries.MENU.keySet()) {
            if (id.getNamespace().equals("huntik")
                    && !host.clientEvent(RegisterMenuScreensEvent.class).getScreens().containsKey(BuiltInRegistries.MENU.get(id))) {
                missing.add("screen " + id);
            }
        }
        // An empty list means every huntik entity type has a renderer and every huntik menu has a
        // screen.
        assertEquals(List.of(), missing);
        // Built as the game builds them on a resource reload, from the host's model set.
        renderers.getEntityRenderers().values().forEach(provider -> provider.create(context));
        renderers.getBlockEntityRenderers().values().forEach(provider -> provider.create(blockContext));

        List<KeyMapping> keys = host.clientEvent(RegisterKeyMappingsEvent.class).getKeyMappings();
        // Twelve mappings in all, among them the Titan ability key and every key in
        // QuickAccessKeys.KEYS.
        assertEquals(12, keys.size());
        assertTrue(keys.contains(QuickAccessKeys.TITAN_ABILITY) && keys.containsAll(List.of(QuickAccessKeys.KEYS)));

        List<String> layers = host.clientEvent(RegisterGuiLayersEvent.class).getLayers().stream()
                .map(layer -> layer.id().toString()).toList();
        // Layer order matters because layers draw in list order. The seeker HUD sits right after
        // the vanilla experience level, and the lens right before the hotbar, so the lens draws
        // beneath it. The two trackers are the last two, in this order.
        assertEquals(layers.indexOf("minecraft:experience_level") + 1, layers.indexOf("huntik:seeker_hud"));
        assertEquals(layers.indexOf("minecraft:hotbar") - 1, layers.indexOf("huntik:scrying_glass_lens"));
        assertEquals(List.of("huntik:quest_tracker", "huntik:faction_home_tracker"), layers.subList(layers.size() - 2, layers.size()));

        var extensions = host.clientEvent(RegisterClientExtensionsEvent.class).getItemExtensions();
        // Willblade and Holotome carry custom item renderers in their client extensions.
        assertInstanceOf(WillbladeItemRenderer.class, extensions.get(ModItems.WILLBLADE.get()).getCustomRenderer());
        assertInstanceOf(HolotomeItemRenderer.class, extensions.get(ModItems.HOLOTOME.get()).getCustomRenderer());
        assertTrue(extensions.containsKey(Items.IRON_SWORD)); // every sword blocks
        // Exactly one client reload listener is expected.
        assertEquals(1, host.clientEvent(RegisterClientReloadListenersEvent.class).getListeners().size());
    }

    @Test
    void humansAndCivilianCompanionsWearTheSkinOfTheirSyncedIndex() {
        Host host = Host.start();
        Minecraft mc = Minecraft.getInstance();
        var context = new EntityRendererProvider.Context(mc.getEntityRenderDispatcher(), mc.getItemRenderer(),
                mc.getBlockRenderer(), null, null, mc.getEntityModels());
        HumanRenderer humanRenderer = new HumanRenderer(context);
        HumanEntity human = ModNpcEntities.HUMAN.get().create(host.overworld());
        SeekerNpcEntity civilian = ModNpcEntities.CASTERWILL_SEEKER.get().create(host.overworld());
        // Without companion data the human renders with the lok_lambert texture.
        assertEquals("huntik:textures/entity/seeker/lok_lambert.png", humanRenderer.getTextureLocation(human).toString());
        CompanionData data = new CompanionData(); // a civilian's, the default origin
        // Skin index 5 maps to textures/entity/human/skin_5.png under the huntik namespace.
        data.skin = 5;
        human.setCompanion(data);
        // The same CompanionData goes to both entities, so both renderers are checked against one
        // skin index.
        civilian.setCompanion(data);
        assertEquals("huntik:textures/entity/human/skin_5.png", humanRenderer.getTextureLocation(human).toString());
        assertEquals("huntik:textures/entity/human/skin_5.png", new SeekerNpcRenderer(context).getTextureLocation(civilian).toString());
    }

    @Test
    void bothPlayerSkinsGetTheGearLayers() {
        var layers = Host.start().clientEvent(EntityRenderersEvent.AddLayers.class);
        // PlayerSkin.Model has the wide and slim models, and each must get the same five layers in
        // this order.
        for (PlayerSkin.Model skin : PlayerSkin.Model.values()) {
            assertEquals(List.of(QuickAmuletLayer.class, HyperstrideLegLayer.class, OvermodeVeinLayer.class,
                    ArmorforgeShieldLayer.class, CatalogBodyLayer.class),
                    layers.getSkin(skin).getLayers().stream().map(Object::getClass).toList());
        }
    }

    @Test
    void anIdleSpearHolderHoldsTheSpearArmInItsHoldPose() {
        Host host = Host.start();
        HumanoidModel<HumanEntity> model = new HumanoidModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER));
        HumanEntity human = ModNpcEntities.HUMAN.get().create(host.overworld());
        human.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SPEAR_OF_VLAD.get()));
        model.rightArm.xRot = 0.7f; // mid walk swing; no attack runs (attackTime 0)
        // applyPose overwrites the 0.7 swing: the right arm ends at xRot -0.35 and x -5.0, and the
        // left arm at xRot -0.8, the last compared within 1e-6 for float rounding.
        SpearOfVladClient.applyPose(model, human);
        assertEquals(-0.35f, model.rightArm.xRot);
        assertEquals(-5.0f, model.rightArm.x);
        assertEquals(-0.8f, model.leftArm.xRot, 1e-6f);
    }
}
