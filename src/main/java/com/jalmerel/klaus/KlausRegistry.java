/*
 * Declares and registers under the "huntik" namespace the Klaus blocks, a block item for each of
 * them, two file-style items, one block entity type and one structure piece type. Most block
 * fields pick a small properties preset (wood, stone, prop or story), adjust it, and pass it to
 * the block helper, which also registers the matching item and appends the holder to ALL. All
 * fields initialise in source order when the class loads, but that only creates holders. The game
 * objects are built later, after register has attached the four deferred registers to the mod
 * event bus and the bus fires their registry events.
 */
package com.jalmerel.klaus;

import com.jalmerel.amazon.FacingShapeBlock;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry for The Klaus Files content: the Klaus blocks with their block items, the file and
 * flask items, the lab tank block entity and the bookshop structure piece type.
 */
public final class KlausRegistry {
    /**
     * Block register; registerBlock hands back a DeferredBlock holder at once, and that holder
     * only resolves after the block registry event has run.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("huntik");
    /**
     * Item register, fed by block() with one block item per block and directly by the KLAUS_FILE
     * and KLAUS_GREEN_FLASK fields.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("huntik");
    /**
     * Holds only the tank block entity type. Its id "kb_lab_tank" repeats a block id, which is
     * allowed because ids only need to be unique within one registry.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "huntik");
    /**
     * Holds the bookshop piece type, which the game uses to rebuild saved pieces of that structure
     * from NBT.
     */
    private static final DeferredRegister<StructurePieceType> PIECE_TYPES = DeferredRegister.create(BuiltInRegistries.STRUCTURE_PIECE, "huntik");

    /**
     * Only static members are used, so instances are never made.
     */
    private KlausRegistry() {}

    /** Wood-family palette: copies the dark oak plank properties with the given map colour. */
    private static BlockBehaviour.Properties wood(MapColor color) {
        // ofFullCopy carries over the dark oak plank settings, including strength and sound. Only
        // the map colour is replaced, and callers may chain further overrides onto the result.
        return BlockBehaviour.Properties.ofFullCopy(Blocks.DARK_OAK_PLANKS).mapColor(color);
    }

    /**
     * Stone-family palette, built the same way as wood but copying stone bricks. PLASTER, for
     * example, still chains sound(SoundType.STONE) onto the returned properties.
     */
    private static BlockBehaviour.Properties stone(MapColor color) {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.STONE_BRICKS).mapColor(color);
    }

    /**
     * Palette for the small shaped props, built from scratch rather than copied.
     * strength(hardness) uses the one value for both hardness and blast resistance, so 2.0F gives
     * 2.0 for each. noOcclusion keeps neighbouring faces drawn around the partial models.
     */
    private static BlockBehaviour.Properties prop(MapColor color, net.minecraft.world.level.block.SoundType sound, float hardness) {
        return BlockBehaviour.Properties.of().mapColor(color).sound(sound).strength(hardness).noOcclusion();
    }

    /** Unbreakable story blocks: no loot and not pushable by pistons. */
    private static BlockBehaviour.Properties story(MapColor color, net.minecraft.world.level.block.SoundType sound) {
        // Hardness -1.0 makes the block impossible to mine, and resistance 3,600,000 keeps
        // explosions from removing it. Unlike prop, this preset leaves occlusion on, so callers
        // with non-cube models add noOcclusion themselves.
        return BlockBehaviour.Properties.of()
                .mapColor(color)
                .sound(sound)
                .strength(-1.0f, 3_600_000.0f)
                .noLootTable()
                .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK);
    }

    /**
     * Every block field goes through this helper, either directly or via full and shaped. That is
     * why each block gets an item and appears in ALL. The factory receives the properties when the
     * block is built, not when this method runs.
     */
    private static <B extends Block> DeferredBlock<B> block(String name,
            java.util.function.Function<BlockBehaviour.Properties, B> factory, BlockBehaviour.Properties props) {
        // Returns the holder immediately; the factory is applied to props only when the block
        // registry event fires.
        DeferredBlock<B> holder = BLOCKS.registerBlock(name, factory, props);
        // Uses the block's own id for the item and builds it from the holder, so the item resolves
        // the block lazily during item registration.
        ITEMS.registerSimpleBlockItem(name, holder);
        // Needs ALL to be initialised already. Static fields initialise top to bottom and ALL sits
        // above PLASTER, the first field that reaches this method. Declaring ALL below the block
        // fields would make this line throw a NullPointerException while the class loads.
        ALL.add(holder);
        // The caller keeps the same holder that was added to ALL, so both refer to one registered
        // block.
        return holder;
    }

    /**
     * Plain full-cube Block with whatever properties the caller passes, including the story preset
     * for DART_HOLE and the tower blocks.
     */
    private static DeferredBlock<Block> full(String name, BlockBehaviour.Properties props) {
        // Block::new matches the Function<Properties, B> factory expected by block, with B
        // inferred as Block.
        return block(name, Block::new, props);
    }

    /**
     * The lambda captures the boxes array and passes it to every FacingShapeBlock it builds.
     * Several fields share arrays, for example VAULT_BASE_ROUND reuses the VAULT_DRAWERS_ROUND
     * boxes.
     */
    private static DeferredBlock<FacingShapeBlock> shaped(String name, double[][] boxes,
            BlockBehaviour.Properties props) {
        // Limited to FacingShapeBlock. Fields needing another shaped class, such as
        // KlausLiftBlocks.Shaped, call block with their own lambda instead.
        return block(name, p -> new FacingShapeBlock(p, boxes), props);
    }

    /** Every Klaus block, in registration order. */
    public static final java.util.List<DeferredBlock<? extends Block>> ALL = new java.util.ArrayList<>();

    /** -- purposed room shells --------------------------------------- */
    public static final DeferredBlock<Block> PLASTER = full("kb_plaster",
            stone(MapColor.COLOR_BLUE).sound(SoundType.STONE));
    /**
     * WAINSCOT and FLOOR end up with identical properties, dark oak planks with a brown map
     * colour, and differ only in id.
     */
    public static final DeferredBlock<Block> WAINSCOT = full("kb_wainscot", wood(MapColor.COLOR_BROWN));
    public static final DeferredBlock<Block> CEILING = full("kb_ceiling", wood(MapColor.COLOR_BLUE));
    public static final DeferredBlock<Block> FLOOR = full("kb_floor", wood(MapColor.COLOR_BROWN));
    public static final DeferredBlock<Block> STUCCO = full("kb_stucco", stone(MapColor.SAND));
    public static final DeferredBlock<Block> MASONRY = full("kb_masonry", stone(MapColor.STONE));
    public static final DeferredBlock<Block> MASONRY_DARK = full("kb_masonry_dark", stone(MapColor.COLOR_GRAY));

    /** -- bookshop shapes ------------------------------------------- */
    public static final DeferredBlock<FacingShapeBlock> DESK_LEFT = shaped("kb_desk_left",
            KlausShapes.DESK_LEFT, prop(MapColor.GOLD, SoundType.WOOD, 2.0F));
    /**
     * The three desk pieces share the same prop settings, gold colour, wood sound and strength
     * 2.0, and differ only in the box arrays taken from KlausShapes.
     */
    public static final DeferredBlock<FacingShapeBlock> DESK_MID = shaped("kb_desk_mid",
            KlausShapes.DESK_MID, prop(MapColor.GOLD, SoundType.WOOD, 2.0F));
    public static final DeferredBlock<FacingShapeBlock> DESK_RIGHT = shaped("kb_desk_right",
            KlausShapes.DESK_RIGHT, prop(MapColor.GOLD, SoundType.WOOD, 2.0F));
    /**
     * The light lambda ignores its state argument, so the lamp gives level 12 in every state. The
     * other constant lightLevel lambdas in this class behave the same way.
     */
    public static final DeferredBlock<FacingShapeBlock> LAMP = shaped("kb_lamp",
            KlausShapes.LAMP, prop(MapColor.COLOR_GREEN, SoundType.LANTERN, 0.5F).lightLevel(s -> 12));
    public static final DeferredBlock<FacingShapeBlock> ARMCHAIR = shaped("kb_armchair",
            KlausShapes.ARMCHAIR, prop(MapColor.COLOR_ORANGE, SoundType.WOOL, 1.0F));
    public static final DeferredBlock<FacingShapeBlock> STOVE = shaped("kb_stove",
            KlausShapes.STOVE, prop(MapColor.COLOR_BLACK, SoundType.METAL, 3.0F).lightLevel(s -> 13));
    /**
     * Built through block rather than shaped because it is a KlausLiftBlocks.Shaped. RT_PIPE later
     * reuses the same STOVE_PIPE boxes with different colour and map settings.
     */
    public static final DeferredBlock<KlausLiftBlocks.Shaped> STOVE_PIPE = block("kb_stove_pipe",
            p -> new KlausLiftBlocks.Shaped(p, KlausShapes.STOVE_PIPE),
            prop(MapColor.COLOR_BLACK, SoundType.METAL, 2.0F));
    public static final DeferredBlock<FacingShapeBlock> GLOBE = shaped("kb_globe",
            KlausShapes.GLOBE, prop(MapColor.COLOR_CYAN, SoundType.WOOD, 1.0F));
    public static final DeferredBlock<FacingShapeBlock> GARGOYLE = shaped("kb_gargoyle",
            KlausShapes.GARGOYLE, prop(MapColor.STONE, SoundType.STONE, 2.0F));
    public static final DeferredBlock<FacingShapeBlock> BOOK_PILE = shaped("kb_book_pile",
            KlausShapes.BOOK_PILE, prop(MapColor.COLOR_RED, SoundType.CHISELED_BOOKSHELF, 0.6F));
    public static final DeferredBlock<FacingShapeBlock> CURIO = shaped("kb_curio",
            KlausShapes.CURIO, prop(MapColor.COLOR_BROWN, SoundType.WOOD, 1.5F));
    /**
     * noCollission drops the collision box so entities pass through the lantern. It still emits
     * light level 14.
     */
    public static final DeferredBlock<FacingShapeBlock> WALL_LANTERN = shaped("kb_wall_lantern",
            KlausShapes.WALL_LANTERN, prop(MapColor.METAL, SoundType.LANTERN, 1.0F).noCollission().lightLevel(s -> 14));

    /** -- bookshop functional -------------------------------------- */
    public static final DeferredBlock<KlausDoorBlock> FRONT_DOOR = block("kb_front_door",
            KlausDoorBlock::new, story(MapColor.COLOR_BROWN, SoundType.WOOD)
                    .noOcclusion());
    /**
     * TRAP_FLOOR and DART_HOLE use the story preset without noOcclusion, so they keep the
     * occluding behaviour of a full cube.
     */
    public static final DeferredBlock<KlausTrapBoardBlock> TRAP_FLOOR = block("kb_trap_floor",
            KlausTrapBoardBlock::new, story(MapColor.COLOR_BROWN, SoundType.WOOD));
    public static final DeferredBlock<Block> DART_HOLE = full("kb_dart_hole",
            story(MapColor.COLOR_BLUE, SoundType.WOOD));
    public static final DeferredBlock<KlausShelfBlocks.Hansel> HANSEL_SHELF = block("kb_hansel_shelf",
            KlausShelfBlocks.Hansel::new, story(MapColor.COLOR_BROWN, SoundType.CHISELED_BOOKSHELF));
    public static final DeferredBlock<KlausShelfBlocks.Secret> SECRET_SHELF = block("kb_secret_shelf",
            KlausShelfBlocks.Secret::new, story(MapColor.COLOR_BROWN, SoundType.CHISELED_BOOKSHELF));
    /**
     * The lift gate and lever add noOcclusion on top of story, since their models are not full
     * cubes.
     */
    public static final DeferredBlock<KlausLiftBlocks.Gate> LIFT_GATE = block("kb_lift_gate",
            KlausLiftBlocks.Gate::new, story(MapColor.GOLD, SoundType.METAL).noOcclusion());
    public static final DeferredBlock<KlausLiftBlocks.Lever> LIFT_LEVER = block("kb_lift_lever",
            KlausLiftBlocks.Lever::new, story(MapColor.COLOR_GREEN, SoundType.METAL).noOcclusion());

    /** -- railtrack -------------------------------------------------- */
    public static final DeferredBlock<Block> RT_TILE = full("kb_rt_tile", stone(MapColor.COLOR_YELLOW));
    public static final DeferredBlock<Block> RT_FLOOR = full("kb_rt_floor", stone(MapColor.TERRACOTTA_YELLOW));
    public static final DeferredBlock<Block> RT_WOOD = full("kb_rt_wood", wood(MapColor.COLOR_YELLOW));
    public static final DeferredBlock<Block> RT_CEILING = full("kb_rt_ceiling", stone(MapColor.COLOR_BROWN));
    /**
     * Both railtrack shelves copy every bookshelf property, and each changes only the map colour,
     * yellow here and brown for the dark variant.
     */
    public static final DeferredBlock<Block> RT_SHELF = full("kb_rt_shelf",
            BlockBehaviour.Properties.ofFullCopy(Blocks.BOOKSHELF).mapColor(MapColor.COLOR_YELLOW));
    public static final DeferredBlock<Block> RT_SHELF_DARK = full("kb_rt_shelf_dark",
            BlockBehaviour.Properties.ofFullCopy(Blocks.BOOKSHELF).mapColor(MapColor.COLOR_BROWN));
    /**
     * RotatedPillarBlock adds an axis state, so the beam can lie along any of the three axes.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.RotatedPillarBlock> RT_BEAM = block("kb_rt_beam",
            net.minecraft.world.level.block.RotatedPillarBlock::new, wood(MapColor.COLOR_YELLOW));
    /**
     * StairBlock takes a base block state as well as properties. Here the base is oak planks while
     * the properties come from the dark-oak-based wood palette.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.StairBlock> RT_WOOD_STAIRS = block("kb_rt_wood_stairs",
            p -> new net.minecraft.world.level.block.StairBlock(Blocks.OAK_PLANKS.defaultBlockState(), p),
            wood(MapColor.COLOR_YELLOW));
    public static final DeferredBlock<net.minecraft.world.level.block.SlabBlock> RT_WOOD_SLAB = block("kb_rt_wood_slab",
            net.minecraft.world.level.block.SlabBlock::new, wood(MapColor.COLOR_YELLOW));
    public static final DeferredBlock<net.minecraft.world.level.block.FenceBlock> RT_FENCE = block("kb_rt_fence",
            net.minecraft.world.level.block.FenceBlock::new, wood(MapColor.COLOR_YELLOW));
    public static final DeferredBlock<FacingShapeBlock> RT_RAIL = shaped("kb_rt_rail",
            KlausShapes.RT_RAIL, prop(MapColor.COLOR_GREEN, SoundType.METAL, 2.0F));
    public static final DeferredBlock<KlausLiftBlocks.Shaped> RT_PIPE = block("kb_rt_pipe",
            p -> new KlausLiftBlocks.Shaped(p, KlausShapes.STOVE_PIPE),
            prop(MapColor.METAL, SoundType.METAL, 2.0F));
    public static final DeferredBlock<KlausFacingBlock> CATALOG_FOOT = block("kb_catalog_foot",
            KlausFacingBlock::new, wood(MapColor.SAND));
    public static final DeferredBlock<KlausFacingBlock> CATALOG_PANEL = block("kb_catalog_panel",
            KlausFacingBlock::new, wood(MapColor.SAND));
    /**
     * Both predicates return false for every state and position. The lattice is therefore never
     * treated as view-blocking or suffocating, even though story leaves it a solid, unbreakable
     * block.
     */
    public static final DeferredBlock<Block> TOWER_LATTICE = block("kb_tower_lattice", Block::new,
            story(MapColor.COLOR_YELLOW, SoundType.WOOD)
                    .noOcclusion()
                    .isViewBlocking((s, g, p) -> false)
                    .isSuffocating((s, g, p) -> false));
    public static final DeferredBlock<Block> TOWER_BAND = full("kb_tower_band", story(MapColor.COLOR_BROWN, SoundType.WOOD));
    public static final DeferredBlock<Block> TOWER_BASE = full("kb_tower_base", story(MapColor.COLOR_LIGHT_GREEN, SoundType.METAL));
    public static final DeferredBlock<KlausFacingBlock> LIFT_WALL = block("kb_lift_wall",
            KlausFacingBlock::new, story(MapColor.COLOR_LIGHT_GREEN, SoundType.METAL));
    public static final DeferredBlock<Block> LIFT_FLOOR = full("kb_lift_floor", story(MapColor.TERRACOTTA_BROWN, SoundType.METAL));
    /**
     * The grille, catalog and acid hole are story blocks with their own classes. Only the grille
     * and acid hole turn off occlusion.
     */
    public static final DeferredBlock<KlausGrilleBlock> RT_GRILLE = block("kb_rt_grille", KlausGrilleBlock::new,
            story(MapColor.COLOR_GREEN, SoundType.METAL).noOcclusion());
    public static final DeferredBlock<KlausCatalogBlock> CATALOG = block("kb_catalog", KlausCatalogBlock::new,
            story(MapColor.SAND, SoundType.WOOD));
    public static final DeferredBlock<KlausAcidHoleBlock> ACID_HOLE = block("kb_acid_hole", KlausAcidHoleBlock::new,
            story(MapColor.COLOR_YELLOW, SoundType.STONE).noOcclusion());

    /**
     * Registered straight on ITEMS rather than through block, so this item is not in ALL.
     * stacksTo(1) keeps each file in its own slot.
     */
    public static final DeferredItem<KlausFileItem> KLAUS_FILE = ITEMS.registerItem("klaus_file",
            KlausFileItem::new, new net.minecraft.world.item.Item.Properties().stacksTo(1).rarity(net.minecraft.world.item.Rarity.UNCOMMON));

    /** -- labcellar -------------------------------------------------- */
    public static final DeferredBlock<Block> LAB_TILE = full("kb_lab_tile", stone(MapColor.COLOR_LIGHT_BLUE));
    public static final DeferredBlock<Block> LAB_STONE = full("kb_lab_stone", stone(MapColor.COLOR_BLUE));
    public static final DeferredBlock<Block> LAB_PANEL = full("kb_lab_panel",
            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_BLUE));
    public static final DeferredBlock<Block> LAB_FRAME = full("kb_lab_frame",
            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_BLUE));
    public static final DeferredBlock<Block> LAB_CORRUGATED = full("kb_lab_corrugated",
            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_LIGHT_BLUE));
    public static final DeferredBlock<Block> LAB_CEILING = full("kb_lab_ceiling",
            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_BLUE));
    public static final DeferredBlock<Block> LAB_SANDSTONE = full("kb_lab_sandstone", stone(MapColor.SAND));
    public static final DeferredBlock<Block> LAB_ROCK = full("kb_lab_rock",
            BlockBehaviour.Properties.ofFullCopy(Blocks.STONE).mapColor(MapColor.COLOR_PURPLE));
    public static final DeferredBlock<Block> LAB_PILLAR = full("kb_lab_pillar",
            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_PURPLE));
    /**
     * The dais copies stone bricks and adds a constant light level of 9.
     */
    public static final DeferredBlock<Block> LAB_DAIS = full("kb_lab_dais",
            stone(MapColor.COLOR_CYAN).lightLevel(s -> 9));
    public static final DeferredBlock<KlausFacingBlock> LAB_COUNTER = block("kb_lab_counter",
            KlausFacingBlock::new, stone(MapColor.COLOR_CYAN));
    public static final DeferredBlock<KlausFacingBlock> LAB_COUNTER_VENT = block("kb_lab_counter_vent",
            KlausFacingBlock::new, stone(MapColor.COLOR_CYAN));
    public static final DeferredBlock<FacingShapeBlock> LAB_JARS = shaped("kb_lab_jars",
            KlausShapes.LAB_JARS, prop(MapColor.COLOR_YELLOW, SoundType.GLASS, 0.5F).lightLevel(s -> 4));
    public static final DeferredBlock<FacingShapeBlock> LAB_FLASKS = shaped("kb_lab_flasks",
            KlausShapes.LAB_FLASKS, prop(MapColor.COLOR_PINK, SoundType.GLASS, 0.5F));
    public static final DeferredBlock<FacingShapeBlock> LAB_PAPERS = shaped("kb_lab_papers",
            KlausShapes.LAB_PAPERS, prop(MapColor.SAND, SoundType.WOOL, 0.3F));
    public static final DeferredBlock<FacingShapeBlock> LAB_GLASS_SHELF = shaped("kb_lab_glass_shelf",
            KlausShapes.LAB_GLASS_SHELF, prop(MapColor.SNOW, SoundType.METAL, 1.5F));
    public static final DeferredBlock<FacingShapeBlock> LAB_FLOOR_PIPE = shaped("kb_lab_floor_pipe",
            KlausShapes.LAB_FLOOR_PIPE, prop(MapColor.COLOR_PURPLE, SoundType.METAL, 1.0F));
    public static final DeferredBlock<FacingShapeBlock> LAB_TUBE = shaped("kb_lab_tube",
            KlausShapes.LAB_TUBE, prop(MapColor.SNOW, SoundType.GLASS, 0.5F).lightLevel(s -> 15));
    /**
     * The lab pipe and pylon use KlausLiftBlocks.Shaped with their own box arrays. The pylon also
     * adds constant light 10.
     */
    public static final DeferredBlock<KlausLiftBlocks.Shaped> LAB_PIPE = block("kb_lab_pipe",
            p -> new KlausLiftBlocks.Shaped(p, KlausShapes.LAB_PIPE),
            prop(MapColor.COLOR_PURPLE, SoundType.METAL, 1.5F));
    public static final DeferredBlock<KlausLiftBlocks.Shaped> LAB_PYLON = block("kb_lab_pylon",
            p -> new KlausLiftBlocks.Shaped(p, KlausShapes.LAB_PYLON),
            prop(MapColor.COLOR_CYAN, SoundType.METAL, 2.0F).lightLevel(s -> 10));
    public static final DeferredBlock<KlausConsoleBlock> LAB_CONSOLE = block("kb_lab_console",
            KlausConsoleBlock::new, story(MapColor.COLOR_LIGHT_GRAY, SoundType.METAL)
                    .noOcclusion());
    /**
     * TANK_BE names this block as its only valid block. isViewBlocking is forced false for every
     * state, matching its noOcclusion glass look.
     */
    public static final DeferredBlock<KlausTankBlock> LAB_TANK = block("kb_lab_tank",
            KlausTankBlock::new, story(MapColor.COLOR_YELLOW, SoundType.GLASS)
                    .noOcclusion().lightLevel(s -> 10).isViewBlocking((s, g, p) -> false));

    /** -- vaultantechamber ------------------------------------------- */
    public static final DeferredBlock<Block> VAULT_FLOOR = full("kb_vault_floor",
            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_CYAN));
    public static final DeferredBlock<Block> VAULT_GRID = full("kb_vault_grid",
            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_CYAN));
    public static final DeferredBlock<Block> VAULT_BRICK = full("kb_vault_brick", stone(MapColor.SAND));
    public static final DeferredBlock<Block> VAULT_STEEL = full("kb_vault_steel",
            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_GRAY));
    public static final DeferredBlock<Block> VAULT_DRAWERS = full("kb_vault_drawers",
            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_CYAN).lightLevel(s -> 6));
    public static final DeferredBlock<Block> VAULT_BASE = full("kb_vault_base",
            BlockBehaviour.Properties.ofFullCopy(Blocks.COPPER_BLOCK).mapColor(MapColor.COLOR_ORANGE));
    public static final DeferredBlock<Block> VAULT_GIRDER = full("kb_vault_girder",
            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_GRAY));
    /**
     * The iron-block copy is followed by noOcclusion, because the round shape does not fill the
     * cube.
     */
    public static final DeferredBlock<FacingShapeBlock> VAULT_DRAWERS_ROUND = shaped("kb_vault_drawers_round",
            KlausShapes.VAULT_DRAWERS_ROUND, BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_CYAN).noOcclusion().lightLevel(s -> 6));
    /**
     * Same boxes as VAULT_DRAWERS_ROUND. It differs only by copying the copper block, using an
     * orange map colour and having no light level.
     */
    public static final DeferredBlock<FacingShapeBlock> VAULT_BASE_ROUND = shaped("kb_vault_base_round",
            KlausShapes.VAULT_DRAWERS_ROUND, BlockBehaviour.Properties.ofFullCopy(Blocks.COPPER_BLOCK).mapColor(MapColor.COLOR_ORANGE).noOcclusion());
    public static final DeferredBlock<FacingShapeBlock> VAULT_DESK = shaped("kb_vault_desk",
            KlausShapes.VAULT_DESK, prop(MapColor.COLOR_CYAN, SoundType.METAL, 2.0F).lightLevel(s -> 7));
    public static final DeferredBlock<FacingShapeBlock> VAULT_MONITOR = shaped("kb_vault_monitor",
            KlausShapes.VAULT_MONITOR, prop(MapColor.COLOR_CYAN, SoundType.METAL, 1.0F).lightLevel(s -> 10));
    public static final DeferredBlock<FacingShapeBlock> VAULT_CHAIR = shaped("kb_vault_chair",
            KlausShapes.VAULT_CHAIR, prop(MapColor.COLOR_PURPLE, SoundType.WOOL, 1.0F));
    public static final DeferredBlock<FacingShapeBlock> VAULT_RAIL = shaped("kb_vault_rail",
            KlausShapes.VAULT_RAIL, prop(MapColor.COLOR_BLACK, SoundType.METAL, 2.0F));
    public static final DeferredBlock<FacingShapeBlock> VAULT_RING = shaped("kb_vault_ring",
            KlausShapes.VAULT_RING, prop(MapColor.COLOR_BLUE, SoundType.METAL, 2.0F).lightLevel(s -> 3));
    /**
     * Stair base state and properties both come from the iron block, apart from the gray map
     * colour.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.StairBlock> VAULT_STAIRS = block("kb_vault_stairs",
            p -> new net.minecraft.world.level.block.StairBlock(Blocks.IRON_BLOCK.defaultBlockState(), p),
            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_GRAY));
    public static final DeferredBlock<KlausVaultBlocks.Key> VAULT_KEY = block("kb_vault_key",
            KlausVaultBlocks.Key::new, story(MapColor.COLOR_BLUE, SoundType.METAL)
                    .noOcclusion().lightLevel(s -> 5));
    /**
     * This is the only state-dependent light in the class: 10 while OPEN is true and 6 otherwise.
     * getValue requires RelicDrawer's state definition to include OPEN, or the lookup throws.
     */
    public static final DeferredBlock<KlausVaultBlocks.RelicDrawer> VAULT_RELIC_DRAWER = block("kb_vault_relic_drawer",
            KlausVaultBlocks.RelicDrawer::new, story(MapColor.COLOR_CYAN, SoundType.METAL)
                    .noOcclusion().lightLevel(s -> s.getValue(KlausVaultBlocks.RelicDrawer.OPEN) ? 10 : 6));
    public static final DeferredBlock<KlausVaultBlocks.Hatch> VAULT_HATCH = block("kb_vault_hatch",
            KlausVaultBlocks.Hatch::new, story(MapColor.COLOR_CYAN, SoundType.METAL));
    /**
     * Reuses KlausFileItem through a constructor that also takes two translation keys. Like
     * KLAUS_FILE, it stacks to 1 and stays out of ALL, but it is marked rare.
     */
    public static final DeferredItem<KlausFileItem> KLAUS_GREEN_FLASK = ITEMS.registerItem("klaus_green_flask",
            p -> new KlausFileItem(p, "item.huntik.klaus_green_flask.desc", "item.huntik.klaus_green_flask.desc2"),
            new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    /**
     * The supplier runs during block entity registration and calls LAB_TANK.get(), so it depends
     * on the block registry having been filled first. Builder.of accepts only that one block, and
     * build(null) passes no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KlausTankBlockEntity>>
            TANK_BE = BLOCK_ENTITIES.register("kb_lab_tank", () -> BlockEntityType.Builder
                    .of(KlausTankBlockEntity::new, LAB_TANK.get()).build(null));

    /**
     * The piece type is a (context, tag) function. The game calls it when loading saved pieces of
     * this type and passes the context's template manager, so the piece can reload its template
     * along with the tag contents.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PIECE = PIECE_TYPES.register(
            "klaus_bookshop", () -> (net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext ctx,
                    net.minecraft.nbt.CompoundTag tag) -> new KlausBookshopPiece(ctx.structureTemplateManager(), tag));

    /**
     * Call this once with the mod event bus. Each deferred register then subscribes to its
     * registry event, and until that happens none of the holders above can resolve.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        PIECE_TYPES.register(modBus);
    }
}
