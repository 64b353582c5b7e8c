// Stand-in for Minecraft's BossEvent: a boss bar; its name, progress, colour and overlay are not kept.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    protected BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
    }

    public void setName(Component name) { }

    public void setProgress(float progress) { }

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
