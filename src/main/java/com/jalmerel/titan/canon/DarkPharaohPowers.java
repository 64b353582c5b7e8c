/*
 * Runs the server side of a titan's three attacks: a single sand shot, a sweep of several shots,
 * and a body charge. It also runs a stagger effect that those hits can apply. The owning entity
 * calls tickMove once per tick of a running move, passing the cast tick t, and receives that
 * move's end tick from CanonTuning. fire adds projectiles to the titan's State, and tick moves
 * them each server tick until they strike the nearest enemy, hit a block or expire. A successful
 * strike calls stagger, which records the target in a static weak map and slows it until
 * onServerTick or server shutdown removes the modifiers. Visuals reach clients as
 * DarkPharaohFxPayload packets sent to players tracking the titan.
 */
package com.jalmerel.titan.canon;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.network.DarkPharaohFxPayload;
import com.jalmerel.spell.catalog.SpellRules;
import com.jalmerel.titan.TitanDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Registered as a static subscriber, so onServerTick and onServerStopping run for the whole server
 * rather than per entity.
 */
@EventBusSubscriber(modid = "huntik")
public final class DarkPharaohPowers {
    private DarkPharaohPowers() {}

    /**
     * Sphere ids come from one counter shared by all titans and start at 1, so the charge's impact
     * payload can use -1 without clashing with a sphere.
     */
    private static final AtomicInteger IDS = new AtomicInteger();
    /**
     * Sand-coloured dust, scaled 1.4, used for the charge trail.
     */
    private static final DustParticleOptions SAND =
            new DustParticleOptions(new Vector3f(0.82F, 0.70F, 0.46F), 1.4F);

    /** Per-titan runtime state for the Dark Pharaoh's moves. */
    public static final class State {
        /**
         * Projectiles still in flight. stepSpheres walks a copy of this list because hits and
         * expiry remove entries while it runs.
         */
        final List<Sphere> spheres = new ArrayList<>();
        /**
         * Entity ids already struck during the current charge. It is cleared at t == 1 so each
         * charge starts fresh.
         */
        final Set<Integer> charged = new HashSet<>();
        /**
         * Set at the end of the windup. While it is null the run falls back to the titan's current
         * facing.
         */
        @Nullable Vec3 chargeDir;
        /**
         * Where the run started. It is compared against CHARGE_MAX_DISTANCE to end the charge.
         */
        @Nullable Vec3 chargeFrom;
        /**
         * Once true, the run stops driving the titan for the rest of the move.
         */
        boolean chargeSpent;
    }

    /**
     * One projectile. It moves by vel each tick and is removed on a hit, a block, or after 12
     * steps.
     */
    private static final class Sphere {
        final int id;
        Vec3 pos;
        final Vec3 vel;
        /**
         * The move's target. It counts as an enemy even when isAreaEnemy would reject it.
         */
        @Nullable final LivingEntity target;
        /**
         * Damage multiplier passed to strike on impact.
         */
        final double mult;
        int life;

        /**
         * life starts at 0 and is incremented once per step.
         */
        Sphere(int id, Vec3 pos, Vec3 vel, @Nullable LivingEntity target, double mult) {
            this.id = id;
            this.pos = pos;
            this.vel = vel;
            this.target = target;
            this.mult = mult;
        }
    }

    /*
     * --------------------------------------------------------------- shared
     */

    private static final ResourceLocation STAGGER_SPEED =
            ResourceLocation.fromNamespaceAndPath("huntik", "dark_pharaoh_stagger_speed");
    /**
     * apply removes the modifier with the same id before adding a new one, so repeated staggers
     * replace the slowdown instead of stacking it.
     */
    private static final ResourceLocation STAGGER_FLY =
            ResourceLocation.fromNamespaceAndPath("huntik", "dark_pharaoh_stagger_fly");

    /**
     * World blocks per model pixel. For example, a render scale of 2 gives 0.125 blocks per pixel.
     */
    private static final double PX =
            TitanDefinition.DARK_PHARAOH.renderScale() / 16.0;

    /** Converts a model-space offset (in pixels) into a world position, following the body rotation. */
    public static Vec3 world(LivingEntity user, float[] offset) {
        // Forward is (-sin, cos) of the body yaw, and the side axis is perpendicular to it. Model
        // z is negated because negative model z points forward. Worked example at yaw 0 with PX
        // 0.125 and offset {4, 16, -8}: forward = 1 and side = 0.5, giving (x - 0.5, y + 2, z +
        // 1).
        double yaw = Math.toRadians(user.yBodyRot);
        double sx = -Math.sin(yaw);
        double sz = Math.cos(yaw);
        double rx = -Math.cos(yaw);
        double rz = -Math.sin(yaw);
        double forward = -offset[2] * PX; 
        double side = offset[0] * PX;
        return new Vec3(
                user.getX() + sx * forward + rx * side,
                user.getY() + offset[1] * PX,
                user.getZ() + sz * forward + rz * side);
    }

    /**
     * Excludes the titan itself and anything dead or removed. The given target qualifies even when
     * it is not an area enemy.
     */
    private static boolean enemy(CanonTitanEntity user, LivingEntity e, @Nullable LivingEntity target) {
        return e != user && e.isAlive() && !e.isRemoved()
                && (e == target || user.isAreaEnemy(e));
    }

    private static void send(CanonTitanEntity user, DarkPharaohFxPayload payload) {
        PacketDistributor.sendToPlayersTrackingEntity(user, payload);
    }

    /**
     * ticks the currently running move
     */
    public static int tickMove(ServerLevel level, CanonTitanEntity user,
                               CanonTitanEntity.Move move, @Nullable LivingEntity target, int t) {
        // Called once per tick with the cast tick t. Each case fires only on the exact ticks it
        // checks and yields its end tick. Moves not handled here yield 1.
        return switch (move) {
            case DP_SHOT -> {
                // Wind-up sound at t == 2, before the shot leaves.
                if (t == 2) user.playSound(SoundEvents.SAND_BREAK, 1.0F, 0.5F); 
                if (t == CanonTuning.SAND_SHOT_FIRE) fire(level, user, target, DarkPharaohTracks.NOSE_SHOT, t, CanonTuning.SAND_SPHERE);
                yield CanonTuning.SAND_SHOT_END;
            }
            case DP_SWEEP -> {
                if (t == 2) {
                    user.playSound(SoundEvents.SAND_BREAK, 1.3F, 0.4F); 
                    user.playSound(SoundEvents.BEACON_AMBIENT, 1.4F, 0.5F);
                }
                // The number of sweep shots is capped by the length of SWEEP_FIRES. For example,
                // dpShots() of 2 with three listed fire ticks fires only on the first two.
                int shots = user.dpShots();
                for (int i = 0; i < Math.min(shots, CanonTuning.SWEEP_FIRES.length); i++) {
                    if (t == CanonTuning.SWEEP_FIRES[i]) {
                        fire(level, user, target, DarkPharaohTracks.NOSE_SWEEP, t, CanonTuning.SAND_BURST);
                    }
                }
                yield CanonTuning.SWEEP_END;
            }
            case DP_CHARGE -> {
                // The charge keeps its own per-tick logic. This case only supplies the end tick.
                tickCharge(level, user, target, t);
                yield CanonTuning.CHARGE_END;
            }
            default -> 1;
        };
    }

    /** level, self, target, the nose track, tick in cast, damage multiplier of the sphere */
    private static void fire(ServerLevel level, CanonTitanEntity user, @Nullable LivingEntity target,
                             float[][] nose, int t, double mult) {
        // The muzzle position comes from the nose track at the cast tick, clamped to the last
        // frame so later ticks reuse the final pose.
        Vec3 at = world(user, nose[Math.min(t, nose.length - 1)]);
        double speed = CanonTuning.SAND_SPEED;
        // Without a usable target, the shot flies straight ahead for SAND_RANGE.
        Vec3 aim = at.add(user.forward().scale(CanonTuning.SAND_RANGE));
        if (target != null && target.isAlive()) {
            Vec3 c = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            // Vertical velocity is dropped for grounded targets so jitter in y does not skew the
            // lead.
            Vec3 v = target.getDeltaMovement().multiply(1.0, target.onGround() ? 0.0 : 1.0, 1.0);
            aim = c;
            // Two passes refine the lead point. Flight time is the distance to the current aim
            // divided by speed, capped at 12 ticks, which matches the sphere lifetime in
            // stepSpheres. If the first pass gives 5 ticks, aim becomes the centre plus 5 times
            // the velocity, and the second pass recomputes from that new distance.
            for (int i = 0; i < 2; i++) {
                double flight = Math.min(aim.distanceTo(at) / speed, 12.0);
                aim = c.add(v.scale(flight));
            }
            Vec3 toAim = aim.subtract(at).multiply(1.0, 0.0, 1.0);
            // If the lead point lies more than about 72 degrees from the titan's facing (cosine
            // under 0.3), the shot goes straight ahead instead of sideways or backwards. Near-zero
            // horizontal offsets skip this check.
            if (toAim.lengthSqr() > 0.0001 && user.forward().dot(toAim.normalize()) < 0.3) {
                aim = at.add(user.forward().scale(CanonTuning.SAND_RANGE));
            }
        }
        Vec3 vel = aim.subtract(at).normalize().scale(speed);
        // The same id is used in the spawn payload and the later impact payload, so clients can
        // match them.
        int id = IDS.incrementAndGet();
        user.dpState().spheres.add(new Sphere(id, at, vel, target, mult));
        // the ball stops at 18
        int life = (int) Math.ceil(CanonTuning.SAND_RANGE / speed);
        send(user, new DarkPharaohFxPayload(
                DarkPharaohFxPayload.SPHERE, user.getId(), id, at.x, at.y, at.z,
                (float) vel.x, (float) vel.y, (float) vel.z, life));
        // Both sounds play at the muzzle, not at the titan's origin.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SAND_PLACE, SoundSource.HOSTILE, 1.4F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PHANTOM_FLAP, SoundSource.HOSTILE, 0.8F, 0.6F);
    }

    private static void stepSpheres(ServerLevel level, CanonTitanEntity user, State st) {
        // A sphere lives for at most 12 steps, matching the flight-time cap used when aiming.
        int max = (int) Math.ceil(12.0);
        for (Sphere s : new ArrayList<>(st.spheres)) {
            // A strike can kill the titan. The remaining spheres are then left unstepped.
            if (!user.isAlive() || user.isRemoved()) return; 
            Vec3 next = s.pos.add(s.vel);
            // Only blocks are traced here. end is cut short at the first block so entities past a
            // wall are not reachable.
            BlockHitResult block = level.clip(new ClipContext(
                    s.pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
            Vec3 end = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : next;

            LivingEntity struck = null;
            double best = Double.MAX_VALUE;
            // Broad query over the step's box, padded by 0.95, before the exact tests below.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(s.pos, end).inflate(0.95))) {
                if (!enemy(user, e, s.target)) continue;
                // When a wall stops the sphere, an entity counts only if the segment crosses its
                // box, ending 0.08 before the wall. Segments shorter than 0.1 collapse to the
                // start point.
                if (block.getType() == HitResult.Type.BLOCK) {
                    Vec3 seg = end.subtract(s.pos);
                    double len = seg.length();
                    Vec3 stop = len < 0.1 ? s.pos
                            : s.pos.add(seg.scale((len - 0.08) / len));
                    if (e.getBoundingBox().clip(s.pos, stop).isEmpty()) continue;
                } else {
                    // In open flight the sphere has radius SAND_RADIUS. The entity is hit if the
                    // step ends inside its padded box or passes through it.
                    AABB inflated = e.getBoundingBox().inflate(CanonTuning.SAND_RADIUS);
                    if (!inflated.contains(end)
                            && inflated.clip(s.pos, end).isEmpty()) {
                        continue;
                    }
                }
                // Among the candidates, the one closest to the sphere's start point is struck.
                double d = e.distanceToSqr(s.pos);
                if (d < best) {
                    best = d;
                    struck = e;
                }
            }

            // life counts this step even when the sphere is about to hit or expire.
            s.life++;
            if (struck != null) {
                st.spheres.remove(s);
                Vec3 at = struck.getBoundingBox().getCenter();
                // Impact with a last field of 1 marks an entity hit. Expiry and wall hits send 0.
                send(user, new DarkPharaohFxPayload(DarkPharaohFxPayload.IMPACT, user.getId(), s.id, at.x, at.y, at.z,
                        0.0F, 0.0F, 0.0F, 1));
                level.playSound(null, at.x, at.y, at.z, SoundEvents.SAND_FALL, SoundSource.HOSTILE, 1.6F, 0.5F);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                        SoundSource.HOSTILE, 1.0F, 0.6F);
                // stagger follows only when strike reports success.
                if (user.strike(struck, s.mult, CanonTuning.SAND_KNOCKBACK, 0, true)) stagger(level, user, struck);
                continue;
            }
            // Expiring without a hit still sends an impact so clients end the effect. The sand
            // sound plays only for a wall.
            if (block.getType() == HitResult.Type.BLOCK || s.life >= max) {
                st.spheres.remove(s);
                send(user, new DarkPharaohFxPayload(DarkPharaohFxPayload.IMPACT, user.getId(), s.id, end.x, end.y, end.z,
                        0.0F, 0.0F, 0.0F, 0));
                if (block.getType() == HitResult.Type.BLOCK) {
                    level.playSound(null, end.x, end.y, end.z, SoundEvents.SAND_BREAK, SoundSource.HOSTILE, 1.2F, 0.6F);
                }
                continue;
            }
            // Advance only if the sphere survives this step.
            s.pos = end;
        }
    }

    /*
     * ------------------------------------------------------------ stagger
     */

    /**
     * Briefly staggers the target. Players get Slowness and lose their attack charge;
     * other entities are slowed and halted for a time that shrinks with their size.
     */
    public static void stagger(ServerLevel level, CanonTitanEntity user, LivingEntity target) {
        // Players get Slowness II and lose item use and attack charge. They are not added to
        // STAGGERED, so they get no speed modifier or motion damping.
        if (target instanceof Player player) {
            player.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN, CanonTuning.STAGGER_PLAYER_SLOW, 1,
                    false, true, true), user);
            player.stopUsingItem();
            player.resetAttackStrengthTicker();
            send(user, new DarkPharaohFxPayload(
                    DarkPharaohFxPayload.STAGGER, user.getId(), target.getId(), 0.0, 0.0, 0.0, 0.0F, 0.0F, 0.0F, 16));
            return;
        }
        // A size class of 3 or more gives the colossal duration and 2 gives large. Smaller targets
        // split into titan or ordinary mob.
        int tier = ThornmentVines.sizeClass(target);
        int ticks = tier >= 3 ? CanonTuning.STAGGER_COLOSSAL : tier == 2 ? CanonTuning.STAGGER_LARGE
                : (target instanceof TitanEntity ? CanonTuning.STAGGER_TITAN : CanonTuning.STAGGER_MOB);
        if (target instanceof TitanEntity tgt && tgt.definition().isLegendary()) {
            // Legendary titans scale by controlScale / 0.75 with a floor of 2. For example, 20
            // ticks with a control scale of 0.375 becomes 10.
            ticks = Math.max(2, Math.round(ticks * SpellRules.controlScale(target) / 0.75F));
        }
        // The stored pair is {start, end} in game time. A repeat stagger keeps the original start
        // and extends the end to the later of the two, so the damping delay is not restarted.
        long now = level.getGameTime();
        long until = now + ticks;
        long[] prev = STAGGERED.get(target);
        if (prev == null) {
            STAGGERED.put(target, new long[] { now, until });
        } else {
            prev[1] = Math.max(prev[1], until);
        }
        // Staggers of 3 ticks or fewer skip the slowdown. Otherwise ADD_MULTIPLIED_TOTAL with
        // -0.85 leaves 15% of final speed.
        if (ticks > 3) {
            apply(target.getAttribute(Attributes.MOVEMENT_SPEED), STAGGER_SPEED, -0.85);
            apply(target.getAttribute(Attributes.FLYING_SPEED), STAGGER_FLY, -0.85);
        }
        // Canon titans also run their own stagger timer, and mobs drop their current path.
        if (target instanceof CanonTitanEntity ct) ct.staggerFor(ticks);
        if (target instanceof Mob mob) mob.getNavigation().stop();
        send(user, new DarkPharaohFxPayload(
                DarkPharaohFxPayload.STAGGER, user.getId(), target.getId(), 0.0, 0.0, 0.0, 0.0F, 0.0F, 0.0F, ticks));
    }

    /**
     * A zero amount only removes the existing modifier, which is how unstagger clears the
     * slowdown.
     */
    private static void apply(@Nullable AttributeInstance attr, ResourceLocation id, double amount) {
        if (attr == null) return;
        attr.removeModifier(id);
        if (amount != 0.0) {
            attr.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Keys are held weakly, so entities dropped by the world can be collected. The value is {start
     * tick, end tick}.
     */
    private static final Map<LivingEntity, long[]> STAGGERED = new WeakHashMap<>();

    private static void unstagger(LivingEntity entity) {
        STAGGERED.remove(entity);
        apply(entity.getAttribute(Attributes.MOVEMENT_SPEED), STAGGER_SPEED, 0.0);
        apply(entity.getAttribute(Attributes.FLYING_SPEED), STAGGER_FLY, 0.0);
    }

    /**
     * True only while the stored end lies in the future. An expired entry can remain until the
     * next server tick cleans it up.
     */
    public static boolean isStaggered(LivingEntity entity) {
        long[] until = STAGGERED.get(entity);
        return until != null && entity.level().getGameTime() < until[1];
    }

    /** ticks each staggered entity once */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs after every server tick. It iterates a copy because unstagger removes entries.
        if (STAGGERED.isEmpty()) return;
        for (LivingEntity entity : new ArrayList<>(STAGGERED.keySet())) {
            long[] until = STAGGERED.get(entity);
            if (until == null) continue;
            long now = entity.level().getGameTime();
            // Dead, removed or expired entities lose their entry and modifiers.
            if (!entity.isAlive() || entity.isRemoved() || now >= until[1]) {
                unstagger(entity);
                continue;
            }
            if (entity instanceof Mob mob) {
                mob.getNavigation().stop();
            }

            // motion damping only starts after the first few ticks
            if (now - until[0] < 4) continue;

            Vec3 motion = entity.getDeltaMovement();
            // Each tick keeps 40% of horizontal speed. Vertical speed is damped only for
            // no-gravity entities, so others still fall normally.
            entity.setDeltaMovement(
                    motion.x * 0.4,
                    entity.isNoGravity() ? motion.y * 0.4 : motion.y,
                    motion.z * 0.4);
        }
    }

    /**
     * Casts two block rays. One goes from mid-height to the target's centre. The other goes from
     * 45% height to a lower point that is half a block below the centre but at least 0.3 above the
     * feet. Either ray being blocked fails the check. For a 2-tall target at y 64, the low point
     * is y 64.5.
     */
    public static boolean clearPath(CanonTitanEntity user, LivingEntity target) {
        Vec3 c = target.getBoundingBox().getCenter();
        for (double yFrac : new double[] { 0.5, 0.45 }) {
            Vec3 from = user.position().add(0.0, user.getBbHeight() * yFrac, 0.0);
            Vec3 to = yFrac == 0.5 ? c
                    : new Vec3(c.x, Math.max(target.getY() + 0.3, c.y - 0.5), c.z);
            if (user.level().clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user))
                    .getType() == HitResult.Type.BLOCK) {
                return false;
            }
        }
        return true;
    }

    /*
     * -------------------------------------------------------------- charge
     */

    private static final int CHARGE_WINDUP = 10;
    /**
     * The windup covers ticks 1 to 10 and the run covers ticks 11 to 24.
     */
    private static final int CHARGE_RUN = 14;

    private static void tickCharge(ServerLevel level, CanonTitanEntity user,
                                   @Nullable LivingEntity target, int t) {
        State st = user.dpState();
        int snapEnd = CHARGE_WINDUP;
        int end = snapEnd + CHARGE_RUN;

        // Per-charge state is reset on the first tick, before anything reads it.
        if (t == 1) {
            st.charged.clear();
            st.chargeSpent = false;
            user.playSound(SoundEvents.SAND_BREAK, 1.4F, 0.4F);
            user.playSound(SoundEvents.BEACON_AMBIENT, 1.2F, 0.45F);
        }

        // aim at the target's centre, or at a point ahead when there is no target
        Vec3 aim = target != null ? target.getBoundingBox().getCenter()
                : user.position().add(user.forward().scale(8.0)).add(0.0, user.getBbHeight() * 0.5, 0.0);
        // Only the horizontal part steers the windup turn.
        Vec3 flat = aim.subtract(user.position()).multiply(1, 0, 1);

        // During the windup the titan turns up to 12 degrees per tick. It drifts back and up only
        // while flightControlled is true.
        if (t <= snapEnd) {
            if (flat.lengthSqr() > 1.0E-4) turnTo(user, flat, 12.0F);
            // windup: drift slightly back and up
            Vec3 draw = user.forward().scale(-0.06).add(0.0, 0.03, 0.0);
            if (user.flightControlled()) {
                user.setDeltaMovement(draw);
                user.hasImpulse = true;
            }
            if (t == snapEnd) {
                // the charge direction is locked in at the end of the windup
                Vec3 chest = aim.subtract(user.position().add(0.0, user.getBbHeight() * 0.5, 0.0));
                // The direction runs from the titan's chest to the aim point, so the run can climb
                // or dive. A degenerate vector falls back to facing.
                st.chargeDir = chest.lengthSqr() < 1.0E-4 ? user.forward() : chest.normalize();
                st.chargeFrom = user.position();
                user.playSound(SoundEvents.PHANTOM_SWOOP, 1.6F, 0.5F);
            }
            return;
        }

        // the run follows the locked direction and cannot be steered
        Vec3 dir = st.chargeDir != null ? st.chargeDir : user.forward();
        // Once chargeSpent is set, later ticks skip the run entirely.
        if (t <= end && !st.chargeSpent) {
            // Speed ramps by 0.16 per run tick, from 0.51 at t 11 and 0.67 at t 12, up to
            // CHARGE_TOP_SPEED.
            double speed = Math.min(CanonTuning.CHARGE_TOP_SPEED, 0.35 + (t - snapEnd) * 0.16);
            if (user.flightControlled()) {
                user.setDeltaMovement(dir.scale(speed));
                user.hasImpulse = true;
            }
            turnTo(user, dir.multiply(1, 0, 1), 20.0F);

            // Trail particles appear on every other tick.
            if (t % 2 == 0) {
                level.sendParticles(SAND, user.getX(), user.getY() + user.getBbHeight() * 0.3,
                        user.getZ(), 6, 0.5, 0.6, 0.5, 0.0);
            }

            // each entity is hit at most once per charge
            AABB body = user.getBoundingBox().inflate(0.4);
            // The broad query is padded by another block, then an exact intersects test against
            // the 0.4-padded body decides contact.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, body.inflate(1.0))) {
                if (st.charged.contains(e.getId()) || !enemy(user, e, target)
                        || !e.getBoundingBox().intersects(body)) {
                    continue;
                }
                // The id is recorded before strike, so a strike that reports failure still uses up
                // that entity for this charge.
                st.charged.add(e.getId());
                Vec3 at = e.getBoundingBox().getCenter();
                level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                        SoundSource.HOSTILE, 1.4F, 0.5F);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.SAND_FALL, SoundSource.HOSTILE, 1.6F, 0.4F);
                // impact puff; id -1 since no sphere is involved
                send(user, new DarkPharaohFxPayload(DarkPharaohFxPayload.IMPACT, user.getId(), -1,
                        at.x, at.y, at.z, 0.0F, 0.0F, 0.0F, 2));
                if (user.strike(e, CanonTuning.CHARGE_HIT, CanonTuning.CHARGE_KNOCKBACK, 0, false)) stagger(level, user, e);
                // Stops here if the strike killed the titan.
                if (!user.isAlive()) return;
                // Setting this does not break the loop, so every enemy overlapping on the same
                // tick is still struck.
                st.chargeSpent = true;
            }

            // The run also ends on a horizontal wall bump or once it has travelled past
            // CHARGE_MAX_DISTANCE.
            boolean spent = st.chargeSpent
                    || user.horizontalCollision
                    || (st.chargeFrom != null
                            && user.position().distanceTo(st.chargeFrom) > CanonTuning.CHARGE_MAX_DISTANCE);

            if (spent) {
                st.chargeSpent = true;
                if (user.flightControlled()) {
                    // Recoil: 0.35 of the direction backwards horizontally, plus a lift of 0.22.
                    user.setDeltaMovement(dir.multiply(-0.35, 0.0, -0.35).add(0.0, 0.22, 0.0));
                    user.hasImpulse = true;
                }
            }
        }
    }

    /**
     * Converts the direction to Minecraft yaw. For example, (0, 0, 1) gives atan2 of 90 degrees
     * minus 90, which is 0. Body, head and entity yaw are set together so they do not drift apart.
     */
    private static void turnTo(CanonTitanEntity user, Vec3 dir, float maxDeg) {
        if (dir.lengthSqr() < 1.0E-4) return;
        float want = (float) (Mth.atan2(dir.z, dir.x) * 57.2957763671875) - 90.0F;
        float yaw = Mth.approachDegrees(user.yBodyRot, want, maxDeg);
        user.setYRot(yaw);
        user.yBodyRot = yaw;
        user.yHeadRot = yaw;
    }

    /**
     * Per-titan tick that keeps spheres moving whether or not a move is running.
     */
    public static void tick(ServerLevel level, CanonTitanEntity user) {
        State st = user.dpState();
        if (!st.spheres.isEmpty()) stepSpheres(level, user, st);
    }

    /**
     * Removes all live spheres, telling clients to end their effects.
     */
    public static void clear(CanonTitanEntity user) {
        // Only the server sends end-of-effect packets. A client-side call just empties the list.
        State st = user.dpState();
        if (st.spheres.isEmpty()) return;
        if (!user.level().isClientSide) {
            for (Sphere s : st.spheres) {
                send(user, new DarkPharaohFxPayload(DarkPharaohFxPayload.IMPACT, user.getId(), s.id,
                        s.pos.x, s.pos.y, s.pos.z, 0.0F, 0.0F, 0.0F, 0));
            }
        }
        st.spheres.clear();
    }

    /**
     * Debug line with the sphere count and the move cooldowns.
     */
    public static String debug(CanonTitanEntity user) {
        // Cooldowns come from readyIn and are shown in ticks.
        return "  spheres: " + user.dpState().spheres.size()
                + "  shot in: " + user.readyIn(CanonTitanEntity.Move.DP_SHOT) + "t"
                + "  sweep in: " + user.readyIn(CanonTitanEntity.Move.DP_SWEEP) + "t"
                + "  charge in: " + user.readyIn(CanonTitanEntity.Move.DP_CHARGE) + "t";
    }

    /**
     * Clears every recorded stagger when the server stops.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // static state outlives the world, so drop the stagger modifiers on shutdown
        for (LivingEntity entity : new ArrayList<>(STAGGERED.keySet())) {
            unstagger(entity);
        }
        STAGGERED.clear();
    }
}
