/*
 * Draws the item held in a relic display block above it, with two layouts. Ordinary items hover
 * and bob at a fixed height, scaled to 0.75 and turned half a turn relative to the block's facing.
 * Three weapon item types are instead turned with the facing and given a per-type scale, then
 * lifted in scaled units. The cull box is enlarged to cover the raised item.
 */
package com.jalmerel.client.render;

import com.jalmerel.block.RelicDisplayBlock;
import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.item.MjolnirItem;
import com.jalmerel.item.SceptreOfNefertitiItem;
import com.jalmerel.item.SpearOfVladItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;

public final class RelicDisplayRenderer implements BlockEntityRenderer<RelicDisplayBlockEntity> {
    public RelicDisplayRenderer(BlockEntityRendererProvider.Context ignored) {}

    @Override
    public void render(RelicDisplayBlockEntity be, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light, int overlay) {
        if (!be.hasRelic()) return;
        boolean mjolnir = be.relic().getItem() instanceof MjolnirItem;
        // Mjolnir is counted as a staff, so it takes the weapon layout, with its own scale and
        // lift further down.
        boolean staff = be.relic().getItem() instanceof SpearOfVladItem
                || be.relic().getItem() instanceof SceptreOfNefertitiItem || mjolnir;
        if (!staff) {
            pose.pushPose();
            // Without a level the time stays 0, so the item sits at 1.42 with no bob. Otherwise it
            // moves ±0.03 blocks with a period of about 63 ticks.
            float time = be.getLevel() == null ? 0f : be.getLevel().getGameTime() + partial;
            pose.translate(0.5f, 1.42f + 0.03f * Mth.sin(time * 0.1f), 0.5f);
            float rotation = be.getBlockState().getValue(RelicDisplayBlock.FACING).toYRot();
            // The 180° term turns non-weapon items to face the opposite way from the weapon
            // layout, which rotates by -yaw alone.
            pose.mulPose(Axis.YP.rotationDegrees(-rotation + 180));
            pose.scale(0.75f, 0.75f, 0.75f);
            Minecraft.getInstance().getItemRenderer().renderStatic(be.relic(),
                    ItemDisplayContext.FIXED, light, overlay, pose, buffer, be.getLevel(), 0);
            pose.popPose();
            return;
        }
        pose.pushPose();
        pose.translate(0.5F, 1.0F, 0.5F);
        float yaw = be.getBlockState().getValue(RelicDisplayBlock.FACING).toYRot();
        // Weapons are turned with the block's facing.
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        // Spear 0.5833, Mjolnir 0.538, and the sceptre (the remaining staff case) 0.5.
        float weaponScale = mjolnir ? 0.538f
                : (be.relic().getItem() instanceof SpearOfVladItem ? 0.5833f : 0.5f);
        pose.scale(weaponScale, weaponScale, weaponScale);
        // Lift the weapon model above the display's top.
        pose.translate(0.0F, mjolnir ? 1.3F : 1.55F, 0.0F);
        Minecraft.getInstance().getItemRenderer().renderStatic(be.relic(),
                ItemDisplayContext.NONE, light, overlay, pose, buffer, be.getLevel(), 0);
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(RelicDisplayBlockEntity be) {
        // The box is extended 2.5 blocks up first and then grown 0.5 on every side, so it spans
        // roughly 3.5 blocks vertically with margin below as well.
        return new AABB(be.getBlockPos()).expandTowards(0, 2.5, 0).inflate(0.5);
    }
}
