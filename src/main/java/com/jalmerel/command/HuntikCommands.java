/*
 * Builds and registers the Brigadier command tree rooted at /huntik, plus six separate top-level
 * command trees supplied by other classes. The NeoForge command-registration event calls register
 * once, which puts all builders together and hands them to the dispatcher. Every executes target
 * below is a static handler that reads its arguments from the CommandContext and acts on the
 * player through SeekerManager, the world generator or the structure placers. Handlers return 0 on
 * failure and a positive count on success, which Brigadier uses as the command result. Most
 * subcommands are gated behind permission level 2, and showRootHelp hides the matching help lines
 * with the same check.
 */
package com.jalmerel.command;

import com.jalmerel.artifact.heart.HeartCommands;
import com.jalmerel.artifact.piedpipe.PiedPipeCommands;
import com.jalmerel.artifact.solomon.TaoVaultCommands;
import com.jalmerel.artifact.vladspear.VladSpearCommands;
import com.jalmerel.companion.CompanionCommands;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionAdminCommands;
import com.jalmerel.npc.ai.SeekerAiCommands;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.SpellCasting;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanService;
import com.jalmerel.titan.adamastor.AdamastorCommands;
import com.jalmerel.titan.behemoth.BehemothCommands;
import com.jalmerel.titan.gremlow.GremlowCommands;
import com.jalmerel.world.WorldStructureService;
import com.jalmerel.world.city.CityPlacer;
import com.jalmerel.world.structure.ForcedStructurePlacer;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Registers the /huntik command tree with its admin and test subcommands.
 */
@EventBusSubscriber(modid = "huntik")
public final class HuntikCommands {
    /**
     * Private constructor so the class is never instantiated; everything is static and reached
     * through the event subscription.
     */
    private HuntikCommands() {
    }

    /**
     * Picked up through the EventBusSubscriber annotation on the class, so this runs each time the
     * server rebuilds its command dispatcher, for example on start or on a datapack reload.
     */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Assembles the subtrees bottom-up because each then() call needs a finished child builder:
     * spells, titans and structures nest under test, and test, the two unlimited toggles and the
     * structure tools then hang off root.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Under /huntik test spells: the bare literal prints help, and give and book accept the
        // extra word all while cast does not, as passed to spellArgument.
        var spells = Commands.literal("spells")
                .executes(HuntikCommands::showHelp)
                .then(Commands.literal("kit").executes(HuntikCommands::giveKit))
                .then(Commands.literal("refill").executes(HuntikCommands::refillEnergy))
                .then(Commands.literal("list").executes(HuntikCommands::listSpells))
                .then(Commands.literal("give").then(spellArgument(true).executes(HuntikCommands::giveSpell)))
                .then(Commands.literal("book").then(spellArgument(true).executes(HuntikCommands::giveBook)))
                .then(Commands.literal("cast").then(spellArgument(false).executes(HuntikCommands::castSpell)));
        // Under /huntik test titans: spawn takes a titan id or all, and clear recalls the caller's
        // owned Titans.
        var titans = Commands.literal("titans")
                .executes(HuntikCommands::showTitanHelp)
                .then(Commands.literal("kit").executes(HuntikCommands::giveTitanKit))
                .then(Commands.literal("list").executes(HuntikCommands::listTitans))
                .then(Commands.literal("clear").executes(HuntikCommands::clearTitans))
                .then(Commands.literal("spawn").then(titanArgument().executes(HuntikCommands::spawnTitan)));
        // Test-only placement of the three fixed structures listed in structureArgument, which is
        // separate from the forced placement under /huntik structure.
        var structures = Commands.literal("structures")
                .executes(HuntikCommands::showStructureHelp)
                .then(Commands.literal("place").then(structureArgument().executes(HuntikCommands::placeStructure)));
        var test = Commands.literal("test")
                .then(spells).then(titans).then(structures);
        // With no word the command flips the stored flag; on and off set it outright, and status
        // only reports it.
        var unlimitedTitans = Commands.literal("unlimitedtitans")
                .executes(HuntikCommands::toggleUnlimitedTitans)
                .then(Commands.literal("on").executes(ctx -> setUnlimitedTitans(ctx, true)))
                .then(Commands.literal("off").executes(ctx -> setUnlimitedTitans(ctx, false)))
                .then(Commands.literal("status").executes(HuntikCommands::showUnlimitedTitansStatus));
        // The bare form toggles inline by reading the current flag and passing its negation, which
        // gives the same behaviour as toggleUnlimitedTitans without a separate handler.
        var unlimitedSpells = Commands.literal("unlimitedspells")
                .executes(ctx -> setUnlimitedSpells(ctx,
                        !SeekerManager.hasUnlimitedSpells(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("on").executes(ctx -> setUnlimitedSpells(ctx, true)))
                .then(Commands.literal("off").executes(ctx -> setUnlimitedSpells(ctx, false)))
                .then(Commands.literal("status").executes(HuntikCommands::showUnlimitedSpellsStatus));
        // The bare /huntik prints help; faction, companion, seeker AI and heart subtrees come from
        // their own classes and carry whatever permission rules those builders set.
        var root = Commands.literal("huntik")
                .executes(HuntikCommands::showRootHelp)
                .then(FactionAdminCommands.build())
                .then(CompanionCommands.build())
                .then(SeekerAiCommands.build())
                .then(HeartCommands.build())
                // Operator-only structure tools: locate, place and repair.
                .then(Commands.literal("structure")
                        .requires(stack -> stack.hasPermission(2))
                        .then(Commands.literal("locate")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                ForcedStructurePlacer.NAMES, builder))
                                        .executes(HuntikCommands::locateStructure)))
                        .then(Commands.literal("place")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                ForcedStructurePlacer.NAMES, builder))
                                        .executes(ctx -> placeForced(ctx, null))
                                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                                .executes(ctx -> placeForced(ctx,
                                                        BlockPosArgument.getLoadedBlockPos(ctx, "pos"))))))
                        // Rebuilds the parts of the nearest structure world generation skipped.
                        .then(Commands.literal("repair")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                ForcedStructurePlacer.NAMES, builder))
                                        .executes(HuntikCommands::repairStructure))))
                .then(Commands.literal("maxlevel").requires(stack -> stack.hasPermission(2)).executes(HuntikCommands::setMaximumLevel))
                .then(Commands.literal("energyrefill").requires(stack -> stack.hasPermission(2)).executes(HuntikCommands::refillEnergy))
                .then(unlimitedTitans.requires(stack -> stack.hasPermission(2)))
                .then(unlimitedSpells.requires(stack -> stack.hasPermission(2)))
                .then(test.requires(stack -> stack.hasPermission(2)));
        // The root is registered first, then six independent top-level commands built elsewhere;
        // each becomes its own literal at the top of the dispatcher, not a child of /huntik.
        dispatcher.register(root);
        dispatcher.register(TaoVaultCommands.build());
        dispatcher.register(PiedPipeCommands.build());
        dispatcher.register(VladSpearCommands.build());
        dispatcher.register(AdamastorCommands.build());
        dispatcher.register(BehemothCommands.build());
        dispatcher.register(GremlowCommands.build());
    }

    /** Finds the nearest Huntik structure of the given name and reports a clickable position. */
    private static int locateStructure(CommandContext<CommandSourceStack> context) {
        // Resolves a Huntik structure by name, prefers a remembered city position for the City of
        // Secrets, otherwise asks the chunk generator, and answers with coordinates the player can
        // click to fill in a teleport command.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        // Lowercased so the registry key and the equality checks below match whatever case the
        // player typed.
        String name = StringArgumentType.getString(context, "name").toLowerCase(Locale.ROOT);
        // Translation key structure.huntik.<name> supplies the display label, which is used only
        // in chat messages and not in the lookup.
        String label = net.minecraft.network.chat.Component.translatable("structure.huntik." + name)
                .getString();
        // The village gets a fixed label instead of its translation.
        if ("village".equals(name)) {
            label = "Huntik village";
        }
        // Looks the name up in the structure registry under the huntik namespace; an empty result
        // means no such structure exists, and the valid names are listed from
        // ForcedStructurePlacer.NAMES.
        Optional<net.minecraft.core.Holder.Reference<Structure>> holder = level.registryAccess()
                .registryOrThrow(Registries.STRUCTURE)
                .getHolder(ResourceKey.create(Registries.STRUCTURE,
                        ResourceLocation.fromNamespaceAndPath("huntik", name)));
        if (holder.isEmpty()) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(
                    "Unknown Huntik structure '" + name + "'. Options: "
                            + String.join(", ", ForcedStructurePlacer.NAMES)));
            return 0;
        }

        // Search origin is the source's block position, so a command run from the console or a
        // command block searches from that source's position.
        BlockPos origin = BlockPos.containing(source.getPosition());
        // For the City of Secrets a known city within 1024 blocks is preferred;
        // otherwise the generator is searched, falling back to the known city.
        BlockPos pos = null;
        boolean city = "city_of_secrets".equals(name);
        BlockPos known = city ? CityPlacer.nearestKnown(level, origin) : null;
        // The squared distance is compared against 1024 squared, 1,048,576, which avoids a square
        // root; a known city at (600, y, 800) is exactly 1000 blocks away horizontally and passes,
        // while one at (800, y, 800) is about 1131 away and fails.
        if (known != null && known.distSqr(origin) < (double) (1024 * 1024)) {
            pos = known;
        }
        if (pos == null) {
            // The city search uses a smaller radius of 40 than the 100 used for other structures;
            // both are passed as-is to the generator's nearest-structure search.
            var radius = city ? 40 : 100;
            var result = level.getChunkSource().getGenerator()
                    .findNearestMapStructure(level, HolderSet.direct(holder.get()),
                    origin, radius, false);
            // The generator returns null when nothing lies within the radius; otherwise the first
            // element of its pair is the position.
            if (result != null) {
                pos = result.getFirst();
            }
        }
        // A known city that failed the 1024-block test is still used as a last resort when the
        // generator found nothing, so the player gets a far city rather than no answer.
        if (pos == null) {
            pos = known;
        }
        // Only reached when both the known-city path and the generator found nothing; the hint
        // differs for the city and for other structures.
        if (pos == null) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(
                    "No " + label + " found nearby" + (city
                    ? " (it only appears on ocean coasts)."
                    : " (this dimension may not have any).")));
            return 0;
        }

        // Copied into final locals because the lambdas below can only capture effectively final
        // variables, and pos and label were reassigned above.
        final BlockPos found = pos;
        final String structureLabel = label;
        // Horizontal distance only: found's Y is replaced by the origin's Y before measuring, so
        // from (0, 64, 0) to a structure at (300, 20, 400) the result is floor(500.0) = 500.
        int distance = Mth.floor(Math.sqrt(origin.distSqr(
                new BlockPos(found.getX(), origin.getY(), found.getZ()))));
        // The green bracketed text shows x, ~, z and, on click, puts /tp @s x ~ z in the chat box
        // without running it, because the action is SUGGEST_COMMAND.
        var coords = ComponentUtils.wrapInSquareBrackets(net.minecraft.network.chat.Component.literal(
                        found.getX() + ", ~, " + found.getZ()))
                .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                                net.minecraft.network.chat.ClickEvent.Action.SUGGEST_COMMAND,
                                "/tp @s " + found.getX() + " ~ " + found.getZ()))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                net.minecraft.network.chat.Component.literal("Click to teleport"))));
        // The false argument keeps this reply from being broadcast to other operators.
        source.sendSuccess(() -> net.minecraft.network.chat.Component
                .literal("The nearest " + structureLabel + " is at ").append(coords)
                .append(net.minecraft.network.chat.Component.literal(" (" + distance + " blocks away)")), false);
        // 1 signals success to Brigadier; the failure paths above return 0.
        return 1;
    }

    /**
     * Places a Huntik structure at the given position, or on the ground below
     * the command source when no position is given.
     */
    private static int placeForced(CommandContext<CommandSourceStack> context,
                                   @Nullable BlockPos target) {
        // Places a named structure through ForcedStructurePlacer, with target being null when no
        // pos argument was given.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        String name = StringArgumentType.getString(context, "name").toLowerCase(Locale.ROOT);

        // Without a target the source's own block position is used, and only its X and Z matter
        // because groundY is computed separately.
        BlockPos pos = target != null ? target : BlockPos.containing(source.getPosition());
        // With a target the structure's ground is one below it so it stands at the target's Y:
        // target Y 70 gives groundY 69. Without one, ForcedStructurePlacer.groundAt chooses the
        // ground at the source's column.
        int groundY = target != null
                ? target.getY() - 1
                : ForcedStructurePlacer.groundAt(level, pos.getX(), pos.getZ());
        // The placer returns an Optional failure message; an empty Optional means the structure
        // was placed.
        var failure = ForcedStructurePlacer.place(level, name, pos, groundY);
        if (failure.isPresent()) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(failure.get()));
            return 0;
        }
        // Reports groundY + 1, the Y the structure stands on, so in the example above the message
        // shows 70; true also broadcasts it to other operators.
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "Placed " + name + " at " + pos.getX() + " " + (groundY + 1) + " " + pos.getZ()), true);
        return 1;
    }

    /** Finds the nearest named structure and rebuilds the chunks world generation skipped. */
    private static int repairStructure(CommandContext<CommandSourceStack> context) {
        // Finds the nearest generated instance of the named structure and asks
        // ForcedStructurePlacer to rebuild the chunks world generation skipped.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        String name = StringArgumentType.getString(context, "name").toLowerCase(Locale.ROOT);

        // Same registry lookup as locateStructure: an unknown name fails with the list of valid
        // names before any world search runs.
        Optional<net.minecraft.core.Holder.Reference<Structure>> holder = level.registryAccess()
                .registryOrThrow(Registries.STRUCTURE)
                .getHolder(ResourceKey.create(Registries.STRUCTURE,
                        ResourceLocation.fromNamespaceAndPath("huntik", name)));
        if (holder.isEmpty()) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(
                    "Unknown Huntik structure '" + name + "'. Options: "
                            + String.join(", ", ForcedStructurePlacer.NAMES)));
            return 0;
        }

        BlockPos origin = BlockPos.containing(source.getPosition());
        // Always searches with radius 100 and does not consult the known-city list, so a City of
        // Secrets is repaired only if the generator itself finds one.
        var result = level.getChunkSource().getGenerator()
                .findNearestMapStructure(level, HolderSet.direct(holder.get()), origin, 100, false);
        if (result == null) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(
                    "No " + name + " found nearby to repair."));
            return 0;
        }
        final BlockPos found = result.getFirst();

        // Sent before the repair runs because the repair loads chunks and may take noticeable
        // time; the player sees this first.
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "Repairing " + name + " near " + found.getX() + ", " + found.getZ()
                        + " - loading its chunks, this may take a moment."), true);
        // The result has two optional sides: the right side carries a failure message and the left
        // side the number of chunks rebuilt.
        var repaired = ForcedStructurePlacer.repair(level, holder.get().value(), found);
        var failure = repaired.right();
        if (failure.isPresent()) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(failure.get()));
            return 0;
        }
        // A missing count is treated as 0, which takes the already-whole branch rather than
        // reporting zero chunks rebuilt.
        int chunks = repaired.left().orElse(0);
        if (chunks == 0) {
            source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    "That " + name + " is already whole: none of it lay outside the range world generation can build.")
                    .withStyle(ChatFormatting.GREEN), true);
            return 1;
        }
        // Pluralises by count: 1 gives chunk, 3 gives chunks.
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "Rebuilt " + chunks + " chunk" + (chunks == 1 ? "" : "s") + " of " + name
                        + " that world generation had skipped.").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Lists the /huntik subcommands; every line after faction is shown only at permission level 2,
     * the same level the corresponding subtrees require in register.
     */
    private static int showRootHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal("Huntik commands:")
                .withStyle(ChatFormatting.AQUA), false);
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik faction - create and manage a player faction"), false);
        if (source.hasPermission(2)) source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik structure locate <name> - find the nearest Huntik structure (village, city_of_secrets, ...)"), false);
        if (source.hasPermission(2)) source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik structure place <name> [x y z] - place any Huntik structure anywhere"), false);
        if (source.hasPermission(2)) source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik structure repair <name> - rebuild the parts of the nearest one world generation skipped"), false);
        if (source.hasPermission(2)) source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik maxlevel - set your Seeker level to the maximum"), false);
        if (source.hasPermission(2)) source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik energyrefill - refill your Seeker Energy"), false);
        if (source.hasPermission(2)) source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik unlimitedtitans [on|off|status] - toggle unlimited Titan bonds and active summons"), false);
        if (source.hasPermission(2)) source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik unlimitedspells [on|off|status] - toggle casting spells with no Energy cost and no cooldown"), false);
        if (source.hasPermission(2)) source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik companion <info|recruit|dismiss|trust|awakening|seeker|level|home|revive|list|spawn> - recruit system admin tools"), false);
        if (source.hasPermission(2)) source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik test ... - existing spell, Titan, and structure test commands"), false);
        return 1;
    }

    /**
     * Passes Integer.MAX_VALUE as XP to SeekerManager.addSeekerXp, then returns the player's
     * resulting Seeker level as the command result.
     */
    private static int setMaximumLevel(CommandContext<CommandSourceStack> context)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // getPlayerOrException throws CommandSyntaxException when the source is not a player,
        // which Brigadier reports as a command error; every player-only handler below relies on
        // this.
        ServerPlayer player = context.getSource().getPlayerOrException();
        SeekerManager.addSeekerXp(player, Integer.MAX_VALUE);
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Seeker level set to the maximum: 100."), true);
        return SeekerManager.level(player);
    }

    /**
     * Reads the current flag and writes its negation through setUnlimitedTitans, so the
     * confirmation message comes from one place.
     */
    private static int toggleUnlimitedTitans(CommandContext<CommandSourceStack> context)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        boolean enabled = !SeekerManager.hasUnlimitedTitans(player);
        return setUnlimitedTitans(context, enabled);
    }

    /**
     * Stores the flag through SeekerManager and confirms in the action bar, since true is passed
     * to displayClientMessage.
     */
    private static int setUnlimitedTitans(CommandContext<CommandSourceStack> context, boolean enabled)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        SeekerManager.setUnlimitedTitans(player, enabled);
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Unlimited Titan bonds and active summons: " + (enabled ? "ON" : "OFF") + "."), true);
        return 1;
    }

    /**
     * Read-only: reports the stored flag without changing it.
     */
    private static int showUnlimitedTitansStatus(CommandContext<CommandSourceStack> context)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        boolean enabled = SeekerManager.hasUnlimitedTitans(player);
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Unlimited Titans is currently " + (enabled ? "ON" : "OFF") + "."), true);
        return 1;
    }

    /**
     * Shared by the on, off and bare toggle forms of unlimitedspells; the bare form computes
     * enabled from the current flag before calling here.
     */
    private static int setUnlimitedSpells(CommandContext<CommandSourceStack> context, boolean enabled)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        SeekerManager.setUnlimitedSpells(player, enabled);
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Unlimited spells (no Energy cost, no cooldown): " + (enabled ? "ON" : "OFF") + "."), true);
        return 1;
    }

    /**
     * Read-only: reports the stored unlimited-spells flag.
     */
    private static int showUnlimitedSpellsStatus(CommandContext<CommandSourceStack> context)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        boolean enabled = SeekerManager.hasUnlimitedSpells(player);
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Unlimited spells is currently " + (enabled ? "ON" : "OFF") + "."), true);
        return 1;
    }

    /**
     * Builds the spell-name argument with suggestions taken from SpellDefinition ids; allowAll
     * decides whether all is offered, true for give and book and false for cast.
     */
    private static com.mojang.brigadier.builder.RequiredArgumentBuilder<CommandSourceStack, String>
            spellArgument(boolean allowAll) {
        return Commands.argument("spell", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        java.util.Arrays.stream(SpellDefinition.values())
                                .map(SpellDefinition::id)
                                .filter(id -> allowAll || !id.equals("all"))
                                .collect(java.util.stream.Collectors.toCollection(() -> {
                                    var values = new java.util.ArrayList<String>();
                                    java.util.Arrays.stream(SpellDefinition.values())
                                            .map(SpellDefinition::id).forEach(values::add);
                                    if (allowAll) values.add("all");
                                    return values;
                                })), builder));
    }

    /**
     * Builds the titan-name argument; its suggestions come from TitanDefinition ids plus all,
     * which spawnTitan handles as a special case.
     */
    private static com.mojang.brigadier.builder.RequiredArgumentBuilder<CommandSourceStack, String>
            titanArgument() {
        return Commands.argument("titan", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        java.util.Arrays.stream(TitanDefinition.values()).map(TitanDefinition::id)
                                .collect(java.util.stream.Collectors.toCollection(() -> {
                                    var values = new java.util.ArrayList<String>();
                                    java.util.Arrays.stream(TitanDefinition.values())
                                            .map(TitanDefinition::id).forEach(values::add);
                                    values.add("all");
                                    return values;
                                })), builder));
    }

    /**
     * Suggestions here are fixed to the three names placeStructure's switch understands; any other
     * word still parses and is rejected there.
     */
    private static com.mojang.brigadier.builder.RequiredArgumentBuilder<CommandSourceStack, String>
            structureArgument() {
        return Commands.argument("structure", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        java.util.List.of("dante_house", "metagolem_graveyard",
                                "professors_castle"), builder));
    }

    /**
     * Prints the one usage line for the test structure command.
     */
    private static int showStructureHelp(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik test structures place <dante_house|metagolem_graveyard|professors_castle>"), false);
        return 1;
    }

    /**
     * Maps the word to a WorldStructureService id and places it for testing at the player, with
     * the success message saying ahead of you.
     */
    private static int placeStructure(CommandContext<CommandSourceStack> context)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String value = StringArgumentType.getString(context, "structure").toLowerCase(Locale.ROOT);
        // Unrecognised names yield null rather than throwing, so the next check can send a
        // readable failure.
        var id = switch (value) {
            case "dante_house" -> WorldStructureService.DANTE_HOUSE;
            case "metagolem_graveyard" -> WorldStructureService.METAGOLEM_GRAVEYARD;
            case "professors_castle" -> WorldStructureService.PROFESSOR_CASTLE;
            default -> null;
        };
        if (id == null) {
            context.getSource().sendFailure(net.minecraft.network.chat.Component.literal(
                    "Unknown supplied structure '" + value + "'."));
            return 0;
        }
        // placeForTesting reports failure as false, and the details are left to the server log
        // named in the message.
        if (!WorldStructureService.placeForTesting(player.serverLevel(), id, player)) {
            context.getSource().sendFailure(net.minecraft.network.chat.Component.literal(
                    "Could not place " + value + ". Check latest.log."));
            return 0;
        }
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Placed " + value + " ahead of you."), false);
        return 1;
    }

    /**
     * Help for the spell test subtree, shown when /huntik test spells is run with no further word.
     */
    private static int showHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal("Huntik spell test commands:")
                .withStyle(ChatFormatting.AQUA), false);
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik test spells kit - unlock and give all reusable spells"), false);
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik test spells give <spell|all> - unlock and give reusable spell items"), false);
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik test spells book <spell|all> - give learning-test books only"), false);
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik test spells cast <spell> - unlock, refill Energy, and cast immediately"), false);
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik test spells refill - refill Seeker Energy"), false);
        return 1;
    }

    /**
     * Grants every spell for testing, gives each spell item only if the player lacks one, then
     * refills Energy; the message counts only the items actually added.
     */
    private static int giveKit(CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        int itemsGiven = 0;
        for (SpellDefinition spell : SpellDefinition.values()) {
            SeekerManager.grantSpellForTesting(player, spell);
            // giveIfMissing returns true only when it handed out an item, so a player who already
            // holds every spell item gets 0 missing items added.
            if (giveIfMissing(player, ModItems.spell(spell))) itemsGiven++;
        }
        // Passes a fixed large amount to SeekerManager.restoreEnergy; the same value is used by
        // the titan kit, cast and refill handlers.
        SeekerManager.restoreEnergy(player, 1_000_000);
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Spell test kit ready: all " + SpellDefinition.values().length
                        + " unlocked, " + itemsGiven + " missing items added, Energy refilled."), true);
        return 1;
    }

    /**
     * Help for the titan test subtree, shown when /huntik test titans is run alone.
     */
    private static int showTitanHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal("Huntik Titan test commands:")
                .withStyle(ChatFormatting.AQUA), false);
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik test titans kit - give all amulets and refill Energy"), false);
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik test titans spawn <titan|all> - create animation-test companions"), false);
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "/huntik test titans clear - remove your summoned test Titans"), false);
        return 1;
    }

    /**
     * Gives each TitanDefinition's amulet if missing and refills Energy; returns the total number
     * of titan definitions, not the number of amulets actually added.
     */
    private static int giveTitanKit(CommandContext<CommandSourceStack> context)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        for (TitanDefinition titan : TitanDefinition.values()) giveIfMissing(player, ModItems.amulet(titan));
        SeekerManager.restoreEnergy(player, 1_000_000);
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Titan test kit ready: all amulets added and Energy refilled."), true);
        return TitanDefinition.values().length;
    }

    /**
     * Lists all titan ids, including ones that are not summonable, and returns how many there are.
     */
    private static int listTitans(CommandContext<CommandSourceStack> context) {
        String ids = java.util.Arrays.stream(TitanDefinition.values())
                .map(TitanDefinition::id)
                .collect(java.util.stream.Collectors.joining(", "));
        context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(ids), false);
        return TitanDefinition.values().length;
    }

    /**
     * Spawns test companions either for one titan id or for every summonable titan, each laid out
     * in a grid in front of the player.
     */
    private static int spawnTitan(CommandContext<CommandSourceStack> context)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String id = StringArgumentType.getString(context, "titan").toLowerCase(Locale.ROOT);
        // all is checked before byId, so it never reaches the lookup; index advances only for
        // summonable titans, giving a dense grid with no empty slots, and its final value becomes
        // the command result.
        if (id.equals("all")) {
            int index = 0;
            for (TitanDefinition titan : TitanDefinition.values())
                if (titan.isSummonable()) spawnTestingTitan(player, titan, index++);
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "Spawned all currently summonable animation-test Titans."), true);
            return index;
        }
        // An unknown id sends a failure that points to the list command and returns 0.
        TitanDefinition titan = TitanDefinition.byId(id).orElse(null);
        if (titan == null) {
            context.getSource().sendFailure(net.minecraft.network.chat.Component.literal(
                    "Unknown Titan '" + id + "'. Use /huntik test titans list."));
            return 0;
        }
        // Checked here as well as inside spawnTestingTitan so the player gets a message instead of
        // a silent no-op.
        if (!titan.isSummonable()) {
            context.getSource().sendFailure(net.minecraft.network.chat.Component.literal(
                    titan.displayName() + " is not summonable yet."));
            return 0;
        }
        spawnTestingTitan(player, titan, 0);
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Spawned " + titan.displayName() + " for animation testing."), true);
        return 1;
    }

    /**
     * Creates the entity or entities for one titan at grid slot `slot`, owned by and configured
     * for the player.
     */
    private static void spawnTestingTitan(ServerPlayer player, TitanDefinition titan, int slot) {
        if (!titan.isSummonable()) return;
        ServerLevel level = player.serverLevel();
        // Five columns per row: slot 7 gives column 2 and row 1.
        int column = slot % 5, row = slot / 5;
        // Columns are centred on the player at 7-block spacing, offsets -14, -7, 0, 7 and 14; rows
        // start 6 blocks toward +Z and step 8. Slot 7 therefore lands at x + 0, z + 14.
        double x = player.getX() + (column - 2) * 7.0, z = player.getZ() + 6.0 + row * 8.0;
        // STRIX spawns as a group of three; every other titan spawns once.
        int count = titan == TitanDefinition.STRIX ? 3 : 1;
        for (int index = 0; index < count; index++) {
            TitanEntity entity = ModEntities.titan(titan).create(level);
            // create may return null, for example when the entity type cannot be made in this
            // level; that copy is skipped rather than failing the whole command.
            if (entity == null) continue;
            entity.configureFor(player);
            // Group members are spread around the grid point: for three, (index - 1) * 3.5 gives
            // -3.5, 0 and 3.5, and each is raised 0.75 per index so they do not overlap. Flying
            // titans also start at their cruise altitude above the player, and yaw 180 makes them
            // face toward -Z, back toward the player.
            entity.moveTo(x + (index - (count - 1) / 2.0) * 3.5,
                    player.getY() + (titan.isFlying() ? entity.cruiseAltitude() : 0.0) + index * 0.75,
                    z, 180f, 0f);
            // The entity only enters the world here, after configureFor and moveTo, so it is added
            // already owned and placed.
            level.addFreshEntity(entity);
        }
    }

    /**
     * Recalls the player's owned Titans in two passes, first those loaded within 128 blocks and
     * then any still listed as active anywhere on the server, and prunes active entries that no
     * longer match a Titan.
     */
    private static int clearTitans(CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        int removed = 0;
        // handled holds UUIDs already dealt with in either pass, so the second pass neither
        // recalls a Titan twice nor drops the active entry of one that refused recall.
        java.util.Set<java.util.UUID> handled = new java.util.HashSet<>();
        // The filter keeps only entities whose owner UUID equals the player's; titans without an
        // owner fail the equals check and are ignored.
        for (var titan : level.getEntitiesOfClass(com.jalmerel.entity.TitanEntity.class, player.getBoundingBox().inflate(128), candidate -> player.getUUID().equals(candidate.getOwnerUUID()))) {
            // Titans that TitanService.canRecall refuses stay untouched and keep their active
            // entry.
            if (!TitanService.canRecall(player, titan)) {
                handled.add(titan.getUUID());
                continue;
            }
            // The active entry is removed before beginRecall, and the UUID is marked handled so
            // the second pass skips it.
            SeekerManager.removeActiveTitan(player, titan.getUUID());
            titan.beginRecall();
            handled.add(titan.getUUID());
            removed++;
        }
        // Active Titans outside the nearby area are searched for in every level.
        for (java.util.UUID uuid : new java.util.ArrayList<>(SeekerManager.activeTitans(player).values())) {
            if (handled.contains(uuid)) continue;
            // Each level is tried in turn and the loop stops at the first matching owned Titan.
            for (var candidateLevel : player.getServer().getAllLevels()) {
                var entity = candidateLevel.getEntity(uuid);
                if (entity instanceof com.jalmerel.entity.TitanEntity titan
                        && player.getUUID().equals(titan.getOwnerUUID())) {
                    if (!TitanService.canRecall(player, titan)) {
                        handled.add(uuid);
                    } else {
                        titan.beginRecall();
                        removed++;
                    }
                    break;
                }
            }
            // Reached for recalled Titans and for UUIDs no level could find, both of which lose
            // their active entry.
            if (!handled.contains(uuid)) SeekerManager.removeActiveTitan(player, uuid);
        }
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Recalled " + removed + " owned Titan(s)."), true);
        // The count covers both passes and becomes the command result, so it is 0 when nothing was
        // recalled.
        return removed;
    }

    /**
     * Unlocks one spell and gives its item even if the player already has one; all delegates to
     * giveKit, which gives only missing items.
     */
    private static int giveSpell(CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String id = requestedSpell(context);
        if (id.equals("all")) return giveKit(context);

        // resolve has already sent the failure message when it returns null, so this just returns
        // 0.
        SpellDefinition spell = resolve(context.getSource(), id);
        if (spell == null) return 0;
        SeekerManager.grantSpellForTesting(player, spell);
        give(player, ModItems.spell(spell));
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                spell.displayName() + " unlocked and given."), true);
        return 1;
    }

    /**
     * Gives spell books without touching learned state; all gives one book for each spell that has
     * one.
     */
    private static int giveBook(CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String id = requestedSpell(context);
        if (id.equals("all")) {
            for (SpellDefinition spell : SpellDefinition.withSpellBooks()) give(player, ModItems.spellBook(spell));
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "All " + SpellDefinition.withSpellBooks().length + " spell books given; learned state unchanged."), true);
            return 1;
        }
        SpellDefinition spell = resolve(context.getSource(), id);
        if (spell == null) return 0;
        // Spells without a book are rejected with a message instead of being given a book item.
        if (!spell.hasSpellBook()) {
            context.getSource().sendFailure(net.minecraft.network.chat.Component.literal(
                    spell.displayName() + " has no spell book: it is learned by scanning the Sceptre of Nefertiti."));
            return 0;
        }
        give(player, ModItems.spellBook(spell));
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                spell.displayName() + " Spell Book given."), true);
        return 1;
    }

    /**
     * Unlocks the spell, refills Energy and casts at once; unlocking and refilling come first so
     * the cast is not blocked by a missing unlock or an empty Energy pool.
     */
    private static int castSpell(CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        SpellDefinition spell = resolve(context.getSource(), requestedSpell(context));
        if (spell == null) return 0;
        SeekerManager.grantSpellForTesting(player, spell);
        SeekerManager.restoreEnergy(player, 1_000_000);
        SpellCasting.cast(player, spell);
        return 1;
    }

    /**
     * Shared by /huntik energyrefill and /huntik test spells refill; the message shows maxEnergy,
     * not the amount passed in.
     */
    private static int refillEnergy(CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        SeekerManager.restoreEnergy(player, 1_000_000);
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Seeker Energy refilled to " + SeekerManager.maxEnergy(player) + "."), true);
        return 1;
    }

    /**
     * Lists all spell ids and returns how many there are.
     */
    private static int listSpells(CommandContext<CommandSourceStack> context) {
        String ids = java.util.Arrays.stream(SpellDefinition.values())
                .map(SpellDefinition::id)
                .collect(java.util.stream.Collectors.joining(", "));
        context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(ids), false);
        return SpellDefinition.values().length;
    }

    /**
     * Reads the spell argument lowercased, so the all checks and byId lookups match any case the
     * player types.
     */
    private static String requestedSpell(CommandContext<CommandSourceStack> context) {
        return StringArgumentType.getString(context, "spell").toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the matching spell or null, and on null has already sent the unknown-spell failure,
     * so callers only need to return 0.
     */
    private static SpellDefinition resolve(CommandSourceStack source, String id) {
        SpellDefinition spell = SpellDefinition.byId(id).orElse(null);
        if (spell == null) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(
                    "Unknown spell '" + id + "'. Use /huntik test spells list."));
        }
        return spell;
    }

    /**
     * Checks for a single-item stack of this item; when one is found nothing is given and false is
     * returned.
     */
    private static boolean giveIfMissing(ServerPlayer player, net.minecraft.world.item.Item item) {
        if (player.getInventory().contains(new ItemStack(item))) return false;
        give(player, item);
        return true;
    }

    /**
     * Adds one item to the inventory and drops it at the player when the inventory cannot take it,
     * so the item is never silently lost.
     */
    private static void give(ServerPlayer player, net.minecraft.world.item.Item item) {
        ItemStack stack = new ItemStack(item);
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
