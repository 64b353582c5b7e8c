/*
 * The placed Holotome: a horizontal block whose facing is set at placement and follows structure
 * rotation and mirroring. The facing also selects its outline from HolotomeShape. A block entity
 * is made for each placed block. On the server, using the block opens a HolotomeMenu tied to this
 * position and then sends the player's quest snapshot. Clients only return the success result.
 */
package com.jalmerel.block;

import com.jalmerel.block.entity.HolotomeBlockEntity;
import com.jalmerel.menu.HolotomeMenu;
import com.jalmerel.quest.QuestService;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The placed Holotome: its shape follows the model, its renderer draws it, and using it opens the menu. */
public final class HolotomeBlock extends BaseEntityBlock {
    /**
     * Built from Properties alone; the block stores nothing else.
     */
    public static final MapCodec<HolotomeBlock> CODEC = simpleCodec(HolotomeBlock::new);
    /**
     * The shared HorizontalDirectionalBlock property is reused, because BaseEntityBlock has no
     * facing of its own. This gives the same name and four horizontal values as the other
     * directional blocks.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public HolotomeBlock(Properties properties) {
        super(properties);
        // NORTH is the default until placement sets the real facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite the player's look: a player looking south places a north-facing Holotome.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation.rotate turns the facing with the structure. CLOCKWISE_90 makes north east.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes a half turn for facings on the mirrored axis and no change for the
        // others.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block entity renderer draws the model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline comes from HolotomeShape for the current facing. With no getCollisionShape
        // override, the block's default collision uses the same shape.
        return HolotomeShape.forFacing(state.getValue(FACING));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed Holotome gets its own block entity for the renderer to draw.
        return new HolotomeBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            // An immutable copy is taken because the lambda keeps the position for the menu it
            // builds, and pos may be a mutable position that the caller reuses.
            BlockPos at = pos.immutable();
            // The lambda makes the server menu from the window id and inventory it receives and
            // ignores its player argument. The title comes from a translation key.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, p) -> new HolotomeMenu(id, inventory, at),
                    Component.translatable("container.huntik.holotome")));
            // The screen draws from the quest snapshot, so it is sent as the menu opens.
            QuestService.sync(serverPlayer);
        }
        // Success on both sides, so an empty-handed use stops here and goes no further.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
