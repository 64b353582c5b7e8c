// Stand-in for Minecraft's MusicManager: the background music; stopping clears it.
package net.minecraft.client.sounds;

public class MusicManager {
    private boolean playing;

    public void stopPlaying() {
        playing = false;
    }
}
