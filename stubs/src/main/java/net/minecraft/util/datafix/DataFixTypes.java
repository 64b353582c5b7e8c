// Stand-in for Minecraft's DataFixTypes: the kinds of saved data that data fixers upgrade (none are run).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL, SAVED_DATA_COMMAND_STORAGE
}
