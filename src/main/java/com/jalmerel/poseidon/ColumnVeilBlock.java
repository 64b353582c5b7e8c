package com.jalmerel.poseidon;

import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.titan.TitanDefinition;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The veil between the Temple of Poseidon's columns. FACING points out of the temple. A player
 * holding the key (the Baselaird amulet won in the lair) walks through it; everyone else meets stone
 * and is turned back by the {@link ColumnGuardianBlockEntity} watching it.
 */
public final class ColumnVeilBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<ColumnVeilBlock> CODEC = simpleCodec(ColumnVeilBlock::new);

    public ColumnVeilBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** Whether the player holds the key in either hand. */
    public static boolean holdsKey(Player player) {
        // The amulet counts in either hand. An amulet anywhere else in the inventory does not
        // count.
        return isKey(player.getMainHandItem()) || isKey(player.getOffhandItem());
    }

    private static boolean isKey(ItemStack stack) {
        // Only the Baselaird amulet counts. Any other titan's amulet is not a key.
        return stack.getItem() instanceof TitanAmuletItem amulet && amulet.titan() == TitanDefinition.BASELAIRD;
    }

    /**
     * How far the player stands out from the veil block's centre along its facing: positive on the
     * outer side, negative on the inner side.
     */
    public static double outward(Player player, BlockPos face, Direction facing) {
        // The y axis is ignored. With the veil at x 10 facing east, a player at x 11.2 gives 11.2
        // − 10.5 = 0.7, outside. Facing west, the same player gives −0.7, inside.
        return (player.getX() - (face.getX() + 0.5)) * facing.getStepX()
                + (player.getZ() - (face.getZ() + 0.5)) * facing.getStepZ();
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING points back at the placer. To point it out of the temple, place the veil standing
        // outside and looking in.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // This keeps FACING pointing out of the temple when the temple structure is placed
        // rotated.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes the rotation it implies for this facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only a player holding the key passes. Mobs, other entities and contexts with no entity
        // meet a full block. The outline shape is left unchanged.
        if (context instanceof EntityCollisionContext entityContext
                && entityContext.getEntity() instanceof Player player && holdsKey(player)) {
            return Shapes.empty();
        }
        return Shapes.block();
    }
}
