package com.jalmerel.npc.ai;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerFaction;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.catalog.BuffManager;
import com.jalmerel.spell.catalog.FistManager;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Grier's combat overlay: ShadowSpeed used as a burst (never left on), Stoneblade at range, RayPulse
 * to pull away, Dragonfist in an exchange and extra pressure on Dante. Applied only to
 * {@link SeekerProfiles#GRIER}.
 */
public final class GrierTactics {
	private GrierTactics() {
	}

	/** After this long with ShadowSpeed on, Grier drops it. */
	public static final long SHADOWSPEED_BURST = 40L;
	/** Ticks between reactions. */
	public static final int REACTION_COOLDOWN = 25;

	public static boolean is(SeekerCombatProfile profile) {
		return profile == SeekerProfiles.GRIER;
	}

	public static boolean is(CombatContext ctx) {
		return is(ctx.profile);
	}

	// -- spell selection ----------------------------------------------------------

	/**
	 * Why Grier may not cast {@code spell} right now, or {@code null} if he may.
	 */
	@Nullable
	static String veto(SeekerCombatBrain brain, CombatContext ctx, SpellDefinition spell) {
		// Distances are in blocks; the veto and the score adjustment below share the 0.35 health
		// cut-off for "desperate".
		double dist = ctx.distance;
		boolean desperate = ctx.healthFraction < CAREFUL_HEALTH;
		return switch (spell) {
			case DRAGONFIST -> dist <= 7.0 ? null : "dragonfist: not in an exchange";
			// RayPulse is how Grier pulls away; up close he fights.
			case RAYPULSE -> {
				// Below 4 blocks RayPulse is refused unless health is under 0.35, when it turns
				// into an escape.
				if (dist < 4.0 && !desperate) {
					yield "raypulse: close enough to fight";
				}
				Long last = brain.lastUsedTick(spell);
				// Beyond 14 blocks a recast within 80 ticks of the last one is refused; a first
				// cast is always allowed, since last is null.
				yield dist > 14.0 && last != null && ctx.now - last < 80L
						? "raypulse: no long-range spam" : null;
			}
			case STONEBLADE -> dist >= 3.0 ? null : "stoneblade: too close";
			// Allowed beyond 12 blocks, without line of sight, or against an airborne target;
			// otherwise refused.
			case HYPERSTRIDE -> dist > 12.0 || !ctx.los() || ctx.targetAirborne
					? null : "hyperstride: nothing to cover";
			// The burst: at mid range, onto someone running, or low on health with a crowd around.
			case SHADOWSPEED -> {
				// The 5 to 14 block window matches the +5.0 band in adjust, so a vetoed
				// ShadowSpeed never gets that bonus.
				boolean shot = dist >= 5.0 && dist <= 14.0;
				boolean overrun = desperate && KielTactics.crowded(ctx);
				yield shot || ctx.targetFleeing || overrun ? null : "shadowspeed kept for a burst";
			}
			// Only when he is crowded or being hit up close.
			case FLASHBULB -> dist <= 6.0 && (KielTactics.crowded(ctx) || brain.recentMeleeHits(ctx) >= 1)
					? null : "flashbulb: nobody on top of him";
			case MINDSIGHT -> duelTarget(ctx.target) && dist <= 12.0
					? null : "mindsight: no duel";
			default -> null;
		};
	}

	/**
	 * Shift a spell's score towards how Grier fights.
	 */
	static double adjust(SeekerCombatBrain brain, CombatContext ctx, SpellDefinition spell, double score) {
		double dist = ctx.distance;
		boolean desperate = ctx.healthFraction < CAREFUL_HEALTH;
		boolean rival = isRival(ctx.target);
		return switch (spell) {
			case DRAGONFIST -> {
				// Dragonfist can gain up to +8.0: +6.0 within 5 blocks of a duel target, and +2.0
				// more against Dante's faction.
				if (dist <= 5.0 && duelTarget(ctx.target)) {
					score += 6.0;
				}
				if (rival) {
					score += 2.0; // against Dante
				}
				yield score;
			}
			// RayPulse is pushed down unless health is low, so it stays an escape rather than an
			// opener.
			case RAYPULSE -> desperate ? score + 1.0 : score - 2.0;
			case STONEBLADE -> {
				if (ctx.targetFleeing || ctx.targetFast) {
					score += 2.0;
				}
				if (dist >= 6.0 && dist <= 14.0) {
					score += 1.0;
				}
				yield score;
			}
			// At most +5.0, from being far or lacking sight of the target; the veto already lets
			// it through in those cases.
			case HYPERSTRIDE -> dist > 16.0 || !ctx.los() ? score + 5.0 : score;
			// The burst: at mid range, onto someone running, or low on health with a crowd around.
			case SHADOWSPEED -> {
				if (dist >= 5.0 && dist <= 14.0) {
					score += 5.0;
				}
				if (ctx.targetFleeing) {
					score += 4.0;
				}
				if (desperate && KielTactics.crowded(ctx)) {
					score += 3.0;
				}
				yield score;
			}
			// The flat bonus is safe only because the veto already limits Flashbulb to crowded or
			// close-hit moments.
			case FLASHBULB -> score + 4.0;
			case MINDSIGHT -> {
				score += 5.0;
				if (rival) {
					score += 3.0;
				}
				yield score;
			}
			default -> score;
		};
	}

	// -- per-tick control ----------------------------------------------------------

	/**
	 * End the ShadowSpeed burst, commit to melee with a fist out, bring out his Titans when pressed
	 * and point his Breaker at the most pressing threat.
	 */
	static void tick(SeekerCombatBrain brain, ServerLevel level, SeekerNpcEntity npc,
			@Nullable LivingEntity target, long now) {
		// The burst is measured from the last cast, not from when the buff started. A recast
		// resets the 40-tick clock.
		Long speedStart = brain.lastUsedTick(SpellDefinition.SHADOWSPEED);
		// The buff must still be present, so this removes nothing once it has expired or been
		// dispelled.
		if (speedStart != null && now - speedStart >= SHADOWSPEED_BURST
				&& BuffManager.has(npc, SpellDefinition.SHADOWSPEED)) {
			BuffManager.remove(npc, SpellDefinition.SHADOWSPEED);
		}
		// Expiring ShadowSpeed comes before the target check so a burst still ends when he has
		// nothing to fight.
		if (target == null) {
			return;
		}
		if (FistManager.isArmed(npc)) {
			// With a fist out he closes in and swings.
			brain.commitMelee(now + 20L);
		}
		// The heavier entity scans below run only on every tenth tick.
		if (now % 10L != 0L) {
			return;
		}

		// Titans out against a Titan, or against a duel opponent once hurt or facing their Titans.
		boolean exposed = target instanceof TitanEntity
				|| (target instanceof Player || target instanceof SeekerNpcEntity)
						&& (npc.getHealth() < npc.getMaxHealth() * 0.85F || enemyTitanNear(level, npc, target));
		if (exposed) {
			npc.ensureBrainTitans(level);
		}
		CanonTitanEntity breaker = breaker(level, npc);
		if (breaker == null) {
			return;
		}
		LivingEntity held = breaker.held();
		// While the Breaker holds a Titan, go for its owner.
		if (held instanceof TitanEntity titan) {
			LivingEntity owner = titan.getOwner();
			if (owner != null && owner != npc && npc.distanceToSqr(owner) < 24.0 * 24.0
					&& npc.isValidCombatTarget(owner)) {
				npc.setTarget(owner);
			}
			return;
		}
		// Something other than a Titan is held: the Breaker keeps it and gets no new target.
		if (held != null) {
			return;
		}
		// Free hand: is someone's Titan on Grier right now?
		for (TitanEntity attacker : level.getEntitiesOfClass(TitanEntity.class,
				npc.getBoundingBox().inflate(16.0),
				e -> e.isAlive() && e.getTarget() == npc && npc.isValidCombatTarget(e)
						&& !TitanControl.controlled(e))) {
			if (breaker.getTarget() != attacker) {
				breaker.setTarget(attacker);
			}
			return;
		}
		LivingEntity lastHurt = npc.getLastHurtByMob();
		// Under 35% health, anything that hurt him within the last 100 ticks becomes the Breaker's
		// target.
		if (npc.getHealth() < npc.getMaxHealth() * CAREFUL_HEALTH && lastHurt != null && lastHurt.isAlive()
				&& npc.isValidCombatTarget(lastHurt) && npc.tickCount - npc.getLastHurtByMobTimestamp() < 100) {
			if (breaker.getTarget() != lastHurt) {
				breaker.setTarget(lastHurt);
			}
			return;
		}
		if (target instanceof Player || target instanceof SeekerNpcEntity) {
			for (TitanEntity titan : level.getEntitiesOfClass(TitanEntity.class,
					target.getBoundingBox().inflate(20.0),
					e -> e.isAlive() && e.getOwner() == target && npc.isValidCombatTarget(e))) {
				// The Breaker is not pulled off a living Titan of the same owner, so it does not
				// flip between that owner's Titans every ten ticks.
				if (breaker.getTarget() != titan
						&& (!(breaker.getTarget() instanceof TitanEntity cur) || !cur.isAlive()
								|| cur.getOwner() != target)) {
					breaker.setTarget(titan);
				}
				return;
			}
		}
	}

	private static boolean enemyTitanNear(ServerLevel level, SeekerNpcEntity npc, LivingEntity target) {
		return !level.getEntitiesOfClass(TitanEntity.class, npc.getBoundingBox().inflate(20.0),
				e -> e.isAlive() && (e.getOwner() == target || e.getTarget() == npc)
						&& npc.isValidCombatTarget(e)).isEmpty();
	}

	/** Grier's own Breaker, if he has one out. */
	@Nullable
	static CanonTitanEntity breaker(ServerLevel level, SeekerNpcEntity npc) {
		for (TitanEntity titan : level.getEntitiesOfClass(TitanEntity.class,
				npc.getBoundingBox().inflate(32.0),
				e -> e.isAlive() && !e.isRecalling() && e.definition() == TitanDefinition.BREAKER
						&& npc.getUUID().equals(e.getOwnerUUID()))) {
			if (titan instanceof CanonTitanEntity canon) {
				return canon;
			}
		}
		return null;
	}

	// -- targeting ----------------------------------------------------------

	/** Players, Seekers and Titans count as a duel. */
	static boolean duelTarget(@Nullable LivingEntity entity) {
		return entity instanceof Player || entity instanceof SeekerNpcEntity || entity instanceof TitanEntity;
	}

	/** A Seeker of Dante's faction. */
	static boolean isRival(@Nullable LivingEntity entity) {
		return entity instanceof SeekerNpcEntity npc && npc.faction() == SeekerFaction.DANTE;
	}

	/** Extra target priority: Dante's side most, then players and Seekers. */
	static double priorityBonus(LivingEntity entity) {
		if (isRival(entity)) {
			return 8.0;
		}
		return entity instanceof Player || entity instanceof SeekerNpcEntity ? 3.0 : 0.0;
	}

	// ==========================================================================
	// MELEE BEAT (executor-level)
	// ==========================================================================

	public static boolean holdsBack(SeekerNpcEntity npc, LivingEntity target) {
		// Only when badly hurt and without a fist out.
		if (npc.getHealth() >= npc.getMaxHealth() * CAREFUL_HEALTH || FistManager.isArmed(npc)
				|| !(npc.level() instanceof ServerLevel level)) {
			return false;
		}
		// Hold back while his Breaker is on the target.
		CanonTitanEntity breaker = breaker(level, npc);
		// Within 6 blocks of the target, checked as a squared distance (36) to avoid a square
		// root.
		return breaker != null && breaker.distanceToSqr(target) < 6.0 * 6.0;
	}

	/** A fist hit knocks the target back and slows it unless it is a Titan. */
	public static void onMeleeHit(SeekerNpcEntity npc, LivingEntity target, boolean fist) {
		if (!fist) {
			return;
		}
		// Horizontal only. Knockback pushes away from the given direction, hence the negated
		// components.
		Vec3 push = target.position().subtract(npc.position()).multiply(1, 0, 1);
		// When the two stand at almost the same x/z there is no usable direction, so knockback is
		// skipped.
		if (push.lengthSqr() > 1.0E-4) {
			target.knockback(target instanceof TitanEntity ? 0.4 : 0.9, -push.x, -push.z);
		}
		if (!(target instanceof TitanEntity)) {
			// 20 ticks of Slowness at amplifier 2, which is level III.
			target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 2), npc);
		}
		if (npc.level() instanceof ServerLevel level) {
			level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.6), target.getZ(),
					14, 0.3, 0.3, 0.3, 0.2);
		}
	}

	/** Chance to answer an incoming projectile. */
	public static final float PROJECTILE_READ = 0.45F;
	/** Chance to answer an incoming projectile with Mindsight up. */
	public static final float PROJECTILE_READ_MINDSIGHT = 0.85F;
	/** With Mindsight up, chance to dodge an incoming swing. */
	public static final float MELEE_READ_MINDSIGHT = 0.6F;
	/** Chance to sidestep after a blow. */
	public static final float STEP_AFTER_STRIKE = 0.35F;
	/** Health share below which Grier plays it careful. */
	public static final double CAREFUL_HEALTH = 0.35;

	/** Whether Mindsight is up on him right now. */
	static boolean mindsight(LivingEntity entity) {
		return BuffManager.hasFlag(entity, BuffManager.Flag.FORESIGHT);
	}

	/**
	 * Grier reads the fight: sidestep a projectile, or with Mindsight up an incoming swing. Returns
	 * whether a threat was read this tick.
	 */
	public static boolean react(SeekerNpcEntity npc, LivingEntity target, long now, long lastReactTick) {
		// Airborne NPCs never react, so a dodge impulse cannot be stacked in mid-air.
		if (now - lastReactTick < REACTION_COOLDOWN || !npc.onGround()) {
			return false;
		}
		boolean mindsight = mindsight(npc);
		if (NpcEvasion.projectileIncoming(npc)) {
			if (npc.getRandom().nextFloat() < (mindsight ? PROJECTILE_READ_MINDSIGHT : PROJECTILE_READ)) {
				// No previous dodge and no cooldown: the roll above already gates it.
				NpcEvasion.dodgeProjectile(npc, now, Long.MIN_VALUE / 2, 0);
			}
			// Returns true even when the roll fails, so the caller starts the cooldown either way
			// and a failed read is not rolled again every tick.
			return true;
		}
		if (mindsight && NpcEvasion.meleeIncoming(npc, target)) {
			if (npc.getRandom().nextFloat() < MELEE_READ_MINDSIGHT) {
				NpcEvasion.dodgeMelee(npc, target);
			}
			return true;
		}
		return false;
	}

	/**
	 * Just after a blow: sometimes step off the line, so he is not standing still to be hit.
	 */
	public static void afterStrike(SeekerNpcEntity npc, LivingEntity target) {
		if (npc.getRandom().nextFloat() >= STEP_AFTER_STRIKE) {
			return;
		}
		// Rotating (x, z) to (-z, x) turns the direction 90 degrees. It has no height component,
		// so the step stays level.
		Vec3 toTarget = new Vec3(target.getX() - npc.getX(), 0, target.getZ() - npc.getZ());
		// Perpendicular to the line to the target: a sidestep rather than retreating straight back.
		NpcEvasion.sidestep(npc, new Vec3(-toTarget.z, 0, toTarget.x));
	}
}
