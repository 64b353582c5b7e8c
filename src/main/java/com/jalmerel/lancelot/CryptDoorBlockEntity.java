/*
 * Gives the crypt door block a GeckoLib animation driven by the block state's OPEN property. One
 * controller checks OPEN on every animation pass. While the door is closed it stops and records
 * that it was seen closed. Once the door is open it builds a play-and-hold animation a single time
 * and caches it. That animation is named from the block's registry path and picks either the
 * opening swing or the already-opened pose, based on that record.
 */
package com.jalmerel.lancelot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Animated crypt door; plays its open animation while the block state says it is open. */
public final class CryptDoorBlockEntity extends BlockEntity implements GeoBlockEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The animation is built on the first open pass and reused after that, so a door that closes
     * and reopens keeps whichever variant was picked first. The flag lives only in memory and
     * starts false for each new instance.
     */
    private RawAnimation open; private boolean sawClosedThisSession;

    public CryptDoorBlockEntity(BlockPos pos, BlockState state) {
        super(LancelotRegistry.CRYPT_DOOR_BE.get(), pos, state);
    }

    /**
     * Returns the registry path of the current block without its namespace. For example, a block
     * registered as ns:crypt_door gives crypt_door, so the animation names become
     * animation.crypt_door.open or animation.crypt_door.opened.
     */
    public String modelName() {
        return BuiltInRegistries.BLOCK.getKey(getBlockState().getBlock()).getPath();
    }

    @Override public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            if (!getBlockState().getValue(CryptDoorBlock.OPEN)) { sawClosedThisSession = true; return PlayState.STOP; }
            // A door seen closed plays the opening swing; one already open just holds the opened pose.
            if (open == null) open = RawAnimation.begin().thenPlayAndHold("animation." + modelName()
                    + (sawClosedThisSession ? ".open" : ".opened"));
            return state.setAndContinue(open);
        }));
    }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
