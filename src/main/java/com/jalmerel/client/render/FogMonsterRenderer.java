/*
 * Draws the fog monster mob with no shadow, always through a translucent texture. An eyes layer
 * adds a second, glowing texture, and a breathing scale stretches it sideways.
 */
package com.jalmerel.client.render;

import com.jalmerel.client.model.FogMonsterModel;
import com.jalmerel.entity.FogMonsterEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class FogMonsterRenderer
        extends MobRenderer<FogMonsterEntity, FogMonsterModel> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik",
                    "textures/entity/fog_monster.png");
    /**
     * Built once and reused each frame; the eyes render type draws this texture as an emissive
     * overlay.
     */
    private static final RenderType EYES = RenderType.eyes(
            ResourceLocation.fromNamespaceAndPath("huntik",
                    "textures/entity/fog_monster_eyes.png"));

    public FogMonsterRenderer(EntityRendererProvider.Context ctx) {
        // shadowRadius 0 — this is the shadowless ghost.
        super(ctx, new FogMonsterModel(
                ctx.bakeLayer(FogMonsterModel.LAYER)), 0.0F);
        // The anonymous EyesLayer only swaps in the monster's own eyes texture.
        addLayer(new EyesLayer<FogMonsterEntity, FogMonsterModel>(this) {
            @Override public RenderType renderType() { return EYES; }
        });
    }

    /** Slow breathing pulse in width — the ghost never holds still. */
    @Override
    protected void scale(FogMonsterEntity entity, PoseStack poseStack,
                         float partialTickTime) {
        // The breathe factor runs from 0.97 to 1.03 with a period of 2π/0.12 ≈ 52 ticks. It scales
        // only x and z, so the height stays fixed.
        float t = entity.tickCount + partialTickTime;
        float breathe = 1.0F + 0.03F * Mth.sin(t * 0.12F);
        poseStack.scale(breathe, 1.0F, breathe);
    }

    // Always the translucent texture buffer, whatever the visibility
    // flags, so the ghost stays see-through.
    @Override
    protected RenderType getRenderType(FogMonsterEntity entity,
                                       boolean bodyVisible,
                                       boolean translucent, boolean glowing) {
        return RenderType.entityTranslucent(TEXTURE);
    }

    @Override
    public ResourceLocation getTextureLocation(FogMonsterEntity entity) {
        // This is the same texture getRenderType binds, so both paths agree.
        return TEXTURE;
    }
}
