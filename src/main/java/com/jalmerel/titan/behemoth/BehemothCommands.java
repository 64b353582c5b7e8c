/*
 * Provides the operator-only /behemoth command tree for inspecting and exercising a Behemoth on
 * the server. The info and zones subcommands act on the Behemoth nearest the command source. The
 * earthshaker subcommand acts on an entity given as an argument. The trial subcommands create an
 * AmazonTrial encounter at the sender's position or list the existing ones. Each handler returns a
 * count or 1/0, which Brigadier reports as the command result.
 */
package com.jalmerel.titan.behemoth;

import com.jalmerel.entity.BehemothEntity;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/** {@code /behemoth …} — server inspection and controlled reproduction hooks. */
public final class BehemothCommands {
    private BehemothCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // Requiring permission level 2 hides the whole subtree from sources below that level, so
        // no handler checks permissions again.
        return Commands.literal("behemoth").requires(stack -> stack.hasPermission(2))
                .then(Commands.literal("info").executes(BehemothCommands::info))
                .then(Commands.literal("earthshaker").then(Commands.argument("behemoth", EntityArgument.entity())
                        .executes(BehemothCommands::earthshaker)))
                // Lists who the nearest Behemoth's Earthshaker would hit, without casting it.
                .then(Commands.literal("zones").executes(BehemothCommands::zones))
                .then(Commands.literal("trial")
                        .then(Commands.literal("start").executes(BehemothCommands::start))
                        .then(Commands.literal("status").executes(BehemothCommands::status)));
    }

    /**
     * Searches an axis-aligned box reaching 96 blocks along each axis from the sender's block and
     * picks the Behemoth with the smallest squared distance. It returns null when the box holds
     * none, so callers must check for null.
     */
    private static BehemothEntity nearest(CommandSourceStack stack) {
        return stack.getLevel().getEntitiesOfClass(BehemothEntity.class,
                        new AABB(BlockPos.containing(stack.getPosition())).inflate(96D))
                .stream().min(Comparator.comparingDouble(
                        behemoth -> behemoth.distanceToSqr(stack.getPosition())))
                .orElse(null);
    }

    private static int info(CommandContext<CommandSourceStack> context) {
        CommandSourceStack sender = context.getSource();
        BehemothEntity behemoth = nearest(sender);
        if (behemoth == null) {
            sender.sendFailure(Component.literal("No Behemoth within 96 blocks."));
            return 0;
        }
        // The text is built once, outside the supplier, and broadcast is false, so only the sender
        // sees it.
        String line = behemoth.debugLine();
        sender.sendSuccess(() -> Component.literal(line), false);
        return 1;
    }

    private static int earthshaker(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Entity target = EntityArgument.getEntity(context, "behemoth");
        // The pattern check rejects any selected entity that is not a BehemothEntity before
        // casting, and returns 0.
        if (!(target instanceof BehemothEntity behemoth)) {
            context.getSource().sendFailure(Component.literal("That is not Behemoth."));
            return 0;
        }
        // Earthshaker is aimed along the Behemoth's current look vector; a false result means no
        // cast happened.
        boolean launched = behemoth.triggerActiveAbility(behemoth, behemoth.getLookAngle());
        // Broadcast is true here, so other operators are notified of the forced cast whether or
        // not it launched.
        context.getSource().sendSuccess(() -> Component.literal(launched
                ? "Behemoth winds up Earthshaker."
                : "Earthshaker is not ready, or no grounded enemy is in reach."), true);
        return launched ? 1 : 0;
    }

    /** Shows each entity the nearest Behemoth's Earthshaker would hit, with its distance and damage. */
    private static int zones(CommandContext<CommandSourceStack> context) {
        CommandSourceStack sender = context.getSource();
        BehemothEntity behemoth = nearest(sender);
        if (behemoth == null) {
            sender.sendFailure(Component.literal("No Behemoth within 96 blocks."));
            return 0;
        }
        var victims = behemoth.earthshakerVictims();
        // The cooldown is in ticks, and integer division by 20 converts it to seconds: 360 / 20
        // gives 18 s.
        sender.sendSuccess(() -> Component.literal("Earthshaker would hit " + victims.size()
                + " (radius " + BehemothTuning.EARTHSHAKER_RADIUS + ", cooldown "
                + BehemothTuning.EARTHSHAKER_COOLDOWN / 20 + " s):"), false);
        for (LivingEntity victim : victims) {
            // Each victim's distance is fed to earthshakerDamage so the listed HP matches that
            // distance.
            double distance = behemoth.earthshakerDistance(victim);
            sender.sendSuccess(
                    () -> Component.literal("  " + victim.getName().getString()
                            + String.format("  %.1f blocks -> %.0f HP", distance,
                            BehemothEntity.earthshakerDamage(distance))),
                    false);
        }
        // An empty victim list returns 0 even though the report was sent.
        return victims.size();
    }

    private static int start(CommandContext<CommandSourceStack> context) {
        CommandSourceStack sender = context.getSource();
        // The arena is anchored at the sender's block; the second position is 6 blocks toward
        // negative Z.
        BlockPos arena = BlockPos.containing(sender.getPosition());
        var encounter = AmazonTrial.create(sender.getLevel(), arena, arena.offset(0, 0, -6));
        sender.sendSuccess(() -> Component.literal("Behemoth Trial: " + encounter.describe()), true);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> context) {
        var encounters = AmazonTrial.get(context.getSource().getServer()).encounters();
        // There is no early return: with no encounters the loop does nothing and size() returns 0.
        if (encounters.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal("No Behemoth Trial encounters in this world."), false);
        }
        for (var encounter : encounters) {
            context.getSource().sendSuccess(() -> Component.literal(encounter.describe()), false);
        }
        return encounters.size();
    }
}
