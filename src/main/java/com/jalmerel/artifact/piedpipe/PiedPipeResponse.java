package com.jalmerel.artifact.piedpipe;

/**
 * What the pipe's notes do to one specific Titan.
 */
public enum PiedPipeResponse {
    /** An ordinary entrancing. */
    DEFAULT_CHARM,
    /** Gremlow's own response. */
    GREMLOW_RECALL,
    /** An unowned Conquistador's own response. */
    CONQUISTADOR_GUARD_OVERRIDE,
    /** Charmable, but only after long exposure. */
    RESISTANT,
    /** May not be charmed at all. */
    IMMUNE
}
