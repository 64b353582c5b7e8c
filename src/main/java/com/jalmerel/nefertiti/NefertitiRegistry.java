/*
 * Declares, under the "huntik" namespace, the tomb's blocks, their block items, standalone items,
 * block entity types, a structure type and a structure piece type. Static field initializers run
 * in declaration order and queue each entry on one of five deferred registers, with block()
 * pairing every block with a simple block item and appending it to ALL. The lime, stone and story
 * helpers supply the shared property presets. Block entity suppliers call get() on block holders,
 * including ones from LancelotRegistry, so they resolve only when registration runs; register(bus)
 * hooks all five registers to the bus, and no holder's get() works before that.
 */
package com.jalmerel.nefertiti;

import com.jalmerel.lancelot.LancelotRegistry;
import com.jalmerel.poseidon.RuinFacingBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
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
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every block, item, block entity, structure and piece type for the Tomb of Nefertiti.
 */
public final class NefertitiRegistry {

    /**
     * No instances are made; everything is reached through static fields and methods.
     */
    private NefertitiRegistry() {
    }

    /**
     * All five registers share the "huntik" namespace, so ids read as huntik:nef_limestone and so
     * on, and names must be unique within each register.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("huntik");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("huntik");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "huntik");
    /**
     * Structure types and piece types go to the built-in registries directly, unlike the block
     * entity register, which is keyed by its registry key.
     */
    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_TYPE, "huntik");
    private static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_PIECE, "huntik");

    /** Block holders in registration order. */
    public static final List<DeferredBlock<? extends Block>> ALL = new ArrayList<>();

    /* --- property helpers --- */

    private static BlockBehaviour.Properties lime() {
        // Copies every sandstone property, then sets hardness 1.5, blast resistance 6.0 and sand
        // map colour. Each call builds a fresh Properties, so a caller chaining mapColor only
        // changes its own block; SANDSTONE_ASHLAR, for example, ends up terracotta orange instead
        // of sand.
        return BlockBehaviour.Properties.ofFullCopy(Blocks.SANDSTONE)
                .strength(1.5F, 6.0F).mapColor(MapColor.SAND);
    }

    /**
     * Keeps stone bricks' hardness, resistance and sound and changes only the map colour; callers
     * may still chain sound or light on top, as GOLD_TRIM does.
     */
    private static BlockBehaviour.Properties stone(MapColor color) {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.STONE_BRICKS).mapColor(color);
    }

    /**
     * Hardness -1 makes the block unbreakable in survival and resistance 3,600,000 keeps
     * explosions from removing it; noLootTable means nothing drops, and PushReaction.BLOCK stops
     * pistons from moving it. Story blocks therefore stay where the structure places them.
     */
    private static BlockBehaviour.Properties story(MapColor color) {
        return BlockBehaviour.Properties.of().mapColor(color)
                .strength(-1.0F, 3_600_000.0F).sound(SoundType.STONE).noLootTable().pushReaction(PushReaction.BLOCK);
    }

    /**
     * Registers the block, then a simple BlockItem with the same name, so every block made here is
     * also obtainable as an item; the holder is returned for use in static fields.
     */
    private static <B extends Block> DeferredBlock<B> block(String name, Function<BlockBehaviour.Properties, B> factory,
                                                           BlockBehaviour.Properties props) {
        DeferredBlock<B> holder = BLOCKS.registerBlock(name, factory, props);
        ITEMS.registerSimpleBlockItem(name, holder);
        // ALL is filled while static fields initialize, so its order matches declaration order;
        // ALL itself is declared above the first block field, and a block field moved above it
        // would hit a null list.
        ALL.add(holder);
        return holder;
    }

    /**
     * Shortcut for plain full blocks with no extra behaviour.
     */
    private static DeferredBlock<Block> cube(String name, BlockBehaviour.Properties props) {
        return block(name, Block::new, props);
    }

    /**
     * StairBlock takes a base state for its shared behaviour; every stair here uses sandstone's
     * default state, including ROUGH_STAIRS, which otherwise has stone properties.
     */
    private static DeferredBlock<StairBlock> stairs(String name, BlockBehaviour.Properties props) {
        return block(name, p -> new StairBlock(Blocks.SANDSTONE.defaultBlockState(), p), props);
    }

    /* --- building stone --- */

    public static final DeferredBlock<Block> LIMESTONE = cube("nef_limestone", lime());
    public static final DeferredBlock<Block> LIMESTONE_CRACKED = cube("nef_limestone_cracked", lime());
    public static final DeferredBlock<Block> LIMESTONE_BLOCKS = cube("nef_limestone_blocks", lime());
    public static final DeferredBlock<Block> LIMESTONE_BLOCKS_CRACKED = cube("nef_limestone_blocks_cracked", lime());
    /**
     * The mapColor call replaces the sand colour set in lime(), while strength and sound stay as
     * lime() sets them.
     */
    public static final DeferredBlock<Block> SANDSTONE_ASHLAR = cube("nef_sandstone_ashlar",
            lime().mapColor(MapColor.TERRACOTTA_ORANGE));
    public static final DeferredBlock<Block> ROUGH_MASONRY = cube("nef_rough_masonry",
            stone(MapColor.TERRACOTTA_BROWN));
    public static final DeferredBlock<Block> ROUGH_MASONRY_LIGHT = cube("nef_rough_masonry_light",
            stone(MapColor.TERRACOTTA_LIGHT_GRAY));
    /**
     * DARK_STONE and FLAGSTONE_DARK share the same preset and differ only in id.
     */
    public static final DeferredBlock<Block> DARK_STONE = cube("nef_dark_stone", stone(MapColor.COLOR_BROWN));
    public static final DeferredBlock<Block> FLAGSTONE = cube("nef_flagstone", lime());
    public static final DeferredBlock<Block> FLAGSTONE_DARK = cube("nef_flagstone_dark", stone(MapColor.COLOR_BROWN));
    public static final DeferredBlock<Block> PALE_FLAGSTONE = cube("nef_pale_flagstone",
            lime().mapColor(MapColor.TERRACOTTA_WHITE));
    public static final DeferredBlock<Block> HIEROGLYPH_WALL = cube("nef_hieroglyph_wall",
            lime().mapColor(MapColor.TERRACOTTA_BROWN));
    public static final DeferredBlock<Block> HIEROGLYPH_WALL_FADED = cube("nef_hieroglyph_wall_faded",
            lime().mapColor(MapColor.TERRACOTTA_BROWN));
    public static final DeferredBlock<Block> FRIEZE_PROCESSION = cube("nef_frieze_procession", lime());
    public static final DeferredBlock<Block> FRIEZE_BAND = cube("nef_frieze_band", lime().mapColor(MapColor.COLOR_BLUE));
    /**
     * Stone-brick strength with a metal sound; only the map colour and sound come from the chain.
     */
    public static final DeferredBlock<Block> GOLD_TRIM = cube("nef_gold_trim",
            stone(MapColor.GOLD).sound(SoundType.METAL));
    /**
     * The light lambda ignores the state, so every state of this block gives light level 6.
     */
    public static final DeferredBlock<Block> GOLD_CARVED = cube("nef_gold_carved",
            stone(MapColor.GOLD).sound(SoundType.METAL).lightLevel(s -> 6));
    public static final DeferredBlock<Block> WHITE_LIMESTONE = cube("nef_white_limestone",
            lime().mapColor(MapColor.SNOW));
    public static final DeferredBlock<Block> WHITE_LIMESTONE_GOLD = cube("nef_white_limestone_gold",
            lime().mapColor(MapColor.SNOW));
    public static final DeferredBlock<Block> LOTUS_FRIEZE = cube("nef_lotus_frieze", lime());
    public static final DeferredBlock<Block> WALL_NICHE = cube("nef_wall_niche", lime());
    /**
     * Level 15 is the highest block light, making this the brightest block in the set.
     */
    public static final DeferredBlock<Block> SUNLIGHT = cube("nef_sunlight",
            lime().mapColor(MapColor.SNOW).lightLevel(s -> 15));

    /* --- floor tiles --- */

    public static final DeferredBlock<TombFloorBlock> GLYPH_FLOOR_0 =
            block("nef_glyph_floor_0", TombFloorBlock::new, lime().mapColor(MapColor.GOLD));
    /**
     * All four glyph floor tiles are TombFloorBlock with gold map colour; TRAP_FLAGSTONE below
     * uses the same class but keeps lime()'s sand colour.
     */
    public static final DeferredBlock<TombFloorBlock> GLYPH_FLOOR_1 =
            block("nef_glyph_floor_1", TombFloorBlock::new, lime().mapColor(MapColor.GOLD));
    public static final DeferredBlock<TombFloorBlock> GLYPH_FLOOR_2 =
            block("nef_glyph_floor_2", TombFloorBlock::new, lime().mapColor(MapColor.GOLD));
    public static final DeferredBlock<TombFloorBlock> GLYPH_FLOOR_3 =
            block("nef_glyph_floor_3", TombFloorBlock::new, lime().mapColor(MapColor.GOLD));
    /**
     * EYE_TILE shares the gold colour of the glyph floors but is a plain cube with no
     * TombFloorBlock behaviour.
     */
    public static final DeferredBlock<Block> EYE_TILE = cube("nef_eye_tile", lime().mapColor(MapColor.GOLD));
    public static final DeferredBlock<TombFloorBlock> TRAP_FLAGSTONE =
            block("nef_trap_flagstone", TombFloorBlock::new, lime());

    /* --- structural --- */

    public static final DeferredBlock<RotatedPillarBlock> COLUMN =
            block("nef_column", RotatedPillarBlock::new, stone(MapColor.TERRACOTTA_LIGHT_GRAY));
    /**
     * RotatedPillarBlock has an axis property, so the columns can stand upright or lie along
     * either horizontal axis.
     */
    public static final DeferredBlock<RotatedPillarBlock> COLUMN_PLAIN =
            block("nef_column_plain", RotatedPillarBlock::new, stone(MapColor.TERRACOTTA_LIGHT_GRAY));
    public static final DeferredBlock<RotatedPillarBlock> COLUMN_CAPITAL =
            block("nef_column_capital", RotatedPillarBlock::new, stone(MapColor.TERRACOTTA_LIGHT_GRAY));
    public static final DeferredBlock<ObeliskBlock> OBELISK =
            block("nef_obelisk", ObeliskBlock::new, lime());
    /**
     * noOcclusion keeps neighbouring faces rendered next to this block, which matters when its
     * model does not fill the whole cube.
     */
    public static final DeferredBlock<Block> OBELISK_TIP =
            block("nef_obelisk_tip", Block::new, stone(MapColor.GOLD).noOcclusion().sound(SoundType.METAL));

    /* --- slabs and stairs --- */

    public static final DeferredBlock<SlabBlock> LIMESTONE_SLAB =
            block("nef_limestone_slab", SlabBlock::new, lime());
    /**
     * All four slabs use lime(), so they break and drop like the limestone cubes.
     */
    public static final DeferredBlock<SlabBlock> SANDSTONE_SLAB =
            block("nef_sandstone_slab", SlabBlock::new, lime());
    public static final DeferredBlock<SlabBlock> FLAGSTONE_SLAB =
            block("nef_flagstone_slab", SlabBlock::new, lime());
    public static final DeferredBlock<SlabBlock> WHITE_LIMESTONE_SLAB =
            block("nef_white_limestone_slab", SlabBlock::new, lime());
    public static final DeferredBlock<StairBlock> LIMESTONE_STAIRS =
            stairs("nef_limestone_stairs", lime());
    public static final DeferredBlock<StairBlock> SANDSTONE_STAIRS =
            stairs("nef_sandstone_stairs", lime());
    /**
     * Of the stairs, only ROUGH_STAIRS uses the stone preset; the others use lime().
     */
    public static final DeferredBlock<StairBlock> FLAGSTONE_STAIRS =
            stairs("nef_flagstone_stairs", lime());
    public static final DeferredBlock<StairBlock> ROUGH_STAIRS =
            stairs("nef_rough_stairs", stone(MapColor.TERRACOTTA_BROWN));

    /* --- story and decorative --- */

    public static final DeferredBlock<GlyphTileBlock> GLYPH_TILE_0 =
            block("nef_glyph_tile_0", GlyphTileBlock::new, story(MapColor.GOLD));
    /**
     * The six glyph tiles share one class and the story preset, so players cannot mine or piston
     * them out.
     */
    public static final DeferredBlock<GlyphTileBlock> GLYPH_TILE_1 =
            block("nef_glyph_tile_1", GlyphTileBlock::new, story(MapColor.GOLD));
    public static final DeferredBlock<GlyphTileBlock> GLYPH_TILE_2 =
            block("nef_glyph_tile_2", GlyphTileBlock::new, story(MapColor.GOLD));
    public static final DeferredBlock<GlyphTileBlock> GLYPH_TILE_3 =
            block("nef_glyph_tile_3", GlyphTileBlock::new, story(MapColor.GOLD));
    public static final DeferredBlock<GlyphTileBlock> GLYPH_TILE_4 =
            block("nef_glyph_tile_4", GlyphTileBlock::new, story(MapColor.GOLD));
    public static final DeferredBlock<GlyphTileBlock> GLYPH_TILE_5 =
            block("nef_glyph_tile_5", GlyphTileBlock::new, story(MapColor.GOLD));
    /**
     * Story preset plus noOcclusion, so it cannot be broken and does not hide neighbouring faces.
     */
    public static final DeferredBlock<AnkhDrawerBlock> ANKH_DRAWER =
            block("nef_ankh_drawer", AnkhDrawerBlock::new, story(MapColor.GOLD).noOcclusion());
    /**
     * The murals use lime() and so stay breakable, unlike the story blocks.
     */
    public static final DeferredBlock<TombMuralBlock> GOD_RELIEF =
            block("nef_god_relief", TombMuralBlock::new, lime());
    public static final DeferredBlock<TombMuralBlock> GOLD_DISC =
            block("nef_gold_disc", TombMuralBlock::new, lime());
    public static final DeferredBlock<TombMuralBlock> LINTEL =
            block("nef_lintel", TombMuralBlock::new, lime());
    public static final DeferredBlock<TombMuralBlock> EATHON_MESSAGE =
            block("nef_eathon_message", TombMuralBlock::new, lime());
    /**
     * A constant light level of 5, whatever the block's state.
     */
    public static final DeferredBlock<TombMuralBlock> SUN_WALL =
            block("nef_sun_wall", TombMuralBlock::new, lime().lightLevel(s -> 5));
    public static final DeferredBlock<Block> JAR =
            block("nef_jar", Block::new, lime().noOcclusion().sound(SoundType.DECORATED_POT));
    public static final DeferredBlock<Block> BROKEN_COLUMN =
            block("nef_broken_column", Block::new, stone(MapColor.TERRACOTTA_LIGHT_GRAY).noOcclusion());
    /**
     * RuinFacingBlock comes from the poseidon package and is reused here for the column drum,
     * stone chest and ledge.
     */
    public static final DeferredBlock<RuinFacingBlock> COLUMN_DRUM =
            block("nef_column_drum", RuinFacingBlock::new, stone(MapColor.TERRACOTTA_LIGHT_GRAY).noOcclusion());
    public static final DeferredBlock<RuinFacingBlock> STONE_CHEST =
            block("nef_stone_chest", RuinFacingBlock::new, stone(MapColor.COLOR_BROWN).noOcclusion());
    public static final DeferredBlock<Block> OFFERING_BOWL =
            block("nef_offering_bowl", Block::new, stone(MapColor.COLOR_BROWN).noOcclusion());
    /**
     * Unlike OFFERING_BOWL above, this bowl uses the story preset and so cannot be broken.
     */
    public static final DeferredBlock<BowlOfStonesBlock> BOWL_STONES =
            block("nef_bowl_stones", BowlOfStonesBlock::new, story(MapColor.COLOR_BROWN).noOcclusion());
    public static final DeferredBlock<RuinFacingBlock> LEDGE =
            block("nef_ledge", RuinFacingBlock::new, lime().noOcclusion());
    public static final DeferredBlock<TrapPanelBlock> TRAP_PANEL =
            block("nef_trap_panel", TrapPanelBlock::new, story(MapColor.GOLD).noOcclusion());
    /**
     * DOOR_SEAL and FIGURE_BLOCK share SealBlock and the sand story preset and differ only in id.
     */
    public static final DeferredBlock<SealBlock> DOOR_SEAL =
            block("nef_door_seal", SealBlock::new, story(MapColor.SAND).noOcclusion());
    public static final DeferredBlock<SealBlock> FIGURE_BLOCK =
            block("nef_figure_block", SealBlock::new, story(MapColor.SAND).noOcclusion());

    /* --- mechanism controllers --- */

    public static final DeferredBlock<MechanismBlock> SECRET_WALL = block("nef_secret_wall",
            p -> new MechanismBlock(p, MechanismKind.SECRET_WALL),
            story(MapColor.TERRACOTTA_BROWN).noOcclusion().dynamicShape());
    /**
     * Each mechanism block is the same MechanismBlock class told apart by the MechanismKind the
     * lambda passes in; dynamicShape stops the game from caching the collision shape, so the shape
     * can change with the block's state.
     */
    public static final DeferredBlock<MechanismBlock> SLAB_DOOR = block("nef_slab_door",
            p -> new MechanismBlock(p, MechanismKind.SLAB_DOOR),
            story(MapColor.SAND).noOcclusion().dynamicShape());
    public static final DeferredBlock<MechanismBlock> EIGHT_DOOR = block("nef_eight_door",
            p -> new MechanismBlock(p, MechanismKind.EIGHT_DOOR),
            story(MapColor.SAND).noOcclusion().dynamicShape());
    public static final DeferredBlock<MechanismBlock> EXIT_WALL = block("nef_exit_wall",
            p -> new MechanismBlock(p, MechanismKind.EXIT_WALL),
            story(MapColor.SNOW).noOcclusion().dynamicShape());
    public static final DeferredBlock<MechanismBlock> CAGE = block("nef_cage",
            p -> new MechanismBlock(p, MechanismKind.CAGE),
            story(MapColor.GOLD).noOcclusion().dynamicShape());

    /* --- figures --- */

    public static final DeferredBlock<TombFigureBlock> SEATED_COLOSSUS =
            block("nef_seated_colossus", TombFigureBlock::new, story(MapColor.SAND).noOcclusion());
    /**
     * All three figures share TombFigureBlock and get their block entity from FIGURE_BE below.
     */
    public static final DeferredBlock<TombFigureBlock> STANDING_STATUE =
            block("nef_standing_statue", TombFigureBlock::new, story(MapColor.SAND).noOcclusion());
    public static final DeferredBlock<TombFigureBlock> COFFIN_STATUE =
            block("nef_coffin_statue", TombFigureBlock::new, story(MapColor.GOLD).noOcclusion());

    /**
     * SCALE is the only block accepted by SCALE_BE.
     */
    public static final DeferredBlock<ScaleBlock> SCALE =
            block("nef_scale", ScaleBlock::new, story(MapColor.GOLD).noOcclusion());

    /* --- items --- */

    public static final DeferredItem<DebenStoneItem> DEBEN_1 = ITEMS.registerItem("deben_stone_1",
            p -> new DebenStoneItem(p, 1), new Item.Properties().stacksTo(16));
    /**
     * Each deben stone gets its weight (1, 2 or 3) through the constructor, and the stones stack
     * to 16.
     */
    public static final DeferredItem<DebenStoneItem> DEBEN_2 = ITEMS.registerItem("deben_stone_2",
            p -> new DebenStoneItem(p, 2), new Item.Properties().stacksTo(16));
    public static final DeferredItem<DebenStoneItem> DEBEN_3 = ITEMS.registerItem("deben_stone_3",
            p -> new DebenStoneItem(p, 3), new Item.Properties().stacksTo(16));
    /**
     * The sketch does not stack and shows with uncommon rarity.
     */
    public static final DeferredItem<EathonSketchItem> SKETCH = ITEMS.registerItem("eathons_tomb_sketch",
            EathonSketchItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Maps any weight to one of the three stones: 1 or less, including zero and negatives, gives
     * DEBEN_1, exactly 2 gives DEBEN_2, and everything else gives DEBEN_3, so deben(0) returns the
     * weight-1 stone and deben(7) the weight-3 one. It calls get(), so it works only after items
     * are registered.
     */
    public static DebenStoneItem deben(int weight) {
        return weight <= 1 ? DEBEN_1.get() : weight == 2 ? DEBEN_2.get() : DEBEN_3.get();
    }

    /* --- block entities --- */

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MechanismBlockEntity>> MECHANISM_BE =
            BLOCK_ENTITIES.register("nef_mechanism", () -> BlockEntityType.Builder.of(MechanismBlockEntity::new,
                    SECRET_WALL.get(), SLAB_DOOR.get(), EIGHT_DOOR.get(), EXIT_WALL.get(), CAGE.get(),
                    LancelotRegistry.SECRET_DOOR.get()).build(null));
    /**
     * One figure block entity type serves the three tomb figures and every block
     * LancelotRegistry.figures() returns.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TombFigureBlockEntity>> FIGURE_BE =
            BLOCK_ENTITIES.register("nef_figure", () -> {
                // The List.of result is copied into an ArrayList because List.of is immutable and
                // addAll follows.
                List<Block> all = new ArrayList<>(List.of(SEATED_COLOSSUS.get(), STANDING_STATUE.get(), COFFIN_STATUE.get()));
                // figures() returns an array, which List.of wraps so it can be appended.
                all.addAll(List.of(LancelotRegistry.figures()));
                // Turns the combined list back into the array the builder's varargs take;
                // build(null) registers the type without a data-fixer type.
                return BlockEntityType.Builder.of(TombFigureBlockEntity::new, all.toArray(new Block[0])).build(null);
            });

    /**
     * Built lazily like the others, so SCALE.get() runs only once blocks are registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ScaleBlockEntity>> SCALE_BE =
            BLOCK_ENTITIES.register("nef_scale", () -> BlockEntityType.Builder.of(ScaleBlockEntity::new,
                    SCALE.get()).build(null));

    /* --- structure and piece types --- */

    public static final DeferredHolder<StructureType<?>, StructureType<TombOfNefertitiStructure>> STRUCTURE =
            STRUCTURE_TYPES.register("tomb_of_nefertiti", () -> () -> TombOfNefertitiStructure.CODEC);
    /**
     * The piece type rebuilds a TombOfNefertitiPiece from its saved tag using the context's
     * template manager, so a saved tomb can be loaded again.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PIECE =
            PIECE_TYPES.register("tomb_of_nefertiti", () -> (context, tag) ->
                    new TombOfNefertitiPiece(context.structureTemplateManager(), tag));

    /**
     * Hooks each deferred register to the given bus; until this has run and registration has
     * fired, calling get() on any holder above will fail.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        STRUCTURE_TYPES.register(bus);
        PIECE_TYPES.register(bus);
    }
}
