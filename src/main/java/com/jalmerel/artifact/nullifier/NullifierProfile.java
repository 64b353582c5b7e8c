package com.jalmerel.artifact.nullifier;

/**
 * Classification of a Nullifier for control purposes.
 *
 * <p>When the entity implements this, it is authoritative over the tag-based fallback in
 * {@link Nullifiers}; entities that cannot be given an interface can instead be classified by
 * entity type tags under {@code huntik:nullifier_*}.
 */
public interface NullifierProfile {
    /** Which control tier this Nullifier is. */
    NullifierTier nullifierControlTier();

    /** Ticks this Nullifier stays controlled; a value of 0 or less falls back to the config. */
    default int nullifierControlTicks() {
        // Returning -1 makes Nullifiers.controlTicks use the tier's configured duration.
        return -1;
    }
}
