/*
 * Builds the brigadier tree for /trial. Any player can run "truth", which hands off to
 * TaoVault.speakTruth. Only sources with permission level 2 can run "status", which lists the
 * world's encounters from TaoVault. Each command's int result carries its outcome: 1 or 0 for
 * truth, the number of encounters for status.
 */
package com.jalmerel.artifact.solomon;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /trial ...} commands.
 *
 * <pre>
 * /trial truth                 speak the truth for the trial
 * /trial status                (op) list the encounters in this world
 * </pre>
 */
public final class TaoVaultCommands {
    private TaoVaultCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("trial")
                // truth — answer the trial
                .then(Commands.literal("truth")
                        .executes(ctx -> {
                            // Throws a command exception when the source is not a player, such as
                            // the console, so truth only runs for players.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // Maps the boolean to a command result of 1 on success and 0
                            // otherwise.
                            return TaoVault.speakTruth(player) ? 1 : 0;
                        }))
                // status — op introspection
                .then(Commands.literal("status")
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> {
                            List<TaoVault.Encounter> encounters =
                                    TaoVault.get(ctx.getSource().getServer()).encounters();
                            // The empty case still sends a message, and the command then returns
                            // 0.
                            if (encounters.isEmpty()) {
                                ctx.getSource().sendSuccess(
                                        () -> Component.literal(
                                                "No King Solomon's Mines in this world yet."), false);
                            }
                            for (TaoVault.Encounter enc : encounters) {
                                // One line per encounter, sent only to the caller because the
                                // broadcast flag is false.
                                ctx.getSource().sendSuccess(
                                        () -> Component.literal(enc.describe()), false);
                            }
                            // The count is the result; with three encounters the command returns
                            // 3.
                            return encounters.size();
                        }));
    }
}
