// Stand-in for Minecraft's TieredItem: an item made of a Tier (durability from the tier).
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Properties properties) {
        // Unlike the game, a durability already set is kept over the tier's uses.
        super(properties.maxDamage == 0 ? properties.durability(tier.getUses()) : properties);
        this.tier = tier;
    }
}
