/*
 * Draws a glowing ellipsoid shell around a living entity, computing every vertex's position and
 * colour on the CPU each frame. render reads the client state (formation start, fade, ripples,
 * disruption, capacity) and turns it into a Shell of per-frame inputs for drawShell. drawShell
 * starts from the unit-sphere tables built once in the static initializer and fills the static
 * position and colour arrays. It then emits one quad per grid cell through a render type that is
 * built lazily and cached on the Style. Because those output arrays are shared statics, each
 * drawShell call overwrites the previous call's results, so calls must not overlap.
 */
package com.jalmerel.client;

import com.jalmerel.network.HonorguardImpactPayload;
import com.jalmerel.network.HonorguardStatePayload;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Procedural energy shell drawn as a tessellated ellipsoid in world units through
 * an additive, full-bright RenderType. Colour, intensity and displacement are
 * evaluated per vertex on the CPU from the {@link Style} and the per-frame
 * {@link Shell} inputs.
 *
 * Lifecycle data (ripples, fade, formation start, flicker) lives in
 * {@link HonorguardClient.State}; the styles live in static {@link Style} constants.
 */
public final class HonorguardRenderer {

    /**
     * Light value given to every vertex, so the shell's brightness comes only from its computed
     * colour and never from world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    // world radius (blocks) — horizontal/vertical ellipsoid around mid-height
    private static final float RADIUS_H = 1.15f;
    /**
     * The vertical radius is larger than the horizontal one, which makes the shell taller than it
     * is wide. Both are multiplied by the entity height factor and the formation scale in render.
     */
    private static final float RADIUS_V = 1.4f;
    /**
     * Height of the ellipsoid centre above the entity's feet, before scaling by the height factor.
     */
    private static final float CENTER_Y = 0.95f;
    // UV sphere tessellation
    private static final int LAT = 16, LON = 28, COLS = LON + 1;
    /**
     * 17 rows by 29 columns gives 493 vertices. The last column repeats the first column's
     * position with U = 4, so the texture wraps without a jump at the seam.
     */
    private static final int VERTS = (LAT + 1) * COLS;

    /**
     * Unit-sphere normals filled once. drawShell also uses them as directions, scaling them by the
     * radii to get positions.
     */
    private static final float[] NX = new float[VERTS], NY = new float[VERTS], NZ = new float[VERTS];
    private static final float[] U = new float[VERTS], V = new float[VERTS];
    /**
     * Longitude angle phi for each vertex, kept so the sine bands and plate seams can vary around
     * the shell.
     */
    private static final float[] LON_ANGLE = new float[VERTS];
    // per-frame outputs (world offsets relative to the entity feet)
    private static final float[] PX = new float[VERTS], PY = new float[VERTS], PZ = new float[VERTS];
    private static final float[] CR = new float[VERTS], CG = new float[VERTS], CB = new float[VERTS];

    static {
        // Theta runs from 0 (top, NY = 1) to pi (bottom). All vertices in the first and last rows
        // therefore collapse to the poles, so the quads touching the poles are degenerate and draw
        // as triangles.
        for (int i = 0; i <= LAT; i++) {
            double theta = Math.PI * i / LAT; // 0 = top
            for (int j = 0; j <= LON; j++) {
                double phi = (Math.PI * 2) * j / LON;
                // Row-major index: vertex (i, j) lives at i * COLS + j. The emit loop relies on
                // this layout to find neighbours.
                int k = i * COLS + j;
                NX[k] = (float) (Math.sin(theta) * Math.cos(phi));
                NY[k] = (float) Math.cos(theta);
                NZ[k] = (float) (Math.sin(theta) * Math.sin(phi));
                U[k] = j / (float) LON * 4.0f; // texture wraps 4x around, 2x top to bottom
                V[k] = i / (float) LAT * 2.0f;
                LON_ANGLE[k] = (float) phi;
            }
        }
    }

    /** A shell look: texture + palette + intensity weights. */
    public static final class Style {
        /**
         * Three palette colours as RGB triples in 0..1. low and high are blended by the energy
         * value, and hot is the tint for ordinary ripples.
         */
        final ResourceLocation texture;
        final float[] low, high, hot;
        /** Additive floor — how transparent the resting shell is. */
        final float base;
        /** Multiplies the procedural energy term; 0 = uniform base. */
        final float energy;
        /** Multiplies the Fresnel rim term. */
        final float rim;
        /** 0 = no plates; >0 = plate seam strength. */
        final float plates;
        /**
         * Cached RenderType, filled on first use by type(). It is mutable, so each Style instance
         * owns its own cache.
         */
        RenderType renderType;

        Style(String file, float[] low, float[] high, float[] hot, float base, float energy, float rim, float plates) {
            // Every style reads its texture from the huntik namespace under textures/spell. The
            // same file may be shared by several styles.
            this.texture = ResourceLocation.fromNamespaceAndPath("huntik", "textures/spell/" + file + ".png");
            this.low = low;
            this.high = high;
            this.hot = hot;
            this.base = base;
            this.energy = energy;
            this.rim = rim;
            this.plates = plates;
        }
    }

    public static final Style HONORGUARD = new Style("honorguard_shield",
            new float[]{1.0f, 0.34f, 0.66f}, new float[]{1.0f, 0.62f, 0.20f}, new float[]{1.0f, 0.90f, 0.85f},
            0.34f, 0.22f, 0.55f, 0f);
    public static final Style ARMORBRAND = new Style("armorbrand_barrier",
            new float[]{0.20f, 0.22f, 0.95f}, new float[]{0.42f, 0.18f, 0.85f}, new float[]{0.72f, 0.80f, 1.0f},
            0.50f, 0.16f, 0.70f, 0.45f);

    // ---- per-technique styles ----
    public static final Style BUBBLE = new Style("bubblelift_sphere",
            new float[]{0.20f, 0.60f, 1.00f}, new float[]{0.45f, 0.90f, 1.00f}, new float[]{0.85f, 0.97f, 1.00f},
            0.20f, 0.12f, 0.90f, 0f);
    public static final Style OVERSHIELD = new Style("honorguard_shield",
            new float[]{0.25f, 0.20f, 0.90f}, new float[]{0.45f, 0.40f, 1.00f}, new float[]{0.80f, 0.85f, 1.00f},
            0.28f, 0.14f, 0.60f, 0f);
    public static final Style STORMSHIELD = new Style("bubblelift_sphere",
            new float[]{0.55f, 0.20f, 1.00f}, new float[]{0.85f, 0.55f, 1.00f}, new float[]{0.95f, 0.90f, 1.00f},
            0.24f, 0.40f, 0.75f, 0f);
    public static final Style OVERSLAM = new Style("armorbrand_barrier",
            new float[]{0.15f, 0.40f, 1.00f}, new float[]{0.35f, 0.70f, 1.00f}, new float[]{0.85f, 0.95f, 1.00f},
            0.42f, 0.20f, 0.80f, 0.20f);

    /** Kind id of the Armorbrand shell. */
    private static final int KIND_ARMOR = HonorguardStatePayload.KIND_ARMORBRAND;

    /** Build once per style on first use. */
    private static RenderType type(Style s) {
        if (s.renderType == null) {
            // The name depends only on the texture path, so styles that share a file get the same
            // name but separate RenderType objects. Settings: QUADS of the entity vertex format
            // with a 1536 buffer, additive blending, no face culling so the inner surface shows
            // through, and colour-only writes so the shell never hides what lies behind it.
            s.renderType = RenderType.create("huntik_shell_" + s.texture.getPath().hashCode(),
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(s.texture, false, false))
                            .setTransparencyState(RenderStateShard.ADDITIVE_TRANSPARENCY)
                            .setCullState(RenderStateShard.NO_CULL)
                            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                            .setOverlayState(RenderStateShard.OVERLAY)
                            .createCompositeState(false));
        }
        return s.renderType;
    }

    /** Integer hash -> [0,1]. */
    private static float noise(int a) {
        // Multiply and xor-shift integer hash. The same input always gives the same output, so
        // flicker and dissolve patterns stay stable while their inputs are unchanged. The low 16
        // bits divided by 65535 give a value in [0, 1].
        a *= 0x27d4eb2d;
        a ^= a >>> 15;
        a *= 0x2c1b3c6d;
        a ^= a >>> 13;
        return (a & 0xffff) / 65535f;
    }

    /** Per-frame inputs for {@link #drawShell}. */
    public static final class Shell {
        /**
         * Defaults describe a fully formed Honorguard shell with no flash, no fading, no ripples
         * and no cracks. Fields left untouched keep these values.
         */
        public Style style = HonorguardRenderer.HONORGUARD;
        public float rh, rv, cy;
        public float camX, camY, camZ;
        public float t;
        public float baseMul = 1f;
        public float flash;
        public boolean fading, broken, globalFlicker;
        public float fadeP;
        public List<HonorguardClient.Ripple> ripples = Collections.emptyList();
        /** 0..1 — Armorbrand structural integrity (capacity/100); drives the
         *  progressive cracking strips. 1 = pristine, no cracks. */
        public float integrity = 1f;
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private HonorguardRenderer() {}

    /** World-space entry point — builds the shell inputs from the live state. */
    static void render(PoseStack ps, MultiBufferSource buffers, LivingEntity entity, HonorguardClient.State st, float pt) {
        // LOD: fade out between 32 and 48 blocks, skip beyond
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // The entity position is interpolated by the partial tick, so the distance fade and camera
        // vector match where the entity is drawn this frame.
        double ex = Mth.lerp(pt, entity.xo, entity.getX());
        double ey = Mth.lerp(pt, entity.yo, entity.getY());
        double ez = Mth.lerp(pt, entity.zo, entity.getZ());
        double dist = Math.sqrt((cam.x - ex) * (cam.x - ex) + (cam.y - ey) * (cam.y - ey) + (cam.z - ez) * (cam.z - ez));
        if (dist > 48) {
            return;
        }
        // The fade is linear from 32 to 48 blocks. For example, at 40 blocks it is 1 - 8/16 = 0.5.
        float distFade = dist < 32 ? 1f : (float) (1 - (dist - 32) / 16);
        if (entity.isSpectator()) {
            return;
        }

        int clock = HonorguardClient.clock();
        float t = clock + pt;
        // Age is measured in fractional ticks since the shell started forming, using the client
        // clock plus the partial tick.
        float age = t - st.startClock();

        // ---- formation: grow-in with overshoot + flash ----
        float form = Mth.clamp(age / HonorguardClient.FORM_TICKS, 0f, 1f);
        // Ease-out-back curve: it gives 0 at form = 0 and 1 at form = 1, and overshoots in
        // between. At form = 0.8, eb = 1 - 0.0216 + 0.068 = 1.046, so scale = 0.35 + 0.65 * 1.046
        // = 1.03, which makes the shell briefly larger than its final size.
        float eb = 1f + 2.70158f * (float) Math.pow(form - 1, 3) + 1.70158f * (form - 1) * (form - 1);
        float scale = Mth.lerp(eb, 0.35f, 1f);
        // The flash falls linearly from 1 at age 0 to 0 at 6 ticks.
        float flash = age < 6 ? 1f - (age / 6f) : 0f;

        // brightness ramps up while the shell forms
        float formIntensity = Mth.clamp(form * 1.2f, 0f, 1f);

        // ---- fade: unbinding, or break (fade kind 2) ----
        boolean fading = st.fadeStart() >= 0;
        // A break and a plain expiry use different durations and different dissolve looks below.
        boolean broken = st.fadeKind() == HonorguardStatePayload.BREAK;
        float fadeP = 0f;
        if (fading) {
            float dur = broken ? HonorguardClient.BREAK_TICKS : HonorguardClient.EXPIRE_TICKS;
            // fadeP goes from 0 at the fade start to 1 after BREAK_TICKS or EXPIRE_TICKS and is
            // clamped there.
            fadeP = Mth.clamp((t - st.fadeStart()) / dur, 0f, 1f);
        }

        // ---- active ripples ----
        List<HonorguardClient.Ripple> ripples = st.ripples;
        float kick = 0f; // additive silhouette puff from ripples
        // Only ripples younger than 6 ticks add a damped sine to the radius, and kick can be
        // negative. Example: an Armorbrand shell, amp 1, a HEAVY hit, a = 1 gives 1.7 * 0.045 *
        // (5/6) * sin(3.74) ≈ -0.036, shrinking the shell by about 3.6%.
        for (int r = 0; r < ripples.size(); r++) {
            HonorguardClient.Ripple rp = ripples.get(r);
            float a = t - rp.start;
            float hard = st.kind() == KIND_ARMOR ? 1.7f : 1f; // plates rattle harder
            if (a < 6f) {
                kick += hard * rp.amp * (rp.strength == HonorguardImpactPayload.HEAVY ? 0.045f : 0.02f) * (1f - a / 6f)
                        * Mth.sin(a * (2.2f * hard));
            }
        }
        // Disruption lasts through the tick equal to disruptUntil. A negative value means no
        // disruption.
        boolean globalFlicker = st.disruptUntil() >= 0 && clock <= st.disruptUntil();

        // The entity's height relative to 1.8 blocks, clamped to 0.9..1.2. A 0.9-block entity
        // still gets 0.9, not 0.5.
        float h = Mth.clamp(entity.getBbHeight() / 1.8f, 0.9f, 1.2f);
        Shell sh = new Shell();
        // render only ever picks ARMORBRAND or HONORGUARD. The other styles reach drawShell only
        // through callers that fill a Shell themselves.
        sh.style = st.kind() == KIND_ARMOR ? ARMORBRAND : HONORGUARD;
        sh.rh = RADIUS_H * h * scale * (1f + kick);
        sh.rv = RADIUS_V * h * scale * (1f + kick);
        sh.cy = CENTER_Y * h;
        if (st.kind() == KIND_ARMOR) {
            sh.rh *= 1.08f;
            sh.rv *= 1.06f;
        }
        // Vertex positions are offsets from the entity's feet, so the camera is expressed in that
        // same frame for the facing test.
        sh.camX = (float) (cam.x - ex);
        sh.camY = (float) (cam.y - ey);
        sh.camZ = (float) (cam.z - ez);
        sh.t = t;
        float pulse = 1f + 0.07f * Mth.sin(t * 0.13f);
        // The fade-out itself happens per quad in drawShell. baseMul only adds a 1.5x boost to a
        // breaking shell so its shards flare.
        sh.baseMul = formIntensity * pulse * distFade
                * (fading ? (broken ? 1.5f : 1f) : 1f);
        sh.flash = flash;
        sh.fading = fading;
        sh.broken = broken;
        sh.fadeP = fadeP;
        sh.globalFlicker = globalFlicker;
        sh.ripples = ripples;
        // Capacity is divided by 100, so 100 means pristine and lower values bring in the crack
        // stages in drawShell.
        sh.integrity = st.kind() == KIND_ARMOR ? st.capacity() / 100f : 1f;
        drawShell(ps, buffers, sh);
    }

    /**
     * Draw one shell from prepared inputs. Evaluates colour, intensity and
     * displacement for every vertex, then emits the quads, dissolving them
     * while the shell fades.
     */
    public static void drawShell(PoseStack ps, MultiBufferSource buffers, Shell sh) {
        Style style = sh.style;
        float rh = sh.rh, rv = sh.rv, cy = sh.cy, t = sh.t;
        float camX = sh.camX, camY = sh.camY, camZ = sh.camZ;
        float baseMul = sh.baseMul, flash = sh.flash;
        float fadeP = sh.fadeP;
        boolean fading = sh.fading, broken = sh.broken;
        boolean globalFlicker = sh.globalFlicker;
        List<HonorguardClient.Ripple> ripples = sh.ripples;

        // ---- per-vertex formula evaluation ----
        int flickerFrame = (int) (t * 1.7f);
        for (int k = 0; k < VERTS; k++) {
            float nx = NX[k], ny = NY[k], nz = NZ[k];
            // two drifting sine bands, blended into an energy value in [0,1]
            float s1 = 0.5f + 0.5f * Mth.sin(ny * 6f + t * 0.07f + nx * 1.3f);
            float s2 = 0.5f + 0.5f * Mth.sin(LON_ANGLE[k] * 3f - t * 0.05f + ny * 2f);
            // s1 and s2 are each in [0, 1], and their 0.6/0.4 blend keeps the energy value in [0,
            // 1]. It drives both intensity and the low-to-high colour blend.
            float fbmWorld = 0.6f * s1 + 0.4f * s2;

            float px = nx * rh, py = cy + ny * rv, pz = nz * rh; // world pos (+feet)
            float vx = camX - px, vy = camY - py, vz = camZ - pz;
            float vlen = Mth.sqrt(vx * vx + vy * vy + vz * vz);
            // If the camera sits on the vertex, facing is set to 1 to avoid dividing by zero.
            float facing = vlen > 1e-4f ? (nx * vx + ny * vy + nz * vz) / vlen : 1f; // n.viewdir, +1 toward viewer
            // The rim term is 0 when a vertex faces the camera head-on or directly away, and 1
            // when it is seen edge-on. For example, facing = 0.5 gives 0.5^2.2 ≈ 0.22.
            float rim = (float) Math.pow(1f - Math.min(1f, Math.abs(facing)), 2.2);

            float intensity = style.base + style.energy * fbmWorld + style.rim * rim;
            // plate seams
            if (style.plates > 0f) {
                float seamY = Math.abs(Mth.sin(ny * 7f + t * 0.02f));
                float seamX = Math.abs(Mth.sin(LON_ANGLE[k] * 4f + t * 0.015f));
                // Each term is positive only where the sine is near zero: |sin| < 1/6 for rows and
                // < 1/7 for columns. This draws thin bright seams in a grid.
                float seam = Math.max(Math.max(0f, 1 - seamY * 6f), Math.max(0f, 1 - seamX * 7f));
                intensity += style.plates * seam;
            }
            // cracking strips — progressive damage: more and brighter crack lines
            // as integrity drops, flickering from stage 2 on.
            float crackGlow = 0f;
            // Stage 1 covers 0.40..0.70 integrity, stage 2 covers 0.15..0.40 and stage 3 is below
            // 0.15. At 0.70 or above there are no cracks. Each stage adds one more sine band of
            // crack lines and a higher glow weight.
            if (sh.integrity < 0.70f) {
                int stage = sh.integrity < 0.15f ? 3 : sh.integrity < 0.40f ? 2 : 1;
                float c1 = Math.abs(Mth.sin(nx * 9.1f + ny * 5.3f + nz * 7.7f + 1.3f));
                float c2 = Math.abs(Mth.sin(nx * -6.4f + ny * 11.2f + nz * 3.1f + 4.1f));
                float c3 = Math.abs(Mth.sin(nx * 4.2f + ny * -8.6f + nz * 12.4f + 2.2f));
                float line = Math.max(0f, 1f - c1 * 9f);
                if (stage >= 2) {
                    line = Math.max(line, Math.max(0f, 1f - c2 * 8f));
                }
                if (stage >= 3) {
                    line = Math.max(line, Math.max(0f, 1f - c3 * 7f));
                }
                crackGlow = line * (stage == 1 ? 0.35f : stage == 2 ? 0.75f : 1.15f);
                intensity += crackGlow;
                if (stage >= 2) { // brittle flicker
                    // Stage 2 uses one noise value per time step, so the whole shell flickers
                    // together, between 82% and 100%. Stage 3 adds k / 40, so runs of 40
                    // consecutive vertices flicker independently between 50% and 100%.
                    float flick = noise((int) (t * (stage >= 3 ? 2.4f : 1.2f)) * 613
                            + (stage >= 3 ? k / 40 : 0));
                    intensity *= (stage >= 3 ? 0.5f + 0.5f * flick : 0.82f + 0.18f * flick);
                }
            }
            // faces turned away from the camera are dimmer
            if (facing < 0f) {
                // The back of the shell, seen through the front because culling is off, is dimmed
                // to 55%.
                intensity *= 0.55f;
            }
            // formation flash, strongest around the equator
            intensity += 0.9f * flash * (0.4f + 0.6f * (1f - Math.abs(ny)));

            // colour: palette gradient, then crack and ripple tints
            float cr = Mth.lerp(fbmWorld, style.low[0], style.high[0]);
            float cg = Mth.lerp(fbmWorld, style.low[1], style.high[1]);
            float cb = Mth.lerp(fbmWorld, style.low[2], style.high[2]);
            // cracks glow pale so the damage reads as light leaking
            if (crackGlow > 0f) {
                // The weight is capped at 1, so the stage-3 glow of up to 1.15 fully replaces the
                // palette with the pale crack tint.
                float w = Math.min(1f, crackGlow);
                cr = Mth.lerp(w, cr, 0.86f);
                cg = Mth.lerp(w, cg, 0.76f);
                cb = Mth.lerp(w, cb, 1f);
            }

            // displacement (radial push: ripple rims bulge the hull)
            float disp = 0f;

            // ---- global flicker (disrupt) ----
            if (globalFlicker) {
                // Per-vertex noise keyed by vertex and flicker frame scales brightness between 45%
                // and 100%.
                intensity *= 0.45f + 0.55f * noise(k * 31 + flickerFrame * 977);
                cb = Mth.lerp(0.5f, cb, 1f); // shift toward blue
            }

            // ---- ripples ----
            for (int r = 0; r < ripples.size(); r++) {
                HonorguardClient.Ripple rp = ripples.get(r);
                float ra = t - rp.start;
                // Ripples not yet started or past their life are skipped without affecting
                // anything.
                if (ra < 0 || ra > rp.life) {
                    continue;
                }
                float dot = Mth.clamp(nx * rp.dx + ny * rp.dy + nz * rp.dz, -1f, 1f);
                // acos(-0.2) is about 1.77 rad, so vertices more than roughly 101 degrees from the
                // impact direction are never touched by the ripple.
                if (dot < -0.2f) {
                    continue; // wavefront can't reach the antipode
                }
                // Arc is the angle on the unit sphere between the vertex and the impact direction.
                float arc = (float) Math.acos(dot);
                float life = 1f - ra / rp.life;
                float amp = rp.amp * (float) Math.pow(life, 1.4); // amplitude decays over the ripple's life
                float front = (arc - rp.speed * ra) / rp.width;
                // A Gaussian ring centred where arc equals speed * ra, so the wavefront spreads
                // outward over time. For example, speed 0.1 at ra 5 puts the ring at 0.5 rad.
                float ring = (float) Math.exp(-front * front);
                // straight-through burst right after impact
                float core = arc / 0.38f;
                // A burst at the impact point: at arc 0.38 it is exp(-1) ≈ 0.37 of the peak, and
                // it fades to zero over the first 5 ticks.
                float hot = (float) Math.exp(-core * core) * Math.max(0f, 1 - ra / 5f) * rp.amp;

                float glow = ring * amp * 1.1f + hot * 1.4f;
                // Radial displacement that alternates in sign along the ring, so the hull ripples
                // in and out rather than only bulging.
                disp += ring * amp * 0.05f * Mth.cos(arc * 11f - ra * 1.3f);
                // Ordinary ripples brighten and tint toward the style's hot colour. Special
                // ripples ignore the palette and use their own tint.
                if (rp.special == HonorguardImpactPayload.SPECIAL_NONE) {
                    intensity += glow;
                    float w = Math.min(1f, glow * 0.8f);
                    cr = Mth.lerp(w, cr, style.hot[0]);
                    cg = Mth.lerp(w, cg, style.hot[1]);
                    cb = Mth.lerp(w, cb, style.hot[2]);
                } else {
                    // special ripples punch a noisy, flickering hole around the impact
                    float radius = rp.special == HonorguardImpactPayload.SPECIAL_DARKWAVE ? 1.25f : 0.8f;
                    // The hole radius is an angle: 1.25 rad for Darkwave, 0.8 rad for any other
                    // special. Inside it, vertices whose noise exceeds 0.42 lose up to 75% of
                    // their intensity, fading with the ripple's life.
                    boolean inside = arc < radius;
                    float n = noise(k * 17 + rp.seed);
                    if (inside) {
                        float hole = n > 0.42f ? 0.75f * life : 0f;
                        intensity *= 1f - hole;
                        intensity *= 0.55f + 0.45f * noise(k * 13 + rp.seed + (int) (ra * 1.8f) * 7919);
                    }
                    intensity += glow * 0.9f * (0.5f + 0.5f * noise(k + (int) (ra * 2f) * 131)); // churning lip
                    float w = Math.min(1f, glow * 0.9f + (inside ? 0.25f * life : 0f));
                    cr = Mth.lerp(w, cr, 0.72f);
                    cg = Mth.lerp(w, cg, 0.28f);
                    cb = Mth.lerp(w, cb, 1f);
                }
            }

            // Negative intensity, for example from the dark holes, is clamped to zero before the
            // frame multiplier.
            intensity = Math.max(0f, intensity) * baseMul;

            // Displacement moves only the position. Normals stay on the unit sphere.
            float s = 1f + disp;
            PX[k] = nx * rh * s;
            PY[k] = cy + ny * rv * s;
            PZ[k] = nz * rh * s;
            // Colour times intensity is capped at 1 per channel. With additive blending this
            // colour is the amount of light added.
            CR[k] = Math.min(1f, cr * intensity);
            CG[k] = Math.min(1f, cg * intensity);
            CB[k] = Math.min(1f, cb * intensity);
        }

        // ---- emit ----
        VertexConsumer vc = buffers.getBuffer(type(style));
        PoseStack.Pose pose = ps.last();
        for (int i = 0; i < LAT; i++) {
            for (int j = 0; j < LON; j++) {
                // The corners are (i, j), (i, j+1), (i+1, j+1), (i+1, j), going around each cell
                // in order.
                int a = i * COLS + j, b = a + 1, c = b + COLS, d = a + COLS;
                // fading: each quad (or plate) dissolves after a noise-based delay
                // and drifts outward along its normal, farther when broken.
                float mul = 1f;
                float off = 0f;
                if (fading) {
                    if (style.plates > 0f) {
                        // The shell is split into 4 column bands by 2 row bands, giving 8 plates.
                        // Quads on the same plate share a threshold, so a plate dissolves as one
                        // unit.
                        int plate = (j * 4 / LON) + 4 * (i * 2 / LAT);
                        float threshold = noise(plate * 977 + 3) * 0.30f;
                        // The threshold is at most 0.30 and the span is 0.7, so every plate has
                        // fully dissolved by fadeP = 1.
                        float local = Mth.clamp((fadeP - threshold) / 0.7f, 0f, 1f);
                        // shards stay lit as they leave (broken), then gutter out
                        mul = (1f - local) * (1f + 0.6f * (1f - local) * (broken ? 1f : 0f));
                        off = local * (broken ? 0.75f : 0.20f);
                    } else {
                        // The threshold is at most 0.45 with a span of 0.55, so every quad is gone
                        // by fadeP = 1.
                        float threshold = noise(i * 131 + j * 7 + 5) * 0.45f;
                        float local = Mth.clamp((fadeP - threshold) / 0.55f, 0f, 1f);
                        mul = 1f - local;
                        off = local * (broken ? 0.55f : 0.16f);
                    }
                    // Nearly invisible quads are skipped so they add no vertices.
                    if (mul <= 0.02f) {
                        continue;
                    }
                }
                // averaged quad normal, used to push fading pieces outward
                float qnx = NX[a] + NX[b] + NX[c] + NX[d];
                float qny = NY[a] + NY[b] + NY[c] + NY[d];
                float qnz = NZ[a] + NZ[b] + NZ[c] + NZ[d];
                float ql = Mth.sqrt(qnx * qnx + qny * qny + qnz * qnz);
                float ox = 0f, oy = 0f, oz = 0f;
                // Only fading quads with a usable averaged normal are moved. The length check
                // avoids dividing by zero.
                if (off > 0f && ql > 1e-4f) {
                    ox = qnx / ql * off;
                    oy = qny / ql * off;
                    oz = qnz / ql * off;
                }
                vertex(vc, pose, a, mul, ox, oy, oz);
                vertex(vc, pose, b, mul, ox, oy, oz);
                vertex(vc, pose, c, mul, ox, oy, oz);
                vertex(vc, pose, d, mul, ox, oy, oz);
            }
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, int k, float mul,
                               float ox, float oy, float oz) {
        // The fade multiplier scales colour, not alpha. Alpha stays 255 because additive blending
        // takes visibility from the colour itself.
        int r = Mth.clamp((int) (CR[k] * mul * 255f), 0, 255);
        int g = Mth.clamp((int) (CG[k] * mul * 255f), 0, 255);
        int b = Mth.clamp((int) (CB[k] * mul * 255f), 0, 255);
        vc.addVertex(pose, PX[k] + ox, PY[k] + oy, PZ[k] + oz)
                .setColor(r, g, b, 255)
                .setUv(U[k], V[k])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, NX[k], NY[k], NZ[k]);
    }
}
