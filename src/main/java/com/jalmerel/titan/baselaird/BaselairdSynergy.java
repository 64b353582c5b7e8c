/*
 * Returns a duration multiplier for a Dendras titan: the synergy value when a living,
 * non-recalling Baselaird with the same owner is near, and 1.0 otherwise.
 */
package com.jalmerel.titan.baselaird;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanDefinition;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class BaselairdSynergy {

    public static final ResourceLocation DENDRAS_SYNERGY = ResourceLocation.fromNamespaceAndPath(
        "huntik",
        "baselaird_dendras_synergy"
    );

    private BaselairdSynergy() {
    }

    public static double dendrasControlDuration(TitanEntity titan) {
        if (titan.definition() != TitanDefinition.DENDRAS) {
            return 1.0;
        }

        // An unowned Dendras gets no synergy, since a shared owner is what pairs the two titans.
        UUID owner = titan.getOwnerUUID();
        if (owner == null) {
            return 1.0;
        }

        // The search box is the titan's bounding box grown by the range on every side, so it
        // reaches 24 blocks past each face.
        boolean baselairdNearby = !titan.level().getEntitiesOfClass(
            TitanEntity.class,
            titan.getBoundingBox().inflate(BaselairdTuning.DENDRAS_SYNERGY_RANGE),
            other -> other.definition() == TitanDefinition.BASELAIRD
                && owner.equals(other.getOwnerUUID())
                && other.isAlive()
                && !other.isRecalling()
        ).isEmpty();

        return baselairdNearby
            ? BaselairdTuning.DENDRAS_SYNERGY_DURATION_MULTIPLIER
            : 1.0;
    }
}
