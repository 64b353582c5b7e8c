/*
 * Runs each player's missions on the server. It decides whether a quest is locked or available,
 * then starts, tracks, abandons, completes and claims entries, and pays out their rewards.
 * Progress lives in a per-player attachment: each entry holds a state and one counter per
 * objective, and fit matches that array to the current objective list before it is read or
 * written. Progress arrives two ways: tick polls inventory, bonds, spells, level and structures
 * through evaluate, and gameplay code reports event objectives through addEventProgress. When a
 * counter changes, both paths reach afterProgress, which announces the next unfinished objective
 * or marks the entry completed, claiming it at once when there are no rewards. Most changes end
 * with sync, and views builds the per-quest display records with their translated text.
 */
package com.jalmerel.quest;

import com.jalmerel.HuntikMod;
import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.lancelot.LancelotMission;
import com.jalmerel.menu.HolotomeMenu;
import com.jalmerel.network.HolotomeSyncPayload;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.registry.ModItems;
import com.jalmerel.scarlet.ScarletMission;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.story.DiscoveryService;
import com.jalmerel.story.MissionUnlockService;
import com.jalmerel.titan.PlayerTitanKnowledge;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.bond.BondingEvents;
import com.jalmerel.world.StructureLocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.network.PacketDistributor;

/** Evaluates quest availability from authoritative server state and advances generic objectives. */
public final class QuestService {
    /**
     * Private, so the class is used only through its static methods.
     */
    private QuestService() {}

    /**
     * Quest progress is read and changed in place on the object this returns, which is why callers
     * follow their changes with sync rather than writing anything back.
     */
    public static PlayerQuestData data(ServerPlayer player) {
        return player.getData(ModAttachments.QUEST_DATA);
    }

    public static QuestState state(ServerPlayer player, QuestDefinition quest) {
        // A stored entry decides the state outright, so a started or finished quest keeps its
        // recorded state even if the quest is later disabled or its prerequisites stop holding.
        PlayerQuestData.Entry entry = data(player).entry(quest.key());
        if (entry != null) return entry.state;
        // Disabled and prophecy quests without an entry report LOCKED. accept refuses them because
        // it requires AVAILABLE; forceStart and forceComplete skip that check.
        if (!quest.enabled() || quest.fromProphecy()) return QuestState.LOCKED;
        // Gated missions stay locked until they have been revealed to the player.
        if (quest.gated() && !MissionUnlockService.revealed(player, quest)) return QuestState.LOCKED;
        return prerequisitesMet(player, quest) ? QuestState.AVAILABLE : QuestState.LOCKED;
    }

    /**
     * Checks seeker level, the required prior quest, the required bonded Titan and the required
     * known spell; an empty id means there is no such requirement.
     */
    public static boolean prerequisitesMet(ServerPlayer player, QuestDefinition quest) {
        if (SeekerManager.level(player) < quest.minSeekerLevel()) return false;
        if (!quest.requiresQuest().isEmpty()) {
            PlayerQuestData.Entry prior = data(player).entry(quest.requiresQuest());
            // Any state whose ordinal is at or past COMPLETED satisfies the requirement; a missing
            // entry or one in an earlier state does not.
            if (prior == null || prior.state.ordinal() < QuestState.COMPLETED.ordinal()) return false;
        }
        return (quest.requiresTitan().isEmpty() || SeekerManager.isBondedTitan(player, quest.requiresTitan()))
            && (quest.requiresSpell().isEmpty() || SeekerManager.knowsSpell(player, quest.requiresSpell()));
    }

    public static boolean accept(ServerPlayer player, QuestDefinition quest) {
        // Only AVAILABLE quests start here, which bundles the enabled, revealed and prerequisite
        // checks done in state; a quest that already has an ACTIVE, COMPLETED or CLAIMED entry is
        // refused.
        if (state(player, quest) != QuestState.AVAILABLE) return false;
        // start creates the entry sized to one counter per objective.
        PlayerQuestData.Entry entry = data(player).start(quest.key(), quest.objectives().size());
        // The newly accepted quest becomes the tracked one, replacing any quest tracked before.
        data(player).setTracked(quest.key());
        MissionUnlockService.markSeen(player, quest.key());
        notify(player, "message.huntik.quest.accepted", quest, Component.translatable(quest.descriptionKey()));
        // Evaluating at once credits polled objectives the player already meets, such as items
        // already carried, and can complete the quest before the first sync.
        evaluate(player, quest, entry);
        sync(player);
        return true;
    }

    /** Starts a quest without checking its availability. */
    public static void forceStart(ServerPlayer player, QuestDefinition quest) {
        // Skips every availability check, so locked, disabled or prophecy quests can be started;
        // unlike accept, it neither tracks the quest nor shows an accepted message.
        PlayerQuestData.Entry entry = data(player).start(quest.key(), quest.objectives().size());
        evaluate(player, quest, entry);
        sync(player);
    }

    /**
     * Fills every objective of an active entry and runs the normal completion path. A missing
     * entry is started first; an entry that is already completed or claimed is only resized.
     */
    public static void forceComplete(ServerPlayer player, QuestDefinition quest) {
        PlayerQuestData.Entry entry = data(player).entry(quest.key());
        if (entry == null) entry = data(player).start(quest.key(), quest.objectives().size());
        // Resizing first ensures progress has exactly one slot per objective before the loop
        // writes by index.
        fit(quest, entry);
        if (entry.state == QuestState.ACTIVE) {
            for (int i = 0; i < quest.objectives().size(); i++) {
                entry.progress[i] = quest.objectives().get(i).count();
            }
            // afterProgress sees every slot full, so it marks the entry COMPLETED and claims it
            // immediately when the quest has no rewards.
            afterProgress(player, quest, entry);
        }
        sync(player);
    }

    /**
     * Removes the entry whatever its state, so the quest falls back to whatever state computes for
     * it.
     */
    public static void reset(ServerPlayer player, QuestDefinition quest) {
        data(player).remove(quest.key());
        // The Lancelot mission keeps its own progress in LancelotMission, so resetting its quest
        // key clears that too.
        if (quest.key().equals("huntik:the_knight_of_lancelot")) LancelotMission.forget(player);
        sync(player);
    }

    public static void resetAll(ServerPlayer player) {
        // Clears every entry and the Lancelot mission state together.
        data(player).clear();
        LancelotMission.forget(player);
        sync(player);
    }

    /** Cancels an in-progress journal entry without discarding already-earned finished work. */
    public static boolean abandon(ServerPlayer player, QuestDefinition quest) {
        PlayerQuestData.Entry entry = data(player).entry(quest.key());
        // Only ACTIVE entries can be abandoned, so completed-but-unclaimed and claimed work stays
        // recorded and false is returned.
        if (entry == null || entry.state != QuestState.ACTIVE) return false;
        // Removing the entry discards partial progress; availability is then recomputed by state.
        data(player).remove(quest.key());
        if (quest.key().equals("huntik:the_knight_of_lancelot")) LancelotMission.forget(player);
        sync(player);
        return true;
    }

    /**
     * Tracking needs an ACTIVE entry. Untracking clears the tracked key only when it names this
     * quest, yet otherwise still syncs and returns true.
     */
    public static boolean track(ServerPlayer player, QuestDefinition quest, boolean tracked) {
        PlayerQuestData.Entry entry = data(player).entry(quest.key());
        if (tracked) {
            if (entry == null || entry.state != QuestState.ACTIVE) return false;
            data(player).setTracked(quest.key());
        } else if (data(player).tracked().equals(quest.key())) {
            data(player).setTracked("");
        }
        sync(player);
        return true;
    }

    public static boolean claim(ServerPlayer player, QuestDefinition quest) {
        PlayerQuestData.Entry entry = data(player).entry(quest.key());
        // Only a COMPLETED entry can be claimed. It moves to CLAIMED before the rewards go out, so
        // a second claim returns false.
        if (entry == null || entry.state != QuestState.COMPLETED) return false;
        entry.state = QuestState.CLAIMED;
        // Rewards are paid in the order the quest lists them.
        for (QuestReward reward : quest.rewards()) give(player, reward);
        // A claimed quest stops being tracked.
        if (data(player).tracked().equals(quest.key())) data(player).setTracked("");
        // Canon missions also report their completion to the bonding events.
        if (quest.category() == MissionCategory.CANON) BondingEvents.canonMissionCompleted(player);
        // Repeatable missions drop their finished entry so they can be accepted again.
        if (quest.repeatable()) data(player).remove(quest.key());
        player.displayClientMessage(Component.translatable(
            "message.huntik.quest.claimed", Component.translatable(quest.titleKey())), true);
        sync(player);
        return true;
    }

    /**
     * SEEKER_XP clamps negative amounts to zero, while VANILLA_XP passes the amount through
     * unchanged; reward types without a case give nothing.
     */
    private static void give(ServerPlayer player, QuestReward reward) {
        switch (reward.type()) {
            case SEEKER_XP -> SeekerManager.awardSeekerXp(player, Math.max(0, reward.amount()),
                Component.translatable("message.huntik.xp_reason.mission"));
            case VANILLA_XP -> player.giveExperiencePoints(reward.amount());
            case ITEM -> {
                // The id is qualified before parsing; an id the item registry does not know
                // resolves to its default air item, whose empty stack giveStack skips.
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(RewardIds.qualify(reward.id())));
                giveStack(player, new ItemStack(item, reward.amount()));
            }
            // A spell id that does not exist, or whose spell has no spell book, yields nothing.
            case SPELL_BOOK -> SpellDefinition.byId(reward.id()).filter(SpellDefinition::hasSpellBook)
                .ifPresent(spell -> giveStack(player, new ItemStack(ModItems.spellBook(spell), reward.amount())));
            default -> {
            }
        }
    }

    private static void giveStack(ServerPlayer player, ItemStack stack) {
        // Empty stacks, such as zero-count rewards, are skipped.
        if (stack.isEmpty()) return;
        // Inventory.add shrinks the stack by whatever fits; any remainder is dropped at the player
        // rather than lost.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    /**
     * Runs in a fixed order each call: mission reveals, then Titan knowledge, then polling of
     * every ACTIVE quest, with a single sync covering all changes.
     */
    public static void tick(ServerPlayer player) {
        MissionUnlockService.tick(player);
        // Newly recorded Titan knowledge alone is enough to trigger the sync at the end.
        boolean changed = updateKnowledge(player);
        PlayerQuestData data = data(player);
        for (QuestDefinition quest : QuestRegistry.all()) {
            PlayerQuestData.Entry entry = data.entry(quest.key());
            if (entry == null || entry.state != QuestState.ACTIVE) continue;
            // A failure in one quest is logged and the loop goes on, so the remaining quests are
            // still evaluated on this call.
            try {
                changed |= evaluate(player, quest, entry);
            } catch (RuntimeException exception) {
                HuntikMod.LOGGER.error("Quest {} could not be evaluated: {}", quest.key(),
                    exception.toString());
            }
        }
        // The Holotome data is resent only when knowledge or some quest's progress changed.
        if (changed) sync(player);
    }

    /**
     * Credits amount to the matching event objectives of each ACTIVE quest. target tests the
     * objective's target id, and an objective with an empty target matches any occurrence of the
     * type.
     */
    public static void addEventProgress(ServerPlayer player, ObjectiveType type, Predicate<String> target, int amount) {
        PlayerQuestData data = data(player);
        boolean changed = false;
        for (QuestDefinition quest : QuestRegistry.all()) {
            PlayerQuestData.Entry entry = data.entry(quest.key());
            if (entry == null || entry.state != QuestState.ACTIVE) continue;
            // Resizing guards the index writes below against a stale progress array.
            fit(quest, entry);
            // Ordered quests advance only their first unfinished matching step.
            if (quest.ordered()) {
                // Polling first fills earlier non-event steps, so the order gate can move past
                // them before the event is applied; if that completes the quest, the event is not
                // applied to it.
                changed |= evaluate(player, quest, entry);
                if (entry.state != QuestState.ACTIVE) continue;
            }
            boolean advanced = false;
            for (int i = 0; i < quest.objectives().size(); i++) {
                // Stops at the first slot that mayProgress refuses, so a later gated step cannot
                // take this event.
                if (!quest.mayProgress(i, entry.progress)) break;
                QuestObjective objective = quest.objectives().get(i);
                // Skips objectives of other types, and targeted objectives whose target the
                // predicate rejects.
                if (objective.type() != type || !(objective.target().isEmpty() || target.test(objective.target()))) continue;
                if (entry.progress[i] < objective.count()) {
                    // Progress is capped at the objective count: with count 5, progress 4 and
                    // amount 3, the slot becomes 5.
                    entry.progress[i] = Math.min(objective.count(), entry.progress[i] + amount);
                    advanced = true;
                    // An ordered quest advances at most one step per event.
                    if (quest.ordered()) break;
                }
            }
            if (advanced) {
                changed = true;
                // One afterProgress call per quest shows the update message or completes the
                // quest.
                afterProgress(player, quest, entry);
            }
        }
        if (changed) sync(player);
    }

    /**
     * Polls every non-event objective that mayProgress allows and raises stored progress to the
     * live value. The result tells tick whether a sync is needed.
     */
    private static boolean evaluate(ServerPlayer player, QuestDefinition quest, PlayerQuestData.Entry entry) {
        fit(quest, entry);
        boolean changed = false;
        for (int i = 0; i < quest.objectives().size(); i++) {
            if (!quest.mayProgress(i, entry.progress)) break;
            QuestObjective objective = quest.objectives().get(i);
            // Events increment only when their gameplay code reports the action.
            if (objective.type().isEvent() || entry.progress[i] >= objective.count()) continue;
            // Polled progress only ever increases, so a goal stays met after its condition ends.
            int value = Math.min(objective.count(), currentValue(player, objective));
            if (value > entry.progress[i]) {
                entry.progress[i] = value;
                changed = true;
            }
        }
        // afterProgress runs only when some slot rose, so an unchanged poll shows no message.
        if (changed) afterProgress(player, quest, entry);
        return changed;
    }

    /**
     * Resizes a stored progress array to the quest's current objective count.
     */
    public static void fit(QuestDefinition quest, PlayerQuestData.Entry entry) {
        int count = quest.objectives().size();
        // An array that already has the right length is kept as it is.
        if (entry.progress.length == count) return;
        int[] target = new int[count];
        // target holds each objective's full count, which remap uses for the completed baseline.
        for (int i = 0; i < count; i++) target[i] = quest.objectives().get(i).count();
        // legacyLayout supplies the slot map for the stored length; when it gives null, remap
        // copies by position. Completed and claimed entries are raised to full counts, so added
        // objectives do not leave them unfinished.
        entry.progress = remap(entry.progress, target, QuestRegistry.legacyLayout(quest.key(), entry.progress.length),
            entry.state == QuestState.COMPLETED || entry.state == QuestState.CLAIMED);
    }

    /**
     * Moves old progress into the new objective layout using the optional slot map, or by position
     * when there is none; a completed baseline raises every slot to its full count.
     */
    public static int[] remap(int[] old, int[] objectives, @Nullable int[] map,
                              boolean completedBaseline) {
        int[] next;
        // With a map, old slot i moves to new slot map[i]. Negative or out-of-range targets drop
        // that slot's progress, and unmapped new slots start at zero: old {2, 1}, three objectives
        // and map {1, 0} give {1, 2, 0}.
        if (map != null) {
            next = new int[objectives.length];
            // Bounded by both arrays, so a map shorter or longer than the old progress is
            // tolerated.
            for (int old_index = 0; old_index < map.length && old_index < old.length; old_index++) {
                if (map[old_index] >= 0 && map[old_index] < next.length) {
                    next[map[old_index]] = old[old_index];
                }
            }
        } else {
            // The positional copy cuts off extra slots or pads new ones with zero.
            next = Arrays.copyOf(old, objectives.length);
        }
        if (completedBaseline) {
            // Raises each slot to at least its count without lowering higher values: the example
            // above with counts {3, 1, 5} becomes {3, 2, 5}.
            for (int i = 0; i < next.length; i++) next[i] = Math.max(next[i], objectives[i]);
        }
        return next;
    }

    private static void afterProgress(ServerPlayer player, QuestDefinition quest, PlayerQuestData.Entry entry) {
        // The first unfinished objective ends the check with an update message naming it; only
        // when every slot has reached its count does the quest go on to complete.
        for (int i = 0; i < quest.objectives().size(); i++) {
            if (entry.progress[i] < quest.objectives().get(i).count()) {
                notify(player, "message.huntik.quest.updated", quest, progressLine(quest, entry));
                return;
            }
        }
        // COMPLETED is set before the claim below, which requires that state.
        entry.state = QuestState.COMPLETED;
        // Structure locks are told of the completion by quest key.
        StructureLocks.missionCompleted(player.getServer(), quest.key());
        player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
            SoundSource.PLAYERS, 0.5F, 1.5F);
        // A quest without rewards is claimed at once, so it moves to CLAIMED, or is removed if
        // repeatable; the completion message is shown in both branches.
        if (quest.rewards().isEmpty()) {
            claim(player, quest);
            player.displayClientMessage(Component.translatable(
                "message.huntik.quest.complete", Component.translatable(quest.titleKey())), true);
        } else {
            player.displayClientMessage(Component.translatable(
                "message.huntik.quest.complete", Component.translatable(quest.titleKey())), true);
        }
    }

    /**
     * Describes the first unfinished objective with its current count, or gives an empty component
     * once every objective is met.
     */
    private static Component progressLine(QuestDefinition quest, PlayerQuestData.Entry entry) {
        for (int i = 0; i < quest.objectives().size(); i++) {
            if (entry.progress[i] < quest.objectives().get(i).count()) {
                return objectiveText(quest.objectives().get(i), entry.progress[i]);
            }
        }
        return Component.empty();
    }

    /**
     * Shows the message in the action bar with the quest title and objective text as its
     * arguments, then plays a quiet pickup sound at the player; passing null as the source player
     * lets the player hear it too.
     */
    private static void notify(ServerPlayer player, String key, QuestDefinition quest, Component objective) {
        player.displayClientMessage(Component.translatable(key, Component.translatable(quest.titleKey()), objective), true);
        player.level().playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
            SoundSource.PLAYERS, 0.35F, 1.4F);
    }

    /**
     * Gives public access to the live polled value, which does not depend on stored progress.
     */
    public static int objectiveValue(ServerPlayer player, QuestObjective objective) {
        return currentValue(player, objective);
    }

    private static int currentValue(ServerPlayer player, QuestObjective objective) {
        String target = objective.target();
        return switch (objective.type()) {
            // Sums the counts of stacks whose registry id matches, over every slot the Inventory
            // reports; evaluate caps the total at the objective count.
            case OBTAIN_ITEM -> {
                ResourceLocation id = ResourceLocation.parse(RewardIds.qualify(target));
                int total = 0;
                Inventory inventory = player.getInventory();
                for (int i = 0; i < inventory.getContainerSize(); i++) {
                    ItemStack stack = inventory.getItem(i);
                    if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(id)) {
                        total += stack.getCount();
                    }
                }
                yield total;
            }
            // Counts amulets of the target Titan, or of any Titan when the target is empty.
            case OBTAIN_TITAN_AMULET -> {
                int total = 0;
                Inventory inventory = player.getInventory();
                for (int i = 0; i < inventory.getContainerSize(); i++) {
                    ItemStack stack = inventory.getItem(i);
                    if (stack.getItem() instanceof TitanAmuletItem amulet
                        && (target.isEmpty() || amulet.titan().id().equals(target))) {
                        total += stack.getCount();
                    }
                }
                // Quick-access slots are as much the player's inventory as the main backpack.
                SeekerData seekerData = player.getData(ModAttachments.SEEKER_DATA);
                // The quick-access slots are scanned in addition to the inventory.
                for (int i = 0; i < SeekerData.QUICK_ACCESS_SIZE; i++) {
                    ItemStack stack = seekerData.quickAccessItem(i);
                    if (stack.getItem() instanceof TitanAmuletItem amulet
                        && (target.isEmpty() || amulet.titan().id().equals(target))) {
                        total += stack.getCount();
                    }
                }
                yield total;
            }
            // An empty target counts every bonded Titan, so count 3 asks for three bonds; a named
            // target reads 1 or 0.
            case BOND_TITAN -> target.isEmpty() ? SeekerManager.bondedTitanCount(player)
                : SeekerManager.isBondedTitan(player, target) ? 1 : 0;
            // Same pattern for spells: an empty target counts learned spells, and a named one
            // reads 1 or 0.
            case LEARN_SPELL -> target.isEmpty() ? SeekerManager.learnedSpellCount(player)
                : SeekerManager.knowsSpell(player, target) ? 1 : 0;
            // The level itself is the progress, so count is the level to reach: count 10 completes
            // at level 10.
            case REACH_SEEKER_LEVEL -> SeekerManager.level(player);
            // Discovering only needs the player inside a structure's overall start, while entering
            // requires standing within one of its pieces.
            case DISCOVER_STRUCTURE -> insideAny(player, target, false) ? 1 : 0;
            case ENTER_STRUCTURE -> insideAny(player, target, true) ? 1 : 0;
            // The discovery id is qualified before lookup, and the result is 1 or 0.
            case DISCOVERY -> DiscoveryService.has(player, RewardIds.qualify(target)) ? 1 : 0;
            // A Titan counts as claimed once it is bonded or its amulet is held.
            case CLAIM_TITAN -> SeekerManager.isBondedTitan(player, target)
                ? 1
                : currentValue(player, new QuestObjective(ObjectiveType.OBTAIN_TITAN_AMULET, target,
                    objective.count(), "")) > 0 ? 1 : 0;
            // Types without a case poll as 0, so within this class they rise only through
            // addEventProgress or forceComplete.
            default -> 0;
        };
    }

    /**
     * list is a comma-separated set of structure ids, and the player matches by standing in a
     * valid start of any one of them.
     */
    private static boolean insideAny(ServerPlayer player, String list, boolean piece) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();
        for (String id : list.split(",")) {
            // Blank entries, as in a trailing comma, are ignored.
            if (id.isBlank()) continue;
            Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(ResourceLocation.parse(RewardIds.qualify(id)));
            // Unknown structure ids are skipped rather than failing the whole check.
            if (structure == null) continue;
            // piece selects the stricter piece test used by ENTER_STRUCTURE.
            StructureStart result = piece
                ? level.structureManager().getStructureWithPieceAt(pos, structure)
                : level.structureManager().getStructureAt(pos, structure);
            if (result != null && result.isValid()) return true;
        }
        return false;
    }

    /** Records bonded Titans, carried amulets and the amulet in an open Holotome as known Titans. */
    private static boolean updateKnowledge(ServerPlayer player) {
        // Bonded Titans are recorded silently, while carried amulets and the amulet in an open
        // Holotome also post a message whenever discover reports a change.
        boolean changed = false;
        for (String titanId : SeekerManager.bondedTitanTypes(player)) {
            TitanDefinition titan = TitanDefinition.byId(titanId).orElse(null);
            if (titan != null) changed |= PlayerTitanKnowledge.discover(player, titan);
        }
        Inventory inventory = player.getInventory();
        // Scans the Inventory slots only, not the quick-access slots that amulet objectives also
        // count.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).getItem() instanceof TitanAmuletItem amulet
                && PlayerTitanKnowledge.discover(player, amulet.titan())) {
                player.displayClientMessage(Component.translatable(
                    "message.huntik.titan_recorded", amulet.titan().displayName()), true);
                changed = true;
            }
        }
        // The amulet held by an open Holotome menu is recorded as well.
        if (player.containerMenu instanceof HolotomeMenu menu
            && menu.amulet().getItem() instanceof TitanAmuletItem amulet
            && PlayerTitanKnowledge.discover(player, amulet.titan())) {
            player.displayClientMessage(Component.translatable(
                "message.huntik.titan_recorded", amulet.titan().displayName()), true);
            changed = true;
        }
        return changed;
    }

    /**
     * Records one Titan outside the tick and syncs only when discover reports a change.
     */
    public static void discoverTitan(ServerPlayer player, TitanDefinition titan) {
        if (PlayerTitanKnowledge.discover(player, titan)) {
            player.displayClientMessage(Component.translatable("message.huntik.titan_recorded",
                titan.displayName()), true);
            sync(player);
        }
    }

    /**
     * Sends the Holotome payload built for this player to that player alone.
     */
    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, HolotomeSyncPayload.build(player));
    }

    /**
     * Builds one display record per quest in registry order, hiding LOCKED quests unless
     * visibleWhileLocked lets them show.
     */
    public static List<QuestView> views(ServerPlayer player) {
        List<QuestView> views = new ArrayList<>();
        PlayerQuestData data = data(player);
        for (QuestDefinition quest : QuestRegistry.all()) {
            QuestState state = state(player, quest);
            if (state == QuestState.LOCKED && !visibleWhileLocked(player, quest)) continue;
            PlayerQuestData.Entry entry = data.entry(quest.key());
            // Resizing here also rewrites the stored entry, so building views can change a saved
            // progress array.
            if (entry != null) fit(quest, entry);
            List<QuestView.ObjectiveView> objectives = new ArrayList<>();
            for (int i = 0; i < quest.objectives().size(); i++) {
                QuestObjective objective = quest.objectives().get(i);
                // Quests without an entry show zero for every objective.
                int value = entry == null || i >= entry.progress.length ? 0 : entry.progress[i];
                objectives.add(new QuestView.ObjectiveView(objectiveText(objective, value), value, objective.count()));
            }
            // This one mission gets ScarletMission's extra description line and its reward text in
            // place of the listed rewards; state and category travel as ordinals.
            boolean scarlet = quest.key().equals("huntik:the_lost_titan_of_ireland");
            views.add(new QuestView(
                quest.key(), Component.translatable(quest.titleKey()),
                scarlet ? Component.empty().append(Component.translatable(quest.descriptionKey()))
                    .append("\n").append(ScarletMission.description())
                    : Component.translatable(quest.descriptionKey()), state.ordinal(),
                quest.giver(), objectives, requirementText(player, quest),
                scarlet ? ScarletMission.rewardText(player) : rewardText(quest),
                quest.hasLocator(), data.locate(quest.key()) != null,
                quest.category().ordinal(),
                quest.sourceKey().isEmpty() ? Component.empty() : Component.translatable(quest.sourceKey()),
                quest.clue().isEmpty() ? Component.empty() : Component.translatable(quest.clue()),
                MissionUnlockService.isNew(player, quest)));
        }
        return views;
    }

    /** Locked Holotome missions are listed once revealed or once their required quest is done. */
    private static boolean visibleWhileLocked(ServerPlayer player, QuestDefinition quest) {
        // Only enabled Holotome quests can be listed while locked.
        if (!quest.fromHolotome() || !quest.enabled()) return false;
        // Gated quests must be revealed; others show when they need no prior quest or when that
        // quest has reached COMPLETED or later.
        if (quest.gated()) return MissionUnlockService.revealed(player, quest);
        if (quest.requiresQuest().isEmpty()) return true;
        PlayerQuestData.Entry prior = data(player).entry(quest.requiresQuest());
        return prior != null && prior.state.ordinal() >= QuestState.COMPLETED.ordinal();
    }

    /**
     * Lists only the unmet level, Titan and spell requirements, joined with ", "; the required
     * prior quest is not listed.
     */
    private static Component requirementText(ServerPlayer player, QuestDefinition quest) {
        List<Component> parts = new ArrayList<>();
        if (SeekerManager.level(player) < quest.minSeekerLevel()) {
            parts.add(Component.translatable("quest.huntik.requirement.level", quest.minSeekerLevel()));
        }
        if (!quest.requiresTitan().isEmpty() && !SeekerManager.isBondedTitan(player, quest.requiresTitan())) {
            parts.add(Component.translatable("quest.huntik.requirement.titan", titanName(quest.requiresTitan())));
        }
        if (!quest.requiresSpell().isEmpty() && !SeekerManager.knowsSpell(player, quest.requiresSpell())) {
            parts.add(Component.translatable("quest.huntik.requirement.spell", spellName(quest.requiresSpell())));
        }
        // The text is empty when none of those three requirements is unmet.
        if (parts.isEmpty()) return Component.empty();
        Component text = parts.get(0);
        for (int i = 1; i < parts.size(); i++) text = Component.empty().append(text).append(", ").append(parts.get(i));
        return text;
    }

    /**
     * Joins one phrase per reward with ", " in list order, giving an empty component for a quest
     * without rewards.
     */
    private static Component rewardText(QuestDefinition quest) {
        MutableComponent result = Component.empty();
        boolean first = true;
        for (QuestReward reward : quest.rewards()) {
            MutableComponent part = switch (reward.type()) {
                case SEEKER_XP -> Component.translatable("quest.huntik.reward.seeker_xp", reward.amount());
                case VANILLA_XP -> Component.translatable("quest.huntik.reward.vanilla_xp", reward.amount());
                // Item rewards read as the amount, an "x", then the item's translated name.
                case ITEM -> Component.literal(reward.amount() + "x ").append(Component.translatable(
                    BuiltInRegistries.ITEM.get(ResourceLocation.parse(RewardIds.qualify(reward.id()))).getDescriptionId()));
                case SPELL_BOOK -> Component.translatable("quest.huntik.reward.spell_book", spellName(reward.id()));
            };
            result = first ? part : Component.empty().append(result).append(", ").append(part);
            first = false;
        }
        return result;
    }

    /**
     * An objective's own textKey wins. Otherwise the key is built from the lowercased type name,
     * with ".any" added for an empty target, and the target's name is its argument: OBTAIN_ITEM
     * with no target uses quest.huntik.objective.obtain_item.any.
     */
    public static Component objectiveText(QuestObjective objective, int progress) {
        MutableComponent base = (!objective.textKey().isEmpty()
            ? Component.translatable(objective.textKey())
            : Component.translatable("quest.huntik.objective." + objective.type().name().toLowerCase(Locale.ROOT)
            + (objective.target().isEmpty() ? ".any" : ""), targetName(objective)));
        // Single-count goals get no counter, and level goals already name their level through
        // targetName.
        if (objective.count() <= 1 || objective.type() == ObjectiveType.REACH_SEEKER_LEVEL) return base;
        // Progress is capped for display, so 10 collected against a count of 8 reads (8/8).
        return Component.empty().append(base).append(" (" + Math.min(progress, objective.count()) + "/" + objective.count() + ")");
    }

    /**
     * Picks a readable name for the target by objective type; types without a case show the raw
     * target.
     */
    private static Component targetName(QuestObjective objective) {
        String target = objective.target();
        return switch (objective.type()) {
            case OBTAIN_ITEM, USE_ITEM -> Component.translatable(BuiltInRegistries.ITEM
                .get(ResourceLocation.parse(RewardIds.qualify(target))).getDescriptionId());
            case OBTAIN_TITAN_AMULET, BOND_TITAN, CLAIM_TITAN, SUMMON_TITAN -> titanName(target);
            case LEARN_SPELL, USE_SPELL -> spellName(target);
            case REACH_SEEKER_LEVEL -> Component.literal(String.valueOf(objective.count()));
            // Only the first id of a comma-separated structure list is named.
            case DISCOVER_STRUCTURE, ENTER_STRUCTURE -> structureName(target.split(",")[0]);
            case DEFEAT_NPC_FACTION -> Component.translatable("quest.huntik.faction." + target);
            // A namespaced target is looked up as an entity type, and a bare one becomes a key
            // under quest.huntik.npc.
            case DEFEAT_ENTITY -> target.contains(":")
                ? Component.translatable(BuiltInRegistries.ENTITY_TYPE
                .get(ResourceLocation.parse(RewardIds.qualify(target))).getDescriptionId())
                : Component.translatable("quest.huntik.npc." + target);
            default -> Component.literal(target);
        };
    }

    /**
     * Unknown Titan ids fall back to the raw id as literal text.
     */
    public static Component titanName(String id) {
        return TitanDefinition.byId(id).map(titan -> (Component) Component.literal(titan.displayName()))
            .orElse(Component.literal(id));
    }

    /**
     * Unknown spell ids fall back to the raw id as literal text.
     */
    public static Component spellName(String id) {
        return SpellDefinition.byId(id).map(spell -> (Component) Component.literal(spell.displayName()))
            .orElse(Component.literal(id));
    }

    /**
     * Qualifies the id and turns ":" into ".", so ns:name becomes structure.ns.name.
     */
    public static Component structureName(String id) {
        return Component.translatable("structure." + RewardIds.qualify(id).replace(':', '.'));
    }

    /**
     * Compares the NPC role's enum constant name with role regardless of letter case.
     */
    static boolean isRole(SeekerNpcEntity npc, String role) {
        return npc.npcRole().name().equalsIgnoreCase(role);
    }
}
