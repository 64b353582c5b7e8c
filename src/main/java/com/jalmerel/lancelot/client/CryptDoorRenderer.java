package com.jalmerel.lancelot.client;

import com.jalmerel.lancelot.CryptDoorBlock;
import com.jalmerel.lancelot.CryptDoorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Crypt door: a GeckoLib model whose geometry, texture and animation are chosen
 * by the block entity's model name.
 */
public final class CryptDoorRenderer extends GeoBlockRenderer<CryptDoorBlockEntity> {

    public CryptDoorRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new GeoModel<CryptDoorBlockEntity>() {
            @Override
            public ResourceLocation getModelResource(CryptDoorBlockEntity door) {
                // All three resources are named from the same modelName, so each door model needs
                // a matching geo, texture and animation file.
                return ResourceLocation.fromNamespaceAndPath("huntik",
                        "geo/block/" + door.modelName() + ".geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(CryptDoorBlockEntity door) {
                return ResourceLocation.fromNamespaceAndPath("huntik",
                        "textures/block/" + door.modelName() + ".png");
            }

            @Override
            public ResourceLocation getAnimationResource(CryptDoorBlockEntity door) {
                return ResourceLocation.fromNamespaceAndPath("huntik",
                        "animations/block/" + door.modelName() + ".animation.json");
            }
        });
    }

    @Override
    public void render(CryptDoorBlockEntity door, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light, int overlay) {
        // Use the light of the block above the one the door faces, rather than
        // the door's own block.
        if (door.getLevel() != null) {
            // Samples the light one block above the cell in front of the door. When there is no
            // level, the light value passed in is used instead.
            Direction facing = door.getBlockState().getValue(CryptDoorBlock.FACING);
            light = LevelRenderer.getLightColor(door.getLevel(),
                    door.getBlockPos().relative(facing).above());
        }
        super.render(door, partialTick, pose, buffer, light, overlay);
    }

    @Override
    public AABB getRenderBoundingBox(CryptDoorBlockEntity door) {
        // The door extends sideways and upward from its block.
        return new AABB(door.getBlockPos())
                .inflate(3.0, 0.0, 3.0)
                .expandTowards(0.0, 5.0, 0.0);
    }

    // Always rendered, even when the block is outside the camera frustum.
    @Override
    public boolean shouldRenderOffScreen(CryptDoorBlockEntity door) {
        // Returning true keeps the door visible even when its own block is out of view but its
        // wide model is still on screen.
        return true;
    }
}
