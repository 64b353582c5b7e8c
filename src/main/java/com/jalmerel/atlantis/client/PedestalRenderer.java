package com.jalmerel.atlantis.client;

import com.jalmerel.atlantis.PedestalBlockEntity;
import com.jalmerel.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Renders a pedestal's cylinder: a stack of three bands, each a ring of
 * eight flat quads around the axis, plus a square top cap. Each band is
 * turned by 45 degrees per step of its value. While not solving, the
 * selected band is raised slightly. During the solve the cylinder is drawn
 * at full brightness, shrinks away at the end, and the Amulet of Will rises
 * and spins above it.
 */
public final class PedestalRenderer implements BlockEntityRenderer<PedestalBlockEntity> {

    private static final ResourceLocation BAND =
            ResourceLocation.fromNamespaceAndPath("huntik", "textures/block/atlantis/cylinder_band.png");
    private static final ResourceLocation TOP =
            ResourceLocation.fromNamespaceAndPath("huntik", "textures/block/atlantis/cylinder_top.png");

    // the band is an 8-gon with apothem 0.20 blocks
    private static final float APOTHEM = 0.20f;
    private static final float BAND_H = 0.17f;  // band height
    private static final float GAP = 0.012f;
    private ItemStack amulet; // built lazily on first use

    public PedestalRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(PedestalBlockEntity pedestal, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light, int overlay) {
        Level level = pedestal.getLevel();
        if (level == null) return;
        // Ticks since the solve began; the solve runs from tick 0 to 230, and outside it the
        // cylinder is drawn normally.
        float t = level.getGameTime() - pedestal.solvedAt() + partialTick;
        boolean solving = t >= 0 && t < 230;
        // The solve timer is worked out before this check, but nothing, amulet included, is drawn
        // without a cylinder.
        if (!pedestal.hasCylinder()) return;

        // full brightness while solving; otherwise at least light level 10
        int glow = solving ? LightTexture.FULL_BRIGHT : Math.max(light, LightTexture.pack(10, 10));

        // For a regular octagon the edge is 2·a·tan(22.5°), which here is about 0.166.
        float side = 2 * APOTHEM * (float) Math.tan(Math.PI / 8); // edge length of the 8-gon
        pose.pushPose();
        pose.translate(0.5, 1.0, 0.5);

        // shrink away over the last 40 ticks of the solve
        float melt = solving ? Mth.clamp((230 - t) / 40f, 0f, 1f) : 1f;
        // melt is 1 until tick 190 and reaches 0 at 230, so scaling around the pedestal top
        // shrinks the whole cylinder into that point.
        if (melt < 1f) pose.scale(melt, melt, melt);

        for (int n = 0; n < 3; n++) {
            // Bands step by 0.182, so band 0 sits at 0.364 and band 2 at 0.
            float y = (2 - n) * (BAND_H + GAP); // band 0 on top
            // the selected band is raised slightly while not solving
            float lift = (solving || n != pedestal.selected()) ? 0f : 0.02f;
            pose.pushPose();
            pose.translate(0, y + lift, 0);
            // One step of the band value turns it by one octagon face, 45 degrees.
            pose.mulPose(Axis.YP.rotationDegrees(-pedestal.band(n) * 45f));

            VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(BAND));
            PoseStack.Pose last = pose.last();
            Matrix4f m = last.pose();
            for (int fi = 0; fi < 8; fi++) {
                double ang = Math.toRadians(fi * 45.0);
                float fx = (float) Math.sin(ang), fz = (float) Math.cos(ang);
                // The tangent is the outward normal turned 90 degrees, so each face runs from
                // cx-px to cx+px.
                float flx = fz, flz = -fx; // tangent along the face
                float cx = fx * APOTHEM, cz = fz * APOTHEM;
                float px = flx * side / 2, pz = flz * side / 2;
                // Each face takes one eighth of the texture across, so the band texture wraps once
                // around.
                float u0 = fi / 8f, u1 = (fi + 1) / 8f;
                int shade = solving ? 0xFF : 0xEB; // slightly darker when idle
                v(vc, m, last, cx - px, 0, cz - pz, u0, 1, fx, fz, glow, shade);
                v(vc, m, last, cx + px, 0, cz + pz, u1, 1, fx, fz, glow, shade);
                v(vc, m, last, cx + px, BAND_H, cz + pz, u1, 0, fx, fz, glow, shade);
                v(vc, m, last, cx - px, BAND_H, cz - pz, u0, 0, fx, fz, glow, shade);
            }
            pose.popPose();
        }

        // the top cap
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(TOP));
        PoseStack.Pose last = pose.last();
        // 0.534 is just above the top band's upper edge, 0.364 + 0.17.
        float ty = 0.534f;
        float s = 0.27f * 0.80f;
        v(vc, last.pose(), last, -s, ty, s, 0, 1, 0, 0, glow, 0xFF);
        v(vc, last.pose(), last, s, ty, s, 1, 1, 0, 0, glow, 0xFF);
        v(vc, last.pose(), last, s, ty, -s, 1, 0, 0, 0, glow, 0xFF);
        v(vc, last.pose(), last, -s, ty, -s, 0, 0, 0, 0, glow, 0xFF);

        pose.popPose();

        // the Amulet of Will rises and spins above the pedestal
        if (solving && t >= 90 && t < 160) {
            // The stack is built on first use rather than in the constructor, which may run before
            // items are ready.
            if (amulet == null) amulet = new ItemStack(ModItems.AMULET_OF_WILL.get());
            // Over 40 ticks the amulet rises 0.8 blocks; it reaches full scale by tick 110, and it
            // vanishes at 160.
            float rise = Mth.clamp((t - 90) / 40f, 0f, 1f);
            pose.pushPose();
            pose.translate(0.5, 1.7 + rise * 0.8, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(t * 4f));
            float sc = 0.6f * Math.min(1f, rise * 2f);
            pose.scale(sc, sc, sc);
            Minecraft.getInstance().getItemRenderer().renderStatic(amulet,
                    ItemDisplayContext.FIXED, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    pose, buffer, level, 0);
            pose.popPose();
        }
    }

    private static void v(VertexConsumer vc, Matrix4f m, PoseStack.Pose last,
                          float x, float y, float z, float u, float vv, float nx, float nz,
                          int light, int shade) {
        vc.addVertex(m, x, y, z).setColor(shade, shade, shade, 0xFF).setUv(u, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(last, nx, nx == 0 && nz == 0 ? 1 : 0, nz);
    }

    @Override
    public AABB getRenderBoundingBox(PedestalBlockEntity pedestal) {
        // The box reaches 3 blocks upward to hold the amulet, which peaks near 2.5 blocks above.
        return new AABB(pedestal.getBlockPos()).inflate(1, 3, 1);
    }
}
