package com.jalmerel.journal;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** Immutable journal entry definition loaded from {@code data/<ns>/journal/}. */
public record JournalEntryDefinition(ResourceLocation id, String chapter, int order, String type,
        PhysicalState defaultState, boolean repairable, int spreads, @Nullable String art,
        List<String> visibleWhen) {

    /** The path used as the entry key, also stored in page items. */
    public String path() {
        // Namespace is dropped, so entries with the same path in two namespaces collide; the
        // registry keeps the later one in sort order.
        return id.getPath();
    }

    /** Lang-key base (journal.<ns>.<path with . separators>). */
    public String langBase() {
        // Example: huntik:intro/first gives journal.huntik.intro.first.
        return "journal." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
}
