/*
 * Runs the Pit Knight trap: ghost shield plates five blocks above the knight are lowered when
 * someone stands on them too long. serverTick works every fifth game tick and counts how long the
 * 3x3 shield area is occupied. After PATIENCE ticks it lowers the knight and the plates for
 * LOWERED_TICKS, then restores them. requestFade queues a FADED state that starts once the shield
 * area is empty and lasts FADED_TICKS. The block state holds LOWERED and FADED, and the entity
 * saves timer and fadePending.
 */
package com.jalmerel.lancelot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class PitKnightBlockEntity extends BlockEntity implements GeoBlockEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.lan_pit_knight.idle");
    private static final RawAnimation LOWERED = RawAnimation.begin().thenLoop("animation.lan_pit_knight.lowered");

    /**
     * These are tick counts. Each counted run adds 5, so PATIENCE 50 is ten occupied runs,
     * LOWERED_TICKS 60 is twelve runs, and FADED_TICKS 600 is thirty seconds.
     */
    public static final int PATIENCE = 50;
    public static final int LOWERED_TICKS = 60;
    public static final int FADED_TICKS = 20 * 30;

    /**
     * RGB colour for the dust particles.
     */
    private static final Vector3f GLOW = new Vector3f(0.4F, 1.0F, 0.6F);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * standing is not saved, so a reload restarts the count. timer counts down in either the
     * lowered or the faded state.
     */
    private int standing;
    private int timer;
    private boolean fadePending;

    public PitKnightBlockEntity(BlockPos pos, BlockState state) {
        super(LancelotRegistry.PIT_KNIGHT_BE.get(), pos, state);
    }

    /**
     * Returns false when a fade is already queued or active, and true when a new one is queued.
     * setChanged gets the flag saved.
     */
    public boolean requestFade() {
        if (fadePending || getBlockState().getValue(PitKnightBlock.FADED)) {
            return false;
        }
        fadePending = true;
        setChanged();
        return true;
    }

    private AABB onShield() {
        BlockPos pos = worldPosition;
        // x and z run from one block below the knight's coordinate to two above it, covering the
        // 3x3 columns. y runs from 5.5 to 8.0, the space just above the plates at y+5.
        return new AABB(pos.getX() - 1, pos.getY() + 5.5, pos.getZ() - 1, pos.getX() + 2, pos.getY() + 8.0, pos.getZ() + 2);
    }

    private boolean occupied(Level level) {
        // Spectating players are left out. The second query counts all other living entities and
        // skips ServerPlayer, so spectators are not counted there either.
        return !level.getEntitiesOfClass(ServerPlayer.class, onShield(),
                        p -> !p.isSpectator()).isEmpty()
                || !level.getEntitiesOfClass(LivingEntity.class, onShield(),
                        e -> !(e instanceof ServerPlayer)).isEmpty();
    }

    // Raises the ghost shield plates above the knight when solid, lowers them otherwise.
    private void plates(Level level, boolean solid) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos pp = worldPosition.offset(dx, 5, dz);
                BlockState ps = level.getBlockState(pp);
                // Only plates whose LOWERED equals solid, meaning plates out of step with the
                // wanted state, are written, so repeat calls cause no extra block updates.
                if (ps.getBlock() instanceof com.jalmerel.lancelot.GhostShieldBlock
                        && ps.getValue(com.jalmerel.lancelot.GhostShieldBlock.LOWERED) == solid) {
                    level.setBlock(pp, ps.setValue(com.jalmerel.lancelot.GhostShieldBlock.LOWERED, !solid), 3);
                }
            }
        }
    }

    private void set(Level level, BlockState state, boolean lowered, boolean faded) {
        level.setBlock(worldPosition, state.setValue(PitKnightBlock.LOWERED, lowered)
                .setValue(PitKnightBlock.FADED, faded), 3);
        plates(level, !lowered && !faded);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, PitKnightBlockEntity be) {
        // Adding pos.asLong() spreads knights at different positions across the five-tick cycle.
        // Each run stands for 5 ticks, which is why the counters below move in steps of 5.
        if (!(level instanceof ServerLevel sl) || (level.getGameTime() + pos.asLong()) % 5 != 0) {
            return;
        }
        boolean lowered = state.getValue(PitKnightBlock.LOWERED);
        boolean faded = state.getValue(PitKnightBlock.FADED);
        double cx = pos.getX() + 0.5;
        double cy = pos.getY() + 6.1;
        double cz = pos.getZ() + 0.5;

        if (lowered || faded) {
            // Example: after a lowering, timer 60 reaches 0 on the twelfth run, about 60 ticks
            // later, and the knight and plates are restored.
            be.timer -= 5;
            be.setChanged();
            if (be.timer <= 0) {
                be.set(level, state, false, false);
                be.standing = 0;
                sl.sendParticles(new DustParticleOptions(GLOW, 1.6F), cx, cy, cz, 30, 1.0, 0.2, 1.0, 0.0);
                // The sound shows which state ended: a beacon sound for a fade, an armour sound
                // for a lowering.
                level.playSound(null, pos.above(6), faded
                        ? SoundEvents.BEACON_ACTIVATE
                        : SoundEvents.ARMOR_EQUIP_IRON.value(),
                        SoundSource.BLOCKS, 1.0F, 0.7F);
            }
            return;
        }

        boolean occupied = be.occupied(level);
        // A pending fade waits while anyone is on the shield. Meanwhile the occupied count below
        // keeps running, so the knight can lower first.
        if (be.fadePending && !occupied) {
            be.fadePending = false;
            be.timer = FADED_TICKS;
            be.set(level, state, false, true);
            sl.sendParticles(ParticleTypes.SOUL, cx, cy - 2, cz, 30, 0.8, 2.0, 0.8, 0.03);
            sl.sendParticles(new DustParticleOptions(GLOW, 1.4F), cx, cy - 2, cz, 40, 0.9, 2.0, 0.9, 0.0);
            level.playSound(null, pos.above(5), SoundEvents.SOUL_ESCAPE.value(), SoundSource.BLOCKS, 1.5F, 0.6F);
            be.setChanged();
            return;
        }
        if (!occupied) {
            be.standing = 0;
            return;
        }
        be.standing += 5;
        // standing goes 5, 10, 15 and so on, so it hits 30 exactly and gives one warning on the
        // sixth occupied run before lowering at 50.
        if (be.standing == 30) {
            level.playSound(null, pos.above(6), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.BLOCKS, 1.2F, 0.5F);
            sl.sendParticles(new DustParticleOptions(GLOW, 1.0F), cx, cy, cz, 16, 1.0, 0.05, 1.0, 0.0);
        }
        if (be.standing >= PATIENCE) {
            be.standing = 0;
            be.timer = LOWERED_TICKS;
            be.set(level, state, true, false);
            level.playSound(null, pos.above(6), SoundEvents.SHIELD_BLOCK, SoundSource.BLOCKS, 1.2F, 0.5F);
            be.setChanged();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt("Timer", timer);
        tag.putBoolean("FadePending", fadePending);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        timer = tag.getInt("Timer");
        fadePending = tag.getBoolean("FadePending");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Uses a 6-tick transition between loops. Only LOWERED selects the lowered loop, so a
        // faded knight plays idle.
        controllers.add(new AnimationController<>(this, "main", 6,
                state -> state.setAndContinue(getBlockState().getValue(PitKnightBlock.LOWERED) ? LOWERED : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
