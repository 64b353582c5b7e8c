// Stand-in for Minecraft's Unbreakable component: marks a stack unbreakable, with a tooltip flag.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {
}
