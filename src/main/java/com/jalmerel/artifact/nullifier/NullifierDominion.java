/*
 * Runs the necklace's Dominion on the server: a bearer seizes nearby nullifiers, gives them
 * standing orders, and loses them again on expiry, range loss or session end. activate scans and
 * ranks candidates, and take records each one both in the bearer's Session and in the reverse
 * index CONTROLLED_BY. onServerTick then re-checks each session and, every tenth tick of it,
 * checks the necklace, picks a threat and steers each held mob. The event handlers cancel target
 * changes and damage between a held entity and its controller's side. end is the one teardown
 * path: it releases everything, starts the cooldowns and tells the bearer's client.
 */
package com.jalmerel.artifact.nullifier;

import com.jalmerel.artifact.heart.HeartCooldowns;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.item.NecklaceOfTutankhamunItem;
import com.jalmerel.network.NecklaceStatePayload;
import com.jalmerel.network.NullifierControlFxPayload;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModItems;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.catalog.SpellFx;
import com.jalmerel.titan.TitanControl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "huntik")
public final class NullifierDominion {

    public static final int GREEN = 0x5cff9a;
    /**
     * Key of the control marker that take writes into an entity's persistent data; release and
     * onJoin remove it.
     */
    public static final String TOKEN = "huntik.necklace_control";

    /** Anti-thrash lock: a steered entity is not re-taken for this long. */
    private static final int LOCK_TICKS = 20;
    /** Ticks an entity beyond command range may stay off the leash before it breaks free. */
    private static final int FAR_LIMIT = 60;
    /** How long a Sovereign is suppressed after refusing control. */
    private static final int SOVEREIGN_SUPPRESS = 80;
    /** How long a player-owned Titan is suppressed when control of it is refused. */
    private static final int OWNED_SUPPRESS = 50;

    /**
     * sync sends the ordinal to the client, and command() builds a translation key from the
     * lower-cased name, so renaming or reordering constants changes both.
     */
    public enum Command { FOLLOW, GUARD, ATTACK, HOLD }

    /** One nullifier held for the session. {@code wasHostile} is whether it was hostile to the bearer when taken. */
    private static final class Controlled {
        /**
         * Key into the session map and CONTROLLED_BY, and the id resolved against the session's
         * level every pass.
         */
        final UUID id;
        final NullifierTier tier;
        /**
         * Level game time at which control lapses, never later than the session's end.
         */
        final long until;
        final boolean wasHostile;
        /**
         * Readable label of prior allegiance, read only by describe.
         */
        final String original;
        /**
         * Game time of the first pass that found it beyond command range; -1 while within range.
         */
        long farSince = -1;

        Controlled(UUID id, NullifierTier tier, long until, boolean wasHostile, String original) {
            this.id = id;
            this.tier = tier;
            this.until = until;
            this.wasHostile = wasHostile;
            this.original = original;
        }
    }

    /** The active state of one controller. Lives for as long as the bearer holds Dominion. */
    public static final class Session {
        final UUID bearer;
        /**
         * Instance id of the necklace stack, matched against inventory items by carries and used
         * as the cooldown key in end.
         */
        final UUID necklace;
        final ResourceKey<Level> dimension;
        final long start;
        final long end;
        /**
         * Only stored and reported by describe.
         */
        final int energy;
        Command command = Command.FOLLOW;
        /**
         * Set to the bearer's position at activation and again on each GUARD order.
         */
        BlockPos guard;
        /**
         * Left set after the order changes; threat reads it only while the command is ATTACK.
         */
        UUID attackTarget;
        /**
         * Game time the necklace was first found missing; -1 while it is carried.
         */
        long necklaceMissingSince = -1;
        /**
         * Insertion-ordered, so the tick loop and describe visit entities in the order take added
         * them, which is activate's rank order.
         */
        final Map<UUID, Controlled> controlled = new LinkedHashMap<>();

        Session(UUID bearer, UUID necklace, ResourceKey<Level> dimension, long start, long end, int energy) {
            this.bearer = bearer;
            this.necklace = necklace;
            this.dimension = dimension;
            this.start = start;
            this.end = end;
            this.energy = energy;
        }

        public Command command() {
            return command;
        }

        public int count() {
            return controlled.size();
        }

        public long remaining(long now) {
            // Clamped at zero so an expired session reports 0 rather than a negative count that
            // sync would cast to int.
            return Math.max(0, end - now);
        }

        public UUID necklace() {
            return necklace;
        }
    }

    /** A time-limited refusal: until {@code until}, the entity will not target {@code from}. */
    private record Suppression(UUID from, long until) {
    }

    /**
     * One session per bearer UUID; activate refuses a second with ALREADY_ACTIVE.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Reverse index from held entity to controller; every path that removes a Controlled from a
     * session also removes its entry here, and allegiance checks read only this map.
     */
    private static final Map<UUID, UUID> CONTROLLED_BY = new HashMap<>();
    /**
     * One entry per entity, so a new suppression from any bearer overwrites the previous one.
     */
    private static final Map<UUID, Suppression> SUPPRESSED = new HashMap<>();
    /** After an entity leaves a controller, neither that controller nor a rival may take it for a beat. */
    private static final Map<UUID, Long> LOCK = new HashMap<>();

    /**
     * Static-only holder; never instantiated.
     */
    private NullifierDominion() {}

    @Nullable
    public static Session session(UUID bearer) {
        return SESSIONS.get(bearer);
    }

    public static boolean active(LivingEntity bearer) {
        return SESSIONS.containsKey(bearer.getUUID());
    }

    /** Who holds this entity under control, or null. Read for allegiance checks and overlays. */
    @Nullable
    public static UUID controllerOf(@Nullable Entity entity) {
        // Null-safe: a null entity and an uncontrolled one both give null.
        return entity == null ? null : CONTROLLED_BY.get(entity.getUUID());
    }

    /** Resolve a controller id to something that can be asked who its friends are. */
    @Nullable
    private static LivingEntity bearerEntity(MinecraftServer server, UUID id) {
        // Tries online players first, then each loaded level in turn, returning the first living
        // entity with that UUID; a non-living match in one level does not stop the search.
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) {
            return player;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    /** Whether this entity is already controlled, or is recovering from a recent control change. */
    public static boolean blocksEqualControl(Entity entity, long gameTime) {
        // With no lock entry the default Long.MIN_VALUE is never ahead of gameTime, so only a
        // recorded future lock blocks.
        if (CONTROLLED_BY.containsKey(entity.getUUID())) {
            return true;
        }
        return LOCK.getOrDefault(entity.getUUID(), Long.MIN_VALUE) > gameTime;
    }

    /** Releases a Titan from Dominion when a stronger control takes it. */
    public static void yieldToStrongerControl(TitanEntity titan) {
        // clean is false, so a Titan that was hostile when taken is not turned on the bearer when
        // it leaves; does nothing off the server or when the Titan is not held.
        UUID controller = CONTROLLED_BY.get(titan.getUUID());
        Session session = controller == null ? null : SESSIONS.get(controller);
        if (session != null && titan.level() instanceof ServerLevel level) {
            release(level, session, titan.getUUID(), titan, false, "overridden");
        }
    }

    public static void noteControlChange(Entity entity) {
        // Makes activate skip the entity and blocksEqualControl report true for the next
        // LOCK_TICKS ticks.
        LOCK.put(entity.getUUID(), entity.level().getGameTime() + LOCK_TICKS);
    }

    /**
     * Whether {@code entity} counts {@code other} as an ally. A steered nullifier is never
     * hostile to its controller, to the controller's allies, or to another nullifier held
     * by the same controller.
     *
     * <p>Null when the entity is not controlled, so callers fall through to their ordinary logic.
     */
    @Nullable
    public static Boolean alliedWhileControlled(Entity entity, Entity other) {
        UUID controller = CONTROLLED_BY.get(entity.getUUID());
        if (controller == null) {
            return null;
        }
        // bearer is null when there is no server or the controller is not loaded; friendlyToBearer
        // then still covers identity, a shared controller and Titan ownership, but not factions.
        LivingEntity bearer = entity.getServer() == null ? null : bearerEntity(entity.getServer(), controller);
        return friendlyToBearer(controller, bearer, other);
    }

    /**
     * Whether {@code other} is someone the controller's nullifiers must never assault: the
     * controller, the controller's allies, a Titan the controller owns, or another held
     * nullifier.
     */
    public static boolean friendlyToBearer(UUID controller, @Nullable LivingEntity bearer, Entity other) {
        // Cheap UUID checks run first; the faction lookup runs only when a live bearer entity is
        // available.
        if (other.getUUID().equals(controller)) {
            return true;
        }
        // Covers any entity held by the same controller, including the nullifier asking.
        if (controller.equals(CONTROLLED_BY.get(other.getUUID()))) {
            return true;
        }
        if (other instanceof TitanEntity titan && controller.equals(titan.getOwnerUUID())) {
            return true;
        }
        return bearer != null && FactionRelationService.areFriendly(bearer, other);
    }

    /**
     * Whether {@code other} is a legitimate enemy of {@code wearer}: the only shape of mob a
     * steered nullifier is ever allowed to attack.
     *
     * <p>It must be alive in the same level, not a creative or spectating player and not
     * friendly to the wearer. Beyond that it must be a monster, a faction enemy, or already
     * engaged in a fight with the wearer.
     */
    public static boolean legitimateEnemy(LivingEntity wearer, LivingEntity other, boolean attacking) {
        // The rejections come first and each returns false; only a survivor of all of them can
        // pass one of the positive tests below.
        if (other == wearer || !other.isAlive() || other.isRemoved()) {
            return false;
        }
        if (other.level() != wearer.level()) {
            return false;
        }
        if (other instanceof Player player) {
            if (player.isCreative() || player.isSpectator()) {
                return false;
            }
        }
        if (friendlyToBearer(wearer.getUUID(), wearer, other)) {
            return false;
        }

        // Three ways to be in a fight with the wearer: the mob targets the wearer, it last hurt
        // the wearer, or the wearer last hurt it; a neutral animal the wearer just struck passes
        // this way.
        boolean engaged = (other instanceof Mob mob && mob.getTarget() == wearer)
            || wearer.getLastHurtByMob() == other
            || other.getLastHurtByMob() == wearer;
        // Any monster passes once the friendly check has failed, whether or not it is engaged.
        if (other instanceof Enemy) {
            return true;
        }
        if (FactionRelationService.areEnemies(wearer, other)) {
            return true;
        }
        if (engaged) {
            return true;
        }
        // On an attack order, any Titan or a Seeker that has a target also counts.
        return attacking && (other instanceof TitanEntity
            || (other instanceof SeekerNpcEntity seeker && seeker.getTarget() != null));
    }

    // ----- Activation -----

    public enum Outcome { STARTED, NO_NULLIFIERS, ALREADY_ACTIVE }

    /**
     * Returns NO_NULLIFIERS on the client side, and also when no nullifier is in range; the pulse
     * effect plays in the second case but not the first.
     */
    public static Outcome activate(LivingEntity bearer, ItemStack necklace, UUID instanceId, int energy) {
        if (!(bearer.level() instanceof ServerLevel level)) {
            return Outcome.NO_NULLIFIERS;
        }
        if (SESSIONS.containsKey(bearer.getUUID())) {
            return Outcome.ALREADY_ACTIVE;
        }
        long now = level.getGameTime();
        double range = NecklaceConfig.controlRange();
        // The inflated box is a cube, so the squared-distance test trims it to a sphere; with
        // range 16, an entity offset by (16, 16, 16) lies in the box but about 27.7 blocks away,
        // so it is excluded.
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
            bearer.getBoundingBox().inflate(range),
            e -> e != bearer && e.isAlive() && Nullifiers.isNullifier(e)
                && e.distanceToSqr(bearer) <= range * range);

        pulse(level, bearer, range);
        if (near.isEmpty()) {
            return Outcome.NO_NULLIFIERS;
        }

        // The session ends durationTicks after now regardless of how many entities are held; if
        // every candidate is filtered out it still starts with none.
        Session session = new Session(bearer.getUUID(), instanceId, level.dimension(),
            now, now + NecklaceConfig.durationTicks(), energy);
        session.guard = bearer.blockPosition();

        // Filter out everything that cannot be taken right now.
        List<LivingEntity> candidates = new ArrayList<>();
        for (LivingEntity entity : near) {
            NullifierTier tier = Nullifiers.tier(entity);
            // Each uncontrollable entity in range gets its own rebound effect and its own chat
            // message to a player bearer.
            if (tier == NullifierTier.UNCONTROLLABLE) {
                rebound(level, bearer, entity);
                if (bearer instanceof ServerPlayer p) {
                    p.displayClientMessage(Component.translatable("message.huntik.necklace.cannot_command")
                        .withStyle(ChatFormatting.DARK_GREEN), false);
                }
                continue;
            }
            // Owned Titans are checked before the generic holder test: the bearer's own is skipped
            // quietly, and another player's, when the config disallows it, is suppressed rather
            // than taken.
            if (entity instanceof TitanEntity titan && titan.getOwnerUUID() != null) {
                if (titan.getOwnerUUID().equals(bearer.getUUID())) {
                    // Already the bearer's own Titan.
                    continue;
                }
                // Counts as player-owned if the owner UUID is an online player, or if the owner
                // resolves to a Player entity.
                boolean playerOwned = level.getServer().getPlayerList()
                    .getPlayer(titan.getOwnerUUID()) != null || titan.getOwner() instanceof Player;
                if (playerOwned && !NecklaceConfig.controlPlayerOwned()) {
                    // Player-owned Titans are off limits unless the config allows them.
                    suppress(level, bearer, entity, OWNED_SUPPRESS);
                    continue;
                }
            }
            // A Titan already under TitanControl cannot be taken.
            if (entity instanceof TitanEntity titan && (TitanControl.controlled(titan)
                || TitanControl.maintaining(titan))) {
                rebound(level, bearer, entity);
                continue;
            }
            // Only a holder with a live session blocks; a leftover CONTROLLED_BY entry with no
            // session lets the entity be retaken here.
            UUID holder = CONTROLLED_BY.get(entity.getUUID());
            if (holder != null && SESSIONS.containsKey(holder)) {
                rebound(level, bearer, entity);
                continue;
            }
            // A locked entity is skipped with no effect, unlike the refusals above, which show a
            // rebound or a suppression.
            if (LOCK.getOrDefault(entity.getUUID(), Long.MIN_VALUE) > now) {
                continue;
            }
            // Sovereigns are never taken; each one found is suppressed against this bearer for 80
            // ticks.
            if (tier == NullifierTier.SOVEREIGN) {
                suppress(level, bearer, entity, SOVEREIGN_SUPPRESS);
                continue;
            }
            candidates.add(entity);
        }

        // Rank by tier first, then distance.
        candidates.sort(Comparator.<LivingEntity>comparingInt(e -> Nullifiers.tier(e).ordinal())
            .thenComparingDouble(e -> e.distanceToSqr(bearer))
            // Something already chasing the bearer is the one worth taking.
            .thenComparing(e -> !(e instanceof Mob m && m.getTarget() == bearer)));

        // The overall cap breaks the loop, but an over-limit Greater is only skipped, so
        // lower-ranked non-Greater candidates can still fill the remaining slots.
        int greater = 0;
        for (LivingEntity entity : candidates) {
            if (session.controlled.size() >= NecklaceConfig.maxNullifiers()) {
                break;
            }
            NullifierTier tier = Nullifiers.tier(entity);
            if (tier == NullifierTier.GREATER) {
                if (greater >= NecklaceConfig.maxGreater()) {
                    continue;
                }
                greater++;
            }
            take(level, session, bearer, entity, tier, now);
        }

        // Stored after the take loop; take reads only CONTROLLED_BY, so entities taken earlier in
        // the loop already count as friendly to later ones.
        SESSIONS.put(bearer.getUUID(), session);
        level.playSound(null, bearer.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2f, 0.5f);
        level.playSound(null, bearer.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 0.8f, 1.6f);

        if (bearer instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("message.huntik.necklace.dominion",
                session.controlled.size(), NecklaceConfig.maxNullifiers()).withStyle(ChatFormatting.GREEN), true);
            // Players get a full state payload immediately instead of waiting for the first
            // 10-tick pass.
            sync(player, session, now);
        }
        return Outcome.STARTED;
    }

    private static void take(ServerLevel level, Session session, LivingEntity bearer,
                             LivingEntity entity, NullifierTier tier, long now) {
        // Capped at the session end: with end 1000, now 100 and controlTicks 1200, until is 1000,
        // not 1300.
        long until = Math.min(session.end, now + Nullifiers.controlTicks(entity, tier));
        // Whether it was hostile is judged against the controller, because the creature is about
        // to belong to it.
        boolean wasHostile = !friendlyToBearer(bearer.getUUID(), bearer, entity);
        String original = entity instanceof TitanEntity titan && titan.getOwnerUUID() != null
            ? "owned by " + titan.getOwnerUUID()
            : wasHostile ? "hostile / wild" : "neutral";
        session.controlled.put(entity.getUUID(), new Controlled(entity.getUUID(), tier, until, wasHostile, original));
        CONTROLLED_BY.put(entity.getUUID(), bearer.getUUID());
        LOCK.put(entity.getUUID(), now + LOCK_TICKS);

        // The marker persists with the entity while all the maps here live only in memory; onJoin
        // strips it when the entity loads with no CONTROLLED_BY entry.
        CompoundTag marker = new CompoundTag();
        marker.putUUID("Controller", bearer.getUUID());
        marker.putUUID("Necklace", session.necklace);
        marker.putLong("Until", until);
        marker.putString("Tier", tier.name());
        entity.getPersistentData().put(TOKEN, marker);

        // Drop a target the bearer counts as friendly.
        if (entity instanceof Mob mob) {
            // Only a target the controller counts as friendly is cleared; a target on the enemy
            // side is kept.
            if (mob.getTarget() != null && friendlyToBearer(bearer.getUUID(), bearer, mob.getTarget())) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
        }

        Vec3 from = bearer.position().add(0, bearer.getBbHeight() * 0.65, 0);
        Vec3 to = entity.position().add(0, entity.getBbHeight() * 0.6, 0);
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(0.36f, 1.0f, 0.60f), 1.1f);
        // Steps from one tenth to the full distance, so the ten dust points end on the entity and
        // none sits on the bearer.
        for (int i = 1; i <= 10; i++) {
            Vec3 point = from.lerp(to, i / 10.0);
            level.sendParticles(dust, point.x, point.y, point.z, 1, 0.05, 0.05, 0.05, 0);
        }
        level.playSound(null, entity.blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 0.8f, 0.6f);
        // The client payload carries the control time left in ticks, narrowed to int.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
            new NullifierControlFxPayload(entity.getId(), NullifierControlFxPayload.CONTROLLED, (int) (until - now)));
    }

    private static void pulse(ServerLevel level, LivingEntity bearer, double range) {
        // An expanding green dome around the bearer.
        SpellFx.at(level, SpellFx.RING,
            SpellDefinition.NEVERLOST,
            bearer.position().add(0, 0.3, 0),
            new Vec3(0, 1, 0),
            (float) Math.min(range, 24.0), 26);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.36f, 1.0f, 0.60f), 1.6f),
            bearer.getX(), bearer.getY(0.6), bearer.getZ(), 60, 1.6, 0.8, 1.6, 0);
        level.playSound(null, bearer.blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
            SoundSource.PLAYERS, 1.2f, 0.5f);
    }

    /**
     * Effects only: nothing is recorded, so a rebounded entity can be tried again on the next
     * activation.
     */
    private static void rebound(ServerLevel level, LivingEntity bearer, LivingEntity target) {
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY(0.6), target.getZ(),
            16, 0.3, 0.4, 0.3, 0.2);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.36f, 1.0f, 0.60f), 1.0f),
            target.getX(), target.getY(0.6), target.getZ(), 12, 0.4, 0.4, 0.4, 0);
        level.playSound(null, target.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 0.8f, 0.5f);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
            new NullifierControlFxPayload(target.getId(), NullifierControlFxPayload.REBOUND, 12));
    }

    private static void suppress(ServerLevel level, LivingEntity bearer, LivingEntity target, int ticks) {
        // Replaces any earlier suppression of this entity, and onChangeTarget reads it only
        // against this bearer.
        SUPPRESSED.put(target.getUUID(), new Suppression(bearer.getUUID(), level.getGameTime() + ticks));
        // Only a target that is the suppressing bearer is cleared; any other target is left alone.
        if (target instanceof Mob mob && mob.getTarget() == bearer) {
            mob.setTarget(null);
        }
        if (target instanceof TitanEntity titan) {
            titan.setTitanAction(TitanEntity.TitanAction.IDLE);
        }
        // Slowness with amplifier 2, and no ambient flag or particles, for the suppression length.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 2, false, false));
        level.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
            SoundSource.HOSTILE, 0.9f, 0.4f);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
            new NullifierControlFxPayload(target.getId(), NullifierControlFxPayload.SUPPRESSED, ticks));
    }

    // ----- Commands -----

    /** Returns the translation key of the message the wearer should be shown. */
    public static String command(ServerPlayer player, Command command) {
        // No session gives the not_active key without touching anything.
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) {
            return "message.huntik.necklace.not_active";
        }
        switch (command) {
            // Switching away from ATTACK leaves attackTarget in place, but threat ignores it
            // unless the command is ATTACK again.
            case FOLLOW, HOLD -> session.command = command;
            case GUARD -> {
                session.command = Command.GUARD;
                // Each GUARD order moves the post to where the player stands now.
                session.guard = player.blockPosition();
            }
            case ATTACK -> {
                LivingEntity target = lookTarget(player, NecklaceConfig.commandRange());
                // && binds tighter than ||, so the target is refused when nothing is hit, when
                // this player already holds it, or when legitimateEnemy (with the attack-order
                // allowance) rejects it; a refusal leaves the previous order in place and sends no
                // sync.
                if (target == null || controllerOf(target) != null && player.getUUID().equals(controllerOf(target))
                    || !legitimateEnemy(player, target, true)) {
                    // Nothing in sight, one of our own, or not a legitimate enemy.
                    return "message.huntik.necklace.invalid_target";
                }
                session.command = Command.ATTACK;
                session.attackTarget = target.getUUID();
                // Loaded mobs are pointed at the target at once rather than at the next 10-tick
                // steering pass; unloaded ones are skipped.
                for (UUID id : session.controlled.keySet()) {
                    if (player.serverLevel().getEntity(id) instanceof Mob mob) {
                        mob.setTarget(target);
                    }
                }
            }
        }
        sync(player, session, player.level().getGameTime());
        // For example ATTACK yields "message.huntik.necklace.command.attack".
        return "message.huntik.necklace.command." + command.name().toLowerCase();
    }

    @Nullable
    private static LivingEntity lookTarget(ServerPlayer player, double range) {
        // Casts from the eye along the look vector up to range blocks; the search box covers that
        // sweep plus one block, and each candidate hitbox is widened by 0.3 so near misses still
        // count.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        @Nullable EntityHitResult hit = ProjectileUtil.getEntityHitResult(player.level(), player, eye, end,
            player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0),
            e -> e instanceof LivingEntity && e.isAlive() && e != player, 0.3f);
        // ProjectileUtil returns the closest hit along the ray, or null when there is none.
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    // ----- Ending -----

    /** Releases everything a controller holds, whatever the cause. */
    public static void end(MinecraftServer server, UUID bearerId, String reason) {
        // Removing the session first makes repeated calls no-ops and keeps the tick loop from
        // seeing it again.
        Session session = SESSIONS.remove(bearerId);
        if (session == null) {
            return;
        }
        ServerLevel level = server.getLevel(session.dimension);
        LivingEntity bearer = bearerEntity(server, bearerId);
        if (level != null) {
            // Iterates a copy because release removes entries from session.controlled while the
            // loop runs.
            for (UUID id : List.copyOf(session.controlled.keySet())) {
                Entity entity = level.getEntity(id);
                // clean is true, so anything hostile when taken turns on the bearer on release.
                release(level, session, id, entity, true, reason);
            }
        } else {
            // With the dimension unloaded, only the reverse index is cleared: no lock, effects or
            // marker removal.
            for (UUID id : session.controlled.keySet()) {
                CONTROLLED_BY.remove(id);
            }
        }
        // The cooldown is keyed by necklace instance and measured in overworld time, so it follows
        // that stack, not the bearer.
        long now = server.overworld().getGameTime();
        HeartCooldowns.get(server)
            .set(session.necklace, now + NecklaceConfig.cooldownTicks());
        if (bearer instanceof ServerPlayer player) {
            // Adds the standard per-item cooldown as well, which applies to every necklace the
            // player holds, not only this instance.
            player.getCooldowns().addCooldown(ModItems.NECKLACE_OF_TUTANKHAMUN.get(),
                NecklaceConfig.cooldownTicks());
            PacketDistributor.sendToPlayer(player,
                NecklaceStatePayload.INACTIVE);
            player.displayClientMessage(Component.translatable("message.huntik.necklace.ended")
                .withStyle(ChatFormatting.DARK_GREEN), true);
        }
        if (bearer != null) {
            bearer.level().playSound(null, bearer.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 1.0f, 0.5f);
        }
    }

    private static void release(ServerLevel level, Session session, UUID id, @Nullable Entity entity,
                                boolean clean, String reason) {
        // controlled may be null if the id was already gone; the lock is still set so the entity
        // cannot be retaken at once.
        Controlled controlled = session.controlled.remove(id);
        CONTROLLED_BY.remove(id);
        LOCK.put(id, level.getGameTime() + LOCK_TICKS);

        // An unloaded entity keeps its persistent marker until onJoin strips it when it next
        // loads.
        if (entity == null) {
            return;
        }
        entity.getPersistentData().remove(TOKEN);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
            new NullifierControlFxPayload(entity.getId(), NullifierControlFxPayload.RELEASED, 16));
        level.playSound(null, entity.blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 1.0f, 0.4f);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.2f, 0.55f, 0.3f), 1.0f),
            entity.getX(), entity.getY(0.7), entity.getZ(), 14, 0.4, 0.3, 0.4, 0);

        if (entity instanceof Mob mob) {
            mob.setTarget(null);
            // A neutral creature owes the controller nothing. One that was hostile when taken
            // turns on the bearer once released.
            LivingEntity bearer = bearerEntity(level.getServer(), session.bearer);
            // Retaliation needs a clean release, a record marked hostile, and a live bearer in the
            // same level who is not a creative or spectating player; both the last-attacker record
            // and the target are then set to the bearer.
            if (clean && controlled != null && controlled.wasHostile && bearer != null && bearer.isAlive()
                && bearer.level() == level
                && (!(bearer instanceof Player p) || (!p.isCreative() && !p.isSpectator()))) {
                mob.setLastHurtByMob(bearer);
                mob.setTarget(bearer);
            }
        }
    }

    // ----- The loop -----

    /**
     * Runs the sessions on the server: ends them, expires and releases held entities, and
     * steers the rest.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Overworld time is used only to prune the maps; per-session timing below uses the
        // session's own level time.
        long now = server.overworld().getGameTime();

        // Suppression and locks are cheap to hold but must not accumulate without bound.
        SUPPRESSED.values().removeIf(s -> s.until() < now - 200);
        LOCK.values().removeIf(t -> t < now - 200);

        if (SESSIONS.isEmpty()) {
            return;
        }

        for (UUID bearerId : List.copyOf(SESSIONS.keySet())) {
            Session session = SESSIONS.get(bearerId);
            ServerLevel level = server.getLevel(session.dimension);
            LivingEntity bearer = bearerEntity(server, bearerId);
            // These checks and the expiry check run every tick; everything after the modulo runs
            // only every tenth tick counted from the session's start.
            if (level == null || bearer == null || !bearer.isAlive()) {
                end(server, bearerId, "bearer gone");
                continue;
            }
            if (bearer.level() != level) {
                end(server, bearerId, "dimension");
                continue;
            }
            long levelTime = level.getGameTime();
            if (levelTime >= session.end) {
                end(server, bearerId, "expired");
                continue;
            }
            // Game time advances by one each tick, so this selects ticks start, start+10, start+20
            // and so on.
            if ((levelTime - session.start) % 10 != 0) {
                continue;
            }

            // Without the necklace for 20 ticks, the dominion ends; a brief swap does not.
            if (!carries(bearer, session.necklace)) {
                if (session.necklaceMissingSince < 0) {
                    session.necklaceMissingSince = levelTime;
                }
                if (levelTime - session.necklaceMissingSince >= 20) {
                    end(server, bearerId, "necklace lost");
                    continue;
                }
            } else {
                session.necklaceMissingSince = -1;
            }

            // Computed once per pass and shared by every held mob.
            LivingEntity threat = threat(level, bearer, session);
            double range = NecklaceConfig.commandRange();

            // Drops are gathered first because release removes from session.controlled, which
            // would break this live iterator.
            List<Map.Entry<Controlled, Entity>> drop = new ArrayList<>();
            Iterator<Map.Entry<UUID, Controlled>> it = session.controlled.entrySet().iterator();
            while (it.hasNext()) {
                Controlled held = it.next().getValue();
                Entity entity = level.getEntity(held.id);
                // An unloaded entity stays held until its own time runs out, then is dropped
                // quietly, with no lock, effect or retaliation.
                if (entity == null) {
                    if (levelTime >= held.until) {
                        it.remove();
                        CONTROLLED_BY.remove(held.id);
                    }
                    continue;
                }
                // A dead entity leaves at once without a lock; it cannot be retaken anyway.
                if (!entity.isAlive()) {
                    it.remove();
                    CONTROLLED_BY.remove(held.id);
                    continue;
                }
                // Compared against the command range, not the larger or smaller range used to take
                // it.
                boolean far = entity.distanceToSqr(bearer) > range * range;
                if (far && held.farSince < 0) {
                    held.farSince = levelTime;
                }
                if (!far) {
                    held.farSince = -1;
                }
                // Expiry is checked before the far limit, so the release reason below prefers
                // "expired" when both apply.
                if (levelTime >= held.until || (far && levelTime - held.farSince >= FAR_LIMIT)) {
                    drop.add(Map.entry(held, entity));
                    continue;
                }
                if (entity instanceof Mob mob) {
                    steer(level, session, bearer, mob, threat);
                }
            }
            for (Map.Entry<Controlled, Entity> gone : drop) {
                release(level, session, gone.getKey().id, gone.getValue(), true,
                    levelTime >= gone.getKey().until ? "expired" : "out of range");
            }

            // The client gets a fresh snapshot on each 10-tick pass.
            if (bearer instanceof ServerPlayer player) {
                sync(player, session, levelTime);
            }
        }
    }

    /**
     * The threat this tick, if any: the attack target, then whatever recently hurt or was hurt
     * by the bearer, then the nearest legitimate monster around the guard post or the bearer.
     */
    @Nullable
    private static LivingEntity threat(ServerLevel level, LivingEntity bearer, Session session) {
        // An attack target that is gone, dead or no longer a legitimate enemy falls through to the
        // other sources without being cleared.
        if (session.command == Command.ATTACK && session.attackTarget != null) {
            Entity explicit = level.getEntity(session.attackTarget);
            if (explicit instanceof LivingEntity living && legitimateEnemy(bearer, living, true)) {
                return living;
            }
        }
        LivingEntity hurtBy = bearer.getLastHurtByMob();
        // Recent means within 200 ticks of the bearer's own tick counter; older hits are ignored.
        if (hurtBy != null && bearer.tickCount - bearer.getLastHurtByMobTimestamp() < 200
            && legitimateEnemy(bearer, hurtBy, false)) {
            return hurtBy;
        }
        LivingEntity hurt = bearer.getLastHurtMob();
        if (hurt != null && bearer.tickCount - bearer.getLastHurtMobTimestamp() < 200
            && legitimateEnemy(bearer, hurt, false)) {
            return hurt;
        }
        // HOLD still answers attacks on or by the bearer but never seeks out nearby monsters.
        if (session.command == Command.HOLD) {
            return null;
        }
        // Otherwise respond to a nearby monster, but only a legitimate enemy.
        BlockPos around = session.command == Command.GUARD && session.guard != null
            ? session.guard : bearer.blockPosition();
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        // A one-block box inflated by 16 is a 33-block cube; only monsters are considered, and the
        // nearest to the block centre by squared distance wins.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(around).inflate(16),
                c -> c instanceof Enemy && legitimateEnemy(bearer, c, false))) {
            double d = e.distanceToSqr(Vec3.atCenterOf(around));
            if (d < best) {
                best = d;
                nearest = e;
            }
        }
        return nearest;
    }

    private static void steer(ServerLevel level, Session session, LivingEntity bearer, Mob mob, @Nullable LivingEntity threat) {
        LivingEntity current = mob.getTarget();
        // A steered mob never keeps focus on an ally; that defeats the entire spell.
        if (current != null && (!current.isAlive() || friendlyToBearer(session.bearer, bearer, current))) {
            mob.setTarget(null);
            current = null;
        }

        // The threat != mob test keeps a mob from being aimed at itself; under ATTACK the threat
        // replaces any current target, otherwise a mob already fighting keeps its own target.
        if (threat != null && threat != mob) {
            if (current == null || session.command == Command.ATTACK) {
                mob.setTarget(threat);
                return;
            }
            return;
        }
        if (current != null) {
            return;
        }

        // Nothing to fight: obey the standing order. These only ever move the mob, they never
        // aim it at a player.
        switch (session.command) {
            case FOLLOW -> {
                // 36 is six blocks squared; a closer mob is left where it is.
                if (mob.distanceToSqr(bearer) > 36) {
                    mob.getNavigation().moveTo(bearer, 1.1);
                }
            }
            case GUARD -> {
                // Drifts back when more than four blocks (16 squared) from the post's centre.
                if (session.guard != null && mob.distanceToSqr(Vec3.atCenterOf(session.guard)) > 16) {
                    mob.getNavigation().moveTo(session.guard.getX() + 0.5, session.guard.getY(), session.guard.getZ() + 0.5, 1.0);
                }
            }
            case ATTACK -> {
                // Stay within reach of the bearer while the order stands.
                if (mob.distanceToSqr(bearer) > 64) {
                    mob.getNavigation().moveTo(bearer, 1.1);
                }
            }
            // Stops navigation on every pass, so the mob cannot drift while nothing threatens.
            case HOLD -> mob.getNavigation().stop();
        }
    }

    private static boolean carries(LivingEntity bearer, UUID instance) {
        if (bearer instanceof Player player) {
            // A player counts every slot of the inventory container, then the stack held on the
            // cursor in an open menu, so moving the necklace within the inventory does not lose
            // it.
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                if (instance.equals(NecklaceOfTutankhamunItem.instanceId(player.getInventory().getItem(i)))) {
                    return true;
                }
            }
            return instance.equals(NecklaceOfTutankhamunItem.instanceId(player.containerMenu.getCarried()));
        }
        // Non-player bearers only count what they hold in hand.
        return instance.equals(NecklaceOfTutankhamunItem.instanceId(bearer.getMainHandItem()))
            || instance.equals(NecklaceOfTutankhamunItem.instanceId(bearer.getOffhandItem()));
    }

    private static void sync(ServerPlayer player, Session session, long now) {
        // Sends the active flag, ticks left, total duration, held count and cap, command ordinal
        // and the necklace instance id as a string.
        PacketDistributor.sendToPlayer(player, new NecklaceStatePayload(true,
            (int) session.remaining(now), NecklaceConfig.durationTicks(), session.controlled.size(),
            NecklaceConfig.maxNullifiers(), session.command.ordinal(), session.necklace.toString()));
    }

    // ----- Allegiance on the forge bus -----

    /** A steered nullifier may never take an owner, ally, bearer, or another nullifier as a mark. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity mob = event.getEntity();
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        // Clearing a target (null) is never blocked, and the client side is ignored.
        if (newTarget == null || mob.level().isClientSide) {
            return;
        }
        UUID controller = CONTROLLED_BY.get(mob.getUUID());
        // A held mob is only barred from friendly targets and returns here, so the suppression and
        // Lesser rules below apply only to mobs nobody holds.
        if (controller != null) {
            if (friendlyToBearer(controller, mob.getServer() == null ? null : bearerEntity(mob.getServer(), controller), newTarget)) {
                event.setCanceled(true);
            }
            return;
        }

        // A suppressed entity will not target the bearer who suppressed it.
        Suppression suppression = SUPPRESSED.get(mob.getUUID());
        // Blocks only the suppressing bearer and only until the suppression time; other targets
        // stay allowed.
        if (suppression != null && suppression.until() > mob.level().getGameTime()
            && newTarget.getUUID().equals(suppression.from())) {
            event.setCanceled(true);
            return;
        }

        // A Lesser nullifier within control range will not target an active bearer.
        if (SESSIONS.containsKey(newTarget.getUUID()) && Nullifiers.isNullifier(mob)
            && Nullifiers.tier(mob) == NullifierTier.LESSER
            && mob.distanceToSqr(newTarget) <= NecklaceConfig.controlRange() * NecklaceConfig.controlRange()) {
            event.setCanceled(true);
        }
    }

    /** A steered nullifier deals no injury to anything it is loyal to. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // With nothing held, neither direction can apply, so most damage events exit here.
        if (victim.level().isClientSide || CONTROLLED_BY.isEmpty()) {
            return;
        }
        // The source's causing entity, so for a projectile this is the shooter rather than the
        // projectile.
        Entity attacker = event.getSource().getEntity();
        if (attacker == null) {
            return;
        }
        // Outgoing: a held attacker cannot hurt anything on its controller's side.
        UUID controller = CONTROLLED_BY.get(attacker.getUUID());
        if (controller != null && friendlyToBearer(controller, bearerEntity(victim.getServer(), controller), victim)) {
            event.setCanceled(true);
            return;
        }
        // Nor does it take damage from anything on its controller's side.
        UUID victimsController = CONTROLLED_BY.get(victim.getUUID());
        if (victimsController != null && friendlyToBearer(victimsController, bearerEntity(victim.getServer(), victimsController), attacker)) {
            event.setCanceled(true);
        }
    }

    /** The bearer dying ends the dominion. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide || dead.getServer() == null) {
            return;
        }
        // A held entity's death is handled instead by the tick loop, which drops it.
        if (SESSIONS.containsKey(dead.getUUID())) {
            end(dead.getServer(), dead.getUUID(), "bearer died");
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // end does nothing when the player has no session.
        if (event.getEntity().getServer() != null) {
            end(event.getEntity().getServer(), event.getEntity().getUUID(), "logout");
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Ends the session at the moment of travel rather than waiting for the tick loop to notice
        // the level mismatch.
        if (event.getEntity().getServer() != null) {
            end(event.getEntity().getServer(), event.getEntity().getUUID(), "dimension");
        }
    }

    /** A nullifier that reloads with no controller drops its stale control marker. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (event.getLevel().isClientSide) {
            return;
        }
        // After a restart every map is empty, so every reloaded marker is stripped; while control
        // is live the marker stays.
        if (entity.getPersistentData().contains(TOKEN) && !CONTROLLED_BY.containsKey(entity.getUUID())) {
            entity.getPersistentData().remove(TOKEN);
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Each session is ended fully, with releases, cooldowns and messages, before the maps are
        // cleared.
        for (UUID bearer : List.copyOf(SESSIONS.keySet())) {
            end(event.getServer(), bearer, "server stopping");
        }
        // The static maps outlive a server run in the same process, so they are cleared to keep
        // entries from carrying into the next world load.
        CONTROLLED_BY.clear();
        SUPPRESSED.clear();
        LOCK.clear();
    }

    // ----- Diagnostics -----

    public static List<String> describe(MinecraftServer server, UUID bearer) {
        List<String> lines = new ArrayList<>();
        Session session = SESSIONS.get(bearer);
        if (session == null) {
            lines.add("Dominion active: false");
            return lines;
        }
        ServerLevel level = server.getLevel(session.dimension);
        // With the level unloaded, now is 0, so remaining shows the session's end time in seconds
        // rather than time left.
        long now = level == null ? 0 : level.getGameTime();
        LivingEntity wearer = bearerEntity(server, bearer);
        // Counts Greater entities for comparison with the configured Greater cap.
        long greater = session.controlled.values().stream().filter(c -> c.tier == NullifierTier.GREATER).count();
        lines.add("Dominion active: true   remaining " + session.remaining(now) / 20 + "s   command " + session.command
            + "   energy consumed " + session.energy);
        lines.add("Controller: " + bearer + "   Artifact instance: " + session.necklace);
        lines.add("Controlled: " + session.controlled.size() + "/" + NecklaceConfig.maxNullifiers()
            + "   Greater: " + greater + "/" + NecklaceConfig.maxGreater());
        for (Controlled held : session.controlled.values()) {
            Entity entity = level == null ? null : level.getEntity(held.id);
            String target = entity instanceof Mob mob && mob.getTarget() != null
                ? mob.getTarget().getName().getString() : "none";
            // One line per held entity: id, type or "(unloaded)", tier, distance to the bearer,
            // original allegiance, current target and whole seconds left.
            lines.add(String.format("  %s  %s  %s  %s  original: %s  target: %s  left %ds",
                held.id,
                entity == null ? "(unloaded)" : entity.getType().toShortString(),
                held.tier,
                entity == null || wearer == null ? "?" : String.format("%.1fm", entity.distanceTo(wearer)),
                held.original,
                target,
                Math.max(0, held.until - now) / 20));
        }
        return lines;
    }

    public static String describeEntity(Entity entity) {
        UUID controller = CONTROLLED_BY.get(entity.getUUID());
        Suppression suppression = SUPPRESSED.get(entity.getUUID());
        // Times are compared against the entity's own level clock; suppression shows whole seconds
        // left, and the lock only yes or no.
        long now = entity.level().getGameTime();
        return "Nullifier: " + Nullifiers.isNullifier(entity)
            + "   tier: " + Nullifiers.tier(entity)
            + "   controlled by: " + (controller == null ? "none" : controller)
            + "   suppressed: " + (suppression != null && suppression.until() > now ? (suppression.until() - now) / 20 + "s" : "no")
            + "   control lock: " + (LOCK.getOrDefault(entity.getUUID(), Long.MIN_VALUE) > now ? "yes" : "no");
    }
}
