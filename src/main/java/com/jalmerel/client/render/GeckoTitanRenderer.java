/*
 * Draws Titans with GeckoLib, each instance built for one TitanDefinition that picks the model,
 * the width and height scale, the shadow size and which extra glow or aura layers are added.
 * preRender stacks per-Titan offsets, then the recall scale and lift, onto the pose before bones
 * are drawn. render swaps in the stone buffer for petrified Titans and draws the Tao cloud
 * afterwards, while getRenderColor and getRenderType together set hologram, recall and subdivision
 * transparency. renderRecursively hooks each bone: for Psikofen it hides extended chain arms and
 * reports bone positions to PsikofenClient, and for Cavalier it spawns sword flames through
 * swordFire and pointOf.
 */
package com.jalmerel.client.render;

import com.jalmerel.client.PsikofenClient;
import com.jalmerel.client.model.GeckoTitanModel;
import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.canon.PsikofenTracks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.RenderUtil;

public final class GeckoTitanRenderer extends GeoEntityRenderer<TitanEntity> {
    /**
     * Alpha out of 255 for a subdivided Titan, about 42% opaque.
     */
    private static final int SUBDIVISION_ALPHA = 107;

    /**
     * Fixed for the instance. Every per-Titan branch below compares it by identity against
     * TitanDefinition constants.
     */
    private final TitanDefinition definition;

    public GeckoTitanRenderer(EntityRendererProvider.Context context, TitanDefinition definition) {
        super(context, new GeckoTitanModel(definition));
        this.definition = definition;
        // Only the width is multiplied by thickness, so a thickness above 1 widens the model
        // without making it taller.
        this.scaleWidth = definition.renderScale() * definition.thickness();
        this.scaleHeight = definition.renderScale();
        // The shadow radius is 70% of the entity width, clamped to 0.35..2.4. A width of 2.0 gives
        // 1.4, while a width of 5.0 would give 3.5 and is cut to 2.4.
        this.shadowRadius = Math.max(0.35F, Math.min(2.4F, definition.entityWidth() * 0.7F));

        // The recall glow and Powerbond aura layers are added for every Titan; the layers below
        // are added only for the matching definition.
        addRenderLayer(new GeckoTitanRecallGlowLayer(this));
        addRenderLayer(new GeckoPowerbondAuraLayer(this));
        if (definition == TitanDefinition.MINDRONE) {
            addRenderLayer(new MindroneEyeGlowLayer(this));
        }
        if (definition == TitanDefinition.HEARTHWARDEN) {
            addRenderLayer(new HearthwardenEyeGlowLayer(this));
        }
        if (definition == TitanDefinition.DARK_PHARAOH) {
            addRenderLayer(new DarkPharaohEyeGlowLayer(this));
        }
        if (definition == TitanDefinition.SENTRY_TRICLOPS) {
            addRenderLayer(new SentryEyeGlowLayer(this));
        }
        if (definition == TitanDefinition.FENRIS) {
            addRenderLayer(new FenrisEyeGlowLayer(this));
        }
        if (definition == TitanDefinition.TAO) {
            addRenderLayer(new TaoAuraLayer(this));
        }
        if (definition == TitanDefinition.CAVALIER) {
            addRenderLayer(new CavalierFlameGlowLayer(this));
        }
    }

    @Override
    public void preRender(
            PoseStack poseStack,
            TitanEntity animatable,
            BakedGeoModel model,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            boolean isReRender,
            float partialTick,
            int packedLight,
            int packedOverlay,
            int renderColor) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, renderColor);
        if (definition == TitanDefinition.LINDORM) {
            /** Raise the model, compensating for the height scale. */
            poseStack.translate(0.0D, 0.5D / scaleHeight, 0.0D);
        }
        // Dividing by scaleHeight keeps the lift in blocks after the height scale. With
        // scaleHeight 2, Tao's 0.6 becomes a translation of 0.3 model units, which is still 0.6
        // blocks.
        if (definition == TitanDefinition.TAO) {
            poseStack.translate(0.0D, 0.6F / scaleHeight, 0.0D);
        }
        // The recall scale comes after the per-Titan offsets, so it scales the model about the
        // already raised origin. The height factor is kept separate from the width and depth
        // factor.
        float baseScale = TitanRecallRenderState.modelScale(animatable, partialTick);
        poseStack.scale(baseScale, TitanRecallRenderState.modelHeightScale(animatable, partialTick), baseScale);
        // The recall lift is applied last, on top of the recall scaling.
        TitanRecallRenderState.applyLift(animatable, poseStack, partialTick);
    }

    @Override
    public void render(
            TitanEntity animatable,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight) {
        /** A petrified Titan renders through the stone buffer, except inside the Holotome hologram. */
        if (!HolotomeHologramContext.isActive()
                && StoneRender.petrified(animatable)) {
            // The buffer source is replaced before super.render, so the base model and every
            // render layer draw through the stone buffer.
            bufferSource = StoneRender.stone(bufferSource);
        }
        super.render(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // The cloud is drawn after the Titan, using the same buffer source, which may be the stone
        // one.
        if (definition == TitanDefinition.TAO && !HolotomeHologramContext.isActive()) {
            /** The Holotome hologram never carries the cloud. */
            TaoCloudRenderer.render(animatable, partialTick, poseStack, bufferSource, packedLight);
        }
    }

    @Override
    protected float getDeathMaxRotation(TitanEntity animatable) {
        // A death rotation of zero keeps a dying Titan upright instead of tipping it over.
        return 0.0F;
    }

    @Override
    public Color getRenderColor(TitanEntity animatable, float partialTick, int packedLight) {
        /** Green tint of the Holotome hologram. */
        if (HolotomeHologramContext.isActive()) {
            return Color.ofRGBA(56, 255, 107, 220);
        }
        // Order matters here: the hologram tint wins over both recall and subdivision. From 94%
        // recall progress the model's alpha is 0, while the recall glow layer passes its own
        // colour and keeps drawing.
        if (animatable.isRecalling() && animatable.recallProgress(partialTick) >= 0.94F) {
            return Color.ofRGBA(255, 255, 255, 0);
        }
        if (animatable.isSubdivisionActive()) {
            /** The subdivided Titan is drawn partly translucent. */
            Color base = super.getRenderColor(animatable, partialTick, packedLight);
            // Keeps the tint computed by the base renderer and swaps only its alpha.
            return Color.ofRGBA(base.getRed(), base.getGreen(), base.getBlue(), SUBDIVISION_ALPHA);
        }
        return super.getRenderColor(animatable, partialTick, packedLight);
    }

    @Override
    public void renderRecursively(
            PoseStack poseStack,
            TitanEntity animatable,
            GeoBone bone,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            boolean isReRender,
            float partialTick,
            int packedLight,
            int packedOverlay,
            int renderColor) {
        /** Psikofen hides an extended chain arm and reports the fist and forehead positions. */
        if (definition == TitanDefinition.PSIKOFEN && animatable instanceof CanonTitanEntity canon) {
            // Only the two chain root bones and the mask bone are handled; every other bone passes
            // straight through.
            String name = bone.getName();
            boolean hologram = HolotomeHologramContext.isActive();
            // Maps the left chain root to arm 0 and the right one to arm 1. A value of -1 means
            // any other bone.
            int arm = "left_chain_root".equals(name) ? 0
                    : "right_chain_root".equals(name) ? 1 : -1;
            if (arm >= 0) {
                // extended is forced false in the hologram, so the arm always shows there. Hiding
                // the root together with its children removes the whole arm chain.
                boolean extended = !hologram && PsikofenClient.extended(canon, arm);
                bone.setHidden(extended);
                bone.setChildrenHidden(extended);
                // Positions are reported on the main pass only, because layer re-renders draw the
                // same pose again. pointOf runs before super.renderRecursively, so it starts from
                // the parent pose and applies this bone's transform itself.
                if (!hologram && !isReRender) {
                    PsikofenClient.fist(canon, arm, pointOf(poseStack, bone,
                            bone.getPivotX(), bone.getPivotY(), bone.getPivotZ()));
                }
            } else if ("mask".equals(name) && !hologram && !isReRender) {
                // The forehead is a fixed point inside the mask bone, given in model pixels, so it
                // follows the head's animation.
                float[] forehead = PsikofenTracks.FOREHEAD_REST;
                PsikofenClient.forehead(canon,
                        pointOf(poseStack, bone, forehead[0], forehead[1], forehead[2]));
            }
        }
        /** Sword flames are emitted on the main pass only. */
        if (definition == TitanDefinition.CAVALIER && !isReRender
                && bone.getName().startsWith("flame_")
                && !HolotomeHologramContext.isActive()) {
            // swordFire is called before the bone is drawn, so pointOf sees the same parent pose
            // the bone is about to use.
            swordFire(poseStack, animatable, bone, partialTick);
        }
        super.renderRecursively(
            poseStack,
            animatable,
            bone,
            renderType,
            bufferSource,
            buffer,
            isReRender,
            partialTick,
            packedLight,
            packedOverlay,
            renderColor);
    }

    /** Per-bone debounce: each flame bone emits once per game tick, no matter how many passes the frame
     *  makes. */
    private static final Map<Long, Integer> FIRE_TICK = new HashMap<>();

    private void swordFire(
            PoseStack poseStack, TitanEntity animatable, GeoBone bone, float partialTick) {
        String name = bone.getName();
        // The last character of the name must be a digit, which becomes the flame index.
        // Invisible, recalling or dying Titans emit nothing.
        if (name.length() < 2 || !Character.isDigit(name.charAt(name.length() - 1))
                || animatable.isInvisible() || animatable.isRecalling()
                || animatable.isDeadOrDying()) {
            return;
        }
        int index = name.charAt(name.length() - 1) - '0';
        // The key packs the entity id above four low bits, adds 8 for a left bone, and ORs in the
        // digit. For example, entity 5 with bone flame_left_2 gives 80 | 8 | 2 = 90.
        long key = ((long) animatable.getId() << 4)
                | (name.contains("left") ? 8L : 0L) | index;
        Integer last = FIRE_TICK.get(key);
        // Further calls in the same game tick, from later frames or passes, are dropped.
        if (last != null && last == animatable.tickCount) {
            return;
        }
        FIRE_TICK.put(key, animatable.tickCount);
        // The map is static and shared by all instances. Past 4096 entries it is emptied all at
        // once rather than pruned.
        if (FIRE_TICK.size() > 4096) {
            FIRE_TICK.clear();
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        RandomSource random = animatable.getRandom();
        // The blade axis in model pixels. Only X takes the sign of the pivot, so blades on
        // opposite sides of the model mirror each other; a pivot X of 0 gives no X reach.
        float reach = Math.signum(bone.getPivotX()) * 6.54F;
        /** Random points along the blade, from the bone pivot outwards. */
        float reachY = 12.03F;
        float reachZ = -9.91F;
        // The entity position is interpolated because pointOf returns an offset from the entity,
        // not a world point.
        double baseX = Mth.lerp(partialTick, animatable.xo, animatable.getX());
        double baseY = Mth.lerp(partialTick, animatable.yo, animatable.getY());
        double baseZ = Mth.lerp(partialTick, animatable.zo, animatable.getZ());
        // There are two emitters per bone per tick, each at a random fraction along the blade. For
        // example, along = 0.5 with a positive pivot X puts the emitter 3.27, 6.015 and -4.955
        // pixels from the pivot.
        for (int i = 0; i < 2; i++) {
            float along = random.nextFloat();
            Vec3 emitter = pointOf(poseStack, bone,
                    bone.getPivotX() + reach * along,
                    bone.getPivotY() + reachY * along,
                    bone.getPivotZ() + reachZ * along);
            // Flames are jittered by up to ±0.075 blocks on each axis and rise at 0.02 to 0.05
            // blocks per tick, with only a slight sideways drift.
            level.addParticle(ParticleTypes.FLAME,
                    baseX + emitter.x + (random.nextDouble() - 0.5D) * 0.15D,
                    baseY + emitter.y + (random.nextDouble() - 0.5D) * 0.15D,
                    baseZ + emitter.z + (random.nextDouble() - 0.5D) * 0.15D,
                    (random.nextDouble() - 0.5D) * 0.01D,
                    0.02D + random.nextDouble() * 0.03D,
                    (random.nextDouble() - 0.5D) * 0.01D);
            // About one emitter in 7 also gives a puff of smoke 0.1 blocks higher, and about one
            // in 12 gives a lava spark.
            if (random.nextInt(7) == 0) {
                level.addParticle(ParticleTypes.SMOKE,
                        baseX + emitter.x, baseY + emitter.y + 0.1D, baseZ + emitter.z,
                        0.0D, 0.03D, 0.0D);
            }
            if (random.nextInt(12) == 0) {
                level.addParticle(ParticleTypes.LAVA,
                        baseX + emitter.x, baseY + emitter.y, baseZ + emitter.z, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * The position of a point inside a bone (in model pixels), in this frame's live pose, relative to
     * the entity's position.
     */
    private Vec3 pointOf(
            PoseStack poseStack, GeoBone bone, float x, float y, float z) {
        poseStack.pushPose();
        RenderUtil.prepMatrixForBone(poseStack, bone);
        // The point is given in model pixels and divided by 16 to get blocks. w = 1 makes the
        // matrix's translation apply.
        Vector4f point = new Vector4f(x / 16.0F, y / 16.0F, z / 16.0F, 1.0F);
        poseStack.last().pose().transform(point);
        // The pop undoes the bone preparation, so the caller's pose is unchanged. The next step
        // copies entityRenderTranslations before inverting, because invert works in place and
        // would otherwise overwrite the renderer's field.
        poseStack.popPose();
        /** Undo the entity's render translations to get an offset from the entity's position. */
        new Matrix4f(entityRenderTranslations).invert().transform(point);
        return new Vec3(point.x, point.y, point.z);
    }

    /**
     * A translucent type is used while subdivided or in the hologram, so the reduced alpha from
     * getRenderColor can blend.
     */
    @Override
    public RenderType getRenderType(
            TitanEntity animatable,
            ResourceLocation texture,
            MultiBufferSource bufferSource,
            float partialTick) {
        /** Translucent while subdivided or shown as a hologram. */
        return animatable.isSubdivisionActive() || HolotomeHologramContext.isActive()
                ? RenderType.entityTranslucent(texture)
                : super.getRenderType(animatable, texture, bufferSource, partialTick);
    }
}
