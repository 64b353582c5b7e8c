// Stand-in for Minecraft's ParticleOptions: a particle type with its parameters.
package net.minecraft.core.particles;

/**
 * Minecraft's interface declares getType; this one declares nothing.
 */
public interface ParticleOptions {
}
