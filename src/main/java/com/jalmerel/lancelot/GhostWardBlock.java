/*
 * An invisible, shapeless block serves as a tripwire that a player on the server who is neither a
 * spectator nor in creative mode springs by standing in it. wake finds a haunted painting nearby
 * and removes ward blocks around the trap. It then swaps the painting for its empty variant with
 * the same facing and spawns two ghosts in front of it, aimed at the intruder. It finishes with
 * particles, sounds and a chat line to players within 24 blocks. Wards are cleared before the
 * painting check, so the trap fires only once.
 */
package com.jalmerel.lancelot;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible, non-solid trigger block. A survival player walking into it wakes the nearby haunted
 * painting, which releases two ghosts.
 */
public final class GhostWardBlock extends Block {

    /**
     * simpleCodec builds the block from its properties alone, since it has no extra fields.
     */
    public static final MapCodec<GhostWardBlock> CODEC = simpleCodec(GhostWardBlock::new);

    public GhostWardBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // With empty outline and collision shapes, the block cannot be targeted and players pass
        // through it.
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // entityInside fires for each tick an entity is inside, but the first wake removes the
        // wards, so it does not repeat.
        if (level instanceof ServerLevel server && entity instanceof ServerPlayer player
                && !player.isSpectator() && !player.isCreative()) {
            wake(server, pos, player);
        }
    }

    /** Finds the haunted frame, frees the ghosts, and replaces the frame with an empty one. */
    public static void wake(ServerLevel level, BlockPos trap, ServerPlayer intruder) {
        BlockPos frame = null;
        // Scans x and z from -8 to +8 and y from -2 to +4; the first match in iteration order
        // wins, not the nearest. immutable is needed because betweenClosed reuses one mutable
        // position.
        for (BlockPos near : BlockPos.betweenClosed(trap.offset(-8, -2, -8), trap.offset(8, 4, 8))) {
            if (level.getBlockState(near).is(LancelotRegistry.PAINTING_HAUNTED.get())) {
                frame = near.immutable();
                break;
            }
        }
        // Clear every ward block nearby, even if no frame was found.
        for (BlockPos near : BlockPos.betweenClosed(trap.offset(-8, -2, -8), trap.offset(8, 2, 8))) {
            if (level.getBlockState(near).is(LancelotRegistry.GHOST_WARD.get())) {
                level.setBlock(near, Blocks.AIR.defaultBlockState(), 2);
            }
        }
        // Without a painting, only the wards are removed and nothing spawns.
        if (frame == null) {
            return;
        }

        // Carries the facing over to the empty painting; flag 3 also notifies neighbours.
        Direction facing = level.getBlockState(frame).getValue(HorizontalDirectionalBlock.FACING);
        level.setBlock(frame, LancelotRegistry.PAINTING_HAUNTED_EMPTY.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, facing), 3);

        // Facing NORTH gives side WEST and base one block north and one below the frame; the lady
        // stands east of base and the knight west of it.
        Direction side = facing.getCounterClockWise();
        BlockPos base = frame.relative(facing).below();
        float spawnYaw = facing.toYRot();
        LancelotGhostEntity lady = LancelotRegistry.GHOST_LADY.get().create(level);
        LancelotGhostEntity knight = LancelotRegistry.GHOST_KNIGHT.get().create(level);
        // If either ghost fails to be created, neither spawns, though the painting has already
        // been emptied.
        if (lady == null || knight == null) {
            return;
        }
        BlockPos ladyAt = base.relative(side.getOpposite());
        BlockPos knightAt = base.relative(side);
        // The +0.5 offsets centre each ghost in its block, and spawnYaw turns them to face out of
        // the painting.
        lady.moveTo(ladyAt.getX() + 0.5, ladyAt.getY(), ladyAt.getZ() + 0.5, spawnYaw, 0f);
        knight.moveTo(knightAt.getX() + 0.5, knightAt.getY(), knightAt.getZ() + 0.5, spawnYaw, 0f);
        // emerge runs before the ghosts are added to the level; targets are set once they are in
        // it.
        lady.emerge(spawnYaw);
        knight.emerge(spawnYaw);
        level.addFreshEntity(lady);
        level.addFreshEntity(knight);
        lady.setTarget(intruder);
        knight.setTarget(intruder);

        // The burst sits 0.4 blocks out from the painting's face and 1.5 above its base.
        double burstX = frame.getX() + 0.5 + facing.getStepX() * 0.4;
        double burstY = frame.getY() + 1.5;
        double burstZ = frame.getZ() + 0.5 + facing.getStepZ() * 0.4;
        level.sendParticles(ParticleTypes.SOUL, burstX, burstY, burstZ, 40, 1.0, 1.4, 1.0, 0.03);
        level.sendParticles(ParticleTypes.SCULK_SOUL, burstX, burstY, burstZ, 20, 1.0, 1.4, 1.0, 0.02);
        level.playSound(null, frame, SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 0.8f, 1.3f);
        level.playSound(null, frame, SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE, 2.0f, 0.5f);
        // The message goes to every player within 24 blocks of the frame's block box.
        for (ServerPlayer near : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(frame).inflate(24.0))) {
            near.sendSystemMessage(Component
                    .translatable("message.huntik.lancelot.ghosts_wake")
                    .withStyle(ChatFormatting.GREEN,
                            ChatFormatting.ITALIC));
        }
    }
}
