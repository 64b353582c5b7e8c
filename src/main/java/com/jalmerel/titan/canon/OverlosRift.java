package com.jalmerel.titan.canon;

import com.jalmerel.entity.TitanEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Overlos's Spirit-World rifts: temporary gates drawn as particles every other tick until they
 * close, and a way to send a Titan back through one
 */
@EventBusSubscriber(modid = "huntik")
public final class OverlosRift {
    /**
     * endsAt is in game ticks of the rift's own level.
     */
    private record Rift(ServerLevel level, Vec3 at, long endsAt) {
    }

    /**
     * Kept only in memory and shared by all levels; open rifts are lost on server restart.
     */
    private static final List<Rift> RIFTS = new ArrayList<>();

    private OverlosRift() {
    }

    public static void openStoryRift(ServerLevel level, Vec3 at, int durationTicks) {
        // The end time is measured in this level's game time, the same clock onTick compares
        // against.
        RIFTS.add(new Rift(level, at, level.getGameTime() + durationTicks));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 1.5f, 0.6f);
    }

    /**
     * Expired rifts are removed only on the next server tick, so one can still count as open right
     * up to that tick.
     */
    public static boolean isOpenNear(ServerLevel level, Vec3 at, double radius) {
        for (Rift rift : RIFTS) {
            if (rift.level == level && rift.at.distanceTo(at) <= radius) {
                return true;
            }
        }
        return false;
    }

    /** sends a Titan back through the Spirit World: a burst of portal particles, then a forced return */
    public static void sendThrough(TitanEntity titan) {
        // Guards against a second forced return while one is already in progress.
        if (!titan.isAlive() || titan.isRecalling()) {
            return; // already returning (or dead): nothing to do
        }
        if (titan.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, titan.getX(), titan.getY(0.5), titan.getZ(),
                    60, titan.getBbWidth() * 0.5, titan.getBbHeight() * 0.4, titan.getBbWidth() * 0.5, 0.1);
        }
        titan.forceReturnByInteraction(titan.damageSources().magic());
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        if (RIFTS.isEmpty()) {
            return;
        }
        var it = RIFTS.iterator();
        while (it.hasNext()) {
            Rift rift = it.next();
            // Each rift reads its own level's clock, since levels can keep separate game times.
            long time = rift.level.getGameTime();
            if (time >= rift.endsAt) {
                it.remove();
                continue;
            }
            // Particles are drawn on even ticks only, halving the packet load; expiry is still
            // checked every tick.
            if (time % 2 != 0) {
                continue;
            }
            // a rotating upright ring of portal particles around the rift's centre, two blocks up
            for (int i = 0; i < 16; i++) {
                // 16 points evenly spaced around the circle; adding time*0.1 turns the ring by one
                // slot every 10 ticks.
                double angle = (time * 0.1 + i) * Math.PI * 2 / 16;
                // The ring lies in the X/Y plane with radius 2.5, so it always faces along Z,
                // whatever direction the rift was opened from.
                rift.level.sendParticles(ParticleTypes.PORTAL,
                        rift.at.x + Math.cos(angle) * 2.5, rift.at.y + 2.0 + Math.sin(angle) * 2.5,
                        rift.at.z, 1, 0.05, 0.05, 0.05, 0.2);
            }
            rift.level.sendParticles(ParticleTypes.END_ROD, rift.at.x, rift.at.y + 2.0, rift.at.z,
                    3, 0.6, 1.2, 0.2, 0.01);
        }
    }
}
