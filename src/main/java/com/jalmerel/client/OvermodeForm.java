package com.jalmerel.client;

import com.jalmerel.network.SpellAuraPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

// Client-side overmode form: while the overmode aura (slot 3) is active the
// humanoid model grows, bulks up and takes a forward-leaning pose, easing in
// over GROW_TICKS and out over SHRINK_TICKS.
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class OvermodeForm {
    private OvermodeForm() {}

    /**
     * Grow and shrink lengths are in ticks of SpellAuraClient.clock(), not game time.
     */
    public static final int GROW_TICKS = 10;
    public static final int SHRINK_TICKS = 7;
    public static final float SIZE = 1.3f;

    // Per-entity render state: pushes are popped in Post, bulked models are
    // reset in Post.
    private static final Set<Integer> PUSHED = new HashSet<>();
    private static final Set<Integer> BULKED = new HashSet<>();

    /** The swell amount: 0 = normal, 1 = fully swollen. */
    public static float progress(LivingEntity le, float pt) {
        SpellAuraClient.Aura a = SpellAuraClient.aura(SpellAuraPayload.OVERMODE, le);
        if (a == null) return 0;
        float t = SpellAuraClient.clock() + pt;
        // A non-negative fadeStart marks the fade-out; it overrides growth even if growth had not
        // finished, so the form can drop from partial size.
        if (a.fadeStart >= 0) {
            // fading: ease linearly down to 0
            return 1f - Mth.clamp((t - a.fadeStart) / (float) SHRINK_TICKS, 0f, 1f);
        }
        // growing, then holding full
        float g = Mth.clamp((t - a.start) / (float) GROW_TICKS, 0f, 1f);
        // Smoothstep: g = 0.5 gives 0.5, g = 0.25 gives about 0.156, so growth starts and ends
        // gently.
        return g * g * (3f - 2f * g); // smoothstep
    }

    // True while the overmode aura is fading out.
    public static boolean ending(LivingEntity le) {
        SpellAuraClient.Aura a = SpellAuraClient.aura(SpellAuraPayload.OVERMODE, le);
        return a != null && a.fadeStart >= 0;
    }

    /**
     * Lowest priority so this runs after other listeners; a cancelled render then never reaches
     * Post and would leave a push unpopped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPre(RenderLivingEvent.Pre<?, ?> e) {
        LivingEntity le = e.getEntity();
        float p = progress(le, e.getPartialTick());
        if (p <= 0f) return;
        if (!(e.getRenderer().getModel() instanceof HumanoidModel<?> m)) return;
        // Scale relative to the base size (SIZE while active, 1 while
        // ending); the push is skipped when they already match.
        float current = Mth.lerp(p, 1f, SIZE);
        // While ending the renderer is assumed to be at normal size, so the stack scales to
        // current over 1; while active, it scales current over SIZE.
        float base = ending(le) ? 1f : SIZE;
        if (Math.abs(current - base) > 1e-3f) {
            PoseStack ps = e.getPoseStack();
            ps.pushPose();
            // At p = 0.5 while active, current = 1.15 and rel = 1.15 / 1.3, about 0.885.
            float rel = current / base;
            ps.scale(rel, rel, rel);
            PUSHED.add(le.getId());
        }
        bulk(m, p);
        BULKED.add(le.getId());
    }

    @SubscribeEvent
    public static void onPost(RenderLivingEvent.Post<?, ?> e) {
        int id = e.getEntity().getId();
        // Parts are reset only for entities bulked in Pre; ModelPart scales live on the shared
        // model, so leaving them would bulk every later entity drawn with it.
        if (BULKED.remove(id)
                && e.getRenderer().getModel() instanceof HumanoidModel<?> m)
            bulk(m, 0f);
        // Popped only when Pre pushed for the same id, keeping pushes and pops paired.
        if (PUSHED.remove(id)) e.getPoseStack().popPose();
    }

    /** Scales the model parts towards the bulked silhouette; p = 0 restores them. */
    private static void bulk(HumanoidModel<?> m, float p) {
        float arms = Mth.lerp(p, 1f, 1.42f);
        float armW = Mth.lerp(p, 1f, 1.06f);
        float torso = Mth.lerp(p, 1f, 1.24f);
        float chestZ = Mth.lerp(p, 1f, 1.38f);
        float legs = Mth.lerp(p, 1f, 1.22f);
        float skull = Mth.lerp(p, 1f, 1.06f);
        scale(m.rightArm, arms, armW, arms);
        scale(m.leftArm, arms, armW, arms);
        scale(m.body, torso, 1f, chestZ);
        scale(m.rightLeg, legs, 1f, legs);
        scale(m.leftLeg, legs, 1f, legs);
        scale(m.head, skull, skull, skull);
        scale(m.hat, skull, skull, skull);
        if (m instanceof PlayerModel<?> pm) {
            scale(pm.rightSleeve, arms, armW, arms);
            scale(pm.leftSleeve, arms, armW, arms);
            scale(pm.jacket, torso, 1f, chestZ);
            scale(pm.rightPants, legs, 1f, legs);
            scale(pm.leftPants, legs, 1f, legs);
        }
    }

    private static void scale(ModelPart p, float sx, float sy, float sz) {
        p.xScale = sx; p.yScale = sy; p.zScale = sz;
    }

    /** Overmode stance, scaled by the swell so it eases in and out; skipped
     *  while swimming, sleeping or gliding. */
    public static void pose(HumanoidModel<?> m, LivingEntity le, float ageInTicks) {
        // The fractional part of ageInTicks serves as the partial tick.
        float curve = progress(le, ageInTicks - (int) ageInTicks);
        if (curve <= 0f) return;
        if (le.getPose() == Pose.SWIMMING || le.getPose() == Pose.SLEEPING
                || le.isFallFlying()) return;
        // slow, shallow breathing on the forward lean
        float breath = 0.03f * Mth.sin(ageInTicks * 0.12f);
        m.body.xRot += (0.16f + breath) * curve;
        m.head.y += 0.9f * curve;
        // The hat copies the head after it moves so the two layers stay aligned.
        m.hat.copyFrom(m.head);
        m.rightArm.z -= 0.9f * curve;
        m.leftArm.z -= 0.9f * curve;
        m.rightArm.zRot += 0.12f * curve; // elbows slightly out
        m.leftArm.zRot -= 0.12f * curve;
        m.rightArm.x -= 0.6f * curve;
        m.leftArm.x += 0.6f * curve;
    }
}
