package com.jalmerel.prophecy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Decides whether a position is directly lit by the moon. Directional, never a blanket
 * light level: a player standing in a lit cave at a high moon is still shadowed by the
 * overhang.
 *
 * <p>The dimension must have sky light and no ceiling. The direction is the moon's arc
 * for the current day time: it runs in the XY plane with {@code x = sin(2π·t)} and
 * {@code y = -cos(2π·t)}.</p>
 *
 * <p>Line of sight is a block-occupancy march: occluding blocks are tested against their
 * occlusion shape and every other state is treated as transparent. When the march is
 * blocked, a high moon over a column that sees the sky still counts as moonlit.</p>
 */
public final class MoonlightCondition {

    /**
     * CLOUDS is decided before any line-of-sight march, so rain reports CLOUDS even under a solid
     * roof.
     */
    public enum Result { MOONLIT, NO_SKY, DAYTIME, CLOUDS, SHADOWED }

    /** Blocks traced before giving up and calling the column open. */
    private static final double RAY_LENGTH = 96.0D;
    /**
     * 0.2-block steps can skip a block the ray only clips at a corner; smaller steps cost more
     * lookups per check.
     */
    private static final double STEP = 0.2D;

    private MoonlightCondition() {
    }

    /** Unit direction from the eye toward the moon. */
    public static Vec3 moonDirection(ServerLevel level) {
        double t = level.getTimeOfDay(1.0F);
        // getTimeOfDay is a 0..1 fraction of the day. At t = 0.5 the angle is π, giving (0, 1, 0):
        // the moon straight overhead.
        double angle = t * Math.PI * 2.0D;
        return new Vec3(Math.sin(angle), -Math.cos(angle), 0.0D);
    }

    public static Result check(ServerLevel level, Vec3 eye) {
        if (!level.dimensionType().hasSkyLight() || level.dimensionType().hasCeiling()) {
            return Result.NO_SKY;
        }
        // The moon has to be clearly above the horizon.
        Vec3 moon = moonDirection(level);
        // 0.08 is roughly 4.6 degrees above the horizon; anything lower, including the whole day
        // half of the arc, reports DAYTIME.
        if (moon.y < 0.08D) {
            return Result.DAYTIME;
        }
        // Rain and thunder hide the moon; reported distinctly rather than "shadowed".
        if (level.isRaining() || level.isThundering()) {
            return Result.CLOUDS;
        }
        if (clearTo(level, eye, moon)) {
            return Result.MOONLIT;
        }
        // Open-air fallback: a high moon over a column that sees the sky.
        if (moon.y > 0.3D && level.canSeeSky(BlockPos.containing(eye))) {
            return Result.MOONLIT;
        }
        return Result.SHADOWED;
    }

    /** March from the eye toward the moon; true when nothing opaque is in the way. */
    private static boolean clearTo(ServerLevel level, Vec3 eye, Vec3 moon) {
        BlockPos last = null;
        // The march starts 0.3 blocks out, so the block holding the eye never shadows it.
        for (double d = 0.3D; d < RAY_LENGTH; d += STEP) {
            Vec3 point = eye.add(moon.scale(d));
            // Once the ray is above build height no block can stand in the way.
            if (point.y > level.getMaxBuildHeight()) {
                return true; // cleared the world: straight open sky
            }
            BlockPos pos = BlockPos.containing(point);
            // Several steps land in the same block; an air or non-occluding block is read once per
            // march, an occluding block whose shape the sample missed is tested again at the next.
            if (pos.equals(last)) {
                continue;
            }
            last = pos;
            if (!level.isLoaded(pos)) {
                // Unloaded chunks are not read, so the ray counts as clear instead of forcing a
                // load.
                return true; // unknown chunks do not hide the moon
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || !state.canOcclude()) {
                continue;
            }
            // Shaped blocks only block where the ray actually enters their occlusion shape.
            Vec3 local = point.subtract(pos.getX(), pos.getY(), pos.getZ());
            boolean solid = false;
            for (AABB box : state.getOcclusionShape(level, pos).toAabbs()) {
                // The 0.001 inflation catches points lying exactly on a box face.
                if (box.inflate(1.0E-3D).contains(local)) {
                    solid = true;
                    break;
                }
            }
            if (solid) {
                return false;
            }
            last = null;
        }
        return true;
    }
}
