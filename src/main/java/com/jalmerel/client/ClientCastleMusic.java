package com.jalmerel.client;

import com.jalmerel.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The castle-theme track.
 *
 * <p>The server sends heartbeats while the music should play. This side keeps exactly one track
 * alive, starting it on a heartbeat and fading it out when the heartbeats stop or the server says
 * so. The track is a plain, non-positional sound.
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class ClientCastleMusic {

    /** Ticks without a heartbeat before the track fades out. */
    private static final int TIMEOUT_TICKS = 60;

    private static CastleTrack track;
    private static int sinceHeartbeat;

    private ClientCastleMusic() {
    }

    /** Applies a heartbeat from the server; {@code nearby} false starts the fade-out. */
    public static void handle(boolean nearby) {
        if (nearby) {
            sinceHeartbeat = 0;
            Minecraft mc = Minecraft.getInstance();
            // A fading or stopped track is replaced rather than revived, so a heartbeat arriving
            // mid-fade restarts the theme from its near-silent floor.
            if (track == null || track.isStopped() || track.fadingOut) {
                // A fading track is still playing; stopping it first keeps exactly one instance
                // alive.
                if (track != null && !track.isStopped()) {
                    track.stopNow();
                }
                // Vanilla music is cut once when the track starts; onTick keeps it off afterwards.
                mc.getMusicManager().stopPlaying();
                track = new CastleTrack();
                mc.getSoundManager().play(track);
            }
            return;
        }
        if (track != null) {
            track.fadingOut = true;
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (track == null) {
            return;
        }
        // The sound manager stops the instance itself once the fade reaches zero; dropping it here
        // lets the next heartbeat start a fresh one.
        if (track.isStopped()) {
            track = null;
            return;
        }
        // At 20 ticks a second, 60 ticks is three seconds without a heartbeat.
        if (++sinceHeartbeat > TIMEOUT_TICKS) {
            track.fadingOut = true;
        }
        if (!track.fadingOut) {
            // Keeps vanilla music from playing over the track.
            Minecraft.getInstance().getMusicManager().stopPlaying();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        if (track != null) {
            track.stopNow();
        }
        // Cleared even when already null so no track carries over into the next world.
        track = null;
    }

    /**
     * The track itself. Fades in over two seconds from a near-silent floor, and fades out over two
     * and a half once it is told to.
     */
    private static final class CastleTrack extends AbstractTickableSoundInstance {

        private static final int FADE_IN = 40;
        private static final int FADE_OUT = 50;

        private float level;
        boolean fadingOut;

        CastleTrack() {
            super(ModSounds.CASTLE_MUSIC.get(), SoundSource.RECORDS, RandomSource.create());
            this.looping = true;
            this.delay = 0;
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            // Near-silent floor; tick() raises the volume from here.
            this.volume = 0.01F;
        }

        @Override
        public void tick() {
            if (fadingOut) {
                // With level at 1.0 this takes 50 ticks to reach zero; a fade begun mid fade-in is
                // shorter.
                level -= 1.0F / FADE_OUT;
                if (level <= 0.0F) {
                    stop();
                    return;
                }
            } else if (level < 1.0F) {
                // Adds 1/40 a tick, so full volume is reached after 40 ticks.
                level = Math.min(1.0F, level + 1.0F / FADE_IN);
            }
            // Volume never drops below the 0.01 floor, even on the first tick when level is still
            // 0.
            this.volume = Math.max(0.01F, level);
        }

        void stopNow() {
            stop();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }
}
