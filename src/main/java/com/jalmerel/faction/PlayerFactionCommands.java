/*
 * Builds the faction command tree and runs each subcommand against the server's
 * PlayerFactionSavedData. Most handlers resolve the calling player, pass UUIDs and profile names
 * to one saved-data operation, and give the resulting OperationResult to respond, which turns it
 * into a green or red reply and a 1 or 0 return value. When a membership change succeeds, the
 * handler also messages online members through notifyFaction or notifyMembers and then calls
 * PlayerFactionService.clearFriendlyTargets. Handlers that report on the old faction take a
 * FactionSnapshot before changing anything.
 */
package com.jalmerel.faction;

import com.jalmerel.faction.PlayerFactionSavedData.FactionSnapshot;
import com.jalmerel.faction.PlayerFactionSavedData.OperationResult;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerFactionCommands {
    private PlayerFactionCommands() {}

    /**
     * Each executes callback ends a path, so faction alone shows help, while create, invite, kick
     * and promote run only with their argument. word() accepts a single unquoted token, so a
     * faction name cannot contain spaces. EntityArgument.player() must resolve to exactly one
     * online player.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("faction")
                .executes(PlayerFactionCommands::showHelp)
                .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(PlayerFactionCommands::create)))
                .then(Commands.literal("invite")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(PlayerFactionCommands::invite)))
                .then(Commands.literal("accept").executes(PlayerFactionCommands::accept))
                .then(Commands.literal("decline").executes(PlayerFactionCommands::decline))
                .then(Commands.literal("leave").executes(PlayerFactionCommands::leave))
                .then(Commands.literal("kick")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(PlayerFactionCommands::kick)))
                .then(Commands.literal("promote")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(PlayerFactionCommands::promote)))
                .then(Commands.literal("disband").executes(PlayerFactionCommands::disband))
                .then(Commands.literal("info").executes(PlayerFactionCommands::info))
                .then(Commands.literal("list").executes(PlayerFactionCommands::list));
    }

    /**
     * Always returns 1; the false flag on each sendSuccess keeps these lines out of the operator
     * broadcast.
     */
    private static int showHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        source.sendSuccess(() -> Component.literal("Huntik player factions:").withStyle(ChatFormatting.AQUA), false);
        source.sendSuccess(() -> Component.literal("/huntik faction create <name>"), false);
        source.sendSuccess(() -> Component.literal("/huntik faction invite <player> | accept | decline"), false);
        source.sendSuccess(() -> Component.literal("/huntik faction info | list | leave"), false);
        source.sendSuccess(() -> Component.literal("/huntik faction kick <player> | promote <player> | disband"), false);
        source.sendSuccess(() -> Component.literal("Faction allies cannot damage each other or each other's owned Titans, pets, and Guard Villagers."), false);
        return 1;
    }

    private static int create(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // getPlayerOrException throws when the source is not a player, such as the server console,
        // so this handler and the others fail there, except help and list.
        ServerPlayer player = context.getSource().getPlayerOrException();
        return respond(context, data(player).create(
                player.getUUID(), player.getGameProfile().getName(), StringArgumentType.getString(context, "name")));
    }

    private static int invite(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        OperationResult result = data(player).invite(
                player.getUUID(), target.getUUID(), target.getGameProfile().getName());
        // The invitee is messaged only on success, using the faction name carried in the result;
        // the inviter gets the result message through respond.
        if (result.success()) {
            target.sendSystemMessage(Component.literal("%s invited you to faction %s. Use /huntik faction accept or decline."
                    .formatted(player.getGameProfile().getName(), result.factionName())).withStyle(ChatFormatting.AQUA));
        }
        return respond(context, result);
    }

    private static int accept(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        PlayerFactionSavedData data = data(player);
        OperationResult result = data.accept(player.getUUID(), player.getGameProfile().getName());
        if (result.success()) {
            // notifyFaction looks the player up after accept has succeeded, so it finds the
            // faction just joined and tells the other online members; the new member is excluded
            // and sees only the respond message.
            notifyFaction(player.getServer(), data, player.getUUID(), player.getGameProfile().getName() + " joined the faction.");
            // Called only after a successful membership change, here and in leave, kick and
            // disband, but not after promote.
            PlayerFactionService.clearFriendlyTargets(player.getServer());
        }
        return respond(context, result);
    }

    private static int decline(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        return respond(context, data(player).decline(player.getUUID()));
    }

    private static int leave(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        PlayerFactionSavedData data = data(player);
        // The snapshot is read before leave runs so the old name and member set are still at hand
        // for the notice; if the player was in no faction it stays null and nobody is notified.
        FactionSnapshot previous = data.factionOf(player.getUUID()).orElse(null);
        OperationResult result = data.leave(player.getUUID());
        if (result.success() && previous != null) {
            // The leaving player is excluded, and the members recorded in the snapshot are told by
            // name.
            notifyMembers(player.getServer(), previous.members(), player.getUUID(),
                    player.getGameProfile().getName() + " left " + previous.name() + ".");
            PlayerFactionService.clearFriendlyTargets(player.getServer());
        }
        return respond(context, result);
    }

    private static int kick(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        PlayerFactionSavedData data = data(player);
        OperationResult result = data.kick(player.getUUID(), target.getUUID(), target.getGameProfile().getName());
        if (result.success()) {
            // The target gets its own red notice first; notifyFaction then resolves the kicker's
            // faction after the kick and excludes the kicker.
            target.sendSystemMessage(Component.literal("You were removed from faction " + result.factionName() + ".")
                    .withStyle(ChatFormatting.RED));
            notifyFaction(player.getServer(), data, player.getUUID(),
                    target.getGameProfile().getName() + " was removed from the faction.");
            PlayerFactionService.clearFriendlyTargets(player.getServer());
        }
        return respond(context, result);
    }

    private static int promote(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        PlayerFactionSavedData data = data(player);
        // Read before promote runs; its members, minus the promoter, receive the result message
        // itself rather than a separately built line.
        FactionSnapshot faction = data.factionOf(player.getUUID()).orElse(null);
        OperationResult result = data.promote(player.getUUID(), target.getUUID(), target.getGameProfile().getName());
        if (result.success() && faction != null) {
            notifyMembers(player.getServer(), faction.members(), player.getUUID(), result.message());
        }
        return respond(context, result);
    }

    private static int disband(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        PlayerFactionSavedData data = data(player);
        // Captured before disband because the name and member list are needed for the
        // announcement; the disbanding player is excluded and sees only the respond message.
        FactionSnapshot previous = data.factionOf(player.getUUID()).orElse(null);
        OperationResult result = data.disband(player.getUUID());
        if (result.success() && previous != null) {
            notifyMembers(player.getServer(), previous.members(), player.getUUID(),
                    "Faction %s was disbanded.".formatted(previous.name()));
            PlayerFactionService.clearFriendlyTargets(player.getServer());
        }
        return respond(context, result);
    }

    private static int info(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        PlayerFactionSavedData data = data(player);
        FactionSnapshot faction = data.factionOf(player.getUUID()).orElse(null);
        if (faction == null) {
            context.getSource().sendFailure(Component.literal("You are not in a faction."));
            return 0;
        }
        // Each name gets its leader tag before sorting, so order is case-insensitive by display
        // name; for example, members Zed (the leader) and amy are listed as "amy, Zed (leader)".
        String members = faction.members().stream()
                .map(id -> data.knownName(id) + (id.equals(faction.leader()) ? " (leader)" : ""))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.joining(", "));
        context.getSource().sendSuccess(() -> Component.literal("Faction: " + faction.name()).withStyle(ChatFormatting.AQUA), false);
        context.getSource().sendSuccess(() -> Component.literal("Members: " + members), false);
        // Friendly fire is always reported as OFF; nothing here reads a setting.
        context.getSource().sendSuccess(() -> Component.literal("Friendly fire: OFF"), false);
        // Returns the member count, for example 3 for a three-member faction, while a caller with
        // no faction gets 0 above.
        return faction.members().size();
    }

    /**
     * Unlike the other handlers this takes the server from the source rather than from a player,
     * so it also runs from the console.
     */
    private static int list(CommandContext<CommandSourceStack> context) {
        PlayerFactionSavedData data = PlayerFactionSavedData.get(context.getSource().getServer());
        List<FactionSnapshot> factions = data.factions();
        if (factions.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal("There are no player factions yet."), false);
            return 0;
        }
        // Factions appear in the order factions() returns them, each with its member count, for
        // example "Red (3), Blue (1)"; the command then returns the number of factions.
        String summary = factions.stream()
                .map(f -> f.name() + " (" + f.members().size() + ")")
                .collect(Collectors.joining(", "));
        context.getSource().sendSuccess(() -> Component.literal("Player factions: " + summary).withStyle(ChatFormatting.AQUA), false);
        return factions.size();
    }

    /**
     * Maps an OperationResult onto the command result convention: 1 with a green message on
     * success, 0 with a failure message otherwise.
     */
    private static int respond(CommandContext<CommandSourceStack> context, OperationResult result) {
        if (result.success()) {
            context.getSource().sendSuccess(() -> Component.literal(result.message()).withStyle(ChatFormatting.GREEN), false);
            return 1;
        }
        context.getSource().sendFailure(Component.literal(result.message()));
        return 0;
    }

    private static PlayerFactionSavedData data(ServerPlayer player) {
        return PlayerFactionSavedData.get(player.getServer());
    }

    /**
     * Looks up the excluded player's faction at call time; if that player is in no faction,
     * nothing is sent.
     */
    private static void notifyFaction(MinecraftServer server, PlayerFactionSavedData data, UUID excluded, String message) {
        FactionSnapshot faction = data.factionOf(excluded).orElse(null);
        if (faction != null) notifyMembers(server, faction.members(), excluded, message);
    }

    /**
     * Members who are offline are skipped because the player list returns null for them; a null
     * excluded sends to every online member.
     */
    private static void notifyMembers(MinecraftServer server, Set<UUID> members, UUID excluded, String message) {
        for (UUID memberId : members) {
            if (excluded != null && excluded.equals(memberId)) continue;
            ServerPlayer member = server.getPlayerList().getPlayer(memberId);
            if (member != null) member.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.AQUA));
        }
    }
}
