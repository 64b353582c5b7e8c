// Stand-in for Minecraft's Fluid: a fluid kind with its default FluidState.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);
    private final int tickDelay;

    Fluid(int tickDelay) { this.tickDelay = tickDelay; }

    /**
     * Ignores the level; in Minecraft, lava's tick delay depends on the dimension.
     */
    public int getTickDelay(net.minecraft.world.level.LevelReader level) { return tickDelay; }

    public FluidState defaultFluidState() { return defaultState; }

    public Holder<Fluid> builtInRegistryHolder() { return BuiltInRegistries.FLUID.wrapAsHolder(this); }
}
