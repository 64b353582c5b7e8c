// Stand-in for Minecraft's BlockEntityRenderDispatcher: handed to block entity renderers; holds nothing here.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
