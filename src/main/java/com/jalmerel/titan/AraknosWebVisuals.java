/*
 * Draws server-side particles for every titan keyed in the spider's control-state webs map. Each
 * link is two strands bowed apart in the middle, plus sparse centre points. Nothing is stored
 * between calls.
 */
package com.jalmerel.titan;

import com.jalmerel.entity.TitanEntity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Draws web threads from Araknos to each titan it has webbed.
 */
public final class AraknosWebVisuals {
    private static final DustParticleOptions THREAD = new DustParticleOptions(new Vector3f(0.78f, 0.55f, 1f), 0.70f);

    private AraknosWebVisuals() {
    }

    public static void render(TitanEntity spider) {
        if (!(spider.level() instanceof ServerLevel level)) return;
        Vec3 start = spider.position().add(0, spider.getBbHeight() * 0.55, 0);
        for (TitanEntity target : spider.controlState().webs.keySet()) {
            Vec3 delta = target.position().add(0, target.getBbHeight() * 0.65, 0).subtract(start);
            // lateral is horizontal and perpendicular to the line. It is scaled to 0.18, so the
            // strands sit at most 0.36 apart.
            Vec3 lateral = delta.cross(new Vec3(0, 1, 0)).normalize().scale(0.18);
            // Two segments per block, clamped to 8–48, so a 30-block link uses 48 segments.
            int segments = Math.min(48, Math.max(8, (int) (delta.length() * 2)));
            for (int i = 0; i <= segments; i++) {
                double progress = (double) i / segments;
                Vec3 point = start.add(delta.scale(progress));
                // sin(π·progress) is 0 at both ends and 1 at the midpoint, so the two strands meet
                // at the spider and at the target.
                Vec3 sag = lateral.scale(Math.sin(Math.PI * progress));
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 side_point = point.add(sag.scale(side));
                    level.sendParticles(THREAD, side_point.x, side_point.y, side_point.z, 1, 0, 0, 0, 0);
                }
                if (i % 4 == 0) level.sendParticles(THREAD, point.x, point.y, point.z, 1, 0, 0, 0, 0);
            }
        }
    }
}
