package com.jalmerel.lancelot.client;

import com.jalmerel.lancelot.GhostCavalierEntity;
import com.jalmerel.lancelot.GhostSwordEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Shared GeckoLib entity renderer for Lancelot's ghosts — the ghost swords and
 * the ghost cavalier.
 *
 * <p>Ghosts are rendered translucent and at full light. The ghost cavalier
 * throws soul-fire particles off its {@code flame_} bones.
 */
public final class GhostRenderer<T extends Entity & GeoAnimatable> extends GeoEntityRenderer<T> {

    private final ResourceLocation texture;

    /** {@code modelTexture} names both the model and the texture file. */
    public GhostRenderer(EntityRendererProvider.Context ctx, String modelTexture, float shadowRadius) {
        this(ctx, modelTexture, modelTexture, shadowRadius, 1f);
    }

    public GhostRenderer(EntityRendererProvider.Context ctx, String model, String texture,
                         float shadowRadius, float scale) {
        super(ctx, new DefaultedEntityGeoModel<>(
                ResourceLocation.fromNamespaceAndPath("huntik", model)));
        this.texture = ResourceLocation.fromNamespaceAndPath("huntik",
                "textures/entity/" + texture + ".png");
        this.shadowRadius = shadowRadius;
        // Scaling is applied only when it differs from 1.
        if (scale != 1f) withScale(scale);
    }

    @Override
    public RenderType getRenderType(T animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Translucent, always with this renderer's own texture.
        return RenderType.entityTranslucent(this.texture);
    }

    @Override
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        if (animatable instanceof GhostSwordEntity sword) {
            // rotLerp interpolates yaw along the shortest way around, avoiding a spin when the
            // angle wraps past 360.
            float yaw = Mth.rotLerp(partialTick, sword.yRotO, sword.getYRot());
            // Yaw flipped by 180 degrees.
            poseStack.mulPose(Axis.YP.rotationDegrees(180f - yaw));
            if (!sword.stuck()) {
                // Pitch follows the sword's rotation; skipped once stuck.
                float pitch = Mth.lerp(partialTick, sword.xRotO, sword.getXRot());
                poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
            }
            // Swords skip the default entity rotations entirely.
            return;
        }
        super.applyRotations(animatable, poseStack, ageInTicks, rotationYaw, partialTick, nativeScale);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, int colour) {
        // Only the first pass emits particles, so re-renders of the same bone do not emit a second
        // time.
        if (!isReRender && animatable instanceof GhostCavalierEntity cavalier
                && bone.getName().startsWith("flame_")) {
            soulFire(poseStack, cavalier, bone, partialTick);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource,
                buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /** Last emission tick per (cavalier, fire bone) — emit once per tick, not per frame. */
    private static final Map<Long, Integer> FIRE_TICK = new HashMap<>();

    /**
     * Throw soul fire off a fire bone: a couple of particles spread from the
     * bone's pivot along a fixed offset, carried into world space, plus an
     * occasional soul particle.
     */
    private void soulFire(PoseStack poseStack, GhostCavalierEntity cavalier, GeoBone bone, float partialTick) {
        String name = bone.getName();
        // Only bones whose name ends in a digit emit.
        if (!Character.isDigit(name.charAt(name.length() - 1))) return;
        // Invisible or vanishing ghosts emit nothing.
        if (cavalier.isInvisible() || cavalier.vanishing()) return;
        // The key packs entity id << 4, a left bit (8) and the last digit (0 to 9). For id 5 on
        // "flame_left3" this gives 80 | 8 | 3 = 91. Digits 8 and 9 overlap the left bit.
        long key = ((long) cavalier.getId() << 4) | (name.contains("left") ? 8 : 0)
                | (name.charAt(name.length() - 1) - '0');
        Integer last = FIRE_TICK.get(key);
        // A bone emits once per tick, even when several frames are drawn in that tick.
        if (last != null && last == cavalier.tickCount) return;
        FIRE_TICK.put(key, cavalier.tickCount);
        // The map is cleared after it passes 4096 entries, which bounds its growth. The only cost
        // is one possible repeated emission.
        if (FIRE_TICK.size() > 4096) FIRE_TICK.clear();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        RandomSource random = cavalier.getRandom();
        // Offset from the bone pivot along which the particles are spread.
        float sign = Math.signum(bone.getPivotX());
        // The sign of the pivot's X mirrors the spread direction for bones on either side. A zero
        // pivot X gives no X spread.
        float len = 6.54f * sign;
        float midY = 12.03f, centreZ = -9.91f;
        double renderX = Mth.lerp(partialTick, cavalier.xo, cavalier.getX());
        double renderY = Mth.lerp(partialTick, cavalier.yo, cavalier.getY());
        double renderZ = Mth.lerp(partialTick, cavalier.zo, cavalier.getZ());
        for (int i = 0; i < 2; i++) {
            float t = random.nextFloat();
            poseStack.pushPose();
            RenderUtil.prepMatrixForBone(poseStack, bone);
            Vector4f local = new Vector4f(
                    (bone.getPivotX() + len * t) / 16f,
                    (bone.getPivotY() + midY * t) / 16f,
                    (bone.getPivotZ() + centreZ * t) / 16f, 1f);
            poseStack.last().pose().transform(local);
            poseStack.popPose();
            // Undo the entity render translations to get an offset from the entity.
            new Matrix4f(entityRenderTranslations).invert().transform(local);
            level.addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                    renderX + local.x + (random.nextDouble() - 0.5) * 0.15,
                    renderY + local.y + (random.nextDouble() - 0.5) * 0.15,
                    renderZ + local.z + (random.nextDouble() - 0.5) * 0.15,
                    (random.nextDouble() - 0.5) * 0.01,
                    0.02 + random.nextDouble() * 0.03,
                    (random.nextDouble() - 0.5) * 0.01);
            if (random.nextInt(8) == 0) {
                level.addParticle(ParticleTypes.SOUL,
                        renderX + local.x, renderY + local.y + 0.1, renderZ + local.z,
                        0, 0.03, 0);
            }
        }
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Full light regardless of surroundings.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, LightTexture.FULL_BRIGHT);
    }
}
