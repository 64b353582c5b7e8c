/*
 * Reads the local player's SeekerData through SeekerManager on every frame and draws it in a fixed
 * 212 by 172 panel. init creates one + button per SeekerStat, indexed by ordinal, each sending
 * SpendStatPayload with that ordinal. render decides each button's visibility every frame; a click
 * changes nothing locally, and new values show once the player's data changes.
 */
package com.jalmerel.client.screen;

import com.jalmerel.network.SpendStatPayload;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.seeker.SeekerStat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Seeker status page: level and the seeker-XP bar, willpower and energy maxima, and the stats with
 * a spend button each. Every number is read live from the player's {@link com.jalmerel.seeker.SeekerData}.
 */
public final class SeekerStatusScreen extends Screen {
    private static final int GREEN = 0xFF74FFA0;
    /**
     * One slot per stat, filled by ordinal in init and read by ordinal in render.
     */
    private final Button[] plus = new Button[SeekerStat.values().length];

    public SeekerStatusScreen() {
        super(Component.translatable("gui.huntik.status.title"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 100;
        int y = height / 2 - 80;
        for (SeekerStat stat : SeekerStat.values()) {
            // Each button sits at y + 78 + ordinal × 14, 2 px above its stat row at y + 80, so
            // button and text line up.
            Button button = Button.builder(Component.literal("+"),
                            b -> PacketDistributor.sendToServer(new SpendStatPayload(stat.ordinal())))
                    .bounds(x + 172, y + 78 + stat.ordinal() * 14, 20, 12).build();
            plus[stat.ordinal()] = addRenderableWidget(button);
        }
    }

    private SeekerData data() {
        return SeekerManager.data(minecraft.player);
    }

    /**
     * Left empty because super.render would otherwise draw the default background over the panel;
     * render calls renderTransparentBackground itself.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Transparent — the game shows through.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        SeekerData d = data();
        int x = width / 2 - 100;
        int y = height / 2 - 80;
        int w = 200;
        // The fill spans x - 6 to x + 206 and y - 6 to y + 166, matching the 212 by 172 outline.
        g.fill(x - 6, y - 6, x + w + 6, y + 166, 0xF0182420);
        g.renderOutline(x - 6, y - 6, w + 12, 172, 0xFF58E58A);

        g.drawString(font, Component.translatable("gui.huntik.status.level", d.level()), x, y, GREEN, false);

        // The seeker-XP bar toward the next level.
        long have = d.xpIntoLevel();
        long need = d.xpRequired();
        g.fill(x, y + 14, x + w - 8, y + 22, 0xFF0B1511);
        // A requirement of zero or less is treated as the maximum level: a full bar and the
        // max-level text.
        if (need > 0) {
            // Computed in long before the cast; have is clamped into 0..need, so with have 50 and
            // need 200 the bar is 192 × 50 / 200 = 48 px.
            int filled = (int) ((w - 8) * Math.clamp(have, 0, need) / need);
            g.fill(x, y + 14, x + filled, y + 22, 0xFF2FD6E8);
        } else {
            g.fill(x, y + 14, x + w - 8, y + 22, 0xFF2FD6E8);
        }
        g.renderOutline(x, y + 14, w - 8, 8, 0xFF347A50);
        g.drawString(font, need > 0
                ? Component.translatable("gui.huntik.status.xp", have, need, SeekerManager.percent(d.seekerXp()))
                : Component.translatable("gui.huntik.status.max_level"), x, y + 25, 0xFFD7EBDD, false);

        // Willpower in use against its maximum, then the energy maximum and free stat points.
        g.drawString(font, Component.translatable("gui.huntik.status.willpower", d.willpowerUsed(), d.maxWillpower()),
                x, y + 40, 0xFFE0B040, false);
        g.drawString(font, Component.translatable("gui.huntik.status.energy", d.maxEnergy()), x, y + 52, 0xFF2FD6E8, false);
        g.drawString(font, Component.translatable("gui.huntik.status.points", d.availableStatPoints()), x, y + 66, 0xFFFFFFFF, false);

        // Stats: name · value · what it does, with a spend button while a point is free.
        for (SeekerStat stat : SeekerStat.values()) {
            int sy = y + 80 + stat.ordinal() * 14;
            // Turns an enum constant name such as FOO into Foo.
            String name = stat.name().charAt(0) + stat.name().substring(1).toLowerCase();
            g.drawString(font, name, x, sy, 0xFFE8FFEF, false);
            g.drawString(font, String.valueOf(d.stat(stat)), x + 70, sy, GREEN, false);
            // The effect key ends with the lowercased constant name.
            g.drawString(font, Component.translatable("gui.huntik.status.effect." + stat.name().toLowerCase()),
                    x + 86, sy, 0xFF8FA597, false);
            // Shown only while a stat point is free and the level is at least 1.
            plus[stat.ordinal()].visible = d.availableStatPoints() > 0 && d.level() >= 1;
        }

        // Widgets are drawn last, on top of the panel.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
