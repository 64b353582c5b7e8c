// Stand-in for Minecraft's PacketListener: the receiver side of a connection.
package net.minecraft.network;

public interface PacketListener {
}
