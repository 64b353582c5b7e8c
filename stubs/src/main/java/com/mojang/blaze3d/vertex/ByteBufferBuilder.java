// Stand-in for Minecraft's ByteBufferBuilder: native vertex memory; nothing is allocated.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    @Override
    public void close() {
    }
}
