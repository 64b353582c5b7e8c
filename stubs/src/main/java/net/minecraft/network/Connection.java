// Stand-in for Minecraft's Connection: a network connection (none in the stand-in host).
package net.minecraft.network;

public class Connection {
}
