/*
 * Picks a target for a tamed, non-wild Titan from nearby Seeker NPCs and keeps it while it stays
 * detectable. canUse rescans every 5 to 9 calls and picks the nearest Seeker that passes
 * isDetectable. start puts that choice into the Titan's target slot, and canContinueToUse
 * refreshes lastSeen on each call where the target is still detectable. Detection combines
 * follow-range distance, line of sight and the faction rules in isHostileSeeker. Those same
 * faction rules also decide whether a flier keeps chasing a target it cannot see.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.npc.SeekerFaction;
import com.jalmerel.npc.SeekerNpcEntity;

import java.util.Comparator;
import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

/** Scans the area for the closest opposing Seeker and commits to pursuing them. */
public final class NearestSeekerTargetGoal extends Goal {
    private final TitanEntity titan;
    @Nullable private SeekerNpcEntity selected;
    /**
     * Counts down on each canUse call. Because it starts at zero, the first call scans at once.
     */
    private int scanCooldown;
    /**
     * Game time of the last call where the selected Seeker was detectable. Only fliers use it, to
     * keep pursuing a target that is out of sight.
     */
    private long lastSeen;

    public NearestSeekerTargetGoal(TitanEntity titan) {
        this.titan = titan;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (titan.isWild() || titan.isRecalling() || titan.getOwnerUUID() == null) return false;
        if (--scanCooldown > 0) return false;
        // nextInt(5) yields 0 to 4, so the next scan comes 5 to 9 calls later.
        scanCooldown = 5 + titan.getRandom().nextInt(5);
        selected = findClosestSeeker();
        return selected != null;
    }

    @Override
    public boolean canContinueToUse() {
        // If anything else replaces the Titan's target, this goal ends instead of taking the
        // target back.
        if (selected == null || titan.getTarget() != selected) return false;
        if (isDetectable(selected)) {
            lastSeen = titan.level().getGameTime();
            return true;
        }
        // A flier does not lose a target just by going briefly out of line of sight - it keeps
        // pursuing from the air. Ground forms, and fliers once the 30-second flight memory
        // expires, give up.
        return titan.definition().isFlying()
                && titan.level().getGameTime() - lastSeen < 600L
                && selected.isAlive()
                && !selected.isRemoved()
                && selected.level() == titan.level()
                && titan.distanceToSqr(selected) <= 48.0 * 48.0
                && isHostileSeeker(selected, titan.getOwner());
    }

    @Override
    public void start() {
        lastSeen = titan.level().getGameTime();
        titan.setTarget(selected);
    }

    @Override
    public void stop() {
        // Clears the target only when it is still the one this goal chose, so a target set by
        // another goal survives.
        if (titan.getTarget() == selected) titan.setTarget(null);
        selected = null;
    }

    @Nullable
    private SeekerNpcEntity findClosestSeeker() {
        double detectionRange = detectionRange();
        // The inflated box is a cube. The squared-distance check in isDetectable trims its corners
        // down to a sphere of the follow range.
        return titan.level().getEntitiesOfClass(SeekerNpcEntity.class,
                        titan.getBoundingBox().inflate(detectionRange), this::isDetectable).stream()
                .min(Comparator.comparingDouble(titan::distanceToSqr)).orElse(null);
    }

    private boolean isDetectable(SeekerNpcEntity entity) {
        LivingEntity owner = titan.getOwner();
        double detectionRange = detectionRange();
        // Excluding the owner matters when the owner is itself a Seeker.
        return entity != owner
                && entity.isAlive()
                && !entity.isRemoved()
                && entity.level() == titan.level()
                && titan.distanceToSqr(entity) <= detectionRange * detectionRange
                && isHostileSeeker(entity, owner)
                && titan.getSensing().hasLineOfSight(entity);
    }

    /**
     * Order matters here. An alliance with the Titan refuses first, and declared faction enmity
     * then overrides the owner's alliances and the Dante, independent and Grier exceptions. A
     * Seeker owner finally decides by its own faction or Grier stance, and any other Seeker that
     * reaches the end counts as hostile.
     */
    private boolean isHostileSeeker(SeekerNpcEntity entity, @Nullable LivingEntity owner) {
        if (entity.thorOutOfFight()) return false;
        if (titan.isAlliedTo(entity)) return false;
        if (FactionRelationService.areEnemies(titan, entity)) return true;
        if (owner != null && owner.isAlliedTo(entity)) return false;
        // Dante is only a target once triggered; independent Seekers are never engaged.
        if (entity.faction() == SeekerFaction.DANTE && !entity.isDanteTriggered()) return false;
        if (entity.faction() == SeekerFaction.INDEPENDENT) return false;
        // Grier is only engaged by a Titan without a Seeker owner when his stance is hostile
        // to players.
        if (entity.isGrier() && !(owner instanceof SeekerNpcEntity) && !entity.grierStance().hostileToPlayers()) {
            return false;
        }
        if (owner instanceof SeekerNpcEntity otherSeeker) {
            return otherSeeker.isGrier()
                    ? otherSeeker.grierStance().hostileTo(entity.faction())
                    : otherSeeker.faction().isHostileToward(entity.faction());
        }
        return true;
    }

    /**
     * Both the scan box and the distance limit read the FOLLOW_RANGE attribute, so changing that
     * attribute changes how far detection reaches.
     */
    private double detectionRange() {
        return titan.getAttributeValue(Attributes.FOLLOW_RANGE);
    }
}
