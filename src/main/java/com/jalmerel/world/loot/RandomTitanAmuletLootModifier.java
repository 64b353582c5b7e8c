/*
 * Global loot modifier that may add one random Titan amulet to chest-like loot rolls. doApply
 * first drops out rolls that are not natural chests, rolls whose origin lies in the
 * professors_castle structure and rolls already holding an amulet. It then picks a per-thousand
 * chance from the loot table id, or from whether the origin lies in the huntik village. doApply
 * and the static randomAmulet draw uniformly from the same POOL, which the archaeology modifier
 * reuses.
 */
package com.jalmerel.world.loot;

import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.titan.TitanDefinition;
import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Adds a small chance of a random Titan amulet to natural chest loot, with lower
 * per-thousand chances for the huntik castle and city chests and the village.
 */
public final class RandomTitanAmuletLootModifier extends LootModifier {
    public static final MapCodec<RandomTitanAmuletLootModifier> CODEC =
            MapCodec.unit(() -> new RandomTitanAmuletLootModifier(new LootItemCondition[0]));

    public static final int CHANCE_PERCENT = 10;

    /** Per-thousand chance in castle chests and inside the village structure. */
    public static final int HUNTIK_VILLAGE_CHANCE_PER_THOUSAND = 4;

    /** Per-thousand chance in City of Secrets chests. */
    public static final int CITY_OF_SECRETS_CHANCE_PER_THOUSAND = 2;

    /**
     * Uniform pool of 18 Titans, so each is drawn with chance 1/18 once a roll succeeds.
     */
    private static final TitanDefinition[] POOL = {
            TitanDefinition.FREELANCER, TitanDefinition.KILTHANE,
            TitanDefinition.GAREON, TitanDefinition.SOLWING, TitanDefinition.KIPPERIN, TitanDefinition.ENFORCER,
            TitanDefinition.STRIX, TitanDefinition.REDCAP, TitanDefinition.ICARUS, TitanDefinition.HARLEKIN,
            TitanDefinition.MARAUDER, TitanDefinition.VIGILANTE, TitanDefinition.UNDERGOLEM, TitanDefinition.BRAHE,
            TitanDefinition.PELLINORE, TitanDefinition.JERICHO, TitanDefinition.SABRIEL, TitanDefinition.CALIBAN,
    };

    public RandomTitanAmuletLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        if (!isNaturalChest(context)) {
            return generatedLoot;
        }
        // This position test runs before the table-id choice below, so no chance applies to any
        // roll whose origin lies inside professors_castle.
        if (isInsideProfessorsCastle(context)) {
            return generatedLoot;
        }
        if (containsTitanAmulet(generatedLoot)) {
            return generatedLoot;
        }
        ResourceLocation query = context.getQueriedLootTableId();
        boolean city = query != null && "huntik".equals(query.getNamespace())
                && query.getPath().startsWith("chests/city/");
        boolean castle = query != null && "huntik".equals(query.getNamespace())
                && query.getPath().startsWith("chests/castle/");
        // Order decides: huntik chests/castle/ tables get 4, chests/city/ tables 2, other rolls
        // inside the village 4, and all remaining natural chests 100 per thousand.
        int chance = castle ? HUNTIK_VILLAGE_CHANCE_PER_THOUSAND
                : city ? CITY_OF_SECRETS_CHANCE_PER_THOUSAND
                : isInsideStructure(context, "village") ? HUNTIK_VILLAGE_CHANCE_PER_THOUSAND : 100;
        // nextInt(1000) yields 0..999, so a chance of 100 passes for 0..99, which is 10 percent,
        // and 2 gives 0.2 percent.
        if (chance <= 0 || context.getRandom().nextInt(1000) >= chance) {
            return generatedLoot;
        }
        var item = ModItems.amulet(POOL[context.getRandom().nextInt(POOL.length)]);
        // A null amulet item adds nothing while the roll still counts as spent.
        if (item != null) {
            generatedLoot.add(new ItemStack(item));
        }
        return generatedLoot;
    }

    /** A random amulet stack; shared with the archaeology bonus modifier. */
    public static ItemStack randomAmulet(RandomSource random) {
        var item = ModItems.amulet(POOL[random.nextInt(POOL.length)]);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static boolean isInsideStructure(LootContext context, String path) {
        // Without an origin the roll cannot be placed, so it counts as outside.
        Vec3 origin = context.getParamOrNull(LootContextParams.ORIGIN);
        if (origin == null) {
            return false;
        }
        ServerLevel level = context.getLevel();
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(ResourceLocation.fromNamespaceAndPath("huntik", path));
        // True only when a started structure of that id has a piece covering the origin block; an
        // unregistered id yields null from the registry and counts as outside.
        return structure != null
                && level.structureManager().getStructureWithPieceAt(BlockPos.containing(origin), structure).isValid();
    }

    private static boolean isInsideProfessorsCastle(LootContext context) {
        Vec3 origin = context.getParamOrNull(LootContextParams.ORIGIN);
        if (origin == null) {
            return false;
        }
        ServerLevel level = context.getLevel();
        ResourceLocation castle = ResourceLocation.fromNamespaceAndPath("huntik", "professors_castle");
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(castle);
        return structure != null
                && level.structureManager()
                        .getStructureWithPieceAt(BlockPos.containing(origin), structure)
                        .isValid();
    }

    /**
     * Accepts a roll only with a table id and an origin and without tool, block, damage or
     * non-player entity context, then filters out known non-chest table paths.
     */
    private static boolean isNaturalChest(LootContext context) {
        ResourceLocation query = context.getQueriedLootTableId();
        if (query == null) {
            return false;
        }
        if (!context.hasParam(LootContextParams.ORIGIN)) {
            return false;
        }
        // Loot rolled with a tool or block context is not a chest roll.
        if (context.hasParam(LootContextParams.TOOL)
                || context.hasParam(LootContextParams.BLOCK_STATE)
                || context.hasParam(LootContextParams.BLOCK_ENTITY)) {
            return false;
        }
        // A damage source marks a death drop rather than a chest.
        if (context.hasParam(LootContextParams.DAMAGE_SOURCE)) {
            return false;
        }
        // Loot rolled for a living entity other than a player doesn't count.
        if (context.getParamOrNull(LootContextParams.THIS_ENTITY) instanceof LivingEntity living
                && !(living instanceof Player)) {
            return false;
        }
        String path = query.getPath();
        // advancement has no trailing slash, so any path beginning with that word is excluded;
        // trial_chambers/reward is matched anywhere in the path.
        return !path.startsWith("archaeology/")
                && !path.startsWith("shearing/")
                && !path.startsWith("gameplay/")
                && !path.startsWith("entities/")
                && !path.startsWith("blocks/")
                && !path.startsWith("equipment/")
                && !path.startsWith("pots/")
                && !path.startsWith("dispensers/")
                && !path.startsWith("spawners/")
                && !path.startsWith("advancement")
                && !path.contains("trial_chambers/reward");
    }

    /**
     * Any stack whose item is a TitanAmuletItem counts, whatever the Titan.
     */
    private static boolean containsTitanAmulet(ObjectArrayList<ItemStack> generatedLoot) {
        for (ItemStack stack : generatedLoot) {
            if (stack.getItem() instanceof TitanAmuletItem) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return ModNpcEntities.RANDOM_TITAN_AMULET_LOOT.get();
    }
}
