// Stand-in for DataFixerUpper's Codec: a named serialization shape (plain: it describes, it does not encode or decode).
package com.mojang.serialization;

import java.util.List;
import java.util.function.Function;

public interface Codec<A> {
    Codec<Boolean> BOOL = new Plain<>();
    Codec<Integer> INT = new Plain<>();
    Codec<Long> LONG = new Plain<>();
    Codec<Float> FLOAT = new Plain<>();
    Codec<Double> DOUBLE = new Plain<>();
    Codec<String> STRING = new Plain<>();

    /**
     * Bounds ignored, unlike the real codec, which rejects values outside.
     */
    static Codec<Integer> intRange(int min, int max) {
        return new Plain<>();
    }

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>();
    }

    default Codec<List<A>> listOf() {
        return new Plain<>();
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return new Plain<>();
    }

    final class Plain<A> implements Codec<A> {
    }
}
