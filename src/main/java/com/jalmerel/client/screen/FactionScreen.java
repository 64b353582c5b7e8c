/*
 * Shows the player's faction state, taken from the latest FactionSyncPayload cached in
 * ClientFactionData, across several pages, and turns button clicks into FactionActionPayload
 * packets sent to the server. Widgets are created by rebuild() through one build method per page,
 * and text and graphics are painted each frame by the matching render method, so the page field
 * must pick the same layout in both. tick() asks for a fresh sync every 100 ticks, shows each new
 * server receipt once by its sequence number, and rebuilds when the data version changes. Form
 * text, scroll offset, the selected member or relation, and the multi-click confirmation state
 * live in fields that survive rebuilds. init() must set left and top before rebuild() runs,
 * because every widget and drawing is placed relative to them.
 */
package com.jalmerel.client.screen;

import com.jalmerel.client.ClientFactionData;
import com.jalmerel.client.QuestClientUtil;
import com.jalmerel.faction.FactionStyle;
import com.jalmerel.menu.HolotomeMenu;
import com.jalmerel.network.FactionActionPayload;
import com.jalmerel.network.FactionSyncPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Factions tab of the Holotome. One screen, several pages. It is built
 * from the last {@link FactionSyncPayload} and acts only by sending
 * {@link FactionActionPayload}s.
 */
public final class FactionScreen extends Screen {
    /**
     * Panel size in pixels; init centres the panel using these, and every widget, drawing and hit
     * test is offset from the resulting left and top.
     */
    private static final int W = 320;
    private static final int H = 236;
    private static final int GREEN = 0xFF74FFA0;
    private static final int DIM = 0xFF6F8576;
    private static final int TEXT = 0xFFE8FFEF;
    private static final int SOFT = 0xFFA9B9AF;
    private static final int RED = 0xFFFF6A5A;
    private static final int GOLD = 0xFFFFD447;
    /**
     * Indexed by rank as 0, 1, 2 in the same order as RANK_NAMES; callers clamp with Math.min(2,
     * rank), so any rank above 2 is drawn as a Member.
     */
    private static final int[] RANK_COLORS = {GOLD, 0xFF3FC7E8, SOFT};
    private static final String[] RANK_NAMES = {"Leader", "Officer", "Member"};
    /**
     * Roster row pitch, used both to draw rows in renderMembers and to turn a click height into a
     * row index in mouseClicked, so the two stay aligned.
     */
    private static final int ROW_H = 24;

    // Permission bit ordinals in the header's perms mask
    private static final int P_INVITE = 0;
    private static final int P_KICK = 1;
    private static final int P_PROMOTE = 2;
    private static final int P_RELATIONS = 3;
    private static final int P_SET_HOME = 4;
    private static final int P_SETTINGS = 5;
    private static final int P_DISBAND = 6;
    private static final int P_TRANSFER = 7;

    /**
     * When non-null and still the player's open container, closing this screen returns to the
     * Holotome block screen instead of closing outright.
     */
    private final @Nullable HolotomeMenu menu;
    private final Component holotomeTitle;

    /**
     * NONE, CREATE and INVITATIONS are the pages for a player outside any faction, and the rest
     * are for members; PROFILE has no tab of its own and is reached only by clicking a roster row.
     */
    private enum Page { NONE, CREATE, INVITATIONS, OVERVIEW, MEMBERS, PROFILE, INVITE, RELATIONS, HOME, SETTINGS }
    /**
     * Chooses both the builder in rebuild and the renderer in render, so a page added here needs a
     * case in both switches.
     */
    private Page page = Page.NONE;
    private int left;
    private int top;

    /** The data version the current page layout was built against. */
    private int builtVersion = -1;
    /** Whether the previous view was in a faction — a change rebuilds the tabs too. */
    private boolean builtInFaction;
    /** Scroll offset of whichever list is on screen. */
    private int scroll;
    /**
     * The sort button steps through these constants in declaration order and wraps from ONLINE
     * back to RANK.
     */
    private enum Sort { RANK, LEVEL, NAME, ONLINE }
    private Sort sort = Sort.RANK;
    /**
     * Holds a member id, not a list index, so the profile stays on the same person when the roster
     * is re-sorted or refreshed; an empty string matches no member.
     */
    private String selectedMember = "";
    private String selectedRelation = "";
    /** Multi-step confirmation state for destructive actions. */
    private String confirmKey = "";
    /**
     * confirmStage counts clicks made on the button named by confirmKey, and confirmUntil is the
     * tick deadline for the next click; 0 means nothing is pending.
     */
    private int confirmStage;
    private long confirmUntil;

    /**
     * Counts ticks up to 100, then sends a SYNC request and restarts, so the open screen polls for
     * fresh data about every five seconds at twenty ticks a second.
     */
    private int refreshTimer;
    /**
     * Sequence number of the last server receipt already handled; a receipt is shown only when the
     * payload carries a different, non-zero number.
     */
    private int lastSeq;
    private String message = "";
    private boolean messageOk;
    /**
     * Tick after which the status line stops drawing; it is set 140 ticks ahead when a new receipt
     * arrives.
     */
    private long messageUntil;
    /**
     * Local tick counter that starts at zero for each screen instance; all the deadlines above are
     * measured against it.
     */
    private long ticks;

    // Create form
    private String createName = "";
    /**
     * Stored upper-cased by the tag box's responder, so the preview and the CREATE packet always
     * carry an upper-case tag.
     */
    private String createTag = "";
    /**
     * Indexes into FactionStyle.EMBLEMS and FactionStyle.COLORS; both start at 0 and change only
     * through grid clicks in mouseClicked.
     */
    private int createEmblem;
    private int createColor;

    // Settings form
    private int styleEmblem = -1;
    /**
     * -1 means not yet loaded; buildSettings fills these once from the faction header, and later
     * rebuilds keep the player's unsaved picks.
     */
    private int styleColor = -1;
    private String renameName = "";
    private String renameTag = "";
    /**
     * Makes the rename form copy the header's name and tag only once, so a rebuild does not
     * overwrite typed text; tick clears it when the player joins or leaves a faction.
     */
    private boolean renameLoaded;

    /**
     * Picks the first page from whatever is already cached, so the screen opens on the right page
     * before the SYNC sent by init is answered. With nothing cached, page stays NONE and render
     * shows a loading line.
     */
    public FactionScreen(@Nullable HolotomeMenu menu, Component holotomeTitle) {
        super(Component.literal("Factions"));
        this.menu = menu;
        this.holotomeTitle = holotomeTitle;
        // May be null on first open, before any sync has arrived.
        FactionSyncPayload last = ClientFactionData.view();
        if (last != null) {
            page = last.inFaction() ? Page.OVERVIEW : Page.NONE;
            lastSeq = last.messageSeq(); // a stale receipt must not replay on open
        }
    }

    /**
     * Runs on open and again on every window resize, so it recomputes the centred origin and
     * rebuilds all widgets at the new position.
     */
    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
        if (builtVersion < 0) { // request fresh data once, not on every resize
            send(FactionActionPayload.SYNC, "", "", 0);
        }
        // Widgets are never added anywhere else at init time; all of them come from rebuild.
        rebuild();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Returns to the block screen only while the player's container menu is still the same menu
     * instance this screen was given; otherwise it closes normally.
     */
    @Override
    public void onClose() {
        if (minecraft != null && menu != null && minecraft.player != null
                && minecraft.player.containerMenu == menu) {
            minecraft.setScreen(new HolotomeBlockScreen(menu, minecraft.player.getInventory(), holotomeTitle));
            return;
        }
        super.onClose();
    }

    // ---- data plumbing --------------------------------------------------------------------

    private static void send(int action, String a, String b, int n) {
        PacketDistributor.sendToServer(new FactionActionPayload(action, a, b, n));
    }

    private static @Nullable FactionSyncPayload view() {
        return ClientFactionData.view();
    }

    /**
     * True only when data is present, the player is in a faction, and the header's perms mask has
     * the bit set; for example, P_KICK (1) tests mask bit 0x2 and P_SETTINGS (5) tests 0x20.
     */
    private boolean can(int permissionOrdinal) {
        FactionSyncPayload v = view();
        return v != null && v.inFaction() && (v.header().perms() & (1 << permissionOrdinal)) != 0;
    }

    /**
     * Per tick, in order: poll the server, expire a stale confirmation, show any new receipt, then
     * rebuild if the cached data version changed.
     */
    @Override
    public void tick() {
        super.tick();
        ticks++;
        // Pre-increment, so the first periodic request goes out on the 100th tick after opening.
        if (++refreshTimer >= 100) {
            refreshTimer = 0;
            send(FactionActionPayload.SYNC, "", "", 0);
        }
        // Once the four-second window has passed, the confirmation resets and the rebuild puts the
        // button labels back to their normal text.
        if (confirmUntil != 0L && ticks > confirmUntil) {
            confirmKey = "";
            confirmStage = 0;
            confirmUntil = 0L;
            rebuild();
        }
        FactionSyncPayload v = view();
        if (v == null) {
            return;
        }
        // A new sequence number always updates lastSeq, but a receipt with an empty message leaves
        // the current status line alone.
        if (v.messageSeq() != 0 && v.messageSeq() != lastSeq) {
            lastSeq = v.messageSeq();
            if (!v.message().isEmpty()) {
                message = v.message();
                messageOk = v.messageOk();
                messageUntil = ticks + 140;
            }
        }
        // Comparing against builtVersion makes each new payload trigger at most one rebuild,
        // whether the rebuild happens here or in a click handler.
        if (ClientFactionData.version() != builtVersion) {
            // Structural means the player joined or left a faction, or nothing has been built yet;
            // in that case the page, scroll and rename form are reset because the old page may no
            // longer be valid.
            boolean structural = v.inFaction() != builtInFaction || builtVersion < 0;
            if (structural) {
                page = v.inFaction() ? Page.OVERVIEW : Page.NONE;
                scroll = 0;
                renameLoaded = false;
            }
            // Editor pages are session state rather than derived state — don't
            // rebuild them on data arrival, because that would wipe a half-typed
            // name. A structural change (joined / left) is the exception. Settings
            // is only held back while one of its text boxes has focus.
            boolean typing = getFocused() instanceof EditBox;
            if (structural || !((page == Page.CREATE) || (page == Page.SETTINGS && typing))) {
                rebuild();
            } else {
                // Marks the version as handled without rebuilding, so the next tick does not try
                // again for the same data.
                builtVersion = ClientFactionData.version();
            }
        }
    }

    // ---- layout ---------------------------------------------------------------------------

    private void go(Page target) {
        page = target;
        scroll = 0;
        confirmKey = "";
        confirmStage = 0;
        rebuild();
    }

    /**
     * Removes every widget and recreates the back button, tab row and page widgets from the
     * current cached data, recording which version and membership state they were built from.
     */
    private void rebuild() {
        clearWidgets();
        FactionSyncPayload v = view();
        // Recorded before the widgets are made, so tick sees this version as already built.
        builtVersion = ClientFactionData.version();
        builtInFaction = v != null && v.inFaction();
        int x = left;
        int y = top;
        // Back to the Holotome.
        addRenderableWidget(Button.builder(Component.literal("\u25c0 Holotome"), b -> onClose())
                .bounds(x + W - 74, y + 5, 68, 14).build());
        // Without data only the back button exists; render shows the loading line instead.
        if (v == null) {
            return;
        }
        if (v.inFaction()) {
            var tabs = new Page[]{Page.OVERVIEW, Page.MEMBERS, Page.INVITE, Page.RELATIONS, Page.HOME, Page.SETTINGS};
            var names = new String[]{"Overview", "Members", "Invites", "Relations", "Home", "Settings"};
            for (int i = 0; i < tabs.length; i++) {
                Page target = tabs[i];
                Button tab = Button.builder(Component.literal(names[i]), b -> go(target))
                        .bounds(x + 6 + i * 51, y + 26, 50, 14).build();
                // The current page's tab is disabled; on PROFILE the Members tab is also disabled,
                // and the profile's own Roster button leads back instead.
                tab.active = page != target && (target != Page.MEMBERS || page != Page.PROFILE);
                addRenderableWidget(tab);
            }
        } else {
            var tabs = new Page[]{Page.NONE, Page.CREATE, Page.INVITATIONS};
            var names = new String[]{"Factions", "Create", "Invitations (" + v.invites().size() + ")"};
            for (int i = 0; i < tabs.length; i++) {
                Page target = tabs[i];
                Button tab = Button.builder(Component.literal(names[i]), b -> go(target))
                        .bounds(x + 6 + i * 92, y + 26, 90, 14).build();
                tab.active = page != target;
                addRenderableWidget(tab);
            }
        }
        // OVERVIEW has no builder because it only draws text, so it falls to the empty default
        // case.
        switch (page) {
            case NONE -> buildNone(v);
            case CREATE -> buildCreate();
            case INVITATIONS -> buildInvitations(v);
            case MEMBERS -> buildMembers(v);
            case PROFILE -> buildProfile(v);
            case INVITE -> buildInvite(v);
            case RELATIONS -> buildRelations(v);
            case HOME -> buildHome(v);
            case SETTINGS -> buildSettings(v);
            default -> {}
        }
    }

    /**
     * Every button is 14 pixels tall; the widget is returned so callers can set active or keep it.
     */
    private Button button(String label, int x, int y, int w, Button.OnPress press) {
        return addRenderableWidget(Button.builder(Component.literal(label), press).bounds(x, y, w, 14).build());
    }

    /** Multi-step confirmation: each click advances a stage, the last one performs. */
    private void confirm(String key, int stages, Runnable action) {
        // Both conditions are needed: a click after the window has closed starts over at stage 1
        // even if tick has not yet cleared the key.
        if (key.equals(confirmKey) && ticks <= confirmUntil) {
            if (++confirmStage >= stages) {
                confirmKey = "";
                confirmStage = 0;
                confirmUntil = 0L;
                action.run();
            } else {
                confirmUntil = ticks + 80; // 4 seconds to press again
            }
        } else {
            confirmKey = key;
            confirmStage = 1;
            confirmUntil = ticks + 80; // 4 seconds to press again
        }
        rebuild();
    }

    /**
     * Stage 1 shows stages[0], stage 2 shows stages[1], and higher stages stay on the last text;
     * for disband, the first click shows "Disband X?" and the second shows "This cannot be
     * undone!".
     */
    private String confirmLabel(String key, String normal, String... stages) {
        if (!key.equals(confirmKey)) {
            return normal;
        }
        int i = Math.min(confirmStage - 1, stages.length - 1);
        // With no stage texts, i would be -1, but the ternary returns "Confirm?" before the array
        // is indexed.
        return stages.length == 0 ? "Confirm?" : stages[i];
    }

    // ---- page: no faction -----------------------------------------------------------------

    private void buildNone(FactionSyncPayload v) {
        // The same two actions as the Create and Invitations tabs, placed under the centred "NO
        // FACTION" text that renderNone draws.
        int cx = left + W / 2;
        button("Create Faction", cx - 110, top + 132, 106, b -> go(Page.CREATE));
        button("Invitations (" + v.invites().size() + ")", cx + 4, top + 132, 106,
                b -> go(Page.INVITATIONS));
    }

    /**
     * Both boxes are refilled from createName and createTag, so rebuilding this page, for example
     * on resize, keeps what was typed.
     */
    private void buildCreate() {
        int x = left + 12;
        int y = top + 56;
        EditBox name = new EditBox(font, x + 40, y, 150, 14, Component.literal("Faction name"));
        name.setMaxLength(32);
        name.setValue(createName);
        name.setResponder(s -> createName = s);
        addRenderableWidget(name);

        EditBox tag = new EditBox(font, x + 40, y + 20, 60, 14, Component.literal("Tag"));
        tag.setMaxLength(8);
        tag.setValue(createTag);
        // Any edit that would put a non-letter, non-digit character in the tag is rejected; an
        // empty box passes because allMatch is true on an empty stream.
        tag.setFilter(s -> s.chars().allMatch(Character::isLetterOrDigit));
        // The box keeps the typed case until the next rebuild refills it from the upper-cased
        // field.
        tag.setResponder(s -> createTag = s.toUpperCase(Locale.ROOT));
        addRenderableWidget(tag);

        button("CREATE FACTION", left + W - 128, top + H - 42, 116, b -> {
            // The emblem index goes in the top eight bits and the RGB colour in the low 24; emblem
            // 3 with colour 0x123456 packs to 0x03123456. Apart from the box max lengths, nothing
            // here checks the name or tag length.
            int packed = (createEmblem << 24) | (FactionStyle.COLORS[createColor] & 0xFFFFFF);
            send(FactionActionPayload.CREATE, createName, createTag, packed);
        });
    }

    // ---- page: invitations ----------------------------------------------------------------

    private void buildInvitations(FactionSyncPayload v) {
        // Five invitation rows at a 30-pixel pitch, matching renderInvitations; the buttons sit 7
        // pixels into each 28-pixel row.
        int y = top + 50;
        var list = v.invites();
        for (int i = scroll; i < list.size() && i < scroll + 5; i++) {
            FactionSyncPayload.InviteIn inv = list.get(i);
            int rowY = y + (i - scroll) * 30;
            button("Accept", left + W - 118, rowY + 7, 52,
                    b -> send(FactionActionPayload.ACCEPT_INVITE, inv.factionId(), "", 0));
            button("Decline", left + W - 62, rowY + 7, 52,
                    b -> send(FactionActionPayload.DECLINE_INVITE, inv.factionId(), "", 0));
        }
    }

    // ---- page: members --------------------------------------------------------------------

    private List<FactionSyncPayload.Member> sortedMembers(FactionSyncPayload v) {
        var list = new ArrayList<>(v.members()); // never sort the server's own list in place
        // byRank puts lower rank numbers first, so Leader (0) comes before Officer (1) and Member
        // (2).
        Comparator<FactionSyncPayload.Member> byRank = Comparator.comparingInt(FactionSyncPayload.Member::rank);
        // Seekers come before non-Seekers, and within each group the negated level puts higher
        // levels first.
        Comparator<FactionSyncPayload.Member> byLevel = Comparator
                .<FactionSyncPayload.Member>comparingInt(m -> m.seeker() ? 0 : 1)
                .thenComparingInt(m -> -m.level());
        Comparator<FactionSyncPayload.Member> byName = Comparator.comparing(FactionSyncPayload.Member::name,
                String.CASE_INSENSITIVE_ORDER);
        Comparator<FactionSyncPayload.Member> byOnline = Comparator.comparingInt(m -> m.online() ? 0 : 1);
        // Each sort falls back to later comparators to break ties, ending on the case-insensitive
        // name so equal entries keep a stable order; NAME sorts by name alone.
        list.sort(switch (sort) {
            case RANK -> byRank.thenComparing(byLevel).thenComparing(byName);
            case LEVEL -> byLevel.thenComparing(byRank).thenComparing(byName);
            case NAME -> byName;
            case ONLINE -> byOnline.thenComparing(byRank).thenComparing(byLevel).thenComparing(byName);
        });
        return list;
    }

    /**
     * Only the sort button is a widget; the rows themselves are drawn by renderMembers and clicked
     * through mouseClicked.
     */
    private void buildMembers(FactionSyncPayload v) {
        button("Sort: " + cap(sort.name()), left + W - 92, top + 44, 86, b -> {
            // Rebuilding refreshes the button label; the new order applies from the next frame,
            // because renderMembers sorts again each time it draws.
            sort = Sort.values()[(sort.ordinal() + 1) % Sort.values().length];
            rebuild();
        });
    }

    /**
     * Linear search by id through the unsorted member list; returns null once the member is gone.
     */
    private @Nullable FactionSyncPayload.Member selectedMember(FactionSyncPayload v) {
        for (FactionSyncPayload.Member m : v.members()) {
            if (m.id().equals(selectedMember)) {
                return m;
            }
        }
        return null;
    }

    /**
     * The Roster button is added before the null check, so it stays available even when the
     * selected member has left.
     */
    private void buildProfile(FactionSyncPayload v) {
        FactionSyncPayload.Member m = selectedMember(v);
        int x = left + 12;
        int y = top + H - 42;
        button("\u25c0 Roster", left + W - 70, top + 48, 60, b -> go(Page.MEMBERS));
        if (m == null) {
            return; // they left or were kicked while the page was open
        }
        // Lower numbers are higher ranks, so myRank < m.rank() means the viewer outranks the
        // target; an officer (1) can kick a member (2) but not another officer.
        int myRank = v.header().myRank();
        List<Button> row = new ArrayList<>();
        if (!m.npc()) {
            // Only offer the actions the viewer's permissions and rank allow.
            boolean self = m.mine();
            // The leader (rank 0) gets no Leave button here; a leader's own exit is the Disband
            // button on the Settings page.
            if (self && m.rank() != 0) {
                row.add(button(confirmLabel("leave", "Leave Faction", "Leave " + v.header().name() + "?"),
                        x, y, 120, b -> confirm("leave", 2, () -> send(FactionActionPayload.LEAVE, "", "", 0))));
            }
            // The button flips the target between officer (1) and member (2) and sends the new
            // rank as the int; the leader's row never gets one.
            if (!self && can(P_PROMOTE) && m.rank() != 0) {
                boolean officer = m.rank() == 1;
                row.add(button(officer ? "Demote to Member" : "Promote to Officer", x, y, 112,
                        b -> send(FactionActionPayload.SET_RANK, m.id(), "", officer ? 2 : 1)));
            }
            // Needs the kick permission, a target who is not the leader, and a target ranked below
            // the viewer.
            if (!self && can(P_KICK) && m.rank() != 0 && myRank < m.rank()) {
                row.add(button(confirmLabel("kick" + m.id(), "Kick", "Remove " + m.name() + "?"),
                        x + 116, y, 92, b -> confirm("kick" + m.id(), 2, () -> {
                            send(FactionActionPayload.KICK, m.id(), "", 0);
                            // Returning to the roster after the send also clears the confirmation,
                            // since the profile is about to become empty.
                            go(Page.MEMBERS);
                        })));
            }
            // Only the transfer permission gates this; the key includes the member id so a pending
            // confirmation does not apply to another profile.
            if (!self && can(P_TRANSFER)) {
                row.add(button(confirmLabel("transfer" + m.id(), "Make Leader", "Hand over leadership?"),
                        x + 212, y, 92, b -> confirm("transfer" + m.id(), 2,
                                () -> send(FactionActionPayload.TRANSFER, m.id(), "", 0))));
            }
        } else {
            // For an NPC, the faction-home order is offered only to the owner (mine) and only
            // while a home is set.
            if (m.mine() && v.home().set()) {
                button("Send to Faction Home", x, y, 130,
                        b -> send(FactionActionPayload.NPC_FACTION_HOME, m.id(), "", 0));
            }
            if (can(P_PROMOTE)) {
                boolean officer = m.rank() == 1;
                button(officer ? "Demote to Member" : "Promote to Officer", x + 136, y, 112,
                        b -> send(FactionActionPayload.SET_RANK, m.id(), "", officer ? 2 : 1));
            }
        }
    }

    // ---- page: invite ---------------------------------------------------------------------

    private void buildInvite(FactionSyncPayload v) {
        // Without the invite permission no widgets are added, and renderInvite shows an
        // explanation instead.
        if (!can(P_INVITE)) {
            return;
        }
        int y = top + 60;
        var list = v.invitable();
        // Nine rows at a 16-pixel pitch starting at the scroll offset; the -3 lines each button up
        // with its name drawn at top + 60 by renderInvite.
        for (int i = scroll; i < list.size() && i < scroll + 9; i++) {
            FactionSyncPayload.Candidate c = list.get(i);
            button("Invite", left + 138, y + (i - scroll) * 16 - 3, 44,
                    b -> send(FactionActionPayload.INVITE, c.id(), "", 0));
        }
    }

    // ---- page: relations ------------------------------------------------------------------

    private @Nullable FactionSyncPayload.Relation selectedRelation(FactionSyncPayload v) {
        for (FactionSyncPayload.Relation r : v.relations()) {
            if (r.id().equals(selectedRelation)) {
                return r;
            }
        }
        return null;
    }

    /**
     * No buttons appear until a row is picked and the viewer holds the relations permission.
     */
    private void buildRelations(FactionSyncPayload v) {
        FactionSyncPayload.Relation r = selectedRelation(v);
        if (r == null || !can(P_RELATIONS)) {
            return;
        }
        int x = left + 12;
        int y = top + H - 42;
        // Every relation button sends the selected faction's id with an action code from 0 to 7 as
        // the int.
        Consumer<Integer> act = a ->
                send(FactionActionPayload.RELATION, r.id(), "", a);
        // Per pendingText, 1 and 3 are incoming alliance and peace offers, which get accept and
        // decline buttons, while 2 and 4 are the viewer's own outgoing requests, which can only be
        // withdrawn.
        switch (r.pending()) {
            case 2, 4 -> button("Withdraw Request", x, y, 110, b -> act.accept(7));
            case 1 -> {
                button("Accept Alliance", x, y, 110, b -> act.accept(1));
                button("Decline", x + 114, y, 70, b -> act.accept(2));
            }
            case 3 -> {
                button("Accept Peace", x, y, 110, b -> act.accept(6));
                button("Decline", x + 114, y, 70, b -> act.accept(2));
            }
            default -> {
                // Relation 0 is neutral and 1 is allied; any other value is treated as enemy,
                // where only peace can be proposed.
                if (r.relation() == 0) {
                    button("Request Alliance", x, y, 110, b -> act.accept(0));
                    button(confirmLabel("enemy" + r.id(), "Declare Enemy", "Declare war on " + r.name() + "?"),
                            x + 114, y, 180, b -> confirm("enemy" + r.id(), 2, () -> act.accept(4)));
                } else if (r.relation() == 1) {
                    button(confirmLabel("break" + r.id(), "Break Alliance", "End the alliance?"),
                            x, y, 110, b -> confirm("break" + r.id(), 2, () -> act.accept(3)));
                    button(confirmLabel("enemy" + r.id(), "Declare Enemy", "Declare war on " + r.name() + "?"),
                            x + 114, y, 180, b -> confirm("enemy" + r.id(), 2, () -> act.accept(4)));
                } else {
                    button("Propose Peace", x, y, 110, b -> act.accept(5));
                }
            }
        }
    }

    // ---- page: home -----------------------------------------------------------------------

    private void buildHome(FactionSyncPayload v) {
        int x = left + 12;
        int y = top + H - 42;
        if (can(P_SET_HOME)) {
            button("Set Current Position as Faction Home", x, y - 18, 210,
                    b -> send(FactionActionPayload.SET_HOME, "", "", 0));
            if (v.home().set()) {
                button(confirmLabel("clearhome", "Clear Home", "Clear the home?"), x + 214, y - 18, 92,
                        b -> confirm("clearhome", 2, () -> send(FactionActionPayload.CLEAR_HOME, "", "", 0)));
            }
        }
        if (v.home().set()) {
            // Tracking is a purely client-side flag in ClientFactionData; no packet is sent, and
            // rebuild only swaps the label.
            button(ClientFactionData.trackingHome() ? "Stop Tracking" : "Track Faction Home", x, y, 130, b -> {
                ClientFactionData.setTrackHome(!ClientFactionData.trackingHome());
                rebuild();
            });
        }
    }

    // ---- page: settings -------------------------------------------------------------------

    private void buildSettings(FactionSyncPayload v) {
        FactionSyncPayload.Header h = v.header();
        int x = left + 12;
        int y = top + 50;
        boolean manage = can(P_SETTINGS);
        // The lambdas read the header again at click time, not the captured h, so they flip the
        // newest known value rather than the one shown when the page was built.
        Button ff = button("Friendly Fire: " + (h.friendlyFire() ? "ON" : "OFF"), x, y, 128,
                b -> toggle(0, view().header().friendlyFire()));
        Button pa = button("Protect Allies: " + (h.protectAllies() ? "ON" : "OFF"), x, y + 18, 128,
                b -> toggle(1, view().header().protectAllies()));
        Button st = button("Show Tags: " + (h.showTags() ? "ON" : "OFF"), x, y + 36, 128,
                b -> toggle(2, view().header().showTags()));
        // Toggles are still created for non-managers so they can see the current states, just
        // disabled.
        st.active = manage;
        pa.active = manage;
        ff.active = manage;

        // Disband / leave. Leaving is always available to non-leaders.
        if (h.myRank() == 0) {
            button(confirmLabel("disband", "Disband Faction", "Disband " + h.name() + "?", "This cannot be undone!"),
                    x, top + H - 42, 128, b -> confirm("disband", 3,
                            () -> send(FactionActionPayload.DISBAND, "", "", 0)));
        } else {
            button(confirmLabel("leave", "Leave Faction", "Leave " + h.name() + "?"),
                    x, top + H - 42, 128, b -> confirm("leave", 2,
                            () -> send(FactionActionPayload.LEAVE, "", "", 0)));
        }

        if (!manage) {
            return;
        }
        int rx = left + 152;
        // Maps the header's emblem id to a name and then to a list index; an unknown name gives
        // indexOf -1, which falls back to 0.
        if (styleEmblem < 0) {
            styleEmblem = Math.max(0, FactionStyle.EMBLEMS.indexOf(FactionStyle.emblemName(h.emblem())));
        }
        if (styleColor < 0) {
            // The last matching colour wins; with no match styleColor stays -1 and the clamp below
            // turns it into 0.
            for (int i = 0; i < FactionStyle.COLORS.length; i++) {
                if (FactionStyle.COLORS[i] == h.color()) {
                    styleColor = i;
                }
            }
            styleColor = Math.max(0, styleColor);
        }
        // Sends the emblem id as the first string and the chosen RGB value as the int.
        button("Save Style", rx + 96, y + 52, 64, b -> send(FactionActionPayload.STYLE,
                FactionStyle.emblemId(FactionStyle.EMBLEMS.get(styleEmblem)), "", FactionStyle.COLORS[styleColor]));

        if (!renameLoaded) {
            renameName = h.name();
            renameTag = h.tag();
            renameLoaded = true;
        }
        // Both boxes are refilled from the rename fields each rebuild, which tick avoids while one
        // of them has focus.
        EditBox rn = new EditBox(font, rx, y + 86, 110, 14, Component.literal("Name"));
        rn.setMaxLength(32);
        rn.setValue(renameName);
        rn.setResponder(s -> renameName = s);
        addRenderableWidget(rn);
        EditBox rt = new EditBox(font, rx + 114, y + 86, 46, 14, Component.literal("Tag"));
        rt.setMaxLength(8);
        rt.setValue(renameTag);
        rt.setFilter(s -> s.chars().allMatch(Character::isLetterOrDigit));
        rt.setResponder(s -> renameTag = s.toUpperCase(Locale.ROOT));
        addRenderableWidget(rt);
        // Sends the name as typed and the tag upper-cased by the responder.
        button("Rename", rx + 96, y + 104, 64, b -> send(FactionActionPayload.RENAME, renameName, renameTag, 0));
    }

    /**
     * For example, turning Protect Allies (1) off from on sends (1<<1)|0 = 2, and turning Show
     * Tags (2) on sends (2<<1)|1 = 5.
     */
    private static void toggle(int setting, boolean current) {
        // setting in the upper bits, new value in the low bit
        send(FactionActionPayload.SETTING, "", "", (setting << 1) | (current ? 0 : 1));
    }

    // ---- painting -------------------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render paints the background and all widgets first, so the page text drawn
        // afterwards lands on top.
        super.render(g, mouseX, mouseY, partialTick);
        FactionSyncPayload v = view();
        if (v == null) {
            g.drawCenteredString(font, "Reading the Holotome...", left + W / 2, top + 110, SOFT);
            return;
        }
        switch (page) {
            case NONE -> renderNone(g, v);
            case CREATE -> renderCreate(g, mouseX, mouseY);
            case INVITATIONS -> renderInvitations(g, v);
            case OVERVIEW -> renderOverview(g, v);
            case MEMBERS -> renderMembers(g, v, mouseX, mouseY);
            case PROFILE -> renderProfile(g, v);
            case INVITE -> renderInvite(g, v);
            case RELATIONS -> renderRelations(g, v, mouseX, mouseY);
            case HOME -> renderHome(g, v);
            case SETTINGS -> renderSettings(g, v, mouseX, mouseY);
            default -> {}
        }
        // The receipt line draws green or red for 140 ticks after it arrives.
        if (!message.isEmpty() && ticks < messageUntil) {
            g.drawCenteredString(font, message, left + W / 2, top + H - 13,
                    messageOk ? GREEN : RED);
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        int x = left;
        int y = top;
        FactionSyncPayload v = view();
        // Header colours come without alpha, so OR-ing 0xFF000000 is needed for them to draw at
        // all.
        int accent = v != null && v.inFaction() ? 0xFF000000 | v.header().color() : 0xFF58E58A;
        g.fill(x, y, x + W, y + H, 0xF0182420);
        g.renderOutline(x, y, W, H, 0xFF58E58A);
        g.fill(x + 1, y + 1, x + W - 1, y + 3, accent);
        // Body well — every tab sits on the same dark panel.
        g.fill(x + 6, y + 44, x + W - 6, y + H - 18, 0xB0101815);
        // The well's outline covers the same rectangle as the fill: 12 pixels narrower than the
        // panel, starting 44 pixels down and stopping 18 pixels above the bottom.
        g.renderOutline(x + 6, y + 44, W - 12, H - 62, 0xFF347A50);
        if (v != null && v.inFaction()) {
            FactionSyncPayload.Header h = v.header();
            // Faction name, tag and subtitle sit beside the emblem; the tag starts 4 pixels past
            // the measured name width.
            emblem(g, h.emblem(), h.color(), x + 7, y + 6, 16);
            g.drawString(font, h.name(), x + 27, y + 7, 0xFF000000 | h.color(), false);
            g.drawString(font, "[" + h.tag() + "]", x + 31 + font.width(h.name()), y + 7, SOFT, false);
            g.drawString(font, "HOLOTOME \u00b7 FACTIONS", x + 27, y + 16, DIM, false);
        } else {
            g.drawString(font, "HOLOTOME \u00b7 FACTIONS", x + 8, y + 9, GREEN, false);
        }
    }

    // ---- shared drawing helpers -----------------------------------------------------------

    private static void emblem(GuiGraphics g, String id, int color, int x, int y, int size) {
        // Emblem textures are looked up by the emblem's name under the huntik namespace.
        ResourceLocation tex = ResourceLocation.fromNamespaceAndPath("huntik",
                "textures/gui/emblems/" + FactionStyle.emblemName(id) + ".png");
        // Tints the white texture by the colour's RGB bytes and ignores its alpha byte; resetting
        // to white afterwards keeps later draws untinted.
        g.setColor(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, 1f);
        // The 16-by-16 source image is scaled to size-by-size on screen.
        g.blit(tex, x, y, size, size, 0, 0, 16, 16, 16, 16);
        g.setColor(1f, 1f, 1f, 1f);
    }

    private static void icon(GuiGraphics g, boolean npc, int x, int y, int color) {
        ResourceLocation tex = ResourceLocation.fromNamespaceAndPath("huntik",
                "textures/gui/faction/" + (npc ? "npc" : "player") + ".png");
        // Same tinting as emblem, at a fixed 14-pixel size with the player or NPC texture.
        g.setColor(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, 1f);
        g.blit(tex, x, y, 14, 14, 0, 0, 16, 16, 16, 16);
        g.setColor(1f, 1f, 1f, 1f);
    }

    private void small(GuiGraphics g, String text, int x, int y, int color) {
        // Draws at 0.75 scale; the push and pop keep the translation and scale from leaking into
        // later drawing.
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(0.75f, 0.75f, 1f);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    private static String cap(String s) {
        // Turns an enum name such as "ONLINE" into "Online" for the sort button.
        return s.charAt(0) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    // ---- renderers ------------------------------------------------------------------------

    private void renderNone(GuiGraphics g, FactionSyncPayload v) {
        int cx = left + W / 2;
        // Uses the "amulet" emblem with a dark fixed tint as a placeholder graphic.
        emblem(g, FactionStyle.emblemId("amulet"), 0x2E4A39, cx - 16, top + 58, 32);
        g.drawCenteredString(font, "NO FACTION", cx, top + 98, GREEN);
        g.drawCenteredString(font, "Create or join a Seeker faction.", cx, top + 112, SOFT);
        if (!v.invites().isEmpty()) {
            g.drawCenteredString(font, "You have " + v.invites().size() + " invitation"
                            + (v.invites().size() == 1 ? "" : "s") + ".", cx, top + 156, GOLD);
        }
    }

    /**
     * Coordinates mirror buildCreate and the CREATE branch of mouseClicked, so the grids drawn
     * here are where clicks land.
     */
    private void renderCreate(GuiGraphics g, int mouseX, int mouseY) {
        int x = left + 12;
        int y = top + 56;
        g.drawString(font, "Name", x, y + 3, SOFT, false);
        g.drawString(font, "Tag", x, y + 23, SOFT, false);
        g.drawString(font, "Emblem", x, y + 46, SOFT, false);
        renderEmblemGrid(g, x + 40, y + 42, createEmblem, FactionStyle.COLORS[createColor], mouseX, mouseY);
        g.drawString(font, "Colour", x, y + 90, SOFT, false);
        renderSwatches(g, x + 40, y + 88, createColor);

        // Live preview of the faction card.
        int px = left + W - 110;
        int py = top + 56;
        g.fill(px, py, px + 98, py + 74, 0x80000000);
        g.renderOutline(px, py, 98, 74, 0xFF000000 | FactionStyle.COLORS[createColor]);
        emblem(g, FactionStyle.emblemId(FactionStyle.EMBLEMS.get(createEmblem)), FactionStyle.COLORS[createColor],
                px + 33, py + 6, 32);
        // Blank names show a placeholder; otherwise the name is trimmed, upper-cased and cut to 94
        // pixels for the preview only, while the packet sends createName unchanged.
        String name = createName.isBlank() ? "Faction Name" : createName.trim().toUpperCase(Locale.ROOT);
        g.drawCenteredString(font, font.plainSubstrByWidth(name, 94), px + 49, py + 44,
                0xFF000000 | FactionStyle.COLORS[createColor]);
        g.drawCenteredString(font, "[" + (createTag.isBlank() ? "TAG" : createTag) + "]", px + 49, py + 57, SOFT);
        // Hint text only; this screen itself does not enforce these lengths.
        small(g, "3-24 characters \u00b7 tag 2-5 letters/numbers", x, top + H - 36, DIM);
    }

    /**
     * Six cells per row at a 20-pixel pitch, each 18 pixels square; index 7 lands at column 1, row
     * 1, which is (x+20, y+20), the same geometry mouseClicked passes to gridHit.
     */
    private void renderEmblemGrid(GuiGraphics g, int x, int y, int selected, int color, int mouseX, int mouseY) {
        for (int i = 0; i < FactionStyle.EMBLEMS.size(); i++) {
            int cx = x + (i % 6) * 20;
            int cy = y + (i / 6) * 20;
            boolean hover = mouseX >= cx && mouseX < cx + 18 && mouseY >= cy && mouseY < cy + 18;
            g.fill(cx, cy, cx + 18, cy + 18, i == selected ? 0xFF2E5C42 : hover ? 0xFF1F3A2C : 0xFF142019);
            if (i == selected) {
                g.renderOutline(cx, cy, 18, 18, 0xFF000000 | color);
            }
            // Only the selected emblem shows the chosen colour; the rest are tinted a soft grey.
            emblem(g, FactionStyle.emblemId(FactionStyle.EMBLEMS.get(i)), i == selected ? color : 0xA9B9AF,
                    cx + 1, cy + 1, 16);
        }
    }

    /**
     * Six swatches per row at a 14-pixel pitch with 12-pixel fills; the 14-pixel outline leaves a
     * 1-pixel border that is white on the selected swatch.
     */
    private void renderSwatches(GuiGraphics g, int x, int y, int selected) {
        for (int i = 0; i < FactionStyle.COLORS.length; i++) {
            int cx = x + (i % 6) * 14;
            int cy = y + (i / 6) * 14;
            g.fill(cx, cy, cx + 12, cy + 12, 0xFF000000 | FactionStyle.COLORS[i]);
            g.renderOutline(cx - 1, cy - 1, 14, 14, i == selected ? 0xFFFFFFFF : 0xFF0B110E);
        }
    }

    private void renderInvitations(GuiGraphics g, FactionSyncPayload v) {
        int y = top + 50;
        if (v.invites().isEmpty()) {
            g.drawCenteredString(font, "No invitations right now.", left + W / 2, top + 110, SOFT);
            small(g, "A faction Leader or Officer can invite you from their Holotome.",
                    left + 50, top + 124, DIM);
            return;
        }
        var list = v.invites();
        // Same five-row window and 30-pixel pitch as buildInvitations, so each row lines up with
        // its buttons.
        for (int i = scroll; i < list.size() && i < scroll + 5; i++) {
            FactionSyncPayload.InviteIn inv = list.get(i);
            int rowY = y + (i - scroll) * 30;
            g.fill(left + 8, rowY, left + W - 8, rowY + 28, 0x60142019);
            emblem(g, inv.emblem(), inv.color(), left + 12, rowY + 6, 16);
            g.drawString(font, inv.name() + " [" + inv.tag() + "]", left + 32, rowY + 4,
                    0xFF000000 | inv.color(), false);
            small(g, "Leader: " + inv.leaderName() + " \u00b7 Members: " + inv.members()
                    + " \u00b7 from " + inv.inviter() + " \u00b7 " + time(inv.secondsLeft()), left + 32, rowY + 16, SOFT);
        }
    }

    /**
     * Whole minutes are truncated: 125 gives "2m left", and 59 gives "59s left".
     */
    private static String time(int seconds) {
        return seconds >= 60 ? (seconds / 60) + "m left" : seconds + "s left";
    }

    /**
     * A 96-by-104 emblem card on the left and a two-column stat table on the right.
     */
    private void renderOverview(GuiGraphics g, FactionSyncPayload v) {
        FactionSyncPayload.Header h = v.header();
        FactionSyncPayload.Stats s = v.stats();
        int x = left + 14;
        int y = top + 54;
        // Emblem card
        g.fill(x, y, x + 96, y + 104, 0x80000000);
        g.renderOutline(x, y, 96, 104, 0xFF000000 | h.color());
        emblem(g, h.emblem(), h.color(), x + 24, y + 8, 48);
        g.drawCenteredString(font, font.plainSubstrByWidth(h.name().toUpperCase(Locale.ROOT), 92),
                x + 48, y + 62, 0xFF000000 | h.color());
        g.drawCenteredString(font, "[" + h.tag() + "]", x + 48, y + 74, SOFT);
        small(g, "Founded day " + h.foundedDay(), x + 6, y + 90, DIM);

        int cx = left + 124;
        int cy = y;
        // A negative average or highest level means there are no Seekers, and the table shows that
        // text instead of a number.
        String[][] rows = {
                {"Leader", h.leaderName()},
                {"Members", String.valueOf(s.members())},
                {"Players", String.valueOf(s.players())},
                {"NPCs", String.valueOf(s.npcs())},
                {"Seekers", s.seekers() + (s.nonSeekers() > 0 ? "  (" + s.nonSeekers() + " non-Seeker)" : "")},
                {"Average Seeker Lv.", s.average() < 0 ? "No Seekers" : String.valueOf(s.average())},
                {"Highest Seeker Lv.", s.highest() < 0 ? "No Seekers" : String.valueOf(s.highest())},
                {"Bonded Titans", String.valueOf(s.titans())},
                {"Powerbonded", String.valueOf(s.powerbonds())},
                {"Faction Home", v.home().set() ? "Set" : "Not set"},
                {"Relations", s.allies() + " Allies \u00b7 " + s.enemies() + " Enemies"},
                {"Your rank", RANK_NAMES[Math.min(2, h.myRank())]},
        };
        // Rows are 12 pixels apart; values sit 100 pixels right of their labels, and only the
        // first row (Leader) is gold.
        for (int i = 0; i < rows.length; i++) {
            g.drawString(font, rows[i][0], cx, cy + i * 12, SOFT, false);
            g.drawString(font, rows[i][1], cx + 100, cy + i * 12, i == 0 ? GOLD : TEXT, false);
        }
    }

    // ---- roster ---------------------------------------------------------------------------

    private int listTop() {
        return top + 62;
    }

    /**
     * Used for drawing, clicking and scroll limits on the roster, so changing it keeps all three
     * in step.
     */
    private int visibleRows() {
        return 6;
    }

    private void renderMembers(GuiGraphics g, FactionSyncPayload v, int mouseX, int mouseY) {
        // Sorted again each frame using the same sort as mouseClicked, so a clicked row resolves
        // to the member drawn there.
        var list = sortedMembers(v);
        g.drawString(font, v.header().name().toUpperCase(Locale.ROOT) + " \u2014 MEMBERS " + list.size(),
                left + 10, top + 48, GREEN, false);
        int rows = visibleRows();
        // Clamps the stored scroll during painting: with 10 members and 6 rows the largest offset
        // is 4, and with fewer members than rows the negative limit becomes 0.
        scroll = Math.max(0, Math.min(scroll, list.size() - rows));
        int x0 = left + 8;
        int x1 = left + W - 12;
        for (int i = 0; i < rows && i + scroll < list.size(); i++) {
            FactionSyncPayload.Member m = list.get(i + scroll);
            int y = listTop() + i * ROW_H;
            boolean hover = mouseX >= x0 && mouseX < x1 && mouseY >= y && mouseY < y + ROW_H - 1;
            g.fill(x0, y, x1, y + ROW_H - 1, hover ? 0x80284A38 : (i % 2 == 0 ? 0x50142019 : 0x30142019));
            // A two-pixel stripe at the left edge in the rank's colour.
            g.fill(x0, y, x0 + 2, y + ROW_H - 1, 0xFF000000 | RANK_COLORS[Math.min(2, m.rank())]);
            icon(g, m.npc(), x0 + 5, y + 5, m.npc() ? 0x74FFA0 : 0xE8FFEF);
            // Name on the first line; type, rank and status share a second line
            // drawn at 0.75 scale.
            g.drawString(font, font.plainSubstrByWidth(m.name(), 150), x0 + 24, y + 3, TEXT, false);
            // The "(you)" marker is positioned after the truncated name width, so it follows the
            // name as actually drawn.
            if (m.mine() && !m.npc()) {
                g.drawString(font, "(you)", x0 + 28 + font.width(font.plainSubstrByWidth(m.name(), 150)),
                        y + 3, DIM, false);
            }
            String type = (m.npc() ? "NPC" : "PLAYER") + " \u2022 "
                    + (m.seeker() ? "Seeker Lv. " + m.level() : "Non-Seeker");
            small(g, type, x0 + 24, y + 13, m.npc() ? 0xFF9FE6B8 : 0xFFB8D8C6);
            // Rank and status on the same line as the type, so neither needs to
            // overlap the level badge over on the right.
            String rank = RANK_NAMES[Math.min(2, m.rank())];
            // Text measured at full size is multiplied by 0.75 to match the scaled drawing, plus
            // an 8-pixel gap.
            int statusX = x0 + 24 + (int) (font.width(type) * 0.75f) + 8;
            small(g, rank, statusX, y + 13, RANK_COLORS[Math.min(2, m.rank())]);
            small(g, "\u2022 " + m.status(), statusX + (int) (font.width(rank) * 0.75f) + 3, y + 13, statusColor(m));
            // Seeker level badge
            int bx = x1 - 34;
            g.fill(bx, y + 3, bx + 30, y + ROW_H - 4, m.seeker() ? 0xFF1E4A32 : 0xFF222A26);
            g.renderOutline(bx, y + 3, 30, ROW_H - 7, m.seeker() ? 0xFF58E58A : 0xFF3A4640);
            g.drawCenteredString(font, m.seeker() ? String.valueOf(m.level()) : "\u2014",
                    bx + 15, y + 8, m.seeker() ? GREEN : DIM);
        }
        // Scrollbar
        if (list.size() > rows) {
            // With 12 members and 6 rows: barH = 144, the thumb is max(10, 144*6/12) = 72, and at
            // scroll 3 of a maximum of 6 it sits at listTop + 72*3/6 = listTop + 36.
            int barH = rows * ROW_H;
            int thumb = Math.max(10, barH * rows / list.size());
            int thumbY = listTop() + (barH - thumb) * scroll / Math.max(1, list.size() - rows);
            g.fill(left + W - 10, thumbY, left + W - 8, thumbY + thumb, 0xFF4FCF78);
        }
    }

    /**
     * Matches exact status strings; anything else gets a neutral light colour.
     */
    private static int statusColor(FactionSyncPayload.Member m) {
        String s = m.status();
        if (s.equals("Online")) return GREEN;
        if (s.equals("Downed") || s.equals("Recovering")) return RED;
        if (s.equals("Offline") || s.equals("Away")) return DIM;
        return 0xFFCDE7D5; // any other status
    }

    /**
     * Shows a notice when the selected member has left; otherwise draws an icon, the name and a
     * label table.
     */
    private void renderProfile(GuiGraphics g, FactionSyncPayload v) {
        FactionSyncPayload.Member m = selectedMember(v);
        if (m == null) {
            g.drawCenteredString(font, "That member is no longer in the faction.",
                    left + W / 2, top + 110, SOFT);
            return;
        }
        int x = left + 16;
        int y = top + 50;
        icon(g, m.npc(), x, y, m.npc() ? 0x74FFA0 : 0xE8FFEF);
        g.drawString(font, m.name(), x + 20, y + 3, TEXT, false);

        // Owner and Known Spells rows are added only for NPCs, so the table grows for them.
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Type", m.npc() ? "NPC" : "Player"});
        rows.add(new String[]{"Faction Rank", RANK_NAMES[Math.min(2, m.rank())]});
        if (m.npc()) {
            rows.add(new String[]{"Owner", m.ownerName()});
        }
        rows.add(new String[]{"Seeker Status", m.seeker() ? "Seeker" : "Non-Seeker"});
        rows.add(new String[]{"Seeker Level", m.seeker() ? String.valueOf(m.level()) : "\u2014"});
        rows.add(new String[]{"Status", m.status()});
        rows.add(new String[]{"Joined", "Day " + m.joinedDay()});
        rows.add(new String[]{"Bonded Titans", String.valueOf(m.titans())});
        rows.add(new String[]{"Powerbonded Titans", String.valueOf(m.powerbonds())});
        if (m.npc()) {
            rows.add(new String[]{"Known Spells", String.valueOf(m.spells())});
        }
        // Rows are 11 pixels apart starting 20 pixels below the name, with values 120 pixels right
        // of their labels.
        for (int i = 0; i < rows.size(); i++) {
            g.drawString(font, rows.get(i)[0], x, y + 20 + i * 11, SOFT, false);
            g.drawString(font, rows.get(i)[1], x + 120, y + 20 + i * 11, TEXT, false);
        }
        if (m.npc()) {
            small(g, "Faction membership follows owner: " + m.ownerName() + ".", x, top + H - 54, DIM);
        }
    }

    // ---- invite ---------------------------------------------------------------------------

    private void renderInvite(GuiGraphics g, FactionSyncPayload v) {
        // Candidates on the left use the scroll offset over nine 16-pixel rows, matching
        // buildInvite; the pending invites on the right always show the first nine without
        // scrolling.
        int x = left + 12;
        int y = top + 48;
        if (!can(P_INVITE)) {
            g.drawCenteredString(font, "Only the Leader and Officers can invite players.",
                    left + W / 2, top + 110, SOFT);
            return;
        }
        g.drawString(font, "ONLINE PLAYERS", x, y, GREEN, false);
        var list = v.invitable();
        if (list.isEmpty()) {
            small(g, "Nobody online is free to invite.", x, y + 14, DIM);
        }
        for (int i = scroll; i < list.size() && i < scroll + 9; i++) {
            g.drawString(font, font.plainSubstrByWidth(list.get(i).name(), 120),
                    x, top + 60 + (i - scroll) * 16, TEXT, false);
        }
        // Outstanding invites
        int rx = left + 196;
        g.drawString(font, "PENDING INVITES", rx, y, GREEN, false);
        if (v.outgoing().isEmpty()) {
            small(g, "None.", rx, y + 14, DIM);
        }
        for (int i = 0; i < v.outgoing().size() && i < 9; i++) {
            FactionSyncPayload.InviteOut o = v.outgoing().get(i);
            g.drawString(font, font.plainSubstrByWidth(o.name(), 80), rx, top + 60 + i * 16, TEXT, false);
            small(g, time(o.secondsLeft()), rx + 84, top + 62 + i * 16, DIM);
        }
    }

    // ---- relations ------------------------------------------------------------------------

    private void renderRelations(GuiGraphics g, FactionSyncPayload v, int mouseX, int mouseY) {
        g.drawString(font, "RELATIONS", left + 10, top + 48, GREEN, false);
        small(g, v.stats().allies() + " Allies \u00b7 " + v.stats().enemies() + " Enemies \u00b7 others Neutral",
                left + 80, top + 49, SOFT);
        var list = v.relations();
        if (list.isEmpty()) {
            g.drawCenteredString(font, "No other factions exist yet.", left + W / 2, top + 110, SOFT);
            return;
        }
        int rows = 5;
        // Five rows at a 22-pixel pitch, the same numbers mouseClicked uses for relations.
        scroll = Math.max(0, Math.min(scroll, list.size() - rows));
        int x0 = left + 8;
        int x1 = left + W - 12;
        for (int i = 0; i < rows && i + scroll < list.size(); i++) {
            FactionSyncPayload.Relation r = list.get(i + scroll);
            int y = listTop() + i * 22;
            boolean selected = r.id().equals(selectedRelation);
            boolean hover = mouseX >= x0 && mouseX < x1 && mouseY >= y && mouseY < y + 21;
            g.fill(x0, y, x1, y + 21, selected ? 0x90305A42 : hover ? 0x70284A38 : 0x40142019);
            emblem(g, r.emblem(), r.color(), x0 + 4, y + 2, 16);
            g.drawString(font, r.name() + " [" + r.tag() + "]", x0 + 24, y + 2,
                    0xFF000000 | r.color(), false);
            small(g, r.members() + " members" + pendingText(r.pending()), x0 + 24, y + 12, SOFT);
            // Relation 1 draws as ALLY in green, 2 as ENEMY in red, and every other value as
            // NEUTRAL.
            String label = r.relation() == 1 ? "ALLY" : r.relation() == 2 ? "ENEMY" : "NEUTRAL";
            int color = r.relation() == 1 ? GREEN : r.relation() == 2 ? RED : DIM;
            g.drawString(font, label, x1 - 6 - font.width(label), y + 6, color, false);
        }
        // Explains why no action buttons appear when a faction is selected but the viewer lacks
        // the relations permission.
        if (selectedRelation(v) != null && !can(P_RELATIONS)) {
            small(g, "Only the Leader and Officers manage relations.", left + 12, top + H - 38, DIM);
        }
    }

    /**
     * Codes 1 and 3 are offers from the other faction, and 2 and 4 are the viewer's own requests;
     * any other code adds nothing.
     */
    private static String pendingText(int pending) {
        return switch (pending) {
            case 1 -> " \u00b7 wants an alliance";
            case 2 -> " \u00b7 alliance requested";
            case 3 -> " \u00b7 offers peace";
            case 4 -> " \u00b7 peace offered";
            default -> "";
        };
    }

    // ---- home -----------------------------------------------------------------------------

    private void renderHome(GuiGraphics g, FactionSyncPayload v) {
        // Shows the home's coordinates, and when it is in the player's dimension, the distance, a
        // compass direction and a bearing arrow.
        int x = left + 14;
        int y = top + 52;
        g.drawString(font, "FACTION HOME", x, y, GREEN, false);
        FactionSyncPayload.Home home = v.home();
        if (!home.set()) {
            g.drawString(font, "Not set.", x, y + 16, SOFT, false);
            small(g, "A home is a shared marker and a destination for recruited NPCs. It never teleports anyone.",
                    x, y + 30, DIM);
            return;
        }
        g.drawString(font, prettyDimension(home.dimension()) + "  ("
                + home.x() + ", " + home.y() + ", " + home.z() + ")", x, y + 16, TEXT, false);
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        // Distance and direction are shown only in the same dimension; across dimensions only a
        // text line appears.
        if (player != null && QuestClientUtil.sameDimension(home.dimension())) {
            int distance = QuestClientUtil.distance(player, home.x(), home.z());
            // Offsets are measured to the centre of the home block, hence the +0.5.
            String dir = QuestClientUtil.direction(
                    home.x() + 0.5 - player.getX(), home.z() + 0.5 - player.getZ());
            g.drawString(font, "~" + distance + " blocks " + dir, x, y + 30, TEXT, false);
            var bearing = QuestClientUtil.relativeBearing(player, home.x(), home.z());
            // The arrow is tinted with the faction colour, forced opaque.
            QuestClientUtil.drawArrow(g, left + W - 60, top + 100, 40, bearing,
                    0xFF000000 | v.header().color());
        } else {
            g.drawString(font, "In another dimension.", x, y + 30, SOFT, false);
        }
        small(g, "Recruits ordered to the Faction Home walk there; their personal home is kept.", x, y + 46, DIM);
    }

    private static String prettyDimension(String dimension) {
        // Drops the namespace before the first colon; known vanilla paths get proper names, and
        // others only have underscores replaced, so "mod:sky_realm" becomes "sky realm".
        String path = dimension.contains(":") ? dimension.substring(dimension.indexOf(':') + 1) : dimension;
        return switch (path) {
            case "overworld" -> "Overworld";
            case "the_nether" -> "The Nether";
            case "the_end" -> "The End";
            default -> path.replace('_', ' ');
        };
    }

    // ---- settings -------------------------------------------------------------------------

    private void renderSettings(GuiGraphics g, FactionSyncPayload v, int mouseX, int mouseY) {
        // The three hint lines are drawn under the toggles that buildSettings places at the same x
        // and y.
        int x = left + 12;
        int y = top + 50;
        small(g, "Friendly fire OFF blocks hits between members.", x, y + 58, DIM);
        small(g, "Protect Allies blocks hits between allied factions.", x, y + 66, DIM);
        small(g, "Tags show as [" + v.header().tag() + "] before names.", x, y + 74, DIM);
        if (!can(P_SETTINGS)) {
            small(g, "Only the Leader can change settings.", x, y + 90, SOFT);
            return;
        }
        int rx = left + 152;
        g.drawString(font, "EMBLEM & COLOUR", rx, y - 2, GREEN, false);
        // Clamped with Math.max so a styleColor still at -1 never indexes the colour array.
        renderEmblemGrid(g, rx, y + 8, styleEmblem, FactionStyle.COLORS[Math.max(0, styleColor)],
                mouseX, mouseY);
        renderSwatches(g, rx, y + 52, Math.max(0, styleColor));
        g.drawString(font, "NAME & TAG", rx, y + 76, GREEN, false);
    }

    // ---- input ----------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first; the page areas below handle only left clicks that no widget
        // took.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            return false;
        }
        FactionSyncPayload v = view();
        if (v == null) {
            return false;
        }
        if (page == Page.CREATE) {
            int x = left + 12 + 40;
            int y = top + 56;
            // left + 12 + 40 with y + 42, a 20-pixel pitch, 6 per row and 18-pixel cells are
            // exactly the geometry renderCreate draws the emblem grid with.
            int e = gridHit(mouseX, mouseY, x, y + 42, 20, 6, FactionStyle.EMBLEMS.size(), 18);
            if (e >= 0) {
                createEmblem = e;
                return true;
            }
            int c = gridHit(mouseX, mouseY, x, y + 88, 14, 6, FactionStyle.COLORS.length, 12);
            if (c >= 0) {
                createColor = c;
                return true;
            }
        } else if (page == Page.SETTINGS && can(P_SETTINGS)) {
            int rx = left + 152;
            int y = top + 50;
            int e = gridHit(mouseX, mouseY, rx, y + 8, 20, 6, FactionStyle.EMBLEMS.size(), 18);
            if (e >= 0) {
                styleEmblem = e;
                return true;
            }
            int c = gridHit(mouseX, mouseY, rx, y + 52, 14, 6, FactionStyle.COLORS.length, 12);
            if (c >= 0) {
                styleColor = c;
                return true;
            }
        } else if (page == Page.MEMBERS) {
            // The int cast truncates toward zero, so a click just above listTop would also give
            // row 0; the mouseY >= listTop() test below rules that out.
            int index = (int) ((mouseY - listTop()) / ROW_H);
            var list = sortedMembers(v);
            if (mouseY >= listTop() && index < visibleRows() && index + scroll < list.size()
                    && mouseX >= left + 8 && mouseX < left + W - 12) {
                // Storing the id rather than the index keeps the profile on this member even if a
                // refresh reorders the list.
                selectedMember = list.get(index + scroll).id();
                go(Page.PROFILE);
                return true;
            }
        } else if (page == Page.RELATIONS) {
            int index = (int) ((mouseY - listTop()) / 22);
            if (mouseY >= listTop() && index < 5 && index + scroll < v.relations().size()
                    && mouseX >= left + 8 && mouseX < left + W - 12) {
                selectedRelation = v.relations().get(index + scroll).id();
                // Picking another faction drops any pending Break or Enemy confirmation, so a
                // later click starts over at stage 1.
                confirmKey = "";
                rebuild();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first cell containing the point, or -1; gaps between cells (pitch minus size, 2
     * pixels here) hit nothing.
     */
    private int gridHit(double mx, double my, int x, int y, int pitch, int perRow, int count, int size) {
        for (int i = 0; i < count; i++) {
            int cx = x + (i % perRow) * pitch;
            int cy = y + (i / perRow) * pitch;
            if (mx >= cx && mx < cx + size && my >= cy && my < cy + size) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // With no data the wheel is left to other handlers.
        FactionSyncPayload v = view();
        if (v == null) {
            return false;
        }
        // maxScroll is the largest valid scroll offset: list length minus the rows that page
        // shows. Zero or less means everything fits and the wheel is left to others.
        int maxScroll = switch (page) {
            case INVITATIONS -> v.invites().size() - 5;
            case MEMBERS -> v.members().size() - visibleRows();
            case INVITE -> v.invitable().size() - 9;
            case RELATIONS -> v.relations().size() - 5;
            default -> 0;
        };
        if (maxScroll <= 0) {
            return false;
        }
        // Moves one row per wheel notch, whatever the wheel delta, clamped to 0..maxScroll.
        // Scrolling up (positive scrollY) moves toward the top of the list.
        int next = Math.max(0, Math.min(maxScroll, scroll + (scrollY > 0 ? -1 : 1)));
        // The rebuild moves the per-row buttons on the invitations and invite pages to follow the
        // new offset.
        if (next != scroll) {
            scroll = next;
            rebuild();
        }
        return true;
    }
}
