/*
 * Each frame, after entities are drawn, builds vines procedurally around every entity carrying the
 * Bristlebind aura. onRenderStage culls by distance and moves the pose to the entity's
 * interpolated, camera-relative position. It then calls drawVines once per titan leg, or once for
 * the whole bounding box. drawVines fills the shared static CENTER array with one strand's
 * centerline and derives the RING corner squares from it. It then emits bark into a cutout buffer,
 * and sap strips and thorns into a translucent emissive buffer. Both arrays are overwritten for
 * every strand, so these passes must keep this order.
 */
package com.jalmerel.client;

import com.jalmerel.client.fx.FxBufferSource;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.network.SpellAuraPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Bristlebind: draws coiling thorned vines that grow up around every
 * entity carrying the matching spell aura. Titans with restraint leg
 * data get one vine set per leg; other entities get one set around
 * their bounding box. Vines grow in, carry a travelling sap glow, and
 * swell, droop and fade once the aura starts fading.
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class BristlebindVineRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("huntik",
            "textures/spell/bristlebind_vine.png");
    private static final int SEGMENTS = 14;
    private static final int FULL_BRIGHT = 0xF000F0;

    // Texture u ranges: bark, thorn and glowing vein sections of the sheet.
    private static final float BARK_U0 = 0.0F, BARK_U1 = 0.5F;
    private static final float THORN_U0 = 0.5F, THORN_U1 = 0.75F;
    private static final float VEIN_U0 = 0.75F, VEIN_U1 = 1.0F;

    /**
     * Scratch space for one strand: per ring, the x, y, z of four tube corners. SEGMENTS + 1 rows
     * suffice because steps never exceeds SEGMENTS.
     */
    private static final float[][] RING = new float[SEGMENTS + 1][12];
    /**
     * Per centerline point: x, y, z; the horizontal outward direction (cos and sin of the angle);
     * the tube half-thickness; and progress u along the full-length strand.
     */
    private static final float[][] CENTER = new float[SEGMENTS + 1][7];

    private BristlebindVineRenderer() {
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // Runs once per frame at this stage; every other stage returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Map<?, SpellAuraClient.Aura> cocoons = SpellAuraClient.all(SpellAuraPayload.BRISTLEBIND);
        if (cocoons.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource bufferSource = FxBufferSource.get();
        PoseStack poseStack = event.getPoseStack();
        // Two RenderTypes: cutout bark and translucent emissive glow.
        RenderType cutout = RenderType.entityCutoutNoCull(TEXTURE);
        RenderType glow = RenderType.entityTranslucentEmissive(TEXTURE);
        boolean drew = false;
        for (SpellAuraClient.Aura aura : cocoons.values()) {
            Entity entity = aura.entity;
            if (entity == null || entity.isRemoved()) {
                continue;
            }
            double ex = Mth.lerp(partialTick, entity.xo, entity.getX());
            double ey = Mth.lerp(partialTick, entity.yo, entity.getY());
            double ez = Mth.lerp(partialTick, entity.zo, entity.getZ());
            // Skip entities farther than 48 blocks from the camera.
            if ((ex - camera.x) * (ex - camera.x) + (ey - camera.y) * (ey - camera.y)
                    + (ez - camera.z) * (ez - camera.z) > 2304.0D) {
                continue;
            }
            // Light is sampled once per entity, half a block above its feet, and reused for all
            // its bark and thorn bases.
            int light = LevelRenderer.getLightColor(minecraft.level, BlockPos.containing(ex, ey + 0.5D, ez));
            poseStack.pushPose();
            // All vine geometry is built relative to the entity, so this translate places it in
            // camera-relative space.
            poseStack.translate(ex - camera.x, ey - camera.y, ez - camera.z);
            float[][] legs = entity instanceof TitanEntity titan ? titan.definition().restraintLegs() : null;
            if (legs != null) {
                // Place each leg's vines at its offset, rotated by the
                // interpolated body yaw.
                float body = Mth.rotLerp(partialTick, ((LivingEntity) entity).yBodyRotO, ((LivingEntity) entity).yBodyRot)
                        * Mth.DEG_TO_RAD;
                // (cosY, sinY) and (snrCos, snrSin) are the rotated x and z axes, so a leg offset
                // (a, b) maps to (a·cos − b·sin, a·sin + b·cos).
                float cosY = Mth.cos(body);
                float sinY = Mth.sin(body);
                float snrCos = -Mth.sin(body);
                float snrSin = Mth.cos(body);
                for (int limb = 0; limb < legs.length; limb++) {
                    float[] leg = legs[limb];
                    poseStack.pushPose();
                    poseStack.translate(leg[0] * cosY + leg[1] * snrCos, 0.0F, leg[0] * sinY + leg[1] * snrSin);
                    // Leg entries 2 and 3 are doubled to give host width and height; limb × 4099
                    // shifts the seed so each leg gets a different strand pattern.
                    drawVines(poseStack, bufferSource.getBuffer(cutout), bufferSource.getBuffer(glow),
                            entity, aura, partialTick, light, leg[2] * 2.0F, leg[3] * 2.0F, limb * 4099);
                    poseStack.popPose();
                }
            } else {
                drawVines(poseStack, bufferSource.getBuffer(cutout), bufferSource.getBuffer(glow),
                        entity, aura, partialTick, light, entity.getBbWidth(), entity.getBbHeight(), 0);
            }
            poseStack.popPose();
            drew = true;
        }
        // Flushing only when something was drawn avoids ending empty batches.
        if (drew) {
            // Flush the cutout bark first so the emissive layer
            // composites over it.
            bufferSource.endBatch(cutout);
            bufferSource.endBatch(glow);
        }
    }

    /**
     * Integer mixer whose multiplications wrap on overflow; the low 16 bits are scaled to 0..1
     * inclusive. Equal inputs always give equal outputs, so each strand keeps its shape from frame
     * to frame.
     */
    private static float hash(int n) {
        n = n * 0x27D4EB2D;
        n = (n ^ (n >>> 15)) * 0x2C1B3C6D;
        return ((n ^ (n >>> 13)) & 0xFFFF) / 65535.0F;
    }

    /**
     * Draws one set of coiling vines around a host of the given width and
     * height, scaled by the aura's growth and fade progress.
     */
    private static void drawVines(PoseStack poseStack, VertexConsumer bark, VertexConsumer veins, Entity entity,
                                  SpellAuraClient.Aura aura, float partialTick, int light,
                                  float hostWidth, float hostHeight, int limbSeed) {
        float age = SpellAuraClient.clock() + partialTick;
        // growT goes from 0 to 1 over 8 ticks after aura.start; maturity eases out, e.g. growT 0.5
        // gives 1 − 0.125 = 0.875.
        float growT = Mth.clamp((age - aura.start) / 8.0F, 0.0F, 1.0F);
        float maturity = 1.0F - (1.0F - growT) * (1.0F - growT) * (1.0F - growT);
        // A negative fadeStart means no fade has started. Otherwise seal rises from 0 to 1 over 7
        // ticks, and at 1 nothing is drawn.
        float seal = aura.fadeStart < 0 ? 0.0F : Mth.clamp((age - aura.fadeStart) / 7.0F, 0.0F, 1.0F);
        if (seal >= 1.0F) {
            return;
        }
        // Thin hosts get shorter vines, with the first one reaching
        // higher up the body.
        boolean headCoil = hostWidth < 1.2F;
        // E.g. width 0.6 gives round(4.14) = 4 strands and radius 0.37; with height 1.8 the
        // head-coil length is min(1.35, 1.35) = 1.35.
        int coils = Mth.clamp(Math.round(3.0F + hostWidth * 1.9F), 3, SEGMENTS);
        float radius = hostWidth * 0.5F + 0.07F;
        float length = headCoil ? Math.min(1.35F, hostHeight * 0.75F) : Math.min(hostHeight * 0.5F, 4.0F);
        // Thickness grows with width only above 1.2 and caps at 1.6×: width 2.4 gives 0.055 × 1.6
        // = 0.088.
        float baseThickness = 0.055F * Mth.clamp(hostWidth / 1.2F, 1.0F, 1.6F);
        PoseStack.Pose last = poseStack.last();
        int seed = entity.getId() * 7919 + limbSeed;

        // Deterministic per-strand parameters: start angle, winding
        // direction, number of turns and height.
        for (int c = 0; c < coils; c++) {
            float r0 = hash(seed + c * 31);
            float r1 = hash(seed + c * 31 + 7);
            float r2 = hash(seed + c * 31 + 13);
            // Spreads strand starts evenly around the circle, each pushed forward by up to 0.6 of
            // its slot.
            float start = (c + r0 * 0.6F) / coils * (float)Math.PI * 2.0F;
            float twist = r1 < 0.5F ? 1.0F : -1.0F;
            // Between 0.55 and 1.1 full turns over the strand.
            float turns = 0.55F + r2 * 0.55F;
            float coilLen = length * (0.62F + 0.38F * hash(seed + c * 31 + 19));
            if (headCoil && c == 0) {
                // On a thin host the first strand climbs higher: for length 1.35 and height 1.8
                // this is min(1.476, 1.5525) = 1.476.
                coilLen = Math.min(hostHeight * 0.82F, length * 1.15F);
            }
            // breathe shrinks the radius by up to 2.5%. As the seal completes, bulge widens it up
            // to 1.35× and droop lowers the tip by up to 0.35.
            float breathe = 1.0F - 0.025F * (0.5F + 0.5F * Mth.sin(age * 0.55F + c * 1.7F));
            float bulge = 1.0F + seal * 0.35F;
            float droop = seal * seal * 0.35F;
            // Growth adds rings rather than stretching them: at maturity 0.5, 7 of 14 steps are
            // built. At least one step is kept so the loops below always have a segment.
            int steps = Math.max(1, Math.round(SEGMENTS * maturity));

            // Centerline: position, outward direction, tapered thickness
            // and progress along the strand.
            for (int t = 0; t <= steps; t++) {
                // u divides by SEGMENTS, not steps, so a half-grown strand ends at u = 0.5, at
                // half its final height, instead of being squashed.
                float u = t / (float)SEGMENTS;
                // Flares outward near the base, settling onto the radius higher up.
                float belly = 1.0F - smoothstep(0.0F, 0.2F, u);
                // belly adds 0.38 to the radius at the base and falls to 0 by u = 0.2.
                float radial = (radius + 0.38F * belly) * breathe * bulge;
                float theta = start + twist * 6.2831855F * turns * u;
                float cx = Mth.cos(theta) * radial;
                float cz = Mth.sin(theta) * radial;
                // The strand starts 0.04 below the host's feet.
                float cy = coilLen * u - droop * u - 0.04F;
                // Thins toward the top, with a sharper cut at the tip.
                float taper = 1.0F - 0.65F * u;
                if (t == steps) {
                    taper *= 0.35F;
                }
                CENTER[t][0] = cx;
                CENTER[t][1] = cy;
                CENTER[t][2] = cz;
                CENTER[t][3] = Mth.cos(theta);
                CENTER[t][4] = Mth.sin(theta);
                // Thickness also thins by up to 70% as the seal completes.
                CENTER[t][5] = baseThickness * taper * (1.0F - seal * 0.7F);
                CENTER[t][6] = u;
            }

            // Tube frames from the neighbour-averaged travel direction,
            // 4 corners per ring.
            for (int t = 0; t <= steps; t++) {
                // Central difference of the neighbours; at the ends the clamped index makes it
                // one-sided.
                float nextX = CENTER[Math.min(steps, t + 1)][0];
                float nextY = CENTER[Math.min(steps, t + 1)][1];
                float nextZ = CENTER[Math.min(steps, t + 1)][2];
                float prevX = CENTER[Math.max(0, t - 1)][0];
                float prevY = CENTER[Math.max(0, t - 1)][1];
                float prevZ = CENTER[Math.max(0, t - 1)][2];
                float tx = nextX - prevX;
                float ty = nextY - prevY;
                float tz = nextZ - prevZ;
                float tl = Mth.sqrt(tx * tx + ty * ty + tz * tz);
                // A zero tangent, from coincident points, falls back to straight up.
                if (tl < 1.0e-5F) {
                    tx = 0.0F;
                    ty = 1.0F;
                    tz = 0.0F;
                    tl = 1.0F;
                }
                tx /= tl;
                ty /= tl;
                tz /= tl;
                float outX = CENTER[t][3];
                float outY = 0.0F;
                float outZ = CENTER[t][4];
                // Gram-Schmidt: outward minus its travel component.
                float dot = outX * tx + outY * ty + outZ * tz;
                outX -= dot * tx;
                outY -= dot * ty;
                outZ -= dot * tz;
                float ol = Mth.sqrt(outX * outX + outY * outY + outZ * outZ);
                // If outward is parallel to the travel direction, +x is used so the frame stays
                // defined.
                if (ol < 1.0e-5F) {
                    outX = 1.0F;
                    outY = 0.0F;
                    outZ = 0.0F;
                    ol = 1.0F;
                }
                outX /= ol;
                outY /= ol;
                outZ /= ol;
                // side = tangent × outward, completing an orthonormal frame.
                float sideX = ty * outZ - tz * outY;
                float sideY = tz * outX - tx * outZ;
                float sideZ = tx * outY - ty * outX;
                float localThickness = CENTER[t][5];
                for (int f = 0; f < 4; f++) {
                    // Corners run (+out,+side), (−out,+side), (−out,−side), (+out,−side), so
                    // corners 3 and 0 bound the outward face; each lies thickness × √2 from the
                    // center.
                    float oa = (f == 0 || f == 3) ? 1.0F : -1.0F;
                    float ob = f < 2 ? 1.0F : -1.0F;
                    RING[t][f * 3] = CENTER[t][0] + (outX * oa + sideX * ob) * localThickness;
                    RING[t][f * 3 + 1] = CENTER[t][1] + (outY * oa + sideY * ob) * localThickness;
                    RING[t][f * 3 + 2] = CENTER[t][2] + (outZ * oa + sideZ * ob) * localThickness;
                }
            }

            // Surface quads: bark around the tube, then the glowing sap
            // strip on top of it.
            for (int t = 0; t < steps; t++) {
                // v advances 3 units per block of strand length, so the bark keeps the same scale
                // whatever coilLen is.
                float vA = CENTER[t][6] * coilLen * 3.0F;
                float vB = CENTER[t + 1][6] * coilLen * 3.0F;
                for (int f = 0; f < 4; f++) {
                    // Wraps from corner 3 back to corner 0 to close the tube.
                    int f1 = (f + 1) & 3;
                    // Outward normal ≈ face center minus ring center.
                    float nx = (RING[t][f * 3] + RING[t][f1 * 3]) * 0.5F - CENTER[t][0];
                    float ny = (RING[t][f * 3 + 1] + RING[t][f1 * 3 + 1]) * 0.5F - CENTER[t][1];
                    float nz = (RING[t][f * 3 + 2] + RING[t][f1 * 3 + 2]) * 0.5F - CENTER[t][2];
                    float nl = Mth.sqrt(nx * nx + ny * ny + nz * nz);
                    if (nl > 1.0e-6F) {
                        nx /= nl;
                        ny /= nl;
                        nz /= nl;
                    }
                    // Each of the four faces takes its own 0.125-wide quarter of the bark u range.
                    float u0 = BARK_U0 + ((BARK_U1 - BARK_U0) * f) / 4.0F;
                    float u1 = BARK_U0 + ((BARK_U1 - BARK_U0) * (f + 1)) / 4.0F;
                    // A tint of −1 is opaque white, which leaves the texture's own colours.
                    vert(bark, last, RING[t][f * 3], RING[t][f * 3 + 1], RING[t][f * 3 + 2], u0, vA, -1, light, nx, ny, nz);
                    vert(bark, last, RING[t][f1 * 3], RING[t][f1 * 3 + 1], RING[t][f1 * 3 + 2], u1, vA, -1, light, nx, ny, nz);
                    vert(bark, last, RING[t + 1][f1 * 3], RING[t + 1][f1 * 3 + 1], RING[t + 1][f1 * 3 + 2], u1, vB, -1, light, nx, ny, nz);
                    vert(bark, last, RING[t + 1][f * 3], RING[t + 1][f * 3 + 1], RING[t + 1][f * 3 + 2], u0, vB, -1, light, nx, ny, nz);
                }
                // Sap pulse: a bright wave climbing the strand over a dim
                // base glow, fading with the seal.
                float along = CENTER[t][6];
                // The crest runs from u = −0.15 to 1.15, past both ends of the strand. One cycle
                // lasts about 1.3 / 0.045 ≈ 29 ticks, and c offsets each strand's phase.
                float wave = (age * 0.045F + c * 0.37F) % 1.3F - 0.15F;
                float sapDelta = (along - wave) * (along - wave);
                // Alpha is a base of 50 plus a Gaussian peak of up to 200 at the crest, scaled
                // down by the seal; at seal 0.9 the base is 5.
                int alpha = Mth.clamp((int)((0.25F + 0.75F * (float)Math.exp(-sapDelta / 0.012F))
                        * 200.0F * (1.0F - seal)), 0, 255);
                // Segments at or below alpha 8 are skipped, so late in the fade the strip
                // disappears except near the crest.
                if (alpha > 8) {
                    int sap = (alpha << 24) | 0xFF2A1A;
                    float out = 1.04F;
                    // Corners 0 and 3 span the outward face; scaling their offset from the center
                    // by 1.04 puts the strip just off the bark instead of in its plane.
                    float ax = CENTER[t][0] + (RING[t][0] - CENTER[t][0]) * out;
                    float ay = CENTER[t][1] + (RING[t][1] - CENTER[t][1]) * out;
                    float az = CENTER[t][2] + (RING[t][2] - CENTER[t][2]) * out;
                    float bx = CENTER[t][0] + (RING[t][9] - CENTER[t][0]) * out;
                    float by = CENTER[t][1] + (RING[t][10] - CENTER[t][1]) * out;
                    float bz = CENTER[t][2] + (RING[t][11] - CENTER[t][2]) * out;
                    float cx = CENTER[t + 1][0] + (RING[t + 1][0] - CENTER[t + 1][0]) * out;
                    float cy = CENTER[t + 1][1] + (RING[t + 1][1] - CENTER[t + 1][1]) * out;
                    float cz = CENTER[t + 1][2] + (RING[t + 1][2] - CENTER[t + 1][2]) * out;
                    float dx = CENTER[t + 1][0] + (RING[t + 1][9] - CENTER[t + 1][0]) * out;
                    float dy = CENTER[t + 1][1] + (RING[t + 1][10] - CENTER[t + 1][1]) * out;
                    float dz = CENTER[t + 1][2] + (RING[t + 1][11] - CENTER[t + 1][2]) * out;
                    // Strip slightly outside the outer face of the tube.
                    vert(veins, last, ax, ay, az, VEIN_U0, vA, sap, FULL_BRIGHT, CENTER[t][3], 0.0F, CENTER[t][4]);
                    vert(veins, last, bx, by, bz, VEIN_U1, vA, sap, FULL_BRIGHT, CENTER[t][3], 0.0F, CENTER[t][4]);
                    vert(veins, last, dx, dy, dz, VEIN_U1, vB, sap, FULL_BRIGHT, CENTER[t][3], 0.0F, CENTER[t][4]);
                    vert(veins, last, cx, cy, cz, VEIN_U0, vB, sap, FULL_BRIGHT, CENTER[t][3], 0.0F, CENTER[t][4]);
                }
            }

            // Thorns every third ring, alternating sides: a small square
            // base on the strand surface narrowing to a glowing tip,
            // shrinking with the seal.
            for (int t = 1; t < steps; t += 3) {
                float nx = CENTER[t][3];
                float nz = CENTER[t][4];
                // The side flips with each thorn and with each strand index.
                float side = (((t / 3 + c) & 1) == 0) ? 1.0F : -1.0F;
                nx *= side;
                nz *= side;
                float spine = CENTER[t][5];
                // spike shrinks with local thickness relative to baseThickness, but never below
                // half size.
                float spike = 0.11F * Mth.clamp(CENTER[t][5] / baseThickness + 0.3F, 0.5F, 1.0F)
                        * (1.0F - seal);
                // The base sits on the tube surface, pushed out along ±radial by the
                // half-thickness.
                float bx = CENTER[t][0] + nx * spine;
                float by = CENTER[t][1];
                float bz = CENTER[t][2] + nz * spine;
                float tx = bx + nx * spike;
                // The tip rises by 0.35 of the spike length.
                float ty = by + spike * 0.35F;
                float tz = bz + nz * spike;
                // Four base corners; each side quad collapses to the tip.
                float half = 0.032F;
                // The base square spans the horizontal tangent (−nz, nx) and the vertical, so it
                // faces the thorn's direction.
                float[][] corners = {
                        {bx + -nz * half, by + half, bz + nx * half},
                        {bx - -nz * half, by + half, bz - nx * half},
                        {bx - -nz * half, by - half, bz - nx * half},
                        {bx + -nz * half, by - half, bz + nx * half}
                };
                for (int q = 0; q < 4; q++) {
                    float[] near = corners[q];
                    float[] far = corners[(q + 1) & 3];
                    vert(veins, last, near[0], near[1], near[2], THORN_U0, 0.9F, 0xE0B01818, light, nx, 0.3F, nz);
                    vert(veins, last, far[0], far[1], far[2], THORN_U1, 0.9F, 0xE0B01818, light, nx, 0.3F, nz);
                    // The tip is emitted twice, so each quad renders as a triangle; the four
                    // together form an open pyramid with full-bright tips above world-lit bases.
                    vert(veins, last, tx, ty, tz, THORN_U1, 0.1F, 0xFFFF3A2A, FULL_BRIGHT, nx, 0.3F, nz);
                    vert(veins, last, tx, ty, tz, THORN_U0, 0.1F, 0xFFFF3A2A, FULL_BRIGHT, nx, 0.3F, nz);
                }
            }
        }
    }

    /**
     * Hermite ease: 0 at or below edge0 and 1 at or above edge1; e.g. x = 0.1 on 0..0.2 gives t =
     * 0.5 and a result of 0.5.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * The pose transforms both position and normal; light and tint are passed per vertex, so bark
     * and thorn bases follow world light while tips and sap stay full-bright.
     */
    private static void vert(VertexConsumer consumer, PoseStack.Pose last, float x, float y, float z,
                             float u, float v, int tint, int light, float nx, float ny, float nz) {
        consumer.addVertex(last, x, y, z)
                .setColor(tint)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(last, nx, ny, nz);
    }
}
