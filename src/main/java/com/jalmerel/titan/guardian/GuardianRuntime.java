package com.jalmerel.titan.guardian;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Per-guardian decision state.
 *
 * Separate from {@link GuardianSettings}: settings decide what a guardian is allowed to do, this
 * records what it has seen and where it is in the middle of doing it.
 */
public final class GuardianRuntime {

    /** The foe being remembered, if any. */
    public @Nullable UUID memory;
    /** Game time the guardian last saw the remembered foe. */
    public long memorySeenAt;

    /** Consecutive ticks with no route to the foe. */
    public int unreachableTicks;

    /** Earliest game tick the guardian may use abilities again. */
    public long phaseReadyAt;
    /** Counts ticks spent far from home. */
    public int farTicks;
    /** Which patrol point is next. */
    public int patrolIndex;
    /** Ticks spent standing at the current point before walking on. */
    public int waitTicks;

    /** Where a threat shared by the network was last seen. */
    public @Nullable BlockPos lastThreatPos;

    /**
     * Game time when lastThreatPos was recorded.
     */
    public long lastThreatAt;

    /** The last target. */
    public @Nullable UUID lastTarget;

    /** The gate this guardian is currently walking towards, if any. */
    public @Nullable BlockPos gateWaypoint;
}
