/*
 * Turns spell effect payloads from the network into client state and drives it in step with the
 * game. onFx routes each payload one of two ways. Hide, vignette, mask and burst payloads only
 * update side state or spawn particles once. Every other type becomes an Fx entry in ACTIVE and is
 * handed to FxParticles. onClientTick advances a private clock only while the game is unpaused and
 * a level is loaded. It drops expired entries and ticks the live ones, and clears everything when
 * the level object changes. All expiries are stored as absolute values of that clock, which maskOf
 * and the render hook compare against.
 */
package com.jalmerel.client.fx;

import com.jalmerel.network.SpellFxPayload;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.catalog.SpellFx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Client side half of the spell effect system. Keeps the catalogue of active
 * effects (ticked in step with the game rather than wall clock, so a paused
 * game freezes the effects too), hidden entities, disguise masks and the
 * vignette state, and spawns particles.
 *
 * <p>Timing: all effect clocks are "game ticks since receipt".
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class SpellFxClient {

    /** One active catalogue entry. */
    public static final class Fx {
        public int type;
        public SpellDefinition spell;
        public int id;
        public Entity source;
        public Entity target;
        public Vec3 origin;
        public Vec3 dir;
        public float size;
        public int color;
        public long seed;
        /** Game tick at which this entry started. */
        public int start;
        public int ticks;

        /**
         * Whole ticks elapsed on the shared clock plus the frame's partial tick; with start 100,
         * clock 103 and partialTick 0.5 this gives 3.5.
         */
        public float age(float partialTick) {
            return (clock - start) + partialTick;
        }

        public float progress(float partialTick) {
            // A non-positive duration counts as already finished; otherwise age over ticks, capped
            // at 1, so age 3.5 of ticks 10 gives 0.35.
            return ticks <= 0 ? 1.0f : Math.min(1.0f, age(partialTick) / ticks);
        }
    }

    /**
     * Kept in arrival order, so index 0 is the oldest entry, which onFx drops first when the list
     * passes 256.
     */
    static final List<Fx> ACTIVE = new ArrayList<>();

    /**
     * Entity id mapped to the clock value at which that entity becomes visible again.
     */
    private static final Map<Integer, Integer> HIDDEN = new java.util.HashMap<>();
    /**
     * Keyed by the id of the source entity, the one wearing the mask; the Mask itself holds the
     * target's id and texture.
     */
    private static final Map<Integer, Mask> MASKS = new java.util.HashMap<>();

    public record Mask(int targetId, ResourceLocation texture, int until) {}

    /**
     * Counts only unpaused ticks with a level present, and is not reset when the level changes, so
     * stored deadlines stay comparable to it.
     */
    private static int clock;
    /**
     * Compared by reference each tick to notice a world switch or disconnect.
     */
    private static ClientLevel lastLevel;
    
    /**
     * Absolute clock value at which the vignette ends; -1 means no vignette.
     */
    static int vignetteUntil = -1;
    static int vignetteStart;
    static int vignetteColor;
    static float vignetteStrength;
    
    private SpellFxClient() {}

    public static int clock() {
        return clock;
    }

    public static void onFx(SpellFxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        SpellDefinition[] values = SpellDefinition.values();
        // An out-of-range spell index falls back to BOLTFLARE instead of failing.
        SpellDefinition spell = p.spell() >= 0 && p.spell() < values.length
                ? values[p.spell()] : SpellDefinition.BOLTFLARE;

        // Cancel packets end an entry instead of starting one.
        if (p.ticks() <= 0 && p.id() != 0) {
            // Removes every entry with that id; a payload with id 0 and no ticks is not a cancel
            // and goes on to start an entry lasting 1 tick.
            ACTIVE.removeIf(f -> f.id == p.id());
            return;
        }

        // Negative ids mean no entity; an id not present in this level also yields null.
        Entity source = p.source() >= 0 ? level.getEntity(p.source()) : null;
        Entity target = p.target() >= 0 ? level.getEntity(p.target()) : null;

        // The four cases below return early and never create a catalogue entry; all other types
        // fall through to the default and are added to ACTIVE.
        switch (p.fx()) {
            case SpellFx.HIDE -> {
                if (target != null) {
                    // A repeated hide replaces the previous deadline, so the latest payload wins
                    // even if it is shorter.
                    HIDDEN.put(target.getId(), clock + p.ticks());
                }
                return;
            }
            case SpellFx.VIGNETTE -> {
                vignetteStart = clock;
                // With clock 500 and ticks 40, the vignette runs until clock 540.
                vignetteUntil = clock + p.ticks();
                vignetteColor = spell.auraColor();
                vignetteStrength = p.size();
                return;
            }
            case SpellFx.MASK -> {
                if (source != null && target instanceof LivingEntity livingTarget) {
                    ResourceLocation tex =
                            com.jalmerel.client.fx.SkinLookup.textureOf(livingTarget);
                    if (tex != null) {
                        // Only stored when a texture could be resolved for the living target;
                        // otherwise the mask payload has no effect.
                        MASKS.put(source.getId(),
                                new Mask(target.getId(), tex, clock + p.ticks()));
                    }
                }
                return;
            }
            case SpellFx.BURST -> {
                FxParticles.burst(mc, spell,
                        new Vec3(p.x(), p.y(), p.z()), p.size());
                return;
            }
            default -> {
            }
        }

        Fx fx = new Fx();
        fx.type = p.fx();
        fx.spell = spell;
        fx.id = p.id();
        fx.source = source;
        fx.target = target;
        fx.origin = new Vec3(p.x(), p.y(), p.z());
        fx.dir = new Vec3(p.x2(), p.y2(), p.z2());
        fx.size = p.size();
        // At least one tick, so expiry and progress always work with a positive duration.
        fx.ticks = Math.max(1, p.ticks());
        fx.start = clock;
        // A colour of 0 means use the spell's aura colour; otherwise the alpha byte is stripped
        // and only RGB is kept.
        fx.color = p.color() != 0 ? (p.color() & 0x00FFFFFF) : spell.auraColor();
        fx.seed = level.random.nextLong();
        ACTIVE.add(fx);
        // Caps memory by discarding the oldest entry once more than 256 are active.
        if (ACTIVE.size() > 256) {
            ACTIVE.remove(0);
        }
        FxParticles.onStart(mc, fx);
    }
    
    public static Mask maskOf(Entity entity) {
        Mask m = MASKS.get(entity.getId());
        // Checks the deadline itself, so an expired mask is already ignored before the next tick
        // removes it.
        return m != null && clock < m.until() ? m : null;
    }
    
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the pause check, so state is cleared even while paused or when the level
        // becomes null.
        if (mc.level != lastLevel) {
            ACTIVE.clear();
            HIDDEN.clear();
            MASKS.clear();
            vignetteUntil = -1;
            lastLevel = mc.level;
        }
        if (mc.isPaused() || mc.level == null) {
            return;
        }
        clock++;
        Iterator<Fx> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Fx fx = it.next();
            // With start 100 and ticks 20, the entry is ticked at clocks 101 to 120 (20 times) and
            // removed at 121.
            boolean expired = clock - fx.start > fx.ticks;
            // Drop source-following effects whose source left.
            boolean sourceGone = fx.source != null
                    && fx.source.isRemoved() && followsSource(fx.type);
            if (expired || sourceGone) {
                it.remove();
                continue;
            }
            FxParticles.tick(mc, fx);
        }
        // Uses clock >= until, the inverse of the clock < until test in onRenderLiving and maskOf.
        HIDDEN.values().removeIf(until -> clock >= until);
        MASKS.values().removeIf(m -> clock >= m.until());
    }

    /** Effect types that end when their source entity is removed. */
    static boolean followsSource(int type) {
        return type == SpellFx.STREAM || type == SpellFx.SHELL
                || type == SpellFx.PLATE || type == SpellFx.MAW
                || type == SpellFx.TETHER;
    }

    /**
     * Entities hidden by a spell effect are not rendered until the hide runs out.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // Cheap exit for the common case where nothing is hidden.
        if (HIDDEN.isEmpty()) return;
        Integer until = HIDDEN.get(event.getEntity().getId());
        // Cancelling the pre-render event skips drawing that living entity for this frame only.
        if (until != null && clock < until) {
            event.setCanceled(true);
        }
    }
}
