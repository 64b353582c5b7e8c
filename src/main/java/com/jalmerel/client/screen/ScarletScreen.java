/*
 * A dialogue state machine whose stage arrives from the server. rebuild turns the stage, plus a
 * local page for INTRO, into buttons, and lines() turns it into body text that render draws each
 * frame. Some buttons change the page or stage locally and call rebuild; others send a
 * ScarletActionPayload. ask removes all widgets after sending, so a choice can't be sent twice;
 * accepting the intro sends and closes instead. flags affect only the CONFIRM text and key only
 * the REFUSED text.
 */
package com.jalmerel.client.screen;

import com.jalmerel.network.ScarletActionPayload;
import com.jalmerel.scarlet.ScarletMission;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Scarlet's dialogue. The server picks the {@link #stage}; the screen shows that stage's lines and
 * buttons and sends the player's choice back (accepting the quest, keeping or giving, confirming).
 */
public final class ScarletScreen extends Screen {
    /**
     * The panel is 260 by 200, centred on screen.
     */
    private static final int W = 260;
    private static final int H = 200;

    /**
     * Not final because Cancel on the confirmation returns to RETURN locally, without the server.
     */
    private int stage; // dialogue stage from the server; 3 = keep/give choice, 4 = give confirmation
    private final int flags; // bit 0: bonded, bit 1: powerbonded
    private final String key; // stage 7's line key; empty for the default
    /**
     * Read only in the INTRO stage: 0 shows the opening line, 1 the answer after the player asks.
     */
    private int page;

    public ScarletScreen(int stage, int flags, String key) {
        super(Component.translatable("entity.huntik.scarlet_byrne"));
        this.stage = stage;
        this.flags = flags;
        this.key = key;
    }

    @Override
    protected void init() {
        // Widget layout lives in rebuild so button clicks can redo it without reopening the
        // screen.
        rebuild();
    }

    private void rebuild() {
        // Clearing first lets rebuild run repeatedly without stacking duplicate buttons.
        clearWidgets();
        int cx = width / 2;
        // The button row sits 26 px above the panel bottom, so 20-px buttons end 6 px above the
        // frame.
        int by = height / 2 + H / 2 - 26;
        switch (stage) {
            case ScarletMission.INTRO -> {
                if (page == 0) {
                    // Asking only flips the page locally; nothing is sent until Accept.
                    button("gui.huntik.scarlet.intro.ask", cx - 82, by, 80, () -> {
                        page = 1;
                        rebuild();
                    });
                    leave(cx + 2, by, 80);
                } else {
                    button("gui.huntik.scarlet.accept", cx - 102, by, 100, () -> {
                        PacketDistributor.sendToServer(new ScarletActionPayload(ScarletMission.ACCEPT));
                        onClose();
                    });
                    // Declining closes without telling the server.
                    button("gui.huntik.scarlet.decline", cx + 2, by, 100, this::onClose);
                }
            }
            case ScarletMission.RETURN -> {
                // Two 248-px rows, Keep 24 px above Give; render reserves 54 px at the bottom for
                // this stage to fit both.
                button("gui.huntik.scarlet.keep", cx - 124, by - 24, 248, () -> ask(ScarletMission.KEEP));
                button("gui.huntik.scarlet.give", cx - 124, by, 248, () -> ask(ScarletMission.GIVE_REQUEST));
            }
            case ScarletMission.CONFIRM -> {
                button("gui.huntik.scarlet.confirm", cx - 82, by, 80, () -> ask(ScarletMission.GIVE_CONFIRM));
                // Cancel sends nothing and rebuilds the keep/give buttons.
                button("gui.huntik.scarlet.cancel", cx + 2, by, 80, () -> {
                    stage = ScarletMission.RETURN;
                    rebuild();
                });
            }
            // Every other stage, including unknown ones, gets a single centred Leave button.
            default -> leave(cx - 40, by, 80);
        }
    }

    private void ask(int action) {
        // Leaves the screen with no buttons; stage is not changed here.
        clearWidgets();
        PacketDistributor.sendToServer(new ScarletActionPayload(action));
    }

    /**
     * The width parameter shadows Screen.width, so inside this method it means the button width.
     */
    private void button(String text, int x, int y, int width, Runnable action) {
        addRenderableWidget(Button.builder(Component.translatable(text), b -> action.run())
                .bounds(x, y, width, 20).build());
    }

    private void leave(int x, int y, int width) {
        button("gui.huntik.quest.leave", x, y, width, this::onClose);
    }

    /** The current stage's body lines. */
    private List<Component> lines() {
        List<Component> out = new ArrayList<>();
        switch (stage) {
            case ScarletMission.INTRO -> {
                if (page == 0) {
                    out.add(said("gui.huntik.scarlet.intro.1"));
                } else {
                    // The player's own line repeats the Ask button's text, in a different colour
                    // from Scarlet's quoted lines.
                    out.add(Component.translatable("gui.huntik.scarlet.you", Component.translatable("gui.huntik.scarlet.intro.ask"))
                            .withColor(0xFF9FD4B0));
                    out.add(said("gui.huntik.scarlet.intro.2"));
                    out.add(said("gui.huntik.scarlet.intro.3"));
                    out.add(said("gui.huntik.scarlet.intro.4"));
                }
            }
            case ScarletMission.REMINDER -> {
                out.add(said("gui.huntik.scarlet.reminder.1"));
                out.add(said("gui.huntik.scarlet.reminder.2"));
            }
            case ScarletMission.LOST -> out.add(said("gui.huntik.scarlet.lost"));
            case ScarletMission.RETURN -> {
                for (int i = 1; i <= 4; i++) {
                    out.add(said("gui.huntik.scarlet.return." + i));
                }
            }
            case ScarletMission.CONFIRM -> {
                out.add(Component.translatable("gui.huntik.scarlet.confirm.title").withColor(0xFFE0B040));
                out.add(Component.translatable("gui.huntik.scarlet.confirm.body"));
                // Each flag bit adds its own warning, so both can show together.
                if ((flags & ScarletMission.FLAG_BONDED) != 0)
                    out.add(Component.translatable("gui.huntik.scarlet.confirm.bonded").withColor(0xFFE07060));
                if ((flags & ScarletMission.FLAG_POWERBONDED) != 0)
                    out.add(Component.translatable("gui.huntik.scarlet.confirm.powerbonded").withColor(0xFFFF5050));
            }
            case ScarletMission.KEPT_REPLY -> {
                out.add(said("gui.huntik.scarlet.kept.1"));
                out.add(said("gui.huntik.scarlet.kept.2"));
            }
            case ScarletMission.GAVE_REPLY -> {
                for (int i = 1; i <= 3; i++) {
                    out.add(said("gui.huntik.scarlet.gave." + i));
                }
                out.add(Component.translatable("gui.huntik.scarlet.gave.xp", ScarletMission.XP).withColor(0xFF74FFA0));
            }
            // REFUSED uses the server-sent key, or the not-ready line when the key is empty.
            case ScarletMission.REFUSED -> out.add(Component.translatable(key.isEmpty() ? "gui.huntik.scarlet.refuse.not_ready" : key)
                    .withColor(0xFFE0B040));
            case ScarletMission.POST_KEPT -> out.add(said("gui.huntik.scarlet.post.kept"));
            case ScarletMission.POST_GAVE -> out.add(said("gui.huntik.scarlet.post.gave"));
            // Unknown stages have no body text.
            default -> { }
        }
        return out;
    }

    @SuppressWarnings("SpellCheckingInspection")
    private static Component said(String key) {
        // Wraps the translated line in literal quotation marks.
        return Component.literal("\"").append(Component.translatable(key)).append("\"");
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The world stays visible behind the dialogue.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);

        int cx = width / 2;
        int top = height / 2 - H / 2;
        g.fill(cx - W / 2, top, cx + W / 2, top + H, 0xF0182420);
        g.renderOutline(cx - W / 2, top, W, H, 0xFF58E58A);
        g.drawCenteredString(font, title, cx, top + 7, 0xFF74FFA0);

        int tx = cx - W / 2 + 10;
        int y = top + 22;
        // Text stops above the buttons: bottom is top + 170, or top + 146 in RETURN with its two
        // button rows.
        int bottom = top + H - (stage == ScarletMission.RETURN ? 54 : 30);
        for (Component line : lines()) {
            for (FormattedCharSequence wrapped : font.split(line, W - 20)) {
                // break leaves only the inner loop, but y never decreases, so every later line
                // also stops at its first wrapped row.
                if (y > bottom) break;
                g.drawString(font, wrapped, tx, y, 0xFFD7EBDD, false);
                y += 10;
            }
            // A 3-px gap separates one component from the next.
            y += 3;
        }
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
