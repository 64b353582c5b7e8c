/*
 * Shield item whose look comes from a custom item renderer and which never shows the enchantment
 * glint, even when enchanted. The renderer is created lazily on the client the first time it is
 * requested and then reused for every later render.
 */
package com.jalmerel.item;

import com.jalmerel.client.render.ArmorforgeShieldRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Shield that draws through {@link ArmorforgeShieldRenderer}. It never shows the enchantment glint.
 */
public final class ArmorforgeShieldItem extends ShieldItem {
    public ArmorforgeShieldItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return false;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private ArmorforgeShieldRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built on first request rather than when the extension is made, then cached in
                // this extension instance.
                if (this.renderer == null) {
                    this.renderer = new ArmorforgeShieldRenderer();
                }
                return this.renderer;
            }
        });
    }
}
