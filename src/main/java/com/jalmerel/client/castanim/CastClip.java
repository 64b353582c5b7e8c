package com.jalmerel.client.castanim;

import java.util.ArrayList;
import java.util.List;

/**
 * A clip is an animation in miniature: keyframes of {@link CastPose}s at
 * increasing local times, sampled with smoothstep tweening, an optional
 * {@code loop} range and a {@code release} time. Built as, for example:
 * {@code new CastClip("burst", 0.25F).k(0, rest).k(0.1F,
 * strike).k(0.25F, settle)}.
 */
public final class CastClip {
    public final String key;
    public final float release;
    private final List<Float> times = new ArrayList<>();
    private final List<CastPose> poses = new ArrayList<>();
    public float loopFrom = -1;
    public float loopTo = -1;

    public CastClip(String key, float release) {
        this.key = key;
        this.release = release;
    }

    public CastClip k(float time, CastPose pose) {
        times.add(time);
        poses.add(pose);
        return this;
    }

    public CastClip loop(float from, float to) {
        this.loopFrom = from;
        this.loopTo = to;
        return this;
    }

    public boolean hasLoop() {
        // A negative start or an empty or reversed range means no loop; -1 is the unset value.
        return loopFrom >= 0 && loopTo > loopFrom;
    }

    /** Smoothstep-tween between keyframes; times at or past the last frame hold it. */
    public CastPose sample(final float time, final CastPose out) {
        // Needs at least one keyframe, and times must be added in increasing order, since the
        // search below stops at the first frame whose time is not before the sample time.
        final int last = times.size();
        if (time <= times.get(0)) {
            return CastPose.lerp(poses.get(0), poses.get(0), 0, out);
        }
        for (int index = 1; index < last; index++) {
            final float t1 = times.get(index);
            if (time <= t1) {
                final float t0 = times.get(index - 1);
                // The floor on the span keeps two keyframes at the same time from dividing by
                // zero; k then jumps straight toward 1.
                final float k = (time - t0) / Math.max(1.0e-4F, t1 - t0);
                // Smoothstep eases in and out: k = 0.5 gives 0.5, k = 0.25 gives 0.15625.
                return CastPose.lerp(poses.get(index - 1), poses.get(index), k * k * (3 - 2 * k), out);
            }
        }
        return CastPose.lerp(poses.get(last - 1), poses.get(last - 1), 0, out);
    }

    /** Second-to-last keyframe (or the only one), the pose held before the final frame. */
    public CastPose lastHeld() {
        // With three frames this returns index 1; with one frame it returns index 0.
        return poses.get(Math.max(0, poses.size() - 2));
    }
}
