// Stand-in for Minecraft's Window: the game window's sizes.
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        // Unlike Minecraft, which divides by the GUI scale, no scaling here.
        this.guiScaledWidth = width;
        this.guiScaledHeight = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
