// Stand-in for Minecraft's AxeItem: a tiered axe.
package net.minecraft.world.item;

public class AxeItem extends TieredItem {
    /**
     * No log stripping here, unlike the game's axe.
     */
    public AxeItem(Tier tier, Properties properties) { super(tier, properties); }
}
