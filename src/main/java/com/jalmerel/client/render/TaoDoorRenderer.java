package com.jalmerel.client.render;

import com.jalmerel.block.entity.TaoDoorBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/** The Tao vault door: a GeckoLib block model that plays its open animation. */
public final class TaoDoorRenderer extends GeoBlockRenderer<TaoDoorBlockEntity> {

    public TaoDoorRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new DefaultedBlockGeoModel<>(ResourceLocation.fromNamespaceAndPath("huntik", "tao_door")));
    }

    /**
     * For example, the box reaches 3 blocks past the door on each side horizontally and spans 6
     * blocks of height, from the block up through 5 more.
     */
    @Override
    public AABB getRenderBoundingBox(TaoDoorBlockEntity door) {
        // The leaves span several blocks to each side and the eye-lights sit about four blocks up.
        return new AABB(door.getBlockPos()).inflate(3.0, 0.0, 3.0).expandTowards(0.0, 5.0, 0.0);
    }

    @Override
    public boolean shouldRenderOffScreen(TaoDoorBlockEntity door) {
        // Keeps drawing when the door block itself is off screen, so the wide leaves don't vanish
        // at the edge of view.
        return true;
    }
}
