/*
 * Registers operator-only debugging commands for Ymir under /huntik titan ymir, plus a status
 * report at /huntik titan debug ymir. Every handler except ritual starts with nearest(), which
 * sends its own failure message, so the handlers just return 0 on null and otherwise act on that
 * entity. That entity is then driven through TitanEntity methods and the YmirArmy, YmirRitual,
 * TitanControl and TitanInteractions helpers. All handlers need a player as the source, because
 * the search and the ritual placement are based on the player's position. Messages use sendSuccess
 * with false, so only the caller sees them.
 */
package com.jalmerel.command;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.entity.ai.YmirCombatGoal;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanInteractions;
import com.jalmerel.titan.ymir.YmirArmy;
import com.jalmerel.titan.ymir.YmirRitual;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /huntik titan ymir ...} — dev command suite for Ymir, plus
 * {@code /huntik titan debug ymir}.
 *
 * <ul>
 *   <li>{@code summon_allies} — force a summon now (reset the
 *       cooldown first).</li>
 *   <li>{@code clear_servants} — dissolve the servant army.</li>
 *   <li>{@code sethp <hp>} — set the nearest Ymir's health.</li>
 *   <li>{@code mjolnir_test} — apply the full-power impact to the nearest
 *       Ymir.</li>
 *   <li>{@code ritual} — run the Army Ritual immediately 8 blocks ahead of
 *       the caller.</li>
 * </ul>
 *
 * <p>All subcommands except {@code ritual} target the nearest living Ymir
 * within 64 blocks of the caller.</p>
 */
@net.neoforged.fml.common.EventBusSubscriber(modid = "huntik")
public final class YmirCommands {

    private YmirCommands() {
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Brigadier rejects sethp values outside 1 to 225 while parsing, so setHp only ever
        // receives a value in that range.
        LiteralArgumentBuilder<CommandSourceStack> ymir = Commands.literal("ymir")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("summon_allies")
                        .executes(YmirCommands::summonAllies))
                .then(Commands.literal("clear_servants")
                        .executes(YmirCommands::clear))
                .then(Commands.literal("sethp")
                        .then(Commands.argument("hp", IntegerArgumentType.integer(1, 225))
                                .executes(YmirCommands::setHp)))
                .then(Commands.literal("mjolnir_test")
                        .executes(YmirCommands::mjolnir))
                .then(Commands.literal("ritual")
                        .executes(YmirCommands::ritual));

        // The debug branch sits outside the "ymir" node, so it repeats the permission check
        // itself.
        LiteralArgumentBuilder<CommandSourceStack> titanCommands = Commands.literal("titan")
                .then(ymir)
                .then(Commands.literal("debug")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("ymir")
                                .executes(YmirCommands::debug)));

        // This merges with the huntik/titan literals registered by other classes rather than
        // replacing them.
        dispatcher.register(Commands.literal("huntik").then(titanCommands));
    }

    /** The nearest living Ymir within 64 blocks of the caller. */
    @Nullable
    private static TitanEntity nearest(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        // A non-player source, such as the console, causes an exception here, which Brigadier
        // reports as a command error.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        TitanEntity found = null;
        // The search box extends 64 blocks beyond the player's bounding box on every side. The
        // closest candidate is chosen by squared distance, and on a tie the first one found is
        // kept.
        for (TitanEntity candidate : player.serverLevel().getEntitiesOfClass(TitanEntity.class,
                player.getBoundingBox().inflate(64),
                t -> t.definition() == TitanDefinition.YMIR && t.isAlive())) {
            if (found == null || candidate.distanceToSqr(player) < found.distanceToSqr(player)) {
                found = candidate;
            }
        }
        if (found == null) {
            ctx.getSource().sendFailure(Component.literal("No Ymir within 64 blocks."));
        }
        return found;
    }

    private static int summonAllies(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        TitanEntity ymir = nearest(ctx);
        if (ymir == null) {
            return 0;
        }
        // Setting the ready time to 0 puts it in the past, so the cooldown has elapsed (debug
        // reports 0 remaining) before the summon is requested.
        ymir.setYmirSummonReadyAt(0);
        ymir.requestYmirSummon();
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Ymir will use Summon Allies (" + YmirArmy.describe(ymir) + ")."), false);
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        TitanEntity ymir = nearest(ctx);
        if (ymir == null) {
            return 0;
        }
        // The number of dissolved servants also becomes the command result, so clearing an empty
        // army returns 0.
        int dissolved = YmirArmy.dissolveAll(ymir);
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Dissolved " + dissolved + " servant(s)."), false);
        return dissolved;
    }

    private static int setHp(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TitanEntity ymir = nearest(ctx);
        if (ymir == null) {
            return 0;
        }
        // The requested value is capped at the entity's max health. For example, 225 on a Ymir
        // with 200 max health sets 200. The message prints the float value, such as "200.0 / 200".
        float hp = Math.min(IntegerArgumentType.getInteger(ctx, "hp"), ymir.getMaxHealth());
        ymir.setHealth(hp);
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Ymir HP: " + hp + " / " + (int) ymir.getMaxHealth()), false);
        return 1;
    }

    private static int mjolnir(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TitanEntity ymir = nearest(ctx);
        if (ymir == null) {
            return 0;
        }
        // A false result, for instance while a recall is already under way, is reported as success
        // text but returns 0.
        boolean sent = ymir.forceReturnByInteraction(ctx.getSource().getLevel().damageSources().genericKill());
        ctx.getSource().sendSuccess(() -> Component.literal(sent
                ? "Full-power Mjolnir impact: Ymir is forced back into his amulet."
                : "Ymir could not be sent back right now (already recalling?)."), false);
        return sent ? 1 : 0;
    }

    private static int ritual(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // The look vector's y is zeroed rather than renormalised. Looking straight ahead gives a
        // point 8 blocks away, while looking steeply down puts it much closer, and looking
        // straight down puts it at the player. Only a failure sends a message.
        boolean started = YmirRitual.begin(player.serverLevel(),
                // Eight blocks ahead of the caller, horizontally.
                player.position().add(player.getLookAngle().multiply(8, 0, 8)), null, List.of());
        if (!started) {
            ctx.getSource().sendFailure(Component.literal(
                    "A ritual is already running here, or this site's Ymir still stands."));
            return 0;
        }
        return 1;
    }

    private static int debug(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TitanEntity ymir = nearest(ctx);
        if (ymir == null) {
            return 0;
        }
        LivingEntity owner = ymir.getOwner();
        UUID faction = FactionRelationService.effectiveFaction(ymir);
        LivingEntity target = ymir.getTarget();
        YmirCombatGoal goal = ymir.ymirGoal();
        String currentMove = goal == null ? null : goal.currentMove();
        // Ticks remaining until summon is ready, floored at 0. Shown later as whole seconds by
        // integer division, so 59 ticks reads "2s".
        long cooldownLeft = Math.max(0, ymir.ymirSummonReadyAt() - ymir.level().getGameTime());
        // Priority order: recall state first, then the goal's current move (names starting with
        // "attack" show as attack, any other move as stomp), then horizontal speed. A squared
        // horizontal speed above 1.0e-4 (about 0.01 blocks per tick) counts as walking.
        String animation = ymir.isRecalling()
                ? (ymir.isDefeatRecall() ? "death (defeat)" : "idle (recall)")
                : currentMove != null
                        ? currentMove.startsWith("attack") ? "attack" : "stomp"
                        : ymir.getDeltaMovement().horizontalDistanceSqr() > 1.0e-4 ? "walk" : "idle";
        // Uses the same priority as the animation label. Without a move, an unreachable target
        // reported by the goal takes precedence over the navigator's state.
        String movement = ymir.isRecalling()
                ? "recalling"
                : currentMove != null
                        ? "acting"
                        : goal != null && goal.isUnreachable()
                                ? "holding (target unreachable)"
                                : ymir.getNavigation().isInProgress() ? "advancing" : "standing";

        String[] lines = {
                "Entity: " + ymir.getUUID(),
                "Owner: " + (owner != null ? owner.getName().getString()
                        : ymir.isWild() ? "none (wild / Temple)" : String.valueOf(ymir.getOwnerUUID())),
                "Faction: " + (faction == null ? "none" : faction.toString()),
                "Attack: " + TitanDefinition.YMIR.attack() + "   Defense: " + TitanDefinition.YMIR.defense(),
                "HP: " + Math.round(ymir.getHealth()) + " / " + (int) ymir.getMaxHealth(),
                "Height: " + TitanDefinition.YMIR.heightDescription()
                        + "  (hitbox " + ymir.getBbWidth() + " x " + ymir.getBbHeight()
                        + ", eyes " + ymir.getEyeHeight() + ")",
                "Target: " + (target == null ? "none"
                        : target.getName().getString()
                                + String.format("  distance %.1f", ymir.distanceTo(target))),
                "Movement: " + movement
                        + String.format("  speed %.3f", ymir.getAttributeValue(Attributes.MOVEMENT_SPEED)),
                "Animation: " + animation,
                "Summon Allies cooldown: " + (cooldownLeft == 0 ? "ready"
                        : (cooldownLeft / 20) + "s"),
                YmirArmy.describe(ymir),
                "Controlled by: " + (TitanControl.controlled(ymir)
                        ? TitanControl.controllerName(ymir) : "none"),
                "Special weakness: " + TitanInteractions.describe(TitanDefinition.YMIR)
        };
        // The header is sent in aqua, then each status line is sent as its own message, indented
        // by two spaces.
        ctx.getSource().sendSuccess(() -> Component.literal("Ymir debug").withStyle(ChatFormatting.AQUA), false);
        for (String line : lines) {
            ctx.getSource().sendSuccess(() -> Component.literal("  " + line), false);
        }
        return 1;
    }
}
