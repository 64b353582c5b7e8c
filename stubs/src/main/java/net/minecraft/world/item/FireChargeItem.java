// Stand-in for Minecraft's FireChargeItem: a vanilla item class the mod checks for.
package net.minecraft.world.item;

public class FireChargeItem extends Item {
    /**
     * Without useOn it lights nothing, unlike the game's.
     */
    public FireChargeItem(Properties properties) { super(properties); }
}
