/*
 * Exposes the protected addSlot of container menus, so the inventory menu mixin can append its
 * Quick Access slots.
 */
package com.jalmerel.mixin;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractContainerMenu.class)
public interface AbstractContainerMenuAccessor {

    @Invoker("addSlot")
    Slot huntik$addSlot(Slot slot);
}
