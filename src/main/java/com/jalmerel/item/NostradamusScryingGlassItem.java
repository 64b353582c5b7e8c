/*
 * Defines a held scrying item that feeds ScryingViewHandler. On the server, every tick of the hold
 * passes the elapsed hold time to ScryingViewHandler.tick. Releasing or otherwise stopping the use
 * calls ScryingViewHandler.stop, and only a release adds a short cooldown. While the item is
 * carried, it marks a prophecy flag for the player once every 20 ticks.
 */
package com.jalmerel.item;

import com.jalmerel.prophecy.ProphecyService;
import com.jalmerel.prophecy.ScryingViewHandler;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public final class NostradamusScryingGlassItem extends Item {
    /**
     * Measured in ticks: 10 ticks is half a second before the glass can be raised again after a
     * release.
     */
    public static final int LOWER_DELAY = 10;

    public NostradamusScryingGlassItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // The null player makes the sound audible to everyone nearby, the user included. It
            // only plays on the server, while the use itself starts on both sides.
            serverPlayer.serverLevel().playSound(null, serverPlayer.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.45F, 0.6F);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72,000 ticks is an hour at 20 ticks per second, so in practice the view lasts until
        // right-click is released.
        return 72_000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void onUseTick(Level level, LivingEntity livingEntity, ItemStack stack, int remainingUseDuration) {
        if (livingEntity instanceof ServerPlayer player) {
            // The elapsed hold time is the full duration minus the remaining ticks, counting up
            // from the start of the hold.
            ScryingViewHandler.tick(player, stack, getUseDuration(stack, livingEntity) - remainingUseDuration);
        }
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity livingEntity, int timeLeft) {
        if (livingEntity instanceof ServerPlayer player) {
            ScryingViewHandler.stop(player);
            // The cooldown is added only on a deliberate release, not when onStopUsing runs for
            // other reasons.
            player.getCooldowns().addCooldown(this, LOWER_DELAY);
        }
    }

    @Override
    public void onStopUsing(ItemStack stack, LivingEntity livingEntity, int timeLeft) {
        if (livingEntity instanceof ServerPlayer player) ScryingViewHandler.stop(player);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Each carried glass checks this separately and marks the same flag again every 20 ticks,
        // so mark is called repeatedly for the same player.
        if (entity instanceof ServerPlayer player && player.tickCount % 20 == 0) {
            ProphecyService.mark(player, "scrying_glass_identified");
        }
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        return Integer.MAX_VALUE;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.huntik.nostradamus_scrying_glass.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
