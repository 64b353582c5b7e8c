/*
 * Reads the shipped global loot modifier list and checks that each entry's type is a registered
 * codec. It then applies both amulet modifiers to a one-emerald roll on a chest table and an
 * archaeology table. The seed is chosen so both random chances pass, so only the table decides
 * whether an amulet is added.
 */
package com.jalmerel.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.world.loot.ArchaeologyAmuletLootModifier;
import com.jalmerel.world.loot.RandomTitanAmuletLootModifier;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The shipped global loot modifiers name registered codecs and add amulets to the rolls their code picks. */
class LootModifiersTest {
    private final Host host = Host.start();

    private static JsonObject json(String path) throws Exception {
        // Resources are read from the test classpath under /data/, as the shipped data pack lays
        // them out.
        try (var reader = new InputStreamReader(LootModifiersTest.class.getResourceAsStream("/data/" + path), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** The items one roll of the table yields after the modifier, an amulet shown as "amulet". */
    private List<Object> roll(IGlobalLootModifier modifier, String table, long seed) {
        LootContext context = new LootContext(host.overworld(), RandomSource.create(seed),
                Map.of(LootContextParams.ORIGIN, Vec3.ZERO), ResourceLocation.parse(table));
        // The input roll is always one emerald. Amulets map to "amulet" so the result does not
        // depend on which Titan was picked.
        return modifier.apply(new ObjectArrayList<>(List.of(new ItemStack(Items.EMERALD))), context).stream()
                .map(stack -> stack.getItem() instanceof TitanAmuletItem ? "amulet" : (Object) stack.getItem()).toList();
    }

    @Test
    void listedModifiersHaveRegisteredTypesAndAddAmuletsWhereTheirCodeSays() throws Exception {
        JsonObject list = json("neoforge/loot_modifiers/global_loot_modifiers.json");
        // False means the mod's entries are added to other mods' modifiers rather than replacing
        // them.
        assertFalse(list.get("replace").getAsBoolean());
        Map<String, Object> codecs = new HashMap<>();
        for (JsonElement entry : list.getAsJsonArray("entries")) {
            ResourceLocation id = ResourceLocation.parse(entry.getAsString());
            // Each entry id resolves to data/<namespace>/loot_modifiers/<path>.json, whose type
            // field names the codec.
            String type = json(id.getNamespace() + "/loot_modifiers/" + id.getPath() + ".json").get("type").getAsString();
            codecs.put(entry.getAsString(), NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.get(ResourceLocation.parse(type)));
        }
        assertEquals(Map.of("huntik:random_titan_amulet", RandomTitanAmuletLootModifier.CODEC,
                "huntik:archaeology_amulet", ArchaeologyAmuletLootModifier.CODEC), codecs);

        // A seed whose first draw passes both chances: under 100 of 1000 (chests) and under 4 of 100 (archaeology).
        long seed = 0;
        while (RandomSource.create(seed).nextInt(1000) >= 100 || RandomSource.create(seed).nextInt(100) >= 4) seed++;
        // No loot conditions, so only each modifier's own table and chance checks decide the
        // outcome.
        var chest = new RandomTitanAmuletLootModifier(new LootItemCondition[0]);
        var dig = new ArchaeologyAmuletLootModifier(new LootItemCondition[0]);
        // The chest modifier keeps the emerald and appends an amulet.
        assertEquals(List.of(Items.EMERALD, "amulet"), roll(chest, "minecraft:chests/simple_dungeon", seed));
        // The archaeology modifier replaces the roll with the amulet.
        assertEquals(List.of("amulet"), roll(dig, "minecraft:archaeology/desert_pyramid", seed));
        // Each modifier leaves the other kind of table unchanged.
        assertEquals(List.of(Items.EMERALD), roll(chest, "minecraft:archaeology/desert_pyramid", seed));
        assertEquals(List.of(Items.EMERALD), roll(dig, "minecraft:chests/simple_dungeon", seed));
    }
}
