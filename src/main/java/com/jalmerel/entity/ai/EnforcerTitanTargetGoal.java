/*
 * Makes the enforcer target the nearest enemy titan within a search range supplied by the caller.
 * Scans are throttled to every 5 to 9 ticks. They are skipped while the enforcer is recalling,
 * controlled or maintaining, or when mayRetarget returns false. start sets the selected titan as
 * the target, and the goal keeps running while that titan stays valid and remains the target. stop
 * clears the target only if it is still the selected titan.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.EnforcerConfig;
import com.jalmerel.titan.TitanControl;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

public final class EnforcerTitanTargetGoal extends Goal {
   private final TitanEntity enforcer;
   private final DoubleSupplier searchRange;
   private final BooleanSupplier mayRetarget;
   @Nullable
   private TitanEntity selected;
   private int scanCooldown;

   public EnforcerTitanTargetGoal(TitanEntity enforcer) {
      // The config value is read on every call, so a changed range takes effect on the next scan.
      this(enforcer, () -> EnforcerConfig.TITAN_SEARCH_RANGE.get());
   }

   public EnforcerTitanTargetGoal(TitanEntity enforcer, DoubleSupplier searchRange) {
      this(enforcer, searchRange, () -> true);
   }

   public EnforcerTitanTargetGoal(TitanEntity enforcer, DoubleSupplier searchRange, BooleanSupplier mayRetarget) {
      this.enforcer = enforcer;
      this.searchRange = searchRange;
      this.mayRetarget = mayRetarget;
      this.setFlags(EnumSet.of(Goal.Flag.TARGET));
   }

   public boolean canUse() {
      if (!this.enforcer.isRecalling() && !TitanControl.controlled(this.enforcer) && !TitanControl.maintaining(this.enforcer)) {
         if (!this.mayRetarget.getAsBoolean()) {
            return false;
         } else if (--this.scanCooldown > 0) {
            return false;
         } else {
            // nextInt(5) gives 0 to 4, so the next scan comes in 5 to 9 checks.
            this.scanCooldown = 5 + this.enforcer.getRandom().nextInt(5);
            this.selected = this.findEnemyTitan();
            // The goal does not start when the enforcer already targets the chosen titan.
            return this.selected != null && this.enforcer.getTarget() != this.selected;
         }
      } else {
         return false;
      }
   }

   public boolean canContinueToUse() {
      return this.isValid(this.selected) && this.enforcer.getTarget() == this.selected;
   }

   public void start() {
      this.enforcer.setTarget(this.selected);
   }

   public void stop() {
      // A target set by some other goal is left alone.
      if (this.enforcer.getTarget() == this.selected) {
         this.enforcer.setTarget(null);
      }

      this.selected = null;
   }

   @Nullable
   private TitanEntity findEnemyTitan() {
      double range = this.searchRange.getAsDouble();
      AABB search = this.enforcer.getBoundingBox().inflate(range);
      List<TitanEntity> nearby = this.enforcer.level().getEntitiesOfClass(TitanEntity.class, search, this::isValid);
      // This picks the nearest titan by squared distance, or null when none qualify.
      return nearby.stream().min(Comparator.comparingDouble(this.enforcer::distanceToSqr)).orElse(null);
   }

   private boolean isValid(@Nullable TitanEntity target) {
      // The query box is a cube, while this check is spherical, so titans in the box's corners are
      // rejected.
      if (target != null && target != this.enforcer && target.isAlive() && !target.isRemoved() && !target.isRecalling() && target.level() == this.enforcer.level() && !this.enforcer.isAlliedTitanTarget(target) && this.enforcer.canAttack(target)) {
         double range = this.searchRange.getAsDouble();
         return this.enforcer.distanceToSqr(target) <= range * range;
      } else {
         return false;
      }
   }
}
