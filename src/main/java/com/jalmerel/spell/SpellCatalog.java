/*
 * Maps each spell constant to fixed catalog data used for gameplay decisions: a category and color
 * held together in one map, and targeting, projectile and player-only flags held as membership
 * sets. Every table is filled once during class initialization and only read afterwards, so the
 * public static queries need no setup call. The queries build on each other: offensive and
 * defensive read the category, offensive also reads the target type, and preferredRange turns the
 * target type into a distance. Spells missing from a table get default answers instead of failing.
 */
package com.jalmerel.spell;

import static com.jalmerel.spell.SpellCategory.*;
import static com.jalmerel.spell.SpellDefinition.*;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public final class SpellCatalog {
    /**
     * Where a spell is aimed; ENEMY has no set of its own and is the answer for any spell found in
     * none of the targeting sets below.
     */
    public enum TargetType { SELF, ALLY, ENEMY, AREA, DIRECTION, SPECIAL }

    /**
     * Must stay declared above the static block, because static initializers run in source order
     * and put would otherwise find this map still null.
     */
    private static final Map<SpellDefinition, Info> INFO = new EnumMap<>(SpellDefinition.class);
    /**
     * Read only by isProjectileSpell; preferredRange asks the spell's own isProjectile method
     * instead, so editing this set does not change any range.
     */
    private static final Set<SpellDefinition> PROJECTILES = EnumSet.of(
            ACIDHEART, BLADESTORM, FIRESWARM, ROCKFORCE, SHADOWKNIFE, SHADOWPOINT, SHIELDBREAKER, THUNDERCUT);

    /**
     * The targeting sets are checked by targetType in the order SELF, ALLY, AREA, DIRECTION,
     * SPECIAL, so a spell placed in two of them takes the earlier one.
     */
    private static final Set<SpellDefinition> SELF = EnumSet.of(
            HYPERSTRIDE, HONORGUARD, FEATHERDROP, EVERFIGHT, DRAGONFIST, POWERSTRIDE, ARMORBRAND, ARMORFORGE, ARMORBURN,
            BLASTEATER, CAMOFORGE, CHILLSKIN, CUTRACE, CYPHERCALL, CYPHERSUMMON, DOUBLESPELL, EARTHBAND, FIREBRAND,
            FOG_MONSTER, HEADCAGE, IRONHAND, LASTEDGE, LIGHTEDGE, LOGOSBOOK, MINDSIGHT, NEVERLOST, NEWFURY, NIMBLEFIRE,
            OCEANKIND, OVERSHIELD, OVERSLAM, POWERLOCK, REARVIEW, SHADOWSPEED, SLITHERFOOT, SOULBURN, STONEGLOVE,
            STOPSCAN, STORMSHIELD, THORNSTAFF, THOUGHTSPECTER, VENOMHAND, FIREPORT, SLIPSTREAM, GHOSTWALK, FINDSHAPE,
            KNOWLEDGELOCK, POWERSCAN);
    private static final Set<SpellDefinition> ALLY = EnumSet.of(
            STRIKEMODE, OVERMODE, BATTLEFORGE, CHANNELMIGHT, EVERHEAL, LIGHTCOAT, POWERMARK, BLOODRANK, COPYKIND,
            NEWLIFE);
    private static final Set<SpellDefinition> AREA = EnumSet.of(
            ABYSSALFALL, DARKFOG, FIRESTORM, ROCKFORCE, SANDSTORM, SLIPSNARE, LIGHTBURST, STONEBLADE);
    private static final Set<SpellDefinition> DIRECTION = EnumSet.of(
            AURAFORCE, CLATTERBANG, FLASHBULB, RUNAMOK, SACROBLADE, EARTHRIFT, EARTHTIDE, BLADEWAVE,
            WINDRUSH, ENDERFLAME, RIPTIDE, TOUCHRAM);
    private static final Set<SpellDefinition> SPECIAL = EnumSet.of(
            TELEKINESIS, FARSLIP, ROPETRICK, SPIDERTOUCH, SEASHIFT, BUBBLELIFT, HIDESIGHT, BREAKSPELL);

    /**
     * Only canNpcCast reads this set; membership here is independent of the category and targeting
     * tables.
     */
    private static final Set<SpellDefinition> PLAYER_ONLY = EnumSet.of(
            ARMORFORGE, BATTLEFORGE, THORNSTAFF, LOGOSBOOK, CYPHERCALL, CYPHERSUMMON, KNOWLEDGELOCK, FINDSHAPE,
            DOUBLESPELL, SOULBURN, NEWFURY, CLONEMASK, DOPPLEMORPH, FRIENDFACE, ROPETRICK, BLOODRANK, POWERLOCK,
            COPYKIND, OCEANKIND, REARVIEW, MINDSIGHT, NEVERLOST, POWERSCAN, FARSLIP, TELEKINESIS, NEWLIFE, SEASHIFT,
            OATHMAKER, TARGETFIND, SPIDERTOUCH);

    static {
        // Each entry pairs a spell with its category and hex color; a spell listed twice keeps
        // only its later entry, since Map.put replaces the earlier one.
        put(BOLTFLARE, OFFENSIVE, 0xFF8A2A);
        put(DRAGONFIST, OFFENSIVE, 0xE0302A);
        put(HYPERSTRIDE, MOBILITY, 0x3FA0FF);
        put(HONORGUARD, PROTECTIVE, 0xFF8AB0);
        put(RAYPULSE, OFFENSIVE, 0xFFB020);
        put(AUGERFROST, OFFENSIVE, 0x74C8FF);
        put(NULLCURSE, OFFENSIVE, 0xE0302A);
        put(FEATHERDROP, MOBILITY, 0xFFE14A);
        put(NEWLIFE, HEALING, 0x4CE07A);
        put(EVERFIGHT, HEALING, 0xFF3030);
        put(TELEKINESIS, UTILITY, 0xD8A0E0);
        put(FARSLIP, UTILITY, 0x90FFB0);
        put(FRIENDFACE, ILLUSION, 0x4CE07A);
        put(HIDESIGHT, ILLUSION, 0x4FA3FF);
        put(BREAKSPELL, ANTI_MAGIC, 0x4FA3FF);
        put(POWERSCAN, SENSORY, 0x4FA3FF);
        put(TOUCHRAM, OFFENSIVE, 0xFFD23A);
        put(DARKVOID, PORTAL, 0xFF8A2A);
        put(DARKWAVE, OFFENSIVE, 0x252532);
        put(POWERSTRIDE, MOBILITY, 0x3FA0FF);
        put(STRIKEMODE, POWER_UP, 0xFF4020);
        put(OVERMODE, POWER_UP, 0xE0202A);
        put(BLADEWAVE, OFFENSIVE, 0x4B2CFF);
        put(EARTHRIFT, OFFENSIVE, 0xC030E0);
        put(BRISTLEBIND, RESTRICTIVE, 0xE0202A);
        put(BUBBLELIFT, RESTRICTIVE, 0x3FA0FF);
        put(ARMORBRAND, PROTECTIVE, 0x3B33E0);
        put(ARMORFORGE, CONJURING, 0xFFD23A);
        put(TARGETFIND, UTILITY, 0xFF6A20);
        put(ABYSSALFALL, PORTAL, 0xD8202A);
        put(ACIDHEART, OFFENSIVE, 0x5BE33A);
        put(ARMORBURN, PROTECTIVE, 0xFF3B1E);
        put(AURAFORCE, OFFENSIVE, 0x9B4DFF);
        put(BANEBOUND, ANTI_MAGIC, 0xFF9A1E);
        put(BATTLEFORGE, CONJURING, 0xFFD23A);
        put(BLADESTORM, OFFENSIVE, 0x9B4DFF);
        put(BLASTEATER, PROTECTIVE, 0x46E06A);
        put(BLOODRANK, POWER_UP, 0xE04FD0);
        put(CAMOFORGE, ILLUSION, 0x4FA3FF);
        put(CHANNELMIGHT, HEALING, 0xFF3C3C);
        put(CHILLSKIN, PROTECTIVE, 0x8FD8FF);
        put(CLATTERBANG, SENSORY, 0xA45CFF);
        put(CLONEMASK, ILLUSION, 0x4CE07A);
        put(COPYKIND, POWER_UP, 0x4CE07A);
        put(CUTRACE, MOBILITY, 0xFF4030);
        put(CYPHERCALL, CONJURING, 0x4FA3FF);
        put(CYPHERSUMMON, CONJURING, 0x4FA3FF);
        put(DARKFOG, SENSORY, 0x15151C);
        put(DARKSLEEP, MENTAL, 0x9B4DFF);
        put(DOPPLEMORPH, ILLUSION, 0x7FD0A0);
        put(DOUBLESPELL, UTILITY, 0xFFF2B0);
        put(DRYBITE, OFFENSIVE, 0x9B4DFF);
        put(EARTHBAND, PROTECTIVE, 0x9B6BFF);
        put(EARTHTIDE, OFFENSIVE, 0xFF8A2A);
        put(ENDERFLAME, OFFENSIVE, 0xFF7A1A);
        put(EVERHEAL, HEALING, 0xFFB347);
        put(FINDSHAPE, UTILITY, 0xC9A0FF);
        put(FIREBRAND, OFFENSIVE, 0xA45CFF);
        put(FIREPORT, PORTAL, 0xFF7A1A);
        put(FIRESTORM, OFFENSIVE, 0xFF7A1A);
        put(FIRESWARM, OFFENSIVE, 0xA45CFF);
        put(FLASHBULB, SENSORY, 0xFFFFFF);
        put(FOG_MONSTER, CONJURING, 0x6B6F7A);
        put(GHOSTWALK, PORTAL, 0x9B4DFF);
        put(HEADCAGE, MENTAL, 0x46E06A);
        put(HEXKILL, ANTI_MAGIC, 0xD04040);
        put(HOPESHATTER, OFFENSIVE, 0xF0F0FF);
        put(HYDROLASH, OFFENSIVE, 0x3FA0FF);
        put(IRONHAND, OFFENSIVE, 0xFFD23A);
        put(KINDLESTRIKE, OFFENSIVE, 0x5AB4FF);
        put(KNOWLEDGELOCK, UTILITY, 0x4FA3FF);
        put(LASTEDGE, PROTECTIVE, 0xFFD23A);
        put(LIGHTBURST, SENSORY, 0xFFE14A);
        put(LIGHTCOAT, PROTECTIVE, 0xFF7FC8);
        put(LIGHTEDGE, POWER_UP, 0x5AB4FF);
        put(LOGOSBOOK, UTILITY, 0x4FA3FF);
        put(MAGICNET, RESTRICTIVE, 0x3F8CFF);
        put(MINDSIGHT, MENTAL, 0x4FA3FF);
        put(NEVERLOST, SENSORY, 0x4FA3FF);
        put(NEWFURY, MOBILITY, 0xD0406A);
        put(NIMBLEFIRE, MOBILITY, 0xFF8A2A);
        put(OATHMAKER, MENTAL, 0x4FA3FF);
        put(OCEANKIND, MOBILITY, 0x2FA8FF);
        put(OVERSHIELD, PROTECTIVE, 0x4B3CF0);
        put(OVERSIGHT, ILLUSION, 0x4FA3FF);
        put(OVERSLAM, MOBILITY, 0x4FA3FF);
        put(POISONFANG, OFFENSIVE, 0x5BE33A);
        put(POISONHEAT, OFFENSIVE, 0x7FE04A);
        put(POWERDRAIN, ANTI_MAGIC, 0xFF3030);
        put(POWERLOCK, POWER_UP, 0x9B4DFF);
        put(POWERMARK, POWER_UP, 0xFF9A1E);
        put(REARVIEW, SENSORY, 0x4FA3FF);
        put(RIPPLEBURST, OFFENSIVE, 0xFFE14A);
        put(RIPTIDE, OFFENSIVE, 0x3FA0FF);
        put(ROCKFORCE, OFFENSIVE, 0xFF8A2A);
        put(ROPETRICK, UTILITY, 0xFFD23A);
        put(RUNAMOK, SENSORY, 0xFF9A1E);
        put(SACROBLADE, OFFENSIVE, 0x5AB4FF);
        put(SANDSTORM, RESTRICTIVE, 0xFF4A3A);
        put(SEASHIFT, UTILITY, 0x2FA8FF);
        put(SHADOWKNIFE, OFFENSIVE, 0x9B4DFF);
        put(SHADOWLOCK, RESTRICTIVE, 0x9B4DFF);
        put(SHADOWPOINT, OFFENSIVE, 0x4B3CF0);
        put(SHADOWSPEED, MOBILITY, 0xFF3030);
        put(SHIELDBREAKER, ANTI_MAGIC, 0xFF6A2A);
        put(SHOCKLASH, OFFENSIVE, 0xFF2020);
        put(SIMPLEMIND, MENTAL, 0xFF3030);
        put(SKINGRIP, RESTRICTIVE, 0xFFB020);
        put(SLAMCANNON, OFFENSIVE, 0xFF2020);
        put(SLIPSNARE, RESTRICTIVE, 0xFFD23A);
        put(SLIPSTREAM, PORTAL, 0xFF7FC8);
        put(SLITHERFOOT, MOBILITY, 0x4FA3FF);
        put(SORROWBOND, ANTI_MAGIC, 0xFF8AA8);
        put(SOULBURN, POWER_UP, 0xFFC8F0);
        put(SPIDERTOUCH, RESTRICTIVE, 0x3F8CFF);
        put(STONEBLADE, OFFENSIVE, 0x5AB4FF);
        put(STONEGLOVE, OFFENSIVE, 0x6BD06B);
        put(STOPGLUE, RESTRICTIVE, 0x5BE33A);
        put(STOPSCAN, ANTI_MAGIC, 0x8A8AA0);
        put(STORMFLARE, OFFENSIVE, 0xFF8A2A);
        put(STORMSHIELD, PROTECTIVE, 0x9B4DFF);
        put(SUNLOCK, RESTRICTIVE, 0xFFD23A);
        put(TERRORSIGHT, MENTAL, 0xFF6A20);
        put(THORNSTAFF, CONJURING, 0x9B4DFF);
        put(THOUGHTSPECTER, ILLUSION, 0xFF8AA8);
        put(THUNDERCUT, OFFENSIVE, 0xA45CFF);
        put(TRAPCAGE, RESTRICTIVE, 0xFF9A1E);
        put(TYPHOONBIND, RESTRICTIVE, 0xFF7FC8);
        put(UNDERFEAR, MENTAL, 0x9B4DFF);
        put(VENOMHAND, OFFENSIVE, 0x5BE33A);
        put(WEAKENSHADE, ANTI_MAGIC, 0x9B4DFF);
        put(WINDRUSH, OFFENSIVE, 0x9FD8FF);
    }

    /**
     * The class holds only static lookups, so instances are blocked.
     */
    private SpellCatalog() {}

    /**
     * Called only from the static block while the class initializes.
     */
    private static void put(SpellDefinition spell, SpellCategory category, int color) {
        INFO.put(spell, new Info(category, color));
    }

    /**
     * A spell without a catalog entry reports UTILITY, which makes it count as neither offensive
     * nor defensive.
     */
    public static SpellCategory category(SpellDefinition spell) {
        Info info = INFO.get(spell);
        return info == null ? SpellCategory.UTILITY : info.category();
    }

    /**
     * A spell without a catalog entry gets 0xFFFFFF.
     */
    public static int color(SpellDefinition spell) {
        Info info = INFO.get(spell);
        return info == null ? 0xFFFFFF : info.color();
    }

    public static boolean isProjectileSpell(SpellDefinition spell) {
        return PROJECTILES.contains(spell);
    }

    /**
     * Example: ROCKFORCE is in PROJECTILES and AREA but in no earlier targeting set, so it
     * resolves to AREA; BOLTFLARE is in none of the five sets and resolves to ENEMY.
     */
    public static TargetType targetType(SpellDefinition spell) {
        if (SELF.contains(spell)) {
            return TargetType.SELF;
        }
        if (ALLY.contains(spell)) {
            return TargetType.ALLY;
        }
        if (AREA.contains(spell)) {
            return TargetType.AREA;
        }
        if (DIRECTION.contains(spell)) {
            return TargetType.DIRECTION;
        }
        if (SPECIAL.contains(spell)) {
            return TargetType.SPECIAL;
        }
        return TargetType.ENEMY;
    }

    /**
     * True for every spell outside PLAYER_ONLY, including spells with no catalog entry.
     */
    public static boolean canNpcCast(SpellDefinition spell) {
        return !PLAYER_ONLY.contains(spell);
    }

    public static boolean offensive(SpellDefinition spell) {
        SpellCategory category = category(spell);
        // Because && binds tighter than ||, each target condition applies only to its own
        // category. Traces: DARKSLEEP is MENTAL and in no targeting set, so ENEMY and offensive;
        // MINDSIGHT is MENTAL but SELF, so not; CLATTERBANG is SENSORY and DIRECTION, so
        // offensive; BREAKSPELL is ANTI_MAGIC but SPECIAL, so not.
        return category == SpellCategory.OFFENSIVE
                || category == SpellCategory.RESTRICTIVE
                || category == SpellCategory.MENTAL && targetType(spell) == TargetType.ENEMY
                || category == SpellCategory.ANTI_MAGIC && targetType(spell) == TargetType.ENEMY
                || category == SpellCategory.SENSORY && targetType(spell) != TargetType.SELF;
    }

    public static boolean defensive(SpellDefinition spell) {
        SpellCategory category = category(spell);
        // HEADCAGE is MENTAL and listed in SELF, so offensive rejects it; this explicit check
        // counts it as defensive instead. With the current tables no spell satisfies both
        // offensive and defensive.
        return category == SpellCategory.PROTECTIVE || category == SpellCategory.HEALING || spell == HEADCAGE;
    }

    public static double preferredRange(SpellDefinition spell) {
        // The switch expression covers all six TargetType values without a default, so adding a
        // TargetType value stops this from compiling until it gets a range.
        return switch (targetType(spell)) {
            case SELF -> 0.0;
            case ALLY -> 10.0;
            // Example: BOLTFLARE resolves to ENEMY and gets 16.0 if its definition reports
            // isProjectile, otherwise 12.0.
            case ENEMY -> spell.isProjectile() ? 16.0 : 12.0;
            case AREA -> 14.0;
            case DIRECTION -> 6.0;
            case SPECIAL -> 10.0;
        };
    }

    /**
     * Immutable pair stored per spell in INFO; private, so callers reach its fields only through
     * category and color.
     */
    private record Info(SpellCategory category, int color) {}
}
