// Stand-in for NeoForge's RegisterKeyMappingsEvent: records the key mappings registered.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new ArrayList<>();

    /**
     * This stub only records the mapping; NeoForge adds it to the game options' key mappings.
     */
    public void register(KeyMapping key) {
        mappings.add(key);
    }

    public List<KeyMapping> getKeyMappings() {
        return mappings;
    }
}
