/*
 * Loads a fixed 272 by 126 by 272 block model from a compressed resource and writes any chosen
 * slice of it into a level. get() loads the model lazily under double-checked locking, and every
 * caller then shares that one immutable copy. load reads a header, a palette of block-state
 * strings parsed by parseState, and one byte per cell. place clamps the given box to the island,
 * then copies every cell whose id is not zero.
 */
package com.jalmerel.world.structure;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The Avalon island as a palette-indexed block grid. Read once, lazily, and
 * shared; {@link #place} paints only the part inside the box it is handed.
 */
public final class AvalonIsland {
    private static final String RESOURCE = "/data/huntik/huntik_structures/avalon.bin";
    private static final int MAGIC = 0x48554E54; // "HUNT"

    public static final int SIZE_X = 272;
    public static final int SIZE_Y = 126;
    public static final int SIZE_Z = 272;
    /** World Y of the sea surface inside the island map. */
    public static final int SEA_SURFACE_Y = 61;

    /**
     * Volatile so that a thread which sees a non-null value also sees the fully built palette and
     * data.
     */
    private static volatile AvalonIsland instance;

    private final BlockState[] palette;
    /**
     * Holds one palette id per cell, with X varying fastest, then Z, then Y.
     */
    private final byte[] data;

    private AvalonIsland(BlockState[] palette, byte[] data) {
        this.palette = palette;
        this.data = data;
    }

    public static AvalonIsland get() {
        AvalonIsland i = instance;
        if (i == null) {
            synchronized (AvalonIsland.class) {
                i = instance;
                // If load throws, instance stays null, so the next call to get tries to load
                // again.
                if (i == null) instance = i = load();
            }
        }
        return i;
    }

    private static AvalonIsland load() {
        try (InputStream raw = AvalonIsland.class.getResourceAsStream(RESOURCE)) {
            if (raw == null) throw new IllegalStateException("Missing " + RESOURCE);
            // The stream is inflated as zlib before any field is read. Its order is magic, version
            // 1, the three sizes, the palette count, the palette strings, and then the raw cells.
            DataInputStream in = new DataInputStream(new InflaterInputStream(raw));
            if (in.readInt() != MAGIC || in.readInt() != 1) {
                throw new IllegalStateException("Bad Avalon data header");
            }
            int sx = in.readInt(), sy = in.readInt(), sz = in.readInt();
            // A size mismatch is rejected, because place and the array indexing rely on the
            // constant sizes.
            if (sx != SIZE_X || sy != SIZE_Y || sz != SIZE_Z) {
                throw new IllegalStateException("Unexpected Avalon size " + sx + "x" + sy + "x" + sz);
            }
            int paletteSize = in.readInt();
            // Slot 0 stays null and is never dereferenced, because place skips id 0.
            BlockState[] palette = new BlockState[paletteSize + 1]; // id 0 = nothing placed
            for (int i = 1; i <= paletteSize; i++) {
                palette[i] = parseState(in.readUTF());
            }
            // 272 × 126 × 272 = 9,321,984 bytes, which fits in an int and is read in one go.
            byte[] data = new byte[sx * sy * sz];
            in.readFully(data);
            return new AvalonIsland(palette, data);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read Avalon island data", e);
        }
    }

    /** Parses {@code minecraft:block[a=b,c=d]} (properties optional). */
    private static BlockState parseState(String text) {
        String stateName = text;
        String props = null;
        int bracket = text.indexOf('[');
        if (bracket >= 0) {
            stateName = text.substring(0, bracket);
            // Drops the final character, which the format assumes to be the closing bracket.
            props = text.substring(bracket + 1, text.length() - 1);
        }
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(stateName));
        BlockState state = block.defaultBlockState();
        if (props != null && !props.isEmpty()) {
            for (String pair : props.split(",")) {
                String[] kv = pair.split("=", 2);
                Property<?> property = block.getStateDefinition().getProperty(kv[0]);
                // Unknown property names and pairs without '=' are skipped, so the state keeps the
                // block's default for that property.
                if (property == null || kv.length != 2) continue;
                state = withValue(state, property, kv[1]);
            }
        }
        return state;
    }

    /**
     * The type parameter ties the parsed value to the property's own type so that setValue
     * compiles. A value that fails to parse leaves the state unchanged.
     */
    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    /** World box covering the whole island at {@code origin}. */
    public static BoundingBox boundingBox(BlockPos origin) {
        return new BoundingBox(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + SIZE_X - 1, origin.getY() + SIZE_Y - 1, origin.getZ() + SIZE_Z - 1);
    }

    /** Paints the part of the island inside {@code box}; id 0 leaves the existing block. */
    public void place(LevelAccessor level, BlockPos origin, BoundingBox box) {
        // Clamping to the overlap of the box and the island means that when they don't intersect,
        // a min exceeds its max and no loop body runs.
        int minX = Math.max(box.minX(), origin.getX());
        int maxX = Math.min(box.maxX(), origin.getX() + SIZE_X - 1);
        int minY = Math.max(box.minY(), origin.getY());
        int maxY = Math.min(box.maxY(), origin.getY() + SIZE_Y - 1);
        int minZ = Math.max(box.minZ(), origin.getZ());
        int maxZ = Math.min(box.maxZ(), origin.getZ() + SIZE_Z - 1);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int y = minY; y <= maxY; y++) {
            int yOff = (y - origin.getY()) * SIZE_Z;
            for (int z = minZ; z <= maxZ; z++) {
                // Bakes the X origin into the row base so that row + x gives the cell index. For
                // example, with origin (0,0,0) and cell (3,1,2): (1·272 + 2)·272 + 3 = 74531.
                int row = (yOff + (z - origin.getZ())) * SIZE_X - origin.getX();
                for (int x = minX; x <= maxX; x++) {
                    // Masking reads the byte as unsigned, so ids run from 0 to 255.
                    int id = data[row + x] & 0xFF;
                    if (id == 0) continue;
                    // The single mutable position is reused for every cell instead of allocating a
                    // new one for each block.
                    level.setBlock(pos.set(x, y, z), palette[id], Block.UPDATE_CLIENTS);
                }
            }
        }
    }
}
