// Stand-in for NeoForge's RegisterClientExtensionsEvent: records the client extensions registered per item.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<Item, IClientItemExtensions> items = new HashMap<>();

    /** Takes first the extensions that items still hand over through their deprecated initializeClient. */
    public RegisterClientExtensionsEvent() {
        for (Item item : BuiltInRegistries.ITEM) {
            item.initializeClient(extensions -> registerItem(extensions, item));
        }
    }

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (this.items.putIfAbsent(item, extensions) != null) {
                throw new IllegalStateException("Duplicate item extensions registration for " + item);
            }
        }
    }

    public boolean isItemRegistered(Item item) {
        return items.containsKey(item);
    }

    public Map<Item, IClientItemExtensions> getItemExtensions() {
        return items;
    }
}
