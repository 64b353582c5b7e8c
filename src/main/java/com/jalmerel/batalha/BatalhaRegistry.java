/*
 * Holds the monastery's deferred registers for blocks, items, structure types and piece types, all
 * under the "huntik" namespace. Every block is declared through block(), which also registers a
 * block item with the same id and adds the holder to ALL. Three property helpers set the shared
 * behaviour: limestone copies stone bricks, story makes unbreakable blocks, and tracery makes
 * glass-like stone. register(bus) attaches the four registers to the event bus; until then none of
 * the holders are bound.
 */
package com.jalmerel.batalha;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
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
 * Blocks, items and world-gen registrations of the Batalha monastery.
 */
public final class BatalhaRegistry {
    private BatalhaRegistry() {}

    /**
     * Blocks and items use the typed register helpers, while the world-gen registers are created
     * against the built-in registries.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("huntik");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("huntik");
    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_TYPE, "huntik");
    private static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_PIECE, "huntik");

    /**
     * Filled while the static fields initialise, so it lists every block from block() in
     * declaration order. It holds holders, so get() on an entry works only after registration.
     */
    public static final List<DeferredBlock<? extends Block>> ALL = new ArrayList<>();

    // --------------------------------------------------------------- limestone

    public static final DeferredBlock<Block> LIMESTONE_GOLDEN = block("bat_limestone_golden", Block::new,
            limestone(MapColor.SAND));

    /**
     * The limestone variants differ only in id and map colour; all share the stone-brick
     * properties from limestone().
     */
    public static final DeferredBlock<Block> LIMESTONE = block("bat_limestone", Block::new,
            limestone(MapColor.SAND));

    public static final DeferredBlock<Block> LIMESTONE_PALE = block("bat_limestone_pale", Block::new,
            limestone(MapColor.SAND));

    public static final DeferredBlock<Block> LIMESTONE_STREAKED = block("bat_limestone_streaked", Block::new,
            limestone(MapColor.SAND));

    /**
     * The weathered variant uses STONE map colour, and the dark one uses COLOR_GRAY, while the
     * plain variants use SAND.
     */
    public static final DeferredBlock<Block> LIMESTONE_WEATHERED = block("bat_limestone_weathered", Block::new,
            limestone(MapColor.STONE));

    public static final DeferredBlock<Block> LIMESTONE_DARK = block("bat_limestone_dark", Block::new,
            limestone(MapColor.COLOR_GRAY));

    // ---------------------------------------------------------- carved surface

    public static final DeferredBlock<Block> CARVED = block("bat_carved", Block::new,
            limestone(MapColor.SAND));

    public static final DeferredBlock<Block> CARVED_WEATHERED = block("bat_carved_weathered", Block::new,
            limestone(MapColor.STONE));

    /**
     * Floor and roof blocks are plain full blocks; only their map colour sets them apart.
     */
    public static final DeferredBlock<Block> FLOOR = block("bat_floor", Block::new,
            limestone(MapColor.QUARTZ));

    public static final DeferredBlock<Block> FLOOR_DARK = block("bat_floor_dark", Block::new,
            limestone(MapColor.STONE));

    public static final DeferredBlock<Block> ROOF = block("bat_roof", Block::new,
            limestone(MapColor.STONE));

    public static final DeferredBlock<Block> TOMB = block("bat_tomb", Block::new,
            limestone(MapColor.SAND));

    // ------------------------------------------------------------------ shapes

    public static final DeferredBlock<RotatedPillarBlock> COLUMN = block("bat_column", RotatedPillarBlock::new,
            limestone(MapColor.SAND));

    /**
     * RotatedPillarBlock lets the column be placed along any axis.
     */
    public static final DeferredBlock<RotatedPillarBlock> COLUMN_WEATHERED = block("bat_column_weathered",
            RotatedPillarBlock::new, limestone(MapColor.STONE));

    /**
     * Both stair variants take the stone-brick default state as their base state, whatever their
     * own colour.
     */
    public static final DeferredBlock<StairBlock> LIMESTONE_STAIRS = block("bat_limestone_stairs",
            p -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), p), limestone(MapColor.SAND));

    public static final DeferredBlock<SlabBlock> LIMESTONE_SLAB = block("bat_limestone_slab", SlabBlock::new,
            limestone(MapColor.SAND));

    /**
     * forceSolidOn makes the wall count as solid; the weathered wall below uses the same setting.
     */
    public static final DeferredBlock<WallBlock> LIMESTONE_WALL = block("bat_limestone_wall", WallBlock::new,
            limestone(MapColor.SAND).forceSolidOn());

    public static final DeferredBlock<StairBlock> WEATHERED_STAIRS = block("bat_limestone_weathered_stairs",
            p -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), p), limestone(MapColor.STONE));

    public static final DeferredBlock<SlabBlock> WEATHERED_SLAB = block("bat_limestone_weathered_slab",
            SlabBlock::new, limestone(MapColor.STONE));

    public static final DeferredBlock<WallBlock> WEATHERED_WALL = block("bat_limestone_weathered_wall",
            WallBlock::new, limestone(MapColor.STONE).forceSolidOn());

    // ------------------------------------------------------------------- glass

    public static final DeferredBlock<TransparentBlock> WINDOW = block("bat_window", TransparentBlock::new, tracery());
    /**
     * All window and balustrade blocks share tracery(), so they behave alike and differ only in
     * id.
     */
    public static final DeferredBlock<TransparentBlock> WINDOW_ROSE = block("bat_window_rose", TransparentBlock::new, tracery());
    public static final DeferredBlock<TransparentBlock> WINDOW_STAINED = block("bat_window_stained",
            TransparentBlock::new, tracery());

    public static final DeferredBlock<TransparentBlock> BALUSTRADE = block("bat_balustrade", TransparentBlock::new, tracery());

    // ------------------------------------------------------------ spires

    public static final DeferredBlock<SpireBlock> PINNACLE = block("bat_pinnacle",
            p -> new SpireBlock(p, SpireBlock.PINNACLE), limestone(MapColor.STONE).noOcclusion());

    /**
     * Pinnacle and finial are the same SpireBlock class, told apart by the constant passed in;
     * noOcclusion suits their non-full shapes.
     */
    public static final DeferredBlock<SpireBlock> FINIAL = block("bat_finial",
            p -> new SpireBlock(p, SpireBlock.FINIAL), limestone(MapColor.STONE).noOcclusion());

    // ------------------------------------------------------------------- lamps

    public static final DeferredBlock<VotiveCandleBlock> VOTIVE = block("batalha_votive", VotiveCandleBlock::new,
            story(MapColor.WOOL, SoundType.CANDLE)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(BlockStateProperties.LIT) ? 12 : 0));

    // ------------------------------------------------------------- the story

    public static final DeferredBlock<Block> CRYPT_SEAL = block("batalha_crypt_seal", Block::new,
            story(MapColor.STONE, SoundType.STONE));

    /**
     * Uses story properties, so it cannot be broken or pushed, and it drops nothing.
     */
    public static final DeferredBlock<HeartAltarBlock> HEART_ALTAR = block("batalha_heart_altar",
            HeartAltarBlock::new,
            story(MapColor.COLOR_RED, SoundType.WOOD).noOcclusion());

    /**
     * BatalhaMission checks for this block at MOSAIC_CENTRE; once another block takes its place,
     * the ward counts as broken.
     */
    public static final DeferredBlock<MosaicBlock> MOSAIC = block("bat_mosaic", MosaicBlock::new,
            story(MapColor.SNOW, SoundType.GLASS));

    // ----------------------------------------------------------------- items

    public static final DeferredItem<ChronicleItem> CHRONICLE = ITEMS.registerItem("aljubarrota_chronicle",
            ChronicleItem::new,
            new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.UNCOMMON)
                    .component(DataComponents.WRITTEN_BOOK_CONTENT, chronicle()));

    // ---------------------------------------------------------------- world gen

    public static final DeferredHolder<StructureType<?>, StructureType<BatalhaMonasteryStructure>> STRUCTURE =
            STRUCTURE_TYPES.register("batalha_monastery", () -> () -> BatalhaMonasteryStructure.CODEC);

    /**
     * Loads saved monastery pieces through the NBT constructor. It shares the id
     * "batalha_monastery" with the structure type, but the two live in separate registries.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PIECE =
            PIECE_TYPES.register("batalha_monastery", () -> (context, tag) ->
                    new BatalhaMonasteryPiece(context.structureTemplateManager(), tag));

    // -------------------------------------------------------------------------

    private static BlockBehaviour.Properties limestone(MapColor colour) {
        // Copies all of stone bricks' properties, such as hardness and sound, and changes only the
        // map colour.
        return BlockBehaviour.Properties.ofFullCopy(Blocks.STONE_BRICKS).mapColor(colour);
    }

    /** Unbreakable, unmovable blocks that drop nothing. */
    private static BlockBehaviour.Properties story(MapColor colour, SoundType sound) {
        // A hardness of -1 makes the block unbreakable for players, and the very large resistance
        // stops explosions. PushReaction.BLOCK stops pistons from moving it.
        return BlockBehaviour.Properties.of()
                .mapColor(colour)
                .strength(-1.0f, 3_600_000.0f)
                .sound(sound)
                .noLootTable()
                .pushReaction(PushReaction.BLOCK);
    }

    private static BlockBehaviour.Properties tracery() {
        // Starts from glass and then gives it stone hardness (1.5) and resistance (6) and stone
        // sounds. It drops only when broken with the right tool. It allows no mob spawns, conducts
        // no redstone, never suffocates and never blocks view.
        return BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS)
                .strength(1.5f, 6.0f)
                .sound(SoundType.STONE)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .isValidSpawn((state, level, pos, type) -> false)
                .isRedstoneConductor((state, level, pos) -> false)
                .isSuffocating((state, level, pos) -> false)
                .isViewBlocking((state, level, pos) -> false);
    }

    private static <B extends Block> DeferredBlock<B> block(String id, Function<BlockBehaviour.Properties, B> factory,
                                                            BlockBehaviour.Properties properties) {
        // The block and its item share one id, so each block has exactly one block item.
        DeferredBlock<B> block = BLOCKS.registerBlock(id, factory, properties);
        ITEMS.registerSimpleBlockItem(id, block);
        ALL.add(block);
        return block;
    }

    /**
     * The Aljubarrota Chronicle's book content: five translated pages.
     */
    private static WrittenBookContent chronicle() {
        // Page keys run from page1 to page5; the page text comes from translation files.
        List<Filterable<Component>> pages = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            pages.add(Filterable.passThrough(
                    Component.translatable("book.huntik.aljubarrota_chronicle.page" + i)));
        }
        // The arguments are title, author, generation 0, the pages, and true for the resolved
        // flag.
        return new WrittenBookContent(
                Filterable.passThrough("Chronicle of Aljubarrota"),
                "A Seeker's copy",
                0,
                pages,
                true);
    }

    /**
     * Must be called with the mod event bus before registration runs; otherwise get() on any
     * holder here fails.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        STRUCTURE_TYPES.register(bus);
        PIECE_TYPES.register(bus);
    }
}
