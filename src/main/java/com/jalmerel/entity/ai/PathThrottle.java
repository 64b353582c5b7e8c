package com.jalmerel.entity.ai;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

/**
 * Gates pathfinding calls so AI does not replan every tick.
 *
 * <p>This class is a replacement for a bare {@code moveTo()} call. It tracks the last goal and
 * the game tick per entity, in a WeakHashMap so removed mobs are not kept alive, and skips the
 * replan when it is not due yet.
 */
public final class PathThrottle {
    // Tracks per-mob: [lastMoveGameTime, lastTargetX(long-encoded), lastTargetY, lastTargetZ], using
    // the raw long-bit representation of goal coordinates so we can reuse a single array.
    private static final Map<Mob, long[]> STATE = new WeakHashMap<>();

    private PathThrottle() {}

    /**
     * Ask {@code mob} to move toward {@code target}, but only replan when the target has moved
     * far enough or enough time has passed.
     *
     * @return {@code true} if the replan was throttled (only the speed is updated), otherwise the
     *         result of the navigation's {@code moveTo}.
     */
    public static boolean moveTo(Mob mob, Entity target, double speed) {
        if (!due(mob, target.getX(), target.getY(), target.getZ())) {
            mob.getNavigation().setSpeedModifier(speed);
            return true; // existing path is still good enough
        }
        return mob.getNavigation().moveTo(target, speed);
    }

    /** Variant for moving to coordinates instead of an entity. */
    public static boolean moveTo(Mob mob, double x, double y, double z, double speed) {
        if (!due(mob, x, y, z)) {
            mob.getNavigation().setSpeedModifier(speed);
            return true;
        }
        return mob.getNavigation().moveTo(x, y, z, speed);
    }

    /** Invalidate an entity's cached path state. */
    public static void reset(Mob mob) {
        STATE.remove(mob);
    }

    /**
     * Should we replan? Always when there is no state or the current path is done; otherwise once
     * the distance-based interval has passed or the goal moved enough, but never within 4 ticks.
     */
    private static boolean due(Mob mob, double x, double y, double z) {
        PathNavigation nav = mob.getNavigation();
        long now = mob.level().getGameTime();
        // The array is reused per mob; slot 0 is the tick of the last replan, slots 1 to 3 the
        // goal coordinates as raw double bits.
        long[] s = STATE.get(mob);
        if (s == null) {
            s = new long[4];
            STATE.put(mob, s);
        } else if (!nav.isDone()) {
            double gx = Double.longBitsToDouble(s[1]);
            double gy = Double.longBitsToDouble(s[2]);
            double gz = Double.longBitsToDouble(s[3]);
            double moved2 = (gx - x) * (gx - x) + (gy - y) * (gy - y) + (gz - z) * (gz - z);
            double dist = mob.distanceToSqr(x, y, z);
            // Nearer goals replan sooner: under 8 blocks every 4 ticks, under 24 every 10,
            // otherwise every 20.
            long interval = dist < 8d * 8d ? 4L : dist < 24d * 24d ? 10L : 20L;
            // Skips only when both the interval has not passed and the goal moved under 1.5
            // blocks.
            if (now - s[0] < interval && moved2 < 1.5d * 1.5d) return false;
            // Even a large goal move waits at least 4 ticks since the last replan.
            if (now - s[0] < 4L) return false;
        }
        // The state is written only when a replan is granted, so throttled calls do not push the
        // timer back.
        s[0] = now;
        s[1] = Double.doubleToRawLongBits(x);
        s[2] = Double.doubleToRawLongBits(y);
        s[3] = Double.doubleToRawLongBits(z);
        return true;
    }
}
