package com.jalmerel.nefertiti.client;

import com.jalmerel.nefertiti.ScaleBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Renders the scale block with its GeckoLib model {@code nef_scale}.
 */
public final class ScaleRenderer extends GeoBlockRenderer<ScaleBlockEntity> {

    public ScaleRenderer(BlockEntityRendererProvider.Context context) {
        super(new DefaultedBlockGeoModel<>(ResourceLocation.fromNamespaceAndPath("huntik", "nef_scale")));
    }

    /** The model reaches beyond its own block, so the culling box is widened and raised. */
    @Override
    public AABB getRenderBoundingBox(ScaleBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // Reaches 2 blocks past each side and 3 blocks above the block's top.
        return new AABB(pos).inflate(2, 0, 2).expandTowards(0, 3, 0);
    }
}
