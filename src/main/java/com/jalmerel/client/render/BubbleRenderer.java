/*
 * Draws a Bubble entity as a Honorguard shell in the BUBBLE style. The shell grows from half size
 * to full over 4 ticks and breathes slightly. It stretches briefly when popped, then fades and
 * breaks. Each frame builds a fresh Shell from the entity's interpolated position and age and
 * hands it to the shared shell drawer.
 */
package com.jalmerel.client.render;

import com.jalmerel.client.HonorguardClient;
import com.jalmerel.client.HonorguardRenderer;
import com.jalmerel.entity.BubbleEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Draws the Bubble as a Honorguard-style shell that forms, wobbles and breaks apart when popped. */
public final class BubbleRenderer extends EntityRenderer<BubbleEntity> {
    public BubbleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0f;
    }

    @Override
    public void render(BubbleEntity bubble, float entityYaw, float partialTick, PoseStack pose,
            MultiBufferSource bufferSource, int packedLight) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double ex = Mth.lerp(partialTick, bubble.xo, bubble.getX());
        double ey = Mth.lerp(partialTick, bubble.yo, bubble.getY());
        double ez = Mth.lerp(partialTick, bubble.zo, bubble.getZ());
        float age = bubble.tickCount + partialTick;
        HonorguardRenderer.Shell shell = new HonorguardRenderer.Shell();
        shell.style = HonorguardRenderer.BUBBLE;
        // grow goes from 0 to 1 over the first 4 ticks; at age 2 it is 0.5, so the radii are 0.75
        // of full size.
        float grow = Mth.clamp(age / 4.0f, 0.0f, 1.0f);
        float breathing = 1.0f + 0.025f * Mth.sin(age * 0.35f);
        // Multiplying the horizontal radius by breathing and dividing the vertical one by it makes
        // the shell widen as it flattens, within 2.5%.
        shell.rh = bubble.bubbleWidth() * 0.5f * Mth.lerp(grow, 0.5f, 1.0f) * breathing;
        shell.rv = bubble.bubbleHeight() * 0.5f * Mth.lerp(grow, 0.5f, 1.0f) / breathing;
        shell.cy = bubble.bubbleHeight() * 0.5f;
        // Camera offset relative to the bubble centre, in the shell's local frame.
        shell.camX = (float) (camera.x - ex);
        shell.camY = (float) (camera.y - ey);
        shell.camZ = (float) (camera.z - ez);
        shell.t = age;
        shell.baseMul = grow;
        // The starting flash falls from 0.5 at age 0 to nothing at age 4.
        shell.flash = age < 4.0f ? 0.5f * (1.0f - age / 4.0f) : 0.0f;

        if (bubble.isPopped()) {
            // Ticks since the pop; the ripple is anchored at the pop time and direction.
            float within = age - bubble.clientPoppedAt();
            Vector3f direction = bubble.popDirection();
            shell.ripples = List.of(HonorguardClient.Ripple.of(
                    direction.x, direction.y, direction.z, bubble.clientPoppedAt(), 1));
            // For the first 2 ticks after the pop the shell stretches up to 12% taller and 6%
            // narrower while flickering.
            if (within < 2.0f) {
                float stretch = within / 2.0f;
                shell.rv *= 1.0f + 0.12f * stretch;
                shell.rh *= 1.0f - 0.06f * stretch;
                shell.globalFlicker = true;
            } else {
                shell.fading = true;
                shell.broken = true;
                shell.fadeP = Mth.clamp((within - 2.0f) / 5.0f, 0.0f, 1.0f);
            }
        }
        HonorguardRenderer.drawShell(pose, bufferSource, shell);
        super.render(bubble, entityYaw, partialTick, pose, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(BubbleEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
