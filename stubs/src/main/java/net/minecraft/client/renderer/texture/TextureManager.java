// Stand-in for Minecraft's TextureManager: texture binding, which does nothing here.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    public void bindForSetup(ResourceLocation location) {
    }
}
