// Stand-in for Minecraft's ExtraCodecs: additional codecs.
package net.minecraft.util;

import com.mojang.serialization.Codec;

public final class ExtraCodecs {
    /**
     * Empty strings pass here; Minecraft's codec fails them.
     */
    public static final Codec<String> NON_EMPTY_STRING = Codec.STRING;

    private ExtraCodecs() {
    }
}
