package com.jalmerel.nefertiti.client;

import com.jalmerel.nefertiti.TombFigureBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * GeckoLib renderer for tomb figures. Model, texture and animation are named after the block's
 * registry id. The amulet console and the jewel table also show an amulet lying on top.
 */
public final class TombFigureRenderer extends GeoBlockRenderer<TombFigureBlockEntity> {

    public TombFigureRenderer(BlockEntityRendererProvider.Context context) {
        super(new GeoModel<TombFigureBlockEntity>() {
            /** The figure's registry name: every model/texture/animation shares it. */
            private String name(TombFigureBlockEntity entity) {
                // Only the path is used, so the resources are always looked up under the huntik
                // namespace.
                return BuiltInRegistries.BLOCK.getKey(entity.getBlockState().getBlock()).getPath();
            }

            @Override
            public ResourceLocation getModelResource(TombFigureBlockEntity entity) {
                return ResourceLocation.fromNamespaceAndPath("huntik", "geo/block/" + name(entity) + ".geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(TombFigureBlockEntity entity) {
                return ResourceLocation.fromNamespaceAndPath("huntik", "textures/block/" + name(entity) + ".png");
            }

            @Override
            public ResourceLocation getAnimationResource(TombFigureBlockEntity entity) {
                return ResourceLocation.fromNamespaceAndPath("huntik", "animations/block/" + name(entity) + ".animation.json");
            }
        });
    }

    /**
     * Lights the figure with the brightest light found one block up on each horizontal side.
     * Only strictly brighter light replaces the block's own, so a dark chamber stays dark.
     */
    @Override
    public void render(TombFigureBlockEntity entity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (entity.getLevel() != null) {
            // Starting from the block's own light means only strictly brighter light replaces it.
            int bestLight = packedLight;
            for (var dir : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                int above = net.minecraft.client.renderer.LevelRenderer.getLightColor(
                        entity.getLevel(), entity.getBlockPos().relative(dir).above());
                // Packed light keeps block light in the low 16 bits and sky light in the high
                // bits; their sum serves as brightness. For example, 0xF0 block and 0xF0 sky give
                // 480.
                int lum = (above & 0xFFFF) + (above >> 16);
                int bestLum = (bestLight & 0xFFFF) + (bestLight >> 16);
                if (lum > bestLum) {
                    bestLight = above;
                }
            }
            packedLight = bestLight;
        }
        super.render(entity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        // The item stacks are created lazily on first use and shared by all figures.
        if (entity.getBlockState().is(com.jalmerel.lancelot.LancelotRegistry.AMULET_CONSOLE.get())) {
            // Static and created on first render, so one stack is shared by every console.
            if (cushionAmulet == null) {
                cushionAmulet = new ItemStack(com.jalmerel.registry.ModItems.amulet(com.jalmerel.titan.TitanDefinition.CAVALIER));
            }
            renderLying(entity, cushionAmulet, 0.975D, -0.0625, 0.40f, poseStack, bufferSource, packedLight);
        } else if (entity.getBlockState().is(com.jalmerel.lancelot.LancelotRegistry.JEWEL_TABLE.get())) {
            if (willAmulet == null) {
                willAmulet = new ItemStack(com.jalmerel.registry.ModItems.AMULET_OF_WILL.get());
            }
            renderLying(entity, willAmulet, 0.875D, 0.0, 0.45f, poseStack, bufferSource, packedLight);
        }
    }

    private static ItemStack cushionAmulet;
    private static ItemStack willAmulet;

    /**
     * Draws an item lying flat at the given height above the block, shifted {@code dz} along the
     * block's facing and scaled by {@code scale}.
     */
    private void renderLying(TombFigureBlockEntity entity, ItemStack stack, double height,
                             double dz, float scale, PoseStack poseStack, MultiBufferSource bufferSource,
                             int packedLight) {
        // Blocks without a horizontal facing use south.
        net.minecraft.core.Direction facing = entity.getBlockState().hasProperty(
                net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                ? entity.getBlockState().getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                : net.minecraft.core.Direction.SOUTH;
        poseStack.pushPose();
        // The item is lifted 0.004 above the given height so it does not z-fight with the surface
        // below it.
        poseStack.translate(0.5, height + 0.004, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        // Applied after the yaw, so dz moves along the block's facing rather than world z.
        poseStack.translate(0.0, 0.0, dz);
        // Tips the item back 90 degrees so it lies flat.
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0f));
        poseStack.scale(scale, scale, scale);
        net.minecraft.client.Minecraft.getInstance().getItemRenderer().renderStatic(
                stack, net.minecraft.world.item.ItemDisplayContext.FIXED, packedLight,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, poseStack,
                bufferSource, entity.getLevel(), (int) entity.getBlockPos().asLong());
        poseStack.popPose();
    }

    /** The default culling box is one block; the figures reach well beyond it. */
    @Override
    public AABB getRenderBoundingBox(TombFigureBlockEntity blockEntity) {
        net.minecraft.core.BlockPos pos = blockEntity.getBlockPos();
        // Extends 4 blocks to each side and 8 up, giving 9 blocks of height from the block's base.
        return new AABB(pos).inflate(4, 0, 4).expandTowards(0, 8, 0);
    }

    @Override
    public boolean shouldRenderOffScreen(TombFigureBlockEntity blockEntity) {
        // Drawn even when the base block is off screen, because the model reaches far above it.
        return true;
    }
}
