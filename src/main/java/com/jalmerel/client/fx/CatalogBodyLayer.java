/*
 * Redraws parts of the parent humanoid model, inflated and tinted, to show spell effects on a
 * living entity. render first lays a mask texture over head and hat, then, for visible entities
 * only, draws a shell over all six body parts for each of five aura spells and a swirl over the
 * main arm for each of four guard spells. Stone guards also get two cobblestone plates. Each
 * effect's strength comes from the entity's aura for that spell, and effects at or below 0.01 are
 * skipped. Every draw briefly changes fields on the shared model parts and restores the saved
 * values before returning, because the model and later layers still use them.
 */
package com.jalmerel.client.fx;

import com.jalmerel.client.SpellAuraClient;
import com.jalmerel.network.SpellAuraPayload;
import com.jalmerel.spell.SpellDefinition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * Catalog effects drawn onto the humanoid model: the head mask, energy shells
 * over the body, colored hand guards and the cobblestone gauntlet.
 */
public final class CatalogBodyLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    /**
     * Packed light with both block and sky light at 240, the maximum, so glows ignore world
     * lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    public CatalogBodyLayer(final RenderLayerParent<T, M> parent) {
        super(parent);
    }

    /**
     * The aura id is SPELL_BASE plus the spell's ordinal; a missing aura counts as strength 0.
     */
    private static float strength(final SpellDefinition definition,
                                  final LivingEntity entity, final float partialTick) {
        final SpellAuraClient.Aura aura =
                SpellAuraClient.aura(SpellAuraPayload.SPELL_BASE + definition.ordinal(), entity);
        return aura == null ? 0 : CatalogAuraRenderer.strength(aura, partialTick);
    }

    @Override
    public void render(final PoseStack stack, final MultiBufferSource source, final int light,
                       final T entity, final float limbSwing, final float swingAmount,
                       final float partialTick, final float ageInTicks,
                       final float netHeadYaw, final float headPitch) {
        final M model = getParentModel();
        // Mask: head and hat re-rendered slightly inflated with the mask texture.
        final SpellFxClient.Mask mask = SpellFxClient.maskOf(entity);
        // A tint of -1 is opaque white, so the mask texture keeps its own colors; the 1.03 scale
        // keeps it just outside the skin.
        if (mask != null && !entity.isInvisible()) {
            final VertexConsumer masked = source.getBuffer(RenderType.entityTranslucent(mask.texture()));
            renderScaled(model.head, stack, masked, light, -1, 1.03F);
            renderScaled(model.hat, stack, masked, light, -1, 1.03F);
        }
        // Invisible entities get neither shells nor guards.
        if (entity.isInvisible()) {
            return;
        }
        // Power shells: each active aura drawn as a tinted, slightly inflated
        // copy of the body parts.
        final ModelPart[] body = {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
        // pulse swings between 0.8 and 1.0, one cycle about every 31 ticks (2π / 0.2).
        final float pulse = 0.8F + 0.2F * Mth.sin(ageInTicks * 0.2F);
        // Each shell has its own inflation, from 1.04 to 1.08, so overlapping shells sit at
        // different depths; the last argument picks the swirl render type over the glow type.
        shell(stack, source, entity, partialTick, SpellDefinition.ARMORBURN, body, 0.55F * pulse, 1.06F, true);
        shell(stack, source, entity, partialTick, SpellDefinition.CHILLSKIN, body, 0.45F, 1.05F, false);
        shell(stack, source, entity, partialTick, SpellDefinition.LIGHTCOAT, body, 0.38F * pulse, 1.08F, false);
        shell(stack, source, entity, partialTick, SpellDefinition.POWERMARK, body, 0.25F * pulse, 1.04F, false);
        // Ocean intensity waves between 0.22 and 0.42 and is not scaled by pulse.
        shell(stack, source, entity, partialTick, SpellDefinition.OCEANKIND, body, 0.32F + 0.1F * Mth.sin(ageInTicks * 0.08F), 1.04F, true);
        // Hand guards: color swirl on the main arm, scaled by aura strength.
        for (final SpellDefinition guard : new SpellDefinition[]{
                SpellDefinition.FIREBRAND, SpellDefinition.IRONHAND,
                SpellDefinition.VENOMHAND, SpellDefinition.STONEGLOVE}) {
            final float strength = strength(guard, entity, partialTick);
            if (strength <= 0.01F) {
                continue;
            }
            // The guard follows the entity's handedness, so left-handed entities get it on the
            // left arm.
            final ModelPart arm = entity.getMainArm() == HumanoidArm.RIGHT
                    ? model.rightArm : model.leftArm;
            // For example, strength 1 and pulse 0.9 give 1 × 0.9 × 0.8 = 0.72 of the guard's aura
            // color.
            final int tint = FxGeometry.scaled(guard.auraColor(), strength * pulse * 0.8F);
            renderScaled(arm, stack, source.getBuffer(FxGeometry.swirl()),
                    FULL_BRIGHT, tint, 1.12F);
            if (guard == SpellDefinition.STONEGLOVE) {
                // Cobblestone gauntlet: two plates cut from the arm's own cube,
                // one over the wrist and a wider one over the hand.
                final VertexConsumer fist = source.getBuffer(RenderType.entityCutoutNoCull(
                        ResourceLocation.withDefaultNamespace("textures/block/cobblestone.png")));
                // -1 for the right arm and 1 for the left; it shifts the scaling pivot one pixel
                // toward the arm's outer side.
                final float side = arm == model.rightArm ? -1 : 1;
                // Wrist plate covers 3.5 to 8.5 pixels and is widened 1.3×; the hand plate covers
                // 7.5 to 11 and overlaps it, widened 1.55×.
                gauntlet(arm, stack, fist, light, side, 3.5F, 8.5F, 1.3F);
                gauntlet(arm, stack, fist, light, side, 7.5F, 11.0F, 1.55F);
            }
        }
    }

    /**
     * One plate of the gauntlet, in the arm's pivot-local pixel space: the arm
     * cube squashed to the span between {@code yStart} and {@code yEnd} and
     * widened by {@code width} in X/Z. The part's own offset, rotation and
     * scale are reset while drawing so only the stack's transform applies.
     */
    private static void gauntlet(final ModelPart arm, final PoseStack stack,
                                 final VertexConsumer consumer, final int light,
                                 final float side, final float yStart,
                                 final float yEnd, final float width) {
        if (!arm.visible) {
            return;
        }
        // Push and pop keep the plate's transform from reaching the renders that follow.
        stack.pushPose();
        arm.translateAndRotate(stack);
        // Dividing by 12 squashes a 12-pixel arm cube to the span; for example, 3.5 to 8.5 gives 5
        // / 12 ≈ 0.417.
        final float plateHeight = (yEnd - yStart) / 12.0F;
        // The extra 2 × plateHeight offsets a cube top two pixels above the pivot, so the scaled
        // top lands at yStart.
        stack.translate(side / 16.0F, (yStart + 2.0F * plateHeight) / 16.0F, 0.0F);
        stack.scale(width, plateHeight, width);
        stack.translate(-side / 16.0F, 0.0F, 0.0F);
        // translateAndRotate has already applied the part's offset, rotation and scale; zeroing
        // them keeps render from applying them a second time.
        final float x = arm.x;
        final float y = arm.y;
        final float z = arm.z;
        final float rotX = arm.xRot;
        final float rotY = arm.yRot;
        final float rotZ = arm.zRot;
        final float scaleX = arm.xScale;
        final float scaleY = arm.yScale;
        final float scaleZ = arm.zScale;
        arm.z = 0;
        arm.y = 0;
        arm.x = 0;
        arm.zRot = 0;
        arm.yRot = 0;
        arm.xRot = 0;
        arm.zScale = 1;
        arm.yScale = 1;
        arm.xScale = 1;
        arm.render(stack, consumer, light, OverlayTexture.NO_OVERLAY, -1);
        // Restore the exact saved pose so the base model and the other layers draw the arm where
        // it was.
        arm.x = x;
        arm.y = y;
        arm.z = z;
        arm.xRot = rotX;
        arm.yRot = rotY;
        arm.zRot = rotZ;
        arm.xScale = scaleX;
        arm.yScale = scaleY;
        arm.zScale = scaleZ;
        stack.popPose();
    }

    /**
     * Draws one spell's shell over every body part, sharing a single buffer and tint, so all parts
     * get the same color.
     */
    private static <T extends LivingEntity> void shell(
            final PoseStack stack, final MultiBufferSource source, final T entity,
            final float partialTick, final SpellDefinition definition,
            final ModelPart[] body, final float intensity, final float inflate,
            final boolean swirl) {
        final float strength = strength(definition, entity, partialTick);
        if (strength <= 0.01F) {
            return;
        }
        final int tint = FxGeometry.scaled(definition.auraColor(), strength * intensity);
        // The swirl flag picks the render type, so shells of both kinds can be open together.
        final VertexConsumer consumer = source.getBuffer(swirl ? FxGeometry.swirl() : FxGeometry.glow());
        for (final ModelPart part : body) {
            renderScaled(part, stack, consumer, FULL_BRIGHT, tint, inflate);
        }
    }

    /** Renders a part with its scale temporarily multiplied by {@code inflate}. */
    private static void renderScaled(final ModelPart part, final PoseStack stack,
                                     final VertexConsumer consumer, final int light,
                                     final int tint, final float inflate) {
        // Hidden parts stay hidden in every overlay.
        if (!part.visible) {
            return;
        }
        // The original scales are saved and written back rather than divided by inflate, so no
        // float drift builds up over frames.
        final float x = part.xScale;
        final float y = part.yScale;
        final float z = part.zScale;
        part.xScale *= inflate;
        part.yScale *= inflate;
        part.zScale *= inflate;
        part.render(stack, consumer, light, OverlayTexture.NO_OVERLAY, tint);
        part.xScale = x;
        part.yScale = y;
        part.zScale = z;
    }
}
