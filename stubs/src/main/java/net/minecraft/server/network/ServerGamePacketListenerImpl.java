// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; packets go nowhere, synced attachments reach the client's player.
package net.minecraft.server.network;

import javax.annotation.Nullable;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    /** The player at the client end, in a single-player game the local player (set by the launcher); null if none. */
    @Nullable
    public Player client;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Drops the packet; Minecraft sends it.
     */
    public void send(Packet<?> packet) {
    }
}
