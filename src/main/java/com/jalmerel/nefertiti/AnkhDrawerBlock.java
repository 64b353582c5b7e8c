/*
 * A horizontal facing block with a second property, DRAWER, that is either closed or open. It is
 * placed closed and facing the player. On the server, a use passes the player, the position and
 * the current state to NefertitiEvents.useDrawer, which handles the use. Rotation and mirroring
 * change only FACING and leave DRAWER as it is.
 */
package com.jalmerel.nefertiti;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The ankh drawer. The first use opens it; using it open searches it (see
 * {@link NefertitiEvents#useDrawer}).
 */
public final class AnkhDrawerBlock extends HorizontalDirectionalBlock {
    /**
     * Codec from the properties constructor, returned by codec().
     */
    public static final MapCodec<AnkhDrawerBlock> CODEC = simpleCodec(AnkhDrawerBlock::new);

    /** Whether the drawer is shut or pulled out. */
    public enum State implements StringRepresentable {
        /**
         * The two values of the DRAWER property.
         */
        CLOSED, OPEN;

        @Override
        public String getSerializedName() {
            // Serialized as "closed" and "open". Locale.ROOT keeps the lowercasing the same under
            // any default locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The property is named "drawer" in block states.
     */
    public static final EnumProperty<State> DRAWER = EnumProperty.create("drawer", State.class);

    public AnkhDrawerBlock(Properties properties) {
        super(properties);
        // Both properties get defaults, so a fresh drawer is closed and faces north until
        // placement sets its facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(DRAWER, State.CLOSED));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here, or the setValue calls in the constructor and at
        // placement throw.
        builder.add(FACING, DRAWER);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only FACING is set, so DRAWER keeps its CLOSED default. A player looking west places the
        // drawer facing east.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; the drawer's open or closed state is unaffected.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes a rotation for the current facing and goes through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only a server player triggers the drawer logic; the client does nothing here.
        if (player instanceof ServerPlayer serverPlayer) {
            NefertitiEvents.useDrawer(serverPlayer, pos, state);
        }
        // Reports success on the client so the hand swings, and consume on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
