/*
 * Keeps a client-side record of honorguard shields per entity and per ability kind, and draws
 * their particles. Server state snapshots arrive through onState, and impacts arrive through
 * onImpact; both write into the shared STATES map and stamp times with the local tick counter.
 * Each unpaused client tick advances that counter, binds states to entities once they load, starts
 * fades when the end time passes, and drops states that are stale, finished or orphaned. Rendering
 * looks up the live state for each drawn living entity, kinds 0 and 1 only, and passes it to the
 * renderer.
 */
package com.jalmerel.client;

import com.jalmerel.network.HonorguardImpactPayload;
import com.jalmerel.network.HonorguardStatePayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Vector3f;

/**
 * Client side honorguard state, ripple decay, and the particle layer.
 * Each ability kind is tracked as its own state, so both kinds can coexist
 * on the same entity.
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class HonorguardClient {

    /**
     * Ticks after activation during which a fresh ACTIVE snapshot still plays the activation
     * burst.
     */
    public static final int FORM_TICKS = 5;
    /**
     * Length of the expire fade and the break fade; fadeTotal picks between them, and a fading
     * state is kept that many ticks plus one.
     */
    public static final int EXPIRE_TICKS = 6;
    public static final int BREAK_TICKS = 8;
    /**
     * Unpaused ticks a still-active state may go without an ACTIVE refresh before the tick handler
     * discards it.
     */
    private static final int STALE_TICKS = 100;
    /**
     * Cap per state; onImpact drops the oldest ripples first once the list grows past this.
     */
    private static final int MAX_RIPPLES = 8;

    private static final DustParticleOptions PINK =
            new DustParticleOptions(new Vector3f(1.00f, 0.36f, 0.68f), 0.7f);
    private static final DustParticleOptions ORANGE =
            new DustParticleOptions(new Vector3f(1.00f, 0.60f, 0.20f), 0.7f);
    // Kind 1 uses indigo tones instead of the PINK/ORANGE pair above.
    private static final DustParticleOptions INDIGO =
            new DustParticleOptions(new Vector3f(0.28f, 0.25f, 1.00f), 0.7f);
    private static final DustParticleOptions INDIGO_LIGHT =
            new DustParticleOptions(new Vector3f(0.60f, 0.62f, 1.00f), 0.6f);
    // Special impacts are shown in violet.
    private static final DustParticleOptions VIOLET =
            new DustParticleOptions(new Vector3f(0.70f, 0.30f, 1.00f), 0.6f);

    /** One surface ripple; amplitude, speed, width and life follow from the strength. */
    public static final class Ripple {
        /**
         * Unit direction of the hit from the entity centre, normalised in onImpact.
         */
        public final float dx;
        public final float dy;
        public final float dz;
        /**
         * Client clock tick when the ripple began; the tick handler prunes it once clock - start
         * exceeds life.
         */
        public final int start;
        public final int strength;
        /**
         * Low four bits of the packet's special field; any non-zero value turns the impact
         * particles violet.
         */
        public final int special;
        public final int seed;
        public final float amp;
        public final float speed;
        public final float width;
        public final int life;

        public static Ripple of(float dx, float dy, float dz, int start, int strength) {
            return new Ripple(dx, dy, dz, start, strength, 0, 0);
        }

        Ripple(float dx, float dy, float dz, int start, int strength, int special, int seed) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.start = start;
            this.strength = strength;
            this.special = special;
            this.seed = seed;
            // Any strength other than HEAVY or NORMAL gets the smallest profile, so a SMALL hit
            // has amp 0.55, speed 0.16, width 0.26 and a 12-tick life.
            amp = strength == HonorguardImpactPayload.HEAVY ? 1.20f
                    : strength == HonorguardImpactPayload.NORMAL ? 0.85f : 0.55f;
            speed = strength == HonorguardImpactPayload.HEAVY ? 0.24f
                    : strength == HonorguardImpactPayload.NORMAL ? 0.20f : 0.16f;
            width = strength == HonorguardImpactPayload.HEAVY ? 0.42f
                    : strength == HonorguardImpactPayload.NORMAL ? 0.32f : 0.26f;
            life = strength == HonorguardImpactPayload.HEAVY ? 20
                    : strength == HonorguardImpactPayload.NORMAL ? 15 : 12;
        }
    }

    /** Tracked state for one agent's honorguard ability. */
    public static final class State {
        Entity entity;          // null until the entity is known on this client
        final int id;
        final int created;
        /**
         * Backdated by the server's elapsed count, so it can be earlier than created.
         */
        int startClock;
        /**
         * Clock tick at which the tick handler starts an EXPIRE fade if no later ACTIVE snapshot
         * pushes it out.
         */
        int endClock;
        /**
         * Last tick an ACTIVE snapshot arrived; compared against STALE_TICKS.
         */
        int refreshClock;
        /**
         * Negative means not fading; otherwise the tick the fade began.
         */
        int fadeStart = -1;
        int fadeKind;
        /**
         * Negative until a darkwave impact; then the tick up to which the shield counts as
         * disrupted.
         */
        int disruptUntil = -1;
        int kind;
        /**
         * Integrity 0–100; only the armorbrand kind ever lowers it from 100.
         */
        int capacity = 100;
        public final List<Ripple> ripples = new ArrayList<>();

        State(int id, int created) {
            this.id = id;
            this.created = created;
        }

        public int startClock() { return startClock; }

        public int kind() { return kind; }

        public int capacity() { return capacity; }

        public int fadeStart() { return fadeStart; }

        public int fadeKind() { return fadeKind; }

        public int disruptUntil() { return disruptUntil; }
    }

    // Keyed by entity id plus ability kind so the two effects coexist.
    private static final Map<Long, State> STATES = new HashMap<>();
    /**
     * Counts unpaused client ticks; every start, end, fade and ripple time in this class is
     * measured on it.
     */
    private static int clock;
    private static ClientLevel lastLevel;

    private static long key(int id, int kind) {
        // Packs the entity id above two kind bits, e.g. id 5 with kind 1 gives 5 << 2 | 1 = 21.
        // Kinds 0–3 map to distinct keys for the same entity.
        return (((long) id) << 2) | (kind & 3L);
    }

    private HonorguardClient() {
    }

    /** Current client tick. */
    public static int clock() {
        return clock;
    }

    /** Apply an authoritative state snapshot from the server. */
    public static void onState(int id, int action, int remaining, int elapsed, int kind, int capacity) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        State state = STATES.get(key(id, kind));
        if (action == HonorguardStatePayload.ACTIVE) {
            Entity entity = mc.level.getEntity(id);
            // A state that is fading, or that is now bound to a different entity object with the
            // same id, is replaced rather than refreshed, so a reused id or a re-raised shield
            // starts clean.
            boolean reactivation = state == null || state.fadeStart >= 0 || state.kind != kind
                    || (entity != null && state.entity != null && state.entity != entity);
            if (reactivation) {
                state = new State(id, clock);
                // Backdates the start so animation timing matches the server, e.g. clock 200 with
                // elapsed 3 gives startClock 197 and still plays the burst, since 3 < FORM_TICKS.
                state.startClock = clock - Math.max(0, elapsed);
                state.kind = kind;
                state.entity = entity;
                STATES.put(key(id, kind), state);
                if (elapsed < FORM_TICKS && entity != null) {
                    activationBurst(mc, entity, kind);
                }
            }
            // At least one tick ahead, so a zero or negative remaining does not place the end in
            // the past.
            state.endClock = clock + Math.max(1, remaining);
            // Only kind 1 carries a capacity; every other kind stays at full integrity.
            state.capacity = kind == HonorguardStatePayload.KIND_ARMORBRAND
                    ? Mth.clamp(capacity, 0, 100)
                    : 100;
            state.refreshClock = clock;
        } else if (action == HonorguardStatePayload.CLEAR) {
            // Removes the state, or is a no-op when none is stored.
            if (state == null || state.kind == kind) {
                STATES.remove(key(id, kind));
            }
        } else if (state != null && state.fadeStart < 0 && state.kind == kind) {
            // Any action that is neither ACTIVE nor CLEAR fades the shield; only BREAK keeps its
            // identity, and everything else fades as EXPIRE. A shield already fading is left
            // alone.
            beginFade(mc, state,
                    action == HonorguardStatePayload.BREAK ? HonorguardStatePayload.BREAK : HonorguardStatePayload.EXPIRE);
        }
    }

    /** Seed a disturbance ripple from a server impact. */
    public static void onImpact(HonorguardImpactPayload packet) {
        Minecraft mc = Minecraft.getInstance();
        // The special byte carries the kind in bits 4–5 and the special id in bits 0–3, e.g. 0x12
        // gives kind 1 and special 2.
        int kind = (packet.special() >> 4) & 3;
        int special = packet.special() & 15;
        State state = STATES.get(key(packet.entityId(), kind));
        if (state == null || state.fadeStart >= 0 || mc.level == null) {
            return;
        }
        float len = Mth.sqrt(packet.dx() * packet.dx() + packet.dy() * packet.dy() + packet.dz() * packet.dz());
        // A near-zero direction cannot be normalised, so such impacts leave no ripple.
        if (len < 0.001f) {
            return;
        }
        Ripple ripple = new Ripple(packet.dx() / len, packet.dy() / len, packet.dz() / len, clock,
                Mth.clamp(packet.strength(), HonorguardImpactPayload.SMALL, HonorguardImpactPayload.HEAVY), special,
                mc.level.random.nextInt(65536));
        state.ripples.add(ripple);
        while (state.ripples.size() > MAX_RIPPLES) {
            state.ripples.remove(0);
        }
        if (special == HonorguardImpactPayload.SPECIAL_DARKWAVE) {
            // Marks roughly nine ticks of disruption from now.
            state.disruptUntil = clock + 9;
        }
        if (state.entity != null) {
            impactParticles(mc, state.entity, ripple, state.kind);
        }
    }

    /** The live state for an entity, or null when it has no shield. */
    public static State stateFor(Entity entity, int kind) {
        State state = STATES.get(key(entity.getId(), kind));
        // Returns null when the stored state is still unbound or bound to a different entity
        // object with the same id.
        return state != null && state.entity == entity ? state : null;
    }

    private static void beginFade(Minecraft mc, State state, int kind) {
        state.fadeStart = clock;
        state.fadeKind = kind;
        if (state.entity != null) {
            fadeParticles(mc, state.entity, kind == HonorguardStatePayload.BREAK, state.kind);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level != lastLevel) {
            // Runs before the pause check, so states from a previous level are dropped even while
            // paused.
            STATES.clear();   // world changes drop every honorguard
            lastLevel = level;
        }
        if (mc.isPaused()) {
            return;
        }
        // Paused ticks do not advance the clock, so fades, ripples and the stale timeout all
        // freeze while paused.
        clock++;
        if (level == null || STATES.isEmpty()) {
            return;
        }
        Iterator<State> iterator = STATES.values().iterator();
        while (iterator.hasNext()) {
            State state = iterator.next();
            Entity current = level.getEntity(state.id);
            if (state.entity == null) {
                if (current == null) {
                    // An unbound state whose entity has not appeared within 40 ticks of creation
                    // is dropped.
                    if (clock - state.created > 40) {
                        iterator.remove();   // never met the entity this visit
                    }
                    continue;
                }
                state.entity = current;
            }
            // Drops the state when the level now holds another entity or none under this id, or
            // when the bound entity is dead, removed and not already fading.
            if (current != state.entity || !(state.entity.isAlive() || state.fadeStart >= 0
                    || !state.entity.isRemoved())) {
                iterator.remove();   // entity gone
                continue;
            }
            if (state.fadeStart < 0) {
                // Reaching endClock starts a natural fade; the stale check applies only while the
                // end is still ahead.
                if (clock >= state.endClock) {
                    beginFade(mc, state, HonorguardStatePayload.EXPIRE);
                } else if (clock - state.refreshClock > STALE_TICKS) {
                    iterator.remove();   // no refresh from the server for too long
                    continue;
                }
            } else if (clock - state.fadeStart > fadeTotal(state.fadeKind) + 1) {
                iterator.remove();
                continue;
            }
            state.ripples.removeIf(ripple -> clock - ripple.start > ripple.life);
        }
    }

    private static void particle(Minecraft mc, ParticleOptions options, double x, double y, double z,
            double vx, double vy, double vz, int life) {
        // createParticle may return null.
        Particle created =
                mc.particleEngine.createParticle(options, x, y, z, vx, vy, vz);
        if (created != null) {
            // Overrides the particle's default lifetime so the short bursts vanish after a few
            // ticks.
            created.setLifetime(life);
        }
    }

    private static void activationBurst(Minecraft mc, Entity entity, int kind) {
        if (!near(mc, entity)) {
            return;
        }
        RandomSource random = entity.level().random;
        // The particle centre sits at 53% of the bounding-box height.
        double cy = entity.getY() + entity.getBbHeight() * 0.53;
        for (int i = 0; i < 12; i++) {
            double theta = random.nextDouble() * Math.PI * 2;
            // A uniform height in [-1, 1] with a matching ring radius spreads directions evenly
            // over a sphere; the sphere is then scaled to 0.6 wide and 0.8 tall.
            double phi = (random.nextDouble() - 0.5) * 2;
            double ring = Math.sqrt(1 - phi * phi);
            double dx = Math.cos(theta) * ring;
            double dz = Math.sin(theta) * ring;
            // Every third particle uses the lighter shade of the kind's pair.
            ParticleOptions particle = kind == HonorguardStatePayload.KIND_ARMORBRAND
                    ? (i % 3 == 0 ? INDIGO_LIGHT : INDIGO)
                    : (i % 3 == 0 ? PINK : ORANGE);
            particle(mc, particle, entity.getX() + dx * 0.6, cy + phi * 0.8,
                    entity.getZ() + dz * 0.6, dx * 0.1, phi * 0.08, dz * 0.1,
                    6 + random.nextInt(3));
        }
    }

    private static void impactParticles(Minecraft mc, Entity entity, Ripple ripple, int kind) {
        if (!near(mc, entity)) {
            return;
        }
        RandomSource random = entity.level().random;
        double cx = entity.getX();
        double cy = entity.getY() + entity.getBbHeight() * 0.53;
        double cz = entity.getZ();
        // Places the burst on the same ellipsoid surface, 1.10 wide and 1.35 tall, as the fade
        // particles, in the hit direction.
        double px = cx + ripple.dx * 1.10;
        double py = cy + ripple.dy * 1.35;
        double pz = cz + ripple.dz * 1.10;
        DustParticleOptions main = kind == HonorguardStatePayload.KIND_ARMORBRAND ? INDIGO : PINK;
        DustParticleOptions accent = kind == HonorguardStatePayload.KIND_ARMORBRAND ? INDIGO_LIGHT : ORANGE;
        // Particle count follows strength: 8 for HEAVY, 5 for NORMAL, 3 otherwise.
        int count = ripple.strength == HonorguardImpactPayload.HEAVY ? 8
                : ripple.strength == HonorguardImpactPayload.NORMAL ? 5 : 3;
        boolean violet = ripple.special != HonorguardImpactPayload.SPECIAL_NONE;
        for (int i = 0; i < count; i++) {
            // Particles drift outward along the hit direction with a small random jitter on each
            // axis.
            particle(mc, violet ? VIOLET : (i % 2 == 0 ? main : accent), px, py, pz,
                    ripple.dx * 0.06 + (random.nextDouble() - 0.5) * 0.08,
                    ripple.dy * 0.06 + (random.nextDouble() - 0.5) * 0.08,
                    ripple.dz * 0.06 + (random.nextDouble() - 0.5) * 0.08,
                    6 + random.nextInt(3));
        }
        if (violet) {
            // A special impact adds one electric spark on top of its violet dust.
            particle(mc, ParticleTypes.ELECTRIC_SPARK, px, py, pz,
                    ripple.dx * 0.05, ripple.dy * 0.05, ripple.dz * 0.05, 6);
        }
    }

    private static void fadeParticles(Minecraft mc, Entity entity, boolean breaking, int kind) {
        if (!near(mc, entity)) {
            return;
        }
        RandomSource random = entity.level().random;
        double cy = entity.getY() + entity.getBbHeight() * 0.53;
        DustParticleOptions main = kind == HonorguardStatePayload.KIND_ARMORBRAND ? INDIGO : PINK;
        DustParticleOptions accent = kind == HonorguardStatePayload.KIND_ARMORBRAND ? INDIGO_LIGHT : ORANGE;
        // A break throws 16 faster particles, every fourth of them a spark; an expiry throws 6
        // slow dust particles only.
        int count = breaking ? 16 : 6;
        for (int i = 0; i < count; i++) {
            double theta = random.nextDouble() * Math.PI * 2;
            double phi = (random.nextDouble() - 0.5) * 2;
            double ring = Math.sqrt(1 - phi * phi);
            double dx = Math.cos(theta) * ring;
            double dz = Math.sin(theta) * ring;
            double speed = breaking ? 0.14 : 0.05;
            particle(mc, breaking && i % 4 == 0 ? ParticleTypes.ELECTRIC_SPARK : (i % 2 == 0 ? main : accent),
                    entity.getX() + dx * 1.1, cy + phi * 1.35, entity.getZ() + dz * 1.1,
                    dx * speed, phi * speed, dz * speed, 7 + random.nextInt(3));
        }
    }

    private static boolean near(Minecraft mc, Entity entity) {
        // Squared-distance test against 1600, i.e. within 40 blocks; with no player, no particles
        // are spawned.
        return mc.player != null && mc.player.distanceToSqr(entity) < 40 * 40;
    }

    private static int fadeTotal(int fadeKind) {
        return fadeKind == HonorguardStatePayload.BREAK ? BREAK_TICKS : EXPIRE_TICKS;
    }

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        if (STATES.isEmpty()) {
            return;
        }
        LivingEntity entity = event.getEntity();
        // Only kinds 0 and 1 are drawn; each may render on the same entity in the same frame.
        for (int kind = 0; kind <= 1; kind++) {
            State state = stateFor(entity, kind);
            if (state != null) {
                HonorguardRenderer.render(event.getPoseStack(), event.getMultiBufferSource(), entity, state,
                        event.getPartialTick());
            }
        }
    }
}
