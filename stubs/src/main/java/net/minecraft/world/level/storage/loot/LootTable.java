// Stand-in for Minecraft's LootTable: a loot table value (no pools are modelled; it yields nothing).
package net.minecraft.world.level.storage.loot;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();
}
