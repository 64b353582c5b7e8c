/*
 * Client-side container screen for one companion entity, with seven tab buttons above a hand-drawn
 * frame. Pressing a tab calls setTab, which stores the tab on the menu, sends SET_TAB to the
 * server and rebuilds the tab's action buttons from the tag that CompanionClientData holds for
 * this entity. containerTick rebuilds again whenever that data's version or the tab no longer
 * matches what the buttons were built from, so server syncs refresh the buttons while the screen
 * stays open. Action buttons only send a CompanionActionPayload, and renderLabels redraws the text
 * from the same tag every frame, so results show up only after the server syncs new data.
 */
package com.jalmerel.client.screen;

import com.jalmerel.companion.CompanionActionPayload;
import com.jalmerel.companion.CompanionData;
import com.jalmerel.companion.CompanionMenu;
import com.jalmerel.seeker.SeekerStat;
import com.jalmerel.spell.SpellDefinition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

/** Drawn-frame companion GUI. Tabs rebuild their buttons; labels read the synced dataset. */
public final class CompanionScreen extends AbstractContainerScreen<CompanionMenu> {

    /**
     * Used only as the source of the 18x18 slot square at texture offset (7, 83) in renderBg.
     */
    private static final ResourceLocation CONTAINER_BACKGROUND = ResourceLocation.withDefaultNamespace(
            "textures/gui/container/inventory.png");

    /**
     * The array index is the tab number sent to the server and used by both switch statements, and
     * indices 3 to 5 are gated on Seeker state in rebuild; seven buttons spaced 25 pixels apart
     * need 175 pixels, which fits the 176-pixel image width.
     */
    private static final String[] TABS = {"Overview", "Orders", "Gear", "Seeker", "Titans", "Spells", "Home"};

    /**
     * Vertical bounds of the inset content panel, relative to topPos; renderBg draws the border 2
     * pixels outside them.
     */
    private static final int PANEL_TOP = 16;
    private static final int PANEL_BOTTOM = 112;

    /**
     * Index into TABS; rebuild forces it back to 0 when the viewer is not the owner.
     */
    private int tab;
    /**
     * builtVersion and builtTab record what the dynamic buttons were last built from;
     * containerTick compares them to decide whether to rebuild.
     */
    private int builtVersion = -1;
    private int builtTab = -1;
    /**
     * Tab buttons live until the next init, while the buttons in dynamic are removed and recreated
     * on every rebuild.
     */
    private final List<Button> tabButtons = new ArrayList<>();
    private final List<Button> dynamic = new ArrayList<>();
    /**
     * Active spell slot (0 to 3) chosen on the Spells tab; it stays on the client and reaches the
     * server only as the argument of a SET_ACTIVE_SPELL send.
     */
    private int selectedSpellSlot;

    public CompanionScreen(CompanionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 204;
        this.inventoryLabelY = 110;
        this.titleLabelY = -1000; // vanilla title hidden; the name is drawn in renderLabels
    }

    /**
     * Falls back to an empty tag before the first sync, so every getter returns false, 0 or an
     * empty string, and the screen shows the non-owner view with only the Overview tab.
     */
    private CompoundTag data() {
        CompoundTag t = CompanionClientData.get(menu.entityId);
        return t == null ? new CompoundTag() : t;
    }

    private void send(int action, int arg, String text) {
        PacketDistributor.sendToServer(new CompanionActionPayload(menu.entityId, action, arg, text));
    }

    private void send(int action) {
        send(action, 0, "");
    }

    /**
     * Both flags must be set: the server marks the viewer as owner, and the companion is
     * recruited.
     */
    private boolean ownerView() {
        return data().getBoolean("OwnerView") && data().getBoolean("Recruited");
    }

    @Override
    protected void init() {
        // init runs when the screen opens and again on resize, so the tab buttons are cleared and
        // re-added at the new leftPos, and setTab(tab) restores the current tab and resends it.
        super.init();
        tabButtons.clear();
        for (int i = 0; i < TABS.length; i++) {
            final int idx = i;
            Button b = Button.builder(Component.literal(TABS[i]), btn -> setTab(idx))
                    .bounds(leftPos + i * 25, topPos - 20, 24, 18).build();
            tabButtons.add(addRenderableWidget(b));
        }
        setTab(tab);
    }

    /**
     * Sends SET_TAB even when the tab has not changed, for example on every init.
     */
    private void setTab(int tab) {
        this.tab = tab;
        menu.clientTab = tab;
        send(CompanionActionPayload.SET_TAB, tab, "");
        rebuild();
    }

    private void rebuild() {
        for (Button b : dynamic) {
            removeWidget(b);
        }
        dynamic.clear();
        CompoundTag d = data();
        boolean owner = ownerView();
        boolean seeker = d.getBoolean("Seeker");
        for (int i = 0; i < TABS.length; i++) {
            Button b = tabButtons.get(i);
            // Non-owners only see tab 0.
            boolean visible = i == 0 || owner;
            b.visible = visible;
            // Seeker and Spells tabs stay disabled until the companion is a Seeker, and Titans until
            // it is ready or a Seeker; the
            // current tab is disabled too, so clicking it cannot resend the same selection.
            b.active = visible && i != tab && !(i >= 3 && i <= 5 && !seeker
                    && !(i == 4 && d.getBoolean("Ready")));
        }
        // A non-owner is moved back to Overview on the client only; no SET_TAB is sent for this
        // change.
        if (!owner && tab != 0) {
            tab = 0;
            menu.clientTab = 0;
        }
        int x = leftPos;
        int y = topPos;
        switch (tab) {
            case 0 -> {
                button(x + 8, y + 90, 40, "Talk", () -> send(CompanionActionPayload.TALK));
                // The label reads Deliver when the pending request is BRING_ITEM, but both labels
                // send the same GIFT action.
                boolean request = d.contains("Request");
                button(x + 50, y + 90, 40, request
                        && d.getCompound("Request").getString("Kind").equals("BRING_ITEM") ? "Deliver" : "Gift",
                        () -> send(CompanionActionPayload.GIFT));
                if (d.getBoolean("Recruited")) {
                    if (owner) {
                        button(x + 92, y + 90, 40, "Dismiss", () -> send(CompanionActionPayload.DISMISS));
                    }
                } else if (d.getBoolean("Recruitable")) {
                    button(x + 92, y + 90, 40, "Join me", () -> send(CompanionActionPayload.ASK_JOIN));
                }
            }
            case 1 -> {
                String[] orders = {"Follow me", "Stay here", "Guard area", "Patrol", "Return home"};
                for (int i = 0; i < orders.length; i++) {
                    int o = i;
                    // The order's position in the array, 0 for Follow me to 4 for Return home, is
                    // the argument sent to the server; stances below work the same way.
                    button(x + 8, y + 18 + i * 17, 70, orders[i], () -> send(CompanionActionPayload.SET_ORDER, o, ""));
                }
                String[] stances = {"Passive", "Defensive", "Aggressive"};
                for (int i = 0; i < stances.length; i++) {
                    int s = i;
                    button(x + 96, y + 18 + i * 17, 72, stances[i], () -> send(CompanionActionPayload.SET_STANCE, s, ""));
                }
            }
            case 3 -> {
                if (seeker) {
                    // One plus button per SeekerStat, 11 pixels apart starting at y + 44, which
                    // lines up with the stat lines that renderLabels draws at ty + 26 + i * 11
                    // with ty = 18.
                    int points = d.getInt("StatPoints");
                    SeekerStat[] stats = SeekerStat.values();
                    for (int i = 0; i < stats.length; i++) {
                        int s = i;
                        Button b = button(x + 150, y + 44 + i * 11, 18, "+",
                                () -> send(CompanionActionPayload.SPEND_STAT, s, ""));
                        // Plus buttons stay disabled with no points to spend or while stats are
                        // assigned automatically.
                        b.active = points > 0 && !d.getBoolean("AutoStats");
                    }
                    button(x + 8, y + 94, 78, "Stats: " + (d.getBoolean("AutoStats") ? "Auto" : "Manual"),
                            () -> send(CompanionActionPayload.TOGGLE_AUTO_STATS));
                    // Cycles to the next EnergyMode by ordinal with wrap-around: with three modes
                    // and the current one at index 2, (2 + 1) % 3 sends 0; a name that matches no
                    // mode counts as index 0 and sends 1.
                    button(x + 90, y + 94, 78, "Energy: " + cap(d.getString("EnergyMode")),
                            () -> send(CompanionActionPayload.SET_ENERGY_MODE,
                                    (indexOf(CompanionData.EnergyMode.values(), d.getString("EnergyMode")) + 1)
                                            % CompanionData.EnergyMode.values().length, ""));
                }
            }
            case 4 -> {
                ListTag roster = d.getList("Roster", Tag.TAG_COMPOUND);
                // At most four roster rows, 15 pixels apart, are shown.
                for (int i = 0; i < roster.size() && i < 4; i++) {
                    CompoundTag b = roster.getCompound(i);
                    String id = b.getString("Titan");
                    Button row = button(x + 8, y + 18 + i * 15, 100, rosterLabel(b,
                            d.getString("PreferredTitan").equals(id)),
                            () -> send(CompanionActionPayload.SET_PREFERRED, 0, id));
                    row.setTooltip(Tooltip.create(Component.literal(
                            b.getString("Name") + "  ATK " + b.getInt("Attack") + "  DEF " + b.getInt("Defense")
                                    + "  Willpower " + b.getInt("Will") + "\nBond: " + b.getString("Stage")
                                    + " (" + b.getLong("Progress") + "/" + b.getInt("ProgressMax") + ")"
                                    + (b.getBoolean("Powerbonded") ? "\nPOWERBONDED" : "")
                                    + (b.getBoolean("Active") ? "\nSummoned" : b.getLong("Cooldown") > 0
                                            ? "\nRecovering " + b.getLong("Cooldown") / 20 + "s" : "\nReady")
                                    + "\nClick: toggle preferred Titan")));
                }
                button(x + 110, y + 18, 60, "Summon: " + (d.getBoolean("AutoSummon") ? "auto" : "off"),
                        () -> send(CompanionActionPayload.TOGGLE_AUTO_SUMMON));
                button(x + 110, y + 35, 60, "Recall hurt: " + (d.getBoolean("AutoRecall") ? "on" : "off"),
                        () -> send(CompanionActionPayload.TOGGLE_AUTO_RECALL));
                button(x + 110, y + 52, 60, "Recall all", () -> send(CompanionActionPayload.RECALL_TITANS));
                button(x + 8, y + 90, 120, d.getBoolean("Seeker") ? "Give amulet" : "Offer amulet (awaken)",
                        () -> send(CompanionActionPayload.GIVE_AMULET));
            }
            case 5 -> {
                ListTag spells = d.getList("Spells", Tag.TAG_STRING);
                ListTag active = d.getList("ActiveSpells", Tag.TAG_STRING);
                // All four active-slot buttons are always built; a slot past the end of
                // ActiveSpells shows "-", and clicking a slot only changes selectedSpellSlot
                // without sending anything.
                for (int i = 0; i < 4; i++) {
                    int slot = i;
                    String id = i < active.size() ? active.getString(i) : "";
                    String label = (selectedSpellSlot == i ? "> " : "") + (i + 1) + ": " + (id.isEmpty() ? "-" : name(id));
                    button(x + 8, y + 18 + i * 15, 86, label, () -> selectedSpellSlot = slot);
                }
                int shown = 0;
                // Known spells are listed up to six rows of 12 pixels; shown only counts spells
                // that get a row.
                for (int i = 0; i < spells.size() && shown < 6; i++) {
                    String id = spells.getString(i);
                    int row = shown++;
                    // The click reads selectedSpellSlot when it is pressed, while the tooltip text
                    // captures the slot number when the button is built.
                    button(x + 98, y + 18 + row * 12, 72, name(id),
                            () -> send(CompanionActionPayload.SET_ACTIVE_SPELL, selectedSpellSlot, id))
                            .setTooltip(Tooltip.create(Component.literal("Assign to active slot "
                                    + (selectedSpellSlot + 1))));
                }
                button(x + 8, y + 78, 86, "Clear slot",
                        () -> send(CompanionActionPayload.SET_ACTIVE_SPELL, selectedSpellSlot, ""));
                button(x + 8, y + 90, 120, "Teach spell (book)", () -> send(CompanionActionPayload.LEARN_SPELL));
            }
            case 6 -> {
                button(x + 8, y + 18, 110, "Set home here", () -> send(CompanionActionPayload.SET_HOME));
                button(x + 8, y + 36, 110, "Add patrol point here", () -> send(CompanionActionPayload.ADD_PATROL));
                button(x + 8, y + 54, 110, "Clear patrol", () -> send(CompanionActionPayload.CLEAR_PATROL));
            }
            default -> {
            }
        }
        // Recording the version and tab here stops containerTick from rebuilding again until
        // either one changes.
        builtVersion = CompanionClientData.version();
        builtTab = tab;
    }

    /**
     * Every dynamic button is 14 pixels tall and is tracked in dynamic so the next rebuild can
     * remove it.
     */
    private Button button(int x, int y, int w, String label, Runnable action) {
        Button b = Button.builder(Component.literal(label), btn -> action.run()).bounds(x, y, w, 14).build();
        dynamic.add(addRenderableWidget(b));
        return b;
    }

    /**
     * Builds a roster row: "★ " before the name for the preferred Titan, "*" after it when
     * summoned or "~" while cooling down, then " PB" when powerbonded; a preferred, summoned,
     * powerbonded Titan named Ash reads "★ Ash* PB".
     */
    private static String rosterLabel(CompoundTag b, boolean preferred) {
        String state = b.getBoolean("Active") ? "*" : b.getLong("Cooldown") > 0 ? "~" : "";
        return (preferred ? "★ " : "") + b.getString("Name") + state
                + (b.getBoolean("Powerbonded") ? " PB" : "");
    }

    /**
     * Falls back to the raw id when no SpellDefinition matches.
     */
    private static String name(String spellId) {
        return SpellDefinition.byId(spellId).map(SpellDefinition::displayName).orElse(spellId);
    }

    /**
     * Keeps the first character, lowercases the rest and turns underscores into spaces, so
     * "KILL_HOSTILES" becomes "Kill hostiles"; an empty string is returned as is, because
     * charAt(0) would throw on it.
     */
    private static String cap(String s) {
        return s.isEmpty() ? s : s.charAt(0) + s.substring(1).toLowerCase().replace('_', ' ');
    }

    /**
     * Returns the ordinal of the constant whose name matches exactly, or 0 when none matches,
     * including for an empty string.
     */
    private static <E extends Enum<E>> int indexOf(E[] values, String name) {
        for (E e : values) {
            if (e.name().equals(name)) {
                return e.ordinal();
            }
        }
        return 0;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Server syncs bump the client data version, so open tabs rebuild their buttons with
        // current labels and enabled states.
        if (CompanionClientData.version() != builtVersion || builtTab != tab) {
            rebuild();
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        // Outer black border, bevelled panel, then the inset content area.
        g.fill(x, y - 22, x + imageWidth, y + imageHeight, 0xFF000000);
        g.fill(x + 1, y - 21, x + imageWidth - 1, y + imageHeight - 1, 0xFF555555);
        // The white highlight stops one pixel short on the right and bottom, so the grey fill
        // drawn before it shows there as a shadow edge.
        g.fill(x + 1, y - 21, x + imageWidth - 2, y + imageHeight - 2, 0xFFFFFFFF);
        g.fill(x + 3, y - 19, x + imageWidth - 3, y + imageHeight - 3, 0xFFC6C6C6);
        // A grey border 2 pixels outside PANEL_TOP and PANEL_BOTTOM, then a lighter fill one pixel
        // inside it.
        g.fill(x + 5, y + PANEL_TOP - 2, x + imageWidth - 5, y + PANEL_BOTTOM - 2, 0xFF8B8B8B);
        g.fill(x + 6, y + PANEL_TOP - 1, x + imageWidth - 6, y + PANEL_BOTTOM - 3, 0xFFE8E4D8);
        // Slot backgrounds for every active slot of the menu.
        for (Slot slot : menu.slots) {
            if (slot.isActive()) {
                // The 18-pixel square is offset by -1 so it frames the 16-pixel slot at slot.x and
                // slot.y.
                g.blit(CONTAINER_BACKGROUND, x + slot.x - 1, y + slot.y - 1, 7, 83, 18, 18);
            }
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Drawn after super.render so the hovered item's tooltip appears above the widgets.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Label coordinates are relative to leftPos and topPos, as in
        // AbstractContainerScreen.renderLabels.
        CompoundTag d = data();
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
        String name = d.getString("Name");
        // The synced name is used in place of the menu title when it is not empty, which is why
        // the vanilla title is moved off screen.
        g.drawString(font, Component.literal(name.isEmpty() ? title.getString() : name)
                .withStyle(ChatFormatting.BOLD), 8, 4, 0x203040, false);
        // Health is stored as a float and rounded for display, so 19.6 shows as 20.
        int hp = Math.round(d.getFloat("Health"));
        int max = Math.round(d.getFloat("MaxHealth"));
        g.drawString(font, "HP " + hp + "/" + max + (d.getBoolean("Downed") ? "  DOWNED" : ""),
                110, 4, d.getBoolean("Downed") ? 0xAA2020 : 0x404040, false);
        // Starts at 18 to match the first row of buttons that rebuild places at topPos + 18.
        int ty = 18;
        switch (tab) {
            case 0 -> {
                line(g, cap(d.getString("Background")) + " • " + cap(d.getString("Personality"))
                        + (d.getBoolean("Seeker") ? " • Seeker L" + d.getInt("Level") : "")
                        + (d.getBoolean("Defector") ? " • Defector" : ""), ty, 0x303030);
                String rel = d.getBoolean("Recruited") ? "Companion of " + d.getString("OwnerName")
                        : cap(d.getString("Stage")) + " (" + d.getInt("Trust") + "/100)";
                line(g, rel, ty + 11, 0x205080);
                if (d.getBoolean("Recruited")) {
                    line(g, "Order: " + cap(d.getString("Order")) + "   Stance: " + cap(d.getString("Stance")),
                            ty + 22, 0x303030);
                } else if (d.getBoolean("Recruitable")) {
                    line(g, "Joins at " + d.getInt("Threshold") + " trust", ty + 22, 0x606060);
                } else {
                    line(g, "Not looking to join anyone", ty + 22, 0x606060);
                }
                wrap(g, "\"" + d.getString("Greeting") + "\"", 8, ty + 34, 160, 0x404040, 2);
                if (d.contains("Request")) {
                    CompoundTag r = d.getCompound("Request");
                    // Request kinds not listed here fall through to their raw kind string.
                    String text = switch (r.getString("Kind")) {
                        case "BRING_ITEM" -> "Request: bring " + r.getInt("Needed") + " "
                                + itemName(r.getString("Item")) + " (" + r.getInt("Progress") + "/"
                                + r.getInt("Needed") + ")";
                        case "KILL_HOSTILES" -> "Request: clear " + r.getInt("Needed") + " hostiles nearby ("
                                + r.getInt("Progress") + "/" + r.getInt("Needed") + ")";
                        case "DEFEND" -> "Request: stand guard with them a while";
                        default -> "Request: " + r.getString("Kind");
                    };
                    // The request text wraps at 124 pixels and is cut after two lines.
                    wrap(g, text, 8, ty + 58, 124, 0x7A3010, 2);
                }
                line(g, "Gift →", 108, 96, 0x404040);
            }
            case 1 -> line(g, "Current: " + cap(d.getString("Order")) + " / " + cap(d.getString("Stance"))
                    + "   Following " + d.getInt("Following") + "/" + d.getInt("FollowLimit"), ty + 70, 0x303030);
            case 2 -> {
                line(g, "Armour  Hands      Pack", 8, 74, 0x606060);
                line(g, "Items placed here are worn or used automatically.", 8, 86, 0x606060);
                line(g, "Bonded amulets live in the Titans tab, not here.", 8, 96, 0x606060);
            }
            case 3 -> {
                if (!d.getBoolean("Seeker")) {
                    line(g, d.getBoolean("Ready") ? "Seeker ready: offer an amulet (Titans tab)."
                            : "Not a Seeker yet.", ty, 0x404040);
                    // Leaves the switch so a companion that is not a Seeker shows only this line.
                    break;
                }
                line(g, "Level " + d.getInt("Level") + "   XP " + d.getLong("XpInto") + "/" + d.getLong("XpNeed"),
                        ty, 0x303030);
                line(g, "Energy " + d.getInt("Energy") + "/" + d.getInt("MaxEnergy") + "   Willpower "
                        + d.getInt("WillUsed") + "/" + d.getInt("WillMax"), ty + 10, 0x303030);
                int[] stats = d.getIntArray("Stats");
                SeekerStat[] all = SeekerStat.values();
                for (int i = 0; i < all.length; i++) {
                    // A Stats array shorter than SeekerStat.values() shows 0 for the missing
                    // entries.
                    line(g, cap(all[i].name()) + ": " + (i < stats.length ? stats[i] : 0), 8, ty + 26 + i * 11, 0x303030);
                }
                line(g, "Points: " + d.getInt("StatPoints"), 90, ty + 26, 0x205080);
            }
            case 4 -> {
                if (d.getList("Roster", Tag.TAG_COMPOUND).isEmpty()) {
                    line(g, d.getBoolean("Seeker") ? "No Titans bonded yet."
                            : d.getBoolean("Ready") ? "Ready for a first bond." : "Not a Seeker.", ty, 0x404040);
                }
                if (d.getBoolean("Seeker")) {
                    line(g, "Bonds " + d.getList("Roster", Tag.TAG_COMPOUND).size() + "/" + d.getInt("BondCap")
                            + "  Active cap " + d.getInt("ActiveCap"), 8, 80, 0x606060);
                }
                line(g, "Amulet →", 100, 96, 0x404040);
            }
            case 5 -> {
                if (d.getBoolean("Seeker")) {
                    line(g, "Known " + d.getList("Spells", Tag.TAG_STRING).size() + "/" + d.getInt("SpellCap"),
                            98, 92, 0x606060);
                }
                line(g, "Book →", 104, 96, 0x404040);
            }
            case 6 -> {
                // Starts from the compound's string form, then becomes "x, y, z" when Home reads
                // as an int array of exactly three values.
                String home = d.getBoolean("HasHome") ? d.getCompound("Home").toString() : "none";
                if (d.getBoolean("HasHome")) {
                    int[] p = d.getIntArray("Home");
                    if (p.length == 3) {
                        home = p[0] + ", " + p[1] + ", " + p[2];
                    }
                }
                line(g, "Home: " + home, ty + 58, 0x303030);
                line(g, "Patrol points: " + d.getInt("Patrol"), ty + 70, 0x303030);
            }
            default -> {
            }
        }
    }

    private void line(GuiGraphics g, String text, int y, int colour) {
        line(g, text, 8, y, colour);
    }

    private void line(GuiGraphics g, String text, int x, int y, int colour) {
        g.drawString(font, text, x, y, colour, false);
    }

    /**
     * Splits the text to the given pixel width and draws at most maxLines lines, 10 pixels apart;
     * anything after that is not drawn.
     */
    private void wrap(GuiGraphics g, String text, int x, int y, int width, int colour, int maxLines) {
        List<FormattedCharSequence> lines = font.split(Component.literal(text), width);
        for (int i = 0; i < lines.size() && i < maxLines; i++) {
            g.drawString(font, lines.get(i), x, y + i * 10, colour, false);
        }
    }

    /**
     * Shows the item's registered display name, or the raw id when it cannot be parsed or no item
     * is registered under it.
     */
    private static String itemName(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? id : BuiltInRegistries.ITEM.getOptional(rl)
                .map(i -> i.getDescription().getString()).orElse(id);
    }
}
