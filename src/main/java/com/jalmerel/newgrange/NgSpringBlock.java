package com.jalmerel.newgrange;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The spring stone that feeds the channels; water wells up from its top. */
public class NgSpringBlock extends Block {
    public NgSpringBlock(Properties props) {
        super(props);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Client-side only, on about a third of the animation ticks.
        if (random.nextInt(3) == 0) {
            // Splashes start on the top face within the centre band, from 0.3 to 0.7 on x and z,
            // and drift upward at 0.05.
            level.addParticle(ParticleTypes.SPLASH,
                    pos.getX() + 0.3 + random.nextDouble() * 0.4, pos.getY() + 1.0,
                    pos.getZ() + 0.3 + random.nextDouble() * 0.4, 0, 0.05, 0);
        }
    }
}
