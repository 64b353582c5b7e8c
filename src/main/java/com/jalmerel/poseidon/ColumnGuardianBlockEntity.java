/*
 * Server-side logic for a column guardian that reacts to players around the veil blocks near it.
 * Every PERIOD ticks, staggered by position, it rescans the cached veil zone and checks each
 * nearby player. A key holder near the zone centre raises the arm through the RAISED blockstate,
 * gets a one-time answer, glows while inside a veil and triggers the completion criterion once
 * after walking out the far side. A player without the key is teleported back out of a veil, or
 * denied while pressing against one, subject to a per-player cooldown. The client arm animation
 * reads the same RAISED property.
 */
package com.jalmerel.poseidon;

import com.jalmerel.advancement.HuntikCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Temple of Poseidon's column guardian.
 *
 * <p>It watches the nearby veil blocks: a player holding the key near them raises its arm and is let
 * through; a player without the key is pushed back out and denied.
 */
public final class ColumnGuardianBlockEntity extends BlockEntity implements GeoBlockEntity {
    /** Ticks between scans. */
    private static final int PERIOD = 4;
    /** Lower the arm after no key holder has been present for this many ticks. */
    private static final int SINK_AFTER = 60;
    /** Ticks before the same player is denied again. */
    private static final int DENY_COOLDOWN = 80;
    private static final double REACH = 4.5;
    /** The answer's light. */
    private static final Vector3f GOLD = new Vector3f(1f, 0.82f, 0.35f);

    /**
     * Idle loop while the arm has never been raised on this instance.
     */
    private static final RawAnimation ARM_REACH = RawAnimation.begin().thenLoop("animation.stone_arm.reach");
    /**
     * Plays the raise once, then holds the pointing pose.
     */
    private static final RawAnimation ARM_POINT = RawAnimation.begin().thenPlay("animation.stone_arm.point")
            .thenLoop("animation.stone_arm.pointing");
    /**
     * Plays the lowering once, then falls back to the idle reach loop.
     */
    private static final RawAnimation ARM_UNPOINT = RawAnimation.begin().thenPlay("animation.stone_arm.unpoint")
            .thenLoop("animation.stone_arm.reach");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Cached veil positions; null forces a rescan on the next veils() call, which also rebuilds
     * zone.
     */
    @Nullable
    private List<BlockPos> veils;
    /**
     * Box spanning every cached veil, or the guardian's own block when there is none; it holds a
     * placeholder until the first scan.
     */
    private AABB zone = new AABB(BlockPos.ZERO);
    /**
     * Ticks without any key holder while the arm is raised, counted up by PERIOD per scan.
     */
    private int quiet;
    /**
     * Players already answered; a player leaves this set on dropping the key or leaving the scan
     * area, so they are answered again next time.
     */
    private final Set<UUID> greeted = new HashSet<>();
    /**
     * Players who have already triggered the completion criterion during their current stay in the
     * scan area.
     */
    private final Set<UUID> through = new HashSet<>();
    /**
     * Game time of each player's last denial, used for the cooldown.
     */
    private final Map<UUID, Long> denied = new HashMap<>();
    /** True once the arm has been raised: decides UNPOINT (it was up) vs REACH (it has not come up yet). */
    private boolean everPointed;

    public ColumnGuardianBlockEntity(final BlockPos pos, final BlockState state) {
        super(PoseidonRegistry.COLUMN_GUARDIAN_BE.get(), pos, state);
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // The arm follows the RAISED blockstate: pointing while raised, lowering back to reach afterwards.
        controllers.add(new AnimationController<ColumnGuardianBlockEntity>(this, "arm", 4, state -> {
            // The hasProperty check makes a state without RAISED count as lowered rather than fail
            // on getValue.
            final boolean arm = getBlockState().hasProperty(ColumnGuardianBlock.RAISED)
                    && getBlockState().getValue(ColumnGuardianBlock.RAISED);
            if (arm) {
                // Once set, this stays true for the life of the instance, so every later lowering
                // plays UNPOINT.
                everPointed = true;
            }
            return state.setAndContinue(arm ? ARM_POINT : (everPointed ? ARM_UNPOINT : ARM_REACH));
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Lazily scans a 15 by 9 by 15 box, offsets -7..7 in x and z and -5..3 in y, and caches the
     * result until tick clears it.
     */
    private List<BlockPos> veils(final Level level) {
        if (veils == null) {
            final List<BlockPos> found = new ArrayList<>();
            AABB box = null;
            // Every veil block in the scan box around the guardian; the zone spans all of them.
            for (final BlockPos around : BlockPos.betweenClosed(worldPosition.offset(-7, -5, -7),
                    worldPosition.offset(7, 3, 7))) {
                if (level.getBlockState(around).getBlock() instanceof ColumnVeilBlock) {
                    // immutable() is needed because betweenClosed hands out one reused mutable
                    // position.
                    found.add(around.immutable());
                    // minmax grows the zone to cover each veil block found.
                    box = box == null ? new AABB(around) : box.minmax(new AABB(around));
                }
            }
            veils = found;
            zone = box == null ? new AABB(worldPosition) : box;
        }
        return veils;
    }

    public static void serverTick(final Level level, final BlockPos pos, final BlockState state,
                                  final ColumnGuardianBlockEntity be) {
        // Adding the position hash staggers guardians across ticks; the sum is a multiple of
        // PERIOD once every PERIOD ticks.
        if (level instanceof ServerLevel server && (level.getGameTime() + pos.hashCode()) % PERIOD == 0) {
            be.tick(server, state);
        }
    }

    private void tick(final ServerLevel server, final BlockState state) {
        // Rescan every 200 ticks, or as soon as a cached veil block is gone.
        if (veils != null && ((server.getGameTime() + worldPosition.hashCode()) % 200 == 0
                || veils.stream().anyMatch(p -> !(server.getBlockState(p).getBlock() instanceof ColumnVeilBlock)))) {
            // Clearing the cache makes veils() rescan on the next line.
            veils = null;
        }
        final List<BlockPos> veilList = veils(server);
        if (veilList.isEmpty()) {
            // No veil nearby: never answer into empty space.
            if (state.getValue(ColumnGuardianBlock.RAISED)) {
                server.setBlock(worldPosition, state.setValue(ColumnGuardianBlock.RAISED, false), 3);
            }
            return;
        }
        final Vec3 centre = zone.getCenter();
        boolean convinced = false;
        final Set<UUID> seen = new HashSet<>();
        // Players are gathered within 6.5 of the zone, but only those within 6.0 of its centre
        // count as present.
        for (final ServerPlayer player : server.getEntitiesOfClass(ServerPlayer.class, zone.inflate(6.5))) {
            final UUID who = player.getUUID();
            seen.add(who);
            final boolean key = ColumnVeilBlock.holdsKey(player);
            final boolean present = player.position().distanceTo(centre) <= 6.0;
            if (key && present) {
                convinced = true;
                // add returns true only for a new entry, so the answer plays once per stay.
                if (greeted.add(who)) {
                    answer(server, player, veilList);
                }
            }
            if (!key) {
                greeted.remove(who);
            }
            // Non-null only when the player's body overlaps a veil block.
            final BlockPos face = veilOverlapping(player, veilList);
            if (face != null) {
                final Direction facing = facing(server, face);
                if (key) {
                    // A key holder inside the veil glows gold.
                    server.sendParticles(new DustParticleOptions(GOLD, 1.3f), player.getX(),
                            player.getY() + 1.0, player.getZ(), 10, 0.3, 0.6, 0.3, 0.0);
                    server.sendParticles(ParticleTypes.GLOW, player.getX(), player.getY() + 1.0,
                            player.getZ(), 3, 0.25, 0.5, 0.25, 0.02);
                } else if (ColumnVeilBlock.outward(player, face, facing) >= 0.0) {
                    turnBack(server, player, face, facing);
                }
            }
            // The through set limits the criterion and sound to once per stay.
            if (key && !through.contains(who) && isThrough(player, veilList, server)) {
                through.add(who);
                HuntikCriteria.fire(player, "temple_of_poseidon_complete");
                server.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                        SoundSource.BLOCKS, 1f, 0.8f);
            }
            // Requiring face == null avoids a second denial here when turnBack has already denied
            // this tick.
            if (!key && face == null && pressingAgainst(player, veilList, server)) {
                deny(server, player);
            }
        }
        // Pruning to this scan's players resets greeting and completion for anyone who left.
        greeted.retainAll(seen);
        through.retainAll(seen);
        final boolean raised = state.getValue(ColumnGuardianBlock.RAISED);
        if (convinced) {
            // Any key holder present resets the lowering countdown.
            quiet = 0;
            if (!raised) {
                server.setBlock(worldPosition, state.setValue(ColumnGuardianBlock.RAISED, true), 3);
                server.playSound(null, worldPosition, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.8f, 0.5f);
                server.playSound(null, worldPosition, SoundEvents.DRIPSTONE_BLOCK_BREAK, SoundSource.BLOCKS, 1f, 0.6f);
                server.sendParticles(ParticleTypes.CLOUD, worldPosition.getX() + 0.5,
                        worldPosition.getY() + 1.05, worldPosition.getZ() + 0.5, 12, 0.35, 0.05, 0.35, 0.02);
            }
        } else if (raised && (quiet += PERIOD) >= SINK_AFTER) {
            // Reached only while raised with no key holder: after 60 ticks, i.e. 15 scans of 4
            // ticks, the arm lowers.
            server.setBlock(worldPosition, state.setValue(ColumnGuardianBlock.RAISED, false), 3);
            server.playSound(null, worldPosition, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.6f, 0.4f);
        }
    }

    private static Direction facing(final Level level, final BlockPos pos) {
        final BlockState veil = level.getBlockState(pos);
        // A veil state without FACING is treated as facing north.
        return veil.hasProperty(ColumnVeilBlock.FACING) ? veil.getValue(ColumnVeilBlock.FACING) : Direction.NORTH;
    }

    private void answer(final ServerLevel server, final ServerPlayer player, final List<BlockPos> veilList) {
        server.playSound(null, zone.getCenter().x, zone.getCenter().y, zone.getCenter().z,
                SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.7f, 0.6f);
        server.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1f, 0.7f);
        for (final BlockPos face : veilList) {
            // Gold shimmer just outside the facing side of each veil block.
            final Direction facing = facing(server, face);
            // Stepping 0.52 from the centre puts the shimmer just past the outer face.
            final Vec3 at = Vec3.atCenterOf(face).add(facing.getStepX() * 0.52, 0.0, facing.getStepZ() * 0.52);
            // Using the other axis's step for the x and z spread lays the particles along the
            // face, not out from it.
            server.sendParticles(new DustParticleOptions(GOLD, 1.0f), at.x, at.y, at.z, 6,
                    Math.abs(facing.getStepZ()) * 0.4, 0.4, Math.abs(facing.getStepX()) * 0.4, 0.0);
            server.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 1, 0.2, 0.3, 0.2, 0.01);
        }
        player.displayClientMessage(Component.translatable("message.huntik.temple_passage.answers"), true);
    }

    /** Push the player back out in front of the veil, to a free spot, and then deny. */
    private void turnBack(final ServerLevel server, final ServerPlayer player, final BlockPos face,
                          final Direction facing) {
        // Example: a 0.6-wide player gives 0.5 + 0.3 + 0.02 = 0.82 from the block centre, leaving
        // the body 0.02 outside the face.
        final double standOff = 0.5 + (player.getBbWidth() / 2.0 + 0.02);
        final Vec3 plane = Vec3.atBottomCenterOf(face);
        // Only the coordinate on the facing axis is moved; the other keeps the player's own value.
        double x = facing.getAxis() == Direction.Axis.X ? plane.x + facing.getStepX() * standOff : player.getX();
        double z = facing.getAxis() == Direction.Axis.Z ? plane.z + facing.getStepZ() * standOff : player.getZ();
        // Up to 4 extra half-block steps outward until the body box is free; if still blocked, the
        // last spot tried is used.
        for (int i = 0; i < 4 && !server.noCollision(player,
                player.getDimensions(player.getPose()).makeBoundingBox(x, player.getY(), z)); i++) {
            x += facing.getStepX() * 0.5;
            z += facing.getStepZ() * 0.5;
        }
        player.teleportTo(x, player.getY(), z);
        deny(server, player);
    }

    private void deny(final ServerLevel server, final ServerPlayer player) {
        final long now = server.getGameTime();
        final Long last = denied.get(player.getUUID());
        // Within 80 ticks of the last denial, nothing is played or shown.
        if (last != null && now - last < DENY_COOLDOWN) {
            return;
        }
        denied.put(player.getUUID(), now);
        server.playSound(null, player.blockPosition(), SoundEvents.DEEPSLATE_HIT, SoundSource.BLOCKS, 1f, 0.5f);
        player.displayClientMessage(Component.translatable("message.huntik.temple_passage.denied"), true);
    }

    @Nullable
    private BlockPos veilOverlapping(final ServerPlayer player, final List<BlockPos> veilList) {
        // Shrinking by 0.01 keeps a player who only touches the block from counting as
        // overlapping.
        final AABB body = player.getBoundingBox().deflate(0.01);
        for (final BlockPos face : veilList) {
            if (body.intersects(new AABB(face))) {
                return face;
            }
        }
        return null;
    }

    /** Walked out the far side: in line with a veil block, level with it, and well past its inner side. */
    private boolean isThrough(final ServerPlayer player, final List<BlockPos> veilList, final Level level) {
        // Quick bounds check before testing each veil.
        if (!zone.inflate(3.0, 1.0, 3.0).contains(player.position())) {
            return false;
        }
        for (final BlockPos face : veilList) {
            final Direction facing = facing(level, face);
            // Horizontal offset across the face, on the axis the facing does not use.
            final double along = facing.getAxis() == Direction.Axis.X
                    ? Math.abs(player.getZ() - (face.getZ() + 0.5))
                    : Math.abs(player.getX() - (face.getX() + 0.5));
            // In line, within 1.5 below to 1 above the block's base, and more than 0.85 on the
            // inner side.
            if (along <= 0.5 && player.getY() < face.getY() + 1.0 && player.getY() > face.getY() - 1.5
                    && ColumnVeilBlock.outward(player, face, facing) < -0.85) {
                return true;
            }
        }
        return false;
    }

    /** Standing just outside a veil, level with it, and looking horizontally into it. */
    private boolean pressingAgainst(final ServerPlayer player, final List<BlockPos> veilList, final Level level) {
        for (final BlockPos face : veilList) {
            final Direction facing = facing(level, face);
            final double outward = ColumnVeilBlock.outward(player, face, facing);
            final double along = facing.getAxis() == Direction.Axis.X
                    ? Math.abs(player.getZ() - (face.getZ() + 0.5))
                    : Math.abs(player.getX() - (face.getX() + 0.5));
            // Just in front of the face (outward between 0.5 and 0.95), in line within 0.6, and
            // within one block vertically.
            if (outward > 0.5 && outward < 0.95 && along <= 0.6
                    && Math.abs(player.getY() - face.getY()) < 1.0) {
                final Vec3 look = player.getLookAngle();
                // Dot product with the inward direction: above 0.6 means the player looks roughly
                // into the veil.
                if (look.x * -facing.getStepX() + look.z * -facing.getStepZ() > 0.6) {
                    return true;
                }
            }
        }
        return false;
    }
}
