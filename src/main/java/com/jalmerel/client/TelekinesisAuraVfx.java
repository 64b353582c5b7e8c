/*
 * Draws an animated aura of rings and sparks for players' telekinesis state, once per frame after
 * particles are rendered. onRenderLevel reads each player's hold state from SpellPostFx and skips
 * players that are neither holding nor self-flying. It passes the rest to drawTelekinesisAura,
 * with one shared vertex consumer and a camera-relative matrix. drawTelekinesisAura picks a center
 * and size from the held entity, from the player, or from a point ahead of the player's gaze. It
 * then emits geometry through SpellVfxPrimitives, and the batch is flushed only when something was
 * drawn.
 */
package com.jalmerel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class TelekinesisAuraVfx {
    private static final int THEME_COLOR = 0xD8248E;
    private static final int THEME_LIGHT = 0xFF65D5;
    private static final int THEME_PALE = 0xFFE0FA;

    private TelekinesisAuraVfx() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.renderBuffers() == null) {
            return;
        }

        // The modulo applies before the division, so time wraps every 1,000,000 ms and stays
        // between 0 and 1000 seconds, which keeps float precision usable for the sine and spin
        // values; for example 1,234,567,890 ms becomes 567,890 and then 567.89.
        float time = (float) (System.currentTimeMillis() % 1_000_000L / 1000.0);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = buffers.getBuffer(RenderType.dragonRays());

        // Camera-relative pose snapshot; the stack itself is left unchanged.
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        // The JOML copy is taken before popPose, so it keeps the camera translation after the
        // stack is restored.
        Matrix4f pose = new Matrix4f(poseStack.last().pose());
        poseStack.popPose();

        boolean drew = false;
        for (Player player : level.players()) {
            SpellPostFx.TelekinesisClientHold state =
                    SpellPostFx.clientHold(player.getId());
            // selfDrift can only be true when a state exists, so the null check below also covers
            // it.
            boolean selfDrift = state != null && state.selfFlight();
            if (state == null || (!state.holding() && !selfDrift)) {
                continue;
            }
            drawTelekinesisAura(consumer, pose, player, state, time, selfDrift);
            drew = true;
        }
        // Flushing only when an aura was emitted avoids ending an empty batch every frame.
        if (drew) {
            buffers.endBatch(RenderType.dragonRays());
        }
    }

    private static void drawTelekinesisAura(
            VertexConsumer consumer, Matrix4f pose, Player player,
            SpellPostFx.TelekinesisClientHold state, float time, boolean selfDrift) {
        Entity target = resolveTarget(player, state);
        double cx;
        double cy;
        double cz;
        float height;
        float radius;
        if (target != null) {
            cx = target.getX();
            cy = target.getY();
            cz = target.getZ();
            // The minimums keep rings visible around small entities; a 0.6-wide entity gives 0.42,
            // which is clamped to 0.5.
            height = Math.max(0.7f, target.getBbHeight());
            radius = Math.max(0.5f, target.getBbWidth() * 0.7f);
        } else if (selfDrift) {
            cx = player.getX();
            cy = player.getY();
            cz = player.getZ();
            height = player.getBbHeight();
            radius = Math.max(0.55f, player.getBbWidth() * 0.75f);
        } else {
            // With no target and no self flight, the aura floats 5 blocks ahead of the eyes along
            // the view direction, lowered by 0.5 so a height-1 stack spans roughly -0.5 to +0.48
            // around that point.
            Vec3 fallback = player.getEyePosition()
                    .add(player.getViewVector(1f).normalize().scale(5.0));
            cx = fallback.x;
            cy = fallback.y - 0.5;
            cz = fallback.z;
            height = 1f;
            radius = 0.6f;
        }

        // pulse swings between 0.84 and 1.0 with a period of about 1.57 seconds (2π/4), scaling
        // every ring radius together.
        float pulse = 0.92f + 0.08f * (float) Math.sin(time * 4.0);
        Vec3 normal = new Vec3(0, 1, 0);

        Vec3 base = new Vec3(cx, cy + 0.04, cz);
        SpellVfxPrimitives.drawVoxelRing(consumer, pose, base,
                normal, radius * 1.1f * pulse, 0.15f, 0.15f, THEME_COLOR, 0.85f);
        // Self flight draws only the base ring, while a held target gets three more rings up its
        // height.
        if (!selfDrift) {
            Vec3 upper = new Vec3(cx, cy + height * 0.35, cz);
            Vec3 top = new Vec3(cx, cy + height * 0.7, cz);
            Vec3 crown = new Vec3(cx, cy + height * 0.98, cz);
            SpellVfxPrimitives.drawVoxelRing(consumer, pose, upper,
                    normal, radius * 1.15f * pulse, 0.14f, 0.14f, THEME_LIGHT, 0.75f);
            SpellVfxPrimitives.drawVoxelRing(consumer, pose, top,
                    normal, radius * 1.12f * pulse, 0.14f, 0.14f, THEME_COLOR, 0.75f);
            SpellVfxPrimitives.drawVoxelRing(consumer, pose, crown,
                    normal, radius * 0.95f * pulse, 0.14f, 0.14f, THEME_PALE, 0.85f);
        }

        float spin = time * 3.5f;
        int sparks = selfDrift ? 2 : 4;
        for (int i = 0; i < sparks; i++) {
            // Each spark is offset by 1/sparks of a cycle that repeats every 1/0.6 ≈ 1.67 seconds,
            // so four sparks sit at offsets 0, 0.25, 0.5 and 0.75.
            float phase = (float) ((time * 0.6 + i * (1.0 / sparks)) % 1.0);
            double angle = spin + i * (Math.PI * 2.0 / sparks);
            // Self-flight sparks rise only 0.4 blocks, while the others climb the full aura
            // height.
            double spread = selfDrift ? 0.4 * phase : height * phase;
            Vec3 sparkPos = new Vec3(
                    cx + Math.cos(angle) * radius * 1.12,
                    cy + spread,
                    cz + Math.sin(angle) * radius * 1.12);
            // Alpha peaks at 1 when phase is 0.5 and falls to 0.2 at phase 0 or 1, fading sparks
            // in and out.
            float sparkAlpha = 1f - Math.abs(phase - 0.5f) * 1.6f;
            SpellVfxPrimitives.drawSynapticSpark(consumer, pose, sparkPos,
                    0.32f, time * 4f, 0xFFFFFF, 0.85f * sparkAlpha);
            SpellVfxPrimitives.drawSynapticSpark(consumer, pose, sparkPos,
                    0.45f, -time * 3f, THEME_LIGHT, 0.65f * sparkAlpha);
        }
    }

    private static Entity resolveTarget(Player player, SpellPostFx.TelekinesisClientHold state) {
        // There is no target when the player is not holding, the id is not positive, or there is
        // no level; the player itself is also rejected as its own target below.
        if (!state.holding() || state.targetEntityId() <= 0 || player.level() == null) {
            return null;
        }
        Entity target = player.level().getEntity(state.targetEntityId());
        return target != null && target != player ? target : null;
    }
}
