// Stand-in for Minecraft's MeshData: a built mesh, here only its vertex count.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final int vertexCount;

    public MeshData(int vertexCount) {
        this.vertexCount = vertexCount;
    }

    public void sortQuads(ByteBufferBuilder memory, VertexSorting sorting) {
    }

    @Override
    public void close() {
    }
}
