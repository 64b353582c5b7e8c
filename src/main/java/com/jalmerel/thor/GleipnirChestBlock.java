/*
 * Gives each player a single Gleipnir from a chest whose own state never changes, with only the
 * facing stored in the block. The first server-side open sets a flag under the player's
 * "PlayerPersisted" compound, hands over the item, plays the reveal effects and reports progress
 * to ThorEncounter. Later opens by the same player see that flag and only get the grey "empty"
 * action-bar message. The outline shape is one north-facing box, rotated once per horizontal
 * direction in the constructor and looked up by FACING.
 */
package com.jalmerel.thor;

import com.jalmerel.amazon.FacingShapeBlock;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Gleipnir chest.
 * Right-click: the first time a player opens it, Gleipnir goes into their
 * inventory (or drops at their feet). A per-player flag remembers this, and
 * every later open by that player only shows the "empty" message.
 *
 * The shape is rotated to match {@code FACING}.
 */
public final class GleipnirChestBlock extends HorizontalDirectionalBlock {

    /**
     * Boolean key inside the player's "PlayerPersisted" compound; true means this player has
     * already taken Gleipnir from a chest, so it applies to every chest, not one position.
     */
    public static final String TAKEN = "huntik.thor_gleipnir";

    // Chest box facing north — rotated per FACING.
    private static final double[][] BOXES = {
            {  0, 0, 2, 16, 14, 14 },   // chest body
    };

    /**
     * Filled once in the constructor for the four horizontal directions only, which are the only
     * values FACING can hold, so getShape never gets null.
     */
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public GleipnirChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // FacingShapeBlock.rotate turns the north-facing BOXES table into the shape for dir.
            shapes.put(dir, FacingShapeBlock.rotate(BOXES, dir));
        }
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return simpleCodec(GleipnirChestBlock::new); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front faces the placing player: a player looking north places a chest whose FACING
        // is south.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext ctx) {
        // Uses the same shape for outline and collision queries, since the context is ignored.
        return shapes.get(state.getValue(FACING));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only gets SUCCESS so the hand swings; the flag check, item grant and effects
        // all run on the server.
        if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }

        // getCompound yields an empty compound when the key is absent, so a player who never
        // opened a chest reads false here.
        CompoundTag persisted = sp.getPersistentData().getCompound("PlayerPersisted");
        if (persisted.getBoolean(TAKEN)) {
            sp.displayClientMessage(Component.translatable("message.huntik.thor.gleipnir_empty")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.SUCCESS;
        }

        persisted.putBoolean(TAKEN, true);
        // Writing the compound back is what stores it when getCompound handed out a new empty tag;
        // without this the flag would be lost on the first open.
        sp.getPersistentData().put("PlayerPersisted", persisted);
        ItemStack gleipnir = new ItemStack(ThorRegistry.GLEIPNIR.get());
        // The flag is set before the item is given, so a full inventory still costs the player the
        // chest: the stack drops at their feet instead.
        if (!sp.getInventory().add(gleipnir)) sp.drop(gleipnir, false);

        sl.playSound(null, pos, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.9f, 0.7f);
        sl.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.2f, 1.2f);
        sl.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                16, 0.4, 0.4, 0.4, 0.02);
        sp.displayClientMessage(Component.translatable("message.huntik.thor.gleipnir_taken")
                .withStyle(ChatFormatting.GOLD), false);

        // Quest progression.
        ThorEncounter.gleipnirTaken(sl, pos, sp);
        return InteractionResult.SUCCESS;
    }
}
