/*
 * Item that charges a 36-tick invocation on use and, when the charge completes on the server,
 * activates the heart power for the bearer. Use first decides between ending an active power,
 * refusing during a power drain, refusing while the stack is still dormant, or starting the
 * charge. Refusals put the remaining time on the item cooldown so the client shows it. While
 * charging, a shrinking spiral of particles and a rising heartbeat play, and the stack is never
 * used up. It also reports a fixed ritual power.
 */
package com.jalmerel.item;

import com.jalmerel.artifact.heart.HeartPower;
import com.jalmerel.artifact.heart.PowerDrain;
import com.jalmerel.artifact.heart.RitualPowerSource;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * The phial of Vlad Dracul's heart. Holding use charges an invocation; completing it activates
 * the heart's power in the bearer. It also serves as a ritual power source.
 */
public final class HeartOfVladItem extends Item implements RitualPowerSource {
    /** Ticks to invoke the awakening (~1.8 s). */
    private static final int CHARGE_TICKS = 36;

    public HeartOfVladItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public int ritualPower(ItemStack stack) {
        // Fixed value, whatever the stack holds.
        return 100;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player instanceof ServerPlayer serverPlayer)) {
            // The client starts the charge itself without the checks below; the server decides
            // what actually happens.
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        if (HeartPower.active(serverPlayer)) {
            // Using it again while the power is active ends it.
            HeartPower.end(serverPlayer, "manual");
            return InteractionResultHolder.success(stack);
        }
        if (PowerDrain.refuse(serverPlayer)) {
            // Power is being drained: show the remaining drain as the item cooldown.
            serverPlayer.getCooldowns().addCooldown(this, (int) PowerDrain.remaining(serverPlayer));
            return InteractionResultHolder.fail(stack);
        }
        long wait = HeartPower.cooldownRemaining(serverPlayer.getServer(), stack);
        if (wait > 0L) {
            // Still dormant: show the remaining wait, rounded up to seconds.
            serverPlayer.getCooldowns().addCooldown(this, (int) wait);
            serverPlayer.displayClientMessage(Component.translatable(
                    "message.huntik.heart.dormant", (wait + 19L) / 20L), true);
            return InteractionResultHolder.fail(stack);
        }
        serverPlayer.serverLevel().playSound(null, serverPlayer.blockPosition(),
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.8f, 0.6f);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return CHARGE_TICKS;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // remaining counts down from CHARGE_TICKS, so elapsed counts up from 0.
        int elapsed = CHARGE_TICKS - remaining;
        if (elapsed % 3 == 0) {
            // The radius shrinks by 1 block over the charge, 1.4 at elapsed 0 and 0.9 at 18, while
            // the angle advances 0.7 radians per tick, which draws a spiral.
            double radius = 1.4 - (elapsed / (double) CHARGE_TICKS);
            double angle = elapsed * 0.7;
            serverLevel.sendParticles(new DustParticleOptions(new Vector3f(0.95f, 0.12f, 0.62f), 1.0f),
                    entity.getX() + Math.cos(angle) * radius, entity.getY() + 1.0, entity.getZ() + Math.sin(angle) * radius,
                    2, 0.05, 0.2, 0.05, 0.0);
        }
        if (elapsed % 12 == 0) {
            // Pitch rises with elapsed time: 0.6 at 0, 0.8 at 12, 1.0 at 24.
            serverLevel.playSound(null, entity.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.PLAYERS, 0.6f, 0.6f + (elapsed / 60.0f));
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (entity instanceof ServerPlayer serverPlayer) {
            HeartPower.activate(serverPlayer, stack);
        }
        // Returned unchanged, so the phial is not consumed.
        return stack;
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // A dropped phial's item entity never despawns by age.
        return Integer.MAX_VALUE;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable("item.huntik.heart_of_vlad_dracul.tooltip")
                .withStyle(ChatFormatting.GRAY));
    }
}
