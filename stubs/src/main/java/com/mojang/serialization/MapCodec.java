// Stand-in for DataFixerUpper's MapCodec: a codec for a group of named fields (plain: no encoding or decoding).
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import java.util.function.Supplier;

public class MapCodec<A> {
    /**
     * Supplier ignored; the real unit decodes to it.
     */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>();
    }

    public Codec<A> codec() {
        return new Codec.Plain<>();
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return new MapCodec<>();
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
