// Stand-in for Minecraft's Path: a list of node positions, walked by index.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<BlockPos> nodes;
    private final boolean reached;
    private int nextNodeIndex;

    /**
     * The target is ignored in this stub, while Minecraft's Path keeps it and returns it from
     * getTarget.
     */
    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.reached = reached;
    }

    public void advance() { nextNodeIndex++; }

    public boolean isDone() { return nextNodeIndex >= nodes.size(); }

    public int getNodeCount() { return nodes.size(); }

    public int getNextNodeIndex() { return nextNodeIndex; }

    public net.minecraft.world.phys.Vec3 getEntityPosAtNode(net.minecraft.world.entity.Entity entity, int index) {
        BlockPos node = nodes.get(index);
        double offset = (int) (entity.getBbWidth() + 1.0F) * 0.5;
        return new net.minecraft.world.phys.Vec3(node.getX() + offset, node.getY(), node.getZ() + offset);
    }

    public boolean canReach() { return reached; }
}
