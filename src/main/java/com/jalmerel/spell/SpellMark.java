package com.jalmerel.spell;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanControl;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Server-side record of the entity each player has marked as a target for their Titans.
 * One mark per player, keyed by the player's UUID.
 */
public final class SpellMark {
    /** Maximum distance from the player at which a mark is still handed out. */
    public static final double REACH = 48.0D;

    /**
     * Keyed by player UUID to the target's UUID, not the entity, so a mark never holds an entity
     * reference; a concurrent map because it is shared across all players.
     */
    private static final Map<UUID, UUID> MARKS = new ConcurrentHashMap<>();

    private SpellMark() {
    }

    /**
     * Stores the looked-at entity as this player's mark. A fresh mark replaces the old one.
     * Allies and the player's own Titans are never marked.
     */
    public static void mark(@Nullable Entity origin, @Nullable Entity lookedAt) {
        // Only a server player may mark, only a living entity may be marked, and a player can
        // never mark itself.
        if (!(origin instanceof ServerPlayer player) || !(lookedAt instanceof LivingEntity target) || target == origin) {
            return;
        }
        if (!target.isAlive() || target.isAlliedTo(player) || player.isAlliedTo(target)) {
            return;
        }
        if (target instanceof TitanEntity targetTitan) {
            if (player.getUUID().equals(targetTitan.getOwnerUUID())) {
                return;
            }
        }
        // A put replaces any earlier mark, so each player holds at most one.
        MARKS.put(player.getUUID(), target.getUUID());
    }

    /**
     * The living mark for this player, when it is still worth hitting: in the world, inside
     * {@link #REACH}, a valid combat target for the summon, not allied to it, and not a recalling
     * Titan or one of the player's own. A mark that is gone or dead is dropped.
     */
    @Nullable
    public static LivingEntity markFor(ServerPlayer player, TitanEntity summon) {
        UUID markId = MARKS.get(player.getUUID());
        // With no mark, or when the player is not in a server level, there is nothing to resolve.
        if (markId == null || !(player.level() instanceof ServerLevel level)) {
            return null;
        }
        // Only a gone, non-living, dead or removed target clears the mark; the later checks return
        // null but keep it, so a target that walks back into reach or stops being allied becomes
        // valid again.
        if (!(level.getEntity(markId) instanceof LivingEntity target) || !target.isAlive() || target.isRemoved()) {
            MARKS.remove(player.getUUID());
            return null;
        }
        // Squared distances avoid a square root: REACH 48 compares against 2304.
        if (player.distanceToSqr(target) > REACH * REACH) {
            return null;
        }
        if (!TitanControl.validCombatTarget(summon, target) || summon.isAlliedTo(target) || target.isAlliedTo(summon)) {
            return null;
        }
        if (target instanceof TitanEntity markedTitan
                && (markedTitan.isRecalling() || player.getUUID().equals(markedTitan.getOwnerUUID()))) {
            return null;
        }
        return target;
    }

    /**
     * Drops the owner's mark; a missing entry is a no-op.
     */
    public static void forget(UUID ownerId) {
        MARKS.remove(ownerId);
    }
}
