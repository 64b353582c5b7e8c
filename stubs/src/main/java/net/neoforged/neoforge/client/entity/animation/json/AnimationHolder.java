// Stand-in for NeoForge's AnimationHolder: a reference to a json animation by key; none are loaded here, so it answers the empty animation.
package net.neoforged.neoforge.client.entity.animation.json;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.resources.ResourceLocation;

public final class AnimationHolder {
    public static final AnimationDefinition EMPTY_ANIMATION = new AnimationDefinition(0.0F, false);
    private static final Map<ResourceLocation, AnimationHolder> HOLDERS = new HashMap<>();
    private AnimationDefinition value;

    private AnimationHolder(ResourceLocation key) {
    }

    public static AnimationHolder of(ResourceLocation key) {
        return HOLDERS.computeIfAbsent(key, AnimationHolder::new);
    }

    public AnimationDefinition get() {
        return value != null ? value : EMPTY_ANIMATION;
    }
}
