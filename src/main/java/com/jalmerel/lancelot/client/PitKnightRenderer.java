/*
 * Draws the pit knight block entity with the GeckoLib model "lan_pit_knight". It always uses its
 * fixed texture in a translucent render type and full-bright light. When the block's FADED
 * property is true, nothing is drawn. A render box that reaches well past the block, forced
 * off-screen rendering and a 96-block view distance keep the tall model from being culled early.
 */
package com.jalmerel.lancelot.client;

import com.jalmerel.lancelot.PitKnightBlock;
import com.jalmerel.lancelot.PitKnightBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Pit knight: a GeckoLib block model drawn translucent and at full light. The
 * {@code faded} property hides it entirely.
 */
public final class PitKnightRenderer extends GeoBlockRenderer<PitKnightBlockEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "huntik", "textures/block/lan_pit_knight.png");

    public PitKnightRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new DefaultedBlockGeoModel<>(
                ResourceLocation.fromNamespaceAndPath("huntik", "lan_pit_knight")));
    }

    /** Translucent, always with the knight texture. */
    @Override
    public RenderType getRenderType(PitKnightBlockEntity knight, ResourceLocation texture,
                                    @Nullable MultiBufferSource buffer, float partialTick) {
        // The texture argument is ignored, so any texture the model resolves is replaced by
        // TEXTURE.
        return RenderType.entityTranslucent(TEXTURE);
    }

    @Override
    public void render(PitKnightBlockEntity knight, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light, int overlay) {
        // When faded, super.render is skipped entirely, so neither the model nor its animation is
        // drawn.
        if (knight.getBlockState().getValue(PitKnightBlock.FADED)) return;
        // Full-bright, regardless of the block's own light.
        super.render(knight, partialTick, pose, buffer, LightTexture.FULL_BRIGHT, overlay);
    }

    /**
     * For a block at (0, 64, 0), the box spans X and Z from -2 to 3 and Y from 64 to 74.
     */
    @Override
    public AABB getRenderBoundingBox(PitKnightBlockEntity knight) {
        // The knight extends sideways and up to 9 blocks above its block.
        return new AABB(knight.getBlockPos()).inflate(2.0, 0.0, 2.0).expandTowards(0.0, 9.0, 0.0);
    }

    @Override
    public boolean shouldRenderOffScreen(PitKnightBlockEntity knight) {
        // Returning true lets the knight draw even when its own block is outside the camera
        // frustum.
        return true;
    }

    /**
     * The knight stays visible up to 96 blocks away.
     */
    @Override
    public int getViewDistance() { return 96; }
}
