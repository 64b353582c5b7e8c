/*
 * Damages the holder with magic damage on every 20th tick of remaining duration, at 1.5 per hit,
 * or 0.75 when the holder is a titan.
 */
package com.jalmerel.titan.mindrone;

import com.jalmerel.entity.TitanEntity;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Mindrone's stinger venom: a harmful effect that deals magic damage once per second, with
 * titans taking half.
 */
public final class MindroneVenomEffect extends MobEffect {
    public static final float DAMAGE_PER_SECOND = 1.5F;
    public static final float TITAN_DAMAGE_PER_SECOND = 0.75F;

    public MindroneVenomEffect() {
        super(MobEffectCategory.HARMFUL, 0x8DBA2E);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Fires only when the remaining duration is a multiple of 20, so a 120-tick dose hurts at
        // 120, 100, 80 and so on.
        return duration % 20 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        float damage = entity instanceof TitanEntity ? TITAN_DAMAGE_PER_SECOND : DAMAGE_PER_SECOND;
        entity.hurt(entity.damageSources().magic(), damage);
        // Returning true keeps the effect active.
        return true;
    }
}
