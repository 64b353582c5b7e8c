package com.jalmerel.npc;

import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModVillagers;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

/**
 * The relic merchant &mdash; a villager selling the Pied Piper for a fixed price (see {@link #PRICE}).
 */
public class RelicMerchantEntity extends Villager {
    /** The merchant's price in Emeralds. */
    public static final int PRICE = 3;

    public RelicMerchantEntity(final EntityType<? extends Villager> type, final Level level) {
        super(type, level);
        // Persistence is required so the merchant is never removed by natural despawning.
        this.setPersistenceRequired();
    }

    /** Force the relic_merchant profession and keep the level at least 1. */
    @Override
    public void setVillagerData(final VillagerData data) {
        // Any profession given, including one loaded from saved data, is replaced; level 0 is
        // raised to 1 so the single trade stays available.
        super.setVillagerData(data
                .setProfession(ModVillagers.RELIC_MERCHANT.get())
                .setLevel(Math.max(1, data.getLevel())));
    }

    /** One trade: emeralds for the Pied Piper. */
    @Override
    protected void updateTrades() {
        // Max uses Integer.MAX_VALUE, so the offer never locks; 0 villager XP and a 0 price
        // multiplier keep demand from changing the price.
        this.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, PRICE), new ItemStack(ModItems.PIED_PIPE.get()),
                Integer.MAX_VALUE, 0, 0.0F));
    }

    /** Full price for every sale: special price reductions are cleared when a player starts trading. */
    @Override
    public void setTradingPlayer(@Nullable final Player player) {
        super.setTradingPlayer(player);
        // Only on the server and only when a player starts trading; clearing with null is skipped.
        if (player != null && !this.level().isClientSide) {
            for (MerchantOffer offer : this.getOffers()) {
                offer.resetSpecialPriceDiff();
            }
        }
    }

    /** A lightning strike only sets the merchant on fire instead of turning him into a witch. */
    @Override
    public void thunderHit(final ServerLevel level, final LightningBolt lightning) {
        // The villager-to-witch conversion in the base method is skipped entirely.
        this.igniteForSeconds(2.0F);
    }

    /** Never despawns. */
    @Override
    public boolean removeWhenFarAway(final double distanceToClosestPlayer) {
        return false;
    }
}
