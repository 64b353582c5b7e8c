/*
 * Builds the operator command tree under huntik artifact scrying_glass when commands are
 * registered, and sends every branch to the prophecy, moonlight, item, Quatrain Stone and
 * observatory code it drives. Player-facing branches read or change prophecy data through
 * ProphecyService and query MoonlightCondition at the target's eye position. The stone branch
 * writes a key into a QuatrainStoneBlockEntity only after both the block entity and the key are
 * confirmed. Observatory branches go through NostradamusObservatory in the command source's level.
 * Successful branches report through say and return 1, while rejected input sends a failure
 * message and returns 0.
 */
package com.jalmerel.command;

import com.jalmerel.block.entity.QuatrainStoneBlockEntity;
import com.jalmerel.prophecy.MoonlightCondition;
import com.jalmerel.prophecy.PlayerProphecyData;
import com.jalmerel.prophecy.ProphecyDefinition;
import com.jalmerel.prophecy.ProphecyRegistry;
import com.jalmerel.prophecy.ProphecyService;
import com.jalmerel.registry.ModItems;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /huntik artifact scrying_glass …} — operator controls over the Scrying Glass and the
 * moonlight/lore system (show a player's prophecy status, give the glass, test moonlight, list
 * prophecies, reveal or forget one for a player, point a stone at one, manage observatories).
 */
@net.neoforged.fml.common.EventBusSubscriber(modid = "huntik")
public final class ScryingGlassCommands {

    /**
     * Private constructor, since the class only holds static event and command handlers.
     */
    private ScryingGlassCommands() {}

    /**
     * Called through the EventBusSubscriber annotation; the whole tree is built as one expression
     * and registered once at the end.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The permission check sits on the artifact node, so every branch beneath it, observatory
        // ones included, needs level 2 while the huntik literal itself stays open; Brigadier
        // merges this huntik node with the one SeekerCommands registers.
        var layers = Commands.literal("huntik").then(Commands.literal("artifact")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("scrying_glass")

                // /huntik artifact scrying_glass status <player>
                .then(Commands.literal("status")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ScryingGlassCommands::status)))

                // /huntik artifact scrying_glass give <player>
                .then(Commands.literal("give")
                        .then(Commands.argument("player", EntityArgument.player()).executes(context -> {
                            ServerPlayer player = EntityArgument.getPlayer(context, "player");
                            ItemStack stack = new ItemStack(ModItems.NOSTRADAMUS_SCRYING_GLASS.get());
                            // When add reports that the stack did not fit, the stack is dropped
                            // near the player instead of being discarded.
                            if (!player.getInventory().add(stack)) {
                                player.drop(stack, false);
                            }
                            return say(context, "Gave Nostradamus' Scrying Glass to "
                                    + player.getName().getString() + ".");
                        })))

                // /huntik artifact scrying_glass moon <player>  — the live moonlight condition
                .then(Commands.literal("moon")
                        .then(Commands.argument("player", EntityArgument.player()).executes(context -> {
                            ServerPlayer player = EntityArgument.getPlayer(context, "player");
                            // Only the vertical component of the moon direction is used, printed
                            // as the moon height beside the computed condition.
                            Vec3 dir = MoonlightCondition.moonDirection(player.serverLevel());
                            var moon = MoonlightCondition.check(
                                    player.serverLevel(), player.getEyePosition());
                            // Day time modulo 24000 gives the tick within the current day, so a
                            // day time of 49000 prints as 1000.
                            return say(context, String.format(
                                    "Moonlight at %s's eyes: %s   (moon height %.2f, time %d, raining %s)",
                                    player.getName().getString(), moon, dir.y,
                                    player.serverLevel().getDayTime() % 24000L,
                                    player.serverLevel().isRaining()));
                        })))

                // /huntik artifact scrying_glass prophecies
                .then(Commands.literal("prophecies").executes(context -> {
                    // The count line is always sent first, and the command returns 1 even when the
                    // registry is empty.
                    say(context, "Registered prophecies: " + ProphecyRegistry.all().size());
                    for (ProphecyDefinition p : ProphecyRegistry.all()) {
                        // An empty associated quest is printed as "-" so the columns stay
                        // readable.
                        say(context, "  " + p.key() + "  lines " + p.lines()
                                + "  moonlight " + p.requiresMoonlight()
                                + "  source " + p.source()
                                + "  quest " + (p.associatedQuest().isEmpty() ? "-" : p.associatedQuest())
                                + "  flag " + p.discoveryFlag());
                    }
                    return 1;
                }))

                // /huntik artifact scrying_glass reveal <player> <key>
                .then(Commands.literal("reveal")
                        .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("prophecy", StringArgumentType.greedyString())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        ProphecyRegistry.all().stream().map(ProphecyDefinition::key), builder))
                                .executes(context -> {
                                    // The greedy prophecy argument takes the rest of the input,
                                    // spaces included, and is trimmed before the registry lookup;
                                    // its suggestions list every registered key.
                                    ServerPlayer player = EntityArgument.getPlayer(context, "player");
                                    ProphecyDefinition def = ProphecyRegistry.get(
                                            StringArgumentType.getString(context, "prophecy").trim());
                                    // A null lookup means the trimmed text matched no registered
                                    // key, so nothing is revealed and the command counts as
                                    // failed.
                                    if (def == null) {
                                        context.getSource().sendFailure(Component.literal("Unknown prophecy."));
                                        return 0;
                                    }
                                    // reveal returns true only when the prophecy was newly
                                    // revealed, and false selects the "Already revealed." reply.
                                    boolean fresh = ProphecyService.reveal(player, def);
                                    return say(context, fresh
                                            ? "Revealed " + def.key() + " for "
                                                    + player.getName().getString() + "."
                                            : "Already revealed.");
                                }))))

                // /huntik artifact scrying_glass forget <player> [key]   (reset one prophecy or everything)
                .then(Commands.literal("forget")
                        .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> {
                            // Without the optional key, forgetAll clears every prophecy and
                            // milestone for the player; the keyed branch below removes one.
                            ServerPlayer player = EntityArgument.getPlayer(context, "player");
                            ProphecyService.forgetAll(player);
                            return say(context, "Cleared every prophecy and milestone for "
                                    + player.getName().getString() + ".");
                        })
                        .then(Commands.argument("prophecy", StringArgumentType.greedyString())
                                .executes(context -> {
                                    ServerPlayer player = EntityArgument.getPlayer(context, "player");
                                    // The key is passed to forget after trimming, and its boolean
                                    // result picks which message is sent.
                                    String key = StringArgumentType.getString(context, "prophecy").trim();
                                    boolean removed = ProphecyService.forget(player, key);
                                    return say(context, removed ? "Forgotten." : "That player had not revealed it.");
                                }))))

                // /huntik artifact scrying_glass stone <pos> <key>   (point a Quatrain Stone)
                .then(Commands.literal("stone")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("prophecy", StringArgumentType.greedyString())
                                .executes(context -> {
                                    // getLoadedBlockPos throws a command syntax error for a
                                    // position that is not loaded, so the block entity lookup
                                    // below only runs on loaded chunks.
                                    BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
                                    String key = StringArgumentType.getString(context, "prophecy").trim();
                                    // The block entity is checked before the key, so a wrong
                                    // position is reported even when the key is also unknown.
                                    if (!(context.getSource().getLevel().getBlockEntity(pos)
                                            instanceof QuatrainStoneBlockEntity stone)) {
                                        context.getSource().sendFailure(Component.literal("No Quatrain Stone there."));
                                        return 0;
                                    }
                                    if (ProphecyRegistry.get(key) == null) {
                                        context.getSource().sendFailure(Component.literal("Unknown prophecy."));
                                        return 0;
                                    }
                                    // Reached only once the position holds a Quatrain Stone and
                                    // the key names a registered prophecy.
                                    stone.setProphecy(key);
                                    return say(context, "That Quatrain Stone now projects " + key + ".");
                                }))))

                // /huntik artifact scrying_glass observatory ...   (the treasure + its ward)
                .then(Commands.literal("observatory")
                        .then(Commands.literal("register")       // <id> <chest> <radius> [entrance]
                                .then(Commands.argument("id", StringArgumentType.word())
                                .then(Commands.argument("chest", BlockPosArgument.blockPos())
                                .then(Commands.argument("radius", IntegerArgumentType.integer(2, 48))
                                        .executes(context -> registerObservatory(context, null))
                                        .then(Commands.argument("entrance", BlockPosArgument.blockPos())
                                                .executes(context -> registerObservatory(
                                                        context, BlockPosArgument.getBlockPos(context, "entrance"))))))))
                        .then(Commands.literal("status").executes(ScryingGlassCommands::observatoryStatus))
                        .then(Commands.literal("bind_guardian")  // <id> <entity>
                                .then(Commands.argument("id", StringArgumentType.string())
                                .then(Commands.argument("entity", net.minecraft.commands.arguments.EntityArgument
                                        .entity()).executes(context -> {
                                    // The entity argument type resolves to exactly one entity, so
                                    // the selector cannot bind several at once.
                                    net.minecraft.world.entity.Entity entity =
                                            net.minecraft.commands.arguments.EntityArgument.getEntity(context, "entity");
                                    // bindGuardian returns null on success and otherwise a reason,
                                    // which is shown after "Not bound:".
                                    String error = com.jalmerel.prophecy.NostradamusObservatory.bindGuardian(
                                            context.getSource().getLevel(),
                                            StringArgumentType.getString(context, "id"), entity);
                                    // Any non-null reason means the binding was refused and the
                                    // command returns 0.
                                    if (error != null) {
                                        context.getSource().sendFailure(Component.literal("Not bound: " + error));
                                        return 0;
                                    }
                                    return say(context, "Bound " + entity.getName().getString()
                                            + " as an observatory guardian (concealed until provoked).");
                                }))))
                        .then(Commands.literal("reset_ward")     // <id>  — re-conceal for everyone + forgive intruders
                                .then(Commands.argument("id", StringArgumentType.string())
                                .executes(context -> {
                                    // The id here is parsed with string(), which also accepts a
                                    // quoted value, whereas register uses word(); byId returns
                                    // null when this dimension has no observatory by that id.
                                    var observatory = com.jalmerel.prophecy.NostradamusObservatory.get(
                                            context.getSource().getLevel()).byId(
                                                    StringArgumentType.getString(context, "id"));
                                    if (observatory == null) {
                                        context.getSource().sendFailure(Component.literal("No such observatory."));
                                        return 0;
                                    }
                                    // The ward is reset on the observatory found in the command
                                    // source's level, the same level it was looked up in.
                                    com.jalmerel.prophecy.NostradamusObservatory.resetWard(
                                            context.getSource().getLevel(), observatory, null);
                                    return say(context, "Ward reset: concealed again for everyone, "
                                            + "intruders forgiven, guardians at rest.");
                                }))))));
        // Registering the literal adds the full artifact subtree under huntik in the dispatcher.
        event.getDispatcher().register(layers);
    }

    /**
     * Sends a success message that is not broadcast to other operators, and returns 1 so lambdas
     * can return its result directly as the command result.
     */
    private static int say(CommandContext<CommandSourceStack> context, String message) {
        context.getSource().sendSuccess(() -> Component.literal(message), false);
        return 1;
    }

    /**
     * entrance is null when the optional entrance argument was omitted, which the report describes
     * as the ward parting on entering.
     */
    private static int registerObservatory(CommandContext<CommandSourceStack> context, BlockPos entrance)
            throws CommandSyntaxException {
        BlockPos chest = BlockPosArgument.getLoadedBlockPos(context, "chest");
        int radius = IntegerArgumentType.getInteger(context, "radius");
        String id = StringArgumentType.getString(context, "id");
        // The bounds form a cube of side 2·radius+1 centred on the chest; a chest at (10, 64, 10)
        // with radius 2 spans 8..12, 62..66 and 8..12.
        BoundingBox bounds = new BoundingBox(
                chest.getX() - radius, chest.getY() - radius, chest.getZ() - radius,
                chest.getX() + radius, chest.getY() + radius, chest.getZ() + radius);
        // register returns the observatory record, whose claimed flag is read for the report
        // below.
        var observatory = com.jalmerel.prophecy.NostradamusObservatory.register(
                context.getSource().getLevel(), id, bounds, chest, entrance);
        return say(context, "Observatory '" + id + "' registered: chest " + chest.toShortString()
                + ", ward radius " + radius + (entrance != null
                        ? ", concealed entrance " + entrance.toShortString()
                        : ", the ward parts on entering")
                + (observatory.claimed ? " (already claimed: not refilled)" : ""));
    }

    /**
     * Lists every observatory in the source's dimension with its chest, fill, claim, guardian,
     * reveal and intruder state.
     */
    private static int observatoryStatus(CommandContext<CommandSourceStack> context) {
        var all = com.jalmerel.prophecy.NostradamusObservatory.get(context.getSource().getLevel()).all();
        say(context, "Nostradamus observatories in this dimension: " + all.size());
        // Guardian counts are printed out of 3, and "(awake)" is added only when the guardians are
        // awake.
        for (var o : all) {
            say(context, "  " + o.id + "  chest " + o.chest.toShortString()
                    + "  filled " + o.filled + "  claimed " + o.claimed
                    + "  guardians " + o.guardians.size() + "/3"
                    + (o.guardiansAwake ? " (awake)" : "")
                    + "  revealed to " + o.revealedTo.size()
                    + "  intruders " + o.intruders.size());
        }
        // Returns the observatory count, so a dimension with none yields a command result of 0.
        return all.size();
    }

    /**
     * Prints the target player's revealed prophecies, lore, milestones and current moonlight
     * condition.
     */
    private static int status(CommandContext<CommandSourceStack> context)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        // The data is read once and every line below is built from this snapshot.
        PlayerProphecyData data = ProphecyService.data(player);
        // The header is sent directly rather than through say so that it can carry the aqua style.
        context.getSource().sendSuccess(() -> Component.literal("Nostradamus' Scrying Glass")
                .withStyle(ChatFormatting.AQUA), false);
        // Each empty collection prints "none", and otherwise its entries are joined with commas.
        say(context, "  Revealed prophecies: " + (data.revealed().isEmpty()
                ? "none" : String.join(", ", data.revealed())));
        say(context, "  Lore: " + (data.lore().isEmpty() ? "none" : String.join(", ", data.lore())));
        say(context, "  Milestones: " + (data.milestones().isEmpty()
                ? "none" : String.join(", ", data.milestones())));
        // Moonlight is checked at the target player's eyes, not at the command source's position.
        say(context, "  Moonlight here: " + MoonlightCondition.check(
                player.serverLevel(), player.getEyePosition()));
        return 1;
    }
}
