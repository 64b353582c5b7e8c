package com.jalmerel.spell;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/**
 * Time-limited fall cancellation, stored as a game-time deadline in the entity's persistent data.
 * {@link #grant} also resets the fall distance.
 */
@EventBusSubscriber(modid = "huntik")
public final class FallProtection {
    /**
     * Deadline in level game time. It is stored in persistent data, so it lives with the entity,
     * not in a static map.
     */
    private static final String UNTIL = "HuntikFallSafeUntil";
    private static final String UNTIL_GROUND = "HuntikFallSafeGround";

    private FallProtection() {}

    /**
     * Cancel falls for {@code ticks}. When {@code clearOnCancel}, the protection ends the
     * moment one fall is cancelled.
     */
    public static void grant(LivingEntity entity, int ticks, boolean clearOnCancel) {
        var data = entity.getPersistentData();
        data.putLong(UNTIL, entity.level().getGameTime() + ticks);
        data.putBoolean(UNTIL_GROUND, clearOnCancel);
        entity.resetFallDistance();
    }

    public static boolean active(LivingEntity entity) {
        var data = entity.getPersistentData();
        // The deadline is exclusive: protection ends on the tick equal to it.
        return data.contains(UNTIL) && entity.level().getGameTime() < data.getLong(UNTIL);
    }

    /** Drop the protection now. */
    public static void clear(LivingEntity entity) {
        var data = entity.getPersistentData();
        data.remove(UNTIL);
        data.remove(UNTIL_GROUND);
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        // Server-side only, so the persistent data is changed in one place.
        if (entity.level().isClientSide) return;
        var data = entity.getPersistentData();
        if (!data.contains(UNTIL)) return;
        if (active(entity)) {
            event.setCanceled(true);
            if (data.getBoolean(UNTIL_GROUND)) clear(entity); // one fall, one effect
        } else {
            // A fall after expiry removes the stale keys. The fall itself is not cancelled.
            clear(entity);
        }
    }
}
