/*
 * Listens after damage is applied, on the server only, and sets the target on fire for
 * BURN_SECONDS when the responsible entity is a Cavalier titan or a ghost cavalier. Zero or
 * negative damage, dead targets, self-hits and fire-immune targets are skipped.
 */
package com.jalmerel.titan;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.lancelot.GhostCavalierEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Sets living targets hit by Cavalier or a ghost cavalier on fire for five
 * seconds.
 */
@EventBusSubscriber(modid = "huntik")
public final class CavalierFlames {
    private static final float BURN_SECONDS = 5f;

    private CavalierFlames() {
    }

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        // Hits reduced to zero by blocking or absorption do not ignite.
        if (target.level().isClientSide || event.getNewDamage() <= 0 || !target.isAlive()) return;
        Entity source = event.getSource().getEntity();
        // && binds tighter than ||, so the Cavalier check applies only to the TitanEntity branch.
        boolean cavalierSource = source instanceof TitanEntity titan && titan.definition() == TitanDefinition.CAVALIER
                || source instanceof GhostCavalierEntity;
        if (!cavalierSource || source == target || target.fireImmune()) return;
        target.igniteForSeconds(BURN_SECONDS);
    }
}
