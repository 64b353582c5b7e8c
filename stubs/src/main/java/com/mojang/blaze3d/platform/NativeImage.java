// Stand-in for Minecraft's NativeImage: a PNG image's size, read from its header (pixels are not decoded).
package com.mojang.blaze3d.platform;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NativeImage implements AutoCloseable {
    private static final long PNG_SIGNATURE = 0x89504E470D0A1A0AL;
    private final int width;
    private final int height;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static NativeImage read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readLong() != PNG_SIGNATURE) {
            throw new IOException("Not a PNG file");
        }
        in.readInt();
        if (in.readInt() != 0x49484452) {
            throw new IOException("PNG without IHDR chunk");
        }
        return new NativeImage(in.readInt(), in.readInt());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Frees nothing, while Minecraft's close releases the image's native pixel memory.
     */
    @Override
    public void close() {
    }
}
