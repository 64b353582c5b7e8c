// Stand-in for Minecraft's MenuProvider: a named menu constructor.
package net.minecraft.world;

import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
}
