/*
 * Defines an invisible trigger block with no outline or collision, so players walk straight
 * through it. When a survival-mode player stands inside it on the server, the check runs every
 * tenth tick of that player's own counter. It finds the gallery origin and asks each pit knight in
 * the KNIGHT_X by KNIGHT_Z grid, 34 blocks above that origin, to fade. If at least one knight
 * accepts, every player within 40 blocks sees an action-bar message.
 */
package com.jalmerel.lancelot;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Invisible, walk-through trigger block. A survival player inside it asks the gallery's pit
 * knights to fade, and nearby players are told when any of them do.
 */
public final class FarWardBlock extends Block {
    public static final MapCodec<FarWardBlock> CODEC = simpleCodec(FarWardBlock::new);

    public FarWardBlock(final BlockBehaviour.Properties props) { super(props); }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override protected RenderShape getRenderShape(final BlockState state) { return RenderShape.INVISIBLE; }
    /**
     * An empty outline and an empty collision shape make the block unselectable and let entities
     * pass through it.
     */
    @Override protected net.minecraft.world.phys.shapes.VoxelShape getShape(
            final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return net.minecraft.world.phys.shapes.Shapes.empty();
    }
    @Override protected net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(
            final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return net.minecraft.world.phys.shapes.Shapes.empty();
    }
    @Override protected boolean propagatesSkylightDown(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return true;
    }
    /** Fluids never replace it. */
    @Override protected boolean canBeReplaced(final BlockState state, final Fluid fluid) { return false; }

    @Override
    protected void entityInside(final BlockState state, final Level level, final BlockPos pos, final Entity entity) {
        if (!(level instanceof ServerLevel server) || !(entity instanceof ServerPlayer player)) return;
        if (player.isSpectator() || player.isCreative()) return;
        // The gate uses the player's own tickCount. A player at tickCount 30 passes the check,
        // while one at 31 to 39 returns early.
        if (player.tickCount % 10 != 0) return;                    // check only every ten ticks
        final BlockPos origin = LancelotGallery.origin(server, pos);
        // If no gallery origin is found for this position, nothing happens.
        if (origin == null) return;
        int lit = 0;
        // Each knight sits at the origin offset by (dx, 34, dz). For example, 3 X offsets and 2 Z
        // offsets give 6 positions to check. Positions without a PitKnightBlockEntity are skipped,
        // and lit counts only the knights whose requestFade returns true.
        for (final int dx : LancelotLayout.KNIGHT_X) for (final int dz : LancelotLayout.KNIGHT_Z) {
            if (server.getBlockEntity(origin.offset(dx, 34, dz)) instanceof PitKnightBlockEntity knight
                    && knight.requestFade()) lit++;
        }
        if (lit > 0) {
            // The search box is this block's one-block box grown by 40 in every direction, a cube
            // 81 blocks on a side. The true flag on displayClientMessage puts the message on the
            // action bar instead of in chat.
            for (final ServerPlayer near : server.getEntitiesOfClass(ServerPlayer.class, new AABB(pos).inflate(40.0))) {
                near.displayClientMessage(Component.translatable("message.huntik.lancelot.knights_fade")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.ITALIC), true);
            }
        }
    }
}
