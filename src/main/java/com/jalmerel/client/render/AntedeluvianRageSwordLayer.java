/*
 * Draws a second, enlarged copy of the titan's sword in a pulsing red tint while the titan shows
 * its lair-enraged state and is neither invisible nor vaporeal. It walks the model tree from root
 * through body, right arm and elbow, applying each part's transform to the pose stack so the copy
 * lands where the arm holds the sword. The sword part's scale fields are changed only for this one
 * draw and then put back. At most once per integer tick per entity, and never while the game is
 * paused, it also sprays dust and flame particles at points along the three blade segments. Each
 * point is turned from model space into world position through the current pose matrix and the
 * camera position.
 */
package com.jalmerel.client.render;

import com.jalmerel.client.model.ImportedTitanModel;
import com.jalmerel.entity.TitanEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Draws an enlarged, pulsing red emissive copy of the titan's sword while it is
 * lair-enraged, plus a dust plume along the blade at most once per tick.
 */
public final class AntedeluvianRageSwordLayer extends RenderLayer<TitanEntity, ImportedTitanModel> {

    /**
     * Packed light at full sky and block brightness, so the aura glows in the dark.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Red and orange dust in RGB with particle scale; emit picks one of the two at random for each
     * particle.
     */
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.95F, 0.08F, 0.04F), 1.1F);
    private static final DustParticleOptions ORANGE = new DustParticleOptions(new Vector3f(1.0F, 0.50F, 0.05F), 0.9F);

    private final ResourceLocation texture;
    /** Last tick each entity's plume was emitted on, so it bursts at most once per tick. */
    private final Map<TitanEntity, Integer> lastParticleTick = new WeakHashMap<>();

    public AntedeluvianRageSwordLayer(
            RenderLayerParent<TitanEntity, ImportedTitanModel> parent,
            ResourceLocation texture) {
        super(parent);
        this.texture = texture;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light,
                       TitanEntity entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Any one of these flags skips both the aura and the particles.
        if (!entity.isLairEnragedVisual() || entity.isInvisible() || entity.isVaporealActive()) return;

        // Arm chain down to the sword; models without it draw nothing.
        ModelPart root = getParentModel().root();
        ModelPart body;
        ModelPart arm;
        ModelPart elbow;
        ModelPart sword;
        try {
            body = root.getChild("body");
            arm = body.getChild("right_arm");
            elbow = arm.getChild("right_elbow");
            sword = elbow.getChild("sword");
        } catch (Exception oldMesh) {
            return;
        }

        // Only the parents' transforms are pushed here; sword.render applies the sword's own
        // transform itself. The matching popPose comes at the end of the method.
        pose.pushPose();
        root.translateAndRotate(pose);
        body.translateAndRotate(pose);
        arm.translateAndRotate(pose);
        elbow.translateAndRotate(pose);

        // Render the sword's cuboids enlarged as a pulsing red aura, then restore its scale.
        float pulse = 0.5F + 0.5F * Mth.sin(ageInTicks * 0.35F);
        // pulse swings between 0 and 1, so alpha runs from 150 to 210 and green from 40 to 130; at
        // pulse 0.5 that gives alpha 180 and green 85. The tint is ARGB with red fixed at 0xFF and
        // blue at 0x14.
        int alpha = (int) (150 + 60 * pulse);
        int g = (int) (40 + 90 * pulse);
        int tint = alpha << 24 | 0x00FF0000 | g << 8 | 0x14;
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(texture));
        // The scale fields live on the parent model's part, which the normal model render also
        // uses, so they are saved here and restored right after this draw; leaving them changed
        // would draw the regular sword enlarged too.
        float sx = sword.xScale;
        float sy = sword.yScale;
        float sz = sword.zScale;
        sword.xScale = sx * 1.60F;
        sword.yScale = sy * 1.35F;
        sword.zScale = sz * 1.06F;
        sword.render(pose, vc, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, tint);
        sword.xScale = sx;
        sword.yScale = sy;
        sword.zScale = sz;

        // Several render calls can fall within the same integer tick, and the stored tick keeps
        // the plume to one burst per tick. The WeakHashMap lets entries for unloaded entities be
        // dropped.
        int tick = (int) ageInTicks;
        Integer lastTick = lastParticleTick.get(entity);
        if ((lastTick == null || lastTick != tick) && !Minecraft.getInstance().isPaused()) {
            lastParticleTick.put(entity, tick);

            // Emit dust along the sword's segments, following its current orientation.
            pose.pushPose();
            // A nested push keeps the blade transforms from reaching the outer pose. Each child's
            // transform adds on top of its parent, so the emit offsets follow the segments as they
            // bend.
            sword.translateAndRotate(pose);
            emit(entity, pose, 0F, -6F);
            emit(entity, pose, 0F, -12F);
            ModelPart swordBlade1 = sword.getChild("sword_2");
            swordBlade1.translateAndRotate(pose);
            emit(entity, pose, 0F, -4F);
            ModelPart swordBlade2 = swordBlade1.getChild("sword_3");
            swordBlade2.translateAndRotate(pose);
            emit(entity, pose, 0F, -5F);
            emit(entity, pose, 0F, -12F);
            pose.popPose();
        }

        pose.popPose();
    }

    /**
     * The y and z offsets are in model pixels and are divided by 16 to get blocks; for example z =
     * -12 becomes -0.75. The pose matrix gives a position relative to the camera, so the camera
     * position is added to get world coordinates.
     */
    private void emit(TitanEntity entity, PoseStack pose, float y, float z) {
        Vector4f local = new Vector4f(0.0F, y / 16.0F, z / 16.0F, 1.0F);
        pose.last().pose().transform(local);
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double wx = camera.x + local.x();
        double wy = camera.y + local.y();
        double wz = camera.z + local.z();
        Level level = entity.level();
        RandomSource random = entity.getRandom();
        // Each axis gets jitter in the range ±0.125 blocks.
        double jx = (random.nextDouble() - 0.5D) * 0.25D;
        double jy = (random.nextDouble() - 0.5D) * 0.25D;
        double jz = (random.nextDouble() - 0.5D) * 0.25D;
        level.addParticle(random.nextBoolean() ? RED : ORANGE, wx + jx, wy + jy, wz + jz, 0.0D, 0.02D, 0.0D);
        // Occasional small flame alongside the dust.
        if (random.nextInt(3) == 0) {
            // Uses the mirrored jitter, which places the flame on the opposite side of the point
            // from the dust. It appears on about one emit in three.
            level.addParticle(ParticleTypes.SMALL_FLAME, wx - jx, wy - jy, wz - jz, 0.0D, 0.015D, 0.0D);
        }
    }
}
