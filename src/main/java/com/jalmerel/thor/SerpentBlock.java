/*
 * Forms the serpent stones of a picture puzzle, each turned a quarter step per right-click
 * (backwards when sneaking) and stored as ROT. After each turn the server gathers the serpents
 * connected to the clicked one through ThorPictureBlock.connected and counts those at ROT 0. With
 * at least STONES of them, all at 0, solve makes the serpents and the attached Infinity blocks
 * vanish and notifies ThorEncounter; otherwise the player sees a solved/total count.
 */
package com.jalmerel.thor;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A rotatable serpent stone of the picture puzzle. Once every connected
 * serpent (at least {@link #STONES} of them) is turned to ROT 0, the picture
 * vanishes and the encounter is notified.
 *
 * Right-click turns a stone forward, sneak-right-click turns it back.
 */
public final class SerpentBlock extends HorizontalDirectionalBlock {

    /**
     * Stored in the block state only; nothing in this class reads it.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 7);
    /**
     * Four quarter-turn positions; 0 is the solved position the puzzle checks for.
     */
    public static final IntegerProperty ROT = IntegerProperty.create("rot", 0, 3);
    /**
     * Minimum ring size for a solve; a smaller connected group can never complete, however it is
     * turned.
     */
    public static final int STONES = 8;

    public SerpentBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Stones start at ROT 0, so freshly placed serpents already count as solved until turned.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.EAST)
                .setValue(PART, 0)
                .setValue(ROT, 0));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return simpleCodec(SerpentBlock::new); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, ROT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front faces the placing player, as in the Gleipnir chest.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Structure rotation turns only FACING; PART and ROT are kept.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only swings; turning, counting and solving run on the server.
        if (!(level instanceof ServerLevel sl)) return InteractionResult.SUCCESS;

        // floorMod wraps both ways: sneaking at 0 gives -1 mod 4 = 3, and a forward turn at 3
        // gives 0.
        int rot = Math.floorMod(state.getValue(ROT) + (player.isShiftKeyDown() ? -1 : 1), 4);
        // Written before counting, so the stone just turned is counted with its new ROT.
        sl.setBlock(pos, state.setValue(ROT, rot), Block.UPDATE_ALL);
        sl.playSound(null, pos, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.7f,
                0.6f + sl.random.nextFloat() * 0.2f);
        sl.sendParticles(ParticleTypes.CRIT, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                4, 0.3, 0.3, 0.3, 0.05);

        // Count how many connected serpents are turned to ROT 0.
        List<BlockPos> ring = ThorPictureBlock.connected(sl, pos,
                s -> s.getBlock() instanceof SerpentBlock);
        // Each position is read back from the level, so ring must contain only serpents, as the
        // predicate ensures.
        long solved = ring.stream()
                .filter(p -> sl.getBlockState(p).getValue(ROT) == 0)
                .count();
        // The click plays whenever this stone lands on 0, even if the puzzle is not yet solved.
        if (rot == 0) {
            sl.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.8f, 0.7f);
        }

        // Example: a ring of 8 with 7 at ROT 0 shows "7/8"; turning the last one to 0 gives 8 of 8
        // and solves.
        if (ring.size() >= STONES && solved == ring.size()) {
            solve(sl, pos, player);
        } else if (player instanceof ServerPlayer sp) {
            // Only a ServerPlayer gets the progress message.
            sp.displayClientMessage(Component.translatable("message.huntik.thor.serpent_turn",
                    solved, ring.size()).withStyle(ChatFormatting.GREEN), true);
        }
        return InteractionResult.SUCCESS;
    }

    /** Celebrates the solved puzzle, removes the picture and notifies the encounter. */
    private static void solve(ServerLevel level, BlockPos origin, Player player) {
        // Widens the search to Infinity blocks so the whole picture is found, not just the ring of
        // serpents.
        List<BlockPos> whole = ThorPictureBlock.connected(level, origin,
                s -> s.getBlock() instanceof SerpentBlock || s.getBlock() instanceof ThorPictureBlock.Infinity);
        for (BlockPos pos : whole) {
            // Particles mark only the serpents, not the Infinity blocks.
            if (level.getBlockState(pos).getBlock() instanceof SerpentBlock) {
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 0.5,
                        pos.getZ() + 0.5, 6, 0.4, 0.4, 0.4, 0.0);
            }
        }
        level.playSound(null, origin, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.2f, 0.8f);
        level.playSound(null, origin, SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.BLOCKS, 1.0f, 0.6f);

        // Remove the whole picture, serpents and infinity blocks alike.
        ThorPictureBlock.vanish(level, whole, true);
        // Notified after the blocks vanish, using the clicked position as origin.
        ThorEncounter.infinitySolved(level, origin, player);
    }
}
