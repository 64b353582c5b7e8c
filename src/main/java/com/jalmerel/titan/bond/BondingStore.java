/*
 * Static helpers that read and update a BondRecord's mastery and trust slots and its exploration
 * and damage counters. align resets a slot when the profile's feat id differs from the stored one.
 * current tells whether a feat is the one a slot now tracks, which addFeat itself never checks.
 * Carry fields kept in the record hold remainders between calls so small gains add up.
 */
package com.jalmerel.titan.bond;

public final class BondingStore {
   private BondingStore() {
   }

   // Resets progress for any feat whose id no longer matches the profile.
   public static void align(BondRecord record, BondingProfile profile) {
      if (!record.masteryId.equals(profile.mastery().id())) {
         record.masteryId = profile.mastery().id();
         record.masteryProgress = 0;
         record.masteryDone = false;
      }

      if (!record.trustId.equals(profile.trust().id())) {
         record.trustId = profile.trust().id();
         record.trustProgress = 0;
         record.trustDone = false;
      }
   }

   public static boolean current(BondRecord record, BondingFeat feat) {
      return (feat.mastery() ? record.masteryId : record.trustId).equals(feat.id());
   }

   // Returns true only when this call completes the feat.
   public static boolean addFeat(BondRecord record, BondingFeat feat, int amount) {
      // Negative amounts are ignored. The sum is taken in long and clamped to the target, so
      // progress never overflows or exceeds the target. With target 5, progress 3 and amount 4,
      // progress becomes 5 and the slot is marked done, and later calls return false. An amount of
      // 0 can still complete a feat whose target was already reached but whose extra condition was
      // not.
      if (amount < 0) {
         return false;
      } else if (feat.mastery()) {
         if (record.masteryDone) {
            return false;
         } else {
            record.masteryProgress = (int)Math.min(feat.target(), (long)record.masteryProgress + (long)amount);
            if (record.masteryProgress >= feat.target() && extraMet(record, feat)) {
               record.masteryDone = true;
               return true;
            } else {
               return false;
            }
         }
      } else if (record.trustDone) {
         return false;
      } else {
         record.trustProgress = (int)Math.min(feat.target(), (long)record.trustProgress + (long)amount);
         if (record.trustProgress >= feat.target() && extraMet(record, feat)) {
            record.trustDone = true;
            return true;
         } else {
            return false;
         }
      }
   }

   // Journey feats additionally require a number of distinct carried biomes.
   static boolean extraMet(BondRecord record, BondingFeat feat) {
      // A JOURNEY feat with target 24 and extra 3 stays open at progress 24 while two carried
      // biomes are recorded. It completes on the next addFeat call after a third is added.
      return feat.extra() <= 0 || feat.type() != FeatType.JOURNEY || record.carriedBiomes.size() >= feat.extra();
   }

   public static boolean carriedBiome(BondRecord record, String biome) {
      return BondRecord.addCapped(record.carriedBiomes, biome, BondRecord.MAX_BIOMES);
   }

   public static int carriedBiomes(BondRecord record) {
      return record.carriedBiomes.size();
   }

   public static boolean discoverBiome(BondRecord record, String biome) {
      return BondRecord.addCapped(record.biomes, biome, BondRecord.MAX_BIOMES);
   }

   public static boolean discoverSite(BondRecord record, String site) {
      return BondRecord.addCapped(record.sites, site, BondRecord.MAX_SITES);
   }

   // Every three new regions count as one journey point; -1 if the region was already known or the cap is reached.
   public static int journeyArea(BondRecord record, long region) {
      if (!BondRecord.addCapped(record.regions, region, BondRecord.MAX_REGIONS)) {
         return -1;
      } else {
         record.journeyCarry++;
         // With journeyCarry at 2, this region brings it to 3, which returns 1 point and leaves a
         // carry of 0. A first region starting from a carry of 0 returns 0.
         int points = record.journeyCarry / 3;
         record.journeyCarry %= 3;
         return points;
      }
   }

   // Accumulates damage and returns how many whole units of the given size were reached, keeping the remainder.
   public static int carryDamage(BondRecord record, float damage, float unit) {
      // The negated comparisons also reject NaN, and any nonpositive input adds nothing to the
      // carry.
      if (!(damage > 0.0F) || !(unit > 0.0F)) {
         return 0;
      } else {
         record.damageCarry += damage;
         // With a carry of 1.0, damage 7.5 and unit 3, the total 8.5 gives 2 units and leaves 2.5
         // stored for the next call.
         int units = (int)(record.damageCarry / unit);
         record.damageCarry = record.damageCarry - (float)units * unit;
         return units;
      }
   }

   public static int progress(BondRecord record, BondingFeat feat) {
      return feat.mastery() ? record.masteryProgress : record.trustProgress;
   }

   public static boolean remember(BondRecord record, String key, long time) {
      return record.remember(key, time);
   }
}
