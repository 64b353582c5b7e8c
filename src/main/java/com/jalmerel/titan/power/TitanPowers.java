package com.jalmerel.titan.power;

import com.jalmerel.titan.TitanDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the fixed power set assigned to each Titan definition.
 */
public final class TitanPowers {
    /**
     * EnumMap keys by definition, and null keys are rejected.
     */
    private static final Map<TitanDefinition, List<TitanPower>> ASSIGNMENTS = new EnumMap<>(TitanDefinition.class);

    private TitanPowers() {
    }

    /** Registers the power set for this definition, replacing any earlier one. */
    public static void assign(TitanDefinition definition, TitanPower... powers) {
        // Copies the array into a new list so later edits to the caller's array leave the stored
        // set unchanged.
        List<TitanPower> list = new ArrayList<>();
        Collections.addAll(list, powers);
        // Stored lists are read-only, so callers of powersFor cannot change an assignment.
        ASSIGNMENTS.put(definition, Collections.unmodifiableList(list));
    }

    /** Removes a definition's power set. */
    public static void clear(TitanDefinition definition) {
        ASSIGNMENTS.remove(definition);
    }

    /** The powers assigned to {@code definition}, or an empty list. */
    public static List<TitanPower> powersFor(TitanDefinition definition) {
        // A definition with no assignment gets an immutable empty list, never null.
        return ASSIGNMENTS.getOrDefault(definition, List.of());
    }

    /** True when a non-empty power set is assigned to {@code definition}. */
    public static boolean hasPowers(TitanDefinition definition) {
        List<TitanPower> list = ASSIGNMENTS.get(definition);
        // A definition assigned with no powers counts as having none.
        return list != null && !list.isEmpty();
    }
}
