package com.jalmerel.artifact.tutankhamun;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The Tomb of Tutankhamun's seal: any item in the Key of Nefertiti tag
 * unlocks it.
 */
public final class TutankhamunTombSeal {
    /** Tag for "this item is a Key of Nefertiti". */
    public static final TagKey<Item> KEY_OF_NEFERTITI = TagKey.create(
            Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("huntik", "key_of_nefertiti"));

    /** Whether unsealing a tomb consumes the Key of Nefertiti. */
    public static final boolean CONSUMES_KEY = false;

    private TutankhamunTombSeal() {}

    /** True iff {@code stack} is a non-empty Key of Nefertiti. */
    public static boolean canUnlock(ItemStack stack) {
        // An empty stack is never accepted, whatever its item.
        return !stack.isEmpty() && stack.is(KEY_OF_NEFERTITI);
    }
}
