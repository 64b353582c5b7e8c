// Stand-in for Minecraft's ClientPacketListener: the client's connection to the server; a sent payload goes to the receiver it was made with.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    private final Consumer<CustomPacketPayload> server;

    /** A connection whose payloads the given server side receives, as the integrated server of a single-player game does. */
    public ClientPacketListener(Consumer<CustomPacketPayload> server) {
        this.server = server;
    }

    public void send(CustomPacketPayload payload) {
        server.accept(payload);
    }
}
