/*
 * Roots a living target in place for a few seconds and damages it every 20 ticks while the root
 * lasts. `apply` records a Root under the target's UUID, holding the caster and the start and end
 * game times. It also adds three transient attribute modifiers, zeroes the target's horizontal
 * motion and tells clients to show the aura. Each server tick walks the shared ROOTS map, finds
 * each entity across all levels, and either releases it or clamps it and applies thorn damage.
 * Death, leaving the level, logout and `dispel` remove the entry and the modifiers, and server
 * stop empties the map.
 */
package com.jalmerel.spell;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.network.SpellAuraPayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Bristlebind: roots a living target in place and deals thorn damage each second while it lasts. */
@EventBusSubscriber(modid = "huntik")
public final class BristlebindManager {
    /**
     * Root length in ticks for any target that is not a TitanEntity; 80 ticks is 4 seconds at 20
     * ticks per second.
     */
    public static final int HUMANOID_TICKS = 80;
    /** Damage dealt once per second while rooted. */
    public static final float THORN_DAMAGE = 2.0F; // 1 heart

    /** Ids of the attribute modifiers that pin the target. */
    private static final ResourceLocation ROOT_SPEED = ResourceLocation.fromNamespaceAndPath("huntik", "bristlebind_root");
    private static final ResourceLocation ROOT_JUMP = ResourceLocation.fromNamespaceAndPath("huntik", "bristlebind_jump");
    private static final ResourceLocation ROOT_FLY = ResourceLocation.fromNamespaceAndPath("huntik", "bristlebind_fly");

    /**
     * The caster is kept as a UUID and resolved again on each thorn hit; start and end are game
     * times of the target's level, with end = start + duration.
     */
    private static final class Root { UUID caster; long start; long end; }
    /**
     * Keyed by target UUID, so a second `apply` on the same target replaces the entry, restarting
     * the timer and switching the caster; the concurrent map lets the tick loop remove entries
     * through its iterator.
     */
    private static final Map<UUID, Root> ROOTS = new ConcurrentHashMap<>();

    private BristlebindManager() {}

    /**
     * Titans get a shorter root the higher their defense: 7 or more gives 40 ticks, 4 to 6 gives
     * 50, and below 4 gives 60, so defense 5 yields 50 ticks.
     */
    public static int durationFor(LivingEntity target) {
        if (target instanceof TitanEntity t) {
            int defense = t.definition().defense();
            return defense >= 7 ? 40 : defense >= 4 ? 50 : 60;
        }
        return HUMANOID_TICKS;
    }

    /**
     * Returns false and changes nothing when the target has no entry; otherwise it strips the
     * modifiers and sends a zero-length aura.
     */
    public static boolean dispel(LivingEntity target) {
        Root removed = ROOTS.remove(target.getUUID());
        if (removed == null) return false;
        release(target, true);
        return true;
    }

    /**
     * Reads only the map, so an expired root counts as rooted until the next tick removes it.
     */
    public static boolean isRooted(LivingEntity target) {
        return ROOTS.containsKey(target.getUUID());
    }

    /**
     * Fails on the client side or for a dead target. With ADD_MULTIPLIED_TOTAL the final value is
     * multiplied by (1 + amount): speed ×0.03, jump ×0 and flying speed ×0.1.
     */
    public static boolean apply(LivingEntity caster, LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level) || !target.isAlive()) return false;
        int duration = durationFor(target);
        Root root = new Root();
        root.caster = caster.getUUID();
        root.start = level.getGameTime();
        root.end = root.start + duration;
        ROOTS.put(target.getUUID(), root);

        add(target, Attributes.MOVEMENT_SPEED, ROOT_SPEED, -0.97);
        add(target, Attributes.JUMP_STRENGTH, ROOT_JUMP, -1.0);
        add(target, Attributes.FLYING_SPEED, ROOT_FLY, -0.9);
        // Keeps only downward vertical velocity, so a rooted target can still fall but cannot move
        // sideways or rise; hurtMarked makes the server push the new velocity to the client.
        target.setDeltaMovement(0.0, Math.min(0.0, target.getDeltaMovement().y), 0.0);
        target.hurtMarked = true;
        // stop pathing so the mob stays where it was rooted
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        AuraSync.send(target, SpellAuraPayload.BRISTLEBIND, duration);
        return true;
    }

    /**
     * Skips entities that lack the attribute; removing the id first means re-rooting replaces the
     * modifier instead of stacking it.
     */
    private static void add(LivingEntity target, Holder<Attribute> attribute, ResourceLocation id, double scale) {
        AttributeInstance instance = target.getAttribute(attribute);
        if (instance == null) return;
        instance.removeModifier(id);
        instance.addTransientModifier(new AttributeModifier(id, scale, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Removes all three modifiers by their fixed ids; `particle` decides whether a zero-length
     * aura is sent, which happens on expiry, death and dispel but not on leave or logout.
     */
    private static void release(LivingEntity target, boolean particle) {
        Object[][] all = {
                {Attributes.MOVEMENT_SPEED, ROOT_SPEED},
                {Attributes.JUMP_STRENGTH, ROOT_JUMP},
                {Attributes.FLYING_SPEED, ROOT_FLY}
        };
        for (Object[] row : all) {
            var attribute = target.getAttribute((Holder<Attribute>) row[0]);
            if (attribute != null) attribute.removeModifier((ResourceLocation) row[1]);
        }
        if (particle) AuraSync.send(target, SpellAuraPayload.BRISTLEBIND, 0);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ROOTS.isEmpty()) return;
        var iterator = ROOTS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            LivingEntity target = null;
            ServerLevel level = null;
            // The map stores no level, so every level is searched and the first living match is
            // used.
            for (ServerLevel candidate : event.getServer().getAllLevels()) {
                var entity = candidate.getEntity(entry.getKey());
                if (entity instanceof LivingEntity found) { target = found; level = candidate; break; }
            }
            // An entity found in no level is dropped without release, because there is no instance
            // whose modifiers could be removed.
            if (target == null) { iterator.remove(); continue; }
            Root root = entry.getValue();
            long now = level.getGameTime();
            // Expiry is checked before damage: with start 1000 and 80 ticks, end is 1080 and the
            // release happens on the tick the game time reaches 1080.
            if (!target.isAlive() || now >= root.end) {
                release(target, true);
                iterator.remove();
                continue;
            }

            // re-clamp movement every tick so residual momentum cannot carry the target
            if (!(target instanceof ServerPlayer)) {
                target.setDeltaMovement(0.0, Math.min(target.getDeltaMovement().y, 0.0), 0.0);
                if (target instanceof Mob mob) mob.getNavigation().stop();
            }

            // thorn damage: once per second while rooted
            long elapsed = now - root.start;
            // Hits land at elapsed 20, 40 and 60 for an 80-tick root; at 80 the entry has already
            // expired, so a 40-tick titan root takes only the hit at 20.
            if (elapsed > 0 && elapsed % 20L == 0L) {
                // If the caster is not loaded in this level the hit uses a plain magic source with
                // no attacker.
                Entity caster = level.getEntity(root.caster);
                // let the thorn tick bypass invulnerability frames, then restore them
                int savedFrames = target.invulnerableTime;
                // Zeroing the frames lets the thorn land right after another hit; taking the max
                // afterwards keeps any longer frames that were already running.
                target.invulnerableTime = 0;
                SpellMark.mark(caster, target);
                SpellDamage.deal(target, caster instanceof LivingEntity shooter
                        ? level.damageSources().indirectMagic(shooter, shooter)
                        : level.damageSources().magic(), THORN_DAMAGE);
                target.invulnerableTime = Math.max(target.invulnerableTime, savedFrames);
                // Clamps again after the hit so knockback from the damage does not move the
                // target.
                target.setDeltaMovement(0.0, Math.min(target.getDeltaMovement().y, 0.0), 0.0);
            }
        }
    }

    /** A rooted entity that dies, logs out or leaves the level has its modifiers removed. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (ROOTS.remove(event.getEntity().getUUID()) != null) release(event.getEntity(), true);
    }

    /**
     * Players are excluded; their entries go on logout or when no level holds them.
     */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof LivingEntity living && !(living instanceof ServerPlayer)) {
            if (ROOTS.remove(living.getUUID()) != null) release(living, false);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (ROOTS.remove(event.getEntity().getUUID()) != null) release(event.getEntity(), false);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Entities are not touched here; the modifiers were added as transient.
        ROOTS.clear();
    }
}
