/*
 * Makes an invisible, walk-through block that lets light through. When a player uses it, attacks
 * it or a non-spectator player enters it, the block hands its own position to
 * IllusionBlock.dissolve. That method searches around the position for an animated illusion block
 * and clears both kinds inside its box, so a part with no animated block near it springs nothing
 * and stays.
 */
package com.jalmerel.lancelot;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible, non-colliding block that makes up the rest of the Illusion trap
 * around the animated {@link IllusionBlock}.
 * Touching any of it springs the trap the same way the animated block does.
 */
public final class IllusionPartBlock extends Block {
    public static final MapCodec<IllusionPartBlock> CODEC = simpleCodec(IllusionPartBlock::new);

    public IllusionPartBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The invisible render shape draws nothing, but the default full-cube outline shape stays,
        // so a player can still aim at, use and attack the block.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Empty collision lets players walk into the block so entityInside can fire.
        return Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Lets skylight pass straight down, so the hidden parts cast no shadow.
        return true;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // As on the animated block, only the server acts, and the client just returns success to
        // swing the arm.
        if (level instanceof ServerLevel sl) IllusionBlock.dissolve(sl, pos, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        if (level instanceof ServerLevel sl) IllusionBlock.dissolve(sl, pos, player);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (level instanceof ServerLevel sl && entity instanceof ServerPlayer sp && !sp.isSpectator()) {
            IllusionBlock.dissolve(sl, pos, sp);
        }
    }
}
