// Stand-in for Minecraft's WallSide: a wall side's height.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum WallSide implements StringRepresentable {
    NONE, LOW, TALL;

    @Override
    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }

    @Override
    public String toString() { return getSerializedName(); }
}
