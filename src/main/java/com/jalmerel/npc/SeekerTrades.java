/*
 * Factories for villager trades that sell mod amulets and spell books. Each listing picks its item
 * at random every time getOffer is called. It then builds the offer through NeoForge's
 * BasicItemListing, passing the price, maximum uses, villager XP and price multiplier 0.2.
 */
package com.jalmerel.npc;

import com.jalmerel.registry.ModItems;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.titan.TitanDefinition;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.neoforge.common.BasicItemListing;

public final class SeekerTrades {
    private SeekerTrades() {
    }

    public static VillagerTrades.ItemListing masterClericAmulet() {
        // Solwing or Gareon, chosen with equal odds per offer, for 48 Emeralds; 1 use, 30 villager
        // XP.
        return new RandomAmuletListing(List.of(TitanDefinition.SOLWING, TitanDefinition.GAREON));
    }

    public static VillagerTrades.ItemListing masterLibrarianSpellBook() {
        return new RandomSpellBookListing();
    }

    public static VillagerTrades.ItemListing journeymanLibrarianSpellBook() {
        // Book chosen uniformly among spells that have books; the price is 20 plus nextInt(9), so
        // 20 to 28 Emeralds, plus a plain Book; 2 uses, 15 XP.
        return (entity, random) -> {
            SpellDefinition[] books = SpellDefinition.withSpellBooks();
            ItemStack book = new ItemStack(ModItems.spellBook(books[random.nextInt(books.length)]));
            return new BasicItemListing(new ItemStack(Items.EMERALD, 20 + random.nextInt(9)),
                    new ItemStack(Items.BOOK), book, 2, 15, 0.2F).getOffer(entity, random);
        };
    }

    private record RandomAmuletListing(List<TitanDefinition> choices) implements VillagerTrades.ItemListing {
        @Override
        @Nullable
        public MerchantOffer getOffer(final Entity trader, final RandomSource random) {
            TitanDefinition titan = this.choices.get(random.nextInt(this.choices.size()));
            ItemStack amulet = new ItemStack(ModItems.amulet(titan));
            return new BasicItemListing(new ItemStack(Items.EMERALD, 48), amulet, 1, 30, 0.2F)
                    .getOffer(trader, random);
        }
    }

    private static final class RandomSpellBookListing implements VillagerTrades.ItemListing {
        @Override
        @Nullable
        public MerchantOffer getOffer(final Entity trader, final RandomSource random) {
            // Same random choice as the journeyman listing, but at a fixed 32 Emeralds plus a
            // Book, with 1 use and 30 XP.
            SpellDefinition[] books = SpellDefinition.withSpellBooks();
            SpellDefinition book = books[random.nextInt(books.length)];
            ItemStack spellBook = new ItemStack(ModItems.spellBook(book));
            return new BasicItemListing(new ItemStack(Items.EMERALD, 32), new ItemStack(Items.BOOK),
                    spellBook, 1, 30, 0.2F).getOffer(trader, random);
        }
    }
}
