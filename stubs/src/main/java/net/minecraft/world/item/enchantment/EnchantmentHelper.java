// Stand-in for Minecraft's EnchantmentHelper: stacks carry no enchantments here, so every level is 0.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) { return 0; }
}
