package com.jalmerel.artifact.piedpipe;

import com.jalmerel.entity.TitanEntity;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Tracks which Titans belong to one swarm, and which of them are clones.
 */
public final class PiedPipeSwarm {
    public static final String SWARM_ID = "huntik.swarm_id";
    public static final String CLONE = "huntik.swarm_clone";

    private PiedPipeSwarm() {
    }

    /** Marks a clone as part of its original's swarm. */
    public static void markClone(TitanEntity original, TitanEntity clone) {
        // Copies the original's swarm id, which is the original's own UUID if it has none stored,
        // so clones of clones share one swarm.
        clone.getPersistentData().putUUID(SWARM_ID, swarmId(original));
        clone.getPersistentData().putBoolean(CLONE, true);
    }

    /**
     * A Titan with no stored swarm id is a swarm of one, keyed by its own UUID.
     */
    public static UUID swarmId(TitanEntity titan) {
        return titan.getPersistentData().hasUUID(SWARM_ID)
                ? titan.getPersistentData().getUUID(SWARM_ID) : titan.getUUID();
    }

    public static boolean isClone(TitanEntity titan) {
        // Reads false when the flag was never written.
        return titan.getPersistentData().getBoolean(CLONE);
    }

    /** Clones recognise kin; independent wild swarms are strangers. */
    public static boolean sameSwarm(TitanEntity titan, @Nullable TitanEntity other) {
        // A null other is never in the same swarm.
        return other != null && swarmId(titan).equals(swarmId(other));
    }

    /** A creature the pipe holds has no will of its own to gather a swarm with. */
    public static boolean maySwarm(TitanEntity titan) {
        return !PiedPipe.compelled(titan);
    }
}
