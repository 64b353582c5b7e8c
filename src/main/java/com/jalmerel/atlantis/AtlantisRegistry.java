/*
 * Declares the Atlantis blocks and one block item for each of them under the "huntik" namespace.
 * It also declares one plain item, two block entity types, two entity types, the city world
 * feature and a per-player progress attachment. The field initialisers only queue entries in six
 * DeferredRegisters, and nothing reaches the game registries until register(modBus) hooks them to
 * the mod bus. Every block goes through block(), which also queues its item and records the block
 * in ALL. progress(player) is the accessor other code uses to read a player's attachment.
 */
package com.jalmerel.atlantis;

import com.jalmerel.poseidon.PartFacingBlock;
import com.jalmerel.poseidon.RuinFacingBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Blocks, items, block entities, entities, the city feature and the progress attachment of Atlantis.
 */
public final class AtlantisRegistry {
    /**
     * All six registers use the same namespace, so a block and its item both get the id
     * "huntik:<name>".
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("huntik");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("huntik");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "huntik");
    private static final DeferredRegister<EntityType<?>> ENTITIES =
        DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "huntik");
    private static final DeferredRegister<Feature<?>> FEATURES =
        DeferredRegister.create(Registries.FEATURE, "huntik");
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
        DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "huntik");

    /**
     * Only a key naming the dimension "huntik:atlantis". Creating it registers nothing; it is used
     * to look the level up.
     */
    public static final ResourceKey<Level> LEVEL = ResourceKey.create(
        Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("huntik", "atlantis"));

    /** Every block registered here. */
    public static final List<DeferredBlock<? extends Block>> ALL = new ArrayList<>();

    // ------------------------------------------------------------------- blocks

    private static BlockBehaviour.Properties stone(MapColor color) {
        // Copies every property of vanilla stone bricks, such as hardness, resistance, sound and
        // tool requirement, and replaces only the map colour.
        return BlockBehaviour.Properties.ofFullCopy(Blocks.STONE_BRICKS).mapColor(color);
    }

    private static BlockBehaviour.Properties lit(MapColor color, int level) {
        return stone(color).lightLevel(state -> level);
    }

    // Unbreakable, unpushable and without loot.
    private static BlockBehaviour.Properties sealed(MapColor color) {
        // Starts from empty properties rather than a stone copy. A strength of -1 makes the block
        // impossible to break by mining, and the huge resistance keeps explosions from removing
        // it. It drops nothing and pistons cannot move it. Callers add their own sound or
        // occlusion on top, as WALL_DIAL does by replacing the amethyst sound with stone.
        return BlockBehaviour.Properties.of()
            .mapColor(color)
            .strength(-1.0F, 3_600_000.0F)
            .sound(SoundType.AMETHYST)
            .noLootTable()
            .pushReaction(PushReaction.BLOCK);
    }

    /**
     * Every block field below calls this during static initialisation, in textual order. ALL is
     * declared above those fields, so the list already exists when the first block is added to it.
     */
    private static <B extends Block> DeferredBlock<B> block(
        String name,
        Function<BlockBehaviour.Properties, B> factory,
        BlockBehaviour.Properties properties
    ) {
        // The factory is handed the properties when the deferred entry is created, so the holder
        // returned here resolves to a block only after registration.
        DeferredBlock<B> block = BLOCKS.registerBlock(name, factory, properties);
        // Each block gets a plain block item with the same name, so a block appears in both the
        // block and item registries.
        ITEMS.registerSimpleBlockItem(name, block);
        // ALL therefore holds exactly the blocks made through block(); the cylinder item is
        // registered directly and does not go into it.
        ALL.add(block);
        return block;
    }

    /**
     * Used for blocks with no special behaviour, built as a plain Block.
     */
    private static DeferredBlock<Block> cube(String name, BlockBehaviour.Properties properties) {
        return block(name, Block::new, properties);
    }

    private static DeferredBlock<StairBlock> stairs(String name, BlockBehaviour.Properties properties) {
        // Every stair here takes vanilla stone bricks' default state as its base state, not the
        // Atlantis cube it matches. StairBlock defers some behaviour to that base state.
        return block(name, p -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), p), properties);
    }

    // --- building ----------------------------------------------------------

    public static final DeferredBlock<Block> STONE = cube("atlantis_stone", stone(MapColor.COLOR_GREEN));
    /**
     * These variants share the same green stone properties and differ only by their registry name.
     */
    public static final DeferredBlock<Block> STONE_CRACKED = cube("atlantis_stone_cracked", stone(MapColor.COLOR_GREEN));
    public static final DeferredBlock<Block> STONE_MOSSY = cube("atlantis_stone_mossy", stone(MapColor.COLOR_GREEN));
    public static final DeferredBlock<StairBlock> STONE_STAIRS = stairs("atlantis_stone_stairs", stone(MapColor.COLOR_GREEN));
    /**
     * Slabs pass SlabBlock::new straight to block(), which accepts any factory taking properties.
     */
    public static final DeferredBlock<SlabBlock> STONE_SLAB =
        block("atlantis_stone_slab", SlabBlock::new, stone(MapColor.COLOR_GREEN));

    public static final DeferredBlock<Block> BRICKS = cube("atlantis_bricks", stone(MapColor.COLOR_GREEN));

    public static final DeferredBlock<Block> SMOOTH_STONE =
        cube("atlantis_smooth_stone", stone(MapColor.TERRACOTTA_GREEN));
    public static final DeferredBlock<StairBlock> SMOOTH_STONE_STAIRS =
        stairs("atlantis_smooth_stone_stairs", stone(MapColor.TERRACOTTA_GREEN));
    public static final DeferredBlock<SlabBlock> SMOOTH_STONE_SLAB =
        block("atlantis_smooth_stone_slab", SlabBlock::new, stone(MapColor.TERRACOTTA_GREEN));

    public static final DeferredBlock<Block> TOWER_STONE = cube("atlantis_tower_stone", stone(MapColor.COLOR_GREEN));
    /**
     * Copies vanilla glass properties, then switches the map colour to cyan and forbids mob
     * spawning on top of it.
     */
    public static final DeferredBlock<TransparentBlock> GLASS =
        block("atlantis_glass", TransparentBlock::new, BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS)
            .mapColor(MapColor.COLOR_CYAN)
            .isValidSpawn((state, level, pos, type) -> false));
    /**
     * A full stone-based cube, not a transparent block. Only its light level of 15 and its glass
     * sound set it apart.
     */
    public static final DeferredBlock<Block> LANTERN_GLASS =
        cube("atlantis_lantern_glass", lit(MapColor.COLOR_YELLOW, 15).sound(SoundType.GLASS));

    public static final DeferredBlock<Block> TEAL_WALL = cube("atlantis_teal_wall", stone(MapColor.COLOR_CYAN));
    public static final DeferredBlock<Block> TEAL_WALL_RUSTY = cube("atlantis_teal_wall_rusty", stone(MapColor.COLOR_CYAN));

    /**
     * The roof cube, stairs and slab each build the same stone-plus-copper-sound properties
     * separately.
     */
    public static final DeferredBlock<Block> COPPER_ROOF =
        cube("atlantis_copper_roof", stone(MapColor.WARPED_STEM).sound(SoundType.COPPER));
    public static final DeferredBlock<StairBlock> COPPER_ROOF_STAIRS =
        stairs("atlantis_copper_roof_stairs", stone(MapColor.WARPED_STEM).sound(SoundType.COPPER));
    public static final DeferredBlock<SlabBlock> COPPER_ROOF_SLAB =
        block("atlantis_copper_roof_slab", SlabBlock::new, stone(MapColor.WARPED_STEM).sound(SoundType.COPPER));

    // --- plaza -------------------------------------------------------------

    public static final DeferredBlock<Block> PLAZA_TILE = cube("atlantis_plaza_tile", stone(MapColor.COLOR_GREEN));
    public static final DeferredBlock<StairBlock> PLAZA_STAIRS = stairs("atlantis_plaza_stairs", stone(MapColor.COLOR_GREEN));
    public static final DeferredBlock<SlabBlock> PLAZA_SLAB =
        block("atlantis_plaza_slab", SlabBlock::new, stone(MapColor.COLOR_GREEN));

    /**
     * RotatedPillarBlock gives the line an axis, so it can run in either horizontal direction or
     * vertically.
     */
    public static final DeferredBlock<RotatedPillarBlock> PLAZA_LINE =
        block("atlantis_plaza_line", RotatedPillarBlock::new, lit(MapColor.EMERALD, 12));
    public static final DeferredBlock<Block> PLAZA_NODE = cube("atlantis_plaza_node", lit(MapColor.EMERALD, 12));
    public static final DeferredBlock<Block> PLAZA_GLOW = cube("atlantis_plaza_glow", lit(MapColor.EMERALD, 12));

    public static final DeferredBlock<Block> ROCK = cube("atlantis_rock", stone(MapColor.TERRACOTTA_BROWN));
    public static final DeferredBlock<Block> ROCK_TOP = cube("atlantis_rock_top", stone(MapColor.TERRACOTTA_BROWN));

    public static final DeferredBlock<Block> BLACK_STONE = cube("atlantis_black_stone", stone(MapColor.COLOR_BLACK));
    public static final DeferredBlock<Block> HALL_FLOOR = cube("atlantis_hall_floor", stone(MapColor.COLOR_PURPLE));
    public static final DeferredBlock<Block> HALL_WALL = cube("atlantis_hall_wall", stone(MapColor.SAND));

    /**
     * The gold floor, inlay and inlay node glow at level 10. The gold column below uses unlit
     * stone properties.
     */
    public static final DeferredBlock<Block> GOLD_FLOOR = cube("atlantis_gold_floor", lit(MapColor.GOLD, 10));
    public static final DeferredBlock<RotatedPillarBlock> GOLD_INLAY =
        block("atlantis_gold_inlay", RotatedPillarBlock::new, lit(MapColor.GOLD, 10));
    public static final DeferredBlock<Block> GOLD_INLAY_NODE =
        cube("atlantis_gold_inlay_node", lit(MapColor.GOLD, 10));
    public static final DeferredBlock<RotatedPillarBlock> GOLD_COLUMN =
        block("atlantis_gold_column", RotatedPillarBlock::new, stone(MapColor.GOLD));

    public static final DeferredBlock<Block> DIAL_WALL = cube("atlantis_dial_wall", stone(MapColor.SAND));

    /**
     * The two murals share one block class and identical properties; only the name tells them
     * apart.
     */
    public static final DeferredBlock<MuralBlock> MURAL_KING = block("atlantis_mural_king",
        MuralBlock::new, stone(MapColor.COLOR_GRAY));
    public static final DeferredBlock<MuralBlock> MURAL_COUNCIL = block("atlantis_mural_council",
        MuralBlock::new, stone(MapColor.COLOR_GRAY));

    /**
     * The dial and pedestal use the sealed properties with a stone sound, so they cannot be
     * broken. DIAL_BE and PEDESTAL_BE bind their block entity types to exactly these two blocks.
     */
    public static final DeferredBlock<DialBlock> WALL_DIAL =
        block("atlantis_wall_dial", DialBlock::new, sealed(MapColor.SAND).sound(SoundType.STONE));
    /**
     * noOcclusion keeps the pedestal from hiding the faces of neighbouring blocks, for a shape
     * that does not fill its cube.
     */
    public static final DeferredBlock<PedestalBlock> PEDESTAL =
        block("atlantis_pedestal", PedestalBlock::new, sealed(MapColor.SNOW).sound(SoundType.STONE)
            .noOcclusion());

    /**
     * Unlike the dial and pedestal, the table and throne use the ordinary breakable stone
     * properties.
     */
    public static final DeferredBlock<StoneTableBlock> STONE_TABLE =
        block("atlantis_stone_table", StoneTableBlock::new, stone(MapColor.COLOR_BLACK).noOcclusion());
    public static final DeferredBlock<ThroneBlock> THRONE =
        block("atlantis_throne", ThroneBlock::new, stone(MapColor.TERRACOTTA_GREEN).noOcclusion());

    /**
     * The statues reuse a block class from the poseidon package. The trident statue adds a copper
     * sound after noOcclusion.
     */
    public static final DeferredBlock<PartFacingBlock> STATUE_ROBED =
        block("atlantis_statue_robed", PartFacingBlock::new, stone(MapColor.TERRACOTTA_WHITE).noOcclusion());
    public static final DeferredBlock<PartFacingBlock> STATUE_TRIDENT =
        block("atlantis_statue_trident", PartFacingBlock::new, stone(MapColor.TERRACOTTA_ORANGE)
            .noOcclusion()
            .sound(SoundType.COPPER));

    /**
     * Also a facing block from the poseidon package, on breakable stone properties.
     */
    public static final DeferredBlock<RuinFacingBlock> SUN_EMBLEM =
        block("atlantis_sun_emblem", RuinFacingBlock::new, stone(MapColor.TERRACOTTA_WHITE)
            .noOcclusion());

    // --- the Veil ----------------------------------------------------------

    public static final DeferredBlock<VeilBlock> DOME =
        block("atlantis_dome", VeilBlock::new, sealed(MapColor.COLOR_LIGHT_BLUE).noOcclusion()
            .forceSolidOn()
            .isViewBlocking((state, level, pos) -> false)
            .isSuffocating((state, level, pos) -> false)
            .isRedstoneConductor((state, level, pos) -> false)
            .isValidSpawn((state, level, pos, type) -> false));
    /**
     * The curtain, barrier and seal share the same property chain as each other and differ only in
     * block class. They emit light 12, do not block view, cause no suffocation, conduct no
     * redstone and allow no spawns. DOME uses the same chain without light and adds forceSolidOn.
     */
    public static final DeferredBlock<VeilBlock> LIGHT_CURTAIN =
        block("atlantis_light_curtain", VeilBlock::new, sealed(MapColor.EMERALD).noOcclusion()
            .lightLevel(state -> 12)
            .isViewBlocking((state, level, pos) -> false)
            .isSuffocating((state, level, pos) -> false)
            .isRedstoneConductor((state, level, pos) -> false)
            .isValidSpawn((state, level, pos, type) -> false));
    /**
     * A LightBarrierBlock with the same sealed, light-12 properties as the curtain.
     */
    public static final DeferredBlock<LightBarrierBlock> LIGHT_BARRIER =
        block("atlantis_light_barrier", LightBarrierBlock::new, sealed(MapColor.EMERALD).noOcclusion()
            .lightLevel(state -> 12)
            .isViewBlocking((state, level, pos) -> false)
            .isSuffocating((state, level, pos) -> false)
            .isRedstoneConductor((state, level, pos) -> false)
            .isValidSpawn((state, level, pos, type) -> false));
    /**
     * A SealBlock with the same sealed, light-12 properties as the curtain and barrier.
     */
    public static final DeferredBlock<SealBlock> SEAL =
        block("atlantis_seal", SealBlock::new, sealed(MapColor.EMERALD).noOcclusion()
            .lightLevel(state -> 12)
            .isViewBlocking((state, level, pos) -> false)
            .isSuffocating((state, level, pos) -> false)
            .isRedstoneConductor((state, level, pos) -> false)
            .isValidSpawn((state, level, pos, type) -> false));

    // ------------------------------------------------------------------- items

    public static final DeferredItem<AtlanteanCylinderItem> CYLINDER = ITEMS.registerItem(
        "atlantean_cylinder", AtlanteanCylinderItem::new,
        new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant()
    );

    // --------------------------------------------------------- block entities

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DialBlockEntity>> DIAL_BE =
        BLOCK_ENTITIES.register("atlantis_wall_dial", () ->
            BlockEntityType.Builder.of(DialBlockEntity::new, WALL_DIAL.get()).build(null));
    /**
     * These suppliers call get() on their blocks, which works because block entity types are
     * registered after blocks. build(null) supplies no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PedestalBlockEntity>> PEDESTAL_BE =
        BLOCK_ENTITIES.register("atlantis_pedestal", () ->
            BlockEntityType.Builder.of(PedestalBlockEntity::new, PEDESTAL.get()).build(null));

    // ----------------------------------------------------------------- entities

    public static final DeferredHolder<EntityType<?>, EntityType<AtlanteanSpiritEntity>> SPIRIT =
        ENTITIES.register("atlantean_spirit", () ->
            EntityType.Builder.of(AtlanteanSpiritEntity::new, MobCategory.MISC)
                .sized(0.9F, 2.6F)
                .clientTrackingRange(10)
                .updateInterval(3)
                .fireImmune()
                .build("atlantean_spirit"));

    /**
     * The guardian is a monster-category entity, 0.7 wide and 2.1 tall. Its attributes come from
     * the listener added in register().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AtlanteanGuardianEntity>> GUARDIAN =
        ENTITIES.register("atlantean_guardian", () ->
            EntityType.Builder.of(AtlanteanGuardianEntity::new, MobCategory.MONSTER)
                .sized(0.7F, 2.1F)
                .clientTrackingRange(10)
                .build("atlantean_guardian"));

    // ----------------------------------------------------------------- feature

    public static final DeferredHolder<Feature<?>, AtlantisCityFeature> CITY =
        FEATURES.register("atlantis_city", () -> new AtlantisCityFeature(NoneFeatureConfiguration.CODEC));

    // ------------------------------------------------------------ attachments

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<AtlantisProgress>> PROGRESS =
        ATTACHMENTS.register("atlantis_progress",
            () -> AttachmentType.serializable(AtlantisProgress::new).copyOnDeath().build());

    // ------------------------------------------------------------------- wiring

    private AtlantisRegistry() {
    }

    /**
     * getData attaches a default, empty AtlantisProgress the first time a player is read. The
     * attachment is marked copyOnDeath, so flags and the return place survive a respawn.
     */
    public static AtlantisProgress progress(Player player) {
        return player.getData(PROGRESS);
    }

    /**
     * Must be called with the mod event bus so each DeferredRegister can add its entries when the
     * registry events fire. The entries in any register left out would never exist.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        FEATURES.register(modBus);
        ATTACHMENTS.register(modBus);
        // Attribute creation is a separate mod-bus event, so adding this listener is what lets
        // guardians be given their attributes.
        modBus.addListener(AtlantisRegistry::attributes);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // Supplies the guardian's default attribute set. The builder's build() turns it into the
        // supplier the game reads when a guardian is created.
        event.put(GUARDIAN.get(), AtlanteanGuardianEntity.createAttributes().build());
    }
}
