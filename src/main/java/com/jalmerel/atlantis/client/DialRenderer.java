package com.jalmerel.atlantis.client;

import com.jalmerel.atlantis.DialBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the Atlantis puzzle dial as a stack of coplanar quads on the block's
 * front face:
 *   - hole   — always drawn, furthest back.
 *   - face   — shrinks toward the centre and moves back while the opening
 *              animation runs, and is hidden once almost fully open.
 *   - rings  — three rings that spin to their resting angles at the start of
 *              the animation.
 *   - frame  — drawn in front of everything.
 *
 * During part of the animation a two-layer beam grows from the dial face
 * down and outward, then fades.
 */
public final class DialRenderer implements BlockEntityRenderer<DialBlockEntity> {

    private static ResourceLocation tex(String n) {
        return ResourceLocation.fromNamespaceAndPath("huntik", "textures/block/atlantis/dial_" + n + ".png");
    }

    private static final ResourceLocation FRAME = tex("frame");
    private static final ResourceLocation HOLE = tex("hole");
    private static final ResourceLocation FACE = tex("face");
    private static final ResourceLocation[] RINGS = {tex("ring0"), tex("ring1"), tex("ring2")};

    // per ring: resting angle (degrees) and how far it spins before settling
    // (negative = the other direction)
    private static final float[] REST = {45f, 60f, 180f};
    private static final float[] SPIN = {720f, -1080f, 1440f}; // 2 / 3 / 4 turns

    private static final float HALF = 1.5f; // quads span a 3-block face

    public DialRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * Beyond the default box check, this keeps the dial drawn when its own block is off screen.
     */
    @Override public boolean shouldRenderOffScreen(DialBlockEntity dial) {
        // the beam projects beyond the dial block; the default bounding box would cull it
        return true;
    }

    public int getViewDistance() { return 96; }

    @Override public AABB getRenderBoundingBox(DialBlockEntity dial) {
        // This box reaches 14 blocks each way, enough to hold the beam's far end 12 blocks out and
        // 3.4 below.
        return new AABB(dial.getBlockPos()).inflate(14, 14, 14);
    }

    @Override
    public void render(DialBlockEntity dial, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light, int overlay) {
        if (dial.getLevel() == null) return;
        Direction facing = dial.getBlockState().hasProperty(HorizontalDirectionalBlock.FACING)
                ? dial.getBlockState().getValue(HorizontalDirectionalBlock.FACING)
                : Direction.SOUTH;

        // Ticks since the dial was opened, including the partial tick; this is negative before
        // opening, and the whole animation is keyed to the window from 0 to 260.
        float t = dial.getLevel().getGameTime() - dial.openedAt() + partialTick;
        boolean lighting = t >= 0 && t < 260;

        // light of the block in front of the dial, with block light raised to at least 9
        int facingLight = LevelRenderer.getLightColor(dial.getLevel(),
                dial.getBlockPos().relative(facing));
        // The low 16 bits hold block light; 0x0090 is block light 9 in the packed form, so raising
        // them leaves sky light in the high bits unchanged.
        light = Math.max(facingLight & 0xFFFF, 0x0090) | (facingLight & ~0xFFFF);

        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        // Rotating by the facing makes local +Z point out of the block's front, so every layer
        // sits on that face.
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        pose.translate(0, 0, 0.5); // onto the front face plane

        // hole: always drawn
        layer(pose, buffer, HOLE, HALF, 0.004f, 0, light);

        // the face "opens": shrinks toward the centre and moves back, then closes again
        float open = lighting ? Mth.clamp((t - 60) / 20f, 0f, 1f) : 0f;
        // From tick 220 the face closes over 40 ticks, ramping open from 1 back to 0, so at tick
        // 240 it is half open.
        if (lighting && t > 220) open = Mth.clamp(1f - (t - 220) / 40f, 0f, 1f);
        // While almost fully open the face is skipped, so the rings and hole show through the
        // centre.
        if (open < 0.98f) {
            // At open = 1 the face would be 60% of its size at depth 0.004, which is level with
            // the hole, and that is why it is hidden near that point.
            layer(pose, buffer, FACE, HALF * (1f - 0.4f * open), 0.010f - 0.006f * open, 0, light);
        }

        // the three rings, spinning to their resting angles
        for (int r = 0; r < 3; r++) {
            float ang = REST[r];
            // Each ring starts SPIN degrees past its rest angle and eases back onto REST by tick
            // 60, so there is no jump when the spin ends.
            if (lighting && t < 60) {
                float k = t / 60f;
                // Smoothstep runs from 0 to 1 with zero slope at both ends; at k = 0.5 it gives
                // 0.5, so ring 0 sits 360 degrees past its rest angle.
                ang += SPIN[r] * (k * k * (3 - 2 * k)); // smoothstep into the stop
            }
            // Each ring is 0.004 further forward than the last, so the layers never share a depth
            // and do not z-fight.
            layer(pose, buffer, RINGS[r], HALF, 0.016f + 0.004f * r, ang, light);
        }

        // frame on top of everything
        layer(pose, buffer, FRAME, HALF, 0.032f, 0, light);

        pose.popPose();

        // the beam
        if (lighting && t >= 80 && t < 220) {
            // The beam is drawn after popPose, so it works in the block's unrotated space and aims
            // itself from the facing instead.
            beam(dial, facing, t, pose, buffer);
        }
    }

    /** a quad textured edge-to-edge, optionally spun about the face's centre */
    private static void layer(PoseStack pose, MultiBufferSource buf, ResourceLocation tex,
                              float half, float z, float zRot, int light) {
        pose.pushPose();
        pose.translate(0, 0, z);
        if (zRot != 0) pose.mulPose(Axis.ZP.rotationDegrees(zRot));
        // No-cull keeps the quad visible from behind, so its winding does not matter.
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(tex));
        PoseStack.Pose last = pose.last();
        Matrix4f m = last.pose();
        vertex(vc, m, last, -half, -half, 0, 1, light);
        vertex(vc, m, last, half, -half, 1, 1, light);
        vertex(vc, m, last, half, half, 1, 0, light);
        vertex(vc, m, last, -half, half, 0, 0, light);
        pose.popPose();
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, PoseStack.Pose last,
                               float x, float y, float u, float v, int light) {
        vc.addVertex(m, x, y, 0).setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(last, 0, 0, 1);
    }

    /** A beam from the dial face down and outward: it grows in, wavers in width, then fades out. */
    private static void beam(DialBlockEntity dial, Direction facing, float t,
                             PoseStack pose, MultiBufferSource buffer) {
        // The beam starts 0.05 beyond the front face and ends 12 blocks out and 3.9 blocks lower.
        Vector3f top = new Vector3f(0.5f + facing.getStepX() * 0.55f, 0.5f, 0.5f + facing.getStepZ() * 0.55f);
        Vector3f bottom = new Vector3f(0.5f + facing.getStepX() * 12f, -3.4f, 0.5f + facing.getStepZ() * 12f);
        // Over 10 ticks the tip moves from top to bottom; at tick 85 it is halfway.
        float grow = Mth.clamp((t - 80) / 10f, 0f, 1f);
        // Over the last 30 ticks before 220 both width and alpha go to 0.
        float fade = Mth.clamp((220f - t) / 30f, 0f, 1f);
        Vector3f tip = new Vector3f(top.x + (bottom.x - top.x) * grow,
                top.y + (bottom.y - top.y) * grow, top.z + (bottom.z - top.z) * grow);
        float rad = (0.12f + 0.04f * Mth.sin(t * 0.6f)) * fade;

        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        int a = (int) (200 * fade);
        // a gold outer beam + a narrower whitish core
        for (int pass = 0; pass < 2; pass++) {
            float r = pass == 0 ? rad : rad * 0.4f;
            int cr = 255, cg = pass == 0 ? 196 : 250, cb = pass == 0 ? 70 : 220;
            // Two crossed quads, one widened horizontally across the beam and one along Y, keep
            // the beam visible from most angles.
            quad(vc, m, top, tip, new Vector3f(facing.getStepZ() * r, 0, facing.getStepX() * r), cr, cg, cb, a);
            quad(vc, m, top, tip, new Vector3f(0, r, 0), cr, cg, cb, a);
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Vector3f a, Vector3f b, Vector3f o,
                             int r, int g, int bl, int alpha) {
        vc.addVertex(m, a.x - o.x, a.y - o.y, a.z - o.z).setColor(r, g, bl, alpha);
        vc.addVertex(m, a.x + o.x, a.y + o.y, a.z + o.z).setColor(r, g, bl, alpha);
        vc.addVertex(m, b.x + o.x, b.y + o.y, b.z + o.z).setColor(r, g, bl, alpha);
        vc.addVertex(m, b.x - o.x, b.y - o.y, b.z - o.z).setColor(r, g, bl, alpha);
        vc.addVertex(m, b.x - o.x, b.y - o.y, b.z - o.z).setColor(r, g, bl, alpha);
        vc.addVertex(m, b.x + o.x, b.y + o.y, b.z + o.z).setColor(r, g, bl, alpha);
        vc.addVertex(m, a.x + o.x, a.y + o.y, a.z + o.z).setColor(r, g, bl, alpha);
        vc.addVertex(m, a.x - o.x, a.y - o.y, a.z - o.z).setColor(r, g, bl, alpha);
    }
}
