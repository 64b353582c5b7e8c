package com.jalmerel.batalha;

import com.jalmerel.world.StructureLocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One candle of an ordered set. Using it lights it only when every nearby candle of lower order
 * already burns; lighting out of order puts the whole set out again.
 *
 * <p>Lighting the highest-order candle of the set removes the nearby crypt seals.</p>
 */
public final class VotiveCandleBlock extends Block {

    /**
     * Uses the shared vanilla LIT property, so the lit flag keeps the usual name.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /** The candle's place in the lighting order, 1..5. */
    public static final IntegerProperty ORDER = IntegerProperty.create("order", 1, 5);

    private static final VoxelShape SHAPE = Block.box(3, 0, 3, 13, 7, 13);

    /** Search radius for sibling candles and crypt seals. */
    private static final int REACH_XZ = 24;
    /**
     * The search box is 49 by 17 by 49 blocks around the used candle, about 40,800 positions
     * scanned on each unlit use.
     */
    private static final int REACH_Y = 8;

    public VotiveCandleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(LIT, false).setValue(ORDER, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, ORDER);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // All logic runs on the server; the client returns success only so the hand swings.
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        if (state.getValue(LIT)) {
            player.displayClientMessage(
                    Component.translatable("message.huntik.batalha.candle_burning")
                            .withStyle(ChatFormatting.GOLD), true);
            // A candle that already burns is left alone and does not reset the set.
            return InteractionResult.CONSUME;
        }
        int order = state.getValue(ORDER);
        // Collect every candle of the set within the search box.
        List<BlockPos> siblings = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-REACH_XZ, -REACH_Y, -REACH_XZ),
                pos.offset(REACH_XZ, REACH_Y, REACH_XZ))) {
            // Only blocks of this same candle block count, so candles of another type are never
            // part of the set. The used candle is in the list too.
            if (server.getBlockState(p).is(this)) {
                siblings.add(p.immutable());
            }
        }
        // Ascending rule: every candle of lower order must already burn. The highest order
        // seen marks the candle whose lighting opens the crypt.
        int maxOrder = order;
        boolean lowerAllBurn = true;
        for (BlockPos other : siblings) {
            BlockState o = server.getBlockState(other);
            // maxOrder comes only from candles in the box, so a set spread wider than the box has
            // its own last candle. Example: orders 1, 2 and 3 in range make the order-3 candle the
            // last.
            maxOrder = Math.max(maxOrder, o.getValue(ORDER));
            // Only strictly lower orders are checked. Two candles sharing an order can be lit in
            // either sequence, and higher ones may already burn.
            if (o.getValue(ORDER) < order && !o.getValue(LIT)) {
                lowerAllBurn = false;
            }
        }
        if (!lowerAllBurn) {
            // Out of order — they all go out.
            for (BlockPos other : siblings) {
                BlockState o = server.getBlockState(other);
                // Unlit candles are skipped, so only candles that change get smoke.
                if (o.getValue(LIT)) {
                    server.setBlock(other, o.setValue(LIT, false), 3);
                    server.sendParticles(ParticleTypes.SMOKE, other.getX() + 0.5,
                            other.getY() + 0.6, other.getZ() + 0.5, 6, 0.15, 0.1, 0.15, 0.01);
                }
            }
            server.playSound(null, pos, SoundEvents.CANDLE_EXTINGUISH, SoundSource.BLOCKS,
                    1.0f, 0.8f);
            player.displayClientMessage(
                    Component.translatable("message.huntik.batalha.candles_out")
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            return InteractionResult.CONSUME;
        }
        server.setBlock(pos, state.setValue(LIT, true), 3);
        server.playSound(null, pos, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS,
                1.0f, 1.0f);
        server.sendParticles(ParticleTypes.FLAME, pos.getX() + 0.5, pos.getY() + 0.6,
                pos.getZ() + 0.5, 8, 0.15, 0.1, 0.15, 0.01);
        // Lighting any candle of the highest order present, once its lower orders burn, opens the
        // crypt again. A set with a single candle opens on its first lighting.
        if (order >= maxOrder) {
            // The last candle of the set is lit.
            openCrypt(server, pos);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Removes every crypt seal within the search box; if any was found, plays the opening
     * sounds, tells nearby players and marks the monastery deed as done.
     */
    private static void openCrypt(ServerLevel server, BlockPos pos) {
        // This counts the seals removed; any count above zero opens the crypt.
        int openedOne = 0;
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-REACH_XZ, -REACH_Y, -REACH_XZ),
                pos.offset(REACH_XZ, REACH_Y, REACH_XZ))) {
            if (server.getBlockState(p).is(BatalhaRegistry.CRYPT_SEAL.get())) {
                server.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                server.sendParticles(ParticleTypes.CLOUD, p.getX() + 0.5, p.getY() + 0.5,
                        p.getZ() + 0.5, 3, 0.3, 0.2, 0.3, 0.02);
                openedOne++;
            }
        }
        // With no seals in range there is no sound, no message and no deed, so lighting the set
        // again once the seals are gone does nothing.
        if (openedOne == 0) {
            return;                                    // no seals nearby
        }
        server.playSound(null, pos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 1.5f, 0.5f);
        server.playSound(null, pos, SoundEvents.BELL_RESONATE, SoundSource.BLOCKS, 1.0f, 0.7f);
        for (ServerPlayer watching : server.getEntitiesOfClass(ServerPlayer.class,
                new AABB(pos).inflate(32.0))) {
            watching.sendSystemMessage(
                    Component.translatable("message.huntik.batalha.crypt_opens")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        }
        // The deed is recorded only after at least one seal was removed.
        StructureLocks.deedDone(server, pos, "batalha_monastery");
    }

    /**
     * Runs only on the client for display; unlit candles show nothing.
     */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!state.getValue(LIT)) {
            return;
        }
        // Flicker at one of four wick positions.
        double[][] wicks = {{0.4375, 0.5, 0.5}, {0.625, 0.5, 0.4375},
                {0.4375, 0.4375, 0.3125}, {0.625, 0.4375, 0.625}};
        // Each tick one wick is chosen at random, so a single flame hops between the four wick
        // positions.
        double[] wick = wicks[random.nextInt(wicks.length)];
        level.addParticle(ParticleTypes.SMALL_FLAME, pos.getX() + wick[0], pos.getY() + wick[1] + 0.05,
                pos.getZ() + wick[2], 0.0, 0.0, 0.0);
    }
}
