/*
 * Declares at class load every registry entry the tower needs, all under the "huntik" namespace.
 * These are the palette blocks with their items, stairs and slabs, glass, doors, furniture,
 * picture blocks, an unbreakable observatory core with its block entity type, and the structure
 * and structure-piece types. Static initialisers run top to bottom, so the deferred registers and
 * the ALL list exist before any block() call feeds them. Most blocks go through block(), which
 * adds a matching item and records the holder in ALL. Nothing reaches the game until register()
 * attaches the deferred registers to the mod event bus; only then can each holder's get() return
 * its live object.
 */
package com.jalmerel.nostradamus;

import com.jalmerel.amazon.FacingShapeBlock;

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
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All Nostradamus-owned registrations: the structure (type, piece type,
 * observatory block-entity) and the palette blocks the tower is built from.
 */
public final class NostradamusRegistry {
    /**
     * Only static fields and methods live here, so the private constructor stops anyone making an
     * instance.
     */
    private NostradamusRegistry() {}

    /**
     * These register fields, and the ALL list below them, must stay above every block field.
     * Static initialisers run in source order, and block() dereferences BLOCKS, ITEMS and ALL, so
     * a block declared above them would hit null during class init.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("huntik");
    /**
     * Items share the block ids: block() registers each BlockItem under the same name as its
     * block, so "nt_ashlar" yields both a block and an item with that id.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("huntik");
    /**
     * Holds only the observatory core's block entity type. That entry's supplier looks up the core
     * block lazily, when the block entity registry is filled, not during class init.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "huntik");
    /**
     * Piece types let saved structure pieces be rebuilt from NBT when chunks load; PIECE near the
     * end is the only entry here.
     */
    private static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_PIECE, "huntik");
    /**
     * Structure types map an id to the codec that decodes a structure's definition; STRUCTURE near
     * the end is the only entry here.
     */
    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_TYPE, "huntik");

    /** Every block registered through block(), in registration order. */
    public static final java.util.List<net.neoforged.neoforge.registries.DeferredBlock<? extends Block>> ALL =
            new java.util.ArrayList<>();

    /**
     * Shared property base. Destroy time is the given hardness and blast resistance is three times
     * it, so 1.8f gives 5.4, 0.8f gives 2.4 and the gold rib's 3f gives 9. Callers chain extra
     * settings such as requiresCorrectToolForDrops, noOcclusion or lightLevel onto the returned
     * builder.
     */
    private static BlockBehaviour.Properties props(MapColor color, net.minecraft.world.level.block.SoundType sound, float hardness) {
        // Each call starts from a fresh builder, so settings chained onto one block's properties
        // never leak into another block's.
        return BlockBehaviour.Properties.of()
                .mapColor(color).sound(sound)
                .strength(hardness, hardness * 3f);
    }

    /** Registers a block plus its BlockItem under the same id and records it in ALL. */
    private static <B extends Block> net.neoforged.neoforge.registries.DeferredBlock<B> block(
            String name, java.util.function.Function<BlockBehaviour.Properties, B> factory,
            BlockBehaviour.Properties properties) {
        // registerBlock keeps the factory and properties and only builds the block when the block
        // registry event fires. Until then the returned holder is unbound and calling get() on it
        // fails.
        var b = BLOCKS.registerBlock(name, factory, properties);
        // Adds a plain BlockItem under the same id, so every block that passes through block() can
        // also be held as an item.
        ITEMS.registerSimpleBlockItem(name, b);
        // These calls happen during static init, so ALL ends up in field declaration order. The
        // observatory core bypasses block(), so it is absent from this list.
        ALL.add(b);
        return b;
    }

    /**
     * Stone palette blocks use hardness 1.8f (resistance 5.4) with requiresCorrectToolForDrops.
     * Breaking one with a tool the game does not count as correct for it drops nothing.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> ASHLAR =
            block("nt_ashlar", Block::new, props(MapColor.SAND, SoundType.STONE, 1.8f).requiresCorrectToolForDrops());
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> ASHLAR_SHADE =
            block("nt_ashlar_shade", Block::new, props(MapColor.SAND, SoundType.STONE, 1.8f).requiresCorrectToolForDrops());
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> CORNICE =
            block("nt_cornice", Block::new, props(MapColor.SAND, SoundType.STONE, 1.8f).requiresCorrectToolForDrops());
    /**
     * Apart from the ids, only the map colour sets these stone variants apart. SLATE also supplies
     * the base state for SLATE_STAIRS further down.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> SLATE =
            block("nt_slate", Block::new, props(MapColor.COLOR_BLUE, SoundType.STONE, 1.8f).requiresCorrectToolForDrops());
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> CHIMNEY =
            block("nt_chimney", Block::new, props(MapColor.TERRACOTTA_PINK, SoundType.STONE, 1.8f).requiresCorrectToolForDrops());
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> PAVING =
            block("nt_paving", Block::new, props(MapColor.SAND, SoundType.STONE, 1.8f).requiresCorrectToolForDrops());
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> LOBBY_BRICK =
            block("nt_lobby_brick", Block::new, props(MapColor.SAND, SoundType.STONE, 1.8f).requiresCorrectToolForDrops());
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> LOBBY_FLAG =
            block("nt_lobby_flag", Block::new, props(MapColor.SAND, SoundType.STONE, 1.8f).requiresCorrectToolForDrops());
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> CELLAR_BRICK =
            block("nt_cellar_brick", Block::new, props(MapColor.COLOR_PURPLE, SoundType.STONE, 1.8f).requiresCorrectToolForDrops());
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> CELLAR_FLOOR =
            block("nt_cellar_floor", Block::new, props(MapColor.COLOR_GRAY, SoundType.STONE, 1.8f).requiresCorrectToolForDrops());
    /**
     * DAMASK, like the carpet and wallpaper blocks below, omits requiresCorrectToolForDrops, so it
     * drops even when broken by hand. It uses wool sound and hardness 0.8f, giving resistance 2.4.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> DAMASK =
            block("nt_damask", Block::new, props(MapColor.COLOR_RED, SoundType.WOOL, 0.8f));

    /**
     * The carpet blocks and the wallpaper share the same wool properties and blue map colour; they
     * differ only by id.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> CARPET =
            block("nt_carpet", Block::new, props(MapColor.COLOR_BLUE, SoundType.WOOL, 0.8f));
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> CARPET_BORDER =
            block("nt_carpet_border", Block::new, props(MapColor.COLOR_BLUE, SoundType.WOOL, 0.8f));
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> WALLPAPER =
            block("nt_wallpaper", Block::new, props(MapColor.COLOR_BLUE, SoundType.WOOL, 0.8f));
    /**
     * OBS_STONE is also the base block for OBS_STONE_STAIRS. That stair, however, copies stone
     * brick stair properties rather than the ones set here.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> OBS_STONE =
            block("nt_obs_stone", Block::new, props(MapColor.COLOR_LIGHT_GRAY, SoundType.STONE, 1.8f).requiresCorrectToolForDrops());
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> MARBLE =
            block("nt_marble", Block::new, props(MapColor.COLOR_CYAN, SoundType.STONE, 1.8f).requiresCorrectToolForDrops());
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> OBS_FLOOR =
            block("nt_obs_floor", Block::new, props(MapColor.COLOR_CYAN, SoundType.STONE, 1.8f).requiresCorrectToolForDrops());
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> OBS_FLOOR_PALE =
            block("nt_obs_floor_pale", Block::new, props(MapColor.COLOR_LIGHT_GRAY, SoundType.STONE, 1.8f).requiresCorrectToolForDrops());
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> NICHE =
            block("nt_niche", Block::new, props(MapColor.COLOR_BLUE, SoundType.STONE, 1.8f).requiresCorrectToolForDrops());
    /**
     * The gold rib is the toughest palette block: destroy time 3f, blast resistance 9, metal
     * sounds and a gold map colour.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> GOLD_RIB =
            block("nt_gold_rib", Block::new, props(MapColor.GOLD, SoundType.METAL, 3f).requiresCorrectToolForDrops());
    public static final net.neoforged.neoforge.registries.DeferredBlock<Block> PILASTER =
            block("nt_pilaster", Block::new, props(MapColor.COLOR_LIGHT_GRAY, SoundType.STONE, 1.8f).requiresCorrectToolForDrops());

    /** Glass properties: no occlusion, never view-blocking, suffocating or conducting, no mob spawns. */
    private static BlockBehaviour.Properties glassProps(MapColor color) {
        // Built on props() at 0.6f, so blast resistance is 1.8. Without noOcclusion, faces of
        // neighbouring blocks would be culled as if hidden behind a solid cube. Blocks.never is
        // vanilla's spawn predicate that answers false for every entity type, reused here rather
        // than a new lambda.
        return props(color, net.minecraft.world.level.block.SoundType.GLASS, 0.6f)
                .noOcclusion()
                .isViewBlocking((state, getter, pos) -> false)
                .isSuffocating((state, getter, pos) -> false)
                .isRedstoneConductor((state, getter, pos) -> false)
                .isValidSpawn((state, getter, pos, type) -> net.minecraft.world.level.block.Blocks.never(state, getter, pos, type));
    }

    /**
     * Each glass block pairs TransparentBlock with glassProps and the same light blue map colour.
     * Only the id sets them apart.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.TransparentBlock> WINDOW =
            block("nt_window", net.minecraft.world.level.block.TransparentBlock::new, glassProps(MapColor.COLOR_LIGHT_BLUE));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.TransparentBlock> LANCET_TOP =
            block("nt_lancet_top", net.minecraft.world.level.block.TransparentBlock::new, glassProps(MapColor.COLOR_LIGHT_BLUE));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.TransparentBlock> LANCET =
            block("nt_lancet", net.minecraft.world.level.block.TransparentBlock::new, glassProps(MapColor.COLOR_LIGHT_BLUE));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.TransparentBlock> GRID_GLASS =
            block("nt_grid_glass", net.minecraft.world.level.block.TransparentBlock::new, glassProps(MapColor.COLOR_LIGHT_BLUE));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.TransparentBlock> STAINED =
            block("nt_stained", net.minecraft.world.level.block.TransparentBlock::new, glassProps(MapColor.COLOR_LIGHT_BLUE));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.TransparentBlock> DOME_GLASS =
            block("nt_dome_glass", net.minecraft.world.level.block.TransparentBlock::new, glassProps(MapColor.COLOR_LIGHT_BLUE));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.TransparentBlock> PORTAL_TRANSOM =
            block("nt_portal_transom", net.minecraft.world.level.block.TransparentBlock::new, glassProps(MapColor.COLOR_LIGHT_BLUE));

    // Stairs take their base state from the matching palette block; stairs and slabs copy stone brick properties.
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.StairBlock> SLATE_STAIRS =
            block("nt_slate_stairs", p -> new net.minecraft.world.level.block.StairBlock(SLATE.get().defaultBlockState(), p),
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICK_STAIRS));
    /**
     * A slab needs no base state, so SlabBlock::new takes the copied properties directly.
     * ofFullCopy copies STONE_BRICK_SLAB wholesale, so the colour, sound and hardness given to
     * SLATE through props() do not carry over to its slab or stairs.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.SlabBlock> SLATE_SLAB =
            block("nt_slate_slab", net.minecraft.world.level.block.SlabBlock::new,
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICK_SLAB));
    /**
     * The base state is read inside the factory lambda, not in the initialiser. Calling
     * LOBBY_BRICK.get() during class init would fail because the holder is not yet bound. The
     * factory runs during the block registry event, after LOBBY_BRICK, registered earlier on the
     * same register, already exists.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.StairBlock> LOBBY_BRICK_STAIRS =
            block("nt_lobby_brick_stairs", p -> new net.minecraft.world.level.block.StairBlock(LOBBY_BRICK.get().defaultBlockState(), p),
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICK_STAIRS));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.SlabBlock> LOBBY_BRICK_SLAB =
            block("nt_lobby_brick_slab", net.minecraft.world.level.block.SlabBlock::new,
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICK_SLAB));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.StairBlock> CELLAR_BRICK_STAIRS =
            block("nt_cellar_brick_stairs", p -> new net.minecraft.world.level.block.StairBlock(CELLAR_BRICK.get().defaultBlockState(), p),
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICK_STAIRS));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.SlabBlock> CELLAR_BRICK_SLAB =
            block("nt_cellar_brick_slab", net.minecraft.world.level.block.SlabBlock::new,
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICK_SLAB));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.StairBlock> OBS_STONE_STAIRS =
            block("nt_obs_stone_stairs", p -> new net.minecraft.world.level.block.StairBlock(OBS_STONE.get().defaultBlockState(), p),
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICK_STAIRS));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.SlabBlock> OBS_STONE_SLAB =
            block("nt_obs_stone_slab", net.minecraft.world.level.block.SlabBlock::new,
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICK_SLAB));
    /**
     * Every stair is declared after its base block. If a stair came before its base, the get() in
     * its factory would run before that base was registered.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.StairBlock> ASHLAR_STAIRS =
            block("nt_ashlar_stairs", p -> new net.minecraft.world.level.block.StairBlock(ASHLAR.get().defaultBlockState(), p),
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICK_STAIRS));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.SlabBlock> ASHLAR_SLAB =
            block("nt_ashlar_slab", net.minecraft.world.level.block.SlabBlock::new,
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICK_SLAB));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.StairBlock> CORNICE_STAIRS =
            block("nt_cornice_stairs", p -> new net.minecraft.world.level.block.StairBlock(CORNICE.get().defaultBlockState(), p),
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICK_STAIRS));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.SlabBlock> CORNICE_SLAB =
            block("nt_cornice_slab", net.minecraft.world.level.block.SlabBlock::new,
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICK_SLAB));
    // Doors — native DoorBlock with the oak block set for all four.
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.DoorBlock> PORTAL_DOOR =
            block("nt_portal_door", p -> new net.minecraft.world.level.block.DoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType.OAK, p),
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.OAK_DOOR));
    /**
     * BlockSetType.OAK sets the opening and closing sounds and lets players open these doors by
     * hand. ofFullCopy(OAK_DOOR) brings the oak door's hardness and other properties; only the ids
     * differ across the doors.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.DoorBlock> PURPLE_DOOR =
            block("nt_purple_door", p -> new net.minecraft.world.level.block.DoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType.OAK, p),
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.OAK_DOOR));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.DoorBlock> SIDE_DOOR =
            block("nt_side_door", p -> new net.minecraft.world.level.block.DoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType.OAK, p),
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.OAK_DOOR));

    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.DoorBlock> GILT_DOOR =
            block("nt_gilt_door", p -> new net.minecraft.world.level.block.DoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType.OAK, p),
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.OAK_DOOR));

    // Furniture — FacingShapeBlocks with custom shapes from NtShapes.
    private static BlockBehaviour.Properties furnitureProps() {
        // Only DESK and DESK_CORNER use this helper; the other furniture blocks call props()
        // inline with their own sound and light settings. It gives wood sound and hardness 1.2f
        // (resistance 3.6). noOcclusion keeps these blocks from hiding neighbouring faces the way
        // a full cube would.
        return props(MapColor.COLOR_GRAY, SoundType.WOOD, 1.2f).noOcclusion();
    }

    /**
     * FacingShapeBlock receives the properties and one shape constant from NtShapes. Every
     * furniture block below follows this same pattern with its own constant.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> DESK =
            block("nt_desk", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.DESK), furnitureProps());
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> DESK_CORNER =
            block("nt_desk_corner", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.DESK_CORNER), furnitureProps());
    /**
     * Same 1.2f hardness as the desk, but with wool sound.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> OFFICE_CHAIR =
            block("nt_office_chair", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.OFFICE_CHAIR),
                    props(MapColor.COLOR_GRAY, SoundType.WOOL, 1.2f).noOcclusion());
    /**
     * lightLevel(s -> 4) ignores the state, so every state of the computer gives a constant block
     * light of 4. The sconce, lamp head and candelabra top below use 14, 15 and 13.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> COMPUTER =
            block("nt_computer", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.COMPUTER),
                    props(MapColor.COLOR_GRAY, SoundType.METAL, 1.2f).noOcclusion().lightLevel(s -> 4));
    /**
     * The sconce emits light 14. With noCollission it has no collision box, so entities pass
     * through it.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> SCONCE =
            block("nt_sconce", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.SCONCE),
                    props(MapColor.COLOR_GRAY, SoundType.LANTERN, 1.2f).noOcclusion().lightLevel(s -> 14).noCollission());
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> CABINET =
            block("nt_cabinet", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.CABINET),
                    props(MapColor.COLOR_GRAY, SoundType.METAL, 1.2f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> STANCHION =
            block("nt_stanchion", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.STANCHION),
                    props(MapColor.COLOR_GRAY, SoundType.METAL, 1.2f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> LAMP_POST =
            block("nt_lamp_post", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.LAMP_POST),
                    props(MapColor.COLOR_GRAY, SoundType.METAL, 1.2f).noOcclusion());
    /**
     * Light 15 is the maximum block light level, making the lamp head the brightest block
     * registered here.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> LAMP_HEAD =
            block("nt_lamp_head", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.LAMP_HEAD),
                    props(MapColor.COLOR_GRAY, SoundType.LANTERN, 1.2f).noOcclusion().lightLevel(s -> 15));
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> TABLE_END =
            block("nt_table_end", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.TABLE_END),
                    props(MapColor.COLOR_GRAY, SoundType.WOOD, 1.2f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> TABLE_MID =
            block("nt_table_mid", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.TABLE_MID),
                    props(MapColor.COLOR_GRAY, SoundType.WOOD, 1.2f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> HIGH_CHAIR =
            block("nt_high_chair", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.HIGH_CHAIR),
                    props(MapColor.COLOR_GRAY, SoundType.WOOD, 1.2f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> CANDELABRA =
            block("nt_candelabra", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.CANDELABRA),
                    props(MapColor.COLOR_GRAY, SoundType.METAL, 1.2f).noOcclusion());
    /**
     * The candelabra top gives light 13, while the CANDELABRA block above it sets no light level.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> CANDELABRA_TOP =
            block("nt_candelabra_top", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.CANDELABRA_TOP),
                    props(MapColor.COLOR_GRAY, SoundType.METAL, 1.2f).noOcclusion().lightLevel(s -> 13));
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> BOOKCASE =
            block("nt_bookcase", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.BOOKCASE),
                    props(MapColor.COLOR_GRAY, SoundType.WOOD, 1.2f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> BOOKCASE_TOP =
            block("nt_bookcase_top", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.BOOKCASE_TOP),
                    props(MapColor.COLOR_GRAY, SoundType.WOOD, 1.2f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> ARMOUR =
            block("nt_armour", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.ARMOUR),
                    props(MapColor.COLOR_GRAY, SoundType.METAL, 1.2f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> ARMOUR_TOP =
            block("nt_armour_top", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.ARMOUR_TOP),
                    props(MapColor.COLOR_GRAY, SoundType.METAL, 1.2f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> GLOBE =
            block("nt_globe", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.GLOBE),
                    props(MapColor.COLOR_GRAY, SoundType.WOOD, 1.2f).noOcclusion());
    /**
     * BOOKS_TABLE, FLASKS and PAPERS all add noCollission, so entities walk through them.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> BOOKS_TABLE =
            block("nt_books_table", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.BOOKS_TABLE),
                    props(MapColor.COLOR_GRAY, SoundType.WOOD, 1.2f).noOcclusion().noCollission());
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> FLASKS =
            block("nt_flasks", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.FLASKS),
                    props(MapColor.COLOR_GRAY, SoundType.GLASS, 1.2f).noOcclusion().noCollission());
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> PAPERS =
            block("nt_papers", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.PAPERS),
                    props(MapColor.COLOR_GRAY, SoundType.WOOD, 1.2f).noOcclusion().noCollission());
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> PACKING_BOX =
            block("nt_packing_box", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.PACKING_BOX),
                    props(MapColor.COLOR_GRAY, SoundType.WOOD, 1.2f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> FINIAL =
            block("nt_finial", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.FINIAL),
                    props(MapColor.COLOR_GRAY, SoundType.METAL, 1.2f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<FacingShapeBlock> RAIL =
            block("nt_rail", p -> new FacingShapeBlock(p, com.jalmerel.nostradamus.NtShapes.RAIL),
                    props(MapColor.COLOR_GRAY, SoundType.METAL, 1.2f).noOcclusion());

    // Picture blocks.
    public static final net.neoforged.neoforge.registries.DeferredBlock<NtPictureBlock> CLOCK =
            block("nt_clock", p -> new NtPictureBlock(p, 16),
                    props(MapColor.COLOR_YELLOW, net.minecraft.world.level.block.SoundType.STONE, 1.8f));

    /**
     * NtPictureBlock takes the properties plus an integer. ARMS passes 2, CLOCK and LUNETTE pass
     * 16, the art blocks and BANNER pass 1, PLAQUE and CARTOUCHE pass 2, and SCREENS passes 8.
     * CLOCK and LUNETTE keep full occlusion at 1.8f; the rest add noOcclusion at 0.8f.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<NtPictureBlock> ARMS =
            block("nt_arms", p -> new NtPictureBlock(p, 2),
                    props(MapColor.COLOR_YELLOW, net.minecraft.world.level.block.SoundType.WOOD, 0.8f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<NtPictureBlock> LUNETTE =
            block("nt_lunette", p -> new NtPictureBlock(p, 16),
                    props(MapColor.COLOR_YELLOW, net.minecraft.world.level.block.SoundType.STONE, 1.8f));

    // Flat floor picture blocks.
    public static final net.neoforged.neoforge.registries.DeferredBlock<NtFloorPictureBlock> RUG =
            block("nt_rug", p -> new NtFloorPictureBlock(p, true),
                    props(MapColor.COLOR_BLUE, net.minecraft.world.level.block.SoundType.WOOL, 0.3f));
    /**
     * NtFloorPictureBlock takes a boolean: true for RUG and false for SEAL. SEAL is stone at 1.8f
     * (resistance 5.4), while RUG is wool at 0.3f (resistance 0.9). Neither requires a tool to
     * drop.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<NtFloorPictureBlock> SEAL =
            block("nt_seal", p -> new NtFloorPictureBlock(p, false),
                    props(MapColor.COLOR_BLUE, net.minecraft.world.level.block.SoundType.STONE, 1.8f));
    /**
     * The art blocks share identical properties and the argument 1; only their ids differ.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<NtPictureBlock> ART_PORTRAIT =
            block("nt_art_portrait", p -> new NtPictureBlock(p, 1),
                    props(MapColor.COLOR_YELLOW, net.minecraft.world.level.block.SoundType.WOOD, 0.8f).noOcclusion());

    public static final net.neoforged.neoforge.registries.DeferredBlock<NtPictureBlock> ART_FIRE =
            block("nt_art_fire", p -> new NtPictureBlock(p, 1),
                    props(MapColor.COLOR_YELLOW, net.minecraft.world.level.block.SoundType.WOOD, 0.8f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<NtPictureBlock> ART_RED_HAT =
            block("nt_art_red_hat", p -> new NtPictureBlock(p, 1),
                    props(MapColor.COLOR_YELLOW, net.minecraft.world.level.block.SoundType.WOOD, 0.8f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<NtPictureBlock> ART_CASTLE =
            block("nt_art_castle", p -> new NtPictureBlock(p, 1),
                    props(MapColor.COLOR_YELLOW, net.minecraft.world.level.block.SoundType.WOOD, 0.8f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<NtPictureBlock> ART_SEA =
            block("nt_art_sea", p -> new NtPictureBlock(p, 1),
                    props(MapColor.COLOR_YELLOW, net.minecraft.world.level.block.SoundType.WOOD, 0.8f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<NtPictureBlock> ART_FIGURES =
            block("nt_art_figures", p -> new NtPictureBlock(p, 1),
                    props(MapColor.COLOR_YELLOW, net.minecraft.world.level.block.SoundType.WOOD, 0.8f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<NtPictureBlock> ART_FLOWERS =
            block("nt_art_flowers", p -> new NtPictureBlock(p, 1),
                    props(MapColor.COLOR_YELLOW, net.minecraft.world.level.block.SoundType.WOOD, 0.8f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<NtPictureBlock> BANNER =
            block("nt_banner", p -> new NtPictureBlock(p, 1),
                    props(MapColor.COLOR_YELLOW, net.minecraft.world.level.block.SoundType.WOOD, 0.8f).noOcclusion());
    /**
     * The plaque uses stone sound but only 0.8f hardness, well below the 1.8f stone palette
     * blocks.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<NtPictureBlock> PLAQUE =
            block("nt_plaque", p -> new NtPictureBlock(p, 2),
                    props(MapColor.COLOR_YELLOW, net.minecraft.world.level.block.SoundType.STONE, 0.8f).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<NtPictureBlock> CARTOUCHE =
            block("nt_cartouche", p -> new NtPictureBlock(p, 2),
                    props(MapColor.COLOR_YELLOW, net.minecraft.world.level.block.SoundType.WOOD, 0.8f).noOcclusion());
    /**
     * SCREENS is the only picture block that passes 8.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<NtPictureBlock> SCREENS =
            block("nt_screens", p -> new NtPictureBlock(p, 8),
                    props(MapColor.COLOR_YELLOW, net.minecraft.world.level.block.SoundType.WOOD, 0.8f).noOcclusion());

    /**
     * Registered directly on BLOCKS rather than through block(), so it has no BlockItem and is not
     * in ALL. A destroy time of -1 makes it unbreakable in survival, and resistance 3600000
     * matches bedrock. noLootTable means it drops nothing, and PushReaction.BLOCK stops pistons
     * from moving it.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<NtObservatoryCore> OBSERVATORY_CORE =
            BLOCKS.registerBlock("nt_observatory_core", NtObservatoryCore::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.STONE)
                            .strength(-1.0f, 3600000.0f)
                            .noLootTable()
                            .pushReaction(PushReaction.BLOCK));

    /**
     * Binds NtObservatoryCore.Entity to the core block, the only valid block for it. The supplier
     * runs when block entity types are registered, after blocks, so OBSERVATORY_CORE.get()
     * resolves then. build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NtObservatoryCore.Entity>> CORE_BE =
            BLOCK_ENTITIES.register("nt_observatory_core",
                    () -> BlockEntityType.Builder.of(NtObservatoryCore.Entity::new, OBSERVATORY_CORE.get()).build(null));

    /**
     * The outer lambda is the deferred supplier. The inner one implements StructureType, whose
     * single method returns NostradamusTowerStructure.CODEC for decoding the tower structure's
     * definition.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<NostradamusTowerStructure>> STRUCTURE =
            STRUCTURE_TYPES.register("nostradamus_tower", () -> () -> NostradamusTowerStructure.CODEC);

    /**
     * The lambda implements StructurePieceType's load method. It rebuilds a NostradamusTowerPiece
     * from the saved tag and the context's structure template manager, so a tower piece can be
     * restored when its chunk is read back.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PIECE =
            PIECE_TYPES.register("nostradamus_tower",
                    () -> (context, tag) -> new NostradamusTowerPiece(context.structureTemplateManager(), tag));

    /** Registers all deferred registers on the mod event bus. */
    public static void register(IEventBus modBus) {
        // Call this from mod construction with the mod event bus. Each register listens there for
        // its registry's event; until those events fire, every holder above stays unbound and its
        // get() fails.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        PIECE_TYPES.register(modBus);
        STRUCTURE_TYPES.register(modBus);
    }
}
