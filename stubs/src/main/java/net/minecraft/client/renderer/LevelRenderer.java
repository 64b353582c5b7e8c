// Stand-in for Minecraft's LevelRenderer: the packed light at a position (no light engine here: full sky, no block light).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    public static int getLightColor(Level level, BlockPos pos) {
        return LightTexture.pack(0, 15);
    }
}
