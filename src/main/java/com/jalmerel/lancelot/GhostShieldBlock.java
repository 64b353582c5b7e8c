/*
 * Defines an invisible block whose physical presence depends on one state property. LOWERED is
 * added in createBlockStateDefinition and defaults to false in the constructor, and
 * getCollisionShape reads it whenever collision is checked; nothing in this class sets it to true.
 * With no outline, no replacement and skylight passing through, the block acts as a hidden floor
 * that stays where it is.
 */
package com.jalmerel.lancelot;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Ghost Shield block: invisible, with no outline shape. Its only collision is
 * a plate in the top 3/16 of the block, which disappears while {@code LOWERED}
 * is set. It lets skylight through and refuses to be replaced.
 */
public final class GhostShieldBlock extends Block {
    /**
     * simpleCodec builds the codec from the properties constructor, and codec() hands it to the
     * game.
     */
    public static final MapCodec<GhostShieldBlock> CODEC = simpleCodec(GhostShieldBlock::new);
    /**
     * Must be added in createBlockStateDefinition, which the Block constructor runs before
     * registerDefaultState sets the default here.
     */
    public static final BooleanProperty LOWERED = BooleanProperty.create("lowered");

    /** The top three sixteenths of the block. */
    private static final VoxelShape PLATE = Block.box(0.0D, 13.0D, 0.0D, 16.0D, 16.0D, 16.0D);

    public GhostShieldBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(LOWERED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LOWERED);
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter getter, final BlockPos pos, final CollisionContext context) {
        // An empty shape gives the cursor nothing to outline or target.
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter getter, final BlockPos pos, final CollisionContext context) {
        // When raised, entities rest on the plate, flush with the block's top face; when lowered,
        // they pass through.
        return state.getValue(LOWERED) ? Shapes.empty() : PLATE;
    }

    @Override
    protected boolean canBeReplaced(final BlockState state, final Fluid fluid) {
        // The two overloads cover flowing fluids and placing a block into this space.
        return false;
    }

    @Override
    protected boolean canBeReplaced(final BlockState state, final BlockPlaceContext context) {
        return false;
    }

    @Override
    protected boolean propagatesSkylightDown(final BlockState state, final BlockGetter getter, final BlockPos pos) {
        return true;
    }
}
