/*
 * Draws the Atlantean Spirit from a single GeckoLib model and texture, always translucent and at
 * full light, with no shadow.
 */
package com.jalmerel.atlantis.client;

import com.jalmerel.atlantis.AtlanteanSpiritEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** The Atlantean Spirit, drawn translucent, fullbright and without a shadow. */
public final class AtlanteanSpiritRenderer extends GeoEntityRenderer<AtlanteanSpiritEntity> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", "textures/entity/atlantean_spirit.png");

    public AtlanteanSpiritRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(
                ResourceLocation.fromNamespaceAndPath("huntik", "atlantean_spirit")));
        // A zero radius means no shadow is drawn under the spirit.
        this.shadowRadius = 0;
    }

    @Override
    public RenderType getRenderType(AtlanteanSpiritEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Ignores the texture passed in and always uses TEXTURE with the translucent entity type,
        // so its alpha values blend with what is behind.
        return RenderType.entityTranslucent(TEXTURE);
    }

    @Override
    public void render(AtlanteanSpiritEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        // The packed light from the world is replaced, so the spirit looks equally bright in the
        // dark and in daylight.
        super.render(entity, entityYaw, partialTick, pose, buffer, LightTexture.FULL_BRIGHT); // fullbright
    }
}
