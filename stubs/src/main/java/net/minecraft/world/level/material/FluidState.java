// Stand-in for Minecraft's FluidState: the fluid in a block space.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    public boolean isEmpty() { return fluid == Fluids.EMPTY; }

    public boolean is(TagKey<Fluid> tag) { return fluid.builtInRegistryHolder().is(tag); }

    public BlockState createLegacyBlock() {
        // Only WATER and LAVA map to blocks, without their level; others give air, unlike
        // Minecraft.
        return fluid == Fluids.WATER ? net.minecraft.world.level.block.Blocks.WATER.defaultBlockState()
                : fluid == Fluids.LAVA ? net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState()
                : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }
}
