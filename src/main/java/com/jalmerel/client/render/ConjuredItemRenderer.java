/*
 * Draws the 3D held models for conjured items, picking a shape from the item's kind and ignoring
 * any other item. renderByItem builds one time value and a pulse factor from it, pushes the pose,
 * places the model for its kind, emits textured boxes, then pops the pose. The blade and staff use
 * the diagonal tilt, while the book and cypherdex are centred and turned. Each box goes through
 * box(), which emits six quads through face(). Solid and cutout parts take the light passed in,
 * and accents go into the FxGeometry.glow() buffer at LightTexture.FULL_BRIGHT with colours scaled
 * by the pulse.
 */
package com.jalmerel.client.render;

import com.jalmerel.client.SpellAuraClient;
import com.jalmerel.client.fx.FxGeometry;
import com.jalmerel.item.ConjuredItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** 3D models for the conjured held items, built from textured boxes with
 *  pulsing full-bright accents drawn through the glow buffer. */
public final class ConjuredItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Vanilla block textures serve as materials; since face() maps UVs 0 to 1 on every face, the
     * whole texture is stretched over each face whatever the box size.
     */
    private static final ResourceLocation OBSIDIAN = tex("obsidian");
    private static final ResourceLocation GOLD = tex("gold_block");
    private static final ResourceLocation WOOD = tex("dark_oak_log");
    private static final ResourceLocation LEAVES = tex("azalea_leaves");
    private static final ResourceLocation COVER = tex("crimson_planks");
    private static final ResourceLocation PAGES = tex("birch_planks");
    private static final ResourceLocation CASE = tex("polished_blackstone");
    private static final ResourceLocation STEEL = tex("iron_block");

    /**
     * The dispatcher and entity models are read from the running client when the renderer is
     * constructed.
     */
    public ConjuredItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    /**
     * Builds a vanilla-namespace block texture path, e.g. "gold_block" becomes
     * minecraft:textures/block/gold_block.png.
     */
    private static ResourceLocation tex(String path) {
        return ResourceLocation.withDefaultNamespace(
                "textures/block/" + path + ".png");
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx,
                             PoseStack pose, MultiBufferSource buffers,
                             int light, int overlay) {
        // Returning here, before pushPose, leaves the pose stack untouched for non-conjured items.
        if (!(stack.getItem() instanceof ConjuredItem conjured)) return;
        // Adding the frame's partial tick to the client clock lets the animation move smoothly
        // between ticks.
        float t = SpellAuraClient.clock()
                + Minecraft.getInstance().getTimer()
                        .getGameTimeDeltaPartialTick(false);
        // The pulse swings between 0.64 and 1.0 (0.82 ± 0.18) and repeats every 2π/0.25 ≈ 25 units
        // of t.
        float pulse = 0.82F + 0.18F * Mth.sin(t * 0.25F);
        // Every kind's translate and rotate happen after this push, so the popPose at the end
        // undoes them for whatever renders next.
        pose.pushPose();
        switch (conjured.kind()) {
            case BATTLEFORGE_BLADE -> {
                // After diagonal(), y runs along the blade, so every box below is laid out bottom
                // to top.
                diagonal(pose);
                // Gold pommel, obsidian grip, a gold crossguard,
                // then the energy blade above it.
                box(buffers.getBuffer(RenderType.entitySolid(GOLD)),
                        pose, -0.045, -0.08, -0.045, 0.045, -0.0, 0.045,
                        0xFFFFFFFF, light, overlay);
                // The grip spans y 0 to 0.22, the crossguard 0.22 to 0.27, and the blade starts at
                // 0.27.
                box(buffers.getBuffer(RenderType.entitySolid(OBSIDIAN)),
                        pose, -0.03, 0.0, -0.03, 0.03, 0.22, 0.03,
                        0xFFFFFFFF, light, overlay);
                box(buffers.getBuffer(RenderType.entitySolid(GOLD)),
                        pose, -0.16, 0.22, -0.04, 0.16, 0.27, 0.04,
                        0xFFFFFFFF, light, overlay);
                // Three nested glow boxes: a blue core, then a white core that is narrower in x
                // but deeper in z and longer (1.06 against 1.02), so it shows on the flat faces,
                // then a dim halo wrapping both.
                VertexConsumer glow = buffers.getBuffer(FxGeometry.glow());
                int blue = FxGeometry.scaled(0x6FB8FF, pulse);
                box(glow, pose, -0.05, 0.27, -0.012, 0.05, 1.02, 0.012,
                        blue, LightTexture.FULL_BRIGHT, overlay);
                box(glow, pose, -0.02, 0.27, -0.016, 0.02, 1.06, 0.016,
                        FxGeometry.scaled(0xFFFFFF, 0.9F),
                        LightTexture.FULL_BRIGHT, overlay);
                // The halo factor 0.35 × pulse stays between about 0.22 and 0.35, so it stays
                // fainter than the cores.
                box(glow, pose, -0.085, 0.25, -0.03, 0.085, 1.08, 0.03,
                        FxGeometry.scaled(0x2E6BFF, 0.35F * pulse),
                        LightTexture.FULL_BRIGHT, overlay);
            }
            case THORNSTAFF -> {
                diagonal(pose);
                // The shaft is centred on the axis with a half-width of 0.028, running from y
                // -0.12 to 0.98.
                box(buffers.getBuffer(RenderType.entitySolid(WOOD)), pose,
                        -0.028, -0.12, -0.028, 0.028, 0.98, 0.028,
                        0xFFFFFFFF, light, overlay);
                // The no-cull cutout type drops transparent texels and draws back faces, so thorns
                // and calyx show gaps and inner sides.
                VertexConsumer cutout = buffers.getBuffer(
                        RenderType.entityCutoutNoCull(LEAVES));
                // Thorns spiralling up the shaft.
                for (int i = 0; i < 9; i++) {
                    // Thorn i sits at height 0.05 + 0.1·i, so the nine thorns run from 0.05 to
                    // 0.85. Each turns 2.2 rad around the shaft at radius 0.045, e.g. i = 2 gives
                    // y 0.25, tx ≈ -0.014, tz ≈ -0.043.
                    double y = 0.05 + i * 0.1;
                    double a = i * 2.2;
                    double tx = Math.cos(a) * 0.045;
                    double tz = Math.sin(a) * 0.045;
                    box(cutout, pose, tx - 0.014, y, tz - 0.014,
                            tx + 0.014, y + 0.05, tz + 0.014,
                            0xFF5E8A3A, light, overlay);
                }
                // The calyx cradling the gem.
                box(cutout, pose, -0.07, 0.95, -0.07, 0.07, 1.1, 0.07,
                        0xFF6FA040, light, overlay);
                // A narrower upper cup (half-width 0.05, y 1.08 to 1.16) overlaps the lower one
                // (half-width 0.07, y 0.95 to 1.10).
                box(cutout, pose, -0.05, 1.08, -0.05, 0.05, 1.16, 0.05,
                        0xFF86C050, light, overlay);
                // The gem box (half-width 0.04, y 0.99 to 1.07) lies wholly inside the lower calyx
                // box, so it shows only through the cutout gaps.
                VertexConsumer glow = buffers.getBuffer(FxGeometry.glow());
                box(glow, pose, -0.04, 0.99, -0.04, 0.04, 1.07, 0.04,
                        FxGeometry.scaled(0x7DFF6A, pulse),
                        LightTexture.FULL_BRIGHT, overlay);
            }
            case LOGOSBOOK -> {
                // Turned toward the camera, cover then a glowing face.
                pose.translate(0.5, 0.5, 0.5);
                pose.mulPose(Axis.YP.rotationDegrees(-20.0F));
                VertexConsumer cover = buffers.getBuffer(
                        RenderType.entitySolid(COVER));
                // The front cover sits at z -0.07 to -0.04 and the back cover at 0.04 to 0.07. The
                // spine closes the left edge at x -0.33 to -0.30 across the full depth.
                box(cover, pose, -0.30, -0.38, -0.07, 0.30, 0.38, -0.04,
                        0xFFFFFFFF, light, overlay);
                box(cover, pose, -0.30, -0.38, 0.04, 0.30, 0.38, 0.07,
                        0xFFFFFFFF, light, overlay);
                box(cover, pose, -0.33, -0.38, -0.07, -0.30, 0.38, 0.07,
                        0xFFFFFFFF, light, overlay);
                // The pages fill the gap between the covers, inset slightly in y and on the fore
                // edge, and are tinted by the given ARGB colour.
                box(buffers.getBuffer(RenderType.entitySolid(PAGES)), pose,
                        -0.30, -0.36, -0.04, 0.28, 0.36, 0.04,
                        0xFFF2E8D0, light, overlay);
                // Gold caps on the fore-edge corners reach z ±0.075, just past the covers, so they
                // overlap rather than sitting flush.
                box(buffers.getBuffer(RenderType.entitySolid(GOLD)), pose,
                        0.18, -0.38, -0.075, 0.30, -0.26, 0.075,
                        0xFFFFFFFF, light, overlay);
                box(buffers.getBuffer(RenderType.entitySolid(GOLD)), pose,
                        0.18, 0.26, -0.075, 0.30, 0.38, 0.075,
                        0xFFFFFFFF, light, overlay);
                VertexConsumer glow = buffers.getBuffer(FxGeometry.glow());
                int amber = FxGeometry.scaled(0xFFC24A, pulse);
                // The glyph bars lie at z -0.08 to -0.07, directly on the front cover's outer face
                // at -0.07.
                box(glow, pose, -0.03, -0.18, -0.08, 0.03, 0.18, -0.07,
                        amber, LightTexture.FULL_BRIGHT, overlay);
                box(glow, pose, -0.14, -0.03, -0.08, 0.14, 0.03, -0.07,
                        amber, LightTexture.FULL_BRIGHT, overlay);
                box(glow, pose, -0.10, 0.10, -0.08, 0.10, 0.13, -0.07,
                        amber, LightTexture.FULL_BRIGHT, overlay);
                // The faint halo encloses the whole book at 0.18 × pulse, about 0.12 to 0.18.
                box(glow, pose, -0.32, -0.40, -0.09, 0.32, 0.40, 0.09,
                        FxGeometry.scaled(0xFFB347, 0.18F * pulse),
                        LightTexture.FULL_BRIGHT, overlay);
            }
            case CYPHERDEX -> {
                pose.translate(0.5, 0.5, 0.5);
                pose.mulPose(Axis.YP.rotationDegrees(-20.0F));
                // The blackstone case is 0.44 wide; the steel base strip (x ±0.24) sticks out past
                // it, and the antenna rises from 0.34 to 0.46.
                box(buffers.getBuffer(RenderType.entitySolid(CASE)), pose,
                        -0.22, -0.34, -0.04, 0.22, 0.34, 0.04,
                        0xFFFFFFFF, light, overlay);
                box(buffers.getBuffer(RenderType.entitySolid(STEEL)), pose,
                        -0.24, -0.36, -0.03, 0.24, -0.30, 0.03,
                        0xFFB0B8C8, light, overlay);
                box(buffers.getBuffer(RenderType.entitySolid(STEEL)), pose,
                        -0.03, 0.34, -0.015, 0.03, 0.46, 0.015,
                        0xFFB0B8C8, light, overlay);
                // The readout covers y -0.02 to 0.28 just in front of the case's front face (z
                // -0.05 to -0.04), at 0.7 × pulse.
                VertexConsumer glow = buffers.getBuffer(FxGeometry.glow());
                // The readout.
                box(glow, pose, -0.17, -0.02, -0.05, 0.17, 0.28, -0.04,
                        FxGeometry.scaled(0x39E6FF, 0.7F * pulse),
                        LightTexture.FULL_BRIGHT, overlay);
                // A scan line stepping down through six rows.
                int lit = (int) (t * 0.5F) % 6;
                // Row lit covers y from 0.24 - 0.045·lit to 0.255 - 0.045·lit and moves every 2
                // units of t. For example, t = 7 gives lit 3 and y 0.105 to 0.12; row 5 is the
                // lowest at 0.015 to 0.03, still on the readout.
                box(glow, pose, -0.15, 0.24 - lit * 0.045, -0.052, 0.15,
                        0.255 - lit * 0.045, -0.05,
                        FxGeometry.scaled(0xE0FFFF, 0.9F),
                        LightTexture.FULL_BRIGHT, overlay);
                // Status lamps along the base.
                for (int i = 0; i < 3; i++) {
                    // The lamps sit at x -0.12, 0 and 0.12; only the middle one (i == 1) takes the
                    // other colour.
                    double x = -0.12 + i * 0.12;
                    box(glow, pose, x - 0.035, -0.22, -0.05, x + 0.035,
                            -0.15, -0.04,
                            FxGeometry.scaled(i == 1 ? 0xFF4FD8
                                    : 0x39E6FF, 0.6F),
                            LightTexture.FULL_BRIGHT, overlay);
                }
                // The tip light spans y 0.45 to 0.48, overlapping the top of the antenna (0.46),
                // and pulses at full pulse strength.
                box(glow, pose, -0.015, 0.45, -0.025, 0.015, 0.48, 0.025,
                        FxGeometry.scaled(0xFF4F4F, pulse),
                        LightTexture.FULL_BRIGHT, overlay);
            }
        }
        pose.popPose();
    }

    /** Tilts the item 45° in the item plane. */
    private static void diagonal(PoseStack pose) {
        // Translating first makes (0.18, 0.18) the pivot, and -45° about Z turns +y toward the
        // upper right. The blade tip at y 1.08 lands near (0.94, 0.94).
        pose.translate(0.18, 0.18, 0.5);
        pose.mulPose(Axis.ZP.rotationDegrees(-45.0F));
    }

    /**
     * Casts the corners to float and emits six quads, all with the same pose entry and each with
     * its outward axis normal. The normals assume the first corner is the minimum, as every call
     * here passes it.
     */
    private static void box(VertexConsumer consumer, PoseStack pose,
                            double x0, double y0, double z0,
                            double x1, double y1, double z1,
                            int color, int light, int overlay) {
        PoseStack.Pose entry = pose.last();
        float ax = (float) x0;
        float ay = (float) y0;
        float az = (float) z0;
        float bx = (float) x1;
        float by = (float) y1;
        float bz = (float) z1;
        face(consumer, entry, color, light, overlay, 0, 0, -1,
                bx, ay, az, ax, ay, az, ax, by, az, bx, by, az);
        face(consumer, entry, color, light, overlay, 0, 0, 1,
                ax, ay, bz, bx, ay, bz, bx, by, bz, ax, by, bz);
        face(consumer, entry, color, light, overlay, -1, 0, 0,
                ax, ay, az, ax, ay, bz, ax, by, bz, ax, by, az);
        face(consumer, entry, color, light, overlay, 1, 0, 0,
                bx, ay, bz, bx, ay, az, bx, by, az, bx, by, bz);
        face(consumer, entry, color, light, overlay, 0, 1, 0,
                ax, by, bz, bx, by, bz, bx, by, az, ax, by, az);
        face(consumer, entry, color, light, overlay, 0, -1, 0,
                ax, ay, az, bx, ay, az, bx, ay, bz, ax, ay, bz);
    }

    /**
     * Adds four vertices in order a, b, c, d with UVs (0,1), (1,1), (1,0), (0,0), which quad-mode
     * buffers join into one face. The normal is transformed by the same pose entry as the
     * positions.
     */
    private static void face(VertexConsumer consumer,
                             PoseStack.Pose entry, int color, int light,
                             int overlay, float nx, float ny, float nz,
                             float ax, float ay, float az,
                             float bx, float by, float bz,
                             float cx, float cy, float cz,
                             float dx, float dy, float dz) {
        consumer.addVertex(entry, ax, ay, az).setColor(color).setUv(0, 1)
                .setOverlay(overlay).setLight(light).setNormal(entry, nx, ny, nz);
        consumer.addVertex(entry, bx, by, bz).setColor(color).setUv(1, 1)
                .setOverlay(overlay).setLight(light).setNormal(entry, nx, ny, nz);
        consumer.addVertex(entry, cx, cy, cz).setColor(color).setUv(1, 0)
                .setOverlay(overlay).setLight(light).setNormal(entry, nx, ny, nz);
        consumer.addVertex(entry, dx, dy, dz).setColor(color).setUv(0, 0)
                .setOverlay(overlay).setLight(light).setNormal(entry, nx, ny, nz);
    }
}
