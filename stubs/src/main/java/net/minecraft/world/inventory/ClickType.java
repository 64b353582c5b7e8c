// Stand-in for Minecraft's ClickType: the kind of click a player makes in a menu.
package net.minecraft.world.inventory;

public enum ClickType {
    /**
     * The game's enum has six more click kinds.
     */
    SWAP
}
