/*
 * Handles one piece of a mosaic that is removed by a spell, not by hand. A right-click only sends
 * a warning to the action bar. The static onBreakspell hook casts a ray from the caster's eye and
 * checks that it hits a mosaic block. It then collects the face-connected mosaic blocks, up to 64,
 * and replaces them with air. After that it tells BatalhaMission the ward is broken, plays sounds
 * and sends a chat line to nearby players.
 */
package com.jalmerel.batalha;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One piece of the warded mosaic. Using it by hand only shows a message; a Breakspell aimed at
 * it brings down the whole connected mosaic and breaks the ward.
 */
public final class MosaicBlock extends Block {

    /**
     * 0..24 — the piece's place in the mosaic.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 24);
    /**
     * Length of the aim ray in blocks, measured from the eye.
     */
    private static final double REACH = 12.0;

    public MosaicBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default piece is 12, the middle of the 0..24 range.
        registerDefaultState(stateDefinition.any().setValue(PART, 12));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Registering PART is what lets the constructor's setValue work; a property missing from
        // the state definition makes setValue throw.
        builder.add(PART);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The message is sent only from the server; the client just reports success, so the line
        // is not shown twice.
        if (!level.isClientSide) {
            player.displayClientMessage(
                    Component.translatable("message.huntik.batalha.mosaic_warded")
                            .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Called when a player casts Breakspell. If the caster is looking at a mosaic block within
     * reach, the whole connected mosaic comes down and the ward with it.
     */
    public static void onBreakspell(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Find the mosaic under the caster's aim.
        Vec3 eye = player.getEyePosition();
        // The end point is the eye plus twelve look-lengths; for example, looking straight down
        // from eye height 70 ends the ray at 58.
        Vec3 reach = eye.add(player.getViewVector(1.0f).scale(REACH));
        // OUTLINE tests against block outline shapes, and Fluid.NONE lets the ray pass through
        // water and lava.
        BlockHitResult hit = level.clip(new ClipContext(eye, reach, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        // A miss, or a hit on any other block, ends the cast with no removal, no ward call and no
        // message.
        if (hit.getType() != HitResult.Type.BLOCK
                || !level.getBlockState(hit.getBlockPos()).is(BatalhaRegistry.MOSAIC.get())) {
            return;
        }
        // Flood out the connected mosaic, capped at 64 blocks.
        Set<BlockPos> connected = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(hit.getBlockPos());
        // The search stops once 64 positions are collected, so a larger mosaic keeps its remaining
        // pieces.
        while (!queue.isEmpty() && connected.size() < 64) {
            BlockPos pos = queue.poll();
            // A position can be queued from two neighbours before it is visited; the failed add
            // skips the repeat.
            if (!connected.add(pos)) continue;
            for (Direction dir : Direction.values()) {
                BlockPos next = pos.relative(dir);
                if (connected.contains(next)) continue;
                // Only the six face neighbours count, so pieces touching only at an edge or corner
                // are not part of the same mosaic.
                if (level.getBlockState(next).is(BatalhaRegistry.MOSAIC.get())) {
                    queue.add(next);
                }
            }
        }
        for (BlockPos pos : connected) {
            // Flag 3 both updates neighbours and sends the change to clients.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            level.sendParticles(ParticleTypes.ENCHANT, pos.getX() + 0.5, pos.getY() + 0.5,
                    pos.getZ() + 0.5, 12, 0.4, 0.4, 0.4, 0.6);
            level.sendParticles(ParticleTypes.GLOW, pos.getX() + 0.5, pos.getY() + 0.5,
                    pos.getZ() + 0.5, 2, 0.3, 0.3, 0.3, 0.02);
        }
        // The effects centre on the aimed block, which is already air by now.
        BlockPos burstFrom = hit.getBlockPos();
        BatalhaMission.wardBroken(level, burstFrom);
        level.playSound(null, burstFrom, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.BLOCKS,
                1.6f, 0.6f);
        level.playSound(null, burstFrom, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.BLOCKS,
                1.2f, 0.8f);
        // The box reaches 24 blocks past the aimed block on each axis; for a block at x=0 it spans
        // x -24 to 25.
        for (ServerPlayer watching : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(burstFrom).inflate(24.0))) {
            watching.sendSystemMessage(
                    Component.translatable("message.huntik.batalha.mosaic_breaks")
                            .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
        }
    }
}
