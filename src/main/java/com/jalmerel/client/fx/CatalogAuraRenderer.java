/*
 * Draws client-side spell auras every frame once entities have rendered. onRender reads the aura
 * maps kept by SpellAuraClient for every spell ordinal after TARGETFIND and for strike mode. It
 * skips entities that are not living, are invisible, are the first-person local player, are too
 * far away or have faded out, and hands the rest to draw or strikeAura. Those methods emit
 * geometry through FxGeometry into the glow, swirl and dark layers of the shared FxBufferSource,
 * and onRender flushes those layers at the end. All alpha and animation timing derive from
 * SpellAuraClient.clock plus the frame's partial tick.
 */
package com.jalmerel.client.fx;

import com.jalmerel.client.SpellAuraClient;
import com.jalmerel.network.SpellAuraPayload;
import com.jalmerel.spell.SpellCategory;
import com.jalmerel.spell.SpellDefinition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws the in-world auras of the spells that come after TARGETFIND, plus the
 * strike aura, on the client.
 * <p>
 * Buffers: the glow buffer carries the crisp geometry; the swirl buffer
 * carries the soft swirling effects; dark fog uses the dark buffer.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "huntik")
public final class CatalogAuraRenderer {
	/**
	 * Cached once because values() returns a fresh array on each call; onRender indexes it by
	 * ordinal to map an aura key back to its spell.
	 */
	private static final SpellDefinition[] SPELLS = SpellDefinition.values();
	/**
	 * Lowest ordinal drawn here; spells up to and including TARGETFIND are never looked up by this
	 * renderer.
	 */
	private static final int FIRST = SpellDefinition.TARGETFIND.ordinal() + 1;

	private CatalogAuraRenderer() {
	}

	/** Fades in over 5 clock ticks after the start and, once fading, out over 11. */
	public static float strength(SpellAuraClient.Aura aura, float partialTick) {
		// Current time in fractional clock ticks, so fades move smoothly between ticks.
		float now = SpellAuraClient.clock() + partialTick;
		// Fade-in ramp: 2.5 ticks after start gives 0.5, and 5 or more gives 1; a start still in
		// the future clamps to 0.
		float alpha = Mth.clamp((now - aura.start) / 5.0F, 0.0F, 1.0F);
		// A negative fadeStart means the aura has not begun fading, so only the fade-in applies.
		if (aura.fadeStart >= 0) {
			// Fade-out multiplies the fade-in: 5.5 ticks after fadeStart gives 1 - 0.5 = 0.5, and
			// after 11 ticks it reaches 0, which callers treat as invisible.
			alpha *= Mth.clamp(1.0F - ((now - aura.fadeStart) / 11.0F), 0.0F, 1.0F);
		}
		return alpha;
	}

	@SubscribeEvent
	public static void onRender(RenderLevelStageEvent event) {
		// The event fires once per render stage, so without this check the auras would be drawn
		// several times per frame.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		// With no level loaded (for example on menus) there are no entities to decorate.
		if (minecraft.level == null) {
			return;
		}
		Vec3 camera = event.getCamera().getPosition();
		// Fraction of the way between two game ticks, used both to interpolate entity positions
		// and to advance animation time.
		float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		PoseStack pose = event.getPoseStack();
		// All auras share one buffer source so their quads can be batched, and the layers are
		// flushed only once at the end.
		MultiBufferSource.BufferSource buffers = FxBufferSource.get();
		// Set once any aura emits geometry; it decides whether the effect layers need an explicit
		// flush.
		boolean drewAny = false;

		// Spells after TARGETFIND, keyed at 1000 + ordinal; each kind draws its own look.
		for (int kind = FIRST; kind < SPELLS.length; kind++) {
			// Each spell's auras sit under their own key, SPELL_BASE plus the ordinal, so a spell
			// with no active auras is skipped cheaply.
			Map<?, SpellAuraClient.Aura> active = SpellAuraClient.all(SpellAuraPayload.SPELL_BASE + kind);
			if (active.isEmpty()) {
				continue;
			}
			SpellDefinition def = SPELLS[kind];
			for (SpellAuraClient.Aura aura : active.values()) {
				// Auras attached to non-living entities are ignored, and so are null entities,
				// because instanceof is false for null.
				if (!(aura.entity instanceof LivingEntity living)) {
					continue;
				}
				// CAMOFORGE is the only spell whose aura passes this check on an invisible entity.
				if (living.isInvisible() && def != SpellDefinition.CAMOFORGE) {
					continue;
				}
				// The local player seen in first person shows only RESTRICTIVE-category auras; in
				// third person every aura on them is drawn.
				boolean self = living == minecraft.player && minecraft.options.getCameraType().isFirstPerson();
				if (self && def.category() != SpellCategory.RESTRICTIVE) {
					continue;
				}
				// Auras are culled beyond 64 blocks, compared in squared form to avoid a square
				// root.
				if (living.distanceToSqr(camera) > 64.0 * 64.0) {
					continue;
				}
				float strength = strength(aura, partialTick);
				// At 1% opacity or less the aura would be invisible, so no geometry is emitted.
				if (strength <= 0.01F) {
					continue;
				}
				// Push and pop are paired so each aura's translation does not leak into the next
				// one.
				pose.pushPose();
				// Interpolates between the previous-tick position (xo, yo, zo) and the current one
				// so the aura follows the entity smoothly between ticks.
				Vec3 anchor = new Vec3(
						Mth.lerp(partialTick, living.xo, living.getX()),
						Mth.lerp(partialTick, living.yo, living.getY()),
						Mth.lerp(partialTick, living.zo, living.getZ()));
				// After this translation, draw works in entity-local coordinates with the origin
				// at the entity's feet.
				pose.translate(anchor.x - camera.x, anchor.y - camera.y, anchor.z - camera.z);
				// The time argument is ticks since the aura started, partial tick included, and it
				// drives every animation phase in draw.
				draw(pose, buffers, living, def, strength, SpellAuraClient.clock() - aura.start + partialTick, partialTick);
				pose.popPose();
				drewAny = true;
			}
		}

		// Strike auras: a brief burning ring of shards, ribbons and sparks.
		for (SpellAuraClient.Aura aura : SpellAuraClient.all(SpellAuraPayload.STRIKEMODE).values()) {
			// Strike auras filter more strictly: there is no CAMOFORGE exception, and the
			// first-person local player is always hidden.
			if (!(aura.entity instanceof LivingEntity living)) {
				continue;
			}
			if (living.isInvisible()) {
				continue;
			}
			boolean self = living == minecraft.player && minecraft.options.getCameraType().isFirstPerson();
			if (self) {
				continue;
			}
			if (living.distanceToSqr(camera) > 64.0 * 64.0) {
				continue;
			}
			float strength = strength(aura, partialTick);
			if (strength <= 0.01F) {
				continue;
			}
			Vec3 targetAnchor = new Vec3(
					Mth.lerp(partialTick, living.xo, living.getX()),
					Mth.lerp(partialTick, living.yo, living.getY()),
					Mth.lerp(partialTick, living.zo, living.getZ()));
			// No pose translation is applied here; instead the camera-relative anchor is passed in
			// and added to every vertex inside strikeAura.
			strikeAura(pose, buffers, targetAnchor.subtract(camera), living, strength,
					SpellAuraClient.clock() - aura.start + partialTick);
			drewAny = true;
		}
		// Flush the effect layers, then everything else.
		if (drewAny) {
			// The three effect layers are flushed explicitly in this order before the catch-all
			// endBatch flushes anything else left in the shared source.
			buffers.endBatch(FxGeometry.glow());
			buffers.endBatch(FxGeometry.swirl());
			buffers.endBatch(FxGeometry.dark());
		}
		// Runs even when nothing was drawn, so whatever else sits in the shared buffer source is
		// still flushed each frame.
		buffers.endBatch();
	}

	/** Strike aura: a pulsing ground ring, upright shards, rising ribbons and sparks. */
	private static void strikeAura(PoseStack pose, MultiBufferSource buffers, Vec3 anchor,
			LivingEntity living, float strength, float time) {
		PoseStack.Pose last = pose.last();
		// A floor of 0.5 keeps the effect readable on thin mobs; e.g. a 0.6-wide entity gives
		// radius 0.6 and sheath 0.372.
		float radius = Math.max(0.5F, living.getBbWidth());
		float height = living.getBbHeight();
		double sheath = radius * 0.62;
		Vec3 up = new Vec3(0.0, 1.0, 0.0);

		// Oscillates between 0.6 and 1.0, and only the outer ring's brightness uses it.
		float flicker = 0.80F + 0.20F * Mth.sin(time * 0.9F);

		// Ground rings and a circle of short shards.
		VertexConsumer glow = buffers.getBuffer(FxGeometry.glow());
		// The outer red ring lies slightly wider and lower than the inner gold one, so the two
		// layers do not overlap.
		FxGeometry.ring(glow, last, anchor.add(0.0, 0.04, 0.0), up,
				sheath * 1.25, 0.07 * radius, FxGeometry.scaled(0xFF3A1A, 0.80F * strength * flicker), 32);
		FxGeometry.ring(glow, last, anchor.add(0.0, 0.06, 0.0), up,
				sheath * 1.05, 0.04 * radius, FxGeometry.scaled(0xFFC93C, 0.70F * strength), 32);
		for (int i = 0; i < 8; i++) {
			// Eight shards spaced 45 degrees apart, with the whole circle turning 0.06 radians per
			// tick.
			double ang = i * Math.PI / 4.0 + time * 0.06;
			Vec3 base = anchor.add(Math.cos(ang) * sheath * 1.15, 0.02, Math.sin(ang) * sheath * 1.15);
			// Each shard's height bobs between 0.06 and 0.18 of the entity height, out of phase
			// with its neighbours.
			FxGeometry.shard(glow, last, base,
					base.add(0.0, height * (0.12 + 0.06 * Math.sin(time * 0.5 + i * 1.7)), 0.0),
					0.05 * radius, FxGeometry.scaled(0xFF7A2A, 0.75F * strength), FxGeometry.FULL_BRIGHT);
		}

		// Rising ribbons that narrow and fade toward the top.
		int strands = 7;
		for (int i = 0; i < strands; i++) {
			// Strands are evenly spaced around the circle, each wobbling by up to 0.3 radians.
			double phase = i * Math.PI * 2.0 / strands + Math.sin(time * 0.05 + i) * 0.3;
			int segments = 8;
			Vec3[] points = new Vec3[segments];
			float[] widths = new float[segments];
			int[] colors = new int[segments];
			double curve = time * 0.35 + i * 1.3;
			// Each strand's total rise varies between 0.6 and 1.1 of the entity height.
			double heightProfile = height * (0.85 + 0.25 * Math.sin(curve * 0.7));
			for (int s = 0; s < segments; s++) {
				// Runs from 0 at the base to 1 at the top; with 8 segments, s = 7 gives exactly 1.
				double t = s / (double) (segments - 1);
				double swirl = Math.sin(curve + t * 4.0) * 0.08 * radius;
				// The strand leans inward as it rises, ending at 65% of the sheath radius.
				double orbit = sheath * (1.0 - t * 0.35);
				points[s] = anchor.add(
						Math.cos(phase) * orbit + Math.cos(phase + 1.57) * swirl,
						t * heightProfile,
						Math.sin(phase) * orbit + Math.sin(phase + 1.57) * swirl);
				// Width tapers from 0.22 * radius at the base to 15% of that at the top.
				widths[s] = (float) (0.22 * radius * (1.0 - t * 0.85));
				int tint = FxGeometry.lerpColor(0xFFFFC040, 0xFFFF2A10, (float) t);
				// Alpha fades along t squared, so the ribbon stays bright longer: at t = 0.5 it
				// has lost only 25% of its brightness.
				colors[s] = FxGeometry.lerpColor(FxGeometry.scaled(tint, 0.75F * strength),
						FxGeometry.scaled(tint, 0.0F), (float) (t * t));
			}
			FxGeometry.ribbon(glow, last, points, widths, colors, -time * 0.15F + i);
		}

		// Sparks drifting upward.
		for (int i = 0; i < 4; i++) {
			// Each spark loops from 0 to 1 over about 33 ticks, with the four sparks staggered by
			// a quarter cycle.
			double life = ((time * 0.03) + i * 0.25) % 1.0;
			double ang = i * 1.9 + time * 0.02;
			// Sparks climb from 0.2 to 1.2 of the height and fade linearly as life approaches 1.
			Vec3 base = anchor.add(Math.cos(ang) * sheath * 0.8, height * (0.2 + life * 1.0),
					Math.sin(ang) * sheath * 0.8);
			FxGeometry.shard(glow, last, base, base.add(0.0, radius * 0.18, 0.0), 0.025 * radius,
					FxGeometry.scaled(0xFFE08A, 0.9F * strength * (float) (1.0 - life)), FxGeometry.FULL_BRIGHT);
		}
	}

	private static void draw(PoseStack pose, MultiBufferSource buffers, LivingEntity living,
			SpellDefinition def, float strength, float t, float partialTick) {
		PoseStack.Pose last = pose.last();
		VertexConsumer glow = buffers.getBuffer(FxGeometry.glow());
		// Width has a 0.35 floor; r is three quarters of it, e.g. 0.45 for a 0.6-wide entity, and
		// most shapes scale from r.
		float w = Math.max(0.35F, living.getBbWidth());
		float h = living.getBbHeight();
		float r = w * 0.75F;
		int color = def.auraColor();
		Vec3 up = new Vec3(0, 1, 0);

		// Each case draws its own shape; glow is the default layer, and some cases also fetch the
		// swirl or dark layers.
		switch (def) {
			case MAGICNET -> {
				int c = FxGeometry.scaled(color, 0.80F * strength);
				double net = r * 1.15;
				double top = h * 1.05;
				// Eight meridians, each traced in nine points from the dome's base (p = 0, radius
				// net, height 0.15 * top) up to its apex (p = pi/2, radius 0, height top).
				for (int m = 0; m < 8; m++) {
					double ang = m * Math.PI / 4.0;
					Vec3 prev = null;
					for (int s = 0; s <= 8; s++) {
						double p = s / 8.0 * Math.PI * 0.5;
						double dome = net * Math.cos(p);
						double breathe = 0.94 + 0.06 * Math.sin(t * 0.30 + m);
						Vec3 pos = new Vec3(Math.cos(ang) * dome * breathe,
								top * 0.15 + top * 0.85 * Math.sin(p),
								Math.sin(ang) * dome * breathe);
						// The first point of each meridian has no predecessor, so lines start from
						// the second point.
						if (prev != null) {
							FxGeometry.line(glow, last, prev, pos, 0.035F, c, 1, 0);
						}
						prev = pos;
					}
				}
				// Three latitude rings at p = pi/8, pi/4 and 3pi/8 follow the dome's profile, but
				// without the breathing scale the meridians use.
				for (int s = 1; s <= 3; s++) {
					double p = s / 4.0 * Math.PI * 0.5;
					FxGeometry.ring(glow, last, new Vec3(0, top * 0.15 + top * 0.85 * Math.sin(p), 0),
							up, net * Math.cos(p), 0.035, c, 20);
				}
			}
			case MINDSIGHT, REARVIEW, STOPSCAN, DOUBLESPELL -> {
				int c = FxGeometry.scaled(color, 0.55F * strength);
				// Sits above eye level by 0.35 for a 1.8-tall entity, scaled proportionally for
				// other heights.
				Vec3 eye = new Vec3(0, living.getEyeHeight() + 0.35 * h / 1.8, 0);
				FxGeometry.ring(glow, last, eye, up, 0.22 + 0.03 * Math.sin(t * 0.20), 0.03, c, 16);
				if (def == SpellDefinition.DOUBLESPELL) {
					FxGeometry.ring(glow, last, eye.add(0, 0.08, 0), up, 0.14, 0.03, c, 16);
				}
			}
			case SKINGRIP -> {
				int c = FxGeometry.scaled(color, 0.90F * strength);
				for (int band = 0; band < 3; band++) {
					// Bands sit at 0.30, 0.52 and 0.74 of the height, and their axes tilt -0.12, 0
					// and +0.12 in x so they do not look stacked.
					double y = h * (0.30 + band * 0.22);
					double squeeze = 1.0 - 0.06 * Math.sin(t * 0.4 + band);
					FxGeometry.ring(glow, last, new Vec3(0, y, 0),
							new Vec3(0.12 * (band - 1), 1.0, 0.08), r * 0.72 * squeeze, 0.09, c, 24);
				}
			}
			case SUNLOCK -> {
				int c = FxGeometry.scaled(color, 1.0F * strength);
				for (int r2 = 0; r2 < 3; r2++) {
					// Three rings offset by about a third of a turn, with axes that precess slowly
					// around the vertical.
					double tilt = t * 0.08 + r2 * 2.09;
					Vec3 axis = new Vec3(Math.cos(tilt) * 0.6, 1.0, Math.sin(tilt) * 0.6);
					FxGeometry.ring(glow, last, new Vec3(0, h * 0.55, 0), axis, r * (0.95 + 0.12 * r2), 0.06, c, 28);
				}
			}
			case SLIPSNARE -> {
				int c = FxGeometry.scaled(color, 0.90F * strength);
				FxGeometry.ring(glow, last, new Vec3(0, 0.12, 0), up, r * 0.45, 0.07, c, 18);
				// Three tendrils run from 0.5r at a height of 0.12 out to 1.6r at ground level.
				for (int b = 0; b < 3; b++) {
					double ang = b * 2.09 + 0.4;
					FxGeometry.line(glow, last,
							new Vec3(Math.cos(ang) * r * 0.5, 0.12, Math.sin(ang) * r * 0.5),
							new Vec3(Math.cos(ang) * r * 1.6, 0.0, Math.sin(ang) * r * 1.6),
							0.05F, c, 3, t * 0.02F);
				}
			}
			case SHADOWLOCK -> {
				VertexConsumer dark = buffers.getBuffer(FxGeometry.dark());
				// Alpha scales with strength (200 at full); the dark layer carries these veins and
				// the shadow disc.
				int vein = FxGeometry.argb((int) (200 * strength), 0x120818);
				for (int i = 0; i < 6; i++) {
					double ang = i * Math.PI / 3.0 + 0.3;
					Vec3 a = new Vec3(Math.cos(ang) * r * 1.4, 0.02, Math.sin(ang) * r * 1.4);
					Vec3 bend = new Vec3(Math.cos(ang + 0.9) * r * 0.45, h * (0.45 + 0.08 * (i % 3)),
							Math.sin(ang + 0.9) * r * 0.45);
					Vec3 b = new Vec3(Math.cos(ang) * r * 1.2, h * 0.5 + 0.1 * Math.sin(t * 0.2 + i),
							Math.sin(ang) * r * 1.2);
					Vec3[] points = new Vec3[9];
					float[] widths = new float[9];
					int[] colors = new int[9];
					for (int s = 0; s < 9; s++) {
						points[s] = FxGeometry.bezier(a, b, bend, s / 8.0);
						// Width tapers from 0.18 to about 0.038 because the divisor is 9 while the
						// last index is 8, so the tip never narrows to zero.
						widths[s] = (float) (0.16 * (1.0 - s / 9.0) + 0.02);
						colors[s] = vein;
					}
					FxGeometry.ribbon(dark, last, points, widths, colors, 0);
				}
				FxGeometry.disc(dark, last, new Vec3(0, 0.03, 0), up, r * 1.6,
						FxGeometry.argb((int) (180 * strength), 0x05020A), FxGeometry.argb(0, 0x05020A), t * 0.02F, 3);
			}
			case TRAPCAGE -> {
				int c = FxGeometry.scaled(color, 0.95F * strength);
				double cage = r * 1.25;
				double caged = h * 1.12;
				// Ten bars spaced 36 degrees apart, plus rings at the floor, top and mid-height;
				// the rings sit slightly inside the bars.
				for (int b = 0; b < 10; b++) {
					double ang = b * Math.PI / 5.0;
					Vec3 base = new Vec3(Math.cos(ang) * cage, 0, Math.sin(ang) * cage);
					FxGeometry.line(glow, last, base, base.add(0, caged, 0), 0.06F, c, 2, 0);
				}
				FxGeometry.ring(glow, last, new Vec3(0, 0.02, 0), up, cage - 0.05, 0.10, c, 20);
				FxGeometry.ring(glow, last, new Vec3(0, caged, 0), up, cage - 0.05, 0.10, c, 20);
				FxGeometry.ring(glow, last, new Vec3(0, caged * 0.5, 0), up, cage - 0.02, 0.04,
						FxGeometry.scaled(color, 0.4F * strength), 20);
			}
			case STOPGLUE -> {
				FxGeometry.disc(buffers.getBuffer(FxGeometry.dark()), last, new Vec3(0, 0.02, 0), up, r * 1.3,
						FxGeometry.argb((int) (210 * strength), color), FxGeometry.argb((int) (60 * strength), color), 0, 3);
				int c = FxGeometry.scaled(color, 0.60F * strength);
				for (int b = 0; b < 5; b++) {
					// 1.256 radians is about a fifth of a turn, so the five shards are spread
					// evenly around the circle.
					double ang = b * 1.256;
					Vec3 base = new Vec3(Math.cos(ang) * r * 0.5, 0, Math.sin(ang) * r * 0.5);
					FxGeometry.shard(glow, last, base, base.add(0, h * 0.18 + 0.03 * Math.sin(t * 0.2 + b), 0),
							0.07, c, FxGeometry.FULL_BRIGHT);
				}
			}
			case FIREBRAND, IRONHAND, VENOMHAND, STONEGLOVE -> {
				// FxGeometry.hand gives a world position; subtracting the interpolated entity
				// position converts it into the entity-local frame that the pose translation
				// already set up.
				Vec3 hand = FxGeometry.hand(living, partialTick)
						.subtract(
								Mth.lerp(partialTick, living.xo, living.getX()),
								Mth.lerp(partialTick, living.yo, living.getY()),
								Mth.lerp(partialTick, living.zo, living.getZ()))
						.add(0, -0.25 * h / 1.8, 0);
				// Pulse runs between 0.5 and 1.0 and scales the swirl disc's radius.
				float pulse = 0.75F + 0.25F * Mth.sin(t * 0.30F);
				if (def == SpellDefinition.STONEGLOVE) {
					int c = FxGeometry.scaled(color, 0.6F * strength);
					for (int r2 = 0; r2 < 6; r2++) {
						double a = r2 * 1.047 + t * 0.03;
						Vec3 base = hand.add(Math.cos(a) * 0.12, Math.sin(a) * 0.12, 0);
						FxGeometry.shard(glow, last, base, base.add(Math.cos(a) * 0.12, Math.sin(a) * 0.12, 0.04),
								0.06, c, FxGeometry.FULL_BRIGHT);
					}
				}
				FxGeometry.disc(buffers.getBuffer(FxGeometry.swirl()), last, hand, new Vec3(0, 1, 0.3),
						0.26 * pulse, FxGeometry.scaled(color, 0.90F * strength),
						FxGeometry.scaled(color, 0.0F), t * 0.20F, 2);
			}
			case CUTRACE, SHADOWSPEED, NIMBLEFIRE, SLITHERFOOT, NEWFURY -> {
				// Horizontal displacement over the last tick serves as the motion direction.
				Vec3 motion = new Vec3(living.getX() - living.xo, 0, living.getZ() - living.zo);
				// Below 0.01 blocks per tick the entity counts as standing still, and no streaks
				// are drawn, which also keeps normalize away from a near-zero vector.
				if (motion.lengthSqr() > 1.0E-4) {
					Vec3 back = motion.normalize().scale(-1.4);
					int c = FxGeometry.scaled(color, 0.6F * strength);
					// s takes only the values -1 and +1, giving one streak on each side, 0.18
					// blocks from the centre line.
					for (int s = -1; s <= 1; s += 2) {
						Vec3 perp = new Vec3(-back.z, 0, back.x).normalize().scale(0.18 * s);
						Vec3 start = perp.add(0, h * 0.15, 0);
						FxGeometry.line(glow, last, start, start.add(back), 0.12F, c, 3, -t * 0.10F);
					}
				}
				if (def == SpellDefinition.NEWFURY) {
					FxGeometry.ring(glow, last, new Vec3(0, h * 0.5, 0), up, r * 0.9, 0.05,
							FxGeometry.scaled(color, 0.5F * strength), 20);
				}
			}
			case ARMORBURN -> {
				VertexConsumer swirl = buffers.getBuffer(FxGeometry.swirl());
				for (int r2 = 0; r2 < 3; r2++) {
					// Each ring climbs the body once every 25 ticks, and the three rings are
					// staggered by a third of a cycle.
					double phase = (t * 0.04 + r2 / 3.0) % 1.0;
					double y = phase * h;
					// sin(pi * phase) is 0 at the feet and the top and 1 at mid-height, so rings
					// fade in and out at the ends.
					float shrink = (float) Math.sin(Math.PI * phase);
					FxGeometry.ring(swirl, last, new Vec3(0, y, 0), up, r * 0.7, 0.14,
							FxGeometry.scaled(color, 0.55F * strength * shrink), 24);
				}
			}
			case LIGHTCOAT, POWERMARK -> {
				int c = FxGeometry.scaled(color, 0.60F * strength);
				FxGeometry.ring(glow, last, new Vec3(0, h * 0.02, 0), up,
						r * 0.9, 0.08, c, 24);
				// The sweep ring climbs from the feet to full height about every 33 ticks, then
				// jumps back.
				double sweep = ((t * 0.03) % 1.0) * h;
				FxGeometry.ring(glow, last, new Vec3(0, sweep, 0), up, r * 0.75, 0.04,
						FxGeometry.scaled(color, 0.45F * strength), 24);
			}
			case TYPHOONBIND -> {
				VertexConsumer swirl = buffers.getBuffer(FxGeometry.swirl());
				for (int layer = 0; layer < 6; layer++) {
					// Six stacked discs from the feet to 1.1h, each 0.18r wider than the one below
					// and counter-rotating by layer.
					double y = (layer / 5.0) * h * 1.1;
					FxGeometry.disc(swirl, last, new Vec3(0, y, 0), up, r * (0.7 + layer * 0.18),
							FxGeometry.scaled(color, 0.0F), FxGeometry.scaled(color, 0.45F * strength),
							-t * 0.35F - layer, 2);
				}
			}
			case CHILLSKIN -> {
				int c = FxGeometry.scaled(color, 0.7F * strength);
				for (int s = 0; s < 9; s++) {
					double a = s * 0.698 + Math.sin(t * 0.03) * 0.2;
					Vec3 rootV = new Vec3(Math.cos(a) * r * 0.62, h * (0.15 + 0.08 * s), Math.sin(a) * r * 0.62);
					FxGeometry.shard(glow, last, rootV, rootV.add(Math.cos(a) * 0.16, 0.08, Math.sin(a) * 0.16),
							0.04, c, FxGeometry.FULL_BRIGHT);
				}
			}
			case ROPETRICK -> {
				int c = FxGeometry.scaled(color, 0.85F * strength);
				int count = 40;
				Vec3[] points = new Vec3[count];
				float[] widths = new float[count];
				int[] colors = new int[count];
				for (int s = 0; s < count; s++) {
					double p = s / (double) (count - 1);
					double ang = p * Math.PI * 8.0 + t * 0.05;
					points[s] = new Vec3(Math.cos(ang) * r * 0.62, h * (0.2 + 0.6 * p), Math.sin(ang) * r * 0.62);
					widths[s] = 0.07F;
					colors[s] = c;
				}
				FxGeometry.ribbon(glow, last, points, widths, colors, 0);
			}
			case DARKSLEEP -> {
				VertexConsumer swirl = buffers.getBuffer(FxGeometry.swirl());
				Vec3 head = new Vec3(0, living.getEyeHeight(), 0);
				FxGeometry.disc(swirl, last, head.add(0, 0.25, 0), up, r * 0.9,
						FxGeometry.scaled(color, 0.5F * strength), FxGeometry.scaled(color, 0.0F), t * 0.05F, 3);
				FxGeometry.ring(glow, last, head, new Vec3(0.2, 1.0, 0.1), r * 0.7 + 0.05 * Math.sin(t * 0.15),
						0.05, FxGeometry.scaled(color, 0.5F * strength), 20);
			}
			case THUNDERCUT -> {
				// The seed changes every two ticks, so the sparks jump around.
				Random random = new Random((long) (t * 0.5F) * 31L + living.getId());
				int c = FxGeometry.scaled(0xBFD8FF, 1.0F * strength);
				for (int bolt = 0; bolt < 4; bolt++) {
					// Four bolts start inside a box 1.4 widths across, and each takes three jagged
					// steps of up to 0.2 blocks per axis.
					Vec3 from = new Vec3((random.nextDouble() - 0.5) * w * 1.4, random.nextDouble() * h,
							(random.nextDouble() - 0.5) * w * 1.4);
					for (int s = 0; s < 3; s++) {
						Vec3 to = from.add((random.nextDouble() - 0.5) * 0.4, (random.nextDouble() - 0.5) * 0.4,
								(random.nextDouble() - 0.5) * 0.4);
						FxGeometry.line(glow, last, from, to, 0.03F, c, 1, 0);
						from = to;
					}
				}
			}
			case SPIDERTOUCH -> {
				int c = FxGeometry.scaled(0xE8E8F0, 0.55F * strength);
				Vec3 body = new Vec3(0, h * 0.5, 0);
				for (int leg = 0; leg < 8; leg++) {
					double ang = leg * Math.PI / 4.0;
					// Legs alternate between ground level and 0.9 of the height, reaching 2.2r
					// outward.
					Vec3 tip = new Vec3(Math.cos(ang) * r * 2.2, leg % 2 == 0 ? 0.0 : h * 0.9, Math.sin(ang) * r * 2.2);
					FxGeometry.line(glow, last, body, tip, 0.025F, c, 2, 0);
				}
				for (int s = 1; s <= 3; s++) {
					FxGeometry.ring(glow, last, body, up, r * (0.55 * s), 0.02, c, 8);
				}
			}
			case LASTEDGE -> {
				int c = FxGeometry.scaled(color, 0.75F * strength);
				double ward = r * 1.05;
				for (int wall = 0; wall < 8; wall++) {
					double ang = wall * Math.PI / 4.0 + t * 0.01;
					double ang2 = ang + Math.PI / 4.0;
					// Between neighbouring posts, crossed diagonals in three stacked bands
					// (starting at 0.1, 0.4 and 0.7 of the height, each 0.3 tall) form a lattice
					// up to the full height.
					for (int seg = 0; seg < 3; seg++) {
						double y1 = h * (0.10 + 0.30 * seg);
						double y2 = y1 + h * 0.30;
						Vec3 a1 = new Vec3(Math.cos(ang) * ward, y1, Math.sin(ang) * ward);
						Vec3 a2 = new Vec3(Math.cos(ang2) * ward, y2, Math.sin(ang2) * ward);
						Vec3 b1 = new Vec3(Math.cos(ang2) * ward, y1, Math.sin(ang2) * ward);
						Vec3 b2 = new Vec3(Math.cos(ang) * ward, y2, Math.sin(ang) * ward);
						FxGeometry.line(glow, last, a1, a2, 0.025F, c, 1, 0);
						FxGeometry.line(glow, last, b1, b2, 0.025F, c, 1, 0);
					}
				}
				for (int r2 = 0; r2 < 10; r2++) {
					double a = r2 * 0.628 + 0.3;
					// Spikes sit at heights 0.25 to 0.65 of h, repeating every five, and point
					// straight outward.
					Vec3 base = new Vec3(Math.cos(a) * ward, h * (0.25 + 0.05 * (r2 % 5) * 2), Math.sin(a) * ward);
					FxGeometry.shard(glow, last, base, base.add(Math.cos(a) * 0.18, 0, Math.sin(a) * 0.18), 0.03, c, FxGeometry.FULL_BRIGHT);
				}
			}
			case HEADCAGE -> {
				int c = FxGeometry.scaled(color, 0.85F * strength);
				Vec3 ceiling = new Vec3(0, living.getEyeHeight() + 0.05, 0);
				// 0.38 for a 1.8-tall entity, scaled by height; three vertical rings turn around
				// the head, and one horizontal ring closes the cage.
				double radius = 0.38 * h / 1.8;
				for (int m = 0; m < 3; m++) {
					double axis = t * 0.06 + m * 1.047;
					FxGeometry.ring(glow, last, ceiling, new Vec3(Math.cos(axis), 0, Math.sin(axis)),
							radius, 0.025, c, 20);
				}
				FxGeometry.ring(glow, last, ceiling, up, radius, 0.025, c, 20);
			}
			default -> {
				// Generic mark by category.
				if (def.category() == SpellCategory.RESTRICTIVE) {
					int c = FxGeometry.scaled(color, 0.70F * strength);
					FxGeometry.ring(glow, last, new Vec3(0, h * 0.4, 0), up, r * 0.75, 0.06, c, 20);
					FxGeometry.ring(glow, last, new Vec3(0, h * 0.7, 0), up, r * 0.75, 0.06, c, 20);
				} else if (def != SpellDefinition.CAMOFORGE && def != SpellDefinition.OCEANKIND) {
					FxGeometry.ring(glow, last, new Vec3(0, h * 0.05, 0), up,
							r * 0.85 + 0.04 * Math.sin(t * 0.12), 0.05,
							FxGeometry.scaled(color, 0.45F * strength), 24);
				}
			}
		}
	}
}
