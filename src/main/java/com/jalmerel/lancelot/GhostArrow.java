package com.jalmerel.lancelot;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A ghostly arrow: vanilla arrow physics without gravity, passing through solid blocks and never
 * sticking in them. Lives a set number of ticks, then vanishes.
 */
public final class GhostArrow extends Arrow {
    private static final int LIFE = 9;

    public GhostArrow(final EntityType<? extends GhostArrow> type, final Level level) {
        super(type, level);
        this.pickup = AbstractArrow.Pickup.DISALLOWED;
        setNoGravity(true);
    }

    @Override public void tick() {
        // Tested before super.tick so that movement this tick already ignores collision while the
        // arrow is inside a solid block.
        final boolean inSolid = !level().getBlockState(blockPosition()).getCollisionShape(level(), blockPosition()).isEmpty();
        // Cleared both before and after the vanilla tick, so the arrow never settles into the
        // stuck state.
        inGround = false;          // never counts as stuck in a block
        setNoPhysics(inSolid);
        super.tick();
        inGround = false;
        // Removal is server side only; with LIFE 9 the arrow is gone once it has lived nine ticks.
        if (!level().isClientSide && tickCount >= LIFE) {
            discard();
        }
    }

    /** Ignores block hits entirely so the arrow flies on. */
    @Override protected void onHitBlock(BlockHitResult result) {}
}
