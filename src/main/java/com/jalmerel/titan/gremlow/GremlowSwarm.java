package com.jalmerel.titan.gremlow;

import com.jalmerel.artifact.piedpipe.PiedPipeSwarm;
import com.jalmerel.atlantis.AtlantisEvents;
import com.jalmerel.entity.GremlowEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.titan.TitanDefinition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime multiplication for the Gremlow titan. The original calls copies during a fight, a copy
 * killed in combat splits into more, and the swarm cap, calm timer, recall and Sonic disruption keep
 * the swarm bounded. All bookkeeping lives on the original (the root).
 */
public final class GremlowSwarm {

    /**
     * Holds only static helpers; all per-swarm data lives in State on the root.
     */
    private GremlowSwarm() {}

    /** Cap on the whole swarm: the original plus every live and pending copy. */
    public static final int MAX_SWARM = 100;

    /** Copies queued by one call of the original. */
    public static final int COPIES_PER_CALL = 3;
    /** Copies queued when a copy falls in combat. */
    public static final int COPIES_PER_SPLIT = 2;
    /** Ticks before the first copy of a split appears; each further one follows a tick later. */
    public static final int SPLIT_DELAY = 4;

    /** Minimum ticks between an original's calls, plus a random spread (~3 s). */
    public static final int CALL_INTERVAL_MIN = 60;
    public static final int CALL_INTERVAL_SPREAD = 20;

    /** Opening delays: without a bite, the first call waits for the fallback time of fighting. */
    public static final int FIRST_CALL_MIN = 20;
    public static final int FIRST_CALL_FALLBACK = 80;

    public static final int ORPHAN_TICKS = 40; // 2 s

    public static final double LEASH = 48.0;

    /** Calm window before a dissolve (~10 s). */
    public static final int CALM_TICKS = 200;

    /** Sonic disruption timings, per stack. */
    public static final int SONIC_SUPPRESS_TICKS = 120; // 6 s
    public static final int SONIC_STAGGER_TICKS = 30;
    public static final int SONIC_FEAR_TICKS = 30;

    // ── per-root swarm model ──────────────────────────────────────────

    /** Why a swarm or a copy was cleaned up. */
    public enum Cleanup {
        RECALL,
        PIED_PIPE,
        ROOT_DEFEATED,
        ROOT_REMOVED,
        ROOT_LOST,
        ORPHANED,
        CHUNK_UNLOAD,
        DIMENSION,
        CALM,
        COMMAND;

        /** Every reason except a chunk unload is visible. */
        public boolean visible() {
            return this != CHUNK_UNLOAD;
        }
    }

    /** A queued copy: when it is due, and where to spawn it (null means near the root). */
    private record Pending(long due, @Nullable Vec3 at) {}

    /** Swarm bookkeeping, held by the root. */
    public static final class State {
        /**
         * Can hold dead or removed entries between prunes, so counts and loops filter on isAlive
         * and isRemoved themselves.
         */
        private final List<GremlowEntity> members = new ArrayList<>();
        /**
         * Entries are added in due order, so tickRoot only needs to look at the head to find every
         * copy that is due.
         */
        private final ArrayDeque<Pending> pending = new ArrayDeque<>();
        private long nextCallAt;
        /** Set by the original's bite or a forced call; lets the first call happen at once. */
        private boolean openingBite;
        /**
         * -1 means no fight has started; it is set on the first tick a burst could start and
         * cleared by a calm dissolve or a disband.
         */
        private long fightStartedAt = -1;
        private long suppressedUntil;
        /** Game time the swarm went calm; -1 while fighting. */
        private long calmSince = -1;
        /** True while {@link #disband} runs, so relinking and multiplication are refused. */
        private boolean disbanding;
        /** The most recent cleanup reason; read by {@link #describe}. */
        @Nullable private Cleanup lastCleanup;

        /** Live copies. Excludes the root. */
        public int copies() {
            int n = 0;
            // Counts liveness itself rather than trusting the list, since members is pruned only
            // every 20 ticks.
            for (GremlowEntity m : members) if (m.isAlive() && !m.isRemoved()) n++;
            return n;
        }
        public int pending() { return pending.size(); }
        /** Total occupancy: the root, every live copy, and every queued copy. */
        public int total() { return 1 + copies() + pending.size(); }
        public long suppressedUntil() { return suppressedUntil; }
        @Nullable public Cleanup lastCleanup() { return lastCleanup; }
        public java.util.List<GremlowEntity> members() { return Collections.unmodifiableList(members); }
    }

    /** Room left under the swarm cap, counting queued copies. */
    public static int capacity(State s) {
        // Clamped at zero so callers can use the result directly as an upper bound on a burst.
        return Math.max(0, MAX_SWARM - s.total());
    }

    /**
     * Whether this Gremlow may add copies now: not an Atlantis actor, alive, not recalling, its swarm
     * not disbanding, allowed by {@link PiedPipeSwarm#maySwarm}, and not Sonic-suppressed.
     */
    public static boolean mayMultiply(GremlowEntity root) {
        State s = root.swarmState();
        // Atlantis actors are refused before anything else is checked.
        if (AtlantisEvents.isActor(root)) return false;
        return root.isAlive() && !root.isRemoved()
                && !root.isRecalling()
                && !s.disbanding
                && PiedPipeSwarm.maySwarm(root)
                && root.level().getGameTime() >= s.suppressedUntil;
    }

    /**
     * Server tick for a root. Spawns due copies, starts new calls while fighting, and runs the
     * calm→dissolve timer. Queued copies are dropped as soon as the root may no longer multiply.
     */
    public static void tickRoot(GremlowEntity root) {
        if (!(root.level() instanceof ServerLevel level)) return;
        State s = root.swarmState();
        long now = level.getGameTime();
        // Pruning runs once a second (every 20 ticks) rather than every tick; the counts stay
        // correct in between because they filter dead entries.
        if (now % 20L == 0L) prune(s);

        if (!s.pending.isEmpty()) {
            // Any cause that stops multiplication drops the whole queue, including split copies
            // waiting at a fallen copy's position.
            if (!mayMultiply(root)) {
                // Multiplication stopped mid-burst: queued copies must not appear now.
                s.pending.clear();
            } else {
                int spawned = 0;
                // Copies that are not yet due stay queued. Several copies that are due on the same
                // tick all spawn now.
                while (!s.pending.isEmpty() && s.pending.peek().due() <= now) {
                    Pending next = s.pending.poll();
                    // A failed spawn still uses up its queued entry, so that copy is lost rather
                    // than retried.
                    if (spawnCopy(level, root, next.at()) != null) spawned++;
                }
                // One sound is played per tick of spawns, however many copies appeared.
                if (spawned > 0) {
                    level.playSound(null, root.getX(), root.getY(), root.getZ(),
                            SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 0.35F, 1.8F);
                }
            }
        }

        // Calm check — a member with a live target also counts as fighting.
        LivingEntity target = root.getTarget();
        // A recalling root does not count as fighting by its own target, but any living member
        // with a living target keeps the swarm in a fight.
        boolean inFight = target != null && target.isAlive() && !root.isRecalling();
        for (GremlowEntity member : s.members) {
            if (member.isAlive() && member.getTarget() != null && member.getTarget().isAlive()) {
                inFight = true; break;
            }
        }
        // Only the first calm tick is recorded, so the calm window is measured from when the
        // fighting stopped.
        if (inFight) s.calmSince = -1;
        else if (s.calmSince < 0) s.calmSince = now;

        // Start a burst.
        if (target != null && target.isAlive() && mayMultiply(root)
                && capacity(s) > 0
                && root.titanAction() == TitanEntity.TitanAction.IDLE
                && !root.isStaggered()) {
            // A nextCallAt of 0 means no call is scheduled, either because the fight has not
            // opened yet or because a calm dissolve or a disband reset it.
            if (s.nextCallAt == 0) {
                if (s.fightStartedAt < 0) s.fightStartedAt = now;
                // Without a bite, the first call comes 80 ticks after fightStartedAt.
                if (s.openingBite || now - s.fightStartedAt >= FIRST_CALL_FALLBACK) {
                    s.nextCallAt = now; // first generation follows the opening rules
                }
            }
            // A due call waits until the root is on the ground.
            if (s.nextCallAt != 0 && now >= s.nextCallAt && root.onGround()) {
                // The burst is capped by the room left, so one call never goes past MAX_SWARM. For
                // example, with a room of 2 only 2 copies are queued.
                int burst = Math.min(COPIES_PER_CALL, capacity(s));
                // Called copies appear near the root 19 ticks later; the spot is checked at birth.
                long due = now + 19L;
                for (int i = 0; i < burst; i++) {
                    s.pending.add(new Pending(due, null));
                }
                root.setTitanAction(TitanEntity.TitanAction.GREMLOW_SWARM);
                root.getNavigation().stop();
                // Gives a gap of 60 to 80 ticks before the next call.
                s.nextCallAt = now + CALL_INTERVAL_MIN + root.getRandom().nextInt(CALL_INTERVAL_SPREAD + 1);
            }
        }

        // Calm → dissolve.
        if (s.calmSince >= 0 && now - s.calmSince > CALM_TICKS) {
            s.nextCallAt = 0;
            s.openingBite = false;
            s.fightStartedAt = -1;
            if (!s.members.isEmpty() || !s.pending.isEmpty()) {
                // Nothing is disbanded or healed when there are no members and nothing is queued.
                disband(root, Cleanup.CALM);
                restore(root); // members are gone; root is back to normal
            }
        }
    }

    /**
     * Queues a call at once, if this is an original that may multiply and has room. Also marks the
     * fight as started. Returns whether any copies were queued.
     */
    public static boolean callNow(GremlowEntity root) {
        // Copies are refused here, so only an original can start a call.
        if (!(root.level() instanceof ServerLevel level) || root.isSwarmClone() || !mayMultiply(root)) return false;
        State s = root.swarmState();
        int burst = Math.min(COPIES_PER_CALL, capacity(s));
        if (burst <= 0) return false;
        long now = level.getGameTime();
        for (int i = 0; i < burst; i++) {
            // This uses the same 19-tick delay as a regular call in tickRoot.
            s.pending.add(new Pending(now + 19L, null));
        }
        root.setTitanAction(TitanEntity.TitanAction.GREMLOW_SWARM);
        root.getNavigation().stop();
        // This marks the fight as started and not calm, so the next regular call follows the same
        // 60 to 80 tick spacing.
        s.openingBite = true;
        s.fightStartedAt = now;
        s.calmSince = -1;
        s.nextCallAt = now + CALL_INTERVAL_MIN + root.getRandom().nextInt(CALL_INTERVAL_SPREAD + 1);
        return true;
    }

    /** Heals the original to full once its swarm has calmed down, with a small effect. */
    private static void restore(GremlowEntity root) {
        if (!root.isAlive() || root.isRemoved() || !(root.level() instanceof ServerLevel level)) return;
        // The root is healed only after a calm dissolve, never after a recall or a defeat.
        if (root.getHealth() < root.getMaxHealth()) root.setHealth(root.getMaxHealth());
        level.sendParticles(ParticleTypes.WITCH, root.getX(), root.getY(0.5), root.getZ(),
                10, 0.25, 0.2, 0.25, 0.04);
        level.sendParticles(ParticleTypes.HEART, root.getX(), root.getY() + root.getBbHeight() + 0.2, root.getZ(),
                2, 0.15, 0.05, 0.15, 0.0);
        level.playSound(null, root.getX(), root.getY(), root.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.8F, 1.6F);
    }

    /** An original's bite lets its first call happen at once. */
    public static void noteBite(GremlowEntity root) {
        if (!root.isSwarmClone()) root.swarmState().openingBite = true;
    }

    /** Drop dead or removed members. */
    private static void prune(State s) {
        // Dropping dead entries also frees their swarm indices for freeIndex.
        s.members.removeIf(member -> !member.isAlive() || member.isRemoved());
    }

    // ── copy death: the multiply half ─────────────────────────────────

    /**
     * A copy was defeated. Drop it from the roster and, when it was a combat death (not a dissolve)
     * and the root may multiply, queue up to {@link #COPIES_PER_SPLIT} copies at its position.
     * Queued copies count toward {@link #capacity}, so splits never push the swarm past the cap.
     */
    public static void onCopyDefeated(GremlowEntity copy, DamageSource source) {
        GremlowEntity root = copy.swarmRoot();
        if (root == null) return;
        if (!(copy.level() instanceof ServerLevel level)) return;
        State s = root.swarmState();
        // The copy is removed before the cap is checked, so its slot counts as room for its own
        // split.
        s.members.remove(copy);
        level.sendParticles(ParticleTypes.WITCH, copy.getX(), copy.getY(0.5), copy.getZ(), 5, 0.2, 0.2, 0.2, 0.03);
        // Dissolved copies and deaths that are not from combat never split.
        if (copy.isDissolving() || !GremlowEntity.isCombatDeath(source)) return;
        if (!mayMultiply(root)) return;
        // A burst of 0 queues nothing. For example, a copy that dies at tick 1000 queues copies
        // due at 1004 and 1005.
        int burst = Math.min(COPIES_PER_SPLIT, capacity(s));
        Vec3 here = copy.position();
        for (int i = 0; i < burst; i++) {
            s.pending.add(new Pending(level.getGameTime() + SPLIT_DELAY + i, here));
        }
    }

    /** Removes a copy from its root's roster, if the root has a swarm. */
    public static void forget(GremlowEntity root, GremlowEntity copy) {
        State s = root.swarmStateIfAny();
        if (s == null) return;
        s.members.remove(copy);
    }

    /**
     * Re-links a copy to its root. Succeeds when it is already a member, or when the swarm is not
     * disbanding and has room.
     */
    public static boolean relink(GremlowEntity root, GremlowEntity copy) {
        State s = root.swarmState();
        // This check comes first so that a copy that is already a member still links while the
        // swarm is disbanding or full.
        if (s.members.contains(copy)) return true;
        if (s.disbanding || capacity(s) <= 0) return false;
        s.members.add(copy);
        return true;
    }

    // ── bookkeeping: enumeration + teardown (recall / Pipe / death / calm) ──

    /**
     * Puts the whole swarm away: clears queued copies, dissolves every live copy with the given
     * reason, records that reason and resets the call timers. While the copies dissolve the swarm
     * counts as disbanding, so none of them can be re-linked and no new copies can be called.
     */
    public static void disband(GremlowEntity root, Cleanup reason) {
        State s = root.swarmStateIfAny();
        if (s == null) return;
        // The flag is set before any copy dissolves and is lowered only after all of them have, so
        // relink and mayMultiply refuse during teardown.
        s.disbanding = true;
        s.pending.clear();
        // The loop walks a snapshot, and the roster is emptied first, so changes to members made
        // during dissolve cannot disturb the loop.
        java.util.List<GremlowEntity> members = new java.util.ArrayList<>(s.members);
        s.members.clear();
        for (GremlowEntity member : members) {
            if (!member.isAlive() || member.isRemoved()) continue;
            member.dissolve(reason);
        }
        s.disbanding = false;
        s.lastCleanup = reason;
        s.nextCallAt = 0;
        s.openingBite = false;
        s.fightStartedAt = -1;
    }

    // ── spawning ──────────────────────────────────────────────────────

    /**
     * Spawns one copy at a free spot around {@code near} (or the root when null), aimed at the
     * root's target. Returns it, or null when the swarm is full, no legal spot was found, or the
     * entity could not be added — that burst slot is then lost.
     */
    @Nullable
    private static GremlowEntity spawnCopy(ServerLevel level, GremlowEntity root, @Nullable Vec3 near) {
        State s = root.swarmState();
        // This slot was already taken off the queue, so only live copies and the root are counted
        // against the cap here.
        if (s.copies() + 1 /*root*/ >= MAX_SWARM) return null;
        EntityType<?> type = ModEntities.titan(TitanDefinition.GREMLOW);
        Vec3 center = near != null ? near : root.position();
        Vec3 spot = findSpot(level, type, center, root);
        if (spot == null) return null;
        if (!(type.create(level) instanceof GremlowEntity fresh)) return null;

        // The index is chosen before the entity is added. If the add fails, the index is simply
        // unused.
        fresh.becomeCloneOf(root, freeIndex(s));
        fresh.moveTo(spot.x, spot.y, spot.z, root.getRandom().nextFloat() * 360F, 0F);
        fresh.setYHeadRot(fresh.getYRot());
        // Share the root's prey.
        LivingEntity target = root.getTarget();
        if (target != null && target.isAlive() && fresh.canAttack(target)) fresh.setTarget(target);
        // The copy joins the roster only after the level accepts it, so rejected entities never
        // count toward the cap.
        if (!level.addFreshEntity(fresh)) return null;

        s.members.add(fresh);
        // Witch sparks and portal dust mark the new copy; the sound plays once per burst in tickRoot.
        level.sendParticles(ParticleTypes.WITCH, spot.x, spot.y + 0.4, spot.z,
                8, 0.25, 0.2, 0.25, 0.05);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, spot.x, spot.y + 0.3, spot.z,
                5, 0.2, 0.15, 0.2, 0.02);
        return fresh;
    }

    /**
     * Lowest swarm index no live member holds. Index 0 is left to the root; falls back to the last
     * index when all are taken.
     */
    private static int freeIndex(State s) {
        boolean[] used = new boolean[MAX_SWARM];
        for (GremlowEntity member : s.members) {
            // Dead members do not reserve an index, even before a prune.
            if (!member.isAlive()) continue;
            int index = member.swarmIndex();
            if (index > 0 && index < MAX_SWARM) used[index] = true;
        }
        for (int i = 1; i < MAX_SWARM; i++) if (!used[i]) return i;
        // If every index is taken, index 99 is reused and may then be shared by two copies.
        return MAX_SWARM - 1;
    }

    /**
     * Looks for a block-centred spot near {@code center} with a sturdy floor, no fluid and room for
     * the entity. Tries 12 random directions (the first very close, the rest up to about three blocks
     * out), each at a few heights around the center.
     */
    @Nullable
    private static Vec3 findSpot(ServerLevel level, EntityType<?> type,
                                 Vec3 center,
                                 GremlowEntity root) {
        RandomSource rng = root.getRandom();
        for (int i = 0; i < 12; i++) {
            double angle = rng.nextDouble() * Math.PI * 2.0;
            // The first try sits almost on the center. Later tries land 0.9 to 3.1 blocks out.
            double radius = i == 0 ? 0.4 : 0.9 + rng.nextDouble() * 2.2;
            // Coordinates are snapped to block centres so that the floor and fluid checks match
            // the spawn box.
            double x = Mth.floor(center.x + Math.cos(angle) * radius) + 0.5;
            double z = Mth.floor(center.z + Math.sin(angle) * radius) + 0.5;
            // Search a small band of heights: level first, then alternating up and down.
            for (int dy : new int[]{0, 1, -1, 2, -2, -3}) {
                int y = Mth.floor(center.y + 0.5) + dy;
                BlockPos below = BlockPos.containing(x, y - 1, z);
                // A copy never stands on fluid, air or a floor without a sturdy top face.
                if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) continue;
                BlockPos feet = BlockPos.containing(x, y, z);
                if (!level.getFluidState(feet).isEmpty()) continue;
                if (!level.noCollision(type.getSpawnAABB(x, y, z))) continue;
                return new Vec3(x, y, z);
            }
        }
        return null;
    }

    // ── Sonic + shared-contract plumbing ──────────────────────────────

    /** The swarm root of a Gremlow, or null for anything else or a Gremlow without one. */
    @Nullable
    public static GremlowEntity rootOf(@Nullable TitanEntity member) {
        return member instanceof GremlowEntity g ? g.swarmRoot() : null;
    }

    /** The entity that stands for this one: a copy's root when it has one, otherwise itself. */
    public static TitanEntity anchor(TitanEntity subject) {
        // Only a copy with a known root is replaced by its root; an original or a copy that has
        // lost its root stands for itself.
        if (subject instanceof GremlowEntity g && g.isSwarmClone()) {
            GremlowEntity root = g.swarmRoot();
            if (root != null) return root;
        }
        return subject;
    }

    public static boolean isCopy(@Nullable TitanEntity subject) {
        return subject instanceof GremlowEntity g && g.isSwarmClone();
    }

    /**
     * Every live member of a Gremlow's swarm, root first. A Gremlow without a root answers for
     * itself; anything that is not a Gremlow gives null.
     */
    @Nullable
    public static java.util.List<TitanEntity> wholeSwarm(TitanEntity subject) {
        if (!(subject instanceof GremlowEntity g)) return null;
        GremlowEntity root = g.swarmRoot();
        java.util.List<TitanEntity> out = new java.util.ArrayList<>();
        // A root that holds State still reports its own swarmRoot, so it takes the branch below.
        if (root == null) { out.add(g); return out; } // a Gremlow without a root answers for only itself
        out.add(root);
        State s = root.swarmStateIfAny();
        if (s != null) for (GremlowEntity c : s.members) {
            if (c.isAlive() && !c.isRemoved()) out.add(c);
        }
        return out;
    }

    /**
     * A Sonic hit on a Gremlow: staggers and frightens it, then suppresses its swarm's multiplication
     * and drops queued copies, all scaled by {@code stacks}. Suppression is only ever extended.
     */
    public static void sonicDisrupt(GremlowEntity struck, @Nullable LivingEntity source, int stacks) {
        if (struck.level().isClientSide || !struck.isAlive()) return;
        // A stack count of 0 or less still counts as one stack. For example, 2 stacks give 60
        // ticks of stagger and fear and 240 ticks of suppression.
        int scale = Math.max(1, stacks);
        struck.sonicStagger(source == null ? null : source.position(), SONIC_STAGGER_TICKS * scale, SONIC_FEAR_TICKS * scale);
        GremlowEntity root = struck.swarmRoot();
        if (root == null) return;
        State state = root.swarmState();
        // Max keeps a longer suppression that is already running, so a weaker hit never shortens
        // it.
        state.suppressedUntil = Math.max(state.suppressedUntil,
                struck.level().getGameTime() + (long) SONIC_SUPPRESS_TICKS * scale);
        // Queued copies are dropped even though a copy's stagger has no effect on the root's
        // queue.
        state.pending.clear();
        if (root.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.NOTE, struck.getX(), struck.getY() + struck.getBbHeight() + 0.3,
                    struck.getZ(), 0, 0.0, 0.0, 0.0, 1.0);
        }
    }

    // ── debug/inspect ─────────────────────────────────────────────────

    /**
     * Debug lines for a Gremlow: ids, health, owner, target and state flags, plus the swarm's counts,
     * suppression and last cleanup when it has a root.
     */
    public static java.util.List<String> describe(GremlowEntity g) {
        java.util.List<String> out = new java.util.ArrayList<>();
        GremlowEntity root = g.swarmRoot();
        // A lost root means there is no swarm line below, even for an original.
        State s = root == null ? null : root.swarmState();
        long now = g.level().getGameTime();

        out.add("Gremlow " + g.getUUID().toString().substring(0, 8)
                + (g.isSwarmClone() ? "  COPY #" + g.swarmIndex()
                        : "  ORIGINAL") + "  HP "
                + String.format("%.1f/%.0f", g.getHealth(), g.getMaxHealth()));
        out.add("Root: " + (g.rootId() == null ? "-" : g.rootId().toString().substring(0, 8))
                + (root == null ? " (lost)" : "")
                + "  swarm: " + PiedPipeSwarm.swarmId(g).toString().substring(0, 8)
                + "  owner: " + (g.getOwnerUUID() == null ? (g.isWild() ? "wild" : "-")
                : g.getOwnerUUID().toString().substring(0, 8)));
        out.add("Target: " + (g.getTarget() == null ? "-" : g.getTarget().getName().getString())
                + "  staggered: " + g.isStaggered() + "  frightened: " + g.isFrightened());
        if (s != null) {
            out.add("Swarm: " + s.total() + "/" + MAX_SWARM
                    + " (copies " + s.copies() + ", pending " + s.pending()
                    + ", room " + capacity(s) + ")  may multiply: " + mayMultiply(root)
                    + "  suppressed: "
                    + Math.max(0.0, (s.suppressedUntil() - now) / 20.0) + "s"
                    + "  last cleanup: " + (s.lastCleanup() == null ? "-" : s.lastCleanup()));
        }
        return out;
    }
}
