package com.jalmerel.titan.behemoth;

import com.jalmerel.amazon.AmazonQueen;
import com.jalmerel.entity.BehemothEntity;
import com.jalmerel.quest.QuestService;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
import com.jalmerel.story.DiscoveryService;
import com.jalmerel.titan.TitanDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Amazon Trial for Behemoth.
 *
 * <p>When a player comes near an arena, a wild Behemoth guardian rises there.
 * Defeating it (or Hippolyta) completes the trial and places the Behemoth Amulet
 * Ring at the arena's altar. Canon arenas raise no guardian; winning their
 * challenge schedules the Queen's assault instead.
 */
@EventBusSubscriber(modid = "huntik")
public final class AmazonTrial extends SavedData {

    private static final String NAME = "huntik_amazon_trial";

    /** Persistent-data key on a guardian: names the arena it belongs to. */
    public static final String BEHEMOTH_TAG = "huntik.amazon_trial";

    /** Tag on an issued ring: names the arena so a pickup can be traced back to it. */
    public static final String REWARD_TAG = "huntik_amazon_reward";

    /** Horizontal radius around the arena that raises the guardian. */
    private static final double ARENA_RANGE = 11.0;

    /** Beyond this from the arena a missing guardian is not checked for respawn. */
    private static final double ACTIVE_RANGE = 64.0;

    /** How long a raised guardian may be missing before it respawns — ticks. */
    private static final int MISSING_RESPAWN_TICKS = 600;

    /**
     * One trial arena.
     *
     * <p>Keyed by <b>where it stands</b>, not by a station id. Each marker is its
     * own trial, and only some are canon (see {@link #canon}).
     */
    public static final class Encounter {
        final String id;

        /** Dimension the arena stands in. */
        final String dimension;

        /** The marker block — the island's heart, the guardian's anchor. */
        final long arena;

        /** Its altar twin, where the ring is placed. */
        final long altar;

        /**
         * Records the live guardian's UUID. It is null until the first raise, and it is replaced
         * on every respawn.
         */
        @Nullable
        UUID behemoth;

        /**
         * Set when the guardian first rises. From then on the arena is watched for a missing
         * guardian instead of for a player approaching.
         */
        boolean trialStarted;

        /** The guardian was beaten — trial completed. */
        boolean trialCompleted;

        /**
         * Prevents a second ring for the same arena, whichever path completed it.
         */
        boolean ringIssued;
        boolean ringClaimed;
        boolean ringDisturbed;
        boolean curseTriggered;

        /**
         * The challenge itself is won — from {@link #winChallenge} or from
         * Hippolyta's defeat. Tracked apart from {@link #trialCompleted}.
         */
        boolean hippolytaDefeated;

        /**
         * True for the canon arenas. Only a canon arena schedules the Queen's
         * assault; it raises no guardian.
         */
        boolean canon;

        /**
         * When the Queen's assault reaches this arena, in game‑time; {@code -1}
         * until it is scheduled by {@link #winChallenge}.
         */
        long assaultAt = -1L;

        /** The assault has fired for this arena. */
        boolean assaultDone;

        /** Raiders still standing — removed as each one falls. */
        final List<UUID> raiders = new ArrayList<>();

        /** The last raider fell: the territory held. */
        boolean assaultRepelled;

        /** Non‑persisted: when the guardian presence was last found missing, or
         *  -1. Only drives the in‑memory respawn countdown — losing it on
         *  restart merely gives the guardian a fresh grace period. */
        transient long missingSince = -1L;

        Encounter(String id, String dimension, long arena, long altar) {
            this.id = id;
            this.dimension = dimension;
            this.arena = arena;
            this.altar = altar;
        }

        public String id() {
            return id;
        }

        public BlockPos arenaPos() {
            return BlockPos.of(arena);
        }

        public BlockPos altarPos() {
            return BlockPos.of(altar);
        }

        public boolean completed() {
            return trialCompleted;
        }

        /** Whether this is a canon arena — see {@link #canon}. */
        public boolean canon() {
            return canon;
        }

        /** A short line for a marker's inspect text. */
        public String describe() {
            BlockPos pos = BlockPos.of(arena);
            return id + " @ " + pos.getX() + " " + pos.getY() + " " + pos.getZ()
                    + "  started: " + trialStarted
                    + "  completed: " + trialCompleted
                    + "  ring issued: " + ringIssued
                    + "  claimed: " + ringClaimed
                    + "  disturbed: " + ringDisturbed
                    + "  cursed: " + curseTriggered;
        }
    }

    private final Map<String, Encounter> encounters = new LinkedHashMap<>();

    /** State lives in the overworld regardless of which dimension's arena is
     *  touched. */
    public static AmazonTrial get(MinecraftServer server) {
        // State is held only in the overworld, so a record from any dimension is kept there.
        // Encounter.dimension is what tells arenas apart.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(AmazonTrial::new, AmazonTrial::load, null), NAME);
    }

    private static AmazonTrial load(CompoundTag tag, HolderLookup.Provider registries) {
        AmazonTrial trial = new AmazonTrial();
        ListTag list = tag.getList("Encounters", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            Encounter encounter = new Encounter(entry.getString("Id"), entry.getString("Dim"),
                    entry.getLong("Arena"), entry.getLong("Altar"));
            if (entry.hasUUID("Behemoth")) {
                encounter.behemoth = entry.getUUID("Behemoth");
            }
            encounter.trialStarted = entry.getBoolean("TrialStarted");
            encounter.trialCompleted = entry.getBoolean("BehemothTrialCompleted");
            encounter.ringIssued = entry.getBoolean("RingIssued");
            encounter.ringClaimed = entry.getBoolean("BehemothRingClaimed");
            encounter.ringDisturbed = entry.getBoolean("BehemothRingDisturbed");
            encounter.curseTriggered = entry.getBoolean("BehemothCurseTriggered");
            encounter.hippolytaDefeated = entry.getBoolean("HippolytaDefeated");
            encounter.canon = entry.getBoolean("Canon");
            // A missing key means no assault is scheduled. save omits the key while assaultAt is
            // -1, so the two stay consistent.
            encounter.assaultAt = entry.contains("AssaultAt") ? entry.getLong("AssaultAt") : -1L;
            encounter.assaultDone = entry.getBoolean("AssaultDone");
            encounter.assaultRepelled = entry.getBoolean("AssaultRepelled");
            ListTag raiders = entry.getList("Raiders", Tag.TAG_INT_ARRAY);
            for (int r = 0; r < raiders.size(); r++) {
                encounter.raiders.add(NbtUtils.loadUUID(raiders.get(r)));
            }
            trial.encounters.put(encounter.id, encounter);
        }
        return trial;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Encounter e : encounters.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Id", e.id);
            entry.putString("Dim", e.dimension);
            entry.putLong("Arena", e.arena);
            entry.putLong("Altar", e.altar);
            if (e.behemoth != null) {
                entry.putUUID("Behemoth", e.behemoth);
            }
            entry.putBoolean("TrialStarted", e.trialStarted);
            entry.putBoolean("BehemothTrialCompleted", e.trialCompleted);
            entry.putBoolean("RingIssued", e.ringIssued);
            entry.putBoolean("BehemothRingClaimed", e.ringClaimed);
            entry.putBoolean("BehemothRingDisturbed", e.ringDisturbed);
            entry.putBoolean("BehemothCurseTriggered", e.curseTriggered);
            entry.putBoolean("HippolytaDefeated", e.hippolytaDefeated);
            // Canon, assault and raider entries are written only when set. Their absence reads
            // back as the defaults.
            if (e.canon) {
                entry.putBoolean("Canon", true);
            }
            if (e.assaultAt >= 0) {
                entry.putLong("AssaultAt", e.assaultAt);
            }
            if (e.assaultDone) {
                entry.putBoolean("AssaultDone", true);
            }
            if (e.assaultRepelled) {
                entry.putBoolean("AssaultRepelled", true);
            }
            if (!e.raiders.isEmpty()) {
                ListTag raiders = new ListTag();
                for (UUID uuid : e.raiders) {
                    raiders.add(NbtUtils.createUUID(uuid));
                }
                entry.put("Raiders", raiders);
            }
            list.add(entry);
        }
        tag.put("Encounters", list);
        return tag;
    }

    public List<Encounter> encounters() {
        // This returns a copy, so callers cannot add or remove arenas from the stored map.
        return new ArrayList<>(encounters.values());
    }

    /** The arena this marker fronts — one per marker, created on first lay. */
    public static Encounter create(ServerLevel level, BlockPos arena, BlockPos altar) {
        AmazonTrial trial = get(level.getServer());
        // Keyed by position and dimension path.
        String id = "amazon_" + Long.toHexString(arena.asLong()) + "_"
                + level.dimension().location().getPath();
        Encounter existing = trial.encounters.get(id);
        if (existing != null) {
            return existing;
        }
        // The stored dimension is the full namespaced location. That is what later tick and lookup
        // comparisons use, not the path in the id.
        Encounter fresh = new Encounter(id, level.dimension().location().toString(),
                arena.asLong(), altar.asLong());
        trial.encounters.put(id, fresh);
        trial.setDirty();
        return fresh;
    }

    /**
     * Register a canon arena. Creates (or finds) the arena via {@link #create}
     * and flags it {@code canon} only if it is still pristine — not yet canon,
     * started or completed. Returns it either way.
     */
    public static Encounter createCanon(ServerLevel level, BlockPos arena, BlockPos altar) {
        Encounter encounter = create(level, arena, altar);
        // An arena that already has progress is never turned canon, so a running guardian trial is
        // not switched into the assault flow.
        if (!encounter.canon && !encounter.trialStarted && !encounter.trialCompleted) {
            encounter.canon = true;     // a pristine entry: safe to adopt as a canon arena
            get(level.getServer()).setDirty();
        }
        return encounter;
    }

    /** The nearest canon arena within {@code radius} of {@code pos}, or null. */
    @Nullable
    public static Encounter canonNear(ServerLevel level, BlockPos pos, double radius) {
        String dim = level.dimension().location().toString();
        Encounter best = null;
        // Comparisons are done in squared distance. With <=, an arena exactly at the radius still
        // counts, and on a tie the later one in order wins.
        double bestD = radius * radius;
        for (Encounter e : get(level.getServer()).encounters.values()) {
            if (!e.canon || !e.dimension.equals(dim)) {
                continue;
            }
            double d = BlockPos.of(e.arena).distSqr(pos);
            if (d <= bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    @Nullable
    public static Encounter byId(MinecraftServer server, String id) {
        return get(server).encounters.get(id);
    }

    // ------------------------------------------------------------------
    //                       Hippolyta's Challenge
    // ------------------------------------------------------------------

    /**
     * The challenge is won by {@code winner}: the trial completes and the
     * Behemoth Ring is awarded (once). Returns {@code false} if the trial was
     * already completed.
     */
    public static boolean winChallenge(ServerLevel level, Encounter e, ServerPlayer winner) {
        // A win after a guardian kill, or a second win, returns false here, so no second ring and
        // no second assault time are produced.
        if (e.trialCompleted) {
            return false;
        }
        AmazonTrial trial = get(level.getServer());
        e.hippolytaDefeated = true;
        e.trialCompleted = true;
        // A canon arena schedules the Queen's assault; the player tick lands it.
        if (e.canon && !e.assaultDone && e.assaultAt < 0) {
            // The assault is set 900 ticks (45 seconds) after the win. It is set only once per
            // arena, since assaultAt stays non-negative afterwards.
            e.assaultAt = level.getGameTime() + 900L;
        }
        if (!e.ringIssued) {
            ItemStack ring = new ItemStack(ModItems.amulet(TitanDefinition.BEHEMOTH));
            CustomData.update(DataComponents.CUSTOM_DATA, ring,
                    tag -> tag.putString(REWARD_TAG, e.id));
            e.ringIssued = true;
            // If the ring goes straight into the inventory, it counts as picked up, so the
            // first-disturbance curse check happens here. A later pickup of this ring then finds
            // ringDisturbed already set and cannot curse again.
            if (winner.getInventory().add(ring)) {
                // In hand already — treat it as claimed, same as having picked it up.
                e.ringClaimed = true;
                e.ringDisturbed = true;
                if (!e.curseTriggered && BehemothRingCurse.wouldCurse(winner)) {
                    e.curseTriggered = true;
                    BehemothRingCurse.apply(winner);
                }
            } else {
                // A full inventory drops the ring at the winner's feet, immediately pickable and
                // never despawning. The curse then waits for onPickup.
                ItemEntity drop = new ItemEntity(level, winner.getX(), winner.getY() + 0.5D,
                        winner.getZ(), ring, 0.0D, 0.0D, 0.0D);
                drop.setUnlimitedLifetime();
                drop.setInvulnerable(true);
                drop.setNoPickUpDelay();
                level.addFreshEntity(drop);
            }
            level.playSound(null, winner.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 1.2F, 0.7F);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    winner.getX(), winner.getY() + 1.2D, winner.getZ(), 20, 0.4D, 0.5D, 0.4D, 0.02D);
        }
        trial.setDirty();

        Component msg = Component.translatable("message.huntik.amazon_trial.challenge",
                winner.getDisplayName()).withStyle(ChatFormatting.GOLD);
        BlockPos arena = BlockPos.of(e.arena);
        for (ServerPlayer sp : level.players()) {
            if (sp.blockPosition().distSqr(arena) < 64D * 64D) {
                sp.displayClientMessage(msg, false);
            }
        }
        return true;
    }

    /**
     * A raider fell — called on its death. Returns {@code true} when it was the
     * last one, i.e. the territory just held.
     */
    public static boolean raiderDown(MinecraftServer server, String encounterId, UUID raider) {
        AmazonTrial trial = get(server);
        Encounter e = trial.encounters.get(encounterId);
        // Unknown arena, an assault already held, or a UUID not in the list all return false. A
        // raider dying twice therefore cannot report the hold a second time.
        if (e == null || e.assaultRepelled || !e.raiders.remove(raider)) {
            return false;
        }
        boolean repelled = e.raiders.isEmpty();
        if (repelled) {
            e.assaultRepelled = true;
        }
        trial.setDirty();
        return repelled;
    }

    /** Bring the guardian up out of the arena. Called when the trial begins and
     *  again when the living presence is found missing. */
    private static void raiseGuardian(ServerLevel level, Encounter e) {
        // If the entity type yields no BehemothEntity, nothing changes and trialStarted stays
        // unset, so the raise is retried on a later check.
        if (!(ModEntities.titan(TitanDefinition.BEHEMOTH).create(level) instanceof BehemothEntity guardian)) {
            return;
        }
        BlockPos arena = BlockPos.of(e.arena);
        guardian.configureAsWild();
        // Tagged so the guardian can be traced back to its arena.
        guardian.getPersistentData().putString(BEHEMOTH_TAG, e.id);
        guardian.moveTo(arena.getX() + 0.5D, arena.getY(), arena.getZ() + 0.5D,
                level.getRandom().nextFloat() * 360.0F, 0.0F);
        // The UUID is recorded before addFreshEntity so that onJoin sees this guardian as the
        // expected one and does not cull it.
        e.behemoth = guardian.getUUID();
        e.trialStarted = true;
        level.addFreshEntity(guardian);

        level.playSound(null, arena, SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 2.0F, 0.45F);
        level.playSound(null, arena, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.0F, 0.5F);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                arena.getX() + 0.5D, arena.getY() + 0.5D, arena.getZ() + 0.5D,
                30, 2.5D, 0.3D, 2.5D, 0.02D);

        Component msg = Component.translatable("message.huntik.amazon_trial.started")
                .withStyle(ChatFormatting.GOLD);
        for (ServerPlayer nearby : level.players()) {
            if (nearby.blockPosition().distSqr(arena) < 64D * 64D) {
                nearby.displayClientMessage(msg, false);
            }
        }
    }

    /** Resolve a guardian entity back to its arena record, if it is one. */
    @Nullable
    private static Encounter encounterOf(BehemothEntity guardian) {
        if (!(guardian.level() instanceof ServerLevel level)) {
            return null;
        }
        String tag = guardian.getPersistentData().getString(BEHEMOTH_TAG);
        if (tag.isEmpty()) {
            return null;
        }
        return get(level.getServer()).encounters.get(tag);
    }

    /** The guardian has been beaten — its trial is completed. */
    public static void onBehemothDefeated(BehemothEntity guardian) {
        Encounter e = encounterOf(guardian);
        // Only wild guardians count — an owned Behemoth never completes the trial.
        if (e == null || e.trialCompleted) {
            return;
        }
        // The owner check follows the completed check, so an owned Behemoth carrying the tag never
        // completes the trial.
        if (guardian.getOwnerUUID() != null || !(guardian.level() instanceof ServerLevel level)) {
            return;
        }
        complete(level, e, "message.huntik.amazon_trial.completed");
    }

    /**
     * Hippolyta was defeated at {@code standPos}: completes the first uncompleted
     * arena in this dimension within 64 blocks of where she stood.
     */
    public static void onHippolytaDefeated(ServerLevel level, BlockPos standPos) {
        // This takes the first match in insertion order, not the nearest arena. The LinkedHashMap
        // keeps that order stable across saves.
        for (Encounter e : get(level.getServer()).encounters.values()) {
            if (e.trialCompleted || !e.dimension.equals(level.dimension().location().toString())
                    || BlockPos.of(e.arena).distSqr(standPos) > 64.0D * 64.0D) {
                continue;
            }
            e.hippolytaDefeated = true;
            complete(level, e, "message.huntik.amazon_trial.hippolyta");
            return;
        }
    }

    /** Finish an arena's trial: place the Behemoth Ring (once) and announce. */
    private static void complete(ServerLevel level, Encounter e, String messageKey) {
        AmazonTrial trial = get(level.getServer());
        e.trialCompleted = true;
        // ringIssued keeps the ring to one per arena across both completion paths, winChallenge
        // and complete.
        if (!e.ringIssued) {
            BlockPos altar = BlockPos.of(e.altar);
            Vec3 ringPos = Vec3.atBottomCenterOf(altar).add(0.0D, 0.4D, 0.0D);

            ItemStack ring = new ItemStack(ModItems.amulet(TitanDefinition.BEHEMOTH));
            CustomData.update(DataComponents.CUSTOM_DATA, ring,
                    tag -> tag.putString(REWARD_TAG, e.id));

            ItemEntity drop = new ItemEntity(level, ringPos.x, ringPos.y, ringPos.z,
                    ring, 0.0D, 0.0D, 0.0D);
            drop.setUnlimitedLifetime();
            drop.setInvulnerable(true);
            drop.setGlowingTag(true);
            // Unlike the challenge drop, the altar ring keeps the normal pickup delay and glows so
            // it can be seen on the altar.
            drop.setDefaultPickUpDelay();
            level.addFreshEntity(drop);
            e.ringIssued = true;

            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    ringPos.x, ringPos.y + 0.5D, ringPos.z, 20, 0.4D, 0.5D, 0.4D, 0.02D);
            level.playSound(null, altar, SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 1.2F, 0.7F);
        }
        trial.setDirty();

        Component msg = Component.translatable(messageKey).withStyle(ChatFormatting.GOLD);
        BlockPos arena = BlockPos.of(e.arena);
        for (ServerPlayer sp : level.players()) {
            if (sp.blockPosition().distSqr(arena) >= 64D * 64D) {
                continue;
            }
            sp.displayClientMessage(msg, false);
            // A trial step is also a discovery beat for any quest watching it.
            if (DiscoveryService.discover(sp, "huntik:amazon/challenge_accepted")
                    | DiscoveryService.discover(sp, "huntik:amazon/challenge_won")
                    | (e.assaultRepelled && DiscoveryService.discover(sp, "huntik:amazon/assault_repelled"))) {
                QuestService.tick(sp);
            }
        }
    }

    // ------------------------------------------------------------------
    //                       ring: pickup & curse
    // ------------------------------------------------------------------

    /** Picking up the ring marks it claimed and may trigger its curse. */
    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Post event) {
        CustomData data = event.getOriginalStack().get(DataComponents.CUSTOM_DATA);
        if (data == null || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // Only stacks carrying REWARD_TAG are followed. Other custom data yields an empty string
        // and is ignored.
        String arenaId = data.copyTag().getString(REWARD_TAG);
        if (arenaId.isEmpty()) {
            return;
        }
        AmazonTrial trial = get(player.getServer());
        Encounter e = trial.encounters.get(arenaId);
        if (e == null) {
            return;
        }
        // Only the first disturbance of the ring can trigger the curse.
        boolean firstStage = !e.ringDisturbed;
        e.ringClaimed = true;
        e.ringDisturbed = true;
        if (firstStage && !e.curseTriggered && BehemothRingCurse.wouldCurse(player)) {
            e.curseTriggered = true;
            BehemothRingCurse.apply(player);
        }
        trial.setDirty();
    }

    /** A wild guardian's presence must be single (a duplicate is culled), and is
     *  nullified outright once its arena's trial has been completed. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof BehemothEntity guardian)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        String tag = guardian.getPersistentData().getString(BEHEMOTH_TAG);
        // Owned Behemoths keep the tag but are left alone here, so a tamed guardian is never
        // culled.
        if (tag.isEmpty() || guardian.getOwnerUUID() != null) {
            return;
        }
        Encounter e = get(level.getServer()).encounters.get(tag);
        // A tagged guardian whose UUID differs from the recorded one is a stray copy and is
        // cancelled. A tag naming no known arena also cancels, as does any join after completion,
        // so a reloaded chunk cannot bring a beaten guardian back.
        boolean strayDuplicate = e == null || (e.behemoth != null && !e.behemoth.equals(guardian.getUUID()));
        if (e == null || e.trialCompleted || strayDuplicate) {
            event.setCanceled(true);
        }
    }

    // ------------------------------------------------------------------
    //                  presence: one actor per arena
    // ------------------------------------------------------------------
    //
    // Each player's own tick checks the arenas in their dimension, so an arena
    // nobody is near is left alone. State is keyed by arena, so several players
    // near one arena drive the same record.

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once a second per player: the tick check passes on one tick in twenty (13, 33, 53
        // ...), so players spread across different offsets. Spectators and creative players never
        // raise, respawn or land anything.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % 20 != 13 || player.isSpectator() || player.isCreative()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        AmazonTrial trial = get(level.getServer());
        if (trial.encounters.isEmpty()) {
            return;
        }
        String dim = level.dimension().location().toString();
        long now = level.getGameTime();

        for (Encounter e : trial.encounters.values()) {
            if (!e.dimension.equals(dim)) {
                continue;
            }
            // Canon arenas are handled entirely in this branch. They never reach the guardian
            // logic below, even before their challenge is won.
            if (e.canon) {
                // Once the assault is due, it lands when a player is near the arena.
                if (e.assaultAt >= 0 && !e.assaultDone && now >= e.assaultAt) {
                    BlockPos arena = BlockPos.of(e.arena);
                    // The assault lands only after its time has passed, with this player within 64
                    // blocks and the arena loaded. Until then assaultAt stays pending however late
                    // it gets.
                    if (player.blockPosition().distSqr(arena) < 64D * 64D && level.isLoaded(arena)) {
                        // assaultDone is set before launching, so even a launch that returns no
                        // raiders is never retried.
                        e.assaultDone = true;
                        e.raiders.addAll(AmazonQueen.launchAssault(level, arena, e.id));
                        // An assault that spawned nothing would otherwise never be marked
                        // repelled, because raiderDown would never be called for it.
                        if (e.raiders.isEmpty()) {
                            // Nothing materialised to need repelling — hold at once.
                            e.assaultRepelled = true;
                        }
                        trial.setDirty();
                    }
                }
                // Being near a repelled arena is the discovery beat for the quest.
                if (e.assaultRepelled && player.blockPosition().distSqr(BlockPos.of(e.arena)) < 64D * 64D
                        && DiscoveryService.discover(player, "huntik:amazon/assault_repelled")) {
                    QuestService.tick(player);
                }
                continue; // a canon arena raises no guardian
            }
            if (e.trialCompleted) {
                continue;
            }
            BlockPos arena = BlockPos.of(e.arena);
            double dx = player.getX() - (arena.getX() + 0.5D);
            double dz = player.getZ() - (arena.getZ() + 0.5D);

            if (!e.trialStarted) {
                // The guardian rises once the player comes close to the arena.
                if (dx * dx + dz * dz <= ARENA_RANGE * ARENA_RANGE
                        && Math.abs(player.getY() - arena.getY()) < 6.0D
                        && level.isLoaded(arena)) {
                    raiseGuardian(level, e);
                    trial.setDirty();
                }
                continue;
            }

            // Here the distance is horizontal only, with no height limit, unlike the trigger range
            // below.
            if (dx * dx + dz * dz > ACTIVE_RANGE * ACTIVE_RANGE || !level.isLoaded(arena)) {
                continue; // nobody close enough to need it settled
            }
            // The guardian counts as present only if it is loaded in this level and alive. An
            // unloaded or dead one both count as missing and start the grace countdown.
            boolean present = e.behemoth != null
                    && level.getEntity(e.behemoth) instanceof BehemothEntity guardian
                    && guardian.isAlive();
            if (present) {
                e.missingSince = -1L;
                continue;
            }
            // Grace period before a missing guardian is raised again.
            if (e.missingSince < 0) {
                e.missingSince = now;
                continue;
            }
            // With checks once a second, this passes on the first check after 600 ticks have gone
            // by. For example, missing at 1000 means a respawn at the check on tick 1620 or later.
            if (now - e.missingSince > MISSING_RESPAWN_TICKS) {
                e.missingSince = -1L;
                raiseGuardian(level, e);
                trial.setDirty();
            }
        }
    }
}
