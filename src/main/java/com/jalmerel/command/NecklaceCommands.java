/*
 * Registers operator commands for the Necklace of Tutankhamun and for nullifier control. Each
 * handler resolves the target player, finds the Necklace among that player's inventory slots, and
 * reads or changes its state through NullifierDominion, HeartCooldowns and NecklaceConfig.
 * Cooldowns are keyed by the Necklace's instance id and timed against overworld game time, so the
 * same clock applies in every dimension. Handlers return 1 or a count on success and 0 when they
 * refuse.
 */
package com.jalmerel.command;

import com.jalmerel.artifact.ArtifactScan;
import com.jalmerel.artifact.ArtifactSpellContainer;
import com.jalmerel.artifact.heart.HeartCooldowns;
import com.jalmerel.artifact.nullifier.NecklaceConfig;
import com.jalmerel.artifact.nullifier.NullifierDominion;
import com.jalmerel.artifact.nullifier.Nullifiers;
import com.jalmerel.artifact.nullifier.RedCometEvent;
import com.jalmerel.artifact.tutankhamun.TombOfTutankhamun;
import com.jalmerel.item.NecklaceOfTutankhamunItem;
import com.jalmerel.registry.ModItems;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /huntik artifact tutankhamun_necklace …} and {@code /huntik nullifier …}.
 *
 * <p>Release is done by target {@code <player>}.
 */
@net.neoforged.fml.common.EventBusSubscriber(modid = "huntik")
public final class NecklaceCommands {
    private NecklaceCommands() {}

    /**
     * Both the "artifact" and "nullifier" branches require permission level 2. They are registered
     * under the same "huntik" root literal, and Brigadier merges that root with the other command
     * classes' trees.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("huntik")
            .then(Commands.literal("artifact").requires(s -> s.hasPermission(2))
                .then(Commands.literal("tutankhamun_necklace")
                    .then(Commands.literal("status")
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(NecklaceCommands::status)))
                    .then(Commands.literal("activate")
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(NecklaceCommands::activate)))
                    .then(Commands.literal("release")
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(NecklaceCommands::release)))
                    .then(Commands.literal("targets")
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(NecklaceCommands::targets)))
                    .then(Commands.literal("loreslave_scan")
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(NecklaceCommands::loreslave)))
                    .then(Commands.literal("cooldown")
                        .then(Commands.argument("player", EntityArgument.player())
                            .then(Commands.argument("seconds", IntegerArgumentType.integer(0, 3600))
                                .executes(NecklaceCommands::cooldown))))
                    .then(Commands.literal("tomb")
                        .executes(ctx -> say(ctx, TombOfTutankhamun.describe(ctx.getSource().getLevel()))))
                    .then(Commands.literal("comet_stage")
                        .then(Commands.argument("stage", IntegerArgumentType.integer(0, 3))
                            .executes(ctx -> {
                                // The 0–3 bound on the argument limits the index to the first four
                                // Stage constants, in declaration order.
                                RedCometEvent.Stage stage = RedCometEvent.Stage.values()[
                                    IntegerArgumentType.getInteger(ctx, "stage")];
                                RedCometEvent.get(ctx.getSource().getServer()).setStage(stage);
                                return say(ctx, "Red Comet story stage: " + stage);
                            })))))
            .then(Commands.literal("nullifier").requires(s -> s.hasPermission(2))
                .then(Commands.literal("control")
                    .then(Commands.literal("status")
                        .then(Commands.argument("entity", EntityArgument.entity())
                            .executes(ctx -> {
                                Entity entity = EntityArgument.getEntity(ctx, "entity");
                                return say(ctx, entity.getName().getString() + ": "
                                    + NullifierDominion.describeEntity(entity));
                            }))))));
    }

    private static int say(CommandContext<CommandSourceStack> ctx, String text) {
        ctx.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * Scans every slot of the player inventory, including armor and offhand, and returns the first
     * Necklace as the live stack. It returns EMPTY when none is found.
     */
    private static ItemStack necklace(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof NecklaceOfTutankhamunItem) return stack;
        }
        return ItemStack.EMPTY;
    }

    private static int status(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ItemStack stack = necklace(player);
        // A player without a Necklace gets a null id and 0 remaining ticks, and is shown as "(not
        // carried)".
        UUID id = stack.isEmpty() ? null : NecklaceOfTutankhamunItem.ensureId(stack);
        long remaining = id == null ? 0
            : HeartCooldowns.get(player.getServer())
                .remaining(id, player.getServer().overworld().getGameTime());
        ctx.getSource().sendSuccess(() -> Component.literal("Necklace of Tutankhamun")
            .withStyle(ChatFormatting.GREEN), false);
        say(ctx, "  Holder: " + player.getName().getString()
            + "   Artifact instance: " + (id == null ? "(not carried)" : id)
            + "   Cooldown: " + (remaining / 20) + "s");
        say(ctx, "  Energy " + NecklaceConfig.energyCost() + "   channel 2s   range "
            + (int) NecklaceConfig.controlRange() + "   command range "
            + (int) NecklaceConfig.commandRange() + "   cap " + NecklaceConfig.maxNullifiers()
            + " (greater " + NecklaceConfig.maxGreater() + ")   "
            + (NecklaceConfig.durationTicks() / 20) + "s / greater "
            + (NecklaceConfig.greaterDurationTicks() / 20) + "s   cooldown "
            + (NecklaceConfig.cooldownTicks() / 20) + "s");
        for (String line : NullifierDominion.describe(
                player.getServer(), player.getUUID())) {
            say(ctx, "  " + line);
        }
        return 1;
    }

    private static int activate(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ItemStack stack = necklace(player);
        if (stack.isEmpty()) {
            ItemStack given = new ItemStack(
                ModItems.NECKLACE_OF_TUTANKHAMUN.get());
            if (!player.getInventory().add(given)) {
                ctx.getSource().sendFailure(Component.literal("No room for the Necklace."));
                return 0;
            }
            // A successful add can move the given stack's contents into a slot and leave the local
            // copy empty. The Necklace is looked up again so the live inventory stack is what gets
            // activated.
            stack = necklace(player);
        }
        // Admin path: no channel, no Energy.
        return say(ctx, "Dominion (no channel, no Energy): "
            + NullifierDominion.activate(player, stack,
                NecklaceOfTutankhamunItem.ensureId(stack), 0));
    }

    private static int release(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        NullifierDominion.end(player.getServer(), player.getUUID(), "admin release");
        return say(ctx, "Dominion ended for " + player.getName().getString() + " (cooldown started).");
    }

    private static int cooldown(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ItemStack stack = necklace(player);
        if (stack.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("That player carries no Necklace."));
            return 0;
        }
        int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
        // The expiry is stored as an absolute overworld tick. The 20L makes the sum long, and 0
        // seconds gives an expiry equal to now.
        HeartCooldowns.get(player.getServer()).set(
            NecklaceOfTutankhamunItem.ensureId(stack),
            player.getServer().overworld().getGameTime() + seconds * 20L);
        // The vanilla item cooldown is set as well, so the player's own tracker blocks and shows
        // the same delay as the stored expiry.
        player.getCooldowns().addCooldown(stack.getItem(), seconds * 20);
        return say(ctx, "Necklace cooldown set to " + seconds + "s.");
    }

    private static int targets(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        double range = NecklaceConfig.controlRange();
        // The bounding box is inflated by the range to collect candidates, and the
        // squared-distance test then trims them to a sphere. With a range of 16, an entity at a
        // box corner about 22 blocks away is dropped. The player is always left out.
        List<LivingEntity> found = player.serverLevel().getEntitiesOfClass(
            LivingEntity.class, player.getBoundingBox().inflate(range),
            e -> e != player && Nullifiers.isNullifier(e)
                && e.distanceToSqr(player) <= range * range);
        say(ctx, "Nullifiers within " + (int) range + " blocks: " + found.size());
        for (LivingEntity e : found) {
            say(ctx, String.format("  %s  %.1fm  %s", e.getName().getString(),
                e.distanceTo(player), NullifierDominion.describeEntity(e)));
        }
        // Returning the count as the command result means 0 when no nullifier is in range.
        return found.size();
    }

    private static int loreslave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // The start call returns false when the scan does not start; this handler reports that as
        // a success line, not a failure.
        boolean started = ArtifactScan.start(player,
            ArtifactSpellContainer.TomeType.LORESLAVE, true,
            ModItems.NECKLACE_OF_TUTANKHAMUN.get());
        return say(ctx, started ? "Loreslave analysis of the Necklace started."
            : "No Necklace carried (or a scan is already running).");
    }
}
