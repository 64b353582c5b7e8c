package com.jalmerel.npc.ai;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerFaction;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.catalog.BuffManager;
import com.jalmerel.titan.TitanDefinition;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Kiel's combat overlay: Armorburn up close, play around his Vulcana's fire ring, Hopeshatter held
 * for weakened Titans and Auraforce for a crowd. Consulted only for {@link SeekerProfiles#KIEL}.
 */
public final class KielTactics {
	private KielTactics() {
	}

	/** Distance within which Kiel wants Armorburn up. */
	public static final double ARMORBURN_ENGAGE = 9.0;

	/** Ticks between Hopeshatter casts. */
	public static final long HOPESHATTER_LOCKOUT = 1_000L;
	/** Health share a Titan must fall below after the Hopeshatter hit. */
	public static final float HOPESHATTER_SHATTER_SHARE = 0.25F;

	/** Ticks between a dodge and the next one. */
	public static final int DODGE_COOLDOWN = 30;

	public static boolean is(SeekerCombatProfile profile) {
		return profile == SeekerProfiles.KIEL;
	}

	public static boolean is(CombatContext ctx) {
		return is(ctx.profile);
	}

	// -- situational helpers --------------------------------------------------

	/** Kiel's own Vulcana in this fight, if he has one out. */
	@Nullable
	static CanonTitanEntity vulcana(CombatContext ctx) {
		for (TitanEntity titan : ctx.ownTitans()) {
			// Returns the first Vulcana from ownTitans; other Titans he owns are ignored.
			if (titan instanceof CanonTitanEntity canon && titan.definition() == TitanDefinition.VULCANA) {
				return canon;
			}
		}
		return null;
	}

	/** Is Kiel's fire ring up on the target right now? */
	static boolean ringOnTarget(CombatContext ctx) {
		CanonTitanEntity vulcana = vulcana(ctx);
		// False when there is no Vulcana or no target, so every ring bonus in adjust needs both.
		return vulcana != null && ctx.target != null && vulcana.fireRingAround(ctx.target.position());
	}

	/** Whether Armorburn is up on the entity. */
	static boolean armorburn(LivingEntity entity) {
		return BuffManager.has(entity, SpellDefinition.ARMORBURN);
	}

	/** Target within engage range and Armorburn not yet up. */
	static boolean armorburnWanted(CombatContext ctx) {
		return ctx.target != null && ctx.distance <= ARMORBURN_ENGAGE && !armorburn(ctx.npc);
	}

	// -- spell selection -------------------------------------------------------

	/**
	 * Why Kiel may not cast {@code spell} right now, or {@code null} if he may.
	 */
	@Nullable
	static String veto(SeekerCombatBrain brain, CombatContext ctx, SpellDefinition spell) {
		if (spell == SpellDefinition.HOPESHATTER) {
			Long lastHs = brain.lastUsedTick(spell);
			// A cast within the last 1000 ticks blocks Hopeshatter; a first cast is never blocked
			// here.
			if (lastHs != null && ctx.now - lastHs < HOPESHATTER_LOCKOUT) {
				return "hopeshatter saved";
			}
			// Only against a non-legendary Titan.
			if (!(ctx.target instanceof TitanEntity titan) || titan.definition() == null
					|| titan.definition().isLegendary()) {
				return "hopeshatter: not a shatterable Titan";
			}
			// Only when the hit would leave it below the shatter share.
			double afterBlow = titan.getHealth() - SpellDefinition.HOPESHATTER.projectileDamage();
			if (afterBlow >= titan.getMaxHealth() * HOPESHATTER_SHATTER_SHARE) {
				return "hopeshatter: Titan still too strong";
			}
			// Only when it targets him or an ally, or has just hurt him.
			boolean threat = titan.getTarget() == ctx.npc
					|| (titan.getTarget() != null && ctx.npc.isAlliedTo(titan.getTarget()))
					|| ctx.npc.getLastHurtByMob() == titan;
			if (!threat) {
				return "hopeshatter: not a threat";
			}
		}
		// Allowed when crowded, or with two or more recent melee hits while Armorburn is not yet
		// up.
		if (spell == SpellDefinition.AURAFORCE && !crowded(ctx)
				&& (brain.recentMeleeHits(ctx) < 2 || armorburn(ctx.npc))) {
			return "auraforce kept for a crowd";
		}
		return null;
	}

	/** Two or more enemies within five blocks of him. */
	static boolean crowded(CombatContext ctx) {
		int near = 0;
		for (LivingEntity enemy : ctx.enemiesNear()) {
			// Squared distance, 25, is compared to avoid a square root.
			if (enemy.distanceToSqr(ctx.npc) <= 5.0 * 5.0) {
				near++;
			}
		}
		return near >= 2;
	}

	/**
	 * Shift a spell's score towards how Kiel fights.
	 */
	static double adjust(SeekerCombatBrain brain, CombatContext ctx, SpellDefinition spell, double score) {
		double dist = ctx.distance;
		boolean burning = armorburn(ctx.npc);
		boolean ring = ringOnTarget(ctx);
		boolean lowHealth = ctx.healthFraction < 0.40D;
		CanonTitanEntity vulcana = vulcana(ctx);
		// Busy only when the Vulcana is already aimed at Kiel's current target.
		boolean vulcanaBusy = vulcana != null && ctx.target != null && vulcana.getTarget() == ctx.target;
		// This switch has no fall-through, so each case changes score on its own and every path
		// returns at the end.
		switch (spell) {
			case ARMORBURN -> {
				if (!burning && dist <= ARMORBURN_ENGAGE) {
					score += 8.0;
				}
				if (lowHealth) {
					score += 4.0;
				}
				if (ring && dist > 4.0) {
					score -= 6.0; // the ring already covers range
				}
			}
			case FIRESWARM -> {
				score += 2.0;
				if (ring) {
					score += 5.0;
				}
				if (ctx.targetFast || ctx.targetFleeing) {
					score += 2.0;
				}
				if (burning && dist < 5.0) {
					score -= 4.0;
				}
			}
			case RIPPLEBURST -> {
				if (ctx.targetIsSeeker) {
					score += 3.0;
				}
				if (ring) {
					score += 3.0;
				}
				if (lowHealth) {
					score += 2.0;
				}
			}
			case STORMFLARE -> {
				if (vulcanaBusy) {
					score += 4.0; // his Vulcana is on the same target
				}
				if (lowHealth) {
					score += 2.0;
				}
				if (burning && dist < 4.0) {
					score -= 3.0;
				}
			}
			case ENDERFLAME -> {
				if (dist <= 7.0) {
					score += 2.0;
				}
				if (burning) {
					score += 2.0;
				}
			}
			case FIRESTORM -> {
				// cluster() is assumed to count grouped enemies: 2 or more earns +3, fewer costs
				// 1.
				score += ctx.cluster() >= 2 ? 3.0 : -1.0;
			}
			case AURAFORCE -> {
				score += 8.0;
			}
			case CUTRACE -> {
				// Long range or a fleeing target; otherwise only to close in while burning.
				if (dist > 12.0 || ctx.targetFleeing) {
					score += 6.0;
				} else if (burning && dist > 4.0) {
					score += 5.0;
				} else {
					score -= 5.0;
				}
			}
			case HOPESHATTER -> {
				// The veto already holds it back; once allowed it should win.
				score += 10.0;
			}
			case DOUBLESPELL -> {
				score += 2.0;
			}
			case NULLCURSE -> {
				// Favoured against shielded targets.
				score += ctx.targetShielded ? 3.0 : -2.0;
			}
			default -> {
			}
		}
		return score;
	}

	// -- per-tick behaviour ---------------

	/**
	 * Bring out his Titans against worthy targets and commit to melee while Armorburn is up.
	 */
	static void tick(SeekerCombatBrain brain, ServerLevel level, SeekerNpcEntity npc,
			@Nullable LivingEntity target, long now) {
		if (target == null) {
			return;
		}
		// Titans out against players, Seekers and Titans.
		if (now % 20L == 0L && (target instanceof Player || target instanceof SeekerNpcEntity
				|| target instanceof TitanEntity)) {
			npc.ensureBrainTitans(level);
		}
		// While burning, close in.
		if (armorburn(npc) && !holdsOutsideRing(npc, target)) {
			brain.commitMelee(now + 20L);
		}
	}

	/**
	 * Whether Kiel should stay out while the target stands inside his own Vulcana's fire ring; never
	 * while Armorburn is up.
	 */
	public static boolean holdsOutsideRing(SeekerNpcEntity npc, LivingEntity target) {
		if (armorburn(npc)) {
			return false;
		}
		// Unlike vulcana(ctx), this scans the level within 32 blocks and matches the owner by
		// UUID, so it works without a CombatContext. A Vulcana being recalled still counts here.
		for (var titan : npc.level().getEntitiesOfClass(TitanEntity.class, npc.getBoundingBox().inflate(32.0),
				e -> e.isAlive() && e instanceof CanonTitanEntity
						&& e.definition() == TitanDefinition.VULCANA && npc.getUUID().equals(e.getOwnerUUID()))) {
			if (((CanonTitanEntity) titan).fireRingAround(target.position())) {
				return true;
			}
		}
		return false;
	}

	// -- targeting ----------------------------------------------------------

	/**
	 * Extra target priority: Sophie most, then other Casterwill Seekers.
	 */
	static double priorityBonus(LivingEntity entity) {
		if (entity instanceof SeekerNpcEntity seeker) {
			if (seeker.isSophie()) {
				return 10.0;
			}
			if (seeker.faction() == SeekerFaction.CASTERWILL) {
				return 6.0;
			}
		}
		return 0.0;
	}

	// -- combat encounters --------------------------------------------------------

	/** With Armorburn up, a hit sets the target alight unless it has contact chill. */
	public static void onMeleeHit(SeekerNpcEntity npc, LivingEntity target) {
		// A target with the contact-chill flag is never set alight, even while Armorburn is up.
		if (armorburn(npc) && !BuffManager.hasFlag(target, BuffManager.Flag.CONTACT_CHILL)) {
			target.igniteForSeconds(3.0F);
			if (npc.level() instanceof ServerLevel level) {
				level.sendParticles(ParticleTypes.FLAME, target.getX(), target.getY(0.5),
						target.getZ(), 16, 0.3, 0.4, 0.3, 0.05);
			}
		}
	}

	/**
	 * Dodge an incoming projectile on cooldown. Returns true when a dodge fired.
	 */
	public static boolean dodge(SeekerNpcEntity npc, long now, long lastDodgeTick) {
		// The cooldown is 30 ticks measured from lastDodgeTick, which the caller keeps track of.
		return NpcEvasion.dodgeProjectile(npc, now, lastDodgeTick, DODGE_COOLDOWN);
	}
}
