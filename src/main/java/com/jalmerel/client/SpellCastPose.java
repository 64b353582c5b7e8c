package com.jalmerel.client;

import com.jalmerel.client.castanim.CastClip;
import com.jalmerel.client.castanim.CastClips;
import com.jalmerel.client.castanim.CastPose;
import com.jalmerel.network.SpellAuraPayload;
import com.jalmerel.network.SpellCastPayload;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.anim.SpellCastAnimationProfile;
import com.jalmerel.spell.anim.SpellCastAnimationRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/**
 * Client-side runtime for spell-cast poses.
 *
 * <p>Casts are keyframed {@link CastClip}s; the server only announces
 * which profile is running on which entity ({@link SpellCastPayload} →
 * {@link #onPacket}), and each client warps the clip's {@code release}
 * point onto the profile's cast timing and samples it locally.
 *
 * <ul>
 *   <li>A running cast is <b>locked</b>: a new start packet replaces it
 *       only if the running profile does not outrank the new one.</li>
 *   <li>A fade packet fades the clip's weight out over 3 ticks.</li>
 *   <li>Channels ping-pong between the clip loop points and <b>time
 *       out</b> 2 ticks past the last renewal.</li>
 *   <li>Projectile profiles mirror the cast on the <b>off arm</b> under
 *       Double Spell.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class SpellCastPose {

    private SpellCastPose() {}

    /**
     * Per-entity state for one running cast. Times are in entity ticks on this client's clock, and
     * -1 means "not set" for channelUntil, endAt and fadeAt.
     */
    private static final class Active {
        SpellCastAnimationProfile profile;
        CastClip clip;
        float start;            // entity tick at which the clip began
        boolean channel;
        float channelUntil = -1;
        float endAt = -1;       // fade-out begins here
        float fadeAt = -1;      // weight fade start
        boolean doubled;        // mirror the arm (projectile profiles)
    }

    private record Charge(SpellCastAnimationProfile profile, float until) {}

    /**
     * Keyed by entity id. Entries are dropped lazily when sampling finds the cast over, the entity
     * dead or downed, or on logout.
     */
    private static final Map<Integer, Active> ACTIVE = new HashMap<>();
    private static final Map<Integer, Charge> CHARGE = new HashMap<>();
    /**
     * Shared output buffer for render-path sampling. It is only valid until the next sample call,
     * so callers must read it before sampling another entity.
     */
    private static final CastPose SCRATCH = new CastPose();

    public static void onPacket(SpellCastPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity e = mc.level.getEntity(p.entityId());
        SpellDefinition[] spells = SpellDefinition.values();
        // Ignore packets for unknown or non-living entities and out-of-range spell ordinals, so a
        // bad index can never reach the values() array.
        if (!(e instanceof LivingEntity) || p.spell() < 0 || p.spell() >= spells.length) return;
        var spell = spells[p.spell()];
        SpellCastAnimationProfile profile = SpellCastAnimationRegistry.get(spell);
        int id = e.getId();
        float now = e.tickCount;

        switch (p.kind()) {
            case SpellCastPayload.START -> { // start
                Active current = ACTIVE.get(id);
                // The lock holds only while the current cast still samples as running. At equal
                // priority the new cast replaces it, and a finished cast never blocks.
                if (current != null && current.profile.priority() > profile.priority()
                        && running(current, (LivingEntity) e, now)) {
                    break; // locked: only an outranking cast may interrupt
                }
                Active a = new Active();
                a.profile = profile;
                a.clip = clipFor(profile);
                // Starting elapsed ticks earlier lets a late joiner or delayed packet show the
                // cast mid-way instead of from frame zero.
                a.start = now - p.elapsed(); // rewind by the ticks already elapsed
                a.doubled = isProjectile(profile.family())
                        && SpellAuraClient.aura(SpellAuraPayload.SPELL_BASE + SpellDefinition.DOUBLESPELL.ordinal(), e) != null;
                ACTIVE.put(id, a);
            }
            case SpellCastPayload.CHANNEL -> { // channel start / renewal
                Active a = ACTIVE.get(id);
                // A renewal for the same profile keeps its Active so the loop phase stays
                // continuous. Only a missing or different cast is rebuilt.
                if (a == null || a.profile != profile) {
                    a = new Active();
                    a.profile = profile;
                    a.clip = clipFor(profile);
                    // Starting at the release tick means a channel seen without its start packet
                    // goes straight into the loop section.
                    a.start = now - profile.releaseTick(); // synthesize arrival at release
                    ACTIVE.put(id, a);
                }
                a.channel = true;
                a.endAt = -1;
                // Every renewal pushes the deadline. sampleInto ends the channel once time passes
                // channelUntil + 2 with no renewal.
                a.channelUntil = now + p.extra();
            }
            case SpellCastPayload.CHANNEL_END -> { // channel end
                Active a = ACTIVE.get(id);
                if (a != null && a.channel) {
                    a.channel = false;
                    a.endAt = now;
                }
            }
            case SpellCastPayload.CANCEL -> { // fade out
                Active a = ACTIVE.get(id);
                // Only the first fade packet counts. Repeats would restart the 3-tick fade and
                // hold the cast visible longer.
                if (a != null && a.fadeAt < 0) a.fadeAt = now;
            }
            case SpellCastPayload.CHARGE -> CHARGE.put(id,
                    new Charge(profile, now + p.extra()));
            case SpellCastPayload.CHARGE_END -> CHARGE.remove(id);
            default -> {}
        }
    }

    private static CastClip clipFor(SpellCastAnimationProfile profile) {
        CastClip clip = CastClips.get(profile.variant());
        // An unknown variant falls back to a fixed clip, so a profile never leaves clip null for
        // sampleInto.
        return clip != null ? clip : CastClips.get("FAST_ORANGE_THRUST");
    }

    private static boolean isProjectile(SpellCastAnimationProfile.Family family) {
        return family == SpellCastAnimationProfile.Family.QUICK_PROJECTILE
                || family == SpellCastAnimationProfile.Family.HEAVY_PROJECTILE
                || family == SpellCastAnimationProfile.Family.CONTROLLED_PROJECTILE;
    }

    /** Dry sample used to decide whether a running cast should block an
     *  interrupting one. */
    private static boolean running(Active a, LivingEntity e, float time) {
        // A fresh CastPose keeps this check from overwriting SCRATCH, which may still hold a pose
        // being applied.
        return sampleInto(a, e, time, new CastPose()) != null;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut evt) {
        ACTIVE.clear();
        CHARGE.clear();
    }

    /** Render-path query: the sampled overlay for {@code e}, or null. */
    private static CastPose sample(LivingEntity e, float time, CastPose out) {
        Active a = ACTIVE.get(e.getId());
        if (a == null) return null;
        // Dead, dying or downed entities lose their cast at once, so no arm pose lingers through
        // the death animation.
        if (!e.isAlive() || e.deathTime > 0
                || (e instanceof SeekerNpcEntity npc && npc.isDownedSynced())) {
            ACTIVE.remove(e.getId());
            return null;
        }
        CastPose pose = sampleInto(a, e, time, out);
        if (pose == null) ACTIVE.remove(e.getId());
        return pose;
    }

    private static CastPose sampleInto(Active a, LivingEntity e, float time, CastPose out) {
        SpellCastAnimationProfile profile = a.profile;
        CastClip clip = a.clip;
        // time and start share the entity tickCount clock. time may include a partial tick.
        float elapsed = time - a.start;
        if (elapsed < 0) return null; // not started on our clock yet
        float total = profile.castTicks();
        // Floored at 0.5 so warp never divides by a zero release tick.
        float release = Math.max(0.5f, profile.releaseTick());
        float rw;
        if (clip.hasLoop() && (a.channel || a.endAt >= 0)) {
            // Setting endAt to channelUntil rather than time makes the fade-out phase run from
            // the last renewal deadline.
            if (a.channel && time > a.channelUntil + 2f) { // renewals stopped: timeout
                a.channel = false;
                a.endAt = a.channelUntil;
            }
            // Loop points are stored in normalised clip time. Converting them to ticks lets them
            // be compared with elapsed.
            float loopFrom = unwarp(clip.loopFrom, clip.release, release, total);
            float loopTo = unwarp(clip.loopTo, clip.release, release, total);
            if (a.channel && elapsed >= loopFrom) {
                // Ping-pong period is two loop lengths, but at least 6 ticks. For example, loop
                // ticks 4..6 give span 6, and elapsed 7 gives phase 0.5, tri 1, so the pose sits
                // at loopTo.
                float span = Math.max(6f, 2f * (loopTo - loopFrom));
                float phase = ((elapsed - loopFrom) % span) / span;
                float tri = phase < 0.5f ? phase * 2f : 2f - phase * 2f;
                rw = clip.loopFrom + tri * (clip.loopTo - clip.loopFrom);
            } else if (!a.channel && a.endAt >= 0 && elapsed >= loopFrom) {
                float fadeSpan = Math.max(3f, total - loopTo);
                // After the channel ends, the clip plays from loopTo to 1 over max(3, total -
                // loopTo) ticks, measured from endAt.
                rw = clip.loopTo + ((time - a.endAt) / fadeSpan) * (1f - clip.loopTo);
                if (rw >= 1f) return null;
            } else {
                rw = warp(elapsed, clip.release, release, total);
            }
        } else {
            // One-shot casts end exactly at castTicks, and the caller then drops them.
            if (elapsed > total) return null;
            rw = warp(elapsed, clip.release, release, total);
        }
        // The clamp covers rw just past 1 from the last partial tick before removal.
        float norm = Mth.clamp(rw, 0f, 1f);
        clip.sample(norm, out);
        if (a.fadeAt >= 0) {
            // Weight falls linearly to zero 3 ticks after fadeAt. Earlier code already sampled the
            // pose, so only the weight changes.
            float fade = 1f - (time - a.fadeAt) / 3f;
            if (fade <= 0f) return null;
            out.w(fade);
        }
        return out;
    }

    /**
     * Piecewise-linear time map. Ticks 0..tRel cover clip 0..release, and the rest of castTicks
     * covers release..1. For example, release 0.4, tRel 8, total 20 sends elapsed 14 to 0.4 +
     * 6/12*0.6 = 0.7.
     */
    private static float warp(float elapsed, float release, float tRel, float total) {
        if (elapsed <= tRel) return (elapsed / tRel) * release;
        return release + ((elapsed - tRel) / Math.max(1f, total - tRel)) * (1f - release);
    }

    /**
     * Inverse of warp. The 1e-4 floors guard against clips whose release sits at 0 or 1.
     */
    private static float unwarp(float norm, float release, float tRel, float total) {
        if (norm <= release) return (norm / Math.max(1e-4f, release)) * tRel;
        return tRel + ((norm - release) / Math.max(1e-4f, 1f - release)) * Math.max(1f, total - tRel);
    }

    // ───────────── application ─────────────

    /** Apply the Overmode form pose, then the cast pose (or, when no cast
     *  is running, the charge pose) to a to-be-rendered model. */
    public static void apply(HumanoidModel<?> model, LivingEntity e, float time) {
        // The Overmode pose runs first, so the cast adds to and blends with it, not the other way
        // round.
        OvermodeForm.pose(model, e, time);
        if (ACTIVE.isEmpty() && CHARGE.isEmpty()) return;
        // s mirrors yaw and roll for left-handed entities so the same clip works for both
        // handedness settings.
        float s = e.getMainArm() == HumanoidArm.RIGHT ? 1f : -1f;
        ModelPart main = s > 0 ? model.rightArm : model.leftArm;
        ModelPart off = s > 0 ? model.leftArm : model.rightArm;
        CastPose p = ACTIVE.isEmpty() ? null : sample(e, time, SCRATCH);
        if (p != null) {
            // This is safe to dereference because sample returned non-null, which means the entry
            // was not removed.
            Active a = ACTIVE.get(e.getId());
            var profile = a.profile;
            var mask = profile.mask();
            boolean walking = e.walkAnimation.speed() > 0.15f;
            // While walking, movement-allowed casts apply only 30% of the leg pose so the walk
            // cycle stays visible.
            float lower = walking && profile.allowMovement() ? 0.30f : 1f;
            // Skipped when the model already crouches, so the two offsets never stack.
            if (mask.torso && !model.crouching && p.crouch > 0) {
                crouch(model, p.crouch * (walking ? 0.4f : 1f));
            }
            if (mask.head) {
                model.head.xRot += (float) Math.toRadians(p.hp);
                model.head.yRot += (float) Math.toRadians(p.hy) * s;
            }
            if (mask.arms) {
                arm(main, model.head, p.mp, p.my, p.mr, p.mw, p.ma, s);
                if (a.doubled) { // Double Spell: the mirrored arm fires too
                    arm(off, model.head, p.mp, p.my, p.mr, p.mw, p.ma, -s);
                } else if (p.ow > 0) {
                    arm(off, model.head, p.op, p.oy, p.or, p.ow, p.oa, -s);
                }
            }
            if (mask.torso && p.by != 0) {
                twist(model, (float) Math.toRadians(p.by) * s, p.ma);
            }
            if (mask.legs && p.lw > 0) {
                ModelPart lm = s > 0 ? model.rightLeg : model.leftLeg;
                ModelPart lo = s > 0 ? model.leftLeg : model.rightLeg;
                float wgt = p.lw * lower;
                lm.xRot = Mth.lerp(wgt, lm.xRot, (float) Math.toRadians(p.lm));
                lo.xRot = Mth.lerp(wgt, lo.xRot, (float) Math.toRadians(p.lo));
            }
        } else {
            applyCharge(model, e, time, s, main);
        }
    }

    /** Blend one arm toward the cast target. {@code headFollow} layers in
     *  the head's current yaw/pitch so the cast reads as aimed. */
    private static void arm(ModelPart a, ModelPart head, float pitch, float yaw, float zRot,
                            float w, float headFollow, float s) {
        if (w <= 0) return;
        // headFollow 0 ignores the head, and 1 adds the full head pitch and yaw on top of the clip
        // angle.
        float rx = (float) Math.toRadians(pitch) + head.xRot * headFollow;
        float ry = -(float) Math.toRadians(yaw) * s + head.yRot * headFollow;
        float rz = (float) Math.toRadians(zRot) * s;
        a.xRot = Mth.lerp(w, a.xRot, rx);
        a.yRot = Mth.lerp(w, a.yRot, ry);
        a.zRot = Mth.lerp(w, a.zRot, rz);
    }

    /** Torso twist that carries the arm pivots around the body; {@code s}
     *  scales how much of the twist the arms' own yaw skips ({@code 1 - s}). */
    private static void twist(HumanoidModel<?> m, float t, float s) {
        m.body.yRot += t;
        // Pivots are set absolutely from the accumulated body yaw, so twist overrides any earlier
        // arm x and z.
        float c = m.body.yRot;
        // Arm-around-body pivot, radius 5px.
        m.rightArm.z = Mth.sin(c) * 5f;
        m.rightArm.x = -Mth.cos(c) * 5f;
        m.leftArm.z = -Mth.sin(c) * 5f;
        m.leftArm.x = Mth.cos(c) * 5f;
        // With s=1 the arms turn only through the pivot move. With s=0 they also take the whole
        // twist as yaw.
        m.rightArm.yRot += t * (1f - s);
        m.leftArm.yRot += t * (1f - s);
    }

    /** Add a crouch on top of whatever stance the model already has. */
    private static void crouch(HumanoidModel<?> m, float a) {
        m.body.xRot += 0.5f * a;
        m.body.y += 3.2f * a;
        m.head.y += 4.2f * a;
        m.rightArm.y += 3.2f * a;
        m.leftArm.y += 3.2f * a;
        m.rightLeg.z += 3.9f * a;
        m.leftLeg.z += 3.9f * a;
        m.rightLeg.y += 0.2f * a;
        m.leftLeg.y += 0.2f * a;
    }

    /** Charge hold pose, plus a swing punch while the model's attack
     *  animation is running. */
    private static void applyCharge(HumanoidModel<?> m, LivingEntity e, float time, float s, ModelPart arm) {
        if (CHARGE.isEmpty()) return;
        Charge c = CHARGE.get(e.getId());
        if (c == null) return;
        // An expired or dead charge is removed on first sight, since no end packet is needed.
        if (time > c.until() || !e.isAlive()) {
            CHARGE.remove(e.getId());
            return;
        }
        boolean venom = "VENOM_CLAW".equals(c.profile().variant());
        float swing = m.attackTime;
        if (swing > 0f) {
            float k = Mth.sin(swing * Mth.PI);
            if (venom) { // the claw sweeps up, then strikes down
                // This uses swing linearly, not k, so the claw does not return to the start before
                // the swing ends.
                arm(arm, m.head, -140f + 110f * swing, -30f + 70f * swing, -10f, 1f, 0f, s);
            } else {
                arm(arm, m.head, -30f - 70f * k, 10f - 20f * k, 0f, 1f, 0.6f * k, s);
            }
            twist(m, -0.3f * k * s, 0f);
        } else if (venom) {
            arm(arm, m.head, -28f, 22f, -12f, 0.55f, 0f, s);
        } else {
            arm(arm, m.head, -26f, 14f, 4f, 0.55f, 0f, s);
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent e) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || (ACTIVE.isEmpty() && CHARGE.isEmpty())) return;
        // The player tickCount clock is used so this matches the one sampleInto compares against.
        float time = player.tickCount + e.getPartialTick();
        float s = player.getMainArm() == HumanoidArm.RIGHT ? 1f : -1f;
        boolean main = e.getHand() == InteractionHand.MAIN_HAND;
        PoseStack pose = e.getPoseStack();
        Active a = ACTIVE.get(player.getId());
        CastPose p = a == null ? null : sample(player, time, SCRATCH);
        if (p == null) {
            Charge ch = CHARGE.get(player.getId());
            if (main && ch != null && time <= ch.until()) { // hand poised during charge
                pose.translate(0, 0.04f, -0.02f);
                pose.mulPose(Axis.XP.rotationDegrees(-8f));
            }
            return;
        }
        float hp, hy, hw, ha;
        if (main) {
            hp = p.mp; hy = p.my; hw = p.mw; ha = p.ma;
        } else if (a.doubled) {
            // The off hand mirrors the main-hand track and flips s, like arm() in third person.
            hp = p.mp; hy = p.my; hw = p.mw; ha = p.ma; s = -s;
        } else if (p.ow > 0) {
            hp = p.op; hy = p.oy; hw = p.ow; ha = p.oa; s = -s;
        } else {
            return;
        }
        if (hw <= 0) return;
        // MINIMAL and TRANSFORM verbs only get a small hand nudge (35%).
        float fpScale = switch (a.profile.firstPerson()) {
            case MINIMAL, TRANSFORM -> 0.35f;
            default -> 1f;
        };
        hw *= fpScale;
        // Pitch raises the hand; ma brings the arm toward the viewer.
        float raise = Mth.clamp(-hp / 95f, 0f, 1.2f) * hw;
        float toward = ha * hw;
        // As toward approaches 1, the idle offsets fade out and the hand is pulled toward the
        // camera instead.
        pose.translate(-0.06f * s * (1f - toward),
                0.10f * hw * (1f - toward) + (-0.04f) * toward,
                -0.5f * toward + 0.12f * (1f - toward) * hw);
        pose.mulPose(Axis.XP.rotationDegrees(-16f * raise));
        pose.mulPose(Axis.YP.rotationDegrees(-8f * s * (1f - toward) * hw)); // aim toward view-center
        // Per-verb hand accents: cosmetic offsets on the first-person hand.
        switch (a.profile.firstPerson()) {
            case TEMPLE -> { // raised fold: hand tucks inward and up
                if (hp < -120f) pose.translate(-0.08f * s * hw, 0.12f * hw, 0);
            }
            case SHIELD -> // palm pressed forward, angled inward
                pose.translate(s * Mth.clamp(-hy / 60f, 0f, 1f) * 0.12f * hw, 0, 0);
            case POINT_DOWN -> { // arm dips and tilts down
                pose.translate(0, -0.05f * hw, 0);
                pose.mulPose(Axis.XP.rotationDegrees(18f * hw));
            }
            case PORTAL -> // sweep across the view with the yaw
                pose.translate(-s * Mth.clamp(hy / 90f, -1f, 1f) * 0.18f * hw, 0, 0);
            case SWEEP -> // sweep across the view with the yaw
                pose.translate(-s * Mth.clamp(hy / 90f, -1f, 1f) * 0.18f * hw, 0, 0);
            case GATHER -> // hand lifts while not pulled toward the view
                pose.translate(0, 0.06f * hw * (1f - toward), 0);
            case FIST -> { // chest height, fist rolled
                pose.translate(0, 0.06f * hw, 0);
                pose.mulPose(Axis.ZP.rotationDegrees(10f * s * hw)); // fist roll, not yaw
            }
            case HEAVY -> // pushed back while not pulled toward the view
                pose.translate(0, 0, 0.06f * hw * (1f - toward));
            default -> {}
        }
    }
}
