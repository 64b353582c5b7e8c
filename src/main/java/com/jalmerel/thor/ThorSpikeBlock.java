package com.jalmerel.thor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A spike that can be walked through. Any living entity inside it dies at once, except players in
 * creative or spectator mode; an item that lands in it is returned beside Mjolnir's stand.
 */
public final class ThorSpikeBlock extends Block {

    /**
     * The outline stands 12 pixels tall, but the collision shape below is empty, so this box is
     * only used for targeting and outlines.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 12, 15);

    public ThorSpikeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return SHAPE;
    }

    /** Walk through it — a spike is hazardous, not a wall. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Items and damage are handled on the server only, so the client never moves an item or
        // deals damage itself.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (entity instanceof ItemEntity item) {
            // An item that lands here goes back beside the stand.
            ThorTemples.Temple temple = ThorEncounter.templeAt(serverLevel, pos);
            if (temple != null) {
                // The item goes one block east of the stand, one block above the origin's level,
                // at the bottom centre of that block.
                Vec3 home = Vec3.atBottomCenterOf(
                        ThorLayout.at(temple.origin, ThorLayout.MJOLNIR_STAND.getX() + 1, 1,
                                ThorLayout.MJOLNIR_STAND.getZ()));
                // The small lift keeps the item from landing inside the floor, and clearing its
                // motion stops it drifting back onto the spike.
                item.teleportTo(home.x, home.y + 0.2, home.z);
                item.setDeltaMovement(Vec3.ZERO);
            }
            return;
        }
        if (entity instanceof LivingEntity living && living.isAlive()) {
            if (living instanceof Player player
                    && (player.isCreative() || player.isSpectator())) {
                return;
            }
            // At least 1000 damage, or four times the entity's maximum health if that is more, so
            // even a very tough mob dies in one hit. Armour or immunity to this damage type can
            // still reduce it.
            living.hurt(serverLevel.damageSources().stalagmite(),
                    Math.max(1000.0f, living.getMaxHealth() * 4.0f));
        }
    }
}
