/*
 * Shows a temporary particle outline of a guarded area on the client. `show` stores the latest
 * payload and a tick countdown. Each client tick counts down and, every sixth tick, redraws dust
 * rings for the guard and chase radii, four-particle columns at listed points, and an optional
 * zone ring. A new payload replaces the old one and restarts the countdown. `ring` places each
 * dust point on the ground near the centre's height.
 */
package com.jalmerel.client;

import com.jalmerel.network.GuardianRadiusPayload;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class GuardianRadiusDisplay {
    private static final DustParticleOptions GUARD =
            new DustParticleOptions(new Vector3f(0.3F, 1.0F, 0.55F), 1.4F);
    private static final DustParticleOptions CHASE =
            new DustParticleOptions(new Vector3f(1.0F, 0.35F, 0.3F), 1.2F);
    private static final DustParticleOptions ZONE =
            new DustParticleOptions(new Vector3f(1.0F, 0.8F, 0.25F), 1.3F);

    @Nullable
    private static GuardianRadiusPayload shown;
    private static int ticksLeft;

    private GuardianRadiusDisplay() { }

    public static void show(GuardianRadiusPayload payload) {
        shown = payload;
        ticksLeft = payload.ticks();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (shown == null) return;
        ClientLevel level = Minecraft.getInstance().level;
        // Because of the predecrement, a payload with ticks 1 or less never draws; losing the
        // level also ends the display.
        if (level == null || --ticksLeft <= 0) {
            shown = null;
            return;
        }
        if (ticksLeft % 6 != 0) return; // refresh the dust a few times a second only
        // Positions arrive packed into longs and are unpacked with `BlockPos.of`.
        BlockPos center = BlockPos.of(shown.pos());
        ring(level, center, shown.guard(), GUARD, 2.0);
        ring(level, center, shown.chase(), CHASE, 4.0);
        // Each point gets a column of four forced particles at 0.3, 0.9, 1.5 and 2.1 above the
        // block's centre.
        for (long doorPos : shown.points()) {
            BlockPos door = BlockPos.of(doorPos);
            for (int particle = 0; particle < 4; particle++) {
                level.addParticle(ParticleTypes.HAPPY_VILLAGER, true,
                        door.getX() + 0.5, door.getY() + 0.3 + particle * 0.6, door.getZ() + 0.5,
                        0.0, 0.0, 0.0);
            }
        }
        // `Long.MIN_VALUE` marks a payload with no zone.
        if (shown.zone() != Long.MIN_VALUE) {
            ring(level, BlockPos.of(shown.zone()), shown.zoneRadius(), ZONE, 1.5);
        }
    }

    private static void ring(ClientLevel level, BlockPos center, double radius, DustParticleOptions dust, double spacing) {
        // One point per spacing blocks of circumference, clamped to 12..220: radius 10 with
        // spacing 2 gives 31 points, while radius 100 gives 314, capped at 220.
        int points = Math.max(12, Math.min(220, (int) (2 * Math.PI * radius / spacing)));
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI * i / points;
            double x = center.getX() + 0.5 + Math.cos(angle) * radius;
            double z = center.getZ() + 0.5 + Math.sin(angle) * radius;
            // Height of the topmost motion-blocking surface in the column under the point.
            int height = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
            // Sit on the ground when it is within reach of the centre's plane, otherwise hover above the centre's level.
            double y = Math.abs(height - center.getY()) <= 12 ? height + 0.2 : center.getY() + 1.2;
            // For a centre at y 64, ground at 70 gives y 70.2, while ground at 80 is more than 12
            // away, so the particle hovers at 65.2.
            level.addParticle(dust, true, x, y, z, 0.0, 0.0, 0.0);
        }
    }
}
