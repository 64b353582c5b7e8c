/*
 * Enumerates the kinds of events a bonding feat can count, each tagged at construction with a
 * boolean: the first 28 constants are true and the rest false. descriptionKey derives a
 * translation key from the constant name. BondingStore chooses a record's mastery or trust slot
 * from the feat's own flag, not this one, so a trust feat may use a true type, such as MINDRONE's
 * ASSISTS.
 */
package com.jalmerel.titan.bond;

import java.util.Locale;

public enum FeatType {
   DEFEAT_TITANS(true),
   DEFEAT_SEEKERS(true),
   DEFEAT_ELITES(true),
   DEFEAT_STRONGER(true),
   DEFEAT_MOBS(true),
   MULTI_DEFEAT(true),
   NIGHT_VICTORIES(true),
   NETHER_VICTORIES(true),
   LOW_HEALTH_VICTORIES(true),
   FLAWLESS_VICTORIES(true),
   DAMAGE_DEALT(true),
   HEAVY_BLOWS(true),
   ABILITY_SUCCESS(true),
   ENCOUNTER_VICTORIES(true),
   MELEE_VICTORIES(true),
   BLOCKS(true),
   ABSORBED_HITS(true),
   AMBUSHES(true),
   AIRBORNE_VICTORIES(true),
   AERIAL_STRIKES(true),
   ASSISTS(true),
   SPECIAL_ATTACK_ENCOUNTERS(true),
   MIXED_ENCOUNTERS(true),
   POWERFUL_DEFEATS(true),
   SIMULTANEOUS_CONTROL(true),
   HINDERED_ENEMIES(true),
   HITS_LANDED(true),
   ENGAGEMENTS(true),
   PROTECT_SEEKER(false),
   LAST_STAND_GUARD(false),
   COORDINATED(false),
   AVENGE_SEEKER(false),
   SIDE_BY_SIDE(false),
   BIOMES(false),
   SITES(false),
   MISSIONS(false),
   JOURNEY(false),
   GUARDED_VICTORIES(false),
   GUARDED_TITAN_VICTORIES(false),
   COORDINATED_TITANS(false),
   COORDINATED_MAJOR(false),
   COORDINATED_POWERFUL(false),
   COORDINATED_BOSS(false),
   SYNCHRONIZED_STRIKES(false),
   PROTECT_FROM_SEEKERS(false),
   PROTECT_FROM_TITANS(false),
   SEEKER_UNHARMED_VICTORIES(false),
   UNTOUCHED_VICTORIES(false),
   SEEKER_FORCE_VICTORIES(false),
   HARD_VICTORIES_TOGETHER(false),
   TITAN_VICTORIES_TOGETHER(false),
   STORM_VICTORIES(false),
   CONTROL_VICTORIES(false),
   HINDERED_VICTORIES(false),
   CARRIED_SITES(false);

   private final boolean mastery;

   private FeatType(boolean mastery) {
      this.mastery = mastery;
   }

   public boolean mastery() {
      return this.mastery;
   }

   public String descriptionKey() {
      // Locale.ROOT keeps the lowercasing independent of the default locale; HEAVY_BLOWS gives
      // "bond.huntik.feat_type.heavy_blows".
      return "bond.huntik.feat_type." + this.name().toLowerCase(Locale.ROOT);
   }
}
