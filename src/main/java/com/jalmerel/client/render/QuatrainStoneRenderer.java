/*
 * Renders the lines of a quatrain stone's prophecy as floating, camera-facing glyph text above the
 * block. The text bobs over time. The line count comes from which consecutive translation keys
 * exist under the prophecy's lang base. Every line is drawn twice: once as the brighter main text
 * and once as a fainter, further-shifted echo pushed slightly back.
 */
package com.jalmerel.client.render;

import com.jalmerel.block.entity.QuatrainStoneBlockEntity;
import com.jalmerel.prophecy.ProphecyDefinition;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

public final class QuatrainStoneRenderer implements BlockEntityRenderer<QuatrainStoneBlockEntity> {
    /**
     * Text is drawn in the "alt" font of the default namespace, not the normal font.
     */
    private static final Style GLYPHS = Style.EMPTY.withFont(ResourceLocation.withDefaultNamespace("alt"));
    /**
     * Scales font pixels to world units. It is negated on Y in render because font coordinates
     * grow downward.
     */
    private static final float SCALE = 0.0115f;

    public QuatrainStoneRenderer(BlockEntityRendererProvider.Context ignored) {}

    @Override
    public void render(QuatrainStoneBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        if (be.getLevel() == null) return;
        String key = ProphecyDefinition.langBase(be.prophecyId());
        int lines = 0;
        while (lines < 8 && I18n.exists(key + ".line" + (lines + 1))) lines++;
        if (lines == 0) return;
        // Game ticks plus partial tick, divided by 20, gives seconds for the sine animations.
        float time = (be.getLevel().getGameTime() + partial) / 20f;
        Font font = mc.font;
        pose.pushPose();
        // The block centre is lifted 1.55 up and bobbed by ±0.04 at 0.8 rad/s.
        pose.translate(0.5, 1.55 + Mth.sin(time * 0.8f) * 0.04, 0.5);
        pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        pose.scale(SCALE, -SCALE, SCALE);
        for (int layer = 0; layer < 2; layer++) {
            for (int i = 0; i < lines; i++) {
                Component text = Component.literal(I18n.get(key + ".line" + (i + 1))).withStyle(GLYPHS);
                float x = -font.width(text) / 2f + Mth.sin(time * 1.3f + i * 1.7f + layer * 2f) * (layer == 0 ? 3f : 7f);
                // Lines are centred vertically around the origin: with 4 lines, i = 0..3 gives y =
                // -22, -11, 0, 11, and the echo layer adds another 4 ±2.
                float y = (i - lines / 2f) * 11f + (layer == 0 ? 0f : 4f + Mth.cos(time + i) * 2f);
                // The main layer's alpha pulses between 0.44 and 0.80, which is 112 to 204 after
                // scaling to 0–255. The echo stays fixed at 0.22, which is 56.
                float alpha = layer == 0 ? 0.62f + 0.18f * Mth.sin(time * 2f + i) : 0.22f;
                // The alpha byte is shifted into the top 8 bits and OR-ed with the layer's fixed
                // RGB.
                int color = ((int) (alpha * 255f)) << 24 | (layer == 0 ? 0xB8CCF0 : 0x8EA4D4);
                pose.pushPose();
                // Shifts the echo layer 2 font units (0.023 blocks) along the rotated depth axis
                // to separate it from the main layer.
                pose.translate(0f, 0f, layer * 2f);
                font.drawInBatch(text, x, y, color, false, pose.last().pose(), buffer,
                        Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
                pose.popPose();
            }
        }
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(QuatrainStoneBlockEntity be) {
        // Widens the cull box 2.5 blocks on each horizontal side and 2.5 blocks upward, so the
        // text above the block is not culled while it is on screen.
        return new AABB(be.getBlockPos()).inflate(2.5, 0, 2.5).expandTowards(0, 2.5, 0);
    }
}
