package com.jalmerel.client;

import com.jalmerel.entity.AdamastorEntity;
import com.jalmerel.titan.adamastor.AdamastorTuning;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * While Adamastor's storm is active near the camera, force a thunderstorm look:
 * raised rain and thunder levels, rain and cloud particles and distant thunder,
 * blended down at the storm's edges so it never strobes on/off.
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class AdamastorStormClient {
    private AdamastorStormClient() {}

    /**
     * Width in blocks of the fade band past the full-strength radius; 24 blocks away gives 1.0, 32
     * gives 0.5, 40 and beyond give 0.
     */
    private static final double EDGE = 16.0;

    /**
     * Raised only by about 6% of the gap per tick, so full strength is reached over many ticks
     * rather than at once.
     */
    private static float intensity;     // 0..1, smoothed
    private static boolean overriding;
    private static float baseRain;
    private static float baseThunder;
    private static float setRain;
    private static float setThunder;
    /**
     * Ties the saved base weather to one level object, so a restore is never written onto a
     * different level.
     */
    private static ClientLevel overriddenLevel;
    /**
     * Ticks until the next thunder clap; it is only counted down while effects run, so thunder
     * pauses below intensity 0.25.
     */
    private static int thunderIn = 120;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;

        // A new level means we changed dimension or left the world — drop any
        // override state tied to the old level.
        if (level != overriddenLevel) {
            // The old level's saved rain and thunder are dropped, not restored, because that level
            // is no longer the one being rendered.
            overriding = false;
            intensity = 0.0f;
            overriddenLevel = level;
        }

        // Runs after the level check so a level change still resets state even while paused or
        // with no player.
        if (level == null || mc.player == null || mc.isPaused()) {
            return;
        }

        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        float target = 0.0f;
        AdamastorEntity nearest = null;
        double scan = 40.0;
        for (AdamastorEntity adamastor : level.getEntitiesOfClass(AdamastorEntity.class,
                new AABB(cam, cam).inflate(scan, scan + 8.0, scan))) {
            if (!adamastor.isStormActive() || adamastor.isRemoved()) {
                continue;
            }
            double hd = Math.sqrt((adamastor.getX() - cam.x) * (adamastor.getX() - cam.x)
                    + (adamastor.getZ() - cam.z) * (adamastor.getZ() - cam.z));
            // Only horizontal distance counts, and the strongest storm wins; with several in
            // range, the nearest one becomes the sound source.
            float contribution = hd <= AdamastorTuning.STORM_RADIUS ? 1.0f
                    : (float) Mth.clamp(1.0 - (hd - AdamastorTuning.STORM_RADIUS) / EDGE, 0.0, 1.0);
            if (contribution > target) {
                target = contribution;
                nearest = adamastor;
            }
        }

        // Fast-ish attack, then a nice exponential fade once the storm ends so
        // the clear-up doesn't pop.
        intensity += (target - intensity) * (target > intensity ? 0.06f : 0.035f);
        // Snaps the exponential tail to zero so applyWeather can restore the base weather instead
        // of fading forever.
        if (intensity < 0.002f && target == 0.0f) {
            intensity = 0.0f;
        }

        applyWeather(level);

        // The nearest check matters because intensity can still be above 0.25 while fading after
        // every storm has ended.
        if (intensity > 0.25f && nearest != null) {
            effects(mc, level, cam, nearest);
        }
    }

    private static void applyWeather(ClientLevel level) {
        // At zero intensity the saved weather is written back once, and the level is left alone
        // afterwards.
        if (intensity <= 0.0f) {
            if (overriding) {
                level.setRainLevel(baseRain);
                level.setThunderLevel(baseThunder);
                overriding = false;
            }
            return;
        }
        if (!overriding) {
            // The first tick of an override records the level's own weather so it can be restored
            // when the storm ends.
            baseRain = level.getRainLevel(1.0f);
            baseThunder = level.getThunderLevel(1.0f);
            overriding = true;
        } else {
            // Keep learning the real weather if it changes out from under us,
            // but always drive the rendered level to our floor.
            if (Math.abs(level.getRainLevel(1.0f) - setRain) > 1.0e-4f) {
                baseRain = level.getRainLevel(1.0f);
            }
            if (Math.abs(level.getThunderLevel(1.0f) - setThunder) > 1.0e-4f) {
                baseThunder = level.getThunderLevel(1.0f);
            }
        }
        // The storm only raises the weather and never lowers it; at intensity 0.5 with base rain
        // 0.8, rain stays 0.8 and thunder becomes max(base, 0.35).
        setRain = Math.max(baseRain, intensity);
        setThunder = Math.max(baseThunder, intensity * 0.7f);
        level.setRainLevel(setRain);
        level.setThunderLevel(setThunder);
    }

    private static void effects(Minecraft mc, ClientLevel level, Vec3 cam, AdamastorEntity adamastor) {
        RandomSource rand = level.getRandom();

        // A shower of falling water (and splashes on any water) around the player.
        int drops = Math.round(6.0f * intensity);
        for (int i = 0; i < drops; i++) {
            double x = cam.x + (rand.nextDouble() - 0.5) * 24.0;
            double z = cam.z + (rand.nextDouble() - 0.5) * 24.0;
            int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
            // Skips columns whose surface is far above or below the camera, such as a cave ceiling
            // or a cliff top.
            if (Math.abs(topY - cam.y) > 24.0) {
                continue;
            }
            boolean water = level.getFluidState(BlockPos.containing(x, topY - 1, z)).is(FluidTags.WATER);
            level.addParticle(water ? ParticleTypes.SPLASH : ParticleTypes.RAIN,
                    x, topY + 0.1, z, 0.0, 0.1, 0.0);
            if (water && rand.nextInt(3) == 0) {
                level.addParticle(ParticleTypes.BUBBLE_POP, x, topY + 0.2, z, 0.0, 0.04, 0.0);
            }
            if (rand.nextInt(10) == 0) {
                level.addParticle(ParticleTypes.DOLPHIN, x, topY + 0.5 + rand.nextDouble(), z, 0.0, 0.0, 0.0);
            }
        }

        // A sky of wind-blown cloud around the player.
        if (rand.nextInt(3) == 0) {
            // The wind direction turns slowly with game time, one full turn about every 628 ticks.
            double a = level.getGameTime() * 0.01;
            level.addParticle(ParticleTypes.CLOUD,
                    cam.x + (rand.nextDouble() - 0.5) * 30.0,
                    cam.y + 10.0 + rand.nextDouble() * 6.0,
                    cam.z + (rand.nextDouble() - 0.5) * 30.0,
                    Math.cos(a) * 0.12, 0.0, Math.sin(a) * 0.12);
        }

        // Thunder at random intervals, centred on the storm.
        if (--thunderIn <= 0) {
            // The next clap comes 140 to 299 ticks later.
            thunderIn = 140 + rand.nextInt(160);
            // Placed at the top of the storm entity's bounding box, so the sound has a direction
            // rather than coming from the listener.
            mc.level.playLocalSound(adamastor.getX(), adamastor.getY() + adamastor.getBbHeight(), adamastor.getZ(),
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER,
                    0.6f * intensity, 0.55f + rand.nextFloat() * 0.25f, false);
        }
    }
}
