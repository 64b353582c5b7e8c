/*
 * Runs the Scarlet quest, in which the player meets the NPC, recovers a Gybolg amulet and then
 * either keeps it or hands it to her. talk works out a dialogue stage from the player's discovery
 * keys and quest state and sends it to the client as a payload. act handles the button the client
 * sends back, checking distance and readiness again before it changes anything. Per-player
 * progress lives in discovery keys, while voided amulet ids and the handed-over stacks live in the
 * world-wide ScarletWorldData. A periodic player tick fills in implied keys and crumbles any
 * voided Gybolg amulet still carried.
 */
package com.jalmerel.scarlet;

import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.network.ScarletDialoguePayload;
import com.jalmerel.newgrange.NewgrangeTomb;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.quest.QuestDefinition;
import com.jalmerel.quest.QuestRegistry;
import com.jalmerel.quest.QuestService;
import com.jalmerel.quest.QuestState;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.story.DiscoveryService;
import com.jalmerel.titan.AmuletBond;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.guardian.GuardianAnchors;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "huntik")
public final class ScarletMission {
    private ScarletMission() {}

    public static final String QUEST = "huntik:the_lost_titan_of_ireland";
    /**
     * Discovery keys stored per player through DiscoveryService; onPlayerTick treats them as a
     * chain in which a later key implies the earlier ones.
     */
    public static final String MET = "huntik:scarlet/met";
    public static final String LOCATED = "huntik:newgrange/located";
    public static final String ENTERED = "huntik:newgrange/entered";
    public static final String SOLVED = "huntik:newgrange/mechanism_solved";
    public static final String RECOVERED = "huntik:scarlet/amulet_recovered";
    /**
     * Prefix of the key that stores the recovered amulet's UUID; recordAmulet forgets the
     * previously recorded id before it stores a new one.
     */
    public static final String AMULET_PREFIX = "huntik:scarlet/amulet/";
    public static final String RETURNED = "huntik:scarlet/returned";
    public static final String CHOSEN = "huntik:scarlet/choice_made";
    public static final String KEPT = "huntik:scarlet/kept_gybolg";
    public static final String GAVE = "huntik:scarlet/gave_gybolg";

    /**
     * Awarded only on handover and also quoted in rewardText.
     */
    public static final int XP = 250;
    /**
     * Name-based UUID from a fixed string, so the id is the same on every run; a handed-over
     * amulet is bound to it as its new owner.
     */
    public static final UUID SCARLET_ID = UUID.nameUUIDFromBytes("huntik:scarlet_byrne".getBytes(StandardCharsets.UTF_8));
    /**
     * Squared distance, so 64 means 8 blocks, which matches the inflate(8) search box in
     * nearestScarlet.
     */
    private static final double TALK_RANGE_SQR = 64;

    /**
     * Dialogue stage numbers carried in ScarletDialoguePayload; the client has to read them with
     * the same meanings.
     */
    public static final int INTRO = 0;
    public static final int REMINDER = 1;
    public static final int LOST = 2;
    public static final int RETURN = 3;
    public static final int CONFIRM = 4;
    public static final int KEPT_REPLY = 5;
    public static final int GAVE_REPLY = 6;
    public static final int REFUSED = 7;
    public static final int POST_KEPT = 8;
    public static final int POST_GAVE = 9;

    /**
     * Bit flags for the CONFIRM stage, combined with OR, so an amulet that is both bonded and
     * powerbonded sends 3.
     */
    public static final int FLAG_BONDED = 1;
    public static final int FLAG_POWERBONDED = 1 << 1;

    /**
     * Action codes that the client sends to act.
     */
    public static final int ACCEPT = 0, KEEP = 1, GIVE_REQUEST = 2, GIVE_CONFIRM = 3;

    public static boolean has(ServerPlayer player, String id) {
        return DiscoveryService.has(player, id);
    }

    public static boolean chosen(ServerPlayer player) {
        return has(player, KEPT) || has(player, GAVE);
    }

    /**
     * Returns the UUID from the first prefixed discovery key that parses, in the order
     * discoveries() yields them, or null when no key parses.
     */
    @Nullable
    public static UUID recoveredAmulet(ServerPlayer player) {
        for (String key : DiscoveryService.data(player).discoveries()) {
            if (key.startsWith(AMULET_PREFIX)) {
                try {
                    return UUID.fromString(key.substring(AMULET_PREFIX.length()));
                } catch (IllegalArgumentException ignored) {
                    // Malformed key; keep looking at the remaining ones.
                }
            }
        }
        return null;
    }

    /**
     * When the same id is recorded again, nothing is forgotten, and RECOVERED is set either way.
     */
    public static void recordAmulet(ServerPlayer player, UUID amuletId) {
        UUID previous = recoveredAmulet(player);
        if (previous != null && !previous.equals(amuletId)) {
            DiscoveryService.forget(player, AMULET_PREFIX + previous);
        }
        DiscoveryService.discover(player, AMULET_PREFIX + amuletId);
        DiscoveryService.discover(player, RECOVERED);
    }

    /**
     * Gives false for a null server or id instead of reading the saved data.
     */
    public static boolean isVoided(MinecraftServer server, UUID amuletId) {
        return server != null && amuletId != null && ScarletWorldData.get(server).isVoided(amuletId);
    }

    /**
     * Null when the quest is not registered; callers fall back to a reminder or ignore the action.
     */
    @Nullable
    private static QuestDefinition quest() {
        return QuestRegistry.get(QUEST);
    }

    /**
     * stageFor can record discoveries and tick the quest, so merely talking can move progress
     * forward.
     */
    public static void talk(ServerPlayer player, SeekerNpcEntity scarlet) {
        scarlet.getNavigation().stop();
        scarlet.getLookControl().setLookAt(player, 30, 30);

        send(player, stageFor(player), 0, "");
    }

    /**
     * Finished outcomes are checked first, GAVE before KEPT. An active quest with RECOVERED whose
     * amulet is in neither the inventory nor quick access gives LOST. A completed or claimed quest
     * with no recorded choice shows POST_KEPT. A missing quest definition gives REMINDER.
     */
    private static int stageFor(ServerPlayer player) {
        if (has(player, GAVE)) {
            return POST_GAVE;
        }
        if (has(player, KEPT)) {
            return POST_KEPT;
        }

        QuestDefinition quest = quest();
        if (quest == null) {
            return REMINDER;
        }
        QuestState state = QuestService.state(player, quest);

        if (state == QuestState.ACTIVE) {
            // The quest is ticked only when discover returns true, so repeated talks do not tick
            // it again.
            if (DiscoveryService.discover(player, MET)) {
                QuestService.tick(player);
            }
            if (!has(player, RECOVERED)) {
                return REMINDER;
            }
            UUID recovered = recoveredAmulet(player);
            // find looks only in the main inventory and quick access; an amulet in the ender chest
            // counts as lost here.
            if (recovered == null || find(player, recovered) == null) {
                return LOST;
            }
            // Reaching this line is what records the return, and the tick lets the quest register
            // it.
            DiscoveryService.discover(player, RETURNED);
            QuestService.tick(player);
            return RETURN;
        }
        if (state == QuestState.COMPLETED || state == QuestState.CLAIMED) {
            return POST_KEPT;
        }
        return INTRO;
    }

    private static void send(ServerPlayer player, int stage, int flags, String refusal) {
        PacketDistributor.sendToPlayer(player, new ScarletDialoguePayload(stage, flags, refusal));
    }

    /**
     * Server side handler for a dialogue button. With no Scarlet in talk range, the player gets
     * the "far" refusal; with no quest definition, the action is silently dropped.
     */
    public static void act(ServerPlayer player, int action) {
        SeekerNpcEntity scarlet = nearestScarlet(player);
        if (scarlet == null) {
            send(player, REFUSED, 0, "gui.huntik.scarlet.refuse.far");
            return;
        }
        QuestDefinition quest = quest();
        if (quest == null) {
            return;
        }

        switch (action) {
            case ACCEPT -> {
                // ACCEPT is ignored once a choice exists or when the quest is not AVAILABLE.
                if (chosen(player) || QuestService.state(player, quest) != QuestState.AVAILABLE) {
                    return;
                }
                DiscoveryService.discover(player, MET);
                QuestService.accept(player, quest);
            }
            case KEEP -> {
                UUID recovered = recoveredAmulet(player);
                // stillHas also counts the ender chest, a summoned titan and a stationed guardian,
                // so keeping is allowed where giving is not. On failure the current stage is sent
                // again instead of a refusal.
                if (!readyToChoose(player, quest) || recovered == null
                        || ScarletWorldData.get(player.getServer()).isVoided(recovered)
                        || !stillHas(player, recovered)) {
                    send(player, stageFor(player), 0, "");
                    return;
                }
                DiscoveryService.discover(player, KEPT);
                DiscoveryService.discover(player, CHOSEN);
                QuestService.tick(player);
                player.level().playSound(null, player.blockPosition(),
                        net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.0f);
                send(player, KEPT_REPLY, 0, "");
            }
            // The handover takes two steps: GIVE_REQUEST only runs check and shows CONFIRM with
            // flags, and GIVE_CONFIRM runs check again, so any change between the two clicks is
            // caught before give.
            case GIVE_REQUEST, GIVE_CONFIRM -> {
                Handover ready = check(player, quest);
                if (ready.refusal != null) {
                    send(player, REFUSED, 0, ready.refusal);
                    return;
                }
                if (action == GIVE_REQUEST) {
                    send(player, CONFIRM, ready.flags, "");
                } else {
                    give(player, ready);
                    send(player, GAVE_REPLY, 0, "");
                }
            }
            default -> {
            }
        }
    }

    private static boolean readyToChoose(ServerPlayer player, QuestDefinition quest) {
        return !chosen(player)
                && QuestService.state(player, quest) == QuestState.ACTIVE
                && has(player, RECOVERED)
                && recoveredAmulet(player) != null;
    }

    /**
     * The box is inflated by 8 and then filtered by exact squared distance. The result is the
     * first entity in the order getEntitiesOfClass returns, not sorted by distance.
     */
    @Nullable
    private static SeekerNpcEntity nearestScarlet(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        List<SeekerNpcEntity> found = level.getEntitiesOfClass(SeekerNpcEntity.class,
                player.getBoundingBox().inflate(8),
                scarlet -> scarlet.isAlive() && scarlet.isScarlet() && scarlet.distanceToSqr(player) <= TALK_RANGE_SQR);
        return found.stream().findFirst().orElse(null);
    }

    /**
     * A slot of zero or more is a main-inventory index; a quick-access slot s is stored as -1 - s,
     * so slot 2 becomes -3, and give decodes it the same way.
     */
    private record Held(int slot, ItemStack stack) {}

    /**
     * Result of check: a non-null refusal means the handover is blocked, and amulet and held are
     * set only when refusal stays null.
     */
    private static final class Handover {
        @Nullable String refusal;
        int flags;
        UUID amulet;
        Held held;
    }

    /**
     * Quick-access items come back as Held with the encoded negative slot.
     */
    @Nullable
    private static Held find(ServerPlayer player, UUID amulet) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (isGybolg(inventory.getItem(slot), amulet)) {
                return new Held(slot, inventory.getItem(slot));
            }
        }
        SeekerData seeker = player.getData(ModAttachments.SEEKER_DATA);
        // Quick access is searched only when the main inventory has no match.
        for (int slot = 0; slot < SeekerData.QUICK_ACCESS_SIZE; slot++) {
            if (isGybolg(seeker.quickAccessItem(slot), amulet)) {
                return new Held(-1 - slot, seeker.quickAccessItem(slot));
            }
        }
        return null;
    }

    /**
     * A stack that has no amulet id never matches, because the empty Optional maps to false.
     */
    private static boolean isGybolg(ItemStack stack, UUID amulet) {
        return !stack.isEmpty()
                && stack.getItem() instanceof TitanAmuletItem amuletItem
                && amuletItem.titan() == TitanDefinition.GYBOLG
                && AmuletBond.amuletId(stack).map(amulet::equals).orElse(false);
    }

    /**
     * Checks run in a fixed order and the first one that fails sets the refusal key. The stack
     * must have a count of exactly 1, and a level of 100 or more is refused. Bond and powerbond
     * state only add flags for the confirm screen.
     */
    private static Handover check(ServerPlayer player, QuestDefinition quest) {
        Handover ready = new Handover();
        if (chosen(player)) {
            ready.refusal = "gui.huntik.scarlet.refuse.done";
            return ready;
        }
        if (!readyToChoose(player, quest)) {
            ready.refusal = "gui.huntik.scarlet.refuse.not_ready";
            return ready;
        }

        UUID amulet = recoveredAmulet(player);
        // A voided id is treated like a missing amulet and skips the search.
        Held held = (amulet != null && !ScarletWorldData.get(player.getServer()).isVoided(amulet))
                ? find(player, amulet) : null;
        if (held == null || held.stack.getCount() != 1) {
            ready.refusal = "gui.huntik.scarlet.refuse.missing";
            return ready;
        }
        if (SeekerManager.activeTitan(player, amulet).isPresent()) {
            ready.refusal = "gui.huntik.scarlet.refuse.summoned";
            return ready;
        }
        if (GuardianAnchors.isStationed(player.getServer(), amulet)) {
            ready.refusal = "gui.huntik.scarlet.refuse.stationed";
            return ready;
        }
        Optional<AmuletBond.Owner> owner = AmuletBond.owner(held.stack);
        if (owner.isPresent() && !owner.get().uuid().equals(player.getUUID())) {
            ready.refusal = "gui.huntik.scarlet.refuse.not_yours";
            return ready;
        }
        // Refuses while any container other than the player's own inventory is open.
        if (player.containerMenu != player.inventoryMenu) {
            ready.refusal = "gui.huntik.scarlet.refuse.busy";
            return ready;
        }
        if (SeekerManager.level(player) >= 100) {
            ready.refusal = "gui.huntik.scarlet.refuse.max_level";
            return ready;
        }

        ready.amulet = amulet;
        ready.held = held;
        if (SeekerManager.isBondedAmulet(player, amulet)) {
            ready.flags |= FLAG_BONDED;
        }
        if (SeekerManager.data(player).isPowerbonded(amulet.toString())) {
            ready.flags |= FLAG_POWERBONDED;
        }
        return ready;
    }

    /**
     * The stack is copied and removed from where it was held, unbonded from the player, rebound to
     * SCARLET_ID and stored in the roster, which replaces any earlier entry from the same giver.
     * The outcome keys, XP, sync and quest tick follow.
     */
    private static void give(ServerPlayer player, Handover ready) {
        ItemStack stack = ready.held.stack.copy();
        if (ready.held.slot >= 0) {
            player.getInventory().setItem(ready.held.slot, ItemStack.EMPTY);
            player.getInventory().setChanged();
        } else {
            player.getData(ModAttachments.SEEKER_DATA).removeQuickAccessItem(-1 - ready.held.slot);
        }
        SeekerManager.removeBondedAmulet(player, ready.amulet);

        AmuletBond.bindTo(stack, SCARLET_ID, "Scarlet Byrne");
        ScarletWorldData data = ScarletWorldData.get(player.getServer());
        data.addToRoster(player.getUUID(), stack);
        // Once voided, onPlayerTick crumbles any other Gybolg stack carrying this id, and KEEP and
        // check refuse it.
        data.voidAmulet(ready.amulet);

        DiscoveryService.discover(player, GAVE);
        DiscoveryService.discover(player, CHOSEN);

        SeekerManager.awardSeekerXp(player, XP,
                net.minecraft.network.chat.Component.translatable("message.huntik.xp_reason.scarlet"));
        SeekerManager.sync(player);

        QuestService.tick(player);
        player.level().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.2f);
    }

    public static net.minecraft.network.chat.Component description() {
        return net.minecraft.network.chat.Component.translatable("quest.huntik.the_lost_titan_of_ireland.details");
    }

    /**
     * The text depends on the outcome; before any choice it shows the standard reward with XP.
     */
    public static net.minecraft.network.chat.Component rewardText(ServerPlayer player) {
        if (has(player, GAVE)) {
            return net.minecraft.network.chat.Component.translatable(
                    "quest.huntik.the_lost_titan_of_ireland.ending.gave", XP);
        }
        if (has(player, KEPT)) {
            return net.minecraft.network.chat.Component.translatable(
                    "quest.huntik.the_lost_titan_of_ireland.ending.kept");
        }
        return net.minecraft.network.chat.Component.translatable(
                "quest.huntik.the_lost_titan_of_ireland.reward", XP);
    }

    /**
     * Game time of each player's last recall warning, kept only in memory and never saved.
     */
    private static final java.util.Map<UUID, Long> RECALL_WARNED = new java.util.HashMap<>();

    /**
     * First call records the time and returns false; a second call within 200 ticks returns true
     * and clears the entry. Warned at 1000, a call at 1150 returns true, while a call at 1201
     * re-warns and returns false. A time earlier than the stored one counts as no warning.
     */
    public static boolean confirmRecall(ServerPlayer player) {
        long now = player.level().getGameTime();
        Long warned = RECALL_WARNED.get(player.getUUID());
        if (warned != null && now - warned <= 200L && now >= warned) {
            RECALL_WARNED.remove(player.getUUID());
            return true;
        }
        RECALL_WARNED.put(player.getUUID(), now);
        return false;
    }

    /**
     * Wider than find: the ender chest, an active summoned titan and a stationed guardian all
     * count as still having the amulet.
     */
    public static boolean stillHas(ServerPlayer player, UUID amulet) {
        if (find(player, amulet) != null) {
            return true;
        }
        net.minecraft.world.inventory.PlayerEnderChestContainer chest = player.getEnderChestInventory();
        for (int i = 0; i < chest.getContainerSize(); i++) {
            if (isGybolg(chest.getItem(i), amulet)) {
                return true;
            }
        }
        return SeekerManager.activeTitan(player, amulet).isPresent()
                || GuardianAnchors.isStationed(player.getServer(), amulet);
    }

    /**
     * Runs once every 40 ticks, when tickCount % 40 is 31, for server players who are not
     * spectators.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 40 != 31 || player.isSpectator()) {
            return;
        }

        // A where value of 1 or more marks the tomb as located, and 2 or more marks it as entered.
        int tomb = NewgrangeTomb.where(player);
        if (tomb >= 1) {
            DiscoveryService.discover(player, LOCATED);
        }
        if (tomb >= 2) {
            DiscoveryService.discover(player, ENTERED);
        }
        // The order lets the chain settle in one pass: a player with only CHOSEN gains MET,
        // RETURNED, RECOVERED, SOLVED, ENTERED and LOCATED in the same tick.
        if (has(player, CHOSEN)) {
            DiscoveryService.discover(player, MET);
            DiscoveryService.discover(player, RETURNED);
        }
        if (has(player, RETURNED)) {
            DiscoveryService.discover(player, RECOVERED);
        }
        if (has(player, RECOVERED)) {
            DiscoveryService.discover(player, SOLVED);
        }
        if (has(player, SOLVED)) {
            DiscoveryService.discover(player, ENTERED);
        }
        if (has(player, ENTERED)) {
            DiscoveryService.discover(player, LOCATED);
        }

        ScarletWorldData data = ScarletWorldData.get(player.getServer());
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (crumble(player, data, inventory.getItem(slot))) {
                inventory.setItem(slot, ItemStack.EMPTY);
            }
        }
        // Quick-access removals go through SeekerData, so a sync is sent only when at least one
        // item crumbled.
        SeekerData seeker = player.getData(ModAttachments.SEEKER_DATA);
        boolean changed = false;
        for (int slot = 0; slot < SeekerData.QUICK_ACCESS_SIZE; slot++) {
            if (crumble(player, data, seeker.quickAccessItem(slot))) {
                seeker.removeQuickAccessItem(slot);
                changed = true;
            }
        }
        if (changed) {
            SeekerManager.sync(player);
        }
    }

    /**
     * Returns true only for a Gybolg amulet whose id is voided; in that case it also drops the
     * bond, messages the player and plays a sound, and leaves clearing the slot to the caller.
     */
    private static boolean crumble(ServerPlayer player, ScarletWorldData data, ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof TitanAmuletItem amulet)
                || amulet.titan() != TitanDefinition.GYBOLG) {
            return false;
        }
        Optional<UUID> id = AmuletBond.amuletId(stack);
        if (id.isEmpty() || !data.isVoided(id.get())) {
            return false;
        }
        SeekerManager.removeBondedAmulet(player, id.get());
        player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("message.huntik.scarlet.crumbled"), false);
        player.level().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.DECORATED_POT_SHATTER,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 0.8f);
        return true;
    }

    /**
     * Makes a fresh Gybolg amulet with an id and records it as the player's recovered amulet,
     * replacing any earlier id key. The caller has to deliver the returned stack.
     */
    public static net.minecraft.world.item.ItemStack issueAmulet(ServerPlayer player) {
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(
                ModItems.amulet(TitanDefinition.GYBOLG));
        UUID id = AmuletBond.getOrCreateAmuletId(stack);
        recordAmulet(player, id);
        return stack;
    }
}
