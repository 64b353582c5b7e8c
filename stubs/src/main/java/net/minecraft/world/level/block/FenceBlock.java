// Stand-in for Minecraft's FenceBlock: a fence.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class FenceBlock extends CrossCollisionBlock {
    /**
     * Placed fences never connect here, unlike Minecraft.
     */
    public FenceBlock(Properties properties) { super(properties); }
}
