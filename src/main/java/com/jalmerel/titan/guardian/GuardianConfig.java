package com.jalmerel.titan.guardian;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Optional global config for Titan Guardian Anchors. Compact by design: the main limit is the
 * per-player Seeker Level capacity.
 */
public final class GuardianConfig {

    public static final ModConfigSpec SPEC;

    /** Optional hard cap on guardians per player; 0 = no extra cap beyond Seeker Level capacity. */
    public static final ModConfigSpec.IntValue MAX_PER_PLAYER;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // push must pair with the pop below; options defined in between land under "guardian".
        b.comment("Titan Guardian Anchors.").push("guardian");
        MAX_PER_PLAYER =
                b.comment(
                                "Optional hard cap on Guardian Capacity per player (on top of the Seeker"
                                        + " Level capacity 1-6). 0 = no extra cap.")
                        .defineInRange("maxGuardianTitansPerPlayer", 0, 0, 1000);
        b.pop();
        SPEC = b.build();
    }

    private GuardianConfig() {}

    /** The config cap, or 0 when the config hasn't been loaded yet. */
    public static int maxPerPlayer() {
        try {
            // Reading a spec before it is loaded throws IllegalStateException; startup callers get
            // 0 here, meaning no extra cap.
            return MAX_PER_PLAYER.get();
        } catch (IllegalStateException e) {
            return 0;
        }
    }
}
