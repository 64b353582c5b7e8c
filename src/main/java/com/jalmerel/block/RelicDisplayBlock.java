/*
 * A relic display pedestal. Its facing is taken from the placing player and kept through rotation
 * and mirroring, and its model is drawn normally. When used with a held relic in its block entity,
 * the server moves the relic to the player, or drops it if the inventory has no room, and plays a
 * pickup sound. It then reads the entity's persistent data: each temple or tomb id found there is
 * marked claimed, and the Nefertiti tomb also starts its collapse.
 */
package com.jalmerel.block;

import com.jalmerel.artifact.mjolnir.TempleOfThor;
import com.jalmerel.artifact.sceptre.TombOfNefertiti;
import com.jalmerel.artifact.tutankhamun.TombOfTutankhamun;
import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.nefertiti.NefertitiEvents;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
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

/**
 * A display pedestal for a relic. Using it with an empty hand takes the relic; a display tagged by
 * a temple or tomb then marks that temple or tomb claimed.
 */
public final class RelicDisplayBlock extends BaseEntityBlock {
    /**
     * The block keeps no fields besides Properties, so simpleCodec is enough.
     */
    public static final MapCodec<RelicDisplayBlock> CODEC = simpleCodec(RelicDisplayBlock::new);
    /**
     * The shared horizontal FACING property is reused, so the state has the same four values as
     * the vanilla directional blocks.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public RelicDisplayBlock(Properties properties) {
        super(properties);
        // NORTH until placement sets the facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The display turns toward the player who places it: looking north gives a south-facing
        // display.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as a rotation. Facings on the mirrored axis turn by 180 degrees and
        // the others stay as they are.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // MODEL overrides BaseEntityBlock's invisible default, so the block model is drawn.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each display gets its own block entity, which holds the relic and the persistent tags
        // read by claim.
        return new RelicDisplayBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // PASS, not a success result, when there is no display entity or it holds no relic. The
        // use is then left to the game's other handling.
        if (!(level.getBlockEntity(pos) instanceof RelicDisplayBlockEntity display) || !display.hasRelic()) {
            return InteractionResult.PASS;
        }
        // Only the server moves the relic and claims. The client goes straight to the success
        // result.
        if (level instanceof ServerLevel server) {
            ItemStack relic = display.take();
            // If the inventory cannot take the relic, it is dropped by the player instead, so the
            // stack is not lost.
            if (!player.getInventory().add(relic)) {
                player.drop(relic, false);
            }
            // A null player sends the sound to every nearby player, the taker included.
            server.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.8F, 0.8F);
            // Claiming runs after the relic has been handed over, using the tags stored on this
            // display's block entity.
            claim(server, pos, display.getPersistentData(), player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Marks the temple or tomb whose id the display carries as claimed. */
    private static void claim(ServerLevel level, BlockPos pos, CompoundTag data, Player player) {
        // Each key is checked on its own. A display without any of these ids claims nothing, and
        // one carrying several ids marks each of them.
        if (data.hasUUID(TempleOfThor.TEMPLE_KEY)) {
            TempleOfThor.markClaimed(level, data.getUUID(TempleOfThor.TEMPLE_KEY));
        }
        if (data.hasUUID(TombOfTutankhamun.TOMB_KEY)) {
            TombOfTutankhamun.markClaimed(level, data.getUUID(TombOfTutankhamun.TOMB_KEY));
        }
        if (data.hasUUID(TombOfNefertiti.TOMB_KEY)) {
            // Only for the Nefertiti tomb is the claim followed by onSceptreTaken, with this
            // position and the player who took the relic.
            TombOfNefertiti.markClaimed(level, data.getUUID(TombOfNefertiti.TOMB_KEY));
            // Taking the Sceptre sets off the tomb's collapse.
            NefertitiEvents.onSceptreTaken(level, pos, player);
        }
    }
}
