package com.jalmerel.spell.catalog;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Gives expiring ownership to temporary spell equipment so it cannot become permanent inventory state. */
@EventBusSubscriber(modid = "huntik")
public final class ConjuredItems {
    /** CustomData key marking a conjured stack. */
    public static final String TAG = "HuntikConjured";

    private ConjuredItems() {}

    /** Whether the stack carries Huntik conjured-item ownership data. */
    public static boolean isConjured(ItemStack stack) { if (stack.isEmpty()) {
        return false;
    } CustomData data = stack.get(DataComponents.CUSTOM_DATA); return data != null && data.copyTag().getBoolean(TAG); }

    /**
     * A stack without custom data reads as expiry 0, so a conjured stack that has lost its expiry
     * is treated as already expired.
     */
    private static long expiry(ItemStack stack) { CustomData data = stack.get(DataComponents.CUSTOM_DATA); return data == null ? 0L : data.copyTag().getLong("Expires"); }

    /** Tags and places a conjured stack into empty mainhand, offhand, or inventory. */
    public static boolean give(ServerPlayer player, ItemStack stack, int durationTicks) {
        // Any existing custom data on the stack is replaced; expiry is absolute game time, current
        // time plus the given ticks.
        CompoundTag tag = new CompoundTag(); tag.putBoolean(TAG, true); tag.putUUID("Owner", player.getUUID()); tag.putLong("Expires", player.level().getGameTime() + durationTicks); stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        } else if (player.getOffhandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.OFF_HAND, stack);
        } else if (!player.getInventory().add(stack)) {
            return false;
        }

        // Pushes the placed stack to the client menu, since direct slot sets do not sync by
        // themselves.
        player.inventoryMenu.broadcastChanges();
        return true;
    }

    /** Removes expired or forced conjured copies from inventory and the cursor. */
    public static void purge(Player player, boolean force) {
        long now = player.level().getGameTime(); Inventory inventory = player.getInventory(); boolean changed = false;

        // Scans every container slot, including armour and offhand, not only the hotbar and main
        // grid.
        for (int i = 0; i < inventory.getContainerSize(); i++) { ItemStack stack = inventory.getItem(i); if (isConjured(stack) && (force || now >= expiry(stack))) { inventory.setItem(i, ItemStack.EMPTY); changed = true; } }

        // The cursor stack lives in the open menu rather than the inventory, so it is checked
        // separately or a conjured item could be held past expiry.
        ItemStack carried = player.containerMenu.getCarried(); if (isConjured(carried) && (force || now >= expiry(carried))) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
            changed = true;
        }

        if (changed) {
            player.inventoryMenu.broadcastChanges();
        }
    }

    /** Periodically expires conjured inventory copies. */
    @SubscribeEvent public static void onPlayerTick(PlayerTickEvent.Post event) { if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 10 == 0) {
        purge(player, false);
    } }
    /** Cancels tossing conjured equipment. */
    @SubscribeEvent public static void onToss(ItemTossEvent event) { if (isConjured(event.getEntity().getItem())) {
        event.setCanceled(true);
    } }
    /** Removes conjured equipment from mob/player death drops. */
    @SubscribeEvent public static void onDrops(LivingDropsEvent event) { event.getDrops().removeIf(item -> isConjured(item.getItem())); }
    /** Cancels conjured item entities joining the level. */
    @SubscribeEvent public static void onJoin(EntityJoinLevelEvent event) { if (!event.getLevel().isClientSide() && event.getEntity() instanceof ItemEntity item && isConjured(item.getItem())) {
        event.setCanceled(true);
    } }
    /** Purges every conjured copy on player login. */
    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) { purge(event.getEntity(), true); }
    /** Purges every conjured copy on logout. */
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { purge(event.getEntity(), true); }
}
