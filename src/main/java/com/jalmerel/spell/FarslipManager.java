package com.jalmerel.spell;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Backend of the Farslip spell. The Seeker points at a container, an iron
 * door or an iron trapdoor, casts, and it unlocks or opens.
 *
 * <p>Pure static: each cast touches the targeted block (and, for containers,
 * its locked neighbours) once; nothing is kept over time.
 *
 * <h3>Containers</h3>
 *
 * <p>The lock is the container's {@code "Lock"} tag. To unlock, the block
 * entity's custom data is saved, the {@code "Lock"} key is removed and the
 * data is loaded back.
 *
 * <h3>Iron door</h3>
 *
 * <p>Both halves of the door are toggled with {@code DoorBlock.setOpen},
 * passing the caster as the player.
 *
 * <h3>Iron trapdoor</h3>
 *
 * <p>The {@link TrapDoorBlock#OPEN} property is cycled directly and the
 * matching open/close sound is played.
 */
public final class FarslipManager {

    /** Block-pick range of the spell. */
    public static final double REACH = 12.0;

    /**
     * Key of the string tag that holds a container's lock; the lower-case form is also checked and
     * removed.
     */
    private static final String LOCK_TAG_KEY = "Lock";

    /**
     * Static-only class; not meant to be instantiated.
     */
    private FarslipManager() {}

    // ── Entry point ──────────────────────────────────────────────────────────

    /**
     * Try to unlock / open whatever block the player is looking at. Returns
     * true on success (lock stripped / door toggled / trapdoor toggled),
     * false when there is no valid target or nothing could be unlocked.
     */
    public static boolean unlockTarget(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Fluids are not picked (last argument false), so a cast through water reaches the block
        // behind it.
        HitResult hit = player.pick(REACH, 1.0f, false);
        // A miss still returns a HitResult, of type MISS, so both the class and the type are
        // checked.
        if (!(hit instanceof BlockHitResult bhr) || hit.getType() != HitResult.Type.BLOCK) {
            noTarget(player);
            return false;
        }
        BlockPos pos = bhr.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            noTarget(player);
            return false;
        }
        // Block entities are checked first, so a container is handled as a container whatever
        // block it sits in.
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof Container) {
            return unlockContainer(level, player, pos, be);
        }
        if (isIronDoor(state)) {
            return unlockDoor(level, player, pos, state);
        }
        if (isIronTrapdoor(state)) {
            return unlockTrapdoor(level, player, pos, state);
        }
        noTarget(player);
        return false;
    }

    // ── Container: strip the vanilla lock ───────────────────────────────────

    /**
     * Strip the container's {@code "Lock"} key via a save / strip / load
     * round-trip of its custom data. Returns false when there was no lock to
     * strip or the data could not be loaded back.
     */
    private static boolean unlockContainer(ServerLevel level, ServerPlayer player, BlockPos pos, BlockEntity be) {
        // The key is accepted both as "Lock" and in lower case.
        CompoundTag tag = be.saveCustomOnly(level.registryAccess());
        // Only string-typed entries count as a lock; a "Lock" key of another tag type is left
        // alone and reported as already unlocked.
        boolean hadLock = tag.contains(LOCK_TAG_KEY, Tag.TAG_STRING)
                || tag.contains(LOCK_TAG_KEY.toLowerCase(Locale.ROOT), Tag.TAG_STRING);
        if (!hadLock) {
            player.displayClientMessage(Component.translatable("message.huntik.farslip.already_unlocked"), true);
            return false;
        }
        // Both spellings are removed, because either one may be present.
        tag.remove(LOCK_TAG_KEY);
        tag.remove(LOCK_TAG_KEY.toLowerCase(Locale.ROOT));
        try {
            // The block entity only changes when the edited data is loaded back; a failed load
            // leaves it as it was and reports no target.
            be.loadCustomOnly(tag, level.registryAccess());
        } catch (Exception e) {
            player.displayClientMessage(Component.translatable("message.huntik.farslip.no_target"), true);
            return false;
        }
        // setChanged marks the chunk for saving, and sendBlockUpdated (flag 3) pushes the new data
        // to clients; without them the unlock could be lost or not shown.
        be.setChanged();
        level.sendBlockUpdated(pos, be.getBlockState(), be.getBlockState(), 3);

        // Each half of a double chest is its own block entity with its own
        // lock, so locked containers next to the target are unlocked too.
        stripNeighbourLocks(level, pos);

        level.playSound(null, pos, SoundEvents.CHEST_OPEN, SoundSource.PLAYERS, 0.7f, 1.5f);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9f, 1.3f);
        slipParticles(level, pos);
        player.displayClientMessage(Component.translatable("message.huntik.farslip.unlocked"), true);
        return true;
    }

    // ── Iron door: open both halves ─────────────────────────────────────────

    /**
     * Toggle the iron door, calling {@code setOpen} on the targeted half and
     * on the other half when it is a door as well.
     */
    private static boolean unlockDoor(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        // This cast is valid because unlockTarget only routes iron doors here.
        DoorBlock door = (DoorBlock) state.getBlock();
        DoubleBlockHalf half = state.getValue(DoorBlock.HALF);
        // A door is two blocks, and the other half sits directly above the lower half or below the
        // upper one.
        BlockPos otherPos = half == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        BlockState other = level.getBlockState(otherPos);
        // The new state is read once from the targeted half and applied to both halves, so the two
        // halves end up in the same state.
        boolean nowOpen = !state.getValue(DoorBlock.OPEN);
        door.setOpen(player, level, state, pos, nowOpen);
        // The other half is checked before use, since a broken or partial door may have a
        // different block there.
        if (other.getBlock() instanceof DoorBlock) {
            door.setOpen(player, level, other, otherPos, nowOpen);
        }
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9f, 1.3f);
        slipParticles(level, pos);
        player.displayClientMessage(Component.translatable("message.huntik.farslip.unlocked"), true);
        return true;
    }

    // ── Iron trapdoor: cycle OPEN ────────────────────────────────────────────

    /**
     * Flip the trapdoor's {@code OPEN} property and play the matching iron
     * trapdoor open/close sound.
     */
    private static boolean unlockTrapdoor(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        // Cycling a boolean property flips it, so each cast toggles the trapdoor open or closed.
        BlockState toggled = state.cycle(TrapDoorBlock.OPEN);
        // Only UPDATE_CLIENTS is used, so neighbours get no block update from this change.
        level.setBlock(pos, toggled, Block.UPDATE_CLIENTS);
        // A waterlogged trapdoor needs a water tick so the fluid updates.
        if (toggled.getValue(TrapDoorBlock.WATERLOGGED)) {
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        // The sound follows the new state: open sound when it is now open, close sound when it is
        // now closed.
        boolean nowOpen = toggled.getValue(TrapDoorBlock.OPEN);
        level.playSound(null, pos, nowOpen
                ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE,
                SoundSource.PLAYERS, 1.0f, 1.0f);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9f, 1.3f);
        slipParticles(level, pos);
        player.displayClientMessage(Component.translatable("message.huntik.farslip.unlocked"), true);
        return true;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static boolean isIronDoor(BlockState state) {
        return state.is(Blocks.IRON_DOOR);
    }

    private static boolean isIronTrapdoor(BlockState state) {
        return state.is(Blocks.IRON_TRAPDOOR);
    }

    /**
     * Strip the {@code "Lock"} key of every locked container in the six
     * blocks around {@code origin}, such as the other half of a double chest.
     */
    private static void stripNeighbourLocks(ServerLevel level, BlockPos origin) {
        // All six faces are checked, covering a chest half next to the target on either side.
        for (Direction dir : Direction.values()) {
            BlockPos neighbour = origin.relative(dir);
            BlockEntity nbe = level.getBlockEntity(neighbour);
            if (!(nbe instanceof Container)) continue;
            CompoundTag tag = nbe.saveCustomOnly(level.registryAccess());
            boolean hadLock = tag.contains(LOCK_TAG_KEY, Tag.TAG_STRING)
                    || tag.contains(LOCK_TAG_KEY.toLowerCase(Locale.ROOT), Tag.TAG_STRING);
            // Unlocked neighbours are skipped, so they are not saved or updated again.
            if (!hadLock) continue;
            tag.remove(LOCK_TAG_KEY);
            tag.remove(LOCK_TAG_KEY.toLowerCase(Locale.ROOT));
            try {
                nbe.loadCustomOnly(tag, level.registryAccess());
            } catch (Exception e) {
                // A failed load skips only this neighbour; the others are still processed and the
                // cast still succeeds.
                continue;
            }
            nbe.setChanged();
            level.sendBlockUpdated(neighbour, nbe.getBlockState(), nbe.getBlockState(), 3);
        }
    }

    private static void noTarget(ServerPlayer player) {
        player.displayClientMessage(Component.translatable("message.huntik.farslip.no_target"), true);
    }

    private static void slipParticles(ServerLevel level, BlockPos pos) {
        // Offset by 0.5 to centre the particles in the block.
        double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;
        level.sendParticles(ParticleTypes.ENCHANTED_HIT, x, y, z, 14, 0.3, 0.3, 0.3, 0.05);
        level.sendParticles(ParticleTypes.WITCH, x, y, z, 6, 0.2, 0.2, 0.2, 0.0);
    }
}
