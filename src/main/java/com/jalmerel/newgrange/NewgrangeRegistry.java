/*
 * Registers all Newgrange content in the "huntik" namespace through five deferred registers for
 * blocks, items, block entities, structure piece types and structure types. The static fields
 * queue their entries as the class initializes, and register(bus) attaches the five registers so
 * the entries resolve when the registry events fire. The block helper pairs each block with a
 * same-named block item and records it in ALL. The core stone is registered directly on BLOCKS, so
 * it has no item and is left out of ALL.
 */
package com.jalmerel.newgrange;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All Newgrange content: blocks and their items, the core block entity, the structure and its piece type.
 */
public final class NewgrangeRegistry {

    /**
     * BLOCKS and ITEMS must stay declared above the block fields: static initializers run in
     * textual order, so a register declared lower down would still be null when block(...) calls
     * it.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("huntik");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("huntik");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "huntik");
    private static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_PIECE, "huntik");
    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_TYPE, "huntik");

    /**
     * Holds every block created through block(...), in declaration order. It has to be initialized
     * before the first block(...) call for the same ordering reason as the registers.
     */
    public static final List<DeferredBlock<? extends Block>> ALL = new ArrayList<>();

    private NewgrangeRegistry() {}

    /** Diggable build stone. */
    private static BlockBehaviour.Properties stone(MapColor color) {
        // Hardness 2 and blast resistance 6. With requiresCorrectToolForDrops, breaking the block
        // without the right tool drops nothing.
        return BlockBehaviour.Properties.of().mapColor(color).sound(SoundType.STONE).strength(2.0f, 6.0f).requiresCorrectToolForDrops();
    }

    /** Indestructible, unpushable stone with no loot. */
    private static BlockBehaviour.Properties fixed(MapColor color) {
        // A hardness of -1 makes the block unbreakable, the 3,600,000 resistance keeps explosions
        // from removing it, and PushReaction.BLOCK stops pistons from moving it.
        return BlockBehaviour.Properties.of().mapColor(color).sound(SoundType.STONE)
                .strength(-1.0f, 3_600_000f).noLootTable().pushReaction(PushReaction.BLOCK);
    }

    private static <B extends Block> DeferredBlock<B> block(String name, Function<BlockBehaviour.Properties, B> factory,
                                                            BlockBehaviour.Properties props) {
        // The factory receives props when the block registry fires. The item is registered under
        // the same name, so "ng_kerb" yields both the block and the item huntik:ng_kerb.
        DeferredBlock<B> block = BLOCKS.registerBlock(name, factory, props);
        ITEMS.registerSimpleBlockItem(name, block);
        ALL.add((DeferredBlock<? extends Block>) block);
        return block;
    }

    // ---- diggable build stone ----
    public static final DeferredBlock<Block> KERB = block("ng_kerb", Block::new, stone(MapColor.COLOR_GRAY));
    public static final DeferredBlock<Block> KERB_CARVED = block("ng_kerb_carved", Block::new, stone(MapColor.COLOR_GRAY));
    public static final DeferredBlock<Block> QUARTZ = block("ng_quartz", Block::new, stone(MapColor.QUARTZ));
    public static final DeferredBlock<Block> ORTHOSTAT = block("ng_orthostat", Block::new, stone(MapColor.STONE));
    public static final DeferredBlock<Block> ORTHOSTAT_CARVED = block("ng_orthostat_carved", Block::new, stone(MapColor.STONE));
    public static final DeferredBlock<Block> CORBEL = block("ng_corbel", Block::new, stone(MapColor.STONE));

    // ---- the worked stones (indestructible) ----
    public static final DeferredBlock<NgClueBlock> ENTRANCE = block("ng_entrance",
            p -> new NgClueBlock(p, "message.huntik.newgrange.entrance"), fixed(MapColor.COLOR_GRAY));
    /**
     * ENTRANCE and CLUE are the same block class and differ only in map colour and the message key
     * handed to NgClueBlock.
     */
    public static final DeferredBlock<NgClueBlock> CLUE = block("ng_clue",
            p -> new NgClueBlock(p, "message.huntik.newgrange.clue"), fixed(MapColor.STONE));
    public static final DeferredBlock<NgCarvingBlock> CARVING = block("ng_carving", NgCarvingBlock::new, fixed(MapColor.STONE));
    /**
     * noOcclusion keeps neighbouring faces rendered, as these blocks do not fill the full cube.
     */
    public static final DeferredBlock<NgBasinBlock> BASIN = block("ng_basin", NgBasinBlock::new, fixed(MapColor.STONE).noOcclusion());
    public static final DeferredBlock<NgSluiceBlock> SLUICE = block("ng_sluice", NgSluiceBlock::new, fixed(MapColor.STONE).noOcclusion());
    public static final DeferredBlock<NgChannelBlock> CHANNEL = block("ng_channel", NgChannelBlock::new, fixed(MapColor.STONE).noOcclusion());
    public static final DeferredBlock<NgSpringBlock> SPRING = block("ng_spring", NgSpringBlock::new, fixed(MapColor.WATER));
    public static final DeferredBlock<NgDoorBlock> DOOR = block("ng_door", NgDoorBlock::new, fixed(MapColor.STONE));
    /**
     * Every state of the amulet stone emits light level 7.
     */
    public static final DeferredBlock<NgAmuletStoneBlock> AMULET_STONE =
            block("ng_amulet_stone", NgAmuletStoneBlock::new,
                    fixed(MapColor.STONE).noOcclusion().lightLevel(s -> 7));
    // The core stone is indestructible and registered without a block item.
    public static final DeferredBlock<NgCoreBlock> CORE = BLOCKS.registerBlock("ng_core", NgCoreBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(-1f, 3_600_000f)
                    .noLootTable().pushReaction(PushReaction.BLOCK));

    // ---- block entity of the core stone ----
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NgCoreBlock.Entity>> CORE_BE = BLOCK_ENTITIES.register("ng_core",
            () -> BlockEntityType.Builder.of(NgCoreBlock.Entity::new, CORE.get()).build(null));

    // ---- structure + generation piece ----
    public static final DeferredHolder<StructureType<?>, StructureType<NewgrangeStructure>> STRUCTURE =
            STRUCTURE_TYPES.register("newgrange_passage_tomb", () -> () -> NewgrangeStructure.CODEC);
    /**
     * The factory rebuilds a NewgrangePiece from its saved tag when a structure loads.
     * NewgrangePiece's constructors read PIECE.get(), so this type has to be registered before any
     * piece is created or loaded.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PIECE =
            NewgrangeRegistry.PIECE_TYPES.register("newgrange_passage_tomb",
                    () -> (ctx, tag) -> new NewgrangePiece(ctx.structureTemplateManager(), tag));

    /**
     * Must be called with the mod event bus before the registries fire. Any register left
     * unattached leaves its holders unbound, and their get() calls fail.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        PIECE_TYPES.register(bus);
        STRUCTURE_TYPES.register(bus);
    }
}
