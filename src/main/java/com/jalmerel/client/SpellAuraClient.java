/*
 * Keeps client-side, per-entity aura state and spawns the particles that show it, using a private
 * tick counter that advances only while the client is unpaused. onAura takes an entity id, a type
 * and a duration: types 20 to 99 fire a one-shot burst, and any other type creates, extends or
 * fades an Aura entry in the nested type-to-entity map. onClientTick advances the counter, clears
 * all state when the level changes, ages out forge flashes, drops entries whose entity is gone,
 * fades expired auras and spawns ongoing particles through tickAura. Other code reads the same
 * state through aura, all, clock and forgeFlash, with times in this counter's units.
 */
package com.jalmerel.client;

import com.jalmerel.network.SpellAuraPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

/**
 * CLIENT-ONLY aura tracking & one-shot cast bursts. Render-only particles.
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class SpellAuraClient {

    /** Devour hold (bind snare): grow-in length (ticks). */
    public static final int BIND_GROW_TICKS = 8;
    /** Devour: shrink-out length (ticks). */
    public static final int BIND_BREAK_TICKS = 7;
    /** Ticks a faded aura is kept before it is dropped. */
    public static final int FADE_KEEP_TICKS = 11;

    /**
     * Dust colours shared by every effect below; each holds an RGB colour and a particle scale.
     */
    private static final DustParticleOptions BLUE = new DustParticleOptions(new Vector3f(0.25f, 0.60f, 1.0f), 0.7f);
    private static final DustParticleOptions CYAN = new DustParticleOptions(new Vector3f(0.6f, 0.92f, 1.0f), 0.55f);
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(1.0f, 0.15f, 0.1f), 0.7f);
    private static final DustParticleOptions YELLOW = new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.2f), 0.6f);
    private static final DustParticleOptions CRIMSON = new DustParticleOptions(new Vector3f(0.55f, 0.02f, 0.05f), 0.9f);
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.78f, 0.15f), 0.6f);
    private static final DustParticleOptions GOLD_WHITE = new DustParticleOptions(new Vector3f(1.0f, 0.95f, 0.6f), 0.5f);
    private static final DustParticleOptions VINE_GREEN = new DustParticleOptions(new Vector3f(0.18f, 0.32f, 0.10f), 0.8f);

    /**
     * Fields are in clock ticks: start is when this aura was created or recreated, and end is
     * clock plus the last duration received. The entity reference detects an entity id being
     * reused by a different entity.
     */
    public static final class Aura {
        public int start;
        public int end;
        /** Tick the aura was told to fade (decays), or -1 while live. */
        public int fadeStart = -1;
        public Entity entity;
    }

    /**
     * Keyed by aura type, then by entity id; inner maps are created on demand and only their
     * entries are removed.
     */
    private static final Map<Integer, Map<Integer, Aura>> AURAS = new HashMap<>();
    /**
     * Entity id mapped to the clock tick of its last forge flash.
     */
    private static final Map<Integer, Integer> FORGE_FLASH = new HashMap<>();
    /**
     * Counts unpaused client ticks, so start, end and fade times stop while the game is paused.
     */
    private static int clock;
    private static ClientLevel lastLevel;

    /** 0-1 forge damage-flash intensity for an entity at the given time (fades 1→0 over 6 ticks). */
    public static float forgeFlash(Entity entity, float time) {
        // For example, a flash stored at 100 and read at time 103 gives age 3 and fade 0.5; from
        // 106 on the result is 0. A time earlier than the start gives a fade above 1, which is
        // clamped to 1.
        Integer start = FORGE_FLASH.get(entity.getId());
        if (start == null) return 0f;
        float age = time - start;
        float fade = 1f - age / 6f;          // ~6-tick (0.3s) hurt flash
        return fade > 0f ? Math.min(1f, fade) : 0f;
    }

    private SpellAuraClient() {}

    /**
     * Lets callers compare Aura fields, or pass times to forgeFlash, in the same tick units.
     */
    public static int clock() {
        return clock;
    }

    /** Live aura of {@code type} for {@code entity}, or null. */
    public static Aura aura(int type, Entity entity) {
        // The identity check rejects an entry left by an earlier entity with the same id. An aura
        // still in its fade window (fadeStart set) is also returned, so callers can check
        // fadeStart.
        Map<Integer, Aura> m = AURAS.get(type);
        Aura a = m == null ? null : m.get(entity.getId());
        return (a != null && a.entity == entity) ? a : null;
    }

    /**
     * Returns the stored inner map itself when present, so changes made through it change what is
     * tracked.
     */
    public static Map<Integer, Aura> all(int type) {
        return AURAS.getOrDefault(type, Map.of());
    }

    /** duration is authoritative; bursts are one-shot. */
    public static void onAura(int entityId, int type, int duration) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity e = mc.level.getEntity(entityId);
        if (e == null) return;

        // One-shot cast bursts (20..99): never tracked as ongoing auras.
        if (type >= 20 && type < 100) {
            // Stores the flash start for forgeFlash before drawing the burst.
            if (type == SpellAuraPayload.FLASH_FORGE) FORGE_FLASH.put(entityId, clock);   // forge: impact flash on struck entity
            flash(mc, e, type);
            return;
        }

        Map<Integer, Aura> m = AURAS.computeIfAbsent(type, k -> new HashMap<>());
        Aura a = m.get(entityId);
        // A zero or negative duration means stop: the aura starts fading now. A missing aura, or
        // one already fading, is left alone, so repeated stops are ignored and the break burst
        // plays once.
        if (duration <= 0) {
            if (a != null && a.fadeStart < 0) {
                a.fadeStart = clock;
                a.end = clock;
                if (type == SpellAuraPayload.BRISTLEBIND) bindBreak(mc, e);  // shatter burst on break-free
            }
            return;
        }
        // A fresh Aura, with age reset to zero, is made when none exists, when the id now belongs
        // to a different entity, or when the old one is fading. A live aura only has its end
        // moved, and the Powerstride burst plays only for a fresh one.
        if (a == null || a.entity != e || a.fadeStart >= 0) {
            a = new Aura();
            a.start = clock;
            a.entity = e;
            m.put(entityId, a);
            if (type == SpellAuraPayload.POWERSTRIDE) {
                powerstrideBurst(mc, e);
                HyperstrideClient.pulse(entityId, duration);
            }
        }
        // End is overwritten, not extended, so a shorter duration also shortens the aura; for
        // example, clock 200 and duration 40 give end 240.
        a.end = clock + duration;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Runs before the pause check, so leaving or switching a level always drops every entry,
        // including a change to no level.
        if (level != lastLevel) {
            AURAS.clear();
            FORGE_FLASH.clear();
            lastLevel = level;
        }
        // Returning here freezes the clock, so nothing expires while paused.
        if (mc.isPaused()) return;
        clock++;

        // Age out forge impact flashes (~0.5s) — runs regardless of auras.
        if (!FORGE_FLASH.isEmpty()) FORGE_FLASH.values().removeIf(t -> clock - t > 10);

        if (level == null || AURAS.isEmpty()) return;
        for (Map.Entry<Integer, Map<Integer, Aura>> ae : AURAS.entrySet()) {
            int type = ae.getKey();
            Iterator<Map.Entry<Integer, Aura>> it = ae.getValue().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Aura> ee = it.next();
                Aura a = ee.getValue();
                Entity e = level.getEntity(ee.getKey());
                // An entity that is gone, removed or replaced under the same id loses its entry at
                // once, with no fade or break burst.
                if (e != a.entity || e == null || e.isRemoved()) {
                    it.remove();
                    continue;
                }
                // Natural expiry takes the same path as an explicit stop, and the fadeStart guard
                // means each aura plays the Bristlebind break burst once.
                if (a.fadeStart < 0 && clock >= a.end) {
                    a.fadeStart = clock;
                    if (type == SpellAuraPayload.BRISTLEBIND) bindBreak(mc, e);  // break-free shatter
                }
                if (a.fadeStart >= 0) {
                    // A faded entry draws nothing and is kept until more than FADE_KEEP_TICKS have
                    // passed; with fadeStart 240 it is removed at clock 252.
                    if (clock - a.fadeStart > FADE_KEEP_TICKS) {
                        it.remove();
                        continue;
                    }
                } else {
                    tickAura(mc, e, type, a);
                }
            }
        }
    }

    /**
     * Compares squared distances; with no local player it returns false, so no particles spawn.
     */
    private static boolean near(Minecraft mc, Entity e, double maxDist) {
        return mc.player != null && mc.player.distanceToSqr(e) < maxDist * maxDist;
    }

    private static void particle(Minecraft mc, ParticleOptions p,
            double x, double y, double z, double vx, double vy, double vz, int lifetime) {
        // A null result is skipped, so the lifetime is set only on particles that were actually
        // created.
        Particle part = mc.particleEngine.createParticle(p, x, y, z, vx, vy, vz);
        if (part != null) part.setLifetime(lifetime);
    }

    /**
     * Hide the particle when it'd sit on the camera (the local player seen from inside).
     */
    private static boolean hideForSelf(Minecraft mc, Entity e) {
        return e == mc.player && mc.options.getCameraType().isFirstPerson();
    }

    // ---- passive auras ----

    private static void tickAura(Minecraft mc, Entity e, int type, Aura a) {
        // Auras farther than 48 blocks from the local player draw nothing.
        if (!near(mc, e, 48)) return;
        RandomSource r = e.level().random;
        double w = e.getBbWidth(), h = e.getBbHeight();
        // Ticks since this aura was created or recreated.
        int age = clock - a.start;

        switch (type) {
            case SpellAuraPayload.POWERSTRIDE -> {
                // Blue/cyan drip under the feet; hidden from the first-person camera for the first two ticks.
                if (hideForSelf(mc, e) && age < 2) break;
                // Two particles each tick, one blue and one cyan, within 0.15 of the feet,
                // drifting down for 6 ticks.
                for (int i = 0; i < 2; i++) {
                    particle(mc, i == 0 ? BLUE : CYAN,
                            e.getX() + (r.nextDouble() - 0.5) * 0.3,
                            e.getY() + r.nextDouble() * 0.4,
                            e.getZ() + (r.nextDouble() - 0.5) * 0.3, 0, -0.01, 0, 6);
                }
            }
            case SpellAuraPayload.STRIKEMODE -> {
                // Runs every 4th tick. The count scales with box area and is clamped to 1 to 4; a
                // 0.6 by 1.8 box gives 1.08 / 1.2 = 0.9, cast to 0 and raised to 1.
                if (clock % 4 != 0 || hideForSelf(mc, e)) break;
                int count = Math.max(1, Math.min(4, (int) (w * h / 1.2)));
                for (int i = 0; i < count; i++) {
                    double ang = r.nextDouble() * Math.PI * 2;
                    particle(mc, r.nextInt(3) == 0 ? YELLOW : RED,
                            e.getX() + Math.cos(ang) * w * 0.55,
                            e.getY() + r.nextDouble() * h * 0.9,
                            e.getZ() + Math.sin(ang) * w * 0.55, 0, 0.02, 0, 8);
                }
            }
            case SpellAuraPayload.OVERMODE -> {
                // Runs every 3rd tick. (bx, bz) points sideways from the body, and one particle is
                // placed on each side at 0.62 of the width, at 78% or 42% of the height.
                if (clock % 3 != 0 || hideForSelf(mc, e)) break;
                double yaw = Math.toRadians(e instanceof LivingEntity le ? le.yBodyRot : e.getYRot());
                double bx = -Math.cos(yaw), bz = -Math.sin(yaw);
                for (int side = -1; side <= 1; side += 2) {
                    double ox = e.getX() + bx * w * 0.62 * side;
                    double oz = e.getZ() + bz * w * 0.62 * side;
                    particle(mc, r.nextBoolean() ? RED : CRIMSON,
                            ox, e.getY() + h * (r.nextBoolean() ? 0.78 : 0.42), oz, 0, 0.015, 0, 7);
                }
            }
            case SpellAuraPayload.ARMORFORGE -> {
                // Gold glint flecks at the shield face.
                if (!(e instanceof LivingEntity le) || hideForSelf(mc, e)) break;
                boolean raised = le.isBlocking();
                // A raised shield glints every 2nd tick with 5-tick particles; otherwise every 6th
                // tick with 8-tick particles.
                if (clock % (raised ? 2 : 6) != 0) break;             // denser glint when raised
                double[] p = shieldPoint(le);
                particle(mc, raised ? GOLD_WHITE : GOLD,
                        p[0] + (r.nextDouble() - 0.5) * 0.4,
                        p[1] + (r.nextDouble() - 0.5) * 0.5,
                        p[2] + (r.nextDouble() - 0.5) * 0.4, 0, 0.01, 0, raised ? 5 : 8);
            }
            default -> { }
        }
    }

    /** World position of the shield "face": on the shield arm side, offset forward (0.55)
     *  and sideways (0.30) from the body at ~55% height. */
    static double[] shieldPoint(net.minecraft.world.entity.LivingEntity le) {
        // Shield arm: the main arm while using the main hand, otherwise the off arm.
        boolean offhand = !(le.isUsingItem()
                && le.getUsedItemHand() != InteractionHand.OFF_HAND);
        net.minecraft.world.entity.HumanoidArm shieldSide =
                offhand ? le.getMainArm().getOpposite() : le.getMainArm();
        // Right arm gives +1 and left arm -1, which flips the sideways offset.
        double side = shieldSide == net.minecraft.world.entity.HumanoidArm.RIGHT ? 1.0 : -1.0;
        double yaw = Math.toRadians(le.yBodyRot);
        // With yaw 0 the forward vector is (0, 1) along Z and the sideways vector is (-1, 0), so a
        // right-arm shield sits 0.30 toward -X and 0.55 toward +Z.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);       // body forward unit
        double sx = -Math.cos(yaw), sz = -Math.sin(yaw);      // body sideways unit
        return new double[] {
                le.getX() + fx * 0.55 + sx * 0.30 * side,
                le.getY() + le.getBbHeight() * 0.55,
                le.getZ() + fz * 0.55 + sz * 0.30 * side };
    }

    private static void powerstrideBurst(Minecraft mc, Entity e) {
        // Fourteen dust particles on a ring of radius 0.15 to 0.40 push outward at 0.12, every
        // third one cyan; four soul-fire flames then fall from near the feet.
        if (!near(mc, e, 48)) return;
        RandomSource r = e.level().random;
        for (int i = 0; i < 14; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            double rad = 0.15 + r.nextDouble() * 0.25;
            particle(mc, (i % 3 == 0) ? CYAN : BLUE,
                    e.getX() + Math.cos(ang) * rad, e.getY() + 0.05 + r.nextDouble() * 0.5, e.getZ() + Math.sin(ang) * rad,
                    Math.cos(ang) * 0.12, 0.02 + r.nextDouble() * 0.05, Math.sin(ang) * 0.12, 7 + r.nextInt(4));
        }
        for (int i = 0; i < 4; i++) {
            particle(mc, ParticleTypes.SOUL_FIRE_FLAME, e.getX() + (r.nextDouble() - 0.5) * 0.4, e.getY() + 0.1,
                    e.getZ() + (r.nextDouble() - 0.5) * 0.4, 0, -0.04, 0, 6);
        }
    }

    // ---- one-shot cast bursts ----

    private static void flash(Minecraft mc, Entity e, int type) {
        if (!near(mc, e, 48)) return;
        RandomSource r = e.level().random;
        double w = e.getBbWidth(), h = e.getBbHeight();
        // The count grows with box area and is clamped to 6 to 30; a 0.6 by 1.8 box gives 6 +
        // 2.16, cast to 8.
        int count = Mth.clamp((int) (6 + w * h * 2), 6, 30);
        // A forge flash on a non-living entity falls through to the generic ring below.
        if (type == SpellAuraPayload.FLASH_FORGE && e instanceof net.minecraft.world.entity.LivingEntity le) {
            // A tight gold-white burst at the shield face.
            double[] p = shieldPoint(le);
            for (int i = 0; i < 6; i++) {
                particle(mc, (i % 2 == 0) ? GOLD_WHITE : GOLD, p[0], p[1], p[2],
                        (r.nextDouble() - 0.5) * 0.18, (r.nextDouble() - 0.5) * 0.18,
                        (r.nextDouble() - 0.5) * 0.18, 5);
            }
            return;
        }
        // Any type other than FLASH_STRIKE and FLASH_OVER, including FLASH_BIND and a forge flash
        // on a non-living entity, uses red with a vine-green accent.
        DustParticleOptions main = (type == SpellAuraPayload.FLASH_STRIKE) ? RED
                : (type == SpellAuraPayload.FLASH_OVER) ? CRIMSON : RED;
        DustParticleOptions accent = (type == SpellAuraPayload.FLASH_STRIKE) ? YELLOW
                : (type == SpellAuraPayload.FLASH_OVER) ? RED : VINE_GREEN;
        for (int i = 0; i < count; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // The bind ring starts at ground level and rises faster (0.08) than the others, which
            // spread over the full height.
            double gy = (type == SpellAuraPayload.FLASH_BIND) ? 0.05 : r.nextDouble() * h;
            particle(mc, (i % 3 == 0) ? accent : main,
                    e.getX() + Math.cos(ang) * w * 0.6, e.getY() + gy, e.getZ() + Math.sin(ang) * w * 0.6,
                    Math.cos(ang) * 0.06, (type == SpellAuraPayload.FLASH_BIND) ? 0.08 : 0.03, Math.sin(ang) * 0.06, 7 + r.nextInt(4));
        }
    }

    /** Vine-bind break: a shatter burst as the snare falls away. */
    private static void bindBreak(Minecraft mc, Entity e) {
        if (!near(mc, e, 48)) return;
        RandomSource r = e.level().random;
        double w = e.getBbWidth();
        // The count is 8 + 4 × width, clamped to 8 to 26; width 0.6 gives 10.
        int count = Mth.clamp((int) (8 + w * 4), 8, 26);
        for (int i = 0; i < count; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // Particles alternate red and vine green on a ring just outside the box, at heights up
            // to 60% of the box height but no more than 3. They move outward and drift down.
            particle(mc, i % 2 == 0 ? RED : VINE_GREEN,
                    e.getX() + Math.cos(ang) * (w * 0.5 + 0.1), e.getY() + r.nextDouble() * Math.min(e.getBbHeight() * 0.6, 3),
                    e.getZ() + Math.sin(ang) * (w * 0.5 + 0.1), Math.cos(ang) * 0.05, -0.02, Math.sin(ang) * 0.05, 8 + r.nextInt(4));
        }
    }
}
