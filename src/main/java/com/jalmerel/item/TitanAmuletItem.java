/*
 * Defines a titan amulet item tied to one TitanDefinition. On the server, a right-click passes the
 * stack and the titan to TitanService.toggleAmulet. The tooltip shows the titan's energy and
 * willpower costs, plus the bonded owner's name when AmuletBond finds one on the stack.
 */
package com.jalmerel.item;

import com.jalmerel.titan.AmuletBond;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanService;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class TitanAmuletItem extends Item {
    /**
     * RGB values for the tooltip cost lines, applied with withColor.
     */
    private static final int ENERGY_COLOR = 0x68ECFF;
    private static final int WILLPOWER_COLOR = 0xB972FF;

    private final TitanDefinition titan;

    public TitanAmuletItem(TitanDefinition titan, Properties properties) {
        super(properties);
        this.titan = titan;
    }

    public TitanDefinition titan() {
        return titan;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // OVERLOS amulets always glint; every other titan follows the default glint rule.
        return titan == TitanDefinition.OVERLOS || super.isFoil(stack);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            TitanService.toggleAmulet(serverPlayer, stack, titan);
        }
        // The result does not depend on what toggleAmulet did.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.huntik.amulet.summon_cost", titan.energyCost()).withColor(ENERGY_COLOR));
        tooltip.add(Component.translatable("item.huntik.amulet.willpower_cost", titan.willpowerCost()).withColor(WILLPOWER_COLOR));
        // The bonded line is added only when the stack has an owner.
        AmuletBond.owner(stack).ifPresent(owner -> tooltip.add(Component.translatable("item.huntik.amulet.bonded", owner.name())
                .withStyle(ChatFormatting.DARK_PURPLE)));
    }
}
