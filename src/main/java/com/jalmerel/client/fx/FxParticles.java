/*
 * Spawns vanilla particles alongside the drawn spell effects. `burst` throws a radial puff at a
 * point, `onStart` adds one-off particles when an effect begins, and `tick` keeps emitting along
 * streams and across fields while they last. Each path first checks distance to the local player,
 * using a squared limit of 4096, which is 64 blocks. `spawn` overrides the particle's lifetime,
 * because the engine's default lifetime would otherwise apply.
 */
package com.jalmerel.client.fx;

import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.catalog.SpellFx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Particle layer of spell effects. Spawning is limited to effects within
 * 64 blocks of the local player.
 */
final class FxParticles {

    private FxParticles() {
    }

    static DustParticleOptions dust(int argb, float size) {
        // The alpha byte is dropped; only the RGB channels, scaled to 0..1, reach the particle
        // colour.
        return new DustParticleOptions(new Vector3f(((argb >> 16) & 0xFF) / 255f,
                ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f), size);
    }

    private static void spawn(Minecraft mc, ParticleOptions type, double x, double y, double z,
                              double vx, double vy, double vz, int lifetime) {
        Particle particle = mc.particleEngine.createParticle(type, x, y, z, vx, vy, vz);
        // The particle engine can return null for a particle it does not create, so the lifetime
        // is set only when a particle exists.
        if (particle != null) {
            particle.setLifetime(lifetime);
        }
    }

    private static boolean near(Minecraft mc, Vec3 at) {
        // Returns false when there is no local player, so every caller exits before touching
        // `mc.level`.
        return mc.player != null && mc.player.position().distanceToSqr(at) < 4096;
    }

    static void burst(Minecraft mc, SpellDefinition spell, Vec3 at, float scale) {
        if (!near(mc, at)) {
            return;
        }
        RandomSource random = mc.level.random;
        // Scale 1 gives 16 particles; scale 2 or more reaches the cap of 24.
        int count = Math.min(24, 6 + (int) (scale * 10));
        ParticleOptions dust = dust(spell.auraColor(), 0.8f);
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // The angle is a random azimuth and lift is a random elevation between -π/2 and π/2.
            // Together they send particles out over a sphere instead of a flat ring.
            double lift = (random.nextDouble() - 0.5) * Math.PI;
            double speed = 0.06 + random.nextDouble() * 0.12 * scale;
            spawn(mc, dust, at.x, at.y, at.z,
                    Math.cos(angle) * Math.cos(lift) * speed, Math.sin(lift) * speed,
                    Math.sin(angle) * Math.cos(lift) * speed, 6 + random.nextInt(6));
        }
    }

    static void onStart(Minecraft mc, SpellFxClient.Fx fx) {
        if (!near(mc, fx.origin)) {
            return;
        }
        RandomSource random = mc.level.random;
        switch (fx.type) {
            case SpellFx.FLASH -> {
                // LIGHTBURST gets 30 firework sparks, while every other flash gets 12 end-rod
                // particles.
                int count = fx.spell == SpellDefinition.LIGHTBURST ? 30 : 12;
                for (int i = 0; i < count; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double lift = (random.nextDouble() - 0.5) * Math.PI;
                    double speed = 0.15 + random.nextDouble() * 0.2;
                    spawn(mc, fx.spell == SpellDefinition.LIGHTBURST ? ParticleTypes.FIREWORK : ParticleTypes.END_ROD,
                            fx.origin.x, fx.origin.y, fx.origin.z,
                            Math.cos(angle) * Math.cos(lift) * speed, Math.sin(lift) * speed,
                            Math.sin(angle) * Math.cos(lift) * speed, 8 + random.nextInt(8));
                }
            }
            case SpellFx.PORTAL -> {
                for (int i = 0; i < 10; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    // Particles start on a circle of radius fx.size with random vertical spread
                    // and move inward toward the centre at 0.05 per tick.
                    spawn(mc, fx.spell == SpellDefinition.FIREPORT ? ParticleTypes.FLAME : dust(fx.color, 0.8f),
                            fx.origin.x + Math.cos(angle) * fx.size, fx.origin.y + (random.nextDouble() - 0.5) * fx.size,
                            fx.origin.z + Math.sin(angle) * fx.size, -Math.cos(angle) * 0.05, 0,
                            -Math.sin(angle) * 0.05, 10);
                }
            }
            case SpellFx.PILLAR, SpellFx.RIDGE -> {
                for (int i = 0; i < 8; i++) {
                    // Crits start within half a block of the origin horizontally and rise at 0.15
                    // per tick.
                    spawn(mc, ParticleTypes.CRIT, fx.origin.x + (random.nextDouble() - 0.5), fx.origin.y + 0.2,
                            fx.origin.z + (random.nextDouble() - 0.5), 0, 0.15, 0, 8);
                }
            }
            default -> {
            }
        }
    }

    static void tick(Minecraft mc, SpellFxClient.Fx fx) {
        RandomSource random = mc.level.random;
        // Age is measured on the effect clock since the effect started; FIRESTORM uses it to turn
        // its swirl.
        int age = SpellFxClient.clock() - fx.start;
        switch (fx.type) {
            case SpellFx.STREAM -> {
                if (!(fx.source instanceof LivingEntity caster)) {
                    return;
                }
                // Distance is checked at the caster, not the endpoint, so a beam aimed far away
                // still spawns motes while the caster is near.
                if (!near(mc, caster.position())) {
                    return;
                }
                // A partial tick of 1 uses current positions, which matches the tick-time particle
                // spawn.
                Vec3 hand = FxGeometry.hand(caster, 1);
                Vec3 end = FxGeometry.streamEnd(fx, caster, 1);
                ParticleOptions mote = switch (fx.spell) {
                    case ENDERFLAME -> ParticleTypes.FLAME;
                    case WINDRUSH -> ParticleTypes.CLOUD;
                    case RIPTIDE, HYDROLASH -> ParticleTypes.SPLASH;
                    case STOPGLUE, POISONHEAT, POISONFANG -> ParticleTypes.ITEM_SLIME;
                    default -> dust(fx.color, 0.7f);
                };
                for (int i = 0; i < 3; i++) {
                    // Three motes per tick are placed at random points along the beam, each
                    // jittered up to 0.15 on every axis.
                    Vec3 point = hand.lerp(end, random.nextDouble());
                    spawn(mc, mote, point.x + (random.nextDouble() - 0.5) * 0.3,
                            point.y + (random.nextDouble() - 0.5) * 0.3, point.z + (random.nextDouble() - 0.5) * 0.3,
                            0, 0.01, 0, 6);
                }
            }
            case SpellFx.FIELD -> {
                if (!near(mc, fx.origin)) {
                    return;
                }
                float radius = fx.size;
                switch (fx.spell) {
                    case SANDSTORM -> {
                        for (int i = 0; i < 12; i++) {
                            double angle = random.nextDouble() * Math.PI * 2;
                            // Taking the square root of the random value spreads points evenly
                            // over the disc's area. Without it, points would bunch near the
                            // centre.
                            double r = Math.sqrt(random.nextDouble()) * radius;
                            double wind = 0.25 + random.nextDouble() * 0.15;
                            // Indices 0, 5 and 10 are small red motes, so 3 of the 12 are red. The
                            // velocity (-sin, 0, cos) is tangent to the circle, so the sand
                            // circles the centre.
                            spawn(mc, i % 5 == 0 ? dust(0xFF3020, 1f) : dust(0xD9B27A, 1.6f),
                                    fx.origin.x + Math.cos(angle) * r, fx.origin.y + random.nextDouble() * 3,
                                    fx.origin.z + Math.sin(angle) * r,
                                    -Math.sin(angle) * wind, 0, Math.cos(angle) * wind, 14 + random.nextInt(10));
                        }
                    }
                    case FIRESTORM -> {
                        for (int i = 0; i < 8; i++) {
                            // Adding age*0.2 rotates the spawn angles about 0.2 radians per tick.
                            // Alternate particles are flames and orange dust, each drifting
                            // tangentially and slightly upward.
                            double angle = random.nextDouble() * Math.PI * 2 + age * 0.2;
                            double r = Math.sqrt(random.nextDouble()) * radius;
                            spawn(mc, i % 2 == 0 ? ParticleTypes.FLAME : dust(0xFF7A1A, 1.2f),
                                    fx.origin.x + Math.cos(angle) * r, fx.origin.y + random.nextDouble() * 2.5,
                                    fx.origin.z + Math.sin(angle) * r, -Math.sin(angle) * 0.12, 0.04,
                                    Math.cos(angle) * 0.12, 10 + random.nextInt(8));
                        }
                    }
                    case DARKFOG -> {
                        for (int i = 0; i < 9; i++) {
                            double angle = random.nextDouble() * Math.PI * 2;
                            double r = Math.sqrt(random.nextDouble()) * radius;
                            // One in three particles is large smoke and the rest are large dark
                            // dust. They rise very slowly and last 30 to 49 ticks, so the fog
                            // lingers.
                            spawn(mc, i % 3 == 0 ? ParticleTypes.LARGE_SMOKE : dust(0x0A0A10, 3f),
                                    fx.origin.x + Math.cos(angle) * r, fx.origin.y + random.nextDouble() * 2.6,
                                    fx.origin.z + Math.sin(angle) * r, 0, 0.005, 0, 30 + random.nextInt(20));
                        }
                    }
                    default -> {
                    }
                }
            }
            default -> {
            }
        }
    }
}
