// Stand-in for Minecraft's BoneMealItem: a vanilla item class the mod checks for.
package net.minecraft.world.item;

public class BoneMealItem extends Item {
    /**
     * Without useOn it grows nothing, unlike the game's.
     */
    public BoneMealItem(Properties properties) { super(properties); }
}
