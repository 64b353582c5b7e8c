// Stand-in for Minecraft's SoundManager: the sounds started and ticking; no audio is played.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private boolean paused;

    public void play(SoundInstance sound) {
        playing.add(sound);
    }

    public void resume() {
        paused = false;
    }
}
