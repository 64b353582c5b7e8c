/*
 * Defines a thin upright panel block whose state holds a horizontal facing and a part number from
 * 0 to 5, with a default of north and part 4. Its outline is a single box built once per facing in
 * the constructor. getShape looks that box up by the state's facing, so no rotation is done for
 * each shape query.
 */
package com.jalmerel.klaus;

import com.jalmerel.amazon.FacingShapeBlock;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A piece of a multi-block grille: a thin upright panel facing one horizontal direction.
 */
public final class KlausGrilleBlock extends KlausShelfBlocks.Facing {

    public static final MapCodec<KlausGrilleBlock> CODEC = simpleCodec(KlausGrilleBlock::new);

    /** Which piece of the grille this block is (0-5). */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 5);

    /** The panel's box in pixels, before rotation to each facing. */
    private static final double[][] PANEL = {{0, 0, 6, 16, 16, 10}};
    /**
     * Filled in the constructor with all four horizontal directions. FACING only takes those
     * values, so the lookup in getShape always finds a shape.
     */
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public KlausGrilleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // PANEL covers the full width and height and pixels 6 to 10 in depth, a 4-pixel slab
        // centred in the block, and it is passed to FacingShapeBlock.rotate once for each
        // direction.
        for (Direction d : Direction.Plane.HORIZONTAL)
            shapes.put(d, FacingShapeBlock.rotate(PANEL, d));
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, 4));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state.getValue(FACING));
    }
}
