/*
 * Holds client-side state and drawing for `HeartOfVladItem`. `update` stores the latest state
 * payload together with its wall-clock arrival time. `renderHud` and `hudVisible` show an
 * instability gauge only while that state is active and at most three seconds old. `applyPose`
 * raises both arms of a humanoid model while an entity is using the item. The state is static and
 * shared, so the newest payload always wins. The gauge is placed 15 pixels above the top of the
 * layout computed by `SeekerHud`.
 */
package com.jalmerel.client;

import com.jalmerel.item.HeartOfVladItem;
import com.jalmerel.network.HeartStatePayload;
import com.jalmerel.registry.ModItems;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class HeartClient {
    /**
     * Starts inactive, so no gauge shows before the first payload arrives.
     */
    private static HeartStatePayload state = HeartStatePayload.INACTIVE;
    private static long receivedAt;

    private HeartClient() {
    }

    public static void update(HeartStatePayload payload) {
        state = payload;
        // Wall-clock milliseconds rather than game ticks, so the three-second expiry also runs
        // while the game is paused.
        receivedAt = System.currentTimeMillis();
    }

    public static void applyPose(HumanoidModel<?> model, LivingEntity entity) {
        if (!entity.isUsingItem() || !(entity.getUseItem().getItem() instanceof HeartOfVladItem)) return;

        // Arms blend toward the raised pose over six ticks of use: at 3 ticks, raise is 0.5.
        float raise = Mth.clamp(entity.getTicksUsingItem() / 6.0F, 0.0F, 1.0F);
        // A small shake of up to ±0.04 radians, scaled by raise and applied with opposite signs to
        // the two arms.
        float tremor = Mth.sin(entity.tickCount * 0.6F) * 0.04F * raise;
        model.rightArm.xRot = Mth.lerp(raise, model.rightArm.xRot, -0.95F + tremor);
        model.rightArm.yRot = Mth.lerp(raise, model.rightArm.yRot, -0.5F);
        // z rotation is reset outright rather than blended.
        model.rightArm.zRot = 0.0F;
        model.leftArm.xRot = Mth.lerp(raise, model.leftArm.xRot, -0.95F - tremor);
        model.leftArm.yRot = Mth.lerp(raise, model.leftArm.yRot, 0.5F);
        model.leftArm.zRot = 0.0F;
    }

    public static boolean hudVisible() {
        // Same two checks that `renderHud` applies, for callers that need to know whether the
        // gauge is showing.
        return state.active() && System.currentTimeMillis() - receivedAt <= 3_000L;
    }

    public static void renderHud(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!state.active() || minecraft.player == null || minecraft.options.hideGui) return;

        long age = System.currentTimeMillis() - receivedAt;
        if (age > 3_000L) return;

        SeekerHud.Layout seekerLayout = SeekerHud.layout(graphics.guiWidth(), graphics.guiHeight(),
                minecraft.font.lineHeight, ClientHudState.isActionbarVisible());
        int gaugeWidth = 110;
        int gaugeX = (graphics.guiWidth() - gaugeWidth) / 2;
        int y = seekerLayout.topY() - 15;
        // Clamped to 0..100, so the width and colour thresholds below stay in range.
        int instability = Mth.clamp(state.instability(), 0, 100);

        // The frame blinks at high instability, faster from 90 on.
        long now = System.currentTimeMillis();
        // At 90 or more, the frame toggles every 150 ms; from 75 to 89, every 400 ms; below 75
        // there is no pulse and the frame is a fixed dark colour.
        boolean pulse = instability >= 90
                ? (now / 150L) % 2L == 0L
                : instability >= 75 && (now / 400L) % 2L == 0L;
        int frame = instability >= 90
                ? (pulse ? 0xFFFF4FD8 : 0xFF6A0A2A)
                : instability >= 75
                        ? (pulse ? 0xFFD03A8A : 0xFF4A0A22)
                        : 0xFF3A0A1A;

        // The item icon sits 18 pixels left of the gauge, nudged up to line up with the bar.
        graphics.renderItem(ModItems.HEART_OF_VLAD.get().getDefaultInstance(), gaugeX - 18, y - 4);
        graphics.fill(gaugeX - 1, y - 1, gaugeX + gaugeWidth + 1, y + 7, frame);
        graphics.fill(gaugeX, y, gaugeX + gaugeWidth, y + 6, 0xFF1A0610);
        // Instability 37 gives round(40.7) = 41 of the 110 pixels filled.
        int filled = Math.round(gaugeWidth * instability / 100.0F);
        int fill = instability < 50 ? 0xFFC0186A
                : instability < 75 ? 0xFFD81F55
                : instability < 90 ? 0xFFE8263A : 0xFFFF3A3A;
        graphics.fill(gaugeX, y, gaugeX + filled, y + 6, fill);
        // A translucent white strip over the top two pixels of the fill acts as a highlight.
        graphics.fill(gaugeX, y, gaugeX + filled, y + 2, 0x40FFFFFF);

        Component label = Component.translatable("hud.huntik.heart_instability", instability);
        graphics.drawString(minecraft.font, label, gaugeX, y - 10,
                instability >= 75 ? 0xFFFF7AC8 : 0xFFE9B0CC, true);
        // Treats remaining as ticks, dividing by 20 ticks per second and truncating: 59 shows
        // "2s"; negative values show "0s".
        String time = Math.max(0, state.remaining() / 20) + "s";
        graphics.drawString(minecraft.font, time,
                gaugeX + gaugeWidth - minecraft.font.width(time), y - 10, 0xFFDDDDDD, true);
    }
}
