/*
 * Registers the operator-only `adamastor` command tree and the handlers behind its branches.
 * `info` reports on the nearest Adamastor around the sender, and `storm` tries to fire a chosen
 * Adamastor's storm. `cape start` creates a Cape of Storms encounter at the sender's block, and
 * `cape status` lists every encounter the server holds. Each handler returns the Brigadier result
 * count: 1 or 0 for success, or the number of encounters listed.
 */
package com.jalmerel.titan.adamastor;

import com.jalmerel.entity.AdamastorEntity;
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
import net.minecraft.world.phys.AABB;

public final class AdamastorCommands {

    private AdamastorCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("adamastor")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("info").executes(AdamastorCommands::info))
                .then(Commands.literal("storm")
                        .then(Commands.argument("adamastor", EntityArgument.entity())
                                .executes(AdamastorCommands::storm)))
                .then(Commands.literal("cape")
                        .then(Commands.literal("start").executes(AdamastorCommands::start))
                        .then(Commands.literal("status").executes(AdamastorCommands::status)));
    }

    private static int info(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The search is an axis-aligned box reaching 96 blocks along each axis from the sender's
        // block, so a corner candidate can be farther than 96 blocks in straight-line distance;
        // among the hits, the lowest squared distance wins.
        AdamastorEntity nearest = source.getLevel().getEntitiesOfClass(AdamastorEntity.class,
                        new AABB(BlockPos.containing(source.getPosition())).inflate(96.0))
                .stream()
                .min(Comparator.comparingDouble(adamastor -> adamastor.distanceToSqr(source.getPosition())))
                .orElse(null);
        if (nearest == null) {
            source.sendFailure(Component.literal("No Adamastor within 96 blocks."));
            return 0;
        }
        String line = nearest.debugLine();
        // The string is captured before the lambda because sendSuccess takes a supplier of the
        // message.
        source.sendSuccess(() -> Component.literal(line), false);
        return 1;
    }

    private static int storm(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        if (!(EntityArgument.getEntity(context, "adamastor") instanceof AdamastorEntity adamastor)) {
            context.getSource().sendFailure(Component.literal("That is not Adamastor."));
            return 0;
        }
        // Because of the short-circuit, triggerActiveAbility is only called when isStormReady is
        // true, so an unready storm is never attempted.
        boolean fired = adamastor.isStormReady() && adamastor.triggerActiveAbility(adamastor, adamastor.getLookAngle());
        // The broadcast flag is true here, so other operators are told when the storm is raised by
        // command.
        context.getSource().sendSuccess(() -> Component.literal(
                fired ? "Adamastor raises the storm." : "His storm is not ready."), true);
        return fired ? 1 : 0;
    }

    private static int start(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        CapeOfStorms.Encounter created = CapeOfStorms.create(source.getLevel(), BlockPos.containing(source.getPosition()));
        source.sendSuccess(() -> Component.literal("Cape of Storms: " + created.describe()), true);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> context) {
        List<CapeOfStorms.Encounter> all = CapeOfStorms.get(context.getSource().getServer()).encounters();
        // With no encounters, the loop below sends nothing and the command returns 0, so this
        // extra line is the only feedback.
        if (all.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal("No Cape of Storms encounters in this world."), false);
        }
        for (CapeOfStorms.Encounter encounter : all) {
            context.getSource().sendSuccess(() -> Component.literal(encounter.describe()), false);
        }
        return all.size();
    }
}
