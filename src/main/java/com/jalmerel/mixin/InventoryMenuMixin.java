package com.jalmerel.mixin;

import com.jalmerel.quickaccess.QuickAccessContainer;
import com.jalmerel.quickaccess.QuickAccessMenuSlot;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds the seven Quick Access slots to the player's inventory menu, after the vanilla slots. */
@Mixin(InventoryMenu.class)
public abstract class InventoryMenuMixin {

    /**
     * Runs at RETURN so the quick slots are added after all vanilla slots and take the indices
     * from 46 on.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void huntik$addQuickAccessSlots(Inventory inventory, boolean active, Player owner,
                                            CallbackInfo ci) {
        QuickAccessContainer container = new QuickAccessContainer(owner);
        AbstractContainerMenuAccessor self = (AbstractContainerMenuAccessor) this;
        // Seven slots, spaced 20px apart vertically, matching the panel drawn by the inventory
        // screen.
        for (int slot = 0; slot < 7; slot++) {
            // x is relative to the inventory screen's left edge, and the panel sits 30px out from it
            self.huntik$addSlot(new QuickAccessMenuSlot(container, slot, -25, 9 + slot * 20));
        }
    }

    /** Shift-clicking a quick slot (index 46 and up) moves nothing. */
    @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
    private void huntik$disableQuickSlotShiftMove(Player player, int index,
                                                  CallbackInfoReturnable<ItemStack> cir) {
        // The vanilla inventory menu has 46 slots (0 to 45), so any index from 46 is a quick slot.
        if (index >= 46) cir.setReturnValue(ItemStack.EMPTY);
    }
}
