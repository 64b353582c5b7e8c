/*
 * Drives the client-side Mjolnir effects from server state payloads and client ticks. `state`
 * records each active spin in `SPINS`, keyed by the spinner's entity id, and maps any assistant's
 * id to that spinner in `ASSISTS`. The pose, first-person and HUD renderers read these maps each
 * frame. `clientTicks` is the shared clock for spin phase, lift timing and flashing. `shake` is
 * raised by `shake(float)`, decays every tick and offsets the camera until it falls below 0.01.
 * The tick handler clears all maps when no level is loaded and every 40 ticks drops spins and
 * lifts whose entity is gone.
 */
package com.jalmerel.client;

import com.jalmerel.artifact.mjolnir.MjolnirArtifact;
import com.jalmerel.artifact.mjolnir.MjolnirCharge;
import com.jalmerel.network.MjolnirStatePayload;
import com.jalmerel.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side Mjolnir feedback:
 * <ul>
 *   <li>Whirl poses for the spinning player and their assistant, and a first-person
 *       whirl that replaces the rendered hands.</li>
 *   <li>Local HUD: Kinetic Charge % and lifecycle labels.</li>
 *   <li>Camera shake.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class MjolnirClient {
    /**
     * Spin state per primary spinner's entity id, replaced by each payload for that spinner.
     */
    private static final Map<Integer, Spin> SPINS = new HashMap<>();
    /**
     * Assistant entity id mapped to the primary spinner's id; each primary has at most one
     * assistant here, because `state` removes the old mapping before adding the new one.
     */
    private static final Map<Integer, Integer> ASSISTS = new HashMap<>();
    /**
     * Entity id mapped to the `clientTicks` value when the entity started holding Mjolnir outside
     * any spin; it drives the short lift animation in `applyPose`.
     */
    private static final Map<Integer, Long> LIFTED = new HashMap<>();
    private static float shake;
    private static long clientTicks;

    /**
     * `state` and `charge` come straight from the payload; `since` is the client tick when this
     * spin was first seen, so the whirl phase stays continuous across later updates.
     */
    private record Spin(int state, int charge, int assistant, String assistantName, boolean master, long since) {}

    private MjolnirClient() {
    }

    public static void state(MjolnirStatePayload payload) {
        // A negative state ends the spin: the primary's entry and every assistant mapping that
        // points at it are dropped.
        if (payload.state() < 0) {
            SPINS.remove(payload.primary());
            ASSISTS.values().removeIf(primary -> primary == payload.primary());
            if (payload.assistant() >= 0) ASSISTS.remove(payload.assistant());
            return;
        }
        Spin previous = SPINS.get(payload.primary());
        SPINS.put(payload.primary(), new Spin(payload.state(), payload.charge(), payload.assistant(),
                payload.assistantName(), payload.master(),
                previous == null ? clientTicks : previous.since));
        // Clears the previous assistant mapping first, so an assistant who was replaced stops
        // whirling.
        ASSISTS.values().removeIf(primary -> primary == payload.primary());
        if (payload.assistant() >= 0) ASSISTS.put(payload.assistant(), payload.primary());
    }

    public static void shake(float amount) {
        // Keeps the stronger of the current and the new shake, clamped to 0..1, so a weak hit
        // cannot cut short a strong one.
        shake = Math.max(shake, Mth.clamp(amount, 0F, 1F));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        clientTicks++;
        // Decays shake by 18% per tick; starting from 1.0 it falls below the 0.01 cutoff after 24
        // ticks.
        shake *= 0.82F;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            SPINS.clear();
            ASSISTS.clear();
            LIFTED.clear();
        } else if (clientTicks % 40 == 0L) {
            SPINS.keySet().removeIf(id -> mc.level.getEntity(id) == null);
            LIFTED.keySet().removeIf(id -> mc.level.getEntity(id) == null);
        }
    }

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (shake < 0.01F) return;
        float time = (float) (clientTicks + event.getPartialTick());
        // Uses a different frequency on each axis so pitch, yaw and roll never move in step; at
        // full shake the peaks are 2.2, 1.6 and 1.4.
        event.setPitch(event.getPitch() + Mth.sin(time * 3.1F) * 2.2F * shake);
        event.setYaw(event.getYaw() + Mth.cos(time * 2.7F) * 1.6F * shake);
        event.setRoll(event.getRoll() + Mth.sin(time * 4.3F) * 1.4F * shake);
    }

    private static float phase(Spin spin, float partialTick) {
        float normalized = spin.charge / 100F;
        // Speed rises linearly from 0.25 rad per tick at charge 0 to 1.15 at charge 100; at charge
        // 50 it is 0.70, so 20 ticks after the start the phase is 14 rad.
        float speed = 0.25F + normalized * 0.90F;
        return (clientTicks - spin.since + partialTick) * speed;
    }

    /**
     * Pose priority: the entity's own spin, then the spin it assists, lagging 0.35 rad behind,
     * then the holding poses. Returns early without changes if no Mjolnir is held.
     */
    public static void applyPose(HumanoidModel<?> model, LivingEntity entity) {
        float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        Spin spin = SPINS.get(entity.getId());
        Integer assistedPrimary = ASSISTS.get(entity.getId());
        if (spin != null) {
            whirl(model, spin, partialTick, 0F);
            return;
        }
        Spin assistedSpin = assistedPrimary == null ? null : SPINS.get(assistedPrimary);
        if (assistedSpin != null) {
            whirl(model, assistedSpin, partialTick, 0.35F);
            return;
        }

        InteractionHand hand = MjolnirArtifact.heldHand(entity);
        if (hand == null) {
            // Forgets the lift start so the lift plays again the next time the weapon is drawn.
            LIFTED.remove(entity.getId());
            return;
        }
        boolean heldArmIsMain = hand == InteractionHand.MAIN_HAND;
        // The weapon is in the right hand when it is in the main hand of a right-handed entity or
        // in the off hand of a left-handed one; `side` mirrors yaw and roll for the left case.
        boolean inRightHand = heldArmIsMain == (entity.getMainArm() == HumanoidArm.RIGHT);
        ModelPart heldArm = inRightHand ? model.rightArm : model.leftArm;
        ModelPart support = inRightHand ? model.leftArm : model.rightArm;
        float side = inRightHand ? 1F : -1F;

        if (entity.isUsingItem() && MjolnirArtifact.isMjolnir(entity.getUseItem())) {
            // Blends from the animated angle toward the raised-use pose over the first 10 ticks of
            // use.
            float progress = Mth.clamp((entity.getTicksUsingItem() + partialTick) / 10F, 0F, 1F);
            heldArm.xRot = Mth.lerp(progress, heldArm.xRot, -1.05F);
            heldArm.yRot = Mth.lerp(progress, heldArm.yRot, -0.35F * side);
            support.xRot = Mth.lerp(progress, support.xRot, -1.0F);
            support.yRot = Mth.lerp(progress, support.yRot, 0.55F * side);
            return;
        }

        long since = LIFTED.computeIfAbsent(entity.getId(), ignored -> clientTicks);
        // `ready` runs from 0 to 1 over 14 ticks. At 0.5 the lift is sin(π/2)·0.5 = 0.5, giving an
        // xRot of lerp(0.5, -0.65, 0.1) = -0.275.
        float ready = (clientTicks - since + partialTick) / 14F;
        if (ready < 1F) {
            float lift = Mth.sin(ready * (float) Math.PI) * (1F - ready);
            heldArm.xRot = Mth.lerp(ready, -0.2F - lift * 0.9F, 0.1F);
            heldArm.zRot = 0.06F * side;
            return;
        }
        // Once the lift is over, keeps a quarter of the walking swing on the held arm so it stays
        // mostly still, and pulls the support arm across.
        heldArm.xRot = heldArm.xRot * 0.25F + 0.08F;
        heldArm.yRot = 0F;
        heldArm.zRot = 0.05F * side;
        support.xRot = support.xRot * 0.50F - 0.25F;
        support.yRot = 0.30F * side;
    }

    private static void whirl(HumanoidModel<?> model, Spin spin, float partialTick, float armOffset) {
        float phase = phase(spin, partialTick) - armOffset;
        // While waiting for an assistant both arms hold a raised pose with a small opposite
        // tremble of ±0.05 rad instead of circling.
        if (spin.state == MjolnirCharge.State.WAITING_FOR_ASSIST.ordinal()) {
            float subtle = Mth.sin((clientTicks + partialTick) * 2.3F) * 0.05F;
            model.rightArm.xRot = -1.7F + subtle;
            model.leftArm.xRot = -1.7F - subtle;
            model.rightArm.yRot = -0.30F;
            model.leftArm.yRot = 0.30F;
            return;
        }
        // Swing on pitch and lift on roll use sine and cosine of the same phase, so the raised
        // hands trace a circle overhead while the body twists with them.
        float swing = Mth.sin(phase) * 0.45F;
        float lift = Mth.cos(phase) * 0.35F;
        model.rightArm.xRot = -2.55F + swing;
        model.leftArm.xRot = -2.55F + swing;
        model.rightArm.zRot = 0.15F + lift;
        model.leftArm.zRot = -0.15F + lift;
        model.rightArm.yRot = -0.10F;
        model.leftArm.yRot = 0.10F;
        model.body.yRot = Mth.sin(phase) * 0.12F;
    }

    /**
     * A visible first-person whirl. While a spin is active the hands are not rendered; the
     * weapon is drawn once, spinning in front of the camera.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        Spin spin = SPINS.get(player.getId());
        Integer primary = ASSISTS.get(player.getId());
        if (spin == null && primary != null) spin = SPINS.get(primary);
        if (spin == null) return;

        // Cancels rendering of both hands, but draws the weapon only on the main-hand event, so it
        // appears once.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        ItemStack stack = MjolnirArtifact.isMjolnir(player.getMainHandItem()) ? player.getMainHandItem()
                : MjolnirArtifact.isMjolnir(player.getOffhandItem()) ? player.getOffhandItem()
                : new ItemStack(ModItems.MJOLNIR.get());
        float phase = phase(spin, event.getPartialTick());
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(0F, -0.08F, -1.15F);
        if (spin.state != MjolnirCharge.State.WAITING_FOR_ASSIST.ordinal()) pose.mulPose(Axis.ZP.rotation(phase));
        // Applied after the rotation, this offset makes the weapon orbit the pivot at 0.12 blocks
        // rather than spin in place; the scale comes after, so the radius is unscaled.
        pose.translate(0F, 0.12F, 0F);
        pose.scale(0.30F, 0.30F, 0.30F);
        Minecraft mc = Minecraft.getInstance();
        mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.NONE, event.getPackedLight(),
                OverlayTexture.NO_OVERLAY, pose, event.getMultiBufferSource(), mc.level, 0);
        pose.popPose();
    }

    public static void renderHud(GuiGraphics graphics, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.options.hideGui) return;
        Spin spin = SPINS.get(player.getId());
        boolean assisting = false;
        // An assistant sees only the assisting label plus the shared charge bar, and only while
        // their primary still has a spin.
        if (spin == null && ASSISTS.containsKey(player.getId())) {
            spin = SPINS.get(ASSISTS.get(player.getId()));
            assisting = spin != null;
        }
        if (spin == null) return;

        // The text block sits 14 px right of and below the screen centre.
        int x = graphics.guiWidth() / 2 + 14;
        int y = graphics.guiHeight() / 2 + 14;
        var font = mc.font;
        if (assisting) {
            graphics.drawString(font, Component.translatable("hud.huntik.mjolnir.assisting"), x, y, 0xFF9FD4FF, true);
        } else {
            graphics.drawString(font, Component.translatable("hud.huntik.mjolnir.title"), x, y, 0xFFF2C84A, true);
            graphics.drawString(font, spin.assistant >= 0 ? Component.translatable("hud.huntik.mjolnir.assist",
                    spin.assistantName) : spin.master ? Component.translatable("hud.huntik.mjolnir.master")
                    : Component.translatable("hud.huntik.mjolnir.alone"), x, y + 10,
                    spin.assistant >= 0 || spin.master ? 0xFF9FD4FF : 0xFFAAAAAA, true);
            // Moves the charge line and bar down past the extra partner line.
            y += 10;
        }

        int displayedCharge = spin.charge;
        boolean full = spin.state == MjolnirCharge.State.FULL.ordinal();
        graphics.drawString(font, Component.translatable("hud.huntik.mjolnir.charge", displayedCharge),
                x, y + 10, full ? 0xFFFFFFFF : 0xFFD8E6FF, true);

        int width = 60;
        // A 60 px bar; a charge of 42 fills (int) 25.2 = 25 px.
        int filled = (int) (width * displayedCharge / 100F);
        graphics.fill(x, y + 20, x + width, y + 23, 0x88000000);
        // At full charge the fill alternates between two colours every 3 client ticks; otherwise
        // it steps colour at charges 25 and 75.
        int fillColour = full ? ((clientTicks / 3L & 1L) == 0L ? 0xFFFFFFFF : 0xFF9FD4FF)
                : displayedCharge >= 75 ? 0xFFBFE4FF : displayedCharge >= 25 ? 0xFF6FB6FF : 0xFF4A78B0;
        graphics.fill(x, y + 20, x + filled, y + 23, fillColour);
        // For a solo, non-master spinner a marker is drawn at a quarter of the bar width, 15 px.
        if (!assisting && !spin.master && spin.assistant < 0) {
            graphics.fill(x + width / 4, y + 19, x + width / 4 + 1, y + 24, 0xFFF2C84A);
        }
    }
}
