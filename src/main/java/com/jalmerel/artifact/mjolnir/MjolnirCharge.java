package com.jalmerel.artifact.mjolnir;

import com.jalmerel.entity.MjolnirEntity;
import com.jalmerel.network.MjolnirStatePayload;
import com.jalmerel.npc.SeekerNpcEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Mjolnir's charge sessions: the wielder spins the hammer and builds up Kinetic Charge, then
 * throws it on release.
 *
 * <ul>
 *   <li>An ordinary wielder first waits {@link MjolnirArtifact#PREPARE_TICKS} for an assistant,
 *       then spins alone, reaching at most {@link MjolnirArtifact#SOLO_CAP}% over
 *       {@link MjolnirArtifact#SOLO_CHARGE_TICKS}.</li>
 *   <li>A Seeker assisting within {@link MjolnirArtifact#ASSIST_RANGE} (a crouching player, or a
 *       companion of the wielder) or a master wielder charges 0 to 100% over
 *       {@link MjolnirArtifact#COOP_CHARGE_TICKS}; the assist breaks beyond
 *       {@link MjolnirArtifact#ASSIST_BREAK_RANGE}.</li>
 *   <li>Full charge is held for {@link MjolnirArtifact#FULL_HOLD_TICKS} and then thrown.</li>
 *   <li>Release below {@link MjolnirArtifact#MIN_THROW_CHARGE}% throws nothing; an interrupt locks
 *       the wielder out for {@link MjolnirArtifact#INTERRUPT_LOCK_TICKS}.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "huntik")
public final class MjolnirCharge {

    /** Session states; the ordinal is what the client receives, so the order is fixed. */
    public enum State {
        /**
         * New states go at the end; inserting one shifts the ordinals the client reads.
         */
        WAITING_FOR_ASSIST,
        SOLO_CHARGE,
        COOP_CHARGE,
        FULL
    }

    /** One spinning wielder, with its assistant and, for scripted strikes, its target. */
    public static final class Session {
        /**
         * Its UUID is the session's key in SESSIONS.
         */
        public final LivingEntity primary;
        @Nullable
        public LivingEntity assistant;
        @Nullable
        public final LivingEntity target;
        /**
         * Fixed at start. A master skips the wait and the solo cap, and keeps its charge if the
         * assist breaks.
         */
        public final boolean master;
        public State state = State.WAITING_FOR_ASSIST;
        /** Kinetic Charge in percent, 0 to 100. */
        public double charge;
        /** Ticks spent in the current state. */
        public int stateTicks;

        Session(LivingEntity primary, boolean master, @Nullable LivingEntity target) {
            this.primary = primary;
            this.master = master;
            this.target = target;
        }

        /**
         * Floors the charge, so 99.9 reports 99 while FULL needs charge to reach 100.
         */
        public int percent() {
            return (int) Math.floor(charge);
        }

        /**
         * Every state change restarts the tick count used by PREPARE_TICKS and FULL_HOLD_TICKS.
         */
        void enter(State next) {
            state = next;
            stateTicks = 0;
        }
    }

    /** Sessions keyed by the wielder's UUID. */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** Interrupted wielders: game time until which they cannot begin again. */
    private static final Map<UUID, Long> LOCKS = new HashMap<>();

    private MjolnirCharge() {}

    @Nullable
    public static Session session(UUID primary) {
        return SESSIONS.get(primary);
    }

    /** The session this entity spins or assists, or null. */
    @Nullable
    public static Session sessionOf(LivingEntity entity) {
        // An entity sits in at most one session. begin and beginScripted refuse anyone already
        // charging, and join refuses an occupied assistant.
        Session own = SESSIONS.get(entity.getUUID());
        if (own != null) {
            return own;
        }
        for (Session session : SESSIONS.values()) {
            if (session.assistant == entity) {
                return session;
            }
        }
        return null;
    }

    public static boolean isAssisting(LivingEntity entity) {
        Session session = sessionOf(entity);
        return session != null && session.assistant == entity;
    }

    /** Whether a charge holds this entity, as wielder or as assistant. */
    public static boolean occupies(LivingEntity entity) {
        return sessionOf(entity) != null;
    }

    /** Ticks left of the lock-out after an interrupt; 0 when free. */
    public static long lockLeft(LivingEntity entity) {
        Long until = LOCKS.get(entity.getUUID());
        if (until == null) {
            return 0L;
        }
        // Example: lock until 1200 at game time 1150 leaves 50. Expired entries are removed only
        // when read here or at server stop.
        long left = until - entity.level().getGameTime();
        if (left <= 0L) {
            LOCKS.remove(entity.getUUID());
            return 0L;
        }
        return left;
    }

    /** Starts spinning the held hammer; does nothing while a session, a lock or a cooldown is on. */
    public static void begin(ServerPlayer player, ItemStack stack) {
        // An assistant cannot start its own spin. The cooldown is per stack, so each hammer keeps
        // its own cooldown.
        if (SESSIONS.containsKey(player.getUUID()) || isAssisting(player) || lockLeft(player) > 0L
                || MjolnirArtifact.cooldown(player.getServer(), stack) > 0L) {
            return;
        }
        start(player, null);
    }

    /**
     * The story Thunder Release: {@code primary} spins with {@code assistant} and throws at
     * {@code target} once full. Returns the refusal, or null when started.
     */
    @Nullable
    public static String beginScripted(LivingEntity primary, LivingEntity assistant, LivingEntity target) {
        if (primary == assistant) {
            return "the primary cannot assist itself";
        }
        if (!MjolnirArtifact.isMjolnir(primary.getMainHandItem())) {
            return "the primary does not hold Mjolnir";
        }
        if (occupies(primary)) {
            return "the primary is already charging";
        }
        Session session = start(primary, target);
        // force skips the Seeker and range checks, but the other join checks still apply.
        String refusal = join(session, primary, assistant, true);
        if (refusal != null) {
            // A refused start is removed again, and the clients are told it ended. No lock is set.
            end(session);
        }
        return refusal;
    }

    private static Session start(LivingEntity primary, @Nullable LivingEntity target) {
        boolean master = MjolnirArtifact.canSoloWield(primary);
        Session session = new Session(primary, master, target);
        SESSIONS.put(primary.getUUID(), session);
        // A master skips WAITING_FOR_ASSIST and SOLO_CHARGE.
        if (master) {
            session.enter(State.COOP_CHARGE);
        }
        send(session);
        return session;
    }

    /**
     * Adds {@code assistant} to the session. {@code force} skips the Seeker and range checks.
     * Returns the refusal, or null when joined.
     */
    @Nullable
    public static String join(Session session, LivingEntity primary, LivingEntity assistant, boolean force) {
        // Guards against a stale session that was already ended or replaced.
        if (session.primary != primary || SESSIONS.get(primary.getUUID()) != session) {
            return "that is not this primary's charge";
        }
        if (assistant == primary) {
            return "a wielder cannot assist itself";
        }
        if (session.assistant != null) {
            return session.assistant.getName().getString() + " already assists";
        }
        if (occupies(assistant)) {
            return assistant.getName().getString() + " is busy with another charge";
        }
        if (!force && !MjolnirArtifact.isSeeker(assistant)) {
            return assistant.getName().getString() + " is not a Seeker";
        }
        if (!force && assistant.distanceTo(primary) > MjolnirArtifact.ASSIST_RANGE) {
            return assistant.getName().getString() + " is too far away";
        }
        session.assistant = assistant;
        // Joining at full keeps FULL and its hold count.
        if (session.state != State.FULL) {
            // The charge is kept, so a solo spin at 40% carries on cooperatively from 40%.
            session.enter(State.COOP_CHARGE);
        }
        send(session);
        return null;
    }

    /** Throws the hammer at the charge reached; below the minimum nothing is thrown. */
    public static void release(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session != null) {
            release(session);
        }
    }

    private static void release(Session session) {
        // The session ends first, so every early return below still ends it. Below the minimum the
        // hammer stays in hand and no cooldown is set.
        end(session);
        LivingEntity primary = session.primary;
        InteractionHand hand = MjolnirArtifact.heldHand(primary);
        int charge = session.percent();
        if (hand == null || charge < MjolnirArtifact.MIN_THROW_CHARGE
                || !(primary.level() instanceof ServerLevel level)) {
            return;
        }
        boolean full = session.state == State.FULL;
        // The copy is thrown and the hand emptied, so the hammer exists only once, as the thrown
        // entity.
        ItemStack stack = primary.getItemInHand(hand).copy();
        primary.setItemInHand(hand, ItemStack.EMPTY);
        MjolnirArtifact.setCooldown(level.getServer(), stack,
                full ? MjolnirArtifact.FULL_COOLDOWN_TICKS : MjolnirArtifact.PARTIAL_COOLDOWN_TICKS);
        // If the target has died, the throw follows the wielder's look instead.
        Vec3 direction = session.target != null && session.target.isAlive()
                ? session.target.getEyePosition().subtract(primary.getEyePosition())
                : primary.getLookAngle();
        MjolnirEntity.launch(level, primary,
                session.assistant == null ? null : session.assistant.getUUID(),
                stack, charge, full, direction);
    }

    /** Ends the session without a throw, tells the wielder why and locks them out a while. */
    public static void interrupt(Session session, String messageKey) {
        // A session already released or replaced is left alone, so a throw is never followed by a
        // lock.
        if (SESSIONS.get(session.primary.getUUID()) != session) {
            return;
        }
        end(session);
        LivingEntity primary = session.primary;
        // Example: at game time 1000 the lock runs until 1000 + INTERRUPT_LOCK_TICKS.
        LOCKS.put(primary.getUUID(), primary.level().getGameTime() + MjolnirArtifact.INTERRUPT_LOCK_TICKS);
        // Only a Mjolnir use is stopped; any other item in use is left alone.
        if (primary.isUsingItem() && MjolnirArtifact.isMjolnir(primary.getUseItem())) {
            primary.stopUsingItem();
        }
        Component message = Component.translatable(messageKey).withStyle(ChatFormatting.RED);
        if (primary instanceof ServerPlayer player) {
            player.displayClientMessage(message, true);
        }
        // end has already run, but the assistant field is still set, so the helper is told too.
        if (session.assistant instanceof ServerPlayer helper) {
            helper.displayClientMessage(message, true);
        }
    }

    /** Admin: sets the wielder's charge. False when the player is not spinning. */
    public static boolean debugCharge(ServerPlayer player, int percent) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) {
            return false;
        }
        // Clamped to 0..100; for example, 150 becomes 100.
        session.charge = Math.clamp(percent, 0, 100);
        if (session.charge >= 100.0D) {
            session.enter(State.FULL);
        } else if (session.state == State.FULL || session.state == State.WAITING_FOR_ASSIST) {
            session.enter(session.assistant != null || session.master ? State.COOP_CHARGE : State.SOLO_CHARGE);
        }
        send(session);
        return true;
    }

    /** One line on the entity's charge, for commands. */
    public static String describe(LivingEntity entity) {
        Session session = sessionOf(entity);
        if (session == null) {
            long lock = lockLeft(entity);
            return lock > 0L ? "none (locked " + lock + " ticks)" : "none";
        }
        StringBuilder text = new StringBuilder();
        if (session.assistant == entity) {
            text.append("assisting ").append(session.primary.getName().getString()).append(", ");
        }
        text.append(session.state.name().toLowerCase(Locale.ROOT)).append(' ')
                .append(session.percent()).append('%');
        if (session.assistant != null && session.assistant != entity) {
            text.append(" with ").append(session.assistant.getName().getString());
        }
        if (session.master) {
            text.append(" (master)");
        }
        if (session.target != null) {
            text.append(" -> ").append(session.target.getName().getString());
        }
        return text.toString();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (SESSIONS.isEmpty()) {
            return;
        }
        // Ticking can end sessions, so the loop walks a copy of the values. The check skips any
        // session ended earlier in the same pass.
        for (Session session : new ArrayList<>(SESSIONS.values())) {
            if (SESSIONS.get(session.primary.getUUID()) == session) {
                tick(session);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static and would otherwise keep entities from a stopped server into the
        // next one.
        SESSIONS.clear();
        LOCKS.clear();
    }

    private static void tick(Session session) {
        LivingEntity primary = session.primary;
        // The wielder is checked first; losing the hammer or dying interrupts the spin and locks
        // the wielder out.
        if (!primary.isAlive() || primary.isRemoved() || MjolnirArtifact.heldHand(primary) == null) {
            interrupt(session, "message.huntik.mjolnir.interrupted");
            return;
        }
        LivingEntity assistant = session.assistant;
        // The level check comes first, because a distance between entities in different levels has
        // no meaning.
        if (assistant != null && (!assistant.isAlive() || assistant.level() != primary.level()
                || assistant.distanceTo(primary) > MjolnirArtifact.ASSIST_BREAK_RANGE)) {
            // The assist breaks: an ordinary wielder falls back to the solo cap.
            session.assistant = null;
            if (!session.master) {
                session.charge = Math.min(session.charge, MjolnirArtifact.SOLO_CAP);
                // This also applies from FULL: an ordinary wielder drops back to solo, capped at
                // SOLO_CAP.
                session.enter(State.SOLO_CHARGE);
            }
        }
        // The search runs every tick while waiting or charging solo.
        if (session.assistant == null && !session.master && session.state != State.FULL) {
            LivingEntity helper = findAssistant(session);
            if (helper != null) {
                // The result is ignored; a refused helper is simply tried again next tick.
                join(session, primary, helper, false);
            }
        }
        // The count rises before the checks, so WAITING lasts exactly PREPARE_TICKS ticks.
        session.stateTicks++;
        switch (session.state) {
            case WAITING_FOR_ASSIST -> {
                if (session.stateTicks >= MjolnirArtifact.PREPARE_TICKS) {
                    session.enter(State.SOLO_CHARGE);
                }
            }
            // Example: a cap of 50 over 100 ticks adds 0.5 a tick. A solo spin never reaches FULL.
            case SOLO_CHARGE -> session.charge = Math.min(MjolnirArtifact.SOLO_CAP,
                    session.charge + (double) MjolnirArtifact.SOLO_CAP / MjolnirArtifact.SOLO_CHARGE_TICKS);
            case COOP_CHARGE -> {
                // Example: with 100 ticks, 1% a tick; joining at 40% reaches full 60 ticks later.
                session.charge = Math.min(100.0D, session.charge + 100.0D / MjolnirArtifact.COOP_CHARGE_TICKS);
                if (session.charge >= 100.0D) {
                    session.enter(State.FULL);
                }
            }
            case FULL -> {
                // A scripted strike goes off at once; a wielder may hold full power a while.
                if (session.target != null || session.stateTicks >= MjolnirArtifact.FULL_HOLD_TICKS) {
                    // release has already sent the end state to the clients, so the update below
                    // is skipped.
                    release(session);
                    return;
                }
            }
        }
        send(session);
    }

    /** The nearest Seeker in assist range willing to help: a crouching player or the wielder's companion. */
    @Nullable
    private static LivingEntity findAssistant(Session session) {
        LivingEntity primary = session.primary;
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        // The box reaches past the range at its corners, so the exact distance is checked again
        // below.
        for (LivingEntity candidate : primary.level().getEntitiesOfClass(LivingEntity.class,
                primary.getBoundingBox().inflate(MjolnirArtifact.ASSIST_RANGE))) {
            if (candidate == primary || !candidate.isAlive() || occupies(candidate)
                    || !MjolnirArtifact.isSeeker(candidate)) {
                continue;
            }
            boolean willing = candidate instanceof Player player ? player.isShiftKeyDown()
                    : candidate instanceof SeekerNpcEntity npc && npc.companion() != null
                    && npc.companion().isOwner(primary.getUUID());
            double distance = candidate.distanceTo(primary);
            // The strict comparison keeps the first candidate found when two are equally near.
            if (willing && distance <= MjolnirArtifact.ASSIST_RANGE && distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static void end(Session session) {
        // Removes the entry only if it is still this session, so ending a stale session never
        // drops a newer one.
        SESSIONS.remove(session.primary.getUUID(), session);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(session.primary, MjolnirStatePayload.off(
                session.primary.getId(), session.assistant == null ? -1 : session.assistant.getId()));
    }

    private static void send(Session session) {
        LivingEntity assistant = session.assistant;
        // -1 and an empty name stand for "no assistant" on the client.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(session.primary, new MjolnirStatePayload(
                session.primary.getId(),
                assistant == null ? -1 : assistant.getId(),
                session.state.ordinal(),
                session.percent(),
                assistant == null ? "" : assistant.getName().getString(),
                session.primary.getName().getString(),
                session.master));
    }
}
