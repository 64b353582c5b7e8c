/*
 * Lets a caster lock onto a harmable entity along their look ray and makes projectiles they fire
 * while the lock holds steer toward it. Locks are kept per caster UUID and homing entries per
 * projectile UUID in two concurrent maps that the event handlers share. When a compatible
 * projectile owned by a locked caster joins a server level, onJoin claims the lock for that game
 * tick and registers a homing entry. onServerTick then expires locks and bends each homing
 * projectile's velocity by a bounded angle per tick. Logout drops that player's lock, and server
 * stop clears both maps.
 */
package com.jalmerel.spell;

import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.spell.catalog.BuffManager;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Targetfind: the caster locks a target; the next volley they fire while the lock holds
 * steers smoothly toward it instead of snapping onto it.
 */
@EventBusSubscriber(modid = "huntik")
public final class TargetfindManager {
    private TargetfindManager() {
    }

    /**
     * Maximum look-ray distance handed to SpellTargeting.pickEntity in pick().
     */
    public static final double RANGE = 40;
    /**
     * Lock lifetime in game ticks, counted from lock(); onJoin and the tick sweep both test
     * against the resulting expiry.
     */
    public static final int LOCK_TICKS = 200;
    /**
     * Maximum steering per tick, so the projectile arcs visibly toward the target.
     */
    private static final double MAX_TURN = Math.toRadians(6.5);
    /**
     * Homing lifetime only for projectiles registered by onJoin; home() takes its own ttl instead.
     */
    private static final int HOMING_TICKS = 80;

    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(1f, 0.25f, 0.12f), 0.8f);
    private static final DustParticleOptions YELLOW = new DustParticleOptions(new Vector3f(1f, 0.85f, 0.2f), 0.7f);

    /**
     * consumedAt stays -1 until the first projectile claims the lock, then holds the game tick of
     * that volley.
     */
    private static final class Lock {
        UUID target;
        long expires;
        long consumedAt = -1;
    }

    /**
     * Keyed by caster UUID, so each caster holds at most one lock and a new lock() replaces the
     * old one.
     */
    private static final Map<UUID, Lock> LOCKS = new ConcurrentHashMap<>();
    private record Homing(Projectile projectile, UUID target, long expires) {}
    /**
     * The projectile reference is kept so the tick can steer it directly, while the target is
     * looked up again by UUID on every tick.
     */
    private static final Map<UUID, Homing> HOMING = new ConcurrentHashMap<>();

    /**
     * The harmable entity a caster's look-ray lands on, within {@link #RANGE}; entities under a
     * scan veil are skipped.
     */
    @Nullable
    public static LivingEntity pick(LivingEntity caster) {
        // The filter drops entities the caster cannot harm and living entities carrying the
        // SCAN_VEIL flag; a hit that is not a LivingEntity yields null.
        return SpellTargeting.pickEntity(caster, RANGE, 0.3f,
                e -> SpellTargeting.canHarm(caster, e)
                        && !(e instanceof LivingEntity le
                        && BuffManager.hasFlag(le, BuffManager.Flag.SCAN_VEIL)),
                true) instanceof LivingEntity le ? le : null;
    }

    public static void lock(LivingEntity caster, LivingEntity target) {
        Lock l = new Lock();
        l.target = target.getUUID();
        // Expiry uses the caster's level time, while onServerTick's sweep compares it against the
        // overworld's game time.
        l.expires = caster.level().getGameTime() + LOCK_TICKS;
        LOCKS.put(caster.getUUID(), l);
        if (caster instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.translatable("message.huntik.targetfind.locked",
                    target.getDisplayName()), true);
        }
        if (caster.level() instanceof ServerLevel sl) {
            // a red and yellow ring above the target
            double y = target.getY() + target.getBbHeight() + 0.3;
            for (int i = 0; i < 10; i++) {
                // For i from 0 to 9 the angle steps by 36 degrees, giving ten evenly spaced
                // points, and i % 2 alternates red and yellow.
                double a = i / 10.0 * Math.PI * 2;
                // Radius is at least 0.5: a width of 0.6 gives 0.36, raised to 0.5, while a width
                // of 1.4 gives 0.84.
                double r = Math.max(0.5, target.getBbWidth() * 0.6);
                sl.sendParticles(i % 2 == 0 ? RED : YELLOW,
                        target.getX() + Math.cos(a) * r, y, target.getZ() + Math.sin(a) * r, 1,
                        0, 0, 0, 0);
            }
        }
    }

    /**
     * Only plain-style spell projectiles (other than Darkwave) and arrows can home.
     */
    private static boolean compatible(Projectile p) {
        if (p instanceof SpellProjectileEntity spe)
            return spe.energyStyle() == 0 && spe.spell() != SpellDefinition.DARKWAVE;
        return p instanceof AbstractArrow;
    }

    /**
     * Makes a projectile home toward the target for the given number of ticks.
     */
    public static void home(Projectile projectile, LivingEntity target, int ttl, double speed) {
        // Expiry is the projectile's level time plus ttl; an existing entry for the same
        // projectile is overwritten.
        HOMING.put(projectile.getUUID(),
                new Homing(projectile, target.getUUID(), projectile.level().getGameTime() + ttl));
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e) {
        // Bails out at once when no caster holds a lock, and client-side joins never home.
        if (LOCKS.isEmpty() || e.getLevel().isClientSide()) return;
        if (!(e.getEntity() instanceof Projectile p)) return;
        if (!(p.getOwner() instanceof LivingEntity owner) || !compatible(p)) return;
        Lock l = LOCKS.get(owner.getUUID());
        long now = e.getLevel().getGameTime();
        if (l == null || now >= l.expires) return;
        // The first projectile records the current tick; others joining in that same tick still
        // pass, so a multi-shot volley all homes, but any projectile in a later tick is refused.
        if (l.consumedAt >= 0 && l.consumedAt != now) return; // one volley per lock
        l.consumedAt = now;
        HOMING.put(p.getUUID(), new Homing(p, l.target, now + HOMING_TICKS));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        if (!LOCKS.isEmpty()) {
            long now = e.getServer().overworld().getGameTime();
            // Drops expired locks and consumed ones once the game time has moved past the
            // consuming tick, so same-tick projectiles still found the lock in onJoin.
            LOCKS.values().removeIf(l -> now >= l.expires || (l.consumedAt >= 0 && now > l.consumedAt));
        }
        if (HOMING.isEmpty()) return;
        Iterator<Homing> it = HOMING.values().iterator();
        while (it.hasNext()) {
            Homing h = it.next();
            Projectile p = h.projectile();
            // Entries end when the projectile is removed, is not in a server level, or has reached
            // its expiry time.
            if (p.isRemoved() || !(p.level() instanceof ServerLevel sl) || sl.getGameTime() >= h.expires()) {
                it.remove();
                continue;
            }
            Entity te = sl.getEntity(h.target());
            Vec3 vel = p.getDeltaMovement();
            double speed = vel.length();
            // Projectiles slower than 0.15 per tick, or whose target is missing or dead, lose
            // homing for good rather than waiting.
            if (!(te instanceof LivingEntity le) || !le.isAlive() || speed < 0.15) {
                it.remove(); // target gone / projectile dying — let it fly straight
                continue;
            }
            Vec3 toTarget = le.getBoundingBox().getCenter().subtract(p.position());
            if (toTarget.lengthSqr() < 1.0E-4) continue; // already there — don't steer on noise
            Vec3 cur = vel.scale(1.0 / speed);
            Vec3 want = toTarget.normalize();
            // Clamp cos so rounding can't push acos to NaN; skip near-zero angles so MAX_TURN
            // isn't divided by almost nothing
            double angle = Math.acos(Math.max(-1, Math.min(1, cur.dot(want))));
            if (angle < 1.0E-3) continue;
            // MAX_TURN is about 0.113 rad: at an angle of 0.5 rad the blend is about 0.23, turning
            // the heading roughly that fraction; below MAX_TURN the blend is 1 and the heading
            // points straight at the target.
            double blend = Math.min(1.0, MAX_TURN / angle);
            Vec3 bent = cur.scale(1 - blend).add(want.scale(blend)).normalize();
            // Rescaling by the old speed changes only direction, never speed.
            p.setDeltaMovement(bent.scale(speed));
            // Marks the velocity as changed so the new motion is sent out.
            p.hasImpulse = true;
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Only the lock is dropped; homing entries for that player's projectiles run until their
        // own end conditions.
        LOCKS.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent e) {
        // The maps are static, so without clearing they would carry entries into a later server
        // started in the same JVM.
        LOCKS.clear();
        HOMING.clear();
    }
}
