package com.jalmerel.titan.adamastor;

import com.jalmerel.entity.AdamastorEntity;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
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
 * The Cape of Storms encounters with Adamastor, tracked server-side.
 *
 * <ul>
 *   <li><b>Awakening.</b> A non-creative player coming within
 *       {@link #AWAKEN_RANGE} of an encounter's anchor spawns a wild
 *       Adamastor bound to the encounter.</li>
 *   <li><b>Respawn.</b> While a non-creative player is within
 *       {@link #ACTIVE_RANGE} of the anchor and the bound boss is missing for
 *       more than {@link #MISSING_RESPAWN_TICKS}, it is awakened again.</li>
 *   <li><b>Defeat.</b> The first defeat of a wild, bound boss resolves the
 *       encounter and drops a reward amulet at the anchor.</li>
 *   <li><b>Claim.</b> Picking up the reward amulet marks the encounter's
 *       ring as claimed.</li>
 * </ul>
 *
 * <p>State is stored once per server through {@link SavedData}.</p>
 */
@EventBusSubscriber(modid = "huntik")
public final class CapeOfStorms extends SavedData {
    private static final String NAME = "huntik_cape_of_storms";

    /** Entity-data key binding an awakened boss to its encounter. */
    public static final String ADAMASTOR_TAG = "huntik.cape_of_storms";
    /** Item-data key binding a reward ring to the encounter that issued it. */
    public static final String REWARD_TAG = "huntik_cape_reward";

    private static final double AWAKEN_RANGE = 20.0;
    private static final double ACTIVE_RANGE = 64.0;
    private static final double CAPE_RANGE = 52.0;
    private static final int MISSING_RESPAWN_TICKS = 600;

    /** One encounter record. All state is server-side and persisted. */
    public static final class Encounter {
        final String id;
        final String dimension;
        final long anchor;
        /** Spawn point for Adamastor; the anchor is used when it isn't loaded. */
        long spawn;
        @Nullable UUID adamastor;
        boolean awakened;
        boolean resolved;
        boolean ringIssued;
        boolean ringClaimed;
        /**
         * Transient, so it is neither saved nor loaded. After a restart every absence count starts
         * over; -1 means no absence is being timed.
         */
        transient long missingSince = -1L;

        Encounter(String id, String dimension, long anchor) {
            this.id = id;
            this.dimension = dimension;
            this.anchor = anchor;
            this.spawn = anchor;
        }

        /** Coordinates and state as readable text. */
        public String describe() {
            BlockPos at = BlockPos.of(anchor);
            return id + " @ " + at.getX() + " " + at.getY() + " " + at.getZ()
                    + "  awakened: " + awakened
                    + "  resolved: " + resolved
                    + "  ring issued: " + ringIssued
                    + "  claimed: " + ringClaimed;
        }
    }

    private final Map<String, Encounter> encounters = new LinkedHashMap<>();

    public static CapeOfStorms get(MinecraftServer server) {
        // One store per server, kept in the overworld's data storage whatever the encounter's
        // dimension.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<CapeOfStorms>(CapeOfStorms::new, CapeOfStorms::load, null), NAME);
    }

    private static CapeOfStorms load(CompoundTag tag, HolderLookup.Provider registries) {
        CapeOfStorms data = new CapeOfStorms();
        ListTag list = tag.getList("Encounters", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag compound = list.getCompound(i);
            Encounter encounter = new Encounter(compound.getString("Id"), compound.getString("Dim"),
                    compound.getLong("Anchor"));
            // Records without Spawn keep spawn equal to the anchor, set by the constructor.
            if (compound.contains("Spawn")) {
                encounter.spawn = compound.getLong("Spawn");
            }
            if (compound.hasUUID("Adamastor")) {
                encounter.adamastor = compound.getUUID("Adamastor");
            }
            encounter.awakened = compound.getBoolean("Awakened");
            encounter.resolved = compound.getBoolean("AdamastorEncounterResolved");
            encounter.ringIssued = compound.getBoolean("RingIssued");
            encounter.ringClaimed = compound.getBoolean("AdamastorRingClaimed");
            // A duplicate Id in the list replaces the earlier entry. LinkedHashMap keeps the saved
            // order for iteration and saving.
            data.encounters.put(encounter.id, encounter);
        }
        return data;
    }

    /**
     * Spawn is always written, and Adamastor only when bound, matching the contains and hasUUID
     * checks in load.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Encounter encounter : encounters.values()) {
            CompoundTag compound = new CompoundTag();
            compound.putString("Id", encounter.id);
            compound.putString("Dim", encounter.dimension);
            compound.putLong("Anchor", encounter.anchor);
            compound.putLong("Spawn", encounter.spawn);
            if (encounter.adamastor != null) {
                compound.putUUID("Adamastor", encounter.adamastor);
            }
            compound.putBoolean("Awakened", encounter.awakened);
            compound.putBoolean("AdamastorEncounterResolved", encounter.resolved);
            compound.putBoolean("RingIssued", encounter.ringIssued);
            compound.putBoolean("AdamastorRingClaimed", encounter.ringClaimed);
            list.add(compound);
        }
        tag.put("Encounters", list);
        return tag;
    }

    /** A copy of the encounter records. */
    public List<Encounter> encounters() {
        // A new list each call, holding the same Encounter objects rather than copies.
        return new ArrayList<>(encounters.values());
    }

    /**
     * Returns the encounter anchored at {@code origin}, creating it on first
     * call. The id is derived from the origin and the dimension.
     */
    public static Encounter create(ServerLevel level, BlockPos origin) {
        return create(level, origin, origin);
    }

    /** Binds at {@code origin}; the encounter spawns Adamastor at {@code spawn}. */
    public static Encounter create(ServerLevel level, BlockPos origin, BlockPos spawn) {
        CapeOfStorms data = get(level.getServer());
        // The id combines the packed anchor position with the dimension path, so the same origin
        // gives the same id and repeated calls return the existing record. The spawn of an
        // existing record is kept unchanged.
        String id = "cape_" + Long.toHexString(origin.asLong()) + "_" + level.dimension().location().getPath();
        Encounter encounter = data.encounters.get(id);
        if (encounter == null) {
            // The stored dimension is the full resource location, the same form onPlayerTick
            // compares against. The id uses only the path.
            encounter = new Encounter(id, level.dimension().location().toString(), origin.asLong());
            encounter.spawn = spawn.asLong();
            data.encounters.put(id, encounter);
            data.setDirty();
        }
        return encounter;
    }

    /** Spawns the wild boss at the encounter's spawn point, or its anchor if that isn't loaded. */
    private static void awaken(ServerLevel level, Encounter encounter) {
        if (ModEntities.titan(TitanDefinition.ADAMASTOR).create(level) instanceof AdamastorEntity adamastor) {
            BlockPos at = BlockPos.of(encounter.spawn);
            // If the spawn block's chunk isn't loaded, the boss falls back to the anchor. Callers
            // only awaken with the anchor loaded.
            if (!level.isLoaded(at)) {
                at = BlockPos.of(encounter.anchor);
            }
            adamastor.configureAsWild();
            adamastor.getPersistentData().putString(ADAMASTOR_TAG, encounter.id);
            adamastor.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
            // The UUID is rebound before the entity is added, so the join check sees this boss as
            // the expected one and does not cancel it.
            encounter.adamastor = adamastor.getUUID();
            encounter.awakened = true;
            level.addFreshEntity(adamastor);
            level.playSound(null, at, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 2.0F, 0.5F);
            level.sendParticles(ParticleTypes.SPLASH, at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5, 120,
                    4.0, 1.5, 4.0, 0.4);
            MutableComponent message = Component.translatable("message.huntik.cape_of_storms.awakened")
                    .withStyle(ChatFormatting.DARK_AQUA);
            BlockPos anchor = BlockPos.of(encounter.anchor);
            for (ServerPlayer player : level.players()) {
                // The message and quest credit go to players within 64 blocks of the anchor, not
                // of the spawn point.
                if (player.blockPosition().distSqr(anchor) < 64.0 * 64.0) {
                    player.displayClientMessage(message, false);
                    // Players near the cape count as having found Adamastor.
                    AdamastorQuest.onAdamastorFound(player);
                }
            }
        }
    }

    @Nullable
    private static Encounter encounterOf(AdamastorEntity adamastor) {
        if (!(adamastor.level() instanceof ServerLevel level)) {
            return null;
        }
        String id = adamastor.getPersistentData().getString(ADAMASTOR_TAG);
        // An empty tag marks an untagged boss and gives no encounter. An id with no record also
        // gives null.
        return id.isEmpty() ? null : get(level.getServer()).encounters.get(id);
    }

    /**
     * Resolves the encounter when its wild boss is defeated, dropping the
     * reward ring the first time. Owned bosses leave the encounter unchanged.
     */
    public static void onAdamastorDefeated(AdamastorEntity adamastor) {
        Encounter encounter = encounterOf(adamastor);
        // Already resolved encounters return early, so the ring drop and the messages happen only
        // once per encounter, even if several bound bosses die.
        if (encounter == null || encounter.resolved || adamastor.getOwnerUUID() != null) {
            return;
        }
        if (!(adamastor.level() instanceof ServerLevel level)) {
            return;
        }
        CapeOfStorms data = get(level.getServer());
        encounter.resolved = true;
        // The ring is issued at most once per encounter. The check stays separate from resolved,
        // so a loaded record with RingIssued already set never drops a second ring.
        if (!encounter.ringIssued) {
            // The reward lands at the anchor, not where the boss died, 0.6 blocks above the
            // block's bottom centre.
            BlockPos anchor = BlockPos.of(encounter.anchor);
            Vec3 at = Vec3.atBottomCenterOf(anchor).add(0.0, 0.6, 0.0);
            ItemStack ring = new ItemStack(ModItems.amulet(TitanDefinition.ADAMASTOR));
            // The encounter id in the item's custom data is what onPickup reads back to find which
            // encounter to mark claimed.
            CustomData.update(DataComponents.CUSTOM_DATA, ring, tag -> tag.putString(REWARD_TAG, encounter.id));
            ItemEntity drop = new ItemEntity(level, at.x, at.y, at.z, ring);
            // The reward rests at the cape's anchor without despawning,
            // invulnerable and glowing; its item data marks it for the pickup handler.
            drop.setUnlimitedLifetime();
            drop.setInvulnerable(true);
            drop.setGlowingTag(true);
            drop.setDefaultPickUpDelay();
            level.addFreshEntity(drop);
            encounter.ringIssued = true;
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.5, at.z, 30, 0.4, 0.6, 0.4, 0.04);
            level.playSound(null, anchor, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2F, 0.8F);
        }
        data.setDirty();
        MutableComponent message = Component.translatable("message.huntik.cape_of_storms.resolved")
                .withStyle(ChatFormatting.AQUA);
        BlockPos anchor = BlockPos.of(encounter.anchor);
        for (ServerPlayer player : level.players()) {
            // A player counts as present within 64 blocks of either the boss or the anchor, so a
            // boss led away from the cape still credits nearby players.
            if (player.distanceToSqr(adamastor) < 64.0 * 64.0 || player.blockPosition().distSqr(anchor) < 64.0 * 64.0) {
                player.displayClientMessage(message, false);
                // Players near the boss or the cape share the defeat.
                AdamastorQuest.onAdamastorDefeated(player);
            }
        }
    }

    /** Marks an encounter's reward ring claimed once it is picked up. */
    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Post event) {
        CustomData data = event.getOriginalStack().get(DataComponents.CUSTOM_DATA);
        // Only stacks with custom data picked up by a server player are considered. Any other
        // stack returns before the saved data is touched.
        if (data == null || !(event.getPlayer() instanceof ServerPlayer)) {
            return;
        }
        String id = data.copyTag().getString(REWARD_TAG);
        if (id.isEmpty()) {
            return;
        }
        CapeOfStorms store = get(((ServerPlayer) event.getPlayer()).getServer());
        Encounter encounter = store.encounters.get(id);
        // Claiming happens once. Later pickups of the same ring do not dirty the data again.
        if (encounter != null && !encounter.ringClaimed) {
            encounter.ringClaimed = true;
            store.setDirty();
        }
    }

    /** A wild, bound boss may only load while its encounter still expects it. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof AdamastorEntity adamastor)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        String id = adamastor.getPersistentData().getString(ADAMASTOR_TAG);
        // Owned bosses keep their tag but are never cancelled or bound here.
        if (id.isEmpty() || adamastor.getOwnerUUID() != null) {
            // Untagged or owned bosses are left alone.
            return;
        }
        Encounter encounter = get(level.getServer()).encounters.get(id);
        // A tagged wild boss is refused if its encounter is gone or resolved, or if the encounter
        // is now bound to a different UUID. This drops a stale boss left in saved chunks after a
        // respawn replaced it.
        if (encounter == null || encounter.resolved
                || (encounter.adamastor != null && !encounter.adamastor.equals(adamastor.getUUID()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Each player is checked once a second, when tickCount % 20 is 11. Spectators never
        // trigger anything, not even the cape quest step.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 11 || player.isSpectator()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        CapeOfStorms data = get(level.getServer());
        if (data.encounters.isEmpty()) {
            return;
        }
        String dimension = level.dimension().location().toString();
        long now = level.getGameTime();
        for (Encounter encounter : data.encounters.values()) {
            if (!encounter.dimension.equals(dimension)) {
                continue;
            }
            BlockPos anchor = BlockPos.of(encounter.anchor);
            double capeDist = player.blockPosition().distSqr(anchor);
            // The cape step fires every check while within 52 blocks, even for resolved encounters
            // and creative players.
            if (capeDist <= CAPE_RANGE * CAPE_RANGE) {
                // Standing at Adamastor's cape is what introduces its quest step.
                AdamastorQuest.onCapeReached(player);
            }
            if (encounter.resolved) {
                continue;
            }
            // Quest credit for finding needs the live bound boss within 40 blocks. Unloaded or
            // dead bosses give none.
            if (encounter.awakened && encounter.adamastor != null
                    && level.getEntity(encounter.adamastor) instanceof AdamastorEntity found && found.isAlive()
                    && player.distanceToSqr(found) < 40.0 * 40.0) {
                // The destination quest completes once Adamastor is actually
                // near, not merely by stepping near its cape.
                AdamastorQuest.onAdamastorFound(player);
            }
            // Creative players never awaken or respawn the boss.
            if (player.isCreative()) {
                continue;
            }
            if (!encounter.awakened) {
                // Awakening also requires the anchor's chunk to be loaded. The player must be
                // within 20 blocks (400 squared).
                if (capeDist <= AWAKEN_RANGE * AWAKEN_RANGE && level.isLoaded(anchor)) {
                    awaken(level, encounter);
                    data.setDirty();
                }
                continue;
            }
            // Absence is only tracked while a player is near the loaded cape.
            if (capeDist > ACTIVE_RANGE * ACTIVE_RANGE || !level.isLoaded(anchor)) {
                continue;
            }
            boolean alive = encounter.adamastor != null
                    && level.getEntity(encounter.adamastor) instanceof AdamastorEntity found && found.isAlive();
            if (alive) {
                encounter.missingSince = -1L;
                continue;
            }
            // Absence is timed from the first check that misses the boss, in game time. At one
            // check per second, a boss gone at tick 1000 is respawned at the first check after
            // tick 1600, about 31 checks later.
            if (encounter.missingSince < 0L) {
                encounter.missingSince = now;
            } else if (now - encounter.missingSince > MISSING_RESPAWN_TICKS) {
                // The boss has been missing long enough: awaken a new one.
                encounter.missingSince = -1L;
                awaken(level, encounter);
                data.setDirty();
            }
        }
    }

}
