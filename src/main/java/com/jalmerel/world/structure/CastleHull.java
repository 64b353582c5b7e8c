package com.jalmerel.world.structure;

import com.jalmerel.HuntikMod;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The interior of Vlad Dracul's Castle: for every column of the template, the floor
 * level and the ceiling level of its interior air, read from a bundled resource.
 */
public final class CastleHull {

    private static final String RESOURCE = "/data/huntik/structure/vlad_dracul_castle_hull.bin";

    /**
     * Volatile so the double-checked load publishes the array; width and length are set before
     * columns is assigned.
     */
    private static volatile byte[] columns;
    private static int width;
    private static int length;

    private CastleHull() {}

    private static byte[] data() {
        byte[] cached = columns;
        if (cached != null) {
            return cached;
        }
        synchronized (CastleHull.class) {
            if (columns != null) {
                return columns;
            }
            try (InputStream stream = CastleHull.class.getResourceAsStream(RESOURCE)) {
                ByteBuffer buffer = ByteBuffer.wrap(stream.readAllBytes());
                // The header is two unsigned 16-bit values, big-endian, followed by two bytes per
                // column.
                width = buffer.getShort() & 0xFFFF;
                length = buffer.getShort() & 0xFFFF;
                byte[] rest = new byte[buffer.remaining()];
                buffer.get(rest);
                columns = rest;
            } catch (Exception e) {
                HuntikMod.LOGGER.error("Could not load the castle interior", e);
                // A failed load leaves an empty array, so the load is not retried and every
                // position counts as inside.
                columns = new byte[0];
            }
            return columns;
        }
    }

    /**
     * True inside the hull. If the data could not be loaded, every position counts
     * as inside.
     *
     * @param relX block x relative to the castle origin
     * @param y world height
     * @param relZ block z relative to the castle origin
     */
    public static boolean inside(int relX, int y, int relZ) {
        byte[] cols = data();
        if (cols.length == 0) {
            return true;
        }
        // Columns outside the template are never inside.
        if (relX < 0 || relZ < 0 || relX >= width || relZ >= length) {
            return false;
        }
        // Columns are stored row by row along z; at width 100, relX 3 and relZ 2 give index (2 ×
        // 100 + 3) × 2 = 406.
        int idx = (relZ * width + relX) * 2;
        int floor = cols[idx] & 0xFF;
        int ceil = cols[idx + 1] & 0xFF;
        // 255 is the sentinel for "no enclosed air here".
        return floor != 255 && y > floor && y < ceil;
    }
}
