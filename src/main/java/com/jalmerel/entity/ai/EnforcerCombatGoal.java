/*
 * Fights the enforcer's current target while that target is alive, attackable and the enforcer is
 * not recalling. Each tick counts down the laser and melee cooldowns and faces the target. While
 * an action is running, tickAction advances it and lands the hit on its impact tick. Otherwise
 * CLOSE_RANGE decides between claw attacks and the laser. At range, the enforcer circles at a
 * preferred distance and flips direction at random. actionTicks and actionElapsed are shared by
 * every branch, and stop resets them along with the action.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.entity.TitanEntity.TitanAction;
import com.jalmerel.titan.EnforcerConfig;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public final class EnforcerCombatGoal extends Goal {
   /**
    * The laser lasts 16 ticks and deals damage on tick 8. The claw lasts 20 ticks and hits on tick
    * 10.
    */
   private static final int LASER_ACTION_TICKS = 16;
   private static final int LASER_IMPACT_TICK = 8;
   private static final int CLAW_ACTION_TICKS = 20;
   private static final int CLAW_IMPACT_TICK = 10;
   private final TitanEntity enforcer;
   private int laserCooldown;
   private int meleeCooldown;
   private int actionTicks;
   private int actionElapsed;
   private int repositionTicks;
   /**
    * This is the sign of the orbit tangent, either +1 or -1.
    */
   private double orbitDirection = 1.0;

   public EnforcerCombatGoal(TitanEntity enforcer) {
      this.enforcer = enforcer;
      this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
   }

   public boolean canUse() {
      LivingEntity target = this.enforcer.getTarget();
      return !this.enforcer.isRecalling() && target != null && target.isAlive() && this.enforcer.canAttack(target);
   }

   public boolean canContinueToUse() {
      return this.canUse();
   }

   public boolean requiresUpdateEveryTick() {
      return true;
   }

   public void stop() {
      this.enforcer.getNavigation().stop();
      this.enforcer.setSprinting(false);
      this.enforcer.setTitanAction(TitanAction.IDLE);
      this.actionTicks = 0;
      this.actionElapsed = 0;
      this.repositionTicks = 0;
   }

   public void tick() {
      LivingEntity target = this.enforcer.getTarget();
      // An allied or dead target is dropped instead of fought.
      if (target != null && target.isAlive() && !this.enforcer.isAlliedTitanTarget(target)) {
         if (this.laserCooldown > 0) {
            --this.laserCooldown;
         }

         if (this.meleeCooldown > 0) {
            --this.meleeCooldown;
         }

         this.enforcer.getLookControl().setLookAt(target, 55.0F, 55.0F);
         // No new decision is made while an action is playing, but the cooldowns above still count
         // down.
         if (this.actionTicks > 0) {
            this.tickAction(target);
         } else {
            this.enforcer.setTitanAction(TitanAction.IDLE);
            double distance = this.enforcer.distanceToSqr(target);
            double close = EnforcerConfig.CLOSE_RANGE.get();
            // Squared distances are compared, so no square root is needed here.
            if (distance <= close * close) {
               this.tickCloseCombat(target, distance);
            } else {
               this.tickRangedCombat(target, distance);
            }
         }
      } else {
         this.enforcer.setTarget(null);
      }
   }

   private void tickRangedCombat(LivingEntity target, double distance) {
      double maximum = EnforcerConfig.MAXIMUM_LASER_RANGE.get();
      boolean lineOfSight = this.enforcer.getSensing().hasLineOfSight(target);
      // The laser needs line of sight and range. Otherwise the enforcer flies straight toward the
      // target at firing height.
      if (lineOfSight && !(distance > maximum * maximum)) {
         this.maintainFiringPosition(target, distance);
         if (this.laserCooldown <= 0) {
            this.enforcer.setTitanAction(TitanAction.RANGED);
            this.actionTicks = LASER_ACTION_TICKS;
            this.actionElapsed = 0;
            // The cooldown starts when the laser begins. Damage lands only at LASER_IMPACT_TICK,
            // and only if sight and range still hold then.
            this.laserCooldown = EnforcerConfig.LASER_COOLDOWN.get();
         }
      } else {
         this.flyToward(target.getX(), this.firingHeight(target), target.getZ(), EnforcerConfig.FLIGHT_SPEED.get());
      }
   }

   private void maintainFiringPosition(LivingEntity target, double distance) {
      // The preferred range is capped one block inside the maximum, so the orbit stays in laser
      // range. For example, preferred 20 with maximum 18 gives 17.
      double preferred = Math.min(EnforcerConfig.PREFERRED_LASER_RANGE.get(), EnforcerConfig.MAXIMUM_LASER_RANGE.get() - 1.0);
      Vec3 radial = this.enforcer.position().subtract(target.position());
      radial = new Vec3(radial.x, 0.0, radial.z);
      if (radial.horizontalDistanceSqr() < 1.0E-5) {
         radial = new Vec3(1.0, 0.0, 0.0);
      }

      radial = radial.normalize();
      // Every 24 to 45 ticks (nextInt(22) gives 0 to 21), the orbit direction flips with a 50%
      // chance.
      if (--this.repositionTicks <= 0) {
         this.repositionTicks = 24 + this.enforcer.getRandom().nextInt(22);
         if (this.enforcer.getRandom().nextBoolean()) {
            this.orbitDirection *= -1.0;
         }
      }

      // The distance parameter arrives squared and becomes the real distance here.
      distance = Math.sqrt(distance);
      // The tangent pushes the destination 4 blocks sideways, which makes the enforcer circle the
      // target.
      Vec3 tangent = new Vec3(-radial.z, 0.0, radial.x).scale(this.orbitDirection * 4.0);
      double desiredRadius;
      // This keeps a band around preferred. With preferred 17, a distance of 12 aims for 18, 22
      // aims for 17, and 16 stays at 16.
      if (distance < preferred - 2.0) {
         desiredRadius = preferred + 1.0;
      } else if (distance > preferred + 3.0) {
         desiredRadius = preferred;
      } else {
         desiredRadius = distance;
      }

      Vec3 destination = target.position().add(radial.scale(desiredRadius)).add(tangent);
      this.flyToward(destination.x, this.firingHeight(target), destination.z, EnforcerConfig.FLIGHT_SPEED.get());
   }

   private void tickCloseCombat(LivingEntity target, double distance) {
      double reach = this.clawReach(target);
      boolean canGrab = this.enforcer.getSensing().hasLineOfSight(target);
      // Within claw reach this starts MELEE. Since the caller already checked CLOSE_RANGE, the
      // DIVE branch's distance test holds here, so DIVE is chosen beyond claw reach whenever sight
      // and cooldown allow. Flying closer happens only without sight or while on cooldown.
      if (distance <= reach * reach && canGrab && this.meleeCooldown <= 0) {
         this.beginClaw(TitanAction.MELEE);
      } else if (canGrab && this.meleeCooldown <= 0 && distance <= EnforcerConfig.CLOSE_RANGE.get() * EnforcerConfig.CLOSE_RANGE.get()) {
         this.beginClaw(TitanAction.DIVE);
      } else {
         this.flyToward(target.getX(), target.getY(0.55), target.getZ(), EnforcerConfig.FLIGHT_SPEED.get() * 1.12);
      }
   }

   private void beginClaw(TitanAction action) {
      this.enforcer.setTitanAction(action);
      this.actionTicks = CLAW_ACTION_TICKS;
      this.actionElapsed = 0;
      // Both claw variants share a 28-tick melee cooldown.
      this.meleeCooldown = 28;
   }

   private void tickAction(LivingEntity target) {
      TitanAction action = this.enforcer.titanAction();
      ++this.actionElapsed;
      if (action == TitanAction.RANGED) {
         // The enforcer holds its position for the whole laser action.
         this.enforcer.getNavigation().stop();
         if (this.actionElapsed == LASER_IMPACT_TICK && this.enforcer.getSensing().hasLineOfSight(target) && this.enforcer.distanceToSqr(target) <= Math.pow(EnforcerConfig.MAXIMUM_LASER_RANGE.get(), 2.0)) {
            this.enforcer.performTitanAttack(target, TitanAction.RANGED, false);
         }
      } else {
         this.flyToward(target.getX(), target.getY(0.55), target.getZ(), EnforcerConfig.FLIGHT_SPEED.get() * 1.18);
         // The claw hit allows 1.5 blocks beyond clawReach, because the target may drift during
         // the windup.
         if (this.actionElapsed == CLAW_IMPACT_TICK && this.enforcer.getSensing().hasLineOfSight(target) && this.enforcer.distanceToSqr(target) <= Math.pow(this.clawReach(target) + 1.5, 2.0)) {
            this.enforcer.performTitanAttack(target, action, false);
         }
      }

      // When the action ends, the next tick goes back to choosing between close and ranged combat.
      if (--this.actionTicks <= 0) {
         this.enforcer.setTitanAction(TitanAction.IDLE);
         this.actionElapsed = 0;
      }
   }

   private double firingHeight(LivingEntity target) {
      // The height offset is 0.7 of the target's height, clamped to 2.5 to 6. A target 1.8 tall
      // gives 1.26, which is raised to 2.5.
      return this.enforcer.combatFlightY(target, Math.clamp(target.getBbHeight() * 0.7, 2.5, 6.0));
   }

   private double clawReach(LivingEntity target) {
      double horizontal = this.enforcer.getBbWidth() * 0.5;
      double targetRadius = target.getBbWidth() * 0.5;
      // Reach is the sum of both half-widths plus 1.1, but never less than 3.2. Widths 4 and 0.6
      // give 2 + 0.3 + 1.1 = 3.4.
      return Math.max(3.2, horizontal + targetRadius + 1.1);
   }

   private void flyToward(double x, double y, double z, double speed) {
      PathThrottle.moveTo(this.enforcer, x, y, z, speed);
      // This both requests a path through PathThrottle and applies direct flight acceleration, at
      // 0.48 times the speed clamped to 0.75 to 1.35. A speed of 2 gives 0.96.
      this.enforcer.accelerateFlightToward(x, y, z, Math.clamp(speed * 0.48, 0.75, 1.35));
   }
}
