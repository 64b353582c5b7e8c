// Stand-in for Minecraft's ItemInHandRenderer: held-item drawing, which does nothing here.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
