package com.jalmerel.npc.ai;

import com.jalmerel.entity.FogMonsterEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.spell.ArmorbrandManager;
import com.jalmerel.spell.HonorguardManager;
import com.jalmerel.spell.HyperstrideManager;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.catalog.BuffManager;
import com.jalmerel.spell.catalog.FieldManager;
import com.jalmerel.spell.catalog.FistManager;
import com.jalmerel.spell.catalog.RestraintManager;
import com.jalmerel.titan.TitanControl;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * The tactical picture for ONE decision, computed lazily so the many small checks below only pay for
 * the world scans they actually use.
 */
public final class CombatContext {

    public enum Range { MELEE, CLOSE, MID, LONG, VERY_LONG }
    public enum Health { HEALTHY, PRESSURED, DANGER, CRITICAL }
    public enum Threat { NONE, LOW, MEDIUM, HIGH, EXTREME }

    public final ServerLevel level;
    public final SeekerNpcEntity npc;
    public final SeekerCombatProfile profile;
    public final SeekerCombatBrain brain;
    public final long now;
    @Nullable public final LivingEntity target;

    public final double distance;
    public final Range range;
    public final double healthFraction;
    public final Health health;
    public final double energy;
    public final double maxEnergy;
    /** Energy held back from optional spells (pool × profile reserve), scaled by tier discipline in energyFor. */
    public final double reserve;
    public final Threat threat;

    public final boolean targetRestrained;
    public final boolean targetAirborne;
    /** Moving away from us while we are far. */
    public final boolean targetFleeing;
    public final boolean targetShielded;
    public final boolean targetIsTitan;
    public final boolean targetIsSeeker;
    public final boolean targetFast;
    public final boolean falling;
    public final boolean inWater;
    public final boolean selfShielded;
    public final boolean selfRestrained;

    // Lazily filled caches.
    private Boolean los;
    private List<LivingEntity> enemiesNear;
    private List<LivingEntity> alliesNear;
    private List<TitanEntity> ownTitans;
    private Integer cluster;
    private Integer alliesAtTarget;
    private LivingEntity injuredAlly;
    private boolean injuredAllyDone;
    private Boolean projectileThreat;
    private Boolean fogMonsterActive;

    /**
     * Scans and line of sight are not done here; they run on first use and are then cached, so one
     * context serves one decision and goes stale after that.
     */
    CombatContext(ServerLevel level, SeekerNpcEntity npc, SeekerCombatProfile profile,
            SeekerCombatBrain brain, @Nullable LivingEntity target) {
        this.level = level;
        this.npc = npc;
        this.profile = profile;
        this.brain = brain;
        this.now = level.getGameTime();
        this.target = target;

        // With no target the distance is MAX_VALUE, which places the range at VERY_LONG.
        this.distance = target == null ? Double.MAX_VALUE : Math.sqrt(npc.distanceToSqr(target));
        // Range bounds include their upper edge: 3.0 is MELEE and 7.0 is CLOSE.
        this.range = distance <= 3.0 ? Range.MELEE : distance <= 7.0 ? Range.CLOSE
                : distance <= 16.0 ? Range.MID : distance <= 30.0 ? Range.LONG : Range.VERY_LONG;

        // The divisor is at least 1 so a zero max health cannot divide by zero.
        this.healthFraction = npc.getHealth() / Math.max(1.0f, npc.getMaxHealth());
        this.health = healthFraction > 0.7 ? Health.HEALTHY : healthFraction > 0.4 ? Health.PRESSURED
                : healthFraction > 0.2 ? Health.DANGER : Health.CRITICAL;

        SeekerData data = npc.getData(ModAttachments.SEEKER_DATA);
        this.energy = data.energy();
        // The max energy floor of 1 keeps the reserve valid when the pool is zero.
        this.maxEnergy = Math.max(1, data.maxEnergy());
        this.reserve = maxEnergy * profile.energyReserve();

        this.targetIsTitan = target instanceof TitanEntity;
        this.targetIsSeeker = target instanceof SeekerNpcEntity || target instanceof Player;
        this.targetRestrained = target != null && RestraintManager.isHeld(target);
        // Titans get a taller 2.5 block margin unless flying; other targets count as airborne at
        // more than 1.5 blocks above us.
        this.targetAirborne = target != null && !target.onGround() && !target.isInWater()
                && !target.onClimbable() && (target instanceof TitanEntity titan
                    ? (titan.definition().isFlying() || target.getY() - npc.getY() > 2.5)
                    : target.getY() - npc.getY() > 1.5);

        Vec3 motion = target == null ? Vec3.ZERO : target.getDeltaMovement();
        double horizontal = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        // 0.22 blocks per tick horizontally is about 4.4 blocks per second.
        this.targetFast = horizontal > 0.22 || (target != null && (target.isSprinting()
                || HyperstrideManager.isActive(target)));
        // The target's velocity is projected onto the direction from us to it; the 7 block limit
        // keeps close sidestepping from counting as fleeing.
        this.targetFleeing = target != null && motion.dot(
                target.position().subtract(npc.position()).normalize()) > 0.08 && distance > 7.0;
        this.targetShielded = target != null && isShielded(target);

        this.falling = !npc.onGround() && npc.fallDistance > 4.0f && !npc.isInWater();
        this.inWater = npc.isUnderWater();
        this.selfShielded = isShielded(npc);
        this.selfRestrained = RestraintManager.isHeld(npc);

        this.threat = assessThreat(target);
    }

    /** Whether the entity already has some defensive wall up. */
    public static boolean isShielded(LivingEntity entity) {
        return HonorguardManager.isActive(entity) || ArmorbrandManager.isActive(entity)
                || BuffManager.has(entity, SpellDefinition.STORMSHIELD)
                || FieldManager.find(entity, SpellDefinition.STORMSHIELD) != null
                || FieldManager.find(entity, SpellDefinition.EARTHBAND) != null
                || FieldManager.find(entity, SpellDefinition.BLASTEATER) != null
                || FieldManager.find(entity, SpellDefinition.OVERSHIELD) != null;
    }

    /** How dangerous the target is right now, on one scale. Wardens, the Ender Dragon, the Wither,
     *  strong Titans and swarms all read as "something I should not face naked". */
    private Threat assessThreat(@Nullable LivingEntity target) {
        if (target == null) return Threat.NONE;
        // Scanning for a swarm here runs the enemiesNear query during construction, so that cache
        // is always filled.
        int swarm = enemiesNear().size();
        if (target instanceof TitanEntity titan) {
            // A controlled Titan that is not after us is a lesser worry; otherwise it is a boss-level fight.
            if (TitanControl.controlled(titan) && titan.getTarget() != npc) return Threat.MEDIUM;
            // A legendary or 300 max health Titan is EXTREME whatever the swarm size.
            return titan.definition().isLegendary() || titan.getMaxHealth() >= 300 ? Threat.EXTREME : Threat.HIGH;
        }
        if (target instanceof Player || target instanceof SeekerNpcEntity) {
            return swarm >= 4 ? Threat.EXTREME : Threat.HIGH;
        }
        if (target instanceof EnderDragon
                || target instanceof WitherBoss
                || target instanceof Warden) {
            return Threat.EXTREME;
        }
        if (swarm >= 5) return Threat.EXTREME;
        if (target.getMaxHealth() >= 80.0f || swarm >= 3) return Threat.HIGH;
        if (target.getMaxHealth() >= 30.0f || swarm >= 2) return Threat.MEDIUM;
        return Threat.LOW;
    }

    /** True when this is not a fight to do casually. */
    public boolean serious() {
        return threat.ordinal() >= Threat.HIGH.ordinal();
    }

    // ---- geometry / queries ----

    public boolean los() {
        if (los == null) los = target != null && npc.getSensing().hasLineOfSight(target);
        return los;
    }

    /** Hostiles near us: the target, and valid targets that are after us or our allies or last hurt us. */
    public List<LivingEntity> enemiesNear() {
        // Besides the target, an entity counts only if it is a valid target and either a mob aimed
        // at us or an ally, or the last mob to hurt us.
        if (enemiesNear == null) enemiesNear = level.getEntitiesOfClass(LivingEntity.class,
                npc.getBoundingBox().inflate(16), e -> e != npc && e.isAlive()
                        && (e == target || (npc.isValidCombatTarget(e)
                            && (e instanceof Mob m && m.getTarget() != null && (m.getTarget() == npc || npc.isAlliedTo(m.getTarget()))
                                || e == npc.getLastHurtByMob()))));
        return enemiesNear;
    }

    /** Friendly entities near us — allies and our own Titans. */
    public List<LivingEntity> alliesNear() {
        if (alliesNear == null) alliesNear = level.getEntitiesOfClass(LivingEntity.class,
                npc.getBoundingBox().inflate(14), e -> e != npc && e.isAlive()
                        && (npc.isAlliedTo(e) || (e instanceof TitanEntity t && npc.getUUID().equals(t.getOwnerUUID()))));
        return alliesNear;
    }

    /** Our own living Titans that are not under control. */
    public List<TitanEntity> ownTitans() {
        if (ownTitans == null) ownTitans = level.getEntitiesOfClass(TitanEntity.class,
                npc.getBoundingBox().inflate(32), t -> t.isAlive() && npc.getUUID().equals(t.getOwnerUUID())
                        && !TitanControl.controlled(t));
        return ownTitans;
    }

    /** Enemies within 4.5 blocks of the target, counted as at least one. */
    public int cluster() {
        if (cluster == null) {
            // With no target nothing is cached, so each call returns 0 again.
            if (target == null) return 0;
            int count = 0;
            for (LivingEntity e : enemiesNear()) {
                if (e.distanceToSqr(target) <= 4.5 * 4.5) count++;
            }
            // The minimum of 1 counts the target itself even if it was missing from the scan.
            cluster = Math.max(1, count);
        }
        return cluster;
    }

    /** Allies within 4.5 blocks of the target. */
    public int alliesAtTarget() {
        if (alliesAtTarget == null) {
            int count = 0;
            if (target != null) for (LivingEntity e : alliesNear()) {
                if (e.distanceToSqr(target) <= 4.5 * 4.5) count++;
            }
            alliesAtTarget = count;
        }
        return alliesAtTarget;
    }

    /** The most-wounded ally in healing reach (pressured or worse), if any. */
    @Nullable
    public LivingEntity injuredAlly() {
        if (!injuredAllyDone) {
            injuredAllyDone = true;
            // Starting at 0.7 means only allies at or below 70% health qualify, matching the
            // PRESSURED band.
            float worst = 0.7f;
            for (LivingEntity e : alliesNear()) {
                // Only allies within 12 blocks count, a tighter limit than the 14 block ally scan.
                if (npc.distanceToSqr(e) > 12 * 12) continue;
                float frac = e.getHealth() / Math.max(1, e.getMaxHealth());
                if (frac < worst) {
                    worst = frac;
                    injuredAlly = e;
                }
            }
        }
        return injuredAlly;
    }

    /** A projectile hit us recently or is inbound, or a distant Seeker target is casting. */
    public boolean projectileThreat() {
        if (projectileThreat == null) {
            // 60 ticks is three seconds since the last projectile hit.
            boolean result = now - brain.lastProjectileHitTick() < 60;
            if (!result) {
                for (Projectile p : level.getEntitiesOfClass(Projectile.class,
                        npc.getBoundingBox().inflate(12), p -> p.getOwner() != npc
                                && (p.getOwner() == null || !npc.isAlliedTo(p.getOwner())))) {
                    Vec3 to = npc.getBoundingBox().getCenter().subtract(p.position());
                    // A projectile counts only if it moves faster than 0.2 blocks per tick and
                    // heads within about 32 degrees of our center (cosine 0.85).
                    if (p.getDeltaMovement().lengthSqr() > 0.04
                            && p.getDeltaMovement().normalize().dot(to.normalize()) > 0.85) {
                        result = true;
                        break;
                    }
                }
            }
            if (!result && target != null && distance > 8.0
                    && target instanceof SeekerNpcEntity ts && ts.isCastingAnimation()) {
                result = true;
            }
            projectileThreat = result;
        }
        return projectileThreat;
    }

    /** We are burning or just were, or a nearby target brings fire. */
    public boolean fireThreat() {
        // Not cached: fire, mental and melee threats are checked fresh on every call.
        if (npc.isOnFire() || now - brain.lastFireHitTick() < 100) return true;
        return target != null && distance < 10 && (target.isOnFire()
                || BuffManager.has(target, SpellDefinition.ARMORBURN)
                || (FistManager.isArmed(target) && distance < 5));
    }

    /** A mental attack already touched us, or the target is a Seeker who can still throw one. */
    public boolean mentalThreat() {
        if (now - brain.lastMentalHitTick() < 200) return true;
        if (target instanceof SeekerNpcEntity t && distance < 16) {
            SeekerCombatProfile tp = t.combatProfile();
            if (tp != null) {
                for (SpellDefinition s : tp.known()) {
                    if (SpellAiMeta.of(s).is(SpellAiMeta.Cat.MENTAL)) return true;
                }
            }
        }
        return false;
    }

    /** The target is close and after us, or hit us in melee recently. */
    public boolean meleeThreat() {
        if (target == null) return false;
        if (distance < 3.5 && (!(target instanceof Mob m) || m.getTarget() == npc)) return true;
        return now - brain.lastMeleeHitTick() < 40;
    }

    /** Whether an entity has any harmful effect or is restrained. */
    public boolean debuffed(LivingEntity entity) {
        if (RestraintManager.isHeld(entity)) return true;
        for (MobEffectInstance e : entity.getActiveEffects()) {
            if (!e.getEffect().value().isBeneficial()) return true;
        }
        return false;
    }

    /** Whether a fog monster we own is alive nearby. */
    public boolean fogMonsterActive() {
        if (fogMonsterActive == null) fogMonsterActive = !level.getEntitiesOfClass(FogMonsterEntity.class,
                npc.getBoundingBox().inflate(40), f -> f.isAlive() && f.owner() == npc).isEmpty();
        return fogMonsterActive;
    }

    /** Whether this cost may be spent: always when urgent, reserve-gated otherwise. */
    public boolean energyFor(int cost, boolean urgent) {
        // The 1e-6 margin keeps float rounding from rejecting a cost equal to the energy left.
        if (energy + 1e-6 < cost) return false;
        if (urgent) return true;
        // Non-urgent spending must leave at least the reserve scaled by tier discipline: with a
        // 100 pool, 0.2 reserve and 0.5 discipline, 10 energy must stay.
        return energy - cost >= reserve * profile.tier().discipline - 1e-6;
    }
}
