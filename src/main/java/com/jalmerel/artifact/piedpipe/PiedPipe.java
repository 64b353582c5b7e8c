package com.jalmerel.artifact.piedpipe;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.item.PiedPipeItem;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.gremlow.GremlowInfestation;
import com.jalmerel.titan.gremlow.GremlowSwarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Titan hearing and the Pied Pipe control lifecycle.
 *
 * Every server tick the playing pipers are collected; every scan interval the
 * Titans in range of each piper hear it. Exposure accumulates while a Titan is
 * in range; once it reaches {@link PiedPipeResponses#exposureTicks} the Titan is
 * charmed. While charmed the Titan is marked with {@link TitanEntity#setPiedPipeState}
 * so the client can show it; when the charm ends, the state clears.
 */
@EventBusSubscriber(modid = "huntik")
public final class PiedPipe {

    private PiedPipe() {}

    /** Hearing range around the piper, in blocks. */
    public static final double RANGE = 24;

    /** Ticks between hearing scans. */
    public static final int SCAN_INTERVAL = 5;

    /**
     * A Titan sticks with its piper for at least this long before a rival may
     * take it over. Stops two pipers from yanking a Titan back and forth.
     */
    private static final int COMMITMENT = 40;

    /** Ticks without hearing before a charmed Titan fades. */
    private static final int GENERIC_GRACE = 30;

    /** The same for a conquistador guard. */
    private static final int GUARDIAN_GRACE = 15;

    /** One-shot listen pause of a compelled Titan, in ticks. */
    private static final int LISTEN_TICKS = 20;

    /**
     * A recalled Titan follows its piper at most this long before giving up, so a
     * Titan with no way to reach the recall point cannot follow forever.
     */
    private static final int MAX_FOLLOW_TICKS = 240;

    /** Client animation state names the renderer maps to the pipe animations. */
    public static final String ANIM_CHARMED_IDLE = "pied_pipe_charmed_idle";
    public static final String ANIM_BARRIER_DISABLE = "barrier_disable";
    public static final String ANIM_LISTEN = "pied_pipe_listen";
    public static final String ANIM_FOLLOW = "pied_pipe_follow";
    public static final String ANIM_RECALL = "pied_pipe_recall";

    /** Server-side response lifecycle, synced to clients as animation selection. */
    public enum Phase {
        /** Not charmed. */
        EXPOSED(0),
        /** Charmed and held near the piper. */
        CHARMED(4),
        /** A recall's one-shot listen pause. */
        LISTEN(1),
        /** Walking back with the piper. */
        FOLLOW(2),
        /** Stepping away to despawn, or recalled into its ball. */
        RECALL(3);

        public final byte sync;

        Phase(int sync) {
            this.sync = (byte) sync;
        }
    }

    /** A playing piper captured for one tick. */
    public record Session(UUID piper, LivingEntity entity, ServerLevel level, Vec3 position,
                          long startTick) {}

    /** Per-Titan charm state. */
    public static final class Charm {
        final TitanEntity titan;
        final PiedPipeResponse response;
        LivingEntity piper;
        int exposure;
        long lastHeard;
        long committedAt;
        long charmedAt = -1;
        Phase phase = Phase.EXPOSED;
        int phaseTicks;
        int swarmIndex;

        Charm(TitanEntity titan, PiedPipeResponse response) {
            this.titan = titan;
            this.response = response;
        }

        public boolean charmed() {
            return phase != Phase.EXPOSED;
        }

        public Phase phase() {
            return phase;
        }

        public LivingEntity piper() {
            return piper;
        }

        public PiedPipeResponse response() {
            return response;
        }
    }

    /** Playing pipers captured this tick, rebuilt every server tick. */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** NPC pipers reported via {@link #npcPlaying}, keyed by entity. */
    private static final Map<UUID, LivingEntity> NPC_PIPERS = new HashMap<>();
    /** All charm state, keyed by Titan. */
    private static final Map<UUID, Charm> CHARMS = new HashMap<>();

    /** Read-only view of this tick's playing pipers. */
    public static Map<UUID, Session> sessions() {
        return Collections.unmodifiableMap(SESSIONS);
    }

    /** Whether an entity is actively playing the Pied Pipe. */
    public static boolean playing(LivingEntity piper) {
        // Use must have lasted 8 ticks, so a brief tap of the pipe is not heard.
        return piper.isAlive() && !piper.isSpectator() && piper.isUsingItem()
                && piper.getUseItem().getItem() instanceof PiedPipeItem
                && piper.getTicksUsingItem() >= 8;
    }

    /**
     * Report an NPC piper for the current tick, so Titans can hear it like a
     * playing player.
     */
    public static void npcPlaying(LivingEntity piper) {
        // Only server entities are recorded; the map is emptied every server tick, so an NPC must
        // report itself each tick to stay a piper.
        if (!piper.level().isClientSide) {
            NPC_PIPERS.put(piper.getUUID(), piper);
        }
    }

    /** The charm state of a Titan, if it was ever targeted. */
    @Nullable
    public static Charm charm(TitanEntity titan) {
        return CHARMS.get(titan.getUUID());
    }

    /** Whether the Pied Pipe is currently controlling this Titan at all. */
    public static boolean charmed(TitanEntity titan) {
        Charm charm = CHARMS.get(titan.getUUID());
        return charm != null && charm.charmed();
    }

    /** Whether this Titan is under an involuntary compulsion, not just held still. */
    public static boolean compelled(TitanEntity titan) {
        Charm charm = CHARMS.get(titan.getUUID());
        return charm != null && (charm.phase == Phase.LISTEN
                || charm.phase == Phase.FOLLOW || charm.phase == Phase.RECALL);
    }

    /** Whether the conquistador guard override holds this Titan. */
    public static boolean guardSuppressed(TitanEntity titan) {
        Charm charm = CHARMS.get(titan.getUUID());
        return charm != null && charm.charmed()
                && charm.response == PiedPipeResponse.CONQUISTADOR_GUARD_OVERRIDE;
    }

    /**
     * Whether attacking {@code target} is forbidden for this Titan right now.
     */
    public static boolean forbidsAttack(TitanEntity titan, @Nullable Entity target) {
        Charm charm = CHARMS.get(titan.getUUID());
        if (charm == null || !charm.charmed() || target == null) {
            return false;
        }
        // A compelled Titan may attack nothing; a merely held one is barred only from the piper's
        // side.
        return compelled(titan) || protectedFrom(charm.piper, target);
    }

    /**
     * Animation state for the renderer, by charm phase.
     */
    public static String animationState(TitanEntity titan) {
        Charm charm = CHARMS.get(titan.getUUID());
        if (charm == null) {
            return "";
        }
        return switch (charm.phase) {
            case CHARMED -> ANIM_CHARMED_IDLE;
            case LISTEN -> ANIM_LISTEN;
            case FOLLOW -> ANIM_FOLLOW;
            case RECALL -> ANIM_RECALL;
            default -> "";
        };
    }

    /**
     * Force the charm with a known response, bypassing exposure.
     */
    public static boolean forceCharm(TitanEntity titan, LivingEntity piper) {
        PiedPipeResponse response = PiedPipeResponses.responseFor(titan);
        // Keeps existing state and its original response if the Titan already had a charm entry.
        Charm charm = CHARMS.computeIfAbsent(titan.getUUID(),
                id -> new Charm(titan, response));
        charm.piper = piper;
        charm.lastHeard = titan.level().getGameTime();
        charm.committedAt = charm.lastHeard;
        if (!charm.charmed()) {
            // An already-charmed Titan only gets its piper and timers refreshed, not restarted.
            begin(charm, charm.lastHeard);
        }
        return true;
    }

    /** Drop a Titan's charm state entirely. */
    public static boolean clear(TitanEntity titan) {
        Charm charm = CHARMS.remove(titan.getUUID());
        if (charm == null) {
            return false;
        }
        finish(charm);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();

        // Sessions are rebuilt from scratch each tick, so a piper who stops playing is gone the
        // same tick.
        SESSIONS.clear();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (playing(player)) {
                SESSIONS.put(player.getUUID(),
                        new Session(player.getUUID(), player, player.serverLevel(), player.position(), now));
            }
        }
        // NPC pipers join in exactly like players.
        for (LivingEntity npc : NPC_PIPERS.values()) {
            if (playing(npc) && npc.level() instanceof ServerLevel level) {
                SESSIONS.put(npc.getUUID(), new Session(npc.getUUID(), npc, level, npc.position(), now));
            }
        }
        // Cleared after use, so NPC reports last exactly one tick.
        NPC_PIPERS.clear();

        if (now % SCAN_INTERVAL == 0) {
            for (Session session : SESSIONS.values()) {
                // Notes every 10 ticks fall on every second scan, since 10 is a multiple of the
                // scan interval.
                if (now % 10 == 0) {
                    musicNotes(session);
                }
                Vec3 center = session.position();
                // The box query is refined to a sphere of radius RANGE around the piper's
                // position.
                for (TitanEntity titan : session.level().getEntitiesOfClass(TitanEntity.class,
                        session.entity().getBoundingBox().inflate(RANGE),
                        t -> t.distanceToSqr(center) <= RANGE * RANGE)) {
                    // The piper's level game time is used, which is the clock charm timers compare
                    // against, not the server tick count.
                    hear(titan, session.entity(), session.level().getGameTime());
                }
            }
        }

        if (!CHARMS.isEmpty()) {
            tickCharms();
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        SESSIONS.clear();
        NPC_PIPERS.clear();
        CHARMS.clear();
    }

    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof TitanEntity titan
                && forbidsAttack(titan, event.getNewAboutToBeSetTarget())) {
            event.setCanceled(true);
        }
    }

    /** One Titan hearing one piper for this scan window. */
    private static void hear(TitanEntity titan, LivingEntity piper, long now) {
        // A Titan already being recalled into its ball ignores the pipe.
        if (!titan.isAlive() || titan.isRemoved() || titan.isRecalling()) {
            return;
        }
        // A Titan already under another control mechanic does not hear the pipe.
        if (TitanControl.controlled(titan) || TitanControl.maintaining(titan)) {
            return;
        }
        PiedPipeResponse response = PiedPipeResponses.responseFor(titan);
        boolean owner = piper.getUUID().equals(titan.getOwnerUUID());
        // A tamed Titan never answers its owner's own pipe - except a Gremlow,
        // for which the pipe is a recall.
        if (owner && response != PiedPipeResponse.GREMLOW_RECALL) {
            return;
        }
        if (response == PiedPipeResponse.IMMUNE) {
            return;
        }

        // The response is fixed when the entry is created and kept for the life of the charm.
        Charm charm = CHARMS.computeIfAbsent(titan.getUUID(), id -> new Charm(titan, response));

        // The same piper under a new entity instance is not a rival.
        if (charm.piper != null && charm.piper != piper
                && charm.piper.getUUID().equals(piper.getUUID())) {
            charm.piper = piper;
        }

        if (charm.piper != null && charm.piper != piper) {
            // Rivalry: an established piper still in range holds within its
            // commitment window, and afterwards unless the intruder is much closer.
            Session holder = SESSIONS.get(charm.piper.getUUID());
            // The holder defends its Titan only while it is still playing, in the same level and
            // within range.
            boolean holderInRange = holder != null
                    && holder.level() == titan.level()
                    && titan.distanceToSqr(holder.position()) <= RANGE * RANGE;
            if (holderInRange && (now - charm.committedAt < COMMITMENT
                    || titan.distanceToSqr(piper) > titan.distanceToSqr(charm.piper) * 0.36)) {
                return;
            }
            charm.piper = piper;
            charm.committedAt = now;
            if (!charm.charmed()) {
                // An already-charmed Titan keeps its charm and simply switches pipers.
                charm.exposure = 0; // listening to a new piper starts fresh
            }
        }
        if (charm.piper == null) {
            charm.piper = piper;
            charm.committedAt = now;
        }
        charm.lastHeard = now;

        // A charmed Titan only has its piper and hearing time refreshed here.
        if (charm.charmed()) {
            return; // refresh only
        }
        // Exposure rises by one scan interval per scan, so it counts ticks in range: with a
        // threshold of 60 ticks the Titan is charmed on the twelfth scan.
        charm.exposure += SCAN_INTERVAL;
        // The owner's own pipe gets past the earlier owner check only for a Gremlow recall, and
        // then begins at once without building exposure.
        if (owner || charm.exposure >= PiedPipeResponses.exposureTicks(titan)) {
            begin(charm, now);
        }
    }

    /** Decision reached: commit to charmed and apply the response. */
    private static void begin(Charm charm, long now) {
        TitanEntity titan = charm.titan;
        charm.charmedAt = now;
        charm.phaseTicks = 0;
        if (charm.response == PiedPipeResponse.GREMLOW_RECALL) {
            // The whole swarm moves as one.
            List<? extends TitanEntity> swarm = GremlowSwarm.wholeSwarm(titan);
            // When no swarm is known, members are gathered within 64 blocks by swarm identity
            // instead.
            if (swarm == null) {
                swarm = titan.level().getEntitiesOfClass(TitanEntity.class,
                        titan.getBoundingBox().inflate(64.0),
                        other -> other.isAlive() && PiedPipeSwarm.sameSwarm(titan, other));
            }
            int order = 0;
            for (TitanEntity member : swarm) {
                Charm mc = CHARMS.computeIfAbsent(member.getUUID(),
                        id -> new Charm(member, PiedPipeResponse.GREMLOW_RECALL));
                // Members already finishing a recall are left alone so they are not sent back to
                // LISTEN.
                if (mc.phase == Phase.RECALL) {
                    continue;
                }
                mc.piper = charm.piper;
                mc.lastHeard = charm.lastHeard;
                mc.committedAt = now;
                mc.charmedAt = now;
                // Swarm order sets the follow spacing and picks which member plays notes; index 0
                // leads.
                mc.swarmIndex = order++;
                setPhase(mc, Phase.LISTEN);
                member.clearCombatIntent();
            }
            // The charmed Titan itself may be outside the gathered swarm; it still enters LISTEN
            // so it follows too.
            if (!swarm.contains(titan)) {
                setPhase(charm, Phase.LISTEN);
            }
            notes(titan, 4);
        } else {
            setPhase(charm, Phase.CHARMED);
            // A target on the piper's side is dropped at once rather than waiting for the next
            // tick.
            if (titan.getTarget() != null && protectedFrom(charm.piper, titan.getTarget())) {
                titan.clearCombatIntent();
            }
            notes(titan, 3);
        }
        // Posted for every charm start, including forced ones and each Gremlow recall trigger.
        NeoForge.EVENT_BUS.post(new PiedPipeEvent.Charmed(titan, charm.piper));
    }

    /** Advance every charm for this tick. */
    private static void tickCharms() {
        List<Charm> recalled = new ArrayList<>();
        Iterator<Charm> iterator = CHARMS.values().iterator();
        while (iterator.hasNext()) {
            Charm charm = iterator.next();
            TitanEntity titan = charm.titan;
            if (!titan.isAlive() || titan.isRemoved() || charm.piper == null
                    || (charm.piper.isRemoved() && !SESSIONS.containsKey(charm.piper.getUUID()))) {
                iterator.remove();
                continue;
            }
            long now = titan.level().getGameTime();

            // A charmed Gremlow recall stays heard as long as its piper keeps playing.
            if (charm.response == PiedPipeResponse.GREMLOW_RECALL && charm.charmed()
                    && SESSIONS.containsKey(charm.piper.getUUID())) {
                charm.lastHeard = now;
            }

            long silent = now - charm.lastHeard;
            if (!charm.charmed()) {
                // An uncharmed Titan missing two scans in a row, more than 10 ticks, is dropped
                // and loses all its exposure.
                if (silent > SCAN_INTERVAL * 2L) {
                    iterator.remove(); // fade: listening without deciding
                }
                continue;
            }
            // Another control mechanic takes precedence, except during RECALL, which is already
            // being finished.
            if (TitanControl.controlled(titan) && charm.phase != Phase.RECALL) {
                iterator.remove();
                finish(charm);
                continue;
            }
            int grace = charm.response == PiedPipeResponse.CONQUISTADOR_GUARD_OVERRIDE
                    ? GUARDIAN_GRACE : GENERIC_GRACE;
            // RECALL is exempt from the grace check so a finishing recall is always handled by
            // finishRecall and never cut short.
            if (silent > grace && charm.phase != Phase.RECALL) {
                iterator.remove();
                finish(charm);
                continue;
            }

            charm.phaseTicks++;
            switch (charm.phase) {
                case CHARMED -> tickCharmed(charm, now);
                case LISTEN -> {
                    // Navigation is stopped every tick so the Titan stays in place for the whole
                    // pause.
                    titan.getNavigation().stop();
                    titan.getLookControl().setLookAt(charm.piper, 30F, 30F);
                    // After 20 ticks of listening the Titan starts following.
                    if (charm.phaseTicks >= LISTEN_TICKS) {
                        setPhase(charm, Phase.FOLLOW);
                    }
                }
                case FOLLOW -> {
                    Vec3 point = recallPoint(charm);
                    titan.getLookControl().setLookAt(point.x, point.y + 1, point.z);
                    // Line up behind the recall point. Spacing grows with swarm
                    // order, so a swarm never walks stacked on one block.
                    if (charm.phaseTicks % 10 == 1) {
                        // Spacing grows from 1.5 blocks for the leader by 1.2 per member: the
                        // third member, index 2, aims 3.9 blocks behind the recall point.
                        double spacing = 1.5 + charm.swarmIndex * 1.2;
                        Vec3 toTitan = titan.position().subtract(point).multiply(1, 0, 1);
                        // When the Titan is almost exactly above the recall point the direction
                        // cannot be normalised, so it walks to the point itself.
                        Vec3 dest = toTitan.lengthSqr() > 1.0e-4
                                ? point.add(toTitan.normalize().scale(spacing))
                                : point;
                        titan.getNavigation().moveTo(dest.x, dest.y, dest.z, 0.9);
                    }
                    // Only the first Titan of the swarm plays notes.
                    if (charm.swarmIndex == 0 && charm.phaseTicks % 20 == 0) {
                        notes(titan, 1);
                    }
                    // The arrival radius grows with swarm order, 3 blocks for the leader plus the
                    // same 1.2 per member as the spacing, so trailing members count as arrived at
                    // their place in line.
                    double reach = 3.0 + charm.swarmIndex * 1.2;
                    if (titan.position().distanceToSqr(point) <= reach * reach
                            || charm.phaseTicks >= MAX_FOLLOW_TICKS) {
                        setPhase(charm, Phase.RECALL);
                    }
                }
                // Recalls are collected and finished after iterating, because finishRecall removes
                // and reinserts CHARMS entries, which would break this iterator.
                case RECALL -> recalled.add(charm);
                default -> {
                }
            }
        }
        // Each recalled charm is handled once, its RECALL phase lasting exactly one tick.
        for (Charm charm : recalled) {
            finishRecall(charm);
        }
    }

    /** One tick of a held charm. */
    private static void tickCharmed(Charm charm, long now) {
        TitanEntity titan = charm.titan;
        LivingEntity piper = charm.piper;

        if (titan.getTarget() != null && protectedFrom(piper, titan.getTarget())) {
            titan.clearCombatIntent();
        }
        if (titan.getTarget() == null) {
            // Watch the piper; an unowned Titan walks closer when far away.
            titan.getLookControl().setLookAt(piper, 30F, 30F);
            // Navigation is reissued only once every 20 ticks, and only for an unowned Titan more
            // than 6 blocks away; owned Titans keep their own movement.
            if (charm.phaseTicks % 20 == 1
                    && titan.distanceToSqr(piper) > 6.0 * 6.0
                    && titan.getOwnerUUID() == null) {
                titan.getNavigation().moveTo(piper, 0.6);
            }
        }
        // One note every 30 ticks while held.
        if (charm.phaseTicks % 30 == 0) {
            notes(titan, 1);
        }
        if (charm.response == PiedPipeResponse.CONQUISTADOR_GUARD_OVERRIDE
                && charm.phaseTicks % 10 == 0) {
            // Restates the held state.
            NeoForge.EVENT_BUS.post(new PiedPipeEvent.GuardianCharmed(titan, piper));
        }
    }

    private static Vec3 recallPoint(Charm charm) {
        // Follow the owner when there is one nearby; otherwise back to the piper.
        LivingEntity owner = charm.titan.getOwner();
        // The owner is followed only when alive, in the same level and within 64 blocks; otherwise
        // the Titan goes back to the piper.
        if (owner != null && owner.isAlive() && owner.level() == charm.titan.level()
                && owner.distanceToSqr(charm.titan) < 64.0 * 64.0) {
            return owner.position();
        }
        return charm.piper.position();
    }

    /** The recall walk reached the end: despawn, recall or re-charm. */
    private static void finishRecall(Charm charm) {
        TitanEntity titan = charm.titan;
        // Removed before any branch, so the re-charm branch below can put a fresh entry under the
        // same key.
        CHARMS.remove(titan.getUUID());
        if (!(titan.level() instanceof ServerLevel level)) {
            return;
        }
        // A clone is discarded instead of recalled, after a note and a puff at its position.
        if (PiedPipeSwarm.isClone(titan)) {
            // Clones leave with a last note and a puff.
            level.sendParticles(ParticleTypes.NOTE, titan.getX(),
                    titan.getY() + titan.getBbHeight() + 0.3, titan.getZ(),
                    0, 7 / 24.0, 0, 0, 1.0);
            level.sendParticles(ParticleTypes.POOF, titan.getX(),
                    titan.getY() + titan.getBbHeight() * 0.5, titan.getZ(),
                    4, 0.15, 0.15, 0.15, 0.01);
            titan.discard();
        } else if (titan.getOwnerUUID() != null) {
            // An owned Titan is recalled.
            titan.beginRecall();
            NeoForge.EVENT_BUS.post(new PiedPipeEvent.CharmEnded(titan, charm.piper));
        } else if (GremlowInfestation.onPipedAway(titan, charm.piper)) {
            // GremlowInfestation handled the piped-away Titan.
            NeoForge.EVENT_BUS.post(new PiedPipeEvent.CharmEnded(titan, charm.piper));
        } else {
            // Otherwise the Titan stays charmed under the default response.
            Charm again = new Charm(titan, PiedPipeResponse.DEFAULT_CHARM);
            again.piper = charm.piper;
            again.lastHeard = charm.lastHeard;
            again.committedAt = charm.committedAt;
            again.charmedAt = charm.charmedAt;
            CHARMS.put(titan.getUUID(), again);
            setPhase(again, Phase.CHARMED);
        }
    }

    /** Clear the visible state and report the end of the charm. */
    private static void finish(Charm charm) {
        // Always cleared to zero, even for a charm that never left EXPOSED.
        charm.titan.setPiedPipeState((byte) 0);
        // CharmEnded is posted only if the charm had actually started, and the phase is reset
        // afterwards so a second call posts nothing.
        if (charm.charmed()) {
            NeoForge.EVENT_BUS.post(new PiedPipeEvent.CharmEnded(charm.titan, charm.piper));
        }
        charm.phase = Phase.EXPOSED;
    }

    private static void setPhase(Charm charm, Phase phase) {
        charm.phase = phase;
        charm.phaseTicks = 0;
        // Each phase change syncs its byte to clients; zero is sent only by finish.
        charm.titan.setPiedPipeState(phase.sync);
    }

    /**
     * Whether {@code target} is the piper itself, one of its Titans, or an ally
     * of the piper.
     */
    static boolean protectedFrom(@Nullable LivingEntity piper, @Nullable Entity target) {
        if (piper == null || target == null) {
            return false;
        }
        if (target == piper) {
            return true;
        }
        if (target instanceof TitanEntity titan
                && piper.getUUID().equals(titan.getOwnerUUID())) {
            return true;
        }
        // Alliance is checked both ways plus faction friendship, so a one-sided team relation
        // still protects.
        return piper.isAlliedTo(target) || target.isAlliedTo(piper)
                || FactionRelationService.areFriendly(piper, target);
    }

    /** Spawn vanilla music-note particles above a Titan. */
    private static void notes(TitanEntity titan, int count) {
        if (!(titan.level() instanceof ServerLevel level)) {
            return;
        }
        for (int i = 0; i < count; i++) {
            double angle = titan.getRandom().nextDouble() * Math.PI * 2;
            double spread = Math.max(0.3, titan.getBbWidth() * 0.4);
            // With a count of zero the x offset selects the note colour;
            // alternate between two colours.
            level.sendParticles(ParticleTypes.NOTE,
                    titan.getX() + Math.cos(angle) * spread,
                    titan.getY() + titan.getBbHeight() + 0.25,
                    titan.getZ() + Math.sin(angle) * spread,
                    0, (i % 2 == 0 ? 7 : 5) / 24.0, 0, 0, 1.0);
        }
    }

    /** A music note in front of the piper. */
    private static void musicNotes(Session session) {
        LivingEntity entity = session.entity();
        // Place the note in front of and slightly below the eyes, where the pipe is held.
        Vec3 look = entity.getLookAngle();
        double x = entity.getX() + look.x * 0.9;
        double y = entity.getEyeY() - 0.35 + look.y * 0.6;
        double z = entity.getZ() + look.z * 0.9;
        // The note colour is picked at random from two.
        session.level().sendParticles(ParticleTypes.NOTE, x, y, z,
                0, (entity.getRandom().nextBoolean() ? 7 : 5) / 24.0, 0, 0, 1.0);
    }

    /**
     * Support command rendering: why a Titan behaves as it does, who it hears,
     * how exposed it is. Nothing here applies or ends control.
     */
    public static List<String> describe(TitanEntity titan, @Nullable LivingEntity viewer) {
        List<String> lines = new ArrayList<>();
        Charm charm = CHARMS.get(titan.getUUID());
        lines.add("Titan: " + titan.definition().id()
                + "  response: " + PiedPipeResponses.responseFor(titan)
                + "  susceptibility: " + PiedPipeResponses.susceptibility(titan)
                + "  needs " + PiedPipeResponses.exposureTicks(titan) + " ticks");
        if (charm == null) {
            lines.add("Not hearing any Pied Pipe.");
            return lines;
        }
        long now = titan.level().getGameTime();
        lines.add("Piper: " + (charm.piper == null ? "-" : charm.piper.getName().getString())
                + "  distance: " + (charm.piper == null ? "-"
                    : String.format("%.1f", Math.sqrt(titan.distanceToSqr(charm.piper)))));
        lines.add("Phase: " + charm.phase
                + "  exposure: " + charm.exposure
                + "  charmed for: " + (charm.charmedAt < 0 ? 0 : (now - charm.charmedAt) / 20.0) + "s"
                + "  swarm: " + PiedPipeSwarm.swarmId(titan).toString().substring(0, 8)
                + (PiedPipeSwarm.isClone(titan) ? " (clone)" : ""));
        return lines;
    }
}
