/*
 * Draws and drives the Holotome workstation over a HolotomeMenu: a left list column and a right
 * detail panel that switch between a titan database (with an optional bond page and a rotating
 * model preview), a mission list, and a locator, while the amulet socket sits on the far right.
 * Each frame, render first matches the titan selection to a newly inserted amulet, rebuilds the
 * quest rows when the client quest data version changes, and sets which action buttons show, then
 * lets the superclass draw the background, widgets and labels. Quest data, locator data and titan
 * status are read from ClientQuestData, and bond data from the local player's seeker attachment.
 * Clicks and scrolls change the shared selection and scroll fields, and button actions go to the
 * server as HolotomeActionPayload or MindroneActionPayload packets.
 */
package com.jalmerel.client.screen;

import com.jalmerel.client.ClientMindroneFeed;
import com.jalmerel.client.ClientQuestData;
import com.jalmerel.client.QuestClientUtil;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.menu.HolotomeMenu;
import com.jalmerel.network.HolotomeActionPayload;
import com.jalmerel.network.HolotomeSyncPayload;
import com.jalmerel.network.MindroneActionPayload;
import com.jalmerel.quest.MissionCategory;
import com.jalmerel.quest.QuestState;
import com.jalmerel.quest.QuestView;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.titan.AmuletBond;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.bond.BondRecord;
import com.jalmerel.titan.bond.BondingFeat;
import com.jalmerel.titan.bond.BondingProfile;
import com.jalmerel.titan.bond.BondingRegistry;
import com.jalmerel.titan.bond.power.PowerbondPower;
import com.jalmerel.titan.bond.power.PowerbondPowers;
import com.jalmerel.titan.guardian.GuardianUpgrades;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The functional Holotome. Left column is the workstation (titan database, quests
 * and locator tabs), right is the amulet that went in. Quest actions travel as packets.
 */
public final class HolotomeBlockScreen extends AbstractContainerScreen<HolotomeMenu> {
    /**
     * Declaration order matters: init creates the tab buttons in this order and updateButtons uses
     * Tab.values()[i] to match each button to its tab.
     */
    private enum Tab { TITANS, QUESTS, LOCATOR }

    /**
     * The list column shows 11 rows of 10 pixels, so the clickable and drawn list area is 110
     * pixels tall from the top of the list.
     */
    private static final int LIST_ROWS = 11, ROW_HEIGHT = 10;
    private static final int GREEN = 0x74FFA0, DIM = 0x6F8576;

    /**
     * The tab shown. setTab changes it, and renderBg, updateButtons and the action and input
     * handlers all branch on it.
     */
    private Tab tab = Tab.TITANS;
    private final List<Button> tabButtons = new ArrayList<>();
    /**
     * Created in init and reused by every tab; updateButtons hides both each frame and shows them
     * again only where the current tab and selection have an action.
     */
    private Button primaryButton, secondaryButton;

    /**
     * Fixed list from the enum; selectedTitan and titanScroll are indexes into this array, and
     * mouseClicked keeps selectedTitan below its length.
     */
    private final TitanDefinition[] titans = TitanDefinition.values();
    /**
     * detailScroll is shared by the stat text and the bond page; it is reset to zero when the
     * selection or page changes and clamped to the current maximum when the page is drawn.
     */
    private int selectedTitan, titanScroll, detailScroll;
    /**
     * When true and the selected titan is discovered, the titans page shows bond progress instead
     * of the preview and stats.
     */
    private boolean bondView;
    private Button bondToggle;
    /**
     * Copy of the socket stack from the previous frame, so syncAmuletSelection reacts only when
     * the inserted item changes.
     */
    private ItemStack lastAmulet = ItemStack.EMPTY;
    /**
     * A list row is either a category header (quest null) or a quest (header null); the draw and
     * click code test which field is set.
     */
    private record Row(String header, QuestView quest) {}
    private final List<Row> rows = new ArrayList<>();
    /**
     * Quest data version the rows were last built from; -1 makes the first render build them.
     */
    private int builtVersion = -1;
    /**
     * Id of the selected quest, or empty when none; rebuildRowsIfNeeded picks the first listed
     * quest when this id no longer resolves.
     */
    private String selectedQuest = "";
    private int questScroll, questDetailScroll;

    private static final int HEAD = 0xFFE7C35A, TEXT = 0xFFD7EBDD, MUTED = 0xFF8FA898, DONE = 0xFF74FFA0;

    /**
     * The image size sets how the superclass centres leftPos and topPos; the inventory label
     * position is relative to that corner.
     */
    public HolotomeBlockScreen(HolotomeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 248;
        this.imageHeight = 234;
        this.inventoryLabelX = 44;
        this.inventoryLabelY = 141;
    }

    @Override
    protected void init() {
        // The superclass computes leftPos and topPos here, so every button below is placed after
        // it.
        super.init();
        // init can run again on the same screen, for example after a resize, so the list is
        // cleared to hold only this call's tab buttons.
        tabButtons.clear();
        var tabs = Tab.values();
        for (int i = 0; i < tabs.length; i++) {
            var t = tabs[i];
            // Tab i sits 38 pixels right of tab i-1, from leftPos+56, so the three tabs end before
            // the two device buttons at offsets 114 and 152.
            tabButtons.add(addRenderableWidget(Button.builder(
                    Component.translatable("gui.huntik.holotome.tab." + t.name().toLowerCase()),
                    b -> setTab(t)
            ).bounds(this.leftPos + 56 + i * 38, this.topPos + 3, 37, 14).build()));
        }
        // The other holotome devices open as their own screens on the same menu.
        addRenderableWidget(Button.builder(Component.translatable("gui.huntik.holotome.tab.factions"),
                b -> Minecraft.getInstance().setScreen(new FactionScreen(menu, this.title)))
                .bounds(this.leftPos + 56 + 114, this.topPos + 3, 37, 14).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.huntik.holotome.tab.base"),
                b -> Minecraft.getInstance().setScreen(new BaseDefenseScreen(menu, this.title)))
                .bounds(this.leftPos + 56 + 152, this.topPos + 3, 37, 14).build());
        // Primary and secondary buttons start with no label; updateButtons sets their text and
        // visibility each frame before they are drawn.
        primaryButton = addRenderableWidget(Button.builder(Component.empty(), b -> primaryAction())
                .bounds(this.leftPos + 96, this.topPos + 124, 50, 13).build());
        secondaryButton = addRenderableWidget(Button.builder(Component.empty(), b -> secondaryAction())
                .bounds(this.leftPos + 148, this.topPos + 124, 50, 13).build());
        // Flipping the page resets detailScroll because the bond page and stat text have different
        // lengths.
        bondToggle = addRenderableWidget(Button.builder(Component.empty(), b -> {
            bondView = !bondView; detailScroll = 0; })
                .bounds(this.leftPos + 146, this.topPos + 21, 51, 11).build());
        // Ask the server for a fresh sync when the screen opens.
        PacketDistributor.sendToServer(new HolotomeActionPayload(HolotomeActionPayload.SYNC, ""));
    }

    /**
     * Only the tab field changes; scroll positions and selections of other tabs are kept for when
     * the user returns.
     */
    private void setTab(Tab t) {
        this.tab = t;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // These three steps must come before super.render: the superclass draws renderBg and the
        // widgets, which read the rebuilt rows, the selection and the button visibility set here.
        syncAmuletSelection();
        rebuildRowsIfNeeded();
        updateButtons();
        super.render(graphics, mouseX, mouseY, partialTick);
        int unread = 0;
        // Counts quests marked new for the badge; the number shown is capped at 9 so it fits the
        // 9-pixel box.
        for (var q : ClientQuestData.quests()) if (q.isNew()) unread++;
        if (unread > 0) {
            // The badge sits 30 pixels into the quests tab, whose left edge is leftPos+56+38, at
            // the top edge of the screen.
            int bx = this.leftPos + 56 + 38 + 30, by = this.topPos + 0;
            graphics.fill(bx, by, bx + 9, by + 8, 0xFFE0B040);
            graphics.drawString(this.font, String.valueOf(Math.min(9, unread)), bx + 2, by, 0xFF101810, false);
        }
        // Drawn last so tooltips appear over the badge and all page content.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos, y = this.topPos;
        // Frame, list column, detail panel and amulet socket box; the page content drawn next goes
        // over these fills.
        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, 0xF0182420);
        graphics.renderOutline(x, y, this.imageWidth, this.imageHeight, 0xFF58E58A);
        graphics.fill(x + 7, y + 20, x + 89, y + 139, 0xB0101815);
        graphics.renderOutline(x + 7, y + 20, 82, 119, 0xFF347A50);
        graphics.fill(x + 94, y + 20, x + 198, y + 139, 0xB006120C);
        graphics.renderOutline(x + 94, y + 20, 104, 119, 0xFF4FCF78);
        graphics.fill(x + 205, y + 20, x + 241, y + 67, 0xB0101815);
        graphics.renderOutline(x + 205, y + 20, 36, 47, 0xFF347A50);
        graphics.fill(x + 211, y + 37, x + 229, y + 55, 0xFF18251E);
        graphics.renderOutline(x + 211, y + 37, 18, 18, 0xFF58E58A);

        // Each page draws in absolute screen coordinates using leftPos and topPos.
        switch (tab) {
            case TITANS -> renderTitansPage(graphics, partialTick);
            case QUESTS -> renderQuestsPage(graphics);
            case LOCATOR -> renderLocatorPage(graphics);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The container screen has already translated to the image corner here, so these
        // coordinates are relative to leftPos and topPos.
        graphics.drawString(this.font, Component.literal("HOLOTOME"), 8, 7, GREEN, false);
        graphics.drawString(this.font, Component.literal("AMULET"), 209, 9, GREEN, false);
        ItemStack amulet = menu.amulet();
        // Only a Titan Amulet shows a name and owner; any other stack, including an empty socket,
        // gets the insert prompt.
        if (amulet.getItem() instanceof TitanAmuletItem item) {
            String owner = AmuletBond.owner(amulet).map(AmuletBond.Owner::name).orElse("Unbonded");
            // Text is drawn at 0.6 scale, so the 56-pixel substring limit takes about 34 screen
            // pixels, fitting the socket panel.
            graphics.pose().pushPose();
            graphics.pose().translate(207, 70, 0);
            graphics.pose().scale(0.6f, 0.6f, 1f);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(item.titan().displayName(), 56), 0, 0, GREEN, false);
            graphics.drawString(this.font, this.font.plainSubstrByWidth("Owner:", 56), 0, 10, DIM, false);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(owner, 56), 0, 20, 0xBBD5C3, false);
            graphics.pose().popPose();
        } else {
            graphics.drawWordWrap(this.font, Component.literal("Insert a Titan Amulet"), 205, 70, 38, 0xA9B9AF);
        }
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xBBD5C3, false);
    }

    // ---------- titans page ----------

    private boolean discovered(TitanDefinition t) {
        // A titan status above zero counts as discovered; renderTitansPage also treats status 2 as
        // complete, with a check mark.
        return ClientQuestData.titanStatus(t.id()) > 0;
    }

    /**
     * Draws the scrolling titan list, then either the bond page or the preview plus stat text for
     * the selected titan.
     */
    private void renderTitansPage(GuiGraphics graphics, float partialTick) {
        int x = this.leftPos, y = this.topPos;
        graphics.drawString(this.font, "TITAN DATABASE", x + 10, y + 23, GREEN, false);
        int listY = y + 34;
        // With fewer titans than rows the maximum is 0; clamping here keeps titanScroll valid if
        // it was set higher.
        int maxScroll = Math.max(0, titans.length - LIST_ROWS);
        titanScroll = Math.min(titanScroll, maxScroll);
        // Undiscovered titans are listed as "???" in the muted colour so their position is visible
        // but their name is not.
        for (int i = 0; i < LIST_ROWS && i + titanScroll < titans.length; i++) {
            int index = i + titanScroll;
            TitanDefinition t = titans[index];
            int status = ClientQuestData.titanStatus(t.id());
            int ry = listY + i * ROW_HEIGHT;
            if (index == selectedTitan) graphics.fill(x + 9, ry - 1, x + 87, ry + 9, 0x80347A50);
            String label = status > 0 ? t.displayName() : "???";
            int color = status == 2 ? DONE : (status == 1 ? 0xFFE8FFEF : 0xFF6F8576);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(label, 66), x + 12, ry, color, false);
            if (status == 2) graphics.drawString(this.font, "✓", x + 78, ry, DONE, false);
        }
        // Scrollbar for the titan database.
        if (maxScroll > 0) {
            // Thumb size is proportional to the visible share, at least 8 pixels. Example: 30
            // titans gives 109*11/30 = 39 pixels, and with maxScroll 19 and titanScroll 10 the
            // thumb starts (109-39)*10/19 = 36 pixels down.
            int trackHeight = LIST_ROWS * ROW_HEIGHT - 1;
            int thumb = Math.max(8, trackHeight * LIST_ROWS / titans.length);
            int thumbY = listY + (trackHeight - thumb) * titanScroll / maxScroll;
            graphics.fill(x + 86, thumbY, x + 88, thumbY + thumb, 0xFF4FCF78);
        }

        TitanDefinition pick = titans[selectedTitan];
        boolean known = discovered(pick);
        // The bond page is offered only for discovered titans; an undiscovered one always falls
        // through to the "?" view.
        if (known && bondView) {
            // The bond page replaces both the model preview and the stat text.
            updatePreview(null);
            renderBondPage(graphics, pick);
            return;
        }
        // Passing null drops the preview entity when the titan is unknown, so no model of it is
        // ever built.
        updatePreview(known ? pick : null);
        if (known) renderPreview(graphics, partialTick);
        else graphics.drawCenteredString(this.font, "?", x + 146, y + 44, 0xFF2E4A39);
        renderTitanDetails(graphics, pick, known);
    }

    /**
     * Builds the unwrapped stat text; renderTitanDetails wraps it and colours the first wrapped
     * line as the heading.
     */
    private List<Component> titanLines(TitanDefinition t, boolean known) {
        List<Component> lines = new ArrayList<>();
        // Unknown titans get only placeholders and a hint, using the titan's own hint key when a
        // translation exists and the generic hint otherwise.
        if (!known) {
            lines.add(Component.literal("???"));
            lines.add(Component.literal("Attack: ???   Defense: ???"));
            String hint = "titan.huntik." + t.id() + ".hint";
            lines.add(Component.literal(I18n.exists(hint)
                    ? I18n.get(hint)
                    : I18n.get("gui.huntik.holotome.hint.generic")));
            return lines;
        }
        int status = ClientQuestData.titanStatus(t.id());
        lines.add(Component.literal(t.displayName() + (t.isLegendary() ? "  [LEGENDARY]" : "")));
        Map<String, Integer> stationed = ClientQuestData.stationed(t.id());
        // A stationed entry outranks the bond state; otherwise status 2 reads as bonded and any
        // other status as unbonded.
        String bond = !stationed.isEmpty() ? "Status: STATIONED GUARDIAN"
                : (status == 2 ? "Bond: BONDED" : "Bond: UNBONDED");
        lines.add(Component.literal(bond));
        lines.add(Component.literal("Attack " + t.attack() + "   Defense " + t.defense()));
        lines.add(Component.literal("Type: " + t.titanType().displayName() + " " + t.role()
                + (t.isCasterwill() ? " (Casterwill)" : "")));
        // Guardian stats for every post this titan is stationed at.
        for (var station : stationed.entrySet()) {
            // Each stored value minus one packs a powerbond flag in its lowest bit and a
            // fortification tier above it. Example: 6 gives s=5, flag set (used only if the titan
            // has a powerbond profile), tier 2; tiers are clamped to 0..5 before indexing the
            // upgrade tables.
            int s = station.getValue() - 1;
            boolean pb = (s & 1) != 0 && t.hasPowerbondProfile();
            int tier = Math.max(0, Math.min(5, s >> 1));
            double fort = GuardianUpgrades.FORTIFICATION[tier];
            // Stats are the base or powerbond ones multiplied by the tier's fortification factor;
            // the HP estimate is fortified defense times 45, rounded.
            int a = pb ? t.powerbondAttack() : t.attack(), d = pb ? t.powerbondDefense() : t.defense();
            lines.add(Component.literal("Guarding: " + station.getKey()));
            lines.add(Component.literal(String.format(java.util.Locale.ROOT,
                    "Guardian: Fortification %s x%.2f   Attack %s   Defense %s   HP ~%d",
                    GuardianUpgrades.ROMAN[tier], fort, trimNum(a * fort), trimNum(d * fort),
                    Math.round(d * fort * 45.0))));
        }
        lines.add(Component.literal("Height: " + t.heightDescription()));
        if (!t.sizeClass().isEmpty()) lines.add(Component.literal("Size: " + t.sizeClass()));
        // Adamastor's source and lore stay hidden until lusiadasRead holds; every other titan is
        // never gated.
        boolean gated = t == TitanDefinition.ADAMASTOR && !lusiadasRead();
        lines.add(Component.literal("Source: " + (gated
                ? I18n.get("titan.huntik.adamastor.source.unknown") : t.acquisition())));
        String ability = "titan.huntik." + t.id() + ".ability";
        if (I18n.exists(ability)) {
            // If a numbered ".1" line exists the main ability is labelled special; the loop below
            // then adds lines .1 to .9, stopping at the first missing key.
            String label = I18n.exists(ability + ".1") ? "Special Ability: " : "Ability: ";
            lines.add(Component.literal(label + I18n.get(ability)));
        }
        for (int i = 1; i <= 9; i++) {
            if (!I18n.exists(ability + "." + i)) break;
            lines.add(Component.literal(I18n.get(ability + "." + i)));
        }
        if (t.isLegendary()) lines.add(Component.literal(t.classification()));
        if (t.isLegendary()) lines.add(Component.literal(I18n.get("gui.huntik.holotome.legendary_damage_rule")));
        if (t.isLegendary()) lines.add(Component.literal(I18n.get("gui.huntik.holotome.legendary_attack_rule")));
        // Adamastor picks a sealed or revealed lore key; other titans use the plain lore key. Lore
        // is split on newlines and blank pieces are skipped.
        String lore = "titan.huntik." + t.id()
                + (t == TitanDefinition.ADAMASTOR ? (gated ? ".lore.sealed" : ".lore.revealed") : ".lore");
        String loreText = I18n.exists(lore) ? I18n.get(lore) : "";
        for (String line : loreText.split("\n")) if (!line.isBlank()) lines.add(Component.literal(line));
        return lines;
    }

    /**
     * Whole numbers print without decimals, others with two decimals and trailing zeros removed.
     * Example: 12.0 gives "12", 7.5 gives "7.50" then "7.5".
     */
    private static String trimNum(double v) {
        return Math.abs(v - Math.rint(v)) < 1e-6
                ? String.valueOf((long) Math.rint(v)) : String.format(java.util.Locale.ROOT, "%.2f", v).replaceAll("0+$", "");
    }

    private static boolean lusiadasRead() {
        // True once the voyage quest's state ordinal is ACTIVE or later, so this relies on
        // QuestState declaring later states after ACTIVE.
        var quest = ClientQuestData.quest("huntik:cape_of_storms_voyage");
        return quest != null && quest.state() >= com.jalmerel.quest.QuestState.ACTIVE.ordinal();
    }

    // ---------- bond page ----------

    /** The bonded copy this page shows: the amulet in the socket when it matches
     *  the selection, otherwise the best-progressed copy on record. */
    @Nullable
    private Map.Entry<String, SeekerData.BondView> shownBond(TitanDefinition t) {
        // Returns null with no player, and also when no bond on record has this titan's id.
        if (minecraft == null || minecraft.player == null) return null;
        var bonds = minecraft.player.getData(ModAttachments.SEEKER_DATA).clientBonds();
        ItemStack amulet = this.menu.amulet();
        // The socket amulet wins only if its item is this titan and its id is a key in the client
        // bond map.
        if (amulet.getItem() instanceof TitanAmuletItem item && item.titan() == t) {
            String id = AmuletBond.amuletId(amulet).map(UUID::toString).orElse(null);
            if (id != null && bonds.containsKey(id))
                return Map.entry(id, bonds.get(id));
        }
        Map.Entry<String, SeekerData.BondView> best = null;
        // Otherwise every bond of this titan is compared by rank; on equal rank the first one met
        // is kept.
        for (var e : bonds.entrySet()) {
            if (!t.id().equals(e.getValue().titanId())) continue;
            if (best == null || rank(e.getValue()) > rank(best.getValue())) best = e;
        }
        return best;
    }

    /**
     * Powerbonded bonds add 2^40 so they outrank others at any realistic point total; points count
     * four each and each finished feat adds one, so feats only break ties. Example: 10 points with
     * both feats ranks 42, 11 points with none ranks 44.
     */
    private static long rank(SeekerData.BondView b) {
        return (b.powerbonded() ? (1L << 40) : 0L)
                + b.points() * 4L + (b.masteryDone() ? 1 : 0) + (b.trustDone() ? 1 : 0);
    }

    /**
     * Counts how many recorded bonds belong to this titan; bondLines uses it to say which copy is
     * shown when there are several.
     */
    private static int bondCount(Map<String, SeekerData.BondView> bonds, TitanDefinition t) {
        int n = 0;
        for (var b : bonds.values()) if (t.id().equals(b.titanId())) n++;
        return n;
    }

    private record Line(Component text, int colour) {}

    /**
     * Builds the bond page as text lines with colours: header, stage and points, both feats,
     * rewards, status, and memories.
     */
    private List<Line> bondLines(TitanDefinition t) {
        List<Line> out = new ArrayList<>();
        BondingProfile profile = BondingRegistry.profile(t);
        var chosen = shownBond(t);
        SeekerData.BondView bond = chosen == null ? null : chosen.getValue();

        out.add(new Line(Component.literal(t.displayName().toUpperCase(java.util.Locale.ROOT)), DONE));
        out.add(new Line(Component.translatable("gui.huntik.holotome.pb.type",
                t.titanType().displayName(), Component.translatable(profile.role().langKey())), TEXT));
        out.add(new Line(Component.translatable(t.isLegendary()
                ? "gui.huntik.holotome.pb.legendary" : "gui.huntik.holotome.pb.normal"), TEXT));

        if (bond == null) {
            out.add(new Line(Component.translatable("gui.huntik.holotome.pb.no_bond"), MUTED));
        } else {
            // The note about which copy is shown appears only when the player holds more than one
            // bond of this titan.
            if (minecraft != null && minecraft.player != null
                    && bondCount(minecraft.player.getData(ModAttachments.SEEKER_DATA).clientBonds(), t) > 1) {
                boolean inSocket = AmuletBond.amuletId(this.menu.amulet())
                        .map(id -> id.toString().equals(chosen.getKey())).orElse(false);
                out.add(new Line(Component.translatable(inSocket
                        ? "gui.huntik.holotome.pb.showing_inserted"
                        : "gui.huntik.holotome.pb.showing_best"), MUTED));
            }
            // The stage comes from points, required points and the powerbond flag, so it changes
            // with the same values shown on the next lines.
            var stage = com.jalmerel.companion.TitanBondProgress.stageFor(bond.points(), bond.required(), bond.powerbonded());
            out.add(new Line(Component.translatable("gui.huntik.holotome.pb.stage",
                    Component.translatable(stage.langKey())), TEXT));
            // Powerbonded bonds show at least the required total, others at most it. Example: 30
            // of 120 points gives 25%; a required total of zero or less shows 100%.
            long shown = bond.powerbonded() ? Math.max(bond.points(), bond.required())
                    : Math.min(bond.points(), bond.required());
            int pct = bond.required() <= 0 ? 100
                    : (int) Math.min(100, shown * 100 / bond.required());
            out.add(new Line(Component.translatable("gui.huntik.holotome.pb.points",
                    shown, bond.required(), pct), TEXT));
        }

        // A powerbonded titan counts both feats as done.
        boolean sealed = bond != null && bond.powerbonded();
        // A value of -1 tells featLines there is no bond; a powerbonded bond marks both feats done
        // whatever their own flags say.
        featLines(out, "gui.huntik.holotome.pb.mastery", profile.mastery(),
                bond == null ? -1 : bond.mastery(), sealed || (bond != null && bond.masteryDone()));
        featLines(out, "gui.huntik.holotome.pb.trust", profile.trust(),
                bond == null ? -1 : bond.trust(), sealed || (bond != null && bond.trustDone()));

        out.add(new Line(Component.translatable("gui.huntik.holotome.pb.rewards"), HEAD));
        out.add(new Line(Component.translatable("gui.huntik.holotome.pb.normal_stats",
                t.attack(), t.defense(), (int) t.maxHealth()), TEXT));
        // The powerbond stat line turns to the done colour once the bond is powerbonded.
        out.add(new Line(Component.translatable("gui.huntik.holotome.pb.bonded_stats",
                t.powerbondAttack(), t.powerbondDefense(), (int) t.powerbondMaxHealth()),
                sealed ? DONE : TEXT));
        PowerbondPower power = PowerbondPowers.power(t);
        if (power != null) {
            out.add(new Line(Component.translatable("gui.huntik.holotome.pb.ability",
                    power.name(), Component.translatable(power.canon()
                    ? "gui.huntik.holotome.pb.canon" : "gui.huntik.holotome.pb.custom")), TEXT));
            out.add(new Line(Component.translatable(power.descriptionKey()), MUTED));
        }

        out.add(new Line(Component.translatable("gui.huntik.holotome.pb.status"), HEAD));
        // Checked in order: no bond, powerbonded, points reached, both feats done; a bond with
        // neither points nor feats complete shows as locked, like having no bond.
        String status = bond == null ? "gui.huntik.holotome.pb.status.locked"
                : bond.powerbonded() ? "gui.huntik.holotome.pb.status.powerbonded"
                : (bond.points() >= bond.required() ? "gui.huntik.holotome.pb.status.points_complete"
                : (bond.masteryDone() && bond.trustDone() ? "gui.huntik.holotome.pb.status.feats_complete"
                : "gui.huntik.holotome.pb.status.locked"));
        out.add(new Line(Component.translatable(status), bond != null && bond.powerbonded() ? DONE : TEXT));

        // Recorded bond memories, dated when a day is known.
        out.add(new Line(Component.translatable("gui.huntik.holotome.pb.memories"), HEAD));
        // Each memory entry is split into a kind and a day; a kind without a translation is shown
        // as its raw text, and a day of zero or less prints the undated form.
        if (bond == null || bond.memories().isEmpty()) {
            out.add(new Line(Component.translatable("gui.huntik.holotome.pb.memories.none"), MUTED));
        } else {
            for (String entry : bond.memories()) {
                String kind = BondRecord.memoryKind(entry);
                long day = BondRecord.memoryDay(entry);
                String key = "bond.huntik.memory." + kind;
                Component text = I18n.exists(key)
                        ? Component.translatable(key) : Component.literal(kind);
                out.add(new Line(day > 0
                        ? Component.translatable("gui.huntik.holotome.pb.memory_day", day, text)
                        : Component.translatable("gui.huntik.holotome.pb.memory_undated", text), TEXT));
            }
        }
        return out;
    }

    /**
     * Adds a header, name and description, then progress: 0 of target with no bond, target of
     * target when done, else the value capped at the target.
     */
    private void featLines(List<Line> out, String headerKey, BondingFeat feat, int value, boolean done) {
        out.add(new Line(Component.translatable(headerKey), HEAD));
        out.add(new Line(feat.name(), TEXT));
        out.add(new Line(feat.description(), MUTED));
        if (value < 0) {
            out.add(new Line(Component.translatable("gui.huntik.holotome.pb.progress", 0, feat.target()), TEXT));
        } else if (done) {
            out.add(new Line(Component.translatable("gui.huntik.holotome.pb.progress_done",
                    feat.target(), feat.target()), DONE));
        } else {
            out.add(new Line(Component.translatable("gui.huntik.holotome.pb.progress",
                    Math.min(value, feat.target()), feat.target()), TEXT));
        }
    }

    /**
     * Wraps every bond line to 166 units, giving each wrapped piece its source line's colour, and
     * draws the visible window at 0.6 scale.
     */
    private void renderBondPage(GuiGraphics graphics, TitanDefinition t) {
        int textX = this.leftPos + 97, textY = this.topPos + 35;
        // Stops above the action buttons when they are visible; this reads visibility set by
        // updateButtons earlier in the same frame.
        int bottom = primaryButton != null && primaryButton.visible ? this.topPos + 122 : this.topPos + 136;
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        for (Line line : bondLines(t)) {
            for (FormattedCharSequence seq : this.font.split(line.text(), 166)) {
                wrapped.add(seq);
                colours.add(line.colour());
            }
        }
        // Lines are 12 units apart at 0.6 scale, 7.2 pixels each. Example: bottom topPos+122
        // leaves 87 pixels, so 12 lines; bottom topPos+136 leaves 101, so 14.
        int capacity = Math.max(1, (int) ((bottom - textY) / (12 * 0.6f)));
        int maxScroll = Math.max(0, wrapped.size() - capacity);
        detailScroll = Math.min(detailScroll, maxScroll);
        graphics.pose().pushPose();
        graphics.pose().translate(textX, textY, 0);
        graphics.pose().scale(0.6f, 0.6f, 1f);
        // Draws from detailScroll, which was clamped just above so it never starts past the last
        // page of lines.
        for (int i = 0; i < capacity && i + detailScroll < wrapped.size(); i++) {
            graphics.drawString(this.font, wrapped.get(i + detailScroll), 0, i * 12,
                    colours.get(i + detailScroll), false);
        }
        graphics.pose().popPose();
        if (maxScroll > 0) graphics.drawString(this.font,
                detailScroll < maxScroll ? "▼" : "▲", this.leftPos + 188, this.topPos + 128, 0xFF4FCF78, false);
    }

    /**
     * Draws the wrapped stat text under the preview at 0.6 scale, with the first wrapped line in
     * the heading colour.
     */
    private void renderTitanDetails(GuiGraphics graphics, TitanDefinition t, boolean known) {
        int textX = this.leftPos + 97, textY = this.topPos + 82, width = 166;
        List<Component> content = titanLines(t, known);
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component c : content) wrapped.addAll(this.font.split(c, width));
        // Six lines leave room for the action buttons when they show, seven otherwise.
        int lines = primaryButton != null && primaryButton.visible ? 6 : 7;   // room for the button
        int maxScroll = Math.max(0, wrapped.size() - lines);
        detailScroll = Math.min(detailScroll, maxScroll);
        graphics.pose().pushPose();
        graphics.pose().translate(textX, textY, 0);
        graphics.pose().scale(0.6f, 0.6f, 1f);
        for (int i = 0; i < lines && i + detailScroll < wrapped.size(); i++) {
            int color = (i + detailScroll == 0) ? DONE : TEXT;
            graphics.drawString(this.font, wrapped.get(i + detailScroll), 0, i * 12, color, false);
        }
        graphics.pose().popPose();
        if (maxScroll > 0) graphics.drawString(this.font,
                detailScroll < maxScroll ? "▼" : "▲", this.leftPos + 188, this.topPos + 128, 0xFF4FCF78, false);
    }

    /**
     * Runs every frame but acts only when the socket item differs from the last frame's, so the
     * user can browse away while an amulet stays in.
     */
    private void syncAmuletSelection() {
        ItemStack amulet = menu.amulet();
        // isSameItem compares only the item, so swapping between two amulets of the same titan
        // does not move the selection.
        if (!ItemStack.isSameItem(amulet, lastAmulet)
                && amulet.getItem() instanceof TitanAmuletItem item) {
            for (int i = 0; i < titans.length; i++) {
                if (titans[i] == item.titan()) {
                    selectedTitan = i;
                    detailScroll = 0;
                    // Puts the amulet's titan about mid-list. Example: index 20 of 30 titans gives
                    // min(15, 19) = 15; index 2 gives 0.
                    titanScroll = Math.max(0, Math.min(i - LIST_ROWS / 2, titans.length - LIST_ROWS));
                }
            }
        }
        // Stored as a copy so the comparison next frame is against this frame's contents.
        lastAmulet = amulet.copy();
    }

    // ---------- quests page ----------

    private void rebuildRowsIfNeeded() {
        // Rows are rebuilt only when the client quest data reports a different version, not every
        // frame.
        if (builtVersion == ClientQuestData.version()) return;
        builtVersion = ClientQuestData.version();
        rows.clear();
        // Per category: active and completed quests first, then available and locked ones.
        for (MissionCategory category : MissionCategory.values()) {
            // Two passes keep active and completed quests before available and locked ones within
            // each category; quests whose category matches no MissionCategory ordinal are listed
            // only if claimed.
            List<QuestView> inCategory = new ArrayList<>();
            for (int pass = 0; pass < 2; pass++) {
                for (QuestView q : ClientQuestData.quests()) {
                    int state = q.state();
                    boolean started = state == QuestState.ACTIVE.ordinal() || state == QuestState.COMPLETED.ordinal();
                    boolean open = state == QuestState.AVAILABLE.ordinal() || state == QuestState.LOCKED.ordinal();
                    if (q.category() == category.ordinal() && (pass == 0 ? started : open)) inCategory.add(q);
                }
            }
            // A header is added only for categories with quests, so empty categories take no rows.
            if (!inCategory.isEmpty()) {
                rows.add(new Row(Component.translatable(category.langKey() + ".plural").getString()
                        .toUpperCase(Locale.ROOT), null));
                for (QuestView q : inCategory) rows.add(new Row(null, q));
            }
        }
        // Claimed quests of every category go into one final section after all categories.
        List<QuestView> claimed = new ArrayList<>();
        for (QuestView q : ClientQuestData.quests()) {
            if (q.state() == QuestState.CLAIMED.ordinal()) claimed.add(q);
        }
        if (!claimed.isEmpty()) {
            rows.add(new Row(Component.translatable("gui.huntik.holotome.completed").getString()
                    .toUpperCase(Locale.ROOT), null));
            for (QuestView q : claimed) rows.add(new Row(null, q));
        }
        // Fall back to the first listed quest when the selection is gone.
        if (ClientQuestData.quest(selectedQuest) == null) {
            // Runs when the selected id no longer resolves, including the empty id at start; stays
            // empty if no quest rows exist.
            selectedQuest = "";
            for (Row row : rows) {
                if (row.quest != null) {
                    selectedQuest = row.quest.id();
                    break;
                }
            }
        }
    }

    /**
     * Draws the quest rows on the left and the selected quest's wrapped details on the right.
     */
    private void renderQuestsPage(GuiGraphics graphics) {
        int x = this.leftPos, y = this.topPos;
        graphics.drawString(this.font, Component.translatable("gui.huntik.holotome.missions"), x + 10, y + 23, GREEN, false);
        // Same clamping as the titan list, since a rebuild can leave questScroll past the new end.
        int maxScroll = Math.max(0, rows.size() - LIST_ROWS);
        questScroll = Math.min(questScroll, maxScroll);
        for (int i = 0; i < LIST_ROWS && i + questScroll < rows.size(); i++) {
            Row row = rows.get(i + questScroll);
            int ry = y + 34 + i * ROW_HEIGHT;
            if (row.header != null) {
                graphics.drawString(this.font, row.header, x + 10, ry, 0xFFE0B040, false);
            } else {
                QuestView q = row.quest;
                if (q.id().equals(selectedQuest)) graphics.fill(x + 9, ry - 1, x + 87, ry + 9, 0x80347A50);
                boolean locked = q.state() == QuestState.LOCKED.ordinal();
                boolean completed = q.state() == QuestState.COMPLETED.ordinal();
                boolean claimed = q.state() == QuestState.CLAIMED.ordinal();
                boolean tracked = q.id().equals(ClientQuestData.tracked());
                int color = completed ? 0xFFFFD84A
                        : (!locked && !claimed ? (tracked ? DONE : 0xFFE8FFEF) : 0xFF6F8576);
                String prefix = tracked ? "▸ " : (completed ? "! " : "");
                // Quests marked new get a shorter title so the scaled "new" tag fits at x+70.
                int width = q.isNew() ? 56 : 72;
                graphics.drawString(this.font, this.font.plainSubstrByWidth(prefix + q.title().getString(), width),
                        x + 12, ry, color, false);
                if (q.isNew()) {
                    graphics.pose().pushPose();
                    graphics.pose().translate(x + 70, ry + 1, 0);
                    graphics.pose().scale(0.6f, 0.6f, 1f);
                    graphics.drawString(this.font, Component.translatable("gui.huntik.holotome.new"), 0, 0, 0xFFFFD84A, false);
                    graphics.pose().popPose();
                }
            }
        }
        // Only an empty row list shows the placeholder; a list with only headers cannot occur
        // since headers come with quests.
        if (rows.isEmpty()) {
            graphics.drawWordWrap(this.font, Component.translatable("gui.huntik.holotome.no_quests"),
                    x + 11, y + 36, 70, 0xFFA9B9AF);
        }

        // Details need a resolvable selection; with none the right panel stays empty.
        QuestView q = ClientQuestData.quest(selectedQuest);
        if (q == null) return;
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        add(wrapped, colours, q.title(), DONE);
        // The category index is clamped into 0..5 before indexing MissionCategory.values().
        add(wrapped, colours,
                Component.translatable(MissionCategory.values()[Math.max(0, Math.min(5, q.category()))].langKey())
                        .append(" · ")
                        .append(Component.translatable("gui.huntik.holotome.state."
                                + QuestState.byOrdinal(q.state()).name().toLowerCase(Locale.ROOT))), 0xFF9FD4B0);
        if (!q.source().getString().isEmpty()) {
            add(wrapped, colours, Component.translatable("gui.huntik.holotome.source", q.source()), 0xFFB8C8BE);
        }
        add(wrapped, colours, q.description(), TEXT);
        if (!q.clue().getString().isEmpty()) {
            add(wrapped, colours, Component.translatable("gui.huntik.holotome.clue", q.clue()), 0xFFE8D9A8);
        }
        for (QuestView.ObjectiveView objective : q.objectives()) {
            boolean done = objective.progress() >= objective.needed();
            add(wrapped, colours, Component.literal(done ? "✓ " : "• ").append(objective.text()),
                    done ? DONE : 0xFFFFFFFF);
        }
        if (!q.requirement().getString().isEmpty()) {
            add(wrapped, colours, Component.translatable("gui.huntik.holotome.requires", q.requirement()), 0xFFE07060);
        }
        if (!q.rewards().getString().isEmpty()) {
            add(wrapped, colours, Component.translatable("gui.huntik.holotome.rewards", q.rewards()), 0xFFE0B040);
        }
        // Quests handed out by an NPC have to be accepted there.
        if (!q.giver().equals("holotome") && q.state() == QuestState.AVAILABLE.ordinal()) {
            // Available quests from anyone other than the holotome itself show a hint to ask their
            // giver; the giver key is built by dropping the first four characters of the giver id.
            add(wrapped, colours, Component.translatable("gui.huntik.holotome.ask_npc",
                    Component.translatable("quest.huntik.npc." + q.giver().substring(4))), 0xFFA9B9AF);
        }
        // Fourteen lines at 12 units and 0.6 scale span about 101 pixels below topPos+23, inside
        // the detail panel.
        int capacity = 14;
        int maxDetailScroll = Math.max(0, wrapped.size() - capacity);
        questDetailScroll = Math.min(questDetailScroll, maxDetailScroll);
        graphics.pose().pushPose();
        graphics.pose().translate(x + 97, y + 23, 0);
        graphics.pose().scale(0.6f, 0.6f, 1f);
        for (int i = 0; i < capacity && i + questDetailScroll < wrapped.size(); i++) {
            graphics.drawString(this.font, wrapped.get(i + questDetailScroll), 0, i * 12,
                    colours.get(i + questDetailScroll), false);
        }
        graphics.pose().popPose();
    }

    /**
     * Wraps one component to 166 units and records its colour for every wrapped piece, keeping
     * both lists the same length for the draw loop.
     */
    private void add(List<FormattedCharSequence> wrapped, List<Integer> colours, Component text, int colour) {
        for (FormattedCharSequence seq : this.font.split(text, 166)) {
            wrapped.add(seq);
            colours.add(colour);
        }
    }

    // ---------- titan preview (scaled actual model, rendered to the GUI buffer) ----------

    private TitanEntity previewTitan;
    /**
     * The entity is rebuilt only when the definition changes, so animation state carries across
     * frames for the same titan.
     */
    private TitanDefinition previewDefinition;

    private void updatePreview(@Nullable TitanDefinition next) {
        // Reference comparison is enough because TitanDefinition values are enum constants.
        if (next == previewDefinition) return;
        previewDefinition = next;
        // No entity is made for a null definition, a titan without a model, or when there is no
        // client level.
        previewTitan = (next != null && next.hasModel() && minecraft.level != null)
                ? com.jalmerel.registry.ModEntities.titan(next).create(minecraft.level) : null;
        if (previewTitan != null) {
            previewTitan.setNoAi(true);
            // AI is disabled and a nonzero tick count is set before the first render; yaw and
            // pitch start at zero so rotation comes only from the pose below.
            previewTitan.tickCount = 100;
            previewTitan.setYRot(0f);
            previewTitan.setXRot(0f);
        }
    }

    /**
     * Draws the preview entity inside a scissor box over the upper detail panel.
     */
    private void renderPreview(GuiGraphics graphics, float partialTick) {
        if (previewTitan == null || previewDefinition == null) return;
        graphics.enableScissor(this.leftPos + 95, this.topPos + 33, this.leftPos + 197, this.topPos + 80);
        // Scale is the smallest of 26, 43 over the visual height, and 88 over the preview width.
        // Example: height 3 and width 2 give min(26, 14.3, 44) = 14.3.
        float scale = Math.min(26f,
                Math.min(43f / Math.max(1, previewDefinition.visualHeight()),
                        88f / Math.max(1f, previewDefinition.previewWidth())));
        // Rotates 0.036 degrees per millisecond over a 10-second cycle, so one full turn every ten
        // seconds.
        float rotY = (System.currentTimeMillis() % 10000L) * 0.036f;
        var pose = graphics.pose();
        pose.pushPose();
        pose.translate(this.leftPos + 146f, this.topPos + 76f, 100f);
        // The negative z scale and the 180-degree z turn flip the model so it stands upright in
        // screen space, where y grows downward.
        pose.scale(scale, scale, -scale);
        pose.mulPose(Axis.ZP.rotationDegrees(180f));
        pose.mulPose(Axis.YP.rotationDegrees(rotY));
        EntityRenderDispatcher disp = Minecraft.getInstance().getEntityRenderDispatcher();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        disp.setRenderShadow(false);
        // The hologram context and shader colour are set before rendering; GeckoLib models keep
        // full colour while others are tinted.
        com.jalmerel.client.render.HolotomeHologramContext.begin();
        if (previewDefinition.isGeckoLib()) {
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        } else {
                RenderSystem.setShaderColor(0.22f, 1f, 0.42f, 0.75f);
        }
        // endBatch flushes the buffered draw inside the scissor and tint before they are undone.
        try {
            disp.render(previewTitan, 0, 0, 0, 0f, partialTick, pose, buffers, LightTexture.FULL_BRIGHT);
            buffers.endBatch();
        } finally {
            // The finally block undoes the tint, context, shadow flag, pose and scissor even if
            // rendering throws, in reverse order of setup.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            com.jalmerel.client.render.HolotomeHologramContext.end();
            disp.setRenderShadow(true);
            pose.popPose();
            graphics.disableScissor();
        }
    }

    @Override
    public void removed() {
        // Drops the preview entity and its definition when the screen closes, so a reopened screen
        // builds a fresh one.
        previewTitan = null;
        previewDefinition = null;
        super.removed();
    }

    // ---------- location intelligence ----------

    private void renderLocatorPage(GuiGraphics graphics) {
        // Shows the tracked quest's locator result: no tracked quest, no locator, located in
        // another dimension, located here, or not located yet.
        int x = this.leftPos, y = this.topPos;
        HolotomeSyncPayload.Locator loc = ClientQuestData.locator();
        QuestView q = ClientQuestData.quest(ClientQuestData.tracked());
        graphics.drawString(this.font, "LOCATOR", x + 10, y + 23, GREEN, false);
        if (q == null) {
            graphics.drawWordWrap(this.font, Component.translatable("gui.huntik.holotome.locator.no_quest"),
                    x + 11, y + 36, 70, 0xFFA9B9AF);
            return;
        }
        graphics.drawWordWrap(this.font, q.title(), x + 11, y + 36, 70, 0xFFE8FFEF);
        if (!loc.present()) {
            graphics.drawWordWrap(this.font, Component.translatable("gui.huntik.holotome.locator.none"),
                    x + 11, y + 60, 70, 0xFFA9B9AF);
            return;
        }
        graphics.drawString(this.font, "TARGET", x + 11, y + 62, DIM, false);
        graphics.drawWordWrap(this.font, loc.target(), x + 11, y + 72, 70, DONE);
        LocalPlayerView local = LocalPlayerView.get();
        // Distance and heading need a located target and a local player; otherwise the prompt to
        // locate is shown.
        if (loc.located() && local != null) {
            // A target in another dimension shows only its dimension name and a note, with no
            // distance or arrow.
            if (!QuestClientUtil.sameDimension(loc.dimension())) {
                graphics.drawString(this.font, "DIMENSION", x + 11, y + 94, DIM, false);
                graphics.drawWordWrap(this.font, Component.literal(prettyDimension(loc.dimension())),
                        x + 11, y + 104, 70, 0xFFE07060);
                graphics.drawWordWrap(this.font, Component.translatable("gui.huntik.holotome.locator.other_dimension"),
                        x + 98, y + 40, 96, 0xFFA9B9AF);
                return;
            }
            // The heading uses block centres by adding 0.5 to the target x and z before
            // subtracting the player position.
            int distance = QuestClientUtil.distance(local.player(), loc.x(), loc.z());
            String heading = QuestClientUtil.direction(loc.x() + 0.5 - local.player().getX(),
                    loc.z() + 0.5 - local.player().getZ());
            graphics.drawString(this.font, "DISTANCE", x + 11, y + 94, DIM, false);
            graphics.drawString(this.font, "~" + distance + " blocks", x + 11, y + 104, 0xFFE8FFEF, false);
            graphics.drawString(this.font, heading, x + 11, y + 114, 0xFFE8FFEF, false);
            graphics.drawString(this.font, prettyDimension(loc.dimension()), x + 11, y + 124, DIM, false);
            QuestClientUtil.drawArrow(graphics, x + 146, y + 72, 48f,
                    QuestClientUtil.relativeBearing(local.player(), loc.x(), loc.z()), DONE);
            return;
        }
        // Reached when the locator is present but not located, or when there is no local player.
        graphics.drawWordWrap(this.font, Component.translatable("gui.huntik.holotome.locator.press"),
                x + 98, y + 40, 96, 0xFFA9B9AF);
    }

    /**
     * Strips any namespace, names the three vanilla dimensions, and shows any other path with
     * underscores as spaces. Example: "mod:deep_caves" gives "deep caves".
     */
    private static String prettyDimension(String id) {
        // indexOf finds the first colon, so only the namespace before it is removed.
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        return switch (path) {
            case "overworld" -> "Overworld";
            case "the_nether" -> "The Nether";
            case "the_end" -> "The End";
            default -> path.replace('_', ' ');
        };
    }

    /**
     * Wraps the local player so the locator code can test a single null before using it.
     */
    private record LocalPlayerView(net.minecraft.client.player.LocalPlayer player) {
        static LocalPlayerView get() {
            var p = Minecraft.getInstance().player;
            return p == null ? null : new LocalPlayerView(p);
        }
    }

    // ---------- buttons + return actions ----------

    private void updateButtons() {
        // Recomputes toggle, tab and action button state each frame from the current tab and
        // selection.
        Tab view = tab;
        // Both action buttons start hidden so each branch below shows only what applies.
        primaryButton.visible = false;
        secondaryButton.visible = false;
        // One button toggles between the stat page and the bond page; its label names the destination.
        boolean known = view == Tab.TITANS && discovered(titans[selectedTitan]);
        // The bond toggle shows only on the titans tab for a discovered titan; its label names the
        // page it will switch to.
        bondToggle.visible = known;
        bondToggle.setMessage(Component.translatable(bondView
                ? "gui.huntik.holotome.pb.back" : "gui.huntik.holotome.pb.open"));
        // The button of the current tab is disabled so it cannot be pressed again.
        for (int i = 0; i < tabButtons.size(); i++) tabButtons.get(i).active = Tab.values()[i] != view;
        // Quest buttons follow the state: holotome-given available quests can be started,
        // completed ones claimed, active ones tracked or untracked and, with a locator, located.
        if (view == Tab.QUESTS) {
            QuestView q = ClientQuestData.quest(selectedQuest);
            if (q == null) return;
            int state = q.state();
            boolean tracked = q.id().equals(ClientQuestData.tracked());
            if (state == QuestState.AVAILABLE.ordinal() && q.giver().equals("holotome")) {
                show(primaryButton, "gui.huntik.holotome.start_mission");
            } else if (state == QuestState.COMPLETED.ordinal()) {
                show(primaryButton, "gui.huntik.holotome.claim");
            } else if (state == QuestState.ACTIVE.ordinal()) {
                show(primaryButton, tracked ? "gui.huntik.holotome.untrack" : "gui.huntik.holotome.track");
                if (q.hasLocator()) show(secondaryButton, "gui.huntik.holotome.locate");
            }
        } else if (view == Tab.TITANS) {
            // Mindrone buttons show only when the Mindrone is selected and the player owns one;
            // the secondary label names the mode it will switch to.
            TitanDefinition t = titans[selectedTitan];
            TitanEntity mindrone =
                    t == TitanDefinition.MINDRONE ? ClientMindroneFeed.ownedMindrone() : null;
            if (mindrone != null) {
                show(primaryButton, "gui.huntik.holotome.mindrone_feed");
                show(secondaryButton, mindrone.isMindroneScout()
                        ? "gui.huntik.holotome.mindrone_combat" : "gui.huntik.holotome.mindrone_scout");
            }
        } else if (view == Tab.LOCATOR) {
            // The locator button asks again when already located, or locates for the first time.
            var loc = ClientQuestData.locator();
            if (loc.present()) show(primaryButton, loc.located()
                    ? "gui.huntik.holotome.relocate" : "gui.huntik.holotome.locate");
        }
    }

    /**
     * Makes a button visible and sets its translated label.
     */
    private void show(Button b, String key) {
        b.visible = true;
        b.setMessage(Component.translatable(key));
    }

    /**
     * Handles the primary button for whichever tab is current, matching the labels updateButtons
     * set.
     */
    private void primaryAction() {
        if (tab == Tab.TITANS) {
            // The screen closes before the feed request, so the feed flow runs with the Holotome
            // closed.
            if (titans[selectedTitan] == TitanDefinition.MINDRONE) {
                onClose();
                com.jalmerel.client.ClientMindroneFeed.requestFeed();
            }
            return;
        }
        // The locator tab always acts on the tracked quest, not the quest selected in the list.
        if (tab == Tab.LOCATOR) {
            PacketDistributor.sendToServer(new HolotomeActionPayload(HolotomeActionPayload.LOCATE, ClientQuestData.tracked()));
            return;
        }
        // For quests the action is derived from the state again at click time, so it follows the
        // latest data.
        QuestView q = ClientQuestData.quest(selectedQuest);
        if (q == null) return;
        int state = q.state();
        // Available maps to accept, completed to claim, anything else to untrack if tracked or
        // track if not.
        int action = state == QuestState.AVAILABLE.ordinal() ? HolotomeActionPayload.ACCEPT
                : state == QuestState.COMPLETED.ordinal() ? HolotomeActionPayload.CLAIM
                : (q.id().equals(ClientQuestData.tracked()) ? HolotomeActionPayload.UNTRACK : HolotomeActionPayload.TRACK);
        PacketDistributor.sendToServer(new HolotomeActionPayload(action, q.id()));
    }

    private void secondaryAction() {
        // Switches the owned Mindrone to the other mode; does nothing if none is owned or another
        // titan is selected.
        if (tab == Tab.TITANS) {
            var mindrone = com.jalmerel.client.ClientMindroneFeed.ownedMindrone();
            if (titans[selectedTitan] == TitanDefinition.MINDRONE && mindrone != null)
                PacketDistributor.sendToServer(new MindroneActionPayload(mindrone.isMindroneScout()
                        ? MindroneActionPayload.COMBAT_MODE : MindroneActionPayload.SCOUT_MODE));
            return;
        }
        // Any other tab sends a locate request for the selected quest; the secondary button shows
        // only on the quests tab.
        QuestView q = ClientQuestData.quest(selectedQuest);
        if (q != null) PacketDistributor.sendToServer(new HolotomeActionPayload(HolotomeActionPayload.LOCATE, q.id()));
    }

    // ---------- input ----------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left clicks inside the list area select a row; this area starts at topPos+33, the top of
        // the row highlight.
        if (button == 0
                && mouseX >= this.leftPos + 8 && mouseX < this.leftPos + 88
                && mouseY >= this.topPos + 33 && mouseY < this.topPos + 33 + LIST_ROWS * ROW_HEIGHT) {
            // Example: a click 25 pixels below the list top gives row 2, then the scroll offset is
            // added.
            int row = (int) ((mouseY - (this.topPos + 33)) / ROW_HEIGHT);
            if (tab == Tab.TITANS) {
                // Clicks below the last titan do nothing here and fall through to the superclass.
                int index = row + titanScroll;
                if (index < titans.length) { selectedTitan = index; detailScroll = 0; return true; }
            } else if (tab == Tab.QUESTS) {
                // Header rows have no quest, so clicking one falls through without changing the
                // selection.
                int index = row + questScroll;
                if (index < rows.size() && rows.get(index).quest != null) {
                    selectedQuest = rows.get(index).quest.id();
                    questDetailScroll = 0;
                    // Clicking a new quest tells the server it was seen, so the unread badge can
                    // clear once the data syncs back.
                    if (rows.get(index).quest.isNew())
                        PacketDistributor.sendToServer(new HolotomeActionPayload(HolotomeActionPayload.SEEN, selectedQuest));
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up moves one row toward the top, scrolling down one row toward the end.
        int direction = scrollY > 0 ? -1 : 1;
        // The pointer's horizontal position decides whether the list or the detail panel scrolls.
        boolean overList = mouseX < this.leftPos + 90;
        if (tab == Tab.TITANS) {
            // The list clamps to its end here; detail scroll is clamped only at zero and capped
            // when the page is next drawn.
            if (overList) titanScroll = Math.max(0, Math.min(titans.length - LIST_ROWS, titanScroll + direction));
            else detailScroll = Math.max(0, detailScroll + direction);
            return true;
        }
        if (tab == Tab.QUESTS) {
            // The inner max keeps the upper bound at zero when there are fewer rows than fit.
            if (overList) questScroll = Math.max(0, Math.min(Math.max(0, rows.size() - LIST_ROWS), questScroll + direction));
            else questDetailScroll = Math.max(0, questDetailScroll + direction);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
