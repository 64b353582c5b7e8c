/*
 * Draws a textured rope around bound titans on the client. `accept` records or clears a bind per
 * titan entity id from a network payload. The tick handler prunes binds whose titan is gone or
 * whose time has run out, and the render handler, after entities, draws three loops around each
 * bound living titan plus a sagging line to the binder. All binds share one static map keyed by
 * titan id. Geometry flows from `drawBind`, which builds point paths, through `tube`, which sweeps
 * a six-sided cross-section along a path, to `vertex`, which writes each vertex.
 */
package com.jalmerel.client;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.network.GleipnirRopePayload;
import com.jalmerel.titan.TitanDefinition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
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
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class GleipnirRopeClient {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "huntik", "textures/item/gleipnir_rope.png");
    /**
     * Faces around the rope; each ring holds SIDES + 1 points, so the last point repeats the first
     * and closes the seam.
     */
    private static final int SIDES = 6;
    /**
     * Keyed by titan entity id, so a later payload for the same titan replaces its bind.
     */
    private static final Map<Integer, Bind> BINDS = new HashMap<>();

    private GleipnirRopeClient() { }

    public static void accept(GleipnirRopePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // A payload with zero or negative ticks releases the titan instead of binding it.
        if (payload.ticks() <= 0) {
            BINDS.remove(payload.titan());
            return;
        }
        // When a bind is refreshed, the original since is kept, so the tightening animation does
        // not restart. A negative binder id keeps the earlier binder, or -1 if there was none.
        // With now 1000 and ticks 40, until becomes 1040.
        Bind previous = BINDS.get(payload.titan());
        long now = level.getGameTime();
        BINDS.put(payload.titan(), new Bind(payload.titan(),
                payload.binder() >= 0 ? payload.binder() : previous != null ? previous.binder : -1,
                now + payload.ticks(), previous != null ? previous.since : now));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            BINDS.clear();
            return;
        }
        long now = level.getGameTime();
        Iterator<Bind> iterator = BINDS.values().iterator();
        while (iterator.hasNext()) {
            Bind bind = iterator.next();
            Entity titan = level.getEntity(bind.titan);
            // Binds are kept for two ticks past until: until 1040 is pruned once game time reaches
            // 1043.
            if (titan == null || titan.isRemoved() || now > bind.until + 2) iterator.remove();
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Draws only once per frame, in the after-entities stage, and skips all work when nothing
        // is bound.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || BINDS.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        // Fraction of the way to the next tick, used to interpolate positions, body yaw and the
        // settle time.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        // One buffer is shared by every rope and flushed by the `endBatch` below, so all ropes
        // draw during this stage.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        PoseStack.Pose pose = poseStack.last();
        double now = level.getGameTime() + partialTick;
        for (Bind bind : BINDS.values()) {
            // Titans that are not loaded living entities are skipped; the binder lookup may give
            // null, which `drawBind` treats as having no leash line.
            if (level.getEntity(bind.titan) instanceof LivingEntity titan) {
                drawBind(consumer, pose, level, bind, titan, level.getEntity(bind.binder), now, partialTick, camera);
            }
        }
        poseStack.popPose();
        bufferSource.endBatch(RenderType.entityCutoutNoCull(TEXTURE));
    }

    private static void drawBind(VertexConsumer consumer, PoseStack.Pose pose, ClientLevel level,
                                 Bind bind, LivingEntity titan, Entity binder, double now, float pt, Vec3 camera) {
        Vec3 anchor = titan.getPosition(pt);
        double height = titan.getBbHeight();
        double width = titan.getBbWidth();
        // Rope thickness is 3.5% of the titan's width, clamped to 0.055..0.14: width 2 gives 0.07,
        // and width 6 gives 0.21, which is clamped to 0.14.
        double rope = Mth.clamp(width * 0.035, 0.055, 0.14);
        // Rises from 0 to 1 over the first six ticks after the bind began.
        double settle = Mth.clamp((now - bind.since) / 6.0, 0.0, 1.0);
        // Loop radius, wider for Fenris; starts loose and tightens as the bind settles.
        double radius = (titan instanceof TitanEntity t && t.definition() == TitanDefinition.FENRIS)
                ? width * 0.86
                : width * 0.5;
        // For width 2, a non-Fenris titan and rope 0.07, the radius is 1.0 + 0.084 + 1.2 = 2.284
        // at settle 0, shrinking to 1.084 once settled.
        radius += rope * 1.2 + (1.0 - settle) * width * 0.6;
        float yaw = Mth.lerp(pt, titan.yBodyRotO, titan.yBodyRot);
        // Loops sit at 30%, 52% and 74% of the titan's height.
        double[] ringHeights = {0.3, 0.52, 0.74};
        Vec3 anchorPoint = null;
        for (int k = 0; k < ringHeights.length; k++) {
            double ringHeight = anchor.y + height * ringHeights[k];
            // Each loop bobs up and down by 12% of the radius, with the sign flipped on the middle
            // loop, so neighbouring loops tilt opposite ways.
            double waviness = (k % 2 == 0 ? 1 : -1) * 0.12 * radius;
            List<Vec3> loop = new ArrayList<>();
            int steps = 20;
            // 21 points, where the last lands on the start angle again, closing the loop; starting
            // at the body yaw makes the loops turn with the titan.
            for (int i = 0; i <= steps; i++) {
                double theta = Math.toRadians(yaw) + i * Math.PI * 2 / steps;
                loop.add(new Vec3(anchor.x + Math.cos(theta) * radius,
                        ringHeight + Math.sin(theta) * waviness,
                        anchor.z + Math.sin(theta) * radius));
            }
            tube(consumer, pose, level, loop, rope, camera);
            // Records the middle loop's start point; the leash line below is drawn only once it is
            // set.
            if (k == 1) anchorPoint = loop.get(0);
        }
        // The leash line is skipped when the binder is missing or not living, or is 32 blocks or
        // more away (1024 is 32 squared).
        if (!(binder instanceof LivingEntity host) || host.distanceToSqr(titan) >= 1024 || anchorPoint == null) return;
        double handYaw = Math.toRadians(Mth.lerp(pt, host.yBodyRotO, host.yBodyRot));
        Vec3 facing = new Vec3(-Math.cos(handYaw), 0, -Math.sin(handYaw));
        // Hand point: 55% up the binder's body, 0.38 forward along its facing and 0.25 to the
        // side.
        Vec3 hand = host.getPosition(pt).add(0, host.getBbHeight() * 0.55, 0)
                .add(facing.scale(0.38))
                .add(new Vec3(-Math.sin(handYaw), 0, Math.cos(handYaw)).scale(0.25));
        Vec3 toward = hand.subtract(anchor);
        // Horizontal angle from the titan toward the hand, so the line meets the middle loop on
        // the side facing the binder.
        double theta = Math.atan2(toward.z, toward.x);
        Vec3 end = new Vec3(anchor.x + Math.cos(theta) * radius, anchor.y + height * 0.52,
                anchor.z + Math.sin(theta) * radius);
        List<Vec3> line = new ArrayList<>();
        double length = hand.distanceTo(end);
        // Sag is 7% of the length, capped at 0.9. The parabola 4t(1-t) gives the full sag at the
        // midpoint, so a 10-block line dips 0.7 there.
        double slack = Math.min(0.9, length * 0.07);
        // About three samples per block, with at least 8 segments so short lines still curve.
        int steps = Math.max(8, (int) (length * 3));
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            line.add(hand.lerp(end, t).add(0, -slack * 4.0 * t * (1.0 - t), 0));
        }
        // The leash is drawn at 85% of the loop thickness.
        tube(consumer, pose, level, line, rope * 0.85, camera);
    }

    private static void tube(VertexConsumer consumer, PoseStack.Pose pose, ClientLevel level,
                             List<Vec3> path, double thickness, Vec3 camera) {
        // u advances by one for each circumference travelled along the path, keeping the texture
        // square: thickness 0.07 gives about 0.44, so u grows about 2.27 per block.
        double circumference = Math.PI * 2.0 * thickness;
        Vec3[] previous = null;
        double previousU = 0.0, run = 0.0;
        for (int i = 0; i < path.size(); i++) {
            Vec3 point = path.get(i);
            // Uses the direction to the next point, or from the previous one for the last point,
            // so a path needs at least two points.
            Vec3 tangent = (i + 1 < path.size() ? path.get(i + 1).subtract(point) : point.subtract(path.get(i - 1))).normalize();
            if (i > 0) run += point.distanceTo(path.get(i - 1));
            // Switches the reference axis to x when the tangent is nearly vertical; a cross
            // product with a near-parallel up vector would collapse to zero.
            Vec3 side = tangent.cross(Math.abs(tangent.y) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
            Vec3 up = tangent.cross(side).normalize();
            Vec3[] ring = new Vec3[SIDES + 1];
            for (int s = 0; s <= SIDES; s++) {
                double angle = s * Math.PI * 2.0 / SIDES;
                ring[s] = point.add(side.scale(Math.cos(angle) * thickness)).add(up.scale(Math.sin(angle) * thickness));
            }
            double u = run / circumference;
            // The first ring only seeds previous; each later ring adds SIDES quads joining it to
            // the ring before.
            if (previous != null) {
                // Light is sampled once per segment, at the block containing the current point.
                int light = LevelRenderer.getLightColor(level, BlockPos.containing(point));
                for (int s = 0; s < SIDES; s++) {
                    float v0 = s / (float) SIDES, v1 = (s + 1) / (float) SIDES;
                    // Each face gets one normal, pointing from the centre through the middle of
                    // its outer edge, which gives flat shading per face.
                    Vec3 outward = ring[s].add(ring[s + 1]).scale(0.5).subtract(point).normalize();
                    // Positions are made camera-relative before going through the event's pose; v
                    // runs 0..1 around the rope across the six faces.
                    vertex(consumer, pose, previous[s].subtract(camera), (float) previousU, v0, light, outward);
                    vertex(consumer, pose, previous[s + 1].subtract(camera), (float) previousU, v1, light, outward);
                    vertex(consumer, pose, ring[s + 1].subtract(camera), (float) u, v1, light, outward);
                    vertex(consumer, pose, ring[s].subtract(camera), (float) u, v0, light, outward);
                }
            }
            previous = ring;
            previousU = u;
        }
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 pos,
                               float u, float v, int light, Vec3 normal) {
        // Colour -1 is opaque white, so the texture is drawn untinted.
        consumer.addVertex(pose, (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(-1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * until is the game tick after which the bind lapses; since is when it first appeared and
     * survives refreshes; binder is -1 when unknown.
     */
    private record Bind(int titan, int binder, long until, long since) { }
}
