/*
 * Finds which living entity holds a given ItemStack instance in either hand, comparing by
 * reference and not by contents. The local player is checked first, then every entity the client
 * level renders. It returns null if there is no match or no level is loaded.
 */
package com.jalmerel.client.render;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Finds the wielder of an item whose owner-specific state is needed for rendering. */
public final class ArmorforgeRenderContext {
    private ArmorforgeRenderContext() {}

    @Nullable
    public static LivingEntity holderOf(ItemStack stack) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && (minecraft.player.getOffhandItem() == stack
                || minecraft.player.getMainHandItem() == stack)) return minecraft.player;
        if (minecraft.level == null) return null;
        // The client player also appears in this list; it is checked first so the usual case
        // returns without a scan.
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof LivingEntity living && (living.getOffhandItem() == stack
                    || living.getMainHandItem() == stack)) return living;
        }
        return null;
    }
}
