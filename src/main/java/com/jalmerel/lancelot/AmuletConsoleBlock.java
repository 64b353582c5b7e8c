/*
 * Implements the tomb cushion as two block variants that differ only by the constructor's full
 * flag. Using the full variant on the server hands the player the Cavalier amulet unless a flagged
 * seeker NPC is within range. On success, empty() replaces it with the empty variant, keeps its
 * facing and reports the tomb's deed done through StructureLocks. The empty variant only shows a
 * message, while the full one also sparkles on the client.
 */
package com.jalmerel.lancelot;

import com.jalmerel.nefertiti.TombFigureBlockEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.world.StructureLocks;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The tomb cushion.
 *
 * <ul>
 *   <li><b>Empty</b> ({@code full = false}) — only answers with a message.</li>
 *   <li><b>Full</b> ({@code full = true}) — holds the Amulet of the Cavalier, which a player
 *       can take unless Rassimov is nearby.</li>
 * </ul>
 */
public final class AmuletConsoleBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** {@code true} = holds the amulet, {@code false} = empty cushion. */
    private final boolean full;

    /**
     * Full versus empty is fixed per block instance, not a state property, so taking the amulet
     * must replace the whole block rather than flip a value.
     */
    public AmuletConsoleBlock(BlockBehaviour.Properties props, boolean full) {
        super(props);
        this.full = full;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec is rebuilt with this instance's full flag, so each variant round-trips as
        // itself.
        return simpleCodec(p -> new AmuletConsoleBlock(p, full));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The cushion faces back toward the placer; a player looking north places one facing
        // south.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    /** Rendered by the block entity renderer. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // A full cushion gives off drifting sparkles.
        if (full && random.nextInt(2) == 0) {
            // Fires on about half the client animation ticks, jittered up to 0.15 either side of
            // the centre on x and z, just above the top, drifting upward at 0.03.
            level.addParticle(ParticleTypes.END_ROD,
                    pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.3,
                    pos.getY() + 1.05,
                    pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.3,
                    0.0, 0.03, 0.0);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client reports success without acting; only the server decides the outcome and
        // changes blocks.
        if (!(level instanceof ServerLevel sl)) return InteractionResult.SUCCESS;

        if (!full) {
            player.displayClientMessage(Component.translatable("message.huntik.lancelot.cushion_empty")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }

        // Refused while Rassimov guards the cushion.
        SeekerNpcEntity rassimov = rassimovNear(sl, pos);
        // The guard check runs before any change, so a refused player leaves the cushion full.
        if (rassimov != null) {
            player.displayClientMessage(Component.translatable("message.huntik.lancelot.cushion_guarded")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
            return InteractionResult.CONSUME;
        }

        // Take the amulet.
        empty(sl, pos, state);
        // The block is swapped before the item is created, so a second use finds the empty
        // variant; if the inventory has no room the stack is dropped into the world instead.
        ItemStack stack = new ItemStack(ModItems.amulet(TitanDefinition.CAVALIER));
        if (!player.getInventory().add(stack)) player.drop(stack, false);

        player.displayClientMessage(Component.translatable("message.huntik.lancelot.cushion_take")
                .withStyle(ChatFormatting.GOLD), true);
        return InteractionResult.CONSUME;
    }

    /** The first living Rassimov NPC within range, or {@code null}. */
    public static @Nullable SeekerNpcEntity rassimovNear(ServerLevel sl, BlockPos pos) {
        // Searches a box 64 blocks out horizontally and 24 vertically from the block; only the
        // presence of a match matters to callers, not which one is returned.
        return sl.getEntitiesOfClass(SeekerNpcEntity.class,
                        new AABB(pos).inflate(64, 24, 64),
                        e -> e.isAlive() && e.getPersistentData().getBoolean("huntik.lancelot_pendragon"))
                .stream().findFirst().orElse(null);
    }

    /** Swap in the empty cushion and mark the tomb's deed as done. */
    public static void empty(ServerLevel sl, BlockPos pos, BlockState keepFacing) {
        // Flag 3 notifies neighbours and sends the change to clients; this method does not check
        // that the block at pos is the full variant.
        sl.setBlock(pos, LancelotRegistry.AMULET_CONSOLE_EMPTY.get().defaultBlockState()
                .setValue(FACING, keepFacing.getValue(FACING)), 3);
        sl.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
                20, 0.2, 0.2, 0.2, 0.08);
        sl.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.5F, 0.7F);
        // The structure id string here ties this cushion to the Lancelot tomb's lock state.
        StructureLocks.deedDone(sl, pos, "sir_lancelot_tomb");
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Both variants create the same block entity, which drives the animated rendering.
        return new TombFigureBlockEntity(pos, state);
    }
}
