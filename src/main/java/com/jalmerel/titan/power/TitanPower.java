/*
 * Validated settings for one titan power: the spell it casts, its damage multiplier, cooldown,
 * range band, buff length, projectile speed and the health fraction that triggers it. The compact
 * constructor rejects bad values. Every factory and `with` method builds a new instance through
 * that constructor, so the same checks apply to each copy. `forSpell` maps a spell to a preset,
 * and `titanCooldown` derives cooldowns from the spell.
 */
package com.jalmerel.titan.power;

import com.jalmerel.spell.SpellDefinition;

import java.util.Objects;
import java.util.Optional;

/** Immutable description of a titan power. */
public record TitanPower(
		String id,
		TitanPowerKind kind,
		SpellDefinition spell,
		float damageMultiplier,
		int cooldownTicks,
		double minRange,
		double maxRange,
		int buffDurationTicks,
		float projectileSpeed,
		float triggerHealthFraction
) {
	/**
	 * Ranges must satisfy 0 ≤ min ≤ max with max > 0. The trigger fraction must lie in (0, 1], so
	 * 1.0 allows use at full health.
	 */
	public TitanPower {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(kind, "kind");
		Objects.requireNonNull(spell, "spell");
		if (damageMultiplier <= 0.0F) throw new IllegalArgumentException("damageMultiplier must be positive");
		if (cooldownTicks <= 0) throw new IllegalArgumentException("cooldownTicks must be positive");
		if (minRange < 0.0D || maxRange <= 0.0D || minRange > maxRange)
			throw new IllegalArgumentException("invalid range");
		if (buffDurationTicks < 0) throw new IllegalArgumentException("buffDurationTicks cannot be negative");
		if (projectileSpeed <= 0.0F) throw new IllegalArgumentException("projectileSpeed must be positive");
		if (triggerHealthFraction <= 0.0F || triggerHealthFraction > 1.0F)
			throw new IllegalArgumentException("triggerHealthFraction must be in (0, 1]");
	}

	/**
	 * For example, a spell cooldown of 50 gives 150, and a 300-tick duration raises that to 340. A
	 * spell cooldown of 500 gives 1500, which is clamped to 1200.
	 */
	public static int titanCooldown(SpellDefinition spell, int duration) {
		// Three times the spell's cooldown, at least the duration plus 40 ticks, clamped to 20..1200.
		int cooldown = spell.cooldownTicks() * 3;
		if (duration > 0) cooldown = Math.max(cooldown, duration + 40);
		return Math.min(Math.max(20, cooldown), 1200);
	}

	public static TitanPower fireball() {
		SpellDefinition spell = SpellDefinition.BOLTFLARE;
		return new TitanPower("fireball", TitanPowerKind.PROJECTILE, spell, 1.0F,
				titanCooldown(spell, 0), 4.0D, 16.0D, 0, 2.6F, 1.0F);
	}

	public static TitanPower raypulse() {
		SpellDefinition spell = SpellDefinition.RAYPULSE;
		return new TitanPower("raypulse", TitanPowerKind.PROJECTILE, spell, 1.0F,
				titanCooldown(spell, 0), 4.0D, 18.0D, 0, 3.0F, 1.0F);
	}

	public static TitanPower honorguard() {
		SpellDefinition spell = SpellDefinition.HONORGUARD;
		return new TitanPower("honorguard", TitanPowerKind.GUARD, spell, 1.0F,
				titanCooldown(spell, 100), 0.0D, 20.0D, 100, 1.0F, 0.5F);
	}

	public static TitanPower dragonfist() {
		SpellDefinition spell = SpellDefinition.DRAGONFIST;
		return new TitanPower("dragonfist", TitanPowerKind.EMPOWER, spell, 2.0F,
				titanCooldown(spell, 0), 0.0D, 6.0D, 100, 1.0F, 1.0F);
	}

	public static TitanPower featherdrop() {
		SpellDefinition spell = SpellDefinition.FEATHERDROP;
		return new TitanPower("featherdrop", TitanPowerKind.FEATHER, spell, 1.0F,
				titanCooldown(spell, 100), 0.0D, 24.0D, 100, 1.0F, 1.0F);
	}

	public static TitanPower hyperstride() {
		SpellDefinition spell = SpellDefinition.HYPERSTRIDE;
		return new TitanPower("hyperstride", TitanPowerKind.HASTE, spell, 1.0F,
				titanCooldown(spell, 160), 0.0D, 64.0D, 160, 1.0F, 1.0F);
	}

	public static TitanPower everfight() {
		SpellDefinition spell = SpellDefinition.EVERFIGHT;
		return new TitanPower("everfight", TitanPowerKind.REGENERATE, spell, 1.0F,
				titanCooldown(spell, 200), 0.0D, 24.0D, 200, 1.0F, 0.6F);
	}

	public static TitanPower newlife() {
		SpellDefinition spell = SpellDefinition.NEWLIFE;
		return new TitanPower("newlife", TitanPowerKind.REGENERATE, spell, 1.0F,
				titanCooldown(spell, 0), 0.0D, 24.0D, 0, 1.0F, 0.5F);
	}

	public static TitanPower veil() {
		SpellDefinition spell = SpellDefinition.HIDESIGHT;
		return new TitanPower("veil", TitanPowerKind.VEIL, spell, 1.0F,
				titanCooldown(spell, 300), 0.0D, 24.0D, 300, 1.0F, 0.7F);
	}

	public static TitanPower dispel() {
		SpellDefinition spell = SpellDefinition.BREAKSPELL;
		return new TitanPower("dispel", TitanPowerKind.DISPEL, spell, 1.0F,
				titanCooldown(spell, 0), 0.0D, 24.0D, 0, 1.0F, 1.0F);
	}

	public static TitanPower scout() {
		SpellDefinition spell = SpellDefinition.POWERSCAN;
		return new TitanPower("scout", TitanPowerKind.SCOUT, spell, 1.0F,
				titanCooldown(spell, 0), 0.0D, 32.0D, 120, 1.0F, 1.0F);
	}

	public static TitanPower ram() {
		SpellDefinition spell = SpellDefinition.TOUCHRAM;
		return new TitanPower("ram", TitanPowerKind.RAM, spell, 1.5F,
				titanCooldown(spell, 0), 4.0D, 10.0D, 60, 1.0F, 1.0F);
	}

	public static Optional<TitanPower> forSpell(SpellDefinition spell) {
		// Any spell that reports itself as a projectile takes this generic preset before the
		// switch is reached, with the id formed as the spell id plus "_shot".
		if (spell.isProjectile()) {
			return Optional.of(new TitanPower(spell.id() + "_shot",
					TitanPowerKind.PROJECTILE, spell, 1.0F, titanCooldown(spell, 0), 4.0D, 16.0D,
					0, 2.8F, 1.0F));
		}
		return switch (spell) {
			case DRAGONFIST -> Optional.of(dragonfist());
			case HONORGUARD -> Optional.of(honorguard());
			case FEATHERDROP -> Optional.of(featherdrop());
			case HYPERSTRIDE -> Optional.of(hyperstride());
			case EVERFIGHT -> Optional.of(everfight());
			case NEWLIFE -> Optional.of(newlife());
			case HIDESIGHT -> Optional.of(veil());
			case BREAKSPELL -> Optional.of(dispel());
			case POWERSCAN -> Optional.of(scout());
			case TOUCHRAM -> Optional.of(ram());
			// Spells with no titan preset, whether listed or caught by `default`, return empty.
			case FRIENDFACE, FARSLIP, NULLCURSE, DARKVOID, DARKWAVE, TELEKINESIS, AUGERFROST, BOLTFLARE, RAYPULSE ->
					Optional.empty();
			default -> Optional.empty();
		};
	}

	public TitanPower withDamageMultiplier(float value) {
		return new TitanPower(id, kind, spell, value, cooldownTicks, minRange, maxRange,
				buffDurationTicks, projectileSpeed, triggerHealthFraction);
	}

	public TitanPower withCooldownTicks(int value) {
		return new TitanPower(id, kind, spell, damageMultiplier, value, minRange, maxRange,
				buffDurationTicks, projectileSpeed, triggerHealthFraction);
	}

	/**
	 * Throws when the new pair breaks the range rule, for example (10, 5).
	 */
	public TitanPower withRange(double min, double max) {
		return new TitanPower(id, kind, spell, damageMultiplier, cooldownTicks, min, max,
				buffDurationTicks, projectileSpeed, triggerHealthFraction);
	}

	/**
	 * This also recomputes the cooldown from the new duration, which replaces any value set
	 * earlier by `withCooldownTicks`. Call it before `withCooldownTicks` when both are used.
	 */
	public TitanPower withBuffDurationTicks(int value) {
		return new TitanPower(id, kind, spell, damageMultiplier,
				titanCooldown(spell, value), minRange, maxRange, value, projectileSpeed, triggerHealthFraction);
	}

	/** Convenience alias for Honorguard/shield durations. */
	public TitanPower withShieldDurationTicks(int value) {
		return withBuffDurationTicks(value);
	}

	public TitanPower withProjectileSpeed(float value) {
		return new TitanPower(id, kind, spell, damageMultiplier, cooldownTicks, minRange, maxRange,
				buffDurationTicks, value, triggerHealthFraction);
	}

	public TitanPower withTriggerHealthFraction(float value) {
		return new TitanPower(id, kind, spell, damageMultiplier, cooldownTicks, minRange, maxRange,
				buffDurationTicks, projectileSpeed, value);
	}

	/**
	 * The cooldown is kept as it is and is not recomputed for the new spell.
	 */
	public TitanPower withSpell(SpellDefinition value) {
		return new TitanPower(id, kind, value, damageMultiplier, cooldownTicks, minRange, maxRange,
				buffDurationTicks, projectileSpeed, triggerHealthFraction);
	}

	public TitanPower withId(String value) {
		return new TitanPower(value, kind, spell, damageMultiplier, cooldownTicks, minRange, maxRange,
				buffDurationTicks, projectileSpeed, triggerHealthFraction);
	}
}
