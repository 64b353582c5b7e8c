// Stand-in for Minecraft's SyncedDataHolder: told when a synched value changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
