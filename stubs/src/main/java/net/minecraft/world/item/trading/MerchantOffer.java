// Stand-in for Minecraft's MerchantOffer: costs, result, use counts, xp and price multiplier of one trade.
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;
    private int specialPriceDiff;
    private int demand;

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = baseCostA;
        this.costB = costB;
        this.result = result;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemCost getItemCostA() { return baseCostA; }

    public Optional<ItemCost> getItemCostB() { return costB; }

    public ItemStack getBaseCostA() { return baseCostA.itemStack(); }

    /**
     * Unlike Minecraft, this stub adds no demand surcharge (count × demand × priceMultiplier,
     * floored) and does not cap at the item's max stack size, only at 1: base 10 with diff -3
     * gives 7, and with -20 gives 1.
     */
    public ItemStack getCostA() { return getBaseCostA().copyWithCount(Math.max(1, baseCostA.count() + specialPriceDiff)); }

    public ItemStack getCostB() { return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY); }

    public ItemStack getResult() { return result; }

    public ItemStack assemble() { return result.copy(); }

    public int getUses() { return uses; }

    public int getMaxUses() { return maxUses; }

    public boolean isOutOfStock() { return uses >= maxUses; }

    public void increaseUses() { uses++; }

    public void resetUses() { uses = 0; }

    public int getXp() { return xp; }

    public float getPriceMultiplier() { return priceMultiplier; }

    public int getSpecialPriceDiff() { return specialPriceDiff; }

    public void setSpecialPriceDiff(int diff) { this.specialPriceDiff = diff; }

    public void resetSpecialPriceDiff() { this.specialPriceDiff = 0; }

    public void addToSpecialPriceDiff(int add) { this.specialPriceDiff += add; }

    public int getDemand() { return demand; }
}
