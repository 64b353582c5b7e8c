/*
 * A picture cell that lies on the ground, sharing the wall picture's PART property (0 to 48) so it
 * can show any cell. A flag fixed at construction picks its shape: a one-pixel rug or a full cube.
 */
package com.jalmerel.nostradamus;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A picture cell lying on the ground: either a thin rug or a full block. */
public class NtFloorPictureBlock extends Block {

    public static final IntegerProperty PART = NtPictureBlock.PART;

    /** One pixel high, so a rug can be walked over. */
    private static final VoxelShape RUG = Block.box(0, 0, 0, 16, 1, 16);

    /**
     * Fixed per instance; it decides the shape for every state of the block.
     */
    private final boolean rug;

    public NtFloorPictureBlock(BlockBehaviour.Properties properties, boolean rug) {
        super(properties);
        this.rug = rug;
        // Starts at cell 0; other cells are chosen by setting PART on the state.
        registerDefaultState(stateDefinition.any().setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // The codec always rebuilds the block with rug set to false, so an instance made through
        // it has the full-cube shape.
        return simpleCodec(properties -> new NtFloorPictureBlock(properties, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Used for the outline and, by default, collision too, so a rug is only one pixel high to
        // step over.
        return rug ? RUG : Shapes.block();
    }
}
