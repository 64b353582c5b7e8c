/*
 * Defines the lift's gate and lever blocks plus a fixed-shape block. Gates and levers share
 * setAll, which sweeps the cube around a position and forces every gate's OPEN and every lever's
 * POWERED to one value, so a single click switches all hardware nearby. A lever with a lift floor
 * below its front hands control to KlausLift.start instead, and KlausLift itself calls setAll to
 * close gates on departure and to open or close them on arrival. Each block builds its shapes
 * once, at construction, by rotating north-facing boxes.
 */
package com.jalmerel.klaus;

import com.jalmerel.amazon.FacingShapeBlock;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Lift hardware: gates and levers that switch everything within {@link #REACH}
 * together, plus a plain block with a fixed shape.
 */
public final class KlausLiftBlocks {

    /** Half-width of the cube {@link #setAll} works on. */
    public static final int REACH = 3;

    private KlausLiftBlocks() {}

    /**
     * Sets every gate's OPEN and every lever's POWERED within reach to the given value.
     * Returns how many gates changed.
     */
    static int setAll(ServerLevel level, BlockPos lever, boolean open) {
        // Levers are switched but not counted; the result is 0 when every gate in reach already
        // held the value.
        int gates = 0;
        // With REACH 3 this is a 7x7x7 cube of 343 positions, centre included, so the clicked gate
        // or lever is set too.
        for (BlockPos p : BlockPos.betweenClosed(lever.offset(-REACH, -REACH, -REACH),
                lever.offset(REACH, REACH, REACH))) {
            BlockState s = level.getBlockState(p);
            if (s.getBlock() instanceof Gate) {
                // Gates already at the value are skipped, which avoids needless block updates and
                // keeps the count to real changes.
                if (s.getValue(Gate.OPEN) != open) {
                    level.setBlock(p, s.setValue(Gate.OPEN, open), Block.UPDATE_ALL);
                    gates++;
                }
            } else if (s.getBlock() instanceof Lever
                    && s.getValue(Lever.POWERED) != open) {
                level.setBlock(p, s.setValue(Lever.POWERED, open), Block.UPDATE_ALL);
            }
        }
        return gates;
    }

    /** Shapes for the four horizontal facings, rotated from the north-facing boxes. */
    private static Map<Direction, VoxelShape> shapes(double[][] boxesNorth) {
        // Only the four horizontal facings are filled, which covers every value the horizontal
        // FACING property can take.
        Map<Direction, VoxelShape> m = new EnumMap<>(Direction.class);
        for (Direction d : Direction.Plane.HORIZONTAL) m.put(d, FacingShapeBlock.rotate(boxesNorth, d));
        return m;
    }

    /** A lift gate with a shut shape and a folded-open shape. */
    public static final class Gate extends KlausShelfBlocks.Facing {
        public static final MapCodec<Gate> CODEC = simpleCodec(Gate::new);

        public static final BooleanProperty OPEN = BooleanProperty.create("open");

        /**
         * Both shape maps are built per block instance when it is constructed, not on each
         * getShape call.
         */
        private final Map<Direction, VoxelShape> shut = shapes(KlausShapes.LIFT_GATE);
        private final Map<Direction, VoxelShape> folded = shapes(KlausShapes.LIFT_GATE_OPEN);

        public Gate(BlockBehaviour.Properties props) {
            super(props);
            // A newly placed default gate faces north and is shut.
            registerDefaultState(stateDefinition.any()
                    .setValue(FACING, Direction.NORTH).setValue(OPEN, false));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, OPEN);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return (state.getValue(OPEN) ? folded : shut).get(state.getValue(FACING));
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                Player player, BlockHitResult hit) {
            if (level instanceof ServerLevel sl) {
                // Only a player on the side opposite the gate's facing can toggle it.
                Direction face = state.getValue(FACING);
                // Player offset from the block centre on X and Z, projected onto the facing's
                // step. Example: facing north has step (0, -1); a player half a block south gives
                // dz = 0.5 and a product of -0.5, so the gate toggles. A player to the north gives
                // +0.5 and is refused, as is one exactly level with the gate, where the product is
                // 0.
                double dx = player.getX() - (pos.getX() + 0.5);
                double dz = player.getZ() - (pos.getZ() + 0.5);
                if (dx * face.getStepX() + dz * face.getStepZ() < 0) {
                    // The new value is the inverse of this gate's own state, applied to everything
                    // in reach, so gates that disagreed end up uniform.
                    setAll(sl, pos, !state.getValue(OPEN));
                    sl.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.0F, 0.6F);
                } else {
                    player.displayClientMessage(Component.translatable("huntik.klaus.gate_locked"), true);
                }
            }
            // sidedSuccess yields SUCCESS on the client and CONSUME on the server.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
    }

    /**
     * A lever that drives the lift when it has a car floor below it, and otherwise
     * toggles the gates and levers around it.
     */
    public static final class Lever extends KlausShelfBlocks.Facing {
        public static final MapCodec<Lever> CODEC = simpleCodec(Lever::new);

        public static final BooleanProperty POWERED = BooleanProperty.create("powered");

        private final Map<Direction, VoxelShape> shape = shapes(KlausShapes.LIFT_LEVER);

        public Lever(BlockBehaviour.Properties props) {
            super(props);
            registerDefaultState(stateDefinition.any()
                    .setValue(FACING, Direction.NORTH).setValue(POWERED, false));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, POWERED);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return shape.get(state.getValue(FACING));
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                Player player, BlockHitResult hit) {
            if (level instanceof ServerLevel sl) {
                // A car lever never toggles plainly; the click sound plays first, so it is heard
                // even when start refuses and messages the player.
                if (KlausLift.isCarLever(sl, pos, state)) {
                    sl.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.8F, 0.7F);
                    KlausLift.start(sl, pos, state, player);
                    return InteractionResult.SUCCESS;
                }
                // As at the gate, the new value comes from the clicked lever alone and is pushed
                // to every gate and lever in reach.
                boolean on = !state.getValue(POWERED);
                int gates = setAll(sl, pos, on);
                sl.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.8F, on ? 0.7F : 0.6F);
                if (gates > 0) // Chain sound only when a gate actually moved.
                    sl.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.0F, 0.6F);
                // The message is shown only when switching on, not when switching off.
                if (on) {
                    player.displayClientMessage(Component.translatable("huntik.klaus.lift"), true);
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
    }

    /** A non-rotating block whose shape is built from north-facing boxes. */
    public static final class Shaped extends Block {
        /**
         * The codec always builds the block from the stove pipe boxes, whatever boxes the
         * constructor was given for a registered block.
         */
        public static final MapCodec<Shaped> CODEC = simpleCodec(p -> new Shaped(p, KlausShapes.STOVE_PIPE));

        private final VoxelShape shape;

        public Shaped(BlockBehaviour.Properties props, double[][] boxesNorth) {
            super(props);
            // Rotating by north computes the shape once; the block has no facing property, so its
            // shape is the same in every state.
            this.shape = FacingShapeBlock.rotate(boxesNorth, Direction.NORTH);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return shape;
        }
    }
}
