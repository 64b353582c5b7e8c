// Stand-in for Minecraft's EntityTypeTest: a cast test used by entity queries.
package net.minecraft.world.level.entity;

import javax.annotation.Nullable;

public interface EntityTypeTest<B, T extends B> {
    @Nullable
    T tryCast(B value);

    Class<? extends B> getBaseClass();

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> clazz) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B value) { return clazz.isInstance(value) ? clazz.cast(value) : null; }

            @Override
            public Class<? extends B> getBaseClass() { return clazz; }
        };
    }

    @SuppressWarnings("unchecked")
    static <B, T extends B> EntityTypeTest<B, T> forExactClass(Class<T> clazz) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B value) { return value != null && value.getClass() == clazz ? (T) value : null; }

            @Override
            public Class<? extends B> getBaseClass() { return clazz; }
        };
    }
}
