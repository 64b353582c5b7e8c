package com.jalmerel.thor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A decorative block with a hand-placed voxel shape: a brazier, a stand or a sconce.
 * The brazier variant gives off flame and smoke.
 */
public final class ThorShapeBlock extends Block {

    /** Brazier bowl on three stepped tiers. */
    public static final double[][] BRAZIER = {
            {4, 0, 4, 12, 2, 12},
            {7, 2, 7, 9, 10, 9},
            {3, 10, 3, 13, 13, 13}
    };

    /** A tall, broad plinth on three stepped tiers. */
    public static final double[][] STAND = {
            {1, 0, 1, 15, 4, 15},
            {3, 4, 3, 13, 10, 13},
            {2, 10, 2, 14, 16, 14}
    };

    /** Wall sconce, anchored at the south edge of the block. */
    public static final double[][] SCONCE = {
            {7, 3, 13, 9, 9, 16},
            {7, 8, 9, 9, 9, 13},
            {5, 9, 6, 11, 11, 12}
    };

    private final VoxelShape shape;
    private final boolean flame;

    public ThorShapeBlock(BlockBehaviour.Properties properties, double[][] boxes) {
        super(properties);
        // The boxes are in sixteenths of a block, as Block.box takes them; they are joined into
        // one shape once here, and every state of the block returns that same shape.
        VoxelShape united = Shapes.empty();
        for (double[] box : boxes) {
            united = Shapes.or(united, Block.box(box[0], box[1], box[2], box[3], box[4], box[5]));
        }
        this.shape = united;
        // Flame is chosen by array identity, not contents: only the BRAZIER array itself lights
        // up, so an equal copy of its boxes gives a dark block.
        this.flame = boxes == BRAZIER;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return shape;
    }

    /** A slow flame and a thin rise of smoke from the brazier's bowl. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos,
            RandomSource random) {
        // Runs on the client for the brazier only, and on about half of the display ticks.
        if (!flame || random.nextInt(2) != 0) {
            return;
        }
        // The flame spreads up to 0.2 blocks either side of the centre, since (0..1 - 0.5) * 0.4
        // spans -0.2 to 0.2, just under the bowl's top at y 13/16.
        level.addParticle(ParticleTypes.FLAME,
                pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.4, pos.getY() + 0.95,
                pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.4, 0.0, 0.02, 0.0);
        // Smoke comes on one roll in five of the ticks that already made a flame, about one tick
        // in ten overall.
        if (random.nextInt(5) == 0) {
            level.addParticle(ParticleTypes.SMOKE,
                    pos.getX() + 0.5, pos.getY() + 1.3, pos.getZ() + 0.5, 0.0, 0.03, 0.0);
        }
    }
}
