/*
 * Helpers for the quest locator: compass labels, arrow rotation, a dimension check, horizontal
 * distance, and a small arrow built from filled rectangles. Target block coordinates get 0.5 added
 * so they aim at the block centre.
 */
package com.jalmerel.client;

import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;

/** Shared math + drawing helpers for the quest locator display. */
public final class QuestClientUtil {
    private QuestClientUtil() {
    }

    public static String direction(double dx, double dz) {
        // The angle is measured clockwise from north (negative z). Example: dx 1 and dz -1 give 45
        // degrees, which is North-East.
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        if (angle < 0) {
            angle += 360.0;
        }
        // Eight 45-degree sectors, each centred on its direction, with North wrapping across 0.
        if (angle >= 337.5 || angle < 22.5) {
            return "North";
        }
        if (angle < 67.5) {
            return "North-East";
        }
        if (angle < 112.5) {
            return "East";
        }
        if (angle < 157.5) {
            return "South-East";
        }
        if (angle < 202.5) {
            return "South";
        }
        if (angle < 247.5) {
            return "South-West";
        }
        if (angle < 292.5) {
            return "West";
        }
        return "North-West";
    }

    /** Degrees to rotate an "up-pointing" arrow so it points at the target, relative to the player. */
    public static float relativeBearing(LocalPlayer player, int x, int z) {
        double dx = x + 0.5 - player.getX();
        double dz = z + 0.5 - player.getZ();
        // Uses the same yaw convention as the player's rotation. The difference is the turn for
        // the up-pointing arrow and is not wrapped to any range.
        double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
        return (float) (targetYaw - player.getYRot());
    }

    public static boolean sameDimension(String dimension) {
        Minecraft mc = Minecraft.getInstance();
        // Compares the full dimension id string and is false when no level is loaded.
        return mc.level != null && mc.level.dimension().location().toString().equals(dimension);
    }

    public static int distance(LocalPlayer player, int x, int z) {
        // Horizontal distance only, rounded to the nearest block.
        return (int) Math.round(Math.hypot(x + 0.5 - player.getX(), z + 0.5 - player.getZ()));
    }

    /** An arrow (shaft + head) pointing "up" by default; rotate to aim it. */
    public static void drawArrow(GuiGraphics graphics, int cx, int cy, float size, float rotationDegrees, int color) {
        graphics.pose().pushPose();
        graphics.pose().translate(cx, cy, 0);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(rotationDegrees));
        // The shape spans about 12 model units, so scaling by size/12 makes it roughly size pixels
        // tall.
        float scale = size / 12f;
        graphics.pose().scale(scale, scale, 1f);
        // Rows widening by one pixel each side form the head from y -6 to 1; the next fill is the
        // shaft from y 1 to 7.
        for (int i = 0; i < 7; i++) {
            graphics.fill(-i, -6 + i, i + 1, -5 + i, color);
        }
        graphics.fill(-1, 1, 2, 7, color);
        graphics.pose().popPose();
    }
}
