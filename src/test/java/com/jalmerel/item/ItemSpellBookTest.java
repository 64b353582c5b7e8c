/*
 * Checks that using a spell book from the main hand teaches its spell, shown both by a chat
 * message and by the learned-spell ids, and swaps the book for the spell item. It also checks that
 * when a stack holds two books, the second is refused once the spell is known. Each test forgets
 * the spell before and after, so the player's learned set ends as it began.
 */
package com.jalmerel.item;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.SpellDefinition;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Reading a spell book teaches its spell and turns the book into the spell item. */
class ItemSpellBookTest {
    private final Host host = Host.start();
    private final ServerPlayer player = host.player();

    /**
     * Returns the first spell, in declaration order, that has a book. Throws AssertionError if
     * none does, failing whichever test called it.
     */
    private static SpellDefinition bookSpell() {
        for (SpellDefinition spell : SpellDefinition.values()) {
            if (spell.hasSpellBook()) return spell;
        }
        throw new AssertionError("no spell has a book");
    }

    /**
     * Puts the stack in the main hand, uses whatever is there and returns only the messages sent
     * by this use.
     */
    private List<String> use(ItemStack stack) {
        player.receivedMessages().clear();
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.getMainHandItem().use(host.overworld(), player, InteractionHand.MAIN_HAND);
        return player.receivedMessages().stream().map(Component::getString).toList();
    }

    @Test
    void readingBookLearnsSpellAndGivesSpellItem() {
        SpellDefinition spell = bookSpell();
        // Starts from an unlearned spell, because the already-learned path refuses to teach.
        SeekerManager.removeLearnedSpell(player, spell);
        try {
            List<String> messages = use(new ItemStack(ModItems.spellBook(spell)));
            assertTrue(messages.contains("message.huntik.spell.learned[" + spell.displayName() + "]"), messages.toString());
            assertTrue(SeekerManager.learnedSpellIds(player).contains(spell.id()));
            // With a single book, the hand now holds the spell item where the book was.
            assertTrue(player.getMainHandItem().is(ModItems.spell(spell)));
        } finally {
            SeekerManager.removeLearnedSpell(player, spell);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void knownSpellKeepsTheBookWhileSpellItemIsCarried() {
        SpellDefinition spell = bookSpell();
        SeekerManager.removeLearnedSpell(player, spell);
        try {
            // Uses a stack of two. One book is used up and 1 stays in hand, so the spell item has
            // to go elsewhere in the inventory.
            use(new ItemStack(ModItems.spellBook(spell), 2));
            // One book was used up; the spell item went to the inventory, so a second read is refused.
            assertEquals(1, player.getMainHandItem().getCount());
            assertTrue(player.getInventory().contains(s -> s.is(ModItems.spell(spell))));
            // Second read of the remaining book: the spell is now known, so it must refuse.
            List<String> messages = use(player.getMainHandItem());
            assertTrue(messages.contains("message.huntik.spell.already_learned[" + spell.displayName() + "]"), messages.toString());
            // The refused read does not use up the book, so the count stays at 1.
            assertEquals(1, player.getMainHandItem().getCount());
        } finally {
            SeekerManager.removeLearnedSpell(player, spell);
            // Clears the whole inventory, removing both the leftover book and the spell item.
            player.getInventory().clearContent();
        }
    }
}
