/*
 * Maps each spell definition to its casting animation profile. A static block fills an EnumMap
 * through a small fluent Builder: each chain starts from a spell family's defaults, applies
 * per-spell overrides, and stores a finished profile when done() is called. get() looks up that
 * map. For a spell with no entry, it builds the Boltflare-style quick-projectile profile, stores
 * it and returns it, so the map can grow after class initialisation. After registration, the
 * static block logs a warning for each spell still missing a profile.
 */
package com.jalmerel.spell.anim;

import com.jalmerel.HuntikMod;
import com.jalmerel.spell.SpellCastAnimation;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.anim.SpellCastAnimationProfile.Channel;
import com.jalmerel.spell.anim.SpellCastAnimationProfile.Family;
import com.jalmerel.spell.anim.SpellCastAnimationProfile.Mask;

import java.util.EnumMap;
import java.util.Map;

/** Casting animation profiles per spell; spells without one fall back to the Boltflare profile. */
public final class SpellCastAnimationRegistry {
    /**
     * Static initialisers run in textual order, so this map must be declared above the static
     * block that fills it; otherwise register(...).done() would see a null map. EnumMap also keeps
     * entries in enum order, not in registration order.
     */
    private static final Map<SpellDefinition, SpellCastAnimationProfile> PROFILES =
            new EnumMap<>(SpellDefinition.class);

    private SpellCastAnimationRegistry() {}

    /**
     * A lookup miss is not returned as null. It goes to fallback(), which inserts a profile, so
     * later calls for the same spell hit the map directly and get the same stored instance.
     */
    public static SpellCastAnimationProfile get(SpellDefinition definition) {
        SpellCastAnimationProfile profile = PROFILES.get(definition);
        return profile != null ? profile : fallback(definition);
    }

    /**
     * Returns the live map itself, so callers see entries that fallback() adds later.
     */
    public static Map<SpellDefinition, SpellCastAnimationProfile> all() {
        return PROFILES;
    }

    /**
     * Starts a builder chain for one spell. Nothing is stored until done() is called on the chain.
     */
    private static Builder register(SpellDefinition spell, Family family, String variant) {
        return new Builder(spell, family, variant);
    }

    /**
     * Mutable staging area for one profile. Fields start from the family's values and are
     * overwritten by whichever setter calls appear in the chain before done().
     */
    private static final class Builder {
        final SpellDefinition spell;
        final Family family;
        final String variant;
        Mask mask;
        int ticks;
        boolean twoHanded;
        Channel channel;
        /**
         * The default of 1 applies to every family that the constructor does not raise to 2 or 3.
         */
        int priority = 1;
        /**
         * Boxed so that null can mean "no explicit release tick". In that case done() derives one
         * from ticks.
         */
        Integer release;

        /**
         * Priority is computed here from the family's own mask, not from any later mask()
         * override. A chain that changes only the mask keeps the family-based priority.
         */
        Builder(SpellDefinition spell, Family family, String variant) {
            this.spell = spell;
            this.family = family;
            this.variant = variant;
            this.mask = family.mask;
            this.ticks = family.castTicks;
            this.twoHanded = family.twoHanded;
            this.channel = family.channel;
            // Transformations, sacrifices and resurrections outrank full-body and two-hand blast casts.
            if (family == Family.TRANSFORMATION || family == Family.SACRIFICE_TRANSFER
                    || family == Family.RESURRECTION) {
                priority = 3;
            } else if (family.mask == Mask.FULL_BODY || family == Family.TWO_HAND_BLAST) {
                priority = 2;
            }
        }

        /**
         * Overrides the family's cast length. done() still lengthens it if it is shorter than the
         * release tick plus 3.
         */
        Builder ticks(int castTicks) {
            this.ticks = castTicks;
            return this;
        }

        /**
         * Changes the mask used in the stored profile and in done()'s leg flag, but not the
         * priority set in the constructor.
         */
        Builder mask(Mask bodyMask) {
            this.mask = bodyMask;
            return this;
        }

        /**
         * The family default is kept unless oneHand() or twoHand() is called. The last call in the
         * chain wins.
         */
        Builder oneHand() {
            this.twoHanded = false;
            return this;
        }

        Builder twoHand() {
            this.twoHanded = true;
            return this;
        }

        /**
         * Sets the channel mode for the stored profile. instant() and channel() override the
         * family's channel, and the later call wins.
         */
        Builder instant() {
            this.channel = Channel.INSTANT;
            return this;
        }

        Builder channel() {
            this.channel = Channel.CHANNEL;
            return this;
        }

        /**
         * Replaces the constructor's family-based priority completely, whether the new value is
         * higher or lower.
         */
        Builder priority(int value) {
            this.priority = value;
            return this;
        }

        /**
         * Used only when no keyframed animation exists for the spell. Otherwise it is ignored.
         */
        Builder visualRelease(int releaseTick) {
            this.release = releaseTick;
            return this;
        }

        /**
         * Each call puts into the shared map and replaces any earlier profile for the same spell.
         */
        void done() {
            // A keyframed animation dictates the release tick; otherwise use the override or a tick-based default.
            SpellCastAnimation keyframe = SpellCastAnimation.forSpell(spell);
            // Without a keyframe or override, the release tick is ticks / 5 clamped to 1..3.
            // Examples: ticks 8 gives 1, ticks 10 gives 2, ticks 18 gives 3, and ticks 4 gives 0,
            // which is raised to 1.
            int animationRelease = keyframe != null ? keyframe.releaseTick()
                    : release != null ? release : Math.max(1, Math.min(3, ticks / 5));
            // Keeps at least 3 ticks after the release. Example: ticks 10 with release 2 stays 10,
            // while a release of 3 with ticks 4 stretches the duration to 6.
            int castDuration = Math.max(ticks, animationRelease + 3);
            // The flag passed after twoHanded is false only when the family locks legs and the
            // final mask is full body. Every other combination yields true.
            PROFILES.put(spell, new SpellCastAnimationProfile(spell, family, variant, mask,
                    castDuration, animationRelease, keyframe != null, channel, twoHanded,
                    !family.locksLegs() || mask != Mask.FULL_BODY, family.headTracking,
                    priority, family.firstPerson));
        }
    }

    static {
        // Also the template fallback() uses. Without a keyframe, ticks 10 gives a release of 2 and
        // a duration of max(10, 5) = 10.
        register(SpellDefinition.BOLTFLARE, Family.QUICK_PROJECTILE, "FAST_ORANGE_THRUST").ticks(10).done();
        register(SpellDefinition.KINDLESTRIKE, Family.QUICK_PROJECTILE, "PRECISE_BLUE_BEAM_SHOT").ticks(11).done();
        register(SpellDefinition.SHADOWKNIFE, Family.QUICK_PROJECTILE, "KNIFE_FLICK").ticks(8).done();
        register(SpellDefinition.AUGERFROST, Family.CONTROLLED_PROJECTILE, "FROST_GATHER_EXTEND").ticks(16).done();
        register(SpellDefinition.NULLCURSE, Family.CONTROLLED_PROJECTILE, "SINISTER_CURSE").ticks(18).done();
        register(SpellDefinition.SHADOWPOINT, Family.CONTROLLED_PROJECTILE, "INDIGO_SPEAR_THRUST").ticks(13).done();
        register(SpellDefinition.ACIDHEART, Family.CONTROLLED_PROJECTILE, "TOXIC_HEART_JAB").ticks(14).done();
        register(SpellDefinition.TOUCHRAM, Family.HEAVY_PROJECTILE, "OPEN_PALM_RAM").ticks(11).done();
        register(SpellDefinition.RAYPULSE, Family.HEAVY_PROJECTILE, "BLUE_PALM_PULSE").ticks(15).done();
        register(SpellDefinition.SLAMCANNON, Family.HEAVY_PROJECTILE, "RED_PALM_CANNON").ticks(18).done();
        // Two-hand blast family, so the constructor gives priority 2 whatever the family mask is.
        register(SpellDefinition.DARKWAVE, Family.TWO_HAND_BLAST, "HEAVY_DARK_DISCHARGE").ticks(21).done();
        register(SpellDefinition.EARTHTIDE, Family.GROUND_CAST, "EARTH_WAVE_SWEEP").ticks(15).done();
        register(SpellDefinition.EARTHRIFT, Family.GROUND_CAST, "RIFT_SLAM").ticks(15).done();
        // Narrowing the mask to upper body makes the leg flag true even if this family locks legs.
        // Priority stays as computed from the family's default mask.
        register(SpellDefinition.STONEBLADE, Family.GROUND_CAST, "STONE_SPIKE").mask(Mask.UPPER_BODY).ticks(14).done();
        register(SpellDefinition.ABYSSALFALL, Family.GROUND_CAST, "ABYSS_DOWNWARD_TEAR").ticks(16).done();
        // No ticks() call, so the family's cast length is kept. The duration becomes at least 2 +
        // 3 = 5 ticks unless a keyframe supplies the release.
        register(SpellDefinition.HIDESIGHT, Family.STEALTH_ILLUSION, "CONCEAL_TARGET").visualRelease(2).done();
        register(SpellDefinition.SHADOWSPEED, Family.MOBILITY_DASH, "SHADOW_FORWARD_BURST").visualRelease(1).done();
        register(SpellDefinition.AURAFORCE, Family.TWO_HAND_BLAST, "BROAD_FORCE_PUSH").ticks(16).done();
        register(SpellDefinition.STORMSHIELD, Family.PERSONAL_SHIELD, "VIOLET_STORM_SPHERE").ticks(14).done();
        // instant() switches the heal family away from its default channel mode. ticks(16) still
        // sets the cast length.
        register(SpellDefinition.EVERHEAL, Family.HEAL_CHANNEL, "ALLY_HEAL").instant().ticks(16).done();
        // Plain family defaults. Both release and duration come from the family's castTicks unless
        // a keyframe exists.
        register(SpellDefinition.ENDERFLAME, Family.CHANNEL_STREAM, "ONE_HAND_FLAMETHROWER").done();
        register(SpellDefinition.POISONHEAT, Family.CHANNEL_STREAM, "TOXIC_FLAME_STREAM").done();

        register(SpellDefinition.THORNSTAFF, Family.SUMMON_OBJECT, "STAFF_CONJURATION").done();
        register(SpellDefinition.BATTLEFORGE, Family.SUMMON_OBJECT, "FORGE_WEAPON").done();
        register(SpellDefinition.ARMORFORGE, Family.SUMMON_OBJECT, "FORGE_SHIELD").done();
        register(SpellDefinition.CYPHERCALL, Family.SUMMON_OBJECT, "CYPHERDEX_CALL").oneHand().ticks(12).done();
        register(SpellDefinition.LOGOSBOOK, Family.SUMMON_OBJECT, "LOGOSBOOK_CALL").oneHand().ticks(12).done();
        register(SpellDefinition.DARKFOG, Family.AREA_CONJURE, "FOG_SPREAD").oneHand().ticks(15).done();
        register(SpellDefinition.FIRESTORM, Family.AREA_CONJURE, "FIRE_VORTEX").done();
        register(SpellDefinition.SANDSTORM, Family.AREA_CONJURE, "SAND_VORTEX").done();
        // priority(2) overrides whatever the portal family would get. A release of 3 gives a
        // duration of max(18, 6) = 18 when no keyframe exists.
        register(SpellDefinition.DARKVOID, Family.PORTAL_CAST, "ABYSS_OPEN").ticks(18).priority(2).visualRelease(3).done();
        register(SpellDefinition.GHOSTWALK, Family.PORTAL_CAST, "VIOLET_WALL_GATE").ticks(13).visualRelease(2).done();
        // Short cast: release 1 and ticks 9 give a duration of max(9, 4) = 9.
        register(SpellDefinition.SLIPSTREAM, Family.PORTAL_CAST, "PINK_SPATIAL_SWIPE").oneHand().ticks(9).visualRelease(1).done();
        register(SpellDefinition.FIREPORT, Family.PORTAL_CAST, "FIRE_GATE").oneHand().ticks(12).visualRelease(2).done();

        register(SpellDefinition.MAGICNET, Family.BIND_CAST, "TWO_HAND_NET_THROW").twoHand().ticks(15).done();
        register(SpellDefinition.SHADOWLOCK, Family.BIND_CAST, "SHADOW_ROOT").ticks(14).done();
        register(SpellDefinition.SLIPSNARE, Family.BIND_CAST, "GROUND_SNARE_SET").ticks(9).done();
        register(SpellDefinition.BRISTLEBIND, Family.BIND_CAST, "GROUND_VINE_BIND").done();
        register(SpellDefinition.TYPHOONBIND, Family.BIND_CAST, "PINK_VORTEX").twoHand().ticks(15).done();
        register(SpellDefinition.SUNLOCK, Family.BIND_CAST, "GOLDEN_RING_LOCK").twoHand().ticks(14).done();
        register(SpellDefinition.BUBBLELIFT, Family.BIND_CAST, "UPWARD_LIFT").twoHand().ticks(14).done();
        register(SpellDefinition.SKINGRIP, Family.BIND_CAST, "BODY_WRAP").twoHand().ticks(14).done();
        register(SpellDefinition.TRAPCAGE, Family.CAGE_BIND, "ORANGE_CAGE").done();
        register(SpellDefinition.LASTEDGE, Family.PERSONAL_SHIELD, "SPINED_DEFENSIVE_LATTICE").done();
        register(SpellDefinition.BLASTEATER, Family.PERSONAL_SHIELD, "OPEN_ENERGY_MAW").done();

        register(SpellDefinition.IRONHAND, Family.FIST_ENCHANT, "IRON_FIST").done();
        register(SpellDefinition.FIREBRAND, Family.FIST_ENCHANT, "FLAMING_FIST").done();
        register(SpellDefinition.THUNDERCUT, Family.FIST_ENCHANT, "ELECTRIC_HAND").instant().ticks(12).done();
        register(SpellDefinition.VENOMHAND, Family.FIST_ENCHANT, "VENOM_CLAW").done();
        register(SpellDefinition.STONEGLOVE, Family.FIST_ENCHANT, "ROCK_GAUNTLET").ticks(13).done();
        register(SpellDefinition.LIGHTEDGE, Family.WEAPON_ENCHANT, "BLUE_WEAPON_EDGE").done();
        register(SpellDefinition.SACROBLADE, Family.HORIZONTAL_SWEEP, "BLUE_SACRED_ARC").ticks(14).done();
        register(SpellDefinition.BLADEWAVE, Family.HORIZONTAL_SWEEP, "DARK_CRESCENT_SLASH").ticks(13).done();
        register(SpellDefinition.SHOCKLASH, Family.HORIZONTAL_SWEEP, "RED_ENERGY_LASH").ticks(14).done();
        register(SpellDefinition.HYDROLASH, Family.HORIZONTAL_SWEEP, "WATER_WHIP").ticks(12).done();
        register(SpellDefinition.RIPTIDE, Family.CHANNEL_STREAM, "TWO_HAND_WATER_JET").twoHand().done();
        register(SpellDefinition.STORMFLARE, Family.CHANNEL_STREAM, "HEAVY_ORANGE_STREAM").instant().ticks(15).done();
        register(SpellDefinition.STOPGLUE, Family.CHANNEL_STREAM, "STICKY_SPRAY").instant().ticks(12).done();
        register(SpellDefinition.POISONFANG, Family.CHANNEL_STREAM, "TOXIC_HAND_STREAM").done();
        register(SpellDefinition.DRYBITE, Family.CHANNEL_BEAM, "VIOLET_BITE_STREAM").done();
        // Explicit priority 2 on a beam family. A derived release of min(3, 22 / 5) = 3 keeps the
        // duration at 22.
        register(SpellDefinition.HOPESHATTER, Family.CHANNEL_BEAM, "TWO_HAND_CATASTROPHIC_BEAM").twoHand().ticks(22).priority(2).done();
        register(SpellDefinition.SEASHIFT, Family.HORIZONTAL_SWEEP, "WATER_CURRENT_REDIRECT").twoHand().done();
        register(SpellDefinition.WINDRUSH, Family.HORIZONTAL_SWEEP, "WIND_PUSH").twoHand().channel().ticks(14).done();
        register(SpellDefinition.BLADESTORM, Family.MULTI_PROJECTILE, "ORBITING_BLADES").ticks(16).done();
        register(SpellDefinition.ROCKFORCE, Family.MULTI_PROJECTILE, "SKY_BARRAGE").oneHand().ticks(16).done();
        register(SpellDefinition.FIRESWARM, Family.MULTI_PROJECTILE, "FIRE_MOTES").ticks(15).done();

        register(SpellDefinition.POWERSTRIDE, Family.MOBILITY_LEAP, "MAGICAL_LEAP").visualRelease(1).done();
        register(SpellDefinition.FEATHERDROP, Family.SOFT_FALL, "FEATHER_RELAX").visualRelease(1).done();
        register(SpellDefinition.SLITHERFOOT, Family.MOBILITY_DASH, "SLIDING_FOOTWORK").visualRelease(1).done();
        register(SpellDefinition.HYPERSTRIDE, Family.MOBILITY_DASH, "BLUE_LEG_CHARGE").visualRelease(1).done();
        register(SpellDefinition.NIMBLEFIRE, Family.MOBILITY_DASH, "ORANGE_DODGE_READY").visualRelease(1).done();
        // The full-body mask here can make the leg flag false if the dash family locks legs.
        // Priority is still based on the family's default mask. The duration is max(9, 1 + 3) = 9.
        register(SpellDefinition.OVERSLAM, Family.MOBILITY_DASH, "BLUE_BATTERING_CHARGE").mask(Mask.FULL_BODY).ticks(9).visualRelease(1).done();
        register(SpellDefinition.CUTRACE, Family.MOBILITY_DASH, "AGGRESSIVE_SPRINT_BURST").visualRelease(1).done();
        register(SpellDefinition.EVERFIGHT, Family.SELF_BUFF, "COMBAT_REGENERATION").visualRelease(2).done();
        register(SpellDefinition.NEWFURY, Family.SELF_BUFF, "FURY_SURGE").visualRelease(2).done();
        // Transformation family, so priority 3. With ticks 22 and no keyframe, the release is 3
        // and the duration is 22.
        register(SpellDefinition.OVERMODE, Family.TRANSFORMATION, "RED_MUTATION").ticks(22).done();
        // Priority 3 from the family. The duration is at least 6 because of the release override
        // of 3.
        register(SpellDefinition.OCEANKIND, Family.TRANSFORMATION, "AQUATIC_TRANSFORMATION").visualRelease(3).done();

        register(SpellDefinition.POWERSCAN, Family.SENSE_SCAN, "POWER_ANALYSIS").visualRelease(2).done();
        register(SpellDefinition.NEVERLOST, Family.SENSE_SCAN, "LOCATOR_PULSE").ticks(12).done();
        register(SpellDefinition.TARGETFIND, Family.SENSE_SCAN, "LOCK_ON").ticks(10).done();
        register(SpellDefinition.REARVIEW, Family.SENSE_SCAN, "REAR_SENSE").ticks(10).done();
        register(SpellDefinition.MINDSIGHT, Family.SENSE_SCAN, "DUEL_FOCUS").done();
        register(SpellDefinition.TELEKINESIS, Family.TETHER_CAST, "TELEKINETIC_GRASP").twoHand().visualRelease(2).done();
        register(SpellDefinition.FARSLIP, Family.TETHER_CAST, "REMOTE_REACH").visualRelease(2).done();
        register(SpellDefinition.SPIDERTOUCH, Family.TETHER_CAST, "FINGERTIP_WEB").visualRelease(2).done();
        register(SpellDefinition.ROPETRICK, Family.TETHER_CAST, "MAGICAL_LASSO").visualRelease(2).done();
        register(SpellDefinition.LIGHTBURST, Family.FLASH_BURST, "YELLOW_STAR_BURST").twoHand().ticks(10).done();
        register(SpellDefinition.FLASHBULB, Family.FLASH_BURST, "WHITE_FLASH").ticks(8).done();
        register(SpellDefinition.CLATTERBANG, Family.FLASH_BURST, "VIOLET_SONIC_CLAP").twoHand().ticks(9).done();
        register(SpellDefinition.RIPPLEBURST, Family.TWO_HAND_BLAST, "YELLOW_SHOCKWAVE").ticks(18).done();
        register(SpellDefinition.RUNAMOK, Family.FLASH_BURST, "ORANGE_FLASH_SONIC").ticks(10).done();
        register(SpellDefinition.COPYKIND, Family.DRAIN_TRANSFER, "BORROW_TITAN_POWER").done();

        register(SpellDefinition.HEADCAGE, Family.PERSONAL_SHIELD, "MIND_WARD_HEAD").done();
        register(SpellDefinition.ARMORBRAND, Family.PERSONAL_SHIELD, "INDIGO_PLATED_SHELL").ticks(14).done();
        register(SpellDefinition.ARMORBURN, Family.SELF_BUFF, "BURNING_BODY_SHELL").done();
        register(SpellDefinition.CHILLSKIN, Family.SELF_BUFF, "FROST_BODY_SHELL").done();
        register(SpellDefinition.THOUGHTSPECTER, Family.STEALTH_ILLUSION, "DECOY_SPLIT").twoHand().ticks(13).done();
        register(SpellDefinition.FOG_MONSTER, Family.SUMMON_CREATURE, "FOG_CREATURE_INVOCATION").done();
        register(SpellDefinition.OVERSIGHT, Family.MIND_CAST, "PERCEPTION_HIDE").done();
        register(SpellDefinition.SIMPLEMIND, Family.MIND_CAST, "CONFUSION").ticks(12).done();
        register(SpellDefinition.OATHMAKER, Family.MIND_CAST, "FORMAL_OATH").ticks(15).done();
        register(SpellDefinition.TERRORSIGHT, Family.MIND_CAST, "FEAR_PROJECTION").ticks(13).done();
        register(SpellDefinition.UNDERFEAR, Family.MIND_CAST, "FEAR_AMPLIFICATION").ticks(16).done();
        register(SpellDefinition.DARKSLEEP, Family.MIND_CAST, "SLEEP_INDUCTION").ticks(15).done();
        register(SpellDefinition.SHIELDBREAKER, Family.ANTIMAGIC_BREAK, "SHIELD_CRACK_STRIKE").done();
        register(SpellDefinition.BREAKSPELL, Family.ANTIMAGIC_BREAK, "BLUE_MAGIC_TEAR").done();
        register(SpellDefinition.SORROWBOND, Family.ANTIMAGIC_BREAK, "BOND_TEAR").twoHand().ticks(16).done();
        register(SpellDefinition.HEXKILL, Family.ANTIMAGIC_BREAK, "HEX_SHATTER").done();
        register(SpellDefinition.POWERDRAIN, Family.DRAIN_TRANSFER, "ENEMY_ENERGY_PULL").done();
        register(SpellDefinition.WEAKENSHADE, Family.DRAIN_TRANSFER, "WEAKENING_PULL").done();
        register(SpellDefinition.SOULBURN, Family.DRAIN_TRANSFER, "SELF_LIFE_BURN").visualRelease(3).done();
        register(SpellDefinition.BANEBOUND, Family.RUNE_SEAL, "ORANGE_SUPPRESSION_SEAL").done();
        register(SpellDefinition.KNOWLEDGELOCK, Family.RUNE_SEAL, "BLUE_LOCK_SEAL").ticks(12).done();
        register(SpellDefinition.CHANNELMIGHT, Family.HEAL_CHANNEL, "RED_VITALITY_CHANNEL").done();
        register(SpellDefinition.HONORGUARD, Family.PERSONAL_SHIELD, "HONOR_SPHERE").ticks(12).visualRelease(2).done();
        register(SpellDefinition.STOPSCAN, Family.SELF_BUFF, "ANTI_SCAN_WARD").oneHand().ticks(10).done();
        register(SpellDefinition.LIGHTCOAT, Family.TARGET_BUFF, "PINK_BODY_COAT").done();
        register(SpellDefinition.POWERMARK, Family.TARGET_BUFF, "RUNE_STAMP").done();
        register(SpellDefinition.STRIKEMODE, Family.TARGET_BUFF, "POWER_BEAM").done();

        register(SpellDefinition.EARTHBAND, Family.LARGE_BARRIER, "FRONTAL_EARTH_BAND").done();
        register(SpellDefinition.OVERSHIELD, Family.LARGE_BARRIER, "GROUP_DOME").ticks(17).done();
        register(SpellDefinition.DOUBLESPELL, Family.SELF_BUFF, "DUAL_HAND_PRIME").done();
        register(SpellDefinition.DRAGONFIST, Family.FIST_ENCHANT, "DRAGON_FIST").visualRelease(2).done();
        register(SpellDefinition.DOPPLEMORPH, Family.TRANSFORMATION, "HUMANOID_MORPH").ticks(20).done();
        register(SpellDefinition.CLONEMASK, Family.STEALTH_ILLUSION, "FACE_MASK_APPLY").done();
        register(SpellDefinition.CAMOFORGE, Family.STEALTH_ILLUSION, "BODY_FADE").done();
        register(SpellDefinition.FRIENDFACE, Family.STEALTH_ILLUSION, "FRIENDLY_FACE").ticks(10).visualRelease(2).done();
        // Sacrifice family, so priority 3. The longest explicit cast here is 26 ticks, with a
        // derived release of 3.
        register(SpellDefinition.BLOODRANK, Family.SACRIFICE_TRANSFER, "MULTI_TITAN_TO_RECIPIENT").ticks(26).done();
        register(SpellDefinition.POWERLOCK, Family.SACRIFICE_TRANSFER, "TITAN_TO_SELF").ticks(22).done();
        // Resurrection family, so priority 3 with no explicit priority call.
        register(SpellDefinition.NEWLIFE, Family.RESURRECTION, "TITAN_RENEWAL").visualRelease(3).done();

        register(SpellDefinition.CYPHERSUMMON, Family.SUMMON_OBJECT, "CYPHERDEX_SUMMON").ticks(13).done();
        register(SpellDefinition.FINDSHAPE, Family.REPAIR_CHANNEL, "REASSEMBLE").done();

        // Runs after every registration above. Any spell still missing is only reported here; its
        // profile is created lazily on the first get().
        for (SpellDefinition spell : SpellDefinition.values()) {
            if (!PROFILES.containsKey(spell)) {
                HuntikMod.LOGGER.warn(
                        "Huntik: spell {} has no casting animation profile; using the Boltflare fallback",
                        spell.id());
            }
        }
    }

    /**
     * Builds the default profile with the missing spell's own definition. Keyframe lookup and
     * release derivation go through done() as for registered spells.
     */
    private static SpellCastAnimationProfile fallback(SpellDefinition definition) {
        register(definition, Family.QUICK_PROJECTILE, "FAST_ORANGE_THRUST").done();
        // Reads back what done() just stored, so the caller gets the same instance that later
        // get() calls return.
        return PROFILES.get(definition);
    }
}
