package com.jalmerel.titan.guardian;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Everything a player can configure about a guardian's AI and coverage: installed upgrade ranks,
 * core tier, mode, priority, patrol route and zone.
 *
 * Mode, priority and zone are stored as set but only honoured while the Command rank permits them.
 */
public final class GuardianSettings {

    /** What this guardian is told to do. Gated by {@link GuardianUpgrades.Category#COMMAND}. */
    public enum Mode {
        /** Default: guard the home area. Always available. */
        GUARD_AREA(0),
        /** Command rank 1 — hold the current patrol point. */
        HOLD_POSITION(1),
        /** Command rank 2 — walk the configured patrol route. */
        PATROL_ROUTE(2),
        /** Command rank 5 — base commander. */
        BASE_COMMANDER(5);

        /** The Command rank a mode requires. */
        public final int commandRank;

        /**
         * A mode is honoured only while Command rank is at least this value.
         */
        Mode(int commandRank) {
            this.commandRank = commandRank;
        }
    }

    /** Who this guardian sorts first when more than one threat is in reach. */
    public enum Priority {
        BALANCED,
        TITANS_FIRST,
        SEEKERS_FIRST,
        MOBS_FIRST,
        PROTECT_PLAYERS
    }

    /** Command rank at which {@link Priority} is configurable. */
    public static final int PRIORITY_RANK = 3;
    /** Command rank at which the zone is honoured. */
    public static final int ZONE_RANK = 4;

    /** Radius around the zone centre. */
    public static final double ZONE_RADIUS = 10.0;

    /** Installed rank per upgrade category, indexed by ordinal. */
    private final int[] ranks = new int[GuardianUpgrades.Category.values().length];
    /** Index into {@link GuardianUpgrades#TIER_LEVELS}. */
    private int coreTier;

    /**
     * Raw stored values; read them through mode() and priority(), which fall back when the rank is
     * too low.
     */
    private Mode mode = Mode.GUARD_AREA;
    private Priority priority = Priority.BALANCED;
    /** Patrol route, in configuration order. Only the first {@link #patrolCapacity()} are walked. */
    private final List<BlockPos> patrol = new ArrayList<>();
    /** Index of the current hold point in the patrol route. */
    private int holdIndex;
    /** Zone centre, or {@code null} for none. */
    private @Nullable BlockPos zone;

    public GuardianSettings() {
    }

    /** Settings for a story guardian: core tier 5 and the given ranks. */
    public static GuardianSettings story(int fortification, int territory, int awareness,
                                         int mobility) {
        // Ranks left out here, such as Command and Network, stay 0.
        var settings = new GuardianSettings();
        settings.coreTier = 5;
        settings.ranks[GuardianUpgrades.Category.FORTIFICATION.ordinal()] =
                clamp(GuardianUpgrades.Category.FORTIFICATION, fortification);
        settings.ranks[GuardianUpgrades.Category.TERRITORY.ordinal()] =
                clamp(GuardianUpgrades.Category.TERRITORY, territory);
        settings.ranks[GuardianUpgrades.Category.AWARENESS.ordinal()] =
                clamp(GuardianUpgrades.Category.AWARENESS, awareness);
        settings.ranks[GuardianUpgrades.Category.MOBILITY.ordinal()] =
                clamp(GuardianUpgrades.Category.MOBILITY, mobility);
        return settings;
    }

    /**
     * Keeps ranks inside 0..maxRank, so indexing the upgrade tables by rank cannot go out of
     * bounds.
     */
    private static int clamp(GuardianUpgrades.Category category, int rank) {
        return Math.max(0, Math.min(rank, category.maxRank()));
    }

    // ------------------------------------------------------------------ ranks

    public int rank(GuardianUpgrades.Category category) {
        return ranks[category.ordinal()];
    }

    public void setRank(GuardianUpgrades.Category category, int rank) {
        ranks[category.ordinal()] = clamp(category, rank);
    }

    public int coreTier() {
        return coreTier;
    }

    public void setCoreTier(int tier) {
        // Clamped into the bounds of TIER_LEVELS.
        coreTier = Math.max(0, Math.min(tier, GuardianUpgrades.TIER_LEVELS.length - 1));
    }

    // ----------------------------------------------------------- computed stats

    public double fortification() {
        return GuardianUpgrades.FORTIFICATION[rank(GuardianUpgrades.Category.FORTIFICATION)];
    }

    public double guardRadius() {
        return GuardianUpgrades.GUARD_RADIUS[rank(GuardianUpgrades.Category.TERRITORY)];
    }

    /** How far from home a foe may be and still be chased. */
    public double chaseRadius() {
        return GuardianUpgrades.CHASE_RADIUS[rank(GuardianUpgrades.Category.TERRITORY)];
    }

    /** How many patrol points are actually walked. The rest are kept but ignored. */
    public int patrolCapacity() {
        return GuardianUpgrades.PATROL_POINTS[rank(GuardianUpgrades.Category.TERRITORY)];
    }

    /** How long, in ticks, a foe is remembered. */
    public int memoryTicks() {
        // Stored in seconds, converted at 20 ticks per second: 15 seconds gives 300 ticks.
        return GuardianUpgrades.THREAT_MEMORY_SECONDS[rank(GuardianUpgrades.Category.AWARENESS)] * 20;
    }

    /** Recovery multiplier: 1 minus the speed-up of the installed Recovery rank. */
    public double recoveryFactor() {
        return 1.0 - GuardianUpgrades.RECOVERY_FASTER[rank(GuardianUpgrades.Category.RECOVERY)];
    }

    public int networkRange() {
        return GuardianUpgrades.NETWORK_RANGE[rank(GuardianUpgrades.Category.NETWORK)];
    }

    public int mobility() {
        return rank(GuardianUpgrades.Category.MOBILITY);
    }

    public int awareness() {
        return rank(GuardianUpgrades.Category.AWARENESS);
    }

    public int command() {
        return rank(GuardianUpgrades.Category.COMMAND);
    }

    public int network() {
        return rank(GuardianUpgrades.Category.NETWORK);
    }

    // ------------------------------------------------------------------ mode

    public Mode mode() {
        // Never honour an order the current Command rank does not permit.
        return command() >= mode.commandRank ? mode : Mode.GUARD_AREA;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    // --------------------------------------------------------------- priority

    public Priority priority() {
        return command() >= PRIORITY_RANK ? priority : Priority.BALANCED;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    // ------------------------------------------------------------------ patrol

    /** The walked patrol route — never more points than the territory rank allows. */
    public List<BlockPos> patrolPoints() {
        // A live sublist view, not a copy; changes to the stored route show through it.
        return patrol.size() <= patrolCapacity() ? patrol : patrol.subList(0, patrolCapacity());
    }

    /** The raw configured route, including points the current rank does not let it walk. */
    public List<BlockPos> storedPatrolPoints() {
        // The live list itself; edits made through it change these settings.
        return patrol;
    }

    public void addPatrolPoint(BlockPos pos) {
        patrol.add(pos.immutable());
    }

    public void clearPatrolPoints() {
        patrol.clear();
        holdIndex = 0;
    }

    /** Rank changes may shrink the walked route; clamp the hold point into the current route. */
    public int holdIndex() {
        // floorMod keeps a stale or negative stored index inside the walked route: index 5 with 3
        // walked points gives 2. An empty walked route with stored points would divide by zero.
        return patrol.isEmpty() ? 0 : Math.floorMod(holdIndex, patrolPoints().size());
    }
    public void cycleHoldIndex() {
        // Wraps to the first point after the last walked one.
        holdIndex = patrol.isEmpty() ? 0 : (holdIndex + 1) % patrolPoints().size();
    }

    /** The zone centre, or {@code null} when there is none or the Command rank is too low. */
    public @Nullable BlockPos zone() {
        return command() >= ZONE_RANK ? zone : null;
    }

    public void setZone(@Nullable BlockPos zone) {
        this.zone = zone == null ? null : zone.immutable();
    }

    // ------------------------------------------------------------ persistence

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Ranks are saved by ordinal, so reordering or inserting categories shifts stored ranks
        // onto other categories.
        tag.putIntArray("Ranks", ranks.clone());
        tag.putInt("Core", coreTier);
        tag.putString("Mode", mode.name());
        tag.putString("Priority", priority.name());
        long[] points = new long[patrol.size()];
        for (int i = 0; i < points.length; i++) {
            points[i] = patrol.get(i).asLong();
        }
        tag.putLongArray("Patrol", points);
        tag.putInt("Hold", holdIndex);
        if (zone != null) {
            tag.putLong("Zone", zone.asLong());
        }
        return tag;
    }

    public static GuardianSettings load(CompoundTag tag) {
        var settings = new GuardianSettings();
        int[] stored = tag.getIntArray("Ranks");
        for (var category : GuardianUpgrades.Category.values()) {
            // An older, shorter array leaves the newer categories at rank 0; every loaded rank is
            // clamped.
            if (category.ordinal() < stored.length) {
                settings.setRank(category, stored[category.ordinal()]);
            }
        }
        settings.setCoreTier(tag.getInt("Core"));
        try {
            // Unknown or missing names fall back to the defaults instead of failing the load.
            settings.mode = Mode.valueOf(tag.getString("Mode"));
        } catch (IllegalArgumentException exception) {
            settings.mode = Mode.GUARD_AREA;
        }
        try {
            settings.priority = Priority.valueOf(tag.getString("Priority"));
        } catch (IllegalArgumentException exception) {
            settings.priority = Priority.BALANCED;
        }
        for (long point : tag.getLongArray("Patrol")) {
            settings.patrol.add(BlockPos.of(point));
        }
        // Stored raw; holdIndex() clamps it when read.
        settings.holdIndex = tag.getInt("Hold");
        settings.zone = tag.contains("Zone") ? BlockPos.of(tag.getLong("Zone")) : null;
        return settings;
    }

    /** An independent copy. */
    public GuardianSettings copy() {
        // Round-trips through NBT, so every stored field must be saved for the copy to be
        // complete.
        return load(save());
    }

    /** Does this guardian have anything fitted at all? */
    public boolean anyInstalled() {
        if (coreTier > 0) {
            return true;
        }
        for (int rank : ranks) {
            if (rank > 0) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- wire

    public void write(FriendlyByteBuf buffer) {
        buffer.writeNbt(save());
    }

    public static GuardianSettings read(FriendlyByteBuf buffer) {
        CompoundTag tag = buffer.readNbt();
        // A missing tag yields default settings.
        return tag == null ? new GuardianSettings() : load(tag);
    }
}
