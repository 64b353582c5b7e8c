/*
 * Shows the necklace's client state and the marks on affected entities. `update` stores the latest
 * server state and when it arrived; `active` treats that state as valid only while it is under
 * three seconds old, so the HUD and item property lapse if updates stop. `fx` records a timed mark
 * per entity in `MARKS`, measured in level game time; the render handler draws glowing rings for
 * each mark and removes it once it expires. `applyPose` raises both arms while the necklace is
 * being used.
 */
package com.jalmerel.client;

import com.jalmerel.client.fx.FxBufferSource;
import com.jalmerel.client.fx.FxGeometry;
import com.jalmerel.item.NecklaceOfTutankhamunItem;
import com.jalmerel.network.NecklaceStatePayload;
import com.jalmerel.network.NullifierControlFxPayload;
import com.jalmerel.registry.ModItems;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class NecklaceClient {
    private static final int GREEN = 0x5CFF9A;
    private static final int PALE = 0xC8FFD8;
    /**
     * Entity id mapped to its current mark; a new mark for the same entity replaces the old one.
     */
    private static final Map<Integer, Mark> MARKS = new HashMap<>();
    private static NecklaceStatePayload state = NecklaceStatePayload.INACTIVE;
    private static long receivedAt;

    /**
     * `start` is the level game time when the mark arrived, and `ticks` is how long it lasts.
     */
    private record Mark(int kind, long start, int ticks) {}

    private NecklaceClient() {
    }

    public static void update(NecklaceStatePayload update) {
        state = update;
        receivedAt = System.currentTimeMillis();
    }

    public static boolean active() {
        // The server state must be active and refreshed within the last 3000 ms of wall-clock
        // time.
        return state.active() && System.currentTimeMillis() - receivedAt < 3_000L;
    }

    public static void fx(NullifierControlFxPayload payload) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        MARKS.put(payload.entityId(), new Mark(payload.kind(), level.getGameTime(), payload.ticks()));
    }

    public static float activeProperty(ItemStack stack, LivingEntity holder) {
        // The holder using this exact stack instance always counts as active, even before any
        // server state arrives.
        if (holder != null && holder.isUsingItem() && holder.getUseItem() == stack) return 1F;
        if (!active()) return 0F;
        UUID instance = NecklaceOfTutankhamunItem.instanceId(stack);
        // Otherwise only the necklace whose instance id string matches the one named in the state
        // counts as active.
        return instance != null && instance.toString().equals(state.necklace()) ? 1F : 0F;
    }

    public static void applyPose(HumanoidModel<?> model, LivingEntity entity) {
        if (!entity.isUsingItem() || !(entity.getUseItem().getItem() instanceof NecklaceOfTutankhamunItem)) return;
        // Arms reach the pose over 8 ticks of use; the ritual wobble is scaled by the same factor
        // and applied in opposite directions to the two arms.
        float raise = Mth.clamp(entity.getTicksUsingItem() / 8F, 0F, 1F);
        float ritual = Mth.sin(entity.tickCount * 0.9F) * 0.025F * raise;
        model.rightArm.xRot = Mth.lerp(raise, model.rightArm.xRot, -1.25F + ritual);
        model.rightArm.yRot = Mth.lerp(raise, model.rightArm.yRot, -0.42F);
        model.rightArm.zRot = 0F;
        model.leftArm.xRot = Mth.lerp(raise, model.leftArm.xRot, -1.25F - ritual);
        model.leftArm.yRot = Mth.lerp(raise, model.leftArm.yRot, 0.42F);
        model.leftArm.zRot = 0F;
    }

    public static void renderHud(GuiGraphics graphics, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (!active() || mc.player == null || mc.options.hideGui) return;
        SeekerHud.Layout layout = SeekerHud.layout(graphics.guiWidth(), graphics.guiHeight(), mc.font.lineHeight,
                ClientHudState.isActionbarVisible());
        int width = 110;
        // Centres the 110 px bar horizontally.
        int x = (graphics.guiWidth() - width) / 2;
        // Sit higher while the heart HUD is shown.
        int y = layout.topY() - (HeartClient.hudVisible() ? 40 : 15);
        var icon = ModItems.NECKLACE_OF_TUTANKHAMUN.get().getDefaultInstance();
        graphics.renderItem(icon, x - 18, y - 5);
        // Duration is floored at 1 to avoid dividing by zero; 300 remaining of 600 fills 55 px.
        float fraction = Mth.clamp((float) state.remaining() / Math.max(1, state.duration()), 0F, 1F);
        // Under 100 remaining ticks the border toggles every 250 ms.
        boolean flash = state.remaining() < 100 && (System.currentTimeMillis() / 250L % 2L == 0L);
        graphics.fill(x - 1, y - 1, x + width + 1, y + 6, flash ? 0xFF2E8A50 : 0xFF0E3A20);
        graphics.fill(x, y, x + width, y + 5, 0xFF061A0E);
        graphics.fill(x, y, x + Math.round(width * fraction), y + 5, 0xFF5CFF9A);
        graphics.fill(x, y, x + Math.round(width * fraction), y + 1, 0x60FFFFFF);
        String[] commands = {"FOLLOW", "GUARD", "ATTACK", "HOLD"};
        var title = Component.translatable("hud.huntik.necklace", state.count(), state.cap());
        graphics.drawString(mc.font, title, x, y - 10, 0xFF9CFFC0, true);
        // An out-of-range command index is clamped to the first or last label. Remaining ticks are
        // shown as whole seconds at 20 per second, so 310 shows "15s".
        String command = commands[Mth.clamp(state.command(), 0, commands.length - 1)] + "  "
                + Math.max(0, state.remaining() / 20) + "s";
        graphics.drawString(mc.font, command, x + width - mc.font.width(command), y - 10, 0xFFDDDDDD, true);
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Draws only once per frame, after entities, and skips all work when no marks exist.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || MARKS.isEmpty()) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) {
            MARKS.clear();
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();
        var camera = event.getCamera().getPosition();
        var source = FxBufferSource.get();
        var sheet = source.getBuffer(FxGeometry.glow());
        var pose = event.getPoseStack();
        pose.pushPose();
        var last = pose.last();
        Iterator<Map.Entry<Integer, Mark>> iterator = MARKS.entrySet().iterator();
        while (iterator.hasNext()) {
            var markEntry = iterator.next();
            Mark mark = markEntry.getValue();
            float age = now - mark.start + partial;
            // Marks stay two ticks past their duration before they are removed.
            if (age > mark.ticks + 2) {
                iterator.remove();
                continue;
            }
            var entity = mc.level.getEntity(markEntry.getKey());
            // A mark whose entity is not loaded is skipped but kept until it expires.
            if (entity == null) continue;
            // Interpolated to the partial tick, placed 0.35 above the hitbox top and made
            // camera-relative for the pose stack.
            Vec3 center = new Vec3(Mth.lerp(partial, entity.xo, entity.getX()),
                    Mth.lerp(partial, entity.yo, entity.getY()) + entity.getBbHeight() + 0.35,
                    Mth.lerp(partial, entity.zo, entity.getZ())).subtract(camera);
            // Ring radius follows the hitbox width; a width of 0.6 gives 0.52.
            float spread = entity.getBbWidth() * 0.45F + 0.25F;
            switch (mark.kind) {
                case NullifierControlFxPayload.CONTROLLED -> {
                    // Two fading rings above the head and a short pale spike.
                    float fade = Mth.clamp((mark.ticks - age) / 60F, 0.25F, 1F);
                    FxGeometry.ring(sheet, last, center, new Vec3(0, 1, 0), spread, 0.06,
                            FxGeometry.scaled(GREEN, 0.85F * fade), 32);
                    FxGeometry.ring(sheet, last, center.add(0, 0.05 * Mth.sin(age * 0.2F), 0), new Vec3(0, 1, 0),
                            spread * 0.55, 0.04, FxGeometry.scaled(PALE, 0.60F * fade), 24);
                    FxGeometry.shard(sheet, last, center.add(0, 0.15, 0), center.add(0, 0.45, 0), 0.07,
                            FxGeometry.scaled(GREEN, fade), FxGeometry.FULL_BRIGHT);
                }
                case NullifierControlFxPayload.REBOUND -> {
                    // An expanding, fading ring.
                    float progress = age / Math.max(1, mark.ticks);
                    FxGeometry.ring(sheet, last, center.add(0, -0.2, 0), new Vec3(0, 1, 0),
                            spread * (1.0 + progress * 1.5), 0.05, FxGeometry.scaled(GREEN, 1F - progress), 32);
                }
                case NullifierControlFxPayload.SUPPRESSED -> {
                    // Brightness pulses between 0.4 and 0.8.
                    float pulse = 0.4F + 0.4F * Mth.abs(Mth.sin(age * 0.7F));
                    FxGeometry.ring(sheet, last, center, new Vec3(0, 1, 0), spread, 0.05,
                            FxGeometry.scaled(GREEN, pulse), 24);
                }
                case NullifierControlFxPayload.RELEASED -> {
                    // Same expanding ring as kind 3, with fewer segments.
                    float progress = age / Math.max(1, mark.ticks);
                    FxGeometry.ring(sheet, last, center.add(0, -0.2, 0), new Vec3(0, 1, 0),
                            spread * (1.0 + progress * 1.5), 0.05, FxGeometry.scaled(GREEN, 1F - progress), 10);
                }
                default -> {
                }
            }
        }
        pose.popPose();
        // Flushes all marks drawn this frame in a single batch.
        source.endBatch(FxGeometry.glow());
    }
}
