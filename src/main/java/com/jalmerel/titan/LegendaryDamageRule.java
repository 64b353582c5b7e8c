/*
 * Halves the damage a Legendary Titan takes unless the source bypasses invulnerability, and
 * applies tells callers whether that cut holds.
 */
package com.jalmerel.titan;

import com.jalmerel.entity.TitanEntity;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;

public final class LegendaryDamageRule {
    public static final float LEGENDARY_DAMAGE_TAKEN = 0.5F;

    private LegendaryDamageRule() {}

    public static boolean applies(
            TitanEntity titan, DamageSource source) {
        return titan.definition().isLegendary()
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /**
     * For a Legendary Titan, 20 damage from an ordinary source returns 10.
     */
    public static float apply(
            TitanEntity titan, DamageSource source, float damage) {
        return applies(titan, source)
                ? damage * LEGENDARY_DAMAGE_TAKEN
                : damage;
    }
}
