// Stand-in for Minecraft's PlayerEnderChestContainer: a player's 27-slot ender chest.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer {
    /**
     * Lacks the game's active-chest tracking and NBT save and load.
     */
    public PlayerEnderChestContainer() { super(27); }
}
