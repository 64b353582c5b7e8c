package com.jalmerel.artifact.nullifier;

/**
 * Control tiers for the Necklace of Tutankhamun.
 *
 * <ul>
 *   <li>{@link #LESSER} — low-tier Nullifier.</li>
 *   <li>{@link #STANDARD} — ordinary Nullifier.</li>
 *   <li>{@link #GREATER} — controlled for the greater-tier duration.</li>
 *   <li>{@link #SOVEREIGN} — sovereign Nullifiers.</li>
 *   <li>{@link #UNCONTROLLABLE} — never accepts Dominion.</li>
 * </ul>
 */
public enum NullifierTier {
    /**
     * Order is not read anywhere shown; tiers are matched by name, not by ordinal.
     */
    LESSER,
    STANDARD,
    GREATER,
    SOVEREIGN,
    UNCONTROLLABLE;
}
