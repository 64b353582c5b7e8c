/*
 * Static yaw helpers for titans. They compute the yaw toward an entity and its signed offset from
 * the body yaw, test whether a target is inside a facing cone, and turn the body toward an entity
 * or point at a capped rate per tick. The entity version also pulls the head back within its
 * allowed yaw of the new body direction.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class FacingControl {
   private FacingControl() {
   }

   public static float yawTo(TitanEntity titan, Entity target) {
      double deltaX = target.getX() - titan.getX();
      double deltaZ = target.getZ() - titan.getZ();
      // The factor converts radians to degrees, and subtracting 90 turns the atan2 angle into the
      // yaw used here. A target straight along +Z gives atan2(1, 0) = 90°, so yaw 0.
      return (float)(Mth.atan2(deltaZ, deltaX) * 57.2957763671875) - 90.0F;
   }

   public static float bodyOffset(TitanEntity titan, Entity target) {
      // degreesDifference wraps the result to -180 to 180, so the sign gives the shorter turn
      // direction.
      return Mth.degreesDifference(titan.yBodyRot, yawTo(titan, target));
   }

   public static boolean isFacing(TitanEntity titan, Entity target, double fullConeDegrees) {
      return Math.abs(bodyOffset(titan, target)) <= fullConeDegrees * 0.5;
   }

   public static float turnBodyToward(TitanEntity titan, Entity target, double maximumDegreesPerTick) {
      float offset = bodyOffset(titan, target);
      // An offset of 30 with a limit of 9 turns 9 degrees and returns the 21 degrees still left.
      float step = Mth.clamp(offset, (float)(-maximumDegreesPerTick), (float)maximumDegreesPerTick);
      float bodyYaw = titan.yBodyRot + step;
      titan.yBodyRot = bodyYaw;
      titan.setYRot(bodyYaw);
      // The head is clamped against the new body yaw so it never exceeds getMaxHeadYRot.
      float headOffset = Mth.degreesDifference(bodyYaw, titan.getYHeadRot());
      float limit = titan.getMaxHeadYRot();
      if (Math.abs(headOffset) > limit) {
         titan.setYHeadRot(bodyYaw + Mth.clamp(headOffset, -limit, limit));
      }

      return offset - step;
   }

   /**
    * This turns the same way toward a point, but does not adjust the head and returns nothing.
    */
   public static void turnBodyToward(TitanEntity titan, Vec3 point, double maximumDegreesPerTick) {
      double deltaX = point.x - titan.getX();
      double deltaZ = point.z - titan.getZ();
      float desired = (float)(Mth.atan2(deltaZ, deltaX) * 57.2957763671875) - 90.0F;
      float offset = Mth.degreesDifference(titan.yBodyRot, desired);
      float step = Mth.clamp(offset, (float)(-maximumDegreesPerTick), (float)maximumDegreesPerTick);
      float bodyYaw = titan.yBodyRot + step;
      titan.yBodyRot = bodyYaw;
      titan.setYRot(bodyYaw);
   }
}
