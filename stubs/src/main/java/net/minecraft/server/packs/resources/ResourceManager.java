// Stand-in for Minecraft's ResourceManager: finds resources by id and lists them under a folder.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    default Resource getResourceOrThrow(ResourceLocation id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }
}
