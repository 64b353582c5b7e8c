package com.jalmerel.artifact.piedpipe;

/**
 * How readily a Titan falls under the pipe.
 */
public enum PiedPipeSusceptibility {
    /** Conquistadores, Gremlow, and other bespoke responses. */
    SPECIAL,
    /**
     * Order runs from most to least susceptible.
     */
    HIGH,
    NORMAL,
    LOW,
    IMMUNE
}
