package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.flight.TitanFlightController;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Flying Titans land idly BESIDE their owner — never on their head or back.
 *  Once the owner has stood still for a moment, find a free nearby spot beside them and descend
 *  there; once settled the Titan stands in its own idle and only occasionally strolls a short way
 *  off. Movement is terrain-aware. The descent is flagged on the entity via setRestDescending.
 *  Only engages when the owner is ALREADY grounded — an airborne owner keeps the Titan flying
 *  with them. */
public final class FlyingRestGoal extends Goal {
    private final TitanEntity titan;
    @Nullable private LivingEntity owner;
    @Nullable private Vec3 ownerSpot;
    private int stillTicks;
    @Nullable private Vec3 landing;   // current from-air approach spot
    private int landingTicks, wanderCooldown;
    private static final double STILL_RADIUS = 1.0;
    private static final int STILL_TICKS = 50;
    private static final double WALK_SPEED = 0.18;         // gentle land-walking

    public FlyingRestGoal(TitanEntity titan) {
        this.titan = titan;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
    }

    private boolean available() {
        var definition = titan.definition();
        return definition.isFlying() && definition != TitanDefinition.PENDRAGON && !titan.level().isClientSide
                && !titan.isGuardian() && titan.getTarget() == null && !titan.isRecalling()
                && !TitanControl.controlled(titan) && !titan.isPassenger() && !titan.isOwnerPilotedKipperin()
                && !titan.isVehicle() && !titan.isNoAi() && !titan.kipperinWantsGrab()
                && titan.flight().profile().canLand();
    }

    // Counts ticks the owner stays grounded within STILL_RADIUS of the spot they stopped at;
    // any movement or leaving the ground resets the spot and the count.
    private boolean ownerStill(LivingEntity o) {
        boolean grounded = o.onGround() && !o.isFallFlying() && !(o instanceof Player p && p.getAbilities().flying) && !o.isPassenger();
        var pos = o.position();
        // STILL_RADIUS is compared against a squared distance, so with radius 1.0 the bound is one
        // block either way.
        if (grounded && ownerSpot != null && pos.distanceToSqr(ownerSpot) <= STILL_RADIUS) { stillTicks++; return true; }
        ownerSpot = pos; stillTicks = 0;
        return false;
    }

    public boolean canUse() {
        var owner = titan.getCombatOwner();
        if (owner == null || !owner.isAlive() || owner.level() != titan.level()) { ownerSpot = null; return false; }
        // ownerStill runs twice per call, so the count advances two per canUse tick; the first
        // call can also seed ownerSpot so the second already counts.
        if (!ownerStill(owner) || !ownerStill(owner) || stillTicks < STILL_TICKS) return false;   // settled (debounced)
        if (!available() || titan.distanceToSqr(owner) > 24 * 24) return false;   // only when close
        var spot = findLanding(owner);
        if (spot == null) return false;
        this.owner = owner; this.landing = spot; return true;
    }
    /** Keep resting while the owner stays on the ground (or in water), isn't elytra- or
     *  ability-flying, stays within 3 blocks of where they stopped and within the Titan's radius. */
    public boolean canContinueToUse() {
        if (owner == null || !owner.isAlive() || owner != titan.getCombatOwner() || !available()) return false;
        if (!(owner.onGround() || owner.isInWater())                       // airborne owner lifts the debounce
                || owner.isFallFlying() || (owner instanceof Player p && p.getAbilities().flying)) return false;
        // 9.0 is 3 squared, so moving 3 blocks from the stopped spot ends the rest.
        if (ownerSpot != null && owner.position().distanceToSqr(ownerSpot) > 9.0) return false;  // owner moved 3+ blocks
        var profile = titan.flight().profile();
        // The keep radius is the larger of 8 plus width and the follow reach plus 6, so a Titan
        // resting beside the owner stays inside the distance the follow goal hovers at.
        double r = Math.max(8.0 + titan.getBbWidth(), profile.followDistanceFor(titan.getBbWidth()) + profile.followHeight() + titan.getBbHeight() * 0.15 + 6.0);
        return titan.distanceToSqr(owner) <= r * r;
    }
    public void start() {
        landingTicks = 0;
        titan.setRestDescending(true);
        wanderCooldown = 60 + titan.getRandom().nextInt(80);
    }
    public void stop() {
        titan.setRestDescending(false); titan.takeOffFromRest(); owner = null; landing = null; stillTicks = 0;
    }
    public boolean requiresUpdateEveryTick() { return true; }

    public void tick() {
        var owner = this.owner; if (owner == null) return;
        if (!titan.isRestingOnGround()) {
            // descend along a flattish curve onto the CHOSEN free spot beside the owner
            if (landing == null || ++landingTicks > 200) { landing = findLanding(owner); landingTicks = 0; if (landing == null) return; }
            var spot = landing;
            titan.getLookControl().setLookAt(owner, 20.0F, 20.0F);
            double horiz = Math.sqrt((titan.getX() - spot.x) * (titan.getX() - spot.x) + (titan.getZ() - spot.z) * (titan.getZ() - spot.z));
            double above = titan.getY() - spot.y;
            // Landing counts when within 1 horizontally and under 0.35 above the spot, or already
            // on ground within 2.
            if ((horiz < 1.0 && above < 0.35) || (titan.onGround() && horiz < 2.0)) {   // landed near the spot
                titan.landToRest(); titan.setRestDescending(false);   // settle in place, no walk-after-owner
            } else {
                titan.getNavigation().stop();
                // The target height never drops below the spot and falls at most 0.6 per block of
                // horizontal distance, so at 5 blocks out the Titan aims no more than 3 above the
                // spot.
                double targetY = spot.y + Math.min(Math.max(above, 0.0), horiz * 0.6);   // flat-ish glide to spot Y
                // Beyond 6 blocks the speed is fixed at 0.45; closer it ramps down linearly to
                // 0.18 at the spot, e.g. 0.36 at 4 blocks.
                double speed = horiz > 6.0 ? 0.45 : 0.18 + horiz * 0.045;
                titan.accelerateFlightToward(spot.x, targetY, spot.z, speed, TitanFlightController.Intent.LAND);
            }
            return;
        }
        // RESTING: mostly idle, with an occasional short stroll near the owner.
        if (!titan.getNavigation().isDone()) return;   // still finishing a stroll
        titan.getLookControl().setLookAt(owner, 10.0F, 10.0F);
        if (titan.definition() == TitanDefinition.TAO) return;   // Tao never walks
        if (--wanderCooldown <= 0) {
            wanderCooldown = 120 + titan.getRandom().nextInt(160);   // long idles between strolls
            var point = strollPoint();
            // moveTo scales by the entity's movement speed attribute, so dividing by it gives an
            // effective speed near WALK_SPEED; the 0.05 floor avoids dividing by zero.
            if (point != null) titan.getNavigation().moveTo(point.x, point.y, point.z, WALK_SPEED / Math.max(0.05, titan.getAttributeValue(Attributes.MOVEMENT_SPEED)));
        }
    }

    /** Distance to keep when standing beside the owner — sized to the Titan's OWN width so a big
     *  Titan never sits half inside the owner. */
    private double besideDistance() {
        return 1.5 + titan.getBbWidth() * 0.5 + (owner == null ? 0.3 : owner.getBbWidth() * 0.5);
    }

    @Nullable
    private Vec3 findLanding(LivingEntity owner) {
        // Minimum ring radius is 3 blocks, wider for large Titans so the footprint clears the
        // owner.
        double base = Math.max(3.0, 1.5 + titan.getBbWidth() * 0.5 + owner.getBbWidth() * 0.5);
        double dx = titan.getX() - owner.getX(), dz = titan.getZ() - owner.getZ();
        double current = Math.atan2(dz, dx);
        // ring outward + fan sideways: nearest clear spot, starting on the Titan's side of the owner
        for (double radius = base; radius <= base + 3; radius += 1.0)
            for (int i = 0; i < 12; i++) {
                // i = 0,1,2,3... yields offsets 0, -0, +30°, -30°, +60°... from the Titan's own
                // bearing; i = 0 and 1 test the same angle.
                double angle = current + (i % 2 == 0 ? 1 : -1) * (i / 2) * Math.PI / 6.0;   // alternate sides, nearest the Titan first
                var point = groundAt(owner.getX() + Math.cos(angle) * radius, owner.getBlockY(), owner.getZ() + Math.sin(angle) * radius);
                if (point != null) return point;
            }
        return null;
    }
    @Nullable
    private Vec3 strollPoint() {
        double base = besideDistance();
        for (int i = 0; i < 6; i++) {
            double angle = titan.getRandom().nextDouble() * Math.PI * 2.0;
            double radius = base + titan.getRandom().nextDouble() * 3.0;   // keep stroll within ~3 of the beside-spot
            var point = groundAt(owner.getX() + Math.cos(angle) * radius, owner.getBlockY(), owner.getZ() + Math.sin(angle) * radius);
            // 36 is 6 squared, limiting strolls to points within 6 blocks of where the Titan
            // stands.
            if (point != null && point.distanceToSqr(titan.position()) < 36) return point;
        }
        return null;
    }
    /** Whole-footprint floor check: the centre + a margin inset from the collision width at the four
     *  corners must all stand on a sturdy block face. */
    private boolean floorUnder(double x, int floorY, double z) {
        // Corner probes are pulled 0.3 inside the hitbox edge; for widths up to 0.6 only the
        // centre is really tested.
        double inset = Math.max(0.0, titan.getBbWidth() * 0.5 - 0.3);
        for (double[] off : new double[][]{{0, 0}, {inset, inset}, {inset, -inset}, {-inset, inset}, {-inset, -inset}}) {
            var below = BlockPos.containing(x + off[0], floorY - 1, z + off[1]);
            if (!titan.level().getBlockState(below).isFaceSturdy(titan.level(), below, Direction.UP)) return false;
        }
        return true;
    }
    /** Terrain-aware landing: handles slopes/stairs/knolls (2 blocks above to 4 below the owner's
     *  level) via a floor check + clearance check, so the Titan walks/descends naturally over the
     *  ground instead of assuming flat. Returns null only if no sensible spot near this ring position. */
    @Nullable
    private Vec3 groundAt(double x, int ownerY, double z) {
        // Scans from 2 above down to 4 below the owner's block level, so the highest clear floor
        // wins.
        for (int dy = 2; dy >= -4; dy--) {
            var feet = BlockPos.containing(x, ownerY + dy, z);
            if (!floorUnder(x, feet.getY(), z)) continue;
            var point = new Vec3(x, feet.getY(), z);
            var box = titan.getDimensions(titan.getPose()).makeBoundingBox(point);
            if (titan.level().noCollision(titan, box) && !titan.level().containsAnyLiquid(box)) return point;
        }
        return null;
    }
}
