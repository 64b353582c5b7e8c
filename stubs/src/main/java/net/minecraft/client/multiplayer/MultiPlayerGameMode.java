// Stand-in for Minecraft's MultiPlayerGameMode: client-side game-mode actions; the creative drop is recorded on the player.
package net.minecraft.client.multiplayer;

import net.minecraft.world.item.ItemStack;

public class MultiPlayerGameMode {
    /**
     * Empty here; Minecraft sends the drop to the server.
     */
    public void handleCreativeModeItemDrop(ItemStack stack) {
    }
}
