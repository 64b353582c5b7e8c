// Stand-in for Minecraft's KeyframeAnimations: applies a keyframe clip to a model (no interpolation here).
package net.minecraft.client.animation;

import net.minecraft.client.model.HierarchicalModel;
import org.joml.Vector3f;

public final class KeyframeAnimations {
    /**
     * Does nothing; the real one poses model parts.
     */
    public static void animate(HierarchicalModel<?> model, AnimationDefinition definition, long accumulatedTime, float scale,
            Vector3f animationVecCache) {
    }
}
