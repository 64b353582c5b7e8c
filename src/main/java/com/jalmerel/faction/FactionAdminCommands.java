/*
 * Registers the /faction command tree. The bare command only points the sender to the Holotome,
 * and every subcommand requires permission level 2. The repair subcommands resolve their arguments
 * through FactionService.data(server) and the faction and playerId helpers, then hand the change
 * to a FactionService admin method. report turns the returned Result into chat text and a 1 or 0
 * command result. The list, info and debugentity subcommands read the saved data directly and
 * print lines that are not broadcast to other operators.
 */
package com.jalmerel.faction;

import com.jalmerel.npc.SeekerNpcEntity;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** {@code /faction} — players manage factions through the Holotome; the subcommands are operator tools. */
public final class FactionAdminCommands {
    private FactionAdminCommands() {
    }

    /**
     * Suggests the name of every existing faction. A name containing a space is wrapped in quotes,
     * so StringArgumentType.string() reads it back as one argument: My Clan is suggested as "My
     * Clan".
     */
    private static final SuggestionProvider<CommandSourceStack> FACTIONS =
        (ctx, builder) -> SharedSuggestionProvider.suggest(
            FactionService.data(ctx.getSource().getServer()).factions.values().stream()
                .map(f -> quote(f.name)), builder);

    private static String quote(String s) {
        return s.contains(" ") ? "\"" + s + "\"" : s;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("faction")
            .executes(ctx -> {
                ctx.getSource().sendSuccess(() -> Component.literal(
                    "Manage factions through your Holotome (Factions tab).").withStyle(ChatFormatting.AQUA), false);
                // Returning 1 counts as success even though nothing was changed.
                return 1;
            })
            // ---- inspection -------------------------------------------------------------
            .then(Commands.literal("list").requires(s -> s.hasPermission(2)).executes(FactionAdminCommands::list))
            .then(Commands.literal("info").requires(s -> s.hasPermission(2))
                .then(Commands.argument("faction", StringArgumentType.string()).suggests(FACTIONS)
                    .executes(FactionAdminCommands::info)))
            // ---- faction repair ---------------------------------------------------------
            .then(Commands.literal("createadmin").requires(s -> s.hasPermission(2))
                .then(Commands.argument("name", StringArgumentType.string())
                    .then(Commands.argument("leader", EntityArgument.player())
                        .executes(ctx -> report(ctx, FactionService.adminCreate(ctx.getSource().getServer(),
                            StringArgumentType.getString(ctx, "name"),
                            EntityArgument.getPlayer(ctx, "leader")))))))
            .then(Commands.literal("addplayer").requires(s -> s.hasPermission(2))
                .then(Commands.argument("faction", StringArgumentType.string()).suggests(FACTIONS)
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> {
                            // faction(ctx) has already sent "Unknown faction." when it returns
                            // null, so returning 0 here avoids a second message.
                            FactionData f = faction(ctx);
                            return f == null ? 0 : report(ctx, FactionService.adminAddPlayer(
                                ctx.getSource().getServer(), f, EntityArgument.getPlayer(ctx, "player")));
                        }))))
            .then(Commands.literal("removeplayer").requires(s -> s.hasPermission(2))
                .then(Commands.argument("player", StringArgumentType.word())
                    .executes(ctx -> {
                        // The player argument is a single word and may name an offline player,
                        // because playerId also searches the stored summaries and accepts a raw
                        // UUID string.
                        UUID p = playerId(ctx.getSource().getServer(), StringArgumentType.getString(ctx, "player"));
                        if (p == null) return fail(ctx, "Unknown player.");
                        return report(ctx, FactionService.adminRemovePlayer(ctx.getSource().getServer(), p));
                    })))
            .then(Commands.literal("setrank").requires(s -> s.hasPermission(2))
                .then(Commands.argument("player", StringArgumentType.word())
                    .then(Commands.argument("rank", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(new String[]{"leader", "officer", "member"}, b))
                        .executes(ctx -> {
                            UUID p = playerId(ctx.getSource().getServer(), StringArgumentType.getString(ctx, "player"));
                            if (p == null) return fail(ctx, "Unknown player.");
                            // The fallback of null lets an unrecognised word reach the error below
                            // instead of silently becoming a default rank. Upper-casing with
                            // Locale.ROOT makes the input case-insensitive, so "officer" and
                            // "Officer" both become "OFFICER" whatever the server's locale is.
                            FactionRank r = FactionRank.parse(
                                StringArgumentType.getString(ctx, "rank").toUpperCase(Locale.ROOT), null);
                            if (r == null) return fail(ctx, "Rank must be leader, officer or member.");
                            return report(ctx, FactionService.adminSetRank(
                                ctx.getSource().getServer(), p, r));
                        }))))
            .then(Commands.literal("relation").requires(s -> s.hasPermission(2))
                .then(Commands.argument("a", StringArgumentType.string()).suggests(FACTIONS)
                    .then(Commands.argument("b", StringArgumentType.string()).suggests(FACTIONS)
                        .then(Commands.argument("state", StringArgumentType.word())
                            .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                new String[]{"neutral", "allied", "enemy"}, b))
                            .executes(ctx -> {
                                FactionSavedData d = FactionService.data(ctx.getSource().getServer());
                                FactionData a = d.factionByName(StringArgumentType.getString(ctx, "a"));
                                FactionData b = d.factionByName(StringArgumentType.getString(ctx, "b"));
                                if (a == null || b == null) return fail(ctx, "Unknown faction.");
                                // The state word is upper-cased the same way as ranks, so "allied"
                                // is parsed as "ALLIED".
                                FactionRelation rel = FactionRelation.parse(StringArgumentType.getString(ctx, "state")
                                    .toUpperCase(Locale.ROOT));
                                return report(ctx, FactionService.adminRelation(
                                    ctx.getSource().getServer(), a, b, rel));
                            })))))
            .then(Commands.literal("disband").requires(s -> s.hasPermission(2))
                .then(Commands.argument("faction", StringArgumentType.string()).suggests(FACTIONS)
                    .executes(ctx -> {
                        FactionData f = faction(ctx);
                        return f == null ? 0 : report(ctx, FactionService.adminDisband(
                            ctx.getSource().getServer(), f));
                    })))
            // ---- debug ------------------------------------------------------------------
            .then(Commands.literal("debugentity").requires(s -> s.hasPermission(2))
                .then(Commands.argument("entity", EntityArgument.entity())
                    .executes(FactionAdminCommands::debugEntity)));
    }

    /**
     * Reads the argument named "faction", so this helper only works under nodes that declare that
     * argument (info, addplayer and disband). On a miss it sends the failure message itself and
     * returns null.
     */
    private static FactionData faction(CommandContext<CommandSourceStack> ctx) {
        FactionData f = FactionService.data(ctx.getSource().getServer())
            .factionByName(StringArgumentType.getString(ctx, "faction"));
        if (f == null) ctx.getSource().sendFailure(Component.literal("Unknown faction."));
        return f;
    }

    /**
     * Tries three lookups in order: an online player with that name, then a case-insensitive match
     * among the stored player summaries, then parsing the text as a UUID. When two summaries share
     * a name, the first one in the map's iteration order wins. Returns null only when all three
     * lookups fail.
     */
    private static UUID playerId(MinecraftServer server, String name) {
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return online.getUUID();
        for (Map.Entry<UUID, MemberSummaries.PlayerSummary> e
                : FactionService.data(server).playerSummaries.entrySet()) {
            if (e.getValue().name.equalsIgnoreCase(name)) return e.getKey();
        }
        try {
            return UUID.fromString(name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * A success message is green and, because of the true flag, is also broadcast to other
     * operators. A failure goes only to the sender. The 1 or 0 becomes the command result, so
     * something like execute store can see the outcome.
     */
    private static int report(CommandContext<CommandSourceStack> ctx, FactionService.Result result) {
        if (result.ok()) {
            ctx.getSource().sendSuccess(() -> Component.literal(result.message())
                .withStyle(ChatFormatting.GREEN), true);
        } else {
            ctx.getSource().sendFailure(Component.literal(result.message()));
        }
        return result.ok() ? 1 : 0;
    }

    /**
     * Used for errors found before any FactionService call is made; it has the same effect as a
     * failed report.
     */
    private static int fail(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendFailure(Component.literal(message));
        return 0;
    }

    /**
     * Prints one line per faction, prefixed with its tag, showing the leader name and the player
     * and NPC counts. The command result is the number of factions, so three factions return 3 and
     * an empty server returns 0.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        FactionSavedData d = FactionService.data(ctx.getSource().getServer());
        if (d.factions.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("No player factions yet."), false);
            return 0;
        }
        for (FactionData f : d.factions.values()) {
            ctx.getSource().sendSuccess(() -> FactionService.tagged(f).append(Component.literal(
                " " + f.name + " - leader " + d.playerName(f.leader)
                    + ", " + f.players.size() + " players, " + f.npcs.size() + " NPCs")), false);
        }
        return d.factions.size();
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        FactionData f = faction(ctx);
        if (f == null) return 0;
        FactionSavedData d = FactionService.data(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> FactionService.tagged(f).append(Component.literal(
            " " + f.name + "  id " + f.id)), false);
        ctx.getSource().sendSuccess(() -> Component.literal("Players: " + f.players.values().stream()
            .map(m -> d.playerName(m.id) + " (" + m.rank.label + ")")
            .collect(Collectors.joining(", "))), false);
        ctx.getSource().sendSuccess(() -> Component.literal("NPCs: " + f.npcs.values().stream()
            .map(m -> FactionService.companionName(d, m.id) + " <" + d.playerName(m.owner) + ">")
            .collect(Collectors.joining(", "))), false);
        ctx.getSource().sendSuccess(() -> Component.literal(
            "Friendly fire " + (f.friendlyFire ? "ON" : "OFF")
            + "  Protect allies " + (f.protectAllies ? "ON" : "OFF")
            + "  Home " + (f.home == null ? "not set"
                : f.home.dimension().location() + " " + f.home.pos().toShortString())), false);
        // Skips the faction itself (by reference) and every NEUTRAL pair, so only non-neutral
        // relations appear, as in Rivals=ENEMY. An empty result prints "none".
        String relations = d.factions.values().stream()
            .filter(o -> o != f && d.relation(f.id, o.id) != FactionRelation.NEUTRAL)
            .map(o -> o.name + "=" + d.relation(f.id, o.id))
            .collect(Collectors.joining(", "));
        ctx.getSource().sendSuccess(() -> Component.literal(
            "Relations: " + (relations.isEmpty() ? "none" : relations)), false);
        return 1;
    }

    /** Shows exactly how the relation layer classifies an entity, for diagnosing faction bugs. */
    private static int debugEntity(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Fails with a CommandSyntaxException when the selector matches no entity; Brigadier
        // reports that exception to the sender.
        Entity target = EntityArgument.getEntity(ctx, "entity");
        FactionSavedData d = FactionService.data(ctx.getSource().getServer());
        // This is null when the command runs from the console or a command block, and the
        // relationship line is then skipped.
        Entity you = ctx.getSource().getEntity();
        java.util.UUID owner = FactionRelationService.rootOwner(target);
        // The owner chain and the effective faction come from FactionRelationService. A null
        // effective faction prints "none".
        FactionData effective = d.faction(FactionRelationService.effectiveFaction(target));
        // Only SeekerNpcEntity has a lore faction; every other entity shows "-".
        String lore = target instanceof SeekerNpcEntity s ? s.faction().name() : "-";
        ctx.getSource().sendSuccess(() -> Component.literal("== " + target.getName().getString() + " ==")
            .withStyle(ChatFormatting.GOLD), false);
        ctx.getSource().sendSuccess(() -> Component.literal(
            "Type " + BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()) + "  UUID " + target.getUUID()), false);
        ctx.getSource().sendSuccess(() -> Component.literal(
            "Lore faction: " + lore + "   Owner: " + (owner == null ? "-" : d.playerName(owner))), false);
        ctx.getSource().sendSuccess(() -> Component.literal(
            "Player faction (effective): " + (effective == null ? "none"
                : effective.name + " [" + effective.tag + "]")), false);
        // Skipped when the source has no entity, or when the sender targets itself, because a
        // relationship to oneself would tell nothing.
        if (you != null && you != target) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                "Relationship to you: " + FactionRelationService.relationship(target, you)
                    + "   can damage you: " + FactionRelationService.canDamage(target, you)
                    + "   can assist you: " + FactionRelationService.canAssist(target, you)), false);
        }
        return 1;
    }
}
