/*
 * Draws a mechanism block entity as one or two textured boxes whose position follows the entity's
 * openness at the current partial tick. render picks the texture, light and wall depth from the
 * mechanism's kind and turns the pose to its facing. It then passes the box bounds for the kind's
 * motion to box, which emits six quads through quad and vertex into a single cutout buffer. The
 * pose is pushed and popped around the boxes so the rotation does not carry over to later
 * rendering. A widened culling box, off-screen rendering and a 96-block view distance keep moving
 * panels drawn beyond their own block.
 */
package com.jalmerel.nefertiti.client;

import com.jalmerel.nefertiti.MechanismBlockEntity;
import com.jalmerel.nefertiti.MechanismKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/**
 * Renders mechanisms as textured boxes that sink, drop, slide or split apart as they open.
 *
 * <p>Textures are read from {@code textures/block/nefertiti/<texture>.png}, or from
 * {@code textures/block/<texture>.png} when the texture name already contains a folder.
 * Every motion is a linear move driven by {@link MechanismBlockEntity#openness}.
 */
public final class MechanismRenderer implements BlockEntityRenderer<MechanismBlockEntity> {
    // Half-thickness of a solid panel.
    private static final float PANEL_DEPTH = 0.45f;
    // Half-thickness of the cage.
    private static final float CAGE_DEPTH = 0.06f;

    public MechanismRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(MechanismBlockEntity mechanism, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight, int packedOverlay) {
        MechanismKind kind = mechanism.kind();
        // Openness is read with partialTick so motion is smooth between ticks; at 0 every box sits
        // at its rest position.
        float open = mechanism.openness(partialTick);

        // Values from 0.999 up skip drawing entirely, so a panel at 0.9995 is not drawn at all
        // rather than shown almost gone.
        if (open >= 0.999f) {
            // Fully open: nothing to draw.
            return;
        }

        Direction facing = mechanism.facing();
        // Light the panel from the block in front of it.
        if (mechanism.getLevel() != null) {
            // The incoming packedLight is overwritten here; when the level is null the caller's
            // value is kept.
            packedLight = LevelRenderer.getLightColor(
                    mechanism.getLevel(), mechanism.getBlockPos().relative(facing));
        }
        ResourceLocation texture = kind.texture.contains("/")
                ? ResourceLocation.fromNamespaceAndPath("huntik", "textures/block/" + kind.texture + ".png")
                : ResourceLocation.fromNamespaceAndPath("huntik", "textures/block/nefertiti/" + kind.texture + ".png");
        // This render type cuts out transparent texels and does not cull back faces.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(texture));

        float width = kind.width;   // horizontal extent in blocks
        float height = kind.height; // vertical extent in blocks
        float backZ = kind == MechanismKind.CAGE ? CAGE_DEPTH : PANEL_DEPTH;

        // After this translate and rotation, local x runs along the panel from the block's left
        // edge at -0.5, y rises from the block's floor and z is depth about the block's centre.
        poseStack.pushPose();
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        switch (kind.motion) {
            // Moves the panel down by height × open: with height 3 and open 0.5 it spans y -1.5 to
            // 1.5, and at open 1 it would lie wholly below the floor.
            case SINK -> box(poseStack, consumer, -0.5f, width - 0.5f,
                    -height * open, height - height * open, backZ, 0f, 1f, packedLight, packedOverlay, width, height);
            // Moves the panel up by height × open, the mirror of the case above.
            case DROP -> box(poseStack, consumer, -0.5f, width - 0.5f, height * open, height + height * open,
                    backZ, 0f, 1f, packedLight, packedOverlay, width, height);
            // Shifts the panel along -x by width × open; at open 1 its right edge would reach the
            // left edge at -0.5.
            case SLIDE -> box(poseStack, consumer, -0.5f - width * open, width - 0.5f - width * open, 0f, height,
                    backZ, 0f, 1f, packedLight, packedOverlay, width, height);
            case SPLIT -> {
                float half = width / 2f;
                // Example: width 2 and open 0.5 give half 1 and shift 0.5, so the left half spans
                // x -1.0 to 0.0 and the right half 1.0 to 2.0; each half shows its own half of the
                // texture's u range.
                float shift = half * open;
                box(poseStack, consumer, -0.5f - shift, half - 0.5f - shift, 0f, height,
                        backZ, 0f, 0.5f, packedLight, packedOverlay, width, height);
                box(poseStack, consumer, half - 0.5f + shift, width - 0.5f + shift, 0f, height,
                        backZ, 0.5f, 1f, packedLight, packedOverlay, width, height);
            }
            // Any other motion draws nothing, though the pose is still pushed and popped.
            default -> {
            }
        }
        poseStack.popPose();
    }

    /** A box from {@code -halfDepth} to {@code halfDepth} in z. Normals face outward; front and back use the u range {@code uMin..uMax}. */
    private static void box(PoseStack poseStack, VertexConsumer consumer,
                             float x0, float x1, float y0, float y1, float halfDepth,
                             float uMin, float uMax, int light, int overlay, float width, float height) {
        // All six quads use this one pose, so the box lands in the rotated frame set up by render.
        PoseStack.Pose pose = poseStack.last();
        // Front face
        quad(pose, consumer, x0, y0, halfDepth, x1, y0, halfDepth, x1, y1, halfDepth, x0, y1, halfDepth,
                uMin, 1, uMax, 1, uMax, 0, uMin, 0, 0, 0, 1, light, overlay);
        // Back face, mirrored
        quad(pose, consumer, x1, y0, -halfDepth, x0, y0, -halfDepth, x0, y1, -halfDepth, x1, y1, -halfDepth,
                uMax, 1, uMin, 1, uMin, 0, uMax, 0, 0, 0, -1, light, overlay);
        // Side, top and bottom walls take a half-texel strip from the edge of the texture
        float sideU = 0.5f / (width * 16f);
        // With width 2, sideU is 0.5 / 32 = 0.015625, so each wall samples only the outermost
        // strip of the texture instead of squeezing the whole image into the wall.
        float sideV = 0.5f / (height * 16f);
        quad(pose, consumer, x0, y0, -halfDepth, x0, y0, halfDepth, x0, y1, halfDepth, x0, y1, -halfDepth,
                uMin, 1, uMin + sideU, 1, uMin + sideU, 0, uMin, 0, -1, 0, 0, light, overlay);
        quad(pose, consumer, x1, y0, halfDepth, x1, y0, -halfDepth, x1, y1, -halfDepth, x1, y1, halfDepth,
                uMax - sideU, 1, uMax, 1, uMax, 0, uMax - sideU, 0, 1, 0, 0, light, overlay);
        quad(pose, consumer, x0, y1, halfDepth, x1, y1, halfDepth, x1, y1, -halfDepth, x0, y1, -halfDepth,
                uMin, 0, uMax, 0, uMax, sideV, uMin, sideV, 0, 1, 0, light, overlay);
        quad(pose, consumer, x0, y0, -halfDepth, x1, y0, -halfDepth, x1, y0, halfDepth, x0, y0, halfDepth,
                uMin, 1 - sideV, uMax, 1 - sideV, uMax, 1, uMin, 1, 0, -1, 0, light, overlay);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer consumer,
                              float x0, float y0, float z0, float x1, float y1, float z1,
                              float x2, float y2, float z2, float x3, float y3, float z3,
                              float u0, float v0, float u1, float v1, float u2, float v2,
                              float u3, float v3, float nx, float ny, float nz, int light, int overlay) {
        // Every corner gets the same normal, so each face is lit flat.
        vertex(pose, consumer, x0, y0, z0, u0, v0, nx, ny, nz, light, overlay);
        vertex(pose, consumer, x1, y1, z1, u1, v1, nx, ny, nz, light, overlay);
        vertex(pose, consumer, x2, y2, z2, u2, v2, nx, ny, nz, light, overlay);
        vertex(pose, consumer, x3, y3, z3, u3, v3, nx, ny, nz, light, overlay);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer,
                                float x, float y, float z, float u, float v, float nx, float ny, float nz,
                                int light, int overlay) {
        // Opaque white colour leaves the texture unchanged, and the normal goes through the pose
        // so lighting follows the rotation.
        consumer.addVertex(pose, x, y, z).setColor(255, 255, 255, 255).setUv(u, v).setOverlay(overlay)
                .setLight(light).setNormal(pose, nx, ny, nz);
    }

    @Override
    public AABB getRenderBoundingBox(MechanismBlockEntity mechanism) {
        BlockPos pos = mechanism.getBlockPos();
        // Example: inflate(6, 7, 6) spans x and z from -6 to +7 around the block and y from -7 to
        // +8; expandTowards then raises the top to +15.
        return new AABB(pos).inflate(6, 7, 6).expandTowards(0, 7, 0);
    }

    @Override
    public boolean shouldRenderOffScreen(MechanismBlockEntity entity) {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 96;
    }
}
