package com.jalmerel.item;

import net.minecraft.world.item.Item;

/**
 * A handheld Holotome. It counts as a Holotome wherever one is asked for (the quick access slot,
 * artifact scans, companions), like the placeable {@link HolotomeBlockItem}.
 */
public class HolotomeItem extends Item {
    /**
     * Overrides nothing; it keeps only the behaviour its properties give it.
     */
    public HolotomeItem(Item.Properties properties) {
        super(properties);
    }
}
