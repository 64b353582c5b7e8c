package com.jalmerel.artifact;

import com.jalmerel.spell.SpellDefinition;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** An item that can be scanned by a tome. */
public interface ArtifactScanProfile {

    /** Lore / scan readout lines, printed in order when a scan completes. */
    List<Component> scanResult(ArtifactSpellContainer.TomeType tome, ItemStack stack);

    /** If this item reveals a spell when scanned, return it (else null). */
    @Nullable
    default SpellDefinition spellExtractedBy(ArtifactSpellContainer.TomeType tome, ItemStack stack) {
        // Default: scanning reveals lore only and grants no spell.
        return null;
    }
}
