/*
 * Registers a player-only command that toggles the caller's Mindrone camera feed, merged under the
 * huntik titan literals. The other helpers all go through require, which finds the caller's
 * nearest living, owned Mindrone in their current level and sends a failure message when there is
 * none, returning null. setMode and debug act on that Mindrone directly, while test also needs its
 * combat goal and passes both to a callback whose string result is sent back.
 */
package com.jalmerel.command;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionData;
import com.jalmerel.faction.FactionSavedData;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.mindrone.MindroneFeed;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /huntik titan mindrone … — the Mindrone's specific commands, registered next to the
 * existing /huntik tree.
 *
 *   /huntik titan mindrone feed                    start/stop your own Mindrone's camera feed
 *
 * Also holds helpers for mode switching, goal tests and a debug readout of the player's Mindrone.
 */
@EventBusSubscriber(modid = "huntik")
public final class MindroneCommands {
    /**
     * The private constructor keeps this static-only holder from being instantiated.
     */
    private MindroneCommands() {}

    /**
     * Shares the huntik and titan literal names with other registrations, so the dispatcher merges
     * this feed node into the same tree.
     */
    @SubscribeEvent
    public static void registerCommands(final RegisterCommandsEvent event) {
        // Mindrone-exclusive commands only, grafted onto the existing /huntik → titan subtree
        // (same literal name as other contributors — the dispatcher merges them).
        event.getDispatcher().register(Commands.literal("huntik")
                .then(Commands.literal("titan")
                .then(Commands.literal("mindrone")
                        .then(Commands.literal("feed").executes(MindroneCommands::feed)))));
    }

    /** The player's nearest summoned Mindrone in their dimension (or null). */
    @javax.annotation.Nullable
    private static TitanEntity ownedMindrone(final ServerPlayer player) {
        // Linear scan over every entity in the player's level; squared distance is enough to
        // compare and avoids a square root.
        TitanEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (final var entity : player.serverLevel().getAllEntities()) {
            // Comparing the player's UUID against the owner UUID keeps an ownerless titan from
            // matching, since equals with null is false.
            if (!(entity instanceof TitanEntity titan)
                    || titan.definition() != TitanDefinition.MINDRONE || !titan.isAlive()
                    || !player.getUUID().equals(titan.getOwnerUUID())) continue;
            final double dist = titan.distanceToSqr(player);
            if (dist < bestDist) { bestDist = dist; best = titan; }
        }
        return best;
    }

    @javax.annotation.Nullable
    private static TitanEntity require(final CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        // Throws when the source is not a player, such as the console, so these commands need a
        // player to run them.
        final ServerPlayer player = ctx.getSource().getPlayerOrException();
        final TitanEntity mindrone = ownedMindrone(player);
        if (mindrone == null) {
            // The failure is sent but null is still returned; each caller must check it and return
            // 0 itself.
            ctx.getSource().sendFailure(Component.literal("You have no summoned Mindrone in this dimension."));
        }
        return mindrone;
    }

    private static int setMode(final CommandContext<CommandSourceStack> ctx, final boolean scout)
            throws CommandSyntaxException {
        final TitanEntity mindrone = require(ctx);
        if (mindrone == null) return 0;
        mindrone.setMindroneScout(scout);
        // Entering scout mode also clears the current attack target; switching to combat leaves
        // the target as it is.
        if (scout) mindrone.setTarget(null);
        ctx.getSource().sendSuccess(() -> Component.translatable(scout
                        ? "message.huntik.mindrone.mode_scout"
                        : "message.huntik.mindrone.mode_combat"),
                false);
        return 1;
    }

    private static int feed(final CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Acts as a toggle: a watching player is stopped, anyone else is started.
        if (MindroneFeed.isWatching(player)) {
            MindroneFeed.stop(player, true);
            return 1;
        }
        // start reports whether the feed began, which decides the Brigadier result.
        return MindroneFeed.start(player) ? 1 : 0;
    }

    /** Shared preamble for the Mindrone "test" commands: resolve the Mindrone and its combat goal. */
    private static int test(final CommandContext<CommandSourceStack> ctx,
            final java.util.function.BiFunction<TitanEntity,
                    com.jalmerel.entity.ai.MindroneCombatGoal, String> run) throws CommandSyntaxException {
        final TitanEntity mindrone = require(ctx);
        // Also returns 0, with no further message, when the Mindrone exists but has no combat
        // goal.
        if (mindrone == null || mindrone.mindroneGoal() == null) return 0;
        final String result = run.apply(mindrone, mindrone.mindroneGoal());
        ctx.getSource().sendSuccess(() -> Component.literal(result), false);
        return 1;
    }

    private static int debug(final CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final ServerPlayer player = ctx.getSource().getPlayerOrException();
        final TitanEntity mindrone = require(ctx);
        if (mindrone == null || mindrone.mindroneGoal() == null) return 0;
        final LivingEntity owner = mindrone.getOwner();
        String faction = "none";
        // The faction is looked up by owner UUID in the server's saved data, so it resolves even
        // when the owner entity is not loaded.
        if (mindrone.getOwnerUUID() != null) {
            final FactionData ownerFaction = FactionSavedData.get(player.server)
                    .factionOfPlayer(mindrone.getOwnerUUID());
            if (ownerFaction != null) faction = ownerFaction.name;
        }
        // Falls back to the owner UUID as text when the owner entity cannot be resolved.
        final String ownerName = owner == null ? String.valueOf(mindrone.getOwnerUUID())
                : owner.getName().getString();
        // Copied into an effectively final local so the message lambda below can capture it.
        final String factionName = faction;
        // True only when the owner is a server player currently watching the feed.
        final String feed = String.valueOf(owner instanceof ServerPlayer op
                && MindroneFeed.isWatching(op));
        ctx.getSource().sendSuccess(() -> Component.literal("Mindrone debug").withStyle(ChatFormatting.AQUA), false);
        // describe is split on a spaced vertical bar so each segment goes out as its own indented
        // line.
        for (final String line : mindrone.mindroneGoal().describe().split(" \\| ")) {
            ctx.getSource().sendSuccess(() -> Component.literal("  " + line), false);
        }
        ctx.getSource().sendSuccess(() -> Component.literal("  HP " + (int) mindrone.getHealth() + "/"
                + (int) mindrone.getMaxHealth() + " | Owner " + ownerName
                + " | Faction " + factionName + " | Camera feed active " + feed
                + " | Powerbonded " + mindrone.isPowerbonded()), false);
        return 1;
    }
}
