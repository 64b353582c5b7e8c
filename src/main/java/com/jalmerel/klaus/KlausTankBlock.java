/*
 * Defines a horizontally facing block whose state carries a part index and the creature the tank
 * holds; every part is the same block class and differs only by PART. Right-clicking any part
 * plays a bubble sound on the server and shows the creature's name in the action bar. Parts 0–11
 * spawn client-side bubbles. Only the part numbered CREATURE_PART gets a block entity, which reads
 * CREATURE from the state to pick its animation.
 */
package com.jalmerel.klaus;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A multi-part display tank holding an octopus or a jellyfish. Only the
 * creature part hosts a block entity, which plays the creature's animation.
 */
public final class KlausTankBlock extends KlausShelfBlocks.Facing implements EntityBlock {

    /**
     * Rebuilds the block from its properties alone; facing, part and creature live in the block
     * state, not in the codec.
     */
    public static final MapCodec<KlausTankBlock> CODEC = simpleCodec(KlausTankBlock::new);

    /** Part index 0–15; part {@link #CREATURE_PART} hosts the block entity. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 15);

    public enum Creature implements StringRepresentable {
        OCTOPUS("octopus"), JELLYFISH("jellyfish");
        private final String name;
        Creature(String name) { this.name = name; }
        @Override public String getSerializedName() { return name; }
    }

    public static final EnumProperty<Creature> CREATURE =
            EnumProperty.create("creature", Creature.class);

    /**
     * The one part index that gets a KlausTankBlockEntity; newBlockEntity returns null for every
     * other part.
     */
    public static final int CREATURE_PART = 4;

    public KlausTankBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default part is 5, not CREATURE_PART, so a default state placed unchanged gets no
        // block entity.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, 5)
                .setValue(CREATURE, Creature.OCTOPUS));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING comes from the parent Facing class; all three must be registered here, or the
        // setValue calls in the constructor would throw.
        builder.add(FACING, PART, CREATURE);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The sound and message run on the server only; the message goes to the clicking player's
        // action bar.
        if (!level.isClientSide) {
            level.playSound(null, pos, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT,
                    SoundSource.BLOCKS, 1.0F, 0.8F);
            player.displayClientMessage(Component.translatable(state.getValue(CREATURE)
                    == Creature.OCTOPUS
                    ? "huntik.klaus.tank.octopus"
                    : "huntik.klaus.tank.jellyfish"), true);
        }
        // Gives SUCCESS on the client and CONSUME on the server, so the hand swings once and the
        // click is handled here.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Parts 12–15 emit no bubbles.
        if (state.getValue(PART) / 4 == 3) return;
        // Integer division groups parts by four: part 13 gives 3 and returns early, while part 11
        // gives 2 and may bubble. One in four animate ticks then spawns a bubble within the
        // central 0.6 of the block horizontally.
        if (random.nextInt(4) == 0) {
            level.addParticle(ParticleTypes.BUBBLE_POP,
                    pos.getX() + 0.2 + random.nextDouble() * 0.6, pos.getY() + random.nextDouble(),
                    pos.getZ() + 0.2 + random.nextDouble() * 0.6, 0, 0.02, 0);
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Parts other than CREATURE_PART carry no block entity and so play no animation.
        return state.getValue(PART) == CREATURE_PART ? new KlausTankBlockEntity(pos, state) : null;
    }
}
