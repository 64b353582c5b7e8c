package com.jalmerel.titan.bond;

import com.jalmerel.companion.TitanBondProgress;
import com.jalmerel.titan.TitanDefinition;

/** A Titan's bonding identity: its Role and its mastery and trust feats. */
public record BondingProfile(TitanDefinition titan, BondingRole role, BondingFeat mastery, BondingFeat trust) {
    /** Bond points needed for the dial: shared regular requirement, doubled for Legendary Titans. */
    public int requiredBondPoints() {
        return requiredBondPoints(TitanBondProgress.regularRequirement());
    }

    public int requiredBondPoints(int regularRequirement) {
        // A regular requirement of 100 becomes 200 for a Legendary Titan.
        return titan.isLegendary() ? regularRequirement * 2 : regularRequirement;
    }

    /** Only Transport Titans (and Shakrit) count as transport. */
    public boolean transport() {
        // Shakrit counts as transport whatever its role.
        return role == BondingRole.TRANSPORT || titan == TitanDefinition.SHAKRIT;
    }
}
