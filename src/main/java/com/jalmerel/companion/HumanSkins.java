package com.jalmerel.companion;

import net.minecraft.util.RandomSource;

/**
 * Skin indices for humans: each background has {@link #PER_GENDER} male then {@link #PER_GENDER}
 * female variants, numbered by background in declaration order.
 */
public final class HumanSkins {

    private static final int PER_GENDER = 4;

    private HumanSkins() {}

    public static int pick(RandomSource random, CompanionData.Background background, boolean female) {
        // For example, background ordinal 2 with a female human gives indices 20 to 23. Reordering
        // Background moves every human's skin.
        return (background.ordinal() * 2 + (female ? 1 : 0)) * PER_GENDER + random.nextInt(PER_GENDER);
    }
}
