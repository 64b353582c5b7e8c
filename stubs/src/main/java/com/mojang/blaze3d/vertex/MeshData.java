// Stand-in for Minecraft's MeshData: a built mesh, which holds nothing here.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    public MeshData(int vertexCount) {
    }

    /**
     * Sorts nothing, unlike Minecraft.
     */
    public void sortQuads(ByteBufferBuilder memory, VertexSorting sorting) {
    }

    @Override
    public void close() {
    }
}
