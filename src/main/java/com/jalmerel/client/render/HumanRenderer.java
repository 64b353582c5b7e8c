package com.jalmerel.client.render;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Renders {@link com.jalmerel.companion.HumanEntity}: a seeker NPC, so it shares the seeker
 * renderer with its texture table, layers and the synced skin.
 */
public class HumanRenderer extends SeekerNpcRenderer {
    public HumanRenderer(EntityRendererProvider.Context context) {
        // Shares the seeker renderer setup, with the same flag as the village protector.
        super(context, false);
    }
}
