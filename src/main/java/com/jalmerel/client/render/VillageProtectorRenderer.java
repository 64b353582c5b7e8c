package com.jalmerel.client.render;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/** Renders the village protector as a seeker NPC, textured from its faction's table. */
public class VillageProtectorRenderer extends SeekerNpcRenderer {
    public VillageProtectorRenderer(EntityRendererProvider.Context context) {
        // Same renderer setup and flag as HumanRenderer.
        super(context, false);
    }
}
