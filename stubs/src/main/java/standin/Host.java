// Stand-in for the game launcher (FML + integrated server): loads the mod, fires registration and setup, runs commands and ticks.
package standin;

import com.mojang.authlib.GameProfile;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.Map;
import java.util.Set;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Starts the mod as a single-player game would: {@link #start()} (idempotent) loads it, then
 * {@link #run(String)} runs a command as an operator player and {@link #tick(int)} advances server
 * ticks. {@link #main} reads commands and "tick N" lines from standard input.
 */
public final class Host {
    public static final String MOD_ID = "huntik";
    private static final String MOD_CLASS = "com.jalmerel.HuntikMod";
    private static final String[] CLIENT_REGISTRATION_EVENTS = {
        "net.neoforged.neoforge.client.event.EntityRenderersEvent$RegisterLayerDefinitions",
        "net.neoforged.neoforge.client.event.EntityRenderersEvent$RegisterRenderers",
        "net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent",
        "net.neoforged.neoforge.client.event.RegisterMenuScreensEvent",
        "net.neoforged.neoforge.client.event.RegisterGuiLayersEvent",
        "net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent",
        "net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent",
    };

    private static Host instance;

    private final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    private final ModContainer container = new ModContainer(MOD_ID, modBus);
    private final List<Class<?>> subscribers = new ArrayList<>();
    private final EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent();
    private final RegisterSpawnPlacementsEvent spawnPlacements = new RegisterSpawnPlacementsEvent();
    private final RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();
    private final Map<Class<?>, Event> clientEvents = new LinkedHashMap<>();
    private final AddReloadListenerEvent reloadListeners = new AddReloadListenerEvent();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private Object mod;
    private MinecraftServer server;
    private ServerLevel overworld;
    private ServerPlayer player;

    private Host() {
    }

    public static synchronized Host start() {
        if (instance == null) {
            Host host = new Host();
            host.load();
            host.startServer();
            instance = host;
        }
        return instance;
    }

    private void load() {
        for (Class<?> type : modClasses()) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null || !(subscriber.modid().isEmpty() || subscriber.modid().equals(MOD_ID))) {
                continue;
            }
            // A single-player game runs both sides, so common and client subscribers are all registered.
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            subscribers.add(type);
        }
        try {
            Class<?> modClass = Class.forName(MOD_CLASS);
            // Only a constructor taking exactly (IEventBus, ModContainer) is tried here, and a mod
            // class without one ends in IllegalStateException; NeoForge also accepts other
            // parameter sets, such as one that adds Dist. The subscribers above are registered
            // before this construction, whereas NeoForge constructs the mod first and then
            // registers its subscribers.
            mod = modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + MOD_CLASS, e);
        }

        // The game's own content is registered before any mod's, as the game's bootstrap does.
        for (String vanilla : new String[] {"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.item.CreativeModeTabs"}) {
            try {
                Class.forName(vanilla);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        modBus.post(new RegisterEvent(NeoForgeRegistries.ATTACHMENT_TYPES.key(), NeoForgeRegistries.ATTACHMENT_TYPES));
        modBus.post(new RegisterEvent(NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.key(),
                NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS));

        modBus.post(attributes);
        // NeoForge follows this with EntityAttributeModificationEvent, which is not posted here,
        // so handlers that add attributes to entity types that already exist never run.
        attributes.getAttributes().forEach(DefaultAttributes::put);
        modBus.post(spawnPlacements);
        modBus.post(payloads);
        // NeoForge runs these setup events on parallel worker threads; here both are posted in
        // turn on the calling thread, common before client, so handlers that would overlap in the
        // game run one after another.
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        for (String name : CLIENT_REGISTRATION_EVENTS) {
            Event event = newEvent(name);
            if (event != null) {
                modBus.post(event);
                clientEvents.put(event.getClass(), event);
            }
        }
        addPlayerLayers();
        // The creative screen's first build: each tab runs its generator, then the contents event is posted for it.
        // Nothing reads the registries in the parameters; the operator-items tab is off, as the client option defaults.
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(null, false), modBus);
        }
    }

    /**
     * The client's first resource reload: the model set takes the game's layers the mod bakes and the mod's layer
     * definitions, and the player renderers of both skin models are posted for the mod to add layers to.
     */
    private void addPlayerLayers() {
        Minecraft minecraft = Minecraft.getInstance();
        EntityModelSet models = minecraft.getEntityModels();
        models.register(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        models.register(ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        models.register(ModelLayers.PLAYER_INNER_ARMOR, LayerDefinition.create(
                net.minecraft.client.model.HumanoidModel.createMesh(new CubeDeformation(0.5F), 0.0F), 64, 32));
        models.register(ModelLayers.PLAYER_OUTER_ARMOR, LayerDefinition.create(
                net.minecraft.client.model.HumanoidModel.createMesh(new CubeDeformation(1.0F), 0.0F), 64, 32));
        models.register(ModelLayers.IRON_GOLEM, net.minecraft.client.model.IronGolemModel.createBodyLayer());
        models.register(ModelLayers.WARDEN, net.minecraft.client.model.WardenModel.createBodyLayer());
        clientEvent(EntityRenderersEvent.RegisterLayerDefinitions.class).getDefinitions()
                .forEach((layer, definition) -> models.register(layer, definition.get()));
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(minecraft.getEntityRenderDispatcher(),
                minecraft.getItemRenderer(), minecraft.getBlockRenderer(), null, null, models);
        Map<PlayerSkin.Model, PlayerRenderer> skins = new EnumMap<>(PlayerSkin.Model.class);
        skins.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        skins.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        EntityRenderersEvent.AddLayers event = new EntityRenderersEvent.AddLayers(skins, context);
        modBus.post(event);
        clientEvents.put(event.getClass(), event);
    }

    private void startServer() {
        server = new MinecraftServer();
        ModData data = new ModData();
        loadDamageTypes(data, server.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE));
        // Only the mod's own data files are read, while the game loads the vanilla pack's tags
        // along with them. So an entry such as '#minecraft:...' finds members only if that tag is
        // already bound in the registry; otherwise it counts as missing.
        loadTags(data, "item", BuiltInRegistries.ITEM);
        loadTags(data, "block", BuiltInRegistries.BLOCK);
        loadTags(data, "entity_type", BuiltInRegistries.ENTITY_TYPE);
        loadTags(data, "damage_type", server.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE));
        loadStructures(data, server.registryAccess());
        // The vanilla data pack's enchantments that the mod names (the keys in Enchantments).
        Registry<net.minecraft.world.item.enchantment.Enchantment> enchantments =
                server.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        for (java.lang.reflect.Field field : net.minecraft.world.item.enchantment.Enchantments.class.getFields()) {
            try {
                if (field.get(null) instanceof ResourceKey<?> key && enchantments.getHolder(key.location()).isEmpty()) {
                    // Each Enchantments key that the mod's data did not define gets a no-argument
                    // Enchantment, not the definition the vanilla data pack gives it, so only its
                    // presence under that key matches the game.
                    enchantments.register(key.location(), new net.minecraft.world.item.enchantment.Enchantment());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        overworld = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(overworld);
        loadDimensions(data, server);
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER) {
                config.getSpec().acceptConfig();
            }
        }
        NeoForge.EVENT_BUS.post(reloadListeners);
        reloadListeners.getListeners().forEach(listener -> listener.reload(data));
        buildVillagerTrades();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // NeoForge's server posts ServerAboutToStartEvent before it makes the levels, and posts
        // the level load events as each level is made, ahead of ServerStartingEvent; here the
        // first is never posted and the load events follow ServerStartingEvent.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        server.setPaused(true); // between the ticks the launcher is asked to run

        player = new ServerPlayer(server, overworld, new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev"));
        server.getPlayerList().addPlayer(player);
        overworld.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        startClient();
    }

    /**
     * The client half of a single-player game: a client level holding a local player that stands for
     * the host's player (same profile, entity id and position), and a connection whose payloads reach
     * the server-bound handlers as sent by the host's player.
     */
    private void startClient() {
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD);
        LocalPlayer local = new LocalPlayer(clientLevel, player.getGameProfile());
        local.setId(player.getId());
        local.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        clientLevel.addFreshEntity(local);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = clientLevel;
        minecraft.player = local;
        minecraft.connection = new ClientPacketListener(this::receiveOnServer);
        player.connection.client = local;
        for (AttachmentType<?> type : NeoForgeRegistries.ATTACHMENT_TYPES) {
            player.syncData(type);
        }
    }

    /** Hands a payload the client sent to the handler registered for it on the server side. */
    private void receiveOnServer(CustomPacketPayload payload) {
        for (PayloadRegistrar.Registration<?> registration : payloads.getRegistrations()) {
            if (registration.direction() == PayloadRegistrar.Direction.TO_SERVER
                    && registration.type().id().equals(payload.type().id())) {
                handleOnServer(registration, payload);
                return;
            }
        }
        throw new IllegalStateException("No server-bound handler for payload " + payload.type().id());
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> void handleOnServer(PayloadRegistrar.Registration<T> registration,
            CustomPacketPayload payload) {
        registration.handler().handle((T) payload, () -> player);
    }

    /**
     * The trades kept per profession, built as NeoForge builds them with the server's data: each profession's
     * five trade levels, holding what the game keeps for it, are posted for editing and then kept.
     */
    private static void buildVillagerTrades() {
        for (VillagerProfession profession : BuiltInRegistries.VILLAGER_PROFESSION) {
            Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
            for (int level = 1; level <= 5; level++) {
                trades.put(level, new ArrayList<>());
            }
            VillagerTrades.TRADES.getOrDefault(profession, new Int2ObjectOpenHashMap<>())
                    .forEach((level, listings) -> trades.get(level).addAll(List.of(listings)));
            // NeoForge also posts WandererTradesEvent for the wandering trader's trades; it is not
            // posted here.
            NeoForge.EVENT_BUS.post(new VillagerTradesEvent(trades, profession));
            Int2ObjectMap<VillagerTrades.ItemListing[]> kept = new Int2ObjectOpenHashMap<>();
            trades.forEach((level, listings) -> kept.put(level, listings.toArray(new VillagerTrades.ItemListing[0])));
            VillagerTrades.TRADES.put(profession, kept);
        }
    }

    /** The data-driven damage types (data/<namespace>/damage_type/<name>.json), as the world's registries load them. */
    private static void loadDamageTypes(ModData data, Registry<DamageType> registry) {
        data.listResources("damage_type", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            try (var reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                String path = file.getPath().substring("damage_type/".length(), file.getPath().length() - ".json".length());
                // The JSON name is upper-cased to the enum constant, so
                // "when_caused_by_living_non_player" becomes WHEN_CAUSED_BY_LIVING_NON_PLAYER and
                // an unknown name throws IllegalArgumentException.
                DamageScaling scaling = DamageScaling.valueOf(json.get("scaling").getAsString().toUpperCase(java.util.Locale.ROOT));
                // Only message_id, scaling and exhaustion are read; the optional effects and
                // death_message_type fields that the game also decodes are ignored.
                registry.register(ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path),
                        new DamageType(json.get("message_id").getAsString(), scaling, json.get("exhaustion").getAsFloat()));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        });
    }

    /**
     * The data-driven tags (data/<namespace>/tags/<registry>/<path>.json), bound into their registry as the
     * game loads them with its data: an entry names an element or, after '#', another tag; an entry
     * {"id": ..., "required": false} is left out when absent; a tag missing a required entry is not loaded.
     */
    private static <T> void loadTags(ModData data, String registryDir, Registry<T> registry) {
        Map<ResourceLocation, JsonObject> files = readJson(data, "tags/" + registryDir);
        Map<ResourceLocation, Set<Holder<T>>> resolved = new LinkedHashMap<>();
        for (ResourceLocation name : files.keySet()) {
            resolveTag(name, files, registry, resolved, new HashSet<>());
        }
        resolved.forEach((name, members) -> {
            if (members != null) {
                ((net.minecraft.core.MappedRegistry<T>) registry).bindTag(TagKey.create(registry.key(), name), members);
            }
        });
    }

    /** The members of one tag file, or null when an entry it requires is missing. */
    private static <T> Set<Holder<T>> resolveTag(ResourceLocation name, Map<ResourceLocation, JsonObject> files,
            Registry<T> registry, Map<ResourceLocation, Set<Holder<T>>> resolved, Set<ResourceLocation> visiting) {
        if (resolved.containsKey(name)) {
            return resolved.get(name);
        }
        if (!visiting.add(name)) {
            throw new IllegalStateException("Tag #" + name + " of " + registry.key().location() + " refers to itself");
        }
        Set<Holder<T>> members = new java.util.LinkedHashSet<>();
        for (com.google.gson.JsonElement entry : files.get(name).getAsJsonArray("values")) {
            String id = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
            boolean required = !entry.isJsonObject() || !entry.getAsJsonObject().has("required")
                    || entry.getAsJsonObject().get("required").getAsBoolean();
            java.util.Collection<Holder<T>> found;
            if (id.startsWith("#")) {
                ResourceLocation tag = ResourceLocation.parse(id.substring(1));
                found = files.containsKey(tag) ? resolveTag(tag, files, registry, resolved, visiting)
                        : registry.getTag(TagKey.create(registry.key(), tag)).map(set -> set.contents()).orElse(null);
            } else {
                found = registry.getHolder(ResourceLocation.parse(id)).<java.util.Collection<Holder<T>>>map(List::of).orElse(null);
            }
            if (found != null) {
                members.addAll(found);
            } else if (required) {
                System.out.println("Couldn't load tag #" + name + " of " + registry.key().location() + ": missing " + id);
                members = null;
                break;
            }
        }
        resolved.put(name, members);
        return members;
    }

    /** The data-driven structures (data/<namespace>/worldgen/structure/<name>.json), decoded by their type's codec. */
    private static void loadStructures(ModData data, net.minecraft.core.RegistryAccess registries) {
        Registry<net.minecraft.world.level.levelgen.structure.Structure> registry = registries.registryOrThrow(Registries.STRUCTURE);
        readJson(data, "worldgen/structure").forEach((id, json) -> {
            ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
            var structureType = BuiltInRegistries.STRUCTURE_TYPE.get(type);
            if (structureType == null) {
                throw new IllegalStateException("Unknown structure type " + type + " in " + id);
            }
            if (!(structureType.codec() instanceof net.minecraft.world.level.levelgen.structure.Structure.SimpleCodec<?> codec)) {
                throw new IllegalStateException("Structure type " + type + " has no codec the stand-in decodes");
            }
            registry.register(id, codec.decode(registries, json));
        });
    }

    /** Each data-pack dimension (data/<namespace>/dimension/<name>.json) becomes a level of the type its JSON names; nothing is generated. */
    private static void loadDimensions(ModData data, MinecraftServer server) {
        readJson(data, "dimension").forEach((id, json) -> {
            ResourceLocation typeId = ResourceLocation.parse(json.get("type").getAsString());
            JsonObject type = readJson(data, "dimension_type").get(typeId);
            if (type == null) {
                throw new IllegalStateException("Unknown dimension type " + typeId + " in " + id);
            }
            server.addLevel(new ServerLevel(server, ResourceKey.create(Registries.DIMENSION, id),
                    new net.minecraft.world.level.dimension.DimensionType(type.get("has_skylight").getAsBoolean(),
                            type.get("has_ceiling").getAsBoolean(), type.get("min_y").getAsInt(), type.get("height").getAsInt())));
        });
    }

    /** The JSON files under data/<namespace>/<folder>/, by the id they define (namespace and path below folder, no ".json"). */
    private static Map<ResourceLocation, JsonObject> readJson(ModData data, String folder) {
        Map<ResourceLocation, JsonObject> found = new LinkedHashMap<>();
        data.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            try (var reader = resource.openAsReader()) {
                String path = file.getPath().substring(folder.length() + 1, file.getPath().length() - ".json".length());
                found.put(ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path), JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        });
        return found;
    }

    /** Runs one command (a leading '/' is optional) as the operator player; returns the replies and any error. */
    public String run(String command) {
        String input = command.strip();
        if (input.startsWith("/")) {
            input = input.substring(1);
        }
        CommandSourceStack source = new CommandSourceStack(player, player.position(), player.serverLevel(), server, 4);
        List<String> out = new ArrayList<>();
        try {
            dispatcher.execute(input, source);
        } catch (Exception e) {
            String error = "error: " + (e.getMessage() != null ? e.getMessage() : e.toString());
            System.out.println(error);
            if (!(e instanceof com.mojang.brigadier.exceptions.CommandSyntaxException)) {
                e.printStackTrace(System.out);
            }
            out.add(error);
        }
        List<String> replies = new ArrayList<>();
        for (Component message : source.getMessages()) {
            replies.add(message.getString());
        }
        replies.addAll(out);
        return String.join("\n", replies);
    }

    /** Advances the server by the given number of ticks. */
    public void tick(int ticks) {
        server.setPaused(false);
        for (int i = 0; i < ticks; i++) {
            // In the game the player tick events fire inside each player's own tick, during the
            // level tick; here every player's Pre comes before the whole server tick and Post
            // after it. The list is copied first, so a player added during this tick gets no
            // player tick events until the next one.
            List<ServerPlayer> players = List.copyOf(server.getPlayerList().getPlayers());
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            players.forEach(p -> NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p)));
            server.tickServer(() -> true);
            players.forEach(p -> NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p)));
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
        server.setPaused(true);
    }

    /** Advances the client by the given number of ticks (the client tick events the mod's client handlers run on). */
    public void clientTick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    /**
     * Respawns a dead player as the game's player list does: a new player in the overworld that keeps the
     * attachments marked copyOnDeath and the "PlayerPersisted" tag (NeoForge's part), then the clone and
     * respawn events. The old player leaves the level and the player list.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ServerPlayer respawn(ServerPlayer old) {
        ServerPlayer fresh = new ServerPlayer(server, overworld, old.getGameProfile());
        for (var entry : old.attachmentMap().entrySet()) {
            // Only values that implement INBTSerializable are copied here; NeoForge copies every
            // copyOnDeath attachment through its serializer, so a value saved by a codec, such as
            // a plain Integer, is lost here. Copying always follows the death rule here, whereas
            // NeoForge copies all serializable attachments when the clone is not from a death.
            if (entry.getKey().copyOnDeath() && entry.getValue() instanceof INBTSerializable value) {
                INBTSerializable copy = (INBTSerializable) entry.getKey().createDefault(fresh);
                copy.deserializeNBT(server.registryAccess(), value.serializeNBT(server.registryAccess()));
                fresh.setData((AttachmentType) entry.getKey(), copy);
            }
        }
        if (old.getPersistentData().contains("PlayerPersisted")) {
            fresh.getPersistentData().put("PlayerPersisted", old.getPersistentData().get("PlayerPersisted").copy());
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, true));
        old.discard();
        server.getPlayerList().removePlayer(old);
        server.getPlayerList().addPlayer(fresh);
        overworld.addFreshEntity(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        if (old == player) {
            player = fresh;
        }
        return fresh;
    }

    public void stop() {
        // NeoForge posts ServerStoppingEvent before the player list logs players out; here the
        // logged-out event comes first and goes only to the tracked player, not to any other
        // player in the list.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        server.halt(false);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    public IEventBus modBus() {
        return modBus;
    }

    public IEventBus gameBus() {
        return NeoForge.EVENT_BUS;
    }

    public ModContainer container() {
        return container;
    }

    public Object mod() {
        return mod;
    }

    public List<Class<?>> subscribers() {
        return subscribers;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public ServerPlayer player() {
        return player;
    }

    public CommandDispatcher<CommandSourceStack> dispatcher() {
        return dispatcher;
    }

    public EntityAttributeCreationEvent attributes() {
        return attributes;
    }

    public RegisterSpawnPlacementsEvent spawnPlacements() {
        return spawnPlacements;
    }

    public RegisterPayloadHandlersEvent payloads() {
        return payloads;
    }

    public AddReloadListenerEvent reloadListeners() {
        return reloadListeners;
    }

    /** The posted client registration event of the given class, holding what the mod registered, or null. */
    public <T extends Event> T clientEvent(Class<T> type) {
        return type.cast(clientEvents.get(type));
    }

    public static void main(String[] args) throws IOException {
        Host host = start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("stop") || line.equals("/stop") || line.equals("quit")) {
                break;
            }
            String[] parts = line.split("\\s+");
            if (parts[0].equals("tick")) {
                try {
                    host.tick(parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                    e.printStackTrace(System.out);
                }
                continue;
            }
            host.run(line);
        }
        host.stop();
    }

    /**
     * An instance of a client registration event if its stand-in exists, made with its shortest
     * constructor: collections start empty, numbers at zero, anything else null.
     */
    private static Event newEvent(String className) {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        Constructor<?> constructor = Arrays.stream(type.getDeclaredConstructors())
                .min(Comparator.comparingInt(Constructor::getParameterCount))
                .orElseThrow();
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] parameters = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            Class<?> p = parameters[i];
            args[i] = p == List.class && className.endsWith("RegisterGuiLayersEvent") ? vanillaGuiLayers()
                    : p == List.class || p == Collection.class ? new ArrayList<>()
                    : p == Map.class ? new HashMap<>()
                    : p == Set.class ? new HashSet<>()
                    : p == boolean.class ? false
                    : p.isPrimitive() ? (Object) 0
                    : null;
        }
        try {
            constructor.setAccessible(true);
            return (Event) constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /** The ids of the vanilla HUD layers, which mod layers are placed above or below. */
    private static List<Object> vanillaGuiLayers() {
        List<Object> layers = new ArrayList<>();
        try {
            for (java.lang.reflect.Field field : Class.forName("net.neoforged.neoforge.client.gui.VanillaGuiLayers").getFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    layers.add(field.get(null));
                }
            }
        } catch (ReflectiveOperationException e) {
            // No stand-in for the vanilla layers: the list stays empty.
        }
        return layers;
    }

    /** Every class under com/jalmerel in the directory or jar that holds the mod class. */
    public static List<Class<?>> modClasses() {
        List<Class<?>> classes = new ArrayList<>();
        for (String name : modEntries("com/jalmerel/")) {
            if (!name.endsWith(".class")) {
                continue;
            }
            String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
            try {
                classes.add(Class.forName(className, false, Host.class.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError e) {
                throw new IllegalStateException("Cannot load " + className, e);
            }
        }
        return classes;
    }

    /** The names of the files under prefix in the directory or jar that holds the mod class, sorted. */
    private static List<String> modEntries(String prefix) {
        String resource = MOD_CLASS.replace('.', '/') + ".class";
        URL url = Host.class.getClassLoader().getResource(resource);
        if (url == null) {
            throw new IllegalStateException(MOD_CLASS + " is not on the classpath");
        }
        List<String> names = new ArrayList<>();
        try {
            if (url.getProtocol().equals("jar")) {
                try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (entry.getName().startsWith(prefix) && !entry.isDirectory()) {
                            names.add(entry.getName());
                        }
                    }
                }
            } else {
                Path root = Path.of(url.toURI());
                for (int i = 0; i < resource.split("/").length; i++) {
                    root = root.getParent();
                }
                Path base = root;
                if (Files.isDirectory(root.resolve(prefix))) {
                    try (Stream<Path> paths = Files.walk(root.resolve(prefix))) {
                        paths.filter(Files::isRegularFile)
                                .forEach(p -> names.add(base.relativize(p).toString().replace(File.separatorChar, '/')));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot list the mod's files", e);
        }
        names.sort(null);
        return names;
    }

    /** The mod's data pack: the files under data/ beside the mod's classes, as a server reload reads them. */
    private static final class ModData implements ResourceManager {
        private final ClassLoader loader = Host.class.getClassLoader();

        @Override
        public Optional<Resource> getResource(ResourceLocation id) {
            String name = "data/" + id.getNamespace() + "/" + id.getPath();
            return loader.getResource(name) == null ? Optional.empty() : Optional.of(resource(name));
        }

        @Override
        public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
            for (String name : modEntries("data/")) {
                String[] parts = name.split("/", 3);
                if (parts.length == 3 && parts[2].startsWith(path + "/")) {
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(parts[1], parts[2]);
                    if (filter.test(id)) {
                        found.put(id, resource(name));
                    }
                }
            }
            return found;
        }

        private Resource resource(String name) {
            return new Resource(MOD_ID, () -> loader.getResourceAsStream(name));
        }
    }
}
