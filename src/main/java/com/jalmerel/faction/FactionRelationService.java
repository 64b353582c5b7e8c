/*
 * Resolves any entity to a root owner (a player UUID) and to an effective faction UUID using the
 * indexes in FactionSavedData. It then classifies a pair of entities as a Relationship and derives
 * friendliness and damage permission from it. The public overloads read the saved data from the
 * entity's server level and fall back to null, NEUTRAL or "allowed" when there is none. The
 * package-private overloads take the data directly so one lookup serves a whole check. Two
 * concurrent caches remember, per entity type and per class, whether and how a guard-type entity
 * exposes an owner.
 */
package com.jalmerel.faction;

import com.jalmerel.artifact.nullifier.NullifierDominion;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.summon.DependentSummon;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Server-side relationship checks between entities. Projectiles, summons, companions and NPC Seekers
 * resolve through their root owner.
 */
public final class FactionRelationService {
    /**
     * Outcome of comparing two entities. SAME_OWNER is decided before any faction lookup.
     */
    public enum Relationship {
        SAME_OWNER, SAME_FACTION, ALLIED, NEUTRAL, ENEMY
    }

    /**
     * Caches the reflective owner accessor per concrete class. An empty Optional records that the
     * class lacks one, so the lookup is not repeated.
     */
    private static final Map<Class<?>, Optional<Method>> GUARD_OWNER_METHODS = new ConcurrentHashMap<>();
    /**
     * Caches, per entity type, whether that type's registry key is the single guard type handled
     * by guardVillagerOwner.
     */
    private static final Map<EntityType<?>, Boolean> GUARD_TYPES = new ConcurrentHashMap<>();

    private FactionRelationService() {}

    @Nullable
    private static FactionSavedData data(@Nullable Entity entity) {
        // Returns null for a null entity or one not on a server level. Callers treat that as "no
        // faction data".
        return entity != null && entity.level() instanceof ServerLevel level && level.getServer() != null
                ? FactionSavedData.get(level.getServer()) : null;
    }

    @Nullable
    public static UUID rootOwner(@Nullable Entity entity) {
        FactionSavedData data = data(entity);
        return data == null ? null : rootOwner(data, entity);
    }

    @Nullable
    static UUID rootOwner(FactionSavedData data, @Nullable Entity entity) {
        if (entity == null) return null;
        // Projectiles and dependent summons recurse to their owner or parent, so an arrow fired by
        // a summon resolves to the summon's parent. An ownerless projectile yields null.
        if (entity instanceof Projectile projectile) return rootOwner(data, projectile.getOwner());
        if (entity instanceof DependentSummon dependent) return rootOwner(data, dependent.summonParent());

        // A non-null controller from NullifierDominion takes precedence over the entity's own
        // identity, even for a player.
        UUID controller = NullifierDominion.controllerOf(entity);
        if (controller != null) return controller;
        if (entity instanceof Player player) return player.getUUID();

        if (entity instanceof SeekerNpcEntity npc) {
            // A Seeker NPC has an owner only while its companion record exists and is recruited.
            return npc.companion() != null && npc.companion().isRecruited() ? npc.companion().owner : null;
        }
        if (entity instanceof TitanEntity titan) {
            // A controlled Titan has no root owner.
            if (TitanControl.controlled(titan)) return null;
            UUID ownerId = titan.getOwnerUUID();
            if (ownerId == null) return null;
            // A Titan's owner may be a companion NPC. When the companions map has that UUID, the
            // owner resolves to the companion's player; otherwise the UUID is used as is.
            MemberSummaries.CompanionSummary companion = data.companions.get(ownerId);
            return companion != null ? companion.owner : ownerId;
        }
        if (entity instanceof OwnableEntity ownable) return ownable.getOwnerUUID();
        // The self-owner test stops an entity that reports itself as owner from recursing forever.
        if (entity instanceof TraceableEntity traceable
                && traceable.getOwner() != null && traceable.getOwner() != entity) {
            return rootOwner(data, traceable.getOwner());
        }
        // Any entity matching none of the cases above gets an owner only if it is the guard type;
        // otherwise the result is null.
        return guardVillagerOwner(entity);
    }

    @Nullable
    public static UUID effectiveFaction(@Nullable Entity entity) {
        FactionSavedData data = data(entity);
        return data == null ? null : effectiveFaction(data, entity);
    }

    @Nullable
    static UUID effectiveFaction(FactionSavedData data, @Nullable Entity entity) {
        if (entity == null) return null;
        // Projectiles are not special-cased here. They fall through to the root-owner lookup at
        // the end and take the faction of the player who fired them.
        if (entity instanceof DependentSummon dependent) return effectiveFaction(data, dependent.summonParent());

        UUID controller = NullifierDominion.controllerOf(entity);
        // A controlled entity takes the faction of its controlling player, or null if that player
        // has none.
        if (controller != null) return data.playerIndex.get(controller);
        if (entity instanceof SeekerNpcEntity npc) {
            UUID faction = data.npcIndex.get(npc.getUUID());
            UUID owner = rootOwner(data, npc);
            // An NPC's indexed faction counts only while its owning player is in that same
            // faction. An NPC indexed under faction A whose owner is now in faction B gets null.
            return faction != null && owner != null && faction.equals(data.playerIndex.get(owner))
                    ? faction : null;
        }
        if (entity instanceof TitanEntity titan) {
            if (TitanControl.controlled(titan)) return null;
            UUID ownerId = titan.getOwnerUUID();
            if (ownerId == null) return null;
            // The owner is first tried as a player. Failing that, it is treated as an NPC whose
            // faction is valid only if that companion's owner belongs to it.
            UUID faction = data.playerIndex.get(ownerId);
            if (faction != null) return faction;
            UUID npcFaction = data.npcIndex.get(ownerId);
            MemberSummaries.CompanionSummary companion = data.companions.get(ownerId);
            return npcFaction != null && companion != null && companion.owner != null
                    && npcFaction.equals(data.playerIndex.get(companion.owner)) ? npcFaction : null;
        }
        // All other entities take the faction of their root owner player.
        UUID owner = rootOwner(data, entity);
        return owner == null ? null : data.playerIndex.get(owner);
    }

    /**
     * The entity is used only to find the saved data, so two equal player UUIDs are friendly even
     * when there is none. Players in different factions are friendly only if the relation between
     * those factions is ALLIED.
     */
    public static boolean friendlyPlayers(@Nullable Entity entity, @Nullable UUID first, @Nullable UUID second) {
        if (first == null || second == null) return false;
        if (first.equals(second)) return true;
        FactionSavedData data = data(entity);
        if (data == null) return false;
        UUID firstFaction = data.playerIndex.get(first);
        UUID secondFaction = data.playerIndex.get(second);
        if (firstFaction == null || secondFaction == null) return false;
        return firstFaction.equals(secondFaction) || data.relation(firstFaction, secondFaction) == FactionRelation.ALLIED;
    }

    public static Relationship relationship(@Nullable Entity source, @Nullable Entity target) {
        FactionSavedData data = data(source);
        // A null source gives null data, so a missing source or target is reported as NEUTRAL.
        if (data == null || target == null) return Relationship.NEUTRAL;
        return relationship(data, source, target);
    }

    static Relationship relationship(FactionSavedData data, Entity source, Entity target) {
        if (source == target) return Relationship.SAME_OWNER;
        UUID sourceOwner = rootOwner(data, source);
        UUID targetOwner = rootOwner(data, target);
        // A null owner never equals anything here, so two ownerless entities are not SAME_OWNER.
        if (sourceOwner != null && sourceOwner.equals(targetOwner)) return Relationship.SAME_OWNER;
        // Without any faction, entities of different owners are neutral.
        if (data.factions.isEmpty()) return Relationship.NEUTRAL;
        UUID sourceFaction = effectiveFaction(data, source);
        UUID targetFaction = effectiveFaction(data, target);
        // If either side has no faction, the result is NEUTRAL, even between entities whose owners
        // are enemies.
        if (sourceFaction == null || targetFaction == null) return Relationship.NEUTRAL;
        if (sourceFaction.equals(targetFaction)) return Relationship.SAME_FACTION;
        return switch (data.relation(sourceFaction, targetFaction)) {
            case ALLIED -> Relationship.ALLIED;
            case ENEMY -> Relationship.ENEMY;
            case NEUTRAL -> Relationship.NEUTRAL;
        };
    }

    public static boolean areFriendly(@Nullable Entity source, @Nullable Entity target) {
        Relationship relationship = relationship(source, target);
        return relationship == Relationship.SAME_OWNER || relationship == Relationship.SAME_FACTION
                || relationship == Relationship.ALLIED;
    }

    public static boolean areSameFaction(@Nullable Entity source, @Nullable Entity target) {
        Relationship relationship = relationship(source, target);
        return relationship == Relationship.SAME_OWNER || relationship == Relationship.SAME_FACTION;
    }

    public static boolean areAllied(@Nullable Entity source, @Nullable Entity target) {
        return relationship(source, target) == Relationship.ALLIED;
    }

    public static boolean areEnemies(@Nullable Entity source, @Nullable Entity target) {
        return relationship(source, target) == Relationship.ENEMY;
    }

    public static boolean canAssist(@Nullable Entity helper, @Nullable Entity ally) {
        return areFriendly(helper, ally);
    }

    /**
     * This is the inverse of areFriendly, so targeting is allowed for NEUTRAL and ENEMY results
     * and whenever no faction data exists.
     */
    public static boolean canTarget(@Nullable Entity aggressor, @Nullable Entity target) {
        return !areFriendly(aggressor, target);
    }

    public static boolean canDamage(Entity victim, DamageSource source) {
        // Uses the causing entity, or failing that the owner of the projectile that hit. For
        // example, a source with no causing entity but an arrow as the direct entity resolves to
        // the arrow's owner.
        Entity attacker = source.getEntity() != null ? source.getEntity()
                : source.getDirectEntity() instanceof Projectile projectile ? projectile.getOwner() : null;
        return attacker == null || canDamage(attacker, victim);
    }

    public static boolean canDamage(@Nullable Entity aggressor, @Nullable Entity victim) {
        // The saved data is looked up from the victim's level. Missing data, a null entity or
        // self-damage always permits damage.
        FactionSavedData data = data(victim);
        if (data == null || aggressor == null || victim == null || aggressor == victim) return true;
        return switch (relationship(data, aggressor, victim)) {
            // Only a player may hurt its own entities, and never its own Titan. A player hitting
            // their own tamed animal is allowed, while a summon hitting its owner is blocked.
            case SAME_OWNER -> aggressor instanceof Player && !(victim instanceof TitanEntity);
            case SAME_FACTION -> {
                // The victim's faction decides. If that faction record is missing, friendly fire
                // is treated as off and damage is blocked.
                FactionData faction = data.faction(effectiveFaction(data, victim));
                yield faction != null && faction.friendlyFire;
            }
            // Allies may be damaged only if neither faction protects its allies.
            case ALLIED -> {
                // Both factions must have protectAllies off. A missing faction record counts as
                // not protecting.
                FactionData sourceFaction = data.faction(effectiveFaction(data, aggressor));
                FactionData victimFaction = data.faction(effectiveFaction(data, victim));
                yield (sourceFaction == null || !sourceFaction.protectAllies)
                        && (victimFaction == null || !victimFaction.protectAllies);
            }
            case NEUTRAL, ENEMY -> true;
        };
    }

    @Nullable
    private static UUID guardVillagerOwner(Entity entity) {
        if (!GUARD_TYPES.computeIfAbsent(entity.getType(), type -> {
            var key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            return key != null && key.getNamespace().equals("guardvillagers")
                    && key.getPath().equals("guard");
        })) return null;
        // getMethod finds only public methods, including inherited ones, on the entity's concrete
        // class.
        Optional<Method> method = GUARD_OWNER_METHODS.computeIfAbsent(entity.getClass(), c -> {
            try { return Optional.of(c.getMethod("getOwnerId")); }
            catch (NoSuchMethodException ignored) { return Optional.empty(); }
        });
        // A failed invocation or a non-UUID result gives null instead of throwing into the damage
        // or targeting event.
        try {
            Object value = method.isPresent() ? method.get().invoke(entity) : null;
            return value instanceof UUID uuid ? uuid : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
