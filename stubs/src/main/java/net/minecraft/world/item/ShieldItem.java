// Stand-in for Minecraft's ShieldItem: a blocking item.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Unlike Minecraft, this stub gives shields no repair item, so planks cannot mend them.
 */
public class ShieldItem extends Item implements Equipable {
    public ShieldItem(Properties properties) { super(properties); }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BLOCK; }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }

    @Override
    public EquipmentSlot getEquipmentSlot() { return EquipmentSlot.OFFHAND; }

    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        // Raising the shield: the player keeps using it until released.
        player.startUsingItem(hand);
        return net.minecraft.world.InteractionResultHolder.consume(player.getItemInHand(hand));
    }
}
