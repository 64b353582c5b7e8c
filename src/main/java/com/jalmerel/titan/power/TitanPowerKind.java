/*
 * Categories of titan power, each with the spell used when a power of that kind names no spell of
 * its own.
 */
package com.jalmerel.titan.power;

import com.jalmerel.spell.SpellDefinition;

public enum TitanPowerKind {
	PROJECTILE,
	EMPOWER,
	GUARD,
	HASTE,
	FEATHER,
	REGENERATE,
	VEIL,
	DISPEL,
	SCOUT,
	RAM;

	/**
	 * The switch has no default, so adding a constant fails to compile until it is given a case
	 * here.
	 */
	public SpellDefinition defaultSpell() {
		return switch (this) {
			case PROJECTILE -> SpellDefinition.BOLTFLARE;
			case EMPOWER -> SpellDefinition.DRAGONFIST;
			case GUARD -> SpellDefinition.HONORGUARD;
			case HASTE -> SpellDefinition.HYPERSTRIDE;
			case FEATHER -> SpellDefinition.FEATHERDROP;
			case REGENERATE -> SpellDefinition.EVERFIGHT;
			case VEIL -> SpellDefinition.HIDESIGHT;
			case DISPEL -> SpellDefinition.BREAKSPELL;
			case SCOUT -> SpellDefinition.POWERSCAN;
			case RAM -> SpellDefinition.TOUCHRAM;
		};
	}
}
