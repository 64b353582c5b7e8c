package com.jalmerel.entity.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;

/**
 * Ground navigation that treats the water surface as floor: paths may cross water, and a block
 * above water is a place to stand. Used by Adamastor, together with its move control.
 */
public class WaterWalkerNavigation extends GroundPathNavigation {

    public WaterWalkerNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected boolean hasValidPathType(PathType type) {
        // Water and water edges count as walkable alongside every ground path type.
        return type == PathType.WATER || type == PathType.WATER_BORDER || super.hasValidPathType(type);
    }

    @Override
    public boolean isStableDestination(BlockPos pos) {
        // A spot above water is a valid end point even when ground rules reject it.
        return level.getFluidState(pos.below()).is(FluidTags.WATER) || super.isStableDestination(pos);
    }
}
