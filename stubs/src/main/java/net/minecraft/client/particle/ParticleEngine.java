// Stand-in for Minecraft's ParticleEngine: creates and holds client particles in the current level.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    @Nullable
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return null;
        }
        Particle particle = new Particle(minecraft.level, x, y, z, xd, yd, zd);
        particles.add(particle);
        return particle;
    }
}
