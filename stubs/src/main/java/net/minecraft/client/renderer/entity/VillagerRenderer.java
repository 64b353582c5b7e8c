// Stand-in for Minecraft's VillagerRenderer: the villager renderer, with its vanilla texture.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.Villager;

/**
 * Has no model or layers, unlike Minecraft's villager renderer, a mob renderer with head and
 * profession layers.
 */
public class VillagerRenderer extends EntityRenderer<Villager> {
    private static final ResourceLocation VILLAGER_BASE_SKIN = ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");

    public VillagerRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(Villager entity) {
        return VILLAGER_BASE_SKIN;
    }
}
