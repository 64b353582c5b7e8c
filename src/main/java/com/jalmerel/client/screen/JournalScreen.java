/*
 * Shows a two-page journal whose page list is rebuilt by setEntries each time the server sends
 * entries, either when it opens or as a refresh of the open screen. The spreads list flattens the
 * entries into one sequence, and paging, scrolling and clicks on the contents all move through it,
 * while render draws either the contents or the current entry's spread. tick watches the current
 * spread and sends a read report to the server once the last spread of a legible entry is on
 * screen. The buttons and closing the screen send other actions. Restoration state and timing are
 * kept in maps keyed by entry id, and these survive refreshes.
 */
package com.jalmerel.client.screen;

import com.jalmerel.journal.PhysicalState;
import com.jalmerel.network.JournalActionPayload;
import com.jalmerel.network.JournalOpenPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Two-page journal screen: a contents spread followed by one or more spreads per
 * entry. Damaged entries render faded and stained, missing ones as a torn page,
 * and a damaged → restored change is animated as a cross-fade with a sweeping line.
 *
 * Entries with art show it scaled to the art's proportions; without art the page
 * shows a framed blank with an optional caption.
 */
public final class JournalScreen extends Screen {

    /**
     * Book size in GUI pixels. Every position is measured from the book's top-left corner, which
     * sits centred at ((width - W) / 2, (height - H) / 2).
     */
    private static final int W = 320;
    private static final int H = 196;
    /**
     * Usable width of one page. It also places the second contents column, which starts PAGE_W +
     * 22 pixels to the right of the first.
     */
    private static final int PAGE_W = 136;

    private static final int INK = 0xFF2E2116;
    private static final int FADED = 0xFF7D6A55;
    private static final int CHAPTER = 0xFF8A6A42;
    private static final int PAPER_L = 0xFFE8DCBC;
    private static final int PAPER_R = 0xFFE4D6B2;

    /**
     * Copy of the latest entry list; it is null only until the constructor's setEntries call.
     */
    private List<JournalOpenPayload.Entry> entries;
    /**
     * Flattened page order: -1 is the contents spread, and every other value is entry index * 16 +
     * spread number within that entry, so the second spread of entry 2 is 33.
     */
    private final List<Integer> spreads = new ArrayList<>();
    /**
     * Index into spreads, not a spread code.
     */
    private int current;

    /**
     * Keys of the form id#state that were already sent as read, so each entry is reported at most
     * once per state while this screen lives.
     */
    private final java.util.Set<String> reported = new java.util.HashSet<>();
    /** Last known physical state per entry, to catch the moment restoration lands. */
    private final java.util.Map<String, Integer> lastState = new java.util.HashMap<>();
    /** Tick at which an entry's restoration animation began. */
    private final java.util.Map<String, Long> restoring = new java.util.HashMap<>();

    private Button prev;
    private Button next;
    private Button contents;
    private Button findshape;
    private Button insert;

    /**
     * Client ticks since the screen was made; restoration start times in restoring are stamped
     * with this counter.
     */
    private long ticks;

    private JournalScreen(List<JournalOpenPayload.Entry> entries) {
        super(Component.translatable("item.huntik.eathon_journal"));
        setEntries(entries);
    }

    /** Opens the journal, or refreshes the already open one with new entries. */
    public static void receive(JournalOpenPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // A new screen starts with empty maps, so an entry that arrives already restored is shown
        // without animation. An update that arrives while a different screen is open is dropped.
        if (payload.open()) {
            mc.setScreen(new JournalScreen(payload.entries()));
        } else if (mc.screen instanceof JournalScreen screen) {
            screen.setEntries(payload.entries());
        }
    }

    private void setEntries(List<JournalOpenPayload.Entry> list) {
        for (var e : list) {
            // An entry seen for the first time has no previous state, so it never starts the
            // animation.
            Integer prev = lastState.get(e.id());
            if (prev != null && prev == PhysicalState.DAMAGED.ordinal()
                    && e.state() == PhysicalState.RESTORED.ordinal()) {
                restoring.put(e.id(), ticks);
            }
            lastState.put(e.id(), e.state());
        }

        // Remember the shown spread, decoded against the old entry list before that list is
        // replaced, so that a refresh keeps the reader on the same entry and spread.
        int keepSpread = spreads.isEmpty() || current >= spreads.size()
                || spreads.get(current) < 0 ? -1 : spreads.get(current);
        String keepId = keepSpread >= 0 && entries != null
                ? entries.get(keepSpread / 16).id() : null;

        entries = List.copyOf(list);
        spreads.clear();
        spreads.add(-1); // the contents spread
        for (int i = 0; i < entries.size(); i++) {
            // A missing entry takes a single spread (the torn page), whatever its spread count.
            int n = entries.get(i).state() == PhysicalState.MISSING.ordinal()
                    ? 1 : entries.get(i).spreads();
            for (int s = 0; s < n; s++) {
                spreads.add(i * 16 + s);
            }
        }

        // If the entry now has fewer spreads, no index matches and current is only clamped below;
        // if ids repeat, the last match wins.
        if (keepId != null) {
            for (int k = 0; k < spreads.size(); k++) {
                int v = spreads.get(k);
                if (v >= 0 && entries.get(v / 16).id().equals(keepId) && v % 16 == keepSpread % 16) {
                    current = k;
                }
            }
        }
        // Clamping handles a shorter list: for example, current 5 with only 3 spreads becomes 2.
        current = Mth.clamp(current, 0, spreads.size() - 1);
    }

    @Override
    protected void init() {
        // The cached art proportions are dropped on each init, including after a resize, so
        // textures are measured again the next time they are used.
        ASPECTS.clear();
        int x = (width - W) / 2;
        int y = (height - H) / 2;

        prev = addRenderableWidget(Button.builder(Component.literal("<"), b -> turn(-1))
                .bounds(x + 6, y + H - 20, 16, 14).build());
        next = addRenderableWidget(Button.builder(Component.literal(">"), b -> turn(1))
                .bounds(x + W - 22, y + H - 20, 16, 14).build());

        contents = addRenderableWidget(Button.builder(Component.translatable("gui.huntik.journal.contents"),
                b -> { current = 0; flip(); }).bounds(x + W / 2 - 30, y + H + 4, 60, 14).build());

        // The find-shape and insert buttons share the bottom-right area. tick shows the first only
        // on damaged, repairable entries and the second only on missing entries that have a page,
        // so at most one is visible.
        findshape = addRenderableWidget(Button.builder(Component.translatable("gui.huntik.journal.findshape"),
                b -> {
                    var e = entry();
                    if (e != null) {
                        PacketDistributor.sendToServer(
                                new JournalActionPayload(JournalActionPayload.FINDSHAPE, e.id(), 0));
                    }
                }).bounds(x + W - 112, y + H + 4, 106, 14).build());

        insert = addRenderableWidget(Button.builder(Component.translatable("gui.huntik.journal.insert"),
                b -> {
                    var e = entry();
                    if (e != null) {
                        PacketDistributor.sendToServer(
                                new JournalActionPayload(JournalActionPayload.INSERT, e.id(), 0));
                    }
                }).bounds(x + W - 132, y + H + 4, 126, 14).build());
    }

    /** The entry shown on the current spread, or null on the contents. */
    private JournalOpenPayload.Entry entry() {
        int v = spreads.get(current);
        return v < 0 ? null : entries.get(v / 16);
    }

    private void turn(int delta) {
        // Clamped at both ends, so turning past the first or last spread does nothing and plays no
        // sound.
        int target = Mth.clamp(current + delta, 0, spreads.size() - 1);
        if (target != current) {
            current = target;
            flip();
        }
    }

    private void flip() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
    }

    @Override
    public void tick() {
        ticks++;
        var e = entry();
        // At either end the arrows are disabled rather than hidden.
        prev.active = current > 0;
        next.active = current < spreads.size() - 1;
        findshape.visible = e != null && e.state() == PhysicalState.DAMAGED.ordinal() && e.repairable();
        insert.visible = e != null && e.state() == PhysicalState.MISSING.ordinal() && e.hasPage();

        if (e != null) {
            // Decodes the spread number within the entry; for example, code 33 gives 1.
            int spread = spreads.get(current) % 16;
            boolean legible = e.state() != PhysicalState.MISSING.ordinal()
                    && e.state() != PhysicalState.HIDDEN.ordinal();
            Long rt = restoring.get(e.id());
            // Don't report the entry as read while its restoration animation is still playing.
            boolean animating = rt != null && ticks - rt <= 30L;
            // A report goes out only on an entry's last spread, and reported.add returns false for
            // a key already sent, which blocks repeats. A restored entry gets a fresh key because
            // its state changed.
            if (legible && !animating && spread == e.spreads() - 1
                    && reported.add(e.id() + "#" + e.state())) {
                PacketDistributor.sendToServer(new JournalActionPayload(
                        JournalActionPayload.READ, e.id(), spread));
            }
        }
    }

    @Override
    public void onClose() {
        // The close action carries no entry id or spread.
        PacketDistributor.sendToServer(
                new JournalActionPayload(JournalActionPayload.CLOSE, "", 0));
        super.onClose();
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Any scrollY that is not positive, including 0, turns the page forward.
        turn(scrollY > 0 ? -1 : 1);
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (spreads.get(current) < 0 && button == 0) {
            // Clicking a contents line jumps to that entry's first spread.
            int x = (width - W) / 2;
            int y = (height - H) / 2;
            int line = 0;
            for (int i = 0; i < entries.size(); i++) {
                int col = line < 15 ? 0 : 1;
                int ly = y + 34 + (line % 15) * 10;
                int lx = x + 14 + col * (PAGE_W + 22);
                if (mouseX >= lx && mouseX < lx + PAGE_W && mouseY >= ly && mouseY < ly + 10) {
                    for (int k = 0; k < spreads.size(); k++) {
                        // i * 16 is the code of entry i's first spread, so clicking a missing
                        // entry jumps to its torn page.
                        if (spreads.get(k) == i * 16) {
                            current = k;
                            flip();
                            return true;
                        }
                    }
                }
                line++;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        renderTransparentBackground(g);

        int x = (width - W) / 2;
        int y = (height - H) / 2;

        // Cover border around the pages.
        g.fill(x - 6, y - 6, x + W + 6, y + H + 6, 0xFF3B2414);
        g.fill(x - 4, y - 4, x + W + 4, y + H + 4, 0xFF56361F);

        // Paper halves meeting at the gutter.
        g.fill(x, y, x + W / 2, y + H, PAPER_L);
        g.fill(x + W / 2, y, x + W, y + H, PAPER_R);
        // Six one-pixel gutter strips whose alpha rises from 0x30 at the outer strips to 0x60 in
        // the middle strip (i = 3), shading the fold.
        for (int i = 0; i < 6; i++) {
            g.fill(x + W / 2 - 6 + i, y, x + W / 2 - 5 + i, y + H, 0x10000000 * (6 - Math.abs(i - 3)) + 0x281A0C);
        }

        // Shadow along the top and bottom page edges.
        g.fill(x, y, x + W, y + 1, 0x30402A10);
        g.fill(x, y + H - 1, x + W, y + H, 0x40402A10);

        // A fixed seed gives the same faint stain pattern on every frame and every spread.
        stains(g, x, y, 0x1C6B4A22, 7, 31L);

        int v = spreads.get(current);
        if (v < 0) {
            renderContents(g, x, y);
        } else {
            renderEntry(g, x, y, entries.get(v / 16), v % 16, partial);
        }

        // Each spread counts as two pages, so spread index 3 shows pages 7 and 8.
        String left = String.valueOf(current * 2 + 1);
        String right = String.valueOf(current * 2 + 2);
        g.drawString(font, left, x + W / 4 - font.width(left) / 2, y + H - 12, CHAPTER, false);
        g.drawString(font, right, x + 3 * W / 4 - font.width(right) / 2, y + H - 12, CHAPTER, false);

        // Drawn last so the buttons sit on top of the book.
        super.render(g, mouseX, mouseY, partial);
    }

    /**
     * Left empty so that the super.render call at the end of render does not paint a second
     * backdrop over the book.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The background is drawn in render().
    }

    private void renderContents(GuiGraphics g, int x, int y) {
        g.drawString(font, Component.translatable("gui.huntik.journal.owner"),
                x + 14, y + 12, INK, false);
        g.fill(x + 14, y + 23, x + 14 + PAGE_W - 10, y + 24, 0x60402A10);

        int line = 0;
        // A chapter label is drawn only where the chapter differs from the previous entry's, so
        // entries share one label only when they are consecutive. The first entry gets a label
        // unless its chapter is empty.
        String lastChapter = "";
        for (var e : entries) {
            int col = line < 15 ? 0 : 1;
            int lx = x + 14 + col * (PAGE_W + 22);
            int ly = y + 34 + (line % 15) * 10;

            boolean missing = e.state() == PhysicalState.MISSING.ordinal();
            String title = missing ? I18n.get("gui.huntik.journal.torn_entry")
                    : I18n.get(base(e) + ".title");

            if (!e.chapter().equals(lastChapter)) {
                lastChapter = e.chapter();
                g.pose().pushPose();
                // Translating to the column's right edge and drawing at -width right-aligns the
                // scaled label.
                g.pose().translate(lx + PAGE_W - 4, ly + 2, 0);
                g.pose().scale(0.55F, 0.55F, 1F);
                String ch = I18n.get("journal.huntik.chapter." + e.chapter());
                g.drawString(font, ch, -font.width(ch), 0, CHAPTER, false);
                g.pose().popPose();
            }
            // An empty read value marks the entry as unread, which gives it a bullet and its own
            // colour; missing entries are faded and never get a bullet.
            int color = missing ? FADED : (e.read().isEmpty() ? 0xFF5A2E0E : INK);
            g.drawString(font, font.plainSubstrByWidth((e.read().isEmpty() && !missing ? "\u2022 " : "  ") + title,
                    PAGE_W - 34), lx, ly, color, false);
            line++;
        }

        if (entries.isEmpty()) {
            g.drawWordWrap(font, Component.translatable("gui.huntik.journal.empty"),
                    x + 14, y + 34, PAGE_W, FADED);
        }
    }

    /**
     * Maps an entry id to its translation-key prefix by turning slashes into dots, so the id
     * ruins/gate gives a prefix ending in .ruins.gate.
     */
    private static String base(JournalOpenPayload.Entry e) {
        return "journal.huntik." + e.id().replace('/', '.');
    }

    private void renderEntry(GuiGraphics g, int x, int y, JournalOpenPayload.Entry e, int spread, float partial) {
        int lx = x + 14;
        int rx = x + W / 2 + 10;

        // A missing entry shows only the torn page, with no header or title.
        if (e.state() == PhysicalState.MISSING.ordinal()) {
            torn(g, x, y);
            return;
        }

        boolean damaged = e.state() == PhysicalState.DAMAGED.ordinal();
        // Adding the partial tick makes progress move smoothly; 15 ticks in at partial 0.5 it is
        // 15.5 / 30, about 0.52.
        Long rt = restoring.get(e.id());
        // Restoration progress from 0 to 1 over 30 ticks.
        float restore = rt == null ? 1F
                : Mth.clamp((ticks - rt + partial) / 30F, 0F, 1F);

        // Chapter header.
        String chapter = I18n.get("journal.huntik.chapter." + e.chapter());
        g.pose().pushPose();
        g.pose().translate(lx, y + 9, 0);
        g.pose().scale(0.6F, 0.6F, 1F);
        g.drawString(font, chapter.toUpperCase(java.util.Locale.ROOT), 0, 0, CHAPTER, false);
        g.pose().popPose();

        int top = y + 18;

        if (spread == 0) {
            g.drawString(font, Component.translatable(base(e) + ".title"), lx, top, INK, false);
            g.fill(lx, top + 10, lx + PAGE_W - 10, top + 11, 0x60402A10);
            top += 16;
        }

        // Art, or its framed blank, appears only on an entry's first spread and not for the three
        // text-only types. Otherwise the right-page text starts at y + 18.
        boolean art = spread == 0
                && !e.type().equals("TEXT") && !e.type().equals("PERSONAL_NOTE")
                && !e.type().equals("CLUE");
        int rightTop = y + 18;
        if (art) {
            // Clarity is 0 for an entry that is damaged and not restoring. Otherwise it is the
            // restore progress, which is 1 once no animation is running.
            rightTop = sketch(g, rx, y + 16, e, damaged && rt == null ? 0F : restore);
        }

        String variant = damaged ? "damaged" : "restored";
        if (rt != null && restore < 1F) {
            // Cross-fade the damaged text into the restored text, with a line sweeping down the pages.
            text(g, base(e) + ".damaged." + spread + ".left", lx, top, FADED, 1F - restore);
            text(g, base(e) + ".damaged." + spread + ".right", rx, rightTop, FADED, 1F - restore);
            text(g, base(e) + ".restored." + spread + ".left", lx, top, INK, restore);
            text(g, base(e) + ".restored." + spread + ".right", rx, rightTop, INK, restore);
            // The sweep line's offset follows progress; for example, 0.5 puts it 98 pixels below
            // the top.
            int sweep = (int) (restore * H);
            g.fill(x, y + sweep, x + W, y + sweep + 2, 0x60FFF4C0);
        } else {
            // Keys take the form prefix.variant.spread.side, such as .damaged.0.left, and text
            // skips any key that has no translation.
            text(g, base(e) + "." + variant + "." + spread + ".left", lx, top, damaged ? FADED : INK, 1F);
            text(g, base(e) + "." + variant + "." + spread + ".right", rx, rightTop, damaged ? FADED : INK, 1F);
        }

        if (damaged || (rt != null && restore < 1F)) {
            // Stains are at full strength on damaged pages and fade out as restoration runs; the
            // alpha goes into the top byte of the colour.
            float fade = damaged ? 1F : 1F - restore;
            // Seeding from the id hash keeps each entry's stain pattern the same on every frame.
            stains(g, x, y, ((int) (0x48 * fade) << 24) | 0x5A3C1E, 9, e.id().hashCode());
            stains(g, x, y, ((int) (0x30 * fade) << 24) | 0x3E5A6E, 4, e.id().hashCode() * 31L);
        }

        // Every spread except the entry's last gets a continued mark.
        if (spread < e.spreads() - 1) {
            g.pose().pushPose();
            g.pose().translate(x + W - 60, y + H - 12, 0);
            g.pose().scale(0.6F, 0.6F, 1F);
            g.drawString(font, Component.translatable("gui.huntik.journal.continued"), 0, 0, CHAPTER, false);
            g.pose().popPose();
        }
    }

    private void text(GuiGraphics g, String key, int x, int y, int color, float alpha) {
        // Missing keys and nearly invisible text are skipped outright.
        if (!I18n.exists(key) || alpha <= 0.02F) return;
        int a = (int) ((color >>> 24 & 0xFF) * alpha);
        // Alpha is kept at 4 or more, because the game's font renderer treats a colour whose top
        // six alpha bits are clear as fully opaque, which would make fading text flash solid.
        int argb = (Math.max(a, 4) << 24) | (color & 0xFFFFFF);
        int ly = y;
        for (var line : font.split(Component.translatable(key), 128)) {
            // Lines stop 22 pixels above the book's bottom edge, clear of the page numbers.
            if (ly > (height - H) / 2 + H - 22) break;
            g.drawString(font, line, x, ly, argb, false);
            ly += 10;
        }
    }

    /**
     * The entry's drawing, where there is one; otherwise a framed blank with an
     * optional caption. Returns the y at which the right page's text starts.
     */
    private int sketch(GuiGraphics g, int x, int y, JournalOpenPayload.Entry e, float clarity) {
        // Default frame size, used when there is no usable art.
        int w = 128;
        int h = 62;

        net.minecraft.resources.ResourceLocation art = e.art().isEmpty()
                ? null : net.minecraft.resources.ResourceLocation.tryParse(e.art());
        // An aspect of 0 covers empty, unparsable or unreadable art and falls back to the frame.
        float aspect = art == null ? 0F : artAspect(art);
        if (aspect > 0F) {
            // Height follows the image's proportions within 40 to 110 pixels. A 64 by 32 image
            // gives aspect 0.5 and h 64, while a 32 by 64 one gives 256, which is clamped to 110.
            h = Mth.clamp(Math.round(w * aspect), 40, 110);
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
            // Art starts at 35 percent opacity at clarity 0 and reaches full opacity at 1. The
            // colour is reset right after the blit so later drawing is not tinted.
            g.setColor(1F, 1F, 1F, 0.35F + 0.65F * clarity);
            // Passing w and h as the texture size scales the whole texture into the box.
            g.blit(art, x, y, 0F, 0F, w, h, w, h);
            g.setColor(1F, 1F, 1F, 1F);
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            return y + h + 6;
        }

        // The frame and caption alpha also scale with clarity.
        int edge = ((int) (0x60 + 0x60 * clarity) << 24) | 0x3A2A1A;
        g.renderOutline(x, y, w, h, edge);
        g.renderOutline(x + 2, y + 2, w - 4, h - 4, ((int) (0x30 + 0x30 * clarity) << 24) | 0x3A2A1A);

        String caption = base(e) + ".sketch";
        if (I18n.exists(caption)) {
            int ly = y + 8;
            for (var line : font.split(Component.translatable(caption), w - 14)) {
                g.drawString(font, line, x + 7, ly,
                        ((int) (0x70 + 0x8F * clarity) << 24) | 0x4A3520, false);
                ly += 10;
                // The caption stops before it runs past the frame's bottom edge.
                if (ly > y + h - 10) break;
            }
        }
        return y + h + 6;
    }

    /** Cached height/width ratio of each art texture; 0 when it can't be read. */
    private static final java.util.Map<net.minecraft.resources.ResourceLocation, Float> ASPECTS = new java.util.HashMap<>();

    private static float artAspect(net.minecraft.resources.ResourceLocation art) {
        // computeIfAbsent also stores a 0 result, so a failed read is not retried until init
        // clears the cache.
        return ASPECTS.computeIfAbsent(art, id -> {
            var res = Minecraft.getInstance().getResourceManager().getResource(id);
            if (res.isEmpty()) return 0F;
            // try-with-resources closes both the stream and the native image.
            try (var in = res.get().open();
                 var img = com.mojang.blaze3d.platform.NativeImage.read(in)) {
                return img.getWidth() <= 0 ? 0F : (float) img.getHeight() / img.getWidth();
            } catch (Exception ex) {
                return 0F;
            }
        });
    }

    private void torn(GuiGraphics g, int x, int y) {
        // Dark backing where the right page was torn out, with a jagged stub of paper at the gutter.
        int sx = x + W / 2 + 2;
        g.fill(sx, y, x + W, y + H, 0xFF3B2414);
        for (int py = 0; py < H; py += 3) {
            // The jag width stays between 6 and 18 pixels and depends only on py, so the torn edge
            // looks the same on every frame.
            int jag = 6 + (int) (Math.abs(Math.sin(py * 0.9) * 7) + Math.abs(Math.cos(py * 0.37) * 5));
            g.fill(sx, y + py, sx + jag, y + py + 3, PAPER_R);
        }
        // The torn notice goes on the left page.
        g.drawWordWrap(font, Component.translatable("gui.huntik.journal.torn"),
                x + 18, y + H / 2 - 20, PAGE_W - 10, FADED);
    }

    private void stains(GuiGraphics g, int x, int y, int color, int count, long seed) {
        // A seeded Random makes the stain layout repeat exactly for the same seed.
        java.util.Random rng = new java.util.Random(seed);
        for (int i = 0; i < count; i++) {
            // Centres stay at least 10 pixels inside the book, and radii run from 6 to 21.
            int cx = x + 10 + rng.nextInt(W - 20);
            int cy = y + 10 + rng.nextInt(H - 20);
            int r = 6 + rng.nextInt(16);
            // Each stain is a disc built from 2-pixel bands whose half-width comes from the circle
            // equation; for example, r 10 and dy 6 give 8.
            for (int dy = -r; dy <= r; dy += 2) {
                int half = (int) Math.sqrt(r * r - dy * dy);
                g.fill(cx - half, cy + dy, cx + half, cy + dy + 2, color);
            }
        }
    }
}
