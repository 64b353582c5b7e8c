// Stand-in for Minecraft's ClientboundSetCarriedItemPacket: the selected hotbar slot sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetCarriedItemPacket(int slot) implements Packet<ClientGamePacketListener> {
}
