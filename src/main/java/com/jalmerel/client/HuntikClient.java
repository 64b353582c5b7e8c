/*
 * Client-side setup for the huntik mod, run once at startup through NeoForge's mod event bus and
 * only on the physical client. Each static handler receives one registration event and fills it: a
 * resource reload hook, HUD overlay layers, entity and block entity renderers plus item model
 * properties, baked model layer definitions, menu screens, and extra render layers on the player
 * renderers. The handlers share no state and do not call each other. The titan handling does tie
 * two of them together: registerEntityRenderers and registerLayerDefinitions both walk
 * ModEntities.titans(), so their branch and filter logic must agree.
 */
package com.jalmerel.client;

import com.jalmerel.atlantis.AtlantisRegistry;
import com.jalmerel.atlantis.client.AtlanteanGuardianRenderer;
import com.jalmerel.atlantis.client.AtlanteanSpiritRenderer;
import com.jalmerel.atlantis.client.DialRenderer;
import com.jalmerel.atlantis.client.PedestalRenderer;
import com.jalmerel.client.fx.CatalogBodyLayer;
import com.jalmerel.client.model.FogMonsterModel;
import com.jalmerel.client.model.FreelancerModel;
import com.jalmerel.client.model.ImportedTitanLayers;
import com.jalmerel.client.render.BubbleRenderer;
import com.jalmerel.client.render.CalbolgRenderer;
import com.jalmerel.client.render.FogMonsterRenderer;
import com.jalmerel.client.render.FreelancerTitanRenderer;
import com.jalmerel.client.render.GeckoTitanRenderer;
import com.jalmerel.client.render.HolotomeRenderer;
import com.jalmerel.client.render.HumanRenderer;
import com.jalmerel.client.render.ImportedTitanRenderer;
import com.jalmerel.client.render.IronGolemTitanRenderer;
import com.jalmerel.client.render.MjolnirRenderer;
import com.jalmerel.client.render.PowerbondAssets;
import com.jalmerel.client.render.QuatrainStoneRenderer;
import com.jalmerel.client.render.QuickAmuletLayer;
import com.jalmerel.client.render.RelicDisplayRenderer;
import com.jalmerel.client.render.SeekerNpcRenderer;
import com.jalmerel.client.render.SpecterDecoyRenderer;
import com.jalmerel.client.render.SpellProjectileRenderer;
import com.jalmerel.client.render.TaoDoorRenderer;
import com.jalmerel.client.render.VillageProtectorRenderer;
import com.jalmerel.client.render.VladSpearLockRenderer;
import com.jalmerel.client.render.WardenTitanRenderer;
import com.jalmerel.client.render.WillbladeDisplayRenderer;
import com.jalmerel.client.render.YmirServantRenderer;
import com.jalmerel.client.screen.CompanionScreen;
import com.jalmerel.client.screen.HolotomeBlockScreen;
import com.jalmerel.client.screen.WillbladeScreen;
import com.jalmerel.klaus.KlausRegistry;
import com.jalmerel.klaus.client.KlausCreatureRenderer;
import com.jalmerel.lancelot.LancelotRegistry;
import com.jalmerel.lancelot.client.CryptDoorRenderer;
import com.jalmerel.lancelot.client.GhostRenderer;
import com.jalmerel.lancelot.client.PitKnightRenderer;
import com.jalmerel.nefertiti.NefertitiRegistry;
import com.jalmerel.nefertiti.client.MechanismRenderer;
import com.jalmerel.nefertiti.client.ScaleRenderer;
import com.jalmerel.nefertiti.client.TombFigureRenderer;
import com.jalmerel.poseidon.PoseidonRegistry;
import com.jalmerel.poseidon.client.RiddleReliefRenderer;
import com.jalmerel.poseidon.client.SpiritBoxRenderer;
import com.jalmerel.poseidon.client.StoneArmRenderer;
import com.jalmerel.registry.ModBlockEntities;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModMenuTypes;
import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.titan.TitanDefinition;

import net.minecraft.client.renderer.entity.TippableArrowRenderer;
import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HuntikClient {

	/** The Seeker stats HUD — level + energy bars. */
	private static final ResourceLocation SEEKER_HUD =
			ResourceLocation.fromNamespaceAndPath("huntik", "seeker_hud");

	/**
	 * Only static handlers live here, so the class is never instantiated.
	 */
	private HuntikClient() {}

	/**
	 * Powerbond asset cache is dropped whenever resources reload.
	 */
	@SubscribeEvent
	public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
		// The cast turns the lambda into a ResourceManagerReloadListener, whose single reload
		// callback runs PowerbondAssets.clear each time client resources reload. That includes the
		// initial load and later reloads such as a resource pack change.
		event.registerReloadListener((ResourceManagerReloadListener) manager -> PowerbondAssets.clear());
	}

	/**
	 * Seeker stat HUD and related overlays, registered as ordinary GUI layers
	 * alongside the vanilla ones.
	 */
	@SubscribeEvent
	public static void registerGuiLayers(RegisterGuiLayersEvent event) {
		// The Seeker HUD is anchored above the vanilla experience level layer. Its id is then used
		// as the anchor for several of the later layers, so this registration has to come before
		// any registerAbove call that names SEEKER_HUD.
		event.registerAbove(VanillaGuiLayers.EXPERIENCE_LEVEL, SEEKER_HUD, SeekerHud::render);
		// Seeker widget.
		event.registerAbove(SEEKER_HUD,
				ResourceLocation.fromNamespaceAndPath("huntik", "seeker_widget"),
				SeekerHud::renderWidget);
		// Heart instability display.
		event.registerAbove(SEEKER_HUD,
				ResourceLocation.fromNamespaceAndPath("huntik", "heart_instability"),
				HeartClient::renderHud);
		// Necklace dominion display.
		event.registerAbove(SEEKER_HUD,
				ResourceLocation.fromNamespaceAndPath("huntik", "nullifier_dominion"),
				NecklaceClient::renderHud);
		// Active-quest tracker, drawn above all other layers.
		event.registerAboveAll(
				ResourceLocation.fromNamespaceAndPath("huntik", "quest_tracker"),
				QuestHud::render);
		// Scrying Glass lens, drawn below the hotbar.
		event.registerBelow(VanillaGuiLayers.HOTBAR,
				ResourceLocation.fromNamespaceAndPath("huntik", "scrying_glass_lens"),
				ScryingGlassClient::renderHud);
		// Mjolnir charge.
		event.registerAbove(SEEKER_HUD,
				ResourceLocation.fromNamespaceAndPath("huntik", "mjolnir_charge"),
				MjolnirClient::renderHud);
		// Faction home tracker.
		event.registerAboveAll(
				ResourceLocation.fromNamespaceAndPath("huntik", "faction_home_tracker"),
				com.jalmerel.client.ClientFactionEvents::renderHomeTracker);
	}

	/**
	 * Besides the entity and block entity renderers, this handler also registers item model
	 * properties for three items during the same event. Each entry maps a registered type to a
	 * factory that the game calls with a renderer context when it builds renderers, not here.
	 */
	@SubscribeEvent
	public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers renderers) {
		// The Holotome renderer's constructor takes no arguments, so a lambda that ignores the
		// context is used instead of a constructor reference like the other block entities.
		renderers.registerBlockEntityRenderer(
				ModBlockEntities.HOLOTOME.get(), context -> new HolotomeRenderer());
		renderers.registerBlockEntityRenderer(
				ModBlockEntities.WILLBLADE_DISPLAY.get(), WillbladeDisplayRenderer::new);
		renderers.registerBlockEntityRenderer(
				ModBlockEntities.VLAD_SPEAR_LOCK.get(), VladSpearLockRenderer::new);
		renderers.registerBlockEntityRenderer(
				ModBlockEntities.RELIC_DISPLAY.get(), RelicDisplayRenderer::new);
		renderers.registerBlockEntityRenderer(
				ModBlockEntities.QUATRAIN_STONE.get(), QuatrainStoneRenderer::new);
		renderers.registerBlockEntityRenderer(
				ModBlockEntities.TAO_DOOR.get(), TaoDoorRenderer::new);
		renderers.registerBlockEntityRenderer(
				PoseidonRegistry.RIDDLE_RELIEF_BE.get(), RiddleReliefRenderer::new);
		// The column guardian's arm.
		renderers.registerBlockEntityRenderer(
				PoseidonRegistry.COLUMN_GUARDIAN_BE.get(), StoneArmRenderer::new);
		// The spirit box is an entity, not a block entity, so it goes through
		// registerEntityRenderer even though it sits among the Poseidon block entity entries.
		renderers.registerEntityRenderer(
				PoseidonRegistry.SPIRIT_BOX.get(), SpiritBoxRenderer::new);
		renderers.registerBlockEntityRenderer(
				AtlantisRegistry.DIAL_BE.get(), DialRenderer::new);
		renderers.registerBlockEntityRenderer(
				AtlantisRegistry.PEDESTAL_BE.get(), PedestalRenderer::new);
		renderers.registerBlockEntityRenderer(
				NefertitiRegistry.MECHANISM_BE.get(), MechanismRenderer::new);
		renderers.registerBlockEntityRenderer(
				LancelotRegistry.PIT_KNIGHT_BE.get(), PitKnightRenderer::new);
		renderers.registerBlockEntityRenderer(
				KlausRegistry.TANK_BE.get(), KlausCreatureRenderer::new);
		renderers.registerBlockEntityRenderer(
				LancelotRegistry.CRYPT_DOOR_BE.get(), CryptDoorRenderer::new);
		renderers.registerBlockEntityRenderer(
				NefertitiRegistry.FIGURE_BE.get(), TombFigureRenderer::new);
		renderers.registerBlockEntityRenderer(
				NefertitiRegistry.SCALE_BE.get(), ScaleRenderer::new);
		renderers.registerEntityRenderer(
				AtlantisRegistry.SPIRIT.get(), AtlanteanSpiritRenderer::new);
		renderers.registerEntityRenderer(
				AtlantisRegistry.GUARDIAN.get(), AtlanteanGuardianRenderer::new);
		// The Crypt's ghosts.
		renderers.registerEntityRenderer((EntityType) LancelotRegistry.GHOST_KNIGHT.get(),
				context -> new GhostRenderer<>(
						context, "lan_ghost_knight", 0f));
		// Casting to the raw EntityType lets the factory return a GeckoLib-free GhostRenderer with
		// an inferred type argument without matching the entity type's generic parameter. The same
		// cast is used for the other Lancelot entries that take a GhostRenderer.
		renderers.registerEntityRenderer((EntityType) LancelotRegistry.GHOST_LADY.get(),
				context -> new GhostRenderer<>(
						context, "lan_ghost_lady", 0f));
		// Ghost arrows reuse the vanilla tippable arrow renderer, so they draw like ordinary
		// arrows.
		renderers.registerEntityRenderer(LancelotRegistry.GHOST_ARROW.get(),
				TippableArrowRenderer::new);
		// Unlike the other ghosts, the cavalier uses the five-argument constructor. It adds the
		// titan/cavalier path and takes its scale from TitanDefinition.CAVALIER.renderScale(), so
		// a change to the cavalier titan's scale also changes the ghost.
		renderers.registerEntityRenderer((EntityType) LancelotRegistry.GHOST_CAVALIER.get(),
				context -> new GhostRenderer<>(
						context, "titan/cavalier", "lan_ghost_cavalier", 0f,
						TitanDefinition.CAVALIER.renderScale()));
		// The guide lady shares the ghost lady's look.
		renderers.registerEntityRenderer((EntityType) LancelotRegistry.GUIDE_LADY.get(),
				context -> new GhostRenderer<>(context, "lan_ghost_lady", 0f));
		// The ghost sword uses the same three-argument form as the knight and lady, with its own
		// name and 0f.
		renderers.registerEntityRenderer((EntityType) LancelotRegistry.GHOST_SWORD.get(),
				context -> new GhostRenderer<>(context, "lan_ghost_sword", 0f));
		// Freelancer, Warden and Iron Golem have dedicated renderers; the
		// rest use GeckoLib or imported models.
		ModEntities.titans().forEach((definition, holder) -> {
			// The checks run in order and the first match wins. Freelancer, Warden and Iron Golem
			// are tested before isGeckoLib, so they get their dedicated renderers whatever that
			// flag says. Each titan entry in the map gets exactly one renderer.
			if (definition == TitanDefinition.FREELANCER) {
				renderers.registerEntityRenderer((EntityType) holder.get(),
						context -> new FreelancerTitanRenderer(context));
			} else if (definition == TitanDefinition.WARDEN) {
				renderers.registerEntityRenderer((EntityType) holder.get(),
						context -> new WardenTitanRenderer(context));
			} else if (definition == TitanDefinition.IRON_GOLEM) {
				renderers.registerEntityRenderer((EntityType) holder.get(),
						context -> new IronGolemTitanRenderer(context));
			} else if (definition.isGeckoLib()) {
				// The definition is captured in the lambda, so a single GeckoTitanRenderer class
				// serves every GeckoLib titan, with per-titan data supplied by the definition.
				renderers.registerEntityRenderer((EntityType) holder.get(),
						context -> new GeckoTitanRenderer(context, definition));
			} else {
				// The titans that reach this branch are exactly those for which
				// registerLayerDefinitions registers an ImportedTitanLayers body layer. If a new
				// dedicated case is added above, the matching exclusion has to be added to that
				// filter, or an unused layer gets registered.
				renderers.registerEntityRenderer((EntityType) holder.get(),
						context -> new ImportedTitanRenderer(context, definition));
			}
		});
		renderers.registerEntityRenderer(
				ModEntities.SPELL_PROJECTILE.get(),
				context -> new SpellProjectileRenderer(context));
		renderers.registerEntityRenderer(
				ModEntities.BUBBLE.get(),
				context -> new BubbleRenderer(context));
		renderers.registerEntityRenderer(
				ModEntities.MJOLNIR.get(), MjolnirRenderer::new);
		renderers.registerEntityRenderer(
				ModEntities.FOG_MONSTER.get(), FogMonsterRenderer::new);
		renderers.registerEntityRenderer(
				ModEntities.SPECTER_DECOY.get(), SpecterDecoyRenderer::new);
		// Ice creature and frost minions share one renderer type.
		renderers.registerEntityRenderer(ModEntities.ICE_CREATURE.get(), YmirServantRenderer::new);
		// The frost minion uses the same renderer class as the ice creature, with a separate
		// instance created for each type.
		renderers.registerEntityRenderer(ModEntities.FROST_MINION.get(), YmirServantRenderer::new);
		renderers.registerEntityRenderer(ModEntities.CALBOLG.get(), CalbolgRenderer::new);

		// A held shield reads as raised whenever its wielder uses it.
		net.minecraft.client.renderer.item.ItemProperties.register(
				ModItems.ARMORFORGE_SHIELD.get(),
				ResourceLocation.withDefaultNamespace("blocking"),
				(stack, level, entity, seed) -> entity != null && entity.isUsingItem()
						&& entity.getUseItem() == stack ? 1.0F : 0.0F);
		// Necklace "active" model property.
		net.minecraft.client.renderer.item.ItemProperties.register(
				ModItems.NECKLACE_OF_TUTANKHAMUN.get(),
				ResourceLocation.fromNamespaceAndPath("huntik", "active"),
				(stack, level, entity, seed) ->
						com.jalmerel.client.NecklaceClient.activeProperty(stack, entity));
		// The pipe reads as playing while it is in use.
		net.minecraft.client.renderer.item.ItemProperties.register(
				ModItems.PIED_PIPE.get(),
				ResourceLocation.fromNamespaceAndPath("huntik", "playing"),
				(stack, level, entity, seed) -> entity != null && entity.isUsingItem()
						&& entity.getUseItem() == stack ? 1.0F : 0.0F);
		// The relic merchant is drawn with the vanilla villager renderer; the raw cast lets the
		// constructor reference accept its entity type.
		renderers.registerEntityRenderer((EntityType) ModEntities.RELIC_MERCHANT.get(),
				VillagerRenderer::new);
		// Most humanoid NPC types below share SeekerNpcRenderer through its context-only
		// constructor. The exceptions are the Zalia Moon, Scarlet Byrne and Shauna entries, plus
		// the village protector and human types, which have their own renderers.
		renderers.registerEntityRenderer(ModNpcEntities.BLOOD_SPIRAL_SEEKER.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.ORGANIZATION_SEEKER.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.RASSIMOV.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.ORGANIZATION_SUIT.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.ENFORCER_SUIT.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.DESERT_SEEKER.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.PHARAOH_SUIT.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.BONELASHER_SUIT.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.CASTERWILL_HUNTER.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.TANTRAS.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.KIEL.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.GRIER.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.AMAZON_WARRIOR.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.HIPPOLYTA.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.THOR_GUARDIAN.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.THOR_ELDER.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.THOR_SUIT.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.KLAUS.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.PROFESSOR.get(), SeekerNpcRenderer::new);
		// This entry uses the two-argument constructor with true, as do Scarlet Byrne and Shauna;
		// every other SeekerNpcRenderer entry uses the context-only form.
		renderers.registerEntityRenderer(ModNpcEntities.ZALIA_MOON.get(),
				ctx -> new SeekerNpcRenderer(ctx, true));
		renderers.registerEntityRenderer(ModNpcEntities.LOK_LAMBERT.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.SCARLET_BYRNE.get(),
				ctx -> new SeekerNpcRenderer(ctx, true));
		renderers.registerEntityRenderer(ModNpcEntities.SHAUNA.get(),
				ctx -> new SeekerNpcRenderer(ctx, true));
		renderers.registerEntityRenderer(ModNpcEntities.WIND.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.HARRISON_FEARS.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.DEN_FEARS.get(), SeekerNpcRenderer::new);
		// The village protector is the only NPC type from ModNpcEntities that uses its own
		// renderer class instead of SeekerNpcRenderer, apart from HUMAN.
		renderers.registerEntityRenderer(ModNpcEntities.VILLAGE_PROTECTOR.get(),
				VillageProtectorRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.CASTERWILL_SEEKER.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.SOPHIE_CASTERWILL.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.DANTE.get(), SeekerNpcRenderer::new);
		renderers.registerEntityRenderer(ModNpcEntities.PROFESSOR_CASTLE_GUARD.get(), SeekerNpcRenderer::new);
		// HUMAN gets HumanRenderer rather than the shared seeker renderer.
		renderers.registerEntityRenderer(ModNpcEntities.HUMAN.get(), HumanRenderer::new);
	}

	/**
	 * Registers each model's layer location with a supplier that builds its mesh. The game bakes
	 * these later, and renderers then fetch the models by the same location through their context.
	 */
	@SubscribeEvent
	public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions definitions) {
		// The layer location is the key FreelancerModel's renderer looks up, and createBodyLayer
		// supplies the mesh.
		definitions.registerLayerDefinition(
				FreelancerModel.LAYER_LOCATION, FreelancerModel::createBodyLayer);
		// Fog monster body layer, keyed by FogMonsterModel.LAYER.
		definitions.registerLayerDefinition(
				FogMonsterModel.LAYER, FogMonsterModel::createBodyLayer);
		// Imported titans, each with its own body rig.
		ModEntities.titans().keySet().stream()
				.filter(d -> d != TitanDefinition.FREELANCER
						&& d != TitanDefinition.WARDEN
						&& d != TitanDefinition.IRON_GOLEM
						&& !d.isGeckoLib())
				.forEach(d -> definitions.registerLayerDefinition(
						ImportedTitanLayers.layer(d), () -> ImportedTitanLayers.create(d)));
	}

	/**
	 * Binds each menu type to the screen built when the server opens that menu on the client. The
	 * three-argument lambda matches the menu, player inventory and title that the game passes in.
	 */
	@SubscribeEvent
	public static void registerMenuScreens(RegisterMenuScreensEvent event) {
		// The Willblade menu opens a WillbladeScreen.
		event.register(ModMenuTypes.WILLBLADE.get(),
				(menu, inventory, title) -> new WillbladeScreen(menu, inventory, title));
		event.register(ModMenuTypes.HOLOTOME.get(),
				(menu, inventory, title) -> new HolotomeBlockScreen(menu, inventory, title));
		event.register(ModMenuTypes.COMPANION.get(),
				(menu, inventory, title) -> new CompanionScreen(menu, inventory, title));
	}

	/**
	 * Adds the mod's gear layers to every player skin renderer.
	 */
	@SubscribeEvent
	public static void addPlayerLayers(EntityRenderersEvent.AddLayers layers) {
		// One player renderer exists per skin model, for example the wide-arm and slim-arm models,
		// so the layers have to be added to each of them or players on the other model would not
		// show the gear.
		for (PlayerSkin.Model model : layers.getSkins()) {
			// getSkin may return null for a model that has no PlayerRenderer, so the result is
			// checked before use.
			PlayerRenderer skin = layers.getSkin(model);
			if (skin == null) {
				// No renderer for this skin model; skip it.
				continue;
			}
			// QuickAmuletLayer is the only layer here that needs the item renderer, taken from the
			// event's context.
			skin.addLayer(new QuickAmuletLayer(skin, layers.getContext().getItemRenderer()));
			// Layers are drawn in the order they are added to the renderer, so these five render
			// after vanilla's layers and in the order listed.
			skin.addLayer(new HyperstrideLegLayer<>(skin));
			skin.addLayer(new OvermodeVeinLayer<>(skin));
			// The shield raises on the player when blocking.
			skin.addLayer(new ArmorforgeShieldLayer<>(skin));
			skin.addLayer(new CatalogBodyLayer<>(skin));
		}
	}
}
