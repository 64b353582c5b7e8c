// Stand-in for Minecraft's Coordinates: three parsed coordinates, each absolute or relative (~) to the source position.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's interface with world and local (^) forms, this is one concrete
 * world-coordinate class.
 */
public class Coordinates {
    private final boolean[] relative;
    private final double[] values;

    public Coordinates(boolean[] relative, double[] values) {
        this.relative = relative;
        this.values = values;
    }

    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        return new Vec3(resolve(0, origin.x), resolve(1, origin.y), resolve(2, origin.z));
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        return BlockPos.containing(getPosition(source));
    }

    private double resolve(int axis, double origin) {
        return relative[axis] ? origin + values[axis] : values[axis];
    }
}
