/*
 * Draws a spell blade as a curved, lens-shaped ribbon lying along an arc, with a fainter copy
 * behind it as a wake. The arc is computed once into four parallel static arrays. render only
 * reads those arrays. It orients the pose from the entity's interpolated yaw and pitch, adds a
 * roll wobble and a grow-in scale, then emits two quads per arc slice through vert.
 */
package com.jalmerel.client;

import com.jalmerel.entity.SpellProjectileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class BladewaveBladeRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("huntik", "textures/spell/bladewave_blade.png");
    private static final int SLICES = 12;
    private static final float RADIUS = 0.72F;
    private static final float HALF_ANGLE = (float)Math.toRadians(62.0D);
    private static final float HEIGHT = 0.38F;

    // Precomputed arc slices of the blade, from -HALF_ANGLE to +HALF_ANGLE.
    private static final float[] AX = new float[SLICES + 1]; // +right/-left
    private static final float[] AZ = new float[SLICES + 1]; // arc depth
    private static final float[] AH = new float[SLICES + 1]; // cross-section half-height (lens)
    private static final float[] AU = new float[SLICES + 1]; // texture u

    static {
        for (int i = 0; i <= SLICES; i++) {
            float u = i / (float) SLICES;
            // theta sweeps evenly from -62 to +62 degrees as u goes from 0 to 1; at i = 6, u = 0.5
            // and theta = 0.
            float theta = -HALF_ANGLE + 2.0F * HALF_ANGLE * u;
            AX[i] = Mth.sin(theta) * RADIUS;
            // At theta = 0 this gives 0.72 - 0.5184 = 0.2016, the forward-most point; the ends
            // curve back behind it.
            AZ[i] = Mth.cos(theta) * RADIUS - 0.5184F;
            // edge is a triangle ramp: 0 at both ends, 1 at u = 0.5. At u = 0.25 it is 0.5, giving
            // AH ≈ 0.19 × 0.616 ≈ 0.117.
            float edge = 1.0F - Math.abs(2.0F * u - 1.0F);
            // Thickest in the middle, tapering to points at both ends.
            AH[i] = 0.19F * (float)Math.pow(edge, 0.70D);
            AU[i] = u;
        }
    }

    private static final int FULL_BRIGHT = 0xF000F0;

    private BladewaveBladeRenderer() {
    }

    public static void render(SpellProjectileEntity blade, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        // rotLerp interpolates across the 360-degree wrap, so a turn from 359 to 1 degree stays
        // short.
        float yaw = Mth.rotLerp(partialTick, blade.yRotO, blade.getYRot());
        float pitch = Mth.lerp(partialTick, blade.xRotO, blade.getXRot());
        float age = blade.tickCount + partialTick;

        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
        // Roll wobble of up to ±4 degrees; adding the entity id shifts the phase so separate
        // blades don't sway in step.
        poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.sin(age * 0.9F + blade.getId()) * 4.0F));

        // Grow in over the first ticks, steady at full size.
        float scale = Mth.clamp(age / 2.0F, 0.35F, 1.0F);
        // At spawn this is 0.35, at age 1 it is 0.5, and from age 2 on it is full size.
        poseStack.scale(scale, scale, scale);

        PoseStack.Pose last = poseStack.last();
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE));
        // Pulses the grey level between 195 and 255.
        int glow = Mth.clamp((int)(225.0F + 30.0F * Mth.sin(age * 1.3F)), 0, 255);
        int tint = 0xFF000000 | (glow << 16) | (glow << 8) | glow;

        for (int i = 0; i < SLICES; i++) {
            float x0 = AX[i];
            float z0 = AZ[i];
            float y0 = AH[i];
            float x1 = AX[i + 1];
            float z1 = AZ[i + 1];
            float y1 = AH[i + 1];

            // Horizontal normal perpendicular to this slice of the arc.
            float normalX = z1 - z0;
            float normalZ = -(x1 - x0);
            float normalLength = Mth.sqrt(normalX * normalX + normalZ * normalZ);
            // Skips the division for a zero-length chord, so the normal can't become NaN.
            if (normalLength > 1e-6F) {
                normalX /= normalLength;
                normalZ /= normalLength;
            }

            // Main face of the lens.
            vert(buffer, last, x0, -y0, z0, AU[i], 1.0F, tint, -normalX, -normalZ);
            // Each quad runs bottom-left, bottom-right, top-right, top-left, with v = 1 on the
            // lower edge at -AH and v = 0 on the upper edge.
            vert(buffer, last, x1, -y1, z1, AU[i + 1], 1.0F, tint, -normalX, -normalZ);
            vert(buffer, last, x1, y1, z1, AU[i + 1], 0.0F, tint, -normalX, -normalZ);
            vert(buffer, last, x0, y0, z0, AU[i], 0.0F, tint, -normalX, -normalZ);

            // Fainter wake: the same cross-section widened, taller and
            // pushed back behind the blade.
            int shade = 0x6E000000 | (glow << 16) | (glow << 8) | glow;
            // The wake reuses the main face's UVs and normals; its alpha of 0x6E (110 of 255)
            // makes it more transparent than the opaque main tint.
            float offZ = -0.18F;
            vert(buffer, last, x0 * 1.06F, -y0 * 1.15F, z0 + offZ, AU[i], 1.0F, shade, -normalX, -normalZ);
            vert(buffer, last, x1 * 1.06F, -y1 * 1.15F, z1 + offZ, AU[i + 1], 1.0F, shade, -normalX, -normalZ);
            vert(buffer, last, x1 * 1.06F, y1 * 1.15F, z1 + offZ, AU[i + 1], 0.0F, shade, -normalX, -normalZ);
            vert(buffer, last, x0 * 1.06F, y0 * 1.15F, z0 + offZ, AU[i], 0.0F, shade, -normalX, -normalZ);
        }

        poseStack.popPose();
    }

    /**
     * Emits one vertex at full brightness; the pose transforms both position and normal, and the
     * normal's y is zero because every face normal here is horizontal.
     */
    private static void vert(VertexConsumer buffer, PoseStack.Pose last, float x, float y, float z, float u, float v, int tint, float normalX, float normalZ) {
        buffer.addVertex(last, x, y, z)
                .setColor(tint)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(last, normalX, 0.0F, normalZ);
    }
}
