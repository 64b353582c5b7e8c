package com.jalmerel.poseidon.client;

import com.jalmerel.poseidon.RiddleReliefBlock;
import com.jalmerel.poseidon.RiddleReliefBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Draws the riddle relief with its authored bedrock model, rotated to the block's facing.
 */
public final class RiddleReliefRenderer extends GeoBlockRenderer<RiddleReliefBlockEntity> {

    public RiddleReliefRenderer(BlockEntityRendererProvider.Context context) {
        super(new DefaultedBlockGeoModel<>(ResourceLocation.fromNamespaceAndPath("huntik", "riddle_relief")));
    }

    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        // NORTH, and UP or DOWN should they occur, fall to the default and leave the model
        // unturned.
        float yaw = switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
    }

    @Override
    protected Direction getFacing(RiddleReliefBlockEntity blockEntity) {
        // Without a FACING property the relief faces SOUTH and is turned 180 degrees.
        return blockEntity.getBlockState().hasProperty(RiddleReliefBlock.FACING)
                ? blockEntity.getBlockState().getValue(RiddleReliefBlock.FACING)
                : Direction.SOUTH;
    }

    /**
     * Widened to the sides and raised above the origin block, so the relief is not culled while part of it is in
     * view.
     */
    @Override
    public AABB getRenderBoundingBox(RiddleReliefBlockEntity blockEntity) {
        // Four blocks out on X and Z, none below, and reaching 4.5 blocks above the origin block's
        // top.
        return new AABB(blockEntity.getBlockPos()).inflate(4.0, 0.0, 4.0).expandTowards(0.0, 4.5, 0.0);
    }

    /** Always drawn, even when its origin block is off screen. */
    @Override
    public boolean shouldRenderOffScreen(RiddleReliefBlockEntity blockEntity) {
        // Without this the relief could vanish whenever its origin block leaves view.
        return true;
    }
}
