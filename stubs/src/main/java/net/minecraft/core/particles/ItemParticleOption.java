// Stand-in for Minecraft's ItemParticleOption: a particle showing an item stack (the stack is not kept).
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    /**
     * An empty stack is accepted here; Minecraft's constructor throws IllegalArgumentException for
     * one.
     */
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
    }
}
