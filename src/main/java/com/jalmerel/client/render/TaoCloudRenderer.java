/*
 * Static helper that the titan's renderer calls with its pose stack to draw eight flat translucent
 * quads in a ring under the entity. Puff positions come only from tick time and the bounding-box
 * width, so they do not turn to face the camera.
 */
package com.jalmerel.client.render;

import com.jalmerel.client.fx.FxGeometry;
import com.jalmerel.entity.TitanEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The cloud Tao rides on: a ring of soft, camera-independent puffs under the titan's feet that
 * turn slowly and bob.
 */
public final class TaoCloudRenderer {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", "textures/entity/titan/tao_cloud.png");
    private static final int PUFFS = 8;

    private TaoCloudRenderer() {}

    public static void render(TitanEntity tao, float partialTick, PoseStack poseStack,
                              MultiBufferSource bufferSource, int packedLight) {
        // Partial tick makes t continuous between ticks, so motion stays smooth at high frame
        // rates.
        float t = tao.tickCount + partialTick;
        // Example: a 2-block-wide titan gives a ring radius of 1.2 blocks.
        float radius = tao.getBbWidth() * 0.6F;
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityTranslucent(TEXTURE));
        poseStack.pushPose();
        // Rises 0.1 above the feet and bobs by 0.05 each way, one cycle every 2π/0.05 ≈ 126 ticks.
        poseStack.translate(0.0F, 0.1F + Mth.sin(t * 0.05F) * 0.05F, 0.0F);
        for (int i = 0; i < PUFFS; i++) {
            // Puffs sit 45° apart (2π/8), and the ring turns 0.01 radians a tick, one full turn in
            // about 628 ticks.
            float angle = t * 0.01F + i * Mth.TWO_PI / PUFFS;
            float x = Mth.cos(angle) * radius;
            float z = Mth.sin(angle) * radius;
            // The half-size swings between 0.35 and 0.55; adding i puts each puff's pulse out of
            // step with its neighbours.
            float size = 0.45F + 0.1F * Mth.sin(t * 0.07F + i);
            // The pose is read after the translate, so every vertex carries the bob.
            PoseStack.Pose pose = poseStack.last();
            // A flat puff lying on the ground plane.
            vc.addVertex(pose, x - size, 0.0F, z - size).setColor(255, 255, 255, 200).setUv(0, 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FxGeometry.FULL_BRIGHT).setNormal(pose, 0, 1, 0);
            // Corners go around the square in order with matching UV corners, fixed alpha 200,
            // full bright and an upward normal.
            vc.addVertex(pose, x - size, 0.0F, z + size).setColor(255, 255, 255, 200).setUv(0, 1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FxGeometry.FULL_BRIGHT).setNormal(pose, 0, 1, 0);
            vc.addVertex(pose, x + size, 0.0F, z + size).setColor(255, 255, 255, 200).setUv(1, 1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FxGeometry.FULL_BRIGHT).setNormal(pose, 0, 1, 0);
            vc.addVertex(pose, x + size, 0.0F, z - size).setColor(255, 255, 255, 200).setUv(1, 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FxGeometry.FULL_BRIGHT).setNormal(pose, 0, 1, 0);
        }
        poseStack.popPose();
    }
}
