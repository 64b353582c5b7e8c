package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.entity.TitanEntity.TitanAction;
import com.jalmerel.titan.AntedeluvianConfig;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * The Antedeluvian's combat brain. A state machine in which exactly one
 * behaviour owns the Titan per moment.
 *
 * <h3>Phases</h3>
 * <pre>
 *   HUNT  — the default. Sprint a direct hover line at the foe's level.
 *           Long range it rushes; once close it changes to…
 *   ...    CLOSE QUARTERS — claw / bite / life-drain, weaving around its
 *           target.
 *   STRIKE — a committed claw or bite swing with an impact moment.
 *   DRAIN  — life-drain: a sustained hold on a rival Titan that damages it
 *           and heals the Antedeluvian in proportion.
 *   MIST   — Vaporeal burst. Closes a gap a rival opened, or sprints clear
 *           to break away.
 *   RETREAT — a rare break-off when badly hurt. See {@link #shouldRetreat}.
 * </pre>
 *
 * <h3>Mist tactics</h3>
 * <ul>
 *   <li><b>Close the gap:</b> if the foe is far off and moving away, or the
 *       hunt drags on too long, mist in toward it.</li>
 *   <li><b>Escape:</b> if it is low on health, taking damage and targeted by
 *       several mobs, mist clear (the HUNT phase then re-engages later).</li>
 * </ul>
 */
public final class AntedeluvianCombatGoal extends Goal {
	/** Swing timings (ticks) and the moment damage lands. */
	private static final int    CLAW_TICKS   = 12;
	private static final int    CLAW_IMPACT  = 5;
	private static final int    BITE_TICKS   = 16;
	private static final int    BITE_IMPACT  = 7;

	/** Hunt ticks spent out of close range before it mists in. */
	private static final int FRUSTRATION_LIMIT = 50;

	private enum Phase { HUNT, STRIKE, DRAIN, MIST, RETREAT }

	private final TitanEntity ante;
	private Phase  phase   = Phase.HUNT;

	private int    clawCooldown;
	private int    biteCooldown;
	private int    drainCooldown;
	private int    mistCooldown;

	private int          strikeTicks;
	private int          strikeElapsed;
	private TitanAction  strike = TitanAction.MELEE;

	private int          drainTicks;
	@Nullable
	private TitanEntity  drainVictim;

	private int     mistTicks;
	private boolean mistToEscape;
	private int     frustration;
	private float   lastHealth;

	private int     strafeTicks;
	private double  strafeSide = 1.0D;

	// --- Retreat state ----------------------------------------------------
	private int     retreatTicks;
	private int     retreatCooldown;

	public AntedeluvianCombatGoal(TitanEntity ante) {
		this.ante = ante;
		this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		// A recalling Antedeluvian must not fight.
		if (this.ante.isRecalling()) {
			return false;
		}
		LivingEntity target = this.ante.getTarget();
		return target != null && target.isAlive() && this.ante.canAttack(target);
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
	public void start() {
		this.phase       = Phase.HUNT;
		this.frustration = 0;
		this.lastHealth  = this.ante.getHealth();
	}

	@Override
	public void stop() {
		this.endMist();
		this.drainVictim = null;
		this.drainTicks  = 0;
		this.ante.getNavigation().stop();
		this.ante.setSprinting(false);
		this.ante.setTitanAction(TitanAction.IDLE);
		this.retreatTicks = 0;
		this.phase        = Phase.HUNT;
	}

	@Override
	public void tick() {
		LivingEntity target = this.ante.getTarget();
		// A target that dies or becomes an ally is dropped here. Clearing it makes
		// canContinueToUse fail, and stop() then resets the rest of the state.
		if (target == null || !target.isAlive() || this.ante.isAlliedTitanTarget(target)) {
			this.endMist();
			this.ante.setTarget(null);
			return;
		}

		// Every cooldown counts down each tick whatever the phase, including while a swing, a
		// drain or a mist is running.
		if (this.clawCooldown  > 0) { this.clawCooldown--; }
		if (this.biteCooldown  > 0) { this.biteCooldown--; }
		if (this.drainCooldown > 0) { this.drainCooldown--; }
		if (this.mistCooldown  > 0) { this.mistCooldown--; }
		if (this.retreatCooldown > 0) { this.retreatCooldown--; }

		switch (this.phase) {
			case HUNT    -> this.tickHunt(target);
			case STRIKE  -> this.tickStrike(target);
			case DRAIN   -> this.tickDrain(target);
			case MIST    -> this.tickMist(target);
			case RETREAT -> this.tickRetreat(target);
		}
		// Health is sampled after the phase has run. On the next tick shouldMistToEscape compares
		// against this value, so "took a hit" means health fell between two ticks.
		this.lastHealth = this.ante.getHealth();
	}

	// ---------------------------------------------------------------------
	// HUNT
	// ---------------------------------------------------------------------

	private void tickHunt(LivingEntity target) {
		this.ante.setTitanAction(TitanAction.IDLE);
		this.ante.getLookControl().setLookAt(target, 60.0F, 60.0F);

		// A rare retreat roll — checked ahead of mist/close-quarters.
		if (this.shouldRetreat()) {
			this.beginRetreat();
			return;
		}

		double distance = this.ante.distanceTo(target);
		double close    = this.closeRange(target);
		boolean sight   = this.ante.getSensing().hasLineOfSight(target);

		if (distance <= close) {
			// Tucked in close: stay and keep swinging.
			this.frustration = 0;
			this.tickCloseQuarters(target, distance, sight);
			return;
		}

		// Out of close range: frustration climbs until it mists in;
		// otherwise it sprints a direct line at the foe.
		this.frustration++;
		// A gap-closing mist is tried before an escape mist. Both share mistCooldown, so only one
		// of them can start per tick.
		if (this.shouldMistToClose(target, distance)) {
			this.beginMist(false);
			return;
		}
		if (this.shouldMistToEscape(target)) {
			this.beginMist(true);
			return;
		}
		this.ante.setSprinting(true);
		// Aim at about the target's mid-height; combatFlightY picks the flight level.
		double y = this.ante.combatFlightY(target, target.getBbHeight() * 0.5D - this.ante.getBbHeight() * 0.45D);
		this.flyToward(target.getX(), y, target.getZ(),
				AntedeluvianConfig.PURSUIT_SPEED.get() * this.ante.lairRageSpeed());
	}

	/** @param sight whether the Antedeluvian can see the target. */
	private void tickCloseQuarters(LivingEntity target, double distance, boolean sight) {
		this.ante.setSprinting(false);

		// Overwhelmed in close quarters: mist away.
		if (this.shouldMistToEscape(target)) {
			this.beginMist(true);
			return;
		}

		// Drain takes priority over bite and claw. It needs line of sight and plain reach, without
		// the 0.9 slack used for strikes.
		if (this.drainCooldown <= 0 && sight && this.canDrain(target)
				&& distance <= this.reach(target)) {
			// The cast cannot fail here, because canDrain has just confirmed that the target is a
			// TitanEntity.
			this.beginDrain((TitanEntity) target);
			return;
		}

		this.stayOnTarget(target);
		// Strikes start only within reach + 0.9. The impact test later allows reach + 1.1, which
		// leaves a 0.2 margin for drift.
		if (!sight || distance > this.reach(target) + 0.9D) {
			return; // must close or bring the foe into line before biting/clawing
		}

		// The bite comes first whenever it is ready. The claw is used only while the bite is on
		// cooldown.
		if (this.biteCooldown <= 0) {
			this.beginStrike(TitanAction.DIVE, BITE_TICKS);
		} else if (this.clawCooldown <= 0) {
			this.beginStrike(TitanAction.MELEE, CLAW_TICKS);
		} // else both on cooldown — hold the position and keep weaving.
	}

	/**
	 * Stay on the target and weave rather than idling nose-to-nose: hold a
	 * spot inside {@link #reach} and flow around the foe on a side that
	 * flips at random intervals.
	 */
	private void stayOnTarget(LivingEntity target) {
		Vec3 out = this.ante.position().subtract(target.position());
		out = new Vec3(out.x, 0.0D, out.z);
		// If the two are stacked almost exactly on top of each other, the horizontal offset would
		// not normalize, so a fixed +X direction is used instead.
		if (out.lengthSqr() < 1.0E-4D) {
			out = new Vec3(1.0D, 0.0D, 0.0D);
		}
		out = out.normalize();

		// Maybe reverse the weave on a timer so the Antedeluvian juts side to side.
		if (--this.strafeTicks <= 0) {
			// The side is re-rolled every 26–51 ticks, and each roll has a 50% chance to flip it,
			// so the Titan stays on one side for irregular stretches.
			this.strafeTicks = 26 + this.ante.getRandom().nextInt(26);
			if (this.ante.getRandom().nextBoolean()) {
				this.strafeSide = -this.strafeSide;
			}
		}
		// This is a horizontal perpendicular to the line out from the target, 0.7 blocks to the
		// chosen side.
		Vec3 tangent = new Vec3(-out.z, 0.0D, out.x).scale(this.strafeSide * 0.7D);

		// Hold a spot inside reach, offset to the weave side, a little below
		// the target's head.
		Vec3 spot = target.position().add(out.scale(this.reach(target) * 0.62D)).add(tangent);
		// The target part of the height is capped at 1.4 blocks, so a very tall target does not
		// lift the hover spot too high.
		double y = target.getY() + Math.min(target.getBbHeight() * 0.45D, 1.4D)
				- this.ante.getBbHeight() * 0.4D;
		this.flyToward(spot.x, y, spot.z,
				AntedeluvianConfig.BRAWL_SPEED.get() * this.ante.lairRageSpeed());
	}

	// ---------------------------------------------------------------------
	// STRIKE
	// ---------------------------------------------------------------------

	private void beginStrike(TitanAction action, int ticks) {
		this.strike        = action;
		this.strikeTicks   = ticks;
		this.strikeElapsed = 0;
		this.phase         = Phase.STRIKE;
		this.ante.getNavigation().stop();
		this.ante.setTitanAction(action);
	}

	private void tickStrike(LivingEntity target) {
		this.strikeElapsed++;
		this.ante.getLookControl().setLookAt(target, 60.0F, 60.0F);

		// Wind-up: drift toward the target so the moment lands in reach.
		int impact = this.strike == TitanAction.DIVE ? BITE_IMPACT : CLAW_IMPACT;
		// Before the impact tick the old velocity is damped to 70% and a 0.16 pull toward the
		// target is added every tick. After impact no movement is applied until the swing ends.
		if (this.strikeElapsed < impact) {
			Vec3 toward = target.position().subtract(this.ante.position());
			if (toward.lengthSqr() > 1.0E-4D) {
				this.ante.setDeltaMovement(this.ante.getDeltaMovement()
						.scale(0.7D).add(toward.normalize().scale(0.16D)));
				this.ante.hasImpulse = true;
			}
		} else if (this.strikeElapsed == impact) {
			// The impact check allows 1.1 blocks more than the reach used to start the swing, so a
			// foe that steps back a little during the wind-up is still hit.
			double reach = this.reach(target) + 1.1D;
			if (this.ante.distanceToSqr(target) <= reach * reach
					&& this.ante.getSensing().hasLineOfSight(target)) {
				this.ante.performTitanAttack(target, this.strike, false);
				if (this.strike == TitanAction.DIVE) {
					this.ante.playSound(SoundEvents.PHANTOM_BITE, 1.2F, 0.75F);
				}
			}
			if (this.strike == TitanAction.DIVE) {
				// Cooldowns start at the impact tick, not when the swing begins, so a swing that
				// misses still uses up its cooldown. Example: a config value of 40 with a
				// lair-rage factor of 0.5 rounds to a 20-tick wait.
				this.biteCooldown = (int) Math.round(AntedeluvianConfig.BITE_COOLDOWN.get() * this.ante.lairRageCooldown());
			} else {
				this.clawCooldown = (int) Math.round(AntedeluvianConfig.CLAW_COOLDOWN.get() * this.ante.lairRageCooldown());
			}
		}

		// The phase goes back to HUNT only after the full swing length (12 ticks for a claw, 16
		// for a bite), so the animation always plays out past the impact tick.
		if (this.strikeElapsed >= this.strikeTicks) {
			this.phase = Phase.HUNT;
			this.ante.setTitanAction(TitanAction.IDLE);
		}
	}

	// ---------------------------------------------------------------------
	// DRAIN (sustained life-drain)
	// ---------------------------------------------------------------------

	/**
	 * Life-drain only works on a living, non-recalling rival Titan that is
	 * not one of its allies.
	 */
	private boolean canDrain(LivingEntity target) {
		return target instanceof TitanEntity titan
				&& titan.isAlive() && !titan.isRecalling() && !this.ante.isAlliedTitanTarget(titan);
	}

	private void beginDrain(TitanEntity victim) {
		this.drainVictim = victim;
		this.drainTicks  = 0;
		this.phase       = Phase.DRAIN;
		this.ante.getNavigation().stop();
		this.ante.setTitanAction(TitanAction.ANTEDELUVIAN_DRAIN);
		this.ante.playSound(SoundEvents.PHANTOM_BITE, 1.4F, 0.55F);
		this.ante.playSound(SoundEvents.SOUL_ESCAPE.value(), 1.2F, 0.7F);
	}

	private void tickDrain(LivingEntity target) {
		TitanEntity victim = this.drainVictim;
		int duration = AntedeluvianConfig.DRAIN_DURATION.get();
		if (victim == null || !victim.isAlive() || victim.isRemoved() || victim.isRecalling()
				|| this.ante.isAlliedTitanTarget(victim) || this.drainTicks >= duration) {
			this.endDrain();
			return;
		}

		// Hover just beside the victim, at about its chest height.
		double hold = (this.ante.getBbWidth() + victim.getBbWidth()) * 0.5D + 0.2D;
		Vec3 out = this.ante.position().subtract(victim.position());
		out = new Vec3(out.x, 0.0D, out.z);
		if (out.lengthSqr() < 1.0E-4D) {
			out = new Vec3(1.0D, 0.0D, 0.0D);
		}
		out = out.normalize();
		Vec3 spot = victim.position().add(out.scale(hold));
		double y = victim.getY() + victim.getBbHeight() * 0.6D - this.ante.getBbHeight() * 0.5D;
		this.ante.getNavigation().stop();
		this.ante.accelerateFlightToward(spot.x, y, spot.z, 0.9D);
		this.ante.getLookControl().setLookAt(victim, 70.0F, 70.0F);

		// If the victim gets too far away, let the hold slip rather than
		// chasing it; the goal falls back into HUNT.
		double slip = hold + 2.5D;
		if (this.ante.distanceToSqr(victim) > slip * slip) {
			this.endDrain();
			return;
		}

		this.drainTicks++;
		// The interval is clamped to at least 1 so that a zero or negative config value cannot
		// cause a modulo by zero.
		int every = Math.max(1, AntedeluvianConfig.DRAIN_TICK_INTERVAL.get());
		if (this.drainTicks % every == 0) {
			float before = victim.getHealth();
			if (!this.ante.performTitanAttack(victim, TitanAction.ANTEDELUVIAN_DRAIN, false)) {
				this.endDrain(); // unable to hold the foe
				return;
			}
			// Healing is based on the health the victim actually lost, floored at zero, so damage
			// that is blocked or absorbed heals nothing.
			float drained = Math.max(0.0F, before - victim.getHealth());
			this.ante.heal((float) (drained * AntedeluvianConfig.DRAIN_HEAL_FRACTION.get()));

			// Weaken and slow the victim while it is held.
			victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 1, false, true, true), this.ante);
			victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1, false, true, true), this.ante);

			this.ante.playSound(SoundEvents.SOUL_ESCAPE.value(), 0.9F, 0.9F);
		}

		// Soul-wisps pouring from the victim.
		if (this.ante.level() instanceof ServerLevel level && this.drainTicks % 2 == 0) {
			Vec3 from = victim.position().add(0.0D, victim.getBbHeight() * 0.6D, 0.0D);
			level.sendParticles(ParticleTypes.SOUL, from.x, from.y, from.z, 3, 0.25D, 0.3D, 0.25D, 0.02D);
			level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, from.x, from.y, from.z, 1, 0.2D, 0.2D, 0.2D, 0.0D);
		}
	}

	private void endDrain() {
		this.drainVictim = null;
		this.drainTicks  = 0;
		// Every way out of a drain, including an early slip or failure, starts the full drain
		// cooldown.
		this.drainCooldown = AntedeluvianConfig.DRAIN_COOLDOWN.get();
		this.phase = Phase.HUNT;
		this.ante.setTitanAction(TitanAction.IDLE);
	}

	// ---------------------------------------------------------------------
	// MIST (vaporeal flicker — gap close OR escape)
	// ---------------------------------------------------------------------

	private boolean shouldMistToClose(LivingEntity target, double distance) {
		if (this.mistCooldown > 0) {
			return false;
		}
		// The gap-closing mist is used only at VAPOREAL_GAP_RANGE or beyond, even once frustration
		// has peaked.
		if (distance < AntedeluvianConfig.VAPOREAL_GAP_RANGE.get()) {
			return false;
		}
		if (this.frustration >= FRUSTRATION_LIMIT) {
			return true;
		}
		Vec3 away = target.position().subtract(this.ante.position());
		// Fleeing means horizontal speed above about 0.14 blocks per tick and a heading within
		// roughly 70° of the line pointing away from the Antedeluvian (dot product > 0.35).
		return away.lengthSqr() > 1.0E-4D
				&& target.getDeltaMovement().horizontalDistanceSqr() > 0.02D
				&& target.getDeltaMovement().normalize().dot(away.normalize()) > 0.35D;
	}

	private boolean shouldMistToEscape(LivingEntity target) {
		if (this.mistCooldown > 0) {
			return false;
		}
		// The max health is floored at 1 to avoid dividing by zero.
		float fraction = this.ante.getHealth() / Math.max(1.0F, this.ante.getMaxHealth());
		if (fraction > AntedeluvianConfig.VAPOREAL_HEALTH_FRACTION.get()) {
			return false;
		}
		// The 0.01 margin ignores float noise. Healing from a drain never counts as a hit.
		boolean tookHit = this.ante.getHealth() < this.lastHealth - 0.01F;
		// Only flee while taking damage with two or more attackers around.
		return tookHit && this.attackersAround() >= 2;
	}

	private int attackersAround() {
		LivingEntity owner = this.ante.getOwner();
		List<Mob> hostiles = this.ante.level().getEntitiesOfClass(Mob.class,
				this.ante.getBoundingBox().inflate(9.0D),
				mob -> mob != this.ante && mob.isAlive()
						&& (mob.getTarget() == this.ante || (owner != null && mob.getTarget() == owner)));
		return hostiles.size();
	}

	private void beginMist(boolean escape) {
		this.mistToEscape = escape;
		this.mistTicks    = AntedeluvianConfig.VAPOREAL_DURATION.get();
		this.phase        = Phase.MIST;
		this.frustration  = 0;
		this.ante.setVaporealActive(true);
		this.ante.setTitanAction(TitanAction.IDLE);
		this.ante.getNavigation().stop();
		this.ante.playSound(SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.3F, 0.8F);
		this.puff(26);
	}

	private void tickMist(LivingEntity target) {
		this.ante.setSprinting(true);
		double speed = AntedeluvianConfig.MIST_SPEED.get() * this.ante.lairRageSpeed();
		if (this.mistToEscape) {
			// Flee: fly straight away from the target and a little upward.
			Vec3 away = this.ante.position().subtract(target.position());
			away = new Vec3(away.x, 0.0D, away.z);
			if (away.lengthSqr() < 1.0E-4D) {
				away = new Vec3(1.0D, 0.0D, 0.0D);
			}
			away = away.normalize();
			Vec3 to = this.ante.position().add(away.scale(6.0D)).add(0.0D, 2.0D, 0.0D);
			this.flyToward(to.x, to.y, to.z, speed);
			this.ante.getLookControl().setLookAt(target, 40.0F, 40.0F);
		} else {
			// Close: fly at the target's mid-height until in close range.
			double y = target.getY() + target.getBbHeight() * 0.5D
					- this.ante.getBbHeight() * 0.45D;
			this.flyToward(target.getX(), y, target.getZ(), speed);
			this.ante.getLookControl().setLookAt(target, 70.0F, 70.0F);
			if (this.ante.distanceTo(target) <= this.closeRange(target)) {
				// A gap-closing mist stops as soon as close range is reached. An escape mist runs
				// its full duration.
				this.endMist(); // within close range — open the round
				return;
			}
		}

		// A faint smoke wake while misted.
		if (this.ante.level() instanceof ServerLevel level) {
			level.sendParticles(ParticleTypes.CLOUD, this.ante.getX(), this.ante.getY(0.5D),
					this.ante.getZ(), 4, 0.5D, 0.6D, 0.5D, 0.01D);
		}

		if (--this.mistTicks <= 0) {
			this.endMist();
		}
	}

	private void endMist() {
		// When stop() or tick() calls this with no mist active, it only fixes a stale MIST phase
		// and skips the cooldown, the sound and the particles.
		if (!this.ante.isVaporealActive()) {
			if (this.phase == Phase.MIST) {
				this.phase = Phase.HUNT;
			}
			return;
		}
		this.ante.setVaporealActive(false);
		this.ante.setSprinting(false);
		this.mistTicks     = 0;
		this.mistCooldown  = (int) Math.round(AntedeluvianConfig.VAPOREAL_COOLDOWN.get()
				* (this.ante.isLairEnraged() ? 0.4D : 1.0D)); // shorter cooldown while its lair is enraged
		this.phase         = Phase.HUNT;
		this.ante.playSound(SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.1F, 1.2F);
		this.puff(22);
	}

	// ---------------------------------------------------------------------
	// RETREAT
	// ---------------------------------------------------------------------

	/**
	 * A random chance to break off once health drops to the configured
	 * fraction, gated by a cooldown.
	 */
	private boolean shouldRetreat() {
		if (this.retreatCooldown > 0) {
			return false;
		}
		double chance = AntedeluvianConfig.RETREAT_CHANCE.get();
		if (chance <= 0.0D) {
			return false;
		}
		float fraction = this.ante.getHealth() / Math.max(1.0F, this.ante.getMaxHealth());
		if (fraction > AntedeluvianConfig.RETREAT_HEALTH_FRACTION.get()) {
			return false;
		}
		// Spread the per-second chance over 20 ticks.
		return this.ante.getRandom().nextDouble() < chance / 20.0D;
	}

	private void beginRetreat() {
		this.phase        = Phase.RETREAT;
		this.retreatTicks = AntedeluvianConfig.RETREAT_DURATION.get();
		this.frustration  = 0;
		this.ante.setTitanAction(TitanAction.IDLE);
		this.ante.setSprinting(true);
		this.ante.getNavigation().stop();
		this.ante.playSound(SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.1F, 0.7F);
		this.ante.lairGuardianFlyOffHeal();
	}

	private void tickRetreat(LivingEntity target) {
		this.ante.setTitanAction(TitanAction.IDLE);
		this.ante.setSprinting(true);
		this.ante.getLookControl().setLookAt(target, 50.0F, 50.0F);

		// Flee along the target→Titan bearing, pushing further while still
		// inside the configured retreat distance.
		double want = AntedeluvianConfig.RETREAT_DISTANCE.get();
		Vec3 away = this.ante.position().subtract(target.position());
		away = new Vec3(away.x, 0.0D, away.z);
		if (away.lengthSqr() < 1.0E-4D) {
			away = new Vec3(1.0D, 0.0D, 0.0D);
		}
		away = away.normalize();

		double distance = this.ante.distanceTo(target);
		// Inside RETREAT_DISTANCE the target point is pushed past the remaining gap by 3 blocks.
		// Beyond it, the Titan keeps drifting 3 blocks out.
		double push = distance >= want ? 3.0D : (want - distance + 3.0D);
		Vec3 to = this.ante.position().add(away.scale(push)).add(0.0D, 1.0D, 0.0D);
		this.flyToward(to.x, to.y, to.z, AntedeluvianConfig.PURSUIT_SPEED.get() * this.ante.lairRageSpeed());

		if (--this.retreatTicks <= 0) {
			this.endRetreat();
		}
	}

	private void endRetreat() {
		this.retreatTicks = 0;
		this.retreatCooldown = AntedeluvianConfig.RETREAT_COOLDOWN.get();
		this.ante.setSprinting(false);
		this.phase = Phase.HUNT;
	}

	// ---------------------------------------------------------------------
	// Helpers
	// ---------------------------------------------------------------------

	private void puff(int count) {
		if (this.ante.level() instanceof ServerLevel level) {
			level.sendParticles(ParticleTypes.CLOUD, this.ante.getX(), this.ante.getY(0.5D),
					this.ante.getZ(), count, 0.7D, 0.8D, 0.7D, 0.05D);
		}
	}

	/** Horizontal reach to a body — scales with both sizes so big duels close. */
	private double reach(LivingEntity target) {
		// The reach is the sum of the half-widths plus 1.4, with a floor of 3.0. Example: widths
		// of 3.0 and 2.0 give 3.9.
		double collision = (this.ante.getBbWidth() + target.getBbWidth()) * 0.5D + 1.4D;
		return Math.max(3.0D, collision);
	}

	private double closeRange(LivingEntity target) {
		return this.reach(target) + AntedeluvianConfig.CLOSE_RANGE.get();
	}

	private void flyToward(double x, double y, double z, double speed) {
		PathThrottle.moveTo(this.ante, x, y, z, 1.0D);
		// The speed is clamped to 0.1–4.0, so configuration values and the rage multiplier cannot
		// stop the Titan or fling it.
		this.ante.accelerateFlightToward(x, y, z, Mth.clamp(speed, 0.1D, 4.0D));
	}
}
