// Stand-in for Minecraft's DustParticleOptions: a coloured dust particle with a scale (neither is kept).
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    /**
     * Minecraft keeps colour and scale and returns them from getters; this stub keeps nothing.
     */
    public DustParticleOptions(Vector3f color, float scale) {
    }
}
