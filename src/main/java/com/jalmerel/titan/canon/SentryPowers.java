package com.jalmerel.titan.canon;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.CanonTitanEntity.Move;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.nostradamus.TowerGuardians;
import com.jalmerel.prophecy.NostradamusObservatory;
import com.jalmerel.titan.guardian.GuardianSettings;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The Sentry Triclops's powers. It foresees incoming strikes (through {@link AttackIntents}) and
 * dodges them or opens a counter on the attacker; it punches, backhands a crowd, and grabs and
 * throws. As Nostradamus' observatory guardian it stays hidden behind the ward while the
 * observatory sleeps and fights only intruders; as Tesla's guardian it spares authorized players.
 */
public final class SentryPowers {

    private SentryPowers() {}

    /** How long after a foreseen strike lands the counter stays open. */
    private static final int COUNTER_WINDOW = 12;
    /**
     * Every dodge lasts 8 ticks, whichever way it goes.
     */
    private static final int DODGE_END = 8;
    private static final double DODGE_SPEED = 0.9;
    /**
     * Strike reach for punch and counter.
     */
    private static final double REACH = 2.4;
    /** How far from its post a guardian chases. */
    private static final double LEASH = 24.0;
    /**
     * Its presence in persistent data marks Tesla's guardian; the value is the post's packed
     * BlockPos.
     */
    private static final String TESLA_POST = "huntik:sentry_tesla_post";
    private static final String AUTHORIZED = "huntik:sentry_authorized";

    /** Per-Triclops combat and guard state. */
    public static final class State {
        /** The attacker whose foreseen strike it may counter, until {@link #counterUntil}. */
        @Nullable public LivingEntity counterFrom;
        /**
         * Game time through which the counter stays open. The bound is inclusive, see counterOpen.
         */
        public long counterUntil;
        /**
         * Game time from which the next punch may start.
         */
        public long punchReadyAt;
        /** Whoever the grab holds. */
        @Nullable public LivingEntity held;
        /** The observatory it guards, once known. */
        @Nullable public String observatory;
        /** Hidden by the ward: the observatory sleeps. */
        public boolean warded;
    }

    public static boolean isDodge(Move move) {
        return move == Move.TRI_DODGE_L || move == Move.TRI_DODGE_R || move == Move.TRI_DODGE_B;
    }

    // ---- foresight ---------------------------------------------------------------------------

    /** A strike foreseen: aimed at it, it dodges when free, and the counter opens on the attacker. */
    public static void foresee(ServerLevel level, CanonTitanEntity sentry, AttackIntents.Intent intent) {
        LivingEntity attacker = intent.attacker();
        // Only strikes aimed at this sentry with a known attacker matter.
        if (intent.target() != sentry || attacker == null) {
            return;
        }
        State state = sentry.sentryState();
        // The counter opens even when it cannot dodge. A newer foreseen strike replaces the
        // earlier attacker.
        state.counterFrom = attacker;
        // Impact at tick 1000 keeps the counter open through tick 1012.
        state.counterUntil = intent.impactAt() + COUNTER_WINDOW;
        if (sentry.busy() || sentry.abilitiesSuppressed()) {
            return;
        }
        // Melee is dodged backward; anything else to a random side.
        Move dodge = intent.kind() == AttackIntents.Kind.MELEE ? Move.TRI_DODGE_B
                : sentry.getRandom().nextBoolean() ? Move.TRI_DODGE_L : Move.TRI_DODGE_R;
        if (sentry.ready(dodge)) {
            sentry.startMove(dodge, attacker);
            // The 60-tick cooldown starts only when a dodge actually starts.
            sentry.cooldown(dodge, 60);
        }
    }

    public static boolean counterOpen(CanonTitanEntity sentry, LivingEntity target) {
        State state = sentry.sentryState();
        // Identity comparison against the recorded attacker, with an inclusive end tick.
        return state.counterFrom == target && sentry.level().getGameTime() <= state.counterUntil;
    }

    public static void useCounter(CanonTitanEntity sentry) {
        State state = sentry.sentryState();
        state.counterFrom = null;
        state.counterUntil = 0L;
    }

    public static boolean punchReady(CanonTitanEntity sentry) {
        return sentry.level().getGameTime() >= sentry.sentryState().punchReadyAt;
    }

    public static void punchRecovery(CanonTitanEntity sentry, int ticks) {
        sentry.sentryState().punchReadyAt = sentry.level().getGameTime() + ticks;
    }

    public static boolean canGrab(CanonTitanEntity sentry, LivingEntity target) {
        // One hold at a time, never a rider, and only targets of size class below 3 that are area
        // enemies.
        return sentry.sentryState().held == null && target.isAlive() && !target.isPassenger()
                && ThornmentVines.sizeClass(target) < 3 && sentry.isAreaEnemy(target);
    }

    /** Lets go of whoever the grab holds; {@code thrown} flings them forward. */
    public static void releaseHeld(CanonTitanEntity sentry, boolean thrown) {
        State state = sentry.sentryState();
        LivingEntity held = state.held;
        // The hold is cleared before the fling, so state is empty even when the held entity is
        // already dead.
        state.held = null;
        if (held != null && thrown && held.isAlive()) {
            // Thrown 1.4 along its facing and 0.5 up. hurtMarked makes the server send the new
            // velocity to clients.
            Vec3 fling = sentry.forward().scale(1.4).add(0, 0.5, 0);
            held.setDeltaMovement(fling);
            held.hurtMarked = true;
        }
    }

    // ---- moves -------------------------------------------------------------------------------

    /**
     * Advances a Triclops move by one tick.
     *
     * @return the move's length in ticks.
     */
    public static int tickMove(ServerLevel level, CanonTitanEntity sentry, Move move,
                               @Nullable LivingEntity target, int beat) {
        // beat is the tick within the move; each strike lands only on its one beat.
        switch (move) {
            case TRI_PUNCH, TRI_PUNCH_LOW -> {
                if (beat == 8) swing(sentry, target, REACH, 0.5, CanonTuning.TRI_PUNCH, 0.5);
                return 16;
            }
            case TRI_BACKHAND -> {
                // The backhand lands at beat 9 of 18, with its reach from CanonTuning.
                if (beat == 9) swing(sentry, target, CanonTuning.TRI_BACKHAND_REACH, -0.2, 0.8, 0.9);
                return 18;
            }
            case TRI_COUNTER, TRI_COUNTER_LOW -> {
                // The counter lands early, at beat 5 of 14, with 1.5 damage.
                if (beat == 5) swing(sentry, target, REACH, 0.4, 1.5, 0.7);
                return 14;
            }
            case TRI_GRAB -> {
                return tickGrab(sentry, target, beat);
            }
            case TRI_DODGE_L, TRI_DODGE_R, TRI_DODGE_B -> {
                if (beat == 1) {
                    Vec3 f = sentry.forward();
                    // The sides are quarter turns of forward. Facing north (0, 0, -1), L gives
                    // (-1, 0, 0), which is west and its left.
                    Vec3 dir = move == Move.TRI_DODGE_B ? f.scale(-1)
                            : move == Move.TRI_DODGE_L ? new Vec3(f.z, 0, -f.x) : new Vec3(-f.z, 0, f.x);
                    // Horizontal speed is 0.9 per tick with a fixed 0.15 lift; any vertical part
                    // of the facing is dropped.
                    sentry.setDeltaMovement(dir.x * DODGE_SPEED, 0.15, dir.z * DODGE_SPEED);
                    sentry.hasImpulse = true;
                }
                return DODGE_END;
            }
            default -> {
                // A move not handled here ends after one tick.
                return 1;
            }
        }
    }

    private static void swing(CanonTitanEntity sentry, @Nullable LivingEntity target, double reach,
                              double cos, double damage, double knockback) {
        int landed = sentry.strikeArcPublic(target, reach, cos, damage, knockback, false);
        sentry.playSound(landed > 0 ? SoundEvents.IRON_GOLEM_ATTACK : SoundEvents.PLAYER_ATTACK_NODAMAGE, 1.2F, 0.7F);
    }

    /** Seize at beat 6, hold in front until the throw at beat 30. */
    private static int tickGrab(CanonTitanEntity sentry, @Nullable LivingEntity target, int beat) {
        State state = sentry.sentryState();
        // The seize is tried only at beat 6 and within 2.0 of edge distance. If it misses, the
        // grab still runs its 40 ticks holding nothing.
        if (beat == 6 && target != null && canGrab(sentry, target) && sentry.edgeDistance(target) <= 2.0) {
            state.held = target;
            sentry.playSound(SoundEvents.IRON_GOLEM_ATTACK, 1.0F, 0.6F);
        }
        LivingEntity held = state.held;
        // Beats 7 to 29 carry the held entity.
        if (held != null && beat > 6 && beat < 30) {
            // The hand point is half its width plus 0.8 in front, at 60% of its height.
            Vec3 hand = sentry.position().add(sentry.forward().scale(sentry.getBbWidth() * 0.5 + 0.8))
                    .add(0, sentry.getBbHeight() * 0.6, 0);
            // The velocity is half the gap, pulling rather than teleporting: 2 blocks off moves it
            // 1 block this tick.
            held.setDeltaMovement(hand.subtract(held.position()).scale(0.5));
            held.hurtMarked = true;
        }
        if (beat == 30 && held != null) {
            // It strikes before letting go, so the hit lands while the held entity is still in
            // front, then throws.
            sentry.strike(held, 1.2, 0.0, 0, false);
            releaseHeld(sentry, true);
        }
        // The throw at 30 leaves 10 ticks of recovery.
        return 40;
    }

    // ---- guarding ----------------------------------------------------------------------------

    /** Server tick: listens for foreseen strikes, drops a dead hold, finds its observatory. */
    public static void tick(ServerLevel level, CanonTitanEntity sentry) {
        AttackIntents.listen(sentry);
        State state = sentry.sentryState();
        // A hold outlives neither the held entity nor the grab move, e.g. when the grab is
        // interrupted.
        if (state.held != null && (!state.held.isAlive() || sentry.move() != Move.TRI_GRAB)) {
            releaseHeld(sentry, false);
        }
        // It searches every 100 ticks until an observatory is found, then never again. Later ward
        // changes come through refreshWard and bindToObservatory.
        if (state.observatory == null && sentry.tickCount % 100 == 0) {
            NostradamusObservatory.Observatory observatory = observatoryOf(level, sentry);
            if (observatory != null) {
                state.observatory = observatory.id;
                state.warded = warded(observatory);
            }
        }
    }

    public static void clear(CanonTitanEntity sentry) {
        // Clearing drops the hold without a throw and closes the counter.
        releaseHeld(sentry, false);
        useCounter(sentry);
        AttackIntents.stopListening(sentry);
    }

    @Nullable
    private static NostradamusObservatory.Observatory observatoryOf(ServerLevel level, TitanEntity titan) {
        State state = titan instanceof CanonTitanEntity canon ? canon.sentryState() : null;
        NostradamusObservatory data = NostradamusObservatory.get(level);
        // A remembered id wins over scanning the guardian lists.
        if (state != null && state.observatory != null) {
            return data.byId(state.observatory);
        }
        for (NostradamusObservatory.Observatory observatory : data.all()) {
            if (observatory.guardians.contains(titan.getUUID())) return observatory;
        }
        return null;
    }

    private static boolean warded(NostradamusObservatory.Observatory observatory) {
        // Tower observatories follow TowerGuardians' hidden flag; others are warded while their
        // guardians are not awake.
        return TowerGuardians.isTower(observatory) ? TowerGuardians.hidden(observatory) : !observatory.guardiansAwake;
    }

    public static void bindToObservatory(TitanEntity titan, NostradamusObservatory.Observatory observatory) {
        if (titan instanceof CanonTitanEntity sentry) {
            sentry.sentryState().observatory = observatory.id;
            sentry.sentryState().warded = warded(observatory);
        }
    }

    /** The observatory woke, slept or marked someone: its guardians' ward follows. */
    public static void refreshWard(ServerLevel level, NostradamusObservatory.Observatory observatory) {
        // Computed once for all guardians. Guardians the level cannot find keep their old state.
        boolean warded = warded(observatory);
        for (UUID id : observatory.guardians) {
            if (level.getEntity(id) instanceof CanonTitanEntity sentry) {
                sentry.sentryState().observatory = observatory.id;
                sentry.sentryState().warded = warded;
            }
        }
    }

    /** While the ward holds, the guardian is not shown to players, creative ones excepted. */
    public static boolean wardHides(CanonTitanEntity sentry, ServerPlayer player) {
        // Creative players still see it.
        return sentry.sentryState().warded && !player.isCreative();
    }

    /** While the ward holds, the guardian makes no sound; true means the sound is taken. */
    public static boolean wardSound(ServerLevel level, CanonTitanEntity sentry, SoundEvent sound, float volume, float pitch) {
        // Every sound is taken while warded, whatever it is.
        return sentry.sentryState().warded;
    }

    /** Tesla's workshop guardian: a story guardian posted at {@code pos}. */
    public static void configureTeslaGuardian(TitanEntity guardian, BlockPos pos) {
        guardian.configureAsStoryGuardian(pos, new GuardianSettings());
        guardian.getPersistentData().putLong(TESLA_POST, pos.asLong());
    }

    /** Lets a player through Tesla's guardian. */
    public static void authorize(CanonTitanEntity guardian, UUID player) {
        CompoundTag data = guardian.getPersistentData();
        // getCompound gives an empty tag when the key is absent, so the tag is put back to store
        // the first entry.
        CompoundTag authorized = data.getCompound(AUTHORIZED);
        authorized.putBoolean(player.toString(), true);
        data.put(AUTHORIZED, authorized);
    }

    /**
     * Whom it may fight: an observatory guardian only intruders (a tower's only the marked),
     * Tesla's guardian anyone not authorized; for a Titan its owner decides.
     */
    public static boolean targetAllowed(ServerLevel level, CanonTitanEntity sentry, LivingEntity target) {
        // A Titan's owner counts too: authorizing or marking a player covers their Titans.
        UUID owner = target instanceof TitanEntity titan ? titan.getOwnerUUID() : null;
        if (sentry.getPersistentData().contains(TESLA_POST)) {
            CompoundTag authorized = sentry.getPersistentData().getCompound(AUTHORIZED);
            // A missing key reads false, so anyone never authorized may be fought.
            return !authorized.getBoolean(target.getUUID().toString())
                    && (owner == null || !authorized.getBoolean(owner.toString()));
        }
        NostradamusObservatory.Observatory observatory = observatoryOf(level, sentry);
        // A sentry bound to no observatory may fight anyone.
        if (observatory == null) {
            return true;
        }
        if (TowerGuardians.isTower(observatory)) {
            return TowerGuardians.mayFight(observatory, target);
        }
        // && binds tighter than ||: either the target is an intruder, or it is owned by one.
        return observatory.intruders.contains(target.getUUID()) || owner != null && observatory.intruders.contains(owner);
    }

    /** The post it guards: Tesla's workshop, the observatory, or its guardian anchor; null if none. */
    @Nullable
    public static Vec3 protectPoint(CanonTitanEntity sentry) {
        if (sentry.getPersistentData().contains(TESLA_POST)) {
            return Vec3.atBottomCenterOf(BlockPos.of(sentry.getPersistentData().getLong(TESLA_POST)));
        }
        // Outside a server level the observatory lookup is skipped and the anchor decides.
        if (sentry.level() instanceof ServerLevel level) {
            NostradamusObservatory.Observatory observatory = observatoryOf(level, sentry);
            if (observatory != null) {
                return Vec3.atCenterOf(observatory.bounds.getCenter());
            }
        }
        BlockPos anchor = sentry.guardianAnchor();
        return anchor == null ? null : Vec3.atBottomCenterOf(anchor);
    }

    public static double leash(CanonTitanEntity sentry) {
        // The same leash for every guardian.
        return LEASH;
    }

    public static String debug(CanonTitanEntity sentry) {
        State state = sentry.sentryState();
        return "  counter: " + (state.counterFrom == null ? "-" : state.counterFrom.getName().getString())
                + "  holding: " + (state.held == null ? "-" : state.held.getName().getString())
                + "  observatory: " + (state.observatory == null ? "-" : state.observatory)
                + "  warded: " + state.warded
                + "  tesla: " + sentry.getPersistentData().contains(TESLA_POST);
    }
}
