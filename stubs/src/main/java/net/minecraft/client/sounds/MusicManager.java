// Stand-in for Minecraft's MusicManager: the background music; stopping does nothing here.
package net.minecraft.client.sounds;

public class MusicManager {
    public void stopPlaying() {
    }
}
