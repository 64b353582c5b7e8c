/*
 * Runs a titan's combat behaviour as a per-tick AI goal that stays active while the titan has a
 * live target or a ready summon request, and is not recalling or under maintenance. Each tick
 * either advances a move already under way or, when idle, periodically considers a summon, then
 * strikes if the target is in reach or paths toward it. Moves form a small state machine: kind and
 * moveTicks are set together when a move starts, a fixed impact tick applies damage and effects,
 * and an end tick clears both and sets a cooldown. Reachability tracking flags targets the titan
 * cannot close on, so it stops pathing.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.ymir.YmirArmy;
import com.jalmerel.titan.ymir.YmirConfig;
import com.jalmerel.titan.ymir.YmirTuning;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class YmirCombatGoal extends Goal {
	/**
	 * Move codes stored in kind and lastKind; -1 means no move is running.
	 */
	private static final int SWEEP = 0;
	private static final int STOMP = 1;
	private static final int SUMMON = 2;

	private final TitanEntity titan;
	/**
	 * Paired with moveTicks, which counts ticks since the move began: it starts at 1 and is 0 when
	 * idle.
	 */
	private int kind = -1;
	private int moveTicks;
	/**
	 * A strike can start only when this is zero; it keeps counting down during moves.
	 */
	private int attackCooldown;
	private int pathTicks;
	/**
	 * Starts at 0, so the first idle tick with a target already considers a summon.
	 */
	private int decisionTicks;
	private int lastKind = -1;
	/**
	 * MAX_VALUE means no sample yet, so the first sample counts as closing and never as pinned.
	 */
	private double lastDistance = Double.MAX_VALUE;
	private int stuckTicks;
	private boolean unreachable;

	public YmirCombatGoal(TitanEntity titan) {
		this.titan = titan;
		// Claiming MOVE and LOOK keeps other goals that need movement or head control from running
		// alongside this one.
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	private boolean hasTarget() {
		LivingEntity target = titan.getTarget();
		return target != null && target.isAlive();
	}

	@Override
	public boolean canUse() {
		if (titan.isRecalling() || TitanControl.maintaining(titan)) {
			return false;
		}
		// && binds tighter than ||, so a summon request alone can start the goal without any
		// target.
		return hasTarget() || titan.ymirSummonRequested() && summonReady();
	}

	@Override
	public boolean canContinueToUse() {
		if (titan.isRecalling() || TitanControl.maintaining(titan)) {
			return false;
		}
		// Only a running summon survives losing the target. If canUse fails mid-sweep or
		// mid-stomp, stop() clears kind and moveTicks and the strike is abandoned.
		return kind == SUMMON && moveTicks > 0 || canUse();
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void stop() {
		// Resets move and reachability state but leaves attackCooldown, pathTicks, decisionTicks
		// and lastKind, so a quick restart still honours cooldowns.
		this.titan.getNavigation().stop();
		this.titan.setSprinting(false);
		this.titan.setTitanAction(TitanEntity.TitanAction.IDLE);
		this.kind = -1;
		this.moveTicks = 0;
		this.stuckTicks = 0;
		this.unreachable = false;
		this.lastDistance = Double.MAX_VALUE;
	}

	/**
	 * With no live target or during maintenance, retargeting is always allowed; otherwise only
	 * once the target is beyond COMMIT_DISTANCE, compared squared to avoid a square root.
	 */
	public static boolean mayRetarget(TitanEntity titan) {
		LivingEntity target = titan.getTarget();
		if (target == null || !target.isAlive() || TitanControl.maintaining(titan)) {
			return true;
		}
		double range = YmirTuning.COMMIT_DISTANCE;
		return titan.distanceToSqr(target) > range * range;
	}

	private boolean summonReady() {
		// startSummon pushes this timestamp forward by the configured cooldown.
		return this.titan.level().getGameTime() >= this.titan.ymirSummonReadyAt();
	}

	/**
	 * The effective engagement distance against {@code enemy}: half the combined
	 * hitbox widths plus {@code base}.
	 */
	public static double reach(TitanEntity titan, LivingEntity enemy, double base) {
		// Example: titan width 3.0, enemy width 0.6, base 2.0 gives 1.8 + 2.0 = 3.8 blocks.
		return (titan.getBbWidth() + enemy.getBbWidth()) * 0.5 + base;
	}

	private boolean inReach(LivingEntity target, double base) {
		Vec3 horizontal = this.titan.position().subtract(target.position());
		// Besides horizontal reach, the target's top must be no lower than one block below his
		// feet, and its feet no higher than ARM_HEIGHT above them.
		return horizontal.horizontalDistance() <= reach(this.titan, target, base)
				&& target.getBoundingBox().maxY >= this.titan.getY() - 1.0 && target.getY() <= this.titan.getY() + YmirTuning.ARM_HEIGHT;
	}

	private boolean inFront(LivingEntity target, double minimumDot) {
		double bodyYaw = Math.toRadians(this.titan.yBodyRot);
		// Minecraft yaw convention: facing is (-sin, cos) on the horizontal plane.
		Vec3 forward = new Vec3(-Math.sin(bodyYaw), 0.0, Math.cos(bodyYaw));
		Vec3 toTarget = target.position().subtract(this.titan.position()).multiply(1.0, 0.0, 1.0);
		if (toTarget.lengthSqr() < 1.0E-4) {
			return true;
		}
		// Both vectors are unit length, so the dot is the cosine of the angle; a minimum of 0.35
		// allows roughly 70 degrees either side.
		return forward.dot(toTarget.normalize()) >= minimumDot;
	}

	@Override
	public void tick() {
		// Both counters tick down before any branch, so they also run during moves.
		if (this.attackCooldown > 0) {
			this.attackCooldown--;
		}
		if (this.pathTicks > 0) {
			this.pathTicks--;
		}
		this.titan.setSprinting(false);
		// The summon continues without checking the target, so it finishes even after the target
		// is gone.
		if (this.kind == SUMMON && this.moveTicks > 0) {
			tickSummon();
			return;
		}

		LivingEntity target = this.titan.getTarget();
		// A dead or invalid target is dropped. Without a target, a pending summon
		// request may still fire.
		if (target != null && (!target.isAlive() || !TitanControl.validCombatTarget(this.titan, target))) {
			this.titan.setTarget(null);
			target = null;
		}
		if (target == null) {
			if (this.titan.ymirSummonRequested() && this.summonReady()) {
				startSummon();
			}
			// The request is cleared even when the ability is still cooling down, so it is dropped
			// rather than queued.
			this.titan.clearYmirSummonRequest();
			return;
		}

		// Only a sweep or stomp can be running here, because an active summon returned above.
		boolean moving = this.moveTicks > 0;
		// Turn slower during a committed swing than when idle or approaching.
		float turnSpeed = moving ? YmirTuning.TURN_SPEED_ATTACKING : YmirTuning.TURN_SPEED;
		this.titan.getLookControl().setLookAt(target, turnSpeed, turnSpeed);

		if (moving) {
			tickStrike(target);
			return;
		}
		this.titan.setTitanAction(TitanEntity.TitanAction.IDLE);

		// Decremented only on idle ticks with a target, so the interval measures idle time.
		if (--this.decisionTicks <= 0) {
			this.decisionTicks = YmirTuning.DECISION_INTERVAL;
			if (shouldSummon(target)) {
				startSummon();
				return;
			}
		}

		// The sweep bonus gates both strikes; the stomp choice retests with its own bonus.
		boolean inReach = this.inReach(target, YmirTuning.SWEEP_REACH_BONUS);
		updateReachability(target, inReach);
		if (inReach) {
			this.titan.getNavigation().stop();
			// On cooldown he stands in reach facing the target and waits.
			if (this.attackCooldown == 0) {
				chooseAndStartStrike(target);
			}
			return;
		}
		advance(target);
	}

	/**
	 * Summons when the ability is ready and either a summon was requested or enough
	 * troops are missing while the target is within 32 blocks.
	 */
	private boolean shouldSummon(LivingEntity target) {
		if (!this.summonReady()) {
			return false;
		}
		if (this.titan.ymirSummonRequested()) {
			return true;
		}
		// For example, with one ground and one air troop configured, one missing troop counts as
		// deep and is enough; with larger armies at least two must be missing.
		int missing = YmirArmy.missingGround(this.titan) + YmirArmy.missingAir(this.titan);
		if (missing <= 0) {
			return false;
		}
		// Calls when the whole army is missing or at least two troops are, and only
		// within threatening distance.
		boolean deep = missing >= YmirConfig.maxIceCreatures() + YmirConfig.maxFrostMinions();
		return (deep || missing >= 2) && this.titan.distanceTo(target) <= 32.0;
	}

	/**
	 * Reachability tracking: a target far above him, or one he has not been able to
	 * close in on for a while, is marked unreachable. Progress towards it wears the
	 * stuck count down again.
	 */
	private void updateReachability(LivingEntity target, boolean inReach) {
		if (inReach) {
			this.unreachable = false;
			this.stuckTicks = 0;
			this.lastDistance = Double.MAX_VALUE;
			return;
		}
		boolean tooHigh = target.getY() > this.titan.getY() + YmirTuning.ARM_HEIGHT;
		double horizontal = this.titan.position().subtract(target.position()).horizontalDistance();
		// A drop of more than 0.05 counts as closing. A drop under 0.02 while navigation is done
		// or he is blocked counts as pinned. Drops in between change nothing.
		boolean closing = horizontal < this.lastDistance - 0.05;
		boolean pinned = horizontal > this.lastDistance - 0.02
				&& (this.titan.getNavigation().isDone() || this.titan.horizontalCollision);
		if (pinned) {
			this.stuckTicks++;
		} else if (closing) {
			// Progress removes two stuck ticks for every one a pinned tick adds.
			this.stuckTicks = Math.max(0, this.stuckTicks - 2);
		}
		this.lastDistance = horizontal;
		this.unreachable = tooHigh || this.stuckTicks > YmirTuning.STUCK_LIMIT;
	}

	private void advance(LivingEntity target) {
		if (this.unreachable) {
			this.titan.getNavigation().stop();
			// Dropping the count from above 180 to 30 lets it fall below STUCK_LIMIT when that
			// limit is at least 30, so a path is tried again unless the target is too high.
			if (this.stuckTicks > 180) {
				this.stuckTicks = 30; // re-test from time to time
			}
			return;
		}
		if (this.pathTicks == 0) {
			this.titan.getNavigation().moveTo(target, YmirTuning.WALK_SPEED_MODIFIER);
			// Repaths at most once every 10 ticks.
			this.pathTicks = 10;
		}
	}

	private void chooseAndStartStrike(LivingEntity target) {
		// The target itself is counted in the crowd when it passes the filter.
		List<LivingEntity> crowd = this.enemiesNear(YmirTuning.STOMP_RADIUS + this.titan.getBbWidth() * 0.5);
		boolean smallTarget = target.getBbWidth() < 1.5F && target.getBbHeight() < 3.0F;
		boolean onGround = this.inReach(target, YmirTuning.STOMP_REACH_BONUS) && target.getY() < this.titan.getY() + 2.0;
		int chosen;
		// Checking lastKind stops two stomps in a row. A stomp is then followed by a sweep
		// attempt.
		if (crowd.size() >= 3 && this.lastKind != STOMP) {
			chosen = STOMP; // Swarm answer: stomp the ground at his feet
		} else if (smallTarget && onGround && this.lastKind != STOMP
				&& this.titan.getRandom().nextInt(100) < 35) {
			chosen = STOMP; // 35% chance against a small, close target
		} else {
			chosen = SWEEP;
		}
		// A sweep is an arm swing - it needs the target roughly in front of him.
		if (chosen == SWEEP && !this.inFront(target, 0.35)) {
			return;
		}
		this.kind = chosen;
		this.lastKind = chosen;
		// Because tickStrike increments before comparing, an impact at tick N lands N-1 ticks
		// after this call.
		this.moveTicks = 1;
		this.titan.getNavigation().stop();
		this.titan.setTitanAction(chosen == STOMP ? TitanEntity.TitanAction.SLAM : TitanEntity.TitanAction.MELEE);
		this.titan.playSound(SoundEvents.RAVAGER_ATTACK, 1.0F, 0.45F);
	}

	private void tickStrike(LivingEntity target) {
		this.titan.getNavigation().stop();
		// Hold him nearly still during the strike.
		this.titan.setDeltaMovement(this.titan.getDeltaMovement().multiply(0.2, 1.0, 0.2));
		this.moveTicks++;
		int impact = this.kind == STOMP ? YmirTuning.STOMP_IMPACT_TICK : YmirTuning.SWEEP_IMPACT_TICK;
		int total = this.kind == STOMP ? YmirTuning.STOMP_END_TICK : YmirTuning.SWEEP_END_TICK;
		// Resolution happens once, on the exact impact tick.
		if (this.moveTicks == impact) {
			if (this.kind == STOMP) {
				this.resolveStomp();
			} else {
				this.resolveSweep(target);
			}
		}
		if (this.moveTicks >= total) {
			// The cooldown is set on the final tick and starts counting down on the next tick.
			this.attackCooldown = this.kind == STOMP ? YmirTuning.STOMP_COOLDOWN : YmirTuning.SWEEP_COOLDOWN;
			this.moveTicks = 0;
			this.kind = -1;
			this.titan.setTitanAction(TitanEntity.TitanAction.IDLE);
		}
	}

	/** Enemies inside his melee circle - the ones the sweep arc can cover. */
	private List<LivingEntity> enemiesNear(double radius) {
		// The box inflates by 2 blocks vertically; the horizontal filter measures to the
		// candidate's edge, using radius plus half its width. Allied titan targets are excluded.
		return this.titan.level().getEntitiesOfClass(LivingEntity.class, this.titan.getBoundingBox().inflate(radius, 2.0, radius),
				candidate -> candidate.isAlive() && TitanControl.validCombatTarget(this.titan, candidate)
						&& !this.titan.isAlliedTitanTarget(candidate)
						&& candidate.position().subtract(this.titan.position()).horizontalDistance() <= radius + candidate.getBbWidth() * 0.5);
	}

	/**
	 * Resolves the sweeping arm: every enemy inside his melee circle that is not behind
	 * him and not far above him takes the blow, the main target at full weight and the
	 * others at half.
	 */
	private void resolveSweep(LivingEntity target) {
		double bodyYaw = Math.toRadians(this.titan.yBodyRot);
		Vec3 forward = new Vec3(-Math.sin(bodyYaw), 0.0, Math.cos(bodyYaw));
		// The sweep radius is half his width plus the reach bonus plus 0.5.
		double radius = this.titan.getBbWidth() * 0.5 + YmirTuning.SWEEP_REACH_BONUS + 0.5;
		boolean struck = false;
		for (LivingEntity enemy : this.enemiesNear(radius)) {
			if (enemy.getY() > this.titan.getY() + YmirTuning.ARM_HEIGHT) {
				continue; // above his sweep height
			}
			Vec3 toEnemy = enemy.position().subtract(this.titan.position()).multiply(1.0, 0.0, 1.0);
			// A threshold of -0.15 lets the arc reach slightly past his sides, about 99 degrees.
			// An enemy exactly at his position is never skipped.
			if (toEnemy.lengthSqr() > 1.0E-4 && forward.dot(toEnemy.normalize()) < -0.15) {
				continue; // behind him - the sweep arc cannot reach
			}
			// Only the chosen target gets full damage. Bystanders in the arc get half.
			double damage = enemy == target ? YmirTuning.SWEEP_DAMAGE : YmirTuning.SWEEP_CLEAVE_FRACTION;
			// Any successful hit switches the sound to the knockback and big-fall pair.
			if (this.titan.ymirStrike(enemy, damage, YmirTuning.SWEEP_KNOCKBACK, YmirTuning.SWEEP_POP)) {
				struck = true;
			}
		}
		// Particles are sent only when running on the server level.
		if (this.titan.level() instanceof ServerLevel level) {
			Vec3 front = this.titan.position().add(forward.scale(radius * 0.8)).add(0.0, 2.0, 0.0);
			level.sendParticles(ParticleTypes.SWEEP_ATTACK, front.x, front.y, front.z, 3, 1.2, 0.3, 1.2, 0.0);
			level.sendParticles(ParticleTypes.SNOWFLAKE, front.x, front.y, front.z, 14, 1.6, 0.6, 1.6, 0.04);
		}
		this.titan.playSound(struck ? SoundEvents.PLAYER_ATTACK_KNOCKBACK : SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.45F);
		if (struck) {
			this.titan.playSound(SoundEvents.GENERIC_BIG_FALL, 1.0F, 0.5F);
		}
	}

	private void resolveStomp() {
		double radius = YmirTuning.STOMP_RADIUS + this.titan.getBbWidth() * 0.5;
		for (LivingEntity enemy : this.enemiesNear(radius)) {
			if (enemy.getY() > this.titan.getY() + 2.5) {
				continue; // too far overhead for the blast
			}
			// Airborne enemies between 1 and 2.5 blocks above his feet escape the stomp.
			if (enemy.onGround() || enemy.getY() <= this.titan.getY() + 1.0) {
				this.titan.ymirStrike(enemy, YmirTuning.STOMP_DAMAGE, YmirTuning.STOMP_KNOCKBACK, YmirTuning.STOMP_POP);
			}
		}
		groundShock(radius, 1.0F);
	}

	private void groundShock(double radius, float power) {
		if (!(this.titan.level() instanceof ServerLevel level)) {
			return;
		}
		// The shock is centred slightly ahead of and beside him.
		double bodyYaw = Math.toRadians(this.titan.yBodyRot);
		// The offset works out to 1.2 blocks along his facing and 1.6 blocks to the side.
		Vec3 at = this.titan.position().add(Math.cos(bodyYaw) * -1.6 - Math.sin(bodyYaw) * 1.2, 0.10,
				Math.sin(bodyYaw) * -1.6 + Math.cos(bodyYaw) * 1.2);
		BlockState ground = level.getBlockState(this.titan.blockPosition().below());
		// Standing over air, for example at a ledge, the debris falls back to snow.
		if (ground.isAir()) {
			ground = Blocks.SNOW_BLOCK.defaultBlockState();
		}
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
				at.x, at.y, at.z, 50, radius * 0.4, 0.1, radius * 0.4, 0.15);
		level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y + 0.3, at.z, 40, radius * 0.45, 0.2, radius * 0.45, 0.08);
		level.sendParticles(ParticleTypes.POOF, at.x, at.y, at.z, 16, radius * 0.35, 0.05, radius * 0.35, 0.03);
		// power scales only sound volume, not particle counts.
		this.titan.playSound(SoundEvents.GENERIC_BIG_FALL, 1.6F * power, 0.45F);
		this.titan.playSound(SoundEvents.ANVIL_LAND, 0.6F * power, 0.4F);
	}

	/**
	 * Starts the Summon Allies move: consumes the request, sets the cooldown and roars.
	 * The troops themselves appear later in {@link #tickSummon()}.
	 */
	private void startSummon() {
		this.kind = SUMMON;
		this.moveTicks = 1;
		this.titan.clearYmirSummonRequest();
		this.titan.getNavigation().stop();
		// The cooldown is set at the start, so it runs during the summon animation.
		this.titan.setYmirSummonReadyAt(this.titan.level().getGameTime() + YmirConfig.summonCooldownTicks());
		this.titan.setTitanAction(TitanEntity.TitanAction.YMIR_SUMMON_ALLIES);
		this.titan.playSound(SoundEvents.RAVAGER_ROAR, 2.0F, 0.42F);
		this.titan.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.5F, 0.5F);
	}

	private void tickSummon() {
		this.titan.getNavigation().stop();
		this.titan.setDeltaMovement(this.titan.getDeltaMovement().multiply(0.1, 1.0, 0.1));
		LivingEntity target = this.titan.getTarget();
		if (target != null) {
			this.titan.getLookControl().setLookAt(target, 2.5F, 2.5F);
		}
		this.moveTicks++;
		ServerLevel level = this.titan.level() instanceof ServerLevel server ? server : null;
		// Motes appear on even ticks 2 through 18, in three orbits 120 degrees apart. The radius
		// shrinks by 0.12 and the height rises by 0.25 per tick: at tick 2, half+3.26 and 0.8; at
		// tick 18, half+1.34 and 4.8.
		if (level != null && this.moveTicks < 20 && this.moveTicks % 2 == 0) {
			// Orbiting motes converging on him while the ice gathers.
			double half = this.titan.getBbWidth() * 0.5;
			for (int orbit = 0; orbit < 3; orbit++) {
				double angle = this.moveTicks * 0.45 + orbit * (Math.PI * 2.0 / 3.0);
				double radius = half + 3.5 - this.moveTicks * 0.12;
				level.sendParticles(ParticleTypes.SNOWFLAKE, this.titan.getX() + Math.cos(angle) * radius,
						this.titan.getY() + 0.3 + this.moveTicks * 0.25, this.titan.getZ() + Math.sin(angle) * radius,
						3, 0.15, 0.15, 0.15, 0.01);
			}
			level.sendParticles(ParticleTypes.END_ROD, this.titan.getX(), this.titan.getY(0.55),
					this.titan.getZ(), 2, half * 0.6, 1.5, half * 0.6, 0.01);
		}
		// moveTicks passes each value once, so ground and air troops are each summoned once per
		// summon.
		if (this.moveTicks == YmirTuning.SUMMON_GROUND_TICK) {
			groundShock(4.6 + this.titan.getBbWidth() * 0.5, 1.2F);
			if (level != null) {
				BlockParticleOption ice = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState());
				for (int ring = 0; ring < 24; ring++) {
					double angle = ring * (2.0 * Math.PI / 24.0);
					// Each shard lands at a random distance between half width + 2 and half width
					// + 6.
					double dist = this.titan.getBbWidth() * 0.5 + 2.0 + this.titan.getRandom().nextDouble() * 4.0;
					level.sendParticles(ice, this.titan.getX() + Math.cos(angle) * dist,
							this.titan.getY() + 0.2, this.titan.getZ() + Math.sin(angle) * dist, 4, 0.2, 0.1, 0.2, 0.12);
				}
				this.titan.playSound(SoundEvents.GLASS_BREAK, 1.6F, 0.5F);
			}
			YmirArmy.summonGround(this.titan);
		}
		if (this.moveTicks == YmirTuning.SUMMON_AIR_TICK) {
			YmirArmy.summonAir(this.titan);
			this.titan.playSound(SoundEvents.PHANTOM_FLAP, 1.4F, 0.6F);
		}
		if (this.moveTicks >= YmirTuning.SUMMON_END_TICK) {
			this.moveTicks = 0;
			this.kind = -1;
			// Guarantees at least 6 ticks before the next strike without shortening a longer
			// cooldown.
			this.attackCooldown = Math.max(this.attackCooldown, 6);
			this.titan.setTitanAction(TitanEntity.TitanAction.IDLE);
		}
	}

	@Nullable
	public String currentMove() {
		return switch (this.kind) {
			case SWEEP -> "attack (arm sweep)";
			case STOMP -> "stomp";
			case SUMMON -> "Summon Allies";
			default -> null;
		};
	}

	/**
	 * Reflects the last reachability update; stop() clears it.
	 */
	public boolean isUnreachable() {
		return this.unreachable;
	}
}
