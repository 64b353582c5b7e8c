/*
 * Checks two behaviours that rest on data loaded with the server: a carried item counting toward a
 * quest objective through a tag, and the damage types that decide whether the titan thick-skin
 * reduction applies.
 */
package com.jalmerel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalmerel.entity.AdamastorEntity;
import com.jalmerel.entity.BehemothEntity;
import com.jalmerel.quest.QuestService;
import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanThickSkin;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

class TagDataTest {
    @Test
    void carryingAShebaPieceAdvancesTheSpiritQuest() {
        Host host = Host.start();
        ServerPlayer dev = host.player();
        String quest = "huntik:the_legendary_titan_of_spirit";
        // The reply is asserted so that a failed give stops the test before any progress is read.
        assertEquals("Quest " + quest + ": give done for Dev", host.run("huntik quest give Dev the_legendary_titan_of_spirit"));
        ItemStack crown = new ItemStack(ModItems.SOLOMON_CROWN.get());
        ItemStack skirt = new ItemStack(ModItems.SHEBA_SKIRT.get());
        dev.getInventory().add(crown);
        dev.getInventory().add(skirt);
        // Progress is read only after 20 server ticks, giving the quest update time to run.
        host.tick(20);
        // Found Solomon's raiment, found Sheba's raiment (the huntik:sheba_raiment/legs tag), trial, Tao.
        assertArrayEquals(new int[] {1, 1, 0, 0}, QuestService.data(dev).entry(quest).progress);
        // The items are removed and the quest reset so later tests see neither the pieces nor the
        // progress.
        dev.getInventory().removeItem(crown);
        dev.getInventory().removeItem(skirt);
        host.run("huntik quest reset Dev the_legendary_titan_of_spirit");
    }

    @Test
    void thickSkinTakesAPointPerFiveOffPhysicalHitsOnly() {
        Host host = Host.start();
        // Damage types are data-driven, so they come from the server's registry access rather than
        // the built-in registries.
        Registry<DamageType> types = host.server().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        DamageSource swipe = new DamageSource(types.getHolderOrThrow(BehemothEntity.SWIPE));
        DamageSource storm = new DamageSource(types.getHolderOrThrow(AdamastorEntity.STORM_DAMAGE));
        // 12 loses 12/5 rounded down, which is 2, leaving 10.
        assertEquals(10f, TitanThickSkin.apply(TitanDefinition.METAGOLEM, swipe, 12f));
        // 4 is under five, so nothing is taken.
        assertEquals(4f, TitanThickSkin.apply(TitanDefinition.METAGOLEM, swipe, 4f));
        // The storm type does not count as physical, so 12 passes through unchanged.
        assertEquals(12f, TitanThickSkin.apply(TitanDefinition.METAGOLEM, storm, 12f));
        // CALIBAN gets no reduction, so even a swipe keeps its 12.
        assertEquals(12f, TitanThickSkin.apply(TitanDefinition.CALIBAN, swipe, 12f));
    }
}
