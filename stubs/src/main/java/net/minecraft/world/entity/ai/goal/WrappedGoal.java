// Stand-in for Minecraft's WrappedGoal: a goal with its running state.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal extends Goal {
    private final Goal goal;
    private boolean isRunning;

    /**
     * The priority is ignored here, unlike Minecraft, whose WrappedGoal keeps it for the goal
     * selector.
     */
    public WrappedGoal(int priority, Goal goal) {
        this.goal = goal;
    }

    @Override
    public boolean canUse() {
        return goal.canUse();
    }

    @Override
    public boolean canContinueToUse() {
        return goal.canContinueToUse();
    }

    @Override
    public void start() {
        if (!isRunning) {
            isRunning = true;
            goal.start();
        }
    }

    @Override
    public void stop() {
        if (isRunning) {
            isRunning = false;
            goal.stop();
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return goal.requiresUpdateEveryTick();
    }

    @Override
    public void tick() {
        goal.tick();
    }

    public Goal getGoal() {
        return goal;
    }
}
