// Stand-in for Minecraft's PreparableReloadListener: something reloaded from a ResourceManager (reload runs it at once).
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /**
     * Runs synchronously here; Minecraft's returns a future.
     */
    void reload(ResourceManager manager);
}
