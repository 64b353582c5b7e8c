// Stand-in for Minecraft's BlockParticleOption: a particle showing a block state (the state is not kept).
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    /**
     * Minecraft keeps the type and state and returns them from getType and getState; this stub has
     * neither getter.
     */
    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
    }
}
