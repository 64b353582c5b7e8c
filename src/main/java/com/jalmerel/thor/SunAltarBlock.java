/*
 * Builds a rainbow bridge with rails, row by row, at fixed offsets from this altar, once a player
 * uses it in daylight under open sky or while holding a bright block. activate records row 1 in
 * BEAM and schedules a tick. Each tick places one row, sets BEAM to the next row and reschedules
 * itself. After row ROWS it resets BEAM to 0, sets LIT and calls ThorEncounter.bridgeFormed. BEAM
 * also serves as the busy flag: while it is non-zero, using the altar does nothing.
 */
package com.jalmerel.thor;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Touched in daylight under open sky (or while holding a light source), the altar
 * raises a rainbow bridge one row per tick, each row with rails on its edges, until
 * {@link #BEAM} reaches {@link #ROWS}; the altar then stays lit.
 */
public final class SunAltarBlock extends Block {

    /**
     * Set to true only by tick after the last row, and nothing in this class clears it. It enables
     * the client particles in animateTick.
     */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    /** 0 = idle, otherwise the bridge row being built (1..ROWS). */
    public static final IntegerProperty BEAM = IntegerProperty.create("beam", 0, 20);
    /**
     * Must not exceed BEAM's maximum of 20, because tick writes beam + 1 only while beam < ROWS.
     */
    public static final int ROWS = 20;

    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 11, 15);
    /**
     * Six dust colours cycled across each row in tick. The index shifts with beam / 2, so the
     * colour band moves along the bridge as it grows.
     */
    private static final DustParticleOptions[] SPECTRUM = {
            new DustParticleOptions(new org.joml.Vector3f(1f, 0.25f, 0.25f), 1.2f),
            new DustParticleOptions(new org.joml.Vector3f(1f, 0.6f, 0.15f), 1.2f),
            new DustParticleOptions(new org.joml.Vector3f(1f, 0.95f, 0.3f), 1.2f),
            new DustParticleOptions(new org.joml.Vector3f(0.35f, 0.95f, 0.4f), 1.2f),
            new DustParticleOptions(new org.joml.Vector3f(0.3f, 0.6f, 1f), 1.2f),
            new DustParticleOptions(new org.joml.Vector3f(0.65f, 0.35f, 1f), 1.2f)
    };

    public SunAltarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // An idle altar starts unlit with BEAM 0.
        registerDefaultState(stateDefinition.any().setValue(LIT, false).setValue(BEAM, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here, or the setValue calls elsewhere in this class
        // throw.
        builder.add(LIT, BEAM);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /**
     * Only block items in either hand count, judged by their block's default light emission; a
     * torch, which emits 14, passes the threshold of 10.
     */
    private static boolean holdsLight(Player player) {
        for (ItemStack hand : new ItemStack[] { player.getMainHandItem(), player.getOffhandItem() }) {
            if (hand.getItem() instanceof BlockItem blockItem
                    && blockItem.getBlock().defaultBlockState().getLightEmission() >= 10) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        return activate(state, level, pos, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Activates whatever is held, so a held torch can start the bridge. The success result
        // ends the interaction, so the held block is not placed.
        activate(state, level, pos, player);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    private InteractionResult activate(BlockState state, Level level, BlockPos pos, Player player) {
        // Only the server changes state; the client just reports success so the hand swings.
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        // A non-zero BEAM means a build is already under way.
        if (state.getValue(BEAM) > 0) {
            return InteractionResult.SUCCESS; // charging, don't interrupt
        }
        boolean sky = serverLevel.isDay() && !serverLevel.isRaining()
                && serverLevel.canSeeSky(pos.above());
        boolean torch = holdsLight(player);
        // Needs daylight under open sky, or a held block emitting light level 10 or more.
        if (!sky && !torch) {
            player.displayClientMessage(Component
                    .translatable("message.huntik.thor.altar_dark").withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.SUCCESS;
        }
        // The first row is placed 4 ticks after this; the flag 3 notifies neighbours and sends the
        // change to clients.
        serverLevel.setBlock(pos, state.setValue(BEAM, 1), 3);
        serverLevel.scheduleTick(pos, this, 4);
        serverLevel.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.4f, 1.2f);
        serverLevel.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.6f, 0.8f);
        player.displayClientMessage(Component
                .translatable(sky ? "message.huntik.thor.bridge_sun" : "message.huntik.thor.bridge_torch")
                .withStyle(ChatFormatting.AQUA), false);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int beam = state.getValue(BEAM);
        if (beam <= 0) {
            return;
        }
        BlockState rainbow = ThorRegistry.RAINBOW.get().defaultBlockState();
        BlockState rail = ThorRegistry.RAINBOW_RAIL.get().defaultBlockState()
                .setValue(RainbowRailBlock.AXIS, Direction.Axis.Z);

        // One bridge row per tick, 5 blocks wide (layout x 73..77), advancing from layout z 133.
        int rowZ = 133 - ThorLayout.SUN_ALTAR.getZ() - (beam - 1);
        int dropY = -ThorLayout.SUN_ALTAR.getY();
        // Runs from layout x 73 to 77 inclusive, giving five columns.
        for (int dx = 73 - ThorLayout.SUN_ALTAR.getX(); dx <= 77 - ThorLayout.SUN_ALTAR.getX(); dx++) {
            BlockPos bp = pos.offset(dx, dropY, rowZ);
            // Only replaceable blocks are overwritten, so anything solid already in the path
            // stays.
            if (level.getBlockState(bp).canBeReplaced()) {
                level.setBlock(bp, rainbow, 3);
            }
            if (beam % 2 == 0) { // every other step: a coloured travelling arc
                level.sendParticles(SPECTRUM[(beam / 2 + dx + 3) % SPECTRUM.length],
                        bp.getX() + 0.5, bp.getY() + 1.1, bp.getZ() + 0.5, 4, 0.4, 0.1, 0.4, 0);
            }
        }
        // Rails one block above the row, on the edge columns at layout x 72 and 78.
        int[] railDx = { 72, 78 };
        for (int railDxPos : railDx) {
            // Rails use axis Z, along the bridge's length, and sit one block above the deck on the
            // edge columns at layout x 72 and 78.
            BlockPos rp = pos.offset(railDxPos - ThorLayout.SUN_ALTAR.getX(), dropY + 1, rowZ);
            if (level.getBlockState(rp).canBeReplaced()) {
                level.setBlock(rp, rail, 3);
            }
        }

        BlockPos row = pos.offset(0, dropY, rowZ);
        level.sendParticles(ParticleTypes.END_ROD, row.getX() + 0.5, row.getY() + 1.0,
                row.getZ() + 0.5, 6, 2.0, 0.3, 0.3, 0.01);
        // Pitch climbs 0.05 per row, from 0.65 at row 1 to 1.6 at row 20.
        level.playSound(null, row, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1f, 0.6f + beam * 0.05f);

        // Finishing clears BEAM, so a later use can start the build again.
        if (beam >= ROWS) {
            level.setBlock(pos, state.setValue(BEAM, 0).setValue(LIT, true), 3);
            level.playSound(null, row, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.5f, 1.4f);
            ThorEncounter.bridgeFormed(level, pos);
        } else {
            level.setBlock(pos, state.setValue(BEAM, beam + 1), 3);
            // Later rows come every 3 ticks, so row 20 is placed 4 + 19 × 3 = 61 ticks after
            // activation.
            level.scheduleTick(pos, this, 3);
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Client-side particles appear on about one random animate tick in three, and only on a
        // lit altar.
        if (!state.getValue(LIT) || random.nextInt(3) != 0) {
            return;
        }
        level.addParticle(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 1.1,
                pos.getZ() + 0.5, 0, 0.02, 0);
    }
}
