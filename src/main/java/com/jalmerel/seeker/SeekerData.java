/*
 * Holds one player's seeker state and moves it between NBT storage and the network codec. That
 * state covers experience, energy, stats, bonded and active Titans, learned spells, cooldowns,
 * timed effects, a disguise and a quickbar. Level is recomputed from experience on every call, and
 * maximum energy, stat points and willpower all derive from it, so any change to experience also
 * re-clamps energy. serializeNBT and deserializeNBT persist the state and migrate older saves
 * using stored version numbers. encode and decode define a byte layout that must be read in
 * exactly the order it is written. SyncHandler wraps that codec and keeps the local player's
 * quickbar when the server's quickbar hash is unchanged.
 */
package com.jalmerel.seeker;

import com.jalmerel.titan.bond.BondRecord;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentSyncHandler;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class SeekerData implements INBTSerializable<CompoundTag> {
    /**
     * NBT key names. A renamed key makes existing saves load the fallback value instead, because
     * deserializeNBT reads a missing key as zero, false or empty, or as the default it names
     * explicitly.
     */
    private static final String XP_KEY = "SeekerXp";
    private static final String ENERGY_KEY = "Energy";
    private static final String LAST_ENERGY_USE_KEY = "LastEnergyUseTick";
    private static final String BONDED_TITANS_KEY = "BondedTitans";
    private static final String LEARNED_SPELLS_KEY = "LearnedSpells";
    private static final String ACTIVE_TITANS_KEY = "ActiveTitans";
    private static final String TITAN_RECALL_EPOCH_KEY = "TitanRecallEpoch";
    private static final String TITAN_COOLDOWNS_KEY = "TitanCooldowns";
    private static final String SPELL_COOLDOWNS_KEY = "SpellCooldowns";
    private static final String UNLIMITED_TITANS_KEY = "UnlimitedTitans";
    private static final String UNLIMITED_SPELLS_KEY = "UnlimitedSpells";
    private static final String ID_KEY = "Id";
    private static final String UUID_KEY = "Uuid";
    private static final String END_TICK_KEY = "EndTick";
    private static final String DRAGONFIST_UNTIL_KEY = "DragonfistUntil";
    private static final String HONORGUARD_UNTIL_KEY = "HonorguardUntil";
    private static final String FEATHERDROP_UNTIL_KEY = "FeatherdropUntil";
    private static final String HYPERSTRIDE_UNTIL_KEY = "HyperstrideUntil";
    private static final String EVERFIGHT_ACTIVE_KEY = "EverfightActive";
    private static final String EVERFIGHT_PREVIOUS_REGEN_AMPLIFIER_KEY = "EverfightPreviousRegenAmplifier";
    private static final String EVERFIGHT_PREVIOUS_REGEN_END_TICK_KEY = "EverfightPreviousRegenEndTick";
    private static final String EVERFIGHT_PREVIOUS_REGEN_INFINITE_KEY = "EverfightPreviousRegenInfinite";
    private static final String EVERFIGHT_PREVIOUS_REGEN_AMBIENT_KEY = "EverfightPreviousRegenAmbient";
    private static final String EVERFIGHT_PREVIOUS_REGEN_VISIBLE_KEY = "EverfightPreviousRegenVisible";
    private static final String EVERFIGHT_PREVIOUS_REGEN_ICON_KEY = "EverfightPreviousRegenIcon";
    /**
     * Upper bound checked by readCollectionSize on every counted collection that decode reads.
     * encode also stops adding bond entries once it reaches this many, and decode keeps no more
     * than this many bond views.
     */
    private static final int MAX_SYNC_COLLECTION_SIZE = 512;
    /**
     * Number of quickbar slots. The index checks, the NBT layout migration, quickHash and the
     * network codec all loop over exactly this many stacks, so changing it changes both the saved
     * layout and the wire format.
     */
    public static final int QUICK_ACCESS_SIZE = 7;
    /**
     * Key of the quickbar container tag written through ContainerHelper.
     */
    private static final String QUICK_ACCESS_KEY = "HuntikQuickAccess";
    private static final String SPELLS_KEPT_KEY = "HuntikSpellsKeptOnDeath";

    /** Spell stacks kept through the player's death. */
    private final List<ItemStack> spellsKeptOnDeath = new ArrayList<>();

    /**
     * Replaces the kept list, dropping empty stacks. The given stack objects are stored themselves
     * rather than copied, so later changes to them show up here too.
     */
    public void setSpellsKeptOnDeath(final List<ItemStack> spells) {
        spellsKeptOnDeath.clear();
        for (final ItemStack spell : spells) {
            if (!spell.isEmpty()) {
                spellsKeptOnDeath.add(spell);
            }
        }
    }

    /** Returns the spells kept from death, then clears them so they reappear only once. */
    public List<ItemStack> takeSpellsKeptOnDeath() {
        // An empty result returns an immutable empty list without touching the field.
        if (spellsKeptOnDeath.isEmpty()) {
            return List.of();
        }
        // The copy is taken before the clear, so the returned list still holds the stacks after
        // the field is emptied.
        final List<ItemStack> returned = List.copyOf(spellsKeptOnDeath);
        spellsKeptOnDeath.clear();
        return returned;
    }

    /** The items bound to the Quick Access slots. Empty stack = free slot. */
    private final NonNullList<ItemStack> quickAccessItems =
            NonNullList.withSize(QUICK_ACCESS_SIZE, ItemStack.EMPTY);

    /**
     * An index outside 0..QUICK_ACCESS_SIZE-1, including the -1 used for "no slot", yields EMPTY
     * instead of throwing.
     */
    public ItemStack quickAccessItem(final int index) {
        return index >= 0 && index < QUICK_ACCESS_SIZE ? quickAccessItems.get(index) : ItemStack.EMPTY;
    }

    /**
     * Out-of-range indices are ignored without any error.
     */
    public void setQuickAccessItem(final int index, final ItemStack stack) {
        if (index >= 0 && index < QUICK_ACCESS_SIZE) {
            quickAccessItems.set(index, stack);
        }
    }

    /** Removes and returns the item bound to a Quick Access slot. */
    public ItemStack removeQuickAccessItem(final int index) {
        // The slot is emptied after its stack is read, so a second call on the same index returns
        // EMPTY.
        if (index < 0 || index >= QUICK_ACCESS_SIZE) {
            return ItemStack.EMPTY;
        }
        final ItemStack stack = quickAccessItems.get(index);
        quickAccessItems.set(index, ItemStack.EMPTY);
        return stack;
    }

    /** The selected quick slot, or -1. Persisted + synced. */
    private int activeQuickSlot = -1;

    /** The hotbar slot paired with {@link #activeQuickSlot}, or -1. */
    private int activeHotbarSlot = -1;

    /** The server's quickbar hash from the last sync, and whether this value came from a sync. */
    private int receivedQuickHash;
    /**
     * decode sets this flag; an instance built locally or loaded from NBT keeps it false.
     * SyncHandler.read therefore reuses a previous quickbar only when that previous value itself
     * came from a sync.
     */
    private boolean receivedQuick;

    public int activeQuickSlot() {
        return activeQuickSlot;
    }

    public int activeHotbarSlot() {
        return activeHotbarSlot;
    }

    /**
     * Neither value is range-checked. encode writes each one as a single byte, so only values from
     * -128 to 127 survive a network round trip.
     */
    public void setActiveQuickItem(final int quickSlot, final int hotbarSlot) {
        activeQuickSlot = quickSlot;
        activeHotbarSlot = hotbarSlot;
    }

    public void clearActiveQuickItem() {
        setActiveQuickItem(-1, -1);
    }
    /**
     * Uses the same encode and decode pair as SyncHandler, so both paths share one wire layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SeekerData> STREAM_CODEC = StreamCodec.of(
            (buffer, data) -> encode(buffer, data),
            SeekerData::decode
    );

    private long seekerXp;
    /**
     * Starts at the level-1 maximum. deserializeNBT replaces it with maxEnergy() when the save
     * holds no energy value.
     */
    private double energy = SeekerProgression.maxEnergy(1);
    /**
     * Same default that deserializeNBT applies when the key is absent.
     */
    private long lastEnergyUseTick = -100L;
    /**
     * Insertion-ordered amulet ids. These are UUID strings, or Titan type ids for older bonds (see
     * bondedTitanTypeIds), and the order is kept in both NBT and the network stream.
     */
    private final Set<String> bondedTitans = new LinkedHashSet<>();
    private final Set<String> learnedSpells = new LinkedHashSet<>();
    /**
     * Amulet id to Titan type id. Both removal paths for a bond delete the entry here as well, so
     * a type never outlives its bond through those paths.
     */
    private final java.util.Map<String, String> bondedTypes = new java.util.LinkedHashMap<>();
    /**
     * Bond points per amulet id, kept within the cap passed to addBondProgress.
     */
    private final java.util.Map<String, Long> bondProgress = new java.util.LinkedHashMap<>();
    private final Set<String> powerbonded = new LinkedHashSet<>();
    /**
     * Indexed by SeekerStat ordinal and saved as a plain int array by position. Reordering or
     * inserting enum constants therefore shifts the values loaded from existing saves.
     */
    private final int[] stats = new int[SeekerStat.values().length];
    /**
     * Can go negative through setAvailableStatPoints. availableStatPoints floors its result at 0,
     * and reconcileStatsWithLevel counts a negative value as 0.
     */
    private int bonusStatPoints;
    /**
     * Full bond records, present only where they are created or loaded from NBT. encode turns them
     * into BondView summaries, and decode never fills this map.
     */
    private final java.util.Map<String, com.jalmerel.titan.bond.BondRecord> bondRecords =
            new java.util.LinkedHashMap<>();
    /**
     * Filled only by decode, so it stays empty on an instance that was built locally or loaded
     * from NBT.
     */
    private final java.util.Map<String, BondView> clientBonds = new java.util.LinkedHashMap<>();
    /**
     * Written into every save beside the bond records.
     */
    public static final int BOND_DATA_VERSION = 2;
    private final Set<String> completedXpMilestones = new LinkedHashSet<>();
    /**
     * Willpower total received from the server. It is neither saved to NBT nor set anywhere except
     * decode, so it stays 0 on a server-side instance.
     */
    private int syncedWillpowerUsed;
    /**
     * Active-Titan key (normally an amulet UUID string) to the spawned entity's UUID.
     */
    private final Map<String, UUID> activeTitans = new LinkedHashMap<>();
    // Active-Titan key -> Titan type id, kept beside the entity UUID map.
    private final Map<String, String> activeTitanTypes = new LinkedHashMap<>();
    /**
     * Counter that only advanceTitanRecallEpoch moves forward. Loading clamps it to at least 0,
     * and decode does the same.
     */
    private long titanRecallEpoch;
    /**
     * End tick per amulet id. The put methods delete the entry instead of storing an end tick of 0
     * or less, and readLongMap drops such entries too.
     */
    private final Map<String, Long> titanCooldowns = new LinkedHashMap<>();
    private final Map<String, Long> spellCooldowns = new LinkedHashMap<>();
    private boolean unlimitedTitans;
    private boolean unlimitedSpells;
    private long dragonfistUntilTick;
    private long honorguardUntilTick;
    private long featherdropUntilTick;
    private long hyperstrideUntilTick;
    private boolean everfightActive;
    /**
     * Snapshot of the regeneration effect that activateEverfight receives. An amplifier of -1
     * means no snapshot is held, matching both the fresh value and the value after clearEverfight.
     */
    private int everfightPreviousRegenAmplifier = -1;
    private long everfightPreviousRegenEndTick;
    private boolean everfightPreviousRegenInfinite;
    private boolean everfightPreviousRegenAmbient;
    private boolean everfightPreviousRegenVisible;
    private boolean everfightPreviousRegenIcon;

    // Active Friendface disguise, persisted and synced.
    private String disguiseTargetName = "";
    /**
     * Empty strings mean no disguise. activateFriendface turns null into "" so that putString and
     * writeUtf never receive null.
     */
    private String disguiseSkinValue = "";
    private String disguiseSkinSignature = "";
    private long disguiseUntilTick;

    /**
     * Needs both a name and an unexpired end tick. For example, with an end tick of 1200 this
     * returns true at tick 1199 and false from tick 1200 on.
     */
    public boolean isFriendfaceActive(final long gameTick) {
        return !disguiseTargetName.isEmpty() && gameTick < disguiseUntilTick;
    }

    public String disguiseTargetName() {
        return disguiseTargetName;
    }

    public String disguiseSkinValue() {
        return disguiseSkinValue;
    }

    public String disguiseSkinSignature() {
        return disguiseSkinSignature;
    }

    /**
     * A negative end tick is stored as 0, which reads as inactive for every non-negative game
     * tick.
     */
    void activateFriendface(final String name, final String skinValue,
            final String skinSignature, final long untilTick) {
        this.disguiseTargetName = name == null ? "" : name;
        this.disguiseSkinValue = skinValue == null ? "" : skinValue;
        this.disguiseSkinSignature = skinSignature == null ? "" : skinSignature;
        this.disguiseUntilTick = Math.max(0L, untilTick);
    }

    void clearFriendface() {
        this.disguiseTargetName = "";
        this.disguiseSkinValue = "";
        this.disguiseSkinSignature = "";
        this.disguiseUntilTick = 0L;
    }

    public long seekerXp() {
        return seekerXp;
    }

    /**
     * Recomputed from experience on every call, so nothing tied to level is cached or can go
     * stale.
     */
    public int level() {
        return SeekerProgression.levelForXp(seekerXp);
    }

    public double energy() {
        return energy;
    }

    /**
     * The tiny epsilon lets a value such as 4.99999999995, left by fractional regeneration,
     * display as 5 instead of 4.
     */
    public int displayedEnergy() {
        return (int) Math.floor(energy + 1.0E-7D);
    }

    /**
     * Each SPIRIT point adds 2, so SPIRIT 3 raises the level maximum by 6.
     */
    public int maxEnergy() {
        return SeekerProgression.maxEnergy(level())
                + stat(SeekerStat.SPIRIT) * 2;
    }

    /**
     * Each VITALITY point adds 1 to the level's base health.
     */
    public int maxHealth() {
        return SeekerProgression.maxHealth(level())
                + stat(SeekerStat.VITALITY) * 1;
    }

    public int stat(final SeekerStat stat) {
        return stats[stat.ordinal()];
    }

    /**
     * Sum of every stat value, with no per-stat weighting.
     */
    public int spentStatPoints() {
        int total = 0;
        for (final int value : stats) {
            total += value;
        }
        return total;
    }

    /**
     * Points earned by level, plus the bonus, minus the points spent. For example, earning 10 with
     * a bonus of 2 and 5 spent leaves 7. A negative result is reported as 0.
     */
    public int availableStatPoints() {
        return Math.max(0, SeekerProgression.statPointsEarned(level()) + bonusStatPoints
                - spentStatPoints());
    }

    /**
     * Only the shared point pool limits spending; no single stat has a cap here.
     */
    boolean spendStatPoint(final SeekerStat stat) {
        if (availableStatPoints() <= 0) {
            return false;
        }
        stats[stat.ordinal()]++;
        return true;
    }

    void resetStats() {
        Arrays.fill(stats, 0);
    }

    /**
     * Solves for the bonus so that availableStatPoints afterwards returns the given value. With 10
     * earned and 4 spent, an input of 8 gives a bonus of 2 and 10+2-4=8, while an input of 3 gives
     * a bonus of -3. A negative input counts as 0. The result depends on the current experience
     * and stats, so those must be set first.
     */
    void setAvailableStatPoints(final int available) {
        final int synchronizedLevelPoints = SeekerProgression.statPointsEarned(level())
                - spentStatPoints();
        bonusStatPoints = Math.max(available, 0) - synchronizedLevelPoints;
    }

    /**
     * All or nothing: when spent points exceed what level and bonus allow, every stat returns to
     * 0. For example, with 5 earned, bonus 0 and 7 spent, everything resets. deserializeNBT calls
     * this only after experience, stats and bonus are loaded.
     */
    void reconcileStatsWithLevel() {
        final int legitimate = SeekerProgression.statPointsEarned(level()) + Math.max(0, bonusStatPoints);
        if (spentStatPoints() > legitimate) {
            resetStats();
        }
    }

    public int maxWillpower() {
        return SeekerProgression.maxWillpower(level());
    }

    /**
     * On a decoded copy bondedTypes is empty, so the local sum counts only older bonds keyed by
     * type id, and the synced server total usually wins. On the server the synced value is 0, so
     * the local sum decides.
     */
    public int willpowerUsed() {
        return Math.max(syncedWillpowerUsed, computeWillpowerUsed());
    }

    /** Total willpower cost of the player's bonded Titans. */
    public int computeWillpowerUsed() {
        // Type ids that no TitanDefinition matches cost 0. The list may repeat a type, and each
        // repeat counts again.
        int total = 0;
        for (final String typeId : bondedTitanTypeIds()) {
            total += com.jalmerel.titan.TitanDefinition.byId(typeId)
                    .map(com.jalmerel.titan.TitanDefinition::willpowerCost).orElse(0);
        }
        return total;
    }

    /** Titan type IDs of bonded Titans, including legacy bonds without stored types. */
    public List<String> bondedTitanTypeIds() {
        // Follows bondedTitans order and keeps duplicate types. A bond with no stored type that
        // also fails the type-id check is skipped.
        final var typeIds = new ArrayList<String>();
        for (final var amuletId : bondedTitans) {
            var typeId = bondedTypes.get(amuletId);
            // Older versions used the amulet ID as the Titan type ID.
            if (typeId == null && com.jalmerel.titan.TitanDefinition.byId(amuletId).isPresent()) {
                typeId = amuletId;
            }
            if (typeId != null) {
                typeIds.add(typeId);
            }
        }
        return typeIds;
    }

    /** Whether the player is bonded with any Titan of this type. */
    public boolean hasBondOfType(final String typeId) {
        // Rebuilds the whole type list on each call, so the cost grows with the number of bonds.
        return bondedTitanTypeIds().contains(typeId);
    }

    public @Nullable String bondedType(final String amuletId) {
        // Same lookup as bondedTitanTypeIds, applied to a single amulet.
        final var stored = bondedTypes.get(amuletId);
        return stored != null ? stored
                : (com.jalmerel.titan.TitanDefinition.byId(amuletId).isPresent() ? amuletId : null);
    }

    public long bondProgress(final String amuletId) {
        return bondProgress.getOrDefault(amuletId, 0L);
    }

    public long addBondProgress(final String amuletId, final long amount, final long cap) {
        // Negative amounts add nothing, and the cap applies even if the stored value was already
        // above it. For example, 480 + 50 with cap 500 stores 500, and stored 600 + 0 with cap 500
        // lowers it to 500.
        final var next = Math.min(cap, bondProgress(amuletId) + Math.max(0L, amount));
        bondProgress.put(amuletId, next);
        return next;
    }

    public boolean isPowerbonded(final String amuletId) {
        return powerbonded.contains(amuletId);
    }

    public void setPowerbonded(final String amuletId, final boolean enabled) {
        if (enabled) {
            powerbonded.add(amuletId);
        } else {
            powerbonded.remove(amuletId);
        }
    }

    public Set<String> powerbondedKeys() {
        // A read-only view that reflects later changes to the set.
        return java.util.Collections.unmodifiableSet(powerbonded);
    }

    /**
     * Public entry point to the package-private setter, for callers outside this package.
     */
    public void setBondedTypePublic(final String amuletId, final String typeId) {
        setBondedType(amuletId, typeId);
    }

    public boolean learnSpellDirect(final String spellId) {
        return addLearnedSpell(spellId);
    }

    public boolean spendStatPointDirect(final SeekerStat stat) {
        return spendStatPoint(stat);
    }

    public BondRecord bondRecord(final String amuletId) {
        // A lookup creates and stores an empty record on first access, so even a read adds an
        // entry that serializeNBT then saves under BondRecords.
        return bondRecords.computeIfAbsent(amuletId, id -> new BondRecord());
    }

    public @Nullable BondView clientBond(final String amuletId) {
        // Null whenever this instance was not produced by decode.
        return clientBonds.get(amuletId);
    }

    public java.util.Map<String, BondView> clientBonds() {
        return java.util.Collections.unmodifiableMap(clientBonds);
    }

    /**
     * One bond as sent by encode and rebuilt by decode. When the record fails BondingStore.current
     * for the profile, its mastery and trust arrive as 0 and its done flags as false.
     */
    public record BondView(String titanId, long points, int required, int mastery, int trust,
            boolean masteryDone, boolean trustDone, boolean powerbonded,
            java.util.List<String> memories) {}

    private static java.util.List<String> readMemories(
            final net.minecraft.network.RegistryFriendlyByteBuf buffer) {
        // The limits of 16 entries and 64 characters match what encode writes. A count outside
        // 0..16 throws before any list is allocated.
        final var count = buffer.readVarInt();
        if (count < 0 || count > 16) {
            throw new io.netty.handler.codec.DecoderException(
                    "Too many bonding memories: " + count);
        }
        final var memories = new java.util.ArrayList<String>(count);
        for (var index = 0; index < count; index++) {
            memories.add(buffer.readUtf(64));
        }
        return List.copyOf(memories);
    }

    public boolean hasXpMilestone(final String id) {
        return completedXpMilestones.contains(id);
    }

    boolean markXpMilestone(final String id) {
        // Returns true only the first time an id is added, so each milestone can be acted on once.
        return completedXpMilestones.add(id);
    }

    public void setSeekerXpDirect(final long value) {
        setSeekerXp(value);
    }

    public void setEnergyDirect(final double value) {
        setEnergy(value);
    }

    void setBondedType(final String amuletId, final String typeId) {
        bondedTypes.put(amuletId, typeId);
    }

    boolean hasBondedType(final String amuletId) {
        return bondedTypes.containsKey(amuletId);
    }

    public long xpIntoLevel() {
        // Level 100 is treated as the top and reports 0. Otherwise the result is experience minus
        // the current level's threshold; with a threshold of 1000 and 1250 experience, it is 250.
        return level() >= 100 ? 0L : seekerXp - SeekerProgression.xpForLevel(level());
    }

    public long xpRequired() {
        return SeekerProgression.xpToNextLevel(level());
    }

    public int maxTitanBonds() {
        return SeekerProgression.maxTitanBonds(level());
    }

    public int maxLearnedSpells() {
        return SeekerProgression.maxLearnedSpells(level());
    }

    public int maxActiveTitans() {
        return SeekerProgression.maxActiveTitans(level());
    }

    public boolean hasUnlimitedTitans() {
        return unlimitedTitans;
    }

    public boolean hasUnlimitedSpells() {
        return unlimitedSpells;
    }

    void setUnlimitedSpells(final boolean unlimitedSpells) {
        this.unlimitedSpells = unlimitedSpells;
    }

    void clearSpellCooldowns() {
        spellCooldowns.clear();
    }

    public long nextLevelXp() {
        return SeekerProgression.nextLevelXp(level());
    }

    public long lastEnergyUseTick() {
        return lastEnergyUseTick;
    }

    public Set<String> bondedTitans() {
        return Collections.unmodifiableSet(bondedTitans);
    }

    public boolean isBondedTo(final String amuletId) {
        return bondedTitans.contains(amuletId);
    }

    public boolean isBondedToAmulet(final UUID amuletId) {
        return amuletId != null && bondedTitans.contains(amuletId.toString());
    }

    public boolean addBondedAmulet(final UUID amuletId) {
        return amuletId != null && bondedTitans.add(amuletId.toString());
    }

    public boolean removeBondedAmulet(final UUID amuletId) {
        if (amuletId != null) {
            bondedTypes.remove(amuletId.toString());
        }
        return amuletId != null && bondedTitans.remove(amuletId.toString());
    }

    public Set<String> learnedSpells() {
        return Collections.unmodifiableSet(learnedSpells);
    }

    public boolean hasLearnedSpell(final String spellId) {
        return learnedSpells.contains(spellId);
    }

    public Map<String, UUID> activeTitans() {
        return Collections.unmodifiableMap(activeTitans);
    }

    public long titanRecallEpoch() {
        return titanRecallEpoch;
    }

    /**
     * Wraps to 0 after Long.MAX_VALUE instead of overflowing to a negative value, so the epoch
     * never goes below 0.
     */
    long advanceTitanRecallEpoch() {
        titanRecallEpoch = titanRecallEpoch == Long.MAX_VALUE ? 0L : titanRecallEpoch + 1L;
        return titanRecallEpoch;
    }

    boolean clearActiveTitans() {
        // Returns false without touching either map when no Titan is active.
        if (activeTitans.isEmpty()) {
            return false;
        }
        activeTitans.clear();
        activeTitanTypes.clear();
        return true;
    }

    public Optional<UUID> activeTitanUuid(final String amuletId) {
        return Optional.ofNullable(activeTitans.get(amuletId));
    }

    public Optional<UUID> activeTitanByAmulet(final UUID amuletId) {
        // A null amulet id gives an empty result instead of a lookup.
        return amuletId == null ? Optional.empty() : Optional.ofNullable(activeTitans.get(amuletId.toString()));
    }

    public boolean isAmuletActive(final UUID amuletId) {
        return amuletId != null && activeTitans.containsKey(amuletId.toString());
    }

    public Map<String, Long> titanCooldowns() {
        return Collections.unmodifiableMap(titanCooldowns);
    }

    public long titanCooldownEnd(final String amuletId) {
        // 0 means no cooldown is recorded for this key.
        return titanCooldowns.getOrDefault(amuletId, 0L);
    }

    public long titanCooldownEnd(final UUID amuletId) {
        return amuletId == null ? 0L : titanCooldowns.getOrDefault(amuletId.toString(), 0L);
    }

    public Map<String, Long> spellCooldowns() {
        return Collections.unmodifiableMap(spellCooldowns);
    }

    public long spellCooldownEnd(final String spellId) {
        return spellCooldowns.getOrDefault(spellId, 0L);
    }

    public boolean isEverfightActive() {
        return everfightActive;
    }

    public int everfightPreviousRegenAmplifier() {
        return everfightPreviousRegenAmplifier;
    }

    public long everfightPreviousRegenEndTick() {
        return everfightPreviousRegenEndTick;
    }

    public boolean everfightPreviousRegenInfinite() {
        return everfightPreviousRegenInfinite;
    }

    public boolean everfightPreviousRegenAmbient() {
        return everfightPreviousRegenAmbient;
    }

    public boolean everfightPreviousRegenVisible() {
        return everfightPreviousRegenVisible;
    }

    public boolean everfightPreviousRegenIcon() {
        return everfightPreviousRegenIcon;
    }

    public long dragonfistUntilTick() {
        return dragonfistUntilTick;
    }

    public long honorguardUntilTick() {
        return honorguardUntilTick;
    }

    public long featherdropUntilTick() {
        return featherdropUntilTick;
    }

    public long hyperstrideUntilTick() {
        return hyperstrideUntilTick;
    }

    public boolean isDragonfistArmed(final long gameTick) {
        // Long.MAX_VALUE marks an armed state with no expiry, which clearExpiredEffects also
        // leaves in place.
        return dragonfistUntilTick == Long.MAX_VALUE || gameTick < dragonfistUntilTick;
    }

    public boolean isHonorguardActive(final long gameTick) {
        // 0 means unset and reads as inactive for every non-negative tick. The same holds for
        // featherdrop and hyperstride below.
        return gameTick < honorguardUntilTick;
    }

    public boolean isFeatherdropActive(final long gameTick) {
        return gameTick < featherdropUntilTick;
    }

    public boolean isHyperstrideActive(final long gameTick) {
        return gameTick < hyperstrideUntilTick;
    }

    void setSeekerXp(final long seekerXp) {
        // Energy is clamped again because the new experience can lower the level and so the
        // maximum. For example, energy 40 against a new maximum of 30 becomes 30.
        this.seekerXp = Math.clamp(seekerXp, 0L, SeekerProgression.maximumSeekerXp());
        energy = clampEnergy(energy);
    }

    void setEnergy(final double energy) {
        this.energy = clampEnergy(energy);
    }

    void setUnlimitedTitans(final boolean unlimitedTitans) {
        this.unlimitedTitans = unlimitedTitans;
    }

    boolean regenerateEnergy(final double amount) {
        // Negative amounts add nothing. The result is false when energy was already at the
        // maximum, because the clamp leaves the value unchanged.
        final var before = energy;
        setEnergy(energy + Math.max(0.0D, amount));
        return Double.compare(before, energy) != 0;
    }

    void markEnergyUsed(final long gameTick) {
        lastEnergyUseTick = gameTick;
    }

    public boolean addBondedTitan(final String titanId) {
        return bondedTitans.add(titanId);
    }

    public boolean removeBondedTitan(final String titanId) {
        bondedTypes.remove(titanId);
        return bondedTitans.remove(titanId);
    }

    boolean addLearnedSpell(final String spellId) {
        return learnedSpells.add(spellId);
    }

    boolean removeLearnedSpell(final String spellId) {
        return learnedSpells.remove(spellId);
    }

    public UUID putActiveTitan(final UUID amuletId, final UUID titanUuid) {
        // A null type id leaves any type already recorded for this key in place.
        return putActiveTitan(amuletId, titanUuid, null);
    }

    public UUID putActiveTitan(final UUID amuletId, final UUID titanUuid,
            final @Nullable String titanTypeId) {
        // Unlike the String overloads, both UUIDs are required here and a null throws
        // NullPointerException.
        Objects.requireNonNull(amuletId, "amuletId");
        Objects.requireNonNull(titanUuid, "entityUuid");
        // A blank or null type id is not written, so an earlier type for the same key stays.
        if (titanTypeId != null && !titanTypeId.isBlank()) {
            activeTitanTypes.put(amuletId.toString(), titanTypeId);
        }
        // Returns the entity UUID previously stored under this key, or null if there was none.
        return activeTitans.put(amuletId.toString(), titanUuid);
    }

    public UUID putActiveTitan(final String amuletId, final UUID titanUuid) {
        return putActiveTitan(amuletId, titanUuid, null);
    }

    /** Records an active Titan under the given key and, when given, its type. */
    public UUID putActiveTitan(final String amuletIdOrRaw, final UUID titanUuid,
            final @Nullable String titanTypeId) {
        // The key is used exactly as given, so the lookups that take an amulet UUID find it only
        // when it equals that UUID's string form.
        if (titanTypeId != null && !titanTypeId.isBlank()) {
            activeTitanTypes.put(amuletIdOrRaw, titanTypeId);
        }
        return activeTitans.put(amuletIdOrRaw, titanUuid);
    }

    /** The Titan's type id for an active-Titan map key, or null if none was recorded. */
    public @Nullable String activeTitanType(final String key) {
        return activeTitanTypes.get(key);
    }

    public Map<String, String> activeTitanTypes() {
        return Collections.unmodifiableMap(activeTitanTypes);
    }

    public UUID removeActiveTitanByAmulet(final UUID amuletId) {
        if (amuletId == null) {
            return null;
        }
        // The type is removed first, so the two maps never keep a type for a removed key through
        // this path.
        activeTitanTypes.remove(amuletId.toString());
        return activeTitans.remove(amuletId.toString());
    }

    public UUID removeActiveTitan(final String amuletId) {
        activeTitanTypes.remove(amuletId);
        return activeTitans.remove(amuletId);
    }

    public boolean removeActiveTitan(final UUID titanUuid) {
        if (titanUuid == null) {
            return false;
        }
        // Removes every key pointing to this entity, together with its type. removeIf only edits
        // activeTitans through its iterator, so changing activeTitanTypes inside the predicate is
        // fine.
        return activeTitans.entrySet().removeIf(entry -> {
            if (entry.getValue().equals(titanUuid)) {
                activeTitanTypes.remove(entry.getKey());
                return true;
            }
            return false;
        });
    }

    public void putTitanCooldown(final UUID amuletId, final long endTick) {
        if (amuletId != null) {
            putTitanCooldown(amuletId.toString(), endTick);
        }
    }

    public void putTitanCooldown(final String amuletId, final long endTick) {
        // An end tick of 0 or less deletes the entry, matching readLongMap, which drops such
        // entries on load.
        if (endTick <= 0L) {
            titanCooldowns.remove(amuletId);
        } else {
            titanCooldowns.put(amuletId, endTick);
        }
    }

    public boolean removeTitanCooldown(final UUID amuletId) {
        return amuletId != null && removeTitanCooldown(amuletId.toString());
    }

    public boolean removeTitanCooldown(final String amuletId) {
        return titanCooldowns.remove(amuletId) != null;
    }

    boolean clearExpiredCooldowns(final long gameTick) {
        // The single | evaluates both removeIf calls, so spell cooldowns are purged even when a
        // titan cooldown was removed. An entry whose end equals the current tick counts as
        // expired.
        return titanCooldowns.entrySet().removeIf(entry -> entry.getValue() <= gameTick)
                | spellCooldowns.entrySet().removeIf(entry -> entry.getValue() <= gameTick);
    }

    void putSpellCooldown(final String spellId, final long endTick) {
        // Same rule as putTitanCooldown: an end tick of 0 or less clears the entry.
        if (endTick <= 0L) {
            spellCooldowns.remove(spellId);
        } else {
            spellCooldowns.put(spellId, endTick);
        }
    }

    boolean removeSpellCooldown(final String spellId) {
        return spellCooldowns.remove(spellId) != null;
    }

    void activateEverfight(final int previousAmplifier, final long previousEndTick,
            final boolean previousInfinite, final boolean previousAmbient,
            final boolean previousVisible, final boolean previousIcon) {
        everfightActive = true;
        everfightPreviousRegenAmplifier = previousAmplifier;
        everfightPreviousRegenEndTick = previousEndTick;
        everfightPreviousRegenInfinite = previousInfinite;
        everfightPreviousRegenAmbient = previousAmbient;
        everfightPreviousRegenVisible = previousVisible;
        everfightPreviousRegenIcon = previousIcon;
    }

    void clearEverfight() {
        // Resets every field to the same values a fresh instance starts with.
        everfightActive = false;
        everfightPreviousRegenAmplifier = -1;
        everfightPreviousRegenEndTick = 0L;
        everfightPreviousRegenInfinite = false;
        everfightPreviousRegenAmbient = false;
        everfightPreviousRegenVisible = false;
        everfightPreviousRegenIcon = false;
    }

    void setDragonfistUntilTick(final long tick) {
        // Negative ticks are stored as 0, meaning unset. The sibling setters below do the same.
        dragonfistUntilTick = Math.max(0L, tick);
    }

    void setHonorguardUntilTick(final long tick) {
        honorguardUntilTick = Math.max(0L, tick);
    }

    void setFeatherdropUntilTick(final long tick) {
        featherdropUntilTick = Math.max(0L, tick);
    }

    public void setHyperstrideUntilTick(final long tick) {
        hyperstrideUntilTick = Math.max(0L, tick);
    }

    boolean clearExpiredEffects(final long gameTick) {
        // A field of 0 is unset and is skipped. Dragonfist's Long.MAX_VALUE is never cleared.
        // Returns true when at least one field was reset.
        var changed = false;
        if (dragonfistUntilTick != Long.MAX_VALUE && dragonfistUntilTick != 0L
                && gameTick >= dragonfistUntilTick) {
            dragonfistUntilTick = 0L;
            changed = true;
        }
        if (honorguardUntilTick != 0L && gameTick >= honorguardUntilTick) {
            honorguardUntilTick = 0L;
            changed = true;
        }
        if (featherdropUntilTick != 0L && gameTick >= featherdropUntilTick) {
            featherdropUntilTick = 0L;
            changed = true;
        }
        if (hyperstrideUntilTick != 0L && gameTick >= hyperstrideUntilTick) {
            hyperstrideUntilTick = 0L;
            changed = true;
        }
        return changed;
    }

    /**
     * Writes every persisted field, plus fixed markers ProgressionVersion 3 and QuickAccessLayout
     * 2, which stop the next load from running its migrations again. The synced-only fields
     * (syncedWillpowerUsed, receivedQuickHash, receivedQuick and clientBonds) are not written.
     */
    @Override
    public CompoundTag serializeNBT(final HolderLookup.Provider registries) {
        final var tag = new CompoundTag();
        tag.putLong(XP_KEY, seekerXp);
        tag.putDouble(ENERGY_KEY, energy);
        tag.putLong(LAST_ENERGY_USE_KEY, lastEnergyUseTick);
        tag.put(BONDED_TITANS_KEY, writeStringSet(bondedTitans));
        tag.put(LEARNED_SPELLS_KEY, writeStringSet(learnedSpells));
        tag.put(ACTIVE_TITANS_KEY, writeUuidMap(activeTitans));
        tag.put("ActiveTitanTypes", writeStringMap(activeTitanTypes));
        tag.putLong(TITAN_RECALL_EPOCH_KEY, titanRecallEpoch);
        tag.put(TITAN_COOLDOWNS_KEY, writeLongMap(titanCooldowns));
        tag.put(SPELL_COOLDOWNS_KEY, writeLongMap(spellCooldowns));
        tag.putBoolean(UNLIMITED_TITANS_KEY, unlimitedTitans);
        tag.putBoolean(UNLIMITED_SPELLS_KEY, unlimitedSpells);
        tag.putLong(DRAGONFIST_UNTIL_KEY, dragonfistUntilTick);
        tag.putLong(HONORGUARD_UNTIL_KEY, honorguardUntilTick);
        tag.putLong(FEATHERDROP_UNTIL_KEY, featherdropUntilTick);
        tag.putLong(HYPERSTRIDE_UNTIL_KEY, hyperstrideUntilTick);
        tag.putBoolean(EVERFIGHT_ACTIVE_KEY, everfightActive);
        tag.putInt(EVERFIGHT_PREVIOUS_REGEN_AMPLIFIER_KEY, everfightPreviousRegenAmplifier);
        tag.putLong(EVERFIGHT_PREVIOUS_REGEN_END_TICK_KEY, everfightPreviousRegenEndTick);
        tag.putBoolean(EVERFIGHT_PREVIOUS_REGEN_INFINITE_KEY, everfightPreviousRegenInfinite);
        tag.putBoolean(EVERFIGHT_PREVIOUS_REGEN_AMBIENT_KEY, everfightPreviousRegenAmbient);
        tag.putBoolean(EVERFIGHT_PREVIOUS_REGEN_VISIBLE_KEY, everfightPreviousRegenVisible);
        tag.putBoolean(EVERFIGHT_PREVIOUS_REGEN_ICON_KEY, everfightPreviousRegenIcon);
        tag.putString("DisguiseTargetName", disguiseTargetName);
        tag.putString("DisguiseSkinValue", disguiseSkinValue);
        tag.putString("DisguiseSkinSignature", disguiseSkinSignature);
        tag.putLong("DisguiseUntil", disguiseUntilTick);
        // ContainerHelper stores only non-empty slots, each with its slot index.
        tag.put(QUICK_ACCESS_KEY, ContainerHelper.saveAllItems(new CompoundTag(),
                quickAccessItems, registries));
        tag.putInt("QuickAccessLayout", 2);
        tag.put(SPELLS_KEPT_KEY, writeStacks(spellsKeptOnDeath, registries));
        tag.putInt("ActiveQuickSlot", activeQuickSlot);
        tag.putInt("ActiveHotbarSlot", activeHotbarSlot);
        tag.putInt("ProgressionVersion", 3);
        tag.put("XpMilestones", writeStringSet(completedXpMilestones));
        tag.putInt("BondDataVersion", BOND_DATA_VERSION);
        final var records = new CompoundTag();
        // Each record becomes its own compound under its amulet id.
        bondRecords.forEach((id, record) -> records.put(id, record.save()));
        tag.put("BondRecords", records);
        // Stored by ordinal position; see the stats field.
        tag.putIntArray("Stats", stats);
        tag.putInt("BonusStatPoints", bonusStatPoints);
        tag.put("BondedTypes", writeStringMap(bondedTypes));
        tag.put("BondProgress", writeLongMap(bondProgress));
        tag.put("Powerbonded", writeStringSet(powerbonded));
        return tag;
    }

    /**
     * Field order matters: experience comes first, then stats, bonus and reconciliation, and
     * energy is clamped only after that, because maxEnergy() depends on both level and SPIRIT.
     * Every collection is cleared before it is read, so loading into a used instance leaves
     * nothing stale behind.
     */
    @Override
    public void deserializeNBT(final HolderLookup.Provider registries, final CompoundTag tag) {
        final long storedXp = Math.max(0L, tag.getLong(XP_KEY));
        // A save without this key reads as version 0, so it runs both the experience migration and
        // the milestone backfill below.
        final int version = tag.getInt("ProgressionVersion");
        seekerXp = Math.clamp(SeekerProgression.migrateStoredXp(storedXp, version), 0L,
                SeekerProgression.maximumSeekerXp());
        completedXpMilestones.clear();
        readStringSet(tag.getList("XpMilestones", Tag.TAG_STRING), completedXpMilestones);
        final var loadedStats = tag.getIntArray("Stats");
        for (var index = 0; index < stats.length; index++) {
            // Extra saved values are ignored, missing ones become 0, and negative ones are raised
            // to 0.
            stats[index] = index < loadedStats.length ? Math.max(0, loadedStats[index]) : 0;
        }
        // May load a negative bonus; see the bonusStatPoints field.
        bonusStatPoints = tag.getInt("BonusStatPoints");
        bondedTypes.clear();
        readStringMap(tag.getList("BondedTypes", Tag.TAG_COMPOUND), bondedTypes);
        bondProgress.clear();
        readLongMap(tag.getList("BondProgress", Tag.TAG_COMPOUND), bondProgress);
        powerbonded.clear();
        readStringSet(tag.getList("Powerbonded", Tag.TAG_STRING), powerbonded);
        bondRecords.clear();
        final var records = tag.getCompound("BondRecords");
        // One record for each key of the BondRecords compound.
        for (final var id : records.getAllKeys()) {
            bondRecords.put(id, com.jalmerel.titan.bond.BondRecord.load(records.getCompound(id)));
        }
        reconcileStatsWithLevel();
        // TAG_ANY_NUMERIC accepts any numeric tag type. When the key is missing, energy starts
        // full at the just-computed maxEnergy().
        energy = tag.contains(ENERGY_KEY, Tag.TAG_ANY_NUMERIC)
                ? clampEnergy(tag.getDouble(ENERGY_KEY))
                : maxEnergy();
        lastEnergyUseTick = tag.contains(LAST_ENERGY_USE_KEY, Tag.TAG_ANY_NUMERIC)
                ? tag.getLong(LAST_ENERGY_USE_KEY)
                : -100L;

        bondedTitans.clear();
        learnedSpells.clear();
        activeTitans.clear();
        activeTitanTypes.clear();
        titanCooldowns.clear();
        spellCooldowns.clear();
        readStringSet(tag.getList(BONDED_TITANS_KEY, Tag.TAG_STRING), bondedTitans);
        readStringSet(tag.getList(LEARNED_SPELLS_KEY, Tag.TAG_STRING), learnedSpells);
        // Data saved before progression version 3 gets the first-spell and
        // first-summon milestones its spells and bonds already earned.
        if (version < 3) {
            // The backfill needs learnedSpells and bondedTitans, which is why it runs after they
            // are read.
            if (!learnedSpells.isEmpty()) {
                completedXpMilestones.add("first_spell");
            }
            if (!bondedTitans.isEmpty()) {
                completedXpMilestones.add("first_titan_summon");
            }
        }
        // Entries with a blank id or no UUID are skipped; see readUuidMap.
        readUuidMap(tag.getList(ACTIVE_TITANS_KEY, Tag.TAG_COMPOUND), activeTitans);
        readStringMap(tag.getList("ActiveTitanTypes", Tag.TAG_COMPOUND), activeTitanTypes);
        titanRecallEpoch = Math.max(0L, tag.getLong(TITAN_RECALL_EPOCH_KEY));
        readLongMap(tag.getList(TITAN_COOLDOWNS_KEY, Tag.TAG_COMPOUND), titanCooldowns);
        readLongMap(tag.getList(SPELL_COOLDOWNS_KEY, Tag.TAG_COMPOUND), spellCooldowns);
        unlimitedTitans = tag.getBoolean(UNLIMITED_TITANS_KEY);
        unlimitedSpells = tag.getBoolean(UNLIMITED_SPELLS_KEY);
        dragonfistUntilTick = Math.max(0L, tag.getLong(DRAGONFIST_UNTIL_KEY));
        honorguardUntilTick = Math.max(0L, tag.getLong(HONORGUARD_UNTIL_KEY));
        featherdropUntilTick = Math.max(0L, tag.getLong(FEATHERDROP_UNTIL_KEY));
        hyperstrideUntilTick = Math.max(0L, tag.getLong(HYPERSTRIDE_UNTIL_KEY));
        everfightActive = tag.getBoolean(EVERFIGHT_ACTIVE_KEY);
        // Defaults to -1 instead of the 0 that getInt would give for a missing key, matching the
        // no-snapshot value.
        everfightPreviousRegenAmplifier = tag.contains(
                EVERFIGHT_PREVIOUS_REGEN_AMPLIFIER_KEY, Tag.TAG_ANY_NUMERIC)
                ? tag.getInt(EVERFIGHT_PREVIOUS_REGEN_AMPLIFIER_KEY)
                : -1;
        everfightPreviousRegenEndTick = Math.max(0L,
                tag.getLong(EVERFIGHT_PREVIOUS_REGEN_END_TICK_KEY));
        everfightPreviousRegenInfinite = tag.getBoolean(EVERFIGHT_PREVIOUS_REGEN_INFINITE_KEY);
        everfightPreviousRegenAmbient = tag.getBoolean(EVERFIGHT_PREVIOUS_REGEN_AMBIENT_KEY);
        everfightPreviousRegenVisible = tag.getBoolean(EVERFIGHT_PREVIOUS_REGEN_VISIBLE_KEY);
        everfightPreviousRegenIcon = tag.getBoolean(EVERFIGHT_PREVIOUS_REGEN_ICON_KEY);
        disguiseTargetName = tag.getString("DisguiseTargetName");
        disguiseSkinValue = tag.getString("DisguiseSkinValue");
        disguiseSkinSignature = tag.getString("DisguiseSkinSignature");
        disguiseUntilTick = Math.max(0L, tag.getLong("DisguiseUntil"));
        // Every slot is emptied first because loading only fills the slots listed in the tag.
        // Without this, items from earlier state would stay in slots the save leaves empty.
        for (var index = 0; index < QUICK_ACCESS_SIZE; index++) {
            quickAccessItems.set(index, ItemStack.EMPTY);
        }
        ContainerHelper.loadAllItems(tag.getCompound(QUICK_ACCESS_KEY), quickAccessItems, registries);
        // Layouts older than version 2 are migrated by moving slots 2..5 one place
        // right and leaving slot 2 empty.
        final var migrateLayout = tag.getInt("QuickAccessLayout") < 2;
        // Trace for old slots a,b,c,d,e,f,g: the loop copies f to 6, e to 5, d to 4 and c to 3,
        // then slot 2 is emptied. The result is a,b,empty,c,d,e,f, and g in the last slot is
        // overwritten.
        if (migrateLayout) {
            for (var index = QUICK_ACCESS_SIZE - 1; index >= 3; index--) {
                quickAccessItems.set(index, quickAccessItems.get(index - 1));
            }
            quickAccessItems.set(2, ItemStack.EMPTY);
        }
        spellsKeptOnDeath.clear();
        readStacks(tag.getList(SPELLS_KEPT_KEY, Tag.TAG_COMPOUND), registries, spellsKeptOnDeath);
        activeQuickSlot = tag.contains("ActiveQuickSlot", Tag.TAG_ANY_NUMERIC)
                ? tag.getInt("ActiveQuickSlot") : -1;
        // The same shift applies to the selected slot so the held spell follows its item.
        if (migrateLayout && activeQuickSlot >= 2) {
            // For example, an old selection of 2 becomes 3 and 5 becomes 6, while 6 becomes 7,
            // which is outside the slot range.
            activeQuickSlot++;
        }
        activeHotbarSlot = tag.contains("ActiveHotbarSlot", Tag.TAG_ANY_NUMERIC)
                ? tag.getInt("ActiveHotbarSlot") : -1;
    }

    // Stacks are saved with registry-aware serialization so their data components survive.
    private static ListTag writeStacks(final List<ItemStack> stacks,
            final HolderLookup.Provider registries) {
        // Empty stacks are skipped, so the list holds only real items.
        final var tag = new ListTag();
        for (final var stack : stacks) {
            if (!stack.isEmpty()) {
                tag.add(stack.save(registries));
            }
        }
        return tag;
    }

    private static void readStacks(final ListTag tag,
            final HolderLookup.Provider registries, final List<ItemStack> output) {
        // A compound that fails to parse yields an empty Optional and is skipped, and so is a
        // parsed stack that is empty.
        for (var index = 0; index < tag.size(); index++) {
            net.minecraft.world.item.ItemStack.parse(registries, tag.getCompound(index))
                    .ifPresent(stack -> {
                        if (!stack.isEmpty()) {
                            output.add(stack);
                        }
                    });
        }
    }

    private static ListTag writeStringSet(final Set<String> values) {
        final var tag = new ListTag();
        values.forEach(value -> tag.add(StringTag.valueOf(value)));
        return tag;
    }

    private static void readStringSet(final ListTag tag, final Set<String> output) {
        // Blank strings are dropped on load, so a blank value saved into a set does not come back.
        for (var index = 0; index < tag.size(); index++) {
            final var value = tag.getString(index);
            if (!value.isBlank()) {
                output.add(value);
            }
        }
    }

    private static ListTag writeUuidMap(final Map<String, UUID> values) {
        final var tag = new ListTag();
        values.forEach((amuletId, titanUuid) -> {
            final var entry = new CompoundTag();
            entry.putString(ID_KEY, amuletId);
            entry.putUUID(UUID_KEY, titanUuid);
            tag.add(entry);
        });
        return tag;
    }

    private static void readUuidMap(final ListTag tag, final Map<String, UUID> output) {
        for (var index = 0; index < tag.size(); index++) {
            final var entry = tag.getCompound(index);
            final var amuletId = entry.getString(ID_KEY);
            // hasUUID guards against entries without a valid UUID tag. Both a blank id and a
            // missing UUID skip the entry.
            if (!amuletId.isBlank() && entry.hasUUID(UUID_KEY)) {
                output.put(amuletId, entry.getUUID(UUID_KEY));
            }
        }
    }

    private static ListTag writeLongMap(final Map<String, Long> values) {
        final var tag = new ListTag();
        values.forEach((amuletId, endTick) -> {
            final var entry = new CompoundTag();
            entry.putString(ID_KEY, amuletId);
            entry.putLong(END_TICK_KEY, endTick);
            tag.add(entry);
        });
        return tag;
    }

    private static void readLongMap(final ListTag tag, final Map<String, Long> output) {
        for (var index = 0; index < tag.size(); index++) {
            final var entry = tag.getCompound(index);
            final var amuletId = entry.getString(ID_KEY);
            final var endTick = entry.getLong(END_TICK_KEY);
            // End ticks of 0 or less are dropped, so bond progress of 0, which shares this format,
            // is not restored either.
            if (!amuletId.isBlank() && endTick > 0L) {
                output.put(amuletId, endTick);
            }
        }
    }

    // Key of the type value in id -> type map entries.
    private static final String TYPE_KEY = "Type";

    private static ListTag writeStringMap(final Map<String, String> values) {
        final var tag = new ListTag();
        values.forEach((id, type) -> {
            final var entry = new CompoundTag();
            entry.putString(ID_KEY, id);
            entry.putString(TYPE_KEY, type);
            tag.add(entry);
        });
        return tag;
    }

    private static void readStringMap(final ListTag tag, final Map<String, String> output) {
        for (var index = 0; index < tag.size(); index++) {
            final var entry = tag.getCompound(index);
            final var id = entry.getString(ID_KEY);
            final var type = entry.getString(TYPE_KEY);
            // Entries with a blank id or blank type are skipped.
            if (!id.isBlank() && !type.isBlank()) {
                output.put(id, type);
            }
        }
    }

    /**
     * The field order here is the wire format. decode must read the same fields in the same order
     * with the same encodings, or every later value is misread.
     */
    private static void encode(final RegistryFriendlyByteBuf buffer, final SeekerData data) {
        buffer.writeLong(data.seekerXp);
        buffer.writeDouble(data.energy);
        buffer.writeLong(data.lastEnergyUseTick);
        writeStringSet(buffer, data.bondedTitans);
        writeStringSet(buffer, data.learnedSpells);
        // Counts are written as VarInt and checked on the other side by readCollectionSize.
        buffer.writeVarInt(data.activeTitans.size());
        data.activeTitans.forEach((amuletId, titanUuid) -> {
            buffer.writeUtf(amuletId);
            buffer.writeUUID(titanUuid);
        });
        // Active-Titan type ids, parallel to the active map.
        buffer.writeVarInt(data.activeTitanTypes.size());
        data.activeTitanTypes.forEach((id, type) -> {
            buffer.writeUtf(id);
            buffer.writeUtf(type);
        });
        buffer.writeVarInt(data.titanCooldowns.size());
        data.titanCooldowns.forEach((amuletId, endTick) -> {
            buffer.writeUtf(amuletId);
            buffer.writeLong(endTick);
        });
        buffer.writeVarInt(data.spellCooldowns.size());
        data.spellCooldowns.forEach((spellId, endTick) -> {
            buffer.writeUtf(spellId);
            buffer.writeLong(endTick);
        });
        buffer.writeLong(data.dragonfistUntilTick);
        buffer.writeLong(data.honorguardUntilTick);
        buffer.writeLong(data.featherdropUntilTick);
        buffer.writeLong(data.hyperstrideUntilTick);
        buffer.writeBoolean(data.everfightActive);
        // Shifted up by one so the -1 default is written as 0; decode subtracts the one again.
        buffer.writeVarInt(data.everfightPreviousRegenAmplifier + 1);
        buffer.writeLong(data.everfightPreviousRegenEndTick);
        buffer.writeBoolean(data.everfightPreviousRegenInfinite);
        buffer.writeBoolean(data.everfightPreviousRegenAmbient);
        buffer.writeBoolean(data.everfightPreviousRegenVisible);
        buffer.writeBoolean(data.everfightPreviousRegenIcon);
        buffer.writeUtf(data.disguiseTargetName);
        buffer.writeUtf(data.disguiseSkinValue);
        buffer.writeUtf(data.disguiseSkinSignature);
        buffer.writeLong(data.disguiseUntilTick);
        buffer.writeBoolean(data.unlimitedTitans);
        buffer.writeBoolean(data.unlimitedSpells);
        buffer.writeLong(data.titanRecallEpoch);
        // Quickbar contents, preceded by a content hash that SyncHandler.read compares
        // to tell whether the server's quickbar changed.
        buffer.writeInt(data.quickHash());
        // Each slot uses the optional stack codec, so empty slots take part and exactly
        // QUICK_ACCESS_SIZE stacks follow the hash.
        for (final var stack : data.quickAccessItems) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, stack);
        }
        // The held quick slot and hotbar slot.
        buffer.writeByte(data.activeQuickSlot);
        // Like the quick slot just before it, only the low byte is written. readByte sign-extends
        // it, so -1 round-trips as -1.
        buffer.writeByte(data.activeHotbarSlot);
        for (final int value : data.stats) {
            buffer.writeVarInt(value);
        }
        buffer.writeVarInt(data.bonusStatPoints);
        // Computed here, where bondedTypes is filled, because the decoded copy lacks those types
        // and takes this value as syncedWillpowerUsed.
        buffer.writeVarInt(data.computeWillpowerUsed());
        // Bond entries are capped at the decoder's collection limit.
        final var descriptors =
                new java.util.ArrayList<String>();
        // Keeps the first MAX_SYNC_COLLECTION_SIZE amulets in insertion order; amulets beyond that
        // are not sent.
        for (final var amuletId : data.bondedTypes.keySet()) {
            if (descriptors.size() >= MAX_SYNC_COLLECTION_SIZE) {
                break;
            }
            descriptors.add(amuletId);
        }
        buffer.writeVarInt(descriptors.size());
        for (final var amuletId : descriptors) {
            // The record may be absent, in which case mastery and trust are sent as 0 and no
            // memories are sent.
            final var typeId = data.bondedTypes.get(amuletId);
            final var record = data.bondRecords.get(amuletId);
            // An unknown type gives a null profile, and the required points then fall back to 500.
            final var profile = com.jalmerel.titan.TitanDefinition.byId(typeId)
                    .map(com.jalmerel.titan.bond.BondingRegistry::profile).orElse(null);
            final var required = com.jalmerel.titan.TitanDefinition.byId(typeId)
                    .map(definition -> com.jalmerel.titan.bond.BondingRegistry.profile(definition)
                            .requiredBondPoints())
                    .orElse(500);
            buffer.writeUtf(amuletId);
            buffer.writeUtf(typeId);
            buffer.writeVarLong(data.bondProgress(amuletId));
            buffer.writeVarInt(required);
            // Progress is reported only when BondingStore.current accepts the record for the
            // profile's mastery; trust below uses the same rule.
            final var masteryAvailable = record != null && profile != null
                    && com.jalmerel.titan.bond.BondingStore.current(record, profile.mastery());
            final var trustAvailable = record != null && profile != null
                    && com.jalmerel.titan.bond.BondingStore.current(record, profile.trust());
            buffer.writeVarInt(masteryAvailable ? record.masteryProgress() : 0);
            buffer.writeVarInt(trustAvailable ? record.trustProgress() : 0);
            buffer.writeBoolean(masteryAvailable && record.masteryDone());
            buffer.writeBoolean(trustAvailable && record.trustDone());
            buffer.writeBoolean(data.isPowerbonded(amuletId));
            final var memories = record == null ? java.util.List.<String>of()
                    : record.memories();
            // At most 16 memories are sent, each written with the 64-character limit that
            // readMemories applies.
            final var written = Math.min(memories.size(), 16);
            buffer.writeVarInt(written);
            for (var index = 0; index < written; index++) {
                buffer.writeUtf(memories.get(index), 64);
            }
        }
    }

    // Content hash of the quickbar stacks (item + components + count) plus the held slots.
    private int quickHash() {
        // Each slot mixes its item-and-components hash, times 7, with its stack count. With no
        // slot selected in either field, the last step is 31*(31*h-1)-1.
        var hash = 17;
        for (final var stack : quickAccessItems) {
            hash = 31 * hash + net.minecraft.world.item.ItemStack.hashItemAndComponents(stack) * 7
                    + stack.getCount();
        }
        return 31 * (31 * hash + activeQuickSlot) + activeHotbarSlot;
    }

    public static final class SyncHandler implements AttachmentSyncHandler<SeekerData> {
        @Override
        public void write(final RegistryFriendlyByteBuf buffer, final SeekerData data,
                final boolean initialSync) {
            // Sends the full state, whatever the initialSync flag says.
            SeekerData.encode(buffer, data);
        }

        @Override
        public SeekerData read(final IAttachmentHolder holder, final RegistryFriendlyByteBuf buffer,
                final @Nullable SeekerData previous) {
            // receivedQuickHash on the decoded value holds the hash the server just sent.
            final var decoded = SeekerData.decode(buffer);
            // For the local player, keep the client-side quickbar (items + held slots)
            // when the server's quickbar hash is unchanged since the previous sync, so a
            // routine sync does not overwrite a local selection. A different hash means
            // the server changed the quickbar, and the decoded value wins.
            if (previous != null && previous.receivedQuick
                    && previous.receivedQuickHash == decoded.receivedQuickHash
                    && holder instanceof final net.minecraft.world.entity.player.Player player
                    && player.isLocalPlayer()) {
                // Items and both held slots are copied from the previous value, while every other
                // field keeps the decoded server value.
                for (var index = 0; index < QUICK_ACCESS_SIZE; index++) {
                    decoded.quickAccessItems.set(index, previous.quickAccessItems.get(index));
                }
                decoded.activeQuickSlot = previous.activeQuickSlot;
                decoded.activeHotbarSlot = previous.activeHotbarSlot;
            }
            return decoded;
        }
    }

    private static SeekerData decode(final RegistryFriendlyByteBuf buffer) {
        // Starts from a fresh instance. Fields absent from the wire (bondedTypes, bondProgress,
        // powerbonded, bondRecords, milestones, kept spells, bonus records) stay empty or at their
        // defaults on the client copy.
        final var data = new SeekerData();
        data.seekerXp = Math.clamp(buffer.readLong(), 0L, SeekerProgression.maximumSeekerXp());
        data.energy = buffer.readDouble();
        data.lastEnergyUseTick = buffer.readLong();
        readStringSet(buffer, data.bondedTitans);
        readStringSet(buffer, data.learnedSpells);
        int count = readCollectionSize(buffer);
        for (int index = 0; index < count; index++) {
            // Java evaluates arguments left to right, so the key is read before the UUID, matching
            // encode.
            data.activeTitans.put(buffer.readUtf(), buffer.readUUID());
        }
        final int activeTypeCount = readCollectionSize(buffer);
        for (int index = 0; index < activeTypeCount; index++) {
            data.activeTitanTypes.put(buffer.readUtf(), buffer.readUtf());
        }
        // The counter variable is reused; each count is still validated separately.
        count = readCollectionSize(buffer);
        for (int index = 0; index < count; index++) {
            data.titanCooldowns.put(buffer.readUtf(), buffer.readLong());
        }
        count = readCollectionSize(buffer);
        for (int index = 0; index < count; index++) {
            data.spellCooldowns.put(buffer.readUtf(), buffer.readLong());
        }
        data.dragonfistUntilTick = Math.max(0L, buffer.readLong());
        data.honorguardUntilTick = Math.max(0L, buffer.readLong());
        data.featherdropUntilTick = Math.max(0L, buffer.readLong());
        data.hyperstrideUntilTick = Math.max(0L, buffer.readLong());
        data.everfightActive = buffer.readBoolean();
        data.everfightPreviousRegenAmplifier = buffer.readVarInt() - 1;
        data.everfightPreviousRegenEndTick = Math.max(0L, buffer.readLong());
        data.everfightPreviousRegenInfinite = buffer.readBoolean();
        data.everfightPreviousRegenAmbient = buffer.readBoolean();
        data.everfightPreviousRegenVisible = buffer.readBoolean();
        data.everfightPreviousRegenIcon = buffer.readBoolean();
        data.disguiseTargetName = buffer.readUtf();
        data.disguiseSkinValue = buffer.readUtf();
        data.disguiseSkinSignature = buffer.readUtf();
        data.disguiseUntilTick = Math.max(0L, buffer.readLong());
        data.unlimitedTitans = buffer.readBoolean();
        data.unlimitedSpells = buffer.readBoolean();
        data.titanRecallEpoch = Math.max(0L, buffer.readLong());
        // Kept for SyncHandler.read to compare against the next sync.
        data.receivedQuickHash = buffer.readInt();
        data.receivedQuick = true;
        for (var index = 0; index < QUICK_ACCESS_SIZE; index++) {
            data.quickAccessItems.set(index, ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
        }
        data.activeQuickSlot = buffer.readByte();
        data.activeHotbarSlot = buffer.readByte();
        for (var index = 0; index < data.stats.length; index++) {
            // Negative stat values are raised to 0.
            data.stats[index] = Math.max(0, buffer.readVarInt());
        }
        data.bonusStatPoints = buffer.readVarInt();
        data.syncedWillpowerUsed = Math.max(0, buffer.readVarInt());
        // This count skips readCollectionSize. Every entry is still read, even past the limit, so
        // the buffer stays aligned, but only the first MAX_SYNC_COLLECTION_SIZE are kept.
        final var bondCount = buffer.readVarInt();
        for (var index = 0; index < bondCount; index++) {
            final var amuletId = buffer.readUtf();
            // The constructor arguments are evaluated left to right, in the same order that encode
            // writes them.
            final var view = new BondView(buffer.readUtf(), buffer.readVarLong(),
                    buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                    readMemories(buffer));
            if (data.clientBonds.size() < MAX_SYNC_COLLECTION_SIZE) {
                data.clientBonds.put(amuletId, view);
            }
        }
        // Clamped last because maxEnergy() needs the experience and SPIRIT values read above. A
        // non-finite value becomes 0.
        data.energy = data.clampEnergy(data.energy);
        return data;
    }

    private static void writeStringSet(final RegistryFriendlyByteBuf buffer, final Set<String> values) {
        // Unlike the bond list, this count is not capped, but decode rejects any count above
        // MAX_SYNC_COLLECTION_SIZE.
        buffer.writeVarInt(values.size());
        values.forEach(buffer::writeUtf);
    }

    private static void readStringSet(final RegistryFriendlyByteBuf buffer, final Set<String> output) {
        final var count = readCollectionSize(buffer);
        for (var index = 0; index < count; index++) {
            final var value = buffer.readUtf();
            // Blank values are read, to keep the position, but are not stored.
            if (!value.isBlank()) {
                output.add(value);
            }
        }
    }

    private static int readCollectionSize(final RegistryFriendlyByteBuf buffer) {
        final var count = buffer.readVarInt();
        // A negative or oversized count throws DecoderException before any loop runs, so a bad
        // count never drives allocation or a long read.
        if (count < 0 || count > MAX_SYNC_COLLECTION_SIZE) {
            throw new DecoderException("Invalid Seeker data collection size: " + count);
        }
        return count;
    }

    private double clampEnergy(final double value) {
        // NaN and infinities become 0. Finite values are clamped to 0..maxEnergy(), so level and
        // SPIRIT must already be set when this runs.
        return Double.isFinite(value) ? Math.clamp(value, 0.0D, maxEnergy()) : 0.0D;
    }
}
