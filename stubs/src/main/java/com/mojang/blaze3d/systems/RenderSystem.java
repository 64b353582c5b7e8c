// Stand-in for Minecraft's RenderSystem: GL state calls, which do nothing here.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;

public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};

    public static void assertOnRenderThread() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void disableDepthTest() {
    }

    public static void resetTextureMatrix() {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static VertexSorting getVertexSorting() {
        // Fixed here; Minecraft returns the sorting last set with the projection matrix.
        return VertexSorting.DISTANCE_TO_ORIGIN;
    }
}
