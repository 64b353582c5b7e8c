package com.jalmerel.entity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanMount;
import com.jalmerel.titan.canon.AttackIntents;
import com.jalmerel.titan.flight.TitanFlightController;
import com.jalmerel.titan.mindrone.MindroneFeed;
import com.jalmerel.titan.mindrone.MindroneMove;
import com.jalmerel.titan.ymir.YmirArmy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class TitanEntity extends TamableAnimal implements GeoEntity, PlayerRideableJumping {
	private static final EntityDataAccessor<Boolean> RECALLING = SynchedEntityData.defineId(TitanEntity.class,
			EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> RECALL_START_TICK = SynchedEntityData.defineId(TitanEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> FREELANCER_ACTION = SynchedEntityData
			.defineId(TitanEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> ACTION_START_TICK = SynchedEntityData
			.defineId(TitanEntity.class, EntityDataSerializers.INT);

	private final TitanDefinition definition;
	private double clientGroundSpeed;
	private boolean returning;
	private int recallTicks;
	private boolean shieldBashReady;
	private int freelancerFirstBlockTicks;
	private int lastLanceHitTick = Integer.MIN_VALUE;
	private int lastChargeHitTick = Integer.MIN_VALUE;
	private int lastShieldBashTick = Integer.MIN_VALUE;
	private int closeRangeChargeStarts;
	private int lastCloseRangeChargeStartTick = Integer.MIN_VALUE;
	private double lastChargeStartDistanceSqr = Double.NaN;
	private boolean wild;
	private boolean commandSummoned;
	@Nullable
	private LivingEntity latestAttackerTarget;
	private int latestAttackerPriorityTicks;
	private Vec3 activeRollDirection;
	private boolean seekerRollActive;
	private double lindormRollDistance;
	private int activeRollOutTicks;
	private int activeRollTicks;
	private int activeRollCooldown;
	private final Map<UUID, Integer> activeRollHitTimers = new HashMap<>();
	private int perchCalmTicks;
	private boolean restingOnGround;
	private int kipperinApproachTicks;
	private int braheArriveTicks;

	public enum FreelancerAction {
		IDLE, LANCE_THRUST, SHIELD_DEFENSE, CHARGE
	}

	public List<LivingEntity> lindormOpponents(double range) {
		LivingEntity owner = getOwner();
		LivingEntity current = getTarget();
		return level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(range),
				entity -> entity != this
						&& entity != owner && entity.isAlive()
						&& !isAlliedTitanTarget(entity) && (!(entity instanceof Player player)
								|| !player.isCreative() && !player.isSpectator())
						&& (entity == current || entity instanceof Enemy || (entity instanceof Mob mob)
								&& (mob.getTarget() == this || owner != null && mob.getTarget() == owner)));
	}

	private void tickActiveRoll() {
		if (definition != TitanDefinition.LINDORM)
			return;
		if (titanAction() == TitanAction.LINDORM_ROLL) {
			double xPerTick = getX() - xo;
			double zPerTick = getZ() - zo;
			// Per-tick travel is capped at 4 blocks so a teleport or large position correction
			// does not inflate the accumulated roll distance.
			lindormRollDistance += Math.min(4.0, Math.sqrt(xPerTick * xPerTick + zPerTick * zPerTick));
		} else if (titanAction() != TitanAction.LINDORM_UNCURL)
			lindormRollDistance = 0;
		if (activeRollCooldown > 0)
			activeRollCooldown--;
		if (!seekerRollActive)
			return;
		if (titanAction() == TitanAction.LINDORM_UNCURL) {
			removeLindormRollStepModifier();
			if (--activeRollTicks <= 0) {
				setTitanAction(TitanAction.IDLE);
				setSprinting(false);
				seekerRollActive = false;
			}
			return;
		}
		// A roll that was interrupted by another action, or that lost its direction, is abandoned
		// without the uncurl phase.
		if (titanAction() != TitanAction.LINDORM_ROLL || activeRollDirection == null) {
			seekerRollActive = false;
			removeLindormRollStepModifier();
			return;
		}
		activeRollTicks--;
		// Yaw in degrees from the roll direction: a direction of (0, 1) on x/z gives atan2(0, 1) =
		// 0, facing +Z.
		float yaw = (float) (Mth.atan2(-activeRollDirection.x, activeRollDirection.z) * (180.0D / Math.PI));
		setYRot(yaw);
		setYHeadRot(yaw);
		setYBodyRot(yaw);
		getLookControl().setLookAt(getX() + activeRollDirection.x * 5.0D, getEyeY(),
				getZ() + activeRollDirection.z * 5.0D, 90.0F, 90.0F);
		getMoveControl().setWantedPosition(getX() + activeRollDirection.x * 3.0D, getY(),
				getZ() + activeRollDirection.z * 3.0D, 1.8D);
		// Horizontal velocity is forced every tick so steering and friction cannot slow the roll;
		// vertical motion is kept so gravity still applies.
		double rollSpeed = 1.7D;
		setDeltaMovement(new Vec3(activeRollDirection.x * rollSpeed, getDeltaMovement().y,
				activeRollDirection.z * rollSpeed));
		hasImpulse = true;
		if (level() instanceof ServerLevel sl) {
			sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + 0.4, getZ(), 4, 0.3, 0.2, 0.3, 0.05);
			sl.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.1, getZ(), 2, 0.3, 0.1, 0.3, 0.02);
			List<LivingEntity> targets = sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(1.2),
					target -> target != this && target.isAlive()
							&& !isAlliedTitanTarget(target));
			for (LivingEntity target : targets) {
				// Each target can be hit at most once every 15 ticks; a target never seen before
				// defaults to 0, so it is hit on the first tick it overlaps.
				if (tickCount >= activeRollHitTimers.getOrDefault(target.getUUID(), 0)) {
					activeRollHitTimers.put(target.getUUID(), tickCount + 15);
					if (performScaledAttack(target, 2.8 * lindormRollPower())) {
						target.knockback(1.5, activeRollDirection.x, activeRollDirection.z);
						sl.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY() + 0.5,
								target.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
						playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2F, 0.8F);
					}
				}
			}
		}
		// Keep rolling one more tick while an opponent is still in reach.
		if (activeRollTicks <= 0 && activeRollOutTicks < 60 && !horizontalCollision && lindormOpponentInReach()) {
			activeRollOutTicks++;
			activeRollTicks = 1;
		}
		// Roll ends: switch to a 9-tick uncurl, start a 7 * 20 = 140 tick cooldown, and clear the
		// direction and per-target hit timers so the next roll starts fresh.
		if (activeRollTicks <= 0) {
			setTitanAction(TitanAction.LINDORM_UNCURL);
			activeRollTicks = 9;
			activeRollCooldown = 7 * 20;
			activeRollDirection = null;
			activeRollHitTimers.clear();
			removeLindormRollStepModifier();
			setDeltaMovement(0, getDeltaMovement().y, 0);
			getNavigation().stop();
		}
	}

	/**
	 * Reads the synced ordinal; an out-of-range value falls back to IDLE instead of throwing.
	 */
	public TitanAction titanAction() {
		int ordinal = entityData.get(FREELANCER_ACTION);
		TitanAction[] values = TitanAction.values();
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : TitanAction.IDLE;
	}

	/**
	 * Gareon loses limited invisibility on any offensive action, even when the action is
	 * unchanged. The start tick and intent notice are written only on a real change, so repeating
	 * an action does not restart its animation timing.
	 */
	public void setTitanAction(TitanAction action) {
		if (definition == TitanDefinition.GAREON && isOffensiveAction(action))
			breakLimitedInvisibility();
		if (titanAction() != action) {
			entityData.set(FREELANCER_ACTION, action.ordinal());
			entityData.set(ACTION_START_TICK, tickCount);
			if (!level().isClientSide)
				AttackIntents.titanAction(this, action);
		}
	}

	private static boolean isOffensiveAction(TitanAction action) {
		return action == TitanAction.MELEE || action == TitanAction.CHARGE
				|| action == TitanAction.RANGED || action == TitanAction.DIVE
				|| action == TitanAction.SLAM || action == TitanAction.KICK;
	}

	/**
	 * Maps the shared titan action onto the Freelancer view; any action other than MELEE, CHARGE
	 * or BLOCK reads as IDLE.
	 */
	public FreelancerAction freelancerAction() {
		return switch (titanAction()) {
		case MELEE -> FreelancerAction.LANCE_THRUST;
		case CHARGE -> FreelancerAction.CHARGE;
		case BLOCK -> FreelancerAction.SHIELD_DEFENSE;
		default -> FreelancerAction.IDLE;
		};
	}

	public int actionStartTick() {
		return entityData.get(ACTION_START_TICK);
	}

	public void setFreelancerAction(FreelancerAction action) {
		setTitanAction(switch (action) {
		case IDLE -> TitanAction.IDLE;
		case LANCE_THRUST -> TitanAction.MELEE;
		case SHIELD_DEFENSE -> TitanAction.BLOCK;
		case CHARGE -> TitanAction.CHARGE;
		});
	}

	/**
	 * One-shot flag: returns the pending state and clears it, so a second call in the same tick
	 * returns false.
	 */
	public boolean consumeShieldBashReady() {
		boolean ready = shieldBashReady;
		shieldBashReady = false;
		return ready;
	}

	public int lastLanceHitTick() {
		return lastLanceHitTick;
	}

	public int lastChargeHitTick() {
		return lastChargeHitTick;
	}

	public int lastShieldBashTick() {
		return lastShieldBashTick;
	}

	public void recordChargeStart(double distanceSqr, boolean closeRange) {
		lastChargeStartDistanceSqr = distanceSqr;
		if (closeRange) {
			closeRangeChargeStarts++;
			lastCloseRangeChargeStartTick = tickCount;
		}
	}

	public int closeRangeChargeStarts() {
		return closeRangeChargeStarts;
	}

	public int lastCloseRangeChargeStartTick() {
		return lastCloseRangeChargeStartTick;
	}

	public double lastChargeStartDistanceSqr() {
		return lastChargeStartDistanceSqr;
	}

	/**
	 * A controlled titan ignores recall. Control is ended before the isRecalling check, so calling
	 * this again mid-recall still releases control and the harness without restarting the 36-tick
	 * timer.
	 */
	public void beginRecall() {
		if (TitanControl.controlled(this))
			return;
		if (!level().isClientSide) {
			releaseKipperinHarness();
			setVaporealActive(false);
		}
		TitanControl.end(this);
		if (isRecalling())
			return;
		latestAttackerTarget = null;
		latestAttackerPriorityTicks = 0;
		returning = true;
		recallTicks = 36;
		entityData.set(RECALL_START_TICK, tickCount);
		entityData.set(RECALLING, true);
		setTitanAction(TitanAction.IDLE);
		setTarget(null);
		getNavigation().stop();
		setDeltaMovement(Vec3.ZERO);
		if (definition == TitanDefinition.MINDRONE) {
			if (mindroneMove().onWall())
				setMindroneMove(MindroneMove.LEVITATING);
			MindroneFeed.endFor(this);
		}
		if (!level().isClientSide)
			YmirArmy.dissolveAll(this);
		// AI is turned off and the titan made invulnerable for the recall animation; health is
		// lifted to at least 1 so it cannot die before discard.
		setNoAi(true);
		setInvulnerable(true);
		if (getHealth() <= 0)
			setHealth(1);
		playSound(SoundEvents.BEACON_DEACTIVATE, 1.1F, 1.32F);
		playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9F, 1.55F);
	}

	@Override
	public void tick() {
		// A Brahe left with no AI and no gravity is put back under gravity, and an unfinished leap
		// is cancelled.
		if (definition == TitanDefinition.BRAHE && !level().isClientSide && isNoAi() && isNoGravity()) {
			setNoGravity(false);
			if (titanAction() == TitanAction.BRAHE_LEAP)
				setTitanAction(TitanAction.IDLE);
		}
		if (braheArriveTicks > 0 && !level().isClientSide && --braheArriveTicks == 0
				&& titanAction() == TitanAction.BRAHE_ARRIVE)
			setTitanAction(TitanAction.IDLE);
		if (!level().isClientSide && freelancerFirstBlockTicks > 0 && --freelancerFirstBlockTicks == 0
				&& freelancerAction() == FreelancerAction.SHIELD_DEFENSE)
			setFreelancerAction(FreelancerAction.IDLE);
		if (!level().isClientSide)
			TitanControl.validate(this);
		// When owner or wild validation fails, the rest of the tick, super.tick() included, is
		// skipped.
		if (!level().isClientSide && !validateOwnerOrWild())
			return;
		super.tick();
		if (level().isClientSide) {
			double xPerTick = getX() - xo;
			double zPerTick = getZ() - zo;
			// Exponential smoothing of ground speed with factor 0.35: from 0 at a steady 1.0
			// block/tick it reads 0.35, then 0.5775 on the next tick.
			clientGroundSpeed += (Math.sqrt(xPerTick * xPerTick + zPerTick * zPerTick) - clientGroundSpeed) * 0.35;
		}
		// Flying titans other than Pendragon hover unless resting on the ground.
		if (definition.isFlying() && definition != TitanDefinition.PENDRAGON && !restingOnGround)
			setNoGravity(true);
		if (!level().isClientSide) {
			if (isVehicle() && TitanMount.mountable(this) && getControllingPassenger() != null) {
				if (getTarget() != null)
					setTarget(null);
				getNavigation().stop();
			}
			tickLatestAttackerTarget();
			tickFightContinuation();
			tickAvalonHallLeash();
			tickLairGuardian();
			tickGuardianLeash();
			tickCastleEmpowerment();
			applyFlyingTargetMemory();
			tickFlightTactics();
			if (getTarget() instanceof TitanEntity titanTarget && titanTarget.isLimitedInvisibilityActive())
				setTarget(null);
			tickPowers();
			tickSubdivision();
			if (isRecalling()) {
				removeLindormRollStepModifier();
				setTarget(null);
				getNavigation().stop();
				setDeltaMovement(Vec3.ZERO);
				// Sounds play at fixed points of the 36-tick countdown, and the entity is
				// discarded when it reaches 0.
				if (recallTicks == 23)
					playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.05F, 1.8F);
				if (recallTicks == 7)
					playSound(SoundEvents.BEACON_POWER_SELECT, 1.2F, 1.65F);
				if (--recallTicks <= 0) {
					playSound(SoundEvents.TOTEM_USE, 1.35F, 1.35F);
					discard();
				}
			}
			tickLimitedInvisibility();
			tickActiveRoll();
			tickActiveRocks();
			tickShoulderPerch();
			tickKipperinHarness();
			tickYmir();
		} else if (definition == TitanDefinition.YMIR && !isRecalling() && random.nextInt(4) == 0) {
			level().addParticle(ParticleTypes.SNOWFLAKE,
					getRandomX(0.9),
					getY(random.nextDouble() * 0.7),
					getRandomZ(0.9), 0, -0.02, 0);
			if (random.nextInt(6) == 0) {
				double headYaw = Math.toRadians(yHeadRot);
				level().addParticle(ParticleTypes.CLOUD,
						getX() - Math.sin(headYaw) * 1.4,
						getEyeY() - 0.6,
						getZ() + Math.cos(headYaw) * 1.4,
						-Math.sin(headYaw) * 0.04, -0.01, Math.cos(headYaw) * 0.04);
			}
		}
	}

	/**
	 * Only a tame, non-command-summoned Kipperin that is not under TitanControl may harness a
	 * live, non-spectating, awake server player who is riding nothing and is in the same level.
	 */
	private boolean canHarness(@Nullable LivingEntity player) {
		return definition == TitanDefinition.KIPPERIN && isAlive() && !isRecalling()
				&& !wild && !commandSummoned
				&& !TitanControl.controlled(this)
				&& player instanceof ServerPlayer serverPlayer && serverPlayer.isAlive()
				&& !serverPlayer.isRemoved() && !serverPlayer.isSpectator()
				&& !serverPlayer.isSleeping() && serverPlayer.getVehicle() == null
				&& serverPlayer.level() == level();
	}

	private void tickKipperinHarness() {
		if (definition != TitanDefinition.KIPPERIN || level().isClientSide)
			return;
		LivingEntity owner = getOwner();
		if (isKipperinHarnessed()) {
			if (!canHarness(owner)) {
				releaseKipperinHarness();
				return;
			}
			// While harnessed the Kipperin rides the owner, so pathing and targeting are
			// suppressed and flight is re-granted every tick.
			getNavigation().stop();
			if (getTarget() != null)
				super.setTarget(null);
			grantKipperinFlight((ServerPlayer) owner, isPowerbonded());
			if (tickCount % 20 == 0)
				syncPerchToOwner(owner);
			return;
		}
		if (!canHarness(owner))
			return;

		// Grab range is half of each entity's width plus 1.5 blocks, e.g. widths 1.0 and 0.6 give
		// 0.5 + 0.3 + 1.5 = 2.3.
		double grabRange = getBbWidth() * 0.5 + owner.getBbWidth() * 0.5 + 1.5;
		// Attaches right after spawning (first 5 ticks), once within grab range, or after more
		// than 200 approach ticks so the approach cannot go on forever.
		if (tickCount <= 5 || distanceTo(owner) <= grabRange
				|| ++kipperinApproachTicks > 200) {
			kipperinApproachTicks = 0;
			attachKipperinHarness((ServerPlayer) owner);
			return;
		}
		// Fly to a point just behind the owner's back.
		float yaw = owner.getYRot() * 0.017453292f;
		double targetX = owner.getX() + Mth.sin(yaw) * 0.5;
		double targetZ = owner.getZ() - Mth.cos(yaw) * 0.5;
		// Approach speed grows 0.04 per block of distance from 0.35 and is capped at 1.2, e.g. 10
		// blocks gives 0.75.
		double speed = Math.min(1.2, 0.35 + distanceTo(owner) * 0.04);
		accelerateFlightToward(targetX, owner.getY() - 0.35, targetZ, speed,
				TitanFlightController.Intent.MOVE);
	}

	public boolean kipperinWantsGrab() {
		return definition == TitanDefinition.KIPPERIN && !isKipperinHarnessed()
				&& !level().isClientSide && canHarness(getOwner());
	}

	private void attachKipperinHarness(ServerPlayer owner) {
		if (isPassenger())
			stopRiding();
		ejectPassengers();
		getNavigation().stop();
		setDeltaMovement(Vec3.ZERO);
		setOrderedToSit(false);
		super.setTarget(null);
		// Riding may be refused; in that case the harness is not set up and no flight is granted.
		if (!startRiding(owner, true))
			return;
		syncPerchToOwner(owner);
		setTitanAction(TitanAction.KIPPERIN_CARRY);
		grantKipperinFlight(owner, isPowerbonded());
		owner.getAbilities().flying = true;
		owner.onUpdateAbilities();
		playSound(SoundEvents.PHANTOM_FLAP, 1.3F, 0.9F);
	}

	public void releaseKipperinHarness() {
		if (!isKipperinHarnessed())
			return;
		// The vehicle is captured before stopRiding so the carried player can still be restored
		// afterwards.
		Entity vehicle = getVehicle();
		stopRiding();
		if (titanAction() == TitanAction.KIPPERIN_CARRY)
			setTitanAction(TitanAction.IDLE);
		if (vehicle instanceof ServerPlayer player) {
			syncPerchToOwner(player);
			restoreKipperinFlight(player);
		}
	}

	private static void grantKipperinFlight(ServerPlayer player, boolean powerbonded) {
		CompoundTag persistent = player.getPersistentData();
		Abilities abilities = player.getAbilities();
		boolean changed = false;
		// Remember the player's own flight state once, so it can be restored on release.
		if (!persistent.contains("huntik.kipperin_harness")) {
			CompoundTag saved = new CompoundTag();
			saved.putBoolean("MayFly", abilities.mayfly);
			saved.putFloat("FlySpeed", abilities.getFlyingSpeed());
			persistent.put("huntik.kipperin_harness", saved);
		}
		if (!abilities.mayfly) {
			abilities.mayfly = true;
			changed = true;
		}
		// Fly speed is 0.09 when powerbonded and 0.07 otherwise; abilities are resent only when
		// something actually changed.
		float speed = powerbonded ? 0.09F : 0.07F;
		if (abilities.getFlyingSpeed() != speed) {
			abilities.setFlyingSpeed(speed);
			changed = true;
		}
		player.resetFallDistance();
		if (changed)
			player.onUpdateAbilities();
	}

	public static void restoreKipperinFlight(ServerPlayer player) {
		CompoundTag persistent = player.getPersistentData();
		if (!persistent.contains("huntik.kipperin_harness"))
			return;
		CompoundTag saved = persistent.getCompound("huntik.kipperin_harness");
		persistent.remove("huntik.kipperin_harness");
		Abilities abilities = player.getAbilities();
		// Creative and spectator players keep mayfly; a missing saved speed falls back to 0.05.
		// Without mayfly the player is dropped out of flight.
		boolean retainFlight = player.isCreative() || player.isSpectator();
		abilities.setFlyingSpeed(saved.contains("FlySpeed") ? saved.getFloat("FlySpeed") : 0.05F);
		abilities.mayfly = retainFlight || saved.getBoolean("MayFly");
		if (!abilities.mayfly)
			abilities.flying = false;
		player.onUpdateAbilities();
	}

	public static boolean isCarriedByKipperin(Player player) {
		for (Entity passenger : player.getPassengers()) {
			if (passenger instanceof TitanEntity titan && titan.isKipperinHarnessed())
				return true;
		}
		return false;
	}

	private Vec3 harnessWorldPosition(LivingEntity owner) {
		return fromBodyFrame(owner, 0, -0.35, -0.5);
	}

	public boolean isShoulderPerched() {
		if (definition != TitanDefinition.GAREON)
			return false;
		UUID owner = getOwnerUUID();
		Entity vehicle = getVehicle();
		// Perched means the Gareon is riding a living entity whose UUID matches its owner's.
		return owner != null && vehicle instanceof LivingEntity
				&& owner.equals(vehicle.getUUID());
	}

	private void tickShoulderPerch() {
		if (definition != TitanDefinition.GAREON || level().isClientSide)
			return;
		LivingEntity owner = getOwner();
		if (isShoulderPerched()) {
			// During recall a perched Gareon stays put rather than leaving the shoulder.
			if (isRecalling())
				return;
			if (!isCalmForPerch() || !canPerchOn(owner, true)) {
				leaveShoulder(true);
				return;
			}
			// Rest on the shoulder while calm.
			getNavigation().stop();
			return;
		}
		if (isPassenger() || !isCalmForPerch() || !canPerchOn(owner, false)) {
			perchCalmTicks = 0;
			return;
		}
		// The Gareon must stay calm for 30 consecutive ticks before heading for the owner; any
		// break resets the count.
		if (++perchCalmTicks < 30)
			return;
		double distance = distanceToSqr(owner);
		// Distances are squared: within 2.25 blocks it climbs on, under 6 it steers directly, and
		// under 24 it pathfinds, re-pathing every 10 ticks.
		if (distance <= 2.25D * 2.25D) {
			climbOntoShoulder(owner);
		} else if (distance < 6.0D * 6.0D) {
			getMoveControl().setWantedPosition(owner.getX(), owner.getY(), owner.getZ(), 1.15D);
		} else if (distance < 24.0D * 24.0D
				&& (getNavigation().isDone() || tickCount % 10 == 0)) {
			getNavigation().moveTo(owner, 1.2D);
		}
	}

	/**
	 * Calm requires no target, no remembered attacker, an IDLE action, no sit order, and no
	 * control or maintenance.
	 */
	private boolean isCalmForPerch() {
		return isAlive() && !isRecalling()
				&& !wild && !commandSummoned
				&& getTarget() == null
				&& latestAttackerTarget == null && titanAction() == TitanAction.IDLE
				&& !isOrderedToSit()
				&& !TitanControl.controlled(this)
				&& !TitanControl.maintaining(this);
	}

}
