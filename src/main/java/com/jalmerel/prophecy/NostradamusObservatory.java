/*
 * Keeps, per level, a saved record of each observatory chamber and enforces its ward through
 * server events. register and bindGuardian fill in a record. The event handlers find the record
 * that contains a position (at) and route players and entities through revealTo, markIntruder and
 * wakeGuardians. Those methods change the shared revealedTo, intruders and guardiansAwake state
 * and call setDirty so the level saves it. A player can open the chest only after revealTo has
 * added them and while markIntruder has not; resetWard undoes either. Records survive restarts
 * because save and load write and read the same NBT keys.
 */
package com.jalmerel.prophecy;

import com.jalmerel.advancement.HuntikCriteria;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.item.NostradamusScryingGlassItem;
import com.jalmerel.nostradamus.TowerGuardians;
import com.jalmerel.npc.SeekerFaction;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.canon.SentryPowers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The world's Nostradamus Observatories: registered chambers with bounds, a loot chest,
 * an optional entrance and up to {@link #MAX_GUARDIANS} bound guardians.
 *
 * <p>The observatory defends itself:</p>
 * <ul>
 *   <li>Until a player has been revealed the observatory, the chest is an illusion —
 *       right clicking shows only ash.</li>
 *   <li>Breaking anything inside or hurting a guardian marks the culprit an intruder
 *       and wakes the guardians; an intruder is refused the chest.</li>
 *   <li>Organization and Blood Spiral seekers inside are marked intruders as well.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "huntik")
public final class NostradamusObservatory extends SavedData {

    /**
     * Loot table that register assigns to an unfilled chest. The chest block entity generates its
     * items from this table when it is first opened or its contents are first read, not at
     * registration.
     */
    public static final ResourceKey<LootTable> CHEST_LOOT = ResourceKey.create(
            Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath("huntik", "chests/nostradamus_observatory"));

    /** The observatory guardian slot: the Sentry Triclops. */
    public static final TagKey<EntityType<?>> GUARDIAN_TYPES = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("huntik", "observatory_guardians"));

    /**
     * Key under which the level's data storage keeps this saved data; a different key would not
     * find data saved under this one.
     */
    private static final String NAME = "huntik_nostradamus_observatory";
    /**
     * Reveal radius, in blocks, around the entrance block's centre. onPlayerTick compares it with
     * the player's exact position, not their block position.
     */
    private static final double ENTRANCE_RADIUS = 2.5D;

    /** Most guardians one observatory binds. */
    public static final int MAX_GUARDIANS = 3;

    /** One registered observatory. */
    public static final class Observatory {
        /**
         * Key in the observatories map; it is final because register and byId look records up by
         * it.
         */
        public final String id;
        /**
         * Inclusive block box, replaced on every register call; contains and at test positions
         * against it, and box converts it for entity searches.
         */
        public BoundingBox bounds;
        /**
         * Stored immutable; the click and close handlers compare clicked or closed chest positions
         * against it with equals.
         */
        public BlockPos chest;
        /**
         * When null, onPlayerTick reveals the observatory anywhere inside the bounds instead of
         * near an entrance.
         */
        @Nullable public BlockPos entrance;
        /**
         * Bound guardian UUIDs in binding order. It is a list, so bindGuardian checks contains
         * before adding to avoid duplicates, and it caps the size at MAX_GUARDIANS.
         */
        public final List<UUID> guardians = new ArrayList<>();
        /**
         * Set once the loot table has been assigned, so registering the same id again does not
         * refill the chest.
         */
        public boolean filled;
        /**
         * Set by onContainerClose when the chest is closed with no Scrying Glass inside; it also
         * stops register from refilling the chest.
         */
        public boolean claimed;
        /**
         * Players for whom the chest illusion is lifted. markIntruder removes entries here, so
         * becoming an intruder also cancels the reveal.
         */
        public final Set<UUID> revealedTo = new HashSet<>();
        /**
         * UUIDs of players, seekers, Titans and Titan owners marked hostile. The right-click
         * handler checks this set as well as revealedTo, so an intruder is refused even if
         * revealed.
         */
        public final Set<UUID> intruders = new HashSet<>();
        /**
         * Saved with the record; wakeGuardians plays its sound only when this changes from false
         * to true, and resetWard with no player sets it back to false.
         */
        public boolean guardiansAwake;
        /**
         * In this class, this field and the two sets below it are only saved and loaded.
         */
        public boolean chestShown;
        public final Set<UUID> pacified = new HashSet<>();
        public final Set<UUID> amulets = new HashSet<>();

        /**
         * Package-private, so records come from register's computeIfAbsent or from load. bounds
         * and chest are null until one of them sets them, and contains or box must not be called
         * before that.
         */
        Observatory(String id) {
            this.id = id;
        }

        /**
         * Inclusive on every face, as BoundingBox.isInside tests min <= coordinate <= max on each
         * axis.
         */
        public boolean contains(BlockPos pos) {
            return bounds.isInside(pos);
        }

        /**
         * AABB.of spans from the min corner to max + 1, so the box covers whole blocks; bounds
         * 0..10 on x gives 0.0 to 11.0.
         */
        AABB box() {
            return AABB.of(bounds);
        }
    }

    /**
     * A LinkedHashMap keeps registration order. That order decides which record at returns when
     * bounds overlap, and the order in which save writes records.
     */
    private final Map<String, Observatory> observatories = new LinkedHashMap<>();

    /**
     * Returns this level's single instance, built empty by the constructor or read through load
     * the first time it is requested; the null third argument means no data-fixer type is applied.
     */
    public static NostradamusObservatory get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(NostradamusObservatory::new, NostradamusObservatory::load, null), NAME);
    }

    /**
     * Returns a copy, so callers cannot add or remove records through the list, though the
     * Observatory objects are shared.
     */
    public List<Observatory> all() {
        return new ArrayList<>(observatories.values());
    }

    @Nullable
    public Observatory byId(String id) {
        return observatories.get(id);
    }

    /**
     * Linear scan in registration order; the first record whose bounds contain pos wins, and the
     * result is null when none do.
     */
    @Nullable
    public Observatory at(BlockPos pos) {
        for (Observatory observatory : observatories.values()) {
            if (observatory.contains(pos)) {
                return observatory;
            }
        }
        return null;
    }

    /**
     * Register (or refresh) an observatory and, once, fill its chest with the
     * observatory loot table.
     */
    public static Observatory register(ServerLevel level, String id, BoundingBox bounds, BlockPos chest, @Nullable BlockPos entrance) {
        NostradamusObservatory data = get(level);
        // An existing record is updated in place, so its guardians, reveal and intruder state
        // survive registering again; only bounds, chest and entrance are replaced.
        Observatory observatory = data.observatories.computeIfAbsent(id, Observatory::new);
        observatory.bounds = bounds;
        observatory.chest = chest.immutable();
        observatory.entrance = entrance == null ? null : entrance.immutable();
        // Tower observatories never get the loot chest.
        boolean fillChest = !observatory.filled && !observatory.claimed && !TowerGuardians.isTower(observatory);
        if (fillChest) {
            // A chest is placed only when no chest block entity is already there; flag 3 sends
            // block updates to neighbours and clients.
            if (!(level.getBlockEntity(chest) instanceof ChestBlockEntity)) {
                level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
            }
            // Assigns the table and a random seed to the chest block entity; the items themselves
            // are generated later, as noted on CHEST_LOOT.
            RandomizableContainer.setBlockEntityLootTable(level, level.getRandom(), chest, CHEST_LOOT);
            observatory.filled = true;
        }
        // Marked dirty even when nothing was filled, because bounds, chest or entrance may have
        // changed.
        data.setDirty();
        return observatory;
    }

    /**
     * Bind a guardian to its observatory: persistent and counted; a {@link TitanEntity}
     * is handed to the sentry powers, any other guardian turns invisible until woken.
     * Returns a user-facing failure reason, or null on success.
     */
    @Nullable
    public static String bindGuardian(ServerLevel level, String observatoryId, Entity entity) {
        NostradamusObservatory data = get(level);
        Observatory observatory = data.byId(observatoryId);
        if (observatory == null) {
            return "no such observatory";
        }
        if (!entity.getType().is(GUARDIAN_TYPES)) {
            return "not an observatory guardian type (#huntik:observatory_guardians: the Sentry Triclops)";
        }
        // Binding an entity that is already bound succeeds without doing anything, so calling this
        // again neither uses a slot nor re-hides the entity.
        if (observatory.guardians.contains(entity.getUUID())) {
            return null;
        }
        // Checked after the duplicate test. With MAX_GUARDIANS = 3 and three UUIDs already stored,
        // a fourth entity gets this message.
        if (observatory.guardians.size() >= MAX_GUARDIANS) {
            return "this observatory already has " + MAX_GUARDIANS + " guardians";
        }
        observatory.guardians.add(entity.getUUID());
        if (entity instanceof TitanEntity titan) {
            SentryPowers.bindToObservatory(titan, observatory);
        } else {
            // Other guardians stay invisible until the observatory wakes.
            entity.setInvisible(true);
        }
        // Persistence stops the mob from despawning while its UUID stays in the list; a despawned
        // guardian would make level.getEntity return null in wakeGuardians.
        if (entity instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
        data.setDirty();
        return null;
    }

    /** Wake every guardian, pointing it at {@code target} when given. */
    public static void wakeGuardians(ServerLevel level, Observatory observatory, @Nullable LivingEntity target) {
        // Tower observatories keep their guardians dormant.
        if (TowerGuardians.isTower(observatory)) {
            return;
        }
        // The sound and setDirty happen only on the first wake; later calls skip this block but
        // still re-target every loaded guardian.
        if (!observatory.guardiansAwake) {
            observatory.guardiansAwake = true;
            get(level).setDirty();
            Vec3 at = observatory.box().getCenter();
            level.playSound(null, at.x, at.y, at.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 1.0F, 0.6F);
        }
        for (UUID id : observatory.guardians) {
            // level.getEntity only finds loaded entities, so guardians in unloaded chunks are
            // skipped and are neither made visible nor targeted by this call.
            Entity entity = level.getEntity(id);
            if (entity == null) {
                continue;
            }
            // Only non-Titan guardians were made invisible when bound.
            if (!(entity instanceof TitanEntity)) {
                entity.setInvisible(false);
            }
            // Sets a target only when one was given and is still alive; a Titan guardian that is a
            // Mob is targeted too.
            if (target != null && entity instanceof Mob mob && target.isAlive()) {
                mob.setTarget(target);
            }
        }
    }

    /**
     * Mark an intruder (and, for a Titan, its owner), refresh the ward and wake the
     * guardians.
     */
    public static void markIntruder(ServerLevel level, Observatory observatory, LivingEntity intruder) {
        markIntruder(level, observatory, intruder, true);
    }

    /**
     * As {@link #markIntruder(ServerLevel, Observatory, LivingEntity)}, but the guardians
     * are only woken when {@code wake} is set.
     */
    public static void markIntruder(ServerLevel level, Observatory observatory, LivingEntity intruder, boolean wake) {
        // fresh is true only when this call adds a new UUID. Marking an existing intruder again
        // skips the player message and ward refresh, but the guardians are still woken when wake
        // is set.
        boolean fresh = observatory.intruders.add(intruder.getUUID());
        observatory.revealedTo.remove(intruder.getUUID());
        // A Titan's owner is charged with the Titan. For example, a player's Titan hitting a
        // guardian makes both the Titan and that player intruders and cancels the player's reveal.
        if (intruder instanceof TitanEntity titan && titan.getOwnerUUID() != null) {
            fresh |= observatory.intruders.add(titan.getOwnerUUID());
            observatory.revealedTo.remove(titan.getOwnerUUID());
            // The owner, if online, gets the message on every call, even when already an intruder;
            // the intruder itself gets it only when fresh.
            if (level.getPlayerByUUID(titan.getOwnerUUID()) instanceof ServerPlayer owner) {
                owner.displayClientMessage(Component.translatable("message.huntik.observatory.intruder"), true);
            }
        }
        get(level).setDirty();
        if (fresh && intruder instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("message.huntik.observatory.intruder"), true);
        }
        if (fresh) {
            // The ward is refreshed once per newly added intruder, after both sets have been
            // updated.
            SentryPowers.refreshWard(level, observatory);
        }
        // onLevelTick passes false, so seekers are marked without waking the guardians; every
        // other caller in this class uses the three-argument overload, which wakes them.
        if (wake) {
            wakeGuardians(level, observatory, intruder);
        }
    }

    /** Reveal the observatory to {@code player} once: message, sound and particles over the chest. */
    public static void revealTo(ServerLevel level, Observatory observatory, ServerPlayer player) {
        // Set.add returns false when the player is already revealed, so the message and effects
        // happen once, until resetWard or markIntruder removes the player again.
        if (!observatory.revealedTo.add(player.getUUID())) {
            return;
        }
        get(level).setDirty();
        player.displayClientMessage(Component.translatable("message.huntik.observatory.revealed"), false);
        level.playSound(null, player.blockPosition(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 0.7F, 1.3F);
        // Particles rise from 0.3 blocks above the chest centre, 14 of them spread 0.4 on each
        // axis.
        Vec3 at = Vec3.atCenterOf(observatory.chest);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.3D, at.z, 14, 0.4D, 0.4D, 0.4D, 0.01D);
    }

    /**
     * Reset an observatory's ward. {@code player == null} clears everyone's state and puts
     * the guardians back to sleep; a uuid clears just that player's state.
     */
    public static void resetWard(ServerLevel level, Observatory observatory, @Nullable UUID player) {
        // With no player, every reveal and intruder entry is dropped and the guardians are marked
        // asleep; with a uuid, only that player's entries go and guardiansAwake is left as it is.
        if (player == null) {
            observatory.revealedTo.clear();
            observatory.intruders.clear();
            observatory.guardiansAwake = false;
            SentryPowers.refreshWard(level, observatory);
        } else {
            observatory.revealedTo.remove(player);
            observatory.intruders.remove(player);
            SentryPowers.refreshWard(level, observatory);
        }
        get(level).setDirty();
    }

    // -- events -------------------------------------------------------------

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Runs only on the server, where the player is a ServerPlayer in a ServerLevel.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        Observatory observatory = get(level).at(event.getPos());
        // Only a click on the registered chest position matters, and creative players always open
        // it normally.
        if (observatory == null || !observatory.chest.equals(event.getPos()) || player.isCreative()) {
            return;
        }
        // Both conditions are needed. A revealed player who later became an intruder falls through
        // and is refused.
        if (observatory.revealedTo.contains(player.getUUID()) && !observatory.intruders.contains(player.getUUID())) {
            return; // revealed and not hostile: opens like any chest
        }
        // Cancelling stops the chest from opening; an unrevealed player sees the illusion message
        // and an intruder sees the hostile one.
        event.setCanceled(true);
        player.displayClientMessage(Component.translatable(observatory.intruders.contains(player.getUUID())
                ? "message.huntik.observatory.ward_hostile" : "message.huntik.observatory.illusion"), true);
        Vec3 at = Vec3.atCenterOf(observatory.chest);
        level.sendParticles(ParticleTypes.WHITE_ASH, at.x, at.y, at.z, 12, 0.35D, 0.35D, 0.35D, 0.0D);
        // Each click by an intruder wakes and re-targets the guardians again.
        if (observatory.intruders.contains(player.getUUID())) {
            wakeGuardians(level, observatory, player);
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Creative players, and breaks not caused by a ServerPlayer, are not handled here.
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.isCreative() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Observatory observatory = get(level).at(event.getPos());
        if (observatory == null) {
            return;
        }
        // Any non-creative break inside the bounds is cancelled, so the block stays, and the
        // player is marked an intruder and the guardians woken.
        event.setCanceled(true);
        markIntruder(level, observatory, player);
    }

    @SubscribeEvent
    public static void onGuardianHurt(LivingIncomingDamageEvent event) {
        // Handles only damage whose source has a living responsible entity, such as the shooter of
        // a projectile; damage from the environment is ignored.
        if (!(event.getEntity().level() instanceof ServerLevel level)
                || !(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }
        UUID victim = event.getEntity().getUUID();
        // Finds the first observatory that lists the victim as a guardian, handles the attack
        // once, then returns.
        for (Observatory observatory : get(level).observatories.values()) {
            if (observatory.guardians.contains(victim)) {
                if (observatory.guardians.contains(attacker.getUUID())) {
                    return; // guardians do not turn on each other
                }
                // Tower observatories first pass the attacker to TowerGuardians. markIntruder then
                // still records the attacker, but its wake step returns early for towers.
                if (TowerGuardians.isTower(observatory)) {
                    TowerGuardians.struck(observatory, attacker);
                }
                markIntruder(level, observatory, attacker);
                return;
            }
        }
    }

    /**
     * Discovery near an observatory; reveal at the entrance, or anywhere inside when it
     * has no entrance.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs every 10 ticks per player, server-side only.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        NostradamusObservatory data = get(level);
        if (data.observatories.isEmpty() || player.isSpectator()) {
            return;
        }
        BlockPos pos = player.blockPosition();
        for (Observatory observatory : data.observatories.values()) {
            // Discovery uses the bounds grown by 2 blocks on each side; bounds 0..10 on x count
            // positions -2..12.
            if (!observatory.bounds.inflatedBy(2).isInside(pos)) {
                continue;
            }
            // mark returns true only the first time for this player, so the criterion fires once
            // per player, even across several observatories.
            if (ProphecyService.mark(player, "nostradamus_observatory_discovered")) {
                HuntikCriteria.fire(player, "nostradamus_observatory_discovered");
            }
            // Revealed players and intruders are not revealed again; markIntruder removed the
            // intruders from revealedTo.
            if (observatory.intruders.contains(player.getUUID()) || observatory.revealedTo.contains(player.getUUID())) {
                continue;
            }
            // With an entrance, the player must be within ENTRANCE_RADIUS of its centre; without
            // one, being inside the real bounds is enough.
            boolean triggered = observatory.entrance != null
                    ? player.position().distanceTo(Vec3.atCenterOf(observatory.entrance)) <= ENTRANCE_RADIUS
                    : observatory.contains(pos);
            if (triggered) {
                revealTo(level, observatory, player);
            }
        }
    }

    /** Organization and Blood Spiral seekers inside a loaded observatory become intruders. */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Runs every 40 game ticks, server-side only.
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 40L != 0) {
            return;
        }
        for (Observatory observatory : get(level).observatories.values()) {
            // The chest position's chunk stands in for the whole observatory, so chambers whose
            // chest is unloaded are skipped.
            if (!level.isLoaded(observatory.chest)) {
                continue;
            }
            // Only living seekers of the Organization or Blood Spiral factions inside the
            // whole-block box are collected.
            List<SeekerNpcEntity> seekers = level.getEntitiesOfClass(SeekerNpcEntity.class, observatory.box(),
                    seeker -> seeker.isAlive() && (seeker.faction() == SeekerFaction.ORGANIZATION || seeker.faction() == SeekerFaction.BLOOD_SPIRAL));
            for (SeekerNpcEntity seeker : seekers) {
                // Seekers already marked are skipped; new ones are marked without waking the
                // guardians.
                if (!observatory.intruders.contains(seeker.getUUID())) {
                    markIntruder(level, observatory, seeker, false);
                }
            }
        }
    }

    /** Closing the observatory chest without the Scrying Glass left in it claims the observatory. */
    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        // Only chest menus whose container is a block entity are handled.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)
                || !(event.getContainer() instanceof ChestMenu menu) || !(menu.getContainer() instanceof BlockEntity blockEntity)) {
            return;
        }
        Observatory observatory = get(level).at(blockEntity.getBlockPos());
        // Already claimed observatories, and chests other than the registered one, are ignored.
        if (observatory == null || observatory.claimed || !observatory.chest.equals(blockEntity.getBlockPos())) {
            return;
        }
        Container container = menu.getContainer();
        // Scans every slot; a single Scrying Glass anywhere in the chest prevents the claim.
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).getItem() instanceof NostradamusScryingGlassItem) {
                return; // the Scrying Glass is still inside
            }
        }
        // Claiming is one-way in this class and also blocks register from refilling the chest; the
        // recovery criterion fires on this first claim.
        observatory.claimed = true;
        get(level).setDirty();
        ProphecyService.mark(player, "scrying_glass_recovered");
        HuntikCriteria.fire(player, "nostradamus_scrying_glass_recovered");
    }

    // -- persistence --------------------------------------------------------

    private static NostradamusObservatory load(CompoundTag tag, HolderLookup.Provider registries) {
        NostradamusObservatory data = new NostradamusObservatory();
        for (Tag entry : tag.getList("Observatories", Tag.TAG_COMPOUND)) {
            CompoundTag compound = (CompoundTag) entry;
            Observatory observatory = new Observatory(compound.getString("Id"));
            // Entries without exactly six bound coordinates are dropped and never reach the map.
            int[] bounds = compound.getIntArray("Bounds");
            if (bounds.length != 6) {
                continue;
            }
            observatory.bounds = new BoundingBox(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
            // A missing Chest tag loads as BlockPos.ZERO; a missing Entrance loads as null,
            // matching save, which omits it when null.
            observatory.chest = NbtUtils.readBlockPos(compound, "Chest").orElse(BlockPos.ZERO);
            observatory.entrance = NbtUtils.readBlockPos(compound, "Entrance").orElse(null);
            readUuids(compound, "Guardians", observatory.guardians);
            readUuids(compound, "Revealed", observatory.revealedTo);
            readUuids(compound, "Intruders", observatory.intruders);
            observatory.filled = compound.getBoolean("Filled");
            observatory.claimed = compound.getBoolean("Claimed");
            observatory.guardiansAwake = compound.getBoolean("Awake");
            observatory.chestShown = compound.getBoolean("ChestShown");
            readUuids(compound, "Pacified", observatory.pacified);
            readUuids(compound, "Amulets", observatory.amulets);
            data.observatories.put(observatory.id, observatory);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Observatory observatory : observatories.values()) {
            CompoundTag compound = new CompoundTag();
            compound.putString("Id", observatory.id);
            // Written min X, Y, Z then max X, Y, Z, the argument order of the BoundingBox
            // constructor in load.
            compound.putIntArray("Bounds", new int[] {
                    observatory.bounds.minX(), observatory.bounds.minY(), observatory.bounds.minZ(),
                    observatory.bounds.maxX(), observatory.bounds.maxY(), observatory.bounds.maxZ()});
            compound.put("Chest", NbtUtils.writeBlockPos(observatory.chest));
            // Omitted when null so that load reads it back as null.
            if (observatory.entrance != null) {
                compound.put("Entrance", NbtUtils.writeBlockPos(observatory.entrance));
            }
            compound.put("Guardians", writeUuids(observatory.guardians));
            compound.put("Revealed", writeUuids(observatory.revealedTo));
            compound.put("Intruders", writeUuids(observatory.intruders));
            compound.putBoolean("Filled", observatory.filled);
            compound.putBoolean("Claimed", observatory.claimed);
            compound.putBoolean("ChestShown", observatory.chestShown);
            compound.put("Pacified", writeUuids(observatory.pacified));
            compound.put("Amulets", writeUuids(observatory.amulets));
            compound.putBoolean("Awake", observatory.guardiansAwake);
            list.add(compound);
        }
        tag.put("Observatories", list);
        return tag;
    }

    /**
     * Each UUID is written as an int-array tag, the form readUuids filters for.
     */
    private static ListTag writeUuids(Collection<UUID> uuids) {
        ListTag list = new ListTag();
        for (UUID uuid : uuids) {
            list.add(NbtUtils.createUUID(uuid));
        }
        return list;
    }

    private static void readUuids(CompoundTag tag, String key, Collection<UUID> out) {
        // getList returns an empty list when the key is missing or holds another element type, so
        // saves lacking a key load an empty collection.
        for (Tag entry : tag.getList(key, Tag.TAG_INT_ARRAY)) {
            out.add(NbtUtils.loadUUID(entry));
        }
    }
}
