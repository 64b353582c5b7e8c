/*
 * Picks and casts spells for companion NPCs by scoring each candidate against the current combat
 * situation. A static table maps every SpellDefinition to a Profile of targeting, range and
 * urgency rules, built from catalog data and then replaced for selected spells. choose walks the
 * companion's active spell ids, drops those that can't be cast or would dip below the energy
 * reserve, and keeps the one with the highest positive score. targetFor then picks a target and
 * cast performs the spell, charging energy and starting the cooldown only after a confirmed
 * success. The Context record carries everything the scorer reads.
 */
package com.jalmerel.companion;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.HonorguardManager;
import com.jalmerel.spell.HyperstrideManager;
import com.jalmerel.spell.SpellCastAnimations;
import com.jalmerel.spell.SpellCatalog;
import com.jalmerel.spell.SpellCategory;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellSoundscape;
import com.jalmerel.spell.catalog.BuffManager;
import com.jalmerel.spell.catalog.RestraintManager;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Context-aware spell selection for companions.
 *
 * Every usable spell gets a tactical score; the highest score that passes safety/resource rules is chosen.
 */
public final class CompanionSpellAi {
    /**
     * Spells in this set are rejected by npcUsable even when the definition reports canNpcCast, so
     * choose never selects them.
     */
    private static final Set<SpellDefinition> NOT_FOR_NPC = EnumSet.of(
            SpellDefinition.DRAGONFIST, SpellDefinition.EVERFIGHT, SpellDefinition.NEWLIFE,
            SpellDefinition.FEATHERDROP, SpellDefinition.TELEKINESIS, SpellDefinition.FARSLIP,
            SpellDefinition.FRIENDFACE, SpellDefinition.HIDESIGHT, SpellDefinition.BREAKSPELL,
            SpellDefinition.POWERSCAN, SpellDefinition.ARMORFORGE, SpellDefinition.OVERMODE,
            SpellDefinition.STRIKEMODE);

    /**
     * Members of this set still need enough energy to pass the check in cast, but cast never
     * deducts their cost afterwards.
     */
    private static final Set<SpellDefinition> ORIGINAL_PROJECTILES = EnumSet.of(
            SpellDefinition.BOLTFLARE, SpellDefinition.RAYPULSE, SpellDefinition.AUGERFROST,
            SpellDefinition.NULLCURSE, SpellDefinition.DARKWAVE, SpellDefinition.TOUCHRAM,
            SpellDefinition.DARKVOID);

    /**
     * Positional flags and bounds read by score; minRange and maxRange are compared with
     * enemyDistance only when requiresEnemy is true, so the zero ranges in self-cast overrides
     * have no effect there.
     */
    public record Profile(
            boolean requiresEnemy,
            boolean requiresAlly,
            boolean requiresInjuredTarget,
            boolean requiresShieldedEnemy,
            boolean requiresWater,
            boolean requiresGround,
            boolean requiresProjectile,
            boolean selfCastAllowed,
            boolean emergency,
            int energyPriority,
            double minRange,
            double maxRange,
            boolean mobility,
            boolean control) {
        /**
         * Derives default rules from catalog data: only healing spells require an injured target,
         * only protective and healing spells are emergencies (which lets choose ignore the energy
         * reserve), and the shielded, water, ground and projectile flags all start false.
         */
        static Profile of(SpellDefinition definition) {
            SpellCategory category = definition.category();
            SpellCatalog.TargetType target = definition.targetType();
            // && binds tighter than ||, so AREA spells count as enemy-targeted only when
            // offensive, while ENEMY and DIRECTION spells always do.
            boolean enemy = target == SpellCatalog.TargetType.ENEMY || target == SpellCatalog.TargetType.DIRECTION
                    || target == SpellCatalog.TargetType.AREA && definition.offensive();
            boolean ally = target == SpellCatalog.TargetType.ALLY;
            boolean self = target == SpellCatalog.TargetType.SELF;
            boolean healing = category == SpellCategory.HEALING;
            int energyPriority = healing ? 3 : category == SpellCategory.PROTECTIVE ? 2
                    : category == SpellCategory.RESTRICTIVE ? 2 : 1;
            double desired = definition.preferredRange();
            // Enemy-targeted spells get range 2 to max(preferredRange + 6, 10): a preferred range
            // of 8 gives 2 to 14, one of 2 gives 2 to 10; all other spells get 0 to 16.
            return new Profile(enemy, ally, healing, false, false, false, false,
                    self, category == SpellCategory.PROTECTIVE || category == SpellCategory.HEALING,
                    energyPriority, enemy ? 2.0D : 0.0D, enemy ? Math.max(desired + 6.0D, 10.0D) : 16.0D,
                    category == SpellCategory.MOBILITY,
                    category == SpellCategory.RESTRICTIVE || category == SpellCategory.MENTAL);
        }
    }

    /**
     * Every enum constant gets a default entry before any override runs, so override and profile
     * never meet a missing key.
     */
    private static final Map<SpellDefinition, Profile> PROFILES = new EnumMap<>(SpellDefinition.class);
    static {
        for (SpellDefinition definition : SpellDefinition.values()) PROFILES.put(definition, Profile.of(definition));
        // Arguments follow the Profile component order; SHIELDBREAKER needs a shielded enemy
        // between 2 and 18 blocks, and also gets a flat bonus in score.
        override(SpellDefinition.SHIELDBREAKER, p -> new Profile(true, false, false, true, false, false, false, false, false, 2, 2, 18, false, false));
        override(SpellDefinition.OCEANKIND, p -> new Profile(false, false, false, false, true, false, false, true, false, 1, 0, 0, true, false));
        // TARGETFIND only scores when another active spell is a projectile, and only against an
        // enemy 6 to 24 blocks away.
        override(SpellDefinition.TARGETFIND, p -> new Profile(true, false, false, false, false, false, true, false, false, 0, 6, 24, false, false));
        // Ground spells require the enemy to be standing on the ground, within 3 to 14 blocks.
        override(SpellDefinition.EARTHRIFT, p -> new Profile(true, false, false, false, false, true, false, false, false, 1, 3, 14, false, false));
        override(SpellDefinition.EARTHTIDE, p -> new Profile(true, false, false, false, false, true, false, false, false, 1, 3, 14, false, false));
        override(SpellDefinition.STONEBLADE, p -> new Profile(true, false, false, false, false, true, false, false, false, 1, 3, 12, false, false));
        // Self-buff overrides set selfCastAllowed and leave requiresEnemy false, so no distance
        // gate applies; HONORGUARD, ARMORBRAND and OVERSHIELD are also emergencies and may spend
        // into the reserve.
        override(SpellDefinition.HONORGUARD, p -> new Profile(false, false, false, false, false, false, false, true, true, 3, 0, 0, false, false));
        override(SpellDefinition.ARMORBRAND, p -> new Profile(false, false, false, false, false, false, false, true, true, 2, 0, 0, false, false));
        override(SpellDefinition.HYPERSTRIDE, p -> new Profile(false, false, false, false, false, false, false, true, false, 1, 0, 0, true, false));
        override(SpellDefinition.POWERSTRIDE, p -> new Profile(false, false, false, false, false, false, false, true, false, 0, 0, 0, true, false));
        override(SpellDefinition.GHOSTWALK, p -> new Profile(false, false, false, false, false, false, false, true, false, 0, 0, 0, true, false));
        // Touch spells are limited to melee range.
        override(SpellDefinition.VENOMHAND, p -> new Profile(false, false, false, false, false, false, false, true, false, 1, 0, 4, false, false));
        override(SpellDefinition.FIREBRAND, p -> new Profile(false, false, false, false, false, false, false, true, false, 1, 0, 4, false, false));
        override(SpellDefinition.IRONHAND, p -> new Profile(false, false, false, false, false, false, false, true, false, 1, 0, 4, false, false));
        override(SpellDefinition.STONEGLOVE, p -> new Profile(false, false, false, false, false, false, false, true, false, 1, 0, 4, false, false));
        // Unlike the other touch spells, THUNDERCUT requires an enemy, so it is gated to enemies
        // no further than 4 blocks.
        override(SpellDefinition.THUNDERCUT, p -> new Profile(true, false, false, false, false, false, false, false, false, 1, 0, 4, false, false));
        // Ally heals require an injured ally and count as emergencies.
        override(SpellDefinition.EVERHEAL, p -> new Profile(false, true, true, false, false, false, false, false, true, 3, 0, 12, false, false));
        override(SpellDefinition.CHANNELMIGHT, p -> new Profile(false, true, true, false, false, false, false, false, true, 3, 0, 10, false, false));
        override(SpellDefinition.OVERSHIELD, p -> new Profile(false, false, false, false, false, false, false, true, true, 3, 0, 0, false, false));
    }
    /**
     * The updater receives the default profile, but every shown override builds a fresh Profile
     * and ignores it.
     */
    private static void override(SpellDefinition definition, Function<Profile, Profile> updater) {
        PROFILES.put(definition, updater.apply(PROFILES.get(definition)));
    }

    private CompanionSpellAi() {}

    public static Profile profile(SpellDefinition definition) { return PROFILES.get(definition); }
    /**
     * A spell needs both the catalog flag and absence from NOT_FOR_NPC.
     */
    public static boolean npcUsable(SpellDefinition definition) { return definition.canNpcCast() && !NOT_FOR_NPC.contains(definition); }
    public static boolean isOriginalProjectile(SpellDefinition definition) { return ORIGINAL_PROJECTILES.contains(definition); }

    /**
     * Snapshot of one decision's situation supplied by the caller; score reads enemyDistance only
     * for profiles that require an enemy, after it has confirmed the enemy is non-null.
     */
    public record Context(
            ServerLevel level, SeekerNpcEntity npc, CompanionData data, SeekerData seeker,
            @Nullable LivingEntity enemy, @Nullable LivingEntity injuredAlly, @Nullable LivingEntity owner,
            boolean threatened, double enemyDistance, boolean enemyShielded,
            boolean enemyDangerous, boolean enemyFleeing, boolean inWater,
            boolean ownerShielded, boolean allyHealing, boolean escaping) {}

    /**
     * Returns null when no spell scores above zero; because the comparison is strict, ties keep
     * the earlier entry in activeSpells.
     */
    @Nullable public static SpellDefinition choose(Context context) {
        CompanionData data = context.data();
        SpellDefinition best = null;
        double bestScore = 0.0D;
        // Example: maxEnergy 100 and a reserve fraction of 0.20 give a reserve of 20, so with
        // energy 35 a non-emergency spell costing 20 is skipped (35 - 20 = 15 < 20) while an
        // emergency spell of the same cost is still scored.
        double reserve = context.seeker().maxEnergy() * reserveFraction(data);
        for (String id : data.activeSpells) {
            if (id == null) continue;
            SpellDefinition definition = SpellDefinition.byId(id).orElse(null);
            // Skips unknown ids, spells barred for NPCs, spells the seeker hasn't learned and
            // spells still cooling down.
            if (definition == null || !npcUsable(definition) || !context.seeker().hasLearnedSpell(definition.id()) || SeekerManager.remainingSpellCooldownGeneric(context.npc(), definition) > 0) continue;
            Profile profile = profile(definition);
            if (context.seeker().energy() < definition.energyCost()) continue;
            if (!profile.emergency() && context.seeker().energy() - definition.energyCost() < reserve) continue;
            double score = score(context, definition, profile);
            if (score > bestScore) { bestScore = score; best = definition; }
        }
        return best;
    }

    /**
     * Shifts the energy mode's base reserve by personality: with a base of 0.20, HOTHEADED keeps
     * 0.15 and CAUTIOUS or TACTICIAN keep 0.25; only the lower side is clamped, at zero.
     */
    public static double reserveFraction(CompanionData data) {
        double base = data.energyMode.reserve;
        return switch (data.personality) {
            case HOTHEADED -> Math.max(0.0D, base - 0.05D);
            case CAUTIOUS, TACTICIAN -> base + 0.05D;
            default -> base;
        };
    }

    /**
     * Applies hard gates first, each returning zero, then a category base score, a personality
     * multiplier and a low-energy discount; any non-positive base score ends the calculation at
     * zero.
     */
    private static double score(Context context, SpellDefinition definition, Profile profile) {
        CompanionData data = context.data();
        SeekerNpcEntity npc = context.npc();
        boolean passive = data.stance == CompanionData.Stance.PASSIVE;
        if (profile.requiresWater() && !context.inWater()) return 0.0D;
        // A passive stance suppresses every spell that needs an enemy.
        if (profile.requiresEnemy() && (context.enemy() == null || passive)) return 0.0D;
        if (profile.requiresShieldedEnemy() && !context.enemyShielded()) return 0.0D;
        if (profile.requiresAlly() && context.injuredAlly() == null) return 0.0D;
        if (profile.requiresProjectile() && !hasActiveProjectileSpell(context)) return 0.0D;
        if (profile.requiresGround() && (context.enemy() == null || !context.enemy().onGround())) return 0.0D;
        if (profile.requiresEnemy() && (context.enemyDistance() < profile.minRange() || context.enemyDistance() > profile.maxRange())) return 0.0D;
        // Offensive spells against a player go ahead only when the NPC accepts that player as a
        // combat target.
        if (definition.offensive() && context.enemy() instanceof Player && !npc.isValidCombatTarget(context.enemy())) return 0.0D;

        double score = 0.0D;
        SpellCategory category = definition.category();
        switch (category) {
            case OFFENSIVE -> {
                score = 10.0D;
                if (context.enemyDangerous()) score += 4.0D;
                // Melee-range offensives get +6 within 3.5 blocks; beyond that, even with the
                // danger and titan bonuses the score is at most 10 + 4 + 2 - 20 = -4, so the spell
                // is dropped.
                if (profile.maxRange() <= 4.0D) score += context.enemyDistance() <= 3.5D ? 6.0D : -20.0D;
                if (definition == SpellDefinition.SHIELDBREAKER) score += 12.0D;
                if (context.enemy() instanceof TitanEntity && definition.isProjectile()) score += 2.0D;
            }
            case RESTRICTIVE -> {
                score = context.enemyDangerous() ? 14.0D : context.enemyFleeing() ? 13.0D : 5.0D;
                // An enemy already held makes restraint pointless, so the score is cleared.
                if (context.enemy() != null && RestraintManager.isHeld(context.enemy())) score = 0.0D;
            }
            case MENTAL, ANTI_MAGIC -> {
                score = context.enemyDangerous() ? 9.0D : 4.0D;
                // Mental spells are scaled down against titans: 9 becomes 2.7.
                if (context.enemy() instanceof TitanEntity && category == SpellCategory.MENTAL) score *= 0.30D;
            }
            case PROTECTIVE -> {
                // No stacking: an active honorguard or an existing buff of this spell blocks the
                // protective spell.
                if (HonorguardManager.isActive(npc) || BuffManager.has(npc, definition)) return 0.0D;
                if (definition == SpellDefinition.OVERSHIELD && context.ownerShielded()) return 0.0D;
                // With no enemy and no threat the base is 0, and the low-health bonus below also
                // needs an enemy, so the spell is dropped.
                score = context.threatened() ? 12.0D : context.enemy() != null ? 4.0D : 0.0D;
                if (npc.getHealth() < npc.getMaxHealth() * 0.50F && context.enemy() != null) score += 8.0D;
            }
            case HEALING -> {
                if (context.allyHealing() || context.injuredAlly() == null) return 0.0D;
                // Scales with missing health: an ally at 5 of 20 health scores 6 + 0.75 * 20 = 21,
                // or 25 if that ally is the owner.
                score = 6.0D + (1.0F - context.injuredAlly().getHealth() / context.injuredAlly().getMaxHealth()) * 20.0D;
                if (context.injuredAlly() == context.owner()) score += 4.0D;
            }
            case MOBILITY -> {
                // Skipped while this buff or hyperstride is already running.
                if (BuffManager.has(npc, definition) || com.jalmerel.spell.HyperstrideManager.isActive(npc)) return 0.0D;
                // Priority runs escaping (11), closing on an enemy over 14 blocks away unless
                // passive (7), then catching up to a followed owner more than 20 blocks away,
                // since 400 is the squared distance (6).
                if (context.escaping()) score = 11.0D;
                else if (context.enemy() != null && context.enemyDistance() > 14.0D && !passive) score = 7.0D;
                else if (context.owner() != null && npc.distanceToSqr(context.owner()) > 400.0D && data.order == CompanionData.Order.FOLLOW) score = 6.0D;
                else score = 0.0D;
                // POWERSTRIDE is kept only for enemies at least 3 blocks higher, unless escaping.
                if (definition == SpellDefinition.POWERSTRIDE && context.enemy() != null && context.enemy().getY() - npc.getY() < 3.0D && !context.escaping()) score = 0.0D;
                // GHOSTWALK scores only when an enemy exists and navigation is stuck on a path
                // that isn't done.
                if (definition == SpellDefinition.GHOSTWALK && (context.enemy() == null || npc.getNavigation().isDone() || !npc.getNavigation().isStuck())) score = 0.0D;
            }
            case POWER_UP -> {
                if (BuffManager.has(npc, definition)) return 0.0D;
                // The danger bonus applies even without an enemy, giving 4.
                score = context.enemy() != null ? 6.0D : 0.0D;
                if (context.enemyDangerous()) score += 4.0D;
            }
            case SENSORY, ILLUSION, UTILITY, CONJURING, PORTAL -> {
                if (BuffManager.has(npc, definition)) return 0.0D;
                // Offensive spells of these categories score 5 and others 2 when an enemy exists;
                // TARGETFIND and the two summons below replace this, the summons depending only on
                // danger.
                score = context.enemy() != null && definition.offensive() ? 5.0D : context.enemy() != null ? 2.0D : 0.0D;
                if (definition == SpellDefinition.TARGETFIND) score = context.enemy() != null ? 6.0D : 0.0D;
                if (definition == SpellDefinition.FOG_MONSTER || definition == SpellDefinition.THOUGHTSPECTER) score = context.enemyDangerous() ? 8.0D : 0.0D;
            }
        }
        if (score <= 0.0D) return 0.0D;
        double personalityAdjusted = score;
        // The switch expression has no default, so it covers each personality value; for example a
        // HOTHEADED offensive score of 14 becomes 19.6.
        personalityAdjusted *= switch (data.personality) {
            case BRAVE -> category == SpellCategory.OFFENSIVE ? 1.15D : category == SpellCategory.PROTECTIVE ? 0.90D : 1.0D;
            case CAUTIOUS -> category == SpellCategory.PROTECTIVE || category == SpellCategory.MOBILITY ? 1.30D : category == SpellCategory.OFFENSIVE ? 0.85D : 1.0D;
            case SUPPORTIVE -> category == SpellCategory.HEALING || category == SpellCategory.PROTECTIVE || category == SpellCategory.RESTRICTIVE || category == SpellCategory.POWER_UP ? 1.40D : category == SpellCategory.OFFENSIVE ? 0.80D : 1.0D;
            case PROTECTOR -> category == SpellCategory.PROTECTIVE || category == SpellCategory.HEALING || category == SpellCategory.RESTRICTIVE ? 1.35D : 1.0D;
            case TACTICIAN -> category == SpellCategory.RESTRICTIVE || category == SpellCategory.ANTI_MAGIC || category == SpellCategory.MENTAL ? 1.30D : 1.0D;
            case HOTHEADED -> category == SpellCategory.OFFENSIVE ? 1.40D : category == SpellCategory.PROTECTIVE ? 0.70D : 1.0D;
        };
        // When energy runs low, expensive spells are scored down.
        if (context.seeker().energy() / Math.max(1.0D, context.seeker().maxEnergy()) < 0.40D) {
            // Below 40 percent energy the score drops by cost/60, capped at half: a cost of 15
            // multiplies by 0.75, any cost of 30 or more by 0.50; the max(1, ...) keeps a zero
            // maxEnergy from dividing by zero.
            personalityAdjusted *= 1.0D - Math.min(0.50D, definition.energyCost() / 60.0D);
        }
        return personalityAdjusted;
    }

    /**
     * Only checks that some active id resolves to a projectile; learning, cooldown and energy of
     * that projectile are not considered, and TARGETFIND is excluded so it can't satisfy its own
     * requirement.
     */
    private static boolean hasActiveProjectileSpell(Context context) {
        for (String id : context.data().activeSpells) {
            SpellDefinition definition = id == null ? null : SpellDefinition.byId(id).orElse(null);
            if (definition != null && definition != SpellDefinition.TARGETFIND && definition.isProjectile()) return true;
        }
        return false;
    }

    /**
     * Ally-requiring spells target the injured ally; every other spell gets the enemy, which may
     * be null.
     */
    @Nullable public static LivingEntity targetFor(Context context, SpellDefinition definition) {
        Profile profile = profile(definition);
        if (profile.requiresAlly()) return context.injuredAlly();
        if (profile.requiresEnemy() || definition.offensive()) return context.enemy();
        return context.enemy();
    }

    /**
     * Silence, cooldown and energy are checked before anything is cast, and energy, cooldown and
     * breakCover are applied only after a confirmed cast, so a failed attempt costs nothing.
     */
    public static boolean cast(ServerLevel level, SeekerNpcEntity npc, SpellDefinition definition, @Nullable LivingEntity target) {
        if (com.jalmerel.spell.catalog.BuffManager.hasFlag(npc, com.jalmerel.spell.catalog.BuffManager.Flag.SILENCED)) return false;
        if (SeekerManager.remainingSpellCooldownGeneric(npc, definition) > 0) return false;
        boolean consumeEnergy = !isOriginalProjectile(definition);
        if (!SeekerManager.hasEnergy(npc, definition.energyCost())) return false;
        boolean cast;
        switch (definition) {
            case HONORGUARD -> { cast = npc.activateNpcHonorguard(100); if (cast) SpellCastAnimations.visual(npc, definition); }
            // Success is read back from HyperstrideManager after activation rather than taken from
            // a return value.
            case HYPERSTRIDE -> { HyperstrideManager.activate(npc, 160); cast = HyperstrideManager.isActive(npc); if (cast) { SpellSoundscape.cast(level, npc, definition); SpellCastAnimations.visual(npc, definition); } }
            default -> {
                // Non-offensive spells without a target fall back to the NPC itself; offensive
                // ones fail instead.
                LivingEntity safeTarget = target != null ? target : npc;
                if (definition.offensive() && target == null) return false;
                cast = npc.castNpcSpell(level, safeTarget, definition);
            }
        }
        if (!cast) return false;
        if (consumeEnergy) SeekerManager.consumeEnergy(npc, definition.energyCost());
        SeekerManager.startSpellCooldownGeneric(npc, definition);
        // Offensive casts call BuffManager.breakCover on the NPC.
        if (definition.offensive()) com.jalmerel.spell.catalog.BuffManager.breakCover(npc);
        return true;
    }
}
