/*
 * Lets a tamed, non-sitting Titan target the nearest Titan with a different owner that is going
 * after its living owner, either directly or through that Titan's Mob owner. canUse scans a
 * 48-block box every 5 to 9 calls, and start sets the threat as the target. canContinueToUse then
 * keeps it while it is alive, not recalling, still foreign and within 96 blocks, without checking
 * again whether it still threatens the owner.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/** Allows a tamed Titan to defend its owner from a foreign Titan. */
public final class ProtectOwnerFromTitanGoal extends Goal {
    private static final double SEARCH_RANGE = 48.0;
    /**
     * Twice the search range, so a threat that steps outside the scan box is still pursued.
     */
    private static final double PURSUIT_RANGE_SQR = 96.0 * 96.0;

    private final TitanEntity titan;
    @Nullable private TitanEntity threat;
    private int scanCooldown;

    public ProtectOwnerFromTitanGoal(TitanEntity titan) {
        this.titan = titan;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (titan.isRecalling() || !titan.isTame() || titan.isOrderedToSit()) return false;
        LivingEntity owner = titan.getOwner();
        if (owner == null || !owner.isAlive()) return false;
        if (--scanCooldown > 0) return false;
        scanCooldown = 5 + titan.getRandom().nextInt(5);
        threat = titan.level().getEntitiesOfClass(TitanEntity.class,
                        titan.getBoundingBox().inflate(SEARCH_RANGE),
                        candidate -> isForeign(candidate) && !candidate.isRecalling()
                                && threatensOwner(candidate, owner)
                                && !titan.isAlliedTo(candidate))
                .stream()
                .min(Comparator.comparingDouble(titan::distanceToSqr))
                .orElse(null);
        return threat != null;
    }

    @Override
    public boolean canContinueToUse() {
        return threat != null && threat.isAlive() && !threat.isRecalling()
                && isForeign(threat)
                && titan.distanceToSqr(threat) <= PURSUIT_RANGE_SQR;
    }

    @Override
    public void start() {
        titan.setTarget(threat);
    }

    @Override
    public void stop() {
        // Clears the target only when this goal set it, leaving a target chosen elsewhere in
        // place.
        if (titan.getTarget() == threat) titan.setTarget(null);
        threat = null;
    }

    private boolean isForeign(TitanEntity candidate) {
        if (candidate == titan || !candidate.isAlive()) return false;
        UUID ownId = titan.getOwnerUUID();
        // When this Titan has no owner UUID, every other living Titan counts as foreign.
        // Otherwise, Titans whose owner UUIDs match are on the same side.
        return ownId == null || !ownId.equals(candidate.getOwnerUUID());
    }

    private static boolean threatensOwner(TitanEntity candidate, LivingEntity owner) {
        if (candidate.getTarget() == owner) return true;
        // Also counts a Titan whose owner is a Mob that targets our owner.
        return candidate.getOwner() instanceof Mob mob && mob.getTarget() == owner;
    }
}
