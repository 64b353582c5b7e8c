/*
 * Acts as a one-shot push stone that opens a nearby door mechanism. A right-click on the server
 * sets PRESSED, plays grinding sounds, tells the player the stone moved and schedules a block tick
 * one second later. That tick looks for a MechanismBlockEntity of kind LANCELOT_DOOR in the
 * surrounding box and passes it to openDoor, which opens the door and announces it with sounds,
 * particles and a message. Once PRESSED is set, later clicks only show a hint.
 */
package com.jalmerel.lancelot;

import com.jalmerel.nefertiti.MechanismBlockEntity;
import com.jalmerel.nefertiti.MechanismKind;
import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

public final class LooseStoneBlock extends Block {

    public static final MapCodec<LooseStoneBlock> CODEC = simpleCodec(LooseStoneBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Nothing in this class clears PRESSED, so after the first push every click takes the
     * already-pressed branch.
     */
    public static final BooleanProperty PRESSED = BooleanProperty.create("pressed");

    public LooseStoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(PRESSED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PRESSED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the reverse of the placer's look direction, so the stone's front faces them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client reports SUCCESS so the hand swings, while the state changes happen on the
        // server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (state.getValue(PRESSED)) {
            // The true flag puts the hint in the action bar instead of chat.
            player.displayClientMessage(Component.translatable("message.huntik.lancelot.stone_in")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }

        // PRESSED is set here rather than in tick, so a second click during the one-second wait
        // already sees the stone as pushed.
        level.setBlock(pos, state.setValue(PRESSED, true), 3);
        level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 1.0F, 0.5F);
        level.playSound(null, pos, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.6F, 0.4F);
        player.displayClientMessage(Component.translatable("message.huntik.lancelot.stone_pushed")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);

        // 20 ticks is one second at the normal tick rate.
        level.scheduleTick(pos, this, 20);
        return InteractionResult.CONSUME;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        MechanismBlockEntity foundDoor = null;
        // The box reaches 8 blocks sideways, 6 down and 2 up, so it covers 17 x 9 x 17 = 2601
        // positions. The loop stops at the first matching door, so with several doors in range
        // only the first one met in iteration order opens.
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-8, -6, -8), pos.offset(8, 2, 8))) {
            if (level.getBlockEntity(p) instanceof MechanismBlockEntity mech
                    && mech.kind() == MechanismKind.LANCELOT_DOOR) {
                foundDoor = mech;
                break;
            }
        }
        if (foundDoor != null) {
            openDoor(level, foundDoor);
        }
    }

    /**
     * The isClosed guard turns a second call into a no-op, so an open door gets no repeat sounds,
     * particles or messages.
     */
    public static void openDoor(ServerLevel level, MechanismBlockEntity mech) {
        if (!mech.isClosed()) {
            return;
        }
        mech.setClosed(false);
        BlockPos doorPos = mech.getBlockPos();
        level.playSound(null, doorPos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 1.4F, 0.4F);
        level.playSound(null, doorPos, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1.2F, 0.3F);
        // The break particles use the WALL block's texture, so the dust matches the wall.
        var dust = new BlockParticleOption(ParticleTypes.BLOCK,
                LancelotRegistry.WALL.get().defaultBlockState());
        level.sendParticles(dust, doorPos.getX() + 1.5, doorPos.getY() + 0.3, doorPos.getZ() + 0.5, 60, 1.4, 0.3, 0.4, 0.05);
        level.sendParticles(ParticleTypes.CLOUD, doorPos.getX() + 1.5, doorPos.getY() + 0.2, doorPos.getZ() + 0.9, 20, 1.2, 0.1, 0.3, 0.01);
        // Every player within 24 blocks of the door gets the message, not only the one who pushed.
        for (Player p : level.getEntitiesOfClass(Player.class, new AABB(doorPos).inflate(24))) {
            p.displayClientMessage(Component.translatable("message.huntik.lancelot.door_opens")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
        }
    }
}
