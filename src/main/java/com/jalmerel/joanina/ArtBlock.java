package com.jalmerel.joanina;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Plain decorative block whose {@code tile} property picks which artwork tile it shows.
 */
public final class ArtBlock extends Block
{
    /** Number of artwork tiles, and therefore the valid range of {@link #TILE}. */
    public static final int TILES = 184;

    /** Which artwork this block displays. */
    public static final IntegerProperty TILE = IntegerProperty.create("tile", 0, TILES - 1);

    public ArtBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        // New blocks show tile 0 until a different tile value is set.
        registerDefaultState(stateDefinition.any().setValue(TILE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(TILE);
    }
}
