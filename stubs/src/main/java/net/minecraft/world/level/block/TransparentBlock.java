// Stand-in for Minecraft's TransparentBlock: a see-through block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Skylight passes only with noOcclusion.
 */
public class TransparentBlock extends Block {
    public TransparentBlock(Properties properties) { super(properties); }
}
