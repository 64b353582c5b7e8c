// Stand-in for Minecraft's RenderType: a named vertex format, mode and state set; drawing does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds a name, vertex format, mode and a list of state shards, but sets up no GL state and draws
 * nothing.
 */
public class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean sortOnUpload;
    private final CompositeState state;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, CompositeState state) {
        super(name);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.sortOnUpload = sortOnUpload;
        this.state = state;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /**
     * Makes a new type on each call, unlike Minecraft, which memoizes one per texture, so each
     * call here also gets its own buffer-source builder.
     */
    private static RenderType entity(String name, ResourceLocation texture, boolean sort) {
        // Each entity type gets only its texture shard, unlike Minecraft's, which also set shader,
        // transparency, cull, lightmap and overlay state.
        return create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, sort,
                CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false)).createCompositeState(true));
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return entity("entity_solid", texture, false);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture, false);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity("entity_translucent", texture, true);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return entity("entity_translucent_cull", texture, true);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture, true);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return entity("eyes", texture, false);
    }

    /**
     * Ignores u and v, unlike Minecraft, which uses them as a texture offset.
     */
    public static RenderType energySwirl(ResourceLocation texture, float u, float v) {
        return entity("energy_swirl", texture, false);
    }

    public static RenderType dragonRays() {
        return create("dragon_rays", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 1536, false, false,
                CompositeState.builder().createCompositeState(false));
    }

    public static RenderType lightning() {
        return create("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
                CompositeState.builder().createCompositeState(false));
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public void draw(MeshData mesh) {
        // Closes the mesh without drawing, unlike Minecraft, which uploads it and draws with the
        // type's state set up.
        mesh.close();
    }

    @Override
    public String toString() {
        return "RenderType[" + name + ":" + state + "]";
    }

    public static final class CompositeState {
        private final List<RenderStateShard> states;

        private CompositeState(List<RenderStateShard> states, boolean outline) {
            this.states = states;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return states.toString();
        }
    }

    public static final class CompositeStateBuilder {
        private final List<RenderStateShard> states = new ArrayList<>();

        /**
         * Appends, so setting one kind twice keeps both, unlike Minecraft's builder, which
         * replaces the earlier value.
         */
        private CompositeStateBuilder add(RenderStateShard shard) {
            states.add(shard);
            return this;
        }

        public CompositeStateBuilder setTextureState(TextureStateShard state) {
            return add(state);
        }

        public CompositeStateBuilder setShaderState(ShaderStateShard state) {
            return add(state);
        }

        public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
            return add(state);
        }

        public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
            return add(state);
        }

        public CompositeStateBuilder setCullState(CullStateShard state) {
            return add(state);
        }

        public CompositeStateBuilder setLightmapState(LightmapStateShard state) {
            return add(state);
        }

        public CompositeStateBuilder setOverlayState(OverlayStateShard state) {
            return add(state);
        }

        public CompositeStateBuilder setOutputState(OutputStateShard state) {
            return add(state);
        }

        public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
            return add(state);
        }

        public CompositeState createCompositeState(boolean outline) {
            return new CompositeState(List.copyOf(states), outline);
        }
    }
}
