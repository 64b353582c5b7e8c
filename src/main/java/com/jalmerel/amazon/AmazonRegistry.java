/*
 * Creates the wing's blocks, block items, spawn-marker block entity type and village piece type in
 * the "huntik" namespace through NeoForge deferred registers. Each public field queues its entry
 * while the class initialises, but the objects exist only after register(bus) has attached the
 * four registers and the game's registry events have run, so get() on a holder is valid only after
 * that. The block() helper pairs each decorative block with a same-named item and records it in
 * ALL. The scenery properties from story() make several blocks unbreakable, and the piece type
 * rebuilds a saved village piece from its tag.
 */
package com.jalmerel.amazon;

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
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Amazon wing's own registry set: blocks, items, the spawn marker's block entity and the village
 * structure piece.
 */
public final class AmazonRegistry {

    /**
     * Static fields initialise in text order. These registers and ALL must therefore stay above
     * every field that registers through them; an entry declared earlier would find them still
     * null.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("huntik");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("huntik");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "huntik");
    private static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_PIECE, "huntik");

    /** Every wing block registered together with an item form. */
    public static final List<DeferredBlock<? extends Block>> ALL = new ArrayList<>();

    private AmazonRegistry() {}

    // ──────────────────────────────────────────────────────────────────────  BLOCKS

    // Stone blocks copy stone bricks with their own map colour; hardness and resistance follow the
    // copied block.

    private static BlockBehaviour.Properties stone(MapColor colour) {
        // ofFullCopy takes every property of stone bricks, including sound, strength and tool
        // requirement, and only the map colour is replaced, so amz_stone_warm behaves like stone
        // bricks but shows as yellow terracotta on maps.
        return BlockBehaviour.Properties.ofFullCopy(Blocks.STONE_BRICKS).mapColor(colour);
    }

    /**
     * Copies spruce planks and also lets nearby lava set the block alight; shared by the timber
     * block and the spear rack.
     */
    private static BlockBehaviour.Properties wood() {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_PLANKS).ignitedByLava();
    }

    /**
     * The mossy variants use exactly the same properties as their plain stones and differ here
     * only by id.
     */
    public static final DeferredBlock<Block> STONE = block("amz_stone", Block::new, stone(MapColor.SAND));
    public static final DeferredBlock<Block> STONE_MOSSY = block("amz_stone_mossy", Block::new, stone(MapColor.SAND));
    public static final DeferredBlock<Block> STONE_WARM = block("amz_stone_warm", Block::new,
            stone(MapColor.TERRACOTTA_YELLOW));
    public static final DeferredBlock<Block> STONE_WARM_MOSSY = block("amz_stone_warm_mossy", Block::new,
            stone(MapColor.TERRACOTTA_YELLOW));
    public static final DeferredBlock<Block> STONE_OLD = block("amz_stone_old", Block::new,
            stone(MapColor.TERRACOTTA_LIGHT_GRAY));
    public static final DeferredBlock<Block> BRICKS = block("amz_bricks", Block::new,
            stone(MapColor.TERRACOTTA_YELLOW));

    public static final DeferredBlock<Block> FRIEZE = block("amz_frieze", Block::new, stone(MapColor.SAND));

    public static final DeferredBlock<Block> FRIEZE_WARM = block("amz_frieze_warm", Block::new,
            stone(MapColor.TERRACOTTA_YELLOW));
    public static final DeferredBlock<Block> FLOOR = block("amz_floor", Block::new, stone(MapColor.SAND));

    public static final DeferredBlock<Block> DISC = block("amz_disc", Block::new, stone(MapColor.SAND));

    /**
     * A full copy of green wool, so it takes wool's sound, strength and map colour.
     */
    public static final DeferredBlock<Block> CLOTH = block("amz_cloth", Block::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.GREEN_WOOL));
    public static final DeferredBlock<Block> TIMBER =
            block("amz_wood", Block::new, wood());
    /**
     * RotatedPillarBlock adds an axis state on top of the shared sand-coloured stone properties.
     */
    public static final DeferredBlock<RotatedPillarBlock> PILLAR =
            block("amz_pillar", RotatedPillarBlock::new, stone(MapColor.SAND));

    /**
     * StairBlock takes a base state, and both stair fields pass stone bricks rather than an Amazon
     * stone, so the warm stairs use the stone-brick state too.
     */
    public static final DeferredBlock<StairBlock> STONE_STAIRS = block("amz_stone_stairs",
            properties -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), properties),
            stone(MapColor.SAND));
    public static final DeferredBlock<SlabBlock> STONE_SLAB =
            block("amz_stone_slab", SlabBlock::new, stone(MapColor.SAND));

    /**
     * forceSolidOn is set on both walls, as vanilla walls have it.
     */
    public static final DeferredBlock<WallBlock> STONE_WALL =
            block("amz_stone_wall", WallBlock::new, stone(MapColor.SAND).forceSolidOn());

    public static final DeferredBlock<StairBlock> WARM_STAIRS = block("amz_stone_warm_stairs",
            properties -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), properties),
            stone(MapColor.TERRACOTTA_YELLOW));
    public static final DeferredBlock<SlabBlock> WARM_SLAB =
            block("amz_stone_warm_slab", SlabBlock::new, stone(MapColor.TERRACOTTA_YELLOW));

    public static final DeferredBlock<WallBlock> WARM_WALL =
            block("amz_stone_warm_wall", WallBlock::new, stone(MapColor.TERRACOTTA_YELLOW).forceSolidOn());

    /**
     * FacingShapeBlock.HEAD selects the shape, and noOcclusion keeps neighbouring faces drawn
     * behind that shape.
     */
    public static final DeferredBlock<FacingShapeBlock> HEAD =
            block("amz_head", properties -> new FacingShapeBlock(properties, FacingShapeBlock.HEAD),
                    stone(MapColor.TERRACOTTA_YELLOW).noOcclusion());

    /**
     * Built on wood() rather than stone, so unlike the head it can be ignited by lava.
     */
    public static final DeferredBlock<FacingShapeBlock> SPEAR_RACK =
            block("amz_spear_rack", properties -> new FacingShapeBlock(properties, FacingShapeBlock.RACK),
                    wood().noOcclusion());

    /** Wicker mesh: see-through, never suffocates, and no mob may spawn on it. */
    public static final DeferredBlock<TransparentBlock> WICKER = block("amz_wicker", TransparentBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_PLANKS)
                    .sound(SoundType.BAMBOO_WOOD)
                    .noOcclusion()
                    .isViewBlocking((state, getter, pos) -> false)
                    .isSuffocating((state, getter, pos) -> false)
                    .isValidSpawn((state, getter, pos, type) -> false));

    /** The cage gate, opened and shut by right-click. */
    public static final DeferredBlock<CageDoorBlock> CAGE_DOOR =
            block("amz_cage_door", CageDoorBlock::new,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_PLANKS)
                            .sound(SoundType.BAMBOO_WOOD)
                            .noOcclusion());

    /** Rope: no collision, breaks instantly. */
    public static final DeferredBlock<RopeBlock> ROPE = block("amz_rope", RopeBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.WHITE_WOOL)
                    .noCollission()
                    .noOcclusion()
                    .instabreak());

    // ── The statue ──

    public static final DeferredBlock<DianaStatueBlock> DIANA = block("amz_diana", DianaStatueBlock::new,
            story(MapColor.QUARTZ, SoundType.STONE).noOcclusion());

    /** The statue's body, registered without an item form. */
    public static final DeferredBlock<StatueBodyBlock> STATUE_BODY = BLOCKS.registerBlock("amz_statue_body",
            StatueBodyBlock::new, story(MapColor.QUARTZ, SoundType.STONE).noOcclusion());

    /**
     * Unlike the statue and the chest, the plinth keeps occlusion and has no shape override, so it
     * culls neighbouring faces as a full cube.
     */
    public static final DeferredBlock<DianaPlinthBlock> PLINTH = block("amz_plinth", DianaPlinthBlock::new,
            story(MapColor.TERRACOTTA_LIGHT_GRAY, SoundType.STONE));

    /**
     * Story scenery like the statue, but with wood sounds and a brown map colour.
     */
    public static final DeferredBlock<MetzChestBlock> METZ_CHEST = block("amz_metz_chest", MetzChestBlock::new,
            story(MapColor.COLOR_BROWN, SoundType.WOOD).noOcclusion());

    /**
     * The invisible spawn marker — see {@link AmazonMarkerBlock}. Registered without an item form and
     * drops nothing.
     */
    public static final DeferredBlock<AmazonMarkerBlock> SPAWN_MARKER = BLOCKS.registerBlock("amz_spawn_marker",
            AmazonMarkerBlock::new,
            BlockBehaviour.Properties.of()
                    .noCollission()
                    .noLootTable()
                    .strength(-1.0f, 3.6E6f)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK));

    /**
     * The builder runs inside the supplier during block-entity registration, which comes after
     * blocks are registered, so SPAWN_MARKER.get() resolves there; at class initialisation it
     * would fail because the block does not exist yet.
     */
    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<AmazonMarkerBlock.Marker>> SPAWN_MARKER_BE = BLOCK_ENTITIES.register(
            "amz_spawn_marker", () -> BlockEntityType.Builder
                    .of(AmazonMarkerBlock.Marker::new, SPAWN_MARKER.get()).build(null));

    /** Unbreakable scenery that drops nothing and cannot be pushed. */
    private static BlockBehaviour.Properties story(
            MapColor color, SoundType sound) {
        // Hardness -1 makes the block unbreakable outside creative, the huge resistance stops
        // explosions, noLootTable leaves no drops and PushReaction.BLOCK stops pistons. Fields
        // above this declaration can call it because methods, unlike fields, need no
        // initialisation order.
        return BlockBehaviour.Properties.of()
                .mapColor(color).sound(sound)
                .strength(-1.0f, 3600000.0f)
                .noLootTable()
                .pushReaction(PushReaction.BLOCK);
    }

    // ──────────────────────────────────────────────────────────────────────  ITEMS

    public static final DeferredItem<KeepsakeItem> METZ_KEY = ITEMS.registerItem("amazon_queen_key",
            properties -> new KeepsakeItem(properties, "amazon_queen_key"),
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Each keepsake also hands its own registry name to the KeepsakeItem constructor, so a rename
     * has to change both strings; all keepsakes stack to one.
     */
    public static final DeferredItem<KeepsakeItem> WEDDING_PHOTO = ITEMS.registerItem("metz_wedding_photograph",
            properties -> new KeepsakeItem(properties, "metz_wedding_photograph"),
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final DeferredItem<KeepsakeItem> WEDDING_DRESS = ITEMS.registerItem("amazon_wedding_dress",
            properties -> new KeepsakeItem(properties, "amazon_wedding_dress"),
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    // ──────────────────────────────────────────────────────────────────────  THE RITE

    /** The Rite of the Circle, a four-page written book. */
    public static final DeferredItem<RiteScrollItem> RITE = ITEMS.registerItem("amazon_rite_of_the_circle",
            RiteScrollItem::new,
            new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.UNCOMMON)
                    .component(DataComponents.WRITTEN_BOOK_CONTENT, rite()));

    /**
     * Runs once while RITE's field initialises. Each page is a translatable component keyed
     * book.huntik.amazon_rite.page1 through page4, so raising the loop bound needs matching
     * language keys. The title is plain text, generation 0 marks an original, and the final true
     * sets the resolved flag.
     */
    private static WrittenBookContent rite() {
        List<Filterable<Component>> pages = new ArrayList<>();
        for (int page = 1; page <= 4; page++) {
            pages.add(Filterable.passThrough(Component.translatable("book.huntik.amazon_rite.page" + page)));
        }
        return new WrittenBookContent(Filterable.passThrough("The Rite of the Circle"), "The Amazons",
                0, pages, true);
    }

    // ──────────────────────────────────────────────────────────────────────  WORLDGEN

    public static final DeferredHolder<StructurePieceType, StructurePieceType>
            PIECE = PIECE_TYPES.register("amazon_village_template",
                    () -> (StructurePieceType) (context, tag) ->
                            new AmazonVillageTemplatePiece(context.structureTemplateManager(), tag));

    /** Registers a block with a simple item form and records it in {@link #ALL}. */
    private static <B extends Block> DeferredBlock<B> block(String id,
                                                           Function<BlockBehaviour.Properties, B> factory,
                                                           BlockBehaviour.Properties properties) {
        // Block and item share the id. Blocks registered straight through BLOCKS, such as the
        // statue body and the spawn marker, get neither an item nor a place in ALL.
        DeferredBlock<B> block = BLOCKS.registerBlock(id, factory, properties);
        ITEMS.registerSimpleBlockItem(id, block);
        ALL.add(block);
        return block;
    }

    /**
     * Attaches each register to the mod event bus so that its entries are created when that
     * registry's event fires. It has to run during mod construction, before those events; calling
     * get() on any holder earlier throws.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        PIECE_TYPES.register(bus);
    }
}
