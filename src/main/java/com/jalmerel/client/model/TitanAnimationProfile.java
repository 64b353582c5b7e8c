/*
 * Chooses a clip in two steps: an action-specific clip for the definition, and otherwise a clip
 * for moving or standing still.
 */
package com.jalmerel.client.model;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanDefinition;

import javax.annotation.Nullable;

/** Maps a Titan's action state to an animation clip name. */
public final class TitanAnimationProfile {
    private TitanAnimationProfile() {}

    @Nullable
    public static String clip(TitanDefinition d, TitanEntity.TitanAction action, boolean moving, boolean sprinting) {
        // This switch expression has no default, so every definition must be listed or it will not
        // compile.
        String explicit = switch (d) {
            case MARAUDER -> action == TitanEntity.TitanAction.MELEE ? "attack" : null;
            case SABRIEL -> switch (action) { case MELEE -> "slash"; case SABRIEL_THRUST -> "thrust"; default -> null; };
            case VIGILANTE, HARLEKIN -> action == TitanEntity.TitanAction.MELEE ? "slash" : null;
            case CALIBAN -> switch (action) { case MELEE -> "slash"; case KICK -> "kick"; default -> null; };
            case KILTHANE -> switch (action) { case MELEE -> "attack"; case BLOCK -> "block"; default -> null; };
            case UNDERGOLEM, REDCAP, METAGOLEM -> action == TitanEntity.TitanAction.SLAM ? "slam" : null;
            case GAREON -> action == TitanEntity.TitanAction.RANGED ? "ranged" : null;
            case STRIX, SOLWING -> action == TitanEntity.TitanAction.DIVE ? "dive" : null;
            // Three different actions share the one "slash" clip.
            case ANTEDELUVIAN -> switch (action) { case MELEE, DIVE, ANTEDELUVIAN_DRAIN -> "slash"; case RISE -> "rise"; default -> null; };
            case ANUBIAN, PELLINORE, PALAMEDES -> action == TitanEntity.TitanAction.MELEE ? "attack" : null;
            case ICARUS, FREELANCER, WARDEN, LINDORM, ENFORCER, JERICHO, BRAHE, ARAKNOS, DENDRAS, PENDRAGON,
                 QUETZALCOATL, KIPPERIN, IRON_GOLEM, MINDRONE, YMIR, GREMLOW, ADAMASTOR, BEHEMOTH, HEARTHWARDEN,
                 BASELAIRD, BONELASHER, SHAKRIT, VULCANA, TAO, CAVALIER, GYBOLG, BREAKER, CONQUISTADOR, OVERLOS,
                 THORNMENT, KOPESH, DARK_PHARAOH, PSIKOFEN, SEKHMET, SENTRY_TRICLOPS, HOPLITE, FENRIS, MEDUSA -> null;
        };
        if (explicit != null) return explicit;
        // Flying definitions ignore sprinting; Strix and Solwing use their "dive" clip for normal
        // movement as well.
        if (d == TitanDefinition.ICARUS) return moving ? "fly" : "idle";
        if (d == TitanDefinition.STRIX || d == TitanDefinition.SOLWING) return moving ? "dive" : "idle";
        if (d == TitanDefinition.ANTEDELUVIAN) return moving ? "fly" : "idle";
        // Harlekin has no idle clip, so standing still leaves it in its rest pose.
        if (!moving) return d == TitanDefinition.HARLEKIN ? null : "idle";
        // For example, a sprinting Caliban gets "run", but a sprinting Gareon gets "walk" because
        // it is not in the run list.
        return sprinting && hasRunClip(d) ? "run" : "walk";
    }

    private static boolean hasRunClip(TitanDefinition d) {
        return switch (d) { case MARAUDER, SABRIEL, VIGILANTE, HARLEKIN, CALIBAN, REDCAP -> true; default -> false; };
    }
}
