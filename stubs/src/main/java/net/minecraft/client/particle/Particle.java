// Stand-in for Minecraft's Particle: a client particle's position, motion and lifetime.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class Particle {
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected int lifetime;

    /**
     * Keeps the given speed and a fixed lifetime of 20, unlike Minecraft, which randomizes both.
     */
    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.lifetime = 20;
    }

    public Particle setLifetime(int lifetime) {
        this.lifetime = lifetime;
        return this;
    }
}
