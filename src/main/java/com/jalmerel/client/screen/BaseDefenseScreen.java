/*
 * Shows the player's guardian anchors in a fixed 320×220 panel centred on screen, as a scrollable
 * list of up to seven rows at a time. The server's reply arrives through the static receive method
 * and is stored in a shared static field that render reads each frame. init sends the first
 * overview request, and tick repeats it every 40 ticks. Closing goes back to the Holotome screen
 * when that menu is still the player's open container.
 */
package com.jalmerel.client.screen;

import com.jalmerel.menu.HolotomeMenu;
import com.jalmerel.network.GuardianAnchorActionPayload;
import com.jalmerel.network.GuardianOverviewPayload;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.guardian.GuardianUpgrades;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Read-only overview of the player's guardian anchors. A fresh overview is
 * requested from the server every 40 ticks while the screen is open.
 */
public final class BaseDefenseScreen extends Screen {

    private static final int W = 320;
    private static final int H = 220;
    private static final int ROWS = 7;
    private static final int ROW_H = 22;

    /**
     * Static, so it is shared by every instance and outlives the screen: a reopened screen draws
     * the previous overview until a new payload arrives, and it is null only before the first one.
     */
    private static @Nullable GuardianOverviewPayload last;

    private final @Nullable HolotomeMenu menu;
    private final Component holotomeTitle;
    /**
     * Index of the first visible row, kept between 0 and max(0, rows - ROWS) by mouseScrolled.
     */
    private int scroll;
    /**
     * Ticks since the last periodic request; it starts at 0 with each new screen instance.
     */
    private int refresh;

    public BaseDefenseScreen(@Nullable HolotomeMenu menu, Component holotomeTitle) {
        super(Component.translatable("gui.huntik.holotome.base_defense"));
        this.menu = menu;
        this.holotomeTitle = holotomeTitle;
    }

    /** Stores the latest overview received from the server. */
    public static void receive(GuardianOverviewPayload payload) {
        last = payload;
    }

    @Override
    protected void init() {
        // Request a fresh overview from the server.
        PacketDistributor.sendToServer(new GuardianAnchorActionPayload(GuardianAnchorActionPayload.OVERVIEW, 0L));
        // Centres the panel, e.g. a 480-wide screen gives x0 = (480 - 320) / 2 = 80.
        int x0 = (this.width - W) / 2;
        int y0 = (this.height - H) / 2;
        // The back button sits at x0 + 246 and is 68 wide, so it ends 6 pixels inside the panel's
        // right edge.
        addRenderableWidget(Button.builder(Component.literal("◀ Holotome"),
                        b -> onClose())
                .bounds(x0 + W - 74, y0 + 5, 68, 14).build());
    }

    @Override
    public void tick() {
        // With the pre-increment, the 40th tick sends the request and resets the counter, so
        // requests go out every 40 ticks after the one sent by init.
        if (++refresh >= 40) {
            refresh = 0;
            PacketDistributor.sendToServer(new GuardianAnchorActionPayload(GuardianAnchorActionPayload.OVERVIEW, 0L));
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int total = last == null ? 0 : last.rows().size();
        // Wheel up (positive scrollY) lowers the offset. With 10 rows the maximum is 3, so
        // scrolling down from 3 clamps back to 3. The event is always consumed.
        scroll = Math.max(0, Math.min(Math.max(0, total - ROWS), scroll - (int) Math.signum(scrollY)));
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        int x0 = (this.width - W) / 2;
        int y0 = (this.height - H) / 2;
        graphics.fill(x0, y0, x0 + W, y0 + H, 0xF0182420);
        graphics.renderOutline(x0, y0, W, H, 0xFF58E58A);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int x0 = (this.width - W) / 2;
        int y0 = (this.height - H) / 2;
        graphics.drawString(this.font, "BASE DEFENSE", x0 + 10, y0 + 8, 0xFF74FFA0, false);

        // Placeholder shown until the first payload has been received.
        if (last == null) {
            graphics.drawString(this.font, "...", x0 + 10, y0 + 30, 0xFFA9B9AF, false);
            return;
        }
        String cap = String.format(Locale.ROOT, "Guardian Capacity %d / %d   (Seeker Level %d)",
                last.capacityUsed(), last.capacity(), last.seekerLevel());
        graphics.drawString(this.font, cap, x0 + 10, y0 + 20, 0xFFA9B9AF, false);

        List<GuardianOverviewPayload.Row> rows = last.rows();
        if (rows.isEmpty()) {
            graphics.drawWordWrap(this.font,
                    Component.translatable("gui.huntik.holotome.base_defense.none"), x0 + 10, y0 + 40, W - 20, 0xFFA9B9AF);
            return;
        }
        // Draws rows scroll to scroll + ROWS - 1 and stops early when the list runs out.
        for (int i = 0; i < ROWS; i++) {
            int idx = i + scroll;
            if (idx >= rows.size()) break;
            GuardianOverviewPayload.Row row = rows.get(idx);
            // Rows are 22 pixels apart, so the seventh row's background spans y0 + 166 to y0 +
            // 186.
            int ry = y0 + 36 + i * ROW_H;
            graphics.fill(x0 + 6, ry - 2, x0 + W - 6, ry + ROW_H - 4,
                    row.underAttack() ? 0x60802020 : 0x40347A50);
            BlockPos p = BlockPos.of(row.pos());
            // Drops the namespace and turns underscores into spaces, so "minecraft:the_nether"
            // becomes "the nether". Without a colon, indexOf returns -1 and the whole id is kept.
            String dim = row.dimension().substring(row.dimension().indexOf(':') + 1).replace('_', ' ');
            String titanName = TitanDefinition.byId(row.titanId())
                    .map(TitanDefinition::displayName).orElse("(empty)");
            // Core tier is shown one higher (tier 0 reads as ROMAN[1]). The indices are capped at
            // 6 for the numerals and at 5 for the multiplier.
            String line1 = titanName
                    + "  ·  Core " + GuardianUpgrades.ROMAN[Math.min(6, row.coreTier() + 1)]
                    + "  ·  Fortification " + GuardianUpgrades.ROMAN[Math.min(6, row.fortification())]
                    + String.format(Locale.ROOT, " (x%.2f)", GuardianUpgrades.FORTIFICATION[Math.min(5, row.fortification())]);
            graphics.drawString(this.font, line1, x0 + 10, ry, 0xFFFFE08A, false);
            // A negative health marks an unknown value. Health is rounded up, so 0.3 shows as 1.
            String status = row.health() >= 0
                    ? "HP " + (int) Math.ceil(row.health()) + "/" + (int) row.maxHealth()
                    : "HP -";
            // "recovering" maps to a shorter key; any other state is appended to the key as
            // received.
            Component state = Component.translatable("gui.huntik.guardian_anchor.status."
                    + (row.state().equals("recovering") ? "recovering_short" : row.state()));
            String line2 = dim + " " + p.getX() + " " + p.getY() + " " + p.getZ()
                    + "  ·  " + status + "  ·  " + state.getString()
                    + (row.underAttack() ? "  ·  UNDER ATTACK" : "");
            graphics.drawString(this.font, line2, x0 + 10, ry + 9,
                    row.underAttack() ? 0xFFFF7A6A : 0xFFD7EBDD, false);
        }
        // Range indicator, e.g. scroll 2 with 10 rows gives "3-9 / 10".
        if (rows.size() > ROWS) {
            graphics.drawString(this.font, (scroll + 1) + "-" + Math.min(rows.size(), scroll + ROWS)
                    + " / " + rows.size(), x0 + W - 60, y0 + H - 12, 0xFF4FCF78, false);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Returns to the Holotome screen while its menu is still open, otherwise closes normally. */
    @Override
    public void onClose() {
        var mc = this.minecraft;
        // Reopens the Holotome only when the same menu instance is still open; otherwise it falls
        // back to the default close.
        if (mc != null && menu != null && mc.player != null && mc.player.containerMenu == menu) {
            mc.setScreen(new HolotomeBlockScreen(menu, mc.player.getInventory(), holotomeTitle));
            return;
        }
        super.onClose();
    }
}
