/*
 * Declares the mod's mob effects in a deferred register under the huntik namespace. register must
 * be given the event bus, so that the venom effect is built and bound when registration runs.
 */
package com.jalmerel.registry;

import com.jalmerel.titan.mindrone.MindroneVenomEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEffects {
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "huntik");

    public static final DeferredHolder<MobEffect, MobEffect> MINDRONE_VENOM =
            EFFECTS.register("mindrone_venom", MindroneVenomEffect::new);

    private ModEffects() {}

    /**
     * Attaches the register to the bus; until that bus fires registration, MINDRONE_VENOM stays
     * unbound.
     */
    public static void register(IEventBus bus) {
        EFFECTS.register(bus);
    }
}
