// Stand-in for Minecraft's RegistryAccess: the registries of a world, looked up by key.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** Holds the given registries, then the built-in ones; any other registry asked for is made empty on first use (no data packs). */
    class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceLocation, Registry<?>> registries = new ConcurrentHashMap<>();

        public ImmutableRegistryAccess(Iterable<? extends Registry<?>> registries) {
            for (Registry<?> r : registries) this.registries.put(r.key().location(), r);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            // Never empty here, so registryOrThrow cannot throw; Minecraft's gives empty for a
            // registry it lacks.
            return Optional.of((Registry<E>) registries.computeIfAbsent(key.location(), id -> {
                Registry<?> builtIn = BuiltInRegistries.REGISTRY.get(id);
                return builtIn != null ? builtIn : new MappedRegistry<>((ResourceKey<? extends Registry<E>>) key);
            }));
        }
    }
}
