/*
 * Shows a non-pausing panel for one guardian anchor and turns its buttons into
 * GuardianAnchorActionPayload messages tagged with the anchor position. Every displayed value
 * comes from the last GuardianAnchorStatePayload. receive either reloads the screen already open
 * for that position or opens a new one. accept stores the payload and decodes its settings, and
 * updateButtons re-derives each button's label, enabled and visible flags from that pair. init
 * must lay out the widgets before updateButtons can touch them. Upgrade rows, tooltips and cost
 * lookups share one index scheme in which button i stands for row i - 1, with -1 as the core tier.
 */
package com.jalmerel.client.screen;

import com.jalmerel.network.GuardianAnchorActionPayload;
import com.jalmerel.network.GuardianAnchorStatePayload;
import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.guardian.GuardianSettings;
import com.jalmerel.titan.guardian.GuardianUpgrades;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Guardian Anchor screen. Client-driven: sends {@link GuardianAnchorActionPayload} actions (no
 * client-side container), and accepts full-state refreshes from {@link GuardianAnchorStatePayload}.
 */
public final class GuardianAnchorScreen extends Screen {

    /**
     * Panel size in GUI pixels; left() and top() centre a W by H box, and every widget and text
     * offset is measured from that corner.
     */
    private static final int W = 330, H = 246;
    /**
     * Colors are packed ARGB ints with the alpha byte set, so they draw opaque.
     */
    private static final int GREEN = 0xFF74FFA0, TEXT = 0xFFD7EBDD, DIM = 0xFF8FA597, GOLD = 0xFFFFE08A, RED = 0xFFFF7A6A;

    /**
     * Effect labels for the MOBILITY, AWARENESS, COMMAND and NETWORK categories, indexed directly
     * by rank in effect(), so each array needs one entry per rank from 0 up to that category's
     * maxRank.
     */
    private static final String[] MOBILITY = {"Normal pathing", "Authorized Doors", "Titan Gates", "Return Path", "Guardian Phase (8)", "Master Phase (16)"};
    private static final String[] AWARENESS = {"Normal senses", "Memory 10s", "Memory 15s, ally alerts", "Threat Sense", "Threat Priority", "Full Awareness"};
    private static final String[] COMMAND = {"Guard Area", "Hold Position", "Patrol Route", "Target Priority", "Restricted Zones", "Base Commander"};
    private static final String[] NETWORK = {"Independent", "Alerts (64)", "Distribution", "Support Requests", "Fortress (128)"};

    /**
     * Last state received from the server; its pos() addresses every outgoing action.
     */
    private GuardianAnchorStatePayload state;
    /**
     * Decoded from state.settings() in accept, so it always changes together with state.
     */
    private GuardianSettings settings;

    /**
     * Holds the core-tier button first, then one button per Category in declaration order,
     * matching the drawn rows.
     */
    private final List<Button> upgradeButtons = new ArrayList<>();
    private Button restButton, removeButton, modeButton, priorityButton, zoneButton, holdButton, patrolButton, clearButton, radiusButton;
    /**
     * Counts client ticks between refresh requests.
     */
    private int refresh;

    /**
     * Private: screens are created only by receive, when a payload asks for one to open.
     */
    private GuardianAnchorScreen(GuardianAnchorStatePayload state) {
        super(Component.translatable("gui.huntik.guardian_anchor.title"));
        accept(state);
    }

    /**
     * Runs in the constructor before init and again on each refresh, so it only swaps data and
     * leaves the widgets to updateButtons.
     */
    private void accept(GuardianAnchorStatePayload state) {
        this.state = state;
        this.settings = GuardianSettings.load(state.settings());
    }

    /**
     * Handles incoming state. An open screen whose state pos() is == to the payload's is updated
     * in place, which keeps the widget layout and hover state. Otherwise a new screen appears only
     * when the payload's open() flag is set, so refresh replies for a closed screen or another
     * anchor are dropped.
     */
    public static void receive(GuardianAnchorStatePayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof GuardianAnchorScreen open && open.state.pos() == p.pos()) {
            open.accept(p);
            open.updateButtons();
        } else if (p.open()) {
            mc.setScreen(new GuardianAnchorScreen(p));
        }
    }

    /**
     * Integer division, so an odd amount of spare width leaves the extra pixel on the right.
     */
    private int left() {
        return (width - W) / 2;
    }

    private int top() {
        return (height - H) / 2;
    }

    @Override
    protected void init() {
        int L = left(), T = top();

        // init also runs on every resize, so the old upgrade buttons are cleared before the new
        // ones are added.
        upgradeButtons.clear();
        int rows = GuardianUpgrades.Category.values().length;
        // The loop is inclusive, giving rows + 1 buttons: i = 0 is the core tier and i = k is
        // category k - 1. Each button sits at T + 92 + i * 13, the same y that render uses for row
        // i.
        for (int i = 0; i <= rows; i++) {
            final int row = i - 1; // -1 = core tier
            upgradeButtons.add(addRenderableWidget(Button.builder(Component.literal("+"),
                    b -> send(GuardianAnchorActionPayload.UPGRADE, row))
                .bounds(L + W - 26, T + 92 + i * 13, 16, 12).build()));
        }

        // There are two action rows: one 50 px above the panel's lower edge and row2 22 px below
        // it.
        int bottom = T + H - 50;
        restButton = button(L + 8, bottom, 78, Component.empty(), GuardianAnchorActionPayload.TOGGLE_REST);
        removeButton = button(L + 88, bottom, 78, Component.translatable("gui.huntik.guardian_anchor.remove"), GuardianAnchorActionPayload.REMOVE);
        radiusButton = button(L + 168, bottom, 76, Component.translatable("gui.huntik.guardian_anchor.show_radius"), GuardianAnchorActionPayload.SHOW_RADIUS);
        // Action -1 makes button() choose ZONE_SET or ZONE_CLEAR at click time from the current
        // settings, so the sent action matches the label updateButtons last set.
        zoneButton = button(L + 246, bottom, 76, Component.empty(), -1);

        int row2 = bottom + 22;
        patrolButton = button(L + 8, row2, 62, Component.translatable("gui.huntik.guardian_anchor.patrol_add"), GuardianAnchorActionPayload.PATROL_ADD);
        clearButton = button(L + 72, row2, 50, Component.translatable("gui.huntik.guardian_anchor.patrol_clear"), GuardianAnchorActionPayload.PATROL_CLEAR);
        modeButton = button(L + 124, row2, 84, Component.empty(), GuardianAnchorActionPayload.MODE);
        priorityButton = button(L + 210, row2, 84, Component.empty(), GuardianAnchorActionPayload.PRIORITY);
        holdButton = button(L + 296, row2, 26, Component.literal(">"), GuardianAnchorActionPayload.HOLD_NEXT);

        updateButtons();
    }

    /**
     * Builds a 20 px high action button; send always gets 0 as the row for these buttons.
     */
    private Button button(int x, int y, int w, Component label, int action) {
        return addRenderableWidget(Button.builder(label, b -> {
            // a negative action means the zone toggle: 9 clears the zone, 8 sets it
            int a = action >= 0 ? action : (settings.zone() != null
                ? GuardianAnchorActionPayload.ZONE_CLEAR : GuardianAnchorActionPayload.ZONE_SET);
            send(a, 0);
            // Only these two actions close the screen; every other button leaves it open for the
            // next state refresh.
            if (a == GuardianAnchorActionPayload.PATROL_ADD || a == GuardianAnchorActionPayload.ZONE_SET) {
                onClose(); // marking a location ends the interaction
            }
        }).bounds(x, y, w, 20).build());
    }

    private void updateButtons() {
        // The widgets exist only after init has run; until then there is nothing to update.
        if (restButton == null) {
            return;
        }
        // An empty titanId means no titan is bound, which disables both rest and remove.
        boolean hasTitan = !state.titanId().isEmpty();
        boolean owner = state.isOwner();
        restButton.setMessage(Component.translatable(state.resting()
            ? "gui.huntik.guardian_anchor.station" : "gui.huntik.guardian_anchor.recall"));
        restButton.active = hasTitan && owner;
        removeButton.active = hasTitan && owner;
        radiusButton.active = owner;

        // Adding a point needs a free slot: for example, 2 stored points with capacity 2 disables
        // the button.
        patrolButton.active = owner && settings.storedPatrolPoints().size() < settings.patrolCapacity();
        clearButton.active = owner && !settings.storedPatrolPoints().isEmpty();
        modeButton.setMessage(Component.literal(prettyEnum(settings.mode().name())));
        // Command rank gates: mode needs rank 1, priority rank 3 and zone rank 4. The hold button
        // has no rank gate but shows only while holding position with patrol points.
        modeButton.active = owner && settings.command() >= 1;
        priorityButton.setMessage(Component.literal(prettyEnum(settings.priority().name())));
        priorityButton.active = owner && settings.command() >= 3;
        zoneButton.setMessage(Component.translatable(settings.zone() != null
            ? "gui.huntik.guardian_anchor.zone_clear" : "gui.huntik.guardian_anchor.zone_set"));
        zoneButton.active = owner && settings.command() >= 4;
        holdButton.visible = settings.mode() == GuardianSettings.Mode.HOLD_POSITION && !settings.patrolPoints().isEmpty();
        holdButton.active = owner;

        // Only the level and tier checks in canUpgrade decide this; costs appear in the tooltip
        // but are not checked on the client.
        for (int i = 0; i < upgradeButtons.size(); i++) {
            upgradeButtons.get(i).active = owner && canUpgrade(i - 1) == null;
        }
    }

    /**
     * Returns null when the row can be upgraded, otherwise a reason that the tooltip shows in red.
     * The checks run in order (maximum, Seeker level, then core tier), so only the first failing
     * reason is reported.
     */
    private String canUpgrade(int row) {
        int level = state.viewerLevel();
        if (row < 0) {
            // Core tier t unlocks levels up to TIER_LEVELS[t], and reaching tier t + 1 needs
            // Seeker level TIER_LEVELS[t + 1]; a next index past the end of the table means the
            // top tier is reached.
            int next = settings.coreTier() + 1;
            if (next >= GuardianUpgrades.TIER_LEVELS.length) {
                return "Maximum tier";
            }
            if (level < GuardianUpgrades.TIER_LEVELS[next]) {
                return "Needs Seeker Level " + GuardianUpgrades.TIER_LEVELS[next];
            }
            return null;
        }
        GuardianUpgrades.Category cat = GuardianUpgrades.Category.values()[row];
        int next = settings.rank(cat) + 1;
        if (next > cat.maxRank()) {
            return "Maximum rank";
        }
        if (level < cat.requiredLevel(next)) {
            return "Needs Seeker Level " + cat.requiredLevel(next);
        }
        // Tier index t is shown as ROMAN[t + 1], the same offset used in render and tooltip,
        // because rank labels start at ROMAN[0].
        if (settings.coreTier() < cat.tierOf(next)) {
            return "Needs Core Tier " + GuardianUpgrades.ROMAN[cat.tierOf(next) + 1];
        }
        return null;
    }

    /**
     * Turns an enum constant name into title case, e.g. HOLD_POSITION -> hold position -> Hold
     * Position.
     */
    private static String prettyEnum(String name) {
        StringBuilder b = new StringBuilder();
        for (String s : name.replace('_', ' ').toLowerCase(Locale.ROOT).split(" ")) {
            b.append(Character.toUpperCase(s.charAt(0))).append(s.substring(1)).append(' ');
        }
        return b.toString().trim();
    }

    /**
     * row carries meaning only for UPGRADE (-1 for the core tier, otherwise a Category ordinal);
     * every other action sends 0.
     */
    private void send(int action, int row) {
        PacketDistributor.sendToServer(new GuardianAnchorActionPayload(action, state.pos(), row));
    }

    /**
     * Every 20 client ticks, which is once a second at the normal tick rate, asks the server for
     * fresh state so health and recovery time stay current while the screen is open.
     */
    @Override
    public void tick() {
        if (++refresh >= 20) { // keep health/state live
            refresh = 0;
            send(GuardianAnchorActionPayload.REFRESH, 0);
        }
    }

    /**
     * Returning false keeps the integrated server running in singleplayer, so the guardian's
     * health and status keep changing behind the screen.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(gfx, mouseX, mouseY, partialTick);
        int L = left(), T = top();
        // Translucent dark fill (alpha E0) with an opaque outline; the one-pixel line at T + 86
        // separates the header from the upgrade rows that start at T + 92.
        gfx.fill(L, T, L + W, T + H, 0xE0101814);
        gfx.renderOutline(L, T, W, H, 0xFF4FCF78);
        gfx.fill(L + 6, T + 86, L + W - 6, T + 87, 0xFF2E5A3E);
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        int L = left(), T = top();

        gfx.drawCenteredString(font, title, L + W / 2, T + 6, GREEN);

        // An id that resolves to no definition is drawn the same way as an empty anchor.
        Optional<TitanDefinition> titan = TitanDefinition.byId(state.titanId());
        String owner = state.ownerName().isEmpty() ? "-" : state.ownerName();

        if (titan.isEmpty()) {
            gfx.drawWordWrap(font, Component.translatable("gui.huntik.guardian_anchor.empty_hint"), L + 10, T + 20, W - 20, TEXT);
            gfx.drawString(font, Component.translatable("gui.huntik.guardian_anchor.owner", owner), L + 10, T + 54, DIM, false);
        } else {
            TitanDefinition def = titan.get();
            ItemStack stack = new ItemStack(ModItems.amulet(def));
            gfx.renderItem(stack, L + 10, T + 18);
            // The tooltip hit box is the 16x16 item icon drawn at (L + 10, T + 18).
            if (mouseX >= L + 10 && mouseX < L + 26 && mouseY >= T + 18 && mouseY < T + 34) {
                gfx.renderTooltip(font, stack, mouseX, mouseY);
            }

            String name = def.displayName() + (state.powerbonded() ? "  (Powerbonded)" : "");
            gfx.drawString(font, name, L + 30, T + 18, GOLD, false);
            // recovering is the only status whose translation takes an argument, the seconds left;
            // no_space is the only status drawn in RED.
            Component statusKey = state.state().equals("recovering")
                ? Component.translatable("gui.huntik.guardian_anchor.status.recovering", state.recoverySeconds())
                : Component.translatable("gui.huntik.guardian_anchor.status." + state.state());
            gfx.drawString(font, Component.translatable("gui.huntik.guardian_anchor.status", statusKey),
                L + 30, T + 28, state.state().equals("no_space") ? RED : TEXT, false);

            // Negative health means unknown and prints "-"; otherwise health is rounded up, so a
            // guardian at 0.4 HP still shows 1.
            String hp = state.health() >= 0 ? (int) Math.ceil(state.health()) + " / " + (int) state.maxHealth() : "-";
            gfx.drawString(font, "HP: " + hp + "     Owner: " + owner, L + 10, T + 40, TEXT, false);

            // Powerbond stats apply only when the anchor reports powerbonded and the definition
            // has a powerbond profile; otherwise the base stats are shown.
            boolean pb = state.powerbonded() && def.hasPowerbondProfile();
            int attack = pb ? def.powerbondAttack() : def.attack();
            int defense = pb ? def.powerbondDefense() : def.defense();
            double m = settings.fortification();
            // HP is derived as defense * 45, and the guardian line scales every stat by the
            // fortification multiplier. For attack 10, defense 8 and m 1.25, the base line shows
            // HP 360 and the guardian line shows ATK 12.5, DEF 10 and HP round(8 * 1.25 * 45) =
            // 450.
            gfx.drawString(font, String.format(Locale.ROOT, "Base: ATK %d  DEF %d  HP %d",
                attack, defense, defense * 45), L + 10, T + 52, DIM, false);
            gfx.drawString(font, String.format(Locale.ROOT, "Guardian x%.2f: ATK %s  DEF %s  HP %d",
                m, num(attack * m), num(defense * m), Math.round(defense * m * 45)), L + 10, T + 62, GREEN, false);
        }

        gfx.drawString(font, String.format(Locale.ROOT, "Seeker Level %d   Guardian Capacity %d / %d",
            state.viewerLevel(), state.capacityUsed(), state.capacity()), L + 10, T + 74, DIM, false);

        // Upgrade rows
        int y = T + 92;
        // The value uses the ROMAN offset of +1, while the hint reads TIER_LEVELS at the current
        // tier index.
        row(gfx, L, y, "CORE TIER", GuardianUpgrades.ROMAN[settings.coreTier() + 1] + " / VI",
            "Unlocks upgrades up to Seeker Level " + GuardianUpgrades.TIER_LEVELS[settings.coreTier()]);
        // One row per Category, 13 px apart, in the same order as the upgrade buttons.
        for (GuardianUpgrades.Category cat : GuardianUpgrades.Category.values()) {
            y += 13;
            int rank = settings.rank(cat);
            row(gfx, L, y, cat.name(), GuardianUpgrades.ROMAN[rank] + " / " + GuardianUpgrades.ROMAN[cat.maxRank()],
                effect(cat, rank));
        }

        // Upgrade tooltips
        for (int i = 0; i < upgradeButtons.size(); i++) {
            // Button i covers row i - 1, so the hovered button selects the tooltip for the core
            // tier or for its category.
            if (upgradeButtons.get(i).isHovered()) {
                gfx.renderComponentTooltip(font, tooltip(i - 1), mouseX, mouseY);
            }
        }

        // Drawn 12 px above the first action row; holdIndex is zero-based and shown one-based.
        gfx.drawString(font, "Patrol points " + settings.storedPatrolPoints().size() + " / " + settings.patrolCapacity()
            + (settings.mode() == GuardianSettings.Mode.HOLD_POSITION && !settings.patrolPoints().isEmpty()
                ? "   holding #" + (settings.holdIndex() + 1) : ""), L + 10, T + H - 62, DIM, false);
    }

    /**
     * Whole numbers print without decimals; other values print with up to two decimals and
     * trailing zeros stripped, e.g. 10.0 -> 10 and 12.5 -> 12.50 -> 12.5.
     */
    private static String num(double v) {
        return Math.abs(v - Math.rint(v)) < 1e-6
            ? String.valueOf((long) Math.rint(v))
            : String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "");
    }

    private void row(GuiGraphics gfx, int L, int y, String label, String value, String effect) {
        gfx.drawString(font, label, L + 10, y + 2, TEXT, false);
        gfx.drawString(font, value, L + 100, y + 2, GOLD, false);
        // Effect text is cut at 160 px, so it ends at L + 300, before the upgrade button at L + W
        // - 26.
        gfx.drawString(font, font.plainSubstrByWidth(effect, 160), L + 140, y + 2, DIM, false);
    }

    /**
     * rank indexes the GuardianUpgrades tables and the local label arrays directly, so it must lie
     * within 0..maxRank for the category; tooltip passes the next rank here.
     */
    private static String effect(GuardianUpgrades.Category cat, int rank) {
        return switch (cat) {
            case FORTIFICATION -> String.format(Locale.ROOT, "ATK/DEF x%.2f", GuardianUpgrades.FORTIFICATION[rank]);
            case TERRITORY -> "guard " + GuardianUpgrades.GUARD_RADIUS[rank] + " / chase "
                + GuardianUpgrades.CHASE_RADIUS[rank] + " / " + GuardianUpgrades.PATROL_POINTS[rank] + " pts";
            case MOBILITY -> MOBILITY[rank];
            case AWARENESS -> AWARENESS[rank];
            // Rank 0 has its own text; higher ranks turn the stored fraction into a percent, e.g.
            // 0.25 -> 25% faster recovery.
            case RECOVERY -> rank == 0 ? "Normal recovery"
                : Math.round(GuardianUpgrades.RECOVERY_FASTER[rank] * 100) + "% faster recovery";
            case COMMAND -> COMMAND[rank];
            case NETWORK -> NETWORK[rank];
        };
    }

    /**
     * A row already at its maximum gets one line only. Otherwise the tooltip lists the next level,
     * its requirements, the cost and, if canUpgrade refuses, the reason in red.
     */
    private List<Component> tooltip(int row) {
        List<Component> lines = new ArrayList<>();
        String blocked = canUpgrade(row);
        // costs is indexed by button position: 0 for the core tier and k + 1 for category k. A
        // missing entry or an empty string shows as "-".
        int costIndex = row + 1;
        String costs = costIndex < state.costs().size() ? state.costs().get(costIndex) : "";
        if (row < 0) {
            int next = settings.coreTier() + 1;
            if (next >= GuardianUpgrades.TIER_LEVELS.length) {
                lines.add(Component.literal("Core Tier VI (maximum)"));
                return lines;
            }
            lines.add(Component.literal("Core Tier " + GuardianUpgrades.ROMAN[next + 1]));
            lines.add(Component.literal("Allows upgrades up to Seeker Level " + GuardianUpgrades.TIER_LEVELS[next]));
            lines.add(Component.literal("Requires Seeker Level " + GuardianUpgrades.TIER_LEVELS[next]));
        } else {
            GuardianUpgrades.Category cat = GuardianUpgrades.Category.values()[row];
            int next = settings.rank(cat) + 1;
            if (next > cat.maxRank()) {
                lines.add(Component.literal(prettyEnum(cat.name()) + " " + GuardianUpgrades.ROMAN[cat.maxRank()] + " (maximum)"));
                return lines;
            }
            lines.add(Component.literal(prettyEnum(cat.name()) + " " + GuardianUpgrades.ROMAN[next] + ": " + effect(cat, next)));
            lines.add(Component.literal("Requires Seeker Level " + cat.requiredLevel(next) + " and Core Tier "
                + GuardianUpgrades.ROMAN[cat.tierOf(next) + 1]));
        }
        lines.add(Component.literal("Cost: " + (costs.isEmpty() ? "-" : costs)));
        if (blocked != null) {
            lines.add(Component.literal(blocked).withStyle(ChatFormatting.RED));
        }
        return lines;
    }
}
