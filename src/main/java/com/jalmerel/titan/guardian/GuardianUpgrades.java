/*
 * Loads item costs for guardian training from JSON in the "guardian_upgrades" data directory on
 * every resource reload, and holds fixed tables for tiers, rank levels, per-rank values and
 * capacity. Each reload parses into a local map and then replaces the shared volatile cost map
 * that coreCost and rankCost read. Tiers come from seeker levels through tierForLevel, and
 * Category maps each rank to a required level and from there to a tier. pay removes whatever
 * matching items it finds and never checks the total itself, so canPay has to be called first;
 * creative players skip both.
 */
package com.jalmerel.titan.guardian;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.titan.TitanDefinition;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

/**
 * Guardian training: seeker levels per tier, the level required for each category rank, the
 * numbers each rank grants and the item costs, which load from the "guardian_upgrades" data
 * directory.
 */
@EventBusSubscriber(modid = "huntik")
public final class GuardianUpgrades extends SimpleJsonResourceReloadListener {
    /**
     * The Gson instance and directory name make the parent hand apply every JSON file under
     * "guardian_upgrades", in every namespace, keyed by its resource location.
     */
    public GuardianUpgrades() {
        super(new Gson(), "guardian_upgrades");
    }

    /**
     * A fresh listener is registered each time reload listeners are gathered, so the cost tables
     * are parsed again on every data reload.
     */
    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new GuardianUpgrades());
    }

    /** Seeker level at which each tier starts. */
    public static final int[] TIER_LEVELS = {1, 20, 40, 60, 80, 100};
    /**
     * Indexed directly by number, with index 0 holding "0", so ROMAN[3] is "III".
     */
    public static final String[] ROMAN = {"0", "I", "II", "III", "IV", "V", "VI"};

    /** Trainable categories, each with the seeker level required for every rank. */
    public enum Category {
        /**
         * Each array index is a rank and its value is the seeker level that rank needs; rank 0
         * needs level 1, so maxRank here is 5.
         */
        FORTIFICATION("fortification", new int[]{1, 20, 40, 60, 80, 100}),
        TERRITORY("territory", new int[]{1, 20, 40, 60, 80, 100}),
        MOBILITY("mobility", new int[]{1, 20, 40, 60, 80, 100}),
        AWARENESS("awareness", new int[]{1, 20, 40, 60, 80, 100}),
        /**
         * Five entries give a maxRank of 4 and put rank 1 at level 40, which matches the
         * five-entry RECOVERY_FASTER table.
         */
        RECOVERY("recovery", new int[]{1, 40, 60, 80, 100}),
        COMMAND("command", new int[]{1, 20, 40, 60, 80, 100}),
        NETWORK("network", new int[]{1, 40, 60, 80, 100});

        public final String id;
        private final int[] levels;

        Category(String id, int[] levels) {
            this.id = id;
            this.levels = levels;
        }

        public int maxRank() {
            return levels.length - 1;
        }

        /**
         * The rank is clamped into 0..maxRank instead of throwing, so rank -1 reads levels[0] and
         * rank 9 on RECOVERY reads 100.
         */
        public int requiredLevel(int rank) {
            return levels[Math.max(0, Math.min(rank, maxRank()))];
        }

        /**
         * Example: RECOVERY rank 1 needs level 40, and tierForLevel(40) gives tier 2.
         */
        public int tierOf(int rank) {
            return tierForLevel(requiredLevel(rank));
        }
    }

    /**
     * Keeps the highest index whose start level is at most the given level, which relies on
     * TIER_LEVELS ascending. Level 45 gives tier 2, level 150 gives 5, and level 0 matches nothing
     * and stays 0.
     */
    public static int tierForLevel(int level) {
        int tier = 0;
        for (int t = 0; t < TIER_LEVELS.length; t++) if (level >= TIER_LEVELS[t]) tier = t;
        return tier;
    }

    // --- Category numbers, indexed by rank ---

    /** Fortification: damage multiplier. */
    public static final double[] FORTIFICATION = {1.00, 1.15, 1.30, 1.50, 1.75, 2.00};
    /** Territory: threat-detection radius. */
    public static final int[] GUARD_RADIUS = {24, 32, 40, 48, 64, 80};
    /** Territory: chase radius. */
    public static final int[] CHASE_RADIUS = {32, 40, 48, 64, 80, 96};
    /** Territory: number of patrol points. */
    public static final int[] PATROL_POINTS = {1, 2, 4, 6, 8, 12};
    /** Awareness: seconds a threat is remembered. */
    public static final int[] THREAT_MEMORY_SECONDS = {0, 10, 15, 15, 15, 15};
    /** Recovery: fractional speed-up. */
    public static final double[] RECOVERY_FASTER = {0.0, 0.05, 0.10, 0.20, 0.25};
    /** Network: communication range. */
    public static final int[] NETWORK_RANGE = {0, 64, 64, 64, 128};
    public static final double PHASE_DISTANCE_IV = 8.0;
    public static final double PHASE_DISTANCE_V = 16.0;
    public static final int PHASE_COOLDOWN_IV = 160;
    public static final int PHASE_COOLDOWN_V = 100;

    // --- Core Training ---

    /** Guardian capacity per tier. */
    public static final int[] CAPACITY = {1, 2, 3, 4, 5, 6};

    /**
     * The argument is treated as a level, not a tier: core 25 falls in tier 1, so capacity is 2.
     */
    public static int capacity(int core) {
        return CAPACITY[tierForLevel(core)];
    }

    /** Legendary titans take two capacity slots. */
    public static int capacityCost(TitanDefinition def) {
        // A null definition costs one slot, just like a normal titan.
        return def != null && def.isLegendary() ? 2 : 1;
    }

    /** The seeker's level. */
    public static int seekerLevel(Player player) {
        return SeekerManager.level(player);
    }

    /** An item requirement resolved from the cost table. */
    public record Cost(Item item, int count) {
        public ItemStack stack() {
            return new ItemStack(item, count);
        }
    }

    /**
     * Keyed by track name ("core" or a Category id), with list index equal to the rank being
     * bought. Index 0 is always an empty list. It starts empty, so every lookup returns null until
     * the first load, and apply swaps in a whole new map.
     */
    private static volatile Map<String, List<List<Cost>>> costs = Map.of();

    /** The cost of the given core rank, or null if none is defined. */
    public static List<Cost> coreCost(int rankToBuy) {
        return lookup("core", rankToBuy);
    }

    /** The cost of the given rank in a category, or null if none is defined. */
    public static List<Cost> rankCost(Category category, int rankToBuy) {
        return lookup(category.id, rankToBuy);
    }

    /**
     * Null means no track or a rank outside it. Rank 0 gives an empty list, which describe shows
     * as "free" where null shows as "-".
     */
    private static List<Cost> lookup(String key, int rankToBuy) {
        List<List<Cost>> track = costs.get(key);
        if (track == null || rankToBuy < 0 || rankToBuy >= track.size()) return null;
        return track.get(rankToBuy);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager resourceManager,
            ProfilerFiller profiler) {
        // Parsing goes into a local map so readers never see a half-filled table.
        Map<String, List<List<Cost>>> parsed = new HashMap<>();
        for (var entry : resources.entrySet()) {
            if (!entry.getKey().getNamespace().equals("huntik")) continue;
            // A failing file is logged and skipped, but tracks already put from earlier in that
            // file stay. A track key seen in a later file overwrites the earlier one.
            try {
                JsonObject json = GsonHelper.convertToJsonObject(entry.getValue(), "guardian upgrade costs");
                for (var track : json.entrySet()) {
                    // Keys starting with an underscore are skipped.
                    if (track.getKey().startsWith("_")) continue;
                    JsonArray levels = GsonHelper.convertToJsonArray(track.getValue(), track.getKey());
                    List<List<Cost>> perLevel = new ArrayList<>();
                    // Because of this free entry, JSON array element i becomes rank i + 1.
                    perLevel.add(List.of()); // index 0 is the start rank: free
                    for (JsonElement level : levels) {
                        List<Cost> entries = new ArrayList<>();
                        for (JsonElement e : GsonHelper.convertToJsonArray(level, "cost")) {
                            JsonObject o = GsonHelper.convertToJsonObject(e, "cost");
                            ResourceLocation itemId = ResourceLocation.parse(GsonHelper.getAsString(o, "item"));
                            Item item = BuiltInRegistries.ITEM.getOptional(itemId)
                                    .orElseThrow(() -> new IllegalArgumentException("unknown item " + itemId));
                            // A missing count defaults to 1, and zero or negative counts are
                            // raised to 1.
                            entries.add(new Cost(item, Math.max(1, GsonHelper.getAsInt(o, "count", 1))));
                        }
                        perLevel.add(List.copyOf(entries));
                    }
                    parsed.put(track.getKey(), List.copyOf(perLevel));
                }
            } catch (RuntimeException e) {
                LogUtils.getLogger().error("Huntik: bad guardian upgrade costs in {}: {}", entry.getKey(), e.getMessage());
            }
        }
        // Published as an immutable copy.
        costs = Map.copyOf(parsed);
    }

    /** Survival pays; creative trains for free. */
    public static boolean canPay(Player player, List<Cost> cost) {
        // Instabuild is the creative-mode flag, so creative players always pass.
        if (player.getAbilities().instabuild) return true;
        // Each cost entry is checked against the player's total for that item across all inventory
        // slots.
        for (Cost c : cost) if (count(player, c.item()) < c.count()) return false;
        return true;
    }

    /**
     * Slots are walked in order, taking from each matching stack until the count is met. Needing 5
     * with stacks of 3 and 4 takes 3, then 2.
     */
    public static void pay(Player player, List<Cost> cost) {
        if (player.getAbilities().instabuild) return;
        for (Cost c : cost) {
            int remaining = c.count();
            var inventory = player.getInventory();
            for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (!stack.is(c.item())) continue;
                int taken = Math.min(remaining, stack.getCount());
                stack.shrink(taken);
                remaining -= taken;
            }
        }
        // Marks the inventory changed after its stacks were shrunk in place.
        player.getInventory().setChanged();
    }

    private static int count(Player player, Item item) {
        int count = 0;
        var inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Entries are joined as "countx name" with ", " between them, for example "3x " followed by
     * the item's display name.
     */
    public static String describe(List<Cost> cost) {
        if (cost == null) return "-";
        StringBuilder sb = new StringBuilder();
        for (Cost c : cost) {
            if (!sb.isEmpty()) sb.append(", ");
            sb.append(c.count()).append("x ").append(c.item().getDescription().getString());
        }
        return sb.isEmpty() ? "free" : sb.toString();
    }

    /** Every category at rank 0. */
    static EnumMap<Category, Integer> zeroRanks() {
        EnumMap<Category, Integer> ranks = new EnumMap<>(Category.class);
        for (Category c : Category.values()) ranks.put(c, 0);
        return ranks;
    }
}
