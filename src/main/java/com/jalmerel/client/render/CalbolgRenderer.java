/*
 * Renders the Calbolg as a GeckoLib entity that uses the gybolg geometry and animation files with
 * a calbolg texture, drawn at 0.44 scale with a fixed shadow.
 */
package com.jalmerel.client.render;

import com.jalmerel.entity.CalbolgEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Renders the Calbolg with the GyBolg geometry and animations and its own texture. */
public final class CalbolgRenderer extends GeoEntityRenderer<CalbolgEntity> {

    /**
     * Uniform render scale applied through withScale; shadowRadius is set separately and does not
     * scale with it.
     */
    private static final float SCALE = 0.44f;

    public CalbolgRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        this.shadowRadius = 0.45f;
        this.withScale(SCALE);
    }

    /**
     * Returns the same three resource locations for every entity, whatever its state.
     */
    private static final class Model extends GeoModel<CalbolgEntity> {
        private static final ResourceLocation GEO = ResourceLocation.fromNamespaceAndPath(
                "huntik", "geo/entity/titan/gybolg.geo.json");
        private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
                "huntik", "textures/entity/titan/calbolg.png");
        private static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath(
                "huntik", "animations/entity/titan/gybolg.animation.json");

        @Override
        public ResourceLocation getModelResource(CalbolgEntity entity) {
            return GEO;
        }

        @Override
        public ResourceLocation getTextureResource(CalbolgEntity entity) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(CalbolgEntity entity) {
            return ANIMATIONS;
        }
    }
}
