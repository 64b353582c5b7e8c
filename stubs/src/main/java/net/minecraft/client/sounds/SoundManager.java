// Stand-in for Minecraft's SoundManager: starting and resuming sounds, which does nothing here (no audio).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
    }

    public void resume() {
    }
}
