// Stand-in for Minecraft's ContextAwarePredicate: a predicate on a loot context (none are evaluated here).
package net.minecraft.advancements.critereon;

public class ContextAwarePredicate {
}
