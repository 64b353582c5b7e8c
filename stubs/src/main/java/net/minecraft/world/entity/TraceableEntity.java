// Stand-in for Minecraft's TraceableEntity: an entity that knows who made it.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

public interface TraceableEntity {
    @Nullable
    Entity getOwner();
}
