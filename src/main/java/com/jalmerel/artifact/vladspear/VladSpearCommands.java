/*
 * Operator commands for the Spear of Vlad and the Spear Lock, registered as one /vladspear
 * brigadier tree. Every subcommand except give looks up the Spear Lock block entity nearest the
 * source through nearest(). It then calls that lock's own insert, take, describe or forceGate, and
 * reports the outcome in chat. nearest() sends the "not found" failure itself, so callers just
 * return 0 when it yields null. Successful changes are broadcast to other operators, while lookups
 * are sent only to the caller.
 */
package com.jalmerel.artifact.vladspear;

import com.jalmerel.block.entity.VladSpearLockBlockEntity;
import com.jalmerel.item.SpearOfVladItem;
import com.jalmerel.registry.ModItems;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * {@code /vladspear ...} — operator commands for the Spear of Vlad and the
 * Spear Lock. All subcommands except {@code give} act on the nearest Spear
 * Lock block entity within 32 blocks.
 *
 * <pre>
 * /vladspear give              give yourself a Spear
 * /vladspear lock              describe the nearest Spear Lock
 * /vladspear insert            insert the Spear held in the main hand
 * /vladspear remove            take the Spear back out of the lock
 * /vladspear gate open|close   force the linked gate
 * </pre>
 */
public final class VladSpearCommands {
    private VladSpearCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // Set on the root literal, so permission level 2 is needed for every subcommand.
        return Commands.literal("vladspear")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("give")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            ItemStack stack = new ItemStack(ModItems.SPEAR_OF_VLAD.get());
                            // When the inventory is full, the new Spear is dropped rather than
                            // lost.
                            if (!player.getInventory().add(stack)) player.drop(stack, false);
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Gave the Spear of Vlad the Impaler."), true);
                            return 1;
                        }))
                // lock — describe the nearest Spear Lock
                .then(Commands.literal("lock")
                        .executes(ctx -> {
                            VladSpearLockBlockEntity lock = nearest(ctx.getSource());
                            // nearest() has already reported the failure.
                            if (lock == null) return 0;
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Spear Lock at " + lock.getBlockPos().toShortString() + ": " + lock.describe()),
                                    false);
                            return 1;
                        }))
                // insert — hold a Spear, stand near the lock
                .then(Commands.literal("insert")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            VladSpearLockBlockEntity lock = nearest(ctx.getSource());
                            if (lock == null) return 0;
                            ItemStack held = player.getMainHandItem();
                            // The held item's type is checked before the lock is touched, so the
                            // lock never sees a non-Spear item.
                            if (!(held.getItem() instanceof SpearOfVladItem)) {
                                ctx.getSource().sendFailure(Component.literal(
                                        "Hold the Spear of Vlad the Impaler in your main hand."));
                                return 0;
                            }
                            // A false result is reported as the lock already holding a Spear.
                            boolean ok = lock.insert(held, player);
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    ok ? "Spear inserted." : "The lock already holds a Spear."), true);
                            return ok ? 1 : 0;
                        }))
                // remove — take the Spear back
                .then(Commands.literal("remove")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            VladSpearLockBlockEntity lock = nearest(ctx.getSource());
                            if (lock == null) return 0;
                            // An empty stack from take() means there was nothing to remove.
                            ItemStack taken = lock.take(player);
                            if (taken.isEmpty()) {
                                ctx.getSource().sendFailure(Component.literal("The lock is empty."));
                                return 0;
                            }
                            // Into the empty hand if there is one, else the inventory.
                            if (player.getMainHandItem().isEmpty()) {
                                // Only reached when the main hand is empty, so nothing already
                                // held is overwritten.
                                player.setItemInHand(InteractionHand.MAIN_HAND, taken);
                            } else if (!player.getInventory().add(taken)) {
                                player.drop(taken, false);
                            }
                            ctx.getSource().sendSuccess(() -> Component.literal("Spear removed and returned."), true);
                            return 1;
                        }))
                // gate — force the linked gate open or closed
                .then(Commands.literal("gate")
                        .then(Commands.literal("open")
                                .executes(ctx -> gate(ctx, true)))
                        .then(Commands.literal("close")
                                .executes(ctx -> gate(ctx, false))));
    }

    /** The nearest Spear Lock within 32 blocks (searching two chunks around), or null. */
    @Nullable
    private static VladSpearLockBlockEntity nearest(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        BlockPos origin = BlockPos.containing(source.getPosition());
        VladSpearLockBlockEntity best = null;
        // Squared radius, 32 × 32 = 1024, and only a strictly smaller squared distance wins. A
        // lock 20 east and 20 north of the source is at 800 and is accepted; one at 30 and 30 is
        // at 1800 and is rejected.
        double bestDist = 32.0 * 32.0;
        // Shifting right by 4 is floor division by 16, so negative coordinates map correctly (x =
        // -1 is chunk -1). Two chunks each way gives a 5 × 5 grid that reaches at least 32 blocks
        // past the origin horizontally.
        for (int cx = (origin.getX() >> 4) - 2; cx <= (origin.getX() >> 4) + 2; cx++) {
            for (int cz = (origin.getZ() >> 4) - 2; cz <= (origin.getZ() >> 4) + 2; cz++) {
                // getChunkNow only returns chunks already loaded and never loads them, so locks in
                // unloaded chunks are not found.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof VladSpearLockBlockEntity lock) {
                        double d = be.getBlockPos().distSqr(origin);
                        if (d < bestDist) {
                            bestDist = d;
                            best = lock;
                        }
                    }
                }
            }
        }
        // The failure is sent here once, so every caller can return 0 without messaging.
        if (best == null) {
            source.sendFailure(Component.literal("No Spear Lock within 32 blocks."));
        }
        return best;
    }

    private static int gate(CommandContext<CommandSourceStack> ctx, boolean open) {
        VladSpearLockBlockEntity lock = nearest(ctx.getSource());
        if (lock == null) return 0;
        // Forcing is refused for a lock with no linked gate.
        if (!lock.hasGate()) {
            ctx.getSource().sendFailure(Component.literal(
                    "This lock is not linked to a gate."));
            return 0;
        }
        lock.forceGate(open);
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Gate " + (open ? "raised" : "lowered (as far as the doorway is clear)")
                        + (!open && lock.hasSpear() ? "; it will rise again while the Spear is inserted." : ".")),
                true);
        return 1;
    }
}
