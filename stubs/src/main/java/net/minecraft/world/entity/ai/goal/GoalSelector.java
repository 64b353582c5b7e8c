// Stand-in for Minecraft's GoalSelector: holds a mob's goals by priority; does not run them.
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        availableGoals.removeIf(wrapped -> {
            if (filter.test(wrapped.getGoal())) {
                wrapped.stop();
                return true;
            }
            return false;
        });
    }

    public void removeGoal(Goal goal) {
        removeAllGoals(g -> g == goal);
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }
}
