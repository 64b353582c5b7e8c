/*
 * Declares and queues the blocks, block items, two block entity types, one entity type, two
 * structure types and three structure piece types, all under the huntik namespace. Class
 * initialization runs the static field initializers from top to bottom. Each initializer adds an
 * entry to one of six DeferredRegister instances and gets back a holder that resolves only after
 * registration. Small helper methods build a fresh BlockBehaviour.Properties for each block, and
 * two helpers also record each block they register in a public list. Calling register with the mod
 * event bus hands all six registers to NeoForge, which creates the entries during its registry
 * events.
 */
package com.jalmerel.poseidon;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the blocks, items, block entities, entity and structure types. */
public final class PoseidonRegistry {

    /**
     * Static holder only; the private constructor keeps the class from being instantiated.
     */
    private PoseidonRegistry() {}

    /**
     * Every register here uses the namespace huntik, so an id such as riddle_relief becomes
     * huntik:riddle_relief. These fields must be declared before any initializer that calls
     * registerBlock or registerSimpleBlockItem, because static fields are assigned in source order
     * and a register declared later would still be null at that point.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("huntik");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("huntik");
    /**
     * Block entity types, whose suppliers look up their owning block holder; those suppliers run
     * only when NeoForge fires this registry's event, not at class load.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "huntik");

    /**
     * Entity types, keyed by the built-in ENTITY_TYPE registry; in this class it holds only the
     * blue_box entry further down.
     */
    private static final DeferredRegister<net.minecraft.world.entity.EntityType<?>> ENTITIES =
            DeferredRegister.create(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, "huntik");

    /** Structural stonework: unmineable framework for built structures. */
    private static BlockBehaviour.Properties structural() {
        // Hardness -1 makes the block unbreakable in survival, and the 3,600,000 resistance keeps
        // explosions from destroying it. noLootTable means nothing drops, and PushReaction.BLOCK
        // stops pistons from moving it. A new Properties is built on each call, so chained
        // additions such as noOcclusion change only the block they are passed to.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.STONE)
                .strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.TUFF_BRICKS)
                .noLootTable()
                .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK);
    }

    /**
     * Registered through BLOCKS alone: unlike the helper-made blocks below, it gets no block item
     * and is added to neither RUIN_BLOCKS nor TEMPLE_BLOCKS. noOcclusion keeps it from hiding the
     * faces of neighbouring blocks.
     */
    public static final DeferredBlock<RiddleReliefBlock> RIDDLE_RELIEF =
            BLOCKS.registerBlock("riddle_relief", RiddleReliefBlock::new,
                    structural().noOcclusion());

    /**
     * Same item-less structural registration as the relief, with its own block class.
     */
    public static final DeferredBlock<RiddleHandBlock> RIDDLE_HAND =
            BLOCKS.registerBlock("riddle_hand", RiddleHandBlock::new,
                    structural().noOcclusion());

    /**
     * Copies every property of deepslate bricks, including hardness, sound and tool rule, and
     * changes only the map color, so ruin blocks mine and sound like deepslate bricks.
     */
    private static BlockBehaviour.Properties ruin() {
        return BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.DEEPSLATE_BRICKS)
                .mapColor(MapColor.TERRACOTTA_GRAY);
    }

    /**
     * Filled by ruinBlock, in declaration order, as the fields below initialize, so it is complete
     * once class initialization finishes. It must be declared above the first ruinBlock call, or
     * add would run on a null list.
     */
    public static final java.util.List<net.neoforged.neoforge.registries.DeferredBlock<? extends net.minecraft.world.level.block.Block>> RUIN_BLOCKS
            = new java.util.ArrayList<>();

    /**
     * Shared registration for the ruin set. Each block gets ruin() properties, a plain block item
     * under the same id, and an entry in RUIN_BLOCKS. The factory receives the Properties, so both
     * constructor references like Block::new and lambdas that wrap StairBlock fit.
     */
    private static <B extends net.minecraft.world.level.block.Block>
    net.neoforged.neoforge.registries.DeferredBlock<B> ruinBlock(
            String id, java.util.function.Function<BlockBehaviour.Properties, B> factory) {
        // The returned DeferredBlock is only a holder, and the Block object exists only after the
        // registry event, so nothing here calls get().
        var block = BLOCKS.registerBlock(id, factory, ruin());
        // The item reuses the block's id; for example, huntik:baselaird_ruin_stone names both.
        // Blocks and items are separate registries, so the shared id does not collide.
        ITEMS.registerSimpleBlockItem(id, block);
        RUIN_BLOCKS.add(block);
        return block;
    }

    /**
     * Plain cube variants use Block::new. The id string is the registry path, so changing it
     * changes the id that saved worlds and resource files refer to.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> RUIN_BRICKS
            = ruinBlock("baselaird_ruin_bricks", net.minecraft.world.level.block.Block::new);
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> RUIN_BRICKS_CRACKED
            = ruinBlock("baselaird_ruin_bricks_cracked", net.minecraft.world.level.block.Block::new);
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> RUIN_BRICKS_WEATHERED
            = ruinBlock("baselaird_ruin_bricks_weathered", net.minecraft.world.level.block.Block::new);
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> RUIN_BRICKS_MOSSY
            = ruinBlock("baselaird_ruin_bricks_mossy", net.minecraft.world.level.block.Block::new);
    /**
     * The lambda adapts StairBlock's two-argument constructor to the one-argument factory, passing
     * the deepslate bricks default state as the stair's base state. The stair's own properties
     * still come from ruin().
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.StairBlock> RUIN_BRICK_STAIRS
            = ruinBlock("baselaird_ruin_brick_stairs",
            p -> new net.minecraft.world.level.block.StairBlock(
                    net.minecraft.world.level.block.Blocks.DEEPSLATE_BRICKS.defaultBlockState(), p));
    /**
     * SlabBlock::new fits the factory directly; bottom, top and double halves are handled by
     * SlabBlock's own block state.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.SlabBlock> RUIN_BRICK_SLAB
            = ruinBlock("baselaird_ruin_brick_slab", net.minecraft.world.level.block.SlabBlock::new);
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> RUIN_STONE
            = ruinBlock("baselaird_ruin_stone", net.minecraft.world.level.block.Block::new);
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> RUIN_STONE_CARVED
            = ruinBlock("baselaird_ruin_stone_carved", net.minecraft.world.level.block.Block::new);
    /**
     * RotatedPillarBlock adds an axis property, so this block can be placed along X, Y or Z.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.RotatedPillarBlock> RUIN_PILLAR
            = ruinBlock("baselaird_ruin_pillar", net.minecraft.world.level.block.RotatedPillarBlock::new);
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> RUIN_PILLAR_BASE
            = ruinBlock("baselaird_ruin_pillar_base", net.minecraft.world.level.block.Block::new);
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> RUIN_PILLAR_CAP
            = ruinBlock("baselaird_ruin_pillar_cap", net.minecraft.world.level.block.Block::new);
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> RUIN_TRIM
            = ruinBlock("baselaird_ruin_trim", net.minecraft.world.level.block.Block::new);
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> RUIN_TILE
            = ruinBlock("baselaird_ruin_tile", net.minecraft.world.level.block.Block::new);
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> RUIN_TILE_CRACKED
            = ruinBlock("baselaird_ruin_tile_cracked", net.minecraft.world.level.block.Block::new);
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> RUIN_TILE_CARVED
            = ruinBlock("baselaird_ruin_tile_carved", net.minecraft.world.level.block.Block::new);
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.SlabBlock> RUIN_TILE_SLAB
            = ruinBlock("baselaird_ruin_tile_slab", net.minecraft.world.level.block.SlabBlock::new);

    /**
     * Both carved ruin faces use RuinFacingBlock; the factory shape lets the custom class take
     * ruin() properties just like the vanilla classes.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<RuinFacingBlock> SYMBOL_BLOCK
            = ruinBlock("baselaird_symbol_block", RuinFacingBlock::new);
    public static final net.neoforged.neoforge.registries.DeferredBlock<RuinFacingBlock> RELIEF_BLOCK
            = ruinBlock("baselaird_relief_block", RuinFacingBlock::new);

    /**
     * Stone bricks copy with a white terracotta map color, used by the marble family and the
     * trident block.
     */
    private static BlockBehaviour.Properties marble() {
        return BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICKS)
                .mapColor(MapColor.TERRACOTTA_WHITE);
    }

    /**
     * Stone bricks copy that differs from marble() only by its sand map color.
     */
    private static BlockBehaviour.Properties ashlar() {
        return BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICKS)
                .mapColor(MapColor.SAND);
    }

    /** Sealed temple stone: unbreakable, immovable and without loot. */
    private static BlockBehaviour.Properties sealed() {
        // Hardness -1, 3,600,000 resistance, no loot table and PushReaction.BLOCK keep these
        // blocks unmineable and immovable. Callers may chain further settings onto the returned
        // object, as the vault stone and column veil do.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.TERRACOTTA_WHITE)
                .strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.STONE)
                .requiresCorrectToolForDrops()
                .noLootTable()
                .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK);
    }

    /**
     * Collects every block registered through templeBlock, in declaration order. Like RUIN_BLOCKS,
     * it must be declared before the first templeBlock call.
     */
    public static final java.util.List<net.neoforged.neoforge.registries.DeferredBlock<? extends net.minecraft.world.level.block.Block>> TEMPLE_BLOCKS
            = new java.util.ArrayList<>();

    /**
     * Same as ruinBlock except that the caller supplies the Properties. This lets temple blocks
     * mix marble, ashlar, sealed, hall, green, gold and pale stone while still gaining an item and
     * a TEMPLE_BLOCKS entry.
     */
    private static <B extends net.minecraft.world.level.block.Block>
    net.neoforged.neoforge.registries.DeferredBlock<B> templeBlock(
            String id, java.util.function.Function<BlockBehaviour.Properties, B> factory,
            BlockBehaviour.Properties props) {
        var block = BLOCKS.registerBlock(id, factory, props);
        ITEMS.registerSimpleBlockItem(id, block);
        TEMPLE_BLOCKS.add(block);
        return block;
    }

    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> POSEIDON_MARBLE
            = templeBlock("poseidon_marble", net.minecraft.world.level.block.Block::new, marble());
    /**
     * The fluted and cracked fluted marble are RotatedPillarBlock, so their axis follows
     * placement, while plain marble and the column base stay simple cubes.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.RotatedPillarBlock> POSEIDON_MARBLE_FLUTED
            = templeBlock("poseidon_marble_fluted", net.minecraft.world.level.block.RotatedPillarBlock::new, marble());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.RotatedPillarBlock> POSEIDON_MARBLE_FLUTED_CRACKED
            = templeBlock("poseidon_marble_fluted_cracked", net.minecraft.world.level.block.RotatedPillarBlock::new, marble());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> POSEIDON_COLUMN_BASE
            = templeBlock("poseidon_column_base", net.minecraft.world.level.block.Block::new, marble());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.RotatedPillarBlock> POSEIDON_COLUMN_CAPITAL
            = templeBlock("poseidon_column_capital", net.minecraft.world.level.block.RotatedPillarBlock::new, marble());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> POSEIDON_ENTABLATURE
            = templeBlock("poseidon_entablature", net.minecraft.world.level.block.Block::new, marble());
    /**
     * Temple stairs take the stone bricks default state as their base state, matching the stone
     * bricks copy inside marble().
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.StairBlock> POSEIDON_MARBLE_STAIRS
            = templeBlock("poseidon_marble_stairs", p -> new net.minecraft.world.level.block.StairBlock(
            net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState(), p), marble());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.SlabBlock> POSEIDON_MARBLE_SLAB
            = templeBlock("poseidon_marble_slab", net.minecraft.world.level.block.SlabBlock::new, marble());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> POSEIDON_PAVING
            = templeBlock("poseidon_paving", net.minecraft.world.level.block.Block::new, marble());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> POSEIDON_PAVING_CRACKED
            = templeBlock("poseidon_paving_cracked", net.minecraft.world.level.block.Block::new, marble());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.SlabBlock> POSEIDON_PAVING_SLAB
            = templeBlock("poseidon_paving_slab", net.minecraft.world.level.block.SlabBlock::new, marble());

    /**
     * The ashlar variants share one properties helper and differ from the marble blocks only in
     * map color.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> POSEIDON_ASHLAR
            = templeBlock("poseidon_ashlar", net.minecraft.world.level.block.Block::new, ashlar());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> POSEIDON_ASHLAR_CRACKED
            = templeBlock("poseidon_ashlar_cracked", net.minecraft.world.level.block.Block::new, ashlar());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.SlabBlock> POSEIDON_ASHLAR_SLAB
            = templeBlock("poseidon_ashlar_slab", net.minecraft.world.level.block.SlabBlock::new, ashlar());
    /**
     * The carved panel uses ashlar properties and the trident uses marble, though both are
     * RuinFacingBlock.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<RuinFacingBlock> POSEIDON_CARVED_PANEL
            = templeBlock("poseidon_carved_panel", RuinFacingBlock::new, ashlar());
    public static final net.neoforged.neoforge.registries.DeferredBlock<RuinFacingBlock> POSEIDON_TRIDENT
            = templeBlock("poseidon_trident", RuinFacingBlock::new, marble());

    /**
     * The later mapColor call replaces the color set inside sealed(), so this block shows brown on
     * maps while keeping the sealed strength, loot and push rules.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> POSEIDON_VAULT_STONE
            = templeBlock("poseidon_vault_stone", net.minecraft.world.level.block.Block::new,
            sealed().mapColor(MapColor.TERRACOTTA_BROWN));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.RotatedPillarBlock> POSEIDON_COLUMN_SEALED
            = templeBlock("poseidon_column_sealed", net.minecraft.world.level.block.RotatedPillarBlock::new, sealed());
    /**
     * dynamicShape makes the game ask the block for its shape each time instead of using a cached
     * one. isSuffocating returning false means an entity inside it takes no suffocation damage,
     * while isViewBlocking returning true keeps it counted as blocking the view.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<ColumnVeilBlock> POSEIDON_COLUMN_VEIL
            = templeBlock("poseidon_column_veil", ColumnVeilBlock::new,
            sealed().dynamicShape()
                    .isSuffocating((s, g, p) -> false)
                    .isViewBlocking((s, g, p) -> true));
    /**
     * Sealed guardian block; the block entity type registered further down under the same id lists
     * it as its only valid block.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<ColumnGuardianBlock> POSEIDON_COLUMN_GUARDIAN
            = templeBlock("poseidon_column_guardian", ColumnGuardianBlock::new, sealed());

    /**
     * The hall, green, gold and pale helpers each copy stone bricks and differ by map color.
     * pale() also sets noOcclusion, so every block built from it lets neighbouring faces render.
     */
    private static BlockBehaviour.Properties hall() {
        return BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICKS)
                .mapColor(MapColor.TERRACOTTA_BROWN);
    }
    private static BlockBehaviour.Properties green() {
        return BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICKS)
                .mapColor(MapColor.TERRACOTTA_GREEN);
    }
    private static BlockBehaviour.Properties gold() {
        return BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICKS)
                .mapColor(MapColor.GOLD);
    }
    private static BlockBehaviour.Properties pale() {
        return BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICKS)
                .mapColor(MapColor.TERRACOTTA_WHITE).noOcclusion();
    }

    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> HALL_BLOCK
            = templeBlock("poseidon_hall_block", net.minecraft.world.level.block.Block::new, hall());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> HALL_BLOCK_CRACKED
            = templeBlock("poseidon_hall_block_cracked", net.minecraft.world.level.block.Block::new, hall());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> HALL_BLOCK_MOSSY
            = templeBlock("poseidon_hall_block_mossy", net.minecraft.world.level.block.Block::new, hall());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> HALL_VAULT
            = templeBlock("poseidon_hall_vault", net.minecraft.world.level.block.Block::new, hall());
    /**
     * lightLevel takes a function of the block state; returning 14 for every state makes the lamp
     * always emit light 14, on a scale that peaks at 15.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> HALL_LAMP
            = templeBlock("poseidon_hall_lamp", net.minecraft.world.level.block.Block::new,
            hall().lightLevel(s -> 14));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.SlabBlock> HALL_SLAB
            = templeBlock("poseidon_hall_slab", net.minecraft.world.level.block.SlabBlock::new, hall());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.StairBlock> HALL_STAIRS
            = templeBlock("poseidon_hall_stairs", p -> new net.minecraft.world.level.block.StairBlock(
            net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState(), p), hall());

    /**
     * The statue pieces rely on pale(), which already includes noOcclusion, so nothing is chained
     * here.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> STATUE_PEDESTAL
            = templeBlock("poseidon_statue_pedestal", net.minecraft.world.level.block.Block::new, pale());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> STATUE_ROBE
            = templeBlock("poseidon_statue_robe", net.minecraft.world.level.block.Block::new, pale());
    public static final net.neoforged.neoforge.registries.DeferredBlock<RuinFacingBlock> STATUE_FIGURE
            = templeBlock("poseidon_statue_figure", RuinFacingBlock::new, pale());

    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> GREEN_STONE
            = templeBlock("poseidon_green_stone", net.minecraft.world.level.block.Block::new, green());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> GREEN_STONE_CRACKED
            = templeBlock("poseidon_green_stone_cracked", net.minecraft.world.level.block.Block::new, green());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> GREEN_STONE_MOSSY
            = templeBlock("poseidon_green_stone_mossy", net.minecraft.world.level.block.Block::new, green());
    /**
     * Same state-independent light function as the hall lamp, at level 12.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> GREEN_STONE_LIT
            = templeBlock("poseidon_green_stone_lit", net.minecraft.world.level.block.Block::new,
            green().lightLevel(s -> 12));
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> GREEN_FLOOR
            = templeBlock("poseidon_green_floor", net.minecraft.world.level.block.Block::new, green());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> GREEN_FLOOR_CRACKED
            = templeBlock("poseidon_green_floor_cracked", net.minecraft.world.level.block.Block::new, green());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.RotatedPillarBlock> GREEN_FLOOR_SCARRED
            = templeBlock("poseidon_green_floor_scarred", net.minecraft.world.level.block.RotatedPillarBlock::new, green());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.SlabBlock> GREEN_SLAB
            = templeBlock("poseidon_green_slab", net.minecraft.world.level.block.SlabBlock::new, green());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.StairBlock> GREEN_STAIRS
            = templeBlock("poseidon_green_stairs", p -> new net.minecraft.world.level.block.StairBlock(
            net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState(), p), green());

    /**
     * noOcclusion is chained onto a fresh green() copy, so only the column and capital stop
     * occluding, not the other green blocks.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> GREEN_COLUMN
            = templeBlock("poseidon_green_column", net.minecraft.world.level.block.Block::new,
            green().noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> GREEN_CAPITAL
            = templeBlock("poseidon_green_capital", net.minecraft.world.level.block.Block::new,
            green().noOcclusion());
    /**
     * The gold column is a RotatedPillarBlock with gold() properties as they stand, while the
     * capital adds noOcclusion.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.RotatedPillarBlock> GOLD_COLUMN
            = templeBlock("poseidon_gold_column", net.minecraft.world.level.block.RotatedPillarBlock::new, gold());
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> GOLD_CAPITAL
            = templeBlock("poseidon_gold_capital", net.minecraft.world.level.block.Block::new,
            gold().noOcclusion());
    /**
     * Starts from gold(), then the later strength call overrides the copied stone bricks values
     * with hardness -1 and 3,600,000 resistance, and noLootTable removes drops. The result cannot
     * be mined and yields nothing.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<GoldDoorBlock> GOLD_DOOR
            = templeBlock("poseidon_gold_door", GoldDoorBlock::new,
            gold().noOcclusion().strength(-1.0F, 3_600_000.0F).noLootTable());
    /**
     * PartFacingBlock with gold() properties; it is the only block here built from that class.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<PartFacingBlock> HORSE_RELIEF
            = templeBlock("poseidon_horse_relief", PartFacingBlock::new, gold());
    /**
     * The niche arch and urn combine green() with noOcclusion, so each gets its own properties
     * copy.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<RuinFacingBlock> NICHE_ARCH
            = templeBlock("poseidon_niche_arch", RuinFacingBlock::new, green().noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<RuinFacingBlock> NICHE_URN
            = templeBlock("poseidon_niche_urn", RuinFacingBlock::new, green().noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredBlock<RuinFacingBlock> WALL_SHARD
            = templeBlock("poseidon_wall_shard", RuinFacingBlock::new, green());
    /**
     * The field is declared as DeferredBlock of Block, so B is inferred as Block and callers see a
     * plain Block. RubbleBlock-specific members need a cast.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> RUBBLE
            = templeBlock("poseidon_rubble", RubbleBlock::new, green().noOcclusion());
    /**
     * Builder.of lists POSEIDON_COLUMN_GUARDIAN as the only valid block for this block entity
     * type. The get() call sits inside the supplier because the block holder resolves only after
     * blocks are registered. build(null) passes no data fixer type.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
                net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<ColumnGuardianBlockEntity>>
            COLUMN_GUARDIAN_BE = BLOCK_ENTITIES.register("poseidon_column_guardian",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(
                    ColumnGuardianBlockEntity::new,
                    POSEIDON_COLUMN_GUARDIAN.get()).build(null));

    /**
     * Same pattern for the riddle relief. Its id matches the block's, which is allowed because
     * blocks and block entity types live in different registries.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
                net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<RiddleReliefBlockEntity>>
            RIDDLE_RELIEF_BE = BLOCK_ENTITIES.register("riddle_relief",
                    () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(
                            RiddleReliefBlockEntity::new,
                            RIDDLE_RELIEF.get()).build(null));

    /**
     * The hitbox is 0.8 wide and 0.7 tall. Clients track the entity within 8 chunks and receive
     * position updates every 2 ticks, and fireImmune stops fire and lava damage. The string passed
     * to build repeats the registry id.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
                net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<SpiritBoxEntity>>
            SPIRIT_BOX = ENTITIES.register("blue_box", () -> net.minecraft.world.entity.EntityType.Builder
                    .of(SpiritBoxEntity::new, net.minecraft.world.entity.MobCategory.MISC)
                    .sized(0.8F, 0.7F).clientTrackingRange(8).updateInterval(2)
                    .fireImmune()
                    .build("blue_box"));

    /**
     * Structure types and structure piece types get their own registers; like the others, they
     * take effect only once register(bus) runs.
     */
    private static final net.neoforged.neoforge.registries.DeferredRegister<net.minecraft.world.level.levelgen.structure.StructureType<?>>
            STRUCTURE_TYPES = net.neoforged.neoforge.registries.DeferredRegister.create(
            net.minecraft.core.registries.BuiltInRegistries.STRUCTURE_TYPE, "huntik");
    private static final net.neoforged.neoforge.registries.DeferredRegister<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType>
            PIECE_TYPES = net.neoforged.neoforge.registries.DeferredRegister.create(
            net.minecraft.core.registries.BuiltInRegistries.STRUCTURE_PIECE, "huntik");

    /**
     * The outer lambda is the supplier that DeferredRegister calls. The inner lambda is the
     * StructureType itself, a functional interface whose single method returns the codec used to
     * read this structure from data.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.structure.StructureType<?>,
            net.minecraft.world.level.levelgen.structure.StructureType<BaselairdsLairStructure>>
            LAIR_STRUCTURE = STRUCTURE_TYPES.register("baselairds_lair", () -> () -> BaselairdsLairStructure.CODEC);

    /**
     * A StructurePieceType rebuilds a saved piece from its context and NBT tag. This one passes
     * the context's template manager to BaselairdsLairPiece, which receives it alongside the tag.
     * Sharing the id with the structure type is fine, since the registries are separate.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType,
            net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType>
            LAIR_PIECE = PIECE_TYPES.register("baselairds_lair",
            () -> (ctx, tag) -> new BaselairdsLairPiece(ctx.structureTemplateManager(), tag));

    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.structure.StructureType<?>,
            net.minecraft.world.level.levelgen.structure.StructureType<TempleOfPoseidonStructure>>
            TEMPLE_STRUCTURE = STRUCTURE_TYPES.register("temple_of_poseidon", () -> () -> TempleOfPoseidonStructure.CODEC);

    /**
     * Same rebuild pattern for the temple piece, again sharing its id with the matching structure
     * type.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType,
            net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType>
            TEMPLE_PIECE = PIECE_TYPES.register("temple_of_poseidon",
            () -> (ctx, tag) -> new TempleOfPoseidonPiece(ctx.structureTemplateManager(), tag));

    /**
     * PoseidonPathPiece::new matches the context-and-tag signature directly, so no template
     * manager is pulled out of the context here.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType,
            net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType>
            PATH_PIECE = PIECE_TYPES.register("poseidon_path",
            () -> PoseidonPathPiece::new);

    /**
     * Calling this static method first triggers class initialization, which queues every entry
     * above. Each register then subscribes to the bus, so NeoForge creates its entries during the
     * registry events. A register left out here would leave its holders unbound, and get() on them
     * would fail.
     */
    public static void register(net.neoforged.bus.api.IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        ENTITIES.register(bus);
        STRUCTURE_TYPES.register(bus);
        PIECE_TYPES.register(bus);
    }
}
