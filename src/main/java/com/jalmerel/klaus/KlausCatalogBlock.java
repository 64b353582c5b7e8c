package com.jalmerel.klaus;

import com.mojang.serialization.MapCodec;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Catalogue shelf with six drawers. Right-clicking the front face pulls a drawer out, or pushes an
 * open one back in. Pulling the drawer that holds the Klaus file gives the file to the player;
 * pulling a wrong one squirts acid at them. A while after a drawer is pulled, the shelf shuts all
 * open drawers on its own.
 */
public final class KlausCatalogBlock extends KlausShelfBlocks.Facing {

    /**
     * Rebuilds the block from its properties only, so every instance made through this codec is a
     * plain catalogue with no extra configuration.
     */
    public static final MapCodec<KlausCatalogBlock> CODEC = simpleCodec(KlausCatalogBlock::new);

    /** One "drawer open" flag per slot. */
    public static final BooleanProperty[] DRAWERS = new BooleanProperty[6];
    /** Which drawer currently holds the Klaus file: 0 = none, 1-6 = that drawer. */
    public static final IntegerProperty FILE = IntegerProperty.create("file", 0, 6);

    static {
        // Property names run drawer_0 to drawer_5, matching the index returned by drawerAt;
        // renaming them changes the saved state keys.
        for (int i = 0; i < 6; i++) DRAWERS[i] = BooleanProperty.create("drawer_" + i);
    }

    /** Ticks after a drawer is pulled until the shelf shuts all open drawers (2 minutes). */
    public static final int RESET_TICKS = 2400;

    public KlausCatalogBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // All six drawers start shut and no drawer holds the file, so a freshly placed shelf gives
        // nothing until FILE is set elsewhere.
        BlockState state = stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(FILE, 0);
        for (BooleanProperty d : DRAWERS) state = state.setValue(d, false);
        registerDefaultState(state);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FILE);
        // DRAWERS is an array, so it goes in as varargs; all six flags become part of every state.
        builder.add(DRAWERS);
    }

    /**
     * Which drawer {@code hit} is on the front face of. Two columns split at the middle by three
     * equal rows counted from the top. Result is {@code row * 2 + column}, so top-left is 0 and
     * bottom-right is 5.
     */
    public static int drawerAt(Direction facing, BlockPos pos, Vec3 hit) {
        // Horizontal axis across the face as the viewer sees it; the column test projects the hit
        // offset onto this axis.
        Direction seen = facing.getCounterClockWise();
        double side = hit.x - pos.getX() - 0.5;
        double fromFront = hit.z - pos.getZ() - 0.5;
        // Measured down from the top, so row 0 is the top third: a hit at y+0.9 gives 0.1*3 = 0.3,
        // row 0; at y+0.2 gives 2.4, row 2.
        double heightAbove = 1 - (hit.y - pos.getY());
        int column = (side * seen.getStepX() + fromFront * seen.getStepZ() + 0.5) < 0.5 ? 0 : 1;
        // Clamped because a hit exactly on the bottom edge gives heightAbove 1, and floor(3) would
        // otherwise be row 3, index 6, out of range for DRAWERS.
        int row = Math.max(0, Math.min(2, (int) Math.floor(heightAbove * 3)));
        return row * 2 + column;
    }

    /**
     * A point just in front of drawer {@code drawer}'s face — the acid spray and the file's
     * particles both come from here.
     */
    public static Vec3 drawerFront(Direction facing, BlockPos pos, int drawer) {
        Direction seen = facing.getCounterClockWise();
        // Even drawers sit in the left column, odd in the right; 0.31 and 0.69 are the two drawer
        // centres across the face.
        double side = (drawer % 2 == 0 ? 0.31 : 0.69) - 0.5;
        // Row centre from the top: drawer 4 is row 2, so 1 - 2.5/3 ≈ 0.17 blocks above the bottom.
        double heightAbove = 1 - ((drawer / 2) + 0.5) / 3.0;
        return Vec3.atBottomCenterOf(pos)
                .add(seen.getStepX() * side + facing.getStepX() * 0.85,
                        heightAbove,
                        seen.getStepZ() * side + facing.getStepZ() * 0.85);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        Direction facing = state.getValue(FACING);
        if (hit.getDirection() != facing) return InteractionResult.PASS; // you open drawers from the front, not the back
        // The client reports success without changing anything; only the server changes state, so
        // drawers, the file and the acid happen once.
        if (!(level instanceof ServerLevel world)) return InteractionResult.SUCCESS;

        int drawer = drawerAt(facing, pos, hit.getLocation());
        BooleanProperty open = DRAWERS[drawer];

        // Pushing in never restarts the reset clock or touches FILE.
        if (state.getValue(open)) {
            // Push it back in — no drama, the puzzle only kicks in when you pull one out.
            world.setBlock(pos, state.setValue(open, false), Block.UPDATE_CLIENTS);
            world.playSound(null, pos, SoundEvents.CHISELED_BOOKSHELF_INSERT, SoundSource.BLOCKS, 0.8f, 1.3f);
            return InteractionResult.SUCCESS;
        }

        BlockState opened = state.setValue(open, true);
        world.playSound(null, pos, SoundEvents.CHISELED_BOOKSHELF_PICKUP, SoundSource.BLOCKS, 0.9f, 1.2f);
        // Start the reset clock unless one is already running.
        if (!world.getBlockTicks().hasScheduledTick(pos, this)) world.scheduleTick(pos, this, RESET_TICKS);

        // FILE is 1-based with 0 meaning empty, hence drawer + 1. Once taken, FILE becomes 0 and
        // every later pull squirts acid.
        if (state.getValue(FILE) == drawer + 1) {
            // ✓ The file comes out of the right drawer; the shelf no longer holds it.
            world.setBlock(pos, opened.setValue(FILE, 0), Block.UPDATE_CLIENTS);
            ItemStack file = new ItemStack(KlausRegistry.KLAUS_FILE.get());
            if (!player.getInventory().add(file)) player.drop(file, false); // inventory full: it just lands there

            world.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1f, 1f);
            world.playSound(null, pos, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5f, 1.4f);
            player.displayClientMessage(
                    Component.translatable("huntik.klaus.file_found").withStyle(ChatFormatting.AQUA), true);
        } else {
            // ✘ Wrong drawer — acid squirts out at the player.
            world.setBlock(pos, opened, Block.UPDATE_CLIENTS);
            KlausAcid.squirt(world, drawerFront(facing, pos, drawer), player);
            player.displayClientMessage(
                    Component.translatable("huntik.klaus.acid").withStyle(ChatFormatting.YELLOW), true);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void tick(BlockState state, ServerLevel world, BlockPos pos, RandomSource random) {
        BlockState reset = state;
        for (BooleanProperty d : DRAWERS) reset = reset.setValue(d, false);
        // States are shared instances, so identity tells whether any drawer was actually open; a
        // shelf already shut makes no sound.
        if (reset != state) {
            world.setBlock(pos, reset, Block.UPDATE_CLIENTS);
            world.playSound(null, pos, SoundEvents.CHISELED_BOOKSHELF_INSERT, SoundSource.BLOCKS, 0.7f, 1.1f);
        }
    }

    @Override
    public void animateTick(BlockState state, Level world, BlockPos pos, RandomSource random) {
        int file = state.getValue(FILE);
        // Client-only effect, at most about one tick in six, and only while some drawer still
        // holds the file.
        if (file == 0 || random.nextInt(6) != 0) return;
        // Faint enchant glitter in front of the drawer holding the file.
        Vec3 at = drawerFront(state.getValue(FACING), pos, file - 1);
        Direction facing = state.getValue(FACING);
        world.addParticle(ParticleTypes.ENCHANT,
                at.x - facing.getStepX() * 0.3, at.y, at.z - facing.getStepZ() * 0.3,
                facing.getStepX() * 0.3, 0.05, facing.getStepZ() * 0.3);
    }
}
