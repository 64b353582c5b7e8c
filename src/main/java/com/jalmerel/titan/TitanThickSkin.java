/*
 * Cuts physical damage for a fixed set of Titans by a flat amount per full 5 points: 12 damage
 * loses floor(12/5) = 2 and becomes 10, while 4 damage stays 4. Non-physical damage, non-positive
 * amounts and other Titans pass through unchanged.
 */
package com.jalmerel.titan;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

/** Some Titans take REDUCTION less physical damage for every PER points of it. */
public final class TitanThickSkin {
    public static final TagKey<DamageType> PHYSICAL = TagKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("huntik", "physical"));
    public static final float PER = 5f, REDUCTION = 1f;

    private TitanThickSkin() {}
    public static boolean has(TitanDefinition definition) {
        return switch (definition) {
            case METAGOLEM, UNDERGOLEM, BEHEMOTH, BRAHE, BASELAIRD, SHAKRIT -> true;
            default -> false;
        };
    }

    public static float apply(TitanDefinition definition, DamageSource source, float amount) {
        if (amount <= 0 || !has(definition) || !source.is(PHYSICAL)) return amount;
        return amount - (float) Math.floor(amount / PER) * REDUCTION;
    }
}
