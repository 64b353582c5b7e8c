// Stand-in for Minecraft's DataComponentType: the type of a data component an item stack can carry.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Unlike Minecraft, where this is an interface exposing a codec and a network codec, this class
 * holds nothing.
 */
public final class DataComponentType<T> {
    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
    }
}
