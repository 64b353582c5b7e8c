package com.jalmerel.titan.canon;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.CanonTitanEntity.Move;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

import org.joml.Vector3f;

/**
 * Sekhmet's powers: the pixel-space blade geometry ({@link SekhmetTracks}) used
 * for hit detection, the Backstab, the parry and counter window, the dodge, the
 * stalk, the threat sense and the damage hook.
 *
 *  All reads occur server-side.
 */
@EventBusSubscriber(modid = "huntik")
public final class SekhmetPowers {
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.82f, 0.3f), 0.9f);
    private static final DustParticleOptions WHITE_GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.96f, 0.78f),
            1.3f);

    private SekhmetPowers() {}

    /** Per-entity Sekhmet state. Everything here is either a cooldown epoch or a
     *  handoff to the next move, so none of it needs to persist. */
    public static final class State {
        /** Entity ids a blow of the current move has already connected with. */
        final Set<Integer> struck = new HashSet<>();
        /** How many blows have landed in the current move. */
        int landed;
        /** Earliest tick the next Backstab may land. */
        long backstabReadyAt;
        /** Earliest tick the next parry may arm. */
        long parryReadyAt;
        /** Earliest tick the next dodge may fire. */
        long dodgeReadyAt;
        /** Earliest tick the next slash may start. */
        long meleeReadyAt;
        /** Tick until which the counter window is open. */
        long counterUntil;
        /** Whether the current move landed a Backstab, and whether it landed anything. */
        boolean lastBackstab;
        boolean lastLanded;
        /** Alternation of the slash pair, and the latest dodge (for witnesses). */
        boolean nextLeft;
        long lastDodgeAt = Long.MIN_VALUE / 2;
        /** Tick until which Sekhmet is stalking. */
        long stealthUntil;
        /** Parry handoff to the next move: 0 none, 1 parry, 2 parry-cross. */
        int pendingParry;
        @Nullable LivingEntity pendingParryFrom;
        /** Dodge latch: at most one roll per incoming shot or swing. */
        int weighedId = -1;
        long weighedStart;
    }

    /** Pixels→world units, the body-track convention of every companion. */
    private static final double PX = TitanDefinition.SEKHMET.renderScale() / 16.0;

    /** Reach around each blade edge for hit detection. */
    private static final double BLADE_RADIUS = 0.30;

    /**
     * A world position from a {@code {x,y,z}} record in pixel space, rotated with
     * the body — the track-to-world bridge every Sekhmet mechanic leans on so its
     * hitboxes agree with what the player sees.
     */
    public static Vec3 world(LivingEntity titan, float[] p, int off) {
        double yaw = Math.toRadians(titan.yBodyRot);
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        // (rx, rz) is the forward vector (fx, fz) turned a quarter turn, giving the right-hand
        // axis for pixel x.
        double rx = -Math.cos(yaw); // starboard
        double rz = -Math.sin(yaw);
        // Pixel z points backward in track space, so it is negated to give forward distance.
        double fwd = -p[off + 2] * PX;
        double right = p[off] * PX;
        return new Vec3(titan.getX() + fx * fwd + rx * right,
                titan.getY() + p[off + 1] * PX,
                titan.getZ() + fz * fwd + rz * right);
    }

    /** The horizontal facing: head yaw for players, body yaw for everything else. */
    public static Vec3 facing(LivingEntity titan) {
        double yaw = Math.toRadians(titan instanceof Player ? titan.getYHeadRot() : titan.yBodyRot);
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /** How directly the target is in front of the titan: {@code +1} square on, {@code -1} directly behind. */
    public static double frontness(LivingEntity titan, Entity target) {
        Vec3 to = target.position().subtract(titan.position()).multiply(1, 0, 1);
        // With a target almost on top of the titan there is no usable direction, so the result is
        // treated as neither front nor back.
        if (to.lengthSqr() < 1.0E-4) {
            return 0;
        }
        return facing(titan).dot(to.normalize());
    }

    /** Whether the target is behind the titan (within 60° of straight back) — the Backstab gate. */
    public static boolean behind(LivingEntity titan, Entity target) {
        // cos 120° = -0.5, so a dot product of -0.5 or less puts the target within 60° of straight
        // behind.
        return frontness(titan, target) <= -CanonTuning.SEK_REAR_ARC_COS;
    }

    /** Whether nothing of the world sits between the titan and the target's chest. */
    public static boolean clearLine(LivingEntity titan, LivingEntity target) {
        Vec3 from = new Vec3(titan.getX(), titan.getY() + titan.getBbHeight() * 0.55, titan.getZ());
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0);
        BlockHitResult hit = titan.level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, titan));
        return hit.getType() == HitResult.Type.MISS;
    }

    // ---- gates ------------------------------------------------------------

    /** A Backstab is ready AND the titan is currently behind the target, close, with a clear line. */
    public static boolean backstabOpen(CanonTitanEntity titan, LivingEntity target) {
        // The argument order is reversed on purpose: it asks whether the titan stands behind the
        // target, not whether the target is behind the titan.
        return backstabReady(titan) && behind(target, titan)
                && titan.edgeDistance(target) <= CanonTuning.SEK_BACKSTAB_REACH && clearLine(titan, target);
    }

    /** The Backstab cooldown has run out and abilities aren't suppressed. */
    public static boolean backstabReady(CanonTitanEntity titan) {
        return titan.level().getGameTime() >= titan.sekState().backstabReadyAt && !titan.abilitiesSuppressed();
    }

    public static boolean meleeReady(CanonTitanEntity titan) {
        return titan.level().getGameTime() >= titan.sekState().meleeReadyAt;
    }

    /** Pace the next slash. */
    public static void meleeRecovery(CanonTitanEntity titan, int gap) {
        titan.sekState().meleeReadyAt = titan.level().getGameTime() + gap;
    }

    /** A dodge may fire now. */
    public static boolean dodgeReady(CanonTitanEntity titan) {
        return titan.level().getGameTime() >= titan.sekState().dodgeReadyAt;
    }

    public static boolean counterOpen(CanonTitanEntity titan) {
        return titan.level().getGameTime() < titan.sekState().counterUntil;
    }

    public static void useCounter(CanonTitanEntity titan) {
        titan.sekState().counterUntil = 0;
    }

    /** The next slash in the alternating storm. */
    public static Move nextSlash(CanonTitanEntity titan) {
        State s = titan.sekState();
        // The flag is flipped before it is read, so the first call after a fresh state returns the
        // left slash.
        s.nextLeft = !s.nextLeft;
        return s.nextLeft ? Move.SEK_SLASH_L : Move.SEK_SLASH_R;
    }

    public static boolean lastWasBackstab(CanonTitanEntity titan) {
        return titan.sekState().lastBackstab;
    }

    public static boolean lastLanded(CanonTitanEntity titan) {
        return titan.sekState().lastLanded;
    }

    public static void stalk(CanonTitanEntity titan, boolean on) {
        // Stalking lasts 5 ticks per call, so it has to be renewed every few ticks or it lapses on
        // its own.
        titan.sekState().stealthUntil = on ? titan.level().getGameTime() + 5 : 0;
    }

    public static boolean stalking(CanonTitanEntity titan) {
        return titan.level().getGameTime() < titan.sekState().stealthUntil;
    }

    /** A living, present enemy other than the titan: the move's focus or any area enemy. */
    private static boolean enemy(CanonTitanEntity titan, LivingEntity e, @Nullable LivingEntity focus) {
        return e != titan && e.isAlive() && !e.isRemoved() && (e == focus || titan.isAreaEnemy(e));
    }

    private static boolean touches(LivingEntity e, Vec3 a, Vec3 b, double r) {
        // The segment test only sees body boxes grown by r; a blade passing within r of a body
        // counts, including a segment that lies wholly inside the box.
        AABB box = e.getBoundingBox().inflate(r);
        return box.contains(a) || box.contains(b) || box.clip(a, b).isPresent();
    }

    // ---- moves --------------------------------------------------------------

    /**
     * One tick of a Sekhmet move. Returns its total ticks; at {@code tick == 1}
     * it also clears the per-move hit state, so a blow never hits the same
     * entity twice within one move.
     */
    public static int tickMove(ServerLevel level, CanonTitanEntity titan, Move move,
                               @Nullable LivingEntity target, int tick) {
        State s = titan.sekState();
        if (tick == 1) {
            s.struck.clear();
            s.landed = 0;
            s.lastBackstab = false;
            s.lastLanded = false;
        }
        switch (move) {
            case SEK_SLASH_L, SEK_SLASH_R -> {
                // Left and right slashes use tracks 0 and 1, and the blade offset in each record
                // is 0 for the left blade and 6 for the right.
                int track = move == Move.SEK_SLASH_L ? 0 : 1;
                int hit = 6;
                // The swing sound starts 3 ticks before the hit frame, so it leads the blow.
                if (tick == hit - 3) {
                    titan.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 1.30f);
                }
                blow(level, titan, target, track, move == Move.SEK_SLASH_L ? 0 : 6, hit, tick, CanonTuning.SEK_SLASH, BLADE_RADIUS,
                        false, false, CanonTuning.SEK_SLASH_REACH);
                return 12;
            }
            case SEK_DUAL -> {
                // Two blows on track 2: the first at frame 6, the second at 12.
                int first = 6, second = 12;
                if (tick == first - 3
                        || tick == second - 3) {
                    titan.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 1.35f);
                }
                if (tick == second - 3) {
                    // This clears one tick before the second blade's live window opens at 10, so
                    // the first blade's hits do not shield targets from the second.
                    s.struck.clear(); // fresh slate for the second blade
                }
                blow(level, titan, target, 2, 0, first, tick, CanonTuning.SEK_DUAL, 0.00, false, false, CanonTuning.SEK_SLASH_REACH);
                blow(level, titan, target, 2, 6, second, tick, CanonTuning.SEK_DUAL, 0.25, true, false, CanonTuning.SEK_SLASH_REACH);
                return 19;
            }
            case SEK_CROSS -> {
                // Both blades of track 3 cut together at frame 9.
                if (tick == 5) {
                    titan.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.1f, 1.0f);
                }
                blow(level, titan, target, 3, 0, 9, tick, CanonTuning.SEK_CROSS, 0.40, false, false, CanonTuning.SEK_CROSS_REACH);
                blow(level, titan, target, 3, 6, 9, tick, CanonTuning.SEK_CROSS, 0.40, false, false, CanonTuning.SEK_CROSS_REACH);
                return 18;
            }
            case SEK_BACKSTAB -> {
                // Step in at tick 4, then both blades of track 4 cut at frame 7.
                if (tick == 4 && target != null) {
                    // The step-in comes three ticks before the cut at frame 7, which gives the
                    // lunge time to close distance.
                    stepIn(titan, target);
                }
                blow(level, titan, target, 4, 0, 7, tick, 1.0, 0.30, false, true, CanonTuning.SEK_BACKSTAB_REACH);
                blow(level, titan, target, 4, 6, 7, tick, 1.0, 0.30, false, true, CanonTuning.SEK_BACKSTAB_REACH);
                return 15;
            }
            case SEK_CLAW -> {
                // A single close-range claw at tick 5.
                if (tick == 5 && target != null) {
                    // The && chain short-circuits, so strike is reached only after range, arc and
                    // line of sight all pass.
                    boolean hit = titan.edgeDistance(target) <= CanonTuning.SEK_CLAW_REACH
                            && titan.inArc(target, CanonTuning.SEK_CLAW_REACH, 0.20) && clearLine(titan, target)
                            && titan.strike(target, CanonTuning.SEK_CLAW, 0.20, 0, false);
                    s.lastLanded = hit;
                    titan.playSound(hit ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.PLAYER_ATTACK_NODAMAGE,
                            1.0f, 1.20f);
                }
                return 10;
            }
            case SEK_BITE -> {
                if (tick == 6 && target != null) {
                    boolean hit = titan.edgeDistance(target) <= CanonTuning.SEK_BITE_REACH
                            && titan.inArc(target, CanonTuning.SEK_BITE_REACH, 0.5) && clearLine(titan, target)
                            && titan.strike(target, CanonTuning.SEK_BITE, 0.10, 0, false);
                    s.lastLanded = hit;
                    titan.playSound(hit ? SoundEvents.CAT_HISS : SoundEvents.PLAYER_ATTACK_NODAMAGE, 1.2f, 0.6f);
                }
                return 12;
            }
            case SEK_PARRY -> {
                return 12;
            }
            case SEK_PARRY_CROSS -> {
                return 14;
            }
            case SEK_DODGE_L, SEK_DODGE_R, SEK_LEAP -> {
                return move == Move.SEK_LEAP ? 12 : 10;
            }
            default -> {
                return 1;
            }
        }
    }

    /**
     * One {@link SekhmetTracks} blade, live for two ticks either side of its hit
     * frame. The segments between the blade's previous and current positions are
     * checked against nearby enemies, so a fast blade never skips a target. A
     * {@code backstab} blow deals double damage to a target the titan stands
     * behind while the Backstab is ready.
     */
    private static void blow(ServerLevel level, CanonTitanEntity titan, @Nullable LivingEntity target,
                             int track, int off, int hitFrame, int tick,
                             double damage, double knockback, boolean heavy,
                             boolean backstab, double gateRange) {
        State s = titan.sekState();
        // A blow is live only from hitFrame-2 through hitFrame+2: with hitFrame 7 that is ticks 5
        // to 9, five samples, each taking the segments from the previous frame to this one.
        if (tick < hitFrame - 2 || tick > hitFrame + 2) {
            return;
        }
        float[][] track0 = SekhmetTracks.BLADES[track];
        // The frame is clamped to at least 1 so that f - 1 stays a valid index, and to at most
        // length - 1 so a move that runs past the track holds the last pose.
        int f = Mth.clamp(tick, 1, track0.length - 1);
        Vec3 rootNow = world(titan, track0[f], off);
        Vec3 tipNow = world(titan, track0[f], off + 3);
        Vec3 rootPrev = world(titan, track0[f - 1], off);
        Vec3 tipPrev = world(titan, track0[f - 1], off + 3);
        Vec3 midNow = rootNow.add(tipNow).scale(0.5);
        Vec3 midPrev = rootPrev.add(tipPrev).scale(0.5);
        // The cut is sampled along the blade and across its sweep from the
        // previous frame to this one, so the union of segments stays continuous.
        Vec3[][] segments = {
                {rootNow, tipNow}, {rootPrev, tipPrev}, {tipPrev, tipNow},
                {midPrev, midNow}, {rootPrev, rootNow}, {tipPrev, midNow}, {midPrev, tipNow}};
        // A short particle trail along the blade tip's path.
        for (int ghost = 1; ghost <= 3; ghost++) {
            Vec3 g = tipPrev.add(tipNow.subtract(tipPrev).scale(ghost / 3.0));
            level.sendParticles(GOLD, g.x, g.y, g.z, 1, 0, 0, 0, 0);
        }
        // Just below the blade's lowest point this frame.
        double floor = Math.min(Math.min(rootNow.y, tipNow.y),
                Math.min(rootPrev.y, tipPrev.y)) - BLADE_RADIUS;
        int hits = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                titan.getBoundingBox().inflate(4.5, 3.0, 4.5))) {
            // The struck set stops a body being hit twice in the same blow or move; SEK_DUAL
            // clears it once between its two blades.
            if (s.struck.contains(e.getId()) || !enemy(titan, e, target)) {
                continue;
            }
            // The gameplay blade lives in front of Sekhmet: nothing clearly
            // behind him is hit.
            Vec3 toE = e.position().subtract(titan.position()).multiply(1, 0, 1);
            // Bodies inside half the titan's width are exempt from the rear cull, since their
            // direction is meaningless that close.
            if (toE.length() > titan.getBbWidth() * 0.5
                    && titan.forward().dot(toE.normalize()) < CanonTuning.SEK_FRONT_COS) {
                continue;
            }
            // Contact: any blade segment touches the body.
            boolean touched = false;
            for (Vec3[] segment : segments) {
                if (touches(e, segment[0], segment[1], BLADE_RADIUS)) {
                    touched = true;
                    break;
                }
            }
            // The fallback only runs on the exact hit frame, so a body the segments missed gets
            // one check per blow and no more.
            if (!touched && tick == hitFrame) {
                // At the hit frame, a body entirely below the blade, or one very
                // close, is hit if it is within gate range and in the arc.
                double d = titan.edgeDistance(e);
                // floor already subtracts BLADE_RADIUS, so a body counts as below the blade only
                // when its top sits under the lowest endpoint minus that radius.
                boolean belowOrClose = e.getBoundingBox().maxY < floor || d < 0.90;
                touched = belowOrClose && d <= gateRange && titan.inArc(e, gateRange, 0.45);
            }
            if (!touched || !clearLine(titan, e)) {
                continue;
            }
            s.struck.add(e.getId());

            // The Backstab test is made from the target's side: the titan must stand behind e,
            // within 2.6 edge distance, while the cooldown has run out.
            boolean backstabHit = backstab && behind(e, titan) && backstabReady(titan)
                    && titan.edgeDistance(e) <= CanonTuning.SEK_BACKSTAB_REACH;
            // Heavy blows and every blow after the first landed one of a move set the strike flag.
            boolean invulnerableFrames = heavy || s.landed > 0;
            if (titan.strike(e, backstabHit ? damage * CanonTuning.SEK_BACKSTAB_MULT : damage, knockback, 0, invulnerableFrames)) {
                hits++;
                s.landed++;
                s.lastLanded = true;
                Vec3 at = e.position().add(0, e.getBbHeight() * 0.55, 0);
                if (backstabHit) {
                    // A landed Backstab starts a 120-tick cooldown; later blades in the same tick
                    // then fail backstabReady and deal normal damage.
                    s.backstabReadyAt = level.getGameTime() + CanonTuning.SEK_BACKSTAB_COOLDOWN;
                    s.lastBackstab = true;
                    level.sendParticles(WHITE_GOLD, at.x, at.y, at.z, 14, 0.25, 0.35, 0.25, 0);
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 1, 0, 0, 0, 0);
                    level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 12, 0.25, 0.30, 0.25, 0.25);
                    titan.playSound(SoundEvents.PLAYER_ATTACK_CRIT, 1.3f, 0.8f);
                } else {
                    level.sendParticles(GOLD, at.x, at.y, at.z, 5, 0.2, 0.3, 0.2, 0);
                    level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 4, 0.2, 0.2, 0.2, 0.15);
                }
            }
            // strike can lead to the titan's own death, for example through a counter effect, and
            // the remaining bodies are then skipped.
            if (!titan.isAlive()) {
                return; // the titan died mid-swing — the blade stops there
            }
        }
        // The plain hit sound is suppressed once the move has landed a Backstab, so the crit sound
        // is not doubled.
        if (hits > 0 && !s.lastBackstab) {
            titan.playSound(SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 1.15f);
        }
        // A miss sound at the end of the window when nothing in the move landed.
        if (tick == hitFrame + 2 && s.landed == 0) {
            titan.playSound(SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.9f, 1.1f);
        }
    }

    /**
     * Closes in for the Backstab: a short push toward the target when it is at
     * least 1.4 away and the way is open.
     */
    private static void stepIn(CanonTitanEntity titan, LivingEntity target) {
        Vec3 to = target.position().subtract(titan.position()).multiply(1, 0, 1);
        double d = titan.edgeDistance(target);
        // No lunge is made at under 1.4 edge distance. At d = 2.0 the lunge is min(0.30, 1.0 ×
        // 0.45) = 0.30.
        if (to.lengthSqr() < 1.0E-4 || d < CanonTuning.SEK_STEP_FROM) {
            return;
        }
        Vec3 dir = to.normalize();
        if (!openTo(titan, dir, 1.2)) {
            return; // blocked — no step
        }
        double lunge = Math.min(CanonTuning.SEK_STEP_IN, (d - 1.0) * 0.45);
        Vec3 dm = titan.getDeltaMovement();
        titan.setDeltaMovement(dir.x * lunge, dm.y, dir.z * lunge);
        titan.hasImpulse = true;
    }

    /**
     * Whether the body can move {@code d} blocks along {@code dir}: the swept box
     * must be clear (a step up of about a block is allowed), the end point must
     * not be over fluid, and there must be ground within a few blocks below.
     */
    public static boolean openTo(LivingEntity titan, Vec3 dir, double d) {
        Vec3 flat = dir.multiply(1, 0, 1);
        if (flat.lengthSqr() < 1.0E-6) {
            return true;
        }
        Vec3 step = flat.normalize().scale(d);
        AABB box = titan.getBoundingBox();
        // The first sweep is raised 0.05 so that touching the floor does not count as a collision.
        double rise = 0.05; // get the collider off the floor before any slide
        for (int i = 1; i <= 4; i++) {
            AABB swept = box.move(step.scale(i / 4.0));
            if (!titan.level().noCollision(titan, swept.move(0, rise, 0))) {
                // Only one step-up is allowed: once rise is 1.05, a second obstacle along the path
                // fails.
                if (rise >= 1.0 || !titan.level().noCollision(titan, swept.move(0, 1.05, 0))) {
                    return false; // a wall
                }
                rise = 1.05; // a lip it can step up onto
            }
        }
        Vec3 end = titan.position().add(step);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // After a step-up, the ground search starts one block higher, because the walking surface
        // has risen.
        for (int dy = rise > 1.0 ? 1 : 0; dy >= -3; dy--) {
            // The 0.01 offset keeps a body standing exactly on a block edge from sampling the
            // block it stands on as its own level.
            cursor.set(Mth.floor(end.x), Mth.floor(titan.getY() - 0.01) + dy, Mth.floor(end.z));
            if (!titan.level().getFluidState(cursor).isEmpty()) {
                return false; // in the water, not over ground
            }
            VoxelShape collision = titan.level().getBlockState(cursor).getCollisionShape(titan.level(), cursor);
            if (!collision.isEmpty()) {
                return true; // solid within walking distance below
            }
        }
        return false; // a drop
    }

    /**
     * Hops backward ({@code side == 0}) or sideways ({@code side} ±1).
     * Returns whether it actually left the ground.
     */
    public static boolean spring(CanonTitanEntity titan, int side) {
        Vec3 fwd = titan.forward();
        // This is forward turned a quarter turn, the same right-hand axis as in world(); side +1
        // moves to the right.
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        Vec3 dir = side == 0 ? fwd.scale(-1) : right.scale(side);
        double hop = side == 0 ? CanonTuning.SEK_LEAP_DISTANCE : CanonTuning.SEK_DODGE_DISTANCE; // the legs leap back farther than they skip sideways
        if (!titan.onGround() || !openTo(titan, dir, hop)) {
            return false;
        }
        double speed = side == 0 ? CanonTuning.SEK_LEAP_SPEED : CanonTuning.SEK_DODGE_SPEED;
        titan.getNavigation().stop(); // a dodge overrides the pathed walk
        titan.setDeltaMovement(dir.x * speed, CanonTuning.SEK_SPRING_LIFT, dir.z * speed);
        titan.hasImpulse = true;
        return true;
    }

    /** Tries the given side first, then the other. */
    private static boolean dodge(CanonTitanEntity titan, int flank) {
        State s = titan.sekState();
        // The flank side is tried first, then the opposite one; with flank 0 both tries are the
        // same backward hop.
        for (int side : new int[] {flank, -flank}) {
            if (spring(titan, side)) {
                titan.forceMove(side > 0 ? Move.SEK_DODGE_R : Move.SEK_DODGE_L, titan.getTarget());
                s.dodgeReadyAt = titan.level().getGameTime() + CanonTuning.SEK_DODGE_COOLDOWN;
                s.lastDodgeAt = titan.level().getGameTime();
                return true;
            }
        }
        return false;
    }

    /** A dodge left the ground this recently. */
    public static boolean recentlyDodged(CanonTitanEntity titan, int window) {
        // lastDodgeAt starts at Long.MIN_VALUE / 2, so the subtraction cannot overflow before the
        // first dodge.
        return titan.level().getGameTime() - titan.sekState().lastDodgeAt <= window;
    }

    /** Whether an entity is hidden from Sekhmet's sense: invisible or under limited invisibility, unless glowing. */
    public static boolean hidden(LivingEntity entity) {
        if (entity.isCurrentlyGlowing()) {
            return false;
        }
        return entity.isInvisible()
                || (entity instanceof TitanEntity tem && tem.isLimitedInvisibilityActive());
    }

    public static void tick(ServerLevel level, CanonTitanEntity titan) {
        State s = titan.sekState();

        // A parry armed in incoming() starts its move once Sekhmet is free;
        // either way the handoff is consumed.
        if (s.pendingParry != 0) {
            // The parry only starts if the titan is idle or already parrying; either way the
            // pending handoff is dropped, so a parry is never delayed to a later tick.
            if (titan.move() == Move.NONE || titan.move() == Move.SEK_PARRY
                    || titan.move() == Move.SEK_PARRY_CROSS) {
                LivingEntity foe = s.pendingParryFrom != null && s.pendingParryFrom.isAlive()
                        ? s.pendingParryFrom : titan.getTarget();
                titan.forceMove(s.pendingParry == 2 ? Move.SEK_PARRY_CROSS : Move.SEK_PARRY, foe);
            }
            s.pendingParry = 0;
            s.pendingParryFrom = null;
        }

        // Engaged while it has a target, is busy, or was struck in the last 100 ticks.
        boolean engaged = titan.getTarget() != null || titan.busy()
                || (titan.getLastHurtByMob() != null && titan.tickCount - titan.getLastHurtByMobTimestamp() < 100);
        // Bit 1 marks stalking and bit 2 marks engaged.
        titan.setSekBits((stalking(titan) ? 1 : 0) | (engaged ? 2 : 0));

        watchThreats(level, titan);
        sense(level, titan);
    }

    // ---- threat reads: the dodge ----------------------------------------

    /** The moves that telegraph a swing Sekhmet can read heading in. */
    private static boolean heavyMove(Move m) {
        return switch (m) {
            case PUNCH, DEFEND, TAIL, CROSS_SLASH, SWORD, FURY_BLADE, SWIPE, GRAPPLE,
                 HEAVY_SWORD, THRUST, SPEAR, SHIELD_BASH, KOP_KHOPESH, DP_CHARGE -> true;
            default -> false;
        };
    }

    /**
     * Every third tick, while free, grounded and fighting, looks for a heavy swing
     * from a large enemy Titan aimed at Sekhmet, or an enemy projectile about to
     * hit him, and may dodge it.
     */
    private static void watchThreats(ServerLevel level, CanonTitanEntity titan) {
        State s = titan.sekState();
        // Threats are checked on every third tick to spread the cost of the entity scans.
        if (titan.tickCount % 3 == 0 && dodgeReady(titan) && free(titan) && titan.onGround()
                && titan.getTarget() != null && !titan.staggered()) {
            // A heavy Titan swing early in its wind-up, aimed at him.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    titan.getBoundingBox().inflate(5, 2, 5))) {
                // Only a canon Titan whose current move is aimed at this titan is considered.
                if (!(e instanceof CanonTitanEntity other) || !titan.isAreaEnemy(e) || other.moveTarget() != titan) {
                    continue;
                }
                if (!heavyMove(other.move()) || other.moveTick() > CanonTuning.SEK_TELEGRAPH_TICKS || e.getBbWidth() < 1.2f) {
                    continue;
                }
                Vec3 toTitan = other.position().subtract(titan.position()).multiply(1, 0, 1);
                if (toTitan.lengthSqr() > 1.0E-4 && titan.forward().dot(toTitan.normalize()) < -0.2) {
                    continue; // behind him
                }
                // phase is the game tick at which the other titan's move began; together with the
                // id it names a single swing for the latch.
                long phase = level.getGameTime() - other.moveTick();
                if (s.weighedId == other.getId() && s.weighedStart == phase) {
                    continue;
                }
                s.weighedId = other.getId();
                s.weighedStart = phase;
                // One roll per swing: the latch above keeps a failed roll from being retried.
                int side = new Vec3(-titan.forward().z, 0, titan.forward().x).dot(toTitan) >= 0 ? -1 : 1;
                if (level.getRandom().nextFloat() < CanonTuning.SEK_DODGE_CHANCE && dodge(titan, side)) {
                    return;
                }
            }

            // An enemy projectile in flight that will pass close to his body.
            for (Projectile proj : level.getEntitiesOfClass(Projectile.class,
                    titan.getBoundingBox().inflate(9, 4, 9))) {
                Entity owner = proj.getOwner();
                if (owner == titan || (owner instanceof LivingEntity shooter && !titan.isAreaEnemy(shooter))) {
                    continue;
                }
                if (proj.onGround()) {
                    continue; // already landed
                }
                Vec3 vel = proj.getDeltaMovement();
                if (vel.lengthSqr() < 0.04) {
                    continue;
                }
                // ahead is how far along its flight line the projectile's closest approach to the
                // titan's chest lies; only points 1.5 to 9 blocks ahead count.
                double ahead = titan.position().add(0, titan.getBbHeight() * 0.5, 0)
                        .subtract(proj.position()).dot(vel.normalize());
                if (ahead < 1.5 || ahead > 9) {
                    continue;
                }
                Vec3 closest = proj.position().add(vel.normalize().scale(ahead));
                // The shot must pass within half the body width plus 0.6 of the chest line to be
                // treated as a hit.
                if (closest.distanceTo(titan.position().add(0, titan.getBbHeight() * 0.5, 0))
                        > titan.getBbWidth() * 0.5 + 0.6) {
                    continue;
                }
                Vec3 toShot = proj.position().subtract(titan.position()).multiply(1, 0, 1);
                if (toShot.lengthSqr() > 1.0E-4 && titan.forward().dot(toShot.normalize()) < -0.2) {
                    continue;
                }
                int side = new Vec3(-titan.forward().z, 0, titan.forward().x).dot(vel) >= 0 ? -1 : 1;
                // One roll per projectile.
                if (s.weighedId == proj.getId()) {
                    continue;
                }
                s.weighedId = proj.getId();
                s.weighedStart = 0;
                if (level.getRandom().nextFloat() < CanonTuning.SEK_DODGE_CHANCE && dodge(titan, side)) {
                    return;
                }
            }
        }
    }

    /** True while Sekhmet is free to react (idle or parrying). */
    private static boolean free(CanonTitanEntity titan) {
        Move m = titan.move();
        return m == Move.NONE || m == Move.SEK_PARRY || m == Move.SEK_PARRY_CROSS;
    }

    /** A melee move — one Sekhmet can parry. */
    public static boolean meleeMove(Move m) {
        return switch (m) {
            case SEK_SLASH_L, SEK_SLASH_R, SEK_DUAL, SEK_CROSS, SEK_BACKSTAB, SEK_CLAW, SEK_BITE,
                 PUNCH, CLAW, BITE, DEFEND, SHAKRIT_BITE, TAIL, DUAL_SLASH, CROSS_SLASH, SWORD,
                 FURY_BLADE, SWIPE, GRAPPLE, HEAVY_SWORD, THRUST, SPEAR, SHIELD_BASH,
                 KOP_CLAW, KOP_DOUBLE, KOP_KHOPESH, KOP_DIVE, DP_CHARGE -> true;
            default -> false;
        };
    }

    /**
     * The parry: a direct melee hit from an enemy in front of Sekhmet, while the
     * parry is off cooldown and he isn't in a committed combo, is reduced by 60%
     * (75% for heavy blows), opens the counter window and queues a parry move if
     * he is free. Projectiles, armor-bypassing, explosion, fire, thorns and magic
     * damage always land in full.
     */
    public static float incoming(CanonTitanEntity titan, DamageSource src, float dmg) {
        State s = titan.sekState();
        long now = titan.level().getGameTime();
        // invulnerableTime above 10 means the titan is still in its hurt frames, and no parry is
        // spent on a hit that would be reduced anyway.
        if (now < s.parryReadyAt || titan.staggered() || titan.invulnerableTime > 10
                || titan.isInvulnerableTo(src)
                || src.is(DamageTypeTags.IS_PROJECTILE)
                || src.is(DamageTypeTags.BYPASSES_ARMOR)
                || src.is(DamageTypeTags.IS_EXPLOSION)
                || src.is(DamageTypeTags.IS_FIRE)
                || src.is(DamageTypes.THORNS)
                || src.is(DamageTypes.INDIRECT_MAGIC)
                || src.is(DamageTypes.MAGIC)) {
            return dmg;
        }
        // The direct and causing entity must be the same living attacker, which rules out thrown
        // or summoned damage.
        if (!(src.getDirectEntity() instanceof LivingEntity attacker) || src.getEntity() != attacker
                || attacker == titan) {
            return dmg;
        }
        // An attacker that is neither an area enemy nor the current target is not parried.
        if (!titan.isAreaEnemy(attacker) && attacker != titan.getTarget()) {
            return dmg;
        }
        // Titans reach farther than other attackers; a canon Titan must be in a melee move.
        double heavyReach = attacker instanceof TitanEntity ? 3.5 : 2.5;
        if (attacker instanceof CanonTitanEntity other && !meleeMove(other.move())) {
            return dmg;
        }
        if (titan.edgeDistance(attacker) > heavyReach) {
            return dmg;
        }
        Vec3 toA = attacker.position().subtract(titan.position()).multiply(1, 0, 1);
        // 0.30 is roughly 72° to either side of forward, a narrower cone than the rear gate.
        if (toA.lengthSqr() > 1.0E-4 && titan.forward().dot(toA.normalize()) < CanonTuning.SEK_PARRY_ARC_COS) {
            return dmg; // not in front of him
        }

        Move m = titan.move();
        boolean sealed = m == Move.SEK_DUAL || m == Move.SEK_CROSS || m == Move.SEK_BACKSTAB;
        if (sealed) {
            return dmg; // committed to a combo — no parry
        }

        boolean busy = m != Move.NONE && m != Move.SEK_PARRY && m != Move.SEK_PARRY_CROSS;
        boolean human = m == Move.SEK_SLASH_L || m == Move.SEK_SLASH_R || m == Move.SEK_CLAW;
        // Heavy: real force, or a broad Titan delivering it — but never while
        // Sekhmet is mid-slash or mid-claw.
        boolean heavy = (dmg >= CanonTuning.SEK_HEAVY_BLOW || attacker instanceof TitanEntity
                && attacker.getBbWidth() >= 2.5f) && !human;

        // The cooldown is paid on every successful parry, even when no parry move can be queued
        // because the titan is busy.
        s.parryReadyAt = now + CanonTuning.SEK_PARRY_COOLDOWN;
        s.counterUntil = now + CanonTuning.SEK_COUNTER_WINDOW; // ~1.25s counter window
        if (!busy) {
            s.pendingParry = heavy ? 2 : 1;
            s.pendingParryFrom = attacker;
        }
        titan.playSound(SoundEvents.ANVIL_LAND, 0.5f, 1.8f);
        titan.playSound(SoundEvents.SHIELD_BLOCK, 0.9f, 1.4f);
        if (titan.level() instanceof ServerLevel sl) {
            Vec3 at = titan.position().add(titan.forward().scale(titan.getBbWidth() * 0.5 + 0.5))
                    .add(0, titan.getBbHeight() * 0.55, 0);
            sl.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 8, 0.15, 0.15, 0.15, 0.3);
            sl.sendParticles(GOLD, at.x, at.y, at.z, 4, 0.1, 0.1, 0.1, 0);
        }
        // 60% off gives 0.40 × dmg, so 10 becomes 4; a heavy blow keeps 0.25 × dmg, so 20 becomes
        // 5.
        return dmg * (float) (1.0 - (heavy ? CanonTuning.SEK_PARRY_CROSS_REDUCTION : CanonTuning.SEK_PARRY_REDUCTION));
    }

    // ---- stalk: mobs lose track of a stalking Sekhmet -----------------------

    /** While stalking, non-Titan mobs not already fighting Sekhmet see him at half visibility. */
    @SubscribeEvent
    public static void onVisibility(LivingEvent.LivingVisibilityEvent event) {
        if (!(event.getEntity() instanceof CanonTitanEntity titan) || titan.definition() != TitanDefinition.SEKHMET) {
            return;
        }
        if (event.getLookingEntity() instanceof Mob mob && !(mob instanceof TitanEntity)
                && !titan.level().isClientSide && stalking(titan)
                && mob.getTarget() != titan && mob.getLastHurtByMob() != titan) {
            // Visibility is only lowered for the server's own visibility check and only for mobs
            // not yet hostile to this titan.
            event.modifyVisibility(CanonTuning.SEK_STEALTH_VISIBILITY);
        }
    }

    /** While stalking, non-Titan mobs not already fighting Sekhmet often fail to pick him as a target. */
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        if (!(event.getNewAboutToBeSetTarget() instanceof CanonTitanEntity titan)
                || titan.definition() != TitanDefinition.SEKHMET) {
            return;
        }
        if (event.getEntity() instanceof Mob mob && !(mob instanceof TitanEntity)
                && !titan.level().isClientSide && stalking(titan)
                && mob.getLastHurtByMob() != titan && mob.getTarget() != titan
                && mob.getRandom().nextFloat() < CanonTuning.SEK_STEALTH_DELAY_CHANCE) {
            // Each attempt is rolled again, so a mob that is refused will keep trying on later
            // target changes.
            event.setCanceled(true);
        }
    }

    // ---- sense -------------------------------------------------------------

    /**
     * Every 10 ticks, while targetless and not recalling, targets the nearest
     * visible area enemy that is after Sekhmet or his owner, or that has traded
     * blows with the owner. The search widens around a nearby owner.
     */
    private static void sense(ServerLevel level, CanonTitanEntity titan) {
        if (titan.tickCount % 10 != 0 || titan.getTarget() != null || titan.isRecalling()) {
            return;
        }
        var owner = titan.getCombatOwner(); // the entity this Titan fights for
        LivingEntity nearest = null;
        double nd = Double.MAX_VALUE;
        AABB area = titan.getBoundingBox().inflate(CanonTuning.SEK_SENSE_RADIUS, 4, CanonTuning.SEK_SENSE_RADIUS);
        // The search box is extended to cover a nearby owner in the same level, so threats to the
        // owner are found even outside the titan's own range.
        if (owner != null && owner.level() == level && owner.distanceTo(titan) < 24) {
            area = area.minmax(owner.getBoundingBox().inflate(8.4, 4, 8.4));
        }
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area)) {
            if (!hidden(e) && titan.isAreaEnemy(e)) {
                // A threat either targets the titan or its owner, or has traded hits with the
                // owner.
                boolean threat = (e instanceof Mob mob && mob.getTarget() != null
                        && (mob.getTarget() == titan || mob.getTarget() == owner))
                        || (owner != null && (owner.getLastHurtByMob() == e || e.getLastHurtMob() == owner));
                if (!threat) {
                    continue;
                }
                double dd = e.distanceToSqr(titan);
                if (dd < nd) {
                    nd = dd;
                    nearest = e;
                }
            }
        }
        if (nearest != null) {
            titan.setTarget(nearest);
        }
    }

    /** Resets Sekhmet's per-engagement state. */
    public static void clear(CanonTitanEntity titan) {
        State s = titan.sekState();
        s.struck.clear();
        s.stealthUntil = 0;
        s.counterUntil = 0;
        s.pendingParry = 0;
        s.pendingParryFrom = null;
        titan.setSekBits(0);
    }

    /** Debug read of the cooldowns and stalk state. */
    public static String debug(CanonTitanEntity titan) {
        State s = titan.sekState();
        long t = titan.level().getGameTime();
        LivingEntity tgt = titan.getTarget();
        return "  backstab in: " + Math.max(0, s.backstabReadyAt - t)
                + "t  parry in: " + Math.max(0, s.parryReadyAt - t)
                + "t  dodge in: " + Math.max(0, s.dodgeReadyAt - t)
                + "t  stalking: " + stalking(titan)
                + (tgt != null ? String.format("  rear: %.2f", -frontness(tgt, titan)) : "");
    }

    // ---- witness queries ----------------------------------------------------

    /** Every enemy within Backstab range whose back is turned to the titan. */
    public static List<LivingEntity> exposedBacks(CanonTitanEntity titan) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : titan.enemiesWithin(CanonTuning.SEK_BACKSTAB_REACH)) {
            // The titan must be behind the enemy, using the same 60° gate as the Backstab;
            // cooldown and line of sight are not checked here.
            if (behind(e, titan)) {
                out.add(e);
            }
        }
        return out;
    }
}
