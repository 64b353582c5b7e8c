/*
 * Builds two permission-gated Brigadier subtrees under the huntik root literal: one inspects and
 * edits a player's Journal item, the world's custody records and the vase, and the other reports
 * or changes per-player mission state and cross-checks the mission and journal registries. The
 * entry-based subcommands go through withEntry, which resolves the player and the entry and only
 * then calls an EntryAction lambda. Those lambdas find the item through journal, which prefers the
 * held stack. Most executors finish through say or fail, so Brigadier gets 1 on success and 0 on
 * failure; validate returns 0 whenever it found any problem.
 */
package com.jalmerel.command;

import com.jalmerel.journal.EathonJournal;
import com.jalmerel.journal.EathonsVase;
import com.jalmerel.journal.JournalEntryDefinition;
import com.jalmerel.journal.JournalRegistry;
import com.jalmerel.journal.JournalService;
import com.jalmerel.journal.JournalWorldData;
import com.jalmerel.journal.PhysicalState;
import com.jalmerel.quest.QuestDefinition;
import com.jalmerel.quest.QuestRegistry;
import com.jalmerel.quest.QuestService;
import com.jalmerel.story.DiscoveryService;
import com.jalmerel.story.MissionUnlockService;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Adds the /huntik journal and /huntik mission command trees to the /huntik root
 * (the dispatcher merges literals of the same name registered elsewhere).
 *
 *  /huntik journal status|give|entry|read|repair|damage|restore_page|remove_page|custody take|return|vase
 *  /huntik mission list|state|unlock|validate
 *
 * Both trees require permission level 2.
 */
@net.neoforged.fml.common.EventBusSubscriber(modid = "huntik")
public final class JournalCommands {
    /**
     * The private constructor keeps this holder of static registration code from being
     * instantiated.
     */
    private JournalCommands() {}

    /**
     * Called on the command registration event; each subtree carries its own requires check, so
     * the permission gate covers every child node below it.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void register(final RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("huntik").then(Commands.literal("journal")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("status").then(Commands.argument("player", EntityArgument.player())
                        .executes(JournalCommands::status)))
                // Gives a new Journal instance flagged as a debug copy.
                .then(Commands.literal("give").then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> {
                            // Brigadier resolves the player selector here and throws a syntax
                            // exception if no single player matches.
                            final ServerPlayer player = EntityArgument.getPlayer(context, "player");
                            final ItemStack stack = new ItemStack(com.jalmerel.registry.ModItems.EATHON_JOURNAL.get());
                            // The instance id is read from the fresh stack before the stack is
                            // handed to the inventory, so it can be reported afterwards.
                            final UUID id = EathonJournal.ensureId(stack);
                            // Sets a boolean flag in the stack's custom data component; the status
                            // readout reports such stacks as debug copies.
                            net.minecraft.world.item.component.CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                                    stack, tag -> tag.putBoolean("huntik_journal_debug", true));
                            // When the inventory has no room, the stack is dropped at the player
                            // rather than being lost.
                            if (!player.getInventory().add(stack)) player.drop(stack, false);
                            return say(context, "Gave a debug copy of Eathon's Journal (instance "
                                    + id + ").");
                        })))
                .then(Commands.literal("entry").then(withEntry((context, player, entry) -> {
                    // May be EMPTY; the readouts below check for that rather than failing, so an
                    // entry can still be inspected for a player without a Journal.
                    final ItemStack stack = journal(player);
                    // A null variant means the player has not read this entry; any other value is
                    // printed as it is.
                    final String variant = DiscoveryService.data(player).readVariant(entry.path());
                    say(context, entry.path() + "  chapter " + entry.chapter() + "  type " + entry.type()
                            + "  spreads " + entry.spreads() + "  repairable " + entry.repairable());
                    say(context, "  physical: " + (stack.isEmpty() ? "(no Journal held/carried)"
                            : EathonJournal.state(stack, entry))
                            + "   visible to player: " + (!stack.isEmpty() && JournalService.visible(player, stack, entry))
                            + "   read: " + (variant == null ? "no" : variant));
                    // Missions whose unlock ids are discoveries of this entry.
                    final List<String> missions = new ArrayList<>();
                    // Scans every mission's unlock ids, so a mission listing several discoveries
                    // of this entry appears once per matching id.
                    for (final QuestDefinition quest : QuestRegistry.all()) {
                        for (final String id : quest.unlock()) {
                            // The prefix includes the trailing slash, so entry ch1 does not match
                            // an id such as huntik:journal/ch10/read.
                            if (id.startsWith("huntik:journal/" + entry.path() + "/")) {
                                // Shows the text after the last slash, e.g. read for
                                // huntik:journal/ch1/p2/read, together with the mission's current
                                // state for this player.
                                missions.add(quest.key() + " (" + id.substring(id.lastIndexOf('/') + 1) + ", "
                                        + QuestService.state(player, quest)
                                        + (quest.enabled() ? "" : ", content pending") + ")");
                            }
                        }
                    }
                    // An entry that no mission unlocks from is labelled as lore.
                    return say(context, "  missions: " + (missions.isEmpty() ? "none (lore)" : String.join(", ", missions)));
                })))
                .then(Commands.literal("read").then(withEntry((context, player, entry) -> {
                    // Marks the entry read: restored unless the page is damaged, and records the
                    // matching read discoveries.
                    final boolean restored = EathonJournal.state(journal(player), entry) != PhysicalState.DAMAGED;
                    // Records the read with its variant string before any discovery is granted.
                    com.jalmerel.story.StoryAccess.markRead(DiscoveryService.data(player), entry.path(),
                            restored ? "RESTORED" : "DAMAGED");
                    // The plain read discovery is granted in both cases; the restored-read
                    // discovery only follows when the page is not damaged.
                    DiscoveryService.discover(player, DiscoveryService.journalRead(entry.path()));
                    if (restored) {
                        DiscoveryService.discover(player, DiscoveryService.journalRestoredRead(entry.path()));
                    }
                    return say(context, "Marked " + entry.path() + " read ("
                            + (restored ? "restored" : "damaged") + ") for " + player.getName().getString() + ".");
                })))
                // Physical state setters for one entry of the player's Journal.
                .then(Commands.literal("repair").then(withEntry((context, player, entry) ->
                        setState(context, player, entry, PhysicalState.RESTORED))))
                .then(Commands.literal("damage").then(withEntry((context, player, entry) ->
                        setState(context, player, entry, PhysicalState.DAMAGED))))
                .then(Commands.literal("restore_page").then(withEntry((context, player, entry) ->
                        setState(context, player, entry, PhysicalState.READABLE))))
                .then(Commands.literal("remove_page").then(withEntry((context, player, entry) -> {
                    final ItemStack stack = journal(player);
                    // Nothing is changed when no Journal is found.
                    if (stack.isEmpty()) return fail(context, "That player has no Journal.");
                    // A null result means the page is already gone, and no loose page is produced.
                    final ItemStack page = JournalService.tearOut(stack, entry, true);
                    if (page == null) return fail(context, "That page is already missing.");
                    // Same fallback as give: a full inventory drops the page at the player.
                    if (!player.getInventory().add(page)) player.drop(page, false);
                    return say(context, "Tore " + entry.path() + " out; the loose page went to "
                            + player.getName().getString() + ".");
                })))
                // custody
                .then(Commands.literal("custody")
                        .then(Commands.literal("take").then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("holder", StringArgumentType.greedyString())
                                        .executes(context -> {
                                            // The holder argument is greedy, so it takes the rest
                                            // of the input, spaces included, and must be the last
                                            // argument.
                                            final ServerPlayer player = EntityArgument.getPlayer(context, "player");
                                            // takeIntoCustody reports whether a carried Journal
                                            // was found and taken; false is reported as nothing
                                            // carried.
                                            final boolean taken = JournalService.takeIntoCustody(player,
                                                    StringArgumentType.getString(context, "holder"));
                                            return taken ? say(context, "Journal taken into story custody.")
                                                    : fail(context, "No Journal carried.");
                                        }))))
                        .then(Commands.literal("return").then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> {
                                    final ServerPlayer player = EntityArgument.getPlayer(context, "player");
                                    // Walks the world-wide custody map and stops at the first
                                    // record whose from UUID is this player, so if several of
                                    // their Journals are held, one call returns only one of them,
                                    // in the map's iteration order.
                                    for (final java.util.Map.Entry<UUID, JournalWorldData.Custody> entry
                                            : JournalWorldData.get(player.getServer()).custody().entrySet()) {
                                        if (entry.getValue().from().equals(player.getUUID())) {
                                            final UUID id = entry.getKey();
                                            // The result of the first match decides the reply;
                                            // later matches are not tried even if this return
                                            // fails.
                                            return JournalService.returnFromCustody(player, id)
                                                    ? say(context, "Returned Journal " + id + ".")
                                                    : fail(context, "Could not return it.");
                                        }
                                    }
                                    // Reached only when no custody record belongs to this player.
                                    return fail(context, "No Journal of that player is in custody.");
                                }))))
                // Breaks Eathon's Vase at a position.
                .then(Commands.literal("vase").then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(context -> {
                            // The command source's level is used, so the position is resolved in
                            // the dimension the command runs in.
                            final var level = context.getSource().getLevel();
                            final var pos = BlockPosArgument.getBlockPos(context, "pos");
                            // An empty result from broken is reported as the Journal already
                            // having been found; any other result counts as the vase breaking.
                            return EathonsVase.broken(level, pos).isEmpty()
                                    ? fail(context, "This world's Journal has already been found.")
                                    : say(context, "Eathon's Vase broke: the canonical Journal lies there.");
                        }))))
            // ─── /huntik mission ───
            .then(Commands.literal("mission").requires(source -> source.hasPermission(2))
                .then(Commands.literal("list").then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> {
                            // Each line shows key, category and state, then hidden when the
                            // mission is gated and not yet revealed to this player, content
                            // pending when disabled, and TRACKED when it is the player's tracked
                            // mission.
                            final ServerPlayer player = EntityArgument.getPlayer(context, "player");
                            for (final QuestDefinition quest : QuestRegistry.all()) {
                                say(context, "  " + quest.key() + "  [" + quest.category() + "]  "
                                        + QuestService.state(player, quest)
                                        + (quest.gated() && !MissionUnlockService.revealed(player, quest) ? " (hidden)" : "")
                                        + (quest.enabled() ? "" : " (content pending)")
                                        + (quest.key().equals(QuestService.data(player).tracked()) ? "  TRACKED" : ""));
                            }
                            // Returns 1 even when no missions are loaded, in which case nothing is
                            // printed.
                            return 1;
                        })))
                .then(Commands.literal("state").then(Commands.argument("player", EntityArgument.player())
                        .then(missionArg().executes(context -> {
                            final ServerPlayer player = EntityArgument.getPlayer(context, "player");
                            // The typed key is namespaced first, so intro looks up huntik:intro;
                            // an unmatched key gives null and the failure below.
                            final QuestDefinition quest = QuestRegistry.get(
                                    qualify(StringArgumentType.getString(context, "mission")));
                            if (quest == null) return fail(context, "Unknown mission.");
                            say(context, quest.key() + "  category " + quest.category() + "  state "
                                    + QuestService.state(player, quest) + "  enabled " + quest.enabled()
                                    + "  tracked " + quest.key().equals(QuestService.data(player).tracked()));
                            // An empty unlock source is shown as a dash.
                            say(context, "  unlock source " + (quest.unlockSource().isEmpty() ? "-" : quest.unlockSource())
                                    + "  discovery satisfied " + MissionUnlockService.revealed(player, quest));
                            // One line per unlock id, checked when the player already holds that
                            // discovery.
                            for (final String id : quest.unlock()) {
                                say(context, "    " + (DiscoveryService.has(player, id) ? "[x] " : "[ ] ") + id);
                            }
                            // An empty required quest is shown as a dash; met is the combined
                            // prerequisite check from QuestService.
                            return say(context, "  prerequisites: quest "
                                    + (quest.requiresQuest().isEmpty() ? "-" : quest.requiresQuest())
                                    + ", level " + quest.minSeekerLevel()
                                    + "  met " + QuestService.prerequisitesMet(player, quest));
                        }))))
                // Unlocks the mission through MissionUnlockService.
                .then(Commands.literal("unlock").then(Commands.argument("player", EntityArgument.player())
                        .then(missionArg().executes(context -> {
                            // Unlike state, no prerequisite or enablement check is made here
                            // before unlocking.
                            final ServerPlayer player = EntityArgument.getPlayer(context, "player");
                            final QuestDefinition quest = QuestRegistry.get(
                                    qualify(StringArgumentType.getString(context, "mission")));
                            if (quest == null) return fail(context, "Unknown mission.");
                            // The new state is read after the unlock so the reply reflects its
                            // effect.
                            MissionUnlockService.unlock(player, quest);
                            return say(context, quest.key() + " unlocked for " + player.getName().getString()
                                    + " (now " + QuestService.state(player, quest) + "; start it in the Holotome).");
                        }))))
                .then(Commands.literal("validate").executes(JournalCommands::validate))));
    }

    /** Execute step receiving the resolved (server-player, journal-entry) pair. */
    private interface EntryAction {
        /**
         * Receives the already resolved player and a non-null entry; the returned int is the
         * Brigadier result, 1 or 0 as say and fail give.
         */
        int run(CommandContext<CommandSourceStack> context, ServerPlayer player,
                JournalEntryDefinition entry) throws CommandSyntaxException;
    }

    /** Mission-key argument with suggestions from the loaded missions. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> missionArg() {
        // Greedy, so the mission must be the last argument; suggestions list every loaded mission
        // key.
        return Commands.argument("mission", StringArgumentType.greedyString())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(QuestRegistry.all().stream()
                        .map(QuestDefinition::key), builder));
    }

    /**
     * Trims surrounding spaces, then adds huntik: only when no colon is present, so " intro "
     * becomes huntik:intro while other:intro stays as typed.
     */
    private static String qualify(final String key) {
        final String trimmed = key.trim();
        return trimmed.contains(":") ? trimmed : "huntik:" + trimmed;
    }

    /** Journal entry argument with suggestions from the loaded entries. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> entryArg() {
        // Greedy so that entry paths containing slashes, such as ch1/p2, can be typed without
        // quotes.
        return Commands.argument("entry", StringArgumentType.greedyString())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        JournalRegistry.all().stream().map(JournalEntryDefinition::path), builder));
    }

    /** player + entry arguments; the entry must exist before the action runs. */
    private static RequiredArgumentBuilder<CommandSourceStack, net.minecraft.commands.arguments.selector.EntitySelector>
    withEntry(final EntryAction action) {
        // The executor sits on the entry node, so the command only runs with both player and entry
        // given.
        return Commands.argument("player", EntityArgument.player()).then(entryArg()
                .executes(context -> {
                    final ServerPlayer player = EntityArgument.getPlayer(context, "player");
                    // Trailing spaces kept by the greedy argument are trimmed; the path is looked
                    // up as typed, with no namespace added.
                    final JournalEntryDefinition entry = JournalRegistry.get(
                            StringArgumentType.getString(context, "entry").trim());
                    // Unknown paths stop here, so no EntryAction ever receives a null entry.
                    if (entry == null) return fail(context, "Unknown journal entry.");
                    return action.run(context, player, entry);
                }));
    }

    /** The player's held Journal, else the first one in the main inventory, or EMPTY. */
    private static ItemStack journal(final ServerPlayer player) {
        // A held Journal wins over any copy elsewhere in the inventory.
        final ItemStack held = EathonJournal.held(player);
        if (!held.isEmpty()) return held;
        // Only the main item list is scanned in order, and the first Journal found is returned.
        for (final ItemStack stack : player.getInventory().items) {
            if (EathonJournal.isJournal(stack)) return stack;
        }
        return ItemStack.EMPTY;
    }

    /** Shared body of the repair / damage / restore_page commands. */
    private static int setState(final CommandContext<CommandSourceStack> context, final ServerPlayer player,
            final JournalEntryDefinition entry, final PhysicalState state) {
        // The state is passed to EathonJournal.setState as given; no prior state or repairable
        // check is made here.
        final ItemStack stack = journal(player);
        if (stack.isEmpty()) return fail(context, "That player has no Journal.");
        EathonJournal.setState(stack, entry, state);
        // Echoes the state just written, not a value read back from the stack.
        return say(context, entry.path() + " is now " + state + " in that Journal.");
    }

    // ─── /huntik journal status ───

    private static int status(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Journal lookup and canonical id are gathered first, then printed as a header, a summary
        // line and one line per entry.
        final ServerPlayer player = EntityArgument.getPlayer(context, "player");
        final ItemStack stack = journal(player);
        // Null until the world's Journal has been found, printed as not yet found.
        final UUID canonical = JournalWorldData.get(player.getServer()).canonical();
        // The header is sent directly so it can carry gold styling; say only sends plain text.
        context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal("Eathon Lambert's Journal")
                .withStyle(net.minecraft.ChatFormatting.GOLD), false);
        // Instance shows the carried Journal's id, marked when it is a debug copy; custody shows
        // how many records the world holds.
        say(context, "  Holder: " + player.getName().getString()
                + "   Instance: " + (stack.isEmpty() ? "(none carried)"
                        : EathonJournal.instanceId(stack) + (EathonJournal.isDebugCopy(stack) ? " (debug copy)" : ""))
                + "   World canonical: " + (canonical == null ? "not yet found" : canonical)
                + "   In custody: " + JournalWorldData.get(player.getServer()).custody().size());
        // The read count comes from the player's discovery data rather than from the item, so it
        // holds even with no Journal carried.
        say(context, "  Entries: " + JournalRegistry.all().size()
                + "   read by this player: " + DiscoveryService.data(player).journalRead().size());
        // One line per registered entry; without a Journal the state shows a dash and visible is
        // false.
        for (final JournalEntryDefinition entry : JournalRegistry.all()) {
            final String variant = DiscoveryService.data(player).readVariant(entry.path());
            say(context, "   " + entry.path() + "  " + (stack.isEmpty() ? "-" : EathonJournal.state(stack, entry))
                    + (entry.repairable() ? " (repairable)" : "")
                    + "  visible " + (!stack.isEmpty() && JournalService.visible(player, stack, entry))
                    + "  read " + (variant == null ? "no" : variant));
        }
        // Always 1: status reports and never fails once the player resolves.
        return 1;
    }

    // ─── validation ───

    private static int validate(final CommandContext<CommandSourceStack> context) {
        // Starts from the journal registry's own problems; mission problems are appended, while
        // notes never affect the result.
        final List<String> problems = new ArrayList<>(JournalRegistry.problems());
        final List<String> notes = new ArrayList<>();
        final Map<String, QuestDefinition> byKey = new HashMap<>();
        // A duplicate key overwrites the earlier mission, so later lookups see the last one
        // loaded.
        for (final QuestDefinition quest : QuestRegistry.all()) byKey.put(quest.key(), quest);
        // Maps each discovery id to every mission that lists it, for the shared-discovery notes.
        final Map<String, List<String>> unlockers = new HashMap<>();
        for (final QuestDefinition quest : QuestRegistry.all()) {
            // An empty requiresQuest means no prerequisite and is not checked.
            if (!quest.requiresQuest().isEmpty() && !byKey.containsKey(quest.requiresQuest())) {
                problems.add(quest.key() + ": requires unknown mission " + quest.requiresQuest());
            }
            if (!quest.enabled()) notes.add(quest.key() + ": content pending (hidden; its discoveries are kept)");
            for (final String id : quest.unlock()) {
                // Recorded before the kind checks, so even malformed ids count toward the
                // shared-discovery notes.
                unlockers.computeIfAbsent(id, k -> new ArrayList<>()).add(quest.key());
                // Check each unlock id's kind; journal ids must also name an existing entry.
                if (id.startsWith("huntik:journal/")) {
                    final String rest = id.substring("huntik:journal/".length());
                    // Everything between the prefix and the last slash is the entry path, so
                    // "huntik:journal/ch1/p2/read" yields entry "ch1/p2" and kind "read". An id
                    // with no slash after the prefix is reported as a problem.
                    if (rest.lastIndexOf('/') < 0) {
                        problems.add(quest.key() + ": malformed journal discovery " + id);
                        continue;
                    }
                    final String entryId = rest.substring(0, rest.lastIndexOf('/'));
                    final String kind = rest.substring(rest.lastIndexOf('/') + 1);
                    final JournalEntryDefinition entry = JournalRegistry.get(entryId);
                    if (entry == null) {
                        problems.add(quest.key() + ": unlock names unknown journal entry " + entryId);
                    } else if (!kind.equals("read") && !kind.equals("restored_read")) {
                        problems.add(quest.key() + ": unknown journal discovery kind " + kind);
                    } else if (kind.equals("restored_read") && entry.defaultState() == PhysicalState.DAMAGED
                            && !entry.repairable()) {
                        problems.add(quest.key() + ": needs a restored read of an unrepairable entry");
                    }
                } else if (!(id.startsWith("huntik:prophecy/") || id.startsWith("huntik:artifact/")
                        || id.startsWith("huntik:structure/") || id.startsWith("huntik:mission_unlock/"))) {
                    problems.add(quest.key() + ": unknown discovery kind " + id);
                }
            }
            // circular prerequisites
            final Set<String> seen = new HashSet<>();
            String cursor = quest.key();
            // The walk ends at an empty requirement or an unknown key, the latter already reported
            // above.
            while (cursor != null && !cursor.isEmpty()) {
                if (!seen.add(cursor)) { problems.add(quest.key() + ": circular prerequisite"); break; }
                final QuestDefinition current = byKey.get(cursor);
                cursor = current == null ? null : current.requiresQuest();
            }
        }
        // Only ids listed by more than one mission produce a note.
        unlockers.forEach((id, keys) -> {
            if (keys.size() > 1) notes.add("discovery " + id + " unlocks several missions: " + String.join(", ", keys));
        });
        // The summary line comes first, then problems as failure messages and notes as normal
        // ones.
        say(context, "Mission / Journal validation: " + problems.size() + " problem(s), "
                + QuestRegistry.all().size() + " missions, " + JournalRegistry.all().size() + " journal entries.");
        for (final String problem : problems) context.getSource().sendFailure(net.minecraft.network.chat.Component.literal("  " + problem));
        for (final String note : notes) say(context, "  note: " + note);
        // 0 when any problem was found, so command blocks and chained commands see the validation
        // fail.
        return problems.isEmpty() ? 1 : 0;
    }

    /**
     * Passing false sends the message to the source only, without broadcasting it to other
     * operators; the 1 lets executors return the call directly.
     */
    private static int say(final CommandContext<CommandSourceStack> context, final String text) {
        context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(text), false);
        return 1;
    }

    /**
     * Returns 0 so callers can end an executor with return fail(...).
     */
    private static int fail(final CommandContext<CommandSourceStack> context, final String text) {
        context.getSource().sendFailure(net.minecraft.network.chat.Component.literal(text));
        return 0;
    }
}
