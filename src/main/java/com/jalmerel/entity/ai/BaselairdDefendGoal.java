package com.jalmerel.entity.ai;

import com.jalmerel.entity.BaselairdEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.baselaird.BaselairdTuning;

import java.util.Comparator;
import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Targets whatever is attacking the Baselaird's owner close by.
 */
public final class BaselairdDefendGoal extends Goal {

    private final BaselairdEntity titan;
    @Nullable
    private LivingEntity threat;
    /** Ticks until the next scan for a threat. */
    private int scanCooldown;

    public BaselairdDefendGoal(BaselairdEntity titan) {
        this.titan = titan;
        this.setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (titan.isRecalling() || titan.isOrderedToSit() || TitanControl.controlled(titan)) {
            return false;
        }
        LivingEntity owner = titan.getOwner();
        if (owner == null || !owner.isAlive() || owner.level() != titan.level()) {
            return false;
        }
        // The scan around the owner runs only every few ticks.
        if (--scanCooldown > 0) {
            return false;
        }
        // Five to seven ticks, randomised so several titans do not scan on the same tick.
        scanCooldown = 5 + titan.getRandom().nextInt(3);
        double r = BaselairdTuning.DEFEND_RADIUS;
        // The nearest attacker of the owner.
        threat = titan.level().getEntitiesOfClass(LivingEntity.class,
                        owner.getBoundingBox().inflate(r, 4.0, r),
                        e -> threatens(e, owner)).stream()
                .min(Comparator.comparingDouble(owner::distanceToSqr))
                .orElse(null);
        // Skipped when the nearest attacker is already the target, so start does not set the same
        // target again.
        if (threat == null || threat == titan.getTarget()) {
            return false;
        }
        // A current target that is itself attacking the owner is kept.
        LivingEntity current = titan.getTarget();
        // Switching away only from a target that is not itself attacking the owner.
        return current == null || !current.isAlive()
                || !HearthwardenGuardTargetGoal.attacking(current, owner);
    }

    private boolean threatens(LivingEntity e, LivingEntity owner) {
        // Matches the 10-block scan box, since the box is wider at its corners.
        if (e == titan || e == owner || !e.isAlive() || e.distanceTo(owner) > BaselairdTuning.DEFEND_RADIUS) {
            return false;
        }
        if (titan.isFriend(e) || !TitanControl.validCombatTarget(titan, e)
                || titan.isAlliedTitanTarget(e)) {
            return false;
        }
        if (e instanceof TitanEntity t && t.isRecalling()) {
            return false;
        }
        return HearthwardenGuardTargetGoal.attacking(e, owner);
    }

    @Override
    public void start() {
        titan.setTarget(threat);
    }

    @Override
    public boolean canContinueToUse() {
        // A one-shot: it only sets the target; the fighting is done elsewhere.
        return false;
    }
}
