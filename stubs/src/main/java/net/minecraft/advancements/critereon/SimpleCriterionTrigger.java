// Stand-in for Minecraft's SimpleCriterionTrigger: fires for the listening instances of a player (players listen via addPlayerListener).
package net.minecraft.advancements.critereon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps listeners per player UUID with no way to remove them; trigger passes each matching
 * instance to its callback, looping over a copy of the list.
 */
public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    private final Map<UUID, List<Listener<T>>> listeners = new HashMap<>();

    public record Listener<T>(T instance, Consumer<T> onMatch) {}

    public void addPlayerListener(UUID player, Listener<T> listener) {
        listeners.computeIfAbsent(player, k -> new ArrayList<>()).add(listener);
    }

    protected void trigger(ServerPlayer player, Predicate<T> test) {
        List<Listener<T>> list = listeners.get(player.getUUID());
        if (list == null) return;
        for (Listener<T> l : List.copyOf(list)) if (test.test(l.instance())) l.onMatch().accept(l.instance());
    }

    public interface SimpleInstance extends CriterionTriggerInstance {
        Optional<ContextAwarePredicate> player();
    }
}
