// Stand-in for Minecraft's Items: the vanilla items the mod names, plain instances registered under minecraft ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public class Items {
    /**
     * Raw registry ids follow registration order, so the ids here differ from Minecraft's, where
     * many more items are registered.
     */
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, p()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(p()));
    public static final Item ARROW = register("arrow", new Item(p()));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(p()));
    public static final Item BONE = register("bone", new Item(p()));
    public static final Item BOOK = register("book", new Item(p()));
    public static final Item CAMPFIRE = register("campfire", new BlockItem(Blocks.CAMPFIRE, p()));
    public static final Item CANDLE = register("candle", new BlockItem(Blocks.CANDLE, p()));
    /**
     * In this stub the clock and compass stack to 1, unlike Minecraft, where both stack to 64.
     */
    public static final Item CLOCK = register("clock", new Item(p().stacksTo(1)));
    public static final Item COMPASS = register("compass", new Item(p().stacksTo(1)));
    public static final Item DIAMOND = register("diamond", new Item(p()));
    public static final Item EMERALD = register("emerald", new Item(p()));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(p().stacksTo(1)));
    public static final Item FEATHER = register("feather", new Item(p()));
    public static final Item FIRE_CHARGE = register("fire_charge", new FireChargeItem(p()));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new FlintAndSteelItem(p().durability(64)));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(p()));
    public static final Item INK_SAC = register("ink_sac", new Item(p()));
    /**
     * This stub's iron sword carries no attack-damage or attack-speed attribute modifiers, unlike
     * the game's.
     */
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON, p()));
    public static final Item LANTERN = register("lantern", new BlockItem(Blocks.LANTERN, p()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(p()));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, p().stacksTo(1)));
    public static final Item LEAD = register("lead", new Item(p()));
    public static final Item MAP = register("map", new Item(p()));
    public static final Item PAPER = register("paper", new Item(p()));
    public static final Item POWDER_SNOW_BUCKET = register("powder_snow_bucket", new Item(p().stacksTo(1)));
    public static final Item SHEARS = register("shears", new Item(p().durability(238)));
    public static final Item SHIELD = register("shield", new ShieldItem(p().durability(336)));
    public static final Item SNOWBALL = register("snowball", new Item(p().stacksTo(16)));
    public static final Item SOUL_LANTERN = register("soul_lantern", new BlockItem(Blocks.SOUL_LANTERN, p()));
    public static final Item SOUL_TORCH = register("soul_torch", new BlockItem(Blocks.SOUL_TORCH, p()));
    public static final Item SPYGLASS = register("spyglass", new Item(p().stacksTo(1)));
    public static final Item STRING = register("string", new Item(p()));
    public static final Item TORCH = register("torch", new BlockItem(Blocks.TORCH, p()));
    public static final Item TRIDENT = register("trident", new TridentItem(p().durability(250)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, p().stacksTo(1)));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(p().stacksTo(1)));
    public static final Item WRITTEN_BOOK = register("written_book", new Item(p().stacksTo(16)));
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, p().stacksTo(16)));

    private static Item.Properties p() { return new Item.Properties(); }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
