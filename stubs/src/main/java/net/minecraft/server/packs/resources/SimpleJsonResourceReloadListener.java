// Stand-in for Minecraft's SimpleJsonResourceReloadListener: reads <namespace>:<directory>/**.json and hands the parsed files to apply.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    /** Hands already parsed files (id without folder and .json) to apply, as a reload would. */
    public void applyParsed(Map<ResourceLocation, JsonElement> files, ResourceManager manager) {
        apply(files, manager, new ProfilerFiller() {});
    }

    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        manager.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            String path = id.getPath();
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                out.put(key, gson.fromJson(reader, JsonElement.class));
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Couldn't parse data file " + key + " from " + id, e);
            }
        });
        return out;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager manager) {
        // Runs synchronously here; Minecraft prepares off-thread, then applies.
        applyParsed(prepare(manager, new ProfilerFiller() {}), manager);
    }
}
