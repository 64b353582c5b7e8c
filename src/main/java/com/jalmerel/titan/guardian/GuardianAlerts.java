package com.jalmerel.titan.guardian;

import com.jalmerel.block.entity.GuardianAnchorBlockEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionRelationService;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Escalating alerts for guardian combat, chosen by the owner's Seeker Level:
 *
 * <ul>
 *   <li>20  — combat detected: an actionbar line
 *   <li>60  — hostile Titan detected: a chat line
 *   <li>100 — add the anchor's coordinates
 * </ul>
 *
 * <p>Every alert also marks the anchor as under attack, independent of message throttling.
 */
public final class GuardianAlerts {

    /** Seeker Level tier — combat detected. */
    public static final int COMBAT_LEVEL = 20;

    /** Seeker Level tier — hostile Titan detected. */
    public static final int TITAN_LEVEL = 60;

    /** Seeker Level tier — exact coordinates. */
    public static final int LOCATE_LEVEL = 100;

    /** Minimum ticks between repeats of the same kind of alert for one anchor. */
    private static final long COOLDOWN = 20L * 60; // one minute

    /**
     * Last time each throttle key fired, keyed by anchor key plus "#titan" or "#combat", so the
     * two alert kinds for one anchor have separate cooldowns. Shared across all levels and never
     * saved, so it starts empty after a restart.
     */
    private static final Map<String, Long> LAST = new HashMap<>();

    private GuardianAlerts() {}

    /**
     * Reports combat involving the guardian {@code titan}: marks its anchor under attack always, and
     * sends the owner an alert appropriate to their Seeker Level when allowed.
     */
    public static void onCombat(TitanEntity titan, LivingEntity attacker) {
        if (!(titan.level() instanceof ServerLevel level) || titan.getOwnerUUID() == null) {
            return;
        }
        BlockPos anchor = titan.guardianAnchor();
        long now = level.getGameTime();
        // An attack marks the anchor as under attack, independent of whether the owner is online
        // to be alerted.
        if (level.isLoaded(anchor)
                && level.getBlockEntity(anchor) instanceof GuardianAnchorBlockEntity be) {
            // The mark lasts 200 ticks past now; each new combat event pushes the end time forward
            // again.
            be.markUnderAttack(now + 200L);
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(titan.getOwnerUUID());
        if (owner == null) {
            return; // owner offline: the anchor state above is all
        }
        // Read only after the anchor has been marked, so even a Seeker Level below 20 still marks
        // the anchor.
        int seekerLevel = GuardianUpgrades.seekerLevel(owner);
        String coords =
                seekerLevel >= LOCATE_LEVEL
                        ? " (" + anchor.getX() + " " + anchor.getY() + " " + anchor.getZ() + ")"
                        : "";
        // The same key serves both alert kinds, so a Titan alert and a combat alert for one anchor
        // are throttled apart.
        String subject = GuardianIndex.key(level.dimension(), anchor);
        boolean titanThreat =
                attacker instanceof TitanEntity other && !FactionRelationService.areFriendly(titan, other);
        // A hostile Titan alert takes precedence; if it is throttled or the level is below 60, the
        // combat alert below may fire instead for the same event.
        if (titanThreat && seekerLevel >= TITAN_LEVEL && ready(subject + "#titan", now)) {
            owner.displayClientMessage(
                    Component.translatable(
                                    "message.huntik.guardian.alert_titan",
                                    ((TitanEntity) attacker).definition().displayName(),
                                    titan.definition().displayName(),
                                    coords)
                            .withStyle(ChatFormatting.RED),
                    false);
        } else if (seekerLevel >= COMBAT_LEVEL && ready(subject + "#combat", now)) {
            owner.displayClientMessage(
                    Component.translatable(
                                    "message.huntik.guardian.alert_combat",
                                    titan.definition().displayName(),
                                    coords)
                            .withStyle(ChatFormatting.GOLD),
                    true);
        }
    }

    /**
     * Throttle: true on the first call for {@code key} and once per {@link #COOLDOWN} afterwards.
     * The map is cleared when it grows large so it cannot grow without bound.
     */
    private static boolean ready(String key, long now) {
        Long last = LAST.get(key);
        // A clock that went backwards (now < last) counts as ready, so a reset game time cannot
        // block alerts for a whole cooldown.
        if (last != null && now - last < COOLDOWN && now >= last) {
            return false;
        }
        LAST.put(key, now);
        // Clearing drops every cooldown at once, so right after a clear each key may alert again
        // straight away.
        if (LAST.size() > 4096) {
            LAST.clear();
        }
        return true;
    }
}
