/*
 * Maps each TitanDefinition to a BondingProfile that holds a role, a mastery feat and a trust
 * feat. The static block fills an EnumMap once when the class initializes, mostly through
 * register, which builds both feats for a titan from ids, feat types and targets. profile reads
 * that map. For a titan with no entry it builds a default profile on the spot and does not store
 * it, so has and size reflect only what the static block put in. abilityTracked is a separate
 * hard-coded list that never reads the map.
 */
package com.jalmerel.titan.bond;

import com.jalmerel.titan.TitanDefinition;

import java.util.EnumMap;
import java.util.Map;

public final class BondingRegistry {
   /**
    * Static initializers run in textual order, so this map exists before the static block below
    * calls register. It is written only during class initialization, and EnumMap iterates in the
    * enum's declaration order, not insertion order.
    */
   private static final Map<TitanDefinition, BondingProfile> PROFILES = new EnumMap<>(TitanDefinition.class);

   private BondingRegistry() {
   }

   /**
    * Both feats take the titan's id as their second argument. true marks the first feat as mastery
    * and false marks the second as trust, and the last argument is always 0. Registering one titan
    * twice replaces the earlier profile, because put overwrites.
    */
   private static void register(TitanDefinition definition, BondingRole role, String masteryId, FeatType masteryType, int masteryTarget, String trustId, FeatType trustType, int trustTarget) {
      PROFILES.put(definition, new BondingProfile(definition, role, new BondingFeat(masteryId, definition.id(), true, masteryType, masteryTarget, 0), new BondingFeat(trustId, definition.id(), false, trustType, trustTarget, 0)));
   }

   // Titans without a registered profile get a generic warrior profile.
   public static BondingProfile profile(TitanDefinition definition) {
      // The default is rebuilt on every miss and never put into the map. For a titan whose id is
      // "x" it holds "x_victories" (DEFEAT_TITANS, target 5) and "x_side_by_side" (SIDE_BY_SIDE,
      // target 20), both with 0 as the last argument.
      BondingProfile profile = PROFILES.get(definition);
      return profile != null ? profile : new BondingProfile(definition, BondingRole.WARRIOR, new BondingFeat(definition.id() + "_victories", definition.id(), true, FeatType.DEFEAT_TITANS, 5, 0), new BondingFeat(definition.id() + "_side_by_side", definition.id(), false, FeatType.SIDE_BY_SIDE, 20, 0));
   }

   /**
    * True only for titans the static block stored, so it tells a registered profile apart from the
    * fallback that profile builds.
    */
   public static boolean has(TitanDefinition definition) {
      return PROFILES.containsKey(definition);
   }

   /**
    * Counts stored entries only: 53 register calls plus the direct KIPPERIN put give 54. Titans
    * served by the fallback are not counted.
    */
   public static int size() {
      return PROFILES.size();
   }

   /**
    * Answers from the fixed case list below, not from PROFILES. Every titan registered with an
    * ABILITY_SUCCESS mastery feat is listed, but so are some with other mastery types, such as
    * YMIR with DEFEAT_TITANS. A null argument throws NullPointerException from the enum switch.
    */
   public static boolean abilityTracked(TitanDefinition definition) {
      switch (definition) {
         case GAREON, ANUBIAN, DENDRAS, ARAKNOS, LINDORM, BRAHE, YMIR, BASELAIRD, ADAMASTOR, BEHEMOTH, FENRIS, MEDUSA -> {
            return true;
         }
         default -> {
            return false;
         }
      }
   }

   static {
      // After the titan, the arguments are role, mastery id, type and target, then trust id, type
      // and target. Here FREELANCER's mastery counts PROTECT_SEEKER up to 5 and its trust counts
      // GUARDED_TITAN_VICTORIES up to 3.
      register(TitanDefinition.FREELANCER, BondingRole.GUARDIAN, "freelancer_protect", FeatType.PROTECT_SEEKER, 5, "freelancer_defensive_victory", FeatType.GUARDED_TITAN_VICTORIES, 3);
      register(TitanDefinition.MARAUDER, BondingRole.WARRIOR, "marauder_close_combat", FeatType.MELEE_VICTORIES, 8, "marauder_coordinated", FeatType.COORDINATED_TITANS, 3);
      register(TitanDefinition.SABRIEL, BondingRole.GUARDIAN, "sabriel_aegis", FeatType.ABSORBED_HITS, 10, "sabriel_seeker_guard", FeatType.PROTECT_FROM_SEEKERS, 3);
      register(TitanDefinition.CALIBAN, BondingRole.WARRIOR, "caliban_titan_slayer", FeatType.DEFEAT_TITANS, 5, "caliban_mirror", FeatType.SYNCHRONIZED_STRIKES, 10);
      register(TitanDefinition.KILTHANE, BondingRole.WARRIOR, "kilthane_close_combat", FeatType.MELEE_VICTORIES, 5, "kilthane_assisted", FeatType.COORDINATED_TITANS, 3);
      register(TitanDefinition.VIGILANTE, BondingRole.ASSASSIN, "vigilante_ambush", FeatType.AMBUSHES, 5, "vigilante_vigil", FeatType.SEEKER_UNHARMED_VICTORIES, 3);
      register(TitanDefinition.UNDERGOLEM, BondingRole.GUARDIAN, "undergolem_absorb", FeatType.ABSORBED_HITS, 15, "undergolem_titan_defense", FeatType.PROTECT_FROM_TITANS, 3);
      register(TitanDefinition.REDCAP, BondingRole.WARRIOR, "redcap_fury", FeatType.ENCOUNTER_VICTORIES, 8, "redcap_seeker_wars", FeatType.SEEKER_FORCE_VICTORIES, 3);
      register(TitanDefinition.HARLEKIN, BondingRole.ASSASSIN, "harlekin_untouchable", FeatType.FLAWLESS_VICTORIES, 5, "harlekin_duet", FeatType.COORDINATED_MAJOR, 3);
      register(TitanDefinition.GAREON, BondingRole.ASSASSIN, "gareon_ambush", FeatType.ABILITY_SUCCESS, 5, "gareon_unseen", FeatType.UNTOUCHED_VICTORIES, 3);
      register(TitanDefinition.METAGOLEM, BondingRole.GUARDIAN, "metagolem_absorb", FeatType.ABSORBED_HITS, 15, "metagolem_titan_guard", FeatType.GUARDED_TITAN_VICTORIES, 3);
      register(TitanDefinition.ICARUS, BondingRole.WARRIOR, "icarus_skyhunter", FeatType.AIRBORNE_VICTORIES, 5, "icarus_aerial_guard", FeatType.PROTECT_SEEKER, 3);
      register(TitanDefinition.STRIX, BondingRole.SCOUT, "strix_aerial", FeatType.AERIAL_STRIKES, 5, "strix_scouting", FeatType.SITES, 3);
      register(TitanDefinition.SOLWING, BondingRole.SUPPORT, "solwing_support", FeatType.ASSISTS, 5, "solwing_horizons", FeatType.BIOMES, 3);
      register(TitanDefinition.ANTEDELUVIAN, BondingRole.WARRIOR, "antedeluvian_victories", FeatType.ENCOUNTER_VICTORIES, 5, "antedeluvian_endure", FeatType.HARD_VICTORIES_TOGETHER, 3);
      register(TitanDefinition.WARDEN, BondingRole.LEGENDARY, "warden_sonic", FeatType.SPECIAL_ATTACK_ENCOUNTERS, 10, "warden_protector", FeatType.GUARDED_VICTORIES, 3);
      register(TitanDefinition.ANUBIAN, BondingRole.GUARDIAN, "anubian_subdivision", FeatType.ABILITY_SUCCESS, 10, "anubian_hard_battles", FeatType.HARD_VICTORIES_TOGETHER, 3);
      register(TitanDefinition.PELLINORE, BondingRole.GUARDIAN, "pellinore_melee", FeatType.MELEE_VICTORIES, 5, "pellinore_titan_defense", FeatType.PROTECT_FROM_TITANS, 3);
      register(TitanDefinition.LINDORM, BondingRole.WARRIOR, "lindorm_spin", FeatType.MELEE_VICTORIES, 6, "lindorm_coordinated", FeatType.COORDINATED, 10);
      register(TitanDefinition.ENFORCER, BondingRole.WARRIOR, "enforcer_titan_hunter", FeatType.DEFEAT_TITANS, 6, "enforcer_rescue", FeatType.AVENGE_SEEKER, 3);
      register(TitanDefinition.JERICHO, BondingRole.WARRIOR, "jericho_grapple", FeatType.HINDERED_ENEMIES, 5, "jericho_seeker_wars", FeatType.SEEKER_FORCE_VICTORIES, 3);
      register(TitanDefinition.BRAHE, BondingRole.SORCERER, "brahe_arcane", FeatType.ABILITY_SUCCESS, 10, "brahe_sites", FeatType.SITES, 2);
      // A target of 1, as here and for both PENDRAGON feats, means a single counted event
      // completes the feat, since BondingStore marks a slot done once progress reaches the target.
      register(TitanDefinition.ARAKNOS, BondingRole.LEGENDARY, "araknos_supreme", FeatType.SIMULTANEOUS_CONTROL, 1, "araknos_control_victory", FeatType.CONTROL_VICTORIES, 3);
      register(TitanDefinition.DENDRAS, BondingRole.CONTROLLER, "dendras_control", FeatType.ABILITY_SUCCESS, 6, "dendras_puppet_victory", FeatType.CONTROL_VICTORIES, 4);
      register(TitanDefinition.PENDRAGON, BondingRole.LEGENDARY, "pendragon_titan_bane", FeatType.POWERFUL_DEFEATS, 1, "pendragon_together", FeatType.COORDINATED_POWERFUL, 1);
      register(TitanDefinition.QUETZALCOATL, BondingRole.LEGENDARY, "quetzalcoatl_sky", FeatType.AIRBORNE_VICTORIES, 6, "quetzalcoatl_dangers", FeatType.HARD_VICTORIES_TOGETHER, 4);
      // Put directly because register always passes 0 as the last feat argument, while KIPPERIN's
      // JOURNEY mastery feat passes 3 there. BondingStore.extraMet adds its carried-biome check
      // only for JOURNEY feats whose extra value is positive, so this feat also depends on carried
      // biomes, not just on reaching 24.
      PROFILES.put(TitanDefinition.KIPPERIN, new BondingProfile(TitanDefinition.KIPPERIN, BondingRole.TRANSPORT, new BondingFeat("kipperin_journey", "kipperin", true, FeatType.JOURNEY, 24, 3), new BondingFeat("kipperin_sites", "kipperin", false, FeatType.CARRIED_SITES, 2, 0)));
      register(TitanDefinition.IRON_GOLEM, BondingRole.GUARDIAN, "iron_golem_defend", FeatType.PROTECT_SEEKER, 10, "iron_golem_endure", FeatType.HARD_VICTORIES_TOGETHER, 2);
      register(TitanDefinition.MINDRONE, BondingRole.SORCERER, "mindrone_mind", FeatType.HINDERED_ENEMIES, 10, "mindrone_tactics", FeatType.ASSISTS, 3);
      register(TitanDefinition.YMIR, BondingRole.WARRIOR, "ymir_dangers", FeatType.DEFEAT_TITANS, 7, "ymir_titan_battles", FeatType.TITAN_VICTORIES_TOGETHER, 3);
      register(TitanDefinition.GREMLOW, BondingRole.SCOUT, "gremlow_swarm", FeatType.ENCOUNTER_VICTORIES, 6, "gremlow_guard", FeatType.PROTECT_SEEKER, 4);
      register(TitanDefinition.ADAMASTOR, BondingRole.LEGENDARY, "adamastor_storm", FeatType.ABILITY_SUCCESS, 7, "adamastor_rain", FeatType.STORM_VICTORIES, 3);
      register(TitanDefinition.BEHEMOTH, BondingRole.LEGENDARY, "behemoth_heavy", FeatType.HEAVY_BLOWS, 10, "behemoth_titans", FeatType.COORDINATED_POWERFUL, 3);
      register(TitanDefinition.HEARTHWARDEN, BondingRole.GUARDIAN, "hearthwarden_prevent", FeatType.PROTECT_SEEKER, 12, "hearthwarden_endure", FeatType.GUARDED_VICTORIES, 4);
      register(TitanDefinition.BASELAIRD, BondingRole.WARRIOR, "baselaird_titans", FeatType.DEFEAT_TITANS, 8, "baselaird_coordinated", FeatType.SYNCHRONIZED_STRIKES, 12);
      register(TitanDefinition.PALAMEDES, BondingRole.GUARDIAN, "palamedes_knight", FeatType.MELEE_VICTORIES, 7, "palamedes_protect", FeatType.GUARDED_VICTORIES, 5);
      register(TitanDefinition.BONELASHER, BondingRole.WARRIOR, "bonelasher_frenzy", FeatType.MULTI_DEFEAT, 3, "bonelasher_titans", FeatType.COORDINATED_TITANS, 4);
      register(TitanDefinition.SHAKRIT, BondingRole.WARRIOR, "shakrit_strikes", FeatType.HITS_LANDED, 10, "shakrit_coordinated", FeatType.COORDINATED, 3);
      register(TitanDefinition.VULCANA, BondingRole.SORCERER, "vulcana_elemental", FeatType.SPECIAL_ATTACK_ENCOUNTERS, 12, "vulcana_battles", FeatType.HARD_VICTORIES_TOGETHER, 5);
      register(TitanDefinition.TAO, BondingRole.LEGENDARY, "tao_harmony", FeatType.SPECIAL_ATTACK_ENCOUNTERS, 10, "tao_coordination", FeatType.COORDINATED_MAJOR, 4);
      register(TitanDefinition.CAVALIER, BondingRole.WARRIOR, "cavalier_duels", FeatType.MELEE_VICTORIES, 9, "cavalier_defense", FeatType.PROTECT_FROM_TITANS, 4);
      register(TitanDefinition.GYBOLG, BondingRole.WARRIOR, "gybolg_signature", FeatType.HEAVY_BLOWS, 12, "gybolg_battles", FeatType.HARD_VICTORIES_TOGETHER, 6);
      register(TitanDefinition.BREAKER, BondingRole.WARRIOR, "breaker_titans", FeatType.DEFEAT_TITANS, 9, "breaker_coordinated", FeatType.COORDINATED, 4);
      register(TitanDefinition.CONQUISTADOR, BondingRole.WARRIOR, "conquistador_melee", FeatType.MELEE_VICTORIES, 10, "conquistador_defense", FeatType.GUARDED_VICTORIES, 6);
      register(TitanDefinition.OVERLOS, BondingRole.LEGENDARY, "overlos_major", FeatType.POWERFUL_DEFEATS, 3, "overlos_trial", FeatType.COORDINATED_BOSS, 1);
      register(TitanDefinition.THORNMENT, BondingRole.CONTROLLER, "thornment_restrain", FeatType.HINDERED_ENEMIES, 12, "thornment_protect", FeatType.PROTECT_SEEKER, 6);
      register(TitanDefinition.KOPESH, BondingRole.WARRIOR, "kopesh_special", FeatType.SPECIAL_ATTACK_ENCOUNTERS, 10, "kopesh_coordinated", FeatType.COORDINATED, 5);
      register(TitanDefinition.DARK_PHARAOH, BondingRole.SORCERER, "dark_pharaoh_magic", FeatType.SPECIAL_ATTACK_ENCOUNTERS, 11, "dark_pharaoh_battles", FeatType.COORDINATED_MAJOR, 5);
      register(TitanDefinition.PSIKOFEN, BondingRole.CONTROLLER, "psikofen_disrupt", FeatType.HINDERED_ENEMIES, 11, "psikofen_overcome", FeatType.HINDERED_VICTORIES, 3);
      register(TitanDefinition.SEKHMET, BondingRole.WARRIOR, "sekhmet_victories", FeatType.ENCOUNTER_VICTORIES, 7, "sekhmet_powerful", FeatType.COORDINATED_POWERFUL, 2);
      register(TitanDefinition.SENTRY_TRICLOPS, BondingRole.GUARDIAN, "sentry_engage", FeatType.ENGAGEMENTS, 10, "sentry_protect", FeatType.GUARDED_VICTORIES, 7);
      register(TitanDefinition.HOPLITE, BondingRole.GUARDIAN, "hoplite_phalanx", FeatType.BLOCKS, 10, "hoplite_titan_guard", FeatType.PROTECT_FROM_TITANS, 5);
      register(TitanDefinition.FENRIS, BondingRole.WARRIOR, "fenris_unleash_fury", FeatType.ABILITY_SUCCESS, 10, "fenris_loyal_predator", FeatType.PROTECT_FROM_TITANS, 3);
      register(TitanDefinition.MEDUSA, BondingRole.SORCERER, "medusa_unblinking_gaze", FeatType.ABILITY_SUCCESS, 8, "medusa_gorgons_watch", FeatType.PROTECT_SEEKER, 3);
   }
}
