// Stand-in for Minecraft's RenderTarget: a frame buffer's size; binding does nothing.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Does nothing here, unlike Minecraft, which binds the frame buffer.
     */
    public void bindWrite(boolean setViewport) {
    }
}
