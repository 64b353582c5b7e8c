/*
 * Applies a 40-tick Mindrone venom effect to an armor stand, runs 21 ticks, and checks that
 * exactly two hits of DAMAGE_PER_SECOND were dealt.
 */
package com.jalmerel.titan.mindrone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalmerel.registry.ModEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The Mindrone's venom hurts the entity it is on as its effect ticks. */
class MindroneVenomEffectTest {
    @Test
    void venomDealsItsDamageOncePerSecond() {
        Host host = Host.start();
        ArmorStand victim = new ArmorStand(EntityType.ARMOR_STAND, host.overworld());
        host.overworld().addFreshEntity(victim);
        victim.addEffect(new MobEffectInstance(ModEffects.MINDRONE_VENOM, 40));
        float before = victim.getHealth();
        // 21 ticks against a 40-tick effect: the assertion expects two damage applications in that
        // span, so the tick of the first hit matters.
        host.tick(21);
        assertEquals(2 * MindroneVenomEffect.DAMAGE_PER_SECOND, before - victim.getHealth(), 1.0E-4F);
        victim.discard();
    }
}
