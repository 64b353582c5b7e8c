// Stand-in for Minecraft's ParticleEngine: creates client particles in the current level.
package net.minecraft.client.particle;

import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    @Nullable
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return null;
        }
        // Ignores the options and tracks nothing, unlike Minecraft, which adds the new particle.
        return new Particle(minecraft.level, x, y, z, xd, yd, zd);
    }
}
