package com.jalmerel.klaus;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A door that heats up on a timer while it is closed. A hot door won't open and burns whoever
 * tries; it cools off after a while, or at once when a water bucket, snowball or powder snow
 * bucket is used on it. Once cool, it heats up again later. Only a player's click opens it.
 */
public final class KlausDoorBlock extends DoorBlock {

    public static final MapCodec<KlausDoorBlock> CODEC = simpleCodec(KlausDoorBlock::new);

    /** "This door is baking." Both halves carry it — whichever half you look at, the door is hot. */
    public static final BooleanProperty HOT = BooleanProperty.create("hot");

    /** Delay after a hot door is touched before it cools down on its own. */
    public static final int COOL_TICKS = 100;
    /** How long the door stays cool before it heats up again — 2 minutes. */
    public static final int REHEAT_TICKS = 2400;

    /** Block set type using the wooden door, trapdoor, pressure plate and button sounds. */
    public static final BlockSetType TYPE = BlockSetType.register(new BlockSetType("huntik_klaus_door", false, false, true,
            BlockSetType.PressurePlateSensitivity.EVERYTHING, SoundType.WOOD,
            SoundEvents.WOODEN_DOOR_CLOSE, SoundEvents.WOODEN_DOOR_OPEN,
            SoundEvents.WOODEN_TRAPDOOR_CLOSE, SoundEvents.WOODEN_TRAPDOOR_OPEN,
            SoundEvents.WOODEN_PRESSURE_PLATE_CLICK_OFF, SoundEvents.WOODEN_PRESSURE_PLATE_CLICK_ON,
            SoundEvents.WOODEN_BUTTON_CLICK_OFF, SoundEvents.WOODEN_BUTTON_CLICK_ON));

    public KlausDoorBlock(BlockBehaviour.Properties properties) {
        super(TYPE, properties);
        // defaultBlockState() already carries DoorBlock's defaults; only HOT needs setting on top.
        registerDefaultState(defaultBlockState().setValue(HOT, false));
    }

    @Override
    public MapCodec<? extends DoorBlock> codec() {
        return CODEC;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A freshly placed door starts cool; start its clock on the lower half.
        if (!level.isClientSide && !oldState.is(this) && state.getValue(HALF) == DoubleBlockHalf.LOWER) {
            level.scheduleTick(pos, this, REHEAT_TICKS);
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(HOT);
    }

    /** The lower half — where the door's clock runs, whichever half was clicked. */
    private static BlockPos lower(BlockState state, BlockPos pos) {
        // An upper half always sits straight above its lower half, so one block down gives the
        // base.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos : pos.below();
    }

    /** Set the baking flag on both halves of the door at {@code pos}. */
    static void setHot(Level level, BlockPos pos, boolean hot) {
        BlockState blockState = level.getBlockState(pos);
        // Returns quietly if the door was broken before a queued tick fired.
        if (!(blockState.getBlock() instanceof KlausDoorBlock)) return;
        BlockPos base = lower(blockState, pos);
        // Writes both halves directly; each is rechecked so a missing or foreign half is skipped
        // and an unchanged one isn't rewritten.
        for (BlockPos half : new BlockPos[]{base, base.above()}) {
            BlockState doorState = level.getBlockState(half);
            if (doorState.getBlock() instanceof KlausDoorBlock
                    && doorState.getValue(HOT) != hot) {
                // UPDATE_KNOWN_SHAPE keeps DoorBlock's shape updates from acting on a half
                // mid-change, so the other half isn't dropped or popped.
                level.setBlock(half, doorState.setValue(HOT, hot), Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS);
            }
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        if (!state.getValue(HOT)) {
            // Cool: plain door behaviour.
            BlockState opened = state.cycle(OPEN);
            // Sets only the clicked half; OPEN on the other half follows through DoorBlock's
            // neighbour shape update.
            level.setBlock(pos, opened, Block.UPDATE_CLIENTS | Block.UPDATE_IMMEDIATE);
            boolean isOpen = opened.getValue(OPEN);
            level.playSound(player, pos, isOpen ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE,
                    SoundSource.BLOCKS, 1f, level.getRandom().nextFloat() * 0.1f + 0.9f);
            level.gameEvent(player, isOpen ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, pos);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // Hot: the door stays shut and bites.
        if (!level.isClientSide) {
            player.hurt(level.damageSources().hotFloor(), 3.0f);
            player.igniteForSeconds(2);
            player.displayClientMessage(Component.translatable("huntik.klaus.door_hot")
                    .withStyle(ChatFormatting.RED), true);
            level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.7f, 1.4f);
            // Let the door cool down on its own shortly, unless a tick is already queued.
            BlockPos base = lower(state, pos);
            // The cast holds because this branch runs only when not client side.
            var scheduler = ((ServerLevel) level).getBlockTicks();
            // Repeated touches don't stack ticks: the first cool-down stays queued and the door
            // cools COOL_TICKS after the first burn.
            if (!scheduler.hasScheduledTick(base, this)) level.scheduleTick(base, this, COOL_TICKS);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // A water bucket, snowball or powder snow bucket cools the baking door off.
        if (state.getValue(HOT) && (stack.is(Items.WATER_BUCKET) || stack.is(Items.SNOWBALL)
                || stack.is(Items.POWDER_SNOW_BUCKET))) {
            if (level instanceof ServerLevel server) {
                // The clock lives on the lower half, whichever half the item was used on.
                cool(server, lower(state, pos));
                server.sendParticles(ParticleTypes.CLOUD, pos.getX() + 0.5, pos.getY() + 0.9,
                        pos.getZ() + 0.5, 12, 0.2, 0.2, 0.2, 0.02);
                player.displayClientMessage(Component.translatable("huntik.klaus.door_cooled"), true);
            }
            // Returned on both sides so the item counts as used and the client doesn't fall
            // through to other handling.
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
    }

    @Override
    public void setOpen(@Nullable Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        // Mobs and other callers never open this door; only a player's click does.
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) {
        // Redstone and neighbour updates don't move this door.
    }

    /** Put the fire out and set the reheat clock. */
    private void cool(ServerLevel level, BlockPos base) {
        setHot(level, base, false);
        level.playSound(null, base, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.6f, 1.6f);
        // Drop any ticks queued here so only the reheat clock remains.
        level.getBlockTicks().clearArea(new BoundingBox(base));
        level.scheduleTick(base, this, REHEAT_TICKS);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Only the lower half runs the clock.
        if (state.getValue(HALF) != DoubleBlockHalf.LOWER) return;
        if (state.getValue(HOT)) {
            // The heat's up: cool it off.
            cool(level, pos);
        } else if (state.getValue(OPEN)) {
            // Door left open: try reheating again later.
            level.scheduleTick(pos, this, 200);
        } else {
            // Heat up again.
            setHot(level, pos, true);
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Lower half only, so one door gives one set of particles, about one tick in three.
        if (!state.getValue(HOT) || state.getValue(HALF) != DoubleBlockHalf.LOWER || random.nextInt(3) != 0) return;
        // Little flames and smoke on the hot door.
        Direction facing = state.getValue(FACING);
        Direction hinge = state.getValue(HINGE) == DoorHingeSide.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
        // Pushes the point toward the hinge side (0.38) and back from the front face (0.32), onto
        // the panel when it is shut.
        double x = pos.getX() + 0.5 + hinge.getStepX() * 0.38 - facing.getStepX() * 0.32;
        double z = pos.getZ() + 0.5 + hinge.getStepZ() * 0.38 - facing.getStepZ() * 0.32;
        // side takes only -1 and 1: two puffs 0.22 either way along the facing axis.
        for (int side = -1; side <= 1; side += 2) {
            double off = side * 0.22;
            level.addParticle(random.nextBoolean() ? ParticleTypes.SMALL_FLAME : ParticleTypes.SMOKE,
                    x + facing.getStepX() * off, pos.getY() + 0.95, z + facing.getStepZ() * off, 0, 0.01, 0);
        }
    }
}
