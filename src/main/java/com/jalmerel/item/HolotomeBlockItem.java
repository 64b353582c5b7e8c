package com.jalmerel.item;

import com.jalmerel.client.render.HolotomeItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** The Holotome as an item: it places the Holotome block and is drawn by {@link HolotomeItemRenderer}. */
public final class HolotomeBlockItem extends BlockItem {
    public HolotomeBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /**
     * Called for client rendering. The extension below keeps a single renderer for this item.
     */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The renderer field lives in this one extension instance, so every Holotome item stack is
        // drawn by the same renderer.
        consumer.accept(new IClientItemExtensions() {
            private HolotomeItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Created on first request and reused for every later draw.
                if (this.renderer == null) {
                    this.renderer = new HolotomeItemRenderer();
                }
                return this.renderer;
            }
        });
    }
}
