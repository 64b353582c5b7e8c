/*
 * Holds a fixed table of cast animation clips, each found by an attack name string. The private
 * helpers return base poses that many clips reuse, often with more calls chained on. The static
 * initializer builds every clip through clip(), which stores it in the shared CLIPS map and hands
 * it back. The chain then calls k with a time and a pose, and in eight clips adds a loop call with
 * two times. The map is filled during class initialization, so the first call to get or size runs
 * the whole static block before it returns. After that, get only reads the map and size counts it.
 */
package com.jalmerel.client.castanim;

import java.util.HashMap;
import java.util.Map;

/**
 * The cast clip library, keyed by attack name. Each clip is an ordered list of
 * keyframed poses over a normalised timeline from 0 to 1; some clips also mark a
 * looping section.
 */
public final class CastClips {

    /**
     * This static map from attack name to clip is the only storage the class has. Its initializer
     * must stay above the static block, because Java runs static initializers in textual order. If
     * the block came first, clip() would call put on a null map and class initialization would
     * fail. The final modifier fixes the reference, not the contents. Only clip() adds entries,
     * and after initialization nothing shown writes to the map. Keys are the string literals
     * passed to clip() and are compared with String.equals, so lookups are case-sensitive.
     */
    private static final Map<String, CastClip> CLIPS = new HashMap<>();

    // ---- the pose library ----

    /** The neutral rest pose. */
    private static CastPose rest() { return CastPose.rest(); }

    /** A forward aim with the main hand. */
    private static CastPose aim() {
        // Eight keys in seven clips call this. FAST_ORANGE_THRUST uses it at 0.40 and again at
        // 0.70 with w(0.9f). BLUE_PALM_PULSE uses it at 0.43, RED_PALM_CANNON at 0.38,
        // VIOLET_BITE_STREAM at 0.32, ONE_HAND_FLAMETHROWER at 0.30, HEAVY_ORANGE_STREAM at 0.36
        // and ELECTRIC_HAND at 0.50. Each of those times is that clip's release point, so editing
        // these numbers moves the release pose of all seven. Other clips pass the same numbers
        // inline, such as MAGICAL_LASSO at 0.42 and LOCK_ON at 0.46, and those do not follow edits
        // here.
        return CastPose.m(-92f, 0f, 0f).a(1f);
    }

    /** Both arms forward. */
    private static CastPose aimBoth() {
        // Three keys call this. TWO_HAND_CATASTROPHIC_BEAM uses it at its 0.40 release with
        // cr(0.3f).b(-4f) and at 0.70 with cr(0.3f). MULTI_TITAN_TO_RECIPIENT uses it at its 0.55
        // release with cr(0.1f). The 0.70 use is where the beam clip's loop span ends, so an edit
        // here changes that end pose as well as two release poses. The second argument is 8 rather
        // than the 0 in aim(), and the chain starts from new CastPose() with both() instead of
        // CastPose.m, applying a(1f) and oa(1f) together.
        return new CastPose().both(-92f, 8f, 0f).a(1f).oa(1f);
    }

    /** Main hand drawn across the chest. */
    private static CastPose chest() {
        // Three clips call this. PINK_BODY_COAT uses it at 0.24, and BORROW_TITAN_POWER uses it at
        // 0.50, its release point. SELF_LIFE_BURN uses it at 0.76 followed by cr(0.1f).w(0.7f). In
        // BORROW_TITAN_POWER the next key, at 0.76, is m(-46f, 56f, 2f).w(0.7f), which differs
        // from these numbers by +4, -4 and -2. Large edits here therefore widen the change between
        // those two keys. The two-handed chestBoth() keeps its own numbers and is not built from
        // this method.
        return CastPose.m(-50f, 60f, 4f);
    }

    /** Both hands drawn to the chest together. */
    private static CastPose chestBoth() {
        // Eight clips call this, once each: TWO_HAND_CATASTROPHIC_BEAM at 0.18, BROAD_FORCE_PUSH
        // at 0.24, FROST_BODY_SHELL at 0.26, RED_VITALITY_CHANNEL at 0.22, ALLY_HEAL at 0.24,
        // YELLOW_STAR_BURST at 0.25, MULTI_TITAN_TO_RECIPIENT at 0.40 and TITAN_TO_SELF at 0.55.
        // The 0.55 use is TITAN_TO_SELF's release point. Four of these uses chain cr, and two of
        // those also add h. For those clips the values here are a base that the key adjusts, not
        // the final pose. The numbers (-55, 55, 2) passed to both() are close to chest()'s (-50,
        // 60, 4) but not equal.
        return new CastPose().both(-55f, 55f, 2f);
    }

    /** Hand to the temple. */
    private static CastPose temple() {
        // Three clips call this: SLEEP_INDUCTION at 0.26, CONFUSION at 0.15 and DUEL_FOCUS at
        // 0.30. None of these is a release time; those are 0.50, 0.45 and 0.48. The h(-4f, 0f) is
        // part of the helper, so all three clips get it. In CONFUSION the next key, at 0.30, is
        // m(-145f, 45f, -30f), a shift of +5, -10 and -10. MIND_WARD_HEAD's 0.24 key passes the
        // same -150, 55 and -20 to both() on a new CastPose with no h call, so it does not follow
        // this method.
        return CastPose.m(-150f, 55f, -20f).h(-4f, 0f);
    }

    /** Hand raised before the eyes. */
    private static CastPose eyes() {
        // This is the first key after rest in four clips: PERCEPTION_HIDE at 0.22, FEAR_PROJECTION
        // at 0.24 with h(4f, 0f) chained, POWER_ANALYSIS at 0.24 and LOCK_ON at 0.24. Each clip
        // later brings the first argument back to between -92 and -100. PERCEPTION_HIDE passes
        // -126 at 0.34 first. Changing -128 here changes the first-argument gap to that next key.
        // In LOCK_ON, for example, the gap is 128 - 92 = 36 between 0.24 and 0.46.
        return CastPose.m(-128f, 48f, -10f);
    }

    /**
     * Returns a main-hand pose from CastPose.m with (-122, 52, -6) and nothing chained. Against
     * eyes() at (-128, 48, -10), each number differs by at most 6, so the two helpers give near
     * poses that can be edited apart.
     */
    private static CastPose face() {
        // Two clips call this as their first key after rest: FACE_MASK_APPLY at 0.26 and
        // FRIENDLY_FACE at 0.30. In FACE_MASK_APPLY the 0.50 release key keeps -122 and changes
        // only the other two arguments, 52 to 20 and -6 to -20. In FRIENDLY_FACE the 0.45 release
        // key is m(-118f, 30f, -10f), a shift of +4, -22 and -4 from these values.
        return CastPose.m(-122f, 52f, -6f);
    }

    /** Main arm drawn back, ready to push forward. */
    private static CastPose drawBack() {
        // Only BLUE_PALM_PULSE calls this, at 0.18. Its next key, at 0.34, is m(-46f, -36f,
        // 6f).b(18f).a(0.2f). That key differs from this pose by -6 and -1 in the first two
        // arguments, raises the b value from 14 to 18 and adds a(0.2f). The 0.43 release key then
        // switches to aim().b(-10f). Editing the numbers here changes the first of three close
        // keys in that one clip, which sits 0.34 - 0.18 = 0.16 of the timeline before the next.
        return CastPose.m(-40f, -35f, 6f).b(14f);
    }

    /** Main arm raised high overhead. */
    private static CastPose raiseHigh() {
        // Only RIFT_SLAM calls this, at 0.28 with cr(0.1f) chained. The next key is at the clip's
        // 0.43 release: groundPoint().b(-8f).legs(-14f, 10f), whose first argument is -38. The
        // first argument therefore changes by 155 - 38 = 117 in the 0.15 of timeline between the
        // two keys. Editing -155 here changes the size of that jump directly.
        return CastPose.m(-155f, -6f, 6f);
    }

    /** Both arms thrown wide. */
    private static CastPose sideWide() {
        // Three clips call this as their first key after rest: MULTI_TITAN_TO_RECIPIENT at 0.22
        // with h(-4f, 0f), ORBITING_BLADES at 0.22 and FIRE_VORTEX at 0.20. In ORBITING_BLADES the
        // next key, the 0.40 release, switches from both() to main(-92f, 0f, 0f).a(1f) with
        // o(-70f, -60f, 20f). In FIRE_VORTEX the next key, at 0.36, likewise pairs main() with
        // o(). Edits here change the starting values of those transitions in all three clips.
        return new CastPose().both(-88f, -72f, 14f);
    }

    /** Both arms overhead and spread wide. */
    private static CastPose overheadWide() {
        // Only GROUP_DOME calls this, at 0.52, its release point, with h(-8f, 0f) chained. Its
        // neighbours are both(-150f, 30f, 0f) at 0.26 and both(-130f, -30f, 40f).w(0.8f) at 0.76.
        // From 0.26 to 0.52 the second argument goes from 30 to -22 and the third from 0 to 34. By
        // 0.76 they reach -30 and 40.
        return new CastPose().both(-160f, -22f, 34f);
    }

    /** Arms crossed in front. */
    private static CastPose cross() {
        // Two clips call this. INDIGO_PLATED_SHELL uses it at 0.24 with cr(0.2f).h(6f, 0f)
        // chained, and VIOLET_STORM_SPHERE uses it at 0.22 with nothing added. DUAL_HAND_PRIME and
        // DECOY_SPLIT have keys whose trailing comments also say cross, but they pass both(-70f,
        // 62f, 0f) and both(-60f, 62f, 0f) directly. They share 62 and 0 with this helper but not
        // -84, and changing this method leaves them as they are.
        return new CastPose().both(-84f, 62f, 0f);
    }

    /** A palm-up hold. */
    private static CastPose palmUp() {
        // Two clips call this, both at 0.24: CYPHERDEX_CALL, and LOGOSBOOK_CALL with h(6f, 0f)
        // chained. Their next keys are at the shared 0.46 release point: m(-80f, 20f, -4f) and
        // m(-70f, 24f, -6f).h(10f, 0f). From this pose the first argument drops by 22 and by 12
        // respectively. CYPHERDEX_SUMMON's 0.24 key, both(-58f, 20f, 0f), shares the first two
        // numbers but does not call this helper.
        return CastPose.m(-58f, 14f, 0f);
    }

    /** Main hand pointed at the ground with a crouch. */
    private static CastPose groundPoint() {
        // Only RIFT_SLAM calls this, at 0.43, its release point, adding b(-8f) and legs(-14f,
        // 10f). Its next key, at 0.72, is m(-36f, 0f, 0f).cr(0.4f).h(14f, 0f).legs(-12f, 8f),
        // which shifts each value a little: cr from 0.45 to 0.4 and the first h argument from 18
        // to 14. ABYSS_DOWNWARD_TEAR and STONE_SPIKE build similar low poses inline, with cr 0.45
        // and h 22, and cr 0.2 and h 14. They do not change with this helper.
        return CastPose.m(-38f, 6f, 0f).cr(0.45f).h(18f, 0f);
    }

    // ---- lookup ----

    private CastClips() {
    }

    /**
     * Calling this, like calling size(), first triggers class initialization, so the static block
     * has put every clip before the map is read. It returns the same CastClip object the map
     * holds, so two calls with one name give one instance. Matching uses String.equals and
     * hashCode, so the name must match exactly, case included. For example, "fast_orange_thrust"
     * does not find FAST_ORANGE_THRUST.
     */
    public static CastClip get(String attackName) {
        // HashMap.get returns null for a name that was never registered. It also returns null for
        // a null argument, since every clip() call passes a string literal and no null key is
        // stored. Callers must handle that null, because nothing here falls back to a default
        // clip.
        return CLIPS.get(attackName);
    }

    /**
     * Reports how many distinct names are stored. Each clip() call with a new name adds one. A
     * repeated name would replace the earlier clip and leave the count unchanged, so the result
     * can only be lower than the number of clip() calls if names repeat.
     */
    public static int size() {
        // Calling this runs class initialization if it has not happened yet, so the count already
        // covers the whole static block. The map is written only during that initialization, so
        // the value stays the same across calls once initialization finishes.
        return CLIPS.size();
    }

    /** Register a clip under its attack name and return it for chaining. */
    private static CastClip clip(String name, float release) {
        // The release point is stored as given and is not checked here. Like the keyframe times,
        // it is on the 0 to 1 scale.
        CastClip castClip = new CastClip(name, release);
        // put stores a reference to castClip itself, so any changes the chained k and loop calls
        // make to this object are visible later through get. If a name were already present, this
        // put would replace the earlier clip, and the old value that HashMap.put returns is not
        // used here.
        CLIPS.put(name, castClip);
        // Returning the registered object lets each entry in the static block chain its calls
        // straight after clip(name, release). Because put has already run, the map entry exists
        // from this point, whatever the later calls do. Nothing here ties the release value to a
        // key time. MAGICAL_LEAP, for example, registers 0.40 while its keys between the rests sit
        // at 0.30 and 0.55.
        return castClip;
    }

    static {
        // Rapid orange thrusts
        clip("FAST_ORANGE_THRUST", 0.40f)
                .k(0.00f, rest())
                .k(0.20f, CastPose.m(-112f, -8f, 4f).a(0.3f))          // hip
                .k(0.40f, aim())
                .k(0.55f, CastPose.m(-84f, 0f, 0f).a(1f))              // thrust
                .k(0.70f, aim().w(0.9f))
                .k(1.00f, rest());

        // Precise blue beam shot
        clip("PRECISE_BLUE_BEAM_SHOT", 0.36f)
                .k(0.00f, rest())
                .k(0.18f, CastPose.m(-96f, 4f, 0f).a(0.6f))
                .k(0.36f, CastPose.m(-90f, 0f, 0f).a(1f).h(-2f, 0f))
                .k(0.72f, CastPose.m(-90f, 0f, 0f).a(1f))
                .k(1.00f, rest());

        // Short-range knife flick
        clip("KNIFE_FLICK", 0.45f)
                .k(0.00f, rest())
                .k(0.25f, CastPose.m(-70f, 40f, 10f).b(6f))
                .k(0.45f, CastPose.m(-88f, -14f, -4f).a(0.8f).b(-6f))
                .k(0.70f, CastPose.m(-80f, -20f, 0f).a(0.5f))
                .k(1.00f, rest());

        // Quick blue palm pulse
        clip("BLUE_PALM_PULSE", 0.43f)
                .k(0.00f, rest())
                .k(0.18f, drawBack())
                .k(0.34f, CastPose.m(-46f, -36f, 6f).b(18f).a(0.2f))
                .k(0.43f, aim().b(-10f))
                .k(0.56f, CastPose.m(-80f, 7f, 0f).a(1f).b(-4f).h(-4f, 0f))
                .k(0.78f, CastPose.m(-74f, 4f, 0f).a(0.6f).w(0.8f))
                .k(1.00f, rest());

        // Red concentrated energy palm
        clip("RED_PALM_CANNON", 0.38f)
                .k(0.00f, rest())
                .k(0.22f, CastPose.m(-20f, -48f, 10f).b(26f).cr(0.15f))   // slow charge
                .k(0.34f, CastPose.m(-18f, -50f, 10f).b(28f).cr(0.2f))
                .k(0.38f, aim().b(-16f).cr(0.1f))
                .k(0.52f, CastPose.m(-70f, 10f, 0f).a(1f).b(6f).h(-8f, 0f))
                .k(0.78f, CastPose.m(-60f, 4f, 0f).a(0.5f).w(0.8f))
                .k(1.00f, rest());

        // Open-hand ram
        clip("OPEN_PALM_RAM", 0.36f)
                .k(0.00f, rest())
                .k(0.20f, CastPose.m(-30f, 30f, 4f).b(20f))
                .k(0.36f, CastPose.m(-86f, -4f, 0f).a(1f).b(-14f).cr(0.15f))
                .k(0.70f, CastPose.m(-82f, 0f, 0f).a(0.8f).b(-6f))
                .k(1.00f, rest());

        // Frost gathering then extended release
        clip("FROST_GATHER_EXTEND", 0.45f)
                .k(0.00f, rest())
                .k(0.16f, CastPose.m(-138f, 24f, -8f))                    // collect frost
                .k(0.40f, CastPose.m(-150f, 30f, -12f))
                .k(0.45f, CastPose.m(-96f, -4f, 0f).a(1f))               // extend release
                .k(0.72f, CastPose.m(-70f, -2f, 0f).a(0.5f).w(0.85f))
                .k(1.00f, rest());

        // Sinister curse
        clip("SINISTER_CURSE", 0.43f)
                .k(0.00f, rest())
                .k(0.20f, CastPose.m(-58f, 58f, 4f).h(6f, 0f))            // invocation
                .k(0.38f, CastPose.m(-52f, 64f, 4f).h(8f, 0f))
                .k(0.43f, CastPose.m(-92f, -6f, 0f).a(1f))               // strike
                .k(0.68f, CastPose.m(-86f, -14f, 0f).a(0.9f))
                .k(1.00f, rest());

        // Toxic jab from the heart
        clip("TOXIC_HEART_JAB", 0.42f)
                .k(0.00f, rest())
                .k(0.22f, CastPose.m(-62f, 70f, -6f).h(4f, 0f))           // float
                .k(0.34f, CastPose.m(-64f, 72f, -8f).b(8f))
                .k(0.42f, CastPose.m(-95f, 0f, 6f).a(1f).b(-10f))       // drill
                .k(0.66f, CastPose.m(-88f, -4f, 0f).a(0.8f))
                .k(1.00f, rest());

        // Indigo spear release
        clip("INDIGO_SPEAR_THRUST", 0.40f)
                .k(0.00f, rest())
                .k(0.22f, CastPose.m(-84f, 10f, 0f).b(12f).a(0.6f))
                .k(0.40f, CastPose.m(-91f, 0f, 0f).a(1f).b(-12f))        // lance
                .k(0.62f, CastPose.m(-91f, 0f, 0f).a(1f).b(-6f))
                .k(1.00f, rest());

        // One-handed violet stream (looping channel)
        clip("VIOLET_BITE_STREAM", 0.32f)
                .k(0.00f, rest())
                .k(0.20f, CastPose.m(-80f, 20f, 8f).b(8f))                // claw grip
                .k(0.32f, aim().b(-4f))                                   // center
                .k(0.48f, CastPose.m(-90f, 2f, 0f).a(1f).b(-4f).h(2f, 0f))
                .k(0.64f, CastPose.m(-94f, -2f, 0f).a(1f).b(-4f))
                .k(1.00f, rest())
                .loop(0.48f, 0.64f);

        // Like every looping clip here, the loop bounds 0.55 and 0.70 are both existing keyframe
        // times, and a rest key at 1.00 follows the looped span. The looped section covers 0.70 −
        // 0.55 = 0.15 of the timeline. As in most clips, a key sits at the time equal to the
        // release point, here 0.40.
        clip("TWO_HAND_CATASTROPHIC_BEAM", 0.40f)
                .k(0.00f, rest())
                .k(0.18f, chestBoth().cr(0.15f))                         // join palms
                .k(0.34f, new CastPose().both(-60f, 48f, 0f).cr(0.25f).h(6f, 0f)) // clap down
                .k(0.40f, aimBoth().cr(0.3f).b(-4f))                     // push forward
                .k(0.55f, new CastPose().both(-86f, 6f, 0f).a(1f).oa(1f).cr(0.3f).h(-6f, 0f)) // beam
                .k(0.70f, aimBoth().cr(0.3f))
                .k(1.00f, rest())
                .loop(0.55f, 0.70f);

        // One-handed flame stream, off hand braced
        clip("ONE_HAND_FLAMETHROWER", 0.30f)
                .k(0.00f, rest())
                .k(0.18f, CastPose.m(-70f, 10f, 0f).o(-60f, 50f, 0f).b(10f))
                .k(0.30f, aim().o(-78f, 44f, 0f).b(-2f))
                .k(0.50f, CastPose.m(-92f, 2f, 0f).a(1f).o(-80f, 42f, 0f).b(-2f).cr(0.1f))
                .k(0.66f, CastPose.m(-90f, -2f, 0f).a(1f).o(-78f, 44f, 0f).b(-2f).cr(0.1f))
                .k(1.00f, rest())
                .loop(0.50f, 0.66f);

        // Toxic stream from the hand
        clip("TOXIC_HAND_STREAM", 0.32f)
                .k(0.00f, rest())
                .k(0.20f, CastPose.m(-60f, 30f, 12f).h(4f, 0f))
                .k(0.32f, CastPose.m(-94f, 0f, 10f).a(1f))
                .k(0.50f, CastPose.m(-96f, 4f, 12f).a(1f))
                .k(0.66f, CastPose.m(-92f, -2f, 8f).a(1f))
                .k(1.00f, rest())
                .loop(0.50f, 0.66f);

        // Toxic flame breath
        clip("TOXIC_FLAME_STREAM", 0.34f)
                .k(0.00f, rest())
                .k(0.20f, CastPose.m(-56f, 26f, -10f).b(12f).cr(0.1f))   // draw air
                .k(0.34f, CastPose.m(-96f, -10f, -22f).a(1f).b(-6f).cr(0.2f)) // release
                .k(0.52f, CastPose.m(-92f, -14f, -26f).a(1f).b(-6f).cr(0.2f))
                .k(0.68f, CastPose.m(-98f, -8f, -20f).a(1f).b(-6f).cr(0.2f))
                .k(1.00f, rest())
                .loop(0.52f, 0.68f);

        // Two-handed water jet
        clip("TWO_HAND_WATER_JET", 0.30f)
                .k(0.00f, rest())
                .k(0.18f, new CastPose().both(-70f, 30f, 0f))
                .k(0.30f, new CastPose().both(-92f, 12f, 0f).a(1f).oa(1f).cr(0.2f))
                .k(0.50f, new CastPose().both(-90f, 14f, 0f).a(1f).oa(1f).cr(0.25f).h(-3f, 0f))
                .k(0.66f, new CastPose().both(-94f, 12f, 0f).a(1f).oa(1f).cr(0.25f))
                .k(1.00f, rest())
                .loop(0.50f, 0.66f);

        // Sticky spray
        clip("STICKY_SPRAY", 0.30f)
                .k(0.00f, rest())
                .k(0.15f, CastPose.m(-60f, 6f, 0f).a(0.5f))
                .k(0.30f, CastPose.m(-72f, 0f, 0f).a(0.7f))
                .k(0.42f, CastPose.m(-62f, 0f, 0f).a(0.7f))
                .k(0.54f, CastPose.m(-74f, 0f, 0f).a(0.7f))
                .k(0.66f, CastPose.m(-64f, 0f, 0f).a(0.7f))
                .k(1.00f, rest());

        // Heavy orange energy stream
        clip("HEAVY_ORANGE_STREAM", 0.36f)
                .k(0.00f, rest())
                .k(0.22f, CastPose.m(-36f, -30f, 6f).o(-50f, 40f, 0f).b(16f)) // draw
                .k(0.36f, aim().o(-80f, 46f, 0f).b(-6f).cr(0.15f))
                .k(0.62f, CastPose.m(-90f, 0f, 0f).a(1f).o(-80f, 46f, 0f).b(-6f).cr(0.15f))
                .k(1.00f, rest());

        // Dark energy accumulation, then discharge
        clip("HEAVY_DARK_DISCHARGE", 0.46f)
                .k(0.00f, rest())
                .k(0.16f, new CastPose().both(-28f, -42f, 6f).b(4f).cr(0.1f)) // gather
                .k(0.38f, new CastPose().both(-58f, -52f, 8f).cr(0.25f).h(6f, 0f)) // firm
                .k(0.46f, new CastPose().both(-97f, 6f, 0f).a(1f).oa(1f).cr(0.1f).h(-6f, 0f)) // ejection
                .k(0.60f, new CastPose().both(-86f, 10f, -4f).a(1f).oa(1f).h(-4f, 0f))
                .k(0.80f, new CastPose().both(-70f, 4f, 0f).w(0.8f))
                .k(1.00f, rest());

        // Broad force push
        clip("BROAD_FORCE_PUSH", 0.40f)
                .k(0.00f, rest())
                .k(0.24f, chestBoth())                                   // generate force
                .k(0.40f, new CastPose().both(-88f, -22f, 10f).a(0.5f).oa(0.5f)) // interlace
                .k(0.70f, new CastPose().both(-84f, -26f, 10f).w(0.8f)) // maximum
                .k(1.00f, rest());

        // Yellow shockwave strike
        clip("YELLOW_SHOCKWAVE", 0.42f)
                .k(0.00f, rest())
                .k(0.26f, new CastPose().both(-40f, 40f, 6f).cr(0.15f))   // float
                .k(0.42f, new CastPose().both(-95f, -8f, 6f).a(1f).oa(1f).cr(0.05f).h(-4f, 0f)) // strike
                .k(0.60f, new CastPose().both(-90f, -16f, 12f).a(0.7f).oa(0.7f))
                .k(1.00f, rest());

        // Dark crescent slash
        clip("DARK_CRESCENT_SLASH", 0.44f)
                .k(0.00f, rest())
                .k(0.22f, CastPose.m(-82f, 62f, -10f).b(18f))             // upraise
                .k(0.44f, CastPose.m(-88f, -32f, 6f).b(-16f).a(0.4f))    // full slash
                .k(0.70f, CastPose.m(-80f, -44f, 4f).b(-18f).w(0.8f))
                .k(1.00f, rest());

        // Water whip lash
        clip("WATER_WHIP", 0.42f)
                .k(0.00f, rest())
                .k(0.24f, CastPose.m(-130f, -40f, 20f).b(14f))            // arc up
                .k(0.42f, CastPose.m(-70f, 40f, -10f).b(-10f).a(0.3f))   // lash down
                .k(0.62f, CastPose.m(-60f, 50f, -6f).b(-12f))
                .k(1.00f, rest());

        // Blue arc slash
        clip("BLUE_SACRED_ARC", 0.44f)
                .k(0.00f, rest())
                .k(0.24f, CastPose.m(-140f, -50f, 30f).b(22f))
                .k(0.44f, CastPose.m(-80f, 50f, -10f).b(-20f))           // blade strike
                .k(0.70f, CastPose.m(-60f, 60f, -6f).b(-18f).w(0.8f))
                .k(1.00f, rest());

        // Redirects a water current
        clip("WATER_CURRENT_REDIRECT", 0.40f)
                .k(0.00f, rest())
                .k(0.24f, new CastPose().main(-70f, 50f, 0f).o(-70f, -40f, 10f).b(10f)) // create flow
                .k(0.40f, new CastPose().main(-74f, -40f, 8f).o(-74f, 50f, 0f).b(-10f)) // redirect
                .k(0.70f, new CastPose().main(-70f, -50f, 10f).o(-70f, 40f, 0f).b(-12f).w(0.8f))
                .k(1.00f, rest());

        // Red energy lash
        clip("RED_ENERGY_LASH", 0.40f)
                .k(0.00f, rest())
                .k(0.26f, CastPose.m(-150f, -60f, 30f).b(24f))            // overhead backswing
                .k(0.40f, CastPose.m(-60f, 30f, -10f).b(-16f).a(0.2f))   // forward slash
                .k(0.62f, CastPose.m(-40f, 40f, -6f).b(-18f))
                .k(1.00f, rest());

        // Two-handed wind push (looping)
        clip("WIND_PUSH", 0.38f)
                .k(0.00f, rest())
                .k(0.20f, new CastPose().both(-60f, 56f, 0f).b(8f))       // gather
                .k(0.38f, new CastPose().both(-92f, -30f, 12f).a(0.6f).oa(0.6f).b(-4f)) // push
                .k(0.55f, new CastPose().both(-90f, -34f, 14f).a(0.6f).oa(0.6f))
                .k(0.70f, new CastPose().both(-94f, -28f, 12f).a(0.6f).oa(0.6f))
                .k(1.00f, rest())
                .loop(0.55f, 0.70f);

        // Downward tearing strike
        clip("ABYSS_DOWNWARD_TEAR", 0.50f)
                .k(0.00f, rest())
                .k(0.26f, CastPose.m(-130f, 10f, 10f).h(-6f, 0f))         // swing backward
                .k(0.40f, CastPose.m(-142f, 16f, 8f).cr(0.1f))
                .k(0.50f, CastPose.m(-30f, 4f, 0f).cr(0.45f).h(22f, 0f).legs(-10f, 8f))
                .k(0.75f, CastPose.m(-34f, 4f, 0f).cr(0.35f).h(16f, 0f).legs(-8f, 6f))
                .k(1.00f, rest());

        // Slam into the ground
        clip("RIFT_SLAM", 0.43f)
                .k(0.00f, rest())
                .k(0.28f, raiseHigh().cr(0.1f))                           // raise
                .k(0.43f, groundPoint().b(-8f).legs(-14f, 10f))          // slam
                .k(0.72f, CastPose.m(-36f, 0f, 0f).cr(0.4f).h(14f, 0f).legs(-12f, 8f))
                .k(1.00f, rest());

        // Earthen wave sweep
        clip("EARTH_WAVE_SWEEP", 0.46f)
                .k(0.00f, rest())
                .k(0.26f, CastPose.m(-20f, 50f, -6f).cr(0.35f).b(18f).h(14f, 0f))
                .k(0.46f, CastPose.m(-110f, -40f, 20f).cr(0.1f).b(-16f)) // sweep
                .k(0.72f, CastPose.m(-120f, -46f, 22f).b(-14f).w(0.8f))
                .k(1.00f, rest());

        // Stone spike raised from the ground
        clip("STONE_SPIKE", 0.45f)
                .k(0.00f, rest())
                .k(0.26f, CastPose.m(-34f, 6f, 0f).cr(0.2f).h(14f, 0f))  // anchor
                .k(0.45f, CastPose.m(-150f, 0f, 4f).h(-6f, 0f))          // raise
                .k(0.70f, CastPose.m(-140f, 0f, 4f).w(0.8f))
                .k(1.00f, rest());

        // Ground vine bind
        clip("GROUND_VINE_BIND", 0.45f)
                .k(0.00f, rest())
                .k(0.24f, CastPose.m(-50f, -6f, 10f).a(0.5f).h(8f, 0f))  // gather vines
                .k(0.45f, CastPose.m(-76f, 0f, -14f).a(0.8f))            // anchor
                .k(0.70f, CastPose.m(-84f, 0f, -16f).a(0.8f).w(0.85f))
                .k(1.00f, rest());

        // Upward lift
        clip("UPWARD_LIFT", 0.48f)
                .k(0.00f, rest())
                .k(0.24f, new CastPose().both(-62f, 10f, 0f).a(0.6f).oa(0.6f)) // gather pressure
                .k(0.48f, new CastPose().both(-140f, 8f, 4f))           // lift
                .k(0.74f, new CastPose().both(-150f, 6f, 4f).w(0.8f))
                .k(1.00f, rest());

        // Two-handed net throw
        clip("TWO_HAND_NET_THROW", 0.44f)
                .k(0.00f, rest())
                .k(0.24f, new CastPose().both(-60f, 50f, 0f).b(6f))
                .k(0.44f, new CastPose().both(-100f, -30f, 14f).a(0.6f).oa(0.6f))
                .k(0.70f, new CastPose().both(-92f, -36f, 16f).w(0.8f))
                .k(1.00f, rest());

        // Shadow root
        clip("SHADOW_ROOT", 0.50f)
                .k(0.00f, rest())
                .k(0.22f, CastPose.m(-56f, 0f, 6f).a(0.6f).h(10f, 0f))    // gather shadow
                .k(0.50f, CastPose.m(-60f, 4f, 0f).a(0.6f).h(10f, 0f))
                .k(0.74f, CastPose.m(-66f, 10f, -4f).a(0.6f).h(6f, 0f).w(0.9f))
                .k(1.00f, rest());

        // Wrap around a body
        clip("BODY_WRAP", 0.46f)
                .k(0.00f, rest())
                .k(0.24f, new CastPose().both(-86f, -50f, 16f))           // gather
                .k(0.46f, new CastPose().both(-90f, 40f, -10f).a(0.4f).oa(0.4f)) // wrap
                .k(0.72f, new CastPose().both(-88f, 46f, -12f).w(0.8f))
                .k(1.00f, rest());

        // Ground snare set
        clip("GROUND_SNARE_SET", 0.45f)
                .k(0.00f, rest())
                .k(0.25f, CastPose.m(-70f, 10f, 0f))                      // set
                .k(0.45f, CastPose.m(-30f, -4f, 0f).h(14f, 0f))          // release
                .k(1.00f, rest());

        // Golden ring lock
        clip("GOLDEN_RING_LOCK", 0.46f)
                .k(0.00f, rest())
                .k(0.24f, new CastPose().both(-90f, -24f, 20f).a(0.7f).oa(0.7f)) // accumulate
                .k(0.46f, new CastPose().both(-92f, 20f, -18f).a(0.8f).oa(0.8f)) // ring
                .k(0.72f, new CastPose().both(-90f, 28f, -20f).a(0.6f).oa(0.6f).w(0.8f))
                .k(1.00f, rest());

        // Pink vortex
        clip("PINK_VORTEX", 0.48f)
                .k(0.00f, rest())
                .k(0.16f, new CastPose().main(-110f, -20f, 20f).o(-80f, 0f, 0f).oa(0.8f))
                .k(0.32f, new CastPose().main(-130f, 20f, -10f).o(-88f, 0f, 0f).oa(0.9f))
                .k(0.48f, new CastPose().main(-92f, 0f, 0f).a(1f).o(-90f, 0f, 0f).oa(1f))
                .k(0.72f, new CastPose().main(-90f, 0f, 0f).a(1f).o(-88f, 0f, 0f).oa(1f).w(0.8f))
                .k(1.00f, rest());

        // Remote reach
        clip("REMOTE_REACH", 0.45f)
                .k(0.00f, rest())
                .k(0.25f, CastPose.m(-86f, 6f, 0f).a(0.8f))               // target
                .k(0.45f, CastPose.m(-94f, 0f, -8f).a(1f))               // create pull
                .k(0.70f, CastPose.m(-90f, 4f, 6f).a(1f).w(0.8f))
                .k(1.00f, rest());

        // Magical lasso
        clip("MAGICAL_LASSO", 0.42f)
                .k(0.00f, rest())
                .k(0.22f, CastPose.m(-120f, -30f, 18f))                   // hold loop
                .k(0.42f, CastPose.m(-92f, 0f, 0f).a(1f))                // throw
                .k(0.70f, CastPose.m(-70f, 10f, 0f).a(0.6f).b(8f))       // pull back
                .k(1.00f, rest());

        // Fingertip web
        clip("FINGERTIP_WEB", 0.40f)
                .k(0.00f, rest())
                .k(0.20f, CastPose.m(-80f, 20f, 10f))
                .k(0.40f, CastPose.m(-96f, 0f, 0f).a(1f))                // aim
                .k(0.70f, CastPose.m(-74f, 4f, 4f).a(0.6f).w(0.7f))
                .k(1.00f, rest());

        // Telekinetic grasp
        clip("TELEKINETIC_GRASP", 0.40f)
                .k(0.00f, rest())
                .k(0.22f, new CastPose().both(-80f, 20f, 0f))             // grasp
                .k(0.40f, new CastPose().both(-96f, 4f, 0f).a(1f).oa(1f)) // pull
                .k(0.75f, new CastPose().both(-90f, 6f, 0f).a(1f).oa(1f).w(0.8f))
                .k(1.00f, rest());

        // Indigo plated shell
        clip("INDIGO_PLATED_SHELL", 0.48f)
                .k(0.00f, rest())
                .k(0.24f, cross().cr(0.2f).h(6f, 0f))                     // cross
                .k(0.48f, new CastPose().both(-70f, -50f, 24f).cr(0.1f)) // construct
                .k(0.74f, new CastPose().both(-60f, -50f, 26f).w(0.7f))
                .k(1.00f, rest());

        // Two-handed energy maw
        clip("OPEN_ENERGY_MAW", 0.44f)
                .k(0.00f, rest())
                .k(0.22f, new CastPose().both(-92f, 18f, 0f).a(0.8f).oa(0.8f)) // draw back
                .k(0.44f, new CastPose().both(-96f, -10f, 8f).a(0.9f).oa(0.9f).cr(0.15f)) // strike
                .k(0.74f, new CastPose().both(-94f, -12f, 8f).cr(0.15f).w(0.8f))
                .k(1.00f, rest());

        // Ward around the head
        clip("MIND_WARD_HEAD", 0.45f)
                .k(0.00f, rest())
                .k(0.24f, new CastPose().both(-150f, 55f, -20f))          // hold forward
                .k(0.45f, new CastPose().both(-120f, -30f, 30f))          // project shield
                .k(0.72f, new CastPose().both(-100f, -36f, 30f).w(0.7f))
                .k(1.00f, rest());

        // Spined defensive lattice
        clip("SPINED_DEFENSIVE_LATTICE", 0.46f)
                .k(0.00f, rest())
                .k(0.24f, new CastPose().both(-62f, 66f, 0f))
                .k(0.46f, new CastPose().both(-46f, -20f, 18f))          // turn outward
                .k(0.72f, new CastPose().both(-40f, -22f, 18f).w(0.7f))
                .k(1.00f, rest());

        // Violet storm sphere
        clip("VIOLET_STORM_SPHERE", 0.46f)
                .k(0.00f, rest())
                .k(0.22f, cross())                                        // draw into chest
                .k(0.46f, new CastPose().both(-80f, -60f, 24f).b(12f))   // throw
                .k(0.66f, new CastPose().both(-70f, -50f, 22f).b(-10f))
                .k(1.00f, rest());

        // Honor sphere
        clip("HONOR_SPHERE", 0.40f)
                .k(0.00f, rest())
                .k(0.20f, new CastPose().both(-70f, 50f, 0f))             // gather
                .k(0.40f, new CastPose().both(-80f, -40f, 20f))           // rotate
                .k(0.70f, new CastPose().both(-70f, -40f, 20f).w(0.7f))
                .k(1.00f, rest());

        // Frontal earth band
        clip("FRONTAL_EARTH_BAND", 0.50f)
                .k(0.00f, rest())
                .k(0.24f, new CastPose().both(-20f, 10f, 4f).cr(0.3f))    // gather rocks
                .k(0.50f, new CastPose().both(-120f, 6f, 6f).cr(0.05f))   // wall
                .k(0.74f, new CastPose().both(-112f, 4f, 6f).w(0.8f))
                .k(1.00f, rest());

        // Group dome
        clip("GROUP_DOME", 0.52f)
                .k(0.00f, rest())
                .k(0.26f, new CastPose().both(-150f, 30f, 0f))            // project above
                .k(0.52f, overheadWide().h(-8f, 0f))                     // expand
                .k(0.76f, new CastPose().both(-130f, -30f, 40f).w(0.8f))
                .k(1.00f, rest());

        // Fire body shell
        clip("BURNING_BODY_SHELL", 0.48f)
                .k(0.00f, rest())
                .k(0.26f, new CastPose().both(-10f, 20f, -6f).cr(0.15f))  // gather fire
                .k(0.48f, new CastPose().both(-30f, -10f, 30f))
                .k(0.72f, new CastPose().both(-20f, -10f, 24f).w(0.7f))
                .k(1.00f, rest());

        // Ice body shell
        clip("FROST_BODY_SHELL", 0.48f)
                .k(0.00f, rest())
                .k(0.26f, chestBoth().cr(0.15f))                          // gather frost
                .k(0.48f, new CastPose().both(-50f, -30f, 26f))           // attach
                .k(0.72f, new CastPose().both(-40f, -30f, 22f).w(0.7f))
                .k(1.00f, rest());

        // Combat regeneration
        clip("COMBAT_REGENERATION", 0.45f)
                .k(0.00f, rest())
                .k(0.25f, new CastPose().both(-60f, 50f, 0f).h(6f, 0f))  // gather
                .k(0.45f, new CastPose().both(-20f, -6f, 18f).h(-10f, 0f)) // distribute
                .k(1.00f, rest());

        // Both hands primed together
        clip("DUAL_HAND_PRIME", 0.45f)
                .k(0.00f, rest())
                .k(0.25f, new CastPose().both(-70f, 62f, 0f))             // cross
                .k(0.45f, new CastPose().both(-80f, -20f, 16f).a(0.3f).oa(0.3f)) // awaken
                .k(0.72f, new CastPose().both(-74f, -22f, 16f).w(0.7f))
                .k(1.00f, rest());

        // Fury surge
        clip("FURY_SURGE", 0.45f)
                .k(0.00f, rest())
                .k(0.25f, new CastPose().both(-40f, 40f, -4f).cr(0.35f).h(10f, 0f)) // gather fury
                .k(0.45f, new CastPose().both(-60f, -40f, 36f).cr(0.05f).h(-12f, 0f)) // release
                .k(0.70f, new CastPose().both(-40f, -30f, 28f).w(0.7f))
                .k(1.00f, rest());

        // Anti-scan ward
        clip("ANTI_SCAN_WARD", 0.45f)
                .k(0.00f, rest())
                .k(0.25f, CastPose.m(-120f, 50f, -6f))                    // raise awareness
                .k(0.45f, CastPose.m(-100f, -30f, 10f))                   // filter signature
                .k(1.00f, rest());

        // Pink body coat
        clip("PINK_BODY_COAT", 0.48f)
                .k(0.00f, rest())
                .k(0.24f, chest())
                .k(0.48f, CastPose.m(-110f, 0f, 0f).a(0.8f))
                .k(0.74f, CastPose.m(-104f, 0f, 0f).a(0.6f).w(0.8f))
                .k(1.00f, rest());

        // Rune stamp
        clip("RUNE_STAMP", 0.46f)
                .k(0.00f, rest())
                .k(0.26f, CastPose.m(-86f, 30f, 0f).b(10f))               // trace line
                .k(0.46f, CastPose.m(-94f, 0f, 0f).a(1f).b(-8f))        // stamp
                .k(0.70f, CastPose.m(-90f, 0f, 0f).a(0.8f).w(0.8f))
                .k(1.00f, rest());

        // Power beam
        clip("POWER_BEAM", 0.46f)
                .k(0.00f, rest())
                .k(0.26f, CastPose.m(-55f, 66f, 0f).h(4f, 0f))            // gather light
                .k(0.46f, CastPose.m(-96f, -4f, 0f).a(1f))               // beam
                .k(0.72f, CastPose.m(-92f, 0f, 0f).a(1f).w(0.8f))
                .k(1.00f, rest());

        // Red vitality channel (looping)
        clip("RED_VITALITY_CHANNEL", 0.40f)
                .k(0.00f, rest())
                .k(0.22f, chestBoth())                                    // gather
                .k(0.40f, new CastPose().both(-88f, 14f, 0f).a(1f).oa(1f).cr(0.1f)) // lift
                .k(0.55f, new CastPose().both(-86f, 16f, 0f).a(1f).oa(1f).cr(0.1f))
                .k(0.70f, new CastPose().both(-90f, 12f, 0f).a(1f).oa(1f).cr(0.1f))
                .k(1.00f, rest())
                .loop(0.55f, 0.70f);

        // Heal an ally
        clip("ALLY_HEAL", 0.45f)
                .k(0.00f, rest())
                .k(0.24f, chestBoth())                                    // regenerate
                .k(0.45f, new CastPose().both(-84f, 18f, 0f).a(0.9f).oa(0.9f)) // restore outward
                .k(0.75f, new CastPose().both(-80f, 20f, 0f).a(0.8f).oa(0.8f).w(0.8f))
                .k(1.00f, rest());

        // Sleep induction
        clip("SLEEP_INDUCTION", 0.50f)
                .k(0.00f, rest())
                .k(0.26f, temple())                                       // create wave
                .k(0.50f, CastPose.m(-86f, 10f, 0f).a(0.8f))
                .k(0.78f, CastPose.m(-80f, 10f, 0f).a(0.7f).w(0.8f))
                .k(1.00f, rest());

        // Formal oath
        clip("FORMAL_OATH", 0.50f)
                .k(0.00f, rest())
                .k(0.28f, CastPose.m(-46f, 66f, 0f).h(4f, 0f))            // hand to heart
                .k(0.50f, CastPose.m(-100f, 0f, 0f).a(1f).h(-2f, 0f))    // mark
                .k(0.78f, CastPose.m(-98f, 0f, 0f).a(1f).w(0.8f))
                .k(1.00f, rest());

        // Hide from perception
        clip("PERCEPTION_HIDE", 0.48f)
                .k(0.00f, rest())
                .k(0.22f, eyes())
                .k(0.34f, CastPose.m(-126f, 20f, -8f))
                .k(0.48f, CastPose.m(-94f, 0f, 0f).a(1f))
                .k(0.74f, CastPose.m(-90f, 0f, 0f).a(0.9f).w(0.8f))
                .k(1.00f, rest());

        // Confusion
        clip("CONFUSION", 0.45f)
                .k(0.00f, rest())
                .k(0.15f, temple())
                .k(0.30f, CastPose.m(-145f, 45f, -30f))
                .k(0.45f, CastPose.m(-92f, -10f, 4f).a(1f))              // point
                .k(0.70f, CastPose.m(-86f, -14f, 4f).a(0.7f))
                .k(1.00f, rest());

        // Project fear
        clip("FEAR_PROJECTION", 0.46f)
                .k(0.00f, rest())
                .k(0.24f, eyes().h(4f, 0f))                              // project fear
                .k(0.46f, CastPose.m(-100f, -16f, 10f).a(1f).b(-8f).h(-4f, 0f)) // strike
                .k(0.72f, CastPose.m(-94f, -16f, 10f).a(0.9f))
                .k(1.00f, rest());

        // Amplify fear
        clip("FEAR_AMPLIFICATION", 0.55f)
                .k(0.00f, rest())
                .k(0.30f, CastPose.m(-40f, 50f, 0f).h(6f, 0f))            // gather dread
                .k(0.55f, CastPose.m(-112f, 4f, 0f).a(0.7f))             // disperse pressure
                .k(0.80f, CastPose.m(-116f, 4f, 0f).a(0.7f).w(0.8f))
                .k(1.00f, rest());

        // Duel focus
        clip("DUEL_FOCUS", 0.48f)
                .k(0.00f, rest())
                .k(0.30f, temple())
                .k(0.48f, CastPose.m(-140f, 50f, -18f).h(-2f, 0f))       // focus
                .k(1.00f, rest());

        // Locator pulse
        clip("LOCATOR_PULSE", 0.50f)
                .k(0.00f, rest())
                .k(0.26f, CastPose.m(-110f, 40f, 0f))                     // gather
                .k(0.50f, CastPose.m(-96f, -50f, 14f))                    // pulse radiates
                .k(0.76f, CastPose.m(-90f, -56f, 16f).w(0.7f))
                .k(1.00f, rest());

        // Power analysis
        clip("POWER_ANALYSIS", 0.45f)
                .k(0.00f, rest())
                .k(0.24f, eyes())                                         // detect signature
                .k(0.45f, CastPose.m(-96f, 30f, 0f).a(0.8f))
                .k(0.70f, CastPose.m(-94f, -30f, 8f).a(0.8f))
                .k(1.00f, rest());

        // Sense behind the player
        clip("REAR_SENSE", 0.45f)
                .k(0.00f, rest())
                .k(0.26f, CastPose.m(-160f, -20f, 30f).h(0f, -12f))       // turn awareness
                .k(0.45f, CastPose.m(-150f, -24f, 34f).h(4f, -16f))
                .k(1.00f, rest());

        // Lock on to a target
        clip("LOCK_ON", 0.46f)
                .k(0.00f, rest())
                .k(0.24f, eyes())                                         // acquire
                .k(0.46f, CastPose.m(-92f, 0f, 0f).a(1f))                // lock
                .k(0.74f, CastPose.m(-92f, 0f, 0f).a(1f).w(0.8f))
                .k(1.00f, rest());

        // Fade the body from view
        clip("BODY_FADE", 0.50f)
                .k(0.00f, rest())
                .k(0.24f, CastPose.m(-140f, 40f, -10f))
                .k(0.50f, CastPose.m(-30f, -20f, 10f))                    // dissolve
                .k(1.00f, rest());

        // Apply a face mask
        clip("FACE_MASK_APPLY", 0.50f)
                .k(0.00f, rest())
                .k(0.26f, face())
                .k(0.50f, CastPose.m(-122f, 20f, -20f))
                .k(0.70f, CastPose.m(-110f, -10f, 6f).w(0.8f))
                .k(1.00f, rest());

        // Friendly face
        clip("FRIENDLY_FACE", 0.45f)
                .k(0.00f, rest())
                .k(0.30f, face())                                         // spread fingers
                .k(0.45f, CastPose.m(-118f, 30f, -10f))
                .k(1.00f, rest());

        // Conceal a target
        clip("CONCEAL_TARGET", 0.48f)
                .k(0.00f, rest())
                .k(0.24f, CastPose.m(-100f, 40f, 0f).a(0.5f))
                .k(0.48f, CastPose.m(-96f, -40f, 10f).a(0.5f))
                .k(1.00f, rest());

        // Decoy split
        clip("DECOY_SPLIT", 0.50f)
                .k(0.00f, rest())
                .k(0.26f, new CastPose().both(-60f, 62f, 0f))             // cross
                .k(0.50f, new CastPose().both(-60f, -40f, 26f))           // toss outward
                .k(0.74f, new CastPose().both(-50f, -40f, 22f).w(0.7f))
                .k(1.00f, rest());

        // Red mutation
        clip("RED_MUTATION", 0.55f)
                .k(0.00f, rest())
                .k(0.26f, new CastPose().both(-60f, 60f, -6f).cr(0.4f).h(16f, 0f).legs(-6f, 6f))
                .k(0.45f, new CastPose().both(-54f, 64f, -8f).cr(0.55f).h(20f, 0f).legs(-8f, 8f)) // rupture
                .k(0.55f, new CastPose().both(-80f, -40f, 42f).cr(0.0f).h(-14f, 0f).legs(-4f, 4f)) // burst out
                .k(0.80f, new CastPose().both(-60f, -30f, 32f).h(-6f, 0f).w(0.7f))
                .k(1.00f, rest());

        // Aquatic transformation
        clip("AQUATIC_TRANSFORMATION", 0.55f)
                .k(0.00f, rest())
                .k(0.28f, new CastPose().both(-46f, 56f, 0f).cr(0.4f).h(14f, 0f).legs(0f, 0f)) // wrap water
                .k(0.55f, new CastPose().both(-110f, -40f, 30f).cr(0.05f).h(-10f, 0f)) // extend
                .k(0.80f, new CastPose().both(-90f, -40f, 30f).w(0.7f))
                .k(1.00f, rest());

        // Humanoid morph
        clip("HUMANOID_MORPH", 0.55f)
                .k(0.00f, rest())
                .k(0.22f, new CastPose().both(-60f, 58f, 0f).cr(0.2f))    // shift posture
                .k(0.40f, new CastPose().both(-120f, 50f, -6f).cr(0.3f).h(6f, 0f)) // limbs
                .k(0.55f, new CastPose().both(-60f, -30f, 24f).cr(0.0f).h(-6f, 0f)) // features
                .k(0.80f, new CastPose().both(-40f, -24f, 18f).w(0.7f))
                .k(1.00f, rest());

        // Abyss opening
        clip("ABYSS_OPEN", 0.45f)
                .k(0.00f, rest())
                .k(0.22f, new CastPose().both(-100f, 30f, 0f).a(0.5f).oa(0.5f)) // pull power
                .k(0.45f, new CastPose().both(-70f, -50f, 26f).cr(0.25f).h(8f, 0f)) // open wide
                .k(0.72f, new CastPose().both(-60f, -54f, 26f).cr(0.2f).w(0.8f))
                .k(1.00f, rest());

        // Fire gate
        clip("FIRE_GATE", 0.45f)
                .k(0.00f, rest())
                .k(0.18f, CastPose.m(-60f, -10f, 10f))
                .k(0.32f, CastPose.m(-150f, -10f, 14f))                   // rotate fire circle
                .k(0.45f, CastPose.m(-60f, 20f, -6f))                     // launch
                .k(1.00f, rest());

        // Violet wall gate
        clip("VIOLET_WALL_GATE", 0.45f)
                .k(0.00f, rest())
                .k(0.22f, new CastPose().main(-140f, 0f, 0f).o(-80f, 20f, 0f)) // claw gesture
                .k(0.45f, new CastPose().main(-60f, 0f, 0f).o(-94f, -10f, 6f).oa(0.6f)) // release
                .k(1.00f, rest());

        // Pink spatial swipe
        clip("PINK_SPATIAL_SWIPE", 0.40f)
                .k(0.00f, rest())
                .k(0.20f, CastPose.m(-130f, -40f, 20f))                   // prepare swipe
                .k(0.40f, CastPose.m(-60f, 40f, -10f))                    // swipe across
                .k(1.00f, rest());

        // Forge a shield
        clip("FORGE_SHIELD", 0.48f)
                .k(0.00f, rest())
                .k(0.24f, new CastPose().main(-70f, 40f, 0f).o(-58f, 14f, 0f))
                .k(0.48f, new CastPose().main(-60f, 30f, 0f).o(-80f, 30f, 0f)) // raise shield
                .k(0.74f, new CastPose().o(-70f, 34f, 0f).w(0.8f))
                .k(1.00f, rest());

        // Forge a weapon
        clip("FORGE_WEAPON", 0.48f)
                .k(0.00f, rest())
                .k(0.24f, new CastPose().both(-70f, 30f, 0f))             // chest pull
                .k(0.48f, new CastPose().main(-80f, 0f, 0f).o(-60f, 20f, 0f)) // ejection
                .k(0.74f, CastPose.m(-50f, 0f, 0f).w(0.8f))
                .k(1.00f, rest());

        // ---- calls and summons ----

        // Open palm, guided landing
        clip("CYPHERDEX_CALL", 0.46f)
                .k(0.00f, rest())
                .k(0.24f, palmUp())
                .k(0.46f, CastPose.m(-80f, 20f, -4f))                     // guide to shoulder
                .k(0.74f, CastPose.m(-76f, 20f, -4f).w(0.8f))
                .k(1.00f, rest());

        // Two-handed summon
        clip("CYPHERDEX_SUMMON", 0.48f)
                .k(0.00f, rest())
                .k(0.24f, new CastPose().both(-58f, 20f, 0f))
                .k(0.48f, new CastPose().both(-84f, 24f, -4f))            // push outward
                .k(0.74f, new CastPose().both(-80f, 24f, -4f).w(0.8f))
                .k(1.00f, rest());

        // Book call
        clip("LOGOSBOOK_CALL", 0.46f)
                .k(0.00f, rest())
                .k(0.24f, palmUp().h(6f, 0f))
                .k(0.46f, CastPose.m(-70f, 24f, -6f).h(10f, 0f))          // flash
                .k(0.74f, CastPose.m(-66f, 24f, -6f).w(0.8f))
                .k(1.00f, rest());

        // Staff conjuration
        clip("STAFF_CONJURATION", 0.48f)
                .k(0.00f, rest())
                .k(0.24f, CastPose.m(-36f, 10f, 0f).cr(0.15f))            // low gather
                .k(0.48f, CastPose.m(-70f, 6f, 0f))                       // push forward
                .k(0.74f, CastPose.m(-50f, 0f, 0f).w(0.8f))
                .k(1.00f, rest());

        // Fog creature invocation
        clip("FOG_CREATURE_INVOCATION", 0.50f)
                .k(0.00f, rest())
                .k(0.26f, new CastPose().both(-140f, -10f, 20f))          // form creature
                .k(0.40f, new CastPose().both(-150f, -30f, 30f).h(-6f, 0f))
                .k(0.50f, new CastPose().both(-60f, -10f, 10f).cr(0.25f).h(10f, 0f)) // launch
                .k(0.76f, new CastPose().both(-50f, -10f, 10f).cr(0.2f).w(0.8f))
                .k(1.00f, rest());

        // ---- empowered strikes ----

        // Dragon fist
        clip("DRAGON_FIST", 0.50f)
                .k(0.00f, rest())
                .k(0.26f, CastPose.m(-30f, -20f, 10f).b(22f).cr(0.15f))   // charge power
                .k(0.50f, CastPose.m(-50f, -10f, 6f).b(18f).h(4f, 0f))    // eruption
                .k(0.75f, CastPose.m(-40f, 0f, 4f).b(6f).w(0.6f))
                .k(1.00f, rest());

        // Venom claw
        clip("VENOM_CLAW", 0.50f)
                .k(0.00f, rest())
                .k(0.26f, CastPose.m(-100f, 30f, 20f))                    // raise claw
                .k(0.50f, CastPose.m(-96f, 20f, -14f).h(4f, 0f))          // rake
                .k(0.75f, CastPose.m(-70f, 10f, 8f).w(0.6f))
                .k(1.00f, rest());

        // Fist strike whose middle keys sit at 0.26, 0.50 and 0.75, the same times as DRAGON_FIST,
        // VENOM_CLAW and IRON_FIST. Its release, 0.50, falls on the strike key. The timeline
        // splits into stretches of 0.26, 0.24, 0.25 and 0.25. From the raise key to the strike key
        // the first argument moves from -80 to -100 and the second from 30 to 40. It then eases to
        // m(-60f, 20f, 0f).w(0.6f) at 0.75. The 0.26 key chains h(6f, 0f), while the strike key
        // calls no method after m.
        clip("FLAMING_FIST", 0.50f)
                .k(0.00f, rest())
                .k(0.26f, CastPose.m(-80f, 30f, 0f).h(6f, 0f))            // raise power
                .k(0.50f, CastPose.m(-100f, 40f, -6f))                    // strike
                .k(0.75f, CastPose.m(-60f, 20f, 0f).w(0.6f))
                .k(1.00f, rest());

        // Same key times and release as FLAMING_FIST, 0.26, 0.50 and 0.75 with release 0.50, but
        // the first two keys call only m, with no h. From 0.26 to the 0.50 strike key the third
        // argument goes from -10 to -22, while the first two move by +6 and +7 (-110 to -104, 25
        // to 32). The 0.75 key, m(-60f, 20f, -6f).w(0.6f), matches FLAMING_FIST's 0.75 key except
        // for the third argument, -6 instead of 0. Keeping the two clips aligned there means
        // editing both lines.
        clip("IRON_FIST", 0.50f)
                .k(0.00f, rest())
                .k(0.26f, CastPose.m(-110f, 25f, -10f))                   // gather steel
                .k(0.50f, CastPose.m(-104f, 32f, -22f))                   // strike
                .k(0.75f, CastPose.m(-60f, 20f, -6f).w(0.6f))
                .k(1.00f, rest());

        // Gauntlet strike with a later release point of 0.55. Its middle keys, at 0.28, 0.55 and
        // 0.78, sit slightly later than in the other fist clips.
        clip("ROCK_GAUNTLET", 0.55f)
                .k(0.00f, rest())
                .k(0.28f, CastPose.m(-90f, 20f, 10f))
                .k(0.55f, CastPose.m(-70f, 20f, 0f).cr(0.1f))
                .k(0.78f, CastPose.m(-40f, 10f, 0f).w(0.6f))
                .k(1.00f, rest());

        // Four keys lie between the rests. The keys at 0.24 and 0.40 pass nearby main-hand values,
        // (-90, 30, 10) and (-96, 34, 0). The 0.50 key, which equals the release point, calls
        // aim(), so this clip's release pose follows any edit to aim(), which six other clips
        // share. The 0.75 key, m(-84f, 0f, 0f).a(0.8f).w(0.7f), keeps aim()'s second and third
        // arguments but uses -84 and a(0.8f). The gap from 0.40 to 0.50 is 0.10, shorter than the
        // 0.16 before it and the 0.25 after it.
        clip("ELECTRIC_HAND", 0.50f)
                .k(0.00f, rest())
                .k(0.24f, CastPose.m(-90f, 30f, 10f))                     // discharge wave 1
                .k(0.40f, CastPose.m(-96f, 34f, 0f))                      // discharge wave 2
                .k(0.50f, aim())                                          // release strike
                .k(0.75f, CastPose.m(-84f, 0f, 0f).a(0.8f).w(0.7f))
                .k(1.00f, rest());

        // Blue weapon edge
        clip("BLUE_WEAPON_EDGE", 0.55f)
                .k(0.00f, rest())
                .k(0.26f, new CastPose().main(-110f, 30f, 0f).o(-110f, 50f, 0f)) // gather weapon
                .k(0.55f, new CastPose().main(-110f, 30f, 0f).o(-90f, -10f, 10f)) // extend blade
                .k(0.78f, CastPose.m(-60f, 10f, 0f).w(0.7f))
                .k(1.00f, rest());

        // ---- body techniques ----

        // Leg charge
        clip("BLUE_LEG_CHARGE", 0.40f)
                .k(0.00f, rest())
                .k(0.40f, rest().legs(-30f, 24f).cr(0.25f))               // kick forward
                .k(1.00f, rest());

        // Sprint burst
        clip("AGGRESSIVE_SPRINT_BURST", 0.40f)
                .k(0.00f, rest())
                .k(0.40f, new CastPose().both(-10f, 0f, 0f).w(0.4f).legs(-20f, 40f).cr(0.5f)) // drive forward
                .k(1.00f, rest());

        // Dodge stance
        clip("ORANGE_DODGE_READY", 0.40f)
                .k(0.00f, rest())
                .k(0.40f, new CastPose().both(-30f, 0f, 20f).w(0.5f).legs(10f, -16f).cr(0.3f).b(16f)) // lateral
                .k(1.00f, rest());

        // Rapid forward dash
        clip("SHADOW_FORWARD_BURST", 0.40f)
                .k(0.00f, rest())
                .k(0.40f, new CastPose().both(30f, 0f, 10f).w(0.6f).legs(-24f, 30f).cr(0.7f)) // straight burst
                .k(1.00f, rest());

        // Sliding footwork
        clip("SLIDING_FOOTWORK", 0.40f)
                .k(0.00f, rest())
                .k(0.40f, rest().legs(12f, -12f).cr(0.2f))                // slide
                .k(1.00f, rest());

        // Battering charge
        clip("BLUE_BATTERING_CHARGE", 0.40f)
                .k(0.00f, rest())
                .k(0.40f, new CastPose().both(-80f, 60f, 0f).legs(-30f, 30f).cr(0.6f).h(-6f, 0f)) // charge
                .k(0.80f, new CastPose().both(-80f, 60f, 0f).legs(-20f, 20f).cr(0.5f).w(0.8f))
                .k(1.00f, rest());

        // Magical leap
        clip("MAGICAL_LEAP", 0.40f)
                .k(0.00f, rest())
                .k(0.30f, new CastPose().both(20f, 0f, 10f).w(0.5f).legs(-30f, 20f).cr(0.8f)) // crouch
                .k(0.55f, new CastPose().both(-40f, 0f, 20f).w(0.6f).legs(20f, -10f).cr(0f)) // leap
                .k(1.00f, rest());

        // Feather relax
        clip("FEATHER_RELAX", 0.40f)
                .k(0.00f, rest())
                .k(0.40f, new CastPose().both(-20f, -10f, 40f).legs(-8f, 6f))
                .k(0.75f, new CastPose().both(-16f, -10f, 36f).legs(-6f, 4f).w(0.7f))
                .k(1.00f, rest());

        // Opens a magic tear
        clip("BLUE_MAGIC_TEAR", 0.48f)
                .k(0.00f, rest())
                .k(0.24f, CastPose.m(-94f, 10f, 0f).a(0.8f))  // hold aim steady
                .k(0.38f, CastPose.m(-96f, 14f, -16f).a(0.8f)) // pull
                .k(0.48f, CastPose.m(-80f, -60f, 20f).b(-6f))   // release tear
                .k(1.00f, rest());

        // Hex shatter
        clip("HEX_SHATTER", 0.46f)
                .k(0.00f, rest())
                .k(0.22f, CastPose.m(-100f, 6f, 10f).a(0.9f)) // intense aim
                .k(0.36f, CastPose.m(-96f, 10f, 0f).a(0.9f))   // hold
                .k(0.46f, CastPose.m(-30f, -40f, 20f).b(18f))   // shatter
                .k(1.00f, rest());

        // Shield crack strike
        clip("SHIELD_CRACK_STRIKE", 0.45f)
                .k(0.00f, rest())
                .k(0.26f, CastPose.m(-50f, -20f, 4f).b(16f))  // raise strike
                .k(0.45f, CastPose.m(-88f, 0f, 0f).a(1f).b(-14f)) // break
                .k(0.70f, CastPose.m(-80f, 0f, 0f).a(0.7f).w(0.8f))
                .k(1.00f, rest());

        // Bond tear
        clip("BOND_TEAR", 0.50f)
                .k(0.00f, rest())
                .k(0.26f, new CastPose().both(-96f, 20f, 0f).a(0.8f).oa(0.8f)) // reach out
                .k(0.50f, new CastPose().both(-80f, -70f, 24f).cr(0.15f)) // tear apart
                .k(0.74f, new CastPose().both(-70f, -70f, 24f).w(0.8f))
                .k(1.00f, rest());

        // Borrow titan power
        clip("BORROW_TITAN_POWER", 0.50f)
                .k(0.00f, rest())
                .k(0.26f, CastPose.m(-92f, 4f, 0f).a(0.9f))   // request
                .k(0.50f, chest())                              // gather
                .k(0.76f, CastPose.m(-46f, 56f, 2f).w(0.7f))  // receive
                .k(1.00f, rest());

        // Pull enemy energy toward the player
        clip("ENEMY_ENERGY_PULL", 0.50f)
                .k(0.00f, rest())
                .k(0.24f, CastPose.m(-96f, 0f, 0f).a(1f))
                .k(0.36f, CastPose.m(-94f, 6f, -8f).a(1f))    // stable aim
                .k(0.50f, CastPose.m(-40f, 60f, 0f).b(12f))   // pull in
                .k(0.76f, CastPose.m(-40f, 60f, 0f).b(6f).w(0.7f))
                .k(1.00f, rest());

        // Weakening pull
        clip("WEAKENING_PULL", 0.50f)
                .k(0.00f, rest())
                .k(0.26f, CastPose.m(-94f, 0f, 0f).a(1f))
                .k(0.50f, CastPose.m(-80f, 6f, -6f).a(0.8f).b(6f)) // hold
                .k(0.76f, CastPose.m(-76f, 6f, -6f).a(0.6f).w(0.7f))
                .k(1.00f, rest());

        // Self life burn
        clip("SELF_LIFE_BURN", 0.50f)
                .k(0.00f, rest())
                .k(0.24f, new CastPose().main(-46f, 66f, 0f).o(-40f, 62f, 0f).cr(0.3f).h(16f, 0f)) // focus
                .k(0.50f, CastPose.m(-90f, 10f, 0f).cr(0.2f).h(4f, 0f))
                .k(0.76f, chest().cr(0.1f).w(0.7f))
                .k(1.00f, rest());

        // Titan power passed to a recipient
        clip("MULTI_TITAN_TO_RECIPIENT", 0.55f)
                .k(0.00f, rest())
                .k(0.22f, sideWide().h(-4f, 0f))              // power outward
                .k(0.40f, chestBoth().cr(0.3f).h(14f, 0f))    // gather
                .k(0.55f, aimBoth().cr(0.1f))
                .k(0.80f, new CastPose().both(-88f, 10f, 0f).a(0.8f).oa(0.8f).w(0.8f))
                .k(1.00f, rest());

        // Titan power drawn into the player
        clip("TITAN_TO_SELF", 0.55f)
                .k(0.00f, rest())
                .k(0.26f, new CastPose().both(-92f, 0f, 0f).a(0.9f).oa(0.9f)) // capture
                .k(0.55f, chestBoth().cr(0.35f).h(12f, 0f))   // absorb
                .k(0.70f, new CastPose().both(-40f, -30f, 30f).cr(0f).h(-10f, 0f))
                .k(1.00f, rest());

        // Reassemble
        clip("REASSEMBLE", 0.55f)
                .k(0.00f, rest())
                .k(0.20f, new CastPose().both(-70f, 30f, 0f).h(10f, 0f))
                .k(0.35f, new CastPose().both(-74f, 40f, -6f).h(10f, 0f))
                .k(0.55f, new CastPose().both(-68f, 24f, 6f).h(10f, 0f))
                .k(0.75f, new CastPose().both(-72f, 34f, 0f).h(10f, 0f).w(0.8f))
                .k(1.00f, rest());

        // Orange suppression seal
        clip("ORANGE_SUPPRESSION_SEAL", 0.50f)
                .k(0.00f, rest())
                .k(0.15f, CastPose.m(-110f, -10f, 10f))                  // gather energy
                .k(0.28f, CastPose.m(-120f, 20f, -6f))                      // activate
                .k(0.38f, CastPose.m(-104f, 6f, 4f))                        // push to center point
                .k(0.50f, CastPose.m(-94f, 0f, 0f).a(1f))                   // seal
                .k(0.76f, CastPose.m(-90f, 0f, 0f).a(0.8f).w(0.8f))
                .k(1.00f, rest());

        // Blue lock seal
        clip("BLUE_LOCK_SEAL", 0.50f)
                .k(0.00f, rest())
                .k(0.18f, CastPose.m(-80f, -6f, 6f).h(8f, 0f))     // focus
                .k(0.32f, CastPose.m(-88f, 16f, -4f).h(8f, 0f))
                .k(0.50f, CastPose.m(-70f, 4f, 0f).a(0.6f).h(10f, 0f)) // create seal mark
                .k(1.00f, rest());

        // Violet sonic clap
        clip("VIOLET_SONIC_CLAP", 0.45f)
                .k(0.00f, rest())
                .k(0.25f, new CastPose().both(-80f, 40f, 0f))             // clap timing
                .k(0.45f, new CastPose().both(-86f, -50f, 20f).h(-4f, 0f)) // release
                .k(1.00f, rest());

        // Brief blinding flash
        clip("WHITE_FLASH", 0.45f)
                .k(0.00f, rest())
                .k(0.25f, CastPose.m(-70f, 10f, 0f))                      // conceal
                .k(0.45f, CastPose.m(-96f, 0f, 0f).a(1f).h(-4f, -14f))  // flash open
                .k(1.00f, rest());

        // Yellow star burst
        clip("YELLOW_STAR_BURST", 0.45f)
                .k(0.00f, rest())
                .k(0.25f, chestBoth())                                    // gather
                .k(0.45f, new CastPose().both(-120f, -50f, 30f).h(-6f, 0f)) // burst
                .k(1.00f, rest());

        // Orange flash with sound
        clip("ORANGE_FLASH_SONIC", 0.45f)
                .k(0.00f, rest())
                .k(0.25f, CastPose.m(-80f, 20f, 0f))                      // light
                .k(0.45f, CastPose.m(-100f, -10f, 20f).b(10f).h(-10f, 0f)) // noise
                .k(0.70f, CastPose.m(-80f, -10f, 10f).b(6f).w(0.7f))
                .k(1.00f, rest());

        // ---- area and orbit patterns ----

        // Blades orbit the player
        clip("ORBITING_BLADES", 0.40f)
                .k(0.00f, rest())
                .k(0.22f, sideWide())                                     // draw
                .k(0.40f, new CastPose().main(-92f, 0f, 0f).a(1f).o(-70f, -60f, 20f)) // circular flight
                .k(0.75f, new CastPose().main(-90f, 0f, 0f).a(1f).o(-60f, -50f, 18f).w(0.8f))
                .k(1.00f, rest());

        // Fire motes
        clip("FIRE_MOTES", 0.40f)
                .k(0.00f, rest())
                .k(0.22f, new CastPose().both(-60f, -40f, 26f))           // disperse
                .k(0.40f, new CastPose().main(-94f, 0f, 0f).a(1f).o(-50f, -30f, 20f)) // aim
                .k(0.72f, new CastPose().main(-90f, 0f, 0f).a(1f).o(-40f, -30f, 18f).w(0.8f))
                .k(1.00f, rest());

        // Barrage from the sky
        clip("SKY_BARRAGE", 0.42f)
                .k(0.00f, rest())
                .k(0.26f, CastPose.m(-170f, -6f, 8f).h(-14f, 0f)) // sky link
                .k(0.42f, CastPose.m(-70f, 0f, 0f).a(1f).b(-8f)) // descend
                .k(0.72f, CastPose.m(-74f, 0f, 0f).a(0.8f).w(0.8f))
                .k(1.00f, rest());

        // Two-handed clip released at 0.50 on its seal key. The 0.26 and 0.50 keys chain a and oa
        // with equal values, 0.6 and then 0.8. The 0.76 key chains neither and ends with w(0.8f).
        // Between 0.26 and 0.50 the second argument swings from -50 to 24, a change of 74, and the
        // third from 16 to -10. GOLDEN_RING_LOCK flips signs in a similar way with keys at 0.24,
        // 0.46 and 0.72, but shares no helper with this clip, so the two are edited separately.
        clip("ORANGE_CAGE", 0.50f)
                .k(0.00f, rest())
                .k(0.26f, new CastPose().both(-92f, -50f, 16f).a(0.6f).oa(0.6f)) // restriction
                .k(0.50f, new CastPose().both(-94f, 24f, -10f).a(0.8f).oa(0.8f)) // seal
                .k(0.76f, new CastPose().both(-90f, 26f, -10f).w(0.8f))
                .k(1.00f, rest());

        // Single-hand clip released at 0.46 on its second key. From 0.22 to 0.46 the second
        // argument flips from 60 to -60 and the b value from 14 to -14, equal sizes with opposite
        // signs, while the third goes from -10 to 16. The 0.72 key, m(-78f, -66f, 18f).w(0.8f),
        // moves the second and third arguments on in the same direction by 6 and 2, and calls no
        // b. No helper is used, so every number here belongs to this clip alone.
        clip("FOG_SPREAD", 0.46f)
                .k(0.00f, rest())
                .k(0.22f, CastPose.m(-80f, 60f, -10f).b(14f))     // fog release
                .k(0.46f, CastPose.m(-84f, -60f, 16f).b(-14f))
                .k(0.72f, CastPose.m(-78f, -66f, 18f).w(0.8f))
                .k(1.00f, rest());

        // Fire vortex
        clip("FIRE_VORTEX", 0.50f)
                .k(0.00f, rest())
                .k(0.20f, sideWide())                             // field formation
                .k(0.36f, new CastPose().main(-150f, -30f, 30f).o(-80f, -60f, 16f))
                .k(0.50f, new CastPose().main(-170f, 10f, 10f).o(-90f, -50f, 18f).h(-10f, 0f)) // vortex
                .k(0.76f, new CastPose().main(-150f, 0f, 10f).o(-80f, -50f, 16f).w(0.8f))
                .k(1.00f, rest());

        // Sand vortex
        clip("SAND_VORTEX", 0.50f)
                .k(0.00f, rest())
                .k(0.22f, new CastPose().main(-30f, 50f, -6f).o(-100f, -40f, 20f).cr(0.2f)) // area dust
                .k(0.50f, new CastPose().main(-40f, -50f, 20f).o(-160f, 0f, 20f))         // storm
                .k(0.76f, new CastPose().main(-30f, -50f, 18f).o(-140f, 0f, 18f).w(0.8f))
                .k(1.00f, rest());

        // Titan renewal
        clip("TITAN_RENEWAL", 0.55f)
                .k(0.00f, rest())
                .k(0.26f, new CastPose().both(-40f, 30f, 0f).cr(0.45f).h(20f, 0f)) // gather
                .k(0.42f, new CastPose().both(-46f, 36f, 0f).cr(0.45f).h(22f, 0f))
                .k(0.55f, new CastPose().both(-165f, -10f, 20f).cr(0.0f).h(-16f, 0f)) // raise
                .k(0.80f, new CastPose().both(-150f, -10f, 20f).h(-8f, 0f).w(0.8f))
                .k(1.00f, rest());
    }

}
