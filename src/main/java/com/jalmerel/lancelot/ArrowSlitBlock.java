package com.jalmerel.lancelot;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Arrow slit. Every {@link #PERIOD} ticks, staggered per slit by position, it shoots a
 * low-damage ghost arrow in its facing direction while a survival player is in the hall
 * nearby. Loosed arrows are removed after a short time.
 */
@EventBusSubscriber(modid = "huntik")
public final class ArrowSlitBlock extends BaseEntityBlock {

    /**
     * No per-instance state, so the plain properties codec is enough.
     */
    public static final MapCodec<ArrowSlitBlock> CODEC = simpleCodec(ArrowSlitBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** Ticks between shots (per slit, staggered by position). */
    static final int PERIOD = 22;

    /**
     * Persistent-data key marking arrows fired by a slit; only arrows with it are removed on tick.
     */
    private static final String TAG = "huntik.lancelot_slit_arrow";

    public ArrowSlitBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.EAST));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING); }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity carries no data; it exists only so the block can be ticked.
        return new Slit(pos, state);
    }

    /** Server-side ticker; the staggered cadence lives in {@link Slit#tick}. */
    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // No ticker on the client, so arrows are spawned only on the server.
        return level.isClientSide ? null
                : createTickerHelper(type, LancelotRegistry.ARROW_SLIT_BE.get(), Slit::tick);
    }

    public static final class Slit extends BlockEntity {
        public Slit(BlockPos pos, BlockState state) {
            super(LancelotRegistry.ARROW_SLIT_BE.get(), pos, state);
        }

        static void tick(Level level, BlockPos pos, BlockState state, Slit be) {
            if (!(level instanceof ServerLevel sl)) return;
            // Cadence: each slit owns a deterministic phase so volleys interleave.
            long phase = Math.floorMod(pos.getZ() * 7L + pos.getY() * 3L + pos.getX(), PERIOD);
            // Each slit fires at most once every PERIOD ticks.
            if (((sl.getGameTime() + phase) % PERIOD) != 0) return;
            // Only shoot while a player is in the hall.
            if (sl.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(pos).inflate(32, 16, 32),
                    p -> !p.isSpectator() && !p.isCreative() && LancelotGallery.inHall(sl, p.blockPosition())).isEmpty()) return;

            Direction out = state.getValue(ArrowSlitBlock.FACING);
            GhostArrow arrow = LancelotRegistry.GHOST_ARROW.get().create(sl);
            // create() can return null; nothing is fired that tick and the next chance is PERIOD
            // ticks later.
            if (arrow == null) return;
            // Spawn just outside the slit, never in the wall itself.
            arrow.setPos(pos.getX() + 0.5 + out.getStepX() * 0.7,
                    pos.getY() + 0.4,
                    pos.getZ() + 0.5 + out.getStepZ() * 0.7);
            arrow.setBaseDamage(1.0D); // low damage
            arrow.getPersistentData().putBoolean(TAG, true);
            // Purely horizontal with zero inaccuracy: every shot flies straight along the facing.
            arrow.shoot(out.getStepX(), 0, out.getStepZ(), 3.2F, 0.0F);
            sl.addFreshEntity(arrow);
            sl.playSound(null, pos, SoundEvents.DISPENSER_LAUNCH, SoundSource.BLOCKS, 0.6F, 1.4F);
        }
    }

    // ------------- remove loosed ghost arrows after 40 ticks -------------

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post e) {
        Entity ent = e.getEntity();
        if (!(ent instanceof AbstractArrow a)) return;
        // The cheap age test comes first so most arrow ticks exit early; tagged arrows live 41
        // ticks.
        if (a.tickCount <= 40) return; // give it a moment to leave the slit
        if (a.level().isClientSide) return;
        // Arrows without the tag, such as players' own arrows, are never removed here.
        if (!a.getPersistentData().getBoolean(TAG)) return;
        a.discard();
    }
}
