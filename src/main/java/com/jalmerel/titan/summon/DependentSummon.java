package com.jalmerel.titan.summon;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * A servant a Titan conjures on its own, tracked as a member of that Titan's summon group.
 */
public interface DependentSummon {

    /**
     * Identity shared by siblings; two servants count as siblings only when these ids are equal.
     */
    UUID parentId();

    /** Resolves the summoner, or null when it cannot be found. */
    @Nullable LivingEntity summonParent();

    UUID summonGroupId();

    String servantType();

    /** Removes this servant from the world. */
    void dissolve();

    /**
     * Null for any entity that is not a servant, and also when a servant's summoner cannot be
     * resolved.
     */
    static @Nullable LivingEntity parentOf(@Nullable Entity entity) {
        return entity instanceof DependentSummon summon ? summon.summonParent() : null;
    }

    /**
     * False when either side is null or not a servant.
     */
    static boolean siblings(@Nullable Entity first, @Nullable Entity second) {
        return first instanceof DependentSummon firstSummon && second instanceof DependentSummon secondSummon
                && firstSummon.parentId().equals(secondSummon.parentId());
    }
}
