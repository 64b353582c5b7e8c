/*
 * Loads a column-encoded world template once from a bundled GZIP resource, plus an optional
 * compressed NBT extras file, and answers per-column height and block queries. get() builds one
 * shared instance behind a lock, re-checking a volatile field. The constructor parses a
 * little-endian stream in a fixed order: a header, a palette of block-state strings, then for each
 * cell a base, a ground and run-length (palette index, length) pairs. All cells' runs are
 * flattened into runState/runLength, with runStart/runCount marking each cell's slice. column()
 * replays those runs upward, and the accessors index the flat arrays by z * width + x.
 */
package com.jalmerel.world.city;

import com.jalmerel.HuntikMod;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * <p>The City of Secrets template — loading, column access, and terrain queries.
 * Stored GZIP-compressed as a bundled dat file.
 */
public final class CityTemplate {
    public static final String RESOURCE = "/data/huntik/city/city_of_secrets.dat";
    public static final String EXTRA = "/data/huntik/city/city_of_secrets_extra.nbt";

    // Column data, per cell:
    //   short base;          // absolute y of the lowest block kept; -1 = empty
    //   short ground;
    //   varint run count, then (state, length) varint pairs; first state at base
    private static volatile CityTemplate instance;

    public final int width;
    public final int length;
    public final int seaY;
    public final BlockState[] palette;

    /**
     * Per-cell arrays indexed by index(x, z); a negative base marks an empty column, whose top is
     * -1 and which column() skips.
     */
    final short[] base;
    final short[] ground;
    /**
     * runStart[i] is the offset of cell i's first run in runState/runLength and runCount[i] how
     * many follow; slices are contiguous because cells are read in index order.
     */
    final int[] runStart;
    final int[] runCount;
    final int[] runState;
    final int[] runLength;
    /**
     * Highest block of each column, precomputed as base plus summed run lengths minus one.
     */
    final short[] top;

    /** Extras that live as proper block entities rather than dat blocks. */
    public final List<Placed> blockEntities = new ArrayList<>();
    public final List<Inhabitant> inhabitants = new ArrayList<>();

    /** A template-local block-entity (relative position + its nbt). */
    public record Placed(int x, int y, int z, CompoundTag tag) {}
    /** A template-local mob placement. */
    public record Inhabitant(int x, int y, int z, String id) {}

    /** Sink for {@link #column}: the block's absolute y and its state. */
    @FunctionalInterface
    public interface ColumnSink { void accept(int y, BlockState state); }

    private CityTemplate(ByteBuffer buffer, @Nullable CompoundTag extra) {
        byte[] magic = new byte[4];
        buffer.get(magic);
        // The stream must begin with the ASCII bytes HCTY; anything else throws, which get()
        // catches and turns into a null template.
        if (!"HCTY".equals(new String(magic, StandardCharsets.US_ASCII))) {
            throw new IllegalStateException("bad city data");
        }
        buffer.getShort(); // version
        // Header shorts are masked with 0xFFFF so they read as unsigned 0..65535 instead of
        // turning negative past 32767.
        width = buffer.getShort() & 0xFFFF;
        length = buffer.getShort() & 0xFFFF;
        seaY = buffer.getShort() & 0xFFFF;

        int paletteSize = buffer.getInt();
        palette = new BlockState[paletteSize];
        for (int i = 0; i < paletteSize; i++) {
            // Each palette entry is a UTF-8 block-state string prefixed by its unsigned short byte
            // length; its position in the array is the index that runs refer to.
            byte[] raw = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(raw);
            palette[i] = parse(new String(raw, StandardCharsets.UTF_8));
        }

        int cells = width * length;
        base = new short[cells];
        ground = new short[cells];
        top = new short[cells];
        runStart = new int[cells];
        runCount = new int[cells];
        // Column runs live in two growable int arrays that end up exactly sized.
        IntList states = new IntList();
        IntList lengths = new IntList();
        for (int i = 0; i < cells; i++) {
            // base and ground stay signed so -1 can mark an empty column.
            base[i] = buffer.getShort();
            ground[i] = buffer.getShort();
            int run = varint(buffer);
            // The flat list size before this cell's runs are appended is exactly where its slice
            // begins.
            runStart[i] = states.size;
            runCount[i] = run;
            int colHeight = 0;
            for (int r = 0; r < run; r++) {
                states.add(varint(buffer));
                int n = varint(buffer);
                lengths.add(n);
                colHeight += n;
            }
            // Example: base 60 with runs of 3 and 2 blocks gives top 60 + 5 - 1 = 64; an empty
            // column gets -1 whatever its runs.
            top[i] = (short) (base[i] < 0 ? -1 : base[i] + colHeight - 1);
        }
        runState = states.toArray();
        runLength = lengths.toArray();

        // Extras: block entities and entities from one compressed NBT file.
        if (extra != null) {
            ListTag blockEntityList = extra.getList("block_entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < blockEntityList.size(); i++) {
                CompoundTag entry = blockEntityList.getCompound(i);
                // A position may be an int array of three or else an int list; listPos reads the
                // list's first three elements.
                int[] pos = entry.getIntArray("pos").length == 3
                        ? entry.getIntArray("pos") : listPos(entry.getList("pos", Tag.TAG_INT));
                blockEntities.add(new Placed(pos[0], pos[1], pos[2], entry.getCompound("nbt")));
            }
            ListTag entityList = extra.getList("entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < entityList.size(); i++) {
                CompoundTag entry = entityList.getCompound(i);
                // Entity positions are read only in the list form.
                int[] pos = listPos(entry.getList("pos", Tag.TAG_INT));
                inhabitants.add(new Inhabitant(pos[0], pos[1], pos[2], entry.getString("id")));
            }
        }
    }

    private static int[] listPos(ListTag pos) {
        return new int[] {pos.getInt(0), pos.getInt(1), pos.getInt(2)};
    }

    private static BlockState parse(String text) {
        try {
            // An unparsable string falls back to air with a warning, so one unknown block doesn't
            // abort the whole template.
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), text, false)
                    .blockState();
        } catch (Exception e) {
            HuntikMod.LOGGER.warn("City of Secrets: unknown block state {}", text);
            return Blocks.AIR.defaultBlockState();
        }
    }

    /**
     * Reads a base-128 varint, low bits first: each byte adds 7 bits and a set high bit means
     * another byte follows; e.g. 0xAC 0x02 gives 44 | (2 << 7) = 300.
     */
    private static int varint(ByteBuffer buffer) {
        int value = 0;
        int shift = 0;
        while (true) {
            int b = buffer.get() & 0xFF;
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
            shift += 7;
        }
    }

    /** The shared template; null if the bundled data is missing or broken. */
    public static @Nullable CityTemplate get() {
        // Fast path: one volatile read, with no locking once the template is built.
        CityTemplate loaded = instance;
        if (loaded != null) {
            return loaded;
        }
        synchronized (CityTemplate.class) {
            // Second check under the lock so only one thread loads and parses the resource.
            if (instance == null) {
                try (InputStream in = CityTemplate.class.getResourceAsStream(RESOURCE)) {
                    if (in == null) {
                        // Nothing is cached on a missing resource or a failure, so each later call
                        // tries the load again.
                        return null;
                    }
                    byte[] raw = new GZIPInputStream(in).readAllBytes();
                    CompoundTag extra = null;
                    // The extras file is optional; without it the template simply has no block
                    // entities or inhabitants.
                    try (var extraIn = CityTemplate.class.getResourceAsStream(EXTRA)) {
                        if (extraIn != null) {
                            extra = NbtIo.readCompressed(extraIn, NbtAccounter.unlimitedHeap());
                        }
                    }
                    // Byte order must match the file's little-endian layout; the field is assigned
                    // only after construction finishes, so no thread sees a half-built template.
                    instance = new CityTemplate(ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN), extra);
                } catch (Exception e) {
                    HuntikMod.LOGGER.error("Could not load the City of Secrets", e);
                    return null;
                }
            }
            return instance;
        }
    }

    /**
     * No bounds check: with width 100, (105, 2) gives 305, the same cell as (5, 3), so inside() is
     * the range test.
     */
    public int index(int x, int z) {
        return z * width + x;
    }

    public boolean inside(int x, int z) {
        return x >= 0 && z >= 0 && x < width && z < length;
    }

    public int ground(int x, int z) {
        return ground[index(x, z)];
    }

    public int base(int x, int z) {
        return base[index(x, z)];
    }

    public int top(int x, int z) {
        return top[index(x, z)];
    }

    /**
     * Ground must be non-negative and below seaY - 1; e.g. with seaY 63, grounds 0..61 count as
     * water.
     */
    public boolean water(int x, int z) {
        int g = ground(x, z);
        return g >= 0 && g < seaY - 1;
    }

    /**
     * Walks a column's run-length data from the base upward, handing each block
     * to {@code sink}. Allocation-free; {@code y} is the absolute world height.
     */
    public void column(int x, int z, ColumnSink sink) {
        int i = index(x, z);
        if (base[i] < 0) {
            return;
        }
        int y = base[i];
        // y carries over between runs, so each run starts one block above where the previous one
        // ended.
        for (int r = 0; r < runCount[i]; r++) {
            int state = runState[runStart[i] + r];
            int n = runLength[runStart[i] + r];
            BlockState block = palette[state];
            for (int k = 0; k < n; k++) {
                sink.accept(y++, block);
            }
        }
    }

    /** A tiny growable int list; {@link #toArray()} trims to the exact size. */
    private static final class IntList {
        /**
         * Starts at 65536 slots and doubles when full; toArray then copies just the used part.
         */
        int[] data = new int[1 << 16];
        int size;

        void add(int value) {
            if (size == data.length) {
                data = Arrays.copyOf(data, size * 2);
            }
            data[size++] = value;
        }

        int[] toArray() {
            return Arrays.copyOf(data, size);
        }
    }
}
