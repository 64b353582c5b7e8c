/*
 * Turns movement intents into per-tick velocity for a flying Titan. Callers set a target point,
 * speed and Intent through request, override or requestFromNavigation; override blocks the other
 * two until its tick count passes, and a navigation target never replaces an explicit request from
 * this or the previous tick. tick then derives a braked horizontal vector and a clamped vertical
 * rate, applies takeoff and separation adjustments, and smooths both through steer and approach.
 * It then writes the entity's delta movement and turns its yaw. It compares the body's actual
 * motion against the last value it set after drag, and yields any tick where they diverge and no
 * request arrived that tick.
 */
package com.jalmerel.titan.flight;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanDefinition;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The canonical 3D flight controller. All movement/combat/ability goals set
 * INTENT (destination, speed, purpose); this controller owns HOW that turns into
 * motion: measured obstacle clearance, acceleration/braking, bounded turning,
 * proportional vertical control, separation, takeoff, faceTravel. The
 * movement-speed attribute is not used.
 */
public final class TitanFlightController {
    /**
     * LAND changes the altitude and descent handling, COMBAT adds vertical acceleration, and
     * ATTACK_RUN lets yaw follow travel even while a target is set; the other intents are flown
     * alike here.
     */
    public enum Intent { MOVE, FOLLOW_OWNER, HOVER, LAND, COMBAT, ATTACK_RUN }

    /**
     * Read once from a JVM system property; when true, tick draws particles at the target and
     * along the wanted heading.
     */
    public static final boolean DEBUG = Boolean.getBoolean("huntik.flightDebug");
    /**
     * Length of a takeoff in ticks; the rise and lateral fade-in curves in tick are indexed
     * against it.
     */
    private static final int TAKEOFF_TICKS = 16;

    private final TitanEntity titan;
    private @Nullable Vec3 target;
    private double speed;
    private Intent intent = Intent.HOVER;
    /**
     * Game time of the last target write; the MIN_VALUE start keeps fresh() false until a first
     * request.
     */
    private long requestedAt = Long.MIN_VALUE;
    private boolean fromNavigation;
    /**
     * Velocity written on the last tick, which currentVelocity compares against the drag-reduced
     * actual motion.
     */
    private Vec3 lastSet = Vec3.ZERO;
    private int takeoffTicks;
    private @Nullable LivingEntity takeoffAvoid;
    private Vec3 separation = Vec3.ZERO;
    /**
     * Result of ceiling(), reused for up to five ticks after ceilingCheckedAt.
     */
    private double ceilingCap = Double.MAX_VALUE;
    private long ceilingCheckedAt = Long.MIN_VALUE;

    public TitanFlightController(TitanEntity titan) { this.titan = titan; }

    /**
     * Looked up on every call, so definitions mapped to inline records get a new profile each
     * time.
     */
    public FlightProfile profile() { return FlightProfile.forTitan(titan.definition()); }

    public void request(Vec3 point, double speed, Intent intent) {
        // Explicit requests are dropped while an override window is open.
        if (titan.level().getGameTime() < overrideUntil) return;
        set(point, speed, intent);
    }

    public void override(Vec3 point, double speed, Intent intent, int ticks) {
        set(point, speed, intent);
        // The window closes at now + ticks; with ticks 0 it is closed immediately, even for a
        // request on the same tick.
        overrideUntil = titan.level().getGameTime() + ticks;
    }

    /**
     * Game time at which the override window ends (exclusive); MIN_VALUE means no override has
     * been set.
     */
    private long overrideUntil = Long.MIN_VALUE;
    /**
     * Set by currentVelocity when the body's velocity differs from what this controller last
     * wrote, beyond drag.
     */
    private boolean pushed;

    private void set(Vec3 point, double speed, Intent intent) {
        target = point;
        this.speed = speed;
        this.intent = intent;
        requestedAt = titan.level().getGameTime();
        // Marks the target as explicit so requestFromNavigation backs off for this tick and the
        // next.
        fromNavigation = false;
    }

    /**
     * The movement layer injects its path target here. It writes only when no
     * recent explicit {@link #request} exists (or the last one also came from
     * navigation). {@code hintSpeed} is clamped to 0.5..2.5 and halved.
     */
    public void requestFromNavigation(Vec3 point, double hintSpeed) {
        long now = titan.level().getGameTime();
        if (now < overrideUntil) return;
        // Never pre-empt an explicit request() from this or the previous tick.
        if (requestedAt >= now - 1 && !fromNavigation) return;
        this.target = point;
        // A hint of 3 clamps to 2.5 and yields speed 1.25; a hint of 0.2 rises to 0.5 and yields
        // 0.25.
        speed = 0.5 * Mth.clamp(hintSpeed, 0.5, 2.5);
        intent = Intent.MOVE;
        requestedAt = now;
        fromNavigation = true;
    }

    /** Open a vertical-first climb: no plummet-then-recover. */
    public void beginTakeoff(@Nullable LivingEntity avoid) {
        takeoffTicks = TAKEOFF_TICKS;
        takeoffAvoid = avoid;
        // Clearing lastSet makes the next currentVelocity compare against zero motion.
        lastSet = Vec3.ZERO;
    }

    public boolean takingOff() { return takeoffTicks > 0; }

    /**
     * Reports HOVER once the target is older than two ticks, matching what tick actually flies.
     */
    public Intent intent() { return fresh() ? intent : Intent.HOVER; }

    /**
     * A target counts as fresh on the tick it was set and the two ticks after it.
     */
    private boolean fresh() { return target != null && requestedAt >= titan.level().getGameTime() - 2L; }

    public void tick() {
        TitanEntity body = titan;
        FlightProfile profile = profile();
        Vec3 position = body.position();
        Vec3 velocity = currentVelocity();
        boolean fresh = fresh();
        // True only when the request was made during this same game tick.
        boolean registered = fresh && requestedAt >= body.level().getGameTime();
        // A takeoff keeps control even when pushed; otherwise a push with no same-tick request
        // hands this tick to the outside motion.
        if (pushed && !registered && takeoffTicks <= 0) {
            // External motion owns the body until something re-requests.
            lastSet = body.getDeltaMovement();
            // Storing the actual motion as the baseline means plain drag on it next tick is not
            // flagged as another push.
            return;
        }
        // Without a fresh target the titan flies as HOVER, with no horizontal input and no
        // altitude target, so both components decay toward zero.
        Intent kind = fresh ? intent : Intent.HOVER;
        Vec3 horizontal = Vec3.ZERO;
        double vertical = 0.0;
        double magnitude = 0.0;

        if (fresh) {
            Vec3 goal = body.flightSteerTarget(target);
            magnitude = speed * profile.speedScale();
            double dx = goal.x - position.x;
            double dz = goal.z - position.z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Brake so horizontal speed is exactly zero at the goal.
            double stop = Math.min(magnitude, Math.sqrt(2.0 * profile.braking() * Math.max(0.0, distance - 0.25)));
            // With braking 0.05 and 10.25 blocks left, the cap is sqrt(2 × 0.05 × 10) = 1.0;
            // within 0.25 blocks it is zero, and under 0.001 blocks no direction exists, so
            // horizontal stays zero.
            if (distance > 0.001) horizontal = new Vec3(dx / distance * stop, 0.0, dz / distance * stop);

            double hold = altitudeFor(goal, kind, profile, velocity);
            double error = hold - position.y;
            // Faster requests raise both limits: magnitude 1.0 allows 0.45 up and 0.40 down even
            // when the profile's rates are lower.
            double climb = Math.max(profile.climb(), magnitude * 0.45);
            double descent = Math.max(profile.descent(), magnitude * 0.40);
            if (kind == Intent.LAND) {
                // Bound the descent rate by the local ground contour outright.
                double below = position.y - body.flightGroundBelow(position.x, position.y + 0.5, position.z);
                // Above 4 blocks the profile's descent rate applies, from 2 to 4 blocks 0.12 per
                // tick, and closer than that 0.06 per tick.
                descent = below > 4.0 ? profile.descent() : below > 2.0 ? 0.12 : 0.06;
            }
            // Proportional altitude lock, clamped to the climb/descent rates.
            vertical = Mth.clamp(error * 0.14, -descent, climb);
        }

        if (takeoffTicks > 0) {
            int step = TAKEOFF_TICKS - takeoffTicks;
            takeoffTicks--;
            // Rise starts at 0.05 and grows by 0.012 per step to 0.122 at step 6, then runs from
            // 0.14 at step 7 by 0.008 per step to 0.204 at step 15, always capped by the profile's
            // climb.
            double rise = step < 7 ? 0.05 + step * 0.012 : 0.14 + (step - 7) * 0.008;
            vertical = Math.max(vertical, Math.min(rise, profile.climb()));
            // Fade the lateral input in over the takeoff.
            horizontal = horizontal.scale(Math.min(1.0, step / (double) TAKEOFF_TICKS));
            // Actively clear the launching entity.
            if (takeoffAvoid != null && takeoffAvoid.isAlive()) {
                Vec3 away = position.subtract(takeoffAvoid.position()).multiply(1, 0, 1);
                double gap = away.length();
                // Pushes only while the launcher is within half the body width plus 1.5 blocks
                // horizontally; at a near-zero gap it backs away opposite the look direction.
                if (gap < body.getBbWidth() * 0.5 + 1.5) {
                    horizontal = horizontal.add(gap < 0.001 ? body.getLookAngle().multiply(-0.08, 0, -0.08)
                            : away.scale(0.08 / gap));
                }
            }
        }

        // Separation is rescanned every fourth tick, and the cached push is reused in between.
        if (body.tickCount % 4 == 0) separation = separation(body);
        Vec3 wanted = horizontal.add(separation);

        // Scales with speed like climb does: magnitude 2.0 gives acceleration 0.16.
        double acceleration = Math.max(profile.acceleration(), magnitude * 0.08);
        // Fast movement turns with at least 18 degrees per tick.
        float turnLimit = magnitude > 1.5 ? Math.max(profile.turnRate(), 18.0F) : profile.turnRate();
        Vec3 planar = steer(new Vec3(velocity.x, 0.0, velocity.z), wanted, acceleration, profile.braking(), turnLimit);
        // Vertical speed moves toward the wanted rate by at most verticalAccel per tick, plus
        // 0.010 in COMBAT.
        double climbRate = approach(velocity.y, vertical, profile.verticalAccel() + (kind == Intent.COMBAT ? 0.010 : 0.0));

        Vec3 next = new Vec3(planar.x, climbRate, planar.z);
        // Stored so the next currentVelocity can tell drag apart from outside forces.
        lastSet = next;
        body.setDeltaMovement(next);
        body.hasImpulse = true;
        faceTravel(planar, profile, kind);

        // Every fifth tick, draws one dust mark at the raw target and one eight ticks along the
        // wanted horizontal and vertical velocity.
        if (DEBUG && body.level() instanceof ServerLevel level && fresh && body.tickCount % 5 == 0) {
            level.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.85f, 0.2f), 1.5F),
                    target.x, target.y, target.z, 2, .1, .1, .1, 0);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.2f, 1f, 0.4f), 1F),
                    position.x + wanted.x * 8, position.y + vertical * 8, position.z + wanted.z * 8, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Returns the controller's own last velocity unless the body's actual motion differs from it
     * by more than the expected drag.
     */
    private Vec3 currentVelocity() {
        Vec3 actual = titan.getDeltaMovement();
        // Allow drag slack; any larger difference means something else moved the body.
        pushed = actual.distanceToSqr(new Vec3(lastSet.x * 0.91, lastSet.y * 0.98, lastSet.z * 0.91))
                >= 1.6e-05;
        // The squared threshold of 1.6e-05 is a distance of 0.004; drag is modelled as 0.91
        // horizontally and 0.98 vertically on the last set velocity.
        return pushed ? actual : lastSet;
    }

    /** Cruise altitude for this tick, including local bounded foliage/structure clearance. */
    private double altitudeFor(Vec3 goal, Intent kind, FlightProfile profile, Vec3 velocity) {
        TitanEntity body = titan;
        Vec3 position = body.position();
        // LAND holds the goal height directly, limited only by the ceiling.
        double altitude = goal.y;
        if (kind != Intent.LAND) {
            double below = body.flightGroundBelow(goal.x, goal.y + 1.0, goal.z);
            // A goal 1 block above ground keeps clearance 1, a goal 10 above keeps the profile's
            // height-scaled clearance, and anything under 0.5 is raised to 0.5.
            double minimumClearance = Mth.clamp(goal.y - below, 0.5, profile.clearanceFor(body.getBbHeight()));
            Vec3 horizontalVelocity = new Vec3(velocity.x, 0.0, velocity.z);
            // Below a speed of 0.05, the direction toward the goal is used as the travel
            // direction.
            if (horizontalVelocity.lengthSqr() < 0.0025) {
                horizontalVelocity = new Vec3(goal.x - position.x, 0.0, goal.z - position.z);
            }
            double horizontalSpeed = horizontalVelocity.length();
            // Highest ground under the body and under probes ahead along the travel direction.
            double highestGround = body.flightGroundBelow(position.x, position.y + 0.5, position.z);
            double directDistance = Math.sqrt((goal.x - position.x) * (goal.x - position.x)
                    + (goal.z - position.z) * (goal.z - position.z));
            if (horizontalSpeed > 0.001) {
                Vec3 travel = horizontalVelocity.scale(1.0 / horizontalSpeed);
                Vec3 lateral = new Vec3(-travel.z, 0.0, travel.x).scale(body.getBbWidth() * 0.5);
                // Three probes ahead, each sampled at the centre line and half a body width to
                // each side, from the height of the body's top. For width 4 the spacing is 2.4 and
                // the probes sit at 4.4, 6.8 and 9.2 blocks, none farther than the goal plus half
                // a width.
                double spacing = Math.max(2.0, body.getBbWidth() * 0.6);
                for (int probe = 1; probe <= 3; probe++) {
                    double sense = Math.min(spacing * probe + body.getBbWidth() * 0.5,
                            directDistance + body.getBbWidth() * 0.5);
                    Vec3 sample = position.add(travel.scale(sense));
                    double eye = position.y + body.getBbHeight();
                    highestGround = Math.max(highestGround, body.flightGroundBelow(sample.x, eye, sample.z));
                    highestGround = Math.max(highestGround, body.flightGroundBelow(sample.x + lateral.x, eye, sample.z + lateral.z));
                    highestGround = Math.max(highestGround, body.flightGroundBelow(sample.x - lateral.x, eye, sample.z - lateral.z));
                }
            }
            // The hold height is the goal height or the highest ground found plus clearance,
            // whichever is higher.
            altitude = Math.max(altitude, highestGround + minimumClearance);
        }
        // The ceiling cap overrides terrain clearance.
        return Math.min(altitude, ceiling());
    }

    /** Canopy/ceiling cap from a cached block scan: descend, never bonk. */
    private double ceiling() {
        TitanEntity body = titan;
        long now = body.level().getGameTime();
        // Scans at most once every five game ticks.
        if (ceilingCheckedAt != Long.MIN_VALUE && now - ceilingCheckedAt < 5L) return ceilingCap;
        ceilingCheckedAt = now;
        ceilingCap = Double.MAX_VALUE;
        // Checks six blocks straight up from the body's top, only in the column at its centre; the
        // first block with a collision shape sets the cap.
        int start = Mth.floor(body.getY() + body.getBbHeight());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int offset = 0; offset <= 5; offset++) {
            cursor.set(Mth.floor(body.getX()), start + offset, Mth.floor(body.getZ()));
            if (!body.level().getBlockState(cursor).getCollisionShape(body.level(), cursor).isEmpty()) {
                // The cap keeps the body's top 0.15 below that block, but never drops below the
                // ground under the body.
                ceilingCap = Math.max(
                        body.flightGroundBelow(body.getX(), body.getY() + 0.5, body.getZ()),
                        start + offset - body.getBbHeight() - 0.15);
                break;
            }
        }
        return ceilingCap;
    }

    private Vec3 separation(TitanEntity body) {
        Vec3 push = Vec3.ZERO;
        double radius = body.getBbWidth() + 2.0;
        for (TitanEntity other : body.level().getEntitiesOfClass(TitanEntity.class,
                body.getBoundingBox().inflate(radius, 2.0, radius))) {
            // Skips the body itself, non-flying definitions and any titan that is riding.
            if (other == body || !other.definition().isFlying() || other.isPassenger()) continue;
            Vec3 delta = body.position().subtract(other.position());
            double flatDistance = delta.multiply(1, 0, 1).length();
            // Two titans of width 3 want 4.5 blocks apart; at 1.5 the push is 0.04 × 3 / 4.5 ≈
            // 0.027, and the pushes from all neighbours are summed.
            double desired = (body.getBbWidth() + other.getBbWidth()) * 0.5 + 1.5;
            if (flatDistance >= desired) continue;
            // Bodies at the same horizontal spot pick +x or -x by the parity of their id.
            Vec3 away = flatDistance < 0.001
                    ? new Vec3(body.getId() % 2 == 0 ? 1.0 : -1.0, 0, 0)
                    : delta.multiply(1, 0, 1).scale(1.0 / flatDistance);
            push = push.add(away.scale(0.04 * (desired - flatDistance) / desired));
        }
        return push;
    }

    private void faceTravel(Vec3 horizontalVelocity, FlightProfile profile, Intent kind) {
        TitanEntity body = titan;
        // Any set target blocks travel-facing except during ATTACK_RUN, and horizontal speeds
        // under 0.06 also leave yaw alone.
        if (body.getTarget() != null && kind != Intent.ATTACK_RUN) return;
        if (horizontalVelocity.lengthSqr() < 0.0036) return;
        if (body.definition() == TitanDefinition.CAVALIER && body instanceof CanonTitanEntity canon
                && canon.busy()) return;
        // Converts the velocity angle to degrees and shifts it by 90 to match entity yaw, where 0
        // faces +z.
        float desired = (float) (Mth.atan2(horizontalVelocity.z, horizontalVelocity.x) * 57.2957763671875) - 90.0F;
        // Turns at 1.5 times the profile rate, and the body yaw is set with it.
        float turned = Mth.approachDegrees(body.getYRot(), desired, profile.turnRate() * 1.5F);
        body.setYRot(turned);
        body.yBodyRot = turned;
    }

    /**
     * Turn the horizontal velocity heading toward the wanted direction at
     * {@code turnLimit} degrees/tick, and approach the wanted speed at the
     * acceleration or braking limit. Pure math, no world access.
     */
    static Vec3 steer(Vec3 current, Vec3 desired, double acceleration, double braking, float turnLimit) {
        double currentSpeed = current.length();
        double desiredSpeed = desired.length();
        // When nearly standing or stopping, moves the vector straight toward the desired one by at
        // most acceleration or braking, with no heading math.
        if (currentSpeed < 0.05 || desiredSpeed < 0.0001) {
            Vec3 delta = desired.subtract(current);
            double length = delta.length();
            double limit = desiredSpeed > currentSpeed ? acceleration : braking;
            return length <= limit ? desired : current.add(delta.scale(limit / length));
        }
        double currentHeading = Math.atan2(current.z, current.x);
        double desiredHeading = Math.atan2(desired.z, desired.x);
        // Signed heading difference in degrees, wrapped to −180..180, then clamped to the turn
        // limit.
        double turn = Mth.wrapDegrees((desiredHeading - currentHeading) * 57.2957763671875);
        double newHeading = currentHeading + Math.toRadians(Mth.clamp(turn, -turnLimit, turnLimit));
        // A tight turn also sheds speed rather than gliding on a wide arc.
        double turnEffectiveSpeed = Math.abs(turn) > 60.0 ? Math.min(desiredSpeed, currentSpeed * 0.92) : desiredSpeed;
        double newSpeed;
        // Current 1.0, desired 1.0 at 90°, limit 9 and braking 0.05: the heading turns 9°, the
        // target speed drops to 0.92, and braking allows only 0.95 this tick.
        if (turnEffectiveSpeed > currentSpeed) {
            newSpeed = Math.min(turnEffectiveSpeed, currentSpeed + acceleration);
        } else {
            newSpeed = Math.max(turnEffectiveSpeed, currentSpeed - braking);
        }
        return new Vec3(Math.cos(newHeading) * newSpeed, 0, Math.sin(newHeading) * newSpeed);
    }

    static double approach(double current, double wanted, double step) {
        // Moves current toward wanted by at most step without overshooting; equal values return
        // wanted.
        return current < wanted ? Math.min(wanted, current + step) : Math.max(wanted, current - step);
    }
}
