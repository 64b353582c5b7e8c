/*
 * Keeps a per-UUID record of every living entity whose Honorguard shield has been announced to
 * clients, and mirrors that shield through HonorguardStatePayload and HonorguardImpactPayload.
 * Each server player tick calls sync, which creates or updates the record while the shield is
 * active and sends an ACTIVE payload at most once per refresh window. When the shield ends, sync
 * drops the record and sends EXPIRE or BREAK. reportBlock turns a blocked hit into a direction and
 * strength tier, but only for entities holding a record. Death, leaving the level, logout and
 * server stop remove records, and a dimension change forces an early resend.
 */
package com.jalmerel.spell;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.network.HonorguardImpactPayload;
import com.jalmerel.network.HonorguardStatePayload;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.seeker.SeekerManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Lifecycle layer for Honorguard's impact shield. Mirrors the shield state to
 * tracking clients through small payloads and reports blocked impacts so the
 * clients can show them.
 */
@EventBusSubscriber(modid = "huntik")
public final class HonorguardManager {
    /**
     * While the shield lasts, ACTIVE is re-sent at most once every 40 ticks, so clients get a
     * corrected remaining time.
     */
    private static final long REFRESH_TICKS = 40L;
    /**
     * Assumed full shield length, used to back-date the start. Example: first seen with 60 ticks
     * left, so start = now - 40 and elapsed reads 40.
     */
    private static final int FULL_DURATION = 100;

    /**
     * start is a reconstructed start tick, end is the predicted end tick, and lastSent is the game
     * tick of the last ACTIVE send.
     */
    private static final class Entry {
        long start;
        long end;
        long lastSent;
    }

    /**
     * A key here means clients were told the shield is up; concurrent map because events may
     * arrive from several threads.
     */
    private static final Map<UUID, Entry> SYNCED = new ConcurrentHashMap<>();

    private HonorguardManager() {
    }

    public static boolean isActive(LivingEntity entity) {
        if (entity instanceof Player p) return SeekerManager.isHonorguardActive(p);
        if (entity instanceof SeekerNpcEntity npc) return npc.isHonorguardActive();
        return false;
    }

    /**
     * Players derive this from their stored end tick, NPCs from their own counter; any other
     * entity gets 0, which sync clamps to 1.
     */
    private static long remaining(LivingEntity entity, long now) {
        if (entity instanceof ServerPlayer sp) return SeekerManager.honorguardEndTick(sp) - now;
        if (entity instanceof SeekerNpcEntity npc) return npc.honorguardTicksLeft();
        return 0L;
    }

    public static void sync(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        Entry e = SYNCED.get(entity.getUUID());
        if (!isActive(entity) || !entity.isAlive() || entity.isRemoved()) {
            if (e != null) {
                SYNCED.remove(entity.getUUID());
                // Counts as expired when still alive and within one tick of the end. Example: end
                // 1000, now 999 gives EXPIRE; a dead entity gives BREAK.
                boolean expired = entity.isAlive() && now >= e.end - 1;
                // state 1: expired, state 2: stopped
                send(entity, expired ? HonorguardStatePayload.EXPIRE : HonorguardStatePayload.BREAK, 0, 0);
            }
            return;
        }

        // Clamped to at least 1 so an entity reported active never sends zero or negative time.
        long remaining = Math.max(1L, remaining(entity, now));
        if (e == null) {
            e = new Entry();
            e.start = now - Math.max(0L, FULL_DURATION - remaining);
            e.end = now + remaining;
            // A far-past tick makes the first refresh check pass at once; halving MIN_VALUE keeps
            // now - lastSent from overflowing.
            e.lastSent = Long.MIN_VALUE / 2;
            SYNCED.put(entity.getUUID(), e);
        }
        // Refreshed on every call, so the expiry test above compares against the latest
        // prediction.
        e.end = now + remaining;
        if (now - e.lastSent >= REFRESH_TICKS) {
            e.lastSent = now;
            // state 0: active
            send(entity, HonorguardStatePayload.ACTIVE, (int) remaining, (int) Math.max(0L, now - e.start));
        }
    }

    private static void send(LivingEntity entity, int state, int remaining, int elapsed) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new HonorguardStatePayload(entity.getId(), state, remaining, elapsed,
                        HonorguardStatePayload.KIND_HONORGUARD, 0));
    }

    public static boolean hasShield(LivingEntity entity) {
        return SYNCED.containsKey(entity.getUUID());
    }

    public static void reportBlock(LivingEntity entity, SpellDefinition def, float amount,
                                   Entity source, Vec3 toImpact, Vec3 sourceMotion) {
        if (!hasShield(entity) || !isActive(entity)) return;

        // Vector from the entity's body centre, at half its bounding-box height, to the impact
        // point.
        Vec3 impact = toImpact.subtract(entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0));
        // An impact within 0.1 block of the centre falls back to the reversed source motion, or +Z
        // when the source barely moves, so normalize never gets a zero vector.
        if (impact.lengthSqr() < 0.01) {
            impact = sourceMotion.lengthSqr() > 1.0e-6 ? sourceMotion.scale(-1.0) : new Vec3(0, 0, 1);
        }
        Vec3 dir = impact.normalize();
        int special;
        if (def == SpellDefinition.DARKWAVE) {
            special = HonorguardImpactPayload.SPECIAL_DARKWAVE;
        } else if (def == SpellDefinition.NULLCURSE) {
            special = HonorguardImpactPayload.SPECIAL_NULLCURSE;
        } else {
            special = HonorguardImpactPayload.SPECIAL_NONE;
        }

        // Example: 20 damage from an ordinary mob is below 35 but at least 14, so NORMAL.
        int strength;
        if (amount >= 35.0f || def == SpellDefinition.DARKWAVE) {
            strength = HonorguardImpactPayload.HEAVY;
        } else if (amount >= 14.0f || def == SpellDefinition.NULLCURSE || source instanceof TitanEntity) {
            strength = HonorguardImpactPayload.NORMAL;
        } else {
            strength = HonorguardImpactPayload.SMALL;
        }

        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new HonorguardImpactPayload(entity.getId(), (float) dir.x, (float) dir.y, (float) dir.z,
                        strength, special));
    }

    /**
     * Resetting lastSent makes the next sync send ACTIVE immediately.
     */
    private static void resend(LivingEntity entity) {
        Entry e = SYNCED.get(entity.getUUID());
        if (e != null) e.lastSent = Long.MIN_VALUE / 2;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer sp) sync(sp);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // remove returns non-null only when a record existed, so BREAK goes out once, and only
        // from the server.
        if (SYNCED.remove(entity.getUUID()) != null && !entity.level().isClientSide) {
            send(entity, HonorguardStatePayload.BREAK, 0, 0);
        }
    }

    @SubscribeEvent
    public static void onLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        // Players are skipped here; their records are removed by logout or by their tick-driven
        // sync.
        if (entity instanceof ServerPlayer) return;
        SYNCED.remove(entity.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (SYNCED.remove(sp.getUUID()) != null) {
            send(sp, HonorguardStatePayload.CLEAR, 0, 0);
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        // After a dimension change, the next tick re-sends ACTIVE so clients in the new dimension
        // receive the shield state.
        if (event.getEntity() instanceof ServerPlayer sp) resend(sp);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        SYNCED.clear();
    }
}
