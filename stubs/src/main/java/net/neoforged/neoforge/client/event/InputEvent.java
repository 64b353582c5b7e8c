// Stand-in for NeoForge's InputEvent: key and mouse input; the interaction-key event can be cancelled.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    protected InputEvent() {
    }

    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
        }

        /**
         * Ignores value; NeoForge stores it for shouldSwingHand.
         */
        public void setSwingHand(boolean value) {
        }
    }
}
