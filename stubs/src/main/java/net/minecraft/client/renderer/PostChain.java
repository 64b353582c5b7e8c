// Stand-in for Minecraft's PostChain: a post-processing chain holding its passes; drawing does nothing.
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

    /**
     * Loads no passes, so process does nothing, unlike Minecraft, which reads the named chain's
     * passes from resources.
     */
    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget,
            ResourceLocation name) throws IOException {
    }

    public void resize(int width, int height) {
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
