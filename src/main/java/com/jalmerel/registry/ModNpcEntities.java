/*
 * Registers the mod's humanoid NPC entity types and its global loot modifier codecs through two
 * deferred registers in the "huntik" namespace. It then hooks attribute and spawn-placement
 * handlers onto the mod bus, and world, trade, drop and block handlers onto the game bus. Seeker
 * types come from overloaded private register helpers that build 0.6 by 1.95 entities whose
 * factory passes a faction plus either flag values or a role into SeekerNpcEntity. The holders
 * only resolve after the deferred registers have fired, so get() is called inside the attribute
 * and placement event handlers rather than at class load. register(IEventBus) is the single entry
 * point and must run during mod construction, before registry events fire.
 */
package com.jalmerel.registry;

import com.jalmerel.companion.HumanEntity;
import com.jalmerel.companion.HumanSpawner;
import com.jalmerel.npc.SeekerFaction;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.world.WorldAcquisitionEvents;
import com.jalmerel.world.WorldStructureService;
import com.jalmerel.world.loot.ArchaeologyAmuletLootModifier;
import com.jalmerel.world.loot.RandomTitanAmuletLootModifier;
import com.jalmerel.world.loot.ReplaceArchaeologyLootModifier;
import com.jalmerel.world.loot.StructureAmuletLootModifier;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ModNpcEntities {
    /**
     * Entity types registered here get ids of the form "huntik:<path>", which must match the id
     * string passed to build() in the helpers.
     */
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "huntik");
    /**
     * Holds loot modifier codecs; the names given at registration are the type names that global
     * loot modifier data files refer to.
     */
    private static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT_MODIFIER_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "huntik");

    /**
     * Faction-only overload, so both the casterwill flag and the notForDirectSummoning flag
     * default to false.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> BLOOD_SPIRAL_SEEKER = register(
            "blood_spiral_seeker", SeekerFaction.BLOOD_SPIRAL, MobCategory.MONSTER);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> ORGANIZATION_SEEKER = register(
            "organization_seeker", SeekerFaction.ORGANIZATION, MobCategory.MONSTER);
    /**
     * Uses the five-argument overload with casterwill false and notForDirectSummoning true; its
     * max health is raised to 260 in registerAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> RASSIMOV = register(
            "rassimov", SeekerFaction.ORGANIZATION, MobCategory.MONSTER, false, true);
    /**
     * Role overload: the factory calls the SeekerNpcEntity constructor that takes a role instead
     * of the two boolean flags.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> ORGANIZATION_SUIT = register(
            "organization_suit", SeekerFaction.ORGANIZATION, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.ORGANIZATION_SUIT);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> ENFORCER_SUIT = register(
            "organization_enforcer_suit", SeekerFaction.ORGANIZATION, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.ENFORCER_SUIT);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> DESERT_SEEKER = register(
            "organization_desert_seeker", SeekerFaction.ORGANIZATION, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.DESERT_SEEKER);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> PHARAOH_SUIT = register(
            "organization_pharaoh_suit", SeekerFaction.ORGANIZATION, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.PHARAOH_SUIT);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> BONELASHER_SUIT = register(
            "organization_bonelasher_suit", SeekerFaction.ORGANIZATION, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.BONELASHER_SUIT);
    /**
     * Role-based but placed in the BLOOD_SPIRAL faction even though its name starts with
     * casterwill; faction and role are independent arguments.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> CASTERWILL_HUNTER = register(
            "casterwill_hunter", SeekerFaction.BLOOD_SPIRAL, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.CASTERWILL_HUNTER);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> TANTRAS = register(
            "tantras", SeekerFaction.BLOOD_SPIRAL, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.TANTRAS);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> KIEL = register(
            "kiel", SeekerFaction.BLOOD_SPIRAL, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.KIEL);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> GRIER = register(
            "grier", SeekerFaction.ORGANIZATION, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.GRIER);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> KLAUS = register(
            "klaus", SeekerFaction.ORGANIZATION, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.KLAUS);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> PROFESSOR = register(
            "seeker_professor", SeekerFaction.ORGANIZATION, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.PROFESSOR);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> ZALIA_MOON = register(
            "zalia_moon", SeekerFaction.ORGANIZATION, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.ZALIA_MOON);
    /**
     * Registered under MobCategory.CREATURE, which in vanilla is persistent and counts toward the
     * small creature spawn cap (10), whereas MONSTER types despawn normally and share the larger
     * hostile cap (70).
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> LOK_LAMBERT = register(
            "lok_lambert", SeekerFaction.INDEPENDENT, MobCategory.CREATURE, SeekerNpcEntity.NpcRole.LOK_LAMBERT);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> SHAUNA = register(
            "shauna", SeekerFaction.BLOOD_SPIRAL, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.SHAUNA);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> WIND = register(
            "wind", SeekerFaction.BLOOD_SPIRAL, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.WIND);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> HARRISON_FEARS = register(
            "harrison_fears", SeekerFaction.BLOOD_SPIRAL, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.HARRISON_FEARS);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> SCARLET_BYRNE = register(
            "scarlet_byrne", SeekerFaction.INDEPENDENT, MobCategory.CREATURE, SeekerNpcEntity.NpcRole.SCARLET_BYRNE);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> DEN_FEARS = register(
            "den_fears", SeekerFaction.INDEPENDENT, MobCategory.CREATURE, SeekerNpcEntity.NpcRole.DEN_FEARS);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> VILLAGE_PROTECTOR = register(
            "village_protector", SeekerFaction.INDEPENDENT, MobCategory.CREATURE, SeekerNpcEntity.NpcRole.VILLAGE_PROTECTOR);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> AMAZON_WARRIOR = register(
            "amazon_warrior", SeekerFaction.INDEPENDENT, MobCategory.CREATURE, SeekerNpcEntity.NpcRole.AMAZON_WARRIOR);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> HIPPOLYTA = register(
            "hippolyta", SeekerFaction.INDEPENDENT, MobCategory.CREATURE, SeekerNpcEntity.NpcRole.HIPPOLYTA);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> THOR_GUARDIAN = register(
            "thor_guardian", SeekerFaction.ORGANIZATION, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.THOR_GUARDIAN);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> THOR_ELDER = register(
            "thor_elder", SeekerFaction.ORGANIZATION, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.THOR_ELDER);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> THOR_SUIT = register(
            "thor_suit", SeekerFaction.ORGANIZATION, MobCategory.MONSTER, SeekerNpcEntity.NpcRole.THOR_SUIT);
    /**
     * Faction-only overload, so its casterwill flag is false despite the CASTERWILL faction.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> CASTERWILL_SEEKER = register(
            "casterwill_seeker", SeekerFaction.CASTERWILL, MobCategory.MONSTER);
    /**
     * Four-argument overload sets casterwill to true and leaves notForDirectSummoning false.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> SOPHIE_CASTERWILL = register(
            "sophie_casterwill", SeekerFaction.CASTERWILL, MobCategory.CREATURE, true);
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> DANTE = register(
            "dante", SeekerFaction.DANTE, MobCategory.CREATURE);

    /**
     * Built directly instead of through the seeker helpers because it creates HumanEntity; same
     * hitbox, but a client tracking range of 10 chunks instead of 8.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN = ENTITY_TYPES.register(
            "human", () -> EntityType.Builder.of(HumanEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(10)
                    .build("huntik:human"));

    /**
     * Gets attributes in registerAttributes but is not in the spawn-placement list below, so it
     * has no placement rule from this class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> PROFESSOR_CASTLE_GUARD = register(
            "professor_castle_guard", SeekerFaction.PROFESSOR_CASTLE_GUARD, MobCategory.MONSTER);

    /**
     * Each supplier returns the modifier's static CODEC; the registry only calls it when the loot
     * modifier serializer registry fires.
     */
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<ReplaceArchaeologyLootModifier>> REPLACE_ARCHAEOLOGY_LOOT =
            LOOT_MODIFIER_TYPES.register("replace_archaeology", () -> ReplaceArchaeologyLootModifier.CODEC);
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<StructureAmuletLootModifier>> STRUCTURE_AMULET_LOOT =
            LOOT_MODIFIER_TYPES.register("structure_amulet", () -> StructureAmuletLootModifier.CODEC);
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<ArchaeologyAmuletLootModifier>> ARCHAEOLOGY_AMULET_LOOT =
            LOOT_MODIFIER_TYPES.register("archaeology_amulet", () -> ArchaeologyAmuletLootModifier.CODEC);
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<RandomTitanAmuletLootModifier>> RANDOM_TITAN_AMULET_LOOT =
            LOOT_MODIFIER_TYPES.register("random_titan_amulet", () -> RandomTitanAmuletLootModifier.CODEC);

    /**
     * Static holder class, never instantiated.
     */
    private ModNpcEntities() {
    }

    /**
     * Call once with the mod event bus; it attaches both deferred registers and all listeners in
     * one step.
     */
    public static void register(IEventBus bus) {
        // Attaching the deferred register to the mod bus is what makes the suppliers run and the
        // holders resolvable later.
        ENTITY_TYPES.register(bus);
        LOOT_MODIFIER_TYPES.register(bus);
        // Attribute creation and spawn-placement registration are mod-bus events, so these go on
        // the bus passed in.
        bus.addListener(ModNpcEntities::registerAttributes);
        bus.addListener(ModNpcEntities::registerSpawnPlacements);
        // Gameplay events fire on the global NeoForge bus, not the mod bus, so these handlers are
        // added there.
        NeoForge.EVENT_BUS.addListener(WorldAcquisitionEvents::onVillagerTrades);
        NeoForge.EVENT_BUS.addListener(WorldAcquisitionEvents::onFinalizeSpawn);
        NeoForge.EVENT_BUS.addListener(WorldAcquisitionEvents::onChunkLoad);
        // A second chunk-load handler alongside the one from WorldAcquisitionEvents; both receive
        // every chunk load event.
        NeoForge.EVENT_BUS.addListener(HumanSpawner::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(WorldAcquisitionEvents::onLivingDrops);
        NeoForge.EVENT_BUS.addListener(WorldStructureService::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(WorldStructureService::onBlockBreak);
    }

    /**
     * Shortest overload: delegates with casterwill false, which in turn sets notForDirectSummoning
     * false.
     */
    private static DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> register(String path,
                                                                                        SeekerFaction faction,
                                                                                        MobCategory category) {
        return register(path, faction, category, false);
    }

    /**
     * Delegates to the five-argument overload with notForDirectSummoning false.
     */
    private static DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> register(String path,
                                                                                        SeekerFaction faction,
                                                                                        MobCategory category,
                                                                                        boolean casterwill) {
        return register(path, faction, category, casterwill, false);
    }

    /**
     * The supplier lambda captures path, faction and flags; nothing is built until the registry
     * fires, and each spawned entity gets the same captured values through its constructor.
     */
    private static DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> register(String path,
                                                                                        SeekerFaction faction,
                                                                                        MobCategory category,
                                                                                        boolean casterwill,
                                                                                        boolean notForDirectSummoning) {
        // Tracking range 8 is in chunks; the build() id reuses the path so it always equals the
        // registered name.
        return ENTITY_TYPES.register(path, () -> EntityType.Builder.<SeekerNpcEntity>of(
                        (type, level) -> new SeekerNpcEntity(
                                type, level, faction, casterwill, notForDirectSummoning),
                        category)
                .sized(0.6F, 1.95F)
                .clientTrackingRange(8)
                .build("huntik:" + path));
    }

    /**
     * Same hitbox and tracking range as the flag overload; only the constructor called differs,
     * passing the role in place of the flags.
     */
    private static DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> register(String path,
                                                                                        SeekerFaction faction,
                                                                                        MobCategory category,
                                                                                        SeekerNpcEntity.NpcRole role) {
        // The factory lambda runs once per spawned entity, passing the captured faction and role
        // each time.
        return ENTITY_TYPES.register(path, () -> EntityType.Builder.<SeekerNpcEntity>of(
                        (type, level) -> new SeekerNpcEntity(type, level, faction, role),
                        category)
                .sized(0.6F, 1.95F)
                .clientTrackingRange(8)
                .build("huntik:" + path));
    }

    /**
     * Each living entity type registered above needs an entry here, because a living entity type
     * without an attribute supplier cannot be created. The one-argument createAttributes uses the
     * faction's defaults; the two-argument form overrides max health, for example 260.0 for
     * RASSIMOV.
     */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        // HUMAN takes its own attribute set rather than a faction-based one.
        event.put(HUMAN.get(), HumanEntity.createAttributes().build());
        event.put(BLOOD_SPIRAL_SEEKER.get(), SeekerNpcEntity.createAttributes(SeekerFaction.BLOOD_SPIRAL).build());
        event.put(ORGANIZATION_SEEKER.get(), SeekerNpcEntity.createAttributes(SeekerFaction.ORGANIZATION).build());
        event.put(RASSIMOV.get(), SeekerNpcEntity.createAttributes(SeekerFaction.ORGANIZATION, 260.0D).build());
        event.put(ORGANIZATION_SUIT.get(), SeekerNpcEntity.createAttributes(SeekerFaction.ORGANIZATION).build());
        // Enforcer, pharaoh and bonelasher suits share the same health constant from
        // SeekerNpcEntity, so changing it affects all three.
        event.put(ENFORCER_SUIT.get(), SeekerNpcEntity.createAttributes(SeekerFaction.ORGANIZATION, SeekerNpcEntity.ENFORCER_SUIT_MAX_HEALTH).build());
        event.put(DESERT_SEEKER.get(), SeekerNpcEntity.createAttributes(SeekerFaction.ORGANIZATION).build());
        // CASTERWILL_HUNTER uses BLOOD_SPIRAL defaults with its own health constant, matching the
        // faction it was registered with.
        event.put(CASTERWILL_HUNTER.get(), SeekerNpcEntity.createAttributes(SeekerFaction.BLOOD_SPIRAL, SeekerNpcEntity.CASTERWILL_HUNTER_MAX_HEALTH).build());
        event.put(PHARAOH_SUIT.get(), SeekerNpcEntity.createAttributes(SeekerFaction.ORGANIZATION, SeekerNpcEntity.ENFORCER_SUIT_MAX_HEALTH).build());
        event.put(BONELASHER_SUIT.get(), SeekerNpcEntity.createAttributes(SeekerFaction.ORGANIZATION, SeekerNpcEntity.ENFORCER_SUIT_MAX_HEALTH).build());
        event.put(TANTRAS.get(), SeekerNpcEntity.createAttributes(SeekerFaction.BLOOD_SPIRAL).build());
        event.put(KIEL.get(), SeekerNpcEntity.createAttributes(SeekerFaction.BLOOD_SPIRAL, 140.0D).build());
        event.put(GRIER.get(), SeekerNpcEntity.createAttributes(SeekerFaction.ORGANIZATION, 140.0D).build());
        event.put(KLAUS.get(), SeekerNpcEntity.createAttributes(SeekerFaction.ORGANIZATION).build());
        event.put(PROFESSOR.get(), SeekerNpcEntity.createAttributes(SeekerFaction.ORGANIZATION, 100.0D).build());
        event.put(ZALIA_MOON.get(), SeekerNpcEntity.createAttributes(SeekerFaction.ORGANIZATION, 150.0D).build());
        // Adds a base attack damage of 1.0 on the builder returned for the INDEPENDENT faction at
        // 150 health, before build() freezes the supplier.
        event.put(LOK_LAMBERT.get(), SeekerNpcEntity.createAttributes(SeekerFaction.INDEPENDENT, 150.0D)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, 1.0D)
                .build());
        event.put(SHAUNA.get(), SeekerNpcEntity.createAttributes(SeekerFaction.BLOOD_SPIRAL, 260.0D).build());
        event.put(WIND.get(), SeekerNpcEntity.createAttributes(SeekerFaction.BLOOD_SPIRAL, 260.0D).build());
        event.put(HARRISON_FEARS.get(), SeekerNpcEntity.createAttributes(SeekerFaction.BLOOD_SPIRAL).build());
        event.put(SCARLET_BYRNE.get(), SeekerNpcEntity.createAttributes(SeekerFaction.INDEPENDENT, 150.0D).build());
        event.put(DEN_FEARS.get(), SeekerNpcEntity.createAttributes(SeekerFaction.INDEPENDENT, 150.0D).build());
        // Base attack damage set to 0.0 on the INDEPENDENT defaults, so any damage it deals must
        // come from elsewhere than this base value.
        event.put(VILLAGE_PROTECTOR.get(), SeekerNpcEntity.createAttributes(SeekerFaction.INDEPENDENT)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, 0.0D)
                .build());
        event.put(CASTERWILL_SEEKER.get(), SeekerNpcEntity.createAttributes(SeekerFaction.CASTERWILL).build());
        // Thor guardian: 40 health and 3.0 base attack damage; the elder below scales this to 120
        // health and 4.0 damage.
        event.put(THOR_GUARDIAN.get(), SeekerNpcEntity.createAttributes(SeekerFaction.ORGANIZATION, 40.0D)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, 3.0D)
                .build());
        event.put(THOR_ELDER.get(), SeekerNpcEntity.createAttributes(SeekerFaction.ORGANIZATION, 120.0D)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, 4.0D)
                .build());
        event.put(THOR_SUIT.get(), SeekerNpcEntity.createAttributes(SeekerFaction.ORGANIZATION, 90.0D).build());
        // Amazon warrior and Hippolyta pair low-to-mid health with the highest base attack damage
        // set in this method, 5.0 and 7.0.
        event.put(AMAZON_WARRIOR.get(), SeekerNpcEntity.createAttributes(SeekerFaction.INDEPENDENT, 50.0D)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, 5.0D)
                .build());
        event.put(HIPPOLYTA.get(), SeekerNpcEntity.createAttributes(SeekerFaction.INDEPENDENT, 130.0D)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, 7.0D)
                .build());
        // Sophie uses CASTERWILL defaults with health raised to 70.
        event.put(SOPHIE_CASTERWILL.get(), SeekerNpcEntity.createAttributes(SeekerFaction.CASTERWILL, 70.0D).build());
        event.put(DANTE.get(), SeekerNpcEntity.createAttributes(SeekerFaction.DANTE).build());
        // Uses its own PROFESSOR_CASTLE_GUARD faction defaults, with no health override.
        event.put(PROFESSOR_CASTLE_GUARD.get(),
                SeekerNpcEntity.createAttributes(SeekerFaction.PROFESSOR_CASTLE_GUARD).build());
    }

    /**
     * Every type listed gets ground placement on the MOTION_BLOCKING_NO_LEAVES heightmap and the
     * shared seeker spawn check. GRIER, PROFESSOR, THOR_GUARDIAN, THOR_ELDER, THOR_SUIT,
     * AMAZON_WARRIOR, HIPPOLYTA and PROFESSOR_CASTLE_GUARD are not listed, so they get no
     * placement rule here.
     */
    private static void registerSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        registerSpawnPlacement(event, BLOOD_SPIRAL_SEEKER);
        registerSpawnPlacement(event, ORGANIZATION_SEEKER);
        registerSpawnPlacement(event, RASSIMOV);
        registerSpawnPlacement(event, ORGANIZATION_SUIT);
        registerSpawnPlacement(event, ENFORCER_SUIT);
        registerSpawnPlacement(event, DESERT_SEEKER);
        registerSpawnPlacement(event, PHARAOH_SUIT);
        registerSpawnPlacement(event, BONELASHER_SUIT);
        registerSpawnPlacement(event, CASTERWILL_HUNTER);
        registerSpawnPlacement(event, TANTRAS);
        registerSpawnPlacement(event, KIEL);
        registerSpawnPlacement(event, KLAUS);
        registerSpawnPlacement(event, ZALIA_MOON);
        registerSpawnPlacement(event, LOK_LAMBERT);
        registerSpawnPlacement(event, SCARLET_BYRNE);
        registerSpawnPlacement(event, SHAUNA);
        registerSpawnPlacement(event, WIND);
        registerSpawnPlacement(event, HARRISON_FEARS);
        registerSpawnPlacement(event, DEN_FEARS);
        registerSpawnPlacement(event, CASTERWILL_SEEKER);
        registerSpawnPlacement(event, SOPHIE_CASTERWILL);
        registerSpawnPlacement(event, DANTE);
        registerSpawnPlacement(event, VILLAGE_PROTECTOR);
        // HUMAN uses the same ground placement and heightmap, with the seeker spawn check
        // forwarded through a lambda. REPLACE discards any rule previously registered for the type
        // instead of combining it by AND or OR.
        event.register(HUMAN.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> SeekerNpcEntity.checkSpawnRules(type, level, reason, pos, random),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * REPLACE makes SeekerNpcEntity::checkSpawnRules the only placement predicate for the type;
     * MOTION_BLOCKING_NO_LEAVES picks the surface height ignoring leaves, so spawns land under
     * tree canopies rather than on top.
     */
    private static void registerSpawnPlacement(RegisterSpawnPlacementsEvent event,
                                                DeferredHolder<EntityType<?>, EntityType<SeekerNpcEntity>> entity) {
        event.register(entity.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                SeekerNpcEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }
}
