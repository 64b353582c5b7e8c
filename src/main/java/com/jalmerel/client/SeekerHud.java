package com.jalmerel.client;

import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerData;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * The Seeker HUD, painted from flat fills: bordered bars with glint stripes and stepped end caps,
 * small pixel icons, the player-skin portrait card, and a beveled hotbar frame. Each bar fill eases
 * toward its value through its own {@link Smooth}.
 */
public final class SeekerHud {
    // Layout sizes, in GUI pixels.
    private static final int BAR_WIDTH = 182;
    private static final int MIN_BAR_WIDTH = 48;
    private static final int CENTER_GAP = 22;
    private static final int MIN_CENTER_GAP = 12;
    private static final int ENERGY_BAR_HEIGHT = 10;
    private static final int STATUS_BAR_HEIGHT = 10;
    private static final int WILLPOWER_HEIGHT = 10;
    private static final int WILLPOWER_WIDTH = 104;
    /** @apiNote the outer rim thickness around a bar */
    private static final int FRAME = 2;
    private static final int CAP = 3;
    private static final int HOTBAR_HEIGHT = 22;
    private static final int XP_GAP_ABOVE_HOTBAR = 6;
    private static final int STATUS_GAP_ABOVE_XP = 5;
    private static final int ENERGY_GAP_ABOVE_STATUS = 12;
    private static final int MIN_ENERGY_GAP = 5;
    private static final int TEXT_GAP_ABOVE_ENERGY = 3;
    private static final int WILLPOWER_GAP_ABOVE_TEXT = 3;
    private static final int ACTIONBAR_LIFT = 54;
    /** @apiNote glyph height used to centre text vertically in a bar */
    private static final int GLYPH_HEIGHT = 8;
    /** @apiNote vanilla caps food points at 20 */
    private static final int MAX_FOOD = 20;
    private static final int ICON = 7;
    private static final int TEXT_COLOR = 0xFF_FFFF_FF;
    private static final int CENTER_COLOR = 0xFF8CFF3A;
    private static final int OUTLINE = 0xFF07070B;

    // Palettes: {highlight, light, main, dark, darker, edge, empty, emptyTop}.
    private record Palette(int highlight, int light, int main, int dark, int darker, int edge, int empty, int emptyTop) {}
    private static final Palette WILLPOWER = new Palette(
            0xFFE6C2FF, 0xFFB972FF, 0xFF8E2FE6, 0xFF6418B0, 0xFF420C7A, 0xFFF0DAFF, 0xFF1A0B2C,
            0xFF281443);
    private static final Palette ENERGY = new Palette(
            0xFFD4FDFF, 0xFF68ECFF, 0xFF18C4F2, 0xFF0B88CC, 0xFF07579C, 0xFFE8FFFF, 0xFF061826,
            0xFF0C2638);
    private static final Palette HEALTH = new Palette(
            0xFFFFA294, 0xFFF4503E, 0xFFD42020, 0xFF991212, 0xFF640909, 0xFFFFC8BE, 0xFF230808,
            0xFF341010);
    private static final Palette FOOD = new Palette(
            0xFFC2FFA8, 0xFF62EA5C, 0xFF30C03A, 0xFF1D8C27, 0xFF105C17, 0xFFDDFFD0, 0xFF0A1E0C,
            0xFF123014);
    private static final Palette XP = new Palette(
            0xFFFFF7B0, 0xFFFFE43E, 0xFFF2C30E, 0xFFB98806, 0xFF7C5904, 0xFFFFFCD8, 0xFF211904,
            0xFF33280A);
    /** silver frame {light, main, dark} - used by bars, portrait and hotbar alike */
    private static final int[] SILVER = {0xFFE2E6EE, 0xFF9CA3B0, 0xFF545A68};
    /** bronze frame {light, main, dark} */
    private static final int[] BRONZE = {0xFFEACB7E, 0xFFAD8746, 0xFF654A22};

    // Icon pictures: 'a' (or '#'), 'b', 'c' and 'C' pick colours 0 to 3; '.' is empty.
    private static final String[] ICON_WILLPOWER = {
            "..aaa..",
            ".a...a.",
            "a..b..a",
            "a.bCb.a",
            "a..b..a",
            ".a...a.",
            "..aaa.."
    };
    /** {a, b, c, C} paints of {@link #ICON_WILLPOWER} */
    private static final int[] ICON_WILLPOWER_COLORS = {0xFFF2DDFF, 0xFFD39CFF, 0xFFD39CFF, 0xFFFFFFFF};

    private static final String[] ICON_CRYSTAL = {
            "...a...",
            "..aba..",
            ".abcba.",
            "abcCcba",
            ".abcba.",
            "..aba..",
            "...a..."
    };

    private static final String[] ICON_HEART = {
        ".aa.aa.",
        "abbabba",
        "abCbbba",
        "abbbbba",
        ".abbba.",
        "..aba..",
        "...a..."
    };

    private static final String[] ICON_PLUS = {
            "..aaa..",
            "..aba..",
            "aaabaaa",
            "abbCbba",
            "aaabaaa",
            "..aba..",
            "..aaa.."
    };

    /**
     * An eased display value for one bar, so its fill glides instead of jumping. On the first frame
     * there is no previous value to ease from, so the bar snaps straight to its true value instead
     * of gliding in from zero.
     */
    private static final class Smooth {
        private static final double EASE_SECONDS = 0.07;
        /**
         * A negative value marks "nothing shown yet". Ratios passed in are never below zero, so a
         * real value can't be mistaken for it.
         */
        private double shown = -1.0;
        private long last;

        /** Eases toward {@code target}; snaps on the first call and after a pause of a second or more. */
        double toward(double target) {
            long now = System.nanoTime();
            // The first call after construction (last still zero) counts as a full second, so it
            // snaps instead of easing. Gaps longer than a second are capped at 1.0, which also
            // snaps.
            double elapsed = this.last == 0L ? 1.0 : Math.min(1.0, (now - this.last) / 1_000_000_000.0);
            this.last = now;
            if (this.shown < 0.0 || elapsed >= 1.0) {
                this.shown = target;
            } else {
                // This is frame-rate independent exponential easing. At 60 fps (elapsed about
                // 0.0167 s), 1 - exp(-0.0167/0.07) is about 0.21, so each frame covers about a
                // fifth of the remaining distance.
                this.shown += (target - this.shown) * (1.0 - Math.exp(-elapsed / EASE_SECONDS));
                // Within 0.001 of the target the value snaps, so the fill settles exactly instead
                // of creeping forever.
                if (Math.abs(target - this.shown) < 0.001) {
                    this.shown = target;
                }
            }
            return this.shown;
        }
    }

    /**
     * Each bar needs its own instance, because one shared clock would make bars ease with each
     * other's elapsed times. These live for the whole session, so the eased state carries across
     * frames.
     */
    private static final Smooth WILLPOWER_SMOOTH = new Smooth();
    private static final Smooth ENERGY_SMOOTH = new Smooth();
    private static final Smooth HEALTH_SMOOTH = new Smooth();
    private static final Smooth FOOD_SMOOTH = new Smooth();
    private static final Smooth XP_SMOOTH = new Smooth();

    private SeekerHud() {}

    /** Renders the hotbar frame, the health and food bars with the level between them, and the XP bar. */
    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options.hideGui || minecraft.player == null) {
            return;
        }

        Player player = minecraft.player;
        Font font = minecraft.font;
        SeekerData data = player.getData(ModAttachments.SEEKER_DATA);

        // A floor of 1 keeps the later division defined when the maximum energy is zero.
        int maxEnergy = Math.max(1, data.maxEnergy());
        int energy = Mth.clamp(data.displayedEnergy(), 0, maxEnergy);
        double energyRatio = Mth.clamp(data.energy() / maxEnergy, 0.0D, 1.0D);
        int maxWillpower = Math.max(0, data.maxWillpower());
        // Remaining willpower is kept within 0 to max, even if the amount used exceeds the maximum
        // or is negative.
        int remainingWillpower = Mth.clamp(maxWillpower - data.willpowerUsed(), 0, maxWillpower);
        // A maximum of zero gives an empty bar rather than dividing by zero.
        double willpowerRatio = maxWillpower <= 0 ? 0.0D : (double) remainingWillpower / maxWillpower;
        float health = Math.max(0.0F, player.getHealth());
        float maxHealth = Math.max(1.0F, player.getMaxHealth());
        double healthRatio = Mth.clamp(health / maxHealth, 0.0D, 1.0D);
        // Clamped to MAX_FOOD, the maximum in the displayed text.
        int food = Mth.clamp(player.getFoodData().getFoodLevel(), 0, MAX_FOOD);
        double foodRatio = food / (double) MAX_FOOD;
        int xpNeeded = Math.max(1, player.getXpNeededForNextLevel());
        double xpRatio = Mth.clamp(player.experienceProgress, 0.0D, 1.0D);
        // For example, progress 0.5 toward a 17-point level gives round(8.5) = 9 points.
        int xpInLevel = Mth.clamp((int) Math.round(xpRatio * xpNeeded), 0, xpNeeded);

        Component seekerLevel = Component.translatable("hud.huntik.seeker_level", data.level());
        Component energyValue = Component.translatable("hud.huntik.energy", energy, maxEnergy);
        Component xpText = Component.literal(xpInLevel + "/" + xpNeeded);

        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        Layout layout = layout(screenWidth, screenHeight, font.lineHeight,
                ClientHudState.isActionbarVisible());

        // Spectators have no hotbar, so they get no frame.
        if (!player.isSpectator()) {
            drawHotbarFrame(graphics, player.getInventory().selected);
        }
        int signetY = layout.statusBarY() + (STATUS_BAR_HEIGHT - ICON) / 2;

        // Health and hunger flank the level number, each value centred inside its bar.
        Component healthValue = Component.literal(Mth.ceil(health) + "/" + Mth.ceil(maxHealth));
        Component foodValue = Component.literal(food + "/" + MAX_FOOD);
        Component levelSeal = Component.literal(Integer.toString(player.experienceLevel));

        drawBar(graphics, layout.healthX(), layout.statusBarY(), layout.sideWidth(),
                STATUS_BAR_HEIGHT, HEALTH_SMOOTH.toward(healthRatio), HEALTH, BRONZE, false, 0.0F);
        drawIcon(graphics, ICON_HEART, new int[] {0xFFB01414, 0xFFFF4A3A, 0xFFFFD0C8, 0xFFFFFFFF},
                layout.healthX() + CAP - 1, signetY);
        drawCenteredIn(graphics, font, healthValue, layout.healthX() + ICON + CAP - 1,
                layout.statusBarY(), layout.sideWidth() - ICON - CAP + 1, STATUS_BAR_HEIGHT);

        drawBar(graphics, layout.foodX(), layout.statusBarY(), layout.sideWidth(), STATUS_BAR_HEIGHT,
                FOOD_SMOOTH.toward(foodRatio), FOOD, BRONZE, false, 0.0F);
        drawIcon(graphics, ICON_PLUS, new int[] {0xFF22A82A, 0xFF8CFF7E, 0xFFFFFFFF, 0xFFFFFFFF},
                layout.foodX() + CAP - 1, signetY);
        drawCenteredIn(graphics, font, foodValue, layout.foodX() + ICON + CAP - 1,
                layout.statusBarY(), layout.sideWidth() - ICON - CAP + 1, STATUS_BAR_HEIGHT);

        drawOutlinedCentered(graphics, font, levelSeal, layout.centerGapX(), layout.statusBarY(),
                layout.centerGapWidth(), STATUS_BAR_HEIGHT, CENTER_COLOR);

        // Crystal bar - experience progress to the next level.
        drawBar(graphics, layout.x(), layout.xpBarY(), layout.barWidth(), STATUS_BAR_HEIGHT,
                XP_SMOOTH.toward(xpRatio), XP, BRONZE, false, 0.0F);
        drawIcon(graphics, ICON_CRYSTAL, new int[] {0xFFC88A06, 0xFFFFD43A, 0xFFFFF4B0, 0xFFFFFFFF},
                layout.x() + CAP - 1, layout.xpBarY() + (STATUS_BAR_HEIGHT - ICON) / 2);
        drawCenteredIn(graphics, font, xpText, layout.x(), layout.xpBarY(), layout.barWidth(),
                STATUS_BAR_HEIGHT);
    }

    private static final String[] ICON_BOLT = {
            "....aa.",
            "...ab..",
            "..abb..",
            ".abbbba",
            "...bba.",
            "..bb...",
            ".ba...."
    };

    /** Eased energy and willpower for the widget, each with its own clock. */
    private static final Smooth WIDGET_ENERGY = new Smooth();
    private static final Smooth WIDGET_WILLPOWER = new Smooth();
    private static final int WIDGET_MARGIN = 4;
    private static final int PORTRAIT = 44;
    private static final int FACE = 32;
    private static final int WIDGET_BAR_WIDTH = 100;
    private static final int WIDGET_BAR_HEIGHT = 9;
    private static final int BADGE = 11;
    private static final int PLATE_WIDTH = 122;
    private static final int LEVEL_GOLD = 0xFFFFC83A;
    private static final int PLATE = 0xEE121722;
    private static final int PLATE_EDGE = 0xFF2E3644;

    /**
     * Renders the corner widget - a bordered plate: the player's own face in a silver frame, the
     * seeker title and level, a bolt badge by the energy bar and a willpower badge by the willpower
     * bar.
     */
    public static void renderWidget(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options.hideGui || minecraft.player == null
                || !HuntikClientConfig.showSeekerBars()
                || minecraft.getDebugOverlay().showDebugScreen()) {
            return;
        }

        Font font = minecraft.font;
        SeekerData data = minecraft.player.getData(ModAttachments.SEEKER_DATA);
        int maxEnergy = Math.max(1, data.maxEnergy());
        int energy = Mth.clamp(data.displayedEnergy(), 0, maxEnergy);
        double energyRatio = Mth.clamp(data.energy() / maxEnergy, 0.0D, 1.0D);
        int maxWillpower = Math.max(0, data.maxWillpower());
        int remainingWillpower = Mth.clamp(maxWillpower - data.willpowerUsed(), 0, maxWillpower);
        double willpowerRatio = maxWillpower <= 0 ? 0.0D : (double) remainingWillpower / maxWillpower;

        int x = WIDGET_MARGIN;
        int y = WIDGET_MARGIN;

        // The plate: a rimmed card with a slanted right edge behind the title and bars.
        int plateLeft = x + PORTRAIT - CAP;
        int plateTop = y + 1;
        int plateH = PORTRAIT - 1;
        int plateRight = plateLeft + PLATE_WIDTH;
        for (int row = 0; row < plateH; row++) {
            // Each end row is inset, and the slant grows one pixel every three rows toward the
            // middle, giving a pointed right edge. With plateH = 43, row 21 sticks out 7 pixels.
            int slant = Math.min(row, plateH - 1 - row) / 3;
            graphics.fill(plateLeft, plateTop + row, plateRight + slant + 1,
                    plateTop + row + 1, OUTLINE);
        }
        // These rows run from 1 to plateH - 2, leaving the first and last outline rows. The top
        // row is lit silver, the bottom row is dark silver, and the second row is a plate edge
        // line.
        for (int row = FRAME - 1; row < plateH - FRAME + 1; row++) {
            int slant = Math.min(row, plateH - 1 - row) / 3;
            int color = row == FRAME - 1 ? SILVER[1] : row == plateH - FRAME ? SILVER[2]
                    : row == FRAME ? PLATE_EDGE : PLATE;
            graphics.fill(plateLeft, plateTop + row, plateRight + slant - 1, plateTop + row + 1,
                    color);
            // A one-pixel right rim: light on the upper half and dark on the lower half, following
            // the slant.
            graphics.fill(plateRight + slant - 1, plateTop + row, plateRight + slant, plateTop + row + 1,
                    row < plateH / 2 ? SILVER[0] : SILVER[2]);
        }

        drawPortrait(graphics, minecraft, x, y);

        int textX = x + PORTRAIT + 5;
        int textY = y + 4;
        Component name = Component.translatable("hud.huntik.widget.seeker");
        Component level = Component.translatable("hud.huntik.widget.level", data.level());
        graphics.drawString(font, name, textX, textY, TEXT_COLOR, true);
        graphics.drawString(font, level, textX + font.width(name) + 4, textY, LEVEL_GOLD, true);

        int badgeX = x + PORTRAIT + 1;
        // The bar starts inside the badge by CAP pixels, so the badge covers the left end of the
        // bar.
        int barLeft = badgeX + BADGE - CAP;
        int energyTextY = y + 16;
        int willpowerTextY = energyTextY + WIDGET_BAR_HEIGHT + 5;
        drawBar(graphics, barLeft, energyTextY, WIDGET_BAR_WIDTH, WIDGET_BAR_HEIGHT,
                WIDGET_ENERGY.toward(energyRatio), ENERGY, SILVER, true, ClientHudState.energyPulse());
        drawCenteredIn(graphics, font,
                Component.translatable("hud.huntik.widget.energy", energy, maxEnergy), barLeft + 4,
                energyTextY, WIDGET_BAR_WIDTH - 4, WIDGET_BAR_HEIGHT);
        drawBadge(graphics, badgeX, energyTextY + (WIDGET_BAR_HEIGHT - BADGE) / 2, 0xFF1E8FE0,
                ICON_BOLT, new int[] {0xFF8FF4FF, 0xFFFFFFFF});

        drawBar(graphics, barLeft, willpowerTextY, WIDGET_BAR_WIDTH, WIDGET_BAR_HEIGHT,
                WIDGET_WILLPOWER.toward(willpowerRatio), WILLPOWER, SILVER, true, ClientHudState.willpowerPulse());
        drawCenteredIn(graphics, font,
                Component.translatable("hud.huntik.widget.power", remainingWillpower, maxWillpower),
                barLeft + 4, willpowerTextY, WIDGET_BAR_WIDTH - 4, WIDGET_BAR_HEIGHT);
        drawBadge(graphics, badgeX, willpowerTextY + (WIDGET_BAR_HEIGHT - BADGE) / 2, 0xFF9A3CF0,
                ICON_WILLPOWER, ICON_WILLPOWER_COLORS);
    }

    /**
     * Paints the portrait card: a beveled silver frame with corner notches, and the player's own
     * skin face through {@link PlayerFaceRenderer}.
     */
    private static void drawPortrait(GuiGraphics graphics, Minecraft minecraft, int x, int y) {
        int s = PORTRAIT;
        // Two crossing rectangles leave the four outer corner pixels empty, rounding the outline.
        graphics.fill(x + 1, y, x + s - 1, y + s, OUTLINE);
        graphics.fill(x, y + 1, x + s, y + s - 1, OUTLINE);
        graphics.fill(x + 1, y + 1, x + s - 1, y + s - 1, SILVER[1]);
        graphics.fill(x + 1, y + 1, x + s - 1, y + 2, SILVER[0]);
        graphics.fill(x + 1, y + 1, x + 2, y + s - 1, SILVER[0]);
        graphics.fill(x + 1, y + s - 2, x + s - 1, y + s - 1, SILVER[2]);
        graphics.fill(x + s - 2, y + 1, x + s - 1, y + s - 1, SILVER[2]);
        graphics.fill(x + 3, y + 3, x + s - 3, y + s - 3, 0xFF0B0E14);

        // (44 - 32) / 2 = 6, so the 32-pixel face sits centred with a 6-pixel border.
        int faceX = x + (s - FACE) / 2;
        int faceY = y + (s - FACE) / 2;
        var skin = minecraft.player.getSkin();
        PlayerFaceRenderer.draw(graphics, skin, faceX, faceY, FACE);

        // Notches at each frame corner.
        for (int[] notch : new int[][] {{x + 2, y + 2}, {x + s - 3, y + 2}, {x + 2, y + s - 3},
                {x + s - 3, y + s - 3}}) {
            graphics.fill(notch[0], notch[1], notch[0] + 1, notch[1] + 1, SILVER[0]);
        }
    }

    /**
     * Paints a round badge: dark ring, tinted inner disc, dark centre, specular sliver, and the
     * provided little picture on top.
     */
    private static void drawBadge(GuiGraphics graphics, int x, int y, int tint, String[] icon, int[] colors) {
        // The three nested squares shrink by 2 each step: 11, 9, 7. The icon drawn at offset 2
        // fills the 7-pixel centre exactly.
        roundSquare(graphics, x, y, BADGE, OUTLINE);
        roundSquare(graphics, x + 1, y + 1, BADGE - 2, tint);
        roundSquare(graphics, x + 2, y + 2, BADGE - 4, 0xFF0C0F18);
        graphics.fill(x + 3, y + 1, x + BADGE - 3, y + 2, 0x60FFFFFF);
        drawIcon(graphics, icon, colors, x + 2, y + 2);
    }

    /** A {@code size x size} square whose corners are clipped away. */
    private static void roundSquare(GuiGraphics graphics, int x, int y, int size, int color) {
        // Corner depth is a quarter of the size, at least 1. For size 11 the clip is 2, so rows 0
        // and 10 are inset 2, rows 1 and 9 are inset 1, and the rest are full width.
        int clip = Math.max(1, size / 4);
        for (int row = 0; row < size; row++) {
            int inset = Math.max(0, clip - Math.min(row, size - 1 - row));
            graphics.fill(x + inset, y + row, x + size - inset, y + row + 1, color);
        }
    }

    /**
     * Paints one horizontal bar: optional end caps, a dark outline and a three-tone frame, the
     * empty well, the filled part in palette rows (highlight / light / main / dark / darker) with
     * diagonal glint stripes, a leading-edge rule, and an optional pulse glow.
     */
    private static void drawBar(GuiGraphics graphics, int left, int top, int width, int height,
            double ratio, Palette palette, int[] frame, boolean caps, float pulse) {
        if (caps) {
            drawCaps(graphics, left, top, width, height, frame);
        }
        // Frame: dark outline, then the frame's main tone with a light top and a dark bottom row.
        graphics.fill(left - 2, top - 2, left + width + 2, top + height + 2, OUTLINE);
        graphics.fill(left - 1, top - 1, left + width + 1, top + height + 1, frame[1]);
        graphics.fill(left - 1, top - 1, left + width + 1, top, frame[0]);
        graphics.fill(left - 1, top + height, left + width + 1, top + height + 1, frame[2]);

        // Well - a flat palette shade with a slightly different top row.
        graphics.fill(left, top, left + width, top + height, palette.empty());
        graphics.fill(left, top, left + width, top + 1, palette.emptyTop());

        // For example, width 182 at ratio 0.5 gives 91 filled pixels. Clamping keeps rounding
        // inside the bar.
        int filled = Mth.clamp((int) Math.round(width * ratio), 0, width);
        if (filled > 0) {
            int right = left + filled;
            // Flat fill rows in palette - a thin top catch-light, a light row, the main body, a dark
            // row, and a darker bottom row. No gradients anywhere.
            for (int row = 0; row < height; row++) {
                // Top rows are tested first, so on a bar only two or three rows high the highlight
                // and light rows win over the dark ones.
                int color = row == 0 ? palette.highlight() : row == 1 ? palette.light()
                        : row == height - 1 ? palette.darker() : row == height - 2 ? palette.dark()
                        : palette.main();
                graphics.fill(left, top + row, right, top + row + 1, color);
            }
            // Diagonal glint stripes, clipped to the fill.
            for (int stripe = left - height; stripe < right; stripe += 26) {
                for (int row = 1; row < height - 1; row++) {
                    // The skew shrinks as rows go down, making each stripe lean right toward the
                    // top.
                    int skew = height - 1 - row;
                    glint(graphics, stripe + skew, top + row, 4, left, right, 0x40FFFFFF);
                    glint(graphics, stripe + skew + 7, top + row, 2, left, right, 0x24FFFFFF);
                }
            }
            // A crisp leading-edge rule so the fill's end reads decisive, not soft.
            if (filled < width) {
                graphics.fill(right - 1, top + 1, right, top + height - 1, palette.light());
            }
        }
        // The pulse tints the whole bar and lights its top edge.
        if (pulse > 0.0F) {
            // A pulse of 1 gives alpha 0x80 on the tint and 0xA0 on the top edge. A pulse of 0 or
            // below draws nothing.
            int glow = (int) (pulse * 0x80);
            graphics.fill(left, top, left + width, top + height, glow << 24 | 0x080410);
            // The edge reuses the palette's light colour with the pulse alpha replacing its own.
            graphics.fill(left - 2, top - 2, left + width + 2, top - 1, (int) (pulse * 0xA0) << 24 | palette.light() & 0xFFFFFF);
        }
    }

    /** A one-row glint segment clipped to {@code [left, right)}. */
    private static void glint(GuiGraphics graphics, int x, int y, int width, int left, int right,
            int color) {
        int a = Math.max(left, x);
        int b = Math.min(right, x + width);
        if (b > a) {
            graphics.fill(a, y, b, y + 1, color);
        }
    }

    /**
     * Paints small stepped caps at both ends of a bar: an outline wedge three pixels deep, with two
     * frame-coloured columns inside it.
     */
    private static void drawCaps(GuiGraphics graphics, int left, int top, int width, int height,
            int[] frame) {
        // The caps centre on the bar's middle row and start just outside the 2-pixel outline.
        int cy = top + height / 2;
        int xr = left + width + 2;
        int lx = left - 2;
        int r = CAP;
        // The outline wedge steps 6, 4, then 2 pixels tall outward. The frame-coloured columns
        // then cover the inner two steps, leaving a one-pixel outline.
        for (int k = 0; k < r; k++) {
            int half = r - k;
            graphics.fill(lx - 1 - k, cy - half, lx - k, cy + half, OUTLINE);
            graphics.fill(xr + k, cy - half, xr + 1 + k, cy + half, OUTLINE);
        }
        for (int k = 0; k < CAP - 1; k++) {
            int half = CAP - 1 - k;
            // The left cap takes light and main tones and the right cap takes main and dark,
            // matching the light-left, dark-right bevel.
            graphics.fill(lx - 1 - k, cy - half, lx - k, cy + half, k == 0 ? frame[0] : frame[1]);
            graphics.fill(xr + k, cy - half, xr + 1 + k, cy + half, k == 0 ? frame[1] : frame[2]);
        }
    }

    /** Paints a {@code .#abcC} picture: a translucent shadow one pixel down-right, then the colours. */
    private static void drawIcon(GuiGraphics graphics, String[] rows, int[] colors, int x, int y) {
        // Soft shadow underneath first, then the picture itself.
        for (int py = 0; py < rows.length; py++) {
            for (int px = 0; px < rows[py].length(); px++) {
                if (rows[py].charAt(px) != '.') {
                    graphics.fill(x + px + 1, y + py + 1, x + px + 2, y + py + 2, 0x90000000);
                }
            }
        }
        for (int py = 0; py < rows.length; py++) {
            for (int px = 0; px < rows[py].length(); px++) {
                int shade = switch (rows[py].charAt(px)) {
                    case 'a', '#' -> 0;
                    case 'b' -> 1;
                    case 'c' -> 2;
                    case 'C' -> 3; // centre
                    default -> -1;
                };
                if (shade >= 0) {
                    // Shade indices are clamped to the array, so a two-colour set (the bolt)
                    // paints 'b', 'c' and 'C' all with its second colour.
                    graphics.fill(x + px, y + py, x + px + 1, y + py + 1,
                            colors[Math.min(shade, colors.length - 1)]);
                }
            }
        }
    }

    /**
     * Paints a beveled silver frame around the vanilla hotbar, then an outline around the selected
     * slot.
     */
    private static void drawHotbarFrame(GuiGraphics graphics, int selected) {
        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        // 91 is half the 182-pixel vanilla hotbar, so the frame centres on it.
        int hotbarLeft = screenWidth / 2 - 91;
        int hotbarTop = screenHeight - HOTBAR_HEIGHT;
        // One-pixel bevel: dark outline around a lit silver rim.
        graphics.fill(hotbarLeft - 3, hotbarTop - 3, hotbarLeft + 180 + 5, hotbarTop - 2, OUTLINE);
        graphics.fill(hotbarLeft - 3, hotbarTop - 3, hotbarLeft - 2, screenHeight, OUTLINE);
        graphics.fill(hotbarLeft + 180 + 4, hotbarTop - 3, hotbarLeft + 180 + 5,
                screenHeight, OUTLINE);
        graphics.fill(hotbarLeft - 2, hotbarTop - 2, hotbarLeft + 180 + 4, hotbarTop - 1, SILVER[0]);
        graphics.fill(hotbarLeft - 2, hotbarTop - 1, hotbarLeft - 1, screenHeight,
                SILVER[1]);
        graphics.fill(hotbarLeft + 180 + 3, hotbarTop - 1, hotbarLeft + 180 + 4,
                screenHeight, SILVER[2]);

        // Selection frame: a one-pixel outline with a lighter top row inside.
        int slot = Mth.clamp(selected, 0, 8);
        int left = hotbarLeft - 1 + slot * 20;
        int color = 0xFF6FE6FF;
        graphics.fill(left, hotbarTop - 1, left + 24, hotbarTop, color);
        graphics.fill(left, hotbarTop + 21, left + 24, hotbarTop + 22, color);
        graphics.fill(left, hotbarTop - 1, left + 1, hotbarTop + 22, color);
        graphics.fill(left + 23, hotbarTop - 1, left + 24, hotbarTop + 22, color);
        graphics.fill(left + 1, hotbarTop, left + 23, hotbarTop + 1, 0xFFD8FBFF);
    }

    private static void drawCenteredIn(GuiGraphics graphics, Font font, Component text, int x,
            int y, int width, int height) {
        int textWidth = font.width(text);
        int textX = x + (width - textWidth) / 2;
        // For a height-10 bar the text sits at y + 2. GLYPH_HEIGHT is used here rather than the
        // font's line height.
        int textY = y + (height - GLYPH_HEIGHT) / 2 + 1;
        graphics.drawString(font, text, textX, textY, TEXT_COLOR, true);
    }

    /** Centred text with a one-pixel dark outline drawn from eight offset copies. */
    private static void drawOutlinedCentered(GuiGraphics graphics, Font font, Component text, int x,
            int y, int width, int height, int color) {
        int textX = x + (width - font.width(text)) / 2;
        int textY = y + (height - GLYPH_HEIGHT) / 2 + 1;
        // The outline copies are drawn before the coloured text so the text ends up on top.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    graphics.drawString(font, text, textX + dx, textY + dy, OUTLINE, false);
                }
            }
        }
        graphics.drawString(font, text, textX, textY, color, false);
    }

    /** Geometry of one frame's HUD for the given screen size; pure math with no GUI access. */
    public static Layout layout(int screenWidth, int screenHeight, int lineHeight,
            boolean actionbarVisible) {
        // The bar width is the screen width less 16, capped at 182 and floored at 48. For example,
        // a 320-wide screen gives w = 182 and x = 69. A 60-wide screen gives w = 48 and x = 6.
        int w = Math.min(BAR_WIDTH, Math.max(MIN_BAR_WIDTH, screenWidth - 16));
        int x = Math.max(0, (screenWidth - w) / 2);
        int hotbarTop = screenHeight - HOTBAR_HEIGHT;
        // A visible action bar lifts the whole stack by 54 pixels, clearing the strip that
        // actionbarReservedBounds keeps free.
        int xpBottom = hotbarTop - XP_GAP_ABOVE_HOTBAR - (actionbarVisible ? ACTIONBAR_LIFT : 0);
        int xpTop = xpBottom - STATUS_BAR_HEIGHT;
        // Worked example on a 240-high screen with no action bar: hotbarTop 218, xpBottom 212,
        // xpTop 202, statusY 187.
        int statusY = xpTop - STATUS_GAP_ABOVE_XP - STATUS_BAR_HEIGHT;
        int willpowerRoom = WILLPOWER_GAP_ABOVE_TEXT + FRAME + WILLPOWER_HEIGHT;

        // If the willpower bar would run off the top of the screen, shrink the gap above the
        // status row (down to a minimum) and recompute the text row.
        int gap = ENERGY_GAP_ABOVE_STATUS;
        int textBottom = statusY - gap - ENERGY_BAR_HEIGHT - FRAME - TEXT_GAP_ABOVE_ENERGY
                - lineHeight;
        // With lineHeight 9 and statusY 187: textBottom = 187-12-10-2-3-9 = 151, and needed = 151
        // - 15 - 2 = 134, so no shrinking happens.
        int needed = textBottom - willpowerRoom - FRAME;
        if (needed < 1) {
            // The gap shrinks by exactly the shortfall plus one, raising the text row until needed
            // reaches 1. For example, needed = -3 gives gap 8. It never goes below MIN_ENERGY_GAP,
            // so on very short screens the willpower bar can still run off the top.
            gap = Math.max(MIN_ENERGY_GAP, gap + needed - 1);
            textBottom = statusY - gap - ENERGY_BAR_HEIGHT - FRAME - TEXT_GAP_ABOVE_ENERGY
                    - lineHeight;
        }
        int energyY = statusY - gap - ENERGY_BAR_HEIGHT;
        // Willpower sits above the text row, right-aligned to the bars.
        int willpowerGap = 2;
        // In the example above, textBottom 151 gives willpowerY = 151 - 3 - 2 - 10 = 136.
        int willpowerY = textBottom - TEXT_GAP_ABOVE_ENERGY - willpowerGap - WILLPOWER_HEIGHT;
        // The width is capped at 104 and kept at least 1. Subtracting FRAME and CAP leaves room
        // for the left end cap inside the bar span. For w = 182 it is 104, right-aligned at x +
        // 78.
        int willpowerW = Math.min(WILLPOWER_WIDTH, Math.max(1, w - FRAME - CAP));
        int willpowerX = x + w - willpowerW;

        // The centre gap is 22px, narrowed on small bars; the side bars split the rest.
        int centerWidth = Mth.clamp(CENTER_GAP, MIN_CENTER_GAP, Math.max(MIN_CENTER_GAP, w / 3));
        int sideWidth = Math.max(1, (w - centerWidth) / 2);
        int healthX = x;
        int foodX = x + w - sideWidth;
        int centerGapX = healthX + sideWidth;
        // The gap is measured from the actual side positions, so an odd leftover pixel from the
        // halving goes to the centre.
        int centerGapWidth = Math.max(1, foodX - centerGapX);
        // The bounds cover the status and XP bars plus the 2-pixel outline on each side. They do
        // not include the energy or willpower rows.
        Rect bounds = new Rect(x - 2, statusY - 2, x + w + 2, xpBottom + 2);
        return new Layout(x, w, textBottom, energyY, statusY, xpTop, sideWidth, healthX, foodX,
                centerGapX, centerGapWidth, bounds, willpowerX, willpowerY, willpowerW);
    }

    /**
     * The screen rectangle kept free for the vanilla action bar: up to 320 pixels wide, centred,
     * spanning from 78 to 50 pixels above the bottom of the screen.
     */
    public static Rect actionbarReservedBounds(int screenWidth, int screenHeight) {
        // The reserved width is capped at 320 and leaves 4 pixels of margin on each side on
        // narrower screens. It never goes below zero.
        int w = Math.min(320, Math.max(0, screenWidth - 8));
        int left = (screenWidth - w) / 2;
        return new Rect(left, screenHeight - 78, left + w, screenHeight - 50);
    }

    /**
     * One frame's HUD geometry, in GUI pixels. {@code x}/{@code barWidth}/{@code xpBarY} double as
     * the XP bar's origin and width.
     */
    public record Layout(int x, int barWidth, int textY, int energyBarY, int statusBarY, int xpBarY,
            int sideWidth, int healthX, int foodX, int centerGapX, int centerGapWidth,
            Rect hudBounds, int willpowerX, int willpowerBarY, int willpowerWidth) {
        /** The top edge of the status bars' frame. */
        public int topY() {
            return statusBarY - 2;
        }

    }

    /** An axis-aligned rectangle with exclusive right/bottom edges, matching how fills are written. */
    public record Rect(int left, int top, int right, int bottom) {
        /** True when the two rectangles overlap over a positive area; touching edges do not count. */
        public boolean intersects(Rect other) {
            // The comparisons are strict, so rectangles that only share an edge do not intersect.
            return this.left < other.right && this.right > other.left
                    && this.top < other.bottom && this.bottom > other.top;
        }

        /** True when this rectangle lies entirely inside a {@code screenWidth x screenHeight} screen. */
        public boolean isInside(int screenWidth, int screenHeight) {
            return this.left >= 0 && this.top >= 0
                    && this.right <= screenWidth && this.bottom <= screenHeight;
        }
    }
}
