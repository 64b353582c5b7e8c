// Stand-in for Minecraft's Enchantment: an enchantment value (its effects are not modelled).
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
