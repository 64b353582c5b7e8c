// Stand-in for Minecraft's EntityTypeTest: a cast test used by entity queries.
package net.minecraft.world.level.entity;

import javax.annotation.Nullable;

public interface EntityTypeTest<B, T extends B> {
    @Nullable
    T tryCast(B value);

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> clazz) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B value) { return clazz.isInstance(value) ? clazz.cast(value) : null; }
        };
    }
}
