/*
 * Shared, stateless helpers that derive the recall shrink, the downward sink, body visibility and
 * easing from a titan's recall progress, returning neutral values when it is not recalling.
 */
package com.jalmerel.client.render;

import com.jalmerel.entity.TitanEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.util.Mth;

public final class TitanRecallRenderState {
    private TitanRecallRenderState() {}

    public static float modelScale(TitanEntity entity, float partialTick) {
        float collapse = collapse(entity, partialTick);
        // Width collapses to 8% of full size as the collapse reaches 1.
        return Mth.lerp(collapse, 1.0F, 0.08F);
    }

    public static float modelHeightScale(TitanEntity entity, float partialTick) {
        float collapse = collapse(entity, partialTick);
        // Height shrinks less, to 22%, so the body squashes into a flattened shape.
        return Mth.lerp(collapse, 1.0F, 0.22F);
    }

    public static void applyLift(TitanEntity entity, PoseStack pose, float partialTick) {
        float collapse = collapse(entity, partialTick);
        if (collapse > 0.0F) {
            // Sinks the model by up to 0.42 units; a zero collapse leaves the pose untouched.
            pose.translate(0.0F, -0.42F * collapse, 0.0F);
        }
    }

    public static boolean isBodyVisible(TitanEntity entity) {
        // Uses progress at partial tick 0, so the body disappears from the tick where progress
        // reaches 0.94.
        return !entity.isRecalling() || entity.recallProgress(0.0F) < 0.94F;
    }

    public static float smoothstep(float edge0, float edge1, float value) {
        // Callers pass edge0 below edge1. For example, smoothstep(0, 0.30, 0.15) gives t 0.5 and a
        // result of 0.5, with the curve flattening at both ends.
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float collapse(TitanEntity entity, float partialTick) {
        if (!entity.isRecalling()) {
            return 0.0F;
        }
        // The collapse starts at progress 0.62 and completes at 0.95.
        return smoothstep(0.62F, 0.95F, entity.recallProgress(partialTick));
    }
}
