package com.jalmerel.companion;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/** Who a companion fights, whom it helps, and how dangerous a foe is. */
public final class CompanionTargeting {

    /** How dangerous a foe is; the order runs from harmless to deadly. */
    public enum Threat { NONE, LOW, MEDIUM, HIGH, EXTREME }

    /** Allies further than this are not looked after. */
    private static final double ALLY_RANGE = 16.0D;

    private CompanionTargeting() {}

    /**
     * Whether the companion should fight {@code target}: never its allies; anyone engaged with it
     * or its owner; hostile monsters; and mobs going after it, its owner or their allies. Players
     * count only while engaged.
     */
    public static boolean isEnemy(SeekerNpcEntity npc, @Nullable LivingEntity target, @Nullable ServerPlayer owner) {
        // The ally check comes first, so an ally that hurt the companion or owner is never fought.
        if (target == null || target == npc || !target.isAlive() || isAlly(npc, target, owner)) {
            return false;
        }
        if (isEngagedThreat(npc, target, owner)) {
            return true;
        }
        // Players reach this point only when not engaged, so they are never fought here.
        if (target instanceof Player) {
            return false;
        }
        // Neutral monsters are fought only when engaged or going after the companion or an ally.
        if (target instanceof Enemy && !(target instanceof NeutralMob)) {
            return true;
        }
        if (target instanceof Mob mob) {
            LivingEntity victim = mob.getTarget();
            return victim != null && (victim == npc || isAlly(npc, victim, owner));
        }
        return false;
    }

    /** Whether {@code target} is already fighting the companion or its owner. */
    public static boolean isEngagedThreat(SeekerNpcEntity npc, @Nullable LivingEntity target, @Nullable ServerPlayer owner) {
        if (target == null || target == npc || !target.isAlive()) {
            return false;
        }
        // Being hurt by the target counts as engagement, even with no owner.
        if (npc.isEngaged(target) || npc.getLastHurtByMob() == target) {
            return true;
        }
        if (target instanceof Mob mob && (mob.getTarget() == npc || owner != null && mob.getTarget() == owner)) {
            return true;
        }
        // The owner's own fights become the companion's: whoever last hurt the owner, or whom the
        // owner last hurt.
        return owner != null && (owner.getLastHurtByMob() == target || owner.getLastHurtMob() == target);
    }

    /** The owner, the owner's other companions and pets, and the companion's own Titans. */
    public static boolean isAlly(SeekerNpcEntity npc, LivingEntity entity, @Nullable ServerPlayer owner) {
        // With no owner, only the companion itself and its own owned entities count as allies.
        if (entity == npc || owner != null && entity == owner) {
            return true;
        }
        // Another companion of the same owner is an ally, but only while an owner is given.
        if (entity instanceof SeekerNpcEntity other && other.companion() != null && owner != null
                && other.companion().isOwner(owner.getUUID())) {
            return true;
        }
        // Pets and Titans count as allies when their keeper is the companion or the owner.
        if (entity instanceof OwnableEntity owned) {
            LivingEntity keeper = owned.getOwner();
            return keeper != null && (keeper == npc || owner != null && keeper == owner);
        }
        return false;
    }

    /** The most urgent enemy around the companion, or null. */
    @Nullable
    public static LivingEntity pickEnemy(ServerLevel level, SeekerNpcEntity npc, CompanionData data,
                                         @Nullable ServerPlayer owner) {
        // Passive recruits pick no enemy at all. Companions that are not recruited ignore stance.
        if (data.isRecruited() && data.stance == CompanionData.Stance.PASSIVE) {
            return null;
        }
        // 16 is the fallback passed to the config lookup. The search area is the bounding box
        // grown by this amount in every direction, not a sphere.
        double range = CompanionConfig.get(CompanionConfig.GUARD_RADIUS, 16);
        LivingEntity best = null;
        // Starting at negative infinity lets a candidate with a negative score still win. On a
        // tie, the first candidate found is kept.
        double bestScore = Double.NEGATIVE_INFINITY;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                npc.getBoundingBox().inflate(range), e -> e != npc && npc.isValidCombatTarget(e))) {
            // Enemies already engaged skip both the defensive filter and the line-of-sight check.
            boolean engaged = isEngagedThreat(npc, candidate, owner);
            // Defensive recruits answer only foes already in the fight.
            if (data.isRecruited() && data.stance == CompanionData.Stance.DEFENSIVE && !engaged) {
                continue;
            }
            // Foes not yet fighting must be in sight.
            if (!engaged && !npc.getSensing().hasLineOfSight(candidate)) {
                continue;
            }
            double score = score(npc, owner, candidate);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Urgency of an enemy: its threat, whether it goes after the owner or the companion, and
     * nearness; higher is more urgent.
     */
    public static double score(SeekerNpcEntity npc, @Nullable ServerPlayer owner, LivingEntity enemy) {
        // For example, a HIGH foe (ordinal 3) scores 15, plus 12 for chasing the owner, plus 6 if
        // engaged. At 10 blocks away it loses 5, for a total of 28. A foe chasing the owner
        // outranks one chasing the companion by 4.
        double score = threatOf(enemy).ordinal() * 5.0D;
        if (enemy instanceof Mob mob) {
            if (owner != null && mob.getTarget() == owner) {
                score += 12.0D;
            } else if (mob.getTarget() == npc) {
                score += 8.0D;
            }
        }
        if (npc.isEngaged(enemy)) {
            score += 6.0D;
        }
        return score - Math.sqrt(npc.distanceToSqr(enemy)) * 0.5D;
    }

    /** The ally nearby with the lowest share of its health, when hurt at all; null otherwise. */
    @Nullable
    public static LivingEntity injuredAlly(ServerLevel level, SeekerNpcEntity npc, @Nullable ServerPlayer owner) {
        LivingEntity best = null;
        // With a start of 1.0 and a strict less-than, full-health allies never qualify. The result
        // is null when no ally is hurt.
        double lowest = 1.0D;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                npc.getBoundingBox().inflate(ALLY_RANGE), e -> e.isAlive() && isAlly(npc, e, owner))) {
            // Dividing by at least 1 avoids dividing by zero. For example, 6 of 20 health gives
            // 0.3.
            double ratio = candidate.getHealth() / Math.max(1.0F, candidate.getMaxHealth());
            if (ratio < lowest) {
                lowest = ratio;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Titans are HIGH, legendary ones EXTREME; players and Seekers HIGH; otherwise by max health:
     * 150 or more EXTREME, 80 or more HIGH, hostile with 30 or more MEDIUM, anything else LOW.
     */
    public static Threat threatOf(@Nullable LivingEntity enemy) {
        // Null or dead entities are no threat.
        if (enemy == null || !enemy.isAlive()) {
            return Threat.NONE;
        }
        if (enemy instanceof TitanEntity titan) {
            // A Titan with no definition counts as HIGH.
            return titan.definition() != null && titan.definition().isLegendary() ? Threat.EXTREME : Threat.HIGH;
        }
        if (enemy instanceof Player || enemy instanceof SeekerNpcEntity) {
            return Threat.HIGH;
        }
        float maxHealth = enemy.getMaxHealth();
        if (maxHealth >= 150.0F) {
            return Threat.EXTREME;
        }
        if (maxHealth >= 80.0F) {
            return Threat.HIGH;
        }
        // Non-hostile mobs under 80 health are LOW, and so are hostile ones under 30.
        return enemy instanceof Enemy && maxHealth >= 30.0F ? Threat.MEDIUM : Threat.LOW;
    }
}
