/*
 * Picks a new target for the titan when something near its owner threatens the owner. canUse skips
 * scanning while the titan is recalling, sitting or under TitanControl, and otherwise scans only
 * every few calls. A scan gathers living entities in a box around the owner, keeps those that pass
 * threatens, and stores the best one in threat; start then hands it to setTarget. Because
 * canContinueToUse is always false, each successful check sets the target once and ends, leaving
 * the titan's other goals to fight.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.HearthwardenEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanControl;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;

/** Owner defense: threats targeting the titan's owner become the titan's own target. */
public final class HearthwardenGuardTargetGoal extends Goal {
    private final HearthwardenEntity titan;
    @Nullable
    private LivingEntity threat;
    /**
     * Scan throttle counted down per canUse call; starting at 0, the first call drops it to -1 and
     * scans at once.
     */
    private int scanCooldown;

    public HearthwardenGuardTargetGoal(HearthwardenEntity titan) {
        this.titan = titan;
        this.setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (titan.isRecalling()
            || titan.isOrderedToSit()
            || TitanControl.controlled(titan)) {
            return false;
        }
        LivingEntity owner = titan.getOwner();
        if (owner == null || !owner.isAlive() || owner.level() != titan.level()) {
            return false;
        }
        if (--scanCooldown > 0) {
            return false;
        }
        // nextInt(3) gives 0..2, so the next scan happens after 4 to 6 further calls.
        scanCooldown = 4 + titan.getRandom().nextInt(3);
        // Broad phase bounded to a small volume around the owner.
        double radius = 8.0D;
        List<LivingEntity> nearby = titan.level().getEntitiesOfClass(
            LivingEntity.class,
            owner.getBoundingBox().inflate(radius, 4.0D, radius),
            entity -> threatens(entity, owner));
        // Entities already attacking the owner get key 0 and rank ahead of mere threats with key
        // 1; ties go to the one nearest the owner by squared distance.
        this.threat = nearby.stream()
            .min(Comparator.comparingInt((LivingEntity entity) -> attacking(entity, owner) ? 0 : 1)
                .thenComparingDouble(owner::distanceToSqr))
            .orElse(null);
        if (this.threat == null || this.threat == titan.getTarget()) {
            return false;
        }
        LivingEntity current = titan.getTarget();
        // Keeps the current target if it is alive and itself attacking the owner, unless the new
        // threat is attacking too, so a passive monster can't pull the titan off an active
        // attacker.
        return current == null || !current.isAlive() || !attacking(current, owner)
            || attacking(this.threat, owner);
    }

    // True when a mob entity or player is actively aggressive toward the owner.
    public static boolean attacking(LivingEntity entity, LivingEntity owner) {
        if (entity instanceof Mob mob && mob.getTarget() == owner) {
            return true;
        }
        return entity.getLastHurtMob() == owner
            && entity.tickCount - entity.getLastHurtMobTimestamp() < 100
            || owner.getLastHurtByMob() == entity;
    }

    private boolean threatens(LivingEntity entity, LivingEntity owner) {
        // The box reaches 8 blocks horizontally and 4 vertically; distanceTo also drops entities
        // in the box corners farther than 8 blocks from the owner.
        if (entity == this.titan || entity == owner || !entity.isAlive()
            || entity.distanceTo(owner) > 8.0D || this.titan.isFriend(entity)
            || !TitanControl.validCombatTarget(this.titan, entity) || this.titan.isAlliedTitanTarget(entity)) {
            return false;
        }
        if (entity instanceof TitanEntity other && other.isRecalling()) {
            return false;
        }
        return attacking(entity, owner)
            || entity instanceof Enemy
            || entity instanceof TitanEntity && this.titan.isAreaEnemy(entity);
    }

    @Override
    public void start() {
        this.titan.setTarget(this.threat);
    }

    @Override
    public boolean canContinueToUse() {
        return false;
    }
}
