/*
 * Builds the servant entirely from vanilla ice block models drawn with renderSingleBlock, each
 * placed and sized by cube. render first computes values both forms share: eased growth, a
 * hurt/death overlay, interpolated body yaw, walk phase and speed, and attack progress. It then
 * applies the yaw turn and growth scale and picks the flying or walking form from servant.flies().
 * Because every part is a block model, the texture location is the block atlas.
 */
package com.jalmerel.client.render;

import com.jalmerel.entity.YmirServantEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders the servant from scaled ice block models, either as a walking creature or as a
 * hovering winged form, growing in over its first ticks.
 */
public final class YmirServantRenderer extends EntityRenderer<YmirServantEntity> {
  // Block states used as the servant's building pieces.
  private static final BlockState BODY = Blocks.BLUE_ICE.defaultBlockState();
  private static final BlockState LIMB = Blocks.PACKED_ICE.defaultBlockState();
  private static final BlockState CORE = Blocks.ICE.defaultBlockState();
  /**
   * Taken from the renderer context and used for every part.
   */
  private final BlockRenderDispatcher blocks;

  public YmirServantRenderer(EntityRendererProvider.Context context) {
    super(context);
    this.blocks = context.getBlockRenderDispatcher();
    // The shadow radius stays 0.5 blocks; it is not scaled by growth.
    this.shadowRadius = 0.5F;
  }

  @Override
  public void render(YmirServantEntity servant, float yaw, float partialTick,
      PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
    // Age in ticks including the partial tick, so growth, bobbing and flapping move smoothly
    // between ticks.
    float age = servant.tickCount + partialTick;
    // For example, age 5 gives 0.5, which the next line eases to 1 − 0.25 = 0.75.
    float growth = Mth.clamp(age / 10.0F, 0.0F, 1.0F);
    // Ease-out growth over the first ten ticks.
    growth = 1.0F - (1.0F - growth) * (1.0F - growth);
    // OverlayTexture.v(true) selects the red damage tint while hurt or dying; u(0) adds no white
    // flash.
    int overlay = OverlayTexture.pack(OverlayTexture.u(0.0F),
        OverlayTexture.v(servant.hurtTime > 0 || servant.deathTime > 0));
    float bodyYaw = Mth.rotLerp(partialTick, servant.yBodyRotO, servant.yBodyRot);
    float walk = servant.walkAnimation.position(partialTick);
    // Walk speed is capped at 1 so limb swing never exceeds its full amplitude.
    float walkAmount = Math.min(1.0F, servant.walkAnimation.speed(partialTick));
    float attack = servant.getAttackAnim(partialTick);
    poseStack.pushPose();
    // Turns the model by 180 − body yaw so it faces the direction the body faces.
    poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
    // Scaling about the entity's feet makes it grow up from the ground.
    poseStack.scale(growth, growth, growth);
    if (servant.flies()) {
      drawMinion(servant, poseStack, buffer, packedLight, overlay, age, attack);
    } else {
      drawCreature(poseStack, buffer, packedLight, overlay, walk, walkAmount, attack);
    }
    poseStack.popPose();
    // Called after the pose is popped, so the base renderer's drawing is not rotated or scaled by
    // the servant's transform.
    super.render(servant, yaw, partialTick, poseStack, buffer, packedLight);
  }

  /**
   * The walking form: two swinging legs, a body, a head with a small top piece, and two arms,
   * one of which swings forward on attack.
   */
  private void drawCreature(PoseStack pose, MultiBufferSource buffer, int light, int overlay,
                            float walk, float amount, float attack) {
    // side · stride swings the two legs in opposite directions. Each leg pivots at hip height 0.9
    // and its cube hangs 0.9 down to the ground.
    float stride = Mth.cos(walk * 0.6662F) * 0.7F * amount;
    for (int side = -1; side <= 1; side += 2) {
      pose.pushPose();
      pose.translate(side * 0.17F, 0.9F, 0.0F);
      pose.mulPose(Axis.XP.rotation(side * stride));
      cube(pose, buffer, light, overlay, LIMB, -0.13F, -0.9F, -0.13F, 0.26F, 0.9F, 0.26F);
      pose.popPose();
    }
    cube(pose, buffer, light, overlay, BODY, -0.38F, 0.85F, -0.24F, 0.76F, 0.80F, 0.48F);
    cube(pose, buffer, light, overlay, CORE, -0.22F, 1.65F, -0.22F, 0.44F, 0.40F, 0.44F);
    cube(pose, buffer, light, overlay, LIMB, -0.05F, 2.00F, -0.05F, 0.10F, 0.05F, 0.10F);
    // The arm phase is offset by PI, so each arm swings against the leg on the same side.
    float sway = Mth.cos(walk * 0.6662F + Mth.PI) * 0.6F * amount;
    for (int side = -1; side <= 1; side += 2) {
      pose.pushPose();
      pose.translate(side * 0.5F, 1.55F, 0.0F);
      // Only the side > 0 arm reaches; at full attack (1) it adds −2.2 radians about X.
      float reach = side > 0 ? -attack * 2.2F : 0.0F;
      pose.mulPose(Axis.XP.rotation(side * sway + reach));
      cube(pose, buffer, light, overlay, LIMB, -0.12F, -0.85F, -0.12F, 0.24F, 0.85F, 0.24F);
      pose.popPose();
    }
  }

  /** The flying form: a bobbing body with flapping wings, tilting forward on attack. */
  private void drawMinion(YmirServantEntity servant, PoseStack pose, MultiBufferSource buffer,
                          int light, int overlay, float age, float attack) {
    // Bob amplitude is 0.08 blocks, with a period of about 2π/0.18 ≈ 35 ticks.
    float bob = Mth.sin(age * 0.18F) * 0.08F;
    pose.translate(0.0F, bob, 0.0F);
    // At full attack the whole flying body tilts 0.8 radians about X.
    pose.mulPose(Axis.XP.rotation(attack * 0.8F));
    cube(pose, buffer, light, overlay, LIMB, -0.12F, 0.15F, -0.12F, 0.24F, 0.55F, 0.24F);
    cube(pose, buffer, light, overlay, BODY, -0.27F, 0.70F, -0.22F, 0.54F, 0.75F, 0.44F);
    cube(pose, buffer, light, overlay, CORE, -0.19F, 1.45F, -0.19F, 0.38F, 0.36F, 0.38F);
    cube(pose, buffer, light, overlay, LIMB, -0.04F, 1.81F, -0.04F, 0.08F, 0.22F, 0.08F);
    // The flap oscillates ±0.6 radians around a 0.25 spread, mirrored by side. Each wing cube
    // extends outward from its pivot: 0 to 0.95 on the positive side and −0.95 to 0 on the other.
    float wing = Mth.sin(age * 0.55F) * 0.6F;
    for (int side = -1; side <= 1; side += 2) {
      pose.pushPose();
      pose.translate(side * 0.25F, 1.25F, 0.12F);
      pose.mulPose(Axis.ZP.rotation(side * (0.25F + wing)));
      cube(pose, buffer, light, overlay, CORE, side > 0 ? 0.0F : -0.95F, -0.04F, -0.30F, 0.95F, 0.06F, 0.60F);
      pose.popPose();
    }
  }

  /** Renders one block state scaled to the given size, with its corner at the given offset in blocks. */
  private void cube(PoseStack pose, MultiBufferSource buffer, int light, int overlay,
                    BlockState state, float x, float y, float z, float sx, float sy, float sz) {
    pose.pushPose();
    // Translating before scaling keeps the corner offset in unscaled block units while the unit
    // block is stretched to sx × sy × sz.
    pose.translate(x, y, z);
    pose.scale(sx, sy, sz);
    blocks.renderSingleBlock(state, pose, buffer, light, overlay);
    pose.popPose();
  }

  @Override
  public ResourceLocation getTextureLocation(YmirServantEntity servant) {
    // Every part is a block model drawn against the block atlas.
    return TextureAtlas.LOCATION_BLOCKS;
  }
}
