/*
 * Chooses the combat target each tick for a titan that TitanControl reports as controlled or
 * maintaining. The tick picks one of four branches in order. A maintaining titan drops its target.
 * A swarm copy takes its anchor's target when its own is no longer valid. A titan with a
 * controller runs a ranked search that prefers the owner, then the owner's titans, then allies,
 * then anyone else. Any other titan retargets to the nearest valid, visible titan, player or
 * seeker NPC within 32 blocks. Stopping the goal clears the titan's combat intent.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.gremlow.GremlowSwarm;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class ControlledTitanTargetGoal extends Goal {
   private final TitanEntity titan;

   public ControlledTitanTargetGoal(TitanEntity titan) {
      this.titan = titan;
      // Only the TARGET flag is claimed, so this goal can run alongside goals that hold the
      // movement or look flags.
      this.setFlags(EnumSet.of(Goal.Flag.TARGET));
   }

   public boolean canUse() {
      return TitanControl.controlled(this.titan) || TitanControl.maintaining(this.titan);
   }

   /**
    * Returning true makes tick run on every game tick instead of on the selector's reduced
    * schedule.
    */
   public boolean requiresUpdateEveryTick() {
      return true;
   }

   public void tick() {
      // Maintaining is checked first, so it wins even when the titan also counts as controlled.
      if (TitanControl.maintaining(this.titan)) {
         this.titan.setTarget(null);
      } else if (GremlowSwarm.isCopy(this.titan)) {
         LivingEntity anchorTarget = GremlowSwarm.anchor(this.titan).getTarget();
         // The copy keeps its own target while that target is valid, and only takes the anchor's
         // target if it is valid for this titan.
         if (!TitanControl.validCombatTarget(this.titan, this.titan.getTarget()) && TitanControl.validCombatTarget(this.titan, anchorTarget)) {
            this.titan.setTarget(anchorTarget);
         }
      } else if (this.titan.controlState().controller != null) {
         this.tickAraknosPriority();
      } else {
         LivingEntity target = this.titan.getTarget();
         // The scan runs only when the current target is invalid, so a valid target is kept even
         // when a closer one appears.
         if (!TitanControl.validCombatTarget(this.titan, target)) {
            AABB box = this.titan.getBoundingBox().inflate(32.0);
            List<LivingEntity> candidates = this.titan.level().getEntitiesOfClass(LivingEntity.class, box, entity -> (entity instanceof TitanEntity || entity instanceof Player || entity instanceof SeekerNpcEntity) && TitanControl.validCombatTarget(this.titan, entity) && this.titan.getSensing().hasLineOfSight(entity));
            // Candidates are compared by squared distance. An empty list yields null, which clears
            // the target.
            target = candidates.stream().min(Comparator.comparingDouble(this.titan::distanceToSqr)).orElse(null);
            this.titan.setTarget(target);
         }
      }
   }

   public void stop() {
      this.titan.clearCombatIntent();
   }

   /**
    * With a valid current target this re-ranks only on ticks divisible by 10. With an invalid one
    * it re-ranks on every tick.
    */
   private void tickAraknosPriority() {
      LivingEntity current = this.titan.getTarget();
      boolean currentValid = TitanControl.validCombatTarget(this.titan, current);
      if (this.titan.tickCount % 10 != 0 && currentValid) {
         return;
      }

      LivingEntity owner = this.titan.getOwner();
      // 99 is above any rank rank() can return, so any candidate beats an invalid current target.
      // A rank of 0 means the owner is already the target and nothing can outrank it.
      int bestRank = currentValid ? this.rank(current, owner) : 99;
      if (bestRank == 0) {
         return;
      }

      // 4096 is 64 squared, so a valid owner within 64 blocks is targeted directly and the scan is
      // skipped.
      if (owner != null && TitanControl.validCombatTarget(this.titan, owner) && this.titan.distanceToSqr(owner) <= 4096.0) {
         this.titan.setTarget(owner);
         return;
      }

      LivingEntity best = current;
      double bestDistance = currentValid ? this.titan.distanceToSqr(current) : Double.MAX_VALUE;
      AABB box = this.titan.getBoundingBox().inflate(40.0);
      List<LivingEntity> candidates = this.titan.level().getEntitiesOfClass(LivingEntity.class, box, entity -> (entity instanceof TitanEntity || entity instanceof Player || entity instanceof SeekerNpcEntity) && TitanControl.validCombatTarget(this.titan, entity));

      for(LivingEntity candidate : candidates) {
         int rank = this.rank(candidate, owner);
         double distance = this.titan.distanceToSqr(candidate);
         // A lower rank always wins, and distance only breaks ties. For example, a rank-2
         // candidate at squared distance 900 replaces a rank-3 current target at 100.
         if (rank < bestRank || rank == bestRank && distance < bestDistance) {
            // Line of sight is required only for rank-3 candidates, so the owner's titans and
            // allies can be picked through walls.
            if (rank >= 3 && !this.titan.getSensing().hasLineOfSight(candidate)) {
               continue;
            }

            best = candidate;
            bestRank = rank;
            bestDistance = distance;
         }
      }

      // setTarget is called only when the choice actually changed.
      if (best != current) {
         this.titan.setTarget(best);
      }
   }

   // Lower rank means higher priority: the owner itself, then its titans, then its allies, then everyone else.
   private int rank(LivingEntity entity, LivingEntity owner) {
      // A null entity or a null owner falls through to rank 3.
      if (entity != null && owner != null) {
         if (entity == owner) {
            return 0;
         } else if (entity instanceof TitanEntity titan && owner.getUUID().equals(titan.getOwnerUUID())) {
            return 1;
         } else {
            // Being allied through the team check or friendly through FactionRelationService gives
            // rank 2.
            return !owner.isAlliedTo(entity) && !FactionRelationService.areFriendly(owner, entity) ? 3 : 2;
         }
      } else {
         return 3;
      }
   }
}
