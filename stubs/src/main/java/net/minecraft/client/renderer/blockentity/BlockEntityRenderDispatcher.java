// Stand-in for Minecraft's BlockEntityRenderDispatcher: the renderer registered per block entity type.
package net.minecraft.client.renderer.blockentity;


public class BlockEntityRenderDispatcher {
}
