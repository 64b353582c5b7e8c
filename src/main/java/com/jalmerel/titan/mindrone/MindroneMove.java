package com.jalmerel.titan.mindrone;

/**
 * The Mindrone's current motion state.
 */
public enum MindroneMove {
    /** On the ground. */
    GROUND,
    /** Climbing a wall. */
    CLIMBING,
    /** Clinging to a wall. */
    WALL_CLING,
    /** Hovering. */
    LEVITATING;

    /** The move for an ordinal, or GROUND when out of range. */
    public static MindroneMove byId(int id) {
        // Ids are the enum ordinals, so reordering the constants changes what stored ids decode
        // to.
        MindroneMove[] values = values();
        return id >= 0 && id < values.length ? values[id] : GROUND;
    }

    /**
     * Climbing and clinging count as on the wall; hovering and ground do not.
     */
    public boolean onWall() {
        return this == CLIMBING || this == WALL_CLING;
    }
}
