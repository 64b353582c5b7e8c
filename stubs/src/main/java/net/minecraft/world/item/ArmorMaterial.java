// Stand-in for Minecraft's ArmorMaterial: defense per armor type, enchantability, equip sound, repair ingredient, layers.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, Holder<SoundEvent> equipSound,
                            Supplier<Ingredient> repairIngredient, List<Layer> layers, float toughness, float knockbackResistance) {
    public static final class Layer {
        public Layer(ResourceLocation assetName) { this(assetName, "", false); }

        /**
         * Ignores all its arguments; Minecraft's Layer keeps the asset name, suffix and dyeable
         * flag.
         */
        public Layer(ResourceLocation assetName, String suffix, boolean dyeable) {
        }
    }
}
