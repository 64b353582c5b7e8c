/*
 * Makes hostile mobs hunt seeker NPCs and makes mobs strike back at whoever damages them. When a
 * mob joins a server level, each hostile mob that is neither a seeker NPC nor a Titan gets one
 * target goal aimed at seeker NPCs. After damage lands, a hurt hostile mob turns on its attacker.
 * A hurt seeker NPC or seeker-owned Titan rallies allied seekers and their Titans nearby. All of
 * these paths use isValidTarget, so alliance and canAttack rules apply alike.
 */
package com.jalmerel.entity;

import com.jalmerel.npc.SeekerFaction;
import com.jalmerel.npc.SeekerNpcEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

@EventBusSubscriber(modid = "huntik")
public final class CombatTargetingEvents {
    /**
     * Marks mobs that received the goal. A per-instance set stops the goal from being added twice when
     * the same mob instance rejoins the level; a reloaded mob is a new instance with rebuilt goals.
     */
    private static final String HUNTIK_NPC_TARGET_GOAL = "huntik:hostile_targets_huntik_npcs";
    /**
     * Weak keys let unloaded mobs be collected; add returns false for an instance already present,
     * and that is the duplicate guard.
     */
    private static final Set<Mob> MOBS_WITH_TARGET_GOAL = Collections.newSetFromMap(new WeakHashMap<>());

    private CombatTargetingEvents() {
    }

    @SubscribeEvent
    private static void onHostileNpcJoin(EntityJoinLevelEvent event) {
        // The set add comes last, so only a mob that passes every other check is recorded.
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof Mob mob)
                || mob instanceof SeekerNpcEntity
                || mob instanceof TitanEntity
                || !isHostileNpc(mob)
                || !MOBS_WITH_TARGET_GOAL.add(mob)) {
            return;
        }

        mob.getPersistentData().putBoolean(HUNTIK_NPC_TARGET_GOAL, true);
        // Priority 3, random interval 10, the target must be seen but need not be reachable. The
        // predicate reuses isValidTarget.
        mob.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(
                mob,
                SeekerNpcEntity.class,
                10,
                true,
                false,
                target -> isValidTarget(mob, target)
        ));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    private static void onHostileMobDamaged(LivingDamageEvent.Post event) {
        // Zero damage, such as a fully blocked hit, causes no retaliation. LOWEST priority lets
        // other listeners change the damage first.
        if (event.getNewDamage() <= 0.0F || !(event.getEntity() instanceof Mob mob) || !isHostileNpc(mob) || !mob.isAlive()) {
            return;
        }

        Entity source = event.getSource().getEntity();
        Entity directSource = event.getSource().getDirectEntity();
        // For an arrow whose source entity is not living, the projectile's owner becomes the
        // attacker instead.
        LivingEntity attacker = resolveAttacker(source, directSource);
        if (!isValidTarget(mob, attacker)) {
            return;
        }

        // Setting last-hurt-by along with the target keeps retaliation logic that reads either
        // value in agreement.
        mob.setLastHurtByMob(attacker);
        mob.setTarget(attacker);
    }

    /**
     * Area retaliation for seekers: when a seeker NPC, or a Titan owned by one, is damaged, every faction-allied
     * seeker NPC and every Titan owned by a faction-allied seeker NPC within 48 blocks targets the attacker.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    private static void onFactionMemberDamaged(LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0.0F || !(event.getEntity().level() instanceof ServerLevel sl)) {
            return;
        }
        SeekerFaction victimFaction = factionOf(event.getEntity());
        if (victimFaction == null) {
            return; // only seekers and their Titans form the retaliation web
        }
        LivingEntity attacker = resolveAttacker(event.getSource().getEntity(), event.getSource().getDirectEntity());
        // Drops null attackers, self-inflicted damage, dead attackers and attackers in another
        // level.
        if (!isLivingTarget(attacker, event.getEntity())) {
            return;
        }

        // Allied seeker NPCs.
        for (SeekerNpcEntity crew : sl.getEntitiesOfClass(SeekerNpcEntity.class,
                event.getEntity().getBoundingBox().inflate(48.0),
                e -> e.isAlive() && victimFaction.isAlliedWith(e.faction()))) {
            // enlistAgainst checks isValidTarget again for each recruit, so a recruit allied to
            // the attacker stays out. The 48-block box also holds the victim, and the victim is
            // enlisted like any other member.
            enlistAgainst(crew, attacker);
        }
        // Titans owned by allied seeker NPCs.
        for (TitanEntity titan : sl.getEntitiesOfClass(TitanEntity.class,
                event.getEntity().getBoundingBox().inflate(48.0),
                t -> t.isAlive() && t.getOwner() instanceof SeekerNpcEntity npc
                        && victimFaction.isAlliedWith(npc.faction()))) {
            enlistAgainst(titan, attacker);
        }
    }

    /**
     * Returns null for anything that is not a seeker NPC or a Titan owned by one. That null ends
     * the retaliation early.
     */
    private static SeekerFaction factionOf(LivingEntity entity) {
        if (entity instanceof SeekerNpcEntity npc) {
            return npc.faction();
        }
        if (entity instanceof TitanEntity titan && titan.getOwner() instanceof SeekerNpcEntity owner) {
            return owner.faction();
        }
        return null;
    }

    private static void enlistAgainst(Mob mob, LivingEntity attacker) {
        if (isValidTarget(mob, attacker)) {
            mob.setLastHurtByMob(attacker);
            mob.setTarget(attacker);
        }
    }

    /**
     * Any Enemy or MONSTER-category mob counts as hostile. A seeker NPC counts only when its
     * faction reports hostile().
     */
    public static boolean isHostileNpc(Mob mob) {
        return mob instanceof Enemy
                || mob.getType().getCategory() == MobCategory.MONSTER
                || mob instanceof SeekerNpcEntity seekerNpc && seekerNpc.faction().hostile();
    }

    /**
     * The causing entity is preferred. Returns null when neither the causing entity nor a
     * projectile owner is living.
     */
    private static LivingEntity resolveAttacker(Entity source, Entity directSource) {
        if (source instanceof LivingEntity livingSource) {
            return livingSource;
        }
        if (directSource instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    /**
     * Alliance is checked in both directions, since one side's isAlliedTo may reject what the
     * other accepts.
     */
    private static boolean isValidTarget(Mob attacker, LivingEntity target) {
        return isLivingTarget(target, attacker)
                && !attacker.isAlliedTo(target)
                && !target.isAlliedTo(attacker)
                && attacker.canAttack(target);
    }

    /**
     * Accepts a null target, so callers may pass an unresolved attacker straight in.
     */
    private static boolean isLivingTarget(LivingEntity target, LivingEntity attacker) {
        return target != null
                && target != attacker
                && target.isAlive()
                && !target.isRemoved()
                && target.level() == attacker.level();
    }
}
