/*
 * Journal item that, on use, plays a page-turn sound and opens the journal for the server player.
 * It also makes sure each carried copy gets an instance id. The id is assigned only on the logical
 * server while the stack ticks in an inventory, and dropped copies never despawn by age. The
 * tooltip adds a second line for debug copies.
 */
package com.jalmerel.item;

import com.jalmerel.journal.EathonJournal;
import com.jalmerel.journal.JournalService;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class EathonJournalItem extends Item {
    public EathonJournalItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // A null source player means the user hears the sound along with nearby players.
            serverPlayer.serverLevel().playSound(null, serverPlayer.blockPosition(),
                    SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.9f, 0.85f);
            JournalService.open(serverPlayer);
        }
        // Returns success on the client and consume on the server, whichever path ran above.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Journals without an instance id get one while they are carried.
        if (!level.isClientSide && EathonJournal.instanceId(stack) == null) {
            // Runs only on the server so the id is written there once, and the client never makes
            // its own.
            EathonJournal.ensureId(stack);
        }
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // A dropped journal gets the largest possible lifespan, so its item entity does not vanish
        // after the usual despawn time.
        return Integer.MAX_VALUE;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable("item.huntik.eathon_journal.tooltip")
                .withStyle(ChatFormatting.GRAY));
        if (EathonJournal.isDebugCopy(stack)) {
            tooltip.add(Component.translatable("item.huntik.eathon_journal.debug")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
