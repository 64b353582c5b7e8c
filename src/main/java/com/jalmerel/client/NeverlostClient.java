package com.jalmerel.client;

import com.jalmerel.client.fx.FxGeometry;
import com.jalmerel.network.NeverlostSignalsPayload;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

// Client side of the "Neverlost" signals: the server sends a list of
// positions (optionally tracking an entity id) and this class chimes once
// per signal after its delay and draws shards, a breathing ring and, for
// higher tiers, extra markers. The shards draw additive with no depth test,
// so they show through walls.
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class NeverlostClient {
 private NeverlostClient() {}

 private static final int BLUE = 0x4FA3FF;
 private static final int PALE = 0xA8D8FF;

 private static RenderType xray;

 private static final class Sig {
 Vec3 pos; int tier; int entityId; int delay; boolean pinged; boolean nearest;
 }
 private static final List<Sig> SIGNALS = new ArrayList<>();
 private static long start; private static int duration;

 private static RenderType xray() {
 // Built lazily on first render and reused; the 2048 byte buffer size and the disabled sort apply
 // to every signal quad.
 if (xray == null) xray = RenderType.create("huntik_neverlost_xray",
 DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 2048, false, false,
 RenderType.CompositeState.builder()
 .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
 .setTextureState(new RenderStateShard.TextureStateShard(FxGeometry.GLOW, false, false))
 .setTransparencyState(RenderStateShard.ADDITIVE_TRANSPARENCY)
 .setCullState(RenderStateShard.NO_CULL)
 .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
 .setWriteMaskState(RenderStateShard.COLOR_WRITE)
 .setOverlayState(RenderStateShard.OVERLAY).createCompositeState(false));
 return xray;
 }

 public static void receive(NeverlostSignalsPayload p) {
 Minecraft mc = Minecraft.getInstance();
 if (mc.level == null) return;
 // A new payload replaces every previous signal and restarts the clock, so an unfinished list is
 // dropped rather than merged.
 SIGNALS.clear();
 start = mc.level.getGameTime();
 duration = p.duration();
 boolean first = true;
 for (NeverlostSignalsPayload.Entry e : p.entries()) {
 Sig s = new Sig();
 s.pos = new Vec3(e.x(), e.y(), e.z()); s.tier = e.tier();
 s.entityId = e.entityId(); s.delay = e.delay();
 // Only entry order decides nearest; the payload is expected to list the closest signal first.
 s.nearest = first; // the first entry is treated as the nearest
 first = false;
 SIGNALS.add(s);
 }
 }

 @SubscribeEvent
 public static void onTick(ClientTickEvent.Post e) {
 Minecraft mc = Minecraft.getInstance();
 if (mc.level == null) { SIGNALS.clear(); return; }
 if (SIGNALS.isEmpty()) return;
 long t = mc.level.getGameTime() - start;
 // The window is inclusive: with duration 100 the signals still draw and chime at t = 100 and
 // clear at t = 101.
 if (t > duration) { SIGNALS.clear(); return; } // signals expired
 for (Sig s : SIGNALS) {
 // follow a tracked entity while it is still loaded
 if (s.entityId >= 0) {
 Entity ent = mc.level.getEntity(s.entityId);
 // The 0.25 lift keeps the marker off the ground; once the entity unloads the signal keeps its
 // last known position.
 if (ent != null) s.pos = ent.position().add(0, 0.25, 0);
 }
 // Each signal chimes once, on the first tick at or after its delay; pinged stays set until the
 // list is replaced or cleared.
 if (!s.pinged && t >= s.delay) {
 s.pinged = true;
 // Base volume by tier plus 0.2 for the nearest, so a tier 2 nearest signal plays at 1.1 and a
 // tier 0 other one at 0.35; pitch rises 0.15 per tier from 1.4.
 float volume = (s.tier == 2 ? 0.9f : s.tier == 1 ? 0.6f : 0.35f) + (s.nearest ? 0.2f : 0f);
 mc.level.playLocalSound(s.pos.x, s.pos.y, s.pos.z, SoundEvents.AMETHYST_BLOCK_CHIME,
 SoundSource.PLAYERS, volume, 1.4f + s.tier * 0.15f, false);
 }
 }
 }

 @SubscribeEvent
 public static void onRender(RenderLevelStageEvent e) {
 if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
 if (SIGNALS.isEmpty()) return;
 Minecraft mc = Minecraft.getInstance();
 if (mc.level == null) return;
 // Partial tick keeps the pulse, ring and swell smooth between game ticks.
 float pt = e.getPartialTick().getGameTimeDeltaPartialTick(false);
 float t = (mc.level.getGameTime() - start) + pt;
 Vec3 cam = e.getCamera().getPosition();
 MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
 VertexConsumer vb = buf.getBuffer(xray());
 PoseStack ps = e.getPoseStack();
 ps.pushPose();
 PoseStack.Pose pose = ps.last();
 for (Sig s : SIGNALS) {
 float since = t - s.delay;
 if (since < 0) continue; // not revealed yet
 // swell in, fade out over the last 1.5s, with a faint pulse;
 // tier and nearest set the resting brightness
 float swell = Mth.clamp(since / 8f, 0f, 1f);
 // Counts down from the shared duration, not per signal, so every marker fades over the same last
 // 30 ticks whatever its delay.
 float tail = Mth.clamp((duration - t) / 30f, 0f, 1f);
 float beat = 0.75f + 0.25f * Mth.sin(since * 0.25f);
 float tier = s.tier == 2 ? 1.0f : s.tier == 1 ? 0.7f : 0.42f;
 float near = s.nearest ? 1.0f : 0.75f;
 float a = swell * tail * beat * tier * near;
 Vec3 d = s.pos.subtract(cam);
 // Lower tiers get taller shards: 3.2 blocks up for tier 0 against 1.4 for tier 2, and the lower
 // shard is 0.4 of that length.
 Vec3 top = d.add(0, s.tier == 2 ? 1.4 : s.tier == 1 ? 2.2 : 3.2, 0);
 Vec3 bot = d.add(0, -(s.tier == 2 ? 1.4 : s.tier == 1 ? 2.2 : 3.2) * 0.4, 0);
 FxGeometry.shard(vb, pose, d, top, s.tier == 0 ? 0.08 : 0.12,
 FxGeometry.scaled(BLUE, a), FxGeometry.FULL_BRIGHT);
 FxGeometry.shard(vb, pose, d, bot, s.tier == 0 ? 0.08 : 0.12,
 FxGeometry.scaled(BLUE, a * 0.8f), FxGeometry.FULL_BRIGHT);
 // A horizontal ring that expands and fades every 30 ticks.
 float ph = (since % 30) / 30f;
 double rr = s.tier == 2 ? 0.6 : 1.0;
 FxGeometry.ring(vb, pose, d, new Vec3(0, 1, 0), rr + ph * (s.tier == 0 ? 2.5 : 1.6),
 0.08, FxGeometry.scaled(BLUE, a * (1f - ph)), 32);
 // Higher tiers: a pale bobbing double shard above the signal,
 // and for the top tier a turning disc facing the camera.
 if (s.tier >= 1) {
 Vec3 hi = d.add(0, 0.9 + Math.sin(since * 0.15) * 0.1, 0);
 FxGeometry.shard(vb, pose, hi, hi.add(0, 0.35, 0), 0.18,
 FxGeometry.scaled(PALE, a), FxGeometry.FULL_BRIGHT);
 FxGeometry.shard(vb, pose, hi, hi.add(0, -0.35, 0), 0.18,
 FxGeometry.scaled(PALE, a), FxGeometry.FULL_BRIGHT);
 }
 // The normal points from the signal back towards the camera, so the disc faces the viewer; its
 // fill fades to a zero-alpha blue.
 if (s.tier == 2) FxGeometry.disc(vb, pose, d, d.scale(-1).normalize(),
 0.7, FxGeometry.scaled(PALE, a * 0.9f),
 FxGeometry.scaled(BLUE, 0f), since * 0.05f, 3);
 }
 ps.popPose();
 // The batch is flushed right away so these additive, depth-ignoring quads are drawn at this stage
 // and not later with other buffers.
 buf.endBatch(xray());
 }

 /** Live signal count. */
 public static int active() { return SIGNALS.size(); }
}
