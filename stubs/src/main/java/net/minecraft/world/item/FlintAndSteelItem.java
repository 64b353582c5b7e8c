// Stand-in for Minecraft's FlintAndSteelItem: a vanilla item class the mod checks for.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    /**
     * Without useOn it lights nothing, unlike the game's.
     */
    public FlintAndSteelItem(Properties properties) { super(properties); }
}
