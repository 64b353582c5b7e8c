/*
 * Drives the flight and ranged fire of a flying titan. Each tick validates the control state and
 * stops ground navigation, because all movement goes through accelerateFlightToward. A maintaining
 * titan trails its victim's anchor. Otherwise, an uncontrolled titan whose readyAt time has passed
 * engages the best enemy titan. Failing that, it strafes around its current target, or flies back
 * toward its owner. Shots alternate between two spells: shotTicks gates the next shot, and
 * animationTicks returns the action to IDLE after each one.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.entity.TitanEntity.TitanAction;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellEffects;
import com.jalmerel.titan.DendrasConfig;
import com.jalmerel.titan.TitanControl;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public final class DendrasCombatGoal extends Goal {
   /**
    * This is the full cone width. isFacing halves it, so the target must lie within 35 degrees of
    * the body yaw on either side.
    */
   private static final double FIRE_FACING_CONE = 70.0;
   /**
    * This is the most the body yaw may turn per tick, in degrees.
    */
   private static final double BODY_TURN_SPEED = 9.0;
   private final TitanEntity titan;
   private int shotTicks;
   private int animationTicks;
   /**
    * This flips after every shot that is added to the world, and picks which spell fires next.
    */
   private boolean ice;

   public DendrasCombatGoal(TitanEntity titan) {
      this.titan = titan;
      this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
   }

   public boolean canUse() {
      return this.titan.isAlive() && !this.titan.isRecalling();
   }

   public boolean requiresUpdateEveryTick() {
      return true;
   }

   public void stop() {
      this.titan.getNavigation().stop();
   }

   public void tick() {
      TitanControl.validate(this.titan);
      this.titan.getNavigation().stop();
      if (TitanControl.maintaining(this.titan)) {
         this.titan.setTarget(null);
         this.titan.setTitanAction(TitanAction.IDLE);
         TitanEntity victim = this.titan.controlState().victim;
         // Speed is capped at 0.45 while following the victim, even if the configured flight speed
         // is higher.
         this.move(TitanControl.anchor(victim), Math.min(0.45, DendrasConfig.FLIGHT_SPEED.get()));
         this.titan.getLookControl().setLookAt(victim, 45.0F, 45.0F);
      } else {
         if (this.shotTicks > 0) {
            --this.shotTicks;
         }

         // The decrement happens only while the counter is positive, so IDLE is set exactly once,
         // on the tick the 15-tick shot animation runs out.
         if (this.animationTicks > 0 && --this.animationTicks == 0) {
            this.titan.setTitanAction(TitanAction.IDLE);
         }

         if (!TitanControl.controlled(this.titan) && this.titan.level().getGameTime() >= this.titan.controlState().readyAt) {
            TitanEntity enemy = TitanControl.bestEnemy(this.titan);
            if (enemy != null) {
               this.move(this.hover(TitanControl.anchor(enemy)), DendrasConfig.FLIGHT_SPEED.get());
               this.titan.getLookControl().setLookAt(enemy, 45.0F, 45.0F);
               FacingControl.turnBodyToward(this.titan, enemy, BODY_TURN_SPEED);
               // When activate returns true, this tick neither fires nor falls through to target
               // handling.
               if (TitanControl.activate(this.titan, enemy)) {
                  return;
               }

               this.fire(enemy);
               return;
            }
         }

         LivingEntity target = this.titan.getTarget();
         if (target != null && TitanControl.validCombatTarget(this.titan, target)) {
            // This is a horizontal unit vector from the target out to the titan. Directly above
            // the target it normalizes to zero, so +X is used as the fallback.
            Vec3 radial = this.titan.position().subtract(target.position()).multiply(1.0, 0.0, 1.0).normalize();
            if (radial.lengthSqr() < 0.01) {
               radial = new Vec3(1.0, 0.0, 0.0);
            }

            // The strafe offset swings between -3 and +3 blocks, with a period of about 90 ticks
            // (2π / 0.07).
            double strafe = Math.sin(this.titan.tickCount * 0.07) * 3.0;
            if (this.titan.getSensing().hasLineOfSight(target)) {
               // The station sits 8 blocks out along the radial, shifted sideways along (-z, x) by
               // the strafe, and then raised to hover height above the ground.
               Vec3 station = target.position().add(radial.scale(8.0)).add(-radial.z * strafe, 0.0, radial.x * strafe);
               this.move(this.hover(station), DendrasConfig.FLIGHT_SPEED.get());
            } else {
               // Without sight, the titan closes to 2.5 blocks out and 3 blocks above the target's
               // feet, and skips the ground-hover adjustment.
               Vec3 approach = target.position().add(radial.scale(2.5));
               this.move(new Vec3(approach.x, target.getY() + 3.0, approach.z), DendrasConfig.FLIGHT_SPEED.get());
            }

            this.titan.getLookControl().setLookAt(target, 60.0F, 60.0F);
            FacingControl.turnBodyToward(this.titan, target, BODY_TURN_SPEED);
            this.fire(target);
         } else {
            LivingEntity owner = this.titan.getCombatOwner();
            // 36 is 6 squared. An owner more than 6 blocks away is followed; otherwise the titan
            // hovers where it is.
            Vec3 guard = owner != null && this.titan.distanceToSqr(owner) > 36.0 ? owner.position() : this.titan.position();
            this.move(this.hover(guard), DendrasConfig.FLIGHT_SPEED.get());
         }
      }
   }

   private Vec3 hover(Vec3 anchor) {
      // This scans downward from the titan's own height at the anchor's x/z until it reaches a
      // block with collision, a fluid, or the minimum build height. It returns 4 blocks above that
      // block, so a first solid block at y=64 gives y=68.
      BlockPos.MutableBlockPos position = BlockPos.containing(anchor.x, this.titan.getY(), anchor.z).mutable();

      while(position.getY() > this.titan.level().getMinBuildHeight()
         && this.titan.level().getBlockState(position).getCollisionShape(this.titan.level(), position).isEmpty()
         && this.titan.level().getFluidState(position).isEmpty()) {
         position.move(0, -1, 0);
      }

      return new Vec3(anchor.x, position.getY() + 4.0, anchor.z);
   }

   private void move(Vec3 target, double speed) {
      // Within about 0.12 blocks (the square root of 0.015), velocity is zeroed instead of
      // accelerating further.
      if (this.titan.position().distanceToSqr(target) < 0.015) {
         this.titan.setDeltaMovement(Vec3.ZERO);
      } else {
         this.titan.accelerateFlightToward(target.x, target.y, target.z, speed);
      }
   }

   private void fire(LivingEntity target) {
      // A shot needs the cooldown to be done, the titan not maintaining, the target within 24
      // blocks (576 squared), line of sight, the facing cone, and a server level.
      if (this.shotTicks <= 0 && !TitanControl.maintaining(this.titan) && !(this.titan.distanceToSqr(target) > 24.0 * 24.0)) {
         if (this.titan.getSensing().hasLineOfSight(target)) {
            if (FacingControl.isFacing(this.titan, target, FIRE_FACING_CONE)) {
               if (this.titan.level() instanceof ServerLevel level) {
                  SpellDefinition spell = this.ice ? SpellDefinition.AUGERFROST : SpellDefinition.BOLTFLARE;
                  SpellProjectileEntity projectile = SpellEffects.spawnProjectile(level, this.titan, spell, 1.0F);
                  // A null projectile returns before the cooldown is set, so the shot is retried
                  // on the next tick.
                  if (projectile == null) {
                     return;
                  }

                  double radians = Math.toRadians(this.titan.yBodyRot);
                  // The muzzle offsets are given in model pixels and converted to blocks by
                  // renderScale/16, with the ice shot on the opposite side. At renderScale 1.6 the
                  // fire shot starts about 1.39 blocks to the side and 1.93 blocks up.
                  double samplePixels = this.ice ? -13.9252747253 : 13.9252747253;
                  double sampleHeight = this.ice ? 20.1494505495 : 19.3054945055;
                  double scale = this.titan.definition().renderScale() / 16.0;
                  double side = samplePixels * scale;
                  double height = sampleHeight * scale;
                  // (cos, sin) of the body yaw is perpendicular to the body's forward direction,
                  // so side moves the origin sideways rather than forward.
                  Vec3 origin = this.titan.position().add(Math.cos(radians) * side, height, Math.sin(radians) * side);
                  projectile.setDamageOverride((this.ice ? DendrasConfig.ICE_DAMAGE.get() : DendrasConfig.FIRE_DAMAGE.get())
                     .floatValue());
                  // If aiming fails, the projectile is never added to the world and no cooldown is
                  // spent.
                  if (!SpellEffects.aimAtTarget(projectile, origin, target, 1.2F, 0.5F)) {
                     return;
                  }

                  level.addFreshEntity(projectile);
                  // The action, animation length, cooldown and spell toggle are set only after the
                  // projectile is actually spawned.
                  this.titan.setTitanAction(this.ice ? TitanAction.DENDRAS_ICE : TitanAction.RANGED);
                  this.animationTicks = 15;
                  this.shotTicks = DendrasConfig.SHOT_INTERVAL.get();
                  this.ice = !this.ice;
               }
            }
         }
      }
   }
}
