/*
 * Declares the cottage building blocks and their items through two deferred registers under the
 * "huntik" namespace. Each block field queues its registration as the class initializes, in
 * declaration order. Most go through blockWithItem, which also queues a simple item and records
 * the block in ALL. The door is registered directly and gets a separately registered double-high
 * item, which is recorded in EXTRA_ITEMS instead. Nothing is actually created until register hands
 * both registers to the mod event bus.
 */
package com.jalmerel.cottage;

import com.jalmerel.poseidon.RuinFacingBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The cottage's own blocks and their items. */
public final class CottageBlocks {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("huntik");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("huntik");

    /** Every block registered with a simple block item, in registration order. */
    public static final List<DeferredBlock<? extends Block>> ALL = new ArrayList<>();

    /** Block items that are not simple blocks; currently just the double-high door. */
    public static final List<DeferredItem<? extends Item>> EXTRA_ITEMS = new ArrayList<>();

    private CottageBlocks() {
    }

    // Sandstone-based stone in terracotta orange.
    private static BlockBehaviour.Properties stone() {
        // ofFullCopy builds a fresh Properties on every call, so a tweak such as the wall's
        // forceSolidOn affects only the block it is passed to.
        return BlockBehaviour.Properties.ofFullCopy(Blocks.SANDSTONE)
                .mapColor(MapColor.TERRACOTTA_ORANGE).strength(1.5F, 6.0F);
    }

    // Brick-based roof tiles in terracotta red.
    private static BlockBehaviour.Properties tiles() {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.BRICKS).mapColor(MapColor.TERRACOTTA_RED);
    }

    private static <B extends Block> DeferredBlock<B> blockWithItem(String name,
            Function<BlockBehaviour.Properties, B> factory, BlockBehaviour.Properties props) {
        // The factory receives the given properties when the block register fires, not now; the
        // returned holder resolves only after that.
        DeferredBlock<B> block = BLOCKS.registerBlock(name, factory, props);
        // The item shares the block's name and holds the block only through the holder, so it can
        // be queued before the block exists.
        ITEMS.registerSimpleBlockItem(name, block);
        // Static fields initialize in text order, and ALL is declared above every block constant,
        // so it already exists here; moving a constant above ALL would make this add fail on null.
        ALL.add(block);
        return block;
    }

    // All stairs use the stone bricks default state as their base state.
    private static DeferredBlock<StairBlock> stairs(String name, BlockBehaviour.Properties props) {
        // The lambda runs only when the register fires, so the stone bricks state is read then and
        // not while this class loads.
        return blockWithItem(name, p -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), p), props);
    }

    public static final DeferredBlock<Block> STONE = blockWithItem("cottage_stone", Block::new, stone());
    public static final DeferredBlock<StairBlock> STONE_STAIRS = stairs("cottage_stone_stairs", stone());
    public static final DeferredBlock<SlabBlock> STONE_SLAB = blockWithItem("cottage_stone_slab",
            SlabBlock::new, stone());
    /**
     * forceSolidOn is added for the wall alone; the other stone pieces get unmodified copies.
     */
    public static final DeferredBlock<WallBlock> STONE_WALL = blockWithItem("cottage_stone_wall",
            WallBlock::new, stone().forceSolidOn());

    public static final DeferredBlock<Block> STONE_WEATHERED = blockWithItem("cottage_stone_weathered",
            Block::new, stone());
    public static final DeferredBlock<RuinFacingBlock> STONE_IVY = blockWithItem("cottage_stone_ivy",
            RuinFacingBlock::new, stone());

    // Roof tiles, plain and mossy.
    public static final DeferredBlock<Block> ROOF_TILES = blockWithItem("cottage_roof_tiles", Block::new, tiles());
    public static final DeferredBlock<StairBlock> ROOF_TILE_STAIRS = stairs("cottage_roof_tile_stairs", tiles());
    public static final DeferredBlock<SlabBlock> ROOF_TILE_SLAB = blockWithItem("cottage_roof_tile_slab",
            SlabBlock::new, tiles());

    public static final DeferredBlock<Block> ROOF_TILES_MOSSY = blockWithItem("cottage_roof_tiles_mossy",
            Block::new, tiles());
    public static final DeferredBlock<StairBlock> MOSSY_ROOF_TILE_STAIRS = stairs(
            "cottage_mossy_roof_tile_stairs", tiles());
    public static final DeferredBlock<SlabBlock> MOSSY_ROOF_TILE_SLAB = blockWithItem(
            "cottage_mossy_roof_tile_slab", SlabBlock::new, tiles());

    public static final DeferredBlock<TransparentBlock> WINDOW =
            blockWithItem("cottage_window", TransparentBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS).mapColor(MapColor.SNOW));

    public static final DeferredBlock<IronBarsBlock> WINDOW_PANE =
            blockWithItem("cottage_window_pane", IronBarsBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS_PANE).mapColor(MapColor.SNOW));

    /**
     * Registered without blockWithItem, so the door gets no simple item and is left out of ALL.
     */
    public static final DeferredBlock<DoorBlock> DOOR = BLOCKS.registerBlock("cottage_door",
            p -> new DoorBlock(BlockSetType.OAK, p),
            BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_DOOR).mapColor(MapColor.WOOD));

    /**
     * DOOR.get() is deferred to the supplier, which runs when the item register fires, after
     * blocks are registered, so the door block exists by then.
     */
    public static final DeferredItem<DoubleHighBlockItem> DOOR_ITEM = ITEMS.register("cottage_door",
            () -> new DoubleHighBlockItem(DOOR.get(), new Item.Properties()));

    static {
        // This block follows the DOOR_ITEM field in the text, so the field is already set when it
        // is added.
        EXTRA_ITEMS.add(DOOR_ITEM);
    }

    /**
     * Both registers must be attached to the mod event bus for any holder here to resolve; blocks
     * are attached before items.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }
}
