package com.jalmerel.spell;

import com.jalmerel.spell.catalog.CatalogSpells;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

/**
 * Optional first-person cast animation for a {@link SpellDefinition}, with its
 * duration, release tick and hand particle.
 */
public enum SpellCastAnimation {
    /**
     * Ordinals are used by byOrdinal, so reordering or inserting constants changes what a stored
     * or sent index means.
     */
    GENERIC(8, 3, ParticleTypes.ENCHANT),
    BOLTFLARE(10, 4, ParticleTypes.SMALL_FLAME),
    RAYPULSE(14, 6, ParticleTypes.ELECTRIC_SPARK),
    AUGERFROST(16, 7, ParticleTypes.SNOWFLAKE),
    NULLCURSE(17, 7, ParticleTypes.SMOKE),
    DARKWAVE(20, 9, ParticleTypes.PORTAL),
    TOUCHRAM(10, 4, ParticleTypes.CLOUD),
    BLADEWAVE(12, 5, ParticleTypes.SMOKE),
    EARTHRIFT(14, 6, ParticleTypes.CRIT),
    BUBBLELIFT(12, 5, ParticleTypes.BUBBLE_POP),
    /** A hand-level strike for the fist spells. */
    FIST(9, 4, ParticleTypes.CRIT),
    /** A channel gesture for mental and illusion spells. */
    CHANNEL(10, 4, ParticleTypes.ENCHANT),
    /** Summon gesture for conjuring spells. */
    SUMMON(12, 5, ParticleTypes.ENCHANT),
    /** Open-hand sweep for wide-area spells. */
    WIDE(11, 4, ParticleTypes.CLOUD);

    private final int durationTicks;
    private final int releaseTick;
    private final ParticleOptions handParticle;

    /**
     * Expects releaseTick to be below durationTicks; every constant here satisfies this.
     */
    SpellCastAnimation(int durationTicks, int releaseTick, ParticleOptions handParticle) {
        this.durationTicks = durationTicks;
        this.releaseTick = releaseTick;
        this.handParticle = handParticle;
    }

    public int durationTicks() {
        return durationTicks;
    }

    /** Tick within the animation at which the spell is released. */
    public int releaseTick() {
        return releaseTick;
    }

    /** Particle emitted at the casting hand. */
    public ParticleOptions handParticle() {
        return handParticle;
    }

    /** Whether this animation uses both arms. */
    public boolean usesBothArms() {
        return this == DARKWAVE || this == SUMMON || this == WIDE;
    }

    public static SpellCastAnimation forSpell(SpellDefinition definition) {
        return switch (definition) {
            case BOLTFLARE -> BOLTFLARE;
            case RAYPULSE -> RAYPULSE;
            case AUGERFROST -> AUGERFROST;
            case NULLCURSE -> NULLCURSE;
            case DARKWAVE -> DARKWAVE;
            case TOUCHRAM -> TOUCHRAM;
            // These spells reuse the animations of other spells instead of having their own
            // constant.
            case STRIKEMODE, BRISTLEBIND, TARGETFIND -> BOLTFLARE;
            case OVERMODE -> RAYPULSE;
            case ARMORBRAND, ARMORFORGE -> GENERIC;
            case BLADEWAVE -> BLADEWAVE;
            case EARTHRIFT -> EARTHRIFT;
            case BUBBLELIFT -> BUBBLELIFT;
            default -> catalogue(definition);
        };
    }

    /** Animations for catalogue spells; null if the spell has none. */
    private static SpellCastAnimation catalogue(SpellDefinition d) {
        // Spells not handled by the catalogue get no animation at all, so callers of forSpell must
        // handle null.
        if (!CatalogSpells.handles(d)) return null;
        return switch (d) {
            case FIREBRAND, IRONHAND, VENOMHAND, STONEGLOVE -> FIST;
            case AURAFORCE, CLATTERBANG, RUNAMOK, FLASHBULB, LIGHTBURST,
                SACROBLADE, BLADESTORM, ROCKFORCE -> WIDE;
            case EARTHTIDE, STONEBLADE -> EARTHRIFT;
            case HOPESHATTER, SHOCKLASH, SLAMCANNON, STORMFLARE,
                RIPPLEBURST, DRYBITE, ENDERFLAME, RIPTIDE, WINDRUSH -> RAYPULSE;
            case CUTRACE, NIMBLEFIRE, SHADOWSPEED, SLITHERFOOT, NEWFURY,
                OVERSLAM, OCEANKIND, SPIDERTOUCH, ROPETRICK, FIREPORT,
                SLIPSTREAM, GHOSTWALK, SOULBURN -> null;
            // Used for catalogue spells not listed above; the category chooses the gesture.
            default -> switch (d.category()) {
                case MENTAL, ILLUSION -> CHANNEL;
                case CONJURING -> SUMMON;
                case PROTECTIVE, POWER_UP, UTILITY, SENSORY, PORTAL -> GENERIC;
                default -> BOLTFLARE;
            };
        };
    }

    public static SpellCastAnimation byOrdinal(int ordinal) {
        SpellCastAnimation[] values = values();
        // Out-of-range indices, such as negative values or ones from a longer constant list, fall
        // back to GENERIC instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : GENERIC;
    }
}
