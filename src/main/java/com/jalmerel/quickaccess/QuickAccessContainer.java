/*
 * Exposes the player's seven Quick Access slots as a vanilla Container so menus can show and move
 * them. Every read and write goes through the player's SeekerData attachment, fetched fresh on
 * each call, so the container holds no items of its own. Writes call setChanged, which syncs to
 * the client only when the player is a ServerPlayer.
 */
package com.jalmerel.quickaccess;

import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The Seeker's Quick Access row as a vanilla {@link Container}: seven slots backed directly by
 * {@link SeekerData}, capped at one item per slot.
 */
public final class QuickAccessContainer implements Container {

    private final Player player;

    public QuickAccessContainer(Player player) {
        this.player = player;
    }

    private SeekerData data() {
        return player.getData(ModAttachments.SEEKER_DATA);
    }

    @Override
    public int getContainerSize() {
        return QuickAccessSlot.COUNT;
    }

    @Override
    public boolean isEmpty() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return data().quickAccessItem(slot);
    }

    /**
     * Only a <em>successful</em> removal marks the container dirty.
     */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack removed = ItemStack.EMPTY;
        ItemStack current = getItem(slot);
        if (!current.isEmpty()) {
            // split shrinks current and returns up to amount items; once current is empty, the
            // slot is cleared in the Seeker data as well.
            removed = current.split(amount);
            if (current.isEmpty()) {
                data().setQuickAccessItem(slot, ItemStack.EMPTY);
            }
            setChanged();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Unlike removeItem, this does not call setChanged, so no sync is sent.
        return data().removeQuickAccessItem(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // A stack that does not fit the slot's role is ignored without storing it. An empty stack
        // always passes, which lets callers clear a slot.
        if (!QuickAccessSlot.accepts(slot, stack)) {
            return;
        }
        if (stack.getCount() > 1) {
            // Changes the given stack object itself, so a stack of 5 is stored with count 1.
            stack.setCount(1);
        }
        data().setQuickAccessItem(slot, stack);
        setChanged();
    }

    /** Pushes the row to the client. */
    @Override
    public void setChanged() {
        if (player instanceof ServerPlayer serverPlayer) {
            SeekerManager.sync(serverPlayer);
        }
    }

    @Override
    public boolean stillValid(Player entity) {
        // The menu stays open only for the owning player, and only while that player is alive.
        return entity == player && entity.isAlive();
    }

    @Override
    public void clearContent() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            data().setQuickAccessItem(slot, ItemStack.EMPTY);
        }
        setChanged();
    }
}
