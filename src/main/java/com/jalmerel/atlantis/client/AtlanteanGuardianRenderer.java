/*
 * Draws the Atlantean Guardian with one GeckoLib model and its animations, choosing one of three
 * textures from the entity's variant. The model's texture lookup wraps the variant into the skin
 * table, and render scales only variant 2 up before drawing.
 */
package com.jalmerel.atlantis.client;

import com.jalmerel.atlantis.AtlanteanGuardianEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * The Atlantean Guardian renderer: three skins picked by
 * {@link AtlanteanGuardianEntity#variant()}, all sharing one model and its animations.
 */
public final class AtlanteanGuardianRenderer extends GeoEntityRenderer<AtlanteanGuardianEntity> {
    /**
     * Indexed by the wrapped variant, so the order here decides which variant gets which texture.
     */
    private static final ResourceLocation[] SKINS = {
            ResourceLocation.fromNamespaceAndPath("huntik", "textures/entity/atlantean_guardian.png"),
            ResourceLocation.fromNamespaceAndPath("huntik", "textures/entity/atlantean_guardian_blue.png"),
            ResourceLocation.fromNamespaceAndPath("huntik", "textures/entity/atlantean_guardian_gold.png")
    };

    public AtlanteanGuardianRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(
                ResourceLocation.fromNamespaceAndPath("huntik", "atlantean_guardian")) {
            @Override
            public ResourceLocation getTextureResource(AtlanteanGuardianEntity entity) {
                // floorMod keeps any variant in range: 4 gives skin 1 and -1 gives skin 2.
                return SKINS[Math.floorMod(entity.variant(), SKINS.length)];
            }
        });
        // Shadow of half a block under the entity.
        this.shadowRadius = 0.5F;
    }

    @Override
    public void render(AtlanteanGuardianEntity entity, float yaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffer, int light) {
        // Variant 2 is drawn a quarter larger than the others.
        if (entity.variant() == 2) {
            // The push and pop confine the 1.25 scale to this entity, so later draws on the same
            // pose stack are unaffected.
            pose.pushPose();
            pose.scale(1.25F, 1.25F, 1.25F);
            super.render(entity, yaw, partialTicks, pose, buffer, light);
            pose.popPose();
        } else {
            super.render(entity, yaw, partialTicks, pose, buffer, light);
        }
    }
}
