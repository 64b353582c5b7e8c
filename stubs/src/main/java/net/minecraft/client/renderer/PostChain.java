// Stand-in for Minecraft's PostChain: a named post-processing chain holding its passes and size; drawing does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final List<PostPass> passes = new ArrayList<>();
    private int screenWidth;
    private int screenHeight;

    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget,
            ResourceLocation name) throws IOException {
        this.screenWidth = screenTarget.width;
        this.screenHeight = screenTarget.height;
    }

    public void resize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    public void process(float partialTicks) {
        for (PostPass pass : passes) {
            pass.process(partialTicks);
        }
    }

    @Override
    public void close() {
        passes.forEach(PostPass::close);
    }
}
