package com.jalmerel.menu;

import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.item.WillbladeItem;
import com.jalmerel.registry.ModMenuTypes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The Willblade's hilt: one amulet slot that reads and writes the held willblade's slotted amulet
 * through {@link WillbladeItem#getSlottedAmulet} and {@link WillbladeItem#setSlottedAmulet}, and the
 * player inventory below it.
 */
public final class WillbladeMenu extends AbstractContainerMenu {
    private final Player player;
    /**
     * Fixed when the menu opens; every read and write of the blade goes through this hand.
     */
    private final InteractionHand hand;
    /** False while the slot is being filled from the blade, so that first fill is not written back. */
    private boolean ready;
    private final SimpleContainer hilt = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            // Every change to the slot is written straight into the blade.
            ItemStack blade = blade();
            // Writes are skipped during the constructor's first fill, and when the hand no longer
            // holds a willblade.
            if (ready && blade.getItem() instanceof WillbladeItem) {
                WillbladeItem.setSlottedAmulet(blade, getItem(0), player.level().registryAccess());
            }
        }
    };

    /** Client-side constructor: the server writes which hand holds the blade. */
    public WillbladeMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The boolean is true for the main hand.
        this(id, inventory, buf.readBoolean());
    }

    public WillbladeMenu(int id, Inventory inventory, boolean mainHand) {
        super(ModMenuTypes.WILLBLADE.get(), id);
        this.player = inventory.player;
        this.hand = mainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        // The slot starts with the blade's current amulet, set without writing it back.
        hilt.setItem(0, WillbladeItem.getSlottedAmulet(blade(), player.level().registryAccess()).copy());
        // From here on, every change to the slot is written into the blade.
        ready = true;
        addSlot(new Slot(hilt, 0, 80, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof TitanAmuletItem;
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Standard layout: inventory 9..35 become menu slots 1..27 at y 84, 102 and 120.
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Captured so the slot below can compare its own hotbar index.
            int index = col;
            addSlot(new Slot(inventory, col, 8 + col * 18, 142) {
                @Override
                public boolean mayPickup(Player who) {
                    // The blade being edited cannot be picked up while its hilt is open.
                    return !(hand == InteractionHand.MAIN_HAND && index == inventory.selected)
                            && super.mayPickup(who);
                }
            });
        }
    }

    private ItemStack blade() {
        return player.getItemInHand(hand);
    }

    @Override
    public ItemStack quickMoveStack(Player who, int index) {
        Slot source = slots.get(index);
        if (source == null || !source.hasItem()) return ItemStack.EMPTY;
        ItemStack stored = source.getItem();
        ItemStack result = stored.copy();
        // Slot 0 is the hilt. Its amulet goes into the player slots, hotbar first.
        if (index == 0) {
            if (!moveItemStackTo(stored, 1, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            Slot target = slots.get(0);
            if (target.hasItem() || !target.mayPlace(stored)) return ItemStack.EMPTY;
            // Setting the hilt slot triggers setChanged, which writes the amulet straight into the
            // blade.
            target.set(stored.split(1));
        }
        if (stored.isEmpty()) {
            source.set(ItemStack.EMPTY);
        } else {
            source.setChanged();
        }
        return result;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player who) {
        // A number-key or offhand swap must not move the blade out of the hand it was opened from.
        if (clickType == ClickType.SWAP
                && (hand == InteractionHand.OFF_HAND ? button == 40 : button == who.getInventory().selected)) {
            return;
        }
        super.clicked(slotId, button, clickType, who);
    }

    @Override
    public boolean stillValid(Player who) {
        // Closes once the blade leaves the hand it was opened from.
        return blade().getItem() instanceof WillbladeItem;
    }
}
