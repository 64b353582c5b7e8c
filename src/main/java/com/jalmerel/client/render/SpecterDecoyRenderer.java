package com.jalmerel.client.render;

import com.jalmerel.client.fx.SkinLookup;
import com.jalmerel.entity.SpecterDecoyEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Renders a decoy as a player model wearing the skin of its source entity, with no nameplate.
 */
public final class SpecterDecoyRenderer extends HumanoidMobRenderer<SpecterDecoyEntity, PlayerModel<SpecterDecoyEntity>> {

    public SpecterDecoyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(SpecterDecoyEntity decoy) {
        // Resolved live from the source entity; if it is gone the default skin is used.
        Level level = Minecraft.getInstance().level;
        // The source is looked up by id in the client level each frame; with no level loaded there
        // is no lookup.
        Entity source = level == null ? null : level.getEntity(decoy.sourceId());
        // A decoy whose source is another decoy falls back to the default skin instead of copying
        // it.
        if (source instanceof LivingEntity living && !(source instanceof SpecterDecoyEntity)) {
            ResourceLocation skin = SkinLookup.textureOf(living);
            if (skin != null) return skin;
        }
        return DefaultPlayerSkin.getDefaultTexture();
    }

    @Override
    protected boolean shouldShowName(SpecterDecoyEntity decoy) {
        // Decoys never draw a nameplate.
        return false;
    }
}
