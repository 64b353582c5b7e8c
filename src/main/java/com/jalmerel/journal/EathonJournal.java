/*
 * Keeps every journal's state inside the item stack's custom data component: a random UUID
 * identity, a compound that maps entry paths to PhysicalState names, and a debug flag. Loose page
 * items carry an entry path and a damaged flag in the same component. Reads go through tag(),
 * which works on a copy. Writes go through CustomData.update. Page records hold only states that
 * differ from a definition's default, so state() falls back to that default when no record exists.
 */
package com.jalmerel.journal;

import com.jalmerel.item.EathonJournalItem;
import com.jalmerel.item.EathonJournalPageItem;
import com.jalmerel.registry.ModItems;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Item-based journal state. Every journal carries a permanent {@code huntik_journal_id}; page
 * conditions live on the item, never the player.
 */
public final class EathonJournal {
    public static final String ID_KEY = "huntik_journal_id";
    public static final String PAGES_KEY = "huntik_journal_pages";
    public static final String DEBUG_KEY = "huntik_journal_debug";
    public static final String PAGE_ENTRY_KEY = "huntik_journal_entry";
    public static final String PAGE_DAMAGED_KEY = "huntik_journal_page_damaged";

    private EathonJournal() {
    }

    public static boolean isJournal(ItemStack stack) {
        return stack.getItem() instanceof EathonJournalItem;
    }

    /**
     * Returns a copy of the custom data, or a new empty tag when the stack has none, so reads on
     * bare stacks yield defaults such as false and empty compounds.
     */
    private static CompoundTag tag(ItemStack stack) {
        var data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }

    @Nullable
    public static UUID instanceId(ItemStack stack) {
        CompoundTag tag = tag(stack);
        return tag.hasUUID(ID_KEY) ? tag.getUUID(ID_KEY) : null;
    }

    /** Mint the identity on first use and return it. */
    public static UUID ensureId(ItemStack stack) {
        // Checking first keeps the identity permanent, so repeated calls on one stack return the
        // same UUID.
        UUID existing = instanceId(stack);
        if (existing != null) {
            return existing;
        }
        UUID id = UUID.randomUUID();
        CustomData.update(DataComponents.CUSTOM_DATA, stack, nbt -> nbt.putUUID(ID_KEY, id));
        return id;
    }

    public static boolean isDebugCopy(ItemStack stack) {
        return tag(stack).getBoolean(DEBUG_KEY);
    }

    /** Entry state, falling back to the definition default for untouched pages. */
    public static PhysicalState state(ItemStack stack, JournalEntryDefinition definition) {
        // getCompound yields an empty compound when the key is absent, so a journal with no
        // records reports every entry at its default.
        CompoundTag pages = tag(stack).getCompound(PAGES_KEY);
        // The definition default is passed as the parse fallback, so a stored name that no longer
        // parses also reads as the default.
        return pages.contains(definition.path())
                ? PhysicalState.parse(pages.getString(definition.path()), definition.defaultState())
                : definition.defaultState();
    }

    /** Write a divergence from default; resetting to default erases the record. */
    public static void setState(ItemStack stack, JournalEntryDefinition definition, PhysicalState value) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, nbt -> {
            CompoundTag pages = nbt.getCompound(PAGES_KEY);
            // Enum identity comparison; for example, with default READABLE, writing DAMAGED stores
            // "DAMAGED", and writing READABLE again removes the key.
            if (value == definition.defaultState()) {
                pages.remove(definition.path());
            } else {
                pages.putString(definition.path(), value.name());
            }
            // The compound is put back because getCompound returns a detached new tag when the key
            // was absent, and the first write would otherwise be lost.
            nbt.put(PAGES_KEY, pages);
        });
    }

    /**
     * The main hand wins when both hands hold journals, and the live stack is returned, so
     * setState on it changes the held item.
     */
    public static ItemStack held(Player player) {
        if (isJournal(player.getMainHandItem())) {
            return player.getMainHandItem();
        }
        if (isJournal(player.getOffhandItem())) {
            return player.getOffhandItem();
        }
        return ItemStack.EMPTY;
    }

    @Nullable
    public static InteractionHand heldHand(Player player) {
        // Uses the same main-hand-first order as held, so the hand returned matches the stack held
        // returns.
        if (isJournal(player.getMainHandItem())) {
            return InteractionHand.MAIN_HAND;
        }
        if (isJournal(player.getOffhandItem())) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }

    public static ItemStack loosePage(JournalEntryDefinition definition, boolean damaged) {
        ItemStack stack = new ItemStack(ModItems.EATHON_JOURNAL_PAGE.get());
        CustomData.update(DataComponents.CUSTOM_DATA, stack, nbt -> {
            nbt.putString(PAGE_ENTRY_KEY, definition.path());
            nbt.putBoolean(PAGE_DAMAGED_KEY, damaged);
        });
        return stack;
    }

    @Nullable
    public static String pageEntry(ItemStack stack) {
        // Stacks of any other item return null even if their custom data happens to contain the
        // entry key.
        if (!(stack.getItem() instanceof EathonJournalPageItem)) {
            return null;
        }
        CompoundTag tag = tag(stack);
        return tag.contains(PAGE_ENTRY_KEY) ? tag.getString(PAGE_ENTRY_KEY) : null;
    }

    public static boolean pageDamaged(ItemStack stack) {
        // Does not check the item type; a missing key reads as false.
        return tag(stack).getBoolean(PAGE_DAMAGED_KEY);
    }
}
