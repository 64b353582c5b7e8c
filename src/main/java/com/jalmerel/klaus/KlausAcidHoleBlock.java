/*
 * Acts as a temporary hole block that remembers which floor it replaced through the BASE property.
 * Its shape is lower than a full block, living entities that walk on it without sneaking take
 * damage, and the client shows rising smoke. When its scheduled tick runs, it restores the
 * remembered floor block if no non-spectator entity overlaps it, otherwise it reschedules itself.
 */
package com.jalmerel.klaus;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The temporary hole acid melts into the floor. Hurts living entities that step on it without
 * sneaking, and turns back into its base floor once no entity is inside it.
 */
public final class KlausAcidHoleBlock extends Block {
    public static final MapCodec<KlausAcidHoleBlock> CODEC = simpleCodec(KlausAcidHoleBlock::new);
    /**
     * Stored in the block state so the scheduled tick knows whether to put tile or floor back.
     */
    public static final EnumProperty<Base> BASE = EnumProperty.create("base", Base.class);
    /** Ticks until the hole mends (60 seconds). */
    public static final int MEND_TICKS = 1200;

    public enum Base implements StringRepresentable {
        TILE("tile"), FLOOR("floor");
        private final String name;

        Base(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * 12 of 16 pixels tall, so the surface sits a quarter block below the neighbouring floor.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 12, 16);

    public KlausAcidHoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults to TILE, so a hole placed without BASE set mends into tile.
        registerDefaultState(stateDefinition.any().setValue(BASE, Base.TILE));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BASE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Server side only; entities that are stepping carefully (sneaking) take no damage, and
        // others take 1 hot-floor damage per call.
        if (!level.isClientSide && entity instanceof LivingEntity living && !living.isSteppingCarefully()) {
            living.hurt(level.damageSources().hotFloor(), 1.0f);
        }
        super.stepOn(level, pos, state, entity);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // new AABB(pos) covers the whole block cube, so any non-spectator entity overlapping it,
        // living or not, delays mending.
        if (level.getEntitiesOfClass(Entity.class, new AABB(pos),
                e -> !e.isSpectator()).isEmpty()) {
            Block floor = state.getValue(BASE) == Base.TILE ? KlausRegistry.RT_TILE.get() : KlausRegistry.RT_FLOOR.get();
            level.setBlock(pos, floor.defaultBlockState(), 3);
        } else {
            // 100 ticks is five seconds at the normal 20 ticks per second; the check repeats until
            // the space is clear.
            level.scheduleTick(pos, this, 100); // someone's still standing in it — recheck shortly
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Smoke spawns on about half of the client animation ticks.
        if (random.nextInt(2) == 0) {
            // Particles start in the inner 0.2–0.8 of the block horizontally and at height 0.8,
            // just above the hole's 0.75 surface.
            level.addParticle(ParticleTypes.SMOKE, pos.getX() + 0.2 + random.nextDouble() * 0.6,
                    pos.getY() + 0.8, pos.getZ() + 0.2 + random.nextDouble() * 0.6, 0, 0.03, 0);
        }
    }
}
