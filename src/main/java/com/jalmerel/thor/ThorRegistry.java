/*
 * Declares the temple's blocks, their block items, one standalone item and one structure piece
 * type, all queued on deferred registers under the huntik namespace. Each block is routed through
 * block, which registers it, registers a plain item for it under the same path and appends it to
 * ALL. Small property factories supply the shared traits: stone and rock copy vanilla stone bricks
 * or stone, glowing adds a fixed light level, and story builds the unbreakable set pieces. None of
 * the entries exist until register attaches the three registers to an event bus.
 */
package com.jalmerel.thor;

import com.jalmerel.amazon.FacingShapeBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.WallBlock;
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
 * Blocks, items and the structure piece type of the Temple of Thor.
 */
public final class ThorRegistry {
  /**
   * Blocks and items share the huntik namespace, so each block and its item get the same id.
   */
  private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("huntik");
  private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("huntik");

  /**
   * Piece types go into the vanilla structure piece registry, also under huntik.
   */
  private static final DeferredRegister<StructurePieceType> PIECE_TYPES =
      DeferredRegister.create(BuiltInRegistries.STRUCTURE_PIECE, "huntik");

  /**
   * Filled by block during static initialisation, so it holds every block below in declaration
   * order. It, BLOCKS and ITEMS must stay declared above the first block field; otherwise block
   * would run while they are still null and throw.
   */
  public static final List<DeferredBlock<? extends Block>> ALL = new ArrayList<>();

  private ThorRegistry() {}

  /**
   * Copies every property of stone bricks, hardness and sound included, and changes only the map
   * colour.
   */
  private static BlockBehaviour.Properties stone(MapColor c) {
    return BlockBehaviour.Properties.ofFullCopy(Blocks.STONE_BRICKS).mapColor(c);
  }

  /**
   * The same as stone, but copied from plain stone.
   */
  private static BlockBehaviour.Properties rock(MapColor c) {
    return BlockBehaviour.Properties.ofFullCopy(Blocks.STONE).mapColor(c);
  }

  /**
   * The light function ignores the state, so the block always emits the given level; both callers
   * here pass 10.
   */
  private static BlockBehaviour.Properties glowing(MapColor c, int light) {
    return stone(c).lightLevel(s -> light);
  }

  /**
   * Story structure. Unbreakable, never dropping anything, and
   * immune to being pushed by pistons.
   */
  private static BlockBehaviour.Properties story(MapColor c, SoundType sound) {
    // Starts from empty properties instead of a copy, so only colour, sound, strength, loot and
    // push settings apply; a destroy time of -1 is what makes the block unbreakable, and callers
    // add noOcclusion or light on top.
    return BlockBehaviour.Properties.of()
        .mapColor(c).sound(sound)
        .strength(-1.0F, 3_600_000.0F)
        .noLootTable()
        .pushReaction(PushReaction.BLOCK);
  }

  /**
   * Because every block goes through here, each gets an inventory item with the same path, and the
   * returned holder resolves only after registration has run.
   */
  private static <B extends Block> DeferredBlock<B> block(
      String path, Function<BlockBehaviour.Properties, B> factory, BlockBehaviour.Properties props) {
    DeferredBlock<B> block = BLOCKS.registerBlock(path, factory, props);
    ITEMS.registerSimpleBlockItem(path, block);
    ALL.add(block);
    return block;
  }

  /**
   * Shortcut for plain full cubes built with the Block constructor.
   */
  private static DeferredBlock<Block> full(String path, BlockBehaviour.Properties props) {
    return block(path, Block::new, props);
  }

  // --- Materials. ---

  public static final DeferredBlock<Block> STONE =
      full("thr_stone", stone(MapColor.TERRACOTTA_LIGHT_GRAY));

  public static final DeferredBlock<Block> STONE_DARK =
      full("thr_stone_dark", stone(MapColor.TERRACOTTA_GRAY));

  public static final DeferredBlock<Block> STONE_MOSSY =
      full("thr_stone_mossy", stone(MapColor.TERRACOTTA_LIGHT_GRAY));

  public static final DeferredBlock<Block> MASONRY =
      full("thr_masonry", stone(MapColor.TERRACOTTA_LIGHT_GRAY));

  public static final DeferredBlock<Block> DOME =
      full("thr_dome", stone(MapColor.TERRACOTTA_CYAN));

  public static final DeferredBlock<Block> DOME_RIB =
      full("thr_dome_rib", stone(MapColor.TERRACOTTA_GRAY));

  public static final DeferredBlock<Block> PAVE =
      full("thr_pave", stone(MapColor.STONE));

  public static final DeferredBlock<Block> TRIM =
      full("thr_trim", stone(MapColor.COLOR_CYAN));

  public static final DeferredBlock<Block> CORRIDOR =
      full("thr_corridor", stone(MapColor.TERRACOTTA_GREEN));

  public static final DeferredBlock<Block> GOLD =
      full("thr_gold", stone(MapColor.GOLD));

  public static final DeferredBlock<Block> GOLD_FRIEZE =
      full("thr_gold_frieze", stone(MapColor.GOLD));

  public static final DeferredBlock<Block> GOLD_CORBEL =
      full("thr_gold_corbel", stone(MapColor.GOLD));

  public static final DeferredBlock<Block> GOLD_FLOOR =
      full("thr_gold_floor", stone(MapColor.GOLD));

  public static final DeferredBlock<Block> GOLD_FLOOR_RING =
      full("thr_gold_floor_ring", stone(MapColor.GOLD));

  /**
   * Built with glowing, so it is a stone-brick copy that emits light level 10.
   */
  public static final DeferredBlock<Block> RED_GLASS =
      full("thr_red_glass", glowing(MapColor.COLOR_ORANGE, 10));

  public static final DeferredBlock<Block> NICHE =
      full("thr_niche", stone(MapColor.COLOR_BROWN));

  public static final DeferredBlock<Block> GREEN =
      full("thr_green", stone(MapColor.TERRACOTTA_GREEN));

  public static final DeferredBlock<Block> GREEN_ROUGH =
      full("thr_green_rough", stone(MapColor.TERRACOTTA_GREEN));

  public static final DeferredBlock<Block> GREEN_FLOOR =
      full("thr_green_floor", stone(MapColor.TERRACOTTA_GREEN));

  public static final DeferredBlock<Block> GLYPH =
      full("thr_glyph", stone(MapColor.GOLD));

  /**
   * The cave, spire and disk blocks use rock, so they take plain stone's properties rather than
   * stone bricks'.
   */
  public static final DeferredBlock<Block> CAVE =
      full("thr_cave", rock(MapColor.STONE));

  public static final DeferredBlock<Block> CAVE_MOSS =
      full("thr_cave_moss", rock(MapColor.TERRACOTTA_GREEN));

  public static final DeferredBlock<Block> SPIRE =
      full("thr_spire", rock(MapColor.STONE));

  public static final DeferredBlock<Block> DISK =
      full("thr_disk", rock(MapColor.GRASS));

  public static final DeferredBlock<Block> DISK_GLOW =
      full("thr_disk_glow", glowing(MapColor.COLOR_YELLOW, 10));

  public static final DeferredBlock<Block> OLIVE =
      full("thr_olive", stone(MapColor.COLOR_GREEN));

  public static final DeferredBlock<Block> GILT =
      full("thr_gilt", stone(MapColor.GOLD));

  public static final DeferredBlock<Block> JADE =
      full("thr_jade", stone(MapColor.EMERALD));

  public static final DeferredBlock<Block> RELIEF_0 =
      full("thr_relief_0", stone(MapColor.GOLD));
  public static final DeferredBlock<Block> RELIEF_1 =
      full("thr_relief_1", stone(MapColor.GOLD));
  public static final DeferredBlock<Block> RELIEF_2 =
      full("thr_relief_2", stone(MapColor.GOLD));
  public static final DeferredBlock<Block> RELIEF_3 =
      full("thr_relief_3", stone(MapColor.GOLD));

  /**
   * TRAP and RUBBLE are plain cubes with story properties, so players cannot mine them and they
   * drop nothing.
   */
  public static final DeferredBlock<Block> TRAP =
      full("thr_trap", story(MapColor.GOLD, SoundType.STONE));

  public static final DeferredBlock<Block> RUBBLE =
      full("thr_rubble", story(MapColor.STONE, SoundType.STONE));

  // --- Stairs, slabs, walls. ---

  public static final DeferredBlock<StairBlock> STONE_STAIRS =
      block("thr_stone_stairs",
          p -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), p),
          stone(MapColor.TERRACOTTA_LIGHT_GRAY));

  public static final DeferredBlock<SlabBlock> STONE_SLAB =
      block("thr_stone_slab", SlabBlock::new, stone(MapColor.TERRACOTTA_LIGHT_GRAY));

  /**
   * forceSolidOn makes the wall's states count as solid despite their partial shape.
   */
  public static final DeferredBlock<WallBlock> STONE_WALL =
      block("thr_stone_wall", WallBlock::new, stone(MapColor.TERRACOTTA_LIGHT_GRAY).forceSolidOn());

  /**
   * Every stair here, whatever its material, is built on the stone bricks default state; its look
   * and toughness come from the properties factory passed alongside.
   */
  public static final DeferredBlock<StairBlock> DOME_STAIRS =
      block("thr_dome_stairs",
          p -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), p),
          stone(MapColor.TERRACOTTA_CYAN));

  public static final DeferredBlock<SlabBlock> DOME_SLAB =
      block("thr_dome_slab", SlabBlock::new, stone(MapColor.TERRACOTTA_CYAN));

  public static final DeferredBlock<StairBlock> GREEN_STAIRS =
      block("thr_green_stairs",
          p -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), p),
          stone(MapColor.TERRACOTTA_GREEN));

  public static final DeferredBlock<SlabBlock> GREEN_SLAB =
      block("thr_green_slab", SlabBlock::new, stone(MapColor.TERRACOTTA_GREEN));

  public static final DeferredBlock<StairBlock> GOLD_STAIRS =
      block("thr_gold_stairs",
          p -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), p),
          stone(MapColor.GOLD));

  public static final DeferredBlock<SlabBlock> GOLD_SLAB =
      block("thr_gold_slab", SlabBlock::new, stone(MapColor.GOLD));

  // --- The works. ---

  public static final DeferredBlock<ThorPictureBlock.GreatDoor> GREAT_DOOR =
      block("thr_great_door", ThorPictureBlock.GreatDoor::new, story(MapColor.GOLD, SoundType.STONE));

  /**
   * The door blocks use story properties, so in play they disappear only through their own use
   * handlers.
   */
  public static final DeferredBlock<ThorPictureBlock.FaceDoor> FACE_DOOR =
      block("thr_face_door", ThorPictureBlock.FaceDoor::new, story(MapColor.GOLD, SoundType.STONE));

  public static final DeferredBlock<ThorPictureBlock.Infinity> INFINITY =
      block("thr_infinity", ThorPictureBlock.Infinity::new, story(MapColor.TERRACOTTA_GREEN, SoundType.STONE));

  public static final DeferredBlock<SerpentBlock> SERPENT =
      block("thr_serpent", SerpentBlock::new, story(MapColor.TERRACOTTA_GREEN, SoundType.STONE));

  /**
   * Built with stone rather than story, so unlike the door and hint pictures it can be mined and
   * drops loot.
   */
  public static final DeferredBlock<ThorPictureBlock.Emblem> EMBLEM =
      block("thr_emblem", ThorPictureBlock.Emblem::new, stone(MapColor.GOLD));

  /**
   * Copies the gold block, and noOcclusion keeps neighbouring faces from being culled behind it;
   * light 15 is the maximum, and strength replaces the gold block's toughness.
   */
  public static final DeferredBlock<ThorShapeBlock> BRAZIER =
      block("thr_brazier", p -> new ThorShapeBlock(p, ThorShapeBlock.BRAZIER),
          BlockBehaviour.Properties.ofFullCopy(Blocks.GOLD_BLOCK).noOcclusion()
          .lightLevel(s -> 15).strength(2.0F, 6.0F));

  /**
   * A FacingShapeBlock from another package, given ThorShapeBlock's SCONCE shape; noCollission
   * lets entities pass through it.
   */
  public static final DeferredBlock<FacingShapeBlock> SCONCE =
      block("thr_sconce", p -> new FacingShapeBlock(p, ThorShapeBlock.SCONCE),
          BlockBehaviour.Properties.ofFullCopy(Blocks.GOLD_BLOCK).noOcclusion()
          .noCollission().lightLevel(s -> 14).strength(1.0F, 6.0F));

  /**
   * noOcclusion is added on top of story here and on the next blocks so that faces next to them
   * are still drawn.
   */
  public static final DeferredBlock<ThorStatueBlock> STATUE =
      block("thr_statue", ThorStatueBlock::new, story(MapColor.TERRACOTTA_LIGHT_GRAY, SoundType.STONE).noOcclusion());

  public static final DeferredBlock<GleipnirChestBlock> GLEIPNIR_CHEST =
      block("thr_gleipnir_chest", GleipnirChestBlock::new, story(MapColor.EMERALD, SoundType.STONE).noOcclusion());

  public static final DeferredBlock<ThorSpikeBlock> SPIKES =
      block("thr_spikes", ThorSpikeBlock::new, story(MapColor.STONE, SoundType.DRIPSTONE_BLOCK).noOcclusion());

  /**
   * Same unbreakable story settings, but with metal sounds instead of stone.
   */
  public static final DeferredBlock<ThorShapeBlock> MJOLNIR_STAND =
      block("thr_mjolnir_stand", p -> new ThorShapeBlock(p, ThorShapeBlock.STAND),
          story(MapColor.GOLD, SoundType.METAL).noOcclusion());

  /** Glows brighter while lit. */
  public static final DeferredBlock<SunAltarBlock> SUN_ALTAR =
      block("thr_sun_altar", SunAltarBlock::new,
          story(MapColor.TERRACOTTA_LIGHT_GRAY, SoundType.STONE).noOcclusion()
              .lightLevel(s -> s.getValue(SunAltarBlock.LIT) ? 12 : 4));

  // --- The rainbow. ---

  /** See-through, never suffocating, and nothing spawns on it. */
  public static final DeferredBlock<TransparentBlock> RAINBOW =
      block("thr_rainbow", TransparentBlock::new,
          story(MapColor.COLOR_LIGHT_BLUE, SoundType.AMETHYST).noOcclusion()
              .lightLevel(s -> 9)
              .isViewBlocking((s, l, p) -> false)
              .isSuffocating((s, l, p) -> false)
              .isValidSpawn((s, l, p, e) -> false));

  /**
   * Shares the rainbow's see-through, non-suffocating and no-spawn settings, but emits light 7
   * instead of 9.
   */
  public static final DeferredBlock<RainbowRailBlock> RAINBOW_RAIL =
      block("thr_rainbow_rail", RainbowRailBlock::new,
          story(MapColor.COLOR_LIGHT_BLUE, SoundType.AMETHYST).noOcclusion()
              .lightLevel(s -> 7)
              .isViewBlocking((s, l, p) -> false)
              .isSuffocating((s, l, p) -> false)
              .isValidSpawn((s, l, p, e) -> false));

  // --- Items. ---

  public static final DeferredItem<GleipnirItem> GLEIPNIR = ITEMS.registerItem(
      "gleipnir", GleipnirItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));

  // --- The structure piece. ---

  public static final DeferredHolder<StructurePieceType, StructurePieceType> PIECE =
      PIECE_TYPES.register("temple_of_thor_template", () -> (context, tag) ->
          new ThorTemplatePiece(context.structureTemplateManager(), tag));

  /**
   * Until this attaches the three registers to a bus that fires registration, none of the holders
   * above resolve to an object.
   */
  public static void register(IEventBus bus) {
    BLOCKS.register(bus);
    // GLEIPNIR is registered straight on ITEMS, so it is not in ALL, which holds blocks only.
    ITEMS.register(bus);
    // When a saved structure loads, the piece type rebuilds a ThorTemplatePiece from the structure
    // template manager and the stored tag.
    PIECE_TYPES.register(bus);
  }
}
