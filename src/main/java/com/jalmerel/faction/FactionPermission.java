/*
 * Maps each faction rank to the actions it may perform. Leaders get all eight permissions,
 * officers get four, and members get none.
 */
package com.jalmerel.faction;

import java.util.EnumSet;
import java.util.Set;

public enum FactionPermission {
    INVITE, KICK, PROMOTE, RELATIONS, SET_HOME, SETTINGS, DISBAND, TRANSFER;

    private static final Set<FactionPermission> LEADER = EnumSet.allOf(FactionPermission.class);
    private static final Set<FactionPermission> OFFICER =
            EnumSet.of(INVITE, KICK, RELATIONS, SET_HOME);

    public static boolean has(FactionRank rank, FactionPermission permission) {
        // A null rank, for example a player with no membership, has no permissions.
        if (rank == null) return false;
        return switch (rank) {
            case LEADER -> LEADER.contains(permission);
            case OFFICER -> OFFICER.contains(permission);
            case MEMBER -> false;
        };
    }

    /** A leader can never be kicked; otherwise the actor needs KICK and a higher rank. */
    public static boolean canKick(FactionRank actor, FactionRank target) {
        // The permission check comes first, so a null actor returns false before outranks is
        // called. An officer may kick a member, but not another officer, because equal ranks do
        // not outrank each other.
        return has(actor, KICK) && target != FactionRank.LEADER && actor.outranks(target);
    }
}
