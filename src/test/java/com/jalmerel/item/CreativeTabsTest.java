/*
 * Checks that, once Host has started, the mod's creative tabs and the vanilla spawn-egg tab show
 * the expected items in their display lists. One test takes a single spawn egg and a single spell
 * from the item maps and looks for an amulet, the egg, a spell book and a spell item in the right
 * tabs.
 */
package com.jalmerel.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmerel.registry.ModCreativeTabs;
import com.jalmerel.registry.ModItems;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.titan.TitanDefinition;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.Test;
import standin.Host;

/** At client start the mod's creative tabs list their items and the vanilla spawn-egg tab gets the mod's eggs. */
class CreativeTabsTest {

    /**
     * True when any stack in the tab's display list holds the given item; the stack's count and
     * components play no part.
     */
    private static boolean lists(CreativeModeTab tab, Item item) {
        return tab.getDisplayItems().stream().anyMatch(stack -> stack.is(item));
    }

    @Test
    void tabsListTheirItems() {
        Host.start();
        // Takes whichever egg and spell the maps yield first, so at least one of each must be
        // registered or next() throws NoSuchElementException.
        Item egg = ModItems.spawnEggs().values().iterator().next().get();
        SpellDefinition spell = ModItems.spellBooks().keySet().iterator().next();
        assertTrue(lists(ModCreativeTabs.TITANS.get(), ModItems.amulet(TitanDefinition.FREELANCER)));
        assertTrue(lists(ModCreativeTabs.TITANS.get(), egg));
        assertTrue(lists(ModCreativeTabs.SPELLS.get(), ModItems.spellBook(spell)));
        assertTrue(lists(ModCreativeTabs.SPELLS.get(), ModItems.spell(spell)));
        assertTrue(lists(BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.SPAWN_EGGS), egg));
    }
}
