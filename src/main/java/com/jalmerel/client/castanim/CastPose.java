package com.jalmerel.client.castanim;

/**
 * A pose is just 17 numbers: main-arm and off-arm rotations with their weights
 * and extra values, body, crouch, head and leg channels. Poses are mutable so
 * clips can sample into a single reused scratch pose without allocating.
 * Setting the main arm, off arm or legs sets that channel's weight to 1;
 * {@link #w(float)} scales all three weights.
 */
public final class CastPose {
    public float mp, my, mr, mw, ma;
    public float op, oy, or, ow, oa;
    public float by;
    public float crouch;
    public float hp, hy;
    public float lm, lo, lw;

    /** An identity pose — every rotation zero, every weight zero. */
    public static CastPose rest() {
        return new CastPose();
    }

    /**
     * Shorthand for a pose that moves only the main arm, at full weight.
     */
    public static CastPose m(final float pitch, final float yaw, final float roll) {
        return new CastPose().main(pitch, yaw, roll);
    }

    public CastPose main(final float pitch, final float yaw, final float roll) {
        mp = pitch;
        my = yaw;
        mr = roll;
        mw = 1;
        return this;
    }

    /**
     * Sets the off arm and gives it full weight, the same way main does.
     */
    public CastPose o(final float pitch, final float yaw, final float roll) {
        op = pitch;
        oy = yaw;
        or = roll;
        ow = 1;
        return this;
    }

    /**
     * Gives both arms the same rotation and full weight.
     */
    public CastPose both(final float pitch, final float yaw, final float roll) {
        return main(pitch, yaw, roll).o(pitch, yaw, roll);
    }

    public CastPose a(final float value) {
        ma = value;
        return this;
    }

    public CastPose oa(final float value) {
        oa = value;
        return this;
    }

    public CastPose b(final float value) {
        by = value;
        return this;
    }

    public CastPose cr(final float value) {
        crouch = value;
        return this;
    }

    public CastPose h(final float pitch, final float yaw) {
        hp = pitch;
        hy = yaw;
        return this;
    }

    /**
     * Gives the leg channel full weight; a pose that never calls this leaves the legs unweighted.
     */
    public CastPose legs(final float moveSway, final float opposite) {
        lm = moveSway;
        lo = opposite;
        lw = 1;
        return this;
    }

    /** Scale every weight at once. */
    public CastPose w(final float scale) {
        // Only the three channel weights scale; rotations, extras, body, crouch and head keep
        // their values.
        mw *= scale;
        ow *= scale;
        lw *= scale;
        return this;
    }

    /**
     * Every channel mixes linearly with t, so t = 0 copies a and t = 1 copies b. out may be a or b
     * itself only for t = 0 or t = 1, because later fields read a and b after out has been partly
     * written.
     */
    public static CastPose lerp(final CastPose a, final CastPose b, final float t, final CastPose out) {
        out.mp = mix(a.mp, b.mp, t); out.my = mix(a.my, b.my, t); out.mr = mix(a.mr, b.mr, t);
        out.mw = mix(a.mw, b.mw, t); out.ma = mix(a.ma, b.ma, t);
        out.op = mix(a.op, b.op, t); out.oy = mix(a.oy, b.oy, t); out.or = mix(a.or, b.or, t);
        out.ow = mix(a.ow, b.ow, t); out.oa = mix(a.oa, b.oa, t);
        out.by = mix(a.by, b.by, t); out.crouch = mix(a.crouch, b.crouch, t);
        out.hp = mix(a.hp, b.hp, t); out.hy = mix(a.hy, b.hy, t);
        out.lm = mix(a.lm, b.lm, t); out.lo = mix(a.lo, b.lo, t); out.lw = mix(a.lw, b.lw, t);
        // When one side of a channel has zero weight, take the other side's
        // rotation directly instead of blending through the unweighted values;
        // only the weight itself fades.
        if (a.mw == 0 && b.mw > 0) { out.mp = b.mp; out.my = b.my; out.mr = b.mr; }
        // For example, a rest pose (weight 0) blended toward main(1, 0, 0) at t = 0.5 yields pitch
        // 1 and weight 0.5, not pitch 0.5.
        if (b.mw == 0 && a.mw > 0) { out.mp = a.mp; out.my = a.my; out.mr = a.mr; }
        if (a.ow == 0 && b.ow > 0) { out.op = b.op; out.oy = b.oy; out.or = b.or; }
        if (b.ow == 0 && a.ow > 0) { out.op = a.op; out.oy = a.oy; out.or = a.or; }
        if (a.lw == 0 && b.lw > 0) { out.lm = b.lm; out.lo = b.lo; }
        if (b.lw == 0 && a.lw > 0) { out.lm = a.lm; out.lo = a.lo; }
        return out;
    }

    private static float mix(final float a, final float b, final float t) {
        return a + (b - a) * t;
    }
}
