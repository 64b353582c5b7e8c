/*
 * Registers an operator-only command tree under /huntik titan sentry that places Sentry Triclops
 * guardians, lets players past story guardians, and hands out the Sentry Triclops amulet. Each
 * handler reads its Brigadier arguments, passes them to a public static helper or an inline entity
 * search, and reports through the command source. The observatory path depends on
 * NostradamusObservatory state: the observatory has to be registered first, and each new guardian
 * is added to the level before it is bound to that observatory. Successes pass true to
 * sendSuccess, so other operators also see them.
 */
package com.jalmerel.command;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.prophecy.NostradamusObservatory;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.canon.SentryPowers;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /huntik titan sentry ...}.
 *
 * <ul>
 *   <li>{@code nostradamus <name>} — guard a registered scrying-glass
 *       observatory (3 Sentry Triclops).</li>
 *   <li>{@code tesla} — place Tesla's guardian here.</li>
 *   <li>{@code authorize <player>} — mark nearby Tesla guardians as let
 *       through.</li>
 *   <li>{@code reward <player>} — grant the Sentry Triclops Amulet.</li>
 * </ul>
 */
@net.neoforged.fml.common.EventBusSubscriber(modid = "huntik")
public final class SentryCommands {

    private SentryCommands() {
    }

    /**
     * The permission check sits on the "sentry" node, so it gates all four subcommands. Brigadier
     * merges literal nodes that share a name, so other classes can add their own children under
     * "huntik" and "titan".
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        LiteralArgumentBuilder<CommandSourceStack> sentry = Commands.literal("sentry")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("nostradamus")
                        .then(Commands.argument("observatory", StringArgumentType.string())
                                .executes(SentryCommands::nostradamus)))
                .then(Commands.literal("tesla")
                        .executes(SentryCommands::tesla))
                .then(Commands.literal("authorize")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(SentryCommands::authorize)))
                .then(Commands.literal("reward")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(SentryCommands::reward)));
        dispatcher.register(Commands.literal("huntik")
                .then(Commands.literal("titan")
                        .then(sentry)));
    }

    /**
     * Returns the number of guardians spawned as the command result. A result of 0 still counts as
     * success, for example when the observatory already has three guardians. Only a negative
     * helper result is reported as a failure.
     */
    private static int nostradamus(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        String name = StringArgumentType.getString(ctx, "observatory");
        int spawned = spawnObservatoryGuardians(level, name);
        if (spawned < 0) {
            ctx.getSource().sendFailure(Component.literal(
                    "No observatory '" + name + "' (register it first: "
                            + "/huntik artifact scrying_glass observatory register ...)."));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal(
                spawned + " Sentry Triclops now guard observatory '" + name + "'."), true);
        return spawned;
    }

    /**
     * Spawns/restores up to three Sentry Triclops around a registered
     * observatory. Returns the number spawned, or -1 if the observatory
     * does not exist.
     */
    public static int spawnObservatoryGuardians(ServerLevel level, String observatory) {
        // A null result means no observatory is registered under this id, which the caller treats
        // as the -1 case.
        NostradamusObservatory.Observatory site = NostradamusObservatory.get(level).byId(observatory);
        if (site == null) {
            return -1;
        }
        // Guardians form a ring around the horizontal centre of the observatory bounds and stand
        // one block above the floor of those bounds.
        Vec3 center = AABB.of(site.bounds).getCenter();
        int spawned = 0;
        // The loop starts at the number of guardians already bound, so only the missing slots are
        // filled. With three or more bound it does not run and returns 0. The index also fixes
        // each slot's angle: slot 0 sits 3 blocks along +x, and slot 1, at 120°, sits at about
        // x−1.5, z+2.6. Each guardian faces 90° past its slot angle.
        for (int i = site.guardians.size(); i < 3; i++) {
            double angle = Math.PI * 2.0 * i / 3.0;
            TitanEntity guardian = ModEntities.titan(TitanDefinition.SENTRY_TRICLOPS)
                    .create(level);
            // If the entity cannot be created, the remaining slots are skipped and the count so
            // far is returned.
            if (guardian == null) {
                break;
            }
            guardian.moveTo(center.x + Math.cos(angle) * 3.0, site.bounds.minY() + 1,
                    center.z + Math.sin(angle) * 3.0,
                    (float) Math.toDegrees(angle) + 90f, 0f);
            guardian.finalizeSpawn(level, level.getCurrentDifficultyAt(guardian.blockPosition()),
                    MobSpawnType.STRUCTURE, null);
            guardian.configureAsWild();
            level.addFreshEntity(guardian);
            // The guardian is already in the level at this point. A non-null result from binding
            // therefore has to discard it, or an unbound entity would stay behind and not be
            // counted.
            if (NostradamusObservatory.bindGuardian(level, observatory, guardian) == null) {
                spawned++;
            } else {
                guardian.discard();
            }
        }
        return spawned;
    }

    private static int tesla(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        // The source position is floored to its containing block, and that block position is then
        // passed to the guardian configuration.
        BlockPos pos = BlockPos.containing(ctx.getSource().getPosition());
        TitanEntity guardian = spawnTeslaGuardian(level, pos);
        if (guardian == null) {
            ctx.getSource().sendFailure(Component.literal("Could not place a Sentry Triclops here."));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal(
                "A Sentry Triclops now guards Tesla's workshop here "
                        + "(authorize visitors with /huntik titan sentry authorize)."), true);
        return 1;
    }

    /** Places Tesla's story guardian at the given position. */
    public static TitanEntity spawnTeslaGuardian(ServerLevel level, BlockPos pos) {
        TitanEntity guardian = ModEntities.titan(TitanDefinition.SENTRY_TRICLOPS).create(level);
        if (guardian == null) {
            return null;
        }
        // Centres the entity on the block horizontally, at the block's floor height, with a fixed
        // yaw of 0.
        guardian.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        guardian.finalizeSpawn(level, level.getCurrentDifficultyAt(pos),
                MobSpawnType.STRUCTURE, null);
        // Story-guardian setup happens before the entity is added to the level, so it enters the
        // world already configured for this position.
        SentryPowers.configureTeslaGuardian(guardian, pos);
        level.addFreshEntity(guardian);
        return guardian;
    }

    private static int authorize(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ServerLevel level = ctx.getSource().getLevel();
        Vec3 around = ctx.getSource().getPosition();
        int count = 0;
        // Searches a 64-block cube centred on the command source (32 blocks in each direction).
        // Only Sentry Triclops flagged as story guardians are affected, so observatory guardians
        // nearby are left alone.
        for (CanonTitanEntity guardian : level.getEntitiesOfClass(CanonTitanEntity.class,
                new AABB(around, around).inflate(32.0),
                g -> g.definition() == TitanDefinition.SENTRY_TRICLOPS && g.isStoryGuardian())) {
            SentryPowers.authorize(guardian, player.getUUID());
            // Authorization alone would not stop a guardian that is already chasing this player,
            // so its current target is cleared as well.
            if (guardian.getTarget() == player) {
                guardian.setTarget(null);
            }
            count++;
        }
        // The count is copied into an effectively final local for the message lambda. A count of 0
        // is still reported as success.
        int authorized = count;
        ctx.getSource().sendSuccess(() -> Component.literal(
                authorized + " Sentry Triclops now let " + player.getName().getString()
                        + " pass."), true);
        return count;
    }

    private static int reward(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        grantAmulet(player);
        ctx.getSource().sendSuccess(() -> Component.literal("Gave "
                + player.getName().getString() + " a Sentry Triclops Amulet."), true);
        return 1;
    }

    /** Gives the player a Sentry Triclops amulet, dropping it if the inventory is full. */
    public static void grantAmulet(ServerPlayer player) {
        ItemStack stack = new ItemStack(ModItems.amulet(TitanDefinition.SENTRY_TRICLOPS));
        // If the inventory add reports failure, the stack is dropped at the player, so the amulet
        // is never silently lost.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
