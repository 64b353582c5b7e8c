// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: an entity's motion sent to clients.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    /**
     * Stores nothing; Minecraft's packet keeps id and motion.
     */
    public ClientboundSetEntityMotionPacket(Entity entity) {
    }
}
