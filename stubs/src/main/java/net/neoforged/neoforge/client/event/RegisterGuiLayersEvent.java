// Stand-in for NeoForge's RegisterGuiLayersEvent: records the HUD layers in their order around the vanilla ones.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public record Layer(ResourceLocation id, LayeredDraw.Layer layer) {
    }

    private final List<Layer> layers = new ArrayList<>();

    public RegisterGuiLayersEvent(List<ResourceLocation> vanillaLayers) {
        for (ResourceLocation id : vanillaLayers) {
            // In this stub the vanilla layers are placeholders that draw nothing, kept only so
            // that registerAbove and registerBelow can find their positions.
            layers.add(new Layer(id, (graphics, deltaTracker) -> { }));
        }
    }

    public List<Layer> getLayers() {
        return layers;
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id().equals(id)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown GUI layer " + id);
    }

    private void check(ResourceLocation id) {
        for (Layer layer : layers) {
            if (layer.id().equals(id)) {
                throw new IllegalArgumentException("GUI layer already registered: " + id);
            }
        }
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(new Layer(id, layer));
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(indexOf(other), new Layer(id, layer));
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(indexOf(other) + 1, new Layer(id, layer));
    }
}
