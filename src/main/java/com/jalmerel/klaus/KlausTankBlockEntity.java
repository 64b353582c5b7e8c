/*
 * Holds the GeckoLib animation state for the tank's creature part. Its single controller calls
 * creature() each time it runs and loops the octopus or jellyfish idle clip named by the current
 * block state, so a state change switches clips with no stored field.
 */
package com.jalmerel.klaus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** The tank's creature part: loops the idle animation of the octopus or
 *  the jellyfish, whichever the block state names. */
public final class KlausTankBlockEntity extends BlockEntity implements GeoBlockEntity {

    /**
     * Built once and shared by every instance; each loops one named idle animation indefinitely.
     */
    private static final RawAnimation OCTOPUS =
            RawAnimation.begin().thenLoop("animation.kb_creature_octopus.idle");
    private static final RawAnimation JELLYFISH =
            RawAnimation.begin().thenLoop("animation.kb_creature_jellyfish.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public KlausTankBlockEntity(BlockPos pos, BlockState state) {
        super(KlausRegistry.TANK_BE.get(), pos, state);
    }

    /**
     * Falls back to OCTOPUS when the state at this position is not a tank block, so getValue is
     * never called on a state lacking CREATURE.
     */
    public KlausTankBlock.Creature creature() {
        BlockState state = getBlockState();
        return state.getBlock() instanceof KlausTankBlock
                ? state.getValue(KlausTankBlock.CREATURE)
                : KlausTankBlock.Creature.OCTOPUS;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A transition length of 0 makes a switch between the two clips immediate.
        registrar.add(new AnimationController<>(this, "idle", 0, state ->
                state.setAndContinue(creature() == KlausTankBlock.Creature.JELLYFISH
                        ? JELLYFISH : OCTOPUS)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
