/*
 * Turns a spell into positional sound effects on the server. cast() picks a pair of vanilla events
 * for a spell at the caster, and impact() does the same at a point the caller gives; two fixed
 * helpers cover the Dragonfist hit and the Featherdrop landing. Spells that CatalogSpells claims
 * skip the per-spell table and get a category-based pair from catalogCast, with the pitch spread
 * by enum ordinal. Every sound goes through play(), which broadcasts through the level, so the
 * class holds no state and needs no call order; spells without a case stay silent.
 */
package com.jalmerel.spell;

import com.jalmerel.spell.catalog.CatalogSpells;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Cast and impact sounds for spells, built from vanilla sound events.
 */
public final class SpellSoundscape {
    /**
     * Holds only static helpers; the private constructor keeps it from being instantiated.
     */
    private SpellSoundscape() {
    }

    /** Cast-time sound of the spell, played one block above the caster's feet. */
    public static void cast(ServerLevel level, LivingEntity source, SpellDefinition spell) {
        // position() is the feet, so a caster standing at y 70.0 is heard from y 71.0, near the
        // body rather than the ground.
        Vec3 at = source.position().add(0.0D, 1.0D, 0.0D);
        // Catalog spells are resolved before the switch and return straight after it, so any case
        // they might also have in the switch below is never reached for them.
        if (CatalogSpells.handles(spell)) {
            catalogCast(level, at, spell);
            return;
        }
        // Each case here layers two events at different volume and pitch; across this table
        // volumes stay at or below 0.90 and pitches run from 0.5 (Earthrift) up to 2.0
        // (Powerstride).
        switch (spell) {
            case BOLTFLARE -> {
                play(level, at, SoundEvents.FIRECHARGE_USE, 0.75F, 1.35F);
                play(level, at, SoundEvents.BLAZE_SHOOT, 0.55F, 1.70F);
            }
            case DRAGONFIST -> {
                play(level, at, SoundEvents.FIRECHARGE_USE, 0.72F, 0.78F);
                play(level, at, SoundEvents.IRON_GOLEM_ATTACK, 0.50F, 1.45F);
            }
            case HYPERSTRIDE -> {
                play(level, at, SoundEvents.BEACON_POWER_SELECT, 0.65F, 1.85F);
                play(level, at, SoundEvents.PHANTOM_FLAP, 0.42F, 1.90F);
            }
            case HONORGUARD -> {
                play(level, at, SoundEvents.BEACON_ACTIVATE, 0.70F, 1.55F);
                play(level, at, SoundEvents.SHIELD_BLOCK, 0.85F, 0.72F);
            }
            case RAYPULSE -> {
                play(level, at, SoundEvents.BEACON_POWER_SELECT, 0.70F, 1.95F);
                play(level, at, SoundEvents.TRIDENT_RETURN, 0.55F, 1.75F);
            }
            case AUGERFROST -> {
                play(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.70F, 0.75F);
                play(level, at, SoundEvents.GLASS_BREAK, 0.45F, 1.80F);
            }
            case NULLCURSE -> {
                play(level, at, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.72F, 0.58F);
                play(level, at, SoundEvents.WARDEN_SONIC_CHARGE, 0.55F, 0.68F);
            }
            case DARKWAVE -> {
                play(level, at, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.70F, 0.62F);
                play(level, at, SoundEvents.WITHER_SHOOT, 0.58F, 0.72F);
            }
            case FEATHERDROP -> {
                play(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.58F, 1.60F);
                play(level, at, SoundEvents.PHANTOM_FLAP, 0.38F, 1.72F);
            }
            case TELEKINESIS -> {
                play(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.80F, 1.40F);
                play(level, at, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.60F, 1.60F);
            }
            case FARSLIP -> {
                play(level, at, SoundEvents.ENDER_EYE_LAUNCH, 0.55F, 1.50F);
                play(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.70F, 1.70F);
            }
            case NEWLIFE -> {
                play(level, at, SoundEvents.TOTEM_USE, 0.70F, 1.20F);
                play(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.60F, 1.40F);
            }
            case EVERFIGHT -> {
                // RAID_HORN is a Holder in the vanilla registry rather than a plain SoundEvent, so
                // value() unwraps it; the same holds for every other event followed by value() in
                // this file.
                play(level, at, SoundEvents.RAID_HORN.value(), 0.50F, 1.30F);
                play(level, at, SoundEvents.BEACON_ACTIVATE, 0.60F, 1.20F);
            }
            case FRIENDFACE -> {
                play(level, at, SoundEvents.ILLUSIONER_MIRROR_MOVE, 0.70F, 1.20F);
                play(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.60F, 1.50F);
            }
            case HIDESIGHT -> {
                play(level, at, SoundEvents.ILLUSIONER_PREPARE_BLINDNESS, 0.70F, 1.10F);
                play(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.50F, 1.70F);
            }
            case BREAKSPELL -> {
                play(level, at, SoundEvents.BEACON_DEACTIVATE, 0.70F, 1.30F);
                play(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.60F, 1.50F);
            }
            case POWERSCAN -> {
                play(level, at, SoundEvents.BEACON_POWER_SELECT, 0.70F, 1.40F);
                play(level, at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.50F, 0.80F);
            }
            case TOUCHRAM -> {
                play(level, at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.80F, 0.90F);
                play(level, at, SoundEvents.WIND_CHARGE_BURST.value(), 0.60F, 1.20F);
            }
            case DARKVOID -> {
                play(level, at, SoundEvents.PORTAL_TRIGGER, 0.60F, 0.70F);
                play(level, at, SoundEvents.WARDEN_SONIC_CHARGE, 0.50F, 0.60F);
            }
            case POWERSTRIDE -> {
                play(level, at, SoundEvents.BREEZE_JUMP, 0.80F, 1.30F);
                play(level, at, SoundEvents.BEACON_POWER_SELECT, 0.45F, 2.0F);
            }
            case STRIKEMODE -> {
                play(level, at, SoundEvents.BEACON_POWER_SELECT, 0.70F, 1.25F);
                play(level, at, SoundEvents.FIRECHARGE_USE, 0.45F, 1.50F);
            }
            case OVERMODE -> {
                play(level, at, SoundEvents.RAVAGER_ROAR, 0.55F, 1.20F);
                play(level, at, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.60F, 0.70F);
            }
            case BLADEWAVE -> {
                play(level, at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.90F, 0.7F);
                play(level, at, SoundEvents.WITHER_SHOOT, 0.35F, 1.6F);
            }
            case EARTHRIFT -> {
                play(level, at, SoundEvents.ROOTED_DIRT_BREAK, 0.90F, 0.5F);
                play(level, at, SoundEvents.GENERIC_EXPLODE.value(), 0.35F, 1.4F);
            }
            case BRISTLEBIND -> {
                play(level, at, SoundEvents.SWEET_BERRY_BUSH_PLACE, 0.90F, 0.7F);
                play(level, at, SoundEvents.VINE_PLACE, 0.80F, 0.6F);
            }
            case BUBBLELIFT -> {
                play(level, at, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.90F, 1.3F);
                play(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.50F, 1.6F);
            }
            case ARMORBRAND -> {
                play(level, at, SoundEvents.BEACON_ACTIVATE, 0.65F, 1.10F);
                play(level, at, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.80F, 0.90F);
            }
            case ARMORFORGE -> {
                play(level, at, SoundEvents.ARMOR_EQUIP_GOLD.value(), 0.90F, 1.10F);
                play(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.50F, 1.20F);
            }
            case TARGETFIND -> {
                play(level, at, SoundEvents.SPYGLASS_USE, 0.90F, 1.0F);
                play(level, at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.40F, 1.6F);
            }
            // Any spell not listed casts silently rather than failing.
            default -> {
            }
        }
    }

    /** Impact sound for spells that land at the target, not at the caster. */
    public static void impact(ServerLevel level, Vec3 at, SpellDefinition spell) {
        // Unlike cast(), there is no catalog branch here, so catalog spells never get an impact
        // sound from this method.
        switch (spell) {
            case BOLTFLARE -> {
                play(level, at, SoundEvents.GENERIC_EXPLODE.value(), 0.55F, 1.65F);
                play(level, at, SoundEvents.BLAZE_SHOOT, 0.45F, 1.15F);
            }
            case RAYPULSE -> {
                play(level, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.48F, 1.85F);
                play(level, at, SoundEvents.BEACON_POWER_SELECT, 0.55F, 1.35F);
            }
            case AUGERFROST -> {
                play(level, at, SoundEvents.GLASS_BREAK, 0.80F, 1.20F);
                play(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.60F, 0.62F);
            }
            case NULLCURSE -> {
                play(level, at, SoundEvents.WARDEN_SONIC_BOOM, 0.55F, 0.62F);
                play(level, at, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.62F, 0.72F);
            }
            case DARKWAVE -> {
                play(level, at, SoundEvents.WARDEN_SONIC_BOOM, 0.70F, 0.48F);
                play(level, at, SoundEvents.GENERIC_EXPLODE.value(), 0.60F, 0.70F);
            }
            case DARKVOID -> {
                play(level, at, SoundEvents.PORTAL_TRAVEL, 0.50F, 0.70F);
                play(level, at, SoundEvents.GENERIC_EXPLODE.value(), 0.40F, 1.40F);
            }
            // Bladewave's impact is a single strike sound, the only one-event case in this switch.
            case BLADEWAVE -> {
                play(level, at, SoundEvents.PLAYER_ATTACK_STRONG, 0.55F, 0.7F);
            }
            // Every other spell has no impact sound, and the call does nothing.
            default -> {
            }
        }
    }

    /** Generic cast sound for catalog spells, chosen by category with a pitch varied by ordinal. */
    private static void catalogCast(ServerLevel level, Vec3 at, SpellDefinition spell) {
        // Ordinal modulo 7 gives seven steps of 0.06, so the base pitch runs from 0.85 to 1.21;
        // ordinal 10 gives 10 % 7 = 3 and 0.85 + 0.18 = 1.03, which the OFFENSIVE case raises to
        // 1.23 and 1.53. Reordering the enum constants therefore shifts these pitches.
        float pitch = 0.85F + (spell.ordinal() % 7) * 0.06F;
        // Each category adds its own offsets to the shared pitch so its two events sit apart; the
        // largest, +0.70 for HEALING, can reach 1.21 + 0.70 = 1.91.
        switch (spell.category()) {
            case OFFENSIVE -> {
                play(level, at, SoundEvents.BLAZE_SHOOT, 0.55F, pitch + 0.20F);
                play(level, at, SoundEvents.BEACON_POWER_SELECT, 0.40F, pitch + 0.50F);
            }
            case RESTRICTIVE -> {
                play(level, at, SoundEvents.CHAIN_PLACE, 0.80F, pitch);
                play(level, at, SoundEvents.ILLUSIONER_CAST_SPELL, 0.50F, pitch + 0.30F);
            }
            // MENTAL and ILLUSION share one sound pair.
            case MENTAL, ILLUSION -> {
                play(level, at, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.60F, pitch);
                play(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.50F, pitch + 0.40F);
            }
            case PROTECTIVE -> {
                play(level, at, SoundEvents.BEACON_ACTIVATE, 0.60F, pitch + 0.30F);
                play(level, at, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.70F, pitch);
            }
            case PORTAL -> {
                play(level, at, SoundEvents.ENDERMAN_TELEPORT, 0.70F, pitch);
                play(level, at, SoundEvents.PORTAL_TRIGGER, 0.25F, pitch + 0.60F);
            }
            case MOBILITY -> {
                play(level, at, SoundEvents.BREEZE_JUMP, 0.70F, pitch + 0.20F);
                play(level, at, SoundEvents.PHANTOM_FLAP, 0.40F, pitch + 0.60F);
            }
            case HEALING -> {
                play(level, at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.80F, pitch + 0.30F);
                play(level, at, SoundEvents.BEACON_POWER_SELECT, 0.40F, pitch + 0.70F);
            }
            case CONJURING -> {
                play(level, at, SoundEvents.EVOKER_PREPARE_SUMMON, 0.50F, pitch + 0.40F);
                play(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.60F, pitch);
            }
            case POWER_UP -> {
                play(level, at, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.60F, pitch + 0.30F);
                play(level, at, SoundEvents.BEACON_POWER_SELECT, 0.50F, pitch);
            }
            case ANTI_MAGIC -> {
                play(level, at, SoundEvents.BEACON_DEACTIVATE, 0.60F, pitch + 0.40F);
                play(level, at, SoundEvents.AMETHYST_BLOCK_BREAK, 0.60F, pitch);
            }
            case SENSORY -> {
                play(level, at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.60F, pitch);
                play(level, at, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.50F, pitch + 0.50F);
            }
            // Categories without a case fall back to a single enchanting-table sound.
            default -> {
                play(level, at, SoundEvents.ENCHANTMENT_TABLE_USE, 0.60F, pitch + 0.30F);
            }
        }
    }

    /** Impact sound of Dragonfist. */
    public static void dragonfistImpact(ServerLevel level, Vec3 at) {
        // Fixed volumes and pitches, independent of the cast table; the caller supplies the point
        // where the blow lands.
        play(level, at, SoundEvents.GENERIC_EXPLODE.value(), 0.68F, 1.3F);
        play(level, at, SoundEvents.IRON_GOLEM_ATTACK, 0.72F, 0.8F);
    }

    /** Soft landing sound of Featherdrop. */
    public static void featherdropLanding(ServerLevel level, Vec3 at) {
        // Covers only the landing; Featherdrop's cast sound comes from cast().
        play(level, at, SoundEvents.WOOL_FALL, 0.85F, 1.45F);
        play(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45F, 1.8F);
    }

    /**
     * Sole path to the level for every sound in this class, so changing the listener or sound
     * source here changes it for all spells.
     */
    private static void play(ServerLevel level, Vec3 at, SoundEvent event, float volume, float pitch) {
        // A null player excludes no one, so the caster hears the sound too; SoundSource.PLAYERS
        // ties its loudness to each client's players volume setting.
        level.playSound(null, at.x, at.y, at.z, event, SoundSource.PLAYERS, volume, pitch);
    }
}
