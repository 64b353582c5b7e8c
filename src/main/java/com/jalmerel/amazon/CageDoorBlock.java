/*
 * Implements a gate panel with a horizontal facing and an OPEN flag. A server-side right-click
 * flips OPEN, copies the new value to matching gates directly above and below, and plays a door
 * sound. The shape follows from OPEN and FACING through FacingShapeBlock.rotate. Structure
 * rotation and mirroring only turn FACING and leave OPEN alone.
 */
package com.jalmerel.amazon;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The cage gate. Right-clicking swings it open or shut, together with the gate blocks directly above
 * and below it that face the same way.
 */
public final class CageDoorBlock extends HorizontalDirectionalBlock {

    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    // Boxes of the shut and swung gate, turned to the block's facing by FacingShapeBlock.rotate.
    private static final double[][] SHUT = {{0, 0, 7, 16, 16, 9}};
    /**
     * Shut, the box is a thin slab across the middle (7 to 9 on the third axis); swung, it is a
     * thin slab along one edge (0 to 2 on the first axis). No separate collision shape is given,
     * so the same box blocks movement and the swung gate clears the middle.
     */
    private static final double[][] SWUNG = {{0, 0, 0, 2, 16, 16}};

    public CageDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(OPEN, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(CageDoorBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the direction the placer is looking.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            // The new value comes from the clicked block and is written to the neighbours as is,
            // not toggled. Clicking a shut gate whose upper neighbour is already open leaves both
            // open.
            boolean open = !state.getValue(OPEN);
            level.setBlock(pos, state.setValue(OPEN, open), Block.UPDATE_ALL);
            // Gate blocks stacked directly above and below with the same facing follow along.
            for (Direction neighbour : Direction.Plane.VERTICAL) {
                BlockPos other = pos.relative(neighbour);
                BlockState there = level.getBlockState(other);
                // Only one step up and one step down are checked, and only a gate of this block
                // with the same facing follows, so a gate turned another way is left untouched.
                if (there.is(this) && there.getValue(FACING) == state.getValue(FACING)) {
                    level.setBlock(other, there.setValue(OPEN, open), Block.UPDATE_ALL);
                }
            }
            // With a null player, everyone nearby hears the sound, the clicker included; pitch 0.8
            // lowers the bamboo door sound.
            level.playSound(null, pos, open ? SoundEvents.BAMBOO_WOOD_DOOR_OPEN
                    : SoundEvents.BAMBOO_WOOD_DOOR_CLOSE, SoundSource.BLOCKS, 1.0F, 0.8F);
        }
        // This returns success on the client so the arm swings and consumes the click on the
        // server; the state change itself happens only server-side.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return FacingShapeBlock.rotate(state.getValue(OPEN) ? SWUNG : SHUT, state.getValue(FACING));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
