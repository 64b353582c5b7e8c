/*
 * Draws the Armorforge shield item through a custom item renderer. It passes a clock, a blocking
 * flag and a flash level to the shield model. Blocking and flash come from the holder, and only
 * when the item is drawn in a first- or third-person hand.
 */
package com.jalmerel.client.render;

import com.jalmerel.client.ArmorforgeShieldModel;
import com.jalmerel.client.SpellAuraClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class ArmorforgeShieldRenderer extends BlockEntityWithoutLevelRenderer {
    public ArmorforgeShieldRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
            MultiBufferSource bufferSource, int light, int overlay) {
        // The client clock plus the partial tick gives smooth animation time between ticks.
        float ageInTicks = SpellAuraClient.clock()
                + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        float blocking = 0.0F;
        float flash = 0.0F;
        // Other display contexts, such as the GUI or a dropped item, have no holder, so blocking
        // and flash stay 0.
        boolean heldInHand = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        LivingEntity holder = heldInHand ? ArmorforgeRenderContext.holderOf(stack) : null;
        if (holder != null) {
            blocking = holder.isBlocking() ? 1.0F : 0.0F;
            flash = SpellAuraClient.forgeFlash(holder, ageInTicks);
        }
        pose.pushPose();
        // Flips the y and z axes, the usual orientation fix for a model drawn in an item's pose
        // space.
        pose.scale(1.0F, -1.0F, -1.0F);
        ArmorforgeShieldModel.renderFull(pose, bufferSource, light, ageInTicks, blocking, flash);
        pose.popPose();
    }
}
