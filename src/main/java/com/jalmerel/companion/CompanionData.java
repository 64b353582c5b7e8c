/*
 * Holds the mutable state of one companion and converts it to and from NBT. Callers read and write
 * the public fields directly, while the helper methods derive answers from them: per-player trust,
 * the recruit threshold, timed downed and incapacitated states, and active spell slots. save
 * writes a full compound tag that load reads back. When keys are absent or enum names do not
 * parse, load falls back to each field's default, so partial tags still produce a usable object.
 * toClientTag builds a separate, smaller tag for display.
 */
package com.jalmerel.companion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

/** Persistent state of a recruitable companion: identity, trust, bond, orders and timers. */
public final class CompanionData {

    /**
     * Written into every saved tag under the Version key; load reads no version key back.
     */
    public static final int VERSION = 1;
    /**
     * Fixes the length of the inventory list, which never grows or shrinks.
     */
    public static final int INVENTORY_SIZE = 18;
    /**
     * Sizes activeSpells and caps how many ActiveSpells entries load reads, so extra saved entries
     * are dropped.
     */
    public static final int ACTIVE_SPELL_SLOTS = 4;
    public static final int MAX_PATROL_POINTS = 8;

    public enum Personality { BRAVE, CAUTIOUS, PROTECTOR, TACTICIAN, HOTHEADED, SUPPORTIVE }
    public enum Background { CIVILIAN, GUARD, SCHOLAR, EXPLORER, MEDIC, WORKER }
    /**
     * Each constant pairs an awakening multiplier with an XP multiplier, with the first spread
     * wider (0.75 to 1.5) than the second (0.9 to 1.1).
     */
    public enum Potential {
        LOW(0.75f, 0.9f), NORMAL(1f, 1f), HIGH(1.25f, 1.05f), EXCEPTIONAL(1.5f, 1.1f);
        public final float awakeningMultiplier;
        public final float xpMultiplier;
        Potential(float a, float x) { this.awakeningMultiplier = a; this.xpMultiplier = x; }
    }
    public enum Order { FOLLOW, STAY, GUARD, PATROL, HOME }
    public enum Stance { PASSIVE, DEFENSIVE, AGGRESSIVE }
    /**
     * Each mode carries a reserve fraction, rising from 0.1 for AGGRESSIVE to 0.4 for CONSERVE.
     */
    public enum EnergyMode { AGGRESSIVE(0.1), BALANCED(0.2), CONSERVE(0.4);
        public final double reserve;
        EnergyMode(double r) { this.reserve = r; }
    }
    public enum Origin { INDEPENDENT, FOUNDATION, CASTERWILL, ORGANIZATION, BLOOD_SPIRAL, CIVILIAN }
    public enum GiftTaste { FOOD, BOOKS, GEMS, TOOLS, HUNTIK_ITEMS }

    public enum TrustStage {
        WARY, NEUTRAL, FRIENDLY, TRUSTED, LOYAL;
        /**
         * Checks run from the highest band down, so the first match wins and the bands are 20
         * wide. For example, 59 gives FRIENDLY and 60 gives TRUSTED; any negative value gives
         * WARY, and anything from 80 up, even above 100, gives LOYAL.
         */
        public static TrustStage of(int trust) {
            if (trust >= 80) return LOYAL;
            if (trust >= 60) return TRUSTED;
            if (trust >= 40) return FRIENDLY;
            if (trust >= 20) return NEUTRAL;
            return WARY;
        }
    }

    // Identity
    public String firstName = "";
    public String surname = "";
    public int skin;
    public boolean female;
    public Background background = Background.CIVILIAN;
    public Personality personality = Personality.BRAVE;
    public Potential potential = Potential.NORMAL;
    public Origin origin = Origin.CIVILIAN;
    public GiftTaste taste = GiftTaste.FOOD;
    public boolean recruitable = true;
    public boolean defector;
    /**
     * -1 means no override; any value of 0 or more, including 0, wins over every other rule in
     * recruitThreshold.
     */
    public int recruitThresholdOverride = -1;

    // Trust, keyed by player.
    public final Map<UUID, Integer> trust = new HashMap<>();
    /**
     * Saved and loaded together with giftDay; giftDay stays -1 until it is set, and load restores
     * -1 when the key is missing.
     */
    public final Map<UUID, Integer> giftTrustToday = new HashMap<>();
    public long giftDay = -1;
    public final Map<UUID, Long> lastGiftTick = new HashMap<>();
    public boolean trust80Awarded;

    // Ownership / bond
    @Nullable public UUID owner;
    public String ownerName = "";
    public long recruitedAt;
    public Order order = Order.FOLLOW;
    public Stance stance = Stance.DEFENSIVE;
    public EnergyMode energyMode = EnergyMode.BALANCED;
    public boolean autoSummon = true;
    public boolean autoRecallLowHp = true;
    public boolean autoStats = true;
    @Nullable public String preferredTitan;
    @Nullable public BlockPos stayPos;
    @Nullable public BlockPos guardPos;
    /**
     * Persisted as a dimension id string plus a block position, because GlobalPos has no direct
     * tag form here.
     */
    @Nullable public GlobalPos home;
    public final List<BlockPos> patrol = new ArrayList<>();
    public int patrolIndex;
    public boolean useFactionHome;

    // Inventory
    public final NonNullList<ItemStack> inventory = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);

    // Awakening
    public boolean seeker;
    public int awakening;
    public final List<String> awakeningSeen = new ArrayList<>();
    /**
     * A null slot and an empty-string slot both mean empty. save writes null as "" and load turns
     * "" back into null, so the two stay equivalent across a round trip.
     */
    public final String[] activeSpells = new String[ACTIVE_SPELL_SLOTS];

    // Lifecycle
    public long downedUntil = -1;
    public long incapacitatedUntil = -1;
    public int reviveProgress;
    public long lastReviveTick;
    @Nullable public UUID reviver;

    // Requests
    @Nullable public CompanionRequest request;
    public long nextRequestTick;
    public int requestsCompleted;

    // Cadence guards
    public long lastTrustTick;
    public long lastHitByOwnerTick;
    public int ownerHits;
    public long lastSeenOwnerTick;

    /**
     * An empty surname yields the first name alone, with no trailing space.
     */
    public String displayName() {
        return surname.isEmpty() ? firstName : firstName + " " + surname;
    }

    public int trustOf(@Nullable UUID player) {
        return player == null ? 0 : trust.getOrDefault(player, 0);
    }

    public boolean isRecruited() {
        return owner != null;
    }

    /**
     * equals is called on the non-null player, so a null owner simply gives false.
     */
    public boolean isOwner(@Nullable UUID player) {
        return player != null && player.equals(owner);
    }

    /**
     * True only while gameTime is strictly below the deadline. With downedUntil 1000, tick 999 is
     * downed and tick 1000 is not; -1 is never downed.
     */
    public boolean isDowned(long gameTime) {
        return downedUntil >= 0 && gameTime < downedUntil;
    }

    public boolean isIncapacitated(long gameTime) {
        return incapacitatedUntil >= 0 && gameTime < incapacitatedUntil;
    }

    /**
     * Checks run in a fixed order: override, then defector, then seeker, then the general key. A
     * companion that is both a defector and a seeker therefore uses the defector key, with 75
     * passed alongside it.
     */
    public int recruitThreshold() {
        if (recruitThresholdOverride >= 0) return recruitThresholdOverride;
        if (defector) return CompanionConfig.get(CompanionConfig.DEFECTOR_RECRUIT_TRUST, 75);
        if (seeker) return CompanionConfig.get(CompanionConfig.SEEKER_RECRUIT_TRUST, 70);
        return CompanionConfig.get(CompanionConfig.RECRUIT_TRUST, 60);
    }

    /**
     * Seekers are never ready, whatever their awakening value. Others compare against the
     * configured threshold key, with 100 passed alongside it.
     */
    public boolean awakeningReady() {
        return !seeker && awakening >= CompanionConfig.get(CompanionConfig.AWAKENING_THRESHOLD, 100);
    }

    /**
     * Counts slots that are neither null nor empty, so a cleared slot stored as "" is not counted.
     */
    public int activeSpellCount() {
        int count = 0;
        for (String s : activeSpells) if (s != null && !s.isEmpty()) count++;
        return count;
    }

    public boolean hasActiveSpell(String spellId) {
        // spellId must not be null, because equals is called on it; null slots in the array simply
        // fail the comparison.
        for (String s : activeSpells) if (spellId.equals(s)) return true;
        return false;
    }

    /**
     * Optional fields (owner, preferredTitan, stay, guard, home, request) are written only when
     * non-null, and load relies on their absence to restore null.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", VERSION);
        tag.putString("First", firstName);
        tag.putString("Surname", surname);
        tag.putInt("Skin", skin);
        tag.putBoolean("Female", female);
        tag.putString("Background", background.name());
        tag.putString("Personality", personality.name());
        tag.putString("Potential", potential.name());
        tag.putString("Origin", origin.name());
        tag.putString("Taste", taste.name());
        tag.putBoolean("Recruitable", recruitable);
        tag.putBoolean("Defector", defector);
        tag.putInt("ThresholdOverride", recruitThresholdOverride);

        // The map is stored as a list of compounds, each holding a Player UUID and a Trust value.
        // Entry order follows HashMap iteration, so it is not stable between saves.
        ListTag trustList = new ListTag();
        trust.forEach((uuid, value) -> {
            CompoundTag t = new CompoundTag();
            t.putUUID("Player", uuid);
            t.putInt("Trust", value);
            trustList.add(t);
        });
        tag.put("Trust", trustList);

        ListTag giftTrustList = new ListTag();
        giftTrustToday.forEach((uuid, value) -> {
            CompoundTag t = new CompoundTag();
            t.putUUID("Player", uuid);
            t.putInt("Trust", value);
            giftTrustList.add(t);
        });
        tag.put("GiftToday", giftTrustList);
        tag.putLong("GiftDay", giftDay);
        tag.putBoolean("Trust80", trust80Awarded);

        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName);
        tag.putLong("RecruitedAt", recruitedAt);
        tag.putString("Order", order.name());
        tag.putString("Stance", stance.name());
        tag.putString("EnergyMode", energyMode.name());
        tag.putBoolean("AutoSummon", autoSummon);
        tag.putBoolean("AutoRecall", autoRecallLowHp);
        tag.putBoolean("AutoStats", autoStats);
        if (preferredTitan != null) tag.putString("PreferredTitan", preferredTitan);
        if (stayPos != null) tag.put("Stay", NbtUtils.writeBlockPos(stayPos));
        if (guardPos != null) tag.put("Guard", NbtUtils.writeBlockPos(guardPos));
        if (home != null) {
            CompoundTag h = new CompoundTag();
            h.putString("Dim", home.dimension().location().toString());
            h.put("Pos", NbtUtils.writeBlockPos(home.pos()));
            tag.put("Home", h);
        }
        ListTag patrolList = new ListTag();
        for (BlockPos p : patrol) patrolList.add(NbtUtils.writeBlockPos(p));
        tag.put("Patrol", patrolList);
        tag.putInt("PatrolIndex", patrolIndex);
        tag.putBoolean("UseFactionHome", useFactionHome);

        // Writes the items into this same tag; empty stacks are skipped, and each stack keeps its
        // slot index.
        ContainerHelper.saveAllItems(tag, inventory, registries);

        tag.putBoolean("Seeker", seeker);
        tag.putInt("Awakening", awakening);
        ListTag seenList = new ListTag();
        for (String seen : awakeningSeen) seenList.add(StringTag.valueOf(seen));
        tag.put("AwakeningSeen", seenList);
        ListTag spellList = new ListTag();
        // Null slots become "", so the list always has one entry per slot and positions are
        // preserved.
        for (String spell : activeSpells) spellList.add(StringTag.valueOf(spell == null ? "" : spell));
        tag.put("ActiveSpells", spellList);

        tag.putLong("DownedUntil", downedUntil);
        tag.putLong("IncapacitatedUntil", incapacitatedUntil);
        if (request != null) tag.put("Request", request.save());
        tag.putLong("NextRequest", nextRequestTick);
        tag.putInt("RequestsDone", requestsCompleted);
        tag.putLong("LastTrustTick", lastTrustTick);
        tag.putLong("LastSeenOwner", lastSeenOwnerTick);
        return tag;
    }

    /**
     * Starts from a fresh instance, so keys read with the plain getters become zero, false or ""
     * when absent. Fields whose defaults differ from those values use contains checks instead.
     */
    public static CompanionData load(CompoundTag tag, HolderLookup.Provider registries) {
        CompanionData d = new CompanionData();
        d.firstName = tag.getString("First");
        d.surname = tag.getString("Surname");
        d.skin = tag.getInt("Skin");
        d.female = tag.getBoolean("Female");
        // A missing key reads as "", which Enum.valueOf rejects, so the field falls back to the
        // listed default.
        d.background = enumOr(Background.class, tag.getString("Background"), Background.CIVILIAN);
        d.personality = enumOr(Personality.class, tag.getString("Personality"), Personality.BRAVE);
        d.potential = enumOr(Potential.class, tag.getString("Potential"), Potential.NORMAL);
        d.origin = enumOr(Origin.class, tag.getString("Origin"), Origin.CIVILIAN);
        d.taste = enumOr(GiftTaste.class, tag.getString("Taste"), GiftTaste.FOOD);
        // getBoolean returns false for a missing key, so the presence check is what keeps the
        // default true. With Recruitable absent, the result is true.
        d.recruitable = !tag.contains("Recruitable") || tag.getBoolean("Recruitable");
        d.defector = tag.getBoolean("Defector");
        d.recruitThresholdOverride = tag.contains("ThresholdOverride") ? tag.getInt("ThresholdOverride") : -1;

        // getList returns an empty list when the key is missing or holds another element type.
        // Entries without a Player UUID are skipped.
        for (Tag t : tag.getList("Trust", Tag.TAG_COMPOUND)) {
            CompoundTag ct = (CompoundTag) t;
            if (ct.hasUUID("Player")) d.trust.put(ct.getUUID("Player"), ct.getInt("Trust"));
        }
        for (Tag t : tag.getList("GiftToday", Tag.TAG_COMPOUND)) {
            CompoundTag ct = (CompoundTag) t;
            if (ct.hasUUID("Player")) d.giftTrustToday.put(ct.getUUID("Player"), ct.getInt("Trust"));
        }
        d.giftDay = tag.contains("GiftDay") ? tag.getLong("GiftDay") : -1;
        d.trust80Awarded = tag.getBoolean("Trust80");

        d.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        d.ownerName = tag.getString("OwnerName");
        d.recruitedAt = tag.getLong("RecruitedAt");
        d.order = enumOr(Order.class, tag.getString("Order"), Order.FOLLOW);
        d.stance = enumOr(Stance.class, tag.getString("Stance"), Stance.DEFENSIVE);
        d.energyMode = enumOr(EnergyMode.class, tag.getString("EnergyMode"), EnergyMode.BALANCED);
        d.autoSummon = !tag.contains("AutoSummon") || tag.getBoolean("AutoSummon");
        d.autoRecallLowHp = !tag.contains("AutoRecall") || tag.getBoolean("AutoRecall");
        d.autoStats = !tag.contains("AutoStats") || tag.getBoolean("AutoStats");
        d.preferredTitan = tag.contains("PreferredTitan") ? tag.getString("PreferredTitan") : null;
        // readBlockPos yields an empty Optional when the key is missing, which leaves the position
        // null.
        d.stayPos = NbtUtils.readBlockPos(tag, "Stay").orElse(null);
        d.guardPos = NbtUtils.readBlockPos(tag, "Guard").orElse(null);
        // home is set only when the dimension id parses and the position is present; otherwise it
        // stays null.
        if (tag.contains("Home", Tag.TAG_COMPOUND)) {
            CompoundTag h = tag.getCompound("Home");
            ResourceLocation dim = ResourceLocation.tryParse(h.getString("Dim"));
            BlockPos pos = NbtUtils.readBlockPos(h, "Pos").orElse(null);
            if (dim != null && pos != null) {
                d.home = GlobalPos.of(ResourceKey.create(Registries.DIMENSION, dim), pos);
            }
        }
        // Each patrol point is read as an int array, and only arrays of exactly three values
        // become positions.
        for (Tag t : tag.getList("Patrol", Tag.TAG_INT_ARRAY)) {
            int[] a = ((IntArrayTag) t).getAsIntArray();
            if (a.length == 3) d.patrol.add(new BlockPos(a[0], a[1], a[2]));
        }
        d.patrolIndex = tag.getInt("PatrolIndex");
        d.useFactionHome = tag.getBoolean("UseFactionHome");

        // Fills the fresh fixed-size list by saved slot index; slots with no saved stack stay
        // EMPTY.
        ContainerHelper.loadAllItems(tag, d.inventory, registries);

        d.seeker = tag.getBoolean("Seeker");
        d.awakening = tag.getInt("Awakening");
        for (Tag t : tag.getList("AwakeningSeen", Tag.TAG_STRING)) {
            d.awakeningSeen.add(t.getAsString());
        }
        ListTag spellList = tag.getList("ActiveSpells", Tag.TAG_STRING);
        // Bounded by both the slot count and the list length, so a shorter list leaves the
        // remaining slots null.
        for (int i = 0; i < ACTIVE_SPELL_SLOTS && i < spellList.size(); i++) {
            String s = spellList.getString(i);
            d.activeSpells[i] = s.isEmpty() ? null : s;
        }

        // These timers restore -1 when absent, keeping the "not set" marker that isDowned and
        // isIncapacitated check.
        d.downedUntil = tag.contains("DownedUntil") ? tag.getLong("DownedUntil") : -1;
        d.incapacitatedUntil = tag.contains("IncapacitatedUntil") ? tag.getLong("IncapacitatedUntil") : -1;
        d.request = tag.contains("Request", Tag.TAG_COMPOUND) ? CompanionRequest.load(tag.getCompound("Request")) : null;
        d.nextRequestTick = tag.getLong("NextRequest");
        d.requestsCompleted = tag.getInt("RequestsDone");
        d.lastTrustTick = tag.getLong("LastTrustTick");
        d.lastSeenOwnerTick = tag.getLong("LastSeenOwner");
        return d;
    }

    /** Slim view for the client. Never contains other players' trust. */
    public CompoundTag toClientTag(boolean ownerViewing) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", displayName());
        tag.putString("Background", background.name());
        tag.putString("Personality", personality.name());
        tag.putString("Origin", origin.name());
        tag.putBoolean("Female", female);
        tag.putBoolean("Recruited", isRecruited());
        tag.putString("OwnerName", ownerName);
        tag.putString("Order", order.name());
        tag.putString("Stance", stance.name());
        tag.putString("EnergyMode", energyMode.name());
        tag.putBoolean("AutoSummon", autoSummon);
        tag.putBoolean("AutoRecall", autoRecallLowHp);
        tag.putBoolean("AutoStats", autoStats);
        tag.putString("PreferredTitan", preferredTitan == null ? "" : preferredTitan);
        tag.putBoolean("Seeker", seeker);
        tag.putBoolean("Ready", awakeningReady());
        tag.putInt("Patrol", patrol.size());
        tag.putBoolean("HasHome", home != null);
        if (home != null) tag.put("Home", NbtUtils.writeBlockPos(home.pos()));
        ListTag spells = new ListTag();
        for (String s : activeSpells) spells.add(StringTag.valueOf(s == null ? "" : s));
        tag.put("ActiveSpells", spells);
        tag.putBoolean("Defector", defector);
        tag.putBoolean("Recruitable", recruitable);
        tag.putInt("Threshold", recruitThreshold());
        if (request != null) tag.put("Request", request.save());
        tag.putBoolean("OwnerView", ownerViewing);
        return tag;
    }

    /**
     * Enum.valueOf throws for an unknown, empty or null name, and the catch turns any of these
     * into the fallback. Matching is case-sensitive, so "brave" falls back instead of giving
     * BRAVE.
     */
    static <E extends Enum<E>> E enumOr(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name);
        } catch (Exception e) {
            return fallback;
        }
    }

    // Returns a new, empty, insertion-ordered map.
    public static Map<String, String> emptyMap() {
        return new LinkedHashMap<>();
    }
}
