package com.jalmerel.client.render;

import com.jalmerel.npc.SeekerNpcEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Renders the village protector as a seeker NPC with its own texture. */
public class VillageProtectorRenderer extends SeekerNpcRenderer {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", "textures/entity/seeker/village_protector.png");

    public VillageProtectorRenderer(EntityRendererProvider.Context context) {
        super(context, false);
    }

    @Override
    public ResourceLocation getTextureLocation(SeekerNpcEntity seeker) {
        return TEXTURE;
    }
}
