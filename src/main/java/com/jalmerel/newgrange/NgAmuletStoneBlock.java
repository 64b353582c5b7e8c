/*
 * Draws the amulet stone and passes each server-side use to NewgrangeTomb.takeAmulet, which
 * applies every check and issues the amulet. On the client it gives off green sparkles on about
 * half of its random display ticks.
 */
package com.jalmerel.newgrange;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The stone in its bowl: using it takes the amulet. */
public class NgAmuletStoneBlock extends Block {
    /**
     * Shape in pixels: a 12 by 9 by 12 base topped by a 14 by 3 by 14 rim, 12 of 16 pixels tall.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(2, 0, 2, 14, 9, 14),
            Block.box(1, 9, 1, 15, 12, 15));

    public NgAmuletStoneBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only the server side with a real server player reaches the tomb logic.
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            NewgrangeTomb.takeAmulet(sl, pos, sp);
        }
        // sidedSuccess reports success on both sides so the hand swings; the client does nothing
        // more.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // nextInt(2) == 0 fires on half the display ticks. The particle lands within the middle
        // 0.6 of the top and drifts upward.
        if (random.nextInt(2) == 0) {
            level.addParticle(ParticleTypes.HAPPY_VILLAGER,
                    pos.getX() + 0.2 + random.nextDouble() * 0.6,
                    pos.getY() + 0.85,
                    pos.getZ() + 0.2 + random.nextDouble() * 0.6,
                    0, 0.02, 0);
        }
    }
}
