// Stand-in for Minecraft's ClientboundSetPassengersPacket: an entity's passengers sent to clients.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    /**
     * Stores nothing; Minecraft's packet keeps the passenger ids.
     */
    public ClientboundSetPassengersPacket(Entity vehicle) {
    }
}
