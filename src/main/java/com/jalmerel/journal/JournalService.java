/*
 * Server-side handlers for journal requests: opening, reading, repairing, page insertion, closing,
 * custody and tearing pages out. The per-entry handlers take the journal from EathonJournal.held,
 * require the entry to exist in JournalRegistry and be visible, change item state through
 * EathonJournal, then call send to push a refreshed entry list. Repair takes two steps:
 * requestRepair stores a PendingRepair keyed by player UUID and casts Findshape, and
 * findshapeAction consumes that record and returns an action that restores the page. Custody moves
 * a journal stack into JournalWorldData under its UUID and hands it back later.
 */
package com.jalmerel.journal;

import com.jalmerel.advancement.HuntikCriteria;
import com.jalmerel.network.JournalOpenPayload;
import com.jalmerel.spell.NewSpells;
import com.jalmerel.spell.SpellCasting;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.story.DiscoveryService;
import com.jalmerel.story.MissionUnlockService;
import com.jalmerel.story.PlayerStoryData;
import com.jalmerel.story.StoryAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side journal actions: reading, repairing, page insertion, custody, and the entry
 *  list replies sent to the client. */
public final class JournalService {
    private JournalService() {
    }

    /** A `visible_when` entry shows once the player has ANY tag in the list. HIDDEN pages are
     *  never visible. */
    public static boolean visible(ServerPlayer player, ItemStack journal, JournalEntryDefinition definition) {
        // The HIDDEN check comes first, so no visible_when tag can reveal a hidden page.
        if (EathonJournal.state(journal, definition) == PhysicalState.HIDDEN) {
            return false;
        }
        // An entry with no tags is visible to every player whose page is not hidden.
        if (definition.visibleWhen().isEmpty()) {
            return true;
        }
        PlayerStoryData story = DiscoveryService.data(player);
        // Any single match is enough; for example, with tags ["a", "b"], a player holding only "b"
        // sees the entry.
        for (String tag : definition.visibleWhen()) {
            if (story.has(tag)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the held journal: assigns its id if needed and sends the entry list. */
    public static void open(ServerPlayer player) {
        ItemStack ordinary = EathonJournal.held(player);
        if (ordinary.isEmpty()) {
            return;
        }
        // Gives the journal its identity on first open; later calls return the same id.
        EathonJournal.ensureId(ordinary);
        MissionUnlockService.journalOpened(player);
        // The true flag marks this reply as an open request, while refreshes after other actions
        // pass false.
        send(player, ordinary, true);
    }

    private static void send(ServerPlayer player, ItemStack journal, boolean open) {
        PlayerStoryData story = DiscoveryService.data(player);
        List<JournalOpenPayload.Entry> entries = new ArrayList<>();
        // Entries are sent in registry sort order, filtered by visibility for this player and this
        // journal.
        for (JournalEntryDefinition definition : JournalRegistry.all()) {
            if (!visible(player, journal, definition)) {
                continue;
            }
            PhysicalState state = EathonJournal.state(journal, definition);
            // Set only for MISSING entries when a matching loose page is in the main inventory or
            // offhand, so the inventory scan runs just for missing entries.
            boolean missingWithPage = state == PhysicalState.MISSING
                    && findPage(player, definition) != null;
            String variant = story.readVariant(definition.path());
            // State travels as an enum ordinal, and a null variant or art is sent as an empty
            // string.
            entries.add(new JournalOpenPayload.Entry(
                    definition.path(), definition.chapter(), definition.type(), definition.spreads(),
                    state.ordinal(), definition.repairable(), variant == null ? "" : variant,
                    definition.art() == null ? "" : definition.art(), missingWithPage));
        }
        PacketDistributor.sendToPlayer(player, new JournalOpenPayload(open, entries));
    }

    public static void read(ServerPlayer player, String entry, int spread) {
        ItemStack journal = EathonJournal.held(player);
        JournalEntryDefinition definition = JournalRegistry.get(entry);
        if (journal.isEmpty() || definition == null || !visible(player, journal, definition)) {
            return;
        }
        // Spreads are counted from zero, so with spreads = 3 only spread 2 records a read.
        if (spread != definition.spreads() - 1) {
            return; // only reaching the last spread counts as reading
        }
        PhysicalState state = EathonJournal.state(journal, definition);
        if (!state.legible()) {
            return;
        }
        // Any legible state other than DAMAGED is recorded under the variant "RESTORED".
        String variant = state == PhysicalState.DAMAGED ? "DAMAGED" : "RESTORED";
        PlayerStoryData story = DiscoveryService.data(player);
        // Captured before markRead, so it reflects whether anything had been read before this call
        // and fires the first-read criterion once.
        boolean opens = story.journalRead().isEmpty();
        if (!StoryAccess.markRead(story, definition.path(), variant)) {
            return; // already read
        }
        if (opens) {
            HuntikCriteria.fire(player, "journal_first_read");
        }
        DiscoveryService.discover(player, DiscoveryService.journalRead(definition.path()));
        if (variant.equals("RESTORED")) {
            // Restored reads add a second discovery on top of the plain read discovery.
            DiscoveryService.discover(player, DiscoveryService.journalRestoredRead(definition.path()));
        }
        // Sends a refresh with open=false so the client updates its list.
        send(player, journal, false);
    }

    /** Arms a repair of a damaged, repairable entry and casts Findshape; the repair itself
     *  happens when the spell resolves through {@link #findshapeAction}. */
    public static void requestRepair(ServerPlayer player, String entry) {
        ItemStack journal = EathonJournal.held(player);
        JournalEntryDefinition definition = JournalRegistry.get(entry);
        if (journal.isEmpty() || definition == null || !visible(player, journal, definition)) {
            return;
        }
        PhysicalState state = EathonJournal.state(journal, definition);
        // Missing pages get a status message instead of a repair; other non-repairable cases
        // return silently below.
        if (state == PhysicalState.MISSING) {
            player.displayClientMessage(Component.translatable("message.huntik.journal.findshape_missing")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (state != PhysicalState.DAMAGED || !definition.repairable()) {
            return;
        }
        // Remember which entry of which journal to repair, then cast the spell.
        PENDING.put(player.getUUID(), new PendingRepair(
                definition.path(), EathonJournal.ensureId(journal), player.level().getGameTime()));
        // The pending record is stored before the cast, so it is already in place whenever
        // findshapeAction runs.
        SpellCasting.cast(player, SpellDefinition.FINDSHAPE);
    }

    /** Pending repairs per player, consumed by {@link #findshapeAction}. */
    private static final Map<java.util.UUID, PendingRepair> PENDING = new HashMap<>();

    /**
     * Holds the entry path, the journal UUID, and the game time when the repair was armed. A
     * player has at most one pending repair; arming again replaces it.
     */
    private record PendingRepair(String entry, java.util.UUID journal, long armedTick) {
    }

    /** Returns the repair action for a repair armed within the last 100 ticks on the held
     *  journal, or null if there is none. */
    @javax.annotation.Nullable
    public static NewSpells.Action findshapeAction(LivingEntity caster) {
        if (!(caster instanceof ServerPlayer player)) {
            return null;
        }
        // Removed before any checks, so each pending repair is consumed once even when the checks
        // below fail.
        PendingRepair pending = PENDING.remove(player.getUUID());
        // Expires after 100 ticks: armed at tick 1000, a cast resolving at 1100 still counts,
        // while one at 1101 returns null.
        if (pending == null || player.level().getGameTime() - pending.armedTick > 100) {
            return null;
        }
        ItemStack journal = EathonJournal.held(player);
        JournalEntryDefinition definition = JournalRegistry.get(pending.entry);
        // The held journal must have the same UUID as when the repair was armed, so switching to
        // another journal cancels the repair.
        if (journal.isEmpty() || definition == null || !pending.journal.equals(EathonJournal.instanceId(journal))
                || EathonJournal.state(journal, definition) != PhysicalState.DAMAGED) {
            return null;
        }
        // The action checks the held journal again when it runs, because the player may have
        // switched items or changed the page after the action was built.
        return () -> {
            ItemStack again = EathonJournal.held(player);
            if (again.isEmpty() || !pending.journal.equals(EathonJournal.instanceId(again))
                    || EathonJournal.state(again, definition) != PhysicalState.DAMAGED) {
                // Returns false when the checks fail and nothing was restored; true below means
                // the page became RESTORED.
                return false;
            }
            EathonJournal.setState(again, definition, PhysicalState.RESTORED);
            // Effects appear 0.6 blocks along the look direction and 0.35 below eye height.
            Vec3 eye = player.getEyePosition().add(player.getLookAngle().scale(0.6)).add(0.0, -0.35, 0.0);
            player.serverLevel().sendParticles(ParticleTypes.ENCHANT, eye.x, eye.y, eye.z, 30, 0.25, 0.2, 0.25, 0.4);
            player.serverLevel().sendParticles(ParticleTypes.END_ROD, eye.x, eye.y, eye.z, 6, 0.15, 0.1, 0.15, 0.01);
            player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                    SoundSource.PLAYERS, 1.0F, 0.7F);
            HuntikCriteria.fire(player, "journal_restored");
            send(player, again, false);
            return true;
        };
    }

    /** Puts a matching loose page from the main inventory or offhand back into the journal. */
    public static void insertPage(ServerPlayer player, String entry) {
        ItemStack journal = EathonJournal.held(player);
        JournalEntryDefinition definition = JournalRegistry.get(entry);
        if (journal.isEmpty() || definition == null || !visible(player, journal, definition)
                || EathonJournal.state(journal, definition) != PhysicalState.MISSING) {
            // Only MISSING entries accept a page.
            return;
        }
        ItemStack page = findPage(player, definition);
        if (page == null) {
            return;
        }
        // The damaged flag is read before shrink, which removes one page from the stack. A damaged
        // page returns the entry as DAMAGED, otherwise as READABLE.
        boolean damaged = EathonJournal.pageDamaged(page);
        page.shrink(1);
        EathonJournal.setState(journal, definition, damaged ? PhysicalState.DAMAGED : PhysicalState.READABLE);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.BOOK_PUT,
                SoundSource.PLAYERS, 1.0F, 1.0F);
        HuntikCriteria.fire(player, "journal_page_returned");
        send(player, journal, false);
    }

    @Nullable
    private static ItemStack findPage(ServerPlayer player, JournalEntryDefinition definition) {
        // The main inventory list is scanned before the offhand, and the first match wins.
        // pageEntry returns null for other items, so empty slots never match.
        for (ItemStack stack : player.getInventory().items) {
            if (definition.path().equals(EathonJournal.pageEntry(stack))) {
                return stack;
            }
        }
        ItemStack offhand = player.getOffhandItem();
        return definition.path().equals(EathonJournal.pageEntry(offhand)) ? offhand : null;
    }

    public static void close(ServerPlayer player) {
        MissionUnlockService.journalClosed(player);
    }

    /** Moves the first journal in the player's inventory into world custody, keyed by its id. */
    public static boolean takeIntoCustody(ServerPlayer player, String reason) {
        // Walks every container slot and takes only the first journal found.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!EathonJournal.isJournal(stack)) {
                continue;
            }
            // The id is assigned before copying, so the stored copy and the custody key carry the
            // same UUID.
            UUID id = EathonJournal.ensureId(stack);
            JournalWorldData.get(player.getServer()).store(id,
                    new JournalWorldData.Custody(stack.copy(), reason, player.getUUID()));
            // The slot is cleared after storing, so the journal sits in world custody and no
            // longer in the inventory.
            player.getInventory().setItem(slot, ItemStack.EMPTY);
            player.displayClientMessage(Component.translatable("message.huntik.journal.taken", reason)
                    .withStyle(ChatFormatting.RED), false);
            return true;
        }
        return false;
    }

    /** Return from custody: hand back the stored journal, dropping it if the inventory is full. */
    public static boolean returnFromCustody(ServerPlayer player, UUID id) {
        JournalWorldData.Custody held = JournalWorldData.get(player.getServer()).release(id);
        // Returns false when nothing is stored under this id, for example when it was already
        // released.
        if (held == null) {
            return false;
        }
        ItemStack journal = held.journal().copy();
        // If the inventory cannot take the journal, it is dropped at the player instead.
        if (!player.getInventory().add(journal)) {
            player.drop(journal, false);
        }
        player.displayClientMessage(Component.translatable("message.huntik.journal.returned")
                .withStyle(ChatFormatting.GREEN), false);
        return true;
    }

    /** Tears a page out unless it is already missing or hidden. */
    @Nullable
    public static ItemStack tearOut(ItemStack journal, JournalEntryDefinition definition, boolean damagedVariant) {
        // Returns null for MISSING or HIDDEN entries. Otherwise it marks the entry MISSING and
        // makes a loose page. The caller picks the damagedVariant flag; the journal's current
        // state does not set it.
        PhysicalState state = EathonJournal.state(journal, definition);
        if (state == PhysicalState.MISSING || state == PhysicalState.HIDDEN) {
            return null;
        }
        EathonJournal.setState(journal, definition, PhysicalState.MISSING);
        return EathonJournal.loosePage(definition, damagedVariant);
    }
}
