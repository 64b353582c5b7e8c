/*
 * Builds a multi-block picture in which each subclass is a block type whose integer part property
 * selects one slice of the image, and a used door slice takes the whole picture with it. On use, a
 * door calls connected to flood outward from the clicked block over face neighbours of the same
 * block class, then passes the found positions to vanish, which turns them to air with dust,
 * sounds and optional enchant particles. The great door first asks ThorEncounter whether it is
 * sealed, and reports back to it after opening. The hint block only shows a message, and the
 * emblem declares no use handler.
 */
package com.jalmerel.thor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Blocks that together form a larger picture, each block holding one
 * slice of it in its part property.
 */
public abstract class ThorPictureBlock extends Block {
  protected ThorPictureBlock(BlockBehaviour.Properties properties) {
    super(properties);
  }

  /** The property naming which slice this block is. */
  public abstract IntegerProperty part();

  /**
   * Every face-connected block matching the predicate, starting from
   * one block and including it. The flood is capped at 64 blocks.
   */
  public static List<BlockPos> connected(Level level, BlockPos start, Predicate<BlockState> same) {
    // seen keeps a position from being tested twice, because neighbours are queued without
    // checking it and one block can be reached from several sides.
    Set<BlockPos> seen = new HashSet<>();
    List<BlockPos> out = new ArrayList<>();
    ArrayDeque<BlockPos> queue = new ArrayDeque<>();
    queue.add(start);
    // The cap is checked before each poll, so out never holds more than 64 entries; a larger
    // picture is returned only in part, in breadth-first order from start.
    while (!queue.isEmpty() && out.size() < 64) {
      BlockPos pos = queue.poll();
      if (!seen.add(pos)) continue;
      // Only a matching block is kept and expanded, so the flood stops at the first non-matching
      // block; if start itself does not match, the result is empty.
      if (same.test(level.getBlockState(pos))) {
        out.add(pos);
        // All six directions are queued, up and down included, so a picture can spread vertically
        // as well as sideways.
        for (Direction dir : Direction.values()) queue.add(pos.relative(dir));
      }
    }
    return out;
  }

  /** Turns the pictured parts to air, with a
      puff of dust and optionally enchantment light. */
  public static void vanish(ServerLevel level, List<BlockPos> parts, boolean sparkle) {
    for (BlockPos pos : parts) {
      // The old state is read before the block becomes air so the dust particles can use its
      // texture; read afterwards, it would be air.
      BlockState was = level.getBlockState(pos);
      // Flag 3 both updates neighbours and sends the change to clients.
      level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
      level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, was),
          pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.35, 0.35, 0.35, 0.05);
      if (sparkle) {
        level.sendParticles(ParticleTypes.ENCHANT,
            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.4, 0.4, 0.4, 0.5);
      }
    }
    // Sounds play once per call, not once per block, at the middle list entry: for 9 parts that is
    // index 9 / 2 = 4. The guard avoids get on an empty list, which connected returns when start
    // does not match.
    if (!parts.isEmpty()) {
      BlockPos mid = parts.get(parts.size() / 2);
      level.playSound(null, mid, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 1.2F, 0.5F);
      level.playSound(null, mid, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1.0F, 0.6F);
    }
  }

  public static final class GreatDoor extends ThorPictureBlock {
    /**
     * Slices 0 to 24, so 25 values, with 12 as the default state.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 24);
    /**
     * The Block constructor runs createBlockStateDefinition first, so PART is already declared
     * when setValue runs here; without b.add(PART), setValue would throw.
     */
    public GreatDoor(Properties p) { super(p); registerDefaultState(stateDefinition.any().setValue(PART, 12)); }
    @Override public IntegerProperty part() { return PART; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(PART); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
      // All effects happen on the server only, while both sides return the sided result.
      if (level instanceof ServerLevel sl) {
        // When ThorEncounter reports the door sealed, nothing is removed; the player gets a red
        // action-bar message and a low-pitched iron door sound.
        if (ThorEncounter.greatDoorSealed(sl, pos)) {
          player.displayClientMessage(
              Component.translatable("message.huntik.thor.door_sealed").withStyle(ChatFormatting.RED), true);
          sl.playSound(null, pos, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.8F, 0.5F);
        } else {
          // The predicate matches any GreatDoor regardless of its part value, so every
          // face-touching great door slice vanishes together, up to the 64-block cap and without
          // enchant sparkle.
          vanish(sl, connected(level, pos, s -> s.getBlock() instanceof GreatDoor), false);
          // ThorEncounter is told of the opening only after the blocks are gone, and is given the
          // clicked position.
          ThorEncounter.greatDoorOpened(sl, pos);
        }
      }
      // sidedSuccess gives SUCCESS on the client, which swings the hand, and CONSUME on the
      // server.
      return InteractionResult.sidedSuccess(level.isClientSide);
    }
  }

  public static final class FaceDoor extends ThorPictureBlock {
    /**
     * Slices 0 to 11, so 12 values, with 4 as the default state.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 11);
    public FaceDoor(Properties p) { super(p); registerDefaultState(stateDefinition.any().setValue(PART, 4)); }
    @Override public IntegerProperty part() { return PART; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(PART); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
      // Unlike the great door there is no seal check: any use on the server removes all connected
      // face door slices and shows a gold action-bar message.
      if (level instanceof ServerLevel sl) {
        vanish(sl, connected(level, pos, s -> s.getBlock() instanceof FaceDoor), false);
        player.displayClientMessage(
            Component.translatable("message.huntik.thor.face_door").withStyle(ChatFormatting.GOLD), true);
      }
      return InteractionResult.sidedSuccess(level.isClientSide);
    }
  }

  /** Shows a hint in the action bar when used. */
  public static final class Infinity extends ThorPictureBlock {
    /** 36 slices. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 35);
    /**
     * Slices start at 0 by default, unlike the doors, whose defaults are inner slices.
     */
    public Infinity(Properties p) { super(p); registerDefaultState(stateDefinition.any().setValue(PART, 0)); }
    @Override public IntegerProperty part() { return PART; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(PART); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
      // Only a message is sent, so the block stays in place and can be used again and again.
      if (!level.isClientSide) {
        player.displayClientMessage(
            Component.translatable("message.huntik.thor.infinity_hint")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.ITALIC), true);
      }
      return InteractionResult.sidedSuccess(level.isClientSide);
    }
  }

  /** The emblem, nine slices and no interaction. */
  public static final class Emblem extends ThorPictureBlock {
    /**
     * Slices 0 to 8, with 4 as the default state.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);
    public Emblem(Properties p) { super(p); registerDefaultState(stateDefinition.any().setValue(PART, 4)); }
    @Override public IntegerProperty part() { return PART; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(PART); }
  }
}
