/*
 * Declares the tomb's blocks, block items, block entity types, entity types, structure type and
 * structure piece type through NeoForge deferred registers under the "huntik" namespace. Each
 * static field's initializer queues one entry when the class is loaded, so field order is
 * registration order. Most blocks go through block(), which also adds a matching item and appends
 * the holder to ALL; the rest call BLOCKS.registerBlock directly and get neither. The stone() and
 * story() helpers supply two property presets, and register() attaches the six registers and the
 * attribute listener to the bus. Any get() on a holder, and so figures(), only works after the
 * registries have been filled.
 */
package com.jalmerel.lancelot;

import com.jalmerel.nefertiti.MechanismBlock;
import com.jalmerel.nefertiti.MechanismKind;
import com.jalmerel.nefertiti.TombFigureBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registrations for Sir Lancelot's tomb. */
public final class LancelotRegistry {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private LancelotRegistry() {}

    /**
     * Every id below gets the "huntik" namespace, so "lan_wall" becomes huntik:lan_wall; the same
     * string is repeated in all six registers.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("huntik");
    /**
     * Filled only by block(), which gives each such block an item with the same name; blocks
     * registered straight on BLOCKS have no item.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("huntik");
    /**
     * STRUCTURE_TYPE, STRUCTURE_PIECE, ENTITY_TYPE and BLOCK_ENTITY_TYPE have no typed helper like
     * Blocks or Items, so these registers are built from the vanilla registry keys.
     */
    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_TYPE, "huntik");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "huntik");
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "huntik");
    /**
     * The structure and its piece type are both registered as "sir_lancelot_tomb"; they live in
     * different registries, so the ids do not clash.
     */
    private static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_PIECE, "huntik");

    /** Every block registered together with a block item, in registration order. */
    public static final List<DeferredBlock<? extends Block>> ALL = new ArrayList<>();

    /**
     * Copies every property of vanilla stone bricks (hardness, blast resistance, sound, tool rule)
     * and then overrides only the map colour. Each call builds a fresh Properties, so a later
     * lightLevel or noOcclusion on one block does not reach the others.
     */
    private static BlockBehaviour.Properties stone(MapColor color) {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.STONE_BRICKS).mapColor(color);
    }

    /** Unbreakable, unmovable story blocks without drops. */
    private static BlockBehaviour.Properties story(MapColor color) {
        // Destroy time -1 makes the block impossible to mine in survival, and the 3,600,000
        // resistance means explosions cannot break it. noLootTable means it drops nothing, and
        // PushReaction.BLOCK stops pistons from moving it. Like stone(), each call returns a new
        // Properties.
        return BlockBehaviour.Properties.of().mapColor(color)
                .strength(-1.0F, 3_600_000.0F).sound(SoundType.STONE)
                .noLootTable().pushReaction(PushReaction.BLOCK);
    }

    /** Registers a block, its simple block item, and records it in {@link #ALL}. */
    private static <B extends Block> DeferredBlock<B> block(String name,
            Function<BlockBehaviour.Properties, B> factory,
            BlockBehaviour.Properties properties) {
        // The factory receives the Properties when the registry event fires, not now; the returned
        // holder stays unbound until then.
        DeferredBlock<B> block = BLOCKS.registerBlock(name, factory, properties);
        // The item reuses the block's name, so the block and its item share one id.
        ITEMS.registerSimpleBlockItem(name, block);
        // ALL is declared before the first block() call. Static fields are set in textual order,
        // so moving that declaration below any block field would leave ALL null here and throw
        // during class initialization.
        ALL.add(block);
        return block;
    }

    // ─── Ordinary building stone ───────────────────────────────────────────

    public static final DeferredBlock<Block> WALL =
            block("lan_wall", Block::new, stone(MapColor.WARPED_STEM));
    /**
     * The wall, floor and pillar variants differ only in id and map colour; they look different
     * only through their assets.
     */
    public static final DeferredBlock<Block> WALL_MOSSY =
            block("lan_wall_mossy", Block::new, stone(MapColor.WARPED_STEM));
    public static final DeferredBlock<Block> FLOOR =
            block("lan_floor", Block::new, stone(MapColor.WARPED_STEM));
    public static final DeferredBlock<Block> FLOOR_DARK =
            block("lan_floor_dark", Block::new, stone(MapColor.WARPED_STEM));
    public static final DeferredBlock<Block> RECESS =
            block("lan_recess", Block::new, stone(MapColor.COLOR_BLUE));
    public static final DeferredBlock<Block> SWORD_WHITE =
            block("lan_sword_white", Block::new, stone(MapColor.SNOW));
    public static final DeferredBlock<Block> SWORD_EDGE =
            block("lan_sword_edge", Block::new,
                    stone(MapColor.COLOR_LIGHT_BLUE).lightLevel(state -> 7));
    /**
     * The plinth is plain stone, unlike GALLERY_PLINTH, which also turns off occlusion.
     */
    public static final DeferredBlock<Block> PLINTH =
            block("lan_plinth", Block::new, stone(MapColor.STONE));
    public static final DeferredBlock<RotatedPillarBlock> PILLAR =
            block("lan_pillar", RotatedPillarBlock::new, stone(MapColor.WARPED_STEM));

    // ─── Story blocks ──────────────────────────────────────────────────────

    public static final DeferredBlock<LooseStoneBlock> LOOSE_STONE =
            block("lan_loose_stone", LooseStoneBlock::new,
                    story(MapColor.WARPED_STEM));

    /**
     * Block takes the kind as a second constructor argument, so the lambda fixes
     * MechanismKind.LANCELOT_DOOR to fit the one-argument factory block() expects. noOcclusion
     * keeps it from hiding the faces of neighbouring blocks.
     */
    public static final DeferredBlock<MechanismBlock> SECRET_DOOR =
            block("lan_secret_door", p -> new MechanismBlock(p, MechanismKind.LANCELOT_DOOR),
                    story(MapColor.WARPED_STEM).noOcclusion());

    /**
     * TombFigureBlock is shared by the knights, sarcophagus, paintings and several vault props;
     * only the id, colour, collision and light set them apart.
     */
    public static final DeferredBlock<TombFigureBlock> KNIGHTS =
            block("lan_knights", TombFigureBlock::new,
                    story(MapColor.STONE).noOcclusion());
    public static final DeferredBlock<TombFigureBlock> SARCOPHAGUS =
            block("lan_sarcophagus", TombFigureBlock::new,
                    story(MapColor.STONE).noOcclusion());

    // ─── Gallery ───────────────────────────────────────────────────────────

    public static final DeferredBlock<Block> GALLERY_WALL =
            block("lan_gallery_wall", Block::new, stone(MapColor.COLOR_GREEN));
    public static final DeferredBlock<Block> GALLERY_WALL_MOSSY =
            block("lan_gallery_wall_mossy", Block::new, stone(MapColor.COLOR_GREEN));
    public static final DeferredBlock<Block> GALLERY_VAULT =
            block("lan_gallery_vault", Block::new, stone(MapColor.COLOR_GREEN));
    public static final DeferredBlock<Block> GALLERY_FLOOR =
            block("lan_gallery_floor", Block::new, stone(MapColor.COLOR_GREEN));
    public static final DeferredBlock<Block> GALLERY_FLOOR_CRACKED =
            block("lan_gallery_floor_cracked", Block::new, stone(MapColor.COLOR_GREEN));
    public static final DeferredBlock<RotatedPillarBlock> GALLERY_COLUMN =
            block("lan_gallery_column", RotatedPillarBlock::new,
                    stone(MapColor.COLOR_GREEN));

    /**
     * noOcclusion stops neighbouring faces from being culled behind the capital, which is needed
     * when its model does not fill the whole cube.
     */
    public static final DeferredBlock<GalleryCapitalBlock> GALLERY_CAPITAL =
            block("lan_gallery_capital", GalleryCapitalBlock::new,
                    stone(MapColor.COLOR_GREEN).noOcclusion());

    public static final DeferredBlock<Block> GALLERY_PLINTH =
            block("lan_gallery_plinth", Block::new,
                    stone(MapColor.COLOR_GREEN).noOcclusion());

    /**
     * StairBlock needs a base block state as well as properties, so a lambda adapts it. The base
     * state is vanilla stone bricks, not one of the tomb's blocks; the same pattern recurs for the
     * corridor, hall and feast stairs.
     */
    public static final DeferredBlock<StairBlock> GALLERY_VAULT_STAIRS =
            block("lan_gallery_vault_stairs",
                    p -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), p),
                    stone(MapColor.COLOR_GREEN));
    /**
     * SlabBlock's constructor takes only Properties, so a method reference is enough here.
     */
    public static final DeferredBlock<SlabBlock> GALLERY_VAULT_SLAB =
            block("lan_gallery_vault_slab", SlabBlock::new, stone(MapColor.COLOR_GREEN));

    /** Registered without a block item. */
    public static final DeferredBlock<GhostWardBlock> GHOST_WARD = BLOCKS.registerBlock(
            "lan_ghost_ward", GhostWardBlock::new,
            BlockBehaviour.Properties.of().noCollission().noLootTable()
                    .strength(-1.0F, 3_600_000.0F).noOcclusion()
                    .replaceable().pushReaction(PushReaction.DESTROY));

    // ─── The paintings ─────────────────────────────────────────────────────

    public static final DeferredBlock<TombFigureBlock> PAINTING_HAUNTED =
            painting("haunted");

    /**
     * The two haunted paintings get their own fields and also head PAINTINGS. The other nine exist
     * only in that list.
     */
    public static final DeferredBlock<TombFigureBlock> PAINTING_HAUNTED_EMPTY =
            painting("haunted_empty");

    /**
     * Paintings use story properties plus noCollission, so players walk through them. The id
     * prefix gives names such as "lan_painting_dragon".
     */
    private static DeferredBlock<TombFigureBlock> painting(String name) {
        // painting() is declared after the fields that call it; that is legal because methods,
        // unlike static fields, do not depend on textual order.
        return block("lan_painting_" + name, TombFigureBlock::new,
                story(MapColor.COLOR_BROWN).noOcclusion().noCollission());
    }

    /**
     * The two existing holders are reused rather than calling painting("haunted") again, which
     * would register the same id twice. The other nine calls register their blocks while this list
     * is built, so they enter ALL after the two haunted ones. List.of gives an immutable list of
     * 11 holders.
     */
    public static final List<DeferredBlock<TombFigureBlock>> PAINTINGS = List.of(
            PAINTING_HAUNTED,
            PAINTING_HAUNTED_EMPTY,
            painting("spear"),
            painting("horned"),
            painting("lady"),
            painting("dragon"),
            painting("flail"),
            painting("shield"),
            painting("rider"),
            painting("king"),
            painting("castle"));

    // ─── Hall ──────────────────────────────────────────────────────────────

    public static final DeferredBlock<Block> CORRIDOR_STONE =
            block("lan_corridor_stone", Block::new, stone(MapColor.COLOR_BROWN));
    /**
     * The corridor stairs use the same stone-brick base state as the gallery stairs but the
     * corridor's brown map colour.
     */
    public static final DeferredBlock<StairBlock> CORRIDOR_STONE_STAIRS =
            block("lan_corridor_stone_stairs",
                    p -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), p),
                    stone(MapColor.COLOR_BROWN));
    public static final DeferredBlock<Block> HALL_WALL =
            block("lan_hall_wall", Block::new, stone(MapColor.COLOR_YELLOW));
    public static final DeferredBlock<Block> HALL_WALL_MOSSY =
            block("lan_hall_wall_mossy", Block::new, stone(MapColor.COLOR_YELLOW));
    public static final DeferredBlock<Block> HALL_VAULT =
            block("lan_hall_vault", Block::new, stone(MapColor.COLOR_YELLOW));
    public static final DeferredBlock<Block> HALL_FLOOR =
            block("lan_hall_floor", Block::new, stone(MapColor.COLOR_YELLOW));
    public static final DeferredBlock<Block> HALL_FLOOR_CRACKED =
            block("lan_hall_floor_cracked", Block::new, stone(MapColor.COLOR_YELLOW));
    public static final DeferredBlock<Block> HALL_ROCK =
            block("lan_hall_rock", Block::new, stone(MapColor.TERRACOTTA_BROWN));
    public static final DeferredBlock<Block> HALL_RUNE_A =
            block("lan_hall_rune_a", Block::new, stone(MapColor.COLOR_BROWN));
    public static final DeferredBlock<Block> HALL_RUNE_B =
            block("lan_hall_rune_b", Block::new, stone(MapColor.COLOR_BROWN));
    public static final DeferredBlock<Block> HALL_RUNE_C =
            block("lan_hall_rune_c", Block::new, stone(MapColor.COLOR_BROWN));
    public static final DeferredBlock<RotatedPillarBlock> HALL_COLUMN =
            block("lan_hall_column", RotatedPillarBlock::new, stone(MapColor.COLOR_YELLOW));

    public static final DeferredBlock<Block> HALL_CAPITAL =
            block("lan_hall_capital", Block::new,
                    stone(MapColor.COLOR_YELLOW).noOcclusion());

    public static final DeferredBlock<StairBlock> HALL_VAULT_STAIRS =
            block("lan_hall_vault_stairs",
                    p -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), p),
                    stone(MapColor.COLOR_YELLOW));

    /**
     * The three integers are passed to the door's constructor unchanged; FEAST_DOOR uses 0, 1, 4
     * instead. Both doors must be listed in CRYPT_DOOR_BE, or that block entity type will not
     * accept them.
     */
    public static final DeferredBlock<CryptDoorBlock> HALL_DOOR =
            block("lan_hall_door", p -> new CryptDoorBlock(p, 1, 1, 4),
                    story(MapColor.WOOD).noOcclusion());

    /** Registered without a block item; gives light until FADED. */
    public static final DeferredBlock<PitKnightBlock> PIT_KNIGHT =
            BLOCKS.registerBlock("lan_pit_knight", PitKnightBlock::new,
                    story(MapColor.COLOR_LIGHT_GREEN).noOcclusion().noCollission()
                            .lightLevel(state -> state.getValue(PitKnightBlock.FADED) ? 0 : 6));

    /**
     * Like PIT_KNIGHT just above, this has story properties but goes straight to BLOCKS, so it has
     * no item and is not in ALL. PIT_KNIGHT's light is evaluated per state, giving level 6 until
     * its FADED property is true and 0 after.
     */
    public static final DeferredBlock<GhostShieldBlock> GHOST_SHIELD =
            BLOCKS.registerBlock("lan_ghost_shield", GhostShieldBlock::new,
                    story(MapColor.COLOR_LIGHT_GREEN).noOcclusion());

    /**
     * ABYSS, FAR_WARD, ILLUSION_PART, LADY_MARKER and RASSIMOV_MARKER share one itemless preset:
     * no collision, no drops, unbreakable and immovable by pistons. GHOST_WARD instead is
     * replaceable and is destroyed when pushed.
     */
    public static final DeferredBlock<AbyssBlock> ABYSS =
            BLOCKS.registerBlock("lan_abyss", AbyssBlock::new,
                    BlockBehaviour.Properties.of().noCollission().noLootTable()
                            .strength(-1.0F, 3_600_000.0F).noOcclusion()
                            .pushReaction(PushReaction.BLOCK));

    public static final DeferredBlock<FarWardBlock> FAR_WARD =
            BLOCKS.registerBlock("lan_far_ward", FarWardBlock::new,
                    BlockBehaviour.Properties.of().noCollission().noLootTable()
                            .strength(-1.0F, 3_600_000.0F).noOcclusion()
                            .pushReaction(PushReaction.BLOCK));

    /**
     * The slit gets both an item and, below, its own block entity type.
     */
    public static final DeferredBlock<ArrowSlitBlock> ARROW_SLIT =
            block("lan_arrow_slit", ArrowSlitBlock::new, story(MapColor.SAND));
    /**
     * ARROW_SLIT.get() sits inside the supplier so it runs only when the block entity registry is
     * filled. Calling get() on an unbound DeferredBlock at field initialization would throw.
     * build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ArrowSlitBlock.Slit>> ARROW_SLIT_BE =
            BLOCK_ENTITIES.register(
                    "lan_arrow_slit",
                    () -> BlockEntityType.Builder.of(ArrowSlitBlock.Slit::new, ARROW_SLIT.get()).build(null));

    /**
     * The valid block list is only PIT_KNIGHT, which has no item, so this block entity exists only
     * where that block is placed.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PitKnightBlockEntity>> PIT_KNIGHT_BE =
            BLOCK_ENTITIES.register(
                    "lan_pit_knight",
                    () -> BlockEntityType.Builder.of(PitKnightBlockEntity::new, PIT_KNIGHT.get()).build(null));

    // ─── Feasting hall ─────────────────────────────────────────────────────

    public static final DeferredBlock<Block> FEAST_WALL =
            block("lan_feast_wall", Block::new, stone(MapColor.TERRACOTTA_PINK));
    public static final DeferredBlock<Block> FEAST_WALL_LIT =
            block("lan_feast_wall_lit", Block::new, stone(MapColor.TERRACOTTA_PINK));

    public static final DeferredBlock<Block> FEAST_FLOOR =
            block("lan_feast_floor", Block::new, stone(MapColor.TERRACOTTA_BROWN));
    public static final DeferredBlock<Block> FEAST_BENCH =
            block("lan_feast_bench", Block::new, stone(MapColor.SAND));

    public static final DeferredBlock<Block> FEAST_COLUMN =
            block("lan_feast_column", Block::new, stone(MapColor.SAND).noOcclusion());
    public static final DeferredBlock<Block> FEAST_CAPITAL =
            block("lan_feast_capital", Block::new, stone(MapColor.SAND).noOcclusion());

    public static final DeferredBlock<StairBlock> FEAST_WALL_STAIRS =
            block("lan_feast_wall_stairs",
                    p -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), p),
                    stone(MapColor.TERRACOTTA_PINK));

    /** The illusion's furniture. */
    public static final DeferredBlock<IllusionBlock> TREASURE_TABLE =
            block("lan_treasure_table", IllusionBlock::new, illusion());
    public static final DeferredBlock<IllusionBlock> FEAST_TABLE =
            block("lan_feast_table", IllusionBlock::new, illusion());
    public static final DeferredBlock<IllusionBlock> JEWEL_TABLE =
            block("lan_jewel_table", IllusionBlock::new,
                    illusion().lightLevel(state -> 9));
    public static final DeferredBlock<IllusionBlock> CROSSED_SWORDS =
            block("lan_crossed_swords", IllusionBlock::new,
                    illusion().lightLevel(state -> 4));

    public static final DeferredBlock<IllusionPartBlock> ILLUSION_PART =
            BLOCKS.registerBlock("lan_illusion_part", IllusionPartBlock::new,
                    BlockBehaviour.Properties.of().noCollission().noLootTable()
                            .strength(-1.0F, 3_600_000.0F).noOcclusion()
                            .pushReaction(PushReaction.BLOCK));

    /**
     * Its arguments differ from HALL_DOOR's only in the first value, 0 instead of 1.
     */
    public static final DeferredBlock<CryptDoorBlock> FEAST_DOOR =
            block("lan_feast_door", p -> new CryptDoorBlock(p, 0, 1, 4),
                    story(MapColor.WOOD).noOcclusion());

    /**
     * Both marker blocks below pair with their own nested block entity class, registered just
     * after under the same name.
     */
    public static final DeferredBlock<LadyMarkerBlock> LADY_MARKER =
            BLOCKS.registerBlock("lan_lady_marker", LadyMarkerBlock::new,
                    BlockBehaviour.Properties.of().noCollission().noLootTable()
                            .strength(-1.0F, 3_600_000.0F).noOcclusion()
                            .pushReaction(PushReaction.BLOCK));

    /**
     * One block entity type serves both crypt doors, because Builder.of takes a list of valid
     * blocks. A new CryptDoorBlock must be added to this list too.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CryptDoorBlockEntity>> CRYPT_DOOR_BE =
            BLOCK_ENTITIES.register("lan_crypt_door",
                    () -> BlockEntityType.Builder.of(CryptDoorBlockEntity::new,
                            HALL_DOOR.get(), FEAST_DOOR.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LadyMarkerBlock.Marker>> LADY_MARKER_BE =
            BLOCK_ENTITIES.register("lan_lady_marker",
                    () -> BlockEntityType.Builder.of(LadyMarkerBlock.Marker::new,
                            LADY_MARKER.get()).build(null));

    /** Story wood without collision, used by the illusion furniture. */
    private static BlockBehaviour.Properties illusion() {
        // Each call builds a fresh story() preset, so adding a light level for JEWEL_TABLE (9) or
        // CROSSED_SWORDS (4) does not light the other tables. The field initializers call it
        // before its declaration, which is fine for a method.
        return story(MapColor.WOOD).noOcclusion().noCollission();
    }

    // ─── Vault ─────────────────────────────────────────────────────────────

    public static final DeferredBlock<Block> VAULT_BRICK =
            block("lan_vault_brick", Block::new, stone(MapColor.TERRACOTTA_RED));
    public static final DeferredBlock<Block> VAULT_STONE =
            block("lan_vault_stone", Block::new, stone(MapColor.STONE));
    public static final DeferredBlock<Block> VAULT_FLOOR =
            block("lan_vault_floor", Block::new, stone(MapColor.STONE));
    public static final DeferredBlock<Block> VAULT_CEILING =
            block("lan_vault_ceiling", Block::new, stone(MapColor.COLOR_BLACK));
    public static final DeferredBlock<Block> VAULT_PILLAR =
            block("lan_vault_pillar", Block::new, stone(MapColor.QUARTZ));

    /**
     * VAULT_WINDOW and VAULT_WINDOW_TOP both give light level 12 in every state, since the lambda
     * ignores the state.
     */
    public static final DeferredBlock<Block> VAULT_WINDOW =
            block("lan_vault_window", Block::new,
                    stone(MapColor.SNOW).lightLevel(state -> 12));
    public static final DeferredBlock<Block> VAULT_WINDOW_TOP =
            block("lan_vault_window_top", Block::new,
                    stone(MapColor.SNOW).lightLevel(state -> 12));

    /**
     * At light 14, the candelabra is the brightest block in this file.
     */
    public static final DeferredBlock<TombFigureBlock> CANDELABRA =
            block("lan_candelabra", TombFigureBlock::new,
                    story(MapColor.GOLD).noOcclusion().lightLevel(state -> 14));
    public static final DeferredBlock<TombFigureBlock> HALBERDS =
            block("lan_halberds", TombFigureBlock::new, story(MapColor.GOLD).noOcclusion());
    public static final DeferredBlock<TombFigureBlock> STUDY_TABLE =
            block("lan_study_table", TombFigureBlock::new, story(MapColor.WOOD).noOcclusion());
    public static final DeferredBlock<TombFigureBlock> TREASURE_PILE =
            block("lan_treasure_pile", TombFigureBlock::new, story(MapColor.GOLD).noOcclusion());
    public static final DeferredBlock<TombFigureBlock> RUBBLE =
            block("lan_rubble", TombFigureBlock::new,
                    story(MapColor.TERRACOTTA_RED).noOcclusion());

    /** One class, two looks: lit with the amulet, dark without. */
    public static final DeferredBlock<AmuletConsoleBlock> AMULET_CONSOLE =
            block("lan_amulet_console", p -> new AmuletConsoleBlock(p, true),
                    story(MapColor.WOOD).noOcclusion().lightLevel(state -> 8));
    /**
     * Only the first constructor flag differs from AMULET_CONSOLE, and this variant has no light,
     * so swapping one block for the other switches the glow from 8 to 0.
     */
    public static final DeferredBlock<AmuletConsoleBlock> AMULET_CONSOLE_EMPTY =
            block("lan_amulet_console_empty", p -> new AmuletConsoleBlock(p, false),
                    story(MapColor.WOOD).noOcclusion());

    public static final DeferredBlock<RassimovMarkerBlock> RASSIMOV_MARKER =
            BLOCKS.registerBlock("lan_rassimov_marker", RassimovMarkerBlock::new,
                    BlockBehaviour.Properties.of().noCollission().noLootTable()
                            .strength(-1.0F, 3_600_000.0F).noOcclusion()
                            .pushReaction(PushReaction.BLOCK));

    /**
     * As with the other block entity types, RASSIMOV_MARKER.get() is deferred into the supplier
     * until blocks are bound.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RassimovMarkerBlock.Marker>> RASSIMOV_MARKER_BE =
            BLOCK_ENTITIES.register("lan_rassimov_marker",
                    () -> BlockEntityType.Builder.of(RassimovMarkerBlock.Marker::new,
                            RASSIMOV_MARKER.get()).build(null));

    /** The figural and decorative story blocks, paintings included. */
    public static Block[] figures() {
        // Calls get() on every holder, so it throws if called before block registration. The
        // List.of result is copied into an ArrayList because the immutable list would reject the
        // paintings added next. The result holds 13 fixed blocks.
        List<Block> out = new ArrayList<>(List.of(
                KNIGHTS.get(), SARCOPHAGUS.get(),
                TREASURE_TABLE.get(), FEAST_TABLE.get(), JEWEL_TABLE.get(), CROSSED_SWORDS.get(),
                CANDELABRA.get(), HALBERDS.get(), STUDY_TABLE.get(), TREASURE_PILE.get(),
                RUBBLE.get(), AMULET_CONSOLE.get(), AMULET_CONSOLE_EMPTY.get()));
        // Adds the 11 paintings in list order, making 24 entries in all.
        for (DeferredBlock<TombFigureBlock> p : PAINTINGS) out.add(p.get());
        // A zero-length array lets toArray allocate one of the right size; each call returns a new
        // array.
        return out.toArray(new Block[0]);
    }

    // ─── Entities and structure ────────────────────────────────────────────

    public static final DeferredHolder<EntityType<?>, EntityType<GhostKnightEntity>> GHOST_KNIGHT =
            ENTITIES.register("lan_ghost_knight",
                    () -> EntityType.Builder.of(GhostKnightEntity::new, MobCategory.MONSTER)
                            .sized(0.8F, 2.3F).fireImmune().clientTrackingRange(10)
                            .build("lan_ghost_knight"));

    /**
     * sized takes width and height in blocks, so the lady's box is 0.7 wide and 2.2 tall.
     * fireImmune stops fire damage, and clientTrackingRange is counted in chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GhostLadyEntity>> GHOST_LADY =
            ENTITIES.register("lan_ghost_lady",
                    () -> EntityType.Builder.of(GhostLadyEntity::new, MobCategory.MONSTER)
                            .sized(0.7F, 2.2F).fireImmune().clientTrackingRange(10)
                            .build("lan_ghost_lady"));

    /**
     * The explicit type argument pins the builder to GhostArrow for the constructor reference.
     * eyeHeight 0.13 sits inside the 0.5 box. updateInterval 20 sends position updates to clients
     * once a second, against every tick for GHOST_SWORD.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GhostArrow>> GHOST_ARROW =
            ENTITIES.register("lan_ghost_arrow",
                    () -> EntityType.Builder.<GhostArrow>of(GhostArrow::new, MobCategory.MISC)
                            .sized(0.5F, 0.5F).eyeHeight(0.13F).clientTrackingRange(4)
                            .updateInterval(20).build("lan_ghost_arrow"));

    /**
     * At 1.4 by 4.0 blocks, the cavalier's box is by far the largest of the entities registered
     * here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GhostCavalierEntity>> GHOST_CAVALIER =
            ENTITIES.register("lan_ghost_cavalier",
                    () -> EntityType.Builder.of(GhostCavalierEntity::new, MobCategory.MONSTER)
                            .sized(1.4F, 4.0F)
                            .fireImmune().clientTrackingRange(10)
                            .build("lan_ghost_cavalier"));

    /**
     * The guide uses MobCategory.MISC like the arrow and sword, but unlike them it gets attributes
     * in attributes().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuideLadyEntity>> GUIDE_LADY =
            ENTITIES.register("lan_guide_lady",
                    () -> EntityType.Builder.of(GuideLadyEntity::new, MobCategory.MISC)
                            .sized(0.7F, 2.2F).fireImmune().clientTrackingRange(10)
                            .build("lan_guide_lady"));

    /**
     * updateInterval(1) syncs the sword's position to clients every tick, and its tracking range
     * is 8 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GhostSwordEntity>> GHOST_SWORD =
            ENTITIES.register("lan_ghost_sword",
                    () -> EntityType.Builder.<GhostSwordEntity>of(GhostSwordEntity::new,
                                    MobCategory.MISC)
                            .sized(0.4F, 0.4F).fireImmune().clientTrackingRange(8)
                            .updateInterval(1).build("lan_ghost_sword"));

    /**
     * The outer lambda is the deferred supplier. The inner lambda implements StructureType, whose
     * single method returns the codec used to read and write the structure's configuration.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<SirLancelotTombStructure>> STRUCTURE =
            STRUCTURE_TYPES.register("sir_lancelot_tomb",
                    () -> () -> SirLancelotTombStructure.CODEC);

    /**
     * The lambda implements StructurePieceType's load method. When saved structure data is read
     * back, it rebuilds a SirLancelotTombPiece from the stored tag, using the context's template
     * manager.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PIECE =
            PIECE_TYPES.register("sir_lancelot_tomb",
                    () -> (context, tag) -> new SirLancelotTombPiece(
                            context.structureTemplateManager(), tag));

    /** Attaches every register and the attribute listener to the given bus. */
    public static void register(IEventBus bus) {
        // Calling any static method first runs all the field initializers above, so every entry is
        // already queued when each register is attached here.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        STRUCTURE_TYPES.register(bus);
        PIECE_TYPES.register(bus);
        ENTITIES.register(bus);
        BLOCK_ENTITIES.register(bus);
        // Block entities, entities and the structure types also go through the same bus. The
        // attribute listener is added last but runs only when EntityAttributeCreationEvent fires.
        bus.addListener(LancelotRegistry::attributes);
    }

    /**
     * Supplies attribute sets for the four mob types; GHOST_ARROW and GHOST_SWORD get none. Each
     * put links an entity type to the builder that its class's createAttributes returns.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        // GHOST_KNIGHT.get() is safe here because the event fires after the entity types have been
        // registered.
        event.put(GHOST_KNIGHT.get(), GhostKnightEntity.createAttributes().build());
        event.put(GHOST_LADY.get(), GhostLadyEntity.createAttributes().build());
        event.put(GUIDE_LADY.get(), GuideLadyEntity.createAttributes().build());
        event.put(GHOST_CAVALIER.get(), GhostCavalierEntity.createAttributes().build());
    }
}
