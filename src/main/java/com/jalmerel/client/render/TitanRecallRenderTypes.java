/*
 * Builds the four VFX texture locations under the huntik namespace in textures/vfx, and builds one
 * additive render type per texture. All four share identical blending, depth and output settings
 * and differ only in name and texture. The glow layer uses the white type; the flash, ring and
 * streak types are exposed for other recall effects.
 */
package com.jalmerel.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class TitanRecallRenderTypes {
    public static final ResourceLocation WHITE_TEXTURE = texture("recall_white");
    public static final ResourceLocation FLASH_TEXTURE = texture("recall_flash");
    public static final ResourceLocation RING_TEXTURE = texture("recall_ring");
    public static final ResourceLocation STREAK_TEXTURE = texture("recall_streak");

    public static final RenderType WHITE_ADDITIVE = additive("recall_white", WHITE_TEXTURE);
    public static final RenderType FLASH_ADDITIVE = additive("recall_flash", FLASH_TEXTURE);
    public static final RenderType RING_ADDITIVE = additive("recall_ring", RING_TEXTURE);
    public static final RenderType STREAK_ADDITIVE = additive("recall_streak", STREAK_TEXTURE);

    private TitanRecallRenderTypes() {}

    private static ResourceLocation texture(String name) {
        // For example, "recall_ring" resolves to huntik:textures/vfx/recall_ring.png.
        return ResourceLocation.fromNamespaceAndPath("huntik", "textures/vfx/" + name + ".png");
    }

    private static RenderType additive(String name, ResourceLocation texture) {
        // The translucent emissive shader with additive blending brightens whatever is behind it.
        // The depth test still hides the effect behind nearer geometry, but only colour is
        // written, so the glow never occludes anything drawn after it. With culling disabled, both
        // faces of each quad show, and output goes to the particles target.
        RenderType.CompositeState state = RenderType.CompositeState.builder()
                .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(texture, true, false))
                .setTransparencyState(RenderStateShard.ADDITIVE_TRANSPARENCY)
                .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                .setCullState(RenderStateShard.NO_CULL)
                .setLightmapState(RenderStateShard.LIGHTMAP)
                .setOverlayState(RenderStateShard.NO_OVERLAY)
                .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                .setOutputState(RenderStateShard.PARTICLES_TARGET)
                .createCompositeState(false);

        // Uses the entity vertex format as quads with a 256-byte initial buffer; it is not
        // affected by block-breaking crumbling and is sorted on upload, so overlapping translucent
        // faces blend in order.
        return RenderType.create("huntik_" + name + "_additive", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 256, false, true, state);
    }
}
