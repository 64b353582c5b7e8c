/*
 * Describes how one spell's cast is animated: its movement family, a variant string, which body
 * parts are posed, cast length and release tick, a deferred flag, channel kind, hand use, whether
 * movement and head tracking are allowed, a priority and a first-person pose. Family bundles
 * defaults for six of the record's own components: mask, cast ticks, two-handedness, channel, head
 * tracking and first-person pose. Mask expands into four per-part booleans, and Family.locksLegs
 * combines a family's mask with a special case for dashes.
 */
package com.jalmerel.spell.anim;

import com.jalmerel.spell.SpellDefinition;

/**
 * Per-spell cast choreography: which broad movement family an action uses, how long the posture is held, which body
 * parts it poses, whether it needs both hands, and the tick at which the effect is released.
 */
public record SpellCastAnimationProfile(
        SpellDefinition spell,
        Family family,
        String variant,
        Mask mask,
        int castTicks,
        int releaseTick,
        boolean deferred,
        Channel channel,
        boolean twoHanded,
        boolean allowMovement,
        boolean headTracking,
        int priority,
        FirstPerson firstPerson) {
    /**
     * Each constant fixes the arms, head, torso and legs flags in that order; LOWER_BODY covers
     * torso and legs but neither arms nor head.
     */
    public enum Mask {
        ARMS_ONLY(true, false, false, false),
        HEAD_AND_ARMS(true, true, false, false),
        UPPER_BODY(true, true, true, false),
        LOWER_BODY(false, false, true, true),
        FULL_BODY(true, true, true, true);

        public final boolean arms;
        public final boolean head;
        public final boolean torso;
        public final boolean legs;

        Mask(boolean arms, boolean head, boolean torso, boolean legs) {
            this.arms = arms;
            this.head = head;
            this.torso = torso;
            this.legs = legs;
        }
    }

    /**
     * CHANNEL is used by CHANNEL_BEAM, CHANNEL_STREAM and HEAL_CHANNEL, CHARGED_HAND only by
     * FIST_ENCHANT, and every other family is INSTANT.
     */
    public enum Channel {
        INSTANT,
        CHANNEL,
        CHARGED_HAND
    }

    /**
     * Constructor order is mask, castTicks, twoHanded, channel, headTracking, firstPerson;
     * twoHanded and headTracking are both booleans, so swapping them still compiles but silently
     * changes behaviour. Cast ticks run from 7 for MOBILITY_DASH up to 24 for TRANSFORMATION,
     * SACRIFICE_TRANSFER and RESURRECTION.
     */
    public enum Family {
        QUICK_PROJECTILE(Mask.UPPER_BODY, 10, false, Channel.INSTANT, true, FirstPerson.THRUST),
        HEAVY_PROJECTILE(Mask.UPPER_BODY, 15, false, Channel.INSTANT, true, FirstPerson.HEAVY),
        CONTROLLED_PROJECTILE(Mask.UPPER_BODY, 16, false, Channel.INSTANT, true, FirstPerson.GATHER),
        CHANNEL_BEAM(Mask.UPPER_BODY, 14, false, Channel.CHANNEL, true, FirstPerson.THRUST),
        CHANNEL_STREAM(Mask.UPPER_BODY, 14, false, Channel.CHANNEL, true, FirstPerson.THRUST),
        TWO_HAND_BLAST(Mask.UPPER_BODY, 19, true, Channel.INSTANT, true, FirstPerson.TWO_HAND),
        HORIZONTAL_SWEEP(Mask.UPPER_BODY, 13, false, Channel.INSTANT, true, FirstPerson.SWEEP),
        GROUND_CAST(Mask.FULL_BODY, 15, false, Channel.INSTANT, true, FirstPerson.POINT_DOWN),
        BIND_CAST(Mask.UPPER_BODY, 13, false, Channel.INSTANT, true, FirstPerson.GATHER),
        TETHER_CAST(Mask.UPPER_BODY, 12, false, Channel.INSTANT, true, FirstPerson.THRUST),
        PERSONAL_SHIELD(Mask.UPPER_BODY, 13, true, Channel.INSTANT, false, FirstPerson.SHIELD),
        LARGE_BARRIER(Mask.UPPER_BODY, 16, true, Channel.INSTANT, false, FirstPerson.SHIELD),
        SELF_BUFF(Mask.UPPER_BODY, 12, true, Channel.INSTANT, false, FirstPerson.MINIMAL),
        TARGET_BUFF(Mask.UPPER_BODY, 12, false, Channel.INSTANT, true, FirstPerson.GATHER),
        HEAL_CHANNEL(Mask.UPPER_BODY, 14, true, Channel.CHANNEL, true, FirstPerson.TWO_HAND),
        MIND_CAST(Mask.UPPER_BODY, 14, false, Channel.INSTANT, true, FirstPerson.TEMPLE),
        SENSE_SCAN(Mask.HEAD_AND_ARMS, 10, false, Channel.INSTANT, true, FirstPerson.TEMPLE),
        STEALTH_ILLUSION(Mask.UPPER_BODY, 12, false, Channel.INSTANT, false, FirstPerson.SWEEP),
        TRANSFORMATION(Mask.FULL_BODY, 24, true, Channel.INSTANT, false, FirstPerson.TRANSFORM),
        PORTAL_CAST(Mask.UPPER_BODY, 14, true, Channel.INSTANT, true, FirstPerson.PORTAL),
        SUMMON_OBJECT(Mask.UPPER_BODY, 14, true, Channel.INSTANT, false, FirstPerson.GATHER),
        SUMMON_CREATURE(Mask.FULL_BODY, 20, true, Channel.INSTANT, true, FirstPerson.TWO_HAND),
        FIST_ENCHANT(Mask.UPPER_BODY, 11, false, Channel.CHARGED_HAND, false, FirstPerson.FIST),
        WEAPON_ENCHANT(Mask.UPPER_BODY, 14, true, Channel.INSTANT, false, FirstPerson.GATHER),
        MOBILITY_DASH(Mask.LOWER_BODY, 7, false, Channel.INSTANT, false, FirstPerson.MINIMAL),
        MOBILITY_LEAP(Mask.FULL_BODY, 8, false, Channel.INSTANT, false, FirstPerson.MINIMAL),
        SOFT_FALL(Mask.FULL_BODY, 10, true, Channel.INSTANT, false, FirstPerson.MINIMAL),
        ANTIMAGIC_BREAK(Mask.UPPER_BODY, 13, false, Channel.INSTANT, true, FirstPerson.THRUST),
        DRAIN_TRANSFER(Mask.UPPER_BODY, 15, false, Channel.INSTANT, true, FirstPerson.GATHER),
        SACRIFICE_TRANSFER(Mask.FULL_BODY, 24, true, Channel.INSTANT, false, FirstPerson.TWO_HAND),
        REPAIR_CHANNEL(Mask.UPPER_BODY, 16, true, Channel.INSTANT, false, FirstPerson.TWO_HAND),
        RUNE_SEAL(Mask.UPPER_BODY, 13, false, Channel.INSTANT, true, FirstPerson.GATHER),
        FLASH_BURST(Mask.UPPER_BODY, 8, false, Channel.INSTANT, true, FirstPerson.THRUST),
        MULTI_PROJECTILE(Mask.UPPER_BODY, 16, true, Channel.INSTANT, true, FirstPerson.TWO_HAND),
        CAGE_BIND(Mask.UPPER_BODY, 15, true, Channel.INSTANT, true, FirstPerson.TWO_HAND),
        AREA_CONJURE(Mask.UPPER_BODY, 18, true, Channel.INSTANT, false, FirstPerson.SWEEP),
        RESURRECTION(Mask.FULL_BODY, 24, true, Channel.INSTANT, false, FirstPerson.TWO_HAND);

        /**
         * Set once per constant and never changed, so every profile sharing a family reads the
         * same defaults.
         */
        public final Mask mask;
        public final int castTicks;
        public final boolean twoHanded;
        public final Channel channel;
        public final boolean headTracking;
        public final FirstPerson firstPerson;

        Family(Mask mask, int castTicks, boolean twoHanded, Channel channel, boolean headTracking, FirstPerson firstPerson) {
            this.mask = mask;
            this.castTicks = castTicks;
            this.twoHanded = twoHanded;
            this.channel = channel;
            this.headTracking = headTracking;
            this.firstPerson = firstPerson;
        }

        /**
         * Legs are covered only by LOWER_BODY, used solely by MOBILITY_DASH, and FULL_BODY, so in
         * effect only FULL_BODY families lock legs: GROUND_CAST returns true, while MOBILITY_DASH
         * and QUICK_PROJECTILE return false.
         */
        public boolean locksLegs() {
            // A dash keeps leg movement free; every other family whose mask covers the legs locks them.
            return mask.legs && this != MOBILITY_DASH;
        }
    }

    /**
     * Several families share one pose; THRUST, for example, serves QUICK_PROJECTILE, CHANNEL_BEAM,
     * CHANNEL_STREAM, TETHER_CAST, ANTIMAGIC_BREAK and FLASH_BURST.
     */
    public enum FirstPerson {
        THRUST, HEAVY, GATHER, TWO_HAND, FIST, PORTAL, SHIELD, TRANSFORM, MINIMAL, SWEEP, POINT_DOWN, TEMPLE
    }
}
