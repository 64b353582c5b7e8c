package com.jalmerel.spell.catalog;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.spell.SpellDefinition;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Sorrow Bond severing: while the timer runs a Titan is {@linkplain #isSevered severed} and kept
 * without target or navigation. Entries are dropped once expired, when the Titan is gone, or on
 * server stop.
 */
@EventBusSubscriber(modid = "huntik")
public final class BondManager {
    private BondManager() {}

    /**
     * Maps a Titan UUID to the game time at which its severing expires.
     */
    private static final Map<UUID, Long> SEVERED = new ConcurrentHashMap<>();

    /** Severs the Bond for {@code dur} ticks. Returns false for Legendary or unowned Titans. */
    public static boolean sever(TitanEntity titan, int dur) {
        // Legendary and ownerless Titans cannot be severed; nothing is stored for them.
        if (titan.definition().isLegendary() || titan.getOwnerUUID() == null) return false;
        // Expiry is an absolute game time; severing again overwrites the earlier timer rather than
        // extending it.
        SEVERED.put(titan.getUUID(), titan.level().getGameTime() + dur);
        titan.setTarget(null);
        titan.getNavigation().stop();
        // The effect needs the owner loaded, since it is drawn from the owner's position to the
        // Titan.
        if (titan.level() instanceof ServerLevel sl && titan.getOwner() != null) {
            // Effect drawn along the line from the owner to the Titan.
            SpellFx.send(sl, SpellFx.TETHER, SpellDefinition.SORROWBOND, 0, titan.getOwner(), titan, titan.getOwner().position(), titan.position(), 1.0F, 30);
        }
        return true;
    }

    public static boolean isSevered(TitanEntity titan) {
        Long until = SEVERED.get(titan.getUUID());
        // Compared against the Titan's current level time, so a stale entry left before the tick
        // sweep still reads as not severed once expired.
        return until != null && titan.level().getGameTime() < until;
    }

    /** Re-forms the link — true if one was actually severed. */
    public static boolean restore(TitanEntity titan) {
        return SEVERED.remove(titan.getUUID()) != null;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (SEVERED.isEmpty()) return;
        // ConcurrentHashMap iterators allow removal during iteration and tolerate concurrent sever
        // or restore calls.
        for (Iterator<Map.Entry<UUID, Long>> it = SEVERED.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Long> entry = it.next();
            TitanEntity titan = null;
            // The Titan is looked up by UUID across every level, since it may have changed
            // dimension.
            for (ServerLevel level : event.getServer().getAllLevels()) {
                net.minecraft.world.entity.Entity e = level.getEntity(entry.getKey());
                if (e instanceof TitanEntity t) {
                    titan = t;
                    break;
                }
            }
            // An entry is dropped as soon as the Titan is not found in any loaded level, so an
            // unloaded Titan loses its severing.
            if (titan == null || !titan.isAlive() || titan.level().getGameTime() >= entry.getValue()) {
                it.remove();
            } else {
                // Target and navigation are cleared every tick because the Titan's AI would
                // otherwise pick them up again.
                titan.setTarget(null);
                titan.getNavigation().stop();
                // The ambient effect plays once per second, keyed to the Titan's own tick count.
                if (titan.tickCount % 20 == 0 && titan.level() instanceof ServerLevel sl) {
                    SpellFx.at(
                            sl, SpellFx.BURST, SpellDefinition.SORROWBOND, titan.getEyePosition(), Vec3.ZERO, 0.8F, 10);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        SEVERED.clear();
    }
}
