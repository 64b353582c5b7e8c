/*
 * Server-side combat abilities for a titan: a melee cleave, a blast projectile with an area effect
 * on impact, a pulse around the titan, and a rain of falling projectiles. `valid` gates both
 * projectile abilities, and `enemiesAround` gathers splash victims for the others. `blast` and
 * `swordRain` return false and set no cooldown whenever they abort, so the caller can try
 * something else. Both read cooldowns through the titan's power ids and set them only after at
 * least one projectile has been added to the level.
 */
package com.jalmerel.titan.power;

import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.spell.SpellDamage;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellEffects;
import com.jalmerel.titan.PendragonConfig;
import com.jalmerel.titan.TitanControl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PendragonAbilities {
	private PendragonAbilities() {}

	/**
	 * A target qualifies only on the server, while the titan is alive and not recalling, passes
	 * the shared combat check, and is within `PendragonConfig.RANGE`.
	 */
	private static boolean valid(TitanEntity titan, LivingEntity target) {
		return !titan.level().isClientSide && !titan.isRecalling() && titan.isAlive()
				&& TitanControl.validCombatTarget(titan, target)
				&& titan.distanceTo(target) <= PendragonConfig.RANGE.get();
	}

	/**
	 * Narrows a cube of side 2×radius to a true sphere, so corners of the box are excluded.
	 * `primary` is left out so that the entity hit directly is not struck twice. A radius of zero
	 * or less returns an empty list.
	 */
	private static List<LivingEntity> enemiesAround(TitanEntity titan, Vec3 center, double radius, LivingEntity primary) {
		if (radius <= 0.0D) return List.of();
		AABB box = AABB.ofSize(center, radius * 2.0D, radius * 2.0D, radius * 2.0D);
		return titan.level().getEntitiesOfClass(LivingEntity.class, box,
				other -> other != primary && TitanControl.validCombatTarget(titan, other)
						&& other.distanceToSqr(center) <= radius * radius);
	}

	/**
	 * Offsets 7 units forward along the body yaw and 39 up, in model units scaled by
	 * renderScale/16. For example, a renderScale of 32 gives a point 14 blocks ahead and 78 above
	 * the feet.
	 */
	public static Vec3 mouth(TitanEntity titan) {
		double yaw = Math.toRadians(titan.yBodyRot);
		double scale = titan.definition().renderScale() / 16.0D;
		return titan.position().add(-Math.sin(yaw) * 7.0D * scale, 39.0D * scale, Math.cos(yaw) * 7.0D * scale);
	}

	/**
	 * Each valid enemy within `CLEAVE_RADIUS` of the target's mid-height takes attack damage ×
	 * `CLEAVE_FRACTION`, for example 20 × 0.5 = 10. The target itself is excluded.
	 */
	public static void meleeCleave(TitanEntity titan, LivingEntity target) {
		if (!(titan.level() instanceof ServerLevel level)) return;
		double scale = PendragonConfig.CLEAVE_FRACTION.get();
		if (scale <= 0.0D) return;
		float damage = (float) (titan.getAttributeValue(Attributes.ATTACK_DAMAGE) * scale);
		if (damage <= 0.0F) return;
		Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
		List<LivingEntity> victims = enemiesAround(titan, center, PendragonConfig.CLEAVE_RADIUS.get(), target);
		// Effects and sound play only when at least one victim was struck.
		if (victims.isEmpty()) return;
		for (LivingEntity victim : victims) {
			victim.hurt(level.damageSources().mobAttack(titan), damage);
		}
		level.sendParticles(ParticleTypes.SWEEP_ATTACK, center.x, center.y, center.z, 6, 1.2D, 0.4D, 1.2D, 0.0D);
		titan.playSound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 0.6F);
	}

	/**
	 * Damage is `BLAST_DAMAGE` × `BLAST_AOE_FRACTION` to every enemy in `BLAST_AOE_RADIUS` except
	 * `direct`. The explosion effects play even when the fraction and knockback are both zero.
	 */
	public static void blastImpact(TitanEntity titan, Vec3 impact, LivingEntity direct) {
		if (!(titan.level() instanceof ServerLevel level)) return;
		double fraction = PendragonConfig.BLAST_AOE_FRACTION.get();
		double knockback = PendragonConfig.BLAST_AOE_KNOCKBACK.get();
		float damage = (float) (PendragonConfig.BLAST_DAMAGE.get() * fraction);
		if (fraction > 0.0D || knockback > 0.0D) {
			for (LivingEntity victim : enemiesAround(titan, impact, PendragonConfig.BLAST_AOE_RADIUS.get(), direct)) {
				if (damage > 0.0F) {
					SpellDamage.deal(victim, level.damageSources().indirectMagic(titan, titan), damage);
				}
				if (knockback > 0.0D) {
					// The direction is passed as impact minus victim, so vanilla knockback pushes
					// the victim away from the impact point.
					victim.knockback(knockback, impact.x - victim.getX(), impact.z - victim.getZ());
				}
			}
		}
		level.sendParticles(ParticleTypes.EXPLOSION, impact.x, impact.y, impact.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
		level.sendParticles(ParticleTypes.END_ROD, impact.x, impact.y, impact.z, 24, 1.0D, 1.0D, 1.0D, 0.12D);
		level.playSound(null, impact.x, impact.y, impact.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
				net.minecraft.sounds.SoundSource.HOSTILE, 0.8F, 1.6F);
	}

	public static void combatPresence(TitanEntity titan) {
		if (!(titan.level() instanceof ServerLevel level)) return;
		Vec3 center = titan.position().add(0.0D, titan.getBbHeight() * 0.3D, 0.0D);
		double radius = PendragonConfig.PRESENCE_RADIUS.get();
		double knockback = PendragonConfig.PRESENCE_KNOCKBACK.get();
		float damage = PendragonConfig.PRESENCE_DAMAGE.get().floatValue();
		// Passing the titan as the excluded entity keeps the pulse from hitting itself. The
		// knockback below pushes victims away from the titan.
		for (LivingEntity victim : enemiesAround(titan, center, radius, titan)) {
			if (damage > 0.0F) {
				victim.hurt(level.damageSources().mobAttack(titan), damage);
			}
			if (knockback > 0.0D) {
				victim.knockback(knockback, titan.getX() - victim.getX(), titan.getZ() - victim.getZ());
			}
		}
		// 48 particles spaced 7.5 degrees apart form a ring at half the effect radius.
		for (int i = 0; i < 48; i++) {
			double angle = i * (Math.PI * 2.0D / 48.0D);
			level.sendParticles(ParticleTypes.END_ROD, center.x + Math.cos(angle) * radius * 0.5D,
					titan.getY() + 0.3D, center.z + Math.sin(angle) * radius * 0.5D, 1, 0.0D, 0.05D, 0.0D, 0.08D);
		}
		level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
		titan.playSound(net.minecraft.sounds.SoundEvents.ENDER_DRAGON_GROWL, 3.0F, 0.6F);
	}

	/**
	 * Checks run in this order: validity and cooldown, line of sight, then a block raycast from
	 * the mouth to the target's centre. Any block in the way cancels the blast.
	 */
	public static boolean blast(TitanEntity titan, LivingEntity target) {
		if (!valid(titan, target) || !titan.isPowerReady("pendragon_blast")) return false;
		if (!titan.getSensing().hasLineOfSight(target)) return false;
		// `valid` already rejected the client side, so the level here is a `ServerLevel`.
		ServerLevel level = (ServerLevel) titan.level();
		Vec3 origin = mouth(titan);
		if (level.clip(new ClipContext(origin, target.getBoundingBox().getCenter(),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, titan)).getType() != HitResult.Type.MISS) {
			return false;
		}

		SpellProjectileEntity projectile = SpellEffects.spawnProjectile(level, titan,
				SpellDefinition.RAYPULSE, 1.0F);
		// If spawning or aiming fails, the projectile is never added to the level and no cooldown
		// is set.
		if (projectile == null || !SpellEffects.aimAtTarget(projectile, origin, target, 1.4F, 0.0F)) return false;
		projectile.configurePendragonEnergy(false, 0);
		projectile.setDamageOverride(PendragonConfig.BLAST_DAMAGE.get().floatValue());
		level.addFreshEntity(projectile);
		// A titan with no gravity uses the separate flying cooldown.
		titan.setPowerCooldown("pendragon_blast", titan.isNoGravity()
				? PendragonConfig.FLYING_BLAST_COOLDOWN.get()
				: PendragonConfig.BLAST_COOLDOWN.get());
		return true;
	}

	public static boolean swordRain(TitanEntity titan, LivingEntity target) {
		if (!valid(titan, target) || !titan.isPowerReady("pendragon_sword_rain")) return false;
		ServerLevel level = (ServerLevel) titan.level();
		// Candidates are at most 32 valid enemies within 10 blocks of the target's box. The target
		// itself is among them when it is valid.
		List<LivingEntity> enemies = level.getEntitiesOfClass(LivingEntity.class,
				target.getBoundingBox().inflate(10.0D), other -> valid(titan, other)).stream()
				.limit(32).toList();
		// Among titan enemies, the target sorts first through its key of -1. Otherwise the titan
		// nearest the caster wins.
		LivingEntity prioritizedTitan = enemies.stream()
				.filter(enemy -> enemy instanceof TitanEntity)
				.min(Comparator.comparingDouble(enemy -> enemy == target ? -1.0D : titan.distanceToSqr(enemy)))
				.orElse(null);
		LivingEntity densest = target;
		int densestCount = 0;
		// Counts, for each enemy, the enemies within 4 blocks (16 is 4²), itself included, so
		// every count is at least 1. A strict greater-than keeps the first of any tie.
		for (LivingEntity anchor : enemies) {
			int nearby = 0;
			for (LivingEntity enemy : enemies) {
				if (anchor.distanceToSqr(enemy) <= 16.0D) {
					nearby++;
				}
			}
			if (nearby > densestCount) {
				densest = anchor;
				densestCount = nearby;
			}
		}
		// Gives up when no titan is present, no two enemies are clustered, and the target is
		// closer than 9 blocks.
		if (prioritizedTitan == null && densestCount < 2 && titan.distanceTo(target) < 9.0F) return false;
		List<LivingEntity> anchors = new ArrayList<>();
		// Anchors are the chosen titan alone, every enemy when any cluster of two or more exists,
		// or otherwise the single densest enemy.
		if (prioritizedTitan != null) {
			anchors.add(prioritizedTitan);
		} else if (densestCount >= 2) {
			anchors.addAll(enemies);
		} else {
			anchors.add(densest);
		}
		if (anchors.isEmpty()) {
			anchors.add(target);
		}
		// Only the first anchor needs line of sight.
		if (!titan.getSensing().hasLineOfSight(anchors.get(0))) return false;

		int summoned = 0;
		int count = PendragonConfig.SWORD_COUNT.get();
		// Swords are dealt round-robin across the anchors, and `ring` counts completed passes.
		// With several anchors the first pass lands directly on each anchor. With one anchor, the
		// ring equals i, so with 8 swords the distance grows from 4×√(1/8) ≈ 1.41 to 4 blocks.
		for (int i = 0; i < count; i++) {
			LivingEntity anchor = anchors.get(i % anchors.size());
			int ring = i / anchors.size();
			// Golden-angle step spreads the swords evenly around each anchor.
			double angle = i * 2.39996323D;
			double baseDistance = anchors.size() > 1 ? 2.5D : 4.0D;
			double distance = ring == 0 && anchors.size() > 1
					? 0.0D
					: baseDistance * Math.sqrt((ring + 1.0D) / Math.max(1, count));
			Vec3 impact = anchor.position().add(Math.cos(angle) * distance, 0.3D, Math.sin(angle) * distance);
			// Each sword starts the anchor's height plus 6 blocks above its impact point. A block
			// between the two points skips that sword instead of aborting the rain.
			Vec3 spawn = impact.add(0.0D, anchor.getBbHeight() + 6.0F, 0.0D);
			if (level.clip(new ClipContext(impact, spawn, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, titan)).getType() != HitResult.Type.MISS) {
				continue;
			}
			SpellProjectileEntity sword = SpellEffects.spawnProjectile(level, titan,
					SpellDefinition.RAYPULSE, 1.0F);
			if (sword == null) continue;
			sword.setPos(spawn.x, spawn.y, spawn.z);
			sword.configurePendragonEnergy(true, PendragonConfig.WARNING_TICKS.get());
			sword.setDamageOverride(PendragonConfig.SWORD_DAMAGE.get().floatValue());
			level.addFreshEntity(sword);
			summoned++;
		}
		// The cooldown is set only when at least one sword was placed.
		if (summoned == 0) return false;
		titan.setPowerCooldown("pendragon_sword_rain", PendragonConfig.RAIN_COOLDOWN.get());
		return true;
	}
}
