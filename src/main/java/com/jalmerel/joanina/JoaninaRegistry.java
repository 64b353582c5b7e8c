/*
 * Declares the library's building blocks, one bookshelf that opens when used, and a structure type
 * and a structure piece type, all in the huntik namespace. Each block goes through block(), which
 * registers it, gives it a plain BlockItem with the same id and appends its handle to ALL, so the
 * list fills in declaration order while the class initializes. stone(), wood() and seeThrough()
 * build the shared property sets that the fields pass in. register() must be called with the mod
 * event bus to attach the four deferred registers.
 */
package com.jalmerel.joanina;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every Biblioteca Joanina block, its BlockItem, the secret shelf block and the structure and
 * structure piece registration, on NeoForge deferred registers.
 */
public final class JoaninaRegistry {

    /**
     * Blocks and items share one namespace and, through block(), one id per pair, so
     * huntik:joa_plaster names both the block and its item.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("huntik");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("huntik");
    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
        DeferredRegister.create(BuiltInRegistries.STRUCTURE_TYPE, "huntik");
    private static final DeferredRegister<StructurePieceType> PIECE_TYPES =
        DeferredRegister.create(BuiltInRegistries.STRUCTURE_PIECE, "huntik");

    /**
     * Must stay declared above every block field: static fields initialize top to bottom and
     * block() appends here, so moving this lower would make the first block() call hit a null
     * list. It holds registration handles, not block instances, in declaration order.
     */
    public static final List<DeferredBlock<? extends Block>> ALL = new ArrayList<>();

    /**
     * stone() copies stone bricks and only swaps the map colour, so these blocks mine, sound and
     * resist blasts like stone bricks.
     */
    public static final DeferredBlock<Block> PLASTER = block("joa_plaster", Block::new, stone(MapColor.QUARTZ));
    public static final DeferredBlock<Block> LIMESTONE = block("joa_limestone", Block::new, stone(MapColor.QUARTZ));
    public static final DeferredBlock<Block> LIMESTONE_PALE = block("joa_limestone_pale", Block::new,
        stone(MapColor.QUARTZ));
    public static final DeferredBlock<Block> CAPITAL = block("joa_capital", Block::new, stone(MapColor.QUARTZ));
    public static final DeferredBlock<Block> DOOR_PANEL = block("joa_door_panel", Block::new, wood());

    public static final DeferredBlock<Block> ROOF = block("joa_roof", Block::new, stone(MapColor.COLOR_RED));
    public static final DeferredBlock<Block> COURTYARD = block("joa_courtyard", Block::new, stone(MapColor.QUARTZ));
    public static final DeferredBlock<Block> FLOOR_LIGHT = block("joa_floor_light", Block::new, stone(MapColor.QUARTZ));
    public static final DeferredBlock<Block> FLOOR_STAR = block("joa_floor_star", Block::new, stone(MapColor.QUARTZ));

    public static final DeferredBlock<Block> MARBLE = block("joa_marble", Block::new, stone(MapColor.QUARTZ));
    public static final DeferredBlock<Block> GILT = block("joa_gilt", Block::new, stone(MapColor.QUARTZ));
    /**
     * Drapery copies red wool whole instead of using stone() or wood(), so it keeps wool's
     * hardness and sound type.
     */
    public static final DeferredBlock<Block> DRAPERY = block("joa_drapery", Block::new,
        BlockBehaviour.Properties.ofFullCopy(Blocks.RED_WOOL));

    // Archive wall and the bookcases in three colours.
    public static final DeferredBlock<Block> ARCHIVE_WALL = block("joa_archive_wall", Block::new,
        stone(MapColor.QUARTZ));
    /**
     * wood() copies dark oak planks and marks them ignitable by lava; the fifteen shelf, pilaster
     * and lacquer blocks below differ only in id.
     */
    public static final DeferredBlock<Block> SHELF_BLACK_0 = block("joa_shelf_black_0", Block::new, wood());
    public static final DeferredBlock<Block> SHELF_BLACK_1 = block("joa_shelf_black_1", Block::new, wood());
    public static final DeferredBlock<Block> SHELF_BLACK_2 = block("joa_shelf_black_2", Block::new, wood());
    public static final DeferredBlock<Block> PILASTER_BLACK = block("joa_pilaster_black", Block::new, wood());
    public static final DeferredBlock<Block> LACQUER_BLACK = block("joa_lacquer_black", Block::new, wood());
    public static final DeferredBlock<Block> SHELF_RED_0 = block("joa_shelf_red_0", Block::new, wood());
    public static final DeferredBlock<Block> SHELF_RED_1 = block("joa_shelf_red_1", Block::new, wood());
    public static final DeferredBlock<Block> SHELF_RED_2 = block("joa_shelf_red_2", Block::new, wood());
    public static final DeferredBlock<Block> PILASTER_RED = block("joa_pilaster_red", Block::new, wood());
    public static final DeferredBlock<Block> LACQUER_RED = block("joa_lacquer_red", Block::new, wood());
    public static final DeferredBlock<Block> SHELF_GREEN_0 = block("joa_shelf_green_0", Block::new, wood());
    public static final DeferredBlock<Block> SHELF_GREEN_1 = block("joa_shelf_green_1", Block::new, wood());
    public static final DeferredBlock<Block> SHELF_GREEN_2 = block("joa_shelf_green_2", Block::new, wood());
    public static final DeferredBlock<Block> PILASTER_GREEN = block("joa_pilaster_green", Block::new, wood());
    public static final DeferredBlock<Block> LACQUER_GREEN = block("joa_lacquer_green", Block::new, wood());

    // Shaped blocks.
    public static final DeferredBlock<RotatedPillarBlock> COLUMN = block("joa_column",
        RotatedPillarBlock::new, stone(MapColor.QUARTZ));
    /**
     * The stair base state is always stone bricks, whatever map colour is set here; StairBlock
     * hands some of its behaviour to that base state.
     */
    public static final DeferredBlock<StairBlock> LIMESTONE_STAIRS = block("joa_limestone_stairs",
        properties -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), properties), stone(MapColor.SAND));
    public static final DeferredBlock<SlabBlock> LIMESTONE_SLAB = block("joa_limestone_slab",
        SlabBlock::new, stone(MapColor.SAND));
    /**
     * forceSolidOn makes every state of the wall count as solid whatever its shape, as vanilla
     * walls also do.
     */
    public static final DeferredBlock<WallBlock> LIMESTONE_WALL = block("joa_limestone_wall",
        WallBlock::new, stone(MapColor.SAND).forceSolidOn());
    public static final DeferredBlock<StairBlock> ROOF_STAIRS = block("joa_roof_stairs",
        properties -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), properties),
        stone(MapColor.COLOR_RED));
    public static final DeferredBlock<SlabBlock> ROOF_SLAB = block("joa_roof_slab",
        SlabBlock::new, stone(MapColor.COLOR_RED));
    /**
     * seeThrough() gives the window glass's properties and the three rails dark oak planks'
     * properties, each made non-occluding.
     */
    public static final DeferredBlock<TransparentBlock> WINDOW = block("joa_window",
        TransparentBlock::new, seeThrough(Blocks.GLASS));
    public static final DeferredBlock<TransparentBlock> RAIL_BLACK = block("joa_rail_black",
        TransparentBlock::new, seeThrough(Blocks.DARK_OAK_PLANKS));
    public static final DeferredBlock<TransparentBlock> RAIL_RED = block("joa_rail_red",
        TransparentBlock::new, seeThrough(Blocks.DARK_OAK_PLANKS));
    public static final DeferredBlock<TransparentBlock> RAIL_GREEN = block("joa_rail_green",
        TransparentBlock::new, seeThrough(Blocks.DARK_OAK_PLANKS));
    /**
     * The shape selector goes to ShapedBlock next to the properties; noOcclusion keeps the faces
     * of neighbouring blocks from being culled behind the urn and the table.
     */
    public static final DeferredBlock<ShapedBlock> URN = block("joa_urn",
        properties -> new ShapedBlock(properties, ShapedBlock.URN),
        stone(MapColor.SAND).noOcclusion());
    public static final DeferredBlock<ShapedBlock> TABLE = block("joa_table",
        properties -> new ShapedBlock(properties, ShapedBlock.TABLE),
        wood().noOcclusion());

    public static final DeferredBlock<ArtBlock> ART = block("joa_art", ArtBlock::new, stone(MapColor.TERRACOTTA_WHITE));

    // Unbreakable bookshelf that drops nothing; opened by using it.
    public static final DeferredBlock<SecretShelfBlock> SECRET_SHELF = block("joa_secret_shelf",
        SecretShelfBlock::new, BlockBehaviour.Properties.ofFullCopy(Blocks.BOOKSHELF)
            .strength(-1.0F, 3600000.0F).noLootTable());

    /**
     * The outer lambda is the supplier the register calls and the inner one is the StructureType
     * itself, whose single method returns the codec; the same name is used for the piece type in
     * its own registry.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<BibliotecaJoaninaStructure>> STRUCTURE =
        STRUCTURE_TYPES.register("biblioteca_joanina", () -> () -> BibliotecaJoaninaStructure.CODEC);

    /**
     * Rebuilds a saved piece from its tag, passing the context's structure template manager to the
     * piece constructor.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PIECE = PIECE_TYPES.register(
        "biblioteca_joanina",
        () -> (context, tag) -> new BibliotecaJoaninaPiece(context.structureTemplateManager(), tag));

    private JoaninaRegistry() {}

    private static BlockBehaviour.Properties stone(MapColor color) {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.STONE_BRICKS).mapColor(color);
    }

    private static BlockBehaviour.Properties wood() {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.DARK_OAK_PLANKS).ignitedByLava();
    }

    /** Copies the source block without occlusion: no spawns, no redstone conduction, no suffocation, no view blocking. */
    private static BlockBehaviour.Properties seeThrough(Block source) {
        return BlockBehaviour.Properties.ofFullCopy(source).noOcclusion()
            .isValidSpawn((s, level, pos, type) -> false)
            .isRedstoneConductor((s, level, pos) -> false)
            .isSuffocating((s, level, pos) -> false)
            .isViewBlocking((s, level, pos) -> false);
    }

    /**
     * Registers the block under id with the factory and properties, then a simple BlockItem under
     * the same id, then records the block handle in ALL; the returned handle is what the public
     * fields keep.
     */
    private static <B extends Block> DeferredBlock<B> block(String id,
        Function<BlockBehaviour.Properties, B> factory, BlockBehaviour.Properties properties) {
        DeferredBlock<B> block = BLOCKS.registerBlock(id, factory, properties);
        ITEMS.registerSimpleBlockItem(id, block);
        ALL.add(block);
        return block;
    }

    /** Hooks every register to the mod bus. */
    public static void register(IEventBus modBus) {
        // All entries were queued during class initialization, which finishes before this body
        // runs, so every field above is already in its register when the registers are attached.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        STRUCTURE_TYPES.register(modBus);
        PIECE_TYPES.register(modBus);
    }
}
