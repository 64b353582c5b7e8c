package com.jalmerel.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** The texture an entity is drawn with, for effects that copy a body's look. */
public final class SkinLookup {
    private SkinLookup() {}

    /**
     * A player's skin, else the texture of the entity's own renderer; the default skin when
     * neither is known.
     */
    public static ResourceLocation textureOf(LivingEntity entity) {
        // Players come first, since their skin is their own and not the renderer's shared texture.
        if (entity instanceof AbstractClientPlayer player) {
            return player.getSkin().texture();
        }
        EntityRenderer<? super LivingEntity> renderer =
                Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
        // Without a renderer or a texture, the default skin is used so the effect still has
        // something to draw.
        if (renderer != null) {
            ResourceLocation texture = renderer.getTextureLocation(entity);
            if (texture != null) return texture;
        }
        return DefaultPlayerSkin.getDefaultTexture();
    }
}
