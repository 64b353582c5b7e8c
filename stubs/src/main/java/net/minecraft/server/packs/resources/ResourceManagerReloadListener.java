// Stand-in for Minecraft's ResourceManagerReloadListener: a reload listener with a single reload step.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default void reload(ResourceManager manager) { onResourceManagerReload(manager); }
}
