// Stand-in for Minecraft's EntityAnchorArgument: only its Anchor, the point of an entity that lookAt aims from.
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    public enum Anchor {
        EYES;

        public Vec3 apply(Entity entity) {
            Vec3 pos = entity.position();
            return new Vec3(pos.x, pos.y + entity.getEyeHeight(), pos.z);
        }
    }
}
