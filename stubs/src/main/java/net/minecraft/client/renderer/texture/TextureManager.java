// Stand-in for Minecraft's TextureManager: texture binding, which does nothing here.
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
