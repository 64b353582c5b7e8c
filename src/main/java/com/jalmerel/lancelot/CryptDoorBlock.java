package com.jalmerel.lancelot;

import com.jalmerel.nefertiti.NefertitiRegistry;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A crypt door. The door block spans {@code left}/{@code right} cells along the clockwise
 * side of its facing and {@code height} cells upward; opening it clears the figure blocks
 * filling the rest of that span.
 */
public final class CryptDoorBlock extends BaseEntityBlock {

    /**
     * Horizontal facing; the span extends along its clockwise side.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    /** Opens on use only once no guide lady is nearby and none is still to come. */
    public static final BooleanProperty LOCKED = BooleanProperty.create("locked");
    /** A false door: it never opens. */
    public static final BooleanProperty FAKE = BooleanProperty.create("fake");

    /**
     * Span sizes fixed per block type: cells from -left to +right along the clockwise side, rows 0
     * to height - 1 upward from the door block.
     */
    private final int left, right, height;

    public CryptDoorBlock(BlockBehaviour.Properties props, int left, int right, int height) {
        super(props);
        this.left = left;
        this.right = right;
        this.height = height;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH)
                .setValue(OPEN, false).setValue(LOCKED, false).setValue(FAKE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // Captures the span sizes so a codec-built door has the same span as this one.
        return simpleCodec(p -> new CryptDoorBlock(p, left, right, height));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, OPEN, LOCKED, FAKE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    /** Rendered by the block entity renderer. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /** Walk-through once open. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Collision and outline both vanish together when open, so an open door can neither be
        // walked into nor targeted.
        return state.getValue(OPEN) ? Shapes.empty() : Shapes.block();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return state.getValue(OPEN) ? Shapes.empty() : Shapes.block();
    }

    /**
     * Which door block (if any) covers this position: nearby door blocks are scanned and
     * the first whose span contains the position is returned.
     */
    public static @Nullable BlockPos covering(Level level, BlockPos pos) {
        // Only door blocks within 2 blocks sideways and up to 3 below are checked, so only a span
        // reaching back that far is found; the first match in scan order wins if spans overlap.
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-2, -3, -2), pos.offset(2, 0, 2))) {
            BlockState s = level.getBlockState(p);
            if (!(s.getBlock() instanceof CryptDoorBlock door)) continue;
            Direction side = s.getValue(FACING).getClockWise();
            for (int dx = -door.left; dx <= door.right; dx++) {
                for (int dy = 0; dy < door.height; dy++) {
                    // Returns an immutable copy because betweenClosed reuses one mutable position
                    // across iterations.
                    if (p.relative(side, dx).above(dy).equals(pos)) return p.immutable();
                }
            }
        }
        return null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        return useFrom(state, level, pos, player);
    }

    /**
     * The door's response to being used, also callable from other blocks. A false door
     * refuses; a locked door opens only when no guide lady is nearby and none is still to
     * come; an unlocked door opens.
     */
    public InteractionResult useFrom(BlockState state, Level level, BlockPos pos, Player player) {
        // An open door passes, so the use can fall through to other handling.
        if (state.getValue(OPEN)) return InteractionResult.PASS;
        if (!(level instanceof ServerLevel sl)) return InteractionResult.SUCCESS;
        if (state.getValue(FAKE)) {
            player.displayClientMessage(Component.translatable("message.huntik.lancelot.door_false")
                    .withStyle(ChatFormatting.GRAY), true);
            level.playSound(null, pos, SoundEvents.WOODEN_DOOR_CLOSE, SoundSource.BLOCKS, 0.8F, 0.5F);
            return InteractionResult.CONSUME;
        }
        // Opens a locked door only with no guide lady within 10 blocks, the door block still
        // present, and no lady marker left nearby; any failure falls to the locked message.
        if (state.getValue(LOCKED)
                && sl.getEntitiesOfClass(GuideLadyEntity.class,
                        new AABB(pos).inflate(10.0)).isEmpty()
                && !sl.getBlockState(pos).isAir()
                // A lady marker nearby means her arrival is still pending.
                && !ladyStillToCome(sl, pos)) {
            open(sl, pos, state);
            return InteractionResult.CONSUME;
        }
        if (state.getValue(LOCKED)) {
            player.displayClientMessage(Component.translatable("message.huntik.lancelot.door_locked")
                    .withStyle(ChatFormatting.GRAY), true);
            level.playSound(null, pos, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.8F, 0.6F);
            return InteractionResult.CONSUME;
        }
        open(sl, pos, state);
        return InteractionResult.CONSUME;
    }

    /** True while a lady marker block still stands within reach of the door. */
    private static boolean ladyStillToCome(ServerLevel sl, BlockPos pos) {
        // Marker search covers 8 blocks horizontally and 2 vertically around the door.
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-8, -2, -8), pos.offset(8, 2, 8))) {
            if (sl.getBlockState(p).getBlock() instanceof LadyMarkerBlock) return true;
        }
        return false;
    }

    /** Open the door and clear figure blocks from the rest of its span. */
    public void open(ServerLevel sl, BlockPos pos, BlockState state) {
        // Opening twice or opening a false door does nothing, so callers need not check first.
        if (state.getValue(OPEN) || state.getValue(FAKE)) return;
        // LOCKED is cleared together with OPEN so the open state never still reads as locked.
        sl.setBlock(pos, state.setValue(OPEN, true).setValue(LOCKED, false), Block.UPDATE_ALL);
        Direction side = state.getValue(FACING).getClockWise();
        for (int dx = -left; dx <= right; dx++) {
            for (int dy = 0; dy < height; dy++) {
                if (dx == 0 && dy == 0) continue; // the door block itself
                BlockPos cell = pos.relative(side, dx).above(dy);
                // Only figure blocks in the span are removed; any other block there is left
                // standing.
                if (sl.getBlockState(cell).is(NefertitiRegistry.FIGURE_BLOCK.get())) {
                    sl.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        sl.playSound(null, pos, SoundEvents.WOODEN_DOOR_OPEN, SoundSource.BLOCKS, 1.2F, 0.55F);
        sl.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.8F, 0.6F);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CryptDoorBlockEntity(pos, state);
    }
}
