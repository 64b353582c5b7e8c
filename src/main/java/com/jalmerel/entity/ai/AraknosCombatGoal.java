/*
 * Runs a titan's combat AI as a Minecraft goal that picks one behaviour per tick, in priority
 * order: finish a running cast, fire a defensive web burst when health is low and enemies are
 * close, start a titan-control cast, web a nearby player or seeker NPC, or otherwise move relative
 * to webbed titans, the target or the owner. Casts and the emergency melee share one timed action:
 * actionTicks runs from 1 to 20, the effect lands at 9, and clearCast resets the shared cast
 * fields. Web cooldowns are game-time deadlines on the entity's control state, while melee and
 * repath delays are local tick counters.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.AraknosConfig;
import com.jalmerel.titan.AraknosWebEffects;
import com.jalmerel.titan.TitanControl;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class AraknosCombatGoal extends Goal {
    private final TitanEntity araknos;
    /**
     * Zero means no action is running; a positive value is the current step of the cast, advanced
     * once per tick by tickAction until it reaches 20.
     */
    private int actionTicks;
    /**
     * Ticks until another emergency melee may start; set to 60 when one begins and decremented
     * every tick.
     */
    private int meleeCooldown;
    /**
     * Throttles navigation: movement helpers return early while this is positive, so a new path is
     * issued at most every 10, 12 or 20 ticks depending on the branch.
     */
    private int repathTicks;
    /**
     * Grows by 1 per tick spent stuck within reach, shrinks by 1 when moving and by 2 when out of
     * reach; reaching 12 triggers the emergency melee.
     */
    private int corneredTicks;
    private CastMode castMode = CastMode.NONE;
    /**
     * Each begin method sets the target that matches castMode and nulls the other one.
     */
    private TitanEntity titanCastTarget;
    private LivingEntity humanoidCastTarget;
    // The best enemy titan is recomputed at most every 10 ticks; in between the cached one is only revalidated.
    private TitanEntity cachedBest; private int cachedBestTick=-100; private TitanEntity bestTitan(){int n=araknos.tickCount;if(n-cachedBestTick>=10){cachedBestTick=n;cachedBest=TitanControl.bestEnemy(araknos);}else if(cachedBest!=null&&!TitanControl.validEnemy(araknos,cachedBest))cachedBest=null;return cachedBest;}

    /**
     * EMERGENCY_MELEE stores its victim in humanoidCastTarget even when that victim is not a
     * player or seeker.
     */
    private enum CastMode { NONE, TITAN_CONTROL, HUMANOID_WEB, EMERGENCY_MELEE }

    public AraknosCombatGoal(TitanEntity araknos) {
        this.araknos = araknos;
        // Claiming MOVE and LOOK keeps other goals that need movement or look control from running
        // alongside this one.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Also used by canContinueToUse, so the goal ends as soon as the entity is recalling or
        // has no target, control link or enemy titan.
        return araknos.isAlive() && !araknos.isRecalling() && (araknos.getTarget() != null || TitanControl.controlling(araknos) || bestTitan() != null);
    }
    @Override public boolean canContinueToUse() { return canUse(); }
    /**
     * Needed because the counters are decremented per call and the cast effect must land on an
     * exact tick.
     */
    @Override public boolean requiresUpdateEveryTick() { return true; }
    @Override
    public void stop() {
        araknos.getNavigation().stop();
        araknos.setTitanAction(TitanEntity.TitanAction.IDLE);
        // Resetting here cancels an unfinished cast, so one interrupted before step 9 never takes
        // effect.
        actionTicks = 0; corneredTicks = 0; clearCast();
    }

    @Override
    public void tick() {
        // Counters tick down even while an action runs, so the 60-tick melee cooldown overlaps the
        // 20-tick action.
        if (meleeCooldown > 0) meleeCooldown--;
        if (repathTicks > 0) repathTicks--;
        LivingEntity target = araknos.getTarget();
        long now = araknos.level().getGameTime();
        if (actionTicks > 0) { tickAction(); return; }
        if (shouldUseDefensiveBurst(now)) {
            AraknosWebEffects.defensiveBurst(araknos);
            // The cooldown starts right after the burst; actionTicks of 1 with CastMode.NONE only
            // holds the RANGED pose until step 20, with no effect at step 9.
            araknos.controlState().defensiveWebReadyAt = now + AraknosConfig.DEFENSIVE_WEB_COOLDOWN.get();
            araknos.setTitanAction(TitanEntity.TitanAction.RANGED);
            actionTicks = 1; castMode = CastMode.NONE;
            return;
        }
        // bestTitan is only queried when a control cast is allowed, and titan control outranks
        // webbing humanoids.
        TitanEntity controlTarget = canCastControl(now) ? bestTitan() : null;
        if (controlTarget != null) { beginTitanControl(controlTarget); return; }
        // While a titan could still be webbed, humanoid webbing is held back, so a control cast on
        // cooldown is waited for instead.
        boolean hasTitanToHunt = araknos.controlState().webs.size() < AraknosConfig.MAX_TARGETS.get() && !TitanControl.controlled(araknos) && bestTitan() != null;
        // Prefers the current target when it qualifies, otherwise the nearest qualifying entity.
        LivingEntity humanoidTarget = findHumanoidTarget(target);
        if (!hasTitanToHunt && now >= araknos.controlState().humanoidWebReadyAt && humanoidTarget != null) {
            beginHumanoidWeb(humanoidTarget);
            return;
        }
        // Movement falls through from guarding webbed titans, to spacing from a valid target, to
        // following the owner when more than 12 blocks away, re-checked every 20 ticks.
        if (!araknos.controlState().webs.isEmpty()) moveBehindControlledTitan(target);
        else if (target != null && TitanControl.validCombatTarget(araknos, target)) keepManipulatorRange(target);
        else if (repathTicks <= 0) { LivingEntity owner = araknos.getCombatOwner(); if (owner!=null&&araknos.distanceToSqr(owner)>12.0*12.0) araknos.getNavigation().moveTo(owner, 0.9); else araknos.getNavigation().stop(); repathTicks=20; }
        // Runs every tick no action started and may start the melee action for the next tick.
        updateEmergencyMelee(target);
    }

    private void tickAction() {
        actionTicks++;
        // The begin methods set 1 and this method increments first, so the effect lands 8 ticks
        // after a cast starts; the target is revalidated because it may have died, left or broken
        // sight meanwhile.
        if (actionTicks == 9) {
            if (castMode == CastMode.TITAN_CONTROL && titanCastTarget != null && TitanControl.validEnemy(araknos, titanCastTarget)) {
                TitanControl.activate(araknos, titanCastTarget);
            } else if (castMode == CastMode.HUMANOID_WEB && validHumanoidTarget(humanoidCastTarget)) {
                // The cooldown is only set when snare reports success, so a failed snare leaves
                // the web ready to retry.
                if (AraknosWebEffects.snare(araknos, humanoidCastTarget, AraknosConfig.HUMANOID_WEB_DURATION.get())) araknos.controlState().humanoidWebReadyAt = araknos.level().getGameTime() + AraknosConfig.HUMANOID_WEB_COOLDOWN.get();
            } else if (castMode == CastMode.EMERGENCY_MELEE && humanoidCastTarget!=null&&TitanControl.validCombatTarget(araknos,humanoidCastTarget)&&araknos.distanceTo(humanoidCastTarget)<=meleeReach(humanoidCastTarget)&&araknos.getSensing().hasLineOfSight(humanoidCastTarget)&&araknos.performTitanAttack(humanoidCastTarget, TitanEntity.TitanAction.MELEE,false)) {
                // Passing the attacker-minus-victim offset makes vanilla knockback push the victim
                // away from the attacker.
                humanoidCastTarget.knockback(1.1,araknos.getX()-humanoidCastTarget.getX(),araknos.getZ()-humanoidCastTarget.getZ());
            }
        }
        // At step 20 the pose returns to IDLE and all cast fields reset, freeing tick to choose
        // again.
        if (actionTicks >= 20) { actionTicks = 0; araknos.setTitanAction(TitanEntity.TitanAction.IDLE); clearCast(); }
    }

    /**
     * Blocked while the entity is itself controlled, during the mastermind cooldown, or once its
     * webs reach MAX_TARGETS.
     */
    private boolean canCastControl(long now) { return !TitanControl.controlled(araknos) && now >= araknos.controlState().mastermindReadyAt && araknos.controlState().webs.size() < AraknosConfig.MAX_TARGETS.get(); }
    private void beginTitanControl(TitanEntity titan) { titanCastTarget=titan; humanoidCastTarget=null; castMode=CastMode.TITAN_CONTROL; actionTicks=1; araknos.getNavigation().stop(); araknos.getLookControl().setLookAt(titan,55F,55F); araknos.setTitanAction(TitanEntity.TitanAction.RANGED); }
    /**
     * Compares squared distances; a range of 16 allows a squared distance up to 256.
     */
    private boolean validHumanoidTarget(LivingEntity entity) { if(!(entity instanceof Player)&&!(entity instanceof SeekerNpcEntity)) return false; double range=AraknosConfig.HUMANOID_WEB_RANGE.get(); return TitanControl.validCombatTarget(araknos,entity)&&araknos.distanceToSqr(entity)<=range*range&&araknos.getSensing().hasLineOfSight(entity); }
    /**
     * The bounding box inflated by range is a cube; the predicate's squared check trims it to a
     * sphere before the nearest is chosen.
     */
    private LivingEntity findHumanoidTarget(LivingEntity target) { if(validHumanoidTarget(target))return target; double range=AraknosConfig.HUMANOID_WEB_RANGE.get(); return araknos.level().getEntitiesOfClass(LivingEntity.class, araknos.getBoundingBox().inflate(range), this::validHumanoidTarget).stream().min(Comparator.comparingDouble(araknos::distanceToSqr)).orElse(null); }
    private void beginHumanoidWeb(LivingEntity entity) { humanoidCastTarget=entity; titanCastTarget=null; castMode=CastMode.HUMANOID_WEB; actionTicks=1; araknos.getNavigation().stop(); araknos.getLookControl().setLookAt(entity,55F,55F); araknos.setTitanAction(TitanEntity.TitanAction.RANGED); }
    /**
     * Needs the cooldown elapsed, health at or under the threshold fraction (0.3 of 200 max health
     * is 60) and at least one valid combat target inside the radius.
     */
    private boolean shouldUseDefensiveBurst(long now) { if(now<araknos.controlState().defensiveWebReadyAt||araknos.getHealth()>araknos.getMaxHealth()*AraknosConfig.DEFENSIVE_HEALTH_THRESHOLD.get()) return false; return !araknos.level().getEntitiesOfClass(LivingEntity.class, araknos.getBoundingBox().inflate(AraknosConfig.DEFENSIVE_WEB_RADIUS.get()), e->TitanControl.validCombatTarget(araknos,e)).isEmpty(); }
    // Stays behind the nearest controlled titan, on the side away from whatever it is facing, strafing sideways every 30 ticks.
    private void moveBehindControlledTitan(LivingEntity target) { TitanEntity titan=araknos.controlState().webs.keySet().stream().filter(t->t.isAlive()&&!t.isRemoved()).min(Comparator.comparingDouble(araknos::distanceToSqr)).orElse(null); if(titan==null) return; LivingEntity face=target!=null&&TitanControl.validCombatTarget(araknos,target)?target:titan.getTarget(); if(face==null||!TitanControl.validCombatTarget(araknos,face)) face=titan.getOwner(); if(face!=null) araknos.getLookControl().setLookAt(face,40F,40F); if(repathTicks>0) return; Vec3 from=face==null?araknos.position().subtract(titan.position()):titan.position().subtract(face.position()); Vec3 flat=new Vec3(from.x,0,from.z); if(flat.horizontalDistanceSqr()<1.0E-5D) flat=new Vec3(1,0,0); Vec3 away=flat.normalize(); Vec3 side=new Vec3(-away.z,0,away.x).scale(((araknos.tickCount/30)&1)==0?2.0D:-2.0D); Vec3 pos=titan.position().add(away.scale(6.0D)).add(side); araknos.getNavigation().moveTo(pos.x,pos.y,pos.z,1.05D); repathTicks=10; }
    // Keeps the target at roughly 9 to 17 blocks, strafing sideways every 40 ticks.
    private void keepManipulatorRange(LivingEntity target) { araknos.getLookControl().setLookAt(target,45F,45F); if(repathTicks>0) return; double distance=araknos.distanceTo(target); Vec3 from=araknos.position().subtract(target.position()); Vec3 flat=new Vec3(from.x,0,from.z); if(flat.horizontalDistanceSqr()<1.0E-5D) flat=new Vec3(1,0,0); Vec3 away=flat.normalize(); Vec3 side=new Vec3(-away.z,0,away.x).scale(((araknos.tickCount/40)&1)==0?3.0D:-3.0D); Vec3 pos; if(distance<9.0D) pos=araknos.position().add(away.scale(6.0D)).add(side); else if(distance>17.0D) pos=target.position().add(away.scale(13.0D)).add(side); else pos=target.position().add(away.scale(distance)).add(side); araknos.getNavigation().moveTo(pos.x,pos.y,pos.z,1.05D); repathTicks=12; }
    // Melees only after being stuck (blocked or barely moving) within reach of the target for a while.
    private void updateEmergencyMelee(LivingEntity target) { if(target==null||!TitanControl.validCombatTarget(araknos,target)||araknos.distanceTo(target)>meleeReach(target)){corneredTicks=Math.max(0,corneredTicks-2);return;} corneredTicks=araknos.horizontalCollision||araknos.getDeltaMovement().horizontalDistanceSqr()<0.01D?corneredTicks+1:Math.max(0,corneredTicks-1); if(corneredTicks>=12&&meleeCooldown<=0){humanoidCastTarget=target;titanCastTarget=null;castMode=CastMode.EMERGENCY_MELEE;actionTicks=1;meleeCooldown=60;corneredTicks=0;araknos.setTitanAction(TitanEntity.TitanAction.MELEE);} }
    /**
     * Half the summed widths plus one block; widths 2.0 and 0.6 give a reach of 2.3.
     */
    private double meleeReach(LivingEntity target){return(araknos.getBbWidth()+target.getBbWidth())*0.5D+1.0D;}
    /**
     * Leaves actionTicks and the pose alone; callers reset those themselves.
     */
    private void clearCast(){castMode=CastMode.NONE;titanCastTarget=null;humanoidCastTarget=null;}
}
