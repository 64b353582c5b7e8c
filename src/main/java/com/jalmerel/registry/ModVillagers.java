/*
 * Registers one villager profession, relic_merchant, in the huntik namespace through a deferred
 * register that register() attaches to the mod event bus.
 */
package com.jalmerel.registry;

import com.google.common.collect.ImmutableSet;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModVillagers {
    private static final DeferredRegister<VillagerProfession> PROFESSIONS =
            DeferredRegister.create(Registries.VILLAGER_PROFESSION, "huntik");

    /**
     * Both job-site predicates reject every point of interest, so no workstation grants or keeps
     * this profession. It requests no items, has no secondary job blocks and sets no work sound.
     */
    public static final DeferredHolder<VillagerProfession, VillagerProfession> RELIC_MERCHANT =
            PROFESSIONS.register("relic_merchant", () -> new VillagerProfession(
                    "relic_merchant",
                    holder -> false,
                    holder -> false,
                    ImmutableSet.of(),
                    ImmutableSet.of(),
                    null
            ));

    private ModVillagers() {
    }

    public static void register(IEventBus modBus) {
        PROFESSIONS.register(modBus);
    }
}
