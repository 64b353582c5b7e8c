/*
 * Keeps a timed damage ward for each living entity on the server, keyed by UUID, that soaks up to
 * CAPACITY damage for DURATION_TICKS ticks. activate stores a fresh Shield and announces it. The
 * incoming-damage handler drains capacity, cancels or shrinks each hit, and sends an impact flash
 * and a state update. The server tick ends wards on death or expiry and resends state every 40
 * ticks. Every state payload carries the remaining capacity as a percentage read from the map.
 */
package com.jalmerel.spell;

import com.jalmerel.network.HonorguardImpactPayload;
import com.jalmerel.network.HonorguardStatePayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "huntik")
public final class ArmorbrandManager {
    /** Shield strength: total damage the ward absorbs before it breaks. */
    public static final float CAPACITY = 40.0F;
    /** Shield lifetime in ticks (20 seconds). */
    public static final int DURATION_TICKS = 400;
    /**
     * Sent as the kind field of every state payload from this class, including the logout CLEAR.
     */
    private static final int KIND = HonorguardStatePayload.KIND_ARMORBRAND;

    /**
     * Per-wearer state: capacity counts down from CAPACITY, start and end are game times from the
     * wearer's level, and lastSync is the game time of the last ACTIVE update, used to space out
     * resends.
     */
    private static final class Shield {
        float capacity = CAPACITY;
        long start;
        long end;
        long lastSync;
    }

    /**
     * One ward per entity UUID. A second activate replaces the first with full capacity and a
     * fresh timer.
     */
    private static final Map<UUID, Shield> SHIELDS = new ConcurrentHashMap<>();

    private ArmorbrandManager() {}

    /** Summon the ward around the caster. */
    public static boolean activate(LivingEntity caster) {
        // A client-side or dead caster gets no ward and a false result.
        if (!(caster.level() instanceof ServerLevel level) || !caster.isAlive()) return false;
        long now = level.getGameTime();
        Shield s = new Shield();
        s.start = now;
        s.end = now + DURATION_TICKS;
        s.lastSync = now;
        SHIELDS.put(caster.getUUID(), s);
        // The entry is already in the map, so the payload reports 100 percent, with 0 elapsed
        // ticks.
        send(caster, HonorguardStatePayload.ACTIVE, DURATION_TICKS, 0);
        return true;
    }

    /** Remaining shield as a 0–100 percentage. */
    private static int capacityPercent(LivingEntity wearer) {
        Shield s = SHIELDS.get(wearer.getUUID());
        if (s == null) return 0;
        // Example: capacity 13 of 40 gives round(32.5) = 33. A negative capacity clamps to 0.
        return Math.round(100F * Math.max(0F, s.capacity) / CAPACITY);
    }

    /** Breaks the ward early. */
    public static boolean breakShield(LivingEntity wearer) {
        // With no active ward this returns false and sends nothing.
        if (!SHIELDS.containsKey(wearer.getUUID())) return false;
        end(wearer, true);
        return true;
    }

    public static boolean isActive(LivingEntity wearer) {
        return SHIELDS.containsKey(wearer.getUUID());
    }

    private static void send(LivingEntity wearer, int phase, int ticks, int elapsed) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(wearer,
                new HonorguardStatePayload(wearer.getId(), phase, ticks, elapsed, KIND,
                        capacityPercent(wearer)));
    }

    private static void end(LivingEntity wearer, boolean abrupt) {
        // Removal comes first, so a repeated end for the same wearer (death event, then the tick
        // loop) returns here without sending twice. With the entry gone, the payload's percentage
        // reads 0.
        if (SHIELDS.remove(wearer.getUUID()) == null) return;
        send(wearer, abrupt ? HonorguardStatePayload.BREAK : HonorguardStatePayload.EXPIRE, 0, 0);
        // Only an abrupt end (break, death, exhausted capacity) plays the deactivate sound;
        // natural expiry is silent.
        if (abrupt && wearer.level() instanceof ServerLevel level) {
            level.playSound(null, wearer.getX(), wearer.getY() + 1.0, wearer.getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8F, 1.4F);
        }
    }

    /**
     * LOW priority runs after normal-priority handlers, so the amount read here already includes
     * their changes.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity wearer = event.getEntity();
        if (wearer.level().isClientSide) return;
        Shield s = SHIELDS.get(wearer.getUUID());
        if (s == null) return;
        DamageSource source = event.getSource();
        // Damage tagged as bypassing invulnerability passes untouched and costs no capacity.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        float amount = event.getAmount();
        if (amount <= 0F) return;
        // Example: 25 damage against 10 capacity absorbs 10, leaves 0, and lets 15 through. 6
        // damage against 40 absorbs all 6 and cancels the event.
        float absorbed = Math.min(amount, s.capacity);
        s.capacity -= absorbed;
        impact(wearer, source, absorbed);
        if (absorbed >= amount) {
            event.setCanceled(true);
        } else {
            // Partial absorb — the overflow lands.
            event.setAmount(amount - absorbed);
        }
        // A small tolerance treats float leftovers near zero as empty, ending the ward with BREAK.
        if (s.capacity <= 0.001F) {
            end(wearer, true);
        } else if (wearer.level() instanceof ServerLevel level) {
            long now = level.getGameTime();
            s.lastSync = now;
            // Each hit the ward survives resends state at once and resets the 40-tick spacing.
            // Remaining and elapsed ticks both come from the same now.
            send(wearer, HonorguardStatePayload.ACTIVE, (int) (s.end - now), (int) (now - s.start));
        }
    }

    /** Sends the impact flash toward where the blow came from; heavier hits get a higher tier. */
    private static void impact(LivingEntity wearer, DamageSource source, float absorbed) {
        Vec3 center = wearer.position().add(0.0, wearer.getBbHeight() * 0.5, 0.0);
        Vec3 from = source.getSourcePosition();
        if (from == null && source.getEntity() != null) {
            from = source.getEntity().position()
                    .add(0.0, source.getEntity().getBbHeight() * 0.5, 0.0);
        }
        // Direction runs from the wearer's mid-height toward the source position. If there is
        // none, it uses the attacker's mid-height, and then the wearer's look vector. A near-zero
        // vector becomes straight up, so normalize has a length to divide by.
        Vec3 dir = from != null ? from.subtract(center) : wearer.getLookAngle();
        if (dir.lengthSqr() < 1.0E-4) dir = new Vec3(0.0, 1.0, 0.0);
        dir = dir.normalize();
        // The tier depends on the amount absorbed, not on the full hit: 20 or more is HEAVY, 8 up
        // to 20 is NORMAL, and below 8 is SMALL. For example, 12.5 gives NORMAL.
        int tier = absorbed >= 20.0F ? HonorguardImpactPayload.HEAVY
                : (absorbed >= 8.0F ? HonorguardImpactPayload.NORMAL : HonorguardImpactPayload.SMALL);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(wearer,
                new HonorguardImpactPayload(wearer.getId(), (float) dir.x, (float) dir.y,
                        (float) dir.z, tier, 16));
    }

    /**
     * Scans every loaded level for the UUID and returns null when none holds a living entity with
     * it.
     */
    private static LivingEntity find(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(id) instanceof LivingEntity living) return living;
        }
        return null;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (SHIELDS.isEmpty()) return;
        var it = SHIELDS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            LivingEntity wearer = find(event.getServer(), e.getKey());
            if (wearer == null) {
                // A wearer missing from every level is dropped with no payload.
                it.remove();
                continue;
            }
            Shield s = e.getValue();
            // Time comes from the wearer's own level, the same clock activate used.
            long now = wearer.level().getGameTime();
            if (!wearer.isAlive()) {
                // Death is checked before expiry, so a dead wearer gets BREAK even past its end
                // time. end removes from the map during iteration, which ConcurrentHashMap's
                // iterator tolerates.
                end(wearer, true);
            } else if (now >= s.end) {
                end(wearer, false);
            } else if (now - s.lastSync >= 40) {
                s.lastSync = now;
                send(wearer, HonorguardStatePayload.ACTIVE, (int) (s.end - now), (int) (now - s.start));
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Death breaks the ward abruptly, with sound. The tick loop then finds no entry.
        if (!event.getEntity().level().isClientSide) end(event.getEntity(), true);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Players keep their ward across level changes, because find searches every level. Other
        // living entities leaving a level lose it without any payload.
        if (event.getEntity() instanceof LivingEntity living && !(living instanceof ServerPlayer)) {
            SHIELDS.remove(living.getUUID());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout sends CLEAR with 0 percent instead of BREAK, and only if a ward existed.
        if (SHIELDS.remove(event.getEntity().getUUID()) != null) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(event.getEntity(),
                    new HonorguardStatePayload(event.getEntity().getId(), HonorguardStatePayload.CLEAR, 0, 0,
                            KIND, 0));
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Drops every ward without notifying clients.
        SHIELDS.clear();
    }
}
