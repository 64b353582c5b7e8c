/*
 * Builds an operator-only "piedpipe" command tree at permission level 2 that reports and changes
 * Pied Pipe charm state and spawns a Relic Merchant. build() wires each subcommand to a static
 * handler, and each handler reads the command source and hands the work to PiedPipe,
 * PiedPipeResponses or ModEntities. Each handler's return value is the command result: the number
 * of Titans reported by status, otherwise 1 on success and 0 when nothing happened.
 */
package com.jalmerel.artifact.piedpipe;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.RelicMerchantEntity;
import com.jalmerel.registry.ModEntities;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PiedPipeCommands {
    private PiedPipeCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("piedpipe")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("status").executes(PiedPipeCommands::status))
                .then(Commands.literal("charm")
                        .then(Commands.argument("titan", EntityArgument.entity())
                                .executes(PiedPipeCommands::charm)))
                .then(Commands.literal("clear")
                        .then(Commands.argument("titan", EntityArgument.entity())
                                .executes(PiedPipeCommands::clear)))
                .then(Commands.literal("merchant")
                        .then(Commands.literal("spawn").executes(PiedPipeCommands::spawnMerchant)));
    }

    private static int status(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        Entity self = source.getEntity();
        source.sendSuccess(() -> Component.literal("Pied Pipe sessions playing: " + PiedPipe.sessions().size()
                + (self instanceof LivingEntity living
                ? "  (you: " + (PiedPipe.playing(living) ? "playing" : "not playing") + ")" : "")), false);
        int n = 0;
        // The box is the source position inflated by 24 on every axis, a 48-block cube, so a Titan
        // near a corner can be farther than 24 blocks in straight-line distance.
        for (TitanEntity titan : source.getLevel().getEntitiesOfClass(TitanEntity.class,
                new AABB(source.getPosition(), source.getPosition()).inflate(24.0))) {
            // A source that is not a living entity, such as the server console, passes null, so
            // describe gets no piper to report on.
            for (String line : PiedPipe.describe(titan, self instanceof LivingEntity living ? living : null)) {
                source.sendSuccess(() -> Component.literal(line), false);
            }
            n++;
        }
        if (n == 0) {
            source.sendSuccess(() -> Component.literal("No Titans within 24 blocks."), false);
        }
        // The result counts the Titans described, so it is 0 when the "No Titans" message was
        // sent.
        return n;
    }

    private static int charm(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Entity e = EntityArgument.getEntity(c, "titan");
        if (e instanceof TitanEntity titan) {
            // getPlayerOrException throws when the command is not run by a player, so charm needs
            // a player as piper even though it targets any Titan.
            LivingEntity piper = c.getSource().getPlayerOrException();
            PiedPipe.forceCharm(titan, piper);
            c.getSource().sendSuccess(() -> Component.literal(titan.definition().displayName()
                    + " is charmed (" + PiedPipeResponses.responseFor(titan)
                    + "). It breaks again shortly unless you keep playing."), true);
            return 1;
        }
        c.getSource().sendFailure(Component.literal("That is not a Titan."));
        return 0;
    }

    private static int clear(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Entity e = EntityArgument.getEntity(c, "titan");
        // The && short-circuits: PiedPipe.clear runs only for a Titan, and a non-Titan target gets
        // the same "not under the Pied Pipe" reply with result 0.
        boolean cleared = e instanceof TitanEntity titan && PiedPipe.clear(titan);
        c.getSource().sendSuccess(() -> Component.literal(cleared ? "Charm cleared."
                : "That Titan was not under the Pied Pipe."), true);
        return cleared ? 1 : 0;
    }

    private static int spawnMerchant(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        RelicMerchantEntity merchant = ModEntities.RELIC_MERCHANT.get().create(level);
        // When create returns null, the command returns 0 and sends no message.
        if (merchant == null) {
            return 0;
        }
        Vec3 pos = c.getSource().getPosition();
        merchant.moveTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
        // moveTo has to run first because the difficulty is read at the merchant's new block
        // position, and finalizeSpawn runs before addFreshEntity puts the merchant in the level.
        merchant.finalizeSpawn(level, level.getCurrentDifficultyAt(merchant.blockPosition()), MobSpawnType.COMMAND, null);
        level.addFreshEntity(merchant);
        c.getSource().sendSuccess(() -> Component.literal("Spawned a Relic Merchant."), true);
        return 1;
    }
}
