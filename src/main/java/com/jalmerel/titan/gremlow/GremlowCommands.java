/*
 * Builds an operator-only `/gremlow` command tree whose leaves look up Gremlows or infestations
 * around the command source and hand the work to `GremlowSwarm`, `Sonic` or `GremlowInfestation`,
 * reporting the outcome in chat. Each handler's int return is the command result: 0 when nothing
 * was found or done, otherwise 1 or a count.
 */
package com.jalmerel.titan.gremlow;

import com.jalmerel.combat.Sonic;
import com.jalmerel.entity.GremlowEntity;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/** {@code /gremlow} debug commands: swarm info, sonic strike, disband and infestations. */
public final class GremlowCommands {

	private GremlowCommands() {}

	/**
	 * Returns an unregistered builder; the caller must register it with the dispatcher. The
	 * `hasPermission(2)` check gates every subcommand at once.
	 */
	public static LiteralArgumentBuilder<CommandSourceStack> build() {
		return Commands.literal("gremlow")
				.requires(source -> source.hasPermission(2))
				.then(Commands.literal("info")
						.executes(GremlowCommands::info))
				.then(Commands.literal("sonic")
						.then(Commands.argument("gremlow", EntityArgument.entity())
								.executes(GremlowCommands::sonic)))
				.then(Commands.literal("disband")
						.then(Commands.argument("gremlow", EntityArgument.entity())
								.executes(GremlowCommands::disband)))
				.then(Commands.literal("infestation")
						.then(Commands.literal("start")
								.executes(GremlowCommands::start))
						.then(Commands.literal("status")
								.executes(GremlowCommands::status)));
	}

	private static int info(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack source = ctx.getSource();
		// The search box is the source's block inflated by 24 on every side, a 49-block cube, so
		// corner hits can lie a little beyond 24 blocks; the closest is then picked by squared
		// distance.
		GremlowEntity nearest = source.getLevel().getEntitiesOfClass(GremlowEntity.class,
						new AABB(BlockPos.containing(source.getPosition())).inflate(24))
				.stream()
				.min(Comparator.comparingDouble(g -> g.distanceToSqr(source.getPosition())))
				.orElse(null);
		if (nearest == null) {
			source.sendFailure(Component.literal("No Gremlow within 24 blocks."));
			return 0;
		}
		// Sends one chat line per described line; `false` keeps them out of the admin broadcast.
		for (String line : GremlowSwarm.describe(nearest)) {
			source.sendSuccess(() -> Component.literal(line), false);
		}
		return 1;
	}

	private static int sonic(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		Entity target = EntityArgument.getEntity(ctx, "gremlow");
		if (!(target instanceof LivingEntity living)) return 0;
		// A source that is not a living entity, such as the console, strikes with a null caster.
		Sonic.strike(ctx.getSource().getEntity() instanceof LivingEntity caster ? caster : null, living, 1);
		ctx.getSource().sendSuccess(() -> Component.literal(
				"Sonic strike sent" + (Sonic.susceptible(living) ? " (sonic susceptible)." : ".")), true);
		return 1;
	}

	private static int disband(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		Entity raw = EntityArgument.getEntity(ctx, "gremlow");
		// Naming any swarm member acts on its root, so the whole swarm is disbanded.
		GremlowEntity gremlow = raw instanceof GremlowEntity g ? g.swarmRoot() : null;
		if (gremlow == null) {
			ctx.getSource().sendFailure(Component.literal("That is not a Gremlow with a swarm."));
			return 0;
		}
		GremlowSwarm.disband(gremlow, GremlowSwarm.Cleanup.COMMAND);
		ctx.getSource().sendSuccess(() -> Component.literal("Swarm disbanded (no copies multiplied)."), true);
		return 1;
	}

	private static int start(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack source = ctx.getSource();
		// The infestation is centred on the block that contains the source position.
		var encounter = GremlowInfestation.create(source.getLevel(), BlockPos.containing(source.getPosition()));
		source.sendSuccess(() -> Component.literal("Hamelin infestation: " + encounter.describe()), true);
		return 1;
	}

	private static int status(CommandContext<CommandSourceStack> ctx) {
		var encounters = GremlowInfestation.get(ctx.getSource().getServer()).encounters();
		// With no encounters the loop below sends nothing more and the method returns 0, because
		// the result is the encounter count.
		if (encounters.isEmpty()) {
			ctx.getSource().sendSuccess(() -> Component.literal("No Hamelin infestations in this world."), false);
		}
		for (var encounter : encounters) {
			ctx.getSource().sendSuccess(() -> Component.literal(encounter.describe()), false);
		}
		return encounters.size();
	}
}
