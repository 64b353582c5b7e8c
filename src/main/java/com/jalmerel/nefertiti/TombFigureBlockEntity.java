package com.jalmerel.nefertiti;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A figure in the tomb, drawn by its Geckolib renderer. It carries no state and
 * registers no animation controller.
 */
public final class TombFigureBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * The cache is still required by the GeoBlockEntity contract even though this entity has no
     * controllers.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public TombFigureBlockEntity(BlockPos pos, BlockState state) {
        super(NefertitiRegistry.FIGURE_BE.get(), pos, state);
    }

    // Static model: no controllers to register.
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    /**
     * Returns the same cache each time; Geckolib keeps per-instance render data in it.
     */
    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
