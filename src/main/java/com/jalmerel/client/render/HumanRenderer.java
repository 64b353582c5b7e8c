package com.jalmerel.client.render;

import com.jalmerel.npc.SeekerNpcEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders {@link com.jalmerel.companion.HumanEntity}: a seeker NPC, so it shares the seeker
 * renderer with its texture table and layers; a human with a skin index wears that skin.
 */
public class HumanRenderer extends SeekerNpcRenderer {
    public HumanRenderer(EntityRendererProvider.Context context) {
        super(context, false);
    }

    @Override public ResourceLocation getTextureLocation(SeekerNpcEntity human) {
        return human.humanSkin() < 0 ? super.getTextureLocation(human)
                : ResourceLocation.fromNamespaceAndPath("huntik", "textures/entity/human/skin_" + human.humanSkin() + ".png");
    }
}
