package com.jalmerel.client.render;

import com.jalmerel.titan.gaze.Petrification;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws a stone shell over every petrified entity: translucent stone bands sized from the
 * entity's box, cobblestone pebbles around the flanks and andesite chunks at the feet. The
 * shell grows in at the start of the petrification and crumbles at its end, shedding stone
 * particles.
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class StoneShellRenderer {

    private StoneShellRenderer() {
    }

    private static final ResourceLocation STONE =
        ResourceLocation.withDefaultNamespace("textures/block/stone.png");
    private static final ResourceLocation COBBLE =
        ResourceLocation.withDefaultNamespace("textures/block/cobblestone.png");
    private static final ResourceLocation ANDESITE =
        ResourceLocation.withDefaultNamespace("textures/block/andesite.png");

    /** Ticks to become a statue. */
    private static final float GROW = 12.0F;
    /** Ticks to crumble back into a body. */
    private static final float CRUMBLE = 14.0F;

    /** Game tick at which stone particles were last spawned. */
    private static long lastGrit = Long.MIN_VALUE;

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
            || Petrification.CLIENT.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long now = level.getGameTime();
        boolean newTick = now != lastGrit;
        lastGrit = now;
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack pose = event.getPoseStack();
        boolean drew = false;
        for (Map.Entry<Integer, Long> entry : Petrification.CLIENT.entrySet()) {
            // An entry whose end tick has passed is skipped here, though it stays in the map.
            if (entry.getValue() <= now
                || !(level.getEntity(entry.getKey()) instanceof LivingEntity living)
                || !living.isAlive() || living.isInvisible()) {
                continue;
            }
            if (living == mc.player && mc.options.getCameraType().isFirstPerson()) {
                continue; // no shell over the player's own first-person view
            }
            long start = Petrification.CLIENT_START.getOrDefault(entry.getKey(),
                entry.getValue() - 200);
            // grown: 0 to 1 over the first 12 ticks; left: 1 until 14 ticks before the end, then 0
            // at the end.
            float grown = Mth.clamp((now - start + partial) / GROW, 0.0F, 1.0F);
            float left = Mth.clamp((entry.getValue() - now - partial) / CRUMBLE, 0.0F, 1.0F);

            // Interpolated position relative to the camera.
            double x = Mth.lerp(partial, living.xo, living.getX()) - camera.x;
            double y = Mth.lerp(partial, living.yo, living.getY()) - camera.y;
            double z = Mth.lerp(partial, living.zo, living.getZ()) - camera.z;
            // Light sampled at the middle of the body.
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(
                living.getX(), living.getY() + living.getBbHeight() * 0.5, living.getZ()));

            pose.pushPose();
            pose.translate(x, y, z);
            shell(pose, buffers, living, grown, left, light);
            pose.popPose();
            if (newTick) {
                grit(level, living, now);
            }
            drew = true;
        }
        if (drew) {
            // Flushed right away because the AFTER_ENTITIES stage has already passed the usual
            // batch end; translucent stone goes last so it blends over the solid pebbles and
            // chunks.
            buffers.endBatch(RenderType.entityCutoutNoCull(COBBLE));
            buffers.endBatch(RenderType.entityCutoutNoCull(ANDESITE));
            buffers.endBatch(RenderType.entityTranslucent(STONE));
        }
    }

    /**
     * The shell in local space, feet at y=0. {@code grown} (0..1) raises it from the feet up;
     * {@code left} (1..0) fades it and sinks it into the ground as it crumbles. The random
     * layout is seeded from the entity id, so it stays the same every frame.
     */
    private static void shell(PoseStack pose, MultiBufferSource src, LivingEntity living,
                              float grown, float left, int light) {
        float w = living.getBbWidth();
        float h = living.getBbHeight();
        float r = w * 0.5F;
        float shell = Mth.clamp(w * 0.08F, 0.06F, 0.4F);
        float grow = h * grown;
        float sink = (1.0F - left) * h * 0.25F;
        // Seeding from the id alone makes each entity draw the same random numbers in the same
        // order every frame, so nothing flickers; the loops below must keep drawing the same count
        // of values for this to hold.
        Random rnd = new Random(living.getId() * 341873128712L + 132897987541L);

        PoseStack.Pose last = pose.last();
        // Translucent stone bands stacked up the body, each slightly overlapping the next.
        VertexConsumer bodyStone = src.getBuffer(RenderType.entityTranslucent(STONE));
        // About eight bands, each at least 0.3 high: height 1.8 gives 8 bands, height 0.5 gives 2.
        int bands = Math.max(2, Math.round(h / Math.max(0.3F, h / 8.0F)));
        float bandH = h / bands;
        // Band alpha falls from 150 to 0 as the shell crumbles.
        int a = (int) (150.0F * left);
        for (int band = 0; band < bands; band++) {
            float y0 = band * bandH;
            float y1 = Math.min(grow, y0 + bandH * 1.05F);
            // Small random width jitter per band.
            float bx = (rnd.nextFloat() - 0.5F) * shell * 0.8F;
            if (y1 <= y0) {
                continue; // the shell hasn't grown this high yet
            }
            if (a <= 0) {
                continue;
            }
            float ro = r + shell + bx;
            box(last, bodyStone, -ro, y0 - sink, -ro, ro, y1 - sink, ro, 0xAF, 0xAC, 0xA5, a, light);
        }
        if (grow >= h * 0.98F) { // fully grown: a cap over the head
            float ro = r + shell * 0.6F;
            if (a > 0) {
                box(last, bodyStone, -ro, h - sink, -ro, ro, h + shell * 0.8F - sink, ro,
                    0xAF, 0xAC, 0xA5, a, light);
            }
        }
        // Cobblestone pebbles scattered around the flanks.
        VertexConsumer pebble = src.getBuffer(RenderType.entityCutoutNoCull(COBBLE));
        int blobs = 8 + Math.round(h * 3.0F + w * 3.0F);
        float sz = Mth.clamp((w + h) * 0.07F, 0.12F, 1.6F);
        for (int i = 0; i < blobs; i++) {
            float py = rnd.nextFloat() * h;
            float ang = rnd.nextFloat() * Mth.TWO_PI;
            float pr = sz * (0.5F + rnd.nextFloat() * 0.7F);
            // While crumbling, pebbles drop out at random.
            boolean solid = left >= 1.0F || rnd.nextFloat() < left;
            if (py > grow || !solid) {
                continue;
            }
            float cx = Mth.cos(ang) * (r + shell);
            float cz = Mth.sin(ang) * (r + shell);
            float pe = pr * (0.6F + rnd.nextFloat() * 0.6F);
            int br = 140 + rnd.nextInt(40);
            box(last, pebble, cx - pr * 0.5F, py - pe * 0.5F - sink, cz - pr * 0.5F,
                cx + pr * 0.5F, py + pe * 0.5F - sink, cz + pr * 0.5F,
                br, br, br - 6, 0xFF, light);
        }
        // Andesite chunks in a ring at the feet.
        VertexConsumer nub = src.getBuffer(RenderType.entityCutoutNoCull(ANDESITE));
        int chunks = 6 + Math.round(w * 4.0F);
        for (int i = 0; i < chunks; i++) {
            float ang = (i + rnd.nextFloat() * 0.6F) / chunks * Mth.TWO_PI;
            float off = r + shell + sz * (0.2F + rnd.nextFloat() * 0.6F);
            float pr = sz * (0.6F + rnd.nextFloat() * 0.8F);
            // Chunk height grows in with the shell and shrinks as it crumbles.
            float chunkHeight = pr * (0.4F + rnd.nextFloat() * 0.5F);
            // Chunks reach full height when grown hits 0.5, and shrink to nothing as left reaches
            // 0.
            float py = chunkHeight * Math.min(1.0F, grown * 2.0F) * left;
            if (py <= 0.01F) {
                continue;
            }
            float cx = Mth.cos(ang) * off;
            float cz = Mth.sin(ang) * off;
            int br = 120 + rnd.nextInt(40);
            box(last, nub, cx - pr * 0.5F, 0.0F, cz - pr * 0.5F, cx + pr * 0.5F, py, cz + pr * 0.5F,
                br, br, br, 0xFF, light);
        }
    }

    /**
     * Stone particles around the statue: occasional falling dust while it holds, a burst of
     * block particles every tick while it crumbles.
     */
    private static void grit(ClientLevel level, LivingEntity living, long now) {
        if (Minecraft.getInstance().isPaused()) {
            return;
        }
        var end = Petrification.CLIENT.get(living.getId());
        boolean ending = end != null && end - now < CRUMBLE;
        // While holding, dust appears one tick in six, offset by the id so that several statues
        // don't puff together.
        if (!ending && (now + living.getId()) % 6 != 0) {
            return;
        }
        var dust = new BlockParticleOption(ParticleTypes.FALLING_DUST,
            Blocks.STONE.defaultBlockState());
        int count = ending ? 3 : 1;
        for (int i = 0; i < count; i++) {
            double ang = level.random.nextDouble() * Math.PI * 2.0;
            double off = living.getBbWidth() * 0.5 + 0.1;
            level.addParticle(ending
                    ? new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState())
                    : dust,
                living.getX() + Math.cos(ang) * off,
                living.getY() + level.random.nextDouble() * living.getBbHeight(),
                living.getZ() + Math.sin(ang) * off,
                0.0, 0.0, 0.0);
        }
    }

    // ---- raw quads ----

    private static void box(PoseStack.Pose last, VertexConsumer vc,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            int r, int g, int b, int a, int light) {
        quad(last, vc, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0, r, g, b, a, light);
        quad(last, vc, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0, -1, 0, r, g, b, a, light);
        quad(last, vc, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0, 0, 0, -1, r, g, b, a, light);
        quad(last, vc, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1, 0, 0, 1, r, g, b, a, light);
        quad(last, vc, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1, -1, 0, 0, r, g, b, a, light);
        quad(last, vc, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0, 1, 0, 0, r, g, b, a, light);
    }

    private static void quad(PoseStack.Pose last, VertexConsumer vc,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz,
                             int r, int g, int b, int a, int light) {
        vertex(last, vc, ax, ay, az, 0, 0, nx, ny, nz, r, g, b, a, light);
        vertex(last, vc, bx, by, bz, 0, 1, nx, ny, nz, r, g, b, a, light);
        vertex(last, vc, cx, cy, cz, 1, 1, nx, ny, nz, r, g, b, a, light);
        vertex(last, vc, dx, dy, dz, 1, 0, nx, ny, nz, r, g, b, a, light);
    }

    private static void vertex(PoseStack.Pose last, VertexConsumer vc,
                               float x, float y, float z, float u, float v,
                               float nx, float ny, float nz,
                               int r, int g, int b, int a, int light) {
        vc.addVertex(last, x, y, z)
            .setColor(r, g, b, a)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(last, nx, ny, nz);
    }
}
