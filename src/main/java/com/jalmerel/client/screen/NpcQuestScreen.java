/*
 * Draws a framed NPC dialogue in one of two modes picked by the constructor: a quest mode that
 * looks the quest up in ClientQuestData by id on every frame, and an offer mode driven by the
 * offer state and emerald cost passed in. init places a primary button and a Leave button. render
 * redraws the panel and sets the primary button's label, visibility and enabled flag each frame,
 * so the button follows state changes while the screen stays open. primaryAction sends a
 * HolotomeActionPayload or DanteAcceptPayload and closes, except for states other than available
 * and completed, where it only flips the viewing flag that render reads.
 */
package com.jalmerel.client.screen;

import com.jalmerel.client.ClientQuestData;
import com.jalmerel.network.DanteAcceptPayload;
import com.jalmerel.network.HolotomeActionPayload;
import com.jalmerel.npc.DanteFoundationTrade;
import com.jalmerel.quest.QuestState;
import com.jalmerel.quest.QuestView;
import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.TitanDefinition;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Dialogue overlay for a quest NPC: the NPC's name, the quest's title, description, objectives and
 * rewards, with Accept / Claim / View and Leave actions. Also shows Dante's Freelancer amulet offer.
 */
public final class NpcQuestScreen extends Screen {
    private final Component npcName;
    /** The NPC's quest id, or "" for the Dante offer. */
    private final String questId;
    /** -1 = the standard quest dialogue; 0/1/2 = not a seeker / offer / already claimed. */
    private final int offerState;
    /**
     * Emerald cost for the offer line; zero or less shows the free-cost text instead, and it is 0
     * in quest mode.
     */
    private final int offerCost;
    /** Whether an {@link QuestState#ACTIVE} quest's full page is shown instead of the in-progress line. */
    private boolean viewing;

    /**
     * Created in init with an empty label; its label, visibility and enabled flag are set while
     * rendering, not here.
     */
    private Button primary;
    private Button leave;

    public NpcQuestScreen(Component npcName, String questId) {
        super(npcName);
        this.npcName = npcName;
        this.questId = questId;
        // -1 selects quest mode, because both render and primaryAction take the offer path only
        // when offerState is zero or more.
        this.offerState = -1;
        this.offerCost = 0;
    }

    /** Dante's offer of the Freelancer amulet. */
    public NpcQuestScreen(Component npcName, int offerState, int emeraldCost) {
        super(npcName);
        this.npcName = npcName;
        // The empty id is not read while offerState is zero or more, since both render and
        // primaryAction branch on offerState before any quest lookup.
        this.questId = "";
        this.offerState = offerState;
        this.offerCost = emeraldCost;
    }

    @Override
    protected void init() {
        int cx = width / 2;
        // The panel runs from height/2 - 70 to height/2 + 76, so 20-px buttons at +52 end at +72,
        // inside its bottom edge.
        int by = height / 2 + 52;
        // Two 80-px buttons with a 4-px gap, spanning cx - 82 to cx + 82.
        primary = addRenderableWidget(Button.builder(Component.empty(), b -> primaryAction())
                .bounds(cx - 82, by, 80, 20).build());
        leave = addRenderableWidget(Button.builder(Component.translatable("gui.huntik.quest.leave"), b -> onClose())
                .bounds(cx + 2, by, 80, 20).build());
    }

    /** Accepts, claims, or toggles the full quest page, depending on the quest state. */
    private void primaryAction() {
        // In offer mode only AVAILABLE sends the accept packet; every other offer state just
        // closes.
        if (offerState >= 0) {
            if (offerState == DanteFoundationTrade.AVAILABLE) { // accept the offer
                PacketDistributor.sendToServer(DanteAcceptPayload.INSTANCE);
            }
            onClose();
            return;
        }
        QuestView q = ClientQuestData.quest(questId);
        // An id missing from the client cache gives nothing to act on, so the button only closes
        // the screen.
        if (q == null) {
            onClose();
            return;
        }
        int state = q.state();
        // States are compared by QuestState ordinal, since QuestView carries the state as an int.
        if (state == QuestState.AVAILABLE.ordinal()) {
            PacketDistributor.sendToServer(new HolotomeActionPayload(HolotomeActionPayload.ACCEPT, questId));
            onClose();
        } else if (state == QuestState.COMPLETED.ordinal()) {
            PacketDistributor.sendToServer(new HolotomeActionPayload(HolotomeActionPayload.CLAIM, questId));
            onClose();
        } else {
            viewing = !viewing; // ACTIVE: toggle the full quest page
        }
    }

    /**
     * Left empty because super.render, called at the end of render, draws the background before
     * its widgets and would cover the panel; render draws the transparent background itself first.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The world stays visible behind the dialogue.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);

        int cx = width / 2;
        int top = height / 2 - 70;
        int w = 220;
        int h = 146;
        // The panel is 220 by 146, centred horizontally, its top 70 px above the screen's centre.
        g.fill(cx - w / 2, top, cx + w / 2, top + h, 0xF0182420);
        g.renderOutline(cx - w / 2, top, w, h, 0xFF58E58A);

        g.drawCenteredString(font, npcName, cx, top + 7, 0xFF74FFA0);

        // Offer mode draws its own body and the widgets, then returns before any quest lookup.
        if (offerState >= 0) {
            renderOffer(g, cx, top);
            super.render(g, mouseX, mouseY, partialTick);
            return;
        }
        QuestView q = ClientQuestData.quest(questId);
        if (q == null) {
            // With no quest found only a generic Done text is drawn, and the primary button keeps
            // its previous label and state.
            g.drawCenteredString(font, CommonComponents.GUI_DONE, cx, top + 40, 0xFFA9B9AF);
        } else {
            // Text starts 8 px inside the left edge at cx - 102, matching the 204-px wrap width
            // inside the 220-px panel.
            int tx = cx - w / 2 + 8;
            g.drawString(font, q.title(), tx, top + 22, 0xFFE0B040, false);
            int y = top + 36;
            int state = q.state();
            // An ACTIVE quest shows a single in-progress line until the primary button sets
            // viewing, which switches to the full page.
            boolean mainActive = state == QuestState.ACTIVE.ordinal() && !viewing;
            if (mainActive) {
                wrap(g, Component.translatable("gui.huntik.quest.in_progress"), tx, y, 0xFFD7EBDD);
            } else {
                // wrap returns the y below the last line; the extra 4 px separates the description
                // from the objectives.
                y = wrap(g, q.description(), tx, y, 0xFFD7EBDD) + 4;
                for (QuestView.ObjectiveView o : q.objectives()) {
                    // An objective counts as done once progress reaches or passes needed, so 3 of
                    // 3 and 4 of 3 both get the tick.
                    boolean done = o.progress() >= o.needed();
                    Component line = Component.literal(done ? "✓ " : "• ").append(o.text());
                    y = wrap(g, line, tx, y, done ? 0xFF74FFA0 : 0xFFFFFFFF);
                }
                // The rewards line appears only when the rewards text resolves to a non-empty
                // string.
                if (!q.rewards().getString().isEmpty()) {
                    y += 4;
                    wrap(g, Component.translatable("gui.huntik.holotome.rewards", q.rewards()), tx, y, 0xFFE0B040);
                }
            }
            // AVAILABLE labels the button Accept, COMPLETED Claim, and any other state View.
            String key = state == QuestState.AVAILABLE.ordinal() ? "gui.huntik.quest.accept"
                    : state == QuestState.COMPLETED.ordinal() ? "gui.huntik.quest.claim" : "gui.huntik.quest.view";
            primary.setMessage(Component.translatable(key));
            // Enabled for these three states only, so any other state shows a disabled View
            // button.
            primary.active = state == QuestState.AVAILABLE.ordinal()
                    || state == QuestState.COMPLETED.ordinal()
                    || state == QuestState.ACTIVE.ordinal();
        }
        super.render(g, mouseX, mouseY, partialTick);
    }

    /** Draws the Dante offer body (the outer frame is drawn by the caller). */
    @SuppressWarnings("SpellCheckingInspection")
    private void renderOffer(GuiGraphics g, int cx, int top) {
        // cx - 102 lines the text up with the left edge of the item box drawn below.
        int tx = cx - 102;
        int y = top + 24;
        // A non-seeker gets one quoted line, no item box and a hidden primary button.
        if (offerState == DanteFoundationTrade.NOT_SEEKER) {
            wrap(g, Component.literal("\"").append(Component.translatable("gui.huntik.dante.not_seeker")).append("\""),
                    tx, y, 0xFFD7EBDD);
            primary.visible = false;
            return;
        }
        if (offerState == DanteFoundationTrade.CLAIMED) {
            wrap(g, Component.literal("\"").append(Component.translatable("gui.huntik.dante.claimed_line")).append("\""),
                    tx, y, 0xFFD7EBDD);
        } else {
            // The three offer lines are stacked with 1 extra pixel between them.
            for (String key : new String[] { "gui.huntik.dante.line1", "gui.huntik.dante.line2", "gui.huntik.dante.line3" }) {
                y = wrap(g, Component.literal("\"").append(Component.translatable(key)).append("\""), tx, y, 0xFFD7EBDD) + 1;
            }
        }

        // The item at stake.
        int sy = top + 92;
        // A 204 by 26 box from cx - 102 to cx + 102, 92 px below the panel top.
        g.fill(cx - 102, sy, cx + 102, sy + 26, 0xC0101814);
        g.renderOutline(cx - 102, sy, 204, 26, 0xFF2E6A48);
        g.renderItem(new ItemStack(ModItems.amulet(TitanDefinition.FREELANCER)), cx - 98, sy + 5);
        g.drawString(font, Component.translatable("gui.huntik.dante.item"), cx - 78, sy + 4, 0xFFFFFFFF, false);
        if (offerState == DanteFoundationTrade.CLAIMED) {
            g.drawString(font, Component.translatable("gui.huntik.dante.claimed"), cx - 78, sy + 15, 0xFF74FFA0, false);
        } else {
            // The 16-px emerald icon at cx + 82 ends at cx + 98, inside the box's right edge at cx
            // + 102.
            g.renderItem(new ItemStack(Items.EMERALD), cx + 82, sy + 5);
            Component cost = offerCost > 0
                    ? Component.translatable("gui.huntik.dante.cost", offerCost)
                    : Component.translatable("gui.huntik.dante.cost_free");
            g.drawString(font, cost, cx - 78, sy + 15, 0xFFE0B040, false);
        }

        primary.setMessage(Component.translatable("gui.huntik.dante.accept"));
        // Visible only for AVAILABLE, matching primaryAction, which sends the accept packet only
        // in that state; active mirrors visibility.
        primary.visible = offerState == DanteFoundationTrade.AVAILABLE;
        primary.active = primary.visible;
    }

    /**
     * Splits the text into lines of at most 204 px, draws each 10 px below the last, and returns
     * the next free y: three lines from y = 100 return 130.
     */
    private int wrap(GuiGraphics g, Component text, int x, int y, int color) {
        for (FormattedCharSequence line : font.split(text, 204)) {
            g.drawString(font, line, x, y, color, false);
            y += 10;
        }
        return y;
    }

    /**
     * False keeps the game running while the dialogue is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
