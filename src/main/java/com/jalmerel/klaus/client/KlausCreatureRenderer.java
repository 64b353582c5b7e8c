package com.jalmerel.klaus.client;

import com.jalmerel.klaus.KlausTankBlock;
import com.jalmerel.klaus.KlausTankBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Renders the tank's GeckoLib creature (jellyfish or octopus) translucent inside
 * the tank block.
 */
public final class KlausCreatureRenderer extends GeoBlockRenderer<KlausTankBlockEntity> {

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("huntik", path);
    }

    /** One shared model; geo, texture and animation files are picked by the tank's creature. */
    private static final class Model extends GeoModel<KlausTankBlockEntity> {
        private static String name(KlausTankBlockEntity tank) {
            // Any creature other than JELLYFISH falls back to the octopus assets.
            if (tank.creature() == KlausTankBlock.Creature.JELLYFISH) return "kb_creature_jellyfish";
            return "kb_creature_octopus";
        }
        @Override public ResourceLocation getModelResource(KlausTankBlockEntity t) {
            return rl("geo/block/" + name(t) + ".geo.json");
        }
        @Override public ResourceLocation getTextureResource(KlausTankBlockEntity t) {
            return rl("textures/block/" + name(t) + ".png");
        }
        @Override public ResourceLocation getAnimationResource(KlausTankBlockEntity t) {
            return rl("animations/block/" + name(t) + ".animation.json");
        }
    }

    public KlausCreatureRenderer(BlockEntityRendererProvider.Context context) {
        super(new Model());
    }

    @Override
    public RenderType getRenderType(KlausTankBlockEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // A translucent entity render type is used so alpha in the texture shows through, which
        // lets the tank be seen behind the creature.
        return RenderType.entityTranslucent(texture);
    }

    @Override
    public void render(KlausTankBlockEntity tank, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        var state = tank.getBlockState();
        // If the state has no FACING it is treated as NORTH, which leaves the default +0.5/+0.5
        // shift.
        Direction facing = state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
        // Shift the creature by half a block along X and Z, the signs depending on facing.
        double tx = 0.5, tz = 0.5;
        // The signs of the offset rotate with facing: NORTH (+0.5,+0.5), EAST (−0.5,+0.5), SOUTH
        // (−0.5,−0.5), WEST (+0.5,−0.5). This keeps the model in the same spot relative to the
        // tank front.
        switch (facing) {
            case EAST  -> { tx = -0.5; tz =  0.5; }
            case SOUTH -> { tx = -0.5; tz = -0.5; }
            case WEST  -> { tx =  0.5; tz = -0.5; }
            default    -> { }
        }
        // Push and pop bracket the shift so the translation does not leak into later rendering.
        poseStack.pushPose();
        poseStack.translate(tx, 0, tz);
        // Always drawn at a fixed light level instead of the sampled one.
        super.render(tank, partialTick, poseStack, bufferSource, LightTexture.pack(12, 12), packedOverlay);
        poseStack.popPose();
    }

    // Widened box so the creature, which extends past its block, isn't culled early.
    @Override public AABB getRenderBoundingBox(KlausTankBlockEntity tank) {
        // The box reaches 1.5 blocks out on X and Z and runs from 1 below to 4 above the block's
        // base (inflate by 1, then extend 2 more upward).
        return new AABB(tank.getBlockPos()).inflate(1.5, 1, 1.5).expandTowards(0, 2, 0);
    }
    /**
     * The renderer stays drawn out to 64 blocks.
     */
    @Override public int getViewDistance() { return 64; }
}
