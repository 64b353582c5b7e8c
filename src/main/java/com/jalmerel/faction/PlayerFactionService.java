/*
 * Decides whether two entities, or a victim and the source of its damage, are on the same side by
 * mapping each to a controlling player UUID. Two UUIDs count as allied when they are equal or when
 * PlayerFactionSavedData.sameFaction reports a shared faction. Players control themselves, titans
 * and tamed animals report an owner, and guards from the guardvillagers mod are resolved through a
 * getOwnerId method found by reflection and cached per class. clearFriendlyTargets applies the
 * same test to every mob's current target in all levels and drops targets that turn out to be
 * allies.
 */
package com.jalmerel.faction;

import com.jalmerel.entity.TitanEntity;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/** Resolves player-created factions into combat alliances. */
public final class PlayerFactionService {
    /**
     * Keyed by concrete entity class; an empty Optional records a failed lookup so it is not
     * retried, and the concurrent map allows computeIfAbsent from any thread.
     */
    private static final Map<Class<?>, Optional<Method>> GUARD_OWNER_METHODS = new ConcurrentHashMap<>();

    private PlayerFactionService() { }

    /**
     * Only entities in the same server level can be allies, and an entity with no controller, such
     * as a wild zombie, never is.
     */
    public static boolean areAlliedEntities(Entity first, Entity second) {
        if (first == null || second == null || first.level() != second.level()
                || !(first.level() instanceof ServerLevel level)) {
            return false;
        }
        UUID firstController = controllerOf(first);
        UUID secondController = controllerOf(second);
        if (firstController == null || secondController == null) {
            return false;
        }
        return firstController.equals(secondController)
                || PlayerFactionSavedData.get(level.getServer()).sameFaction(firstController, secondController);
    }

    /**
     * The attacker is resolved from the source's entity first; if that has no controller and the
     * direct entity is a projectile, the projectile's owner is tried, so an arrow shot by a
     * faction mate still counts as friendly.
     */
    public static boolean isProtectedDamage(Entity victim, DamageSource source) {
        if (!(victim.level() instanceof ServerLevel level)) {
            return false;
        }
        UUID victimController = controllerOf(victim);
        UUID attackerController = controllerOf(source.getEntity());
        if (attackerController == null && source.getDirectEntity() instanceof Projectile projectile) {
            attackerController = controllerOf(projectile.getOwner());
        }
        if (victimController == null || attackerController == null) {
            return false;
        }
        return victimController.equals(attackerController)
                || PlayerFactionSavedData.get(level.getServer()).sameFaction(victimController, attackerController);
    }

    /**
     * Scans every entity in every level, so its cost grows with the loaded entity count.
     */
    public static void clearFriendlyTargets(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Mob mob
                        && mob.getTarget() != null
                        && areAlliedEntities(mob, mob.getTarget())) {
                    mob.setTarget(null);
                }
            }
        }
    }

    @Nullable
    public static UUID controllerOf(@Nullable Entity entity) {
        if (entity instanceof Player player) {
            return player.getUUID();
        }
        if (entity instanceof TitanEntity titan) {
            return titan.getCombatOwnerUUID();
        }
        if (entity instanceof TamableAnimal tameable) {
            return tameable.getOwnerUUID();
        }
        if (entity == null || !isGuardVillager(entity)) {
            return null;
        }
        // The guard's owner accessor is looked up reflectively, so the mod stays optional.
        Optional<Method> method = GUARD_OWNER_METHODS.computeIfAbsent(entity.getClass(), PlayerFactionService::findGuardOwnerMethod);
        if (method.isEmpty()) {
            return null;
        }
        try {
            Object value = method.get().invoke(entity);
            return value instanceof UUID uuid ? uuid : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Identifies a guard by its registry id, namespace "guardvillagers" and path "guard", so no
     * compile-time dependency on that mod is needed.
     */
    private static boolean isGuardVillager(Entity entity) {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return entityId != null
                && entityId.getNamespace().equals("guardvillagers")
                && entityId.getPath().equals("guard");
    }

    /**
     * getMethod finds only public, parameterless getOwnerId methods, including inherited ones.
     */
    private static Optional<Method> findGuardOwnerMethod(Class<?> entityClass) {
        try {
            return Optional.of(entityClass.getMethod("getOwnerId"));
        } catch (NoSuchMethodException ignored) {
            return Optional.empty();
        }
    }
}
