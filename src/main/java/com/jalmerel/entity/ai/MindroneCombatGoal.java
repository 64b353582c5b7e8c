package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModEffects;
import com.jalmerel.registry.ModSounds;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.mindrone.MindroneAbilities;
import com.jalmerel.titan.mindrone.MindroneMove;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mindrone combat and scout behaviour. Runs while there is a target, while the Titan is off the
 * ground (climbing, clinging, levitating), while in scout mode, during a skill, or while a wall is pending.
 *
 * - Close threats (stinger reach, too close, or heavy melee nearby): head for a wall to climb, or levitate.
 * - At range with line of sight: mindzap, then reposition after a few shots.
 * - Flying targets: levitate and hover at a vantage point.
 * - Skill cooldowns start when the move ends.
 */
public final class MindroneCombatGoal extends Goal {
	private static final int MIN_STATE_TICKS = 60; // minimum time in a state before leaving it voluntarily
	private static final int EVAL_INTERVAL = 15;
	private static final double PREFERRED_MIN = 10.0; // backs off inside this distance
	private static final double PREFERRED_MAX = 22.0; // closes in beyond this distance

	private final TitanEntity titan;

	/** Ticks since the last move-state change. */
	private int stateTicks;
	private int evalTicks;
	private int pathTicks;
	/** Ground pathing blocked counter: too high → fly out. */
	private int blockedTicks;
	/** Consecutive ticks without line of sight to the target. */
	private int losLostTicks;
	/** Claw sound cooldown. */
	private int soundTicks;

	private int zapTicks;
	private int zapCooldown = 20;
	private int stingTicks;
	private int stingCooldown;
	/** The resolved stinger move for the current strike (decided at wind start). */
	private TitanEntity.TitanAction stingAction = TitanEntity.TitanAction.STINGER_RIGHT;
	/** Last single-stinger side + run length — for side alternation. */
	private TitanEntity.TitanAction lastSingle = TitanEntity.TitanAction.STINGER_LEFT;
	private int sameSingleCount;
	/** Shots fired at the current spot / shots allowed before moving. */
	private int shotsHere;
	private int shotsBeforeMove = 2;
	@Nullable
	private LivingEntity skillTarget;
	/** Lead-prediction trail: target position + per-tick velocity, N ticks back. */
	private final Vec3[] targetTrail = new Vec3[8];
	private final Vec3[] targetVelocity = new Vec3[8];

	// Movement.
	@Nullable
	private MindroneAbilities.WallSpot pendingWall;
	@Nullable
	private Direction wallInto; // direction from the titan into the wall being worked
	private double climbTopY;
	/** Hover target, held between evals and steered toward every tick. */
	@Nullable
	private Vec3 hoverPoint;
	/** Ground-path target point (repositions when refocusing/backing off). */
	@Nullable
	private Vec3 groundPoint;
	/** Descending to land. */
	private boolean landing;
	/** Why the brain last decided something — surfaced by describe() for the debug HUD. */
	private String lastDecision = "";
	/** Ticks left in which a command holds the titan's state regardless of combat. */
	private int forcedHold;
	// Climb watchdog.
	private double lastClimbY;
	private int climbStallTicks;
	/** Wall stand that proved unreachable; ignored for a while. */
	@Nullable
	private BlockPos rejectedWall;
	private int rejectedWallTicks;
	// Scout bookkeeping.
	@Nullable
	private Vec3 ownerLastPos;
	private int ownerStillTicks;

	public MindroneCombatGoal(TitanEntity titan) {
		this.titan = titan;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		if (!this.titan.isAlive() || this.titan.isRecalling() || this.titan.isOwnerPilotedKipperin()) {
			return false;
		}
		return this.titan.getTarget() != null
				|| this.titan.mindroneMove() != MindroneMove.GROUND
				|| this.titan.isMindroneScout()
				|| this.zapTicks > 0 || this.stingTicks > 0
				|| this.pendingWall != null;
	}

	@Override
	public boolean canContinueToUse() {
		return this.canUse();
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void stop() {
		this.titan.getNavigation().stop();
		if (this.zapTicks > 0 || this.stingTicks > 0) {
			this.titan.setTitanAction(TitanEntity.TitanAction.IDLE);
		}
		this.zapTicks = 0;
		this.stingTicks = 0;
		this.pendingWall = null;
	}

	// ---- Movement state transitions ---------------------------------------------------------

	/** Move-state change, resetting the per-state bookkeeping. */
	private void setMove(MindroneMove move) {
		if (this.titan.mindroneMove() == move) {
			return;
		}
		this.titan.setMindroneMove(move);
		this.stateTicks = 0;
		this.hoverPoint = null;
		this.landing = false;
		if (move == MindroneMove.GROUND) {
			this.wallInto = null;
		}
	}

	@Override
	public void tick() {
		this.stateTicks++;
		if (this.zapCooldown > 0) this.zapCooldown--;
		if (this.stingCooldown > 0) this.stingCooldown--;
		if (this.evalTicks > 0) this.evalTicks--;
		if (this.pathTicks > 0) this.pathTicks--;
		if (this.soundTicks > 0) this.soundTicks--;
		if (this.forcedHold > 0) this.forcedHold--;
		// Prefix decrement: the rejected wall is cleared on the tick the counter reaches zero, and
		// only then.
		if (this.rejectedWallTicks > 0 && --this.rejectedWallTicks == 0) {
			this.rejectedWall = null;
		}

		// Drop dead or invalid targets; an uncontrolled scout only keeps a target that recently hurt it.
		LivingEntity target = this.titan.getTarget();
		if (target != null && (!target.isAlive() || !TitanControl.validCombatTarget(this.titan, target))) {
			this.titan.setTarget(null);
			target = null;
		}
		// Within 200 ticks (about 10 seconds) of being hurt by this exact mob, the target is kept.
		// Any other target is dropped while the scout is uncontrolled.
		if (target != null && this.titan.isMindroneScout() && !TitanControl.controlled(this.titan)
				&& (target != this.titan.getLastHurtByMob() || this.titan.tickCount - this.titan.getLastHurtByMobTimestamp() > 200)) {
			this.titan.setTarget(null);
			target = null;
		}
		// Recorded every tick, including during skill windows, so the trail stays continuous; the
		// zap target is preferred while a zap is in flight because getTarget() may change
		// mid-bolt.
		this.recordTrail(this.skillTarget != null && this.zapTicks > 0 ? this.skillTarget : target);

		// Active skill windows own the body — no state switching mid-skill.
		if (this.zapTicks > 0) {
			this.holdPosition();
			this.continueZap();
			return;
		}
		if (this.stingTicks > 0) {
			this.holdPosition();
			this.continueSting();
			return;
		}

		MindroneMove move = this.titan.mindroneMove();
		// On the ground: make sure gravity is back on.
		if (move == MindroneMove.GROUND && this.titan.isNoGravity()) {
			this.titan.setNoGravity(false);
		}
		// The wall disappeared → push off and levitate.
		if (move.onWall() && (this.wallInto == null || !MindroneAbilities.wallAhead(this.titan, this.wallInto))) {
			this.detach("wall lost");
			// Re-read because detach switches the move to LEVITATING, and the rest of the tick
			// must act on the new state.
			move = this.titan.mindroneMove();
		}

		this.ambientSounds(move);

		if (target == null) {
			this.noTarget(move);
			return;
		}
		this.combat(target, move);
	}

	private void combat(LivingEntity target, MindroneMove move) {
		double dist = this.titan.distanceTo(target);
		boolean los = this.titan.getSensing().hasLineOfSight(target);
		this.losLostTicks = los ? 0 : this.losLostTicks + 1;
		boolean strikeReach = MindroneAbilities.inStingerReach(this.titan, target);
		boolean heavyDanger = MindroneAbilities.heavyMelee(target);
		boolean flyer = MindroneAbilities.airborne(target);
		this.titan.getLookControl().setLookAt(target, 30.0F, 30.0F);

		// Skills preempt positioning.
		if (strikeReach && this.stingCooldown == 0 && move != MindroneMove.CLIMBING) {
			this.startSting(target);
			return;
		}
		boolean zapGap = !strikeReach && los && this.zapCooldown == 0 && dist <= 28.0
				&& move != MindroneMove.CLIMBING
				&& (move != MindroneMove.GROUND || this.titan.getNavigation().isDone() || dist >= 8.0);
		if (zapGap) {
			this.startZap(target);
			return;
		}

		switch (move) {
			case GROUND -> this.groundCombat(target, dist, los, strikeReach, heavyDanger, flyer);
			case CLIMBING -> this.tickClimb();
			case WALL_CLING -> {
				this.cling();
				boolean hysteresis = this.stateTicks >= MIN_STATE_TICKS;
				// An enemy in reach while the stinger is cooling down: leave the wall.
				if (strikeReach && this.stingCooldown > 0) {
					this.detach("enemy reached the wall");
				} else if (hysteresis && (this.losLostTicks > 50 || dist > 26.0 || target.getY() > this.titan.getY() + 4.0)) {
					this.detach("lost the angle");
				} else if (hysteresis && this.shotsHere >= this.shotsBeforeMove + 1
						&& this.titan.getRandom().nextInt(40) == 0) {
					this.detach("repositioning"); // shot enough from this perch
				}
			}
			case LEVITATING -> this.levitateCombat(target, dist, los, strikeReach, heavyDanger, flyer);
			default -> {}
		}
	}

	// ---- Ground movement --------------------------------------------------------------------

	private void groundCombat(LivingEntity target, double dist, boolean los, boolean strikeReach,
			boolean heavyDanger, boolean flyer) {
		// Pending wall: walk to it first.
		if (this.walkToWall(1.25)) {
			return;
		}
		// Danger widens to 12 blocks against heavy melee, versus 7 for other targets.
		boolean danger = strikeReach || dist < 7.0 || (heavyDanger && dist < 12.0);
		if (this.evalTicks == 0) {
			this.evalTicks = EVAL_INTERVAL;
			if (flyer) {
				this.startLevitate("flying target");
				return;
			}
			if (danger) {
				// Threatened: head for a nearby wall unless it was recently rejected.
				MindroneAbilities.WallSpot spot = MindroneAbilities.findWall(this.titan, MindroneAbilities.WALL_SEARCH_RADIUS, 4);
				// The spot is compared by stand position only, so a different face at the same
				// stand is also skipped while rejected.
				if (spot != null && !spot.stand().equals(this.rejectedWall)) {
					this.pendingWall = spot;
					this.lastDecision = "wall " + spot.into().getSerializedName();
					return;
				}
				// No wall: fly out.
				this.startLevitate("evading melee");
				return;
			}
			// Parsed as (!los && losLostTicks > 30) || shotsHere >= shotsBeforeMove.
			if (!los && this.losLostTicks > 30 || this.shotsHere >= this.shotsBeforeMove) {
				// No shot from here (or spent the shots): new spot at range.
				this.groundPoint = this.rangedPoint(target, 14.0);
				this.shotsHere = 0;
				// The next budget is 1 to 3 shots.
				this.shotsBeforeMove = 1 + this.titan.getRandom().nextInt(3);
				this.lastDecision = "reposition";
			} else if (dist > PREFERRED_MAX) {
				this.groundPoint = target.position(); // close to standoff
				this.lastDecision = "close in";
			} else if (dist < PREFERRED_MIN) {
				this.groundPoint = this.rangedPoint(target, 13.0); // back off
				this.lastDecision = "back off";
			} else if (this.groundPoint != null && this.titan.position().distanceToSqr(this.groundPoint) < 2.0) {
				this.groundPoint = null; // arrived at a good spot
			}
			// Ground route keeps failing: take to the air.
			if (this.blockedTicks > 40) {
				this.blockedTicks = 0;
				this.startLevitate("ground route blocked");
				return;
			}
		}
		if (this.groundPoint != null) {
			if (this.pathTicks == 0) {
				// A successful path request lowers the blocked count by 10 and a failed one raises
				// it by 10. Wall bumps while grounded add 1 per tick; otherwise it decays by 1
				// every 4 ticks.
				this.blockedTicks = this.titan.getNavigation().moveTo(this.groundPoint.x,
						this.groundPoint.y, this.groundPoint.z, dist < PREFERRED_MIN ? 1.35 : 1.15)
						? Math.max(0, this.blockedTicks - 10) : this.blockedTicks + 10;
				this.pathTicks = 10;
			}
			if (this.titan.horizontalCollision && this.titan.onGround()) {
				this.blockedTicks++;
			} else if (this.blockedTicks > 0 && this.titan.tickCount % 4 == 0) {
				this.blockedTicks--;
			}
		} else {
			this.titan.getNavigation().stop();
		}
	}

	/** Walks to the pending wall stand and starts the climb when in position. Returns true while engaged. */
	private boolean walkToWall(double speed) {
		if (this.pendingWall == null) {
			return false;
		}
		Vec3 stand = Vec3.atBottomCenterOf(this.pendingWall.stand());
		// Arrival also counts when pressed against the right wall face, since the stand block
		// itself may not be reachable to within 1.2 (squared distance).
		boolean arrived = this.titan.position().distanceToSqr(stand) < 1.2
				|| (this.titan.horizontalCollision && MindroneAbilities.wallAhead(this.titan, this.pendingWall.into()));
		if (arrived) {
			this.beginClimb(this.pendingWall);
			return true;
		}
		if (this.pathTicks == 0) {
			this.titan.getNavigation().moveTo(stand.x, stand.y, stand.z, speed);
			this.pathTicks = 10;
		}
		// Unreachable wall: reject the spot for a while and fall back to flying.
		if (this.titan.getNavigation().isDone() && this.titan.position().distanceToSqr(stand) > 4.0) {
			this.rejectedWall = this.pendingWall.stand();
			this.rejectedWallTicks = 200;
			this.pendingWall = null;
			// Without a target (scout or command), the goal stays on the ground rather than flying
			// off.
			if (this.titan.getTarget() != null) {
				this.startLevitate("wall unreachable");
			}
		}
		return true; // while walking to a wall nothing else may preempt
	}

	/** Ground point at the given radius around the target, on this titan's side with a jittered angle. */
	private Vec3 rangedPoint(LivingEntity target, double radius) {
		Vec3 from = this.titan.position().subtract(target.position());
		// When the titan sits on the target's column there is no side to keep, so a random bearing
		// is used.
		double yaw = from.horizontalDistanceSqr() < 1.0E-3 ? this.titan.getRandom().nextDouble() * Math.PI * 2.0
				: Math.atan2(from.z, from.x); // stay on the side we're already on
		// Jittered side-step so consecutive repositions are different angles, not one straight line.
		yaw += (this.titan.getRandom().nextDouble() - 0.5) * Math.toRadians(100);
		Vec3 raw = target.position().add(Math.cos(yaw) * radius, 0.0, Math.sin(yaw) * radius);
		// Ground is probed down from 6 above the titan, so points under overhangs higher than that
		// resolve to the overhang top.
		double groundY = MindroneAbilities.groundBelow(this.titan, raw.x, this.titan.getY() + 6.0, raw.z);
		return new Vec3(raw.x, groundY, raw.z);
	}

	/**
	 * Tries up to 4 hover points 3..10 blocks above the ground; returns the first with a clear view of
	 * the target, or the first one tried if none has.
	 */
	private Vec3 hoverPointFor(LivingEntity target) {
		Vec3 pick = null;
		for (int i = 0; i < 4; i++) {
			Vec3 candidate = this.rangedPoint(target, 12.0 + this.titan.getRandom().nextDouble() * 4.0);
			double floorY = MindroneAbilities.groundBelow(this.titan, candidate.x,
					Math.max(target.getY(), this.titan.getY()) + 2.0, candidate.z);
			// Clamped to 3 to 10 above the local floor: for a target at y 64 on a floor at 64, the
			// hover is 68 to 71.
			double hoverY = Mth.clamp(target.getY() + 4.0 + this.titan.getRandom().nextDouble() * 3.0,
					floorY + 3.0, floorY + 10.0);
			// Lower the point until the body fits under any ceiling.
			while (hoverY > floorY + 0.5 && !this.titan.level()
					.noCollision(this.titan, this.titan.getDimensions(this.titan.getPose())
							.makeBoundingBox(candidate.x, hoverY, candidate.z))) {
				hoverY -= 1.0;
			}
			// The floor is kept at floor + 0.5 even if the body still collides there.
			candidate = new Vec3(candidate.x, Math.max(hoverY, floorY + 0.5), candidate.z);
			if (pick == null) {
				pick = candidate;
			}
			Vec3 eye = candidate.add(0.0, this.titan.getEyeHeight(), 0.0);
			HitResult hit = this.titan.level().clip(new ClipContext(eye, target.getEyePosition(),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this.titan));
			if (hit.getType() == HitResult.Type.MISS) {
				return candidate;
			}
		}
		return pick;
	}

	// ---- Levitating -------------------------------------------------------------------------

	private void levitateCombat(LivingEntity target, double dist, boolean los, boolean strikeReach,
			boolean heavyDanger, boolean flyer) {
		// A committed landing: keep descending.
		if (this.landing) {
			this.descend();
			return;
		}
		// Reaching the point (within 1 block) both forces an evaluation and picks a new point, so
		// the hover keeps drifting between vantage points.
		if (this.hoverPoint == null || this.evalTicks == 0 || this.titan.position().distanceToSqr(this.hoverPoint) < 1.0) {
			// Re-evaluate periodically or when arrived.
			this.evalTicks = 20;
			if (this.hoverPoint == null || this.shotsHere >= this.shotsBeforeMove || !los
					|| this.titan.position().distanceToSqr(this.hoverPoint) < 1.0) {
				this.hoverPoint = this.hoverPointFor(target);
				this.shotsHere = 0;
				this.shotsBeforeMove = 1 + this.titan.getRandom().nextInt(3);
			}
			// Land once hovering long enough, the target is on the ground and there is no close threat.
			boolean danger = (heavyDanger && dist < 10.0) || strikeReach;
			// 80 ticks of levitation are required before landing, longer than the MIN_STATE_TICKS
			// hysteresis used elsewhere.
			if (this.stateTicks >= 80 && !flyer && !danger && target.onGround()) {
				MindroneAbilities.WallSpot spot = heavyDanger ? MindroneAbilities.findWall(this.titan, MindroneAbilities.WALL_SEARCH_RADIUS, 4) : null;
				this.landing = true;
				this.lastDecision = spot != null ? "landing near wall" : "landing";
				if (spot != null) {
					this.pendingWall = spot;
				}
			}
		}
		// Steer toward the point every tick; only the re-evaluation is throttled.
		this.steer(this.hoverPoint, MindroneAbilities.HOVER_SPEED);
		this.faceTowards(target.position());
	}

	private void noTarget(MindroneMove move) {
		this.skillTarget = null;
		LivingEntity owner = this.titan.getCombatOwner();
		// Scout body: shadow the owner.
		if (this.titan.isMindroneScout() && owner != null) {
			this.scout(owner, move);
			return;
		}
		// A command is holding the current state.
		if (this.forcedHold > 0) {
			switch (move) {
				case GROUND -> this.walkToWall(1.1);
				case CLIMBING -> this.tickClimb();
				case WALL_CLING -> this.cling();
				case LEVITATING -> this.steer(this.hoverPoint, MindroneAbilities.HOVER_SPEED);
				default -> {}
			}
			return;
		}
		// Step out of the combat climb/glide the moment the target is gone.
		switch (move) {
			case GROUND -> { this.pendingWall = null; this.titan.getNavigation().stop(); }
			case CLIMBING, WALL_CLING -> this.detach("combat over");
			case LEVITATING -> {
				// Glide back to the owner, otherwise land.
				if (owner != null && this.titan.distanceToSqr(owner) > 64.0) {
					this.steer(owner.position().add(0.0, 2.0, 0.0), 0.4);
					this.faceTowards(owner.position());
				} else {
					this.descend();
				}
			}
			default -> {}
		}
	}

	// ---- Scout body --------------------------------------------------------------------------

	private void scout(LivingEntity owner, MindroneMove move) {
		double dist = this.titan.distanceTo(owner);
		// 0.01 squared is a 0.1-block tolerance for counting the owner as still.
		if (this.ownerLastPos != null && this.ownerLastPos.distanceToSqr(owner.position()) < 0.01) {
			this.ownerStillTicks++;
		} else {
			this.ownerStillTicks = 0;
		}
		this.ownerLastPos = owner.position();
		this.titan.getLookControl().setLookAt(owner, 20.0F, 20.0F);

		switch (move) {
			case GROUND -> {
				if (dist > 24.0) {
					this.startLevitate("catching up");
					return;
				}
				if (dist > 12.0) {
					if (this.pathTicks == 0) {
						Vec3 back = this.scoutPoint(owner);
						if (!this.titan.getNavigation().moveTo(back.x, back.y, back.z, 1.15)) {
							this.blockedTicks += 10;
						}
						this.pathTicks = 15;
					}
					if (this.blockedTicks > 40) { // can't path: fly instead
						this.blockedTicks = 0;
						this.startLevitate("scout route blocked");
					}
					return;
				}
				// Too close to the owner: move out to the scout point.
				if (dist < 5.0) {
					if (this.pathTicks == 0) {
						Vec3 back = this.scoutPoint(owner);
						this.titan.getNavigation().moveTo(back.x, back.y, back.z, 1.0);
						this.pathTicks = 20;
					}
					return;
				}
				this.titan.getNavigation().stop();
				// Owner standing still: look for a wall to perch on.
				if (this.evalTicks == 0) {
					this.evalTicks = 100;
					// 60 still ticks are needed, but this is checked only every 100 ticks, so a
					// perch search can take up to about 160 ticks.
					if (this.ownerStillTicks >= 60) {
						MindroneAbilities.WallSpot spot = MindroneAbilities.findWall(this.titan, 6, 4);
						if (spot != null) {
							this.pendingWall = spot;
						}
					}
				}
				this.walkToWall(1.0);
			}
			case CLIMBING -> this.tickClimb();
			case WALL_CLING -> {
				this.cling();
				// Leave the perch if the owner is too far or out of sight.
				if (this.stateTicks >= MIN_STATE_TICKS && (dist > 16.0 || !this.titan.getSensing().hasLineOfSight(owner))) {
					this.detach("following");
				}
			}
			case LEVITATING -> {
				if (dist > 12.0) {
					this.steer(this.scoutPoint(owner).add(0.0, 3.0, 0.0), 0.45);
					this.faceTowards(owner.position());
				} else {
					this.descend();
				}
			}
			default -> {}
		}
	}

	/** A ground point 8 blocks from the owner, 140 degrees off their facing. */
	private Vec3 scoutPoint(LivingEntity owner) {
		// Yaw +140 puts the point behind and to one side of the owner's facing, 8 blocks out.
		Vec3 offset = Vec3.directionFromRotation(0.0F, owner.getYRot() + 140.0F).scale(8.0);
		Vec3 raw = owner.position().add(offset);
		return new Vec3(raw.x, MindroneAbilities.groundBelow(this.titan, raw.x, owner.getY() + 4.0, raw.z), raw.z);
	}

	// ---- Wall ladder (climb → cling → detach) -----------------------------------------------

	/** Commits to a wall face and computes the climb height. */
	private void beginClimb(MindroneAbilities.WallSpot spot) {
		this.pendingWall = null;
		this.titan.getNavigation().stop();
		this.wallInto = spot.into();
		// wallHeight is scanned up to 10 blocks; anything under 3 aborts, leaving wallInto set but
		// the move unchanged.
		int wall = MindroneAbilities.wallHeight(this.titan, this.wallInto, 10);
		if (wall < 3) {
			return; // too low to climb
		}
		// Climb height: limited by free space above the head (at most 7) and by the wall height
		// minus 2.2 (at least 2.5).
		int passable = 0;
		BlockPos head = BlockPos.containing(this.titan.getX(), this.titan.getBoundingBox().maxY + 0.1, this.titan.getZ());
		while (passable < 8 && this.titan.level().getBlockState(head.above(passable))
				.getCollisionShape(this.titan.level(), head.above(passable)).isEmpty()) {
			passable++;
		}
		// Example: a wall of 6 with 8 clear blocks gives min(7, 8, max(2.5, 3.8)) = 3.8 blocks of
		// climb.
		this.climbTopY = this.titan.getY() + Math.min(Math.min(7.0, passable), Math.max(2.5, wall - 2.2));
		// Reached when a ceiling leaves only one free block above the head.
		if (this.climbTopY - this.titan.getY() < 1.5) {
			return; // not enough clearance above
		}
		this.lastClimbY = this.titan.getY();
		this.climbStallTicks = 0;
		this.setMove(MindroneMove.CLIMBING);
		this.lastDecision = "climb to " + String.format("%.1f", this.climbTopY);
	}

	private void tickClimb() {
		if (this.wallInto == null) {
			this.detach("no wall");
			return;
		}
		float yaw = this.wallInto.toYRot();
		this.titan.setYRot(yaw);
		this.titan.setYBodyRot(yaw);
		this.titan.getNavigation().stop();
		// Climb watchdog: count ticks without Y progress.
		if (this.titan.getY() > this.lastClimbY + 0.02) {
			this.lastClimbY = this.titan.getY();
			this.climbStallTicks = 0;
		} else {
			this.climbStallTicks++;
		}
		// The stall watchdog ends the climb after 10 ticks without 0.02 of rise, so a blocked
		// climb clings rather than pushing forever.
		boolean done = this.titan.getY() >= this.climbTopY || this.titan.verticalCollision
				|| this.climbStallTicks > 10 || !MindroneAbilities.wallAhead(this.titan, this.wallInto);
		if (done) {
			this.setMove(MindroneMove.WALL_CLING);
			// setMove can be a no-op only if already clinging; wallInto is kept in that case.
			this.wallInto = this.titan.mindroneMove() == MindroneMove.WALL_CLING ? this.wallInto : null;
			this.titan.setDeltaMovement(Vec3.ZERO);
			return;
		}
		// Press into the wall while rising.
		this.titan.setDeltaMovement(this.wallInto.getStepX() * 0.06, MindroneAbilities.CLIMB_SPEED, this.wallInto.getStepZ() * 0.06);
		this.titan.hasImpulse = true;
		if (this.soundTicks == 0) {
			this.soundTicks = this.titan.isMindroneScout() ? 18 : 10;
			this.titan.level().playSound(null, this.titan.getX(), this.titan.getY(), this.titan.getZ(),
					ModSounds.MINDRONE_CLAW.get(), SoundSource.HOSTILE,
					this.titan.isMindroneScout() ? 0.25F : 0.45F, 0.9F + this.titan.getRandom().nextFloat() * 0.2F);
		}
	}

	private void cling() {
		this.titan.setDeltaMovement(Vec3.ZERO);
		this.titan.getNavigation().stop();
		// Face the target if there is one, otherwise the wall.
		LivingEntity target = this.titan.getTarget();
		if (target == null && this.wallInto != null) {
			this.titan.setYBodyRot(this.wallInto.toYRot());
			this.titan.setYRot(this.wallInto.toYRot());
		} else if (target != null) {
			this.faceTowards(target.position());
		}
	}

	/** Pushes off the wall and switches to levitating. */
	private void detach(String reason) {
		// Saved first because setMove resets state, though wallInto is cleared only on GROUND.
		Direction into = this.wallInto;
		this.setMove(MindroneMove.LEVITATING);
		if (into != null) {
			// Pushes off the wall's opposite side so the body clears the face before levitating.
			this.titan.setDeltaMovement(-into.getStepX() * 0.35, 0.08, -into.getStepZ() * 0.35);
		}
		this.titan.hasImpulse = true;
		this.lastDecision = "detach: " + reason;
	}

	private void startLevitate(String reason) {
		this.titan.getNavigation().stop();
		this.pendingWall = null;
		this.groundPoint = null;
		this.setMove(MindroneMove.LEVITATING);
		this.titan.setDeltaMovement(this.titan.getDeltaMovement().add(0.0, 0.25, 0.0));
		this.lastDecision = "levitate: " + reason;
	}

	private void descend() {
		this.landing = true;
		// Sink toward the ground at a bounded speed; switch to ground mode once down.
		double groundY = MindroneAbilities.groundBelow(this.titan, this.titan.getX(), this.titan.getY() + 0.5, this.titan.getZ());
		// Within 0.15 of the ground counts as landed even if onGround has not yet been set.
		if (this.titan.onGround() || this.titan.isInWater() || this.titan.getY() - groundY < 0.15) {
			this.setMove(MindroneMove.GROUND);
			this.titan.setNoGravity(false);
			return;
		}
		Vec3 v = this.titan.getDeltaMovement();
		this.titan.setDeltaMovement(v.x * 0.6,
				Math.max(-0.35, Math.min(-0.08, (groundY - this.titan.getY()) * 0.15)), v.z * 0.6);
		this.titan.hasImpulse = true;
	}

	/** Blends the current velocity toward a target point, capped at maxSpeed. */
	private void steer(@Nullable Vec3 target, double maxSpeed) {
		if (target == null) {
			return;
		}
		Vec3 to = target.subtract(this.titan.position());
		double d = to.length();
		// Slows down when close to avoid overshooting the point.
		Vec3 desired = d < 0.05 ? Vec3.ZERO : to.scale(Math.min(maxSpeed, d * 0.25) / d);
		if (this.titan.horizontalCollision) {
			// Against a wall, horizontal drive is halved and a minimum lift of 0.22 is forced so
			// the body climbs over.
			desired = new Vec3(desired.x * 0.5, Math.max(desired.y, 0.22), desired.z * 0.5);
		}
		Vec3 v = this.titan.getDeltaMovement();
		// Mixes 40% of the old velocity with 60% of the desired velocity to smooth out turns.
		this.titan.setDeltaMovement(v.scale(0.4).add(desired.scale(0.6)));
		this.titan.hasImpulse = true;
	}

	/** Movement frozen while a skill plays out. */
	private void holdPosition() {
		MindroneMove move = this.titan.mindroneMove();
		this.titan.getNavigation().stop();
		if (move == MindroneMove.WALL_CLING || move == MindroneMove.CLIMBING) {
			this.titan.setDeltaMovement(Vec3.ZERO);
		} else if (move == MindroneMove.LEVITATING) {
			this.titan.setDeltaMovement(this.titan.getDeltaMovement().scale(0.5));
		}
	}

	private void faceTowards(Vec3 pos) {
		double dx = pos.x - this.titan.getX();
		double dz = pos.z - this.titan.getZ();
		if (dx * dx + dz * dz < 1.0E-4) {
			return;
		}
		// Minecraft yaw is offset by 90 degrees from atan2's x-axis angle.
		float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
		this.titan.setYRot(Mth.rotLerp(0.4F, this.titan.getYRot(), yaw));
		this.titan.setYBodyRot(this.titan.getYRot());
	}

	// ---- Skill windows -----------------------------------------------------------------------

	private void startZap(LivingEntity target) {
		this.skillTarget = target;
		this.zapTicks = 1;
		this.titan.setTitanAction(TitanEntity.TitanAction.MINDZAP);
		MindroneAbilities.chargeEffects(this.titan, 0);
		this.lastDecision = "mindzap";
	}

	/** Bolt lifecycle: charge effects 0-8 → release at 8 → ends at 14. */
	private void continueZap() {
		LivingEntity target = this.skillTarget;
		this.zapTicks++;
		if (target != null && target.isAlive()) {
			this.titan.getLookControl().setLookAt(target, 40.0F, 40.0F);
			this.faceTowards(target.position());
		}
		int t = this.zapTicks - 1;
		if (t <= MindroneAbilities.MINDZAP_CHARGE_TICKS) {
			MindroneAbilities.chargeEffects(this.titan, t);
		}
		// The bolt fires only on the exact tick t == 8; if the target died before then, no shot is
		// fired, no cooldown starts and shotsHere is unchanged.
		if (t == MindroneAbilities.MINDZAP_CHARGE_TICKS && target != null && target.isAlive()) {
			MindroneAbilities.releaseMindzap(this.titan, target, this.predictedAim(target));
			this.zapCooldown = MindroneAbilities.MINDZAP_COOLDOWN + this.titan.getRandom().nextInt(20); // 3-4s
			this.shotsHere++;
		}
		// A null target ends the window at once; a dead but non-null target still runs the window
		// out to t == 14 without firing.
		if (t >= MindroneAbilities.MINDZAP_END_TICK || target == null) {
			this.zapTicks = 0;
			this.skillTarget = null;
			this.titan.setTitanAction(TitanEntity.TitanAction.IDLE);
		}
	}

	/** Per-tick lead-prediction trail (position + velocity N ticks back). */
	private void recordTrail(@Nullable LivingEntity target) {
		for (int i = this.targetTrail.length - 1; i > 0; i--) {
			this.targetTrail[i] = this.targetTrail[i - 1];
			this.targetVelocity[i] = this.targetVelocity[i - 1];
		}
		if (target == null) {
			this.targetTrail[0] = null;
			this.targetVelocity[0] = null;
		} else {
			// Samples are taken at 55% of the bounding-box height, so they track the body centre
			// rather than the feet.
			this.targetTrail[0] = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
			// Velocity is the difference from the previous tick's sample; after a null sample (no
			// target) it restarts at zero rather than spanning the gap.
			this.targetVelocity[0] = this.targetTrail[1] == null ? Vec3.ZERO
					: this.targetTrail[0].subtract(this.targetTrail[1]);
		}
	}

	/** Aim point: the position 3 ticks back, extrapolated 3 ticks along its horizontal velocity. */
	private Vec3 predictedAim(LivingEntity target) {
		// The trail holds 8 entries, so index 3 is always in range; the oldest slot only feeds
		// history.
		int index = MindroneAbilities.MINDZAP_AIM_LAG;
		Vec3 pos = this.targetTrail[index];
		Vec3 vel = this.targetVelocity[index];
		if (pos == null || vel == null) {
			return target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
		}
		// Worked example: a target 3 ticks ago at x = 10 moving 0.2 per tick in x aims at x =
		// 10.6, roughly where it stands now. Y is not extrapolated, so jumps are not led.
		return pos.add(vel.x * index, 0.0, vel.z * index);
	}

	private void startSting(LivingEntity target) {
		this.skillTarget = target;
		// 20% double sting; otherwise a single left/right, never the same side more than twice in a row.
		int roll = this.titan.getRandom().nextInt(100);
		TitanEntity.TitanAction action;
		if (roll < 20) {
			action = TitanEntity.TitanAction.STINGER_DOUBLE;
		} else {
			action = roll < 60 ? TitanEntity.TitanAction.STINGER_LEFT : TitanEntity.TitanAction.STINGER_RIGHT;
			// With sameSingleCount >= 1 the side has already been used twice in a row, so a third
			// roll on that side is flipped. The double sting neither resets nor updates this run.
			if (action == this.lastSingle && this.sameSingleCount >= 1) {
				action = action == TitanEntity.TitanAction.STINGER_LEFT
						? TitanEntity.TitanAction.STINGER_RIGHT : TitanEntity.TitanAction.STINGER_LEFT;
			}
			// Counts repeats beyond the first: 0 after a side change, 1 after the same side twice.
			this.sameSingleCount = action == this.lastSingle ? this.sameSingleCount + 1 : 0;
			this.lastSingle = action;
		}
		this.stingAction = action;
		this.stingTicks = 1;
		this.titan.setTitanAction(action);
		this.lastDecision = action.name().toLowerCase();
	}

	/** Stinger lifecycle: single whip @3, hit @6, end @12; double whips @4 and @6, hits @7 and @9, end @16. */
	private void continueSting() {
		LivingEntity target = this.skillTarget;
		this.stingTicks++;
		boolean dbl = this.stingAction == TitanEntity.TitanAction.STINGER_DOUBLE;
		if (target != null && target.isAlive()) {
			this.titan.getLookControl().setLookAt(target, 40.0F, 40.0F);
			this.faceTowards(target.position());
		}
		// Whip ticks derive from the first hit: single whips at 3 (6 - 3); double whips at 4 and
		// 6, then hits at 7 and 9.
		int hit = dbl ? MindroneAbilities.STINGER_DOUBLE_HIT : MindroneAbilities.STINGER_SINGLE_HIT; // first hit tick
		int t = this.stingTicks - 1;
		if (t == hit - 3 || (dbl && t == hit - 1)) {
			MindroneAbilities.stingerWhip(this.titan);
		}
		if (target != null && target.isAlive()) {
			if (t == hit) {
				MindroneAbilities.stingerHit(this.titan, target, true, dbl ? MindroneAbilities.VENOM_DOUBLE_TICKS : MindroneAbilities.VENOM_TICKS);
			} else if (dbl && t == hit + 2) {
				MindroneAbilities.stingerHit(this.titan, target, false, MindroneAbilities.VENOM_DOUBLE_TICKS);
			}
		}
		if (t >= (dbl ? MindroneAbilities.STINGER_DOUBLE_END : MindroneAbilities.STINGER_SINGLE_END) || target == null) {
			this.stingTicks = 0;
			// Cooldown is set only here, at the end of the move, so its length is measured from
			// when the strike animation finishes, not when it started.
			this.stingCooldown = dbl ? MindroneAbilities.STINGER_DOUBLE_COOLDOWN : MindroneAbilities.STINGER_COOLDOWN; // cooldown starts when the move ends
			this.titan.setTitanAction(TitanEntity.TitanAction.IDLE);
			// On the ground, move back out to range right after the strike.
			if (this.titan.mindroneMove() == MindroneMove.GROUND && target != null) {
				this.groundPoint = this.rangedPoint(target, 12.0);
				// Zeroing pathTicks makes the very next ground tick issue the new path. Resetting
				// evalTicks keeps the periodic re-evaluation from overwriting this retreat point
				// right away.
				this.pathTicks = 0;
				this.evalTicks = EVAL_INTERVAL;
			}
		}
	}

	private void ambientSounds(MindroneMove move) {
		// Hover sound every 30 ticks while levitating.
		if (move == MindroneMove.LEVITATING && this.titan.tickCount % 30 == 0) {
			this.titan.level().playSound(null, this.titan.getX(), this.titan.getY(), this.titan.getZ(),
					ModSounds.MINDRONE_HOVER.get(), SoundSource.HOSTILE,
					this.titan.isMindroneScout() ? 0.2F : 0.45F, 1.0F);
		}
	}

	/** Status text for the debug HUD. */
	public String describe() {
		LivingEntity target = this.titan.getTarget();
		// Computed only when wallInto is set; the later use is guarded by the same null check.
		BlockPos into = this.wallInto == null ? null : this.titan.blockPosition().relative(this.wallInto);
		return "State " + this.titan.mindroneMove()
				+ " | Mode " + (this.titan.isMindroneScout() ? "SCOUT" : "COMBAT")
				+ " | Target " + (target == null ? "none" : target.getName().getString()
				+ String.format(" %.1fm LOS %s", this.titan.distanceTo(target),
						this.titan.getSensing().hasLineOfSight(target)))
				+ " | Mindzap cd " + this.zapCooldown + "t"
				+ " | Stinger cd " + this.stingCooldown + "t"
				+ " | Venom on target " + (target != null && target.hasEffect(ModEffects.MINDRONE_VENOM))
				+ " | Wall normal " + (this.wallInto == null ? "none" : this.wallInto.getOpposite().getSerializedName()
				+ " @" + into.toShortString())
				+ " | Hover target " + (this.hoverPoint == null ? "none" : String.format(
				"%.1f %.1f %.1f", this.hoverPoint.x, this.hoverPoint.y, this.hoverPoint.z))
				+ " | Last decision " + this.lastDecision;
	}

	// ---- Commands ----------------------------------------------------------------------------

	/** Force a mindzap on the current target now (ignores the cooldown). */
	public boolean forceZap() {
		LivingEntity target = this.titan.getTarget();
		if (target == null || this.zapTicks > 0 || this.stingTicks > 0) {
			return false;
		}
		// Clearing the cooldown keeps the state consistent; startZap itself does not check it, and
		// the cooldown restarts when the bolt releases.
		this.zapCooldown = 0;
		this.startZap(target);
		return true;
	}

	/** Force a stinger strike on the current target now. */
	public boolean forceSting() {
		LivingEntity target = this.titan.getTarget();
		if (target == null || this.zapTicks > 0 || this.stingTicks > 0) {
			return false;
		}
		this.startSting(target);
		return true;
	}

	/** Walk to a nearby wall and climb it. */
	public boolean forceClimb() {
		MindroneAbilities.WallSpot spot = MindroneAbilities.findWall(this.titan, 8, 3);
		if (spot == null) {
			return false;
		}
		this.pendingWall = spot;
		this.pathTicks = 0;
		// Hold the command for a while.
		this.forcedHold = 400;
		return true;
	}

	/** Levitate and hover 4 blocks above the current position. */
	public void forceHover() {
		this.startLevitate("command");
		// Set after startLevitate because setMove clears hoverPoint.
		this.hoverPoint = this.titan.position().add(0.0, 4.0, 0.0);
		this.forcedHold = 200; // 10s command window
	}
}
