/*
 * Registers huntik seeker subcommands at permission level 2 that show a player's progression or
 * change their level, XP and stat points through SeekerManager. Players are named by a plain word
 * argument, suggested from online names and resolved by exact lookup in player. Amounts are taken
 * as text and parsed in number, which sends each changing action to SeekerManager and then calls
 * info so the reply shows the updated stats.
 */
package com.jalmerel.command;

/**
 * OP controls for progression:
 * {@code /huntik seeker <action> <player> [value]} — shows a player's current stats, sets their
 * level, adds or sets XP, sets free stat points, or resets all stats.
 */
@net.neoforged.fml.common.EventBusSubscriber(modid = "huntik")
public final class SeekerCommands {
    /**
     * Private constructor, since the class only holds static handlers.
     */
    private SeekerCommands() {}

    @net.neoforged.bus.api.SubscribeEvent
    public static void registerCommands(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        // The permission check sits on the seeker node, and its huntik parent is merged with the
        // one ScryingGlassCommands registers.
        var seeker = net.minecraft.commands.Commands.literal("seeker")
                .requires(source -> source.hasPermission(2))
                .then(net.minecraft.commands.Commands.literal("info")
                        .then(playerArg().executes(SeekerCommands::info)))
                .then(net.minecraft.commands.Commands.literal("level")
                        .then(playerArg().then(numberArg().executes(context -> number(context, "level")))))
                .then(net.minecraft.commands.Commands.literal("statpoints")
                        .then(playerArg().then(numberArg().executes(context -> number(context, "statpoints")))))
                .then(net.minecraft.commands.Commands.literal("resetstats")
                        .then(playerArg().executes(context -> number(context, "resetstats"))))
                .then(net.minecraft.commands.Commands.literal("xp")
                        .then(net.minecraft.commands.Commands.literal("add").then(playerArg()
                                .then(numberArg().executes(context -> number(context, "xpadd")))))
                        .then(net.minecraft.commands.Commands.literal("set").then(playerArg()
                                .then(numberArg().executes(context -> number(context, "xpset"))))));
        dispatcher.register(net.minecraft.commands.Commands.literal("huntik").then(seeker));
    }

    private static com.mojang.brigadier.builder.RequiredArgumentBuilder<
            net.minecraft.commands.CommandSourceStack, String> playerArg() {
        return net.minecraft.commands.Commands.argument("player",
                        com.mojang.brigadier.arguments.StringArgumentType.word())
                .suggests((context, builder) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                        context.getSource().getServer().getPlayerList().getPlayers().stream()
                                .map(p -> p.getName().getString()), builder));
    }

    /**
     * The amount is read as a word so that non-numeric input reaches number and gets its own
     * message instead of a parser error.
     */
    private static com.mojang.brigadier.builder.RequiredArgumentBuilder<
            net.minecraft.commands.CommandSourceStack, String> numberArg() {
        return net.minecraft.commands.Commands.argument("amount",
                com.mojang.brigadier.arguments.StringArgumentType.word());
    }

    /**
     * Returns null after sending a failure when no online player has that exact name, so every
     * caller checks for null and returns 0.
     */
    private static net.minecraft.server.level.ServerPlayer player(
            com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> context) {
        String name = com.mojang.brigadier.arguments.StringArgumentType.getString(context, "player");
        net.minecraft.server.level.ServerPlayer player =
                context.getSource().getServer().getPlayerList().getPlayerByName(name);
        if (player == null) {
            context.getSource().sendFailure(net.minecraft.network.chat.Component.literal(
                    "No online player named " + name));
        }
        return player;
    }

    private static int info(com.mojang.brigadier.context.CommandContext<
            net.minecraft.commands.CommandSourceStack> context) {
        net.minecraft.server.level.ServerPlayer player = player(context);
        if (player == null) return 0;
        var data = com.jalmerel.seeker.SeekerManager.data(player);
        // XP is shown as progress within the current level over the requirement for it, followed
        // by the lifetime total.
        String summary = player.getName().getString()
                + ": Level " + data.level()
                + ", XP " + data.xpIntoLevel() + "/" + data.xpRequired()
                + " (total " + data.seekerXp() + ")"
                + ", Willpower " + data.willpowerUsed() + "/" + data.maxWillpower()
                + ", stat points " + data.availableStatPoints()
                + ", STR " + data.stat(com.jalmerel.seeker.SeekerStat.STRENGTH)
                + " AGI " + data.stat(com.jalmerel.seeker.SeekerStat.AGILITY)
                + " VIT " + data.stat(com.jalmerel.seeker.SeekerStat.VITALITY)
                + " INT " + data.stat(com.jalmerel.seeker.SeekerStat.INTELLIGENCE)
                + " SPI " + data.stat(com.jalmerel.seeker.SeekerStat.SPIRIT);
        context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(summary), false);
        return 1;
    }

    private static int number(com.mojang.brigadier.context.CommandContext<
            net.minecraft.commands.CommandSourceStack> context, String action) {
        net.minecraft.server.level.ServerPlayer player = player(context);
        if (player == null) return 0;
        // resetstats has no amount node, so parsing is skipped and value stays 0; asking for the
        // missing argument would throw.
        long value = 0L;
        if (!action.equals("resetstats")) {
            try {
                // parseLong rejects decimals, blanks and values beyond the long range, so "1.5" or
                // a twenty-digit number both produce the whole-number message.
                value = Long.parseLong(
                        com.mojang.brigadier.arguments.StringArgumentType.getString(context, "amount"));
            } catch (NumberFormatException e) {
                context.getSource().sendFailure(net.minecraft.network.chat.Component.literal(
                        "The amount must be a whole number."));
                return 0;
            }
        }
        switch (action) {
            // Levels are clamped to 1..100, so 250 becomes 100 and 0 becomes 1.
            case "level" -> com.jalmerel.seeker.SeekerManager.setLevelAdmin(player,
                    java.lang.Math.clamp(value, 1, 100));
            // Negative amounts become 0, so xp add cannot take XP away and xp set cannot go below
            // zero.
            case "xpadd" -> com.jalmerel.seeker.SeekerManager.awardSeekerXp(player, Math.max(0, value));
            case "xpset" -> com.jalmerel.seeker.SeekerManager.setSeekerXpAdmin(player, Math.max(0, value));
            // Stat points are clamped to 0..1000, so -5 becomes 0.
            case "statpoints" -> com.jalmerel.seeker.SeekerManager.setStatPointsAdmin(player,
                    java.lang.Math.clamp(value, 0, 1000));
            // The default branch handles resetstats; the action strings come only from the fixed
            // lambdas in the tree above.
            default -> com.jalmerel.seeker.SeekerManager.resetStatsAdmin(player);
        }
        // Returns info's result, which looks the player up again by name and prints the values
        // after the change.
        return info(context);
    }
}
