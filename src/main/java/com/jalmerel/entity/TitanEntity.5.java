package com.jalmerel.entity;
import com.jalmerel.entity.ai.TitanFlightMoveControl;
import com.jalmerel.entity.ai.TitanMoveControl;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.flight.TitanFlightController;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class TitanEntity extends TamableAnimal implements GeoEntity, PlayerRideableJumping {

    private final TitanDefinition definition;
    /** Fallback owner used when the regular owner lookup finds nobody. */
    @Nullable private LivingEntity configuredOwner;
    private boolean restingOnGround;
    private boolean restDescending;

    /** {@inheritDoc} Falls back to the configured owner, then to any loaded entity in
     *  this server level that carries the owner UUID. */
    @Override
    @Nullable
    public LivingEntity getOwner() {
        LivingEntity direct = super.getOwner();
        if (direct != null) return direct;
        UUID ownerId = getOwnerUUID();
        if (ownerId == null) return null;
        if (configuredOwner != null && configuredOwner.isAlive() && ownerId.equals(configuredOwner.getUUID())) {
            return configuredOwner;
        }
        if (level() instanceof ServerLevel serverLevel
                && serverLevel.getEntity(ownerId) instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    /** Cruising altitude above the terrain for flying Titans. */
    public double cruiseAltitude() {
        return switch (definition) {
            case DENDRAS -> 3.0;
            case JERICHO -> 4.0;
            case KOPESH -> 3.0;
            case CAVALIER -> 5.0;
            case OVERLOS, ANTEDELUVIAN, KIPPERIN -> 8.0;
            case SOLWING -> 7.0;
            case ICARUS -> 7.5;
            case STRIX -> 8.5;
            case SHAKRIT -> 12.0;
            case VULCANA -> 6.0;
            case TAO -> 4.0;
            case DARK_PHARAOH -> 2.0;
            default -> 0.0;
        };
    }

    public boolean isRestingOnGround() { return restingOnGround; }

    public void setRestDescending(boolean descending) { this.restDescending = descending; }

    /** Land to rest where it is: stop flying, get back on the ground (non-Pendragon flyers). */
    public void landToRest() {
        if (restingOnGround || !definition.isFlying() || definition == com.jalmerel.titan.TitanDefinition.PENDRAGON) return;
        this.getNavigation().stop();
        this.restingOnGround = true;
        this.setNoGravity(false);
        this.moveControl = groundMoveControl();
        this.navigation = new net.minecraft.world.entity.ai.navigation.GroundPathNavigation(this, level());
    }

    /** Move control used while the Titan is on the ground. */
    private MoveControl groundMoveControl() {
        return new TitanMoveControl(this);
    }

    /** Maximum body turn, as given by {@link TitanMoveControl}. */
    public float maxBodyTurn() {
        return TitanMoveControl.turnFor(this);
    }

    /** Stand up from rest and take off again. */
    public void takeOffFromRest() {
        if (!restingOnGround) return;
        this.getNavigation().stop();
        this.restingOnGround = false;
        this.setNoGravity(true);
        this.moveControl = new TitanFlightMoveControl(this);
        this.navigation = new net.minecraft.world.entity.ai.navigation.FlyingPathNavigation(this, level());
        this.flightController.beginTakeoff(getCombatOwner());
    }

    /** Switch the Pendragon between flying and grounded movement. */
    public void setPendragonFlying(boolean flying) {
        if (definition != TitanDefinition.PENDRAGON || this.isNoGravity() == flying) return;
        this.getNavigation().stop();
        this.setNoGravity(flying);
        if (flying) {
            this.moveControl = new FlyingMoveControl(this, 20, true);
            this.navigation = new net.minecraft.world.entity.ai.navigation.FlyingPathNavigation(this, level());
        } else {
            this.moveControl = groundMoveControl();
            this.navigation = new net.minecraft.world.entity.ai.navigation.GroundPathNavigation(this, level());
        }
    }

    /** Fly toward a point, with combat intent while a target is set. */
    public void accelerateFlightToward(double tx, double ty, double tz, double speed) {
        accelerateFlightToward(tx, ty, tz, speed, getTarget() != null
                ? com.jalmerel.titan.flight.TitanFlightController.Intent.COMBAT
                : com.jalmerel.titan.flight.TitanFlightController.Intent.MOVE);
    }

    public void accelerateFlightToward(double tx, double ty, double tz, double speed,
                                       com.jalmerel.titan.flight.TitanFlightController.Intent intent) {
        if (!definition.isFlying() || speed <= 0) return;
        if (this.moveControl instanceof TitanFlightMoveControl) {
            flightController.request(new Vec3(tx, ty, tz), speed, intent);
            return;
        }
        // Without the flight move control, steer the velocity directly with capped acceleration.
        Vec3 steerPoint = flightSteerPoint(new Vec3(tx, ty, tz));
        Vec3 to = steerPoint.subtract(this.position());
        double len = to.length();
        if (len < 0.1) return;
        Vec3 desired = to.scale(Math.min(speed, len * 0.45 + 0.02) / len);
        Vec3 motion = this.getDeltaMovement();
        Vec3 delta = desired.subtract(motion);
        double maxAcceleration = Math.max(0.015, speed * 0.22);
        double deltaLength = delta.length();
        setDeltaMovement(deltaLength <= maxAcceleration
                ? desired : motion.add(delta.scale(maxAcceleration / deltaLength)));
        this.hasImpulse = true;
    }

    private final TitanFlightController flightController = new TitanFlightController(this);
    @Nullable private net.minecraft.world.entity.ai.navigation.FlyingPathNavigation pursuitNavigation;
    @Nullable private Path pursuitPath;
    @Nullable private Vec3 pursuitGoal;
    @Nullable private Vec3 pursuitCheckedGoal;

    public com.jalmerel.titan.flight.TitanFlightController flight() { return flightController; }

    /** True only when this server-side flying Titan steers itself through its flight
     *  controller: not resting, riding, ridden by a controller, recalling or AI-disabled. */
    public boolean flightControlled() {
        return !level().isClientSide && definition.isFlying()
                && definition != com.jalmerel.titan.TitanDefinition.PENDRAGON && !restingOnGround
                && !isPassenger() && (!isVehicle() || getControllingPassenger() == null)
                && !isRecalling() && !isNoAi() && this.moveControl instanceof TitanFlightMoveControl;
    }

    public Vec3 flightSteerTarget(Vec3 original) {
        return flightSteerPoint(original);
    }

    public double flightGroundBelow(double x, double y, double z) {
        return groundBelow(x, y, z);
    }

    private long pursuitPathTick = Long.MIN_VALUE;
    private long pursuitCheckTick = Long.MIN_VALUE;
    private boolean pursuitBlocked;
    private boolean flyingTargetMemoryApplied;
    /** How long flying Titans' target goals keep remembering a target they cannot see. */
    public static final int FLYING_TARGET_MEMORY_TICKS = 600;

    private Vec3 flightSteerPoint(Vec3 original) {
        // Steering runs only on the server for a free, non-riding Titan; on the client, with
        // noPhysics or while riding, the point is used as given.
        if (level().isClientSide || noPhysics || isPassenger()) return original;
        long now = level().getGameTime();
        // Within 2 blocks (distance squared 4) the point is used directly, with no line check or
        // pathing.
        if (this.position().distanceToSqr(original) < 4.0) return original;
        // The line-of-sight result is cached and recomputed at most every 4 ticks, or sooner when
        // the goal moves more than 2 blocks from the one last checked.
        if (now - this.pursuitCheckTick >= 4L || this.pursuitCheckedGoal == null
                || this.pursuitCheckedGoal.distanceToSqr(original) > 4.0) {
            this.pursuitCheckTick = now;
            this.pursuitCheckedGoal = original;
            this.pursuitBlocked = !clearFlightLine(this.position(), original);
        }
        // With a clear line the path is dropped, so a later block forces a fresh one.
        if (!this.pursuitBlocked) {
            this.pursuitPath = null;
            return original;
        }
        // A path is rebuilt when it is missing or finished, older than 30 ticks, or when the goal
        // has moved more than 3 blocks and the path is over 10 ticks old.
        if (this.pursuitPath == null || this.pursuitPath.isDone() || this.pursuitGoal == null
                || now - this.pursuitPathTick > 30L
                || (this.pursuitGoal.distanceToSqr(original) > 9.0 && now - this.pursuitPathTick > 10L)) {
            this.pursuitPathTick = now;
            this.pursuitGoal = original;
            Vec3 openGoal = openFlightPoint(original);
            // The pursuit navigator is separate from the main navigation, so planning here never
            // replaces the path the Titan's own navigation is following.
            if (this.pursuitNavigation == null) {
                this.pursuitNavigation = new net.minecraft.world.entity.ai.navigation.FlyingPathNavigation(this, level());
                this.pursuitNavigation.setCanOpenDoors(false);
                this.pursuitNavigation.setCanPassDoors(true);
                this.pursuitNavigation.setCanFloat(true);
            }
            // The path aims at a collision-free spot near the goal, because a goal inside blocks
            // would give no usable path.
            this.pursuitPath = this.pursuitNavigation.createPath(net.minecraft.core.BlockPos.containing(openGoal), 1);
        }
        Path path = this.pursuitPath;
        if (path == null || path.isDone()) return original;
        // Nodes count as reached within a radius that grows with body width; for width 4, reach is
        // 8 in distance squared, about 2.8 blocks.
        double reach = Math.max(1.0, this.getBbWidth() * this.getBbWidth() * 0.5);
        while (!path.isDone() && this.position().distanceToSqr(
                path.getEntityPosAtNode(this, path.getNextNodeIndex())) < reach) path.advance();
        if (path.isDone()) return original;
        Vec3 probe = path.getEntityPosAtNode(this, path.getNextNodeIndex());
        // Up to 4 nodes past the next one are tried, and the farthest with a clear line becomes
        // the steer point, which cuts corners on the path.
        int last = Math.min(path.getNodeCount(), path.getNextNodeIndex() + 5);
        for (int i = path.getNextNodeIndex() + 1; i < last; i++) {
            Vec3 candidate = path.getEntityPosAtNode(this, i);
            if (!clearFlightLine(this.position(), candidate)) break;
            probe = candidate;
        }
        return probe;
    }

    private boolean clearFlightLine(Vec3 from, Vec3 to) {
        // Five rays are cast: one through the centre and four at opposite corners, at 45% of the
        // width and at low and high heights, so the whole body must fit through, not just its
        // centre.
        double r = this.getBbWidth() * 0.45;
        double h = this.getBbHeight();
        for (double[] p : new double[][]{
                {0, h * 0.5, 0}, {r, h * 0.15, r}, {-r, h * 0.85, r},
                {r, h * 0.85, -r}, {-r, h * 0.15, -r}}) {
            Vec3 start = from.add(p[0], p[1], p[2]);
            Vec3 end = to.add(p[0], p[1], p[2]);
            if (level().clip(new net.minecraft.world.level.ClipContext(start, end,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, this))
                    .getType() != net.minecraft.world.phys.HitResult.Type.MISS) return false;
        }
        return true;
    }

    private Vec3 openFlightPoint(Vec3 point) {
        net.minecraft.world.phys.AABB footprint = this.getBoundingBox()
                .move(point.subtract(this.position()));
        // Lower spots are tried first, down to 12 blocks; upward spots only to 4 blocks and only
        // after the same-height drop check fails.
        for (int y = 0; y <= 12; y++) {
            if (this.level().noCollision(this, footprint.move(0, -y, 0))) {
                return point.add(0, -y, 0);
            }
            // Also try a few blocks upward.
            if (y > 0 && y <= 4 && this.level().noCollision(this, footprint.move(0, y, 0))) {
                return point.add(0, y, 0);
            }
        }
        // When nothing within range is open, the original point is returned unchanged.
        return point;
    }

    private void applyFlyingTargetMemory() {
        // Runs once, then again every 100 ticks, so target goals added later also get the longer
        // memory.
        if (!definition.isFlying() || (flyingTargetMemoryApplied && tickCount % 100 != 0)) return;
        flyingTargetMemoryApplied = true;
        for (net.minecraft.world.entity.ai.goal.WrappedGoal goal : targetSelector.getAvailableGoals()) {
            if (goal.getGoal() instanceof net.minecraft.world.entity.ai.goal.target.TargetGoal targetGoal) {
                targetGoal.setUnseenMemoryTicks(FLYING_TARGET_MEMORY_TICKS);
            }
        }
    }

    /** Y just above the first solid or fluid block at or below the given point,
     *  searching at most 48 blocks down. */
    public double groundBelow(double x, double y, double z) {
        net.minecraft.core.BlockPos.MutableBlockPos p =
            net.minecraft.core.BlockPos.containing(x, y, z).mutable();
        // The search never goes below the world's minimum build height; when no ground is found it
        // returns that lower bound.
        int top = Math.max(level().getMinBuildHeight(), p.getY() - 48);
        while (p.getY() > top) {
            net.minecraft.world.level.block.state.BlockState state = level().getBlockState(p);
            if (!state.getCollisionShape(level(), p).isEmpty() || !state.getFluidState().isEmpty()) {
                return p.getY() + 1.0;
            }
            p.move(0, -1, 0);
        }
        return top;
    }

    /** Highest flight Y near the target: a margin above cruise altitude over its ground,
     *  kept below the build limit. */
    public double flightCeiling(net.minecraft.world.entity.Entity target) {
        double ground = groundBelow(target.getX(), target.getY(), target.getZ());
        // The ceiling keeps the whole body and a 4-block margin under the build limit.
        double cap = level().getMaxBuildHeight() - this.getBbHeight() - 4.0;
        return Math.min(ground + cruiseAltitude() + 14.0, cap);
    }

    public double capFlightY(net.minecraft.world.entity.Entity target, double requestedY) {
        double ground = groundBelow(target.getX(), target.getY(), target.getZ());
        double ceiling = flightCeiling(target);
        // The upper bound is raised to ground + 1 when the ceiling is lower, so the clamp range is
        // never inverted.
        return Mth.clamp(requestedY, ground + 1.0, Math.max(ground + 1.0, ceiling));
    }

    /** Combat flight height relative to the target. Airborne targets get a clamped
     *  offset plus a slow vertical weave at range. */
    public double combatFlightY(LivingEntity target, double requestedOffset) {
        double ground = groundBelow(target.getX(), target.getY(), target.getZ());
        // A target counts as airborne only when it is off the ground, out of water and more than
        // 2.5 blocks above the ground below it.
        boolean airborne = !target.onGround() && !target.isInWater()
                && target.getY() - ground > 2.5;
        double desired = airborne
                ? target.getY() + Mth.clamp(requestedOffset, -1.5, 1.5)
                + (distanceToSqr(target) > 36.0
                    ? Math.sin((this.tickCount + this.getId() * 31) * 0.08) * 3.0
                    : 0.0)
                : target.getY() + requestedOffset;
        return capFlightY(target, desired);
    }

    private enum FlightTactic { NONE, JUKE, DISENGAGE }
    private FlightTactic flightTactic = FlightTactic.NONE;
    private int flightTacticTicks;
    private int jukeCooldown;
    private int disengageCooldown = 200;
    @Nullable private Vec3 flightTacticPoint;
    private float tacticHealth = -1.0F;
    private float recentDamage;
    private int recentDamageTicks;
    private static final String LAIR_ENRAGED_KEY = "huntik.lair_enraged";
    public static final String LAIR_DARKNESS_KEY = "huntik.lair_darkness";

    /** Evasive flight while fighting: jukes when hit or at close range, disengages
     *  after heavy recent damage. */
    private void tickFlightTactics() {
        float health = getHealth();
        // The first call only records health; after that, damage is the health lost since the last
        // tick, and healing reads as no damage.
        float damageTaken = tacticHealth < 0.0F ? 0.0F : tacticHealth - health;
        tacticHealth = health;
        if (damageTaken > 0.0F) {
            recentDamage += damageTaken;
            recentDamageTicks = 100;
        } else if (recentDamageTicks > 0 && --recentDamageTicks == 0) {
            recentDamage = 0.0F;
        }
        if (jukeCooldown > 0) jukeCooldown--;
        // Cooldowns count down even while tactics are blocked below, so they keep running out
        // between fights.
        if (disengageCooldown > 0) disengageCooldown--;
        LivingEntity target = getTarget();
        if (!definition.isFlying() || definition == TitanDefinition.KOPESH || !isNoGravity()
                || TitanControl.controlled(this) || TitanControl.maintaining(this) || isRecalling()
                || isPassenger() || isKipperinHarnessed() || target == null || !target.isAlive()) {
            flightTactic = FlightTactic.NONE;
            return;
        }
        boolean idle = titanAction() == TitanAction.IDLE
                && (!(this instanceof CanonTitanEntity canon) || !canon.busy());
        if (flightTactic == FlightTactic.NONE && idle) {
            double distSq = distanceToSqr(target);
            if (damageTaken > 0.0F && jukeCooldown <= 0 && random.nextFloat() < 0.65F) {
                startJuke(target);
            } else if (disengageCooldown <= 0 && (isLairGuardian() || distSq < 400.0)
                    && (recentDamage >= getMaxHealth() * 0.18F || random.nextInt(700) == 0)) {
                startDisengage(target);
            } else if (jukeCooldown <= 0 && distSq < 196.0 && random.nextInt(60) == 0) {
                startJuke(target);
            }
        }
        if (flightTactic == FlightTactic.NONE || flightTacticPoint == null) return;
        if (--flightTacticTicks <= 0 || !idle) {
            flightTactic = FlightTactic.NONE;
            return;
        }
        Vec3 point = flightTacticPoint;
        double speed = flightTactic == FlightTactic.JUKE ? 0.95 : 1.15;
        if (moveControl instanceof TitanFlightMoveControl) {
            // With the flight move control the tactic point overrides the controller for the next
            // 2 ticks; it is renewed each tick while the tactic lasts.
            flightController.override(point, speed, TitanFlightController.Intent.COMBAT, 2);
        } else {
            accelerateFlightToward(point.x, point.y, point.z, speed);
        }
        if (flightTactic == FlightTactic.JUKE) {
            getLookControl().setLookAt(target, 45.0F, 45.0F);
        }
    }

    /** Horizontal unit vector pointing from the entity to this Titan (random if on top of it). */
    private Vec3 horizontalAwayFrom(LivingEntity entity) {
        Vec3 away = position().subtract(entity.position()).multiply(1.0, 0.0, 1.0);
        // When the two are stacked horizontally there is no direction, so a random one avoids
        // normalizing a zero vector.
        if (away.lengthSqr() < 0.0001) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            away = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
        }
        return away.normalize();
    }

    /** Short sideways and vertical dodge relative to the target, kept between ground and ceiling. */
    private void startJuke(LivingEntity target) {
        Vec3 away = horizontalAwayFrom(target);
        // The sideways step is 3.5 blocks along the perpendicular, with random side, plus 1.5
        // blocks away from the target.
        Vec3 side = new Vec3(-away.z, 0.0, away.x).scale(random.nextBoolean() ? 3.5 : -3.5);
        double ground = groundBelow(getX(), getY(), getZ());
        double ceiling = flightCeiling(target);
        boolean up = random.nextBoolean();
        // Below 5 blocks above ground the juke always rises, and under 5 blocks from the ceiling
        // it always drops; the ceiling rule is checked last, so it wins.
        if (getY() - ground < 5.0) up = true;
        if (ceiling - getY() < 5.0) up = false;
        double lift = (up ? 1.0 : -1.0) * (3.0 + random.nextDouble() * 2.5);
        Vec3 point = position().add(side).add(away.scale(1.5)).add(0.0, lift, 0.0);
        flightTacticPoint = new Vec3(point.x,
                Mth.clamp(point.y, ground + 2.0, Math.max(ground + 2.0, ceiling)), point.z);
        flightTactic = FlightTactic.JUKE;
        flightTacticTicks = 12;
        jukeCooldown = 30 + random.nextInt(30);
    }

    private static final net.minecraft.resources.ResourceLocation LAIR_RAGE_SPEED_ID =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("huntik", "lair_rage_speed");
    private static final net.minecraft.resources.ResourceLocation LAIR_RAGE_FLY_ID =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("huntik", "lair_rage_flying_speed");
    /** Share of max health below which a lair guardian enrages. */
    private static final float LAIR_ENRAGE_HEALTH = 0.35F;
    /** Ticks a lair must stay abandoned before the Titan resets. */
    private static final int LAIR_ABANDON_RESET_TICKS = 200;
    private int lairEmptyTicks;
    /** Closest distance-squared to the target reached while chasing in the lair. */
    private double lairChaseBest = Double.MAX_VALUE;
    /** Consecutive chasing ticks without {@link #lairChaseBest} improving; triggers the blink. */
    private int lairStuckTicks;
    /** Cooldown between blink attempts. */
    private int lairBlinkCooldown;
    public static final String LAIR_REVEALED_KEY = "huntik.lair_revealed";

    /** Stuck failsafe for chasing inside a lair: when the Titan stops closing in on its
     *  target it first forces a replan, then blinks to a nearby visible floor spot. */
    private void tickLairPursuit(LivingEntity owner, AABB inner) {
        if (lairBlinkCooldown > 0) lairBlinkCooldown--;
        double dist = this.distanceToSqr(owner);
        double melee = this.getBbWidth() * 0.5 + owner.getBbWidth() * 0.5 + 2.5;
        // In melee range, acting, running a flight tactic or with Vaporeal active, the stuck count
        // resets and the current distance becomes the new best.
        if (dist <= melee * melee || this.titanAction() != TitanAction.IDLE
                || flightTactic != FlightTactic.NONE || isVaporealActive()) {
            this.lairChaseBest = dist;
            this.lairStuckTicks = 0;
            return;
        }
        // Progress counts only when distance squared drops by more than 2 under the best so far,
        // so jitter doesn't reset the count.
        if (dist < this.lairChaseBest - 2.0) {
            this.lairChaseBest = dist;
            this.lairStuckTicks = 0;
            return;
        }
        this.lairStuckTicks++;
        if (this.lairStuckTicks == 60) {
            // First remedy: force a full replan.
            this.pursuitPath = null;
            this.pursuitCheckTick = Long.MIN_VALUE;
            this.getNavigation().stop();
        }
        // The blink is tried from 120 stuck ticks on, at most once every 40 ticks; the cooldown is
        // set even when no spot is found.
        if (this.lairStuckTicks < 120 || this.lairBlinkCooldown > 0) return;
        Vec3 to = findLairBlinkSpot(owner, inner);
        this.lairBlinkCooldown = 40;
        if (to == null) return;
        if (level() instanceof ServerLevel sl) {
            double x = this.getX(), y = this.getY(0.5), z = this.getZ();
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                x, y, z, 40, this.getBbWidth() * 0.4, this.getBbHeight() * 0.4, this.getBbWidth() * 0.4, 0.02);
            sl.playSound(null, this.blockPosition(), net.minecraft.sounds.SoundEvents.ILLUSIONER_MIRROR_MOVE,
                this.getSoundSource(), 1.3F, 0.7F);
            this.getNavigation().stop();
            // Motion is cleared before the teleport so the old velocity doesn't carry the Titan
            // off the chosen spot.
            this.setDeltaMovement(Vec3.ZERO);
            this.teleportTo(to.x, to.y, to.z);
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                to.x, to.y + this.getBbHeight() * 0.5, to.z,
                40, this.getBbWidth() * 0.4, this.getBbHeight() * 0.4, this.getBbWidth() * 0.4, 0.02);
            sl.playSound(null, BlockPos.containing(to), net.minecraft.sounds.SoundEvents.ILLUSIONER_MIRROR_MOVE,
                this.getSoundSource(), 1.3F, 0.9F);
            this.pursuitPath = null;
            this.lairStuckTicks = 0;
            // After a blink, the best distance restarts from the new position, so the stuck count
            // measures progress from there.
            this.lairChaseBest = this.distanceToSqr(owner);
        }
    }

    /** A collision-free spot inside the lair near the target with line of sight to its
     *  eyes. Rings grow outward; the nearest spot in the first ring with any wins. */
    @Nullable
    private Vec3 findLairBlinkSpot(LivingEntity owner, AABB inner) {
        Vec3 eye = owner.getEyePosition();
        Vec3 best = null;
        double bestD2 = Double.MAX_VALUE;
        for (int r = 2; r <= 7; r++) {
            for (int i = 0; i < 16; i++) {
                // Each ring gets a 0.37-radian offset per radius so rings don't line up on the
                // same 16 rays.
                double ang = (Math.PI * i / 8.0) + r * 0.37;
                for (int y = -1; y <= 3; y++) {
                    Vec3 cand = new Vec3(
                        owner.getX() + Math.cos(ang) * r,
                        Math.floor(owner.getY()) + y,
                        owner.getZ() + Math.sin(ang) * r);
                    if (!inner.contains(cand)) continue;
                    if (!insideLairInterior(cand.add(0, getBbHeight() * 0.5, 0))) continue;
                    AABB box = getDimensions(getPose()).makeBoundingBox(cand);
                    if (!level().noCollision(this, box)) continue;
                    // Line of sight is traced from 80% of body height to the target's eyes.
                    Vec3 checkFrom = cand.add(0, getBbHeight() * 0.8, 0);
                    if (level().clip(new net.minecraft.world.level.ClipContext(checkFrom, eye,
                            net.minecraft.world.level.ClipContext.Block.COLLIDER,
                            net.minecraft.world.level.ClipContext.Fluid.NONE, this))
                            .getType() != net.minecraft.world.phys.HitResult.Type.MISS) continue;
                    double d2 = cand.distanceToSqr(owner.position());
                    if (d2 < bestD2) { bestD2 = d2; best = cand; }
                }
            }
            // First (nearest) ring with any valid spot wins.
            if (best != null) return best;
        }
        return null;
    }

}
