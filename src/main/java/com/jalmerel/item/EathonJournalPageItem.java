package com.jalmerel.item;

import com.jalmerel.journal.EathonJournal;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A loose page torn from Eathon's Journal. The page's entry and whether it is damaged live in its
 * custom data (see {@link EathonJournal#loosePage}); the journal takes it back in.
 */
public final class EathonJournalPageItem extends Item {
    public EathonJournalPageItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // A dropped page never despawns on age, like the journal itself.
        return Integer.MAX_VALUE;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // The grey line is always shown. The darker line appears only on pages EathonJournal
        // reports as damaged.
        tooltip.add(Component.translatable("item.huntik.eathon_journal_page.tooltip")
                .withStyle(ChatFormatting.GRAY));
        // Reads the same custom data that EathonJournal#loosePage writes.
        if (EathonJournal.pageDamaged(stack)) {
            tooltip.add(Component.translatable("item.huntik.eathon_journal_page.damaged")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
