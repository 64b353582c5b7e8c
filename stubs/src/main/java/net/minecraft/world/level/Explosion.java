// Stand-in for Minecraft's Explosion: an explosion (where, how strong and who caused it are not kept).
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public class Explosion {
    /**
     * Keeps none of its arguments, unlike Minecraft's Explosion.
     */
    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius) {
    }
}
