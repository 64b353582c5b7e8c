package com.jalmerel.menu;

import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.registry.ModMenuTypes;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The Holotome's menu: one titan-amulet socket beside the workstation, and the player inventory
 * below it. The socket is the player's own hand; its amulet goes back when the menu closes.
 */
public final class HolotomeMenu extends AbstractContainerMenu {
    /** Menu index of the socket; the player inventory follows it. */
    private static final int SOCKET = 0;

    /**
     * The socket holds a single amulet and belongs to this menu alone. removed hands its contents
     * back.
     */
    private final SimpleContainer socket = new SimpleContainer(1);
    /** The Holotome block this menu was opened at; null on the client. */
    @Nullable
    private final BlockPos pos;

    /** Client-side constructor. */
    public HolotomeMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The buffer is not read; the client copy has no block position.
        this(id, inventory, (BlockPos) null);
    }

    public HolotomeMenu(int id, Inventory inventory, @Nullable BlockPos pos) {
        super(ModMenuTypes.HOLOTOME.get(), id);
        this.pos = pos;
        // The socket sits in the framed square at the right of the screen (211..229, 37..55).
        addSlot(new Slot(socket, 0, 212, 38) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof TitanAmuletItem;
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        // Inventory rows start 11 pixels under the inventory label at (44, 141).
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9..35 are the main rows and fill menu slots 1..27. For
                // example, row 1, column 0 is inventory 18 at y = 152 + 18 = 170.
                addSlot(new Slot(inventory, col + row * 9 + 9, 44 + col * 18, 152 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar (inventory 0..8) becomes menu slots 28..36. 210 is 4 pixels below the
            // last row's 152 + 2 * 18 = 188 plus 18.
            addSlot(new Slot(inventory, col, 44 + col * 18, 210));
        }
    }

    /** The amulet in the socket, or an empty stack. */
    public ItemStack amulet() {
        return socket.getItem(0);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot source = slots.get(index);
        if (source == null || !source.hasItem()) return ItemStack.EMPTY;
        ItemStack stored = source.getItem();
        ItemStack result = stored.copy();
        if (index == SOCKET) {
            // Moves into the player slots starting from the end, so the hotbar fills first.
            if (!moveItemStackTo(stored, 1, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            Slot target = slots.get(SOCKET);
            // One amulet at a time goes into an empty socket.
            if (target.hasItem() || !target.mayPlace(stored)) return ItemStack.EMPTY;
            // Only one item leaves the source stack; the rest stays behind.
            target.set(stored.split(1));
        }
        // The source is cleared once it is empty, otherwise marked changed so the new count is
        // synced.
        if (stored.isEmpty()) {
            source.set(ItemStack.EMPTY);
        } else {
            source.setChanged();
        }
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy has no position and trusts the server to close it.
        return pos == null || player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Server only, so the amulet comes back once; if it does not fit it drops at the player.
        if (!player.level().isClientSide) {
            ItemStack stack = socket.removeItemNoUpdate(0);
            if (!stack.isEmpty() && !player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
    }
}
