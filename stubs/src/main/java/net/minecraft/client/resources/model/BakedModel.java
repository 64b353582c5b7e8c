// Stand-in for Minecraft's BakedModel: a baked item/block model; its display transform is applied to the pose (none here).
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.item.ItemDisplayContext;

public interface BakedModel {
    BakedModel EMPTY = new BakedModel() {
    };

    default BakedModel applyTransform(ItemDisplayContext displayContext, PoseStack poseStack, boolean applyLeftHandTransform) {
        return this;
    }
}
