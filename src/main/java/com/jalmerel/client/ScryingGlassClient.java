/*
 * Keeps the client's copy of scrying-glass state, set from the payloads passed to view and sync,
 * and uses it to draw three things while the local player is using the glass. applyPose bends the
 * arm on the humanoid model, onRenderHand replaces the first-person held item with a copy that
 * slides up until it reaches eye level, and renderHud draws the lens, its glow and the prophecy
 * text. Every ramp is driven by ticks of item use: the hand slides over six ticks and the lens
 * fades in over ticks four to eight. The revealed, identified and milestone getters expose the
 * synced state to other callers.
 */
package com.jalmerel.client;

import com.jalmerel.item.NostradamusScryingGlassItem;
import com.jalmerel.network.ProphecySyncPayload;
import com.jalmerel.network.ScryingViewPayload;
import com.jalmerel.prophecy.ProphecyDefinition;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/** Client side of the scrying glass: fullscreen HUD, hand model and arm pose. */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class ScryingGlassClient {
    private static final ResourceLocation LENS =
            ResourceLocation.fromNamespaceAndPath("huntik", "textures/misc/scrying_glass_lens.png");
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("huntik", "textures/misc/scrying_glass_moonlight.png");
    /**
     * Style for glyphs not yet open, switching them to the alt font in the default namespace; open
     * glyphs use the normal font.
     */
    private static final Style GLYPHS =
            Style.EMPTY.withFont(ResourceLocation.withDefaultNamespace("alt"));
    /** Ticks for the glass to slide up into view after the player starts to use it. */
    private static final int RAISE = 6;

    /**
     * Holds OFF until the first view payload replaces it.
     */
    private static ScryingViewPayload view = ScryingViewPayload.OFF;
    private static List<ProphecySyncPayload.Entry> revealed = List.of();
    private static boolean identified;
    private static Set<String> milestones = Set.of();

    private ScryingGlassClient() {
    }

    public static void view(ScryingViewPayload payload) {
        view = payload;
    }

    public static void sync(ProphecySyncPayload payload) {
        // Immutable copies are kept, so later changes to the payload's collections do not reach
        // the getters; List.copyOf and Set.copyOf reject null elements.
        revealed = List.copyOf(payload.revealed());
        identified = payload.glassIdentified();
        milestones = Set.copyOf(payload.milestones());
    }

    public static boolean hasMilestone(String attunement) {
        return milestones.contains(attunement);
    }

    public static List<ProphecySyncPayload.Entry> revealed() {
        return revealed;
    }

    public static boolean identified() {
        return identified;
    }

    /**
     * The null check lets callers pass Minecraft's player while it is still absent.
     */
    private static boolean viewing(LivingEntity entity) {
        return entity != null && entity.isUsingItem()
                && entity.getUseItem().getItem() instanceof NostradamusScryingGlassItem;
    }

    private static float raise(LivingEntity entity, float partialTick) {
        // Adding partialTick smooths the value between ticks; e.g. 3 ticks plus 0 gives 3 / 6 =
        // 0.5, and the clamp holds it at 1 after six ticks.
        return Mth.clamp((entity.getTicksUsingItem() + partialTick) / RAISE, 0.0F, 1.0F);
    }

    /** Raises the arm holding the glass toward the eye, following the head. */
    public static void applyPose(HumanoidModel<?> model, LivingEntity entity) {
        if (!viewing(entity)) {
            return;
        }
        // Whole ticks only here, as the model pose gets no partial tick.
        float raise = raise(entity, 0.0F);
        boolean usingRight = (entity.getUsedItemHand() == InteractionHand.MAIN_HAND)
                == (entity.getMainArm() == HumanoidArm.RIGHT);
        ModelPart arm = usingRight ? model.rightArm : model.leftArm;
        float side = usingRight ? 1.0F : -1.0F;
        // The target pitch follows the head's pitch minus a fixed offset, with a further offset
        // while crouching, clamped to -2.4 to 3.3 radians.
        float held = Mth.clamp(model.head.xRot - 1.9198622F
                        - (entity.isCrouching() ? 0.2617994F : 0.0F),
                -2.4F, 3.3F);
        // Blending from the rotation the arm already holds makes the result depend on the pose set
        // before this call; at raise 1 the targets take over entirely.
        arm.xRot = Mth.lerp(raise, arm.xRot, held);
        // Yaw tracks the head, nudged outward by side so the left and right arms mirror.
        arm.yRot = Mth.lerp(raise, arm.yRot, model.head.yRot - 0.2617994F * side);
        arm.zRot = Mth.lerp(raise, arm.zRot, 0.0F);
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Only the hand that is using the glass is replaced; the other hand renders as usual.
        if (!viewing(player) || event.getHand() != player.getUsedItemHand()) {
            return;
        }
        // Full takeover: no vanilla item in front of the eye while the glass is raised.
        event.setCanceled(true);
        float raise = raise(player, event.getPartialTick());
        // Once fully raised the hand stays cancelled with nothing drawn in its place.
        if (raise >= 1.0F) {
            return;
        }
        boolean usingRight = (player.getUsedItemHand() == InteractionHand.MAIN_HAND)
                == (player.getMainArm() == HumanoidArm.RIGHT);
        float side = usingRight ? 1.0F : -1.0F;
        // Smoothstep easing: it equals raise at 0, 0.5 and 1 but starts and ends slowly, e.g.
        // raise 0.25 gives 0.15625.
        float eased = raise * raise * (3.0F - 2.0F * raise);
        PoseStack pose = event.getPoseStack();
        // Push and pop keep the translate and scale from leaking into the rest of the hand pass.
        pose.pushPose();
        // Slide up until the glass sits at eye level, right under the lens.
        pose.translate(Mth.lerp(eased, 0.42F * side, 0.0F),
                Mth.lerp(eased, -0.42F, -0.02F),
                Mth.lerp(eased, -0.8F, -0.3F));
        // The glass grows from 0.3 to 0.36 scale as it rises.
        float scale = Mth.lerp(eased, 0.3F, 0.36F);
        pose.scale(scale, scale, scale);
        ItemStack used = player.getUseItem();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getItemRenderer().renderStatic(used, ItemDisplayContext.NONE,
                event.getPackedLight(), OverlayTexture.NO_OVERLAY, pose,
                event.getMultiBufferSource(), minecraft.level, 0);
        pose.popPose();
    }

    public static void renderHud(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // hideGui hides the whole overlay, lens included.
        if (!viewing(player) || minecraft.options.hideGui) {
            return;
        }
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        // The lens fades in after the first four ticks of use.
        float raise = Mth.clamp((player.getTicksUsingItem() + partialTick - 4.0F) / 4.0F, 0.0F, 1.0F);
        // E.g. 6 ticks with partialTick 0 gives (6 - 4) / 4 = 0.5; before tick four raise is 0 and
        // nothing is drawn.
        if (raise <= 0.0F) {
            return;
        }
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        boolean firstPerson = minecraft.options.getCameraType() == CameraType.FIRST_PERSON;
        // Seconds of entity age, driving the glow pulse and the glyph wriggle.
        float time = (player.tickCount + partialTick) / 20.0F;
        int state = view.state();

        // Lens, glow and side shading draw only in first person; the text further down draws in
        // every camera mode.
        if (firstPerson) {
            // Lens scaled up so it runs off the screen edges.
            int size = (int) (height * 1.08F);
            // The lens is taller than the screen, so these offsets can go negative, e.g. height
            // 240 gives size 259 and lensY -9.
            int lensX = (width - size) / 2;
            int lensY = (height - size) / 2;
            RenderSystem.enableBlend();
            // While aligning, charge is progress over max, with max floored at 1 so a zero max
            // cannot divide by zero, and pulse swings between 0.1 and 1; REVEALED and KNOWN use
            // full charge and a steady 0.7.
            if (state == ScryingViewPayload.ALIGNING || state == ScryingViewPayload.REVEALED || state == ScryingViewPayload.KNOWN) {
                float charge = state == ScryingViewPayload.ALIGNING
                        ? (float) view.progress() / Math.max(1, view.max()) : 1.0F;
                float pulse = state == ScryingViewPayload.ALIGNING
                        ? 0.55F + 0.45F * Mth.sin(time * 2.6F) : 0.7F;
                // Example: aligning at half charge at the top of the pulse gives an alpha of raise
                // * (0.18 + 0.16) * 1 = 0.34 * raise.
                graphics.setColor(1.0F, 1.0F, 1.0F, raise * (0.18F + 0.32F * charge) * pulse);
                graphics.blit(GLOW, lensX, lensY, 0.0F, 0.0F, size, size, size, size);
            }
            graphics.setColor(1.0F, 1.0F, 1.0F, raise);
            graphics.blit(LENS, lensX, lensY, 0.0F, 0.0F, size, size, size, size);
            // lensX is positive only when the screen is wider than the lens square.
            if (lensX > 0) {
                // Darken the screen on both sides of the lens.
                int dark = (int) (raise * 255.0F) << 24;
                // Black with alpha raise * 255 in the top byte, so the sides darken as the lens
                // fades in.
                graphics.fill(0, 0, lensX, height, dark);
                graphics.fill(lensX + size, 0, width, height, dark);
            }
            // setColor tints every later blit, so it is reset to white before leaving.
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
        }

        // No text without a prophecy path and a positive line count, or in the NONE and LENS
        // states.
        if (view.prophecy().isEmpty() || view.lines() <= 0
                || state == ScryingViewPayload.NONE || state == ScryingViewPayload.LENS) {
            return;
        }
        // reveal sweeps from 0 to 1 while aligning; states not named here get 0, so no glyph
        // opens.
        float reveal = switch (state) {
            case ScryingViewPayload.ALIGNING -> (float) view.progress() / Math.max(1, view.max());
            case ScryingViewPayload.REVEALED, ScryingViewPayload.KNOWN -> 1.0F;
            default -> 0.0F;
        };
        drawWriting(graphics, minecraft.font, view.prophecy(), view.lines(),
                reveal, time, raise, width / 2, height / 2);
    }

    private static void drawWriting(GuiGraphics graphics, Font font, String path, int lines,
            float progress, float time, float raise, int cx, int cy) {
        // Translation keys hang off the prophecy's lang base: .title and .line1 up to .line plus
        // the line count.
        String keyBase = ProphecyDefinition.langBase(path);
        int lineHeight = 13;
        // Centers the block on cy with 13 pixel lines, e.g. 4 lines around cy 120 start at 94.
        int top = cy - lines * lineHeight / 2;
        // The title appears only once the reveal is complete, 20 pixels above the first line.
        if (progress >= 1.0F) {
            MutableComponent title = Component.translatable(keyBase + ".title");
            graphics.drawString(font, title, cx - font.width(title) / 2, top - 20,
                    alpha(0xF2D27A, raise), true);
        }
        for (int line = 0; line < lines; line++) {
            String text = I18n.get(keyBase + ".line" + (line + 1));
            int left = cx - font.width(text) / 2;
            int y = top + line * lineHeight;
            for (int i = 0; i < text.length(); i++) {
                char glyph = text.charAt(i);
                if (glyph == ' ') {
                    continue;
                }
                // Each glyph opens at its own point in the sweep, so the reveal wipes across.
                int hash = (i * 73 + line * 151 + 17) % 100;
                float threshold = hash / 100.0F * 0.8F;
                boolean open = progress >= threshold + 0.2F;
                // Each glyph's x is the width of the text before it, spaces included, so glyphs
                // sit where the whole centered string would put them.
                int x = left + font.width(text.substring(0, i));
                String cipher = String.valueOf(glyph);
                // Open glyphs draw in the normal font with a shadow; closed ones draw in GLYPHS
                // without one.
                if (open) {
                    graphics.drawString(font, cipher, x, y, alpha(0xF4F6FF, raise), true);
                } else if (progress < 0.05F && hash % 4 == 0) {
                    continue; // Some glyphs stay blank at the very start.
                } else {
                    // Scrambled glyphs wriggling in place until they open.
                    float wriggle = 1.0F - Mth.clamp(progress / Math.max(0.01F, threshold + 0.2F), 0.0F, 1.0F);
                    // wriggle falls from 1 at progress 0 to 0 as the glyph opens, shrinking
                    // horizontal jitter of up to 4 pixels and vertical jitter of up to 3 plus a
                    // fixed hash offset of -3 to 3.
                    int jitterX = Math.round(Mth.sin(time * 2.1F + i * 0.9F + line) * 4.0F * wriggle);
                    int jitterY = Math.round(Mth.cos(time * 1.7F + i * 1.3F) * 3.0F * wriggle)
                                  + (int) ((hash % 7 - 3) * wriggle);
                    // Closed-glyph alpha rises from 0.45 to 0.85 of raise as wriggle falls.
                    graphics.drawString(font, Component.literal(cipher).withStyle(GLYPHS),
                            x + jitterX, y + jitterY,
                            alpha(0x9FB4D8, raise * (0.45F + 0.4F * (1.0F - wriggle))), false);
                    // The trail shows only while wriggle is above 0.6 and on every third hash,
                    // mirrored horizontally from the glyph's jitter.
                    if (wriggle > 0.6F && hash % 3 == 0) { // A ghost trail sells the motion.
                        graphics.drawString(font, Component.literal(cipher).withStyle(GLYPHS),
                                x - jitterX * 2 + 3, y + jitterY + 4,
                                alpha(0x7A8FB8, raise * 0.3F), false);
                    }
                }
            }
        }
    }

    private static int alpha(int rgb, float raise) {
        // Puts raise * 255 in the alpha byte, floored at 4 and capped at 255, e.g. raise 0.5 gives
        // 127.
        return (Mth.clamp((int) (raise * 255.0F), 4, 255) << 24) | rgb;
    }
}
