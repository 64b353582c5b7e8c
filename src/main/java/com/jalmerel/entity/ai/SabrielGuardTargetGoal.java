package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.SabrielConfig;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/**
 * Sabriel as bodyguard: scans the guard radius around her owner for threats
 * and sets one as her target via her ordinary {@code setTarget}, preferring
 * anything already attacking the owner, otherwise the nearest.
 *
 * <p>The owner, allied Titans, creative and spectator players and anything
 * she cannot attack are never picked. Nothing is picked while she is
 * recalling or sitting. The goal hands over the target and deactivates at
 * once; the combat goal does the fighting.
 */
public final class SabrielGuardTargetGoal extends Goal {

    private final TitanEntity sabriel;
    @Nullable
    private LivingEntity threat;
    private int scanCooldown;

    public SabrielGuardTargetGoal(TitanEntity sabriel) {
        this.sabriel = sabriel;
        this.setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (this.sabriel.isRecalling() || this.sabriel.isOrderedToSit()) {
            return false;
        }
        LivingEntity owner = this.sabriel.getOwner();
        if (owner == null || !owner.isAlive()) {
            return false;
        }
        // The counter starts at 0, so the very first call scans at once, and later scans are
        // spaced 3 to 5 ticks apart.
        if (--this.scanCooldown > 0) {
            return false;
        }
        this.scanCooldown = 3 + this.sabriel.getRandom().nextInt(3);   // re-scan every ~3-5 ticks

        double radius = SabrielConfig.GUARD_RADIUS.get();
        List<LivingEntity> nearby = this.sabriel.level().getEntitiesOfClass(LivingEntity.class,
            owner.getBoundingBox().inflate(radius),
            entity -> this.threatens(entity, owner));
        // An ACTIVE threat wins; otherwise the nearest.
        this.threat = nearby.stream()
            .min(Comparator.<LivingEntity>comparingInt(e -> this.attacking(e, owner) ? 0 : 1)
                .thenComparingDouble(owner::distanceToSqr))
            .orElse(null);
        // Returns false when the chosen threat is already her target, so a target she is fighting
        // is not handed over again.
        return this.threat != null && this.threat != this.sabriel.getTarget();
    }

    /**
     * A threat is any mob targeting the owner, or a hostile mob or Titan,
     * provided it is not on her side and she can attack it.
     */
    private boolean threatens(LivingEntity entity, LivingEntity owner) {
        if (entity == this.sabriel || entity == owner || !entity.isAlive()) {
            return false;
        }
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        if (this.sabriel.isAlliedTitanTarget(entity) || !this.sabriel.canAttack(entity)) {
            return false;   // her own side, or not attackable
        }
        if (entity instanceof Mob mob && mob.getTarget() == owner) {
            return true;    // actively attacking the owner right now
        }
        // Passive mobs count only while they target the owner. Enemies and Titans count even if
        // they are idle.
        return entity instanceof Enemy || entity instanceof TitanEntity;
    }

    /** Targeting the owner, or last hurt the owner. */
    private boolean attacking(LivingEntity entity, LivingEntity owner) {
        if (entity instanceof Mob mob && mob.getTarget() == owner) {
            return true;
        }
        // Besides targeting the owner, an entity also ranks as attacking if the owner was the last
        // mob it hurt.
        return entity.getLastHurtMob() == owner;
    }

    @Override
    public void start() {
        this.sabriel.setTarget(this.threat);
    }

    @Override
    public boolean canContinueToUse() {
        return false;   // deactivate immediately; she now has a normal target to fight
    }
}
