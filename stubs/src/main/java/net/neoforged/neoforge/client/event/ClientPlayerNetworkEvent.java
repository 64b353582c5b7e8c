// Stand-in for NeoForge's ClientPlayerNetworkEvent: the local player logging out.
package net.neoforged.neoforge.client.event;

import javax.annotation.Nullable;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * This stub drops the player, while NeoForge keeps it for getPlayer.
     */
    protected ClientPlayerNetworkEvent(@Nullable LocalPlayer player) {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(@Nullable LocalPlayer player) {
            super(player);
        }
    }
}
