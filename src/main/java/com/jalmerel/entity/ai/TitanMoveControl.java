package com.jalmerel.entity.ai;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

/**
 * Titan steering: large Titans turn at a size-scaled rate, and while walking
 * they lose speed the farther their heading is from the direction they want
 * to go. Small Titans keep the stock turn rate and speed.
 */
public final class TitanMoveControl extends MoveControl {

    /** Titans at least this large get the slower turn rate and speed tax. */
    public static final float LARGE = 6.0F;
    /** Heading error that still allows full speed. */
    private static final float FULL_PACE_WITHIN = 25.0F;
    /** Heading error at which speed reaches its minimum. */
    private static final float SHUFFLE_BEYOND = 100.0F;
    /** Slowest pace factor the speed tax ever applies. */
    private static final float SHUFFLE_PACE = 0.15F;

    public TitanMoveControl(Mob mob) {
        super(mob);
    }

    /**
     * Degrees per tick a body of this size may turn.
     *
     * @param height the body height
     * @param width  the body width, weighted by 1.5 against the height
     */
    public static float turnFor(float height, float width) {
        // The width is weighted by 1.5 against the height. For example, height 4 and width 5 give
        // a size of 7.5, which counts as large.
        float size = Math.max(height, width * 1.5F);
        if (size < LARGE) {
            return 90.0F;
        }
        // The rate falls with size and is clamped to between 6 and 16 degrees per tick. Size 8
        // gives 12, and size 20 gives 4.8, which is raised to 6.
        return Mth.clamp(96.0F / size, 6.0F, 16.0F);
    }

    public static float turnFor(Mob mob) {
        return turnFor(mob.getBbHeight(), mob.getBbWidth());
    }

    /** Caps every rotation step at the size-scaled turn rate. */
    @Override
    protected float rotlerp(float sourceAngle, float targetAngle, float maximumChange) {
        return super.rotlerp(sourceAngle, targetAngle, Math.min(maximumChange, turnFor(this.mob)));
    }

    @Override
    public void tick() {
        // The operation is captured before super.tick(), which may change it.
        boolean turning = this.operation == Operation.MOVE_TO;
        double dx = this.wantedX - this.mob.getX();
        double dz = this.wantedZ - this.mob.getZ();
        super.tick();
        // Small Titans have the 90 rate and skip the speed tax, and so do near-zero distances,
        // where the heading has no meaning.
        if (!turning || turnFor(this.mob) >= 90.0F || (dx * dx + dz * dz) < 1.0E-4D) {
            return;
        }
        // Slow the walk by how far the body still has to turn toward the destination.
        float wanted = (float) (Mth.atan2(dz, dx) * 57.2957763671875D) - 90.0F;
        float error = Math.abs(Mth.wrapDegrees(wanted - this.mob.getYRot()));
        if (error <= FULL_PACE_WITHIN) {
            return;
        }
        // Pace falls linearly from 1 at 25 degrees of error to its floor of 0.15 at 100 degrees or
        // beyond. For example, 62.5 degrees gives 0.5, and its square root cuts speed to about
        // 0.71.
        float pace = Mth.clamp(1.0F - (error - FULL_PACE_WITHIN) / (SHUFFLE_BEYOND - FULL_PACE_WITHIN),
            SHUFFLE_PACE, 1.0F);
        this.mob.setSpeed(this.mob.getSpeed() * Mth.sqrt(pace));
    }
}
