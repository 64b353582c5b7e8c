// Stand-in for Minecraft's Window: the game window's sizes.
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private int guiScaledWidth;
    private int guiScaledHeight;
    private double guiScale = 1.0;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        this.guiScaledWidth = width;
        this.guiScaledHeight = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double guiScale) {
        this.guiScale = guiScale;
        this.guiScaledWidth = (int) Math.ceil(width / guiScale);
        this.guiScaledHeight = (int) Math.ceil(height / guiScale);
    }
}
