/*
 * Builds a read-only book of PAGES pages from translation keys and shows it in the vanilla book
 * viewer, opened either as an item or from a lectern identified by a long. Each page joins an
 * optional main text and an optional note, each with its own style. A request through forcePage
 * for page index NOTES_PAGE or later sends one READ_NOTES payload per screen instance. At a
 * lectern the default controls are replaced by Done and a take-book button that sends TAKE.
 */
package com.jalmerel.client.screen;

import com.jalmerel.network.LusiadasActionPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Os Lusíadas reader: twelve pages from the language file, each with an optional handwritten note.
 * When read at a lectern it shows Done and "take book" controls. Reaching the note pages is reported
 * to the server once per opening.
 */
public final class OsLusiadasScreen extends BookViewScreen {
    /**
     * pages() reads keys page.1 through page.PAGES, so this count must match the language file.
     */
    public static final int PAGES = 12;
    /** 0-based page index from which reading is reported to the server. */
    private static final int NOTES_PAGE = 10;

    private static final Style INK = Style.EMPTY.withColor(TextColor.fromRgb(0x2B1A10));
    /**
     * HAND is applied to every note; RECORD only to the main text of the last page.
     */
    private static final Style HAND = Style.EMPTY.withColor(TextColor.fromRgb(0x1F3F8F)).withItalic(true);
    private static final Style RECORD = Style.EMPTY.withColor(TextColor.fromRgb(0x0E6B3A)).withBold(true);

    private final boolean fromLectern;
    /**
     * Forwarded unchanged in every payload, including READ_NOTES sent when fromLectern is false.
     */
    private final long lectern;
    /**
     * Per instance, so each new opening can report again.
     */
    private boolean reported;

    private OsLusiadasScreen(boolean fromLectern, long lectern) {
        // pages() is static because the page list must exist before the super constructor runs,
        // ahead of the field assignments.
        super(new BookViewScreen.BookAccess(pages()));
        this.fromLectern = fromLectern;
        this.lectern = lectern;
    }

    public static void open(boolean fromLectern, long lectern) {
        Minecraft.getInstance().setScreen(new OsLusiadasScreen(fromLectern, lectern));
    }

    private static List<Component> pages() {
        List<Component> pages = new ArrayList<>();
        for (int n = 1; n <= PAGES; n++) {
            String key = "book.huntik.os_lusiadas.page." + n;
            MutableComponent page = Component.empty();
            // Missing keys leave that part out rather than showing a raw key.
            boolean hasOriginal = I18n.exists(key);
            if (hasOriginal) {
                // The last page uses the bold record style.
                page.append(Component.translatable(key).withStyle(n == PAGES ? RECORD : INK));
            }
            if (I18n.exists(key + ".note")) {
                // The blank line separating text and note is added only when both exist.
                if (hasOriginal) page.append("\n\n");
                page.append(Component.translatable(key + ".note").withStyle(HAND));
            }
            // A page is added even when both keys are missing, so the book always has PAGES pages.
            pages.add(page);
        }
        return pages;
    }

    @Override
    protected boolean forcePage(int page) {
        boolean turned = super.forcePage(page);
        // Uses the requested index, whether or not super actually turned to it.
        if (!reported && page >= NOTES_PAGE) {
            reported = true;
            PacketDistributor.sendToServer(new LusiadasActionPayload(LusiadasActionPayload.READ_NOTES, fromLectern, lectern));
        }
        return turned;
    }

    @Override
    protected void createMenuControls() {
        // Read as an item, the book keeps the viewer's default controls.
        if (!fromLectern) {
            super.createMenuControls();
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Two 98-px buttons with a 4-px gap span cx - 100 to cx + 100 at y 196.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 100, 196, 98, 20).build());
        Button take = addRenderableWidget(Button.builder(Component.translatable("lectern.take_book"),
                        b -> {
                            // fromLectern is always true here because these controls are only
                            // built for a lectern.
                            PacketDistributor.sendToServer(new LusiadasActionPayload(LusiadasActionPayload.TAKE, true, lectern));
                            onClose();
                        })
                .bounds(width / 2 + 2, 196, 98, 20).build());
        // Disabled when there is no player or the player may not build.
        take.active = mc.player != null && mc.player.mayBuild();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
