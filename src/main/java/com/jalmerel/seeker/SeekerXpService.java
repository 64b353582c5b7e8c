package com.jalmerel.seeker;

import com.jalmerel.atlantis.AtlantisEvents;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerFaction;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.gremlow.GremlowSwarm;
import com.jalmerel.titan.summon.DependentSummon;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Kill valuation and kill credit.
 *
 * <ul>
 *   <li>Hostile Seeker NPCs: flat values from {@link XpConfig}, scaled by
 *       {@link SeekerTier}; neutral, hero-alliance and non-hostile-faction
 *       NPCs give nothing.</li>
 *   <li>Titans: {@code maxHealth / titanDivisor} where maxHealth is the
 *       definition's base max health when known.</li>
 *   <li>Players: {@code playerMaxHealth / titanDivisor}.</li>
 *   <li>Hostile mobs: {@link SeekerProgression#mobXpForMaxHealth} with the mob divisor.</li>
 * </ul>
 *
 * <p>Owned entities (other than Titans), Titans owned by untiered Seekers,
 * Gremlow copies, dependent summons and admin-spawned bodies are never rewarded.</p>
 */
public final class SeekerXpService {
    /** Tier of a Seeker NPC body. */
    public enum SeekerTier { NONE, NORMAL, ELITE, BOSS }

    private SeekerXpService() {
    }

    // ---- formulas -------------------------------------------------------------

    public static int calculateTitanSeekerXp(TitanEntity titan) {
        return SeekerProgression.titanXpForMaxHealth(titan.definition() != null
                ? titan.definition().maxHealth() : titan.getMaxHealth(), XpConfig.titanDivisor());
    }

    public static int calculateMobSeekerXp(LivingEntity mob) {
        return SeekerProgression.mobXpForMaxHealth(mob.getMaxHealth(), XpConfig.mobDivisor());
    }

    // ---- Seeker tiers ---------------------------------------------------------

    /**
     * The NPC-Seeker XP table. NONE for a missing or non-hostile faction, for
     * bodies flagged neutral or hero-ally, and for the roles listed as NONE below.
     */
    public static SeekerTier seekerTier(SeekerNpcEntity.NpcRole role,
            @Nullable SeekerFaction faction, boolean neutral, boolean heroAlly) {
        if (faction == null || !faction.hostile() || neutral || heroAlly) return SeekerTier.NONE;
        // The switch has no default, so a new NpcRole value fails compilation until it is placed
        // in a tier.
        return switch (role) {
            // Never on the kill-XP table.
            case SOPHIE, ZALIA_MOON, LOK_LAMBERT, SCARLET_BYRNE, DEN_FEARS,
                    VILLAGE_PROTECTOR, AMAZON_WARRIOR, HIPPOLYTA -> SeekerTier.NONE;
            // Boss-tier Seekers.
            case RASSIMOV, SHAUNA, WIND, PROFESSOR, KIEL, GRIER -> SeekerTier.BOSS;
            // Elite-tier Seekers.
            case ENFORCER_SUIT, PHARAOH_SUIT, BONELASHER_SUIT,
                    CASTERWILL_HUNTER, KLAUS, TANTRAS, HARRISON_FEARS -> SeekerTier.ELITE;
            // Ordinary Seekers.
            case STANDARD, ORGANIZATION_SUIT, DESERT_SEEKER, THOR_GUARDIAN -> SeekerTier.NORMAL;
            // These sit apart from the other elite roles but map to the same tier.
            case THOR_ELDER, THOR_SUIT -> SeekerTier.ELITE;
        };
    }

    public static int defaultSeekerXp(SeekerTier tier) {
        return switch (tier) {
            case NONE -> 0;
            case NORMAL -> XpConfig.DEFAULT_NORMAL_SEEKER_XP;
            case ELITE -> XpConfig.DEFAULT_ELITE_SEEKER_XP;
            case BOSS -> XpConfig.DEFAULT_BOSS_SEEKER_XP;
        };
    }

    public static SeekerTier seekerTier(SeekerNpcEntity npc) {
        return seekerTier(npc.npcRole(), npc.faction(), npc.isNeutralToPlayers(), npc.isHeroAllianceMember());
    }

    // ---- gating ----------------------------------------------------------------

    /**
     * True when this mob was created by a spawn egg, dispenser or command (or is
     * a Seeker NPC / Titan from a spawner) and {@link XpConfig#spawnedEntityXp}
     * is off.
     */
    public static boolean adminSpawned(LivingEntity entity) {
        // With spawnedEntityXp on, nothing counts as admin-spawned. Entities that are not a Mob
        // never do.
        if (!(entity instanceof Mob mob) || XpConfig.spawnedEntityXp()) return false;
        MobSpawnType type = mob.getSpawnType();
        return type == MobSpawnType.SPAWN_EGG
                || type == MobSpawnType.DISPENSER
                || type == MobSpawnType.COMMAND
                // Spawner mobs only count for Seeker NPCs and Titans; other
                // spawner mobs still pay out.
                || (type == MobSpawnType.SPAWNER
                        && (mob instanceof SeekerNpcEntity || mob instanceof TitanEntity));
    }

    /**
     * The kill-XP decision. Returns the XP a death grants, or 0. Does not
     * handle credit resolution or repeat-kill cooldowns.
     */
    public static int xpFor(LivingEntity victim) {
        // The order matters: actors and dependent summons pay nothing even when they are players
        // or Titans, and the admin-spawn check after the player branch never applies to players.
        if (AtlantisEvents.isActor(victim)) return 0;
        if (victim instanceof DependentSummon) return 0;
        if (victim instanceof Player player) {
            // Creative/spectator bodies never reward.
            if (player.isCreative() || player.isSpectator()) return 0;
            return SeekerProgression.titanXpForMaxHealth(
                    player.getMaxHealth(), XpConfig.titanDivisor());
        }
        if (adminSpawned(victim)) return 0;
        if (victim instanceof SeekerNpcEntity seeker) {
            // A configured value of 0 turns off a tier without changing its tier.
            return XpConfig.seekerXp(seekerTier(seeker)); // NONE → 0
        }
        if (victim instanceof TitanEntity titan) {
            if (GremlowSwarm.isCopy(titan)) return 0;
            // Titans owned by an untiered Seeker give nothing; unowned Titans still reward.
            if (titan.getOwner() instanceof SeekerNpcEntity owner
                    && seekerTier(owner) == SeekerTier.NONE) return 0;
            return calculateTitanSeekerXp(titan);
        }
        // This comes after the Titan branch, so owned Titans still reach the Titan formula. Any
        // other tamed or owned entity pays 0 even when it is hostile.
        if (victim instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) return 0;
        if (victim instanceof Enemy) return calculateMobSeekerXp(victim);
        return 0; // non-hostile mobs: nothing
    }

    /** The reason tagged onto this victim's XP grant. */
    @Nullable
    public static Component reasonFor(LivingEntity victim) {
        if (victim instanceof SeekerNpcEntity seeker) {
            return switch (seekerTier(seeker)) {
                // A NONE-tier Seeker pays 0 XP, so the null reason only matters for a caller that
                // grants anyway.
                case NONE -> null;
                case NORMAL -> Component.translatable("message.huntik.xp_reason.seeker");
                case ELITE -> Component.translatable("message.huntik.xp_reason.elite_seeker");
                case BOSS -> Component.translatable("message.huntik.xp_reason.boss_seeker");
            };
        }
        if (victim instanceof TitanEntity) return Component.translatable("message.huntik.xp_reason.titan");
        // Player kills reuse the ordinary Seeker reason.
        if (victim instanceof Player) return Component.translatable("message.huntik.xp_reason.seeker");
        return null;
    }

    // ---- credit resolution --------------------------------------------------

    /**
     * The player to credit, or null. Tries the source's entity, its direct
     * entity, the victim's kill credit and finally the recent contact hitter.
     */
    @Nullable
    public static ServerPlayer creditedSeeker(DamageSource source, LivingEntity victim) {
        // The attacker is tried before the direct entity, so a player who fires a projectile is
        // credited through getEntity and the projectile path is only a fallback.
        ServerPlayer credited = resolve(source.getEntity(), victim.getServer());
        if (credited == null) credited = resolve(source.getDirectEntity(), victim.getServer());
        if (credited == null) credited = resolve(victim.getKillCredit(), victim.getServer());
        // Contact credit: the entity that hit the victim within the last few seconds.
        if (credited == null) credited = resolve(SeekerXpEvents.recentContactHitter(victim), victim.getServer());
        return credited;
    }

    @Nullable
    private static ServerPlayer resolve(@Nullable Entity entity, @Nullable MinecraftServer server) {
        if (entity instanceof ServerPlayer player) return player;
        // Without a server, only a ServerPlayer passed in directly can be credited, since owner
        // lookup needs the player list.
        if (server == null) return null;
        // This recurses through nested owners, such as an arrow shot by an owned mob, until it
        // reaches a player or fails.
        if (entity instanceof Projectile projectile) return resolve(projectile.getOwner(), server);
        // Kills by a controlled Titan credit nobody.
        if (entity instanceof TitanEntity titan && TitanControl.controlled(titan)) return null;
        if (entity instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) {
            // Owned entities credit their owner, if online.
            return server.getPlayerList().getPlayer(ownable.getOwnerUUID());
        }
        return null;
    }
}
