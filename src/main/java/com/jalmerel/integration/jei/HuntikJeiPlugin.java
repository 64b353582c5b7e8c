/*
 * Registers JEI information pages for the mod's amulets, spell books and spell items, and records
 * through a static flag whether JEI has reached its recipe-registration step. JEI finds the class
 * through its plugin annotation, then calls getPluginUid and registerRecipes.
 */
package com.jalmerel.integration.jei;

import com.jalmerel.registry.ModItems;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.titan.TitanDefinition;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class HuntikJeiPlugin implements IModPlugin {
    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("huntik", "item_information");
    /**
     * Volatile so that a read through isRegistered on any thread sees the write made during
     * registration.
     */
    private static volatile boolean registered;

    public static boolean isRegistered() {
        return registered;
    }

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Set before any page is added, so it turns true as soon as JEI calls this method, even if
        // a later entry throws.
        registered = true;
        for (TitanDefinition definition : TitanDefinition.values()) {
            registration.addItemStackInfo(new ItemStack(ModItems.amulet(definition)),
                    Component.translatable("jei.huntik.amulet.info", Component.translatable(definition.acquisitionKey())));
        }
        for (SpellDefinition definition : SpellDefinition.values()) {
            // Only spells that have a book get a book page, while every spell gets a page for its
            // spell item showing its name and energy cost.
            if (definition.hasSpellBook()) {
                registration.addItemStackInfo(new ItemStack(ModItems.spellBook(definition)),
                        Component.translatable("jei.huntik.spell_book.info", definition.displayName()));
            }
            registration.addItemStackInfo(List.of(new ItemStack(ModItems.spell(definition))),
                    Component.translatable("jei.huntik.spell.info", definition.displayName(), definition.energyCost()));
        }
    }
}
