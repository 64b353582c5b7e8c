package com.jalmerel.artifact;

import com.jalmerel.spell.SpellDefinition;

import net.minecraft.world.item.ItemStack;

/** Metadata for a Huntik relic's power and scanner compatibility. */
public interface ArtifactSpellContainer {
    /**
     * The spell this relic stack holds.
     */
    SpellDefinition containedSpell(ItemStack stack);

    /**
     * Checked before a scan starts; false blocks that tome type.
     */
    boolean canBeScannedBy(TomeType tome);

    enum TomeType {
        HOLOTOME,
        TEKNONOMICON,
        LORESLAVE
    }
}
