/*
 * Keeps a saved record of Gremlow infestation encounters in the overworld's data storage and
 * drives each encounter from game events. create opens an encounter at a ground position and
 * spawns a root Gremlow tagged with the encounter id. When that root is defeated or piped away,
 * resolve marks the encounter resolved and drops a reward Amulet tagged with the same id. onJoin
 * turns away stale or duplicate roots, onPlayerTick respawns a root that has been missing near a
 * player for too long, and onPickup marks the reward claimed. Every static method reaches the
 * shared record through get, so all of them read and change one map per server.
 */
package com.jalmerel.titan.gremlow;

import com.jalmerel.entity.GremlowEntity;
import com.jalmerel.entity.TitanEntity;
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
import net.minecraft.world.entity.LivingEntity;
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
 * Saved record of Gremlow infestation encounters. Each encounter has a root Gremlow
 * at an anchor position; it resolves when the root is defeated or piped away, which
 * drops a one-time reward Amulet.
 */
@EventBusSubscriber(modid = "huntik")
public final class GremlowInfestation extends SavedData {
    /**
     * Name the record is stored under in the overworld's data storage; get loads or creates data
     * only under this key.
     */
    private static final String NAME = "huntik_hamelin_infestations";
    /** Persistent-data key on the root entity naming the encounter it belongs to. */
    public static final String ROOT_TAG = "huntik.hamelin_infestation";
    /** Stamped on the reward Amulet so pickups are recognised without any capture event. */
    public static final String REWARD_TAG = "huntik_hamelin_reward";
    /** Ticks the root may stay missing from its loaded anchor before it is respawned. */
    private static final int MISSING_RESPAWN_TICKS = 20 * 30;
    /**
     * Players farther than this many blocks from an anchor do not drive respawns; it is compared
     * squared, as 2304.
     */
    private static final double ACTIVE_RANGE = 48.0;

    /** One infestation encounter. */
    public static final class Encounter {
        /**
         * Key in the encounters map, and the value stamped on both the root entity and the reward
         * Amulet.
         */
        final String id;
        /**
         * Full dimension location string, matched in onPlayerTick against the ticking player's
         * level.
         */
        final String dimension;
        final long anchor; // BlockPos.asLong of the spawn anchor
        /**
         * UUID of the current root, replaced on each spawn. It stays null only if no spawn has
         * succeeded yet, and onJoin then accepts any tagged root.
         */
        @Nullable UUID root;
        boolean resolved;
        boolean amuletIssued;
        boolean amuletClaimed;
        String resolvedBy = "";
        /**
         * Game time the root was first seen missing, or -1 when it is present. save does not write
         * it, so after a reload the missing timer starts over.
         */
        transient long missingSince = -1L;

        Encounter(String id, String dimension, long anchor) {
            this.id = id;
            this.dimension = dimension;
            this.anchor = anchor;
        }

        public boolean resolved() {
            return resolved;
        }

        public boolean amuletClaimed() {
            return amuletClaimed;
        }

        /** One-line summary of the encounter state. */
        public String describe() {
            // Example result: "hamelin_... @ 10 64 -3  resolved: true (Pied Pipe)  amulet issued:
            // true  claimed: false".
            var at = BlockPos.of(anchor);
            return id + " @ " + at.getX() + " " + at.getY() + " " + at.getZ()
                    + "  resolved: " + resolved + (resolved ? " (" + resolvedBy + ")" : "")
                    + "  amulet issued: " + amuletIssued
                    + "  claimed: " + amuletClaimed;
        }
    }

    /**
     * Insertion order is kept, so save, encounters() and the tick loop visit encounters in
     * creation order, and load restores that order.
     */
    private final Map<String, Encounter> encounters = new LinkedHashMap<>();

    public static GremlowInfestation get(MinecraftServer server) {
        // Reads the record with load if it is stored, otherwise starts an empty one.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(GremlowInfestation::new, GremlowInfestation::load, null), NAME);
    }

    private static GremlowInfestation load(CompoundTag tag, HolderLookup.Provider provider) {
        var data = new GremlowInfestation();
        // A missing list reads as empty, giving no encounters. The keys read here must match those
        // written in save.
        var list = tag.getList("Encounters", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            var nbt = list.getCompound(i);
            var e = new Encounter(nbt.getString("Id"), nbt.getString("Dim"), nbt.getLong("Anchor"));
            // Root is optional; without it, root stays null.
            if (nbt.hasUUID("Root")) e.root = nbt.getUUID("Root");
            e.resolved = nbt.getBoolean("GremlowInfestationResolved");
            e.amuletIssued = nbt.getBoolean("AmuletIssued");
            e.amuletClaimed = nbt.getBoolean("GremlowAmuletClaimed");
            e.resolvedBy = nbt.getString("ResolvedBy");
            // If two records share an id, the later one replaces the earlier.
            data.encounters.put(e.id, e);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        var list = new ListTag();
        for (var e : encounters.values()) {
            var nbt = new CompoundTag();
            nbt.putString("Id", e.id);
            nbt.putString("Dim", e.dimension);
            nbt.putLong("Anchor", e.anchor);
            // Root is left out when null, which load reads back as null.
            if (e.root != null) nbt.putUUID("Root", e.root);
            nbt.putBoolean("GremlowInfestationResolved", e.resolved);
            nbt.putBoolean("AmuletIssued", e.amuletIssued);
            nbt.putBoolean("GremlowAmuletClaimed", e.amuletClaimed);
            nbt.putString("ResolvedBy", e.resolvedBy);
            list.add(nbt);
        }
        tag.put("Encounters", list);
        return tag;
    }

    public List<Encounter> encounters() {
        // The list is a copy, so callers cannot add or remove encounters, but the Encounter
        // objects in it are the live ones.
        return new ArrayList<>(encounters.values());
    }

    /** Open an encounter at the given position, or return the one already there. */
    public static Encounter create(ServerLevel level, BlockPos groundPos) {
        var infestation = get(level.getServer());
        String dim = level.dimension().location().toString();
        // The id combines the packed position with the dimension path.
        String id = "hamelin_" + Long.toHexString(groundPos.asLong())
                + "_" + level.dimension().location().getPath();
        // The same position and dimension returns the existing encounter, even a resolved one, and
        // spawns nothing.
        var existing = infestation.encounters.get(id);
        if (existing != null) return existing;
        var encounter = new Encounter(id, dim, groundPos.asLong());
        infestation.encounters.put(id, encounter);
        // Spawning runs before setDirty because it fills in root, so the saved record includes the
        // root UUID.
        spawnRoot(level, encounter);
        infestation.setDirty();
        return encounter;
    }

    /** Spawn a fresh wild root Gremlow at the encounter's anchor. */
    private static void spawnRoot(ServerLevel level, Encounter encounter) {
        var root = ModEntities.titan(TitanDefinition.GREMLOW).create(level);
        // If the registered type does not produce a GremlowEntity, nothing spawns and root keeps
        // its old value; the tick loop later retries.
        if (!(root instanceof GremlowEntity gremlow)) return;
        var at = BlockPos.of(encounter.anchor);
        gremlow.configureAsWild();
        // The tag is set before addFreshEntity so that onJoin checks this entity against its
        // encounter.
        gremlow.getPersistentData().putString(ROOT_TAG, encounter.id);
        // Centres on the anchor block with a random yaw.
        gremlow.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                level.getRandom().nextFloat() * 360f, 0f);
        // root must be updated before the entity joins, otherwise onJoin would compare it with the
        // previous root's UUID and cancel the spawn.
        encounter.root = gremlow.getUUID();
        level.addFreshEntity(gremlow);
    }

    /** The encounter this titan roots, or {@code null} (clones never root). */
    private static @Nullable Encounter encounterOf(TitanEntity titan) {
        // Swarm clones and entities in client levels never count as roots, even if they carry the
        // tag.
        if (!(titan instanceof GremlowEntity gremlow) || gremlow.isSwarmClone()
                || !(titan.level() instanceof ServerLevel sl)) return null;
        String id = gremlow.getPersistentData().getString(ROOT_TAG);
        if (id.isEmpty()) return null;
        return get(sl.getServer()).encounters.get(id);
    }

    /** The root fell to ordinary combat: resolved by defeat. */
    public static void onRootDefeated(GremlowEntity gremlow) {
        var encounter = encounterOf(gremlow);
        // The reward drops where the root fell.
        if (encounter == null || !(gremlow.level() instanceof ServerLevel sl)) return;
        resolve(sl, encounter, gremlow.position(), "defeated");
    }

    /** The root answered a Pied Pipe: captured, resolved. Returns whether this was an infestation root. */
    public static boolean onPipedAway(TitanEntity piped, @Nullable LivingEntity player) {
        var encounter = encounterOf(piped);
        if (encounter == null || !(piped.level() instanceof ServerLevel sl)
                || !(piped instanceof GremlowEntity gremlow)) return false;
        // Sweep the followers first.
        GremlowSwarm.disband(gremlow, GremlowSwarm.Cleanup.PIED_PIPE);
        // The reward drops at the player when they are within 16 blocks (squared 256), otherwise
        // at the Gremlow. For example, a player 10 blocks away gives 100 < 256, so it drops at the
        // player.
        var pickupAt = player != null && player.distanceToSqr(gremlow) < 16 * 16
                ? player.position() : gremlow.position();
        sl.sendParticles(ParticleTypes.NOTE, gremlow.getX(), gremlow.getY() + 1.2, gremlow.getZ(),
                0, 7.0 / 24.0, 0, 0, 1.0);
        sl.sendParticles(ParticleTypes.PORTAL, gremlow.getX(), gremlow.getY(0.5), gremlow.getZ(),
                24, 0.4, 0.4, 0.4, 0.1);
        sl.playSound(null, gremlow.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.HOSTILE, 0.8f, 1.4f);
        // resolve runs before discard so it can still read the Gremlow's state; returning true
        // tells the caller the pipe hit an infestation root.
        resolve(sl, encounter, pickupAt, "Pied Pipe");
        gremlow.discard();
        return true;
    }

    /** Marks the encounter resolved and drops the reward Amulet. Idempotent — the reward
     *  issues at most once per encounter, however it resolved. */
    private static void resolve(ServerLevel level, Encounter encounter, Vec3 pickupAt, String how) {
        // Later calls do nothing, so a second resolution neither changes resolvedBy nor repeats
        // the message.
        if (encounter.resolved) return;
        var infestation = get(level.getServer());
        encounter.resolved = true;
        encounter.resolvedBy = how;
        // amuletIssued is checked on its own, so a record already marked issued never drops a
        // second Amulet.
        if (!encounter.amuletIssued) {
            var amulet = new ItemStack(ModItems.amulet(TitanDefinition.GREMLOW));
            // onPickup later reads this id to find the encounter.
            CustomData.update(DataComponents.CUSTOM_DATA, amulet,
                    tag -> tag.putString(REWARD_TAG, encounter.id));
            var reward = new ItemEntity(level, pickupAt.x, pickupAt.y + 0.4, pickupAt.z, amulet);
            // The reward never despawns, cannot be destroyed and glows, and it keeps the normal
            // pickup delay.
            reward.setUnlimitedLifetime();
            reward.setInvulnerable(true);
            reward.setGlowingTag(true);
            reward.setDefaultPickUpDelay();
            level.addFreshEntity(reward);
            encounter.amuletIssued = true;
            level.sendParticles(ParticleTypes.END_ROD, pickupAt.x, pickupAt.y + 0.6, pickupAt.z,
                    20, 0.3, 0.4, 0.3, 0.04);
            level.playSound(null, BlockPos.containing(pickupAt), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 1.0f, 1.2f);
        }
        infestation.setDirty();
        var msg = Component.translatable("message.huntik.hamelin.resolved")
                .withStyle(ChatFormatting.LIGHT_PURPLE);
        for (var p : level.players()) {
            // Only players in this level within 64 blocks (squared 4096) of the drop point get the
            // message.
            if (p.position().distanceToSqr(pickupAt) < 64 * 64) {
                p.displayClientMessage(msg, false);
            }
        }
    }

    /** Picking up an encounter's reward Amulet marks it claimed. */
    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Post event) {
        // The stack as it was before pickup is read, since the stack on the entity may be emptied
        // by the pickup.
        var custom = event.getOriginalStack().get(DataComponents.CUSTOM_DATA);
        if (custom == null || !(event.getPlayer() instanceof ServerPlayer)) return;
        String id = custom.copyTag().getString(REWARD_TAG);
        if (id.isEmpty()) return;
        var infestation = get(((ServerPlayer) event.getPlayer()).getServer());
        var encounter = infestation.encounters.get(id);
        // Unknown ids and repeat pickups change nothing, so the record is marked dirty only on the
        // first claim.
        if (encounter == null || encounter.amuletClaimed) return;
        encounter.amuletClaimed = true;
        infestation.setDirty();
    }

    /** Refuses a tagged root whose encounter is unknown or resolved, or which is not
     *  the encounter's current root. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only server levels are checked.
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof GremlowEntity gremlow) || gremlow.isSwarmClone()) return;
        String id = gremlow.getPersistentData().getString(ROOT_TAG);
        if (id.isEmpty() || !(event.getLevel() instanceof ServerLevel sl)) return;
        var encounter = get(sl.getServer()).encounters.get(id);
        // The join is cancelled when the encounter is unknown or resolved, or when a root is
        // recorded and this is a different entity, as with an older root carrying the same tag
        // whose chunk loads again after a respawn.
        if (encounter == null || encounter.resolved
                || (encounter.root != null && !encounter.root.equals(gremlow.getUUID()))) {
            event.setCanceled(true);
        }
    }

    /** Every 40 ticks per player: for loaded, in-range unresolved encounters, respawn the
     *  root after it has been missing for {@link #MISSING_RESPAWN_TICKS}. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs once every 40 ticks per player, at offset 13, and skips spectators.
        if (player.tickCount % 40 != 13 || player.isSpectator()) return;
        var level = player.serverLevel();
        var infestation = get(level.getServer());
        if (infestation.encounters.isEmpty()) return;
        String dim = level.dimension().location().toString();
        long now = level.getGameTime();
        for (var encounter : infestation.encounters.values()) {
            if (encounter.resolved || !encounter.dimension.equals(dim)) continue;
            var at = BlockPos.of(encounter.anchor);
            // Anchors that are out of range or unloaded are skipped, so a root in an unloaded
            // chunk is never mistaken for a missing one.
            if (player.blockPosition().distSqr(at) > ACTIVE_RANGE * ACTIVE_RANGE
                    || !level.isLoaded(at)) continue;
            // A live root found at the stored UUID clears the missing timer.
            if (encounter.root != null && level.getEntity(encounter.root) instanceof GremlowEntity g
                    && g.isAlive()) {
                encounter.missingSince = -1L;
            } else if (encounter.missingSince < 0) {
                encounter.missingSince = now;
            } else if (now - encounter.missingSince > MISSING_RESPAWN_TICKS) {
                // The timer is cleared before spawning, so a failed spawn starts a fresh wait.
                encounter.missingSince = -1L;
                spawnRoot(level, encounter);
                // The root UUID has changed, so the record must be saved again.
                infestation.setDirty();
            }
        }
    }
}
