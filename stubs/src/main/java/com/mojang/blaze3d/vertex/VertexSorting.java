// Stand-in for Minecraft's VertexSorting: how translucent quads are ordered (no ordering done here).
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {
    };
}
