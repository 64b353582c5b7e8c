// Stand-in for Minecraft's BucketItem: a bucket item (its fluid is not kept).
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    /**
     * The fluid is ignored; the game's bucket keeps and places it.
     */
    public BucketItem(Fluid content, Properties properties) {
        super(properties);
    }
}
