/*
 * Builds the "artifact heart" command tree for operators; permission level 2 is required at the
 * root, so it covers every subcommand. Each subcommand targets a player and passes the work to
 * HeartPower or HeartCooldowns. activate and cooldown require the player to hold a Heart of Vlad
 * in either hand, found through held. clear only resets the stored cooldown when a Heart is held.
 * reveal takes no player and searches the loaded chunks around the command source. Handlers return
 * 1 through ok on success, or 0 after sending a failure.
 */
package com.jalmerel.artifact.heart;

import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.item.HeartOfVladItem;
import com.jalmerel.registry.ModItems;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public final class HeartCommands {
    private HeartCommands() {
    }

    /**
     * Brigadier rejects instability values outside 0 to 100 and cooldown seconds outside 0 to 3600
     * before any handler runs. The deactivate, instability and overload lambdas always report
     * success through ok, whatever HeartPower does.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("artifact").requires(source -> source.hasPermission(2))
                .then(Commands.literal("heart")
                        .then(Commands.literal("status").then(Commands.argument("player", EntityArgument.player())
                                .executes(HeartCommands::status)))
                        .then(Commands.literal("activate").then(Commands.argument("player", EntityArgument.player())
                                .executes(HeartCommands::activate)))
                        .then(Commands.literal("deactivate").then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> { HeartPower.end(EntityArgument.getPlayer(c, "player"), "command"); return ok(c, "Dracul's Power ended."); })))
                        .then(Commands.literal("instability").then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                                        .executes(c -> { HeartPower.setInstability(EntityArgument.getPlayer(c, "player"), IntegerArgumentType.getInteger(c, "value")); return ok(c, "Instability set."); }))))
                        .then(Commands.literal("overload").then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> { HeartPower.overload(EntityArgument.getPlayer(c, "player"), 600, false); return ok(c, "The Heart overloaded."); })))
                        .then(Commands.literal("cooldown").then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(0, 3600))
                                        .executes(HeartCommands::cooldown))))
                        .then(Commands.literal("clear").then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> {
                                    ServerPlayer player = EntityArgument.getPlayer(c, "player");
                                    HeartPower.clear(player);
                                    // Clearing heart state also lifts the item cooldown and the
                                    // held Heart's stored one, so the Heart is usable right away.
                                    player.getCooldowns().removeCooldown(ModItems.HEART_OF_VLAD.get());
                                    // The stored end time of the held Heart is set to 0, so
                                    // remaining returns 0 at any non-negative game time. A Heart
                                    // that is only carried keeps its stored cooldown.
                                    if (!held(player).isEmpty()) HeartCooldowns.get(c.getSource().getServer()).set(HeartPower.heartId(held(player)), 0L);
                                    return ok(c, "Heart state and Power Drained cleared.");
                                })))
                        .then(Commands.literal("reveal").executes(HeartCommands::reveal)));
    }

    /**
     * Returns 1 as the command's success count; passing true lets the feedback also reach other
     * operators and the log.
     */
    private static int ok(CommandContext<CommandSourceStack> context, String message) {
        context.getSource().sendSuccess(() -> Component.literal(message), true);
        return 1;
    }

    /**
     * The main hand is checked first, so when both hands hold a Heart the main-hand one is used.
     */
    private static ItemStack held(ServerPlayer player) {
        if (player.getMainHandItem().getItem() instanceof HeartOfVladItem) return player.getMainHandItem();
        if (player.getOffhandItem().getItem() instanceof HeartOfVladItem) return player.getOffhandItem();
        return ItemStack.EMPTY;
    }

    private static int status(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        // Passing false keeps the status line private to whoever ran the command.
        context.getSource().sendSuccess(() -> Component.literal(player.getName().getString() + " - " + HeartPower.describe(player)), false);
        return 1;
    }

    private static int activate(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        ItemStack heart = held(player);
        if (heart.isEmpty()) {
            context.getSource().sendFailure(Component.literal("The player must hold a Heart of Vlad Dracul."));
            return 0;
        }
        // If HeartPower.activate refuses, the command returns 0 without a failure message of its
        // own.
        return HeartPower.activate(player, heart) ? ok(context, "Dracul's Power activated.") : 0;
    }

    private static int cooldown(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        ItemStack heart = held(player);
        if (heart.isEmpty()) {
            context.getSource().sendFailure(Component.literal("The player must hold a Heart of Vlad Dracul."));
            return 0;
        }
        int seconds = IntegerArgumentType.getInteger(context, "seconds");
        var server = context.getSource().getServer();
        // The stored end is absolute overworld game time, matching where HeartCooldowns is kept.
        // For example, 30 seconds at game time 1000 stores 1600. The player's item cooldown is set
        // to the same number of ticks, or removed when seconds is 0.
        HeartCooldowns.get(server).set(HeartPower.heartId(heart), server.overworld().getGameTime() + seconds * 20L);
        if (seconds == 0) player.getCooldowns().removeCooldown(heart.getItem());
        else player.getCooldowns().addCooldown(heart.getItem(), seconds * 20);
        return ok(context, "Heart cooldown set to " + seconds + "s.");
    }

    /**
     * Block coordinates shifted right by 4 give chunk coordinates, so the search covers a 13 by 13
     * square of chunks centred on the source's chunk. getChunkNow returns null for chunks that are
     * not loaded, and those are skipped without loading them. The relic display nearest by squared
     * distance wins, and on a tie the first one found is kept.
     */
    private static int reveal(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().getLevel();
        BlockPos origin = BlockPos.containing(context.getSource().getPosition());
        BlockPos best = null;
        // Search loaded chunks within 6 chunks of the command source.
        for (int cx = (origin.getX() >> 4) - 6; cx <= (origin.getX() >> 4) + 6; cx++) {
            for (int cz = (origin.getZ() >> 4) - 6; cz <= (origin.getZ() >> 4) + 6; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    if (blockEntity instanceof RelicDisplayBlockEntity relic
                            && relic.relic().getItem() instanceof HeartOfVladItem
                            && (best == null || blockEntity.getBlockPos().distSqr(origin) < best.distSqr(origin))) {
                        best = blockEntity.getBlockPos();
                    }
                }
            }
        }
        if (best == null) {
            context.getSource().sendFailure(Component.literal("No hidden Heart in the loaded area around you."));
            return 0;
        }
        return ok(context, "Hidden Heart at " + best.toShortString());
    }
}
