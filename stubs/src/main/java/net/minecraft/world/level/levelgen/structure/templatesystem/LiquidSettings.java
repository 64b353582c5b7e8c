// Stand-in for Minecraft's LiquidSettings: whether template blocks are waterlogged by existing water.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public enum LiquidSettings { IGNORE_WATERLOGGING, APPLY_WATERLOGGING }
