/*
 * Makes a shelf that, when used on the server, removes itself and up to seven more blocks of its
 * own type reached through touching faces, then plays two sounds and shows the player a short
 * message. Clients change nothing and rely on the server's block updates.
 */
package com.jalmerel.joanina;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.phys.BlockHitResult;

/**
 * A hidden shelf: using it removes it together with the connected secret shelf blocks, with
 * particles, sounds and a message to the player.
 */
public final class SecretShelfBlock extends Block {

    public SecretShelfBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
        BlockHitResult hit) {
        // On the client this only reports success so the hand swings; the removal happens on the
        // server.
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        // Flood-fill the connected secret shelf blocks, at most eight of them.
        Set<BlockPos> hollow = new HashSet<>();
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        frontier.add(pos);
        // The cap is checked before each poll, so at most eight positions are collected: a
        // connected run of ten shelves loses eight and leaves two. A position queued twice from
        // different neighbours is skipped by the add check below.
        while (!frontier.isEmpty() && hollow.size() < 8) {
            BlockPos current = frontier.poll();
            if (!hollow.add(current)) {
                continue;
            }
            // All six faces count, so stacked shelves join the group as well as side-by-side ones.
            for (Direction direction : Direction.values()) {
                BlockPos neighbour = current.relative(direction);
                if (!hollow.contains(neighbour) && server.getBlockState(neighbour).is(this)) {
                    frontier.add(neighbour);
                }
            }
        }
        // UPDATE_ALL tells neighbours and clients about each removal; four poof particles appear
        // at each block centre.
        for (BlockPos gone : hollow) {
            server.setBlock(gone, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            server.sendParticles(ParticleTypes.POOF, gone.getX() + 0.5, gone.getY() + 0.5,
                gone.getZ() + 0.5, 4, 0.3, 0.3, 0.3, 0.01);
        }
        // The null player excludes no one, so the opener hears both sounds too, played once at the
        // clicked position.
        server.playSound(null, pos, SoundEvents.WOODEN_TRAPDOOR_OPEN, SoundSource.BLOCKS, 1.0F, 0.6F);
        server.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.8F, 1.4F);
        // true shows the translated text on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable("message.huntik.joanina.secret_shelf")
            .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
        return InteractionResult.CONSUME;
    }
}
