package com.jalmerel.seeker;

import com.jalmerel.HuntikMod;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Pays Seeker XP for kills, valued through {@link SeekerXpService}:
 *
 * <ul>
 *   <li><b>Kills:</b> {@code LivingDeathEvent} — non-player victims are paid at
 *       most once (UUID-guarded), with a repeat-kill cooldown for player and
 *       online-owned Titan victims.</li>
 *   <li><b>Contact hits:</b> {@link #noteHit} records the last hitter of a
 *       victim; that hitter is used as a fallback credit source for deaths
 *       within ~5 s of the hit.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "huntik")
public final class SeekerXpEvents {
    private static final int REMEMBERED = 1024;
    /** Repeat-kill cooldown (player/Titan victims only). 10 minutes. */
    private static final long REPEAT_KILL_TICKS = 12_000L;
    /** Contact-hit credit window. 5 seconds. */
    private static final long CONTACT_CREDIT_TICKS = 100L;

    /** UUIDs already paid out this server session. */
    private static final Set<UUID> PAID = Collections.newSetFromMap(bounded());
    /** attackerUUID|targetKind|targetKey -> game time of the last paid kill. */
    private static final Map<String, Long> RECENT_KILLS = bounded();
    /** victim UUID -> [last hitting entity, game time of the hit]. */
    private static final Map<UUID, Object[]> CONTACT_HITS = bounded();

    private SeekerXpEvents() {
    }

    /** Insertion-ordered map that drops its oldest entry past {@link #REMEMBERED} entries. */
    private static <K, V> Map<K, V> bounded() {
        // Anonymous subclass so the map evicts in insertion order; access order is not used, so
        // repeated gets never refresh an entry.
        return new LinkedHashMap<>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each put, so a map holds at most 1024 entries; the 1025th insert
                // drops the oldest. An evicted UUID can be paid again, and an evicted cooldown key
                // no longer blocks.
                return size() > REMEMBERED;
            }
        };
    }

    // ---------------------------------------------------------------- kills

    /** Runs at LOWEST priority so the other death handlers run first; cancelled deaths pay nothing. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        awardFor(event.getEntity(), event.getSource());
    }

    /** Drops the Seeker XP notice state of the leaving player. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SeekerManager.forgetXpNotice(event.getEntity().getUUID());
    }

    /** Remember that {@code attacker} just hit {@code victim} (contact-credit window). */
    public static void noteHit(LivingEntity attacker, LivingEntity victim) {
        if (victim.level().isClientSide() || attacker == victim) return;
        // Overwrites any earlier hit on this victim, so only the latest hitter is kept. The time
        // is stored boxed as a Long and read back by a cast in recentContactHitter.
        CONTACT_HITS.put(victim.getUUID(), new Object[] { attacker, victim.level().getGameTime() });
    }

    /**
     * The entity that most recently hit {@code entity} within the contact-credit
     * window, or {@code null}.
     */
    @Nullable
    static Entity recentContactHitter(LivingEntity entity) {
        Object[] hit = CONTACT_HITS.get(entity.getUUID());
        if (hit == null) return null;
        // Strict greater-than, so a hit exactly 100 ticks old still counts. For example, a hit at
        // 1000 credits deaths through tick 1100 but not at 1101.
        if (entity.level().getGameTime() - (long) hit[1] > CONTACT_CREDIT_TICKS) return null;
        return (Entity) hit[0];
    }

    /** Repeat-kill cooldown key for player and online-owned Titan victims; null = never cooled down. */
    @Nullable
    private static String repeatKey(ServerPlayer attacker, LivingEntity victim) {
        if (victim instanceof ServerPlayer) {
            return attacker.getUUID() + "|player|" + victim.getUUID();
        }
        // Only Titans whose owner is online at death time get a key; offline-owned and unowned
        // Titans are not cooled down. They are covered by the PAID set instead.
        if (victim instanceof TitanEntity titan && titan.getOwnerUUID() != null
                && victim.getServer() != null
                && victim.getServer().getPlayerList().getPlayer(titan.getOwnerUUID()) != null) {
            // The key names the amulet when there is one, so kills of different Titans of one
            // owner cool down separately. Without one, the key falls back to the definition's
            // string form.
            String body = titan.getAmuletId() != null
                    ? titan.getAmuletId().toString() : String.valueOf(titan.definition());
            return attacker.getUUID() + "|titan|" + titan.getOwnerUUID() + "|" + body;
        }
        return null;
    }

    public static void awardFor(LivingEntity dead, DamageSource source) {
        if (dead.level().isClientSide()) return;
        // Checked before valuing or crediting, so a second death event for the same non-player
        // body returns at once.
        if (PAID.contains(dead.getUUID())) return;
        int xp = SeekerXpService.xpFor(dead);
        if (xp <= 0) return;
        ServerPlayer killer = SeekerXpService.creditedSeeker(source, dead);
        // Self-kills are rejected here, because a player's own death can otherwise resolve the
        // player as their own killer.
        if (killer == null || killer == dead) return;

        // The owner gains no Seeker XP from their own Titan through any death source.
        if (dead instanceof TitanEntity owned && killer.getUUID().equals(owned.getOwnerUUID())) return;

        long now = dead.level().getGameTime();
        String key = repeatKey(killer, dead);
        if (key != null) {
            Long last = RECENT_KILLS.get(key);
            // A stored time later than now fails the now >= last test and lets the kill pay. With
            // a kill at tick 0, a repeat at 11,999 is refused and one at 12,000 pays.
            if (last != null && now >= last && (now - last) < REPEAT_KILL_TICKS) return;
            // The cooldown is restamped only when a kill is actually paid, since refused kills
            // have already returned.
            RECENT_KILLS.put(key, now);
        }

        // Players respawn with the same UUID, so they are never added to PAID and are limited only
        // by the cooldown.
        if (!(dead instanceof ServerPlayer)) PAID.add(dead.getUUID());
        HuntikMod.LOGGER.debug("Seeker XP: {} killed {} (max HP {}) -> +{} XP",
                killer.getName().getString(), dead.getType(), dead.getMaxHealth(), xp);
        // The milestone follows the XP award, and only for kills that passed every gate above.
        SeekerManager.awardSeekerXp(killer, xp, SeekerXpService.reasonFor(dead));
        // A rewarded kill of a tiered Seeker NPC counts as a Seeker victory.
        if (dead instanceof SeekerNpcEntity seeker
                && SeekerXpService.seekerTier(seeker) != SeekerXpService.SeekerTier.NONE) {
            SeekerMilestones.award(killer, "first_seeker_victory");
        }
    }

}
