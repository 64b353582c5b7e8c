/*
 * Registers a single advancement trigger type, "flag", whose criteria match on a string id. Every
 * progression event is routed through fire, which first triggers matching advancement criteria and
 * then tells the quest system. HuntikMod attaches the trigger register to the mod bus during
 * construction; FLAG.get() only resolves once registration has run.
 */
package com.jalmerel.advancement;

import com.jalmerel.HuntikMod;
import com.jalmerel.quest.QuestEvents;
import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Custom advancement triggers for Huntik progression. */
public final class HuntikCriteria {
    private static final DeferredRegister<CriterionTrigger<?>> TRIGGERS =
            DeferredRegister.create(Registries.TRIGGER_TYPE, HuntikMod.MOD_ID);

    public static final DeferredHolder<CriterionTrigger<?>, FlagTrigger> FLAG =
            TRIGGERS.register("flag", FlagTrigger::new);

    private HuntikCriteria() {
    }

    public static void register(IEventBus modBus) {
        TRIGGERS.register(modBus);
    }

    /**
     * Both steps run on every call, including repeats of a flag already fired, so
     * QuestEvents.onFlag sees each repeat.
     */
    public static void fire(ServerPlayer player, String flag) {
        FLAG.get().fire(player, flag);
        QuestEvents.onFlag(player, flag);
    }

    /** Matches when a specific named progression flag is fired. */
    public static final class FlagTrigger extends SimpleCriterionTrigger<FlagTrigger.Instance> {
        /**
         * Criterion conditions take the form {"id": "dante_house"}, which decodes to
         * Instance(empty, "dante_house"); an empty id is rejected. The player predicate is always
         * empty on decode and is dropped on encode, so advancement files cannot restrict which
         * player matches.
         */
        private static final Codec<Instance> CODEC = ExtraCodecs.NON_EMPTY_STRING.fieldOf("id")
                .xmap(id -> new Instance(Optional.empty(), id), Instance::id)
                .codec();

        @Override
        public Codec<Instance> codec() {
            return CODEC;
        }

        public void fire(ServerPlayer player, String flag) {
            // trigger tests each of this player's listening instances and completes those whose id
            // is an exact, case-sensitive match for the flag.
            trigger(player, instance -> instance.id().equals(flag));
        }

        public record Instance(Optional<ContextAwarePredicate> player, String id) implements SimpleInstance {
        }
    }
}
