package com.jalmerel.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads where a container screen has ended up on screen. The inventory screen uses
    this to place the Quick Access panel. */
@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {

    /**
     * The screen's left edge in GUI pixels, set once the screen is laid out.
     */
    @Accessor("leftPos")
    int huntik$leftPos();

    @Accessor("topPos")
    int huntik$topPos();
}
