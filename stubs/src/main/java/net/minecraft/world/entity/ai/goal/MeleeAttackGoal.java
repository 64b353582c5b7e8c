// Stand-in for Minecraft's MeleeAttackGoal: chases and hits the target (no body here).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Needs only a live target; Minecraft also waits 20 ticks between checks and needs a path to
     * the target or melee reach.
     */
    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive();
    }

    /**
     * Ignores followingTargetEvenIfNotSeen and creative or spectator targets, both of which
     * Minecraft's version checks.
     */
    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && mob.isWithinRestriction(target.blockPosition());
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }
}
