/*
 * A four-tab client screen that shows titan stats, a structure locator reading fixed at
 * construction, artifact entries, and revealed prophecies. Buttons made in init only change the
 * active tab or the per-tab selection index, and render reads that state every frame to draw one
 * tab. Prophecy, milestone and quest data are read live from ScryingGlassClient and
 * ClientQuestData on each frame, so the screen shows new syncs without being reopened. The
 * artifact scan button is the only control that talks to the server: it sends a
 * SceptreScanPayload.
 */
package com.jalmerel.client.screen;

import com.jalmerel.client.ClientQuestData;
import com.jalmerel.client.ScryingGlassClient;
import com.jalmerel.network.ProphecySyncPayload;
import com.jalmerel.network.SceptreScanPayload;
import com.jalmerel.prophecy.ProphecyDefinition;
import com.jalmerel.quest.QuestState;
import com.jalmerel.quest.QuestView;
import com.jalmerel.titan.TitanDefinition;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class HolotomeScreen extends Screen {
    private static final int TAB_TITANS = 0;
    private static final int TAB_LOCATOR = 1;
    private static final int TAB_ARTIFACTS = 2;
    private static final int TAB_PROPHECIES = 3;
    /** Which revealed prophecy is shown on the Prophecies tab. */
    private int selectedProphecyIndex = 0;
    /**
     * Index into HolotomeArtifacts.ENTRIES. It starts at 0 and render reads it every frame, so
     * ENTRIES must hold at least one entry.
     */
    private int selectedArtifactIndex = 0;
    /**
     * Kept so render can switch its visibility each frame. It is null until init runs, which is
     * why render checks it first.
     */
    private Button scanButton;

    /**
     * The locator values are fixed for the life of the screen. A distance of zero or less means
     * there is no distance to show, and the direction text is shown on its own.
     */
    private final String structureName;
    private final int structureDistance;
    private final String structureDirection;

    private int activeTab = TAB_TITANS;
    private int selectedTitanIndex = 0;
    /**
     * The enum values snapshot that selectedTitanIndex indexes into.
     */
    private final TitanDefinition[] titans = TitanDefinition.values();

    public HolotomeScreen(String name, int distance, String direction) {
        super(Component.translatable("gui.huntik.holotome.title"));
        this.structureName = name;
        this.structureDistance = distance;
        this.structureDirection = direction;
    }

    @Override
    protected void init() {
        int x = this.width / 2;
        int y = this.height / 2;

        // Tab buttons only set activeTab. Each tab's selection index is kept, so switching away
        // and back returns to the same entry.
        this.addRenderableWidget(Button.builder(Component.literal("Titans"), button -> activeTab = TAB_TITANS)
                .bounds(x - 130, y - 90, 63, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Locator"), button -> activeTab = TAB_LOCATOR)
                .bounds(x - 65, y - 90, 63, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Artifacts"), button -> activeTab = TAB_ARTIFACTS)
                .bounds(x, y - 90, 63, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Prophecies"), button -> activeTab = TAB_PROPHECIES)
                .bounds(x + 65, y - 90, 65, 20)
                .build());

        // Adding the count before % keeps the result non-negative, because Java's % takes the sign
        // of the dividend. For example, index 0 with 5 entries gives (0 - 1 + 5) % 5 = 4, which
        // wraps to the last entry.
        this.addRenderableWidget(Button.builder(Component.literal("◀ Prev"), button -> {
                    int count = HolotomeArtifacts.ENTRIES.size();
                    // Math.max(1, ...) keeps the modulus non-zero when nothing is revealed. The
                    // index then stays at 0, since (0 - 1 + 1) % 1 = 0.
                    int prophecies = Math.max(1, ScryingGlassClient.revealed().size());
                    if (activeTab == TAB_ARTIFACTS) {
                        selectedArtifactIndex = (selectedArtifactIndex - 1 + count) % count;
                    } else if (activeTab == TAB_PROPHECIES) {
                        selectedProphecyIndex = (selectedProphecyIndex - 1 + prophecies) % prophecies;
                    } else {
                        // The else branch covers both the Titans and the Locator tabs, so Prev and
                        // Next on the Locator tab cycle the titan selection.
                        selectedTitanIndex = (selectedTitanIndex - 1 + titans.length) % titans.length;
                    }
                })
                .bounds(x - 130, y + 66, 60, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Next ▶"), button -> {
                    int count = HolotomeArtifacts.ENTRIES.size();
                    int prophecies = Math.max(1, ScryingGlassClient.revealed().size());
                    if (activeTab == TAB_ARTIFACTS) {
                        // Wraps forward: index 4 with 5 entries gives 5 % 5 = 0.
                        selectedArtifactIndex = (selectedArtifactIndex + 1) % count;
                    } else if (activeTab == TAB_PROPHECIES) {
                        selectedProphecyIndex = (selectedProphecyIndex + 1) % prophecies;
                    } else {
                        selectedTitanIndex = (selectedTitanIndex + 1) % titans.length;
                    }
                })
                .bounds(x - 65, y + 66, 60, 20)
                .build());
        this.scanButton = this.addRenderableWidget(Button.builder(
                        Component.literal("Scan Artifact"),
                        button -> {
                            HolotomeArtifacts.Entry current = HolotomeArtifacts.ENTRIES.get(selectedArtifactIndex);
                            // SCANNABLE maps an entry name to an item id. Entries without a
                            // mapping send nothing, and the button is shown only while the player
                            // carries that item.
                            String itemId = HolotomeArtifacts.SCANNABLE.get(current.name());
                            if (itemId != null) {
                                PacketDistributor.sendToServer(new SceptreScanPayload(itemId));
                            }
                        })
                .bounds(x - 60, y + 90, 120, 18)
                .build());
        // Hidden until the first render works out its visibility.
        this.scanButton.visible = false;
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> this.onClose())
                .bounds(x + 5, y + 66, 125, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Visibility is recomputed before super.render, so the button is drawn in its current
        // state. carries returns false for a null id, which hides the button for unmapped entries.
        if (this.scanButton != null) {
            HolotomeArtifacts.Entry current = HolotomeArtifacts.ENTRIES.get(selectedArtifactIndex);
            this.scanButton.visible = activeTab == TAB_ARTIFACTS
                    && carries(HolotomeArtifacts.SCANNABLE.get(current.name()));
        }
        super.render(graphics, mouseX, mouseY, partialTick);
        int x = this.width / 2;
        int y = this.height / 2;

        // The panel spans y-65 to y+60, between the tab row at y-90 and the buttons at y+66 and
        // below. This lets it be filled after super.render without covering any widget. A 1-pixel
        // border is drawn on each of its four sides.
        graphics.fill(x - 135, y - 65, x + 135, y + 60, 0xDD121620);
        graphics.fill(x - 136, y - 66, x + 136, y - 65, 0xFF4A688A);
        graphics.fill(x - 136, y + 60, x + 136, y + 61, 0xFF4A688A);
        graphics.fill(x - 136, y - 65, x - 135, y + 60, 0xFF4A688A);
        graphics.fill(x + 135, y - 65, x + 136, y + 60, 0xFF4A688A);

        if (activeTab == TAB_TITANS) {
            renderTitanTab(graphics, x, y);
        } else if (activeTab == TAB_ARTIFACTS) {
            renderArtifactTab(graphics, x, y);
        } else if (activeTab == TAB_PROPHECIES) {
            renderProphecyTab(graphics, x, y);
        } else {
            // Locator is the fallback for any activeTab value not matched above.
            renderLocatorTab(graphics, x, y);
        }
    }

    private void renderTitanTab(GuiGraphics graphics, int x, int y) {
        TitanDefinition titan = titans[selectedTitanIndex];
        int col1 = x - 125;
        int row = y - 55;

        // The header gives a 1-based position, for example index 0 of 10 titans gives "1/10 - "
        // followed by the name. Legendary titans get a suffix and a different colour.
        String titleText = (selectedTitanIndex + 1) + "/" + titans.length + " - " + titan.displayName();
        if (titan.isLegendary()) {
            titleText += " ★ [LEGENDARY]";
            graphics.drawString(this.font, titleText, col1, row, 0xFFFF55, false);
        } else {
            graphics.drawString(this.font, titleText, col1, row, 0x55FFFF, false);
        }
        row += 14;

        // The (int) casts drop any fractional part of the health and damage values.
        graphics.drawString(this.font, "Max Health: " + (int) titan.maxHealth() + " HP (Defense " + titan.defense() + ")", col1, row, 0x55FF55, false);
        row += 10;
        graphics.drawString(this.font, "Basic Damage: " + (int) titan.basicDamage() + " HP (Attack " + titan.attack() + ")", col1, row, 0xFF5555, false);
        row += 10;

        // Rows advance only when this line is drawn, so titans without a powerbond profile show
        // the later lines one row higher.
        if (titan.hasPowerbondProfile()) {
            graphics.drawString(this.font, "Powerbonded: Attack " + titan.powerbondAttack() + " | Defense " + titan.powerbondDefense() + " | Max HP " + (int)titan.powerbondMaxHealth(), col1, row, 0xFFD24A, false);
            row += 10;
        }

        graphics.drawString(this.font, "Energy Summon Cost: " + titan.energyCost() + " | Recovery: " + titan.forcedReturnCooldownSeconds() + "s", col1, row, 0xAAAAAA, false);
        row += 10;

        graphics.drawString(this.font, "Height: " + titan.heightDescription() + " | Flying: " + (titan.isFlying() ? "Yes" : "No"), col1, row, 0xDDDDDD, false);
        row += 10;
        graphics.drawString(this.font, "Type: " + titan.titanType().displayName() + (titan.isCasterwill() ? " (Casterwill)" : ""), col1, row, 0xFFAA00, false);
        row += 10;
        // Adamastor's source stays hidden until the voyage quest has become active.
        QuestView adam = ClientQuestData.quest("huntik:cape_of_storms_voyage");
        // This compares against ordinals, so it relies on QuestState declaring every state at or
        // after ACTIVE later in the enum. A quest not present in ClientQuestData counts as not
        // started.
        boolean questStarted = adam != null && adam.state() >= QuestState.ACTIVE.ordinal();
        String acquisition = titan == TitanDefinition.ADAMASTOR && !questStarted
                ? I18n.get("titan.huntik.adamastor.source.unknown")
                : titan.acquisition();
        graphics.drawString(this.font, "Acquisition: " + acquisition, col1, row, 0xCCCCCC, false);
        row += 10;
        graphics.drawString(this.font, "Active Slot Cost: " + (titan.isLegendary() ? "2 Slots (Legendary)" : "1 Slot"), col1, row, 0xFFFFAA, false);
    }

    /** Whether the player carries the given item anywhere in the inventory. */
    private static boolean carries(@Nullable String itemId) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || itemId == null) {
            return false;
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty()
                    && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    private void renderArtifactTab(GuiGraphics graphics, int x, int y) {
        HolotomeArtifacts.Entry entry = HolotomeArtifacts.ENTRIES.get(selectedArtifactIndex);
        // The shown entry is swapped by matching its display name, but the header still counts
        // from selectedArtifactIndex and ENTRIES. This keeps the position the same whichever
        // version is displayed.
        if (entry.name().equals("Nostradamus' Scrying Glass") && !ScryingGlassClient.identified()) {
            entry = HolotomeArtifacts.SCRYING_GLASS_UNIDENTIFIED;
        }
        // This check is independent of the Scrying Glass one, and each applies only to its own
        // named entry.
        if (entry.name().equals("Mjolnir") && !ScryingGlassClient.hasMilestone("mjolnir_identified")) {
            entry = HolotomeArtifacts.MJOLNIR_HISTORY;
        }
        int col1 = x - 125;
        int row = y - 55;
        graphics.drawString(this.font, (selectedArtifactIndex + 1) + "/" + HolotomeArtifacts.ENTRIES.size()
                + " - " + entry.name(), col1, row, 0x55FFFF, false);
        row += 11;
        graphics.drawString(this.font, "Type: " + entry.category(), col1, row, 0xFFFFAA, false);
        row += 13;
        // Artifact lines are drawn one per 10-pixel row, without wrapping or a bottom limit.
        for (HolotomeArtifacts.Line line : entry.lines()) {
            graphics.drawString(this.font, line.text(), col1, row, line.color(), false);
            row += 10;
        }
    }

    private void renderProphecyTab(GuiGraphics graphics, int x, int y) {
        List<ProphecySyncPayload.Entry> revealed = ScryingGlassClient.revealed();
        int col1 = x - 125;
        int row = y - 55;
        if (revealed.isEmpty()) {
            graphics.drawString(this.font, "PROPHECY RECORDS", col1, row, 0x55FFFF, false);
            graphics.drawWordWrap(this.font, Component.translatable("gui.huntik.holotome.prophecies.none"),
                    col1, row + 16, 250, 0xAAAAAA);
            return;
        }
        // The revealed list can shrink between frames after a resync, so an index that is out of
        // range is reset to 0 before get is called.
        if (selectedProphecyIndex >= revealed.size()) {
            selectedProphecyIndex = 0;
        }
        ProphecySyncPayload.Entry entry = revealed.get(selectedProphecyIndex);
        // The prophecy's text comes from translation keys built on this base: .title, then .line1
        // to .lineN and .note1 to .noteM, with N and M taken from the synced entry.
        String base = ProphecyDefinition.langBase(entry.id());
        graphics.drawString(this.font, (selectedProphecyIndex + 1) + "/" + revealed.size()
                + " - " + Component.translatable(base + ".title").getString(), col1, row, 0xF2D27A, false);
        row += 13;
        for (int i = 1; i <= entry.lines(); i++) {
            // Each line is wrapped to 250 pixels, which fits inside the 270-pixel panel starting
            // 10 pixels in from its left edge.
            for (var wrapped : this.font.split(Component.translatable(base + ".line" + i), 250)) {
                graphics.drawString(this.font, wrapped, col1, row, 0xE8ECFF, false);
                row += 10;
            }
        }
        row += 3;
        for (int i = 1; i <= entry.notes(); i++) {
            for (var wrapped : this.font.split(Component.translatable(base + ".note" + i), 250)) {
                // Only notes are clipped. Drawing stops once a row would start below y+50, so the
                // last 9-pixel note row ends by about y+59, inside the panel's bottom edge at
                // y+60.
                if (row > y + 50) {
                    return;
                }
                graphics.drawString(this.font, wrapped, col1, row, 0x8FA8C8, false);
                row += 9;
            }
        }
    }

    private void renderLocatorTab(GuiGraphics graphics, int x, int y) {
        int col1 = x - 125;
        int row = y - 55;

        graphics.drawString(this.font, "✦ ANCIENT HUNTIK STRUCTURE RADAR ✦", col1, row, 0xFFAA00, false);
        row += 16;

        graphics.drawString(this.font, "Nearest Detected:", col1, row, 0xAAAAAA, false);
        row += 11;
        graphics.drawString(this.font, "  " + this.structureName, col1, row, 0x55FFFF, false);
        row += 14;

        graphics.drawString(this.font, "Distance & Bearing:", col1, row, 0xAAAAAA, false);
        row += 11;
        // A positive distance shows an approximate block count and bearing. Otherwise the
        // direction string is shown as a message, or a fixed fallback when it is empty.
        if (this.structureDistance > 0) {
            graphics.drawString(this.font, "  ~" + this.structureDistance + " blocks " + this.structureDirection, col1, row, 0x55FF55, false);
        } else {
            graphics.drawString(this.font, "  " + (this.structureDirection.isEmpty() ? "No structures nearby" : this.structureDirection), col1, row, 0xFF5555, false);
        }
        row += 16;

        graphics.drawString(this.font, "Registered Signatures:", col1, row, 0x888888, false);
        row += 10;
        // These signature names are fixed text and do not depend on the locator values.
        graphics.drawString(this.font, "  • Avalon • Dante's House • Professor's Castle", col1, row, 0x666666, false);
        row += 9;
        graphics.drawString(this.font, "  • Metagolem Graveyard • Klaus Bookshop", col1, row, 0x666666, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
