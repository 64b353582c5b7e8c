// Stand-in for Minecraft's RenderStateShard: named pieces of GL state that make up a render type.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only a name, unlike Minecraft's shards, which also hold the code that sets up and clears
 * their GL state around a draw.
 */
public abstract class RenderStateShard {
    protected final String name;

    public RenderStateShard(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        /**
         * Takes a name, unlike Minecraft's shader shard, which takes a supplier of the shader
         * program to bind.
         */
        public ShaderStateShard(String name) {
            super(name);
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        /**
         * Drops blur and mipmap, unlike Minecraft, which applies them as texture filtering when
         * the shard is set up.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture[" + texture + "]");
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name);
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(String name) {
            super(name);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(String name) {
            super(name);
        }
    }

    public static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(String name) {
            super(name);
        }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(String name) {
            super(name);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String name) {
            super(name);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name) {
            super(name);
        }
    }

    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = new ShaderStateShard("rendertype_entity_translucent_emissive");
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard("rendertype_entity_translucent");
    public static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency");
    public static final TransparencyStateShard ADDITIVE_TRANSPARENCY = new TransparencyStateShard("additive_transparency");
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    public static final CullStateShard CULL = new CullStateShard("cull");
    public static final CullStateShard NO_CULL = new CullStateShard("no_cull");
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard("color_write");
    public static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard("color_depth_write");
    public static final OverlayStateShard OVERLAY = new OverlayStateShard("overlay");
    public static final OverlayStateShard NO_OVERLAY = new OverlayStateShard("no_overlay");
    public static final LightmapStateShard LIGHTMAP = new LightmapStateShard("lightmap");
    public static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard("no_lightmap");
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("lequal");
    public static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always");
    public static final OutputStateShard MAIN_TARGET = new OutputStateShard("main_target");
    public static final OutputStateShard PARTICLES_TARGET = new OutputStateShard("particles_target");
}
