package com.jalmerel.titan.bond;

import com.jalmerel.atlantis.AtlantisEvents;
import com.jalmerel.companion.TitanBondProgress;
import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.seeker.SeekerXpService;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.gremlow.GremlowSwarm;
import com.jalmerel.titan.summon.DependentSummon;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Observes combat, effects, movement and missions and turns them into bond
 * points and feat progress.
 *
 * <p>All deduplication windows, rolling counters and caches are explicit and
 * bounded.
 */
@EventBusSubscriber(modid = "huntik")
public final class BondingEvents {
    // Leveling points.
    public static final int MOB = 2;
    public static final int TITAN = 20;
    public static final int SEEKER = 30;
    public static final int PROTECT = 10;
    /** Points for a successful ability use. */
    public static final int ABILITY = 8;
    public static final int COORDINATED = 10;
    public static final int BIOME = 10;
    public static final int SITE = 25;
    public static final int MISSION = 25;
    public static final int JOURNEY = 5;
    /** Damage needed per leveling point. */
    public static final float DAMAGE_PER_POINT = 25f;

    /**
     * Every feat type is listed as handled.
     */
    public static final Set<FeatType> HANDLED = Collections.unmodifiableSet(EnumSet.allOf(FeatType.class));

    // Cooldowns, in ticks.
    private static final long PROTECT_COOLDOWN = 100;
    private static final long ABILITY_POINTS_COOLDOWN = 600;
    private static final long ABILITY_FEAT_COOLDOWN = 100;
    private static final long ABILITY_TARGET_COOLDOWN = 6000;
    private static final long COORDINATED_COOLDOWN = 600;

    private static final long AVENGE_WINDOW = 200;
    private static final long MULTI_WINDOW = 300;
    private static final long MISSION_WINDOW = 12000;
    private static final long AMBUSH_WINDOW = 60;
    private static final long AFK_TICKS = 3600;
    private static final long SYNC_WINDOW = 40;
    private static final long GUARD_WINDOW = 1200;
    private static final long UNTOUCHED_WINDOW = 600;
    private static final long SEEKER_SAFE_WINDOW = 400;
    private static final long HINDER_WINDOW = 20;
    private static final int MISSION_DEEDS = 3;

    /** Range within which a seeker and their Titan count as present together. */
    private static final double SEEKER_RANGE = 48;
    /** Range for the "together" victory feats. */
    private static final double TOGETHER_RANGE = 16;

    /** Data key marking a Titan's ambush start. */
    private static final String AMBUSH_AT = "huntik:bond_ambush_at";

    private static final int REMEMBERED = 2048;
    private static <K, V> Map<K, V> bounded(boolean accessOrder) {
        return new LinkedHashMap<>(64, 0.75f, accessOrder) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Eviction fires once the map holds more than 2048 entries. Maps built with
                // accessOrder true drop the least recently used entry. The others drop the oldest
                // inserted one.
                return size() > REMEMBERED;
            }
        };
    }

    /**
     * One bond's share of a fight against one victim, with this engagement's
     * counters.
     */
    private static final class Contribution {
        final UUID titan;
        float damage;
        /** Damage already converted into leveling points. */
        float counted;
        /** Hits delivered. */
        int hits;
        /** Synchronized strikes inside the current engagement. */
        int syncs;
        long lastHitAt;
        /** Hit without a special move. */
        boolean melee;
        boolean special;
        boolean specialCounted;
        boolean mixedCounted;
        boolean aerial;
        /** The victim was hindered by this bond. */
        boolean hindered;

        Contribution(UUID titan) {
            this.titan = titan;
        }
    }

    /** Effort accumulated against one victim, keyed by victim id. */
    private static final class Encounter {
        final Map<String, Contribution> bonds = new HashMap<>();
        final Set<UUID> seekersHit = new HashSet<>();
        final Map<UUID, Long> seekerHitAt = new HashMap<>();
        float lastHealth = -1;
        /** Titan that most recently struck this victim. */
        UUID lastTitan;
        long lastTitanAt;
    }

    private static final Map<UUID, Encounter> ENCOUNTERS = bounded(false);
    /** Victims already rewarded. */
    private static final Set<UUID> DEFEATED = Collections.newSetFromMap(bounded(false));
    /** attacker uuid&#8594;[hurt seeker, tick]. */
    private static final Map<UUID, Object[]> HURT_SEEKER = bounded(false);
    /** attacker&#8594;bond&#8594;[titan, last-stand, titan-attacker, seeker-attacker]. */
    private static final Map<UUID, Map<String, Object[]>> PROTECTED = bounded(false);

    private static final Map<String, Long> COOLDOWNS = bounded(true);
    /** bond&#8594;[owner, deeds]. */
    private static final Map<String, Object[]> PARTICIPATION = bounded(true);
    private static final Map<String, Deque<Long>> RECENT_WINS = bounded(true);
    /** bond key&#8594;tick the Titan last guarded its owner. */
    private static final Map<String, Long> GUARDING = bounded(true);
    /** Titan uuid&#8594;tick last struck. */
    private static final Map<UUID, Long> TITAN_HURT = bounded(true);
    /** Seeker uuid&#8594;tick last hit for 4 or more damage. */
    private static final Map<UUID, Long> SEEKER_HURT = bounded(true);
    /**
     * These two maps are unbounded. Entries leave on logout and on server stop.
     */
    private static final Map<UUID, double[]> LAST_POS = new HashMap<>();
    private static final Map<UUID, Long> LAST_ACTIVE = new HashMap<>();

    private BondingEvents() {}

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ENCOUNTERS.clear();
        DEFEATED.clear();
        HURT_SEEKER.clear();
        PROTECTED.clear();
        COOLDOWNS.clear();
        PARTICIPATION.clear();
        RECENT_WINS.clear();
        GUARDING.clear();
        TITAN_HURT.clear();
        SEEKER_HURT.clear();
        LAST_POS.clear();
        LAST_ACTIVE.clear();
    }

    // --- Eligibility ---------------------------------------------------------

    /**
     * The Titan actually responsible for an act: the Titan itself or its
     * projectile's shooter. Controlled Titans are never credited.
     */
    @Nullable
    static TitanEntity titanOf(@Nullable Entity entity) {
        TitanEntity titan = null;
        if (entity instanceof TitanEntity direct) {
            titan = direct;
        } else if (entity instanceof Projectile projectile
            && projectile.getOwner() instanceof TitanEntity shooter) {
            titan = shooter;
        }
        // Control is checked on the Titan itself, before it is mapped to the swarm anchor.
        if (titan == null || TitanControl.controlled(titan)) return null;
        // Gremlow copies merge their credit down to the anchor.
        return GremlowSwarm.anchor(titan);
    }

    /**
     * The bond of a Titan that can earn progress: server side, not a guardian,
     * not controlled, with a living owner and not yet powerbonded.
     */
    @Nullable
    static TitanBondProgress.Bond earning(@Nullable TitanEntity titan) {
        if (titan == null || titan.level().isClientSide || titan.isGuardian()
            || TitanControl.controlled(titan)) return null;
        TitanBondProgress.Bond bond = TitanBondProgress.bond(titan);
        if (bond == null || !bond.owner().isAlive()
            || bond.data().isPowerbonded(bond.key())) return null;
        return bond;
    }

    /** An encounter only counts while both actors are in the same world and
     *  close, and a player owner has been active within the AFK window. */
    static boolean seekerPresent(TitanBondProgress.Bond bond) {
        LivingEntity titan = bond.entity();
        LivingEntity owner = bond.owner();
        if (titan != null && (owner.level() != titan.level()
            || owner.distanceToSqr(titan) > SEEKER_RANGE * SEEKER_RANGE)) {
            return false;
        }
        if (owner instanceof ServerPlayer player) {
            Long seen = LAST_ACTIVE.get(player.getUUID());
            // A player with no activity stamp counts as absent.
            return seen != null
                && player.level().getGameTime() - seen <= AFK_TICKS;
        }
        return true;
    }

    /**
     * Whether a target is a valid opponent for this bond: not an actor, not
     * the owner, the Titan or anyone allied to either, and of a rewarded kind.
     */
    static boolean opponent(LivingEntity target, TitanBondProgress.Bond bond) {
        if (AtlantisEvents.isActor(target)) return false;
        LivingEntity owner = bond.owner();
        if (target == owner) return false;
        if (bond.entity() != null && (target == bond.entity()
            || target.isAlliedTo(bond.entity()) || bond.entity().isAlliedTo(target))) return false;
        if (target.isAlliedTo(owner) || owner.isAlliedTo(target)) return false;
        return kind(target) != Kind.NONE;
    }

    enum Kind { NONE, MOB, TITAN, SEEKER }

    static Kind kind(LivingEntity target) {
        // Summons and admin spawns never train Titans.
        if (target instanceof DependentSummon || SeekerXpService.adminSpawned(target)) return Kind.NONE;
        // Mobs from spawners never count.
        if (target instanceof Mob mob && mob.getSpawnType() == MobSpawnType.SPAWNER) return Kind.NONE;
        if (target instanceof TitanEntity titan) {
            // Copies and controlled bodies confer nothing.
            if (GremlowSwarm.isCopy(titan)
                || TitanControl.controlled(titan)) return Kind.NONE;
            // Guardians and command summons are excluded. An owned Titan only
            // counts when its owner is a ranked seeker NPC.
            if (titan.isGuardian() || titan.isCommandSummoned()) return Kind.NONE;
            // Any owned Titan is excluded unless its owner is a seeker NPC with a tier other than
            // NONE.
            if (titan.getOwnerUUID() != null
                && !(titan.getOwner() instanceof SeekerNpcEntity otherNpc
                    && SeekerXpService.seekerTier(otherNpc)
                        != SeekerXpService.SeekerTier.NONE)) return Kind.NONE;
            return Kind.TITAN;
        }
        if (target instanceof SeekerNpcEntity seekerNpc) {
            return SeekerXpService.seekerTier(seekerNpc) != SeekerXpService.SeekerTier.NONE
                ? Kind.SEEKER : Kind.NONE;
        }
        if (target instanceof Player) return Kind.NONE;
        // Owned animals and pets are not opponents.
        if (target instanceof OwnableEntity owned && owned.getOwnerUUID() != null) return Kind.NONE;
        return target instanceof Enemy ? Kind.MOB : Kind.NONE;
    }

    /** A blow this strong counts as a heavy blow. */
    private static final float HEAVY_HIT = 15f;

    /** Powerful enough to matter when it falls: a legendary Titan, a high
     *  combat stat, or a boss seeker. */
    static boolean powerful(LivingEntity target) {
        if (target instanceof TitanEntity titan && titan.definition() != null) {
            return titan.definition().isLegendary()
                || titan.definition().attack() + titan.definition().defense() >= 10;
        }
        return target instanceof SeekerNpcEntity npc
            && SeekerXpService.seekerTier(npc) == SeekerXpService.SeekerTier.BOSS;
    }

    static boolean airborne(LivingEntity target) {
        return target instanceof FlyingMob
            || target instanceof FlyingAnimal
            || target instanceof Blaze
            || target instanceof Vex
            || target instanceof TitanEntity titan && titan.definition() != null
                && titan.definition().isFlying();
    }

    /**
     * A special move was delivered: a projectile, a canon Titan's special
     * move, or anything that is not an ordinary mob melee hit.
     */
    static boolean special(DamageSource source, TitanEntity titan) {
        if (source.getDirectEntity() instanceof Projectile) return true;
        if (titan instanceof CanonTitanEntity canon) return canon.isSpecialMove();
        // Any damage that is not a mob melee type counts as special.
        return !source.is(DamageTypes.MOB_ATTACK) && !source.is(DamageTypes.MOB_ATTACK_NO_AGGRO);
    }

    /** Records an event and reports whether this is the first in its window. */
    private static boolean cooldown(String key, long now, long window) {
        Long last = COOLDOWNS.get(key);
        // A tick earlier than the stored one counts as a fresh event and overwrites the stamp.
        // This keeps a backwards clock from locking a key out for good.
        if (last != null && now >= last && now - last < window) return false;
        COOLDOWNS.put(key, now);
        return true;
    }

    /** Whether something happened within `window` ticks. A backwards clock is
     *  treated as out-of-window rather than as recent. */
    private static boolean within(Map<?, Long> map, Object key, long now, long window) {
        Long last = map.get(key);
        return last != null && now >= last && now - last <= window;
    }

    /** Records a participation deed for the bond, keeping the latest 16. */
    private static void deed(TitanBondProgress.Bond bond, long now) {
        Object[] record = PARTICIPATION.computeIfAbsent(bond.key(),
            k -> new Object[] { bond.owner().getUUID(), new ArrayDeque<Long>() });
        @SuppressWarnings("unchecked")
        Deque<Long> deeds = (Deque<Long>) record[1];
        deeds.addLast(now);
        while (deeds.size() > 16) deeds.pollFirst();
    }

    @Nullable
    private static TitanEntity entity(LivingEntity target, UUID uuid) {
        return target.level() instanceof ServerLevel level
            && level.getEntity(uuid) instanceof TitanEntity titan ? titan : null;
    }

    /** Advances one feat by one step. */
    private static void feat(TitanBondProgress.Bond bond, FeatType type) {
        TitanBondProgress.featProgress(bond, type, 1);
    }

    // --- Progress observation -----------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        float dealt = event.getNewDamage();
        if (target.level().isClientSide || dealt <= 0) return;
        long now = target.level().getGameTime();
        DamageSource source = event.getSource();

        // Remember who hurt a seeker, and when.
        if (TitanBondProgress.dataOf(target) != null
            && source.getEntity() instanceof LivingEntity attacker
            && attacker != target) {
            HURT_SEEKER.put(attacker.getUUID(), new Object[] { target.getUUID(), now });
            // Only hits of 4 or more mark the seeker as hurt for the unharmed-victory check.
            if (dealt >= 4) SEEKER_HURT.put(target.getUUID(), now);
        }

        // A bonded Titan struck by an opponent.
        if (target instanceof TitanEntity defender && source.getEntity() instanceof LivingEntity attacker) {
            TitanBondProgress.Bond own = earning(defender);
            if (own != null && opponent(attacker, own)) {
                TITAN_HURT.put(defender.getUUID(), now);
                // A real blow absorbed, debounced per attacker.
                if (dealt >= 2 && seekerPresent(own)
                    && cooldown(own.key() + "|absorb|" + attacker.getUUID(), now, SYNC_WINDOW)) {
                    feat(own, FeatType.ABSORBED_HITS);
                }
            }
        }
        if (kind(target) == Kind.NONE) return;

        Encounter encounter = ENCOUNTERS.get(target.getUUID());
        // One hit's credit is capped by the victim's health before it; before
        // the first engagement the maximum stands in for it.
        float credit = Math.max(0, Math.min(dealt,
            encounter != null && encounter.lastHealth >= 0
                ? encounter.lastHealth : target.getMaxHealth()));

        // A seeker striking the victim.
        Entity seekerStriker = source.getEntity();
        if (seekerStriker instanceof LivingEntity seeker && seekerStriker != target
            && TitanBondProgress.dataOf(seeker) != null) {
            if (encounter == null) ENCOUNTERS.put(target.getUUID(), encounter = new Encounter());
            encounter.seekersHit.add(seekerStriker.getUUID());
            encounter.seekerHitAt.put(seekerStriker.getUUID(), now);
            // Synchronized strikes: the seeker hits shortly after their own
            // Titan hit this victim, at most twice per engagement.
            for (Contribution ally : encounter.bonds.values()) {
                // Skips Titans whose last hit on this victim is older than 40 ticks, or that
                // already used both synchronized strikes.
                if (now - ally.lastHitAt > SYNC_WINDOW || ally.syncs >= 2) continue;
                TitanBondProgress.Bond pair = earning(entity(target, ally.titan));
                if (pair != null && pair.owner() == seeker && seekerPresent(pair)) {
                    ally.syncs++;
                    feat(pair, FeatType.SYNCHRONIZED_STRIKES);
                }
            }
        }
        // This runs after damage, so it stores the victim's post-hit health. The next hit's credit
        // cap reads it, even when this hit came from no Titan.
        if (encounter != null) encounter.lastHealth = target.getHealth();

        TitanEntity titan = titanOf(source.getEntity());
        if (titan == null) titan = titanOf(source.getDirectEntity());
        TitanBondProgress.Bond bond = earning(titan);
        if (bond == null || !opponent(target, bond)) return;

        if (encounter == null) {
            ENCOUNTERS.put(target.getUUID(), encounter = new Encounter());
            // A newly created encounter starts from the post-hit health. The first hit itself was
            // already capped by max health.
            encounter.lastHealth = target.getHealth();
        }
        encounter.lastTitan = bond.entity().getUUID();
        encounter.lastTitanAt = now;
        Contribution contribution = encounter.bonds.computeIfAbsent(bond.key(),
            k -> new Contribution(bond.entity().getUUID()));
        contribution.damage += credit;
        // Post-increment makes `first` true only for the bond's opening hit on this victim.
        boolean first = contribution.hits++ == 0;
        contribution.lastHitAt = now;

        boolean special = special(source, bond.entity());
        if (special) contribution.special = true;
        else contribution.melee = true;

        // Points and feats only while the seeker is present.
        if (!seekerPresent(bond)) return;

        // Each bond converts at most the victim's maximum health into points.
        float delivered = Math.max(0, Math.min(credit, target.getMaxHealth() - contribution.counted));
        if (delivered > 0) {
            contribution.counted += delivered;
            // Fractional damage accumulates so a burst of small hits keeps its
            // total instead of each one truncating to nothing.
            BondRecord record = bond.data().bondRecord(bond.key());
            // With 25 damage per point, 30 delivered gives 1 point, and the remaining 5 waits in
            // the record for later hits.
            int points = BondingStore.carryDamage(record, delivered, DAMAGE_PER_POINT);
            if (points > 0) {
                TitanBondProgress.addPoints(bond, points);
                // Progress counts whole converted points in damage units. For example, 2 points
                // adds 50, not the raw delivered amount.
                TitanBondProgress.featProgress(bond, FeatType.DAMAGE_DEALT,
                    Math.round(points * DAMAGE_PER_POINT));
            }
        }
        if (credit >= HEAVY_HIT) feat(bond, FeatType.HEAVY_BLOWS);
        // Only the first three hits of an engagement count.
        if (contribution.hits <= 3) feat(bond, FeatType.HITS_LANDED);

        if (first) {
            feat(bond, FeatType.ENGAGEMENTS);
            // Caught unaware: the victim had no target yet.
            if (target instanceof Mob mob && mob.getTarget() == null) feat(bond, FeatType.AMBUSHES);
        }
        if (!contribution.aerial && !bond.entity().onGround()
            && !bond.entity().isInWater()) {
            contribution.aerial = true;
            feat(bond, FeatType.AERIAL_STRIKES);
        }
        if (special && !contribution.specialCounted) {
            contribution.specialCounted = true;
            feat(bond, FeatType.SPECIAL_ATTACK_ENCOUNTERS);
        }
        // Both melee and special hits in one encounter.
        if (contribution.melee && contribution.special && !contribution.mixedCounted) {
            contribution.mixedCounted = true;
            feat(bond, FeatType.MIXED_ENCOUNTERS);
        }
        // A hindering move interrupts the victim.
        if (bond.entity() instanceof CanonTitanEntity canon && canon.isHinderingMove()) {
            hindered(bond, contribution);
        }

        // This is the reverse order of the check above. The Titan hits within 40 ticks after its
        // owner hit the victim. Both directions share the per-engagement limit of 2.
        if (within(encounter.seekerHitAt, bond.owner().getUUID(), now, SYNC_WINDOW)
            && contribution.syncs < 2) {
            contribution.syncs++;
            feat(bond, FeatType.SYNCHRONIZED_STRIKES);
        }

        // Gareon: a hit shortly after an ambush started counts as an ability
        // success.
        if (bond.titan() == TitanDefinition.GAREON) {
            // A stamp of 0 or none means no ambush is pending.
            long ambushAt = bond.entity().getPersistentData().getLong(AMBUSH_AT);
            if (ambushAt > 0 && now - ambushAt <= AMBUSH_WINDOW) {
                // Removing the stamp makes each ambush pay out at most once.
                bond.entity().getPersistentData().remove(AMBUSH_AT);
                abilitySucceeded(bond.entity(), target);
            }
        }
    }

    /** Counts a hindered enemy once per contribution. */
    private static void hindered(TitanBondProgress.Bond bond, Contribution contribution) {
        if (contribution.hindered) return;
        contribution.hindered = true;
        feat(bond, FeatType.HINDERED_ENEMIES);
    }

    /** A harmful effect applied to an opponent counts as hindering it. */
    @SubscribeEvent
    public static void onEffect(MobEffectEvent.Added event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide) return;
        if (event.getEffectInstance().getEffect().value().getCategory()
            != MobEffectCategory.HARMFUL) return;
        if (kind(target) == Kind.NONE) return;
        long now = target.level().getGameTime();
        Encounter encounter = ENCOUNTERS.get(target.getUUID());
        TitanEntity titan = titanOf(event.getEffectSource());
        // Effects from a source other than a Titan are not credited.
        if (titan == null && event.getEffectSource() != null) return;
        // Otherwise credit the Titan that struck this victim within the
        // hinder window.
        if (titan == null && encounter != null && encounter.lastTitan != null
            && now - encounter.lastTitanAt <= HINDER_WINDOW) {
            titan = entity(target, encounter.lastTitan);
        }
        if (titan == null) {
            // Otherwise a single nearby earning Titan targeting this victim.
            List<TitanEntity> nearby = target.level().getEntitiesOfClass(TitanEntity.class,
                target.getBoundingBox().inflate(6), candidate ->
                    candidate.getTarget() == target && earning(candidate) != null);
            // Credit goes only when exactly one earning Titan nearby targets the victim. Zero or
            // several leave the effect uncredited.
            if (nearby.size() != 1) return;
            titan = nearby.get(0);
        }
        TitanBondProgress.Bond bond = earning(titan);
        if (bond == null || !opponent(target, bond) || !seekerPresent(bond)) return;
        if (encounter == null) ENCOUNTERS.put(target.getUUID(), encounter = new Encounter());
        hindered(bond, encounter.bonds.computeIfAbsent(bond.key(),
            k -> new Contribution(bond.entity().getUUID())));
    }

    /** Marks the start of an ambush while the Titan has a target. */
    public static void ambushStarted(TitanEntity titan) {
        if (!titan.level().isClientSide && titan.getTarget() != null) {
            titan.getPersistentData().putLong(AMBUSH_AT, titan.level().getGameTime());
        }
    }

    // --- Defense contribution ------------------------------------------------

    /** Incoming damage of at least 2 to a bonded Titan from an opponent. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTitanHit(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof TitanEntity titan)) return;
        float soak = event.getAmount();
        // Blows under 2 count neither as blocks nor as guarding.
        if (soak < 2) return;
        TitanBondProgress.Bond bond = earning(titan);
        if (bond == null || !(event.getSource().getEntity() instanceof LivingEntity attacker)
            || !opponent(attacker, bond)) return;
        long now = titan.level().getGameTime();
        boolean blocked = titan.isBlocking()
            || titan instanceof CanonTitanEntity canon && canon.hopWall();
        // Blocking, or hopping a wall with a canon Titan; debounced per attacker.
        if (blocked && seekerPresent(bond)
            && cooldown(bond.key() + "|block|" + attacker.getUUID(), now, 20)) {
            feat(bond, FeatType.BLOCKS);
        }

        LivingEntity owner = bond.owner();
        // The owner must be within reach of the Titan.
        double reach = titan.getBbWidth() / 2.0 + 5.0;
        // The attacker was going for the owner: the Titan is guarding.
        if (attacker instanceof Mob mob && mob.getTarget() == owner
            && owner.level() == titan.level() && owner.distanceToSqr(titan) <= reach * reach) {
            // Recorded for every guarding hit. GUARDED victories look back 1200 ticks from a win.
            GUARDING.put(bond.key(), now);
            // Tracked per attacker; credited when that attacker dies.
            Map<String, Object[]> shields = PROTECTED.computeIfAbsent(attacker.getUUID(),
                k -> new HashMap<>());
            Object[] cover = shields.get(bond.key());
            // The last-stand flag stays set once the owner has fallen below half health while
            // guarded from this attacker.
            shields.put(bond.key(), new Object[] {
                titan.getUUID(),
                owner.getHealth() < owner.getMaxHealth() * 0.5f
                    || (cover != null && (boolean) cover[1]),
                attacker instanceof TitanEntity,
                attacker instanceof SeekerNpcEntity
                    || attacker instanceof TitanEntity attackerTitan
                        && attackerTitan.getOwner() instanceof SeekerNpcEntity });
        }
    }

    // --- Deed hooks called by partner abilities -----------------------------

    /** A bonded ability landed against an opponent. */
    public static void abilitySucceeded(@Nullable TitanEntity titan, @Nullable LivingEntity target) {
        TitanBondProgress.Bond bond = earning(titan);
        if (bond == null || target == null
            // Only Titans whose abilities are tracked.
            || !BondingRegistry.abilityTracked(bond.titan())
            || !opponent(target, bond) || !seekerPresent(bond)) return;
        long now = titan.level().getGameTime();
        // Once per target within the cooldown.
        if (!cooldown(bond.key() + "|ability-target|" + target.getUUID(), now, ABILITY_TARGET_COOLDOWN)) return;
        deed(bond, now);
        if (target instanceof TitanEntity) {
            ENCOUNTERS.computeIfAbsent(target.getUUID(), k -> new Encounter());
        }
        if (cooldown(bond.key() + "|ability-feat", now, ABILITY_FEAT_COOLDOWN)) {
            feat(bond, FeatType.ABILITY_SUCCESS);
        }
        if (cooldown(bond.key() + "|ability", now, ABILITY_POINTS_COOLDOWN)) {
            TitanBondProgress.addPoints(bond, ABILITY);
        }
    }

    /**
     * A keyed ability was used: credited against the Titan's current target
     * when it is alive and within 32 blocks.
     */
    public static void keyedAbilityUsed(TitanEntity titan) {
        LivingEntity target = titan.getTarget();
        if (target == null || !target.isAlive()
            || target.distanceToSqr(titan) > 32 * 32) return;
        abilitySucceeded(titan, target);
    }

    /** Four or more seats held: simultaneous control. */
    public static void controlHeld(TitanEntity titan, int seats) {
        TitanBondProgress.Bond bond = earning(titan);
        if (bond == null || seats < 4 || !seekerPresent(bond)) return;
        // Simultaneous control counts once per 6000 ticks per bond.
        if (cooldown(bond.key() + "|simultaneous", titan.level().getGameTime(), ABILITY_TARGET_COOLDOWN)) {
            feat(bond, FeatType.SIMULTANEOUS_CONTROL);
        }
    }

    // --- Outcomes -----------------------------------------------------------

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        defeated(event.getEntity(), event.getSource());
    }

    public static void defeated(LivingEntity target, DamageSource source) {
        // The add fails for a victim already rewarded. This way a second call through onDeath or a
        // direct `defeated` call grants nothing.
        if (target.level().isClientSide || !DEFEATED.add(target.getUUID())) return;
        // Encounter and protection records are removed before the kind check, so their state is
        // dropped even for victims that confer nothing.
        Encounter encounter = ENCOUNTERS.remove(target.getUUID());
        Map<String, Object[]> protect = PROTECTED.remove(target.getUUID());
        Kind kind = kind(target);
        if (kind == Kind.NONE) return;
        long now = target.level().getGameTime();

        // Victory credit goes to every bond with a meaningful share of the
        // effort or that hindered the victim, plus the killer; one reward per
        // bond.
        Map<String, TitanEntity> credited = new LinkedHashMap<>();
        // Meaningful: at least 5% of the victim's maximum health, minimum 2.
        float meaningful = Math.max(2f, target.getMaxHealth() * 0.05f);
        if (encounter != null) {
            encounter.bonds.forEach((key, share) -> {
                TitanEntity responsible = share.damage >= meaningful || share.hindered
                    ? entity(target, share.titan) : null;
                if (responsible != null) credited.put(key, responsible);
            });
        }
        TitanEntity killer = titanOf(source.getEntity());
        if (killer == null) killer = titanOf(source.getDirectEntity());
        TitanBondProgress.Bond kill = earning(killer);
        // A finishing blow from a special move still credits the killer, but not as a delivered
        // melee kill.
        boolean deliveredKill = kill != null && !special(source, killer);
        // The killer is credited even without a meaningful share. Putting under the same key
        // replaces any entry already there, so each bond is rewarded once.
        if (kill != null) credited.put(kill.key(), killer);

        for (var entry : credited.entrySet()) {
            TitanBondProgress.Bond bond = earning(entry.getValue());
            if (bond == null || !opponent(target, bond) || !seekerPresent(bond)) continue;
            // Every credited bond other than the killer's is an assist.
            boolean finisher = kill != null && bond.key().equals(kill.key());
            reward(bond, target, kind, encounter, encounter != null ? encounter.bonds.get(bond.key()) : null,
                finisher, finisher && deliveredKill, now);
        }

        // Controlled Titans nearby share in Titan and seeker defeats.
        if (kind == Kind.TITAN || kind == Kind.SEEKER) {
            // Controlled Titans within 32 blocks of the victim share the credit, whether or not
            // they hit it.
            for (TitanEntity body : target.level().getEntitiesOfClass(TitanEntity.class,
                target.getBoundingBox().inflate(32), TitanControl::controlling)) {
                TitanBondProgress.Bond bond = earning(body);
                if (bond != null && opponent(target, bond) && seekerPresent(bond)) {
                    feat(bond, FeatType.CONTROL_VICTORIES);
                }
            }
        }

        // Bonds whose Titan guarded its seeker from this attacker.
        if (protect != null) {
            protect.forEach((key, shield) -> {
                TitanBondProgress.Bond bond = earning(entity(target, (UUID) shield[0]));
                // Skips the record if the stored Titan no longer carries the same bond key.
                if (bond == null || !bond.key().equals(key) || !seekerPresent(bond)
                    || !cooldown(key + "|protect", now, PROTECT_COOLDOWN)) return;
                deed(bond, now);
                TitanBondProgress.addPoints(bond, PROTECT);
                feat(bond, FeatType.PROTECT_SEEKER);
                TitanBondProgress.remember(bond, "first_protection");
                if ((boolean) shield[1]) feat(bond, FeatType.LAST_STAND_GUARD);
                if ((boolean) shield[2]) feat(bond, FeatType.PROTECT_FROM_TITANS);
                if ((boolean) shield[3]) feat(bond, FeatType.PROTECT_FROM_SEEKERS);
            });
        }
    }

    /** Points and feats for one credited bond when its opponent falls. */
    private static void reward(TitanBondProgress.Bond bond, LivingEntity target, Kind kind,
            @Nullable Encounter encounter, @Nullable Contribution share,
            boolean finisher, boolean delivered, long now) {
        TitanEntity titan = bond.entity();
        LivingEntity owner = bond.owner();

        deed(bond, now);
        TitanBondProgress.addPoints(bond, switch (kind) {
            case NONE -> 0;
            case MOB -> MOB;
            case TITAN -> TITAN;
            case SEEKER -> SEEKER;
        });

        boolean major = kind == Kind.TITAN || kind == Kind.SEEKER;
        boolean stronger = false;
        if (kind != Kind.NONE) TitanBondProgress.remember(bond, "first_victory");
        SeekerXpService.SeekerTier worth = target instanceof SeekerNpcEntity npc
            ? SeekerXpService.seekerTier(npc) : SeekerXpService.SeekerTier.NONE;
        boolean elite = worth == SeekerXpService.SeekerTier.ELITE
            || worth == SeekerXpService.SeekerTier.BOSS;
        switch (kind) {
            case MOB -> feat(bond, FeatType.DEFEAT_MOBS);
            case TITAN -> {
                feat(bond, FeatType.DEFEAT_TITANS);
                TitanDefinition beaten = ((TitanEntity) target).definition();
                // A stronger foe by attack plus defense than this Titan.
                if (beaten != null && beaten.attack() + beaten.defense()
                    > bond.titan().attack() + bond.titan().defense()) {
                    stronger = true;
                    feat(bond, FeatType.DEFEAT_STRONGER);
                }
                TitanBondProgress.remember(bond, "first_titan_victory");
            }
            case SEEKER -> {
                feat(bond, FeatType.DEFEAT_SEEKERS);
                if (elite) feat(bond, FeatType.DEFEAT_ELITES);
                TitanBondProgress.remember(bond, "first_seeker_victory");
            }
        }
        feat(bond, FeatType.ENCOUNTER_VICTORIES);
        if (share != null && share.melee || delivered) feat(bond, FeatType.MELEE_VICTORIES);
        if (!finisher) feat(bond, FeatType.ASSISTS);
        if (airborne(target)) feat(bond, FeatType.AIRBORNE_VICTORIES);
        boolean strong = powerful(target);
        if (strong) feat(bond, FeatType.POWERFUL_DEFEATS);

        net.minecraft.world.level.Level level = target.level();
        // Night wins count only in the Overworld.
        if (level.dimension() == net.minecraft.world.level.Level.OVERWORLD && level.isNight()) {
            feat(bond, FeatType.NIGHT_VICTORIES);
        }
        if (level.dimension() == net.minecraft.world.level.Level.NETHER
            || level.dimension() == net.minecraft.world.level.Level.END) {
            feat(bond, FeatType.NETHER_VICTORIES);
        }

        // The Titan's health at the fall decides these. A lost Titan cannot
        // claim them.
        if (major && titan != null && titan.isAlive()) {
            // Below a third of max health counts as a low-health win. At 90% or more it counts as
            // flawless.
            if (titan.getHealth() < titan.getMaxHealth() / 3f) {
                feat(bond, FeatType.LOW_HEALTH_VICTORIES);
            }
            if (titan.getHealth() >= titan.getMaxHealth() * 0.9f) {
                feat(bond, FeatType.FLAWLESS_VICTORIES);
            }
        }
        // The Titan took no opponent hit within the window.
        if (titan != null && (major || target.getMaxHealth() >= 40)
            && !within(TITAN_HURT, titan.getUUID(), now, UNTOUCHED_WINDOW)) {
            feat(bond, FeatType.UNTOUCHED_VICTORIES);
        }

        Deque<Long> wins = RECENT_WINS.computeIfAbsent(bond.key(), k -> new ArrayDeque<>());
        wins.addLast(now);
        while (!wins.isEmpty() && now - wins.peekFirst() > MULTI_WINDOW) wins.pollFirst();
        if (wins.size() >= 3) {
            wins.clear();
            feat(bond, FeatType.MULTI_DEFEAT);
        }

        Object[] hurt = HURT_SEEKER.get(target.getUUID());
        // HURT_SEEKER is keyed by attacker. This checks that the fallen victim hurt this bond's
        // own owner within 200 ticks.
        if (hurt != null && owner.getUUID().equals(hurt[0]) && now - (long) hurt[1] <= AVENGE_WINDOW) {
            feat(bond, FeatType.AVENGE_SEEKER);
        }

        boolean fighting = titan != null && owner.level() == titan.level()
            && owner.distanceToSqr(titan) <= 64.0 + titan.getBbWidth() * titan.getBbWidth();
        // Within sixteen blocks of the Titan, or no Titan body at all.
        boolean together = titan == null || owner.level() == titan.level()
            && owner.distanceToSqr(titan) <= TOGETHER_RANGE * TOGETHER_RANGE
                + titan.getBbWidth() * titan.getBbWidth();
        if (fighting) feat(bond, FeatType.SIDE_BY_SIDE);

        boolean guarded = within(GUARDING, bond.key(), now, GUARD_WINDOW);
        if (major && guarded) feat(bond, FeatType.GUARDED_VICTORIES);
        if (kind == Kind.TITAN && guarded) feat(bond, FeatType.GUARDED_TITAN_VICTORIES);
        // The owner needs at least 60% health and no hit of 4 or more within 400 ticks.
        if (major && owner.getHealth() >= owner.getMaxHealth() * 0.6f
            && !within(SEEKER_HURT, owner.getUUID(), now, SEEKER_SAFE_WINDOW)) {
            feat(bond, FeatType.SEEKER_UNHARMED_VICTORIES);
        }
        // The victim was a seeker or a seeker's Titan.
        if (kind == Kind.SEEKER || target instanceof TitanEntity defeated
            && defeated.getOwner() instanceof SeekerNpcEntity) {
            feat(bond, FeatType.SEEKER_FORCE_VICTORIES);
        }
        if ((stronger || strong || elite) && together) feat(bond, FeatType.HARD_VICTORIES_TOGETHER);
        if (kind == Kind.TITAN && together) feat(bond, FeatType.TITAN_VICTORIES_TOGETHER);

        // Rain at the victim or the Titan, or the Titan in water.
        if (major && together && (level.isRainingAt(target.blockPosition())
            || titan != null && (level.isRainingAt(titan.blockPosition()) || titan.isInWater()))) {
            feat(bond, FeatType.STORM_VICTORIES);
        }
        // The victim had been hindered by this bond.
        if (major && share != null && share.hindered) {
            feat(bond, FeatType.HINDERED_VICTORIES);
        }

        if (encounter != null && encounter.seekersHit.contains(owner.getUUID())) {
            feat(bond, FeatType.COORDINATED);
            if (kind == Kind.TITAN) feat(bond, FeatType.COORDINATED_TITANS);
            if (major) feat(bond, FeatType.COORDINATED_MAJOR);
            if (strong) feat(bond, FeatType.COORDINATED_POWERFUL);
            if (worth == SeekerXpService.SeekerTier.BOSS) feat(bond, FeatType.COORDINATED_BOSS);
            // The coordinated feats advance on every qualifying win. Only the points are throttled
            // to once per 600 ticks.
            if (cooldown(bond.key() + "|coordinated", now, COORDINATED_COOLDOWN)) {
                TitanBondProgress.addPoints(bond, COORDINATED);
            }
        }
    }

    // --- Passive discovery ---------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Checked every 40 ticks.
        if (player.tickCount % 40 != 0 || player.isSpectator()) return;
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();

        // Presence tracks movement and looking around.
        double dim = level.dimension().location().hashCode();
        double[] last = LAST_POS.get(player.getUUID());
        // The dimension is compared through its name's hash, stored as a double beside the
        // position. A jump of over 160 blocks or a dimension change counts as warping.
        boolean warped = last == null || last[3] != dim
            || player.distanceToSqr(last[0], last[1], last[2]) > 160 * 160;
        // 0.25 is half a block squared. Turning the head more than one degree also counts as
        // activity.
        boolean acted = last != null && (player.distanceToSqr(last[0], last[1], last[2]) > 0.25
            || Math.abs(last[4] - player.getYRot()) > 1 || Math.abs(last[5] - player.getXRot()) > 1);
        // A warp or the first sample after login also marks the player active.
        if (warped || acted) LAST_ACTIVE.put(player.getUUID(), now);
        LAST_POS.put(player.getUUID(), new double[] {
            player.getX(), player.getY(), player.getZ(), dim,
            player.getYRot(), player.getXRot() });
        // The position is recorded before this return, so the next sample measures from the new
        // place.
        if (warped) return; // teleporting is never travel

        List<TitanEntity> companions = titansWith(player, level);
        if (companions.isEmpty()) return;
        String biome = level.getBiome(player.blockPosition()).unwrapKey()
            .map(key -> key.location().toString()).orElse(null);
        String site = huntikSite(level, player.blockPosition());

        for (TitanEntity companion : companions) {
            TitanBondProgress.Bond bond = earning(companion);
            if (bond == null) continue;
            BondRecord record = bond.data().bondRecord(bond.key());
            // Aboard: the owner rides a transport Titan, or is carried by it
            // off the ground and out of water.
            boolean aboard = bond.owner() == player && BondingRegistry.profile(bond.titan()).transport()
                && (player.getVehicle() == companion
                    || companion.getVehicle() == player && !player.onGround() && !player.isInWater());

            // Biomes: once each, worth points and feat progress.
            if (biome != null) {
                if (BondingStore.discoverBiome(record, biome)) {
                    TitanBondProgress.addPoints(bond, BIOME);
                    feat(bond, FeatType.BIOMES);
                }
            }

            if (site != null) {
                if (BondingStore.discoverSite(record, site)) {
                    TitanBondProgress.remember(bond, "first_site");
                    TitanBondProgress.addPoints(bond, SITE);
                    feat(bond, FeatType.SITES);
                }
                // Sites reached while aboard.
                if (aboard && BondingStore.discoverSite(record, "carried:" + site)) {
                    feat(bond, FeatType.CARRIED_SITES);
                }
            }

            // Journeys: distinct ground carried, each 64-block tile once.
            // `journeyArea` owns the tile arithmetic.
            if (aboard) {
                if (biome != null && BondingStore.carriedBiome(record, biome)) {
                    // A new biome reached while aboard advances JOURNEY by zero steps.
                    TitanBondProgress.featProgress(bond, FeatType.JOURNEY, 0);
                }
                // `>> 6` maps a block to its 64-block tile; for example, x = 130 gives tile 2.
                // Masking z keeps a negative z from sign-extending over the x half. The dimension
                // hash is mixed into the top bits.
                long tile = ((long) (player.getBlockX() >> 6) << 32)
                    ^ ((long) (player.getBlockZ() >> 6) & 0xFFFFFFFFL)
                    ^ ((long) level.dimension().location().hashCode() << 48);
                // A negative result means the tile was already travelled. A zero still advances
                // the feat but pays no points.
                int fresh = BondingStore.journeyArea(record, tile);
                if (fresh >= 0) {
                    deed(bond, now);
                    feat(bond, FeatType.JOURNEY);
                    TitanBondProgress.remember(bond, "first_journey");
                    if (fresh > 0) TitanBondProgress.addPoints(bond, JOURNEY * fresh);
                }
            }
        }
    }

    /** The player's active Titans nearby plus nearby Titans of the player's
     *  companion seekers. */
    private static List<TitanEntity> titansWith(ServerPlayer player, ServerLevel level) {
        var found = new ArrayList<TitanEntity>();
        var data = SeekerManager.data(player);
        for (var entry : data.activeTitans().entrySet()) {
            // Entries whose key contains "#", or whose id is null, are not treated as active
            // Titans here.
            if (entry.getKey().contains("#") || entry.getValue() == null) continue;
            if (level.getEntity(entry.getValue()) instanceof TitanEntity titan
                && titan.isAlive() && titan.distanceToSqr(player) <= SEEKER_RANGE * SEEKER_RANGE) {
                found.add(titan);
            }
        }
        // Titans owned by a seeker NPC that is this player's companion.
        List<TitanEntity> partners = level.getEntitiesOfClass(TitanEntity.class,
            player.getBoundingBox().inflate(SEEKER_RANGE), candidate -> candidate.isAlive()
                && candidate.getOwner() instanceof SeekerNpcEntity npc
                && npc.companion() != null && npc.companion().isOwner(player.getUUID()));
        found.addAll(partners);
        return found;
    }

    /** A valid structure start in the huntik namespace at this position, keyed
     *  by structure, dimension and chunk so two structures of one type remain
     *  separate discoveries. */
    @Nullable
    private static String huntikSite(ServerLevel level, BlockPos position) {
        var registry = level.registryAccess()
            .registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE);
        for (var structure : level.structureManager().getAllStructuresAt(position).keySet()) {
            var key = registry.getResourceKey(structure).orElse(null);
            if (key == null || !"huntik".equals(key.location().getNamespace())) continue;
            var start = level.structureManager().getStructureAt(position, structure);
            if (start == null || !start.isValid()) continue;
            return key.location() + "@" + level.dimension().location()
                + "@" + start.getChunkPos().toLong();
        }
        return null;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Absence is neither travel nor deeds: presence restarts fresh.
        LAST_POS.remove(event.getEntity().getUUID());
        LAST_ACTIVE.remove(event.getEntity().getUUID());
    }

    /**
     * A canon mission completed: every bond of this player or of their
     * companion seekers with enough recent deeds is credited once.
     */
    public static void canonMissionCompleted(ServerPlayer player) {
        long now = player.level().getGameTime();
        for (var entry : new ArrayList<>(PARTICIPATION.entrySet())) {
            Object[] record = entry.getValue();
            @SuppressWarnings("unchecked")
            Deque<Long> deeds = (Deque<Long>) record[1];
            long recent = deeds.stream()
                .filter(at -> at <= now && now - at <= MISSION_WINDOW).count();
            if (recent < MISSION_DEEDS) continue;
            // The bond's owner is the player or one of the player's companions.
            LivingEntity owner = null;
            if (player.getUUID().equals(record[0])) owner = player;
            else if (player.serverLevel().getEntity((UUID) record[0]) instanceof SeekerNpcEntity npc
                && npc.companion() != null && npc.companion().isOwner(player.getUUID())) owner = npc;
            if (owner == null) continue;
            SeekerData data = owner.getData(ModAttachments.SEEKER_DATA);
            String key = entry.getKey();
            String typeId = data.bondedType(key);
            TitanDefinition partner = typeId != null
                ? TitanDefinition.byId(typeId).orElse(null) : null;
            if (partner == null || data.isPowerbonded(key)) continue;
            // The bond is rebuilt from seeker data with no Titan entity. Presence and range are
            // not checked for mission credit.
            var bond = new TitanBondProgress.Bond(owner, data, key, partner, null);
            TitanBondProgress.addPoints(bond, MISSION);
            feat(bond, FeatType.MISSIONS);
            TitanBondProgress.remember(bond, "first_mission");
            // Clearing the deeds means the same deeds cannot pay for another mission.
            deeds.clear(); // credited once
        }
    }
}
