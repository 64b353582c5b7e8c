// Stand-in for Minecraft's AbstractContainerMenu: a menu's type, slots, carried stack and the shift-move helper.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Holds a menu's slots and carried stack and moves stacks between slots; clicked acts only on
 * number-key and offhand swaps, unlike the game, which handles every click type.
 */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    @Nullable
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /**
     * Returns null for a menu made without a type; the game throws instead.
     */
    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /**
     * Empty; the game returns a still-carried stack to the player's inventory or drops it.
     */
    public void removed(Player player) {}

    /**
     * Empty; the game syncs changed slots.
     */
    public void broadcastChanges() {}

    public void sendAllDataToRemote() {}

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // A number-key (0-8) or offhand (40) swap between the clicked slot and that inventory slot.
        if (clickType != ClickType.SWAP || !(button >= 0 && button < 9 || button == 40)) return;
        ItemStack held = player.getInventory().getItem(button);
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        if (held.isEmpty() && !here.isEmpty()) {
            if (slot.mayPickup(player)) {
                player.getInventory().setItem(button, here);
                slot.setByPlayer(ItemStack.EMPTY);
            }
        } else if (!held.isEmpty() && (here.isEmpty() || slot.mayPickup(player)) && slot.mayPlace(held)) {
            int max = slot.getMaxStackSize(held);
            if (held.getCount() > max) {
                slot.setByPlayer(held.split(max));
                if (!here.isEmpty() && !player.getInventory().add(here)) player.drop(here, true);
            } else {
                player.getInventory().setItem(button, here);
                slot.setByPlayer(held);
            }
        }
    }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { this.carried = stack; }

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int total = here.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        here.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (here.getCount() < max) {
                        stack.shrink(max - here.getCount());
                        here.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        if (!stack.isEmpty()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
}
