package com.jalmerel.item;

import com.jalmerel.client.PiedPipeClient;

import java.util.function.Consumer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * The Pied Piper's Pipe. Holding use plays it for as long as the button is held; the Titans that
 * hear it are handled by {@link com.jalmerel.artifact.piedpipe.PiedPipe}, and the raised arms and
 * the tune by {@link PiedPipeClient}.
 */
public final class PiedPipeItem extends Item {
    /** Long enough that playing only ends when the player lets go. */
    private static final int PLAY_TICKS = 72000;

    public PiedPipeItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Starts holding use. Consuming the result keeps the hand busy for as long as the button
        // stays held.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72000 ticks is an hour at 20 ticks a second.
        return PLAY_TICKS;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        // The arms are posed by PiedPipeClient, not by a vanilla use animation.
        return UseAnim.NONE;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Arm pose and rendering while held come from PiedPipeClient.
        consumer.accept(PiedPipeClient.itemExtensions());
    }
}
