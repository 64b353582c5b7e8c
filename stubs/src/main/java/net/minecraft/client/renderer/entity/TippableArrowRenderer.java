// Stand-in for Minecraft's TippableArrowRenderer: the arrow renderer, with its vanilla texture.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.Arrow;

public class TippableArrowRenderer extends EntityRenderer<Arrow> {
    public static final ResourceLocation NORMAL_ARROW_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/projectiles/arrow.png");

    public TippableArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Always the plain texture here, while Minecraft's uses the tipped one for colored arrows.
     */
    @Override
    public ResourceLocation getTextureLocation(Arrow entity) {
        return NORMAL_ARROW_LOCATION;
    }
}
