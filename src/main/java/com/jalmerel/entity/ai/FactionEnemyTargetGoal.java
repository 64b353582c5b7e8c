/*
 * Picks a faction enemy as the attack target for an owned titan that has none. canUse gates on
 * server side, ownership, not wild, recalling or controlled, and no current target, and scans only
 * every twentieth call while the owner is within 32 blocks. The nearest visible living entity in a
 * 16-block box that FactionRelationService.areEnemies accepts becomes selected. start hands
 * selected to the titan. The goal keeps running while that same entity stays the titan's target,
 * alive, an enemy and inside a wider 24-block leash.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.titan.TitanControl;

import java.util.Comparator;
import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public final class FactionEnemyTargetGoal extends Goal {
    private static final double RANGE = 16.0D;
    private final TitanEntity titan;
    @Nullable
    private LivingEntity selected;
    /**
     * Starts at 0, so the first call decrements to -1 and scans at once; after that a scan runs on
     * every twentieth call.
     */
    private int scanCooldown;

    public FactionEnemyTargetGoal(TitanEntity titan) {
        this.titan = titan;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (titan.level().isClientSide || titan.isWild() || titan.isRecalling() || titan.getOwnerUUID() == null
                || TitanControl.controlled(titan) || titan.getTarget() != null) {
            return false;
        }
        if (--scanCooldown > 0) {
            return false;
        }
        scanCooldown = 20;
        LivingEntity owner = titan.getOwner();
        // Squared compare: 32 * 32 = 1024, so an owner more than 32 blocks away suppresses the
        // scan but still spends the cooldown.
        if (owner == null || owner.distanceToSqr(titan) > 32.0D * 32.0D) {
            return false;
        }
        // The query area is a box grown by 16 on every side, not a sphere, and ties are broken by
        // squared distance to the titan.
        selected = titan.level().getEntitiesOfClass(LivingEntity.class, titan.getBoundingBox().inflate(RANGE), this::valid).stream()
                .min(Comparator.comparingDouble(titan::distanceToSqr)).orElse(null);
        return selected != null;
    }

    private boolean valid(LivingEntity e) {
        if (e == titan || !e.isAlive() || e.isRemoved() || !titan.getSensing().hasLineOfSight(e)) {
            return false;
        }
        // Players are skipped in creative or spectator mode, or when the server is absent or has
        // PvP disabled.
        if (e instanceof Player player
                && (player.isCreative() || player.isSpectator() || titan.level().getServer() == null
                || !titan.level().getServer().isPvpAllowed())) {
            return false;
        }
        return FactionRelationService.areEnemies(titan, e);
    }

    @Override
    public boolean canContinueToUse() {
        // The leash is 24 blocks (576 squared), wider than the 16-block scan, so a target stepping
        // just outside scan range is not dropped at once.
        return selected != null && selected.isAlive() && titan.getTarget() == selected
                && titan.distanceToSqr(selected) < (RANGE + 8.0D) * (RANGE + 8.0D)
                && FactionRelationService.areEnemies(titan, selected);
    }

    @Override
    public void start() {
        titan.setTarget(selected);
    }

    @Override
    public void stop() {
        // Clears the titan's target only if it is still ours, so a target set meanwhile by another
        // goal survives.
        if (titan.getTarget() == selected) {
            titan.setTarget(null);
        }
        selected = null;
    }
}
