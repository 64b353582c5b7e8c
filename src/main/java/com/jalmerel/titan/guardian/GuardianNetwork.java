package com.jalmerel.titan.guardian;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.TitanControl;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The rules that decide which guardians answer an alarm raised by another guardian.
 */
public final class GuardianNetwork {
    /**
     * Pack size above which further rank-2+ idle guardians ignore a trivial foe.
     */
    private static final int MAX_ON_TRIVIAL = 2;

    private GuardianNetwork() {
    }

    /**
     * A weak hostile mob: an {@link Enemy} with at most 40 max health that is not a Titan, a Seeker
     * or a player.
     */
    public static boolean trivial(LivingEntity foe) {
        // Max health, not current health, decides; a wounded strong mob is never trivial.
        return foe instanceof Enemy
                && !(foe instanceof TitanEntity)
                && !(foe instanceof SeekerNpcEntity)
                && !(foe instanceof Player)
                && foe.getMaxHealth() <= 40f;
    }

    /** The same owner, or the same faction. */
    public static boolean sameNetwork(TitanEntity guardian, TitanEntity other) {
        // An ownerless guardian belongs to no network, not even a faction one.
        if (guardian.getOwnerUUID() == null) {
            return false;
        }
        return guardian.getOwnerUUID().equals(other.getOwnerUUID())
                || FactionRelationService.areSameFaction(guardian, other);
    }

    /**
     * Alarm the network. Other guardians of the same network whose homes are in range of this one
     * may take the foe as their target, if the foe is within their chase radius and a valid, unfriendly
     * target. An urgent alert needs network rank 3 and may pull guardians off trivial targets.
     */
    public static void share(TitanEntity guardian, LivingEntity foe, boolean urgent) {
        // Non-server levels, rank 0 network and story guardians never raise alarms.
        GuardianSettings settings = guardian.guardianSettings();
        if (!(guardian.level() instanceof ServerLevel level)) return;
        if (settings.network() < 1 || guardian.isStoryGuardian()) return;
        // Urgent alerts need network rank 3.
        if (urgent && settings.network() < 3) return;

        // The search box is padded by 96 blocks horizontally and 64 vertically around home; the
        // exact range check follows per guardian.
        double range = settings.networkRange();
        Vec3 home = GuardianBrain.home(guardian);
        List<TitanEntity> kin = level.getEntitiesOfClass(TitanEntity.class,
                new AABB(home, home).inflate(range + 96, 64, range + 96),
                o -> o != guardian && o.isAlive() && o.isGuardian() && !o.isStoryGuardian()
                        && !o.isRecalling() && !TitanControl.controlled(o)
                        && o.guardianSettings().network() >= 1
                        && sameNetwork(guardian, o));

        for (TitanEntity o : kin) {
            GuardianSettings otherSettings = o.guardianSettings();
            // Both ends limit the link: ranges 32 and 48 give a reach of 32.
            double reach = Math.min(range, otherSettings.networkRange());
            Vec3 otherHome = GuardianBrain.home(o);
            // Only guardians whose home is within the shorter of both network ranges.
            if (GuardianBrain.horizontalDistSqr(home, otherHome) > reach * reach) continue;
            // And only if the foe is within its chase radius of that home.
            if (GuardianBrain.horizontalDistSqr(foe.position(), otherHome) > otherSettings.chaseRadius() * otherSettings.chaseRadius()) continue;
            if (!TitanControl.validCombatTarget(o, foe)) continue;
            if (FactionRelationService.areFriendly(o, foe) || o.isAlliedTo(foe)) continue;
            // The threat is recorded even when the guardian then decides not to engage.
            o.guardianRuntime().lastThreatPos = foe.blockPosition();
            o.guardianRuntime().lastThreatAt = level.getGameTime();
            LivingEntity their = o.getTarget();
            // Already on this foe; no retargeting needed.
            if (their == foe) continue;
            // Urgent rank-3 answers replace only no target or a trivial one; rank 4 alone may swap
            // trivial for non-trivial.
            boolean engage;
            if (urgent && otherSettings.network() >= 3) {
                engage = their == null || trivial(their);
            } else if (their == null) {
                // An idle guardian joins, unless from rank 2 enough of the pack is already on a trivial foe.
                engage = !(otherSettings.network() >= 2
                        && trivial(foe) && engaged(level, foe, o) >= MAX_ON_TRIVIAL);
            } else {
                // A guardian can be pulled off a trivial target, never away from a real one.
                engage = otherSettings.network() >= 4 && trivial(their) && !trivial(foe);
            }
            if (engage) {
                o.setTarget(foe);
            }
        }
    }

    /** Guardians already targeting the foe, not counting {@code except}. */
    private static int engaged(ServerLevel level, LivingEntity foe, TitanEntity except) {
        // Counts guardians within 48 blocks of the foe targeting it, from any owner or faction.
        return level.getEntitiesOfClass(TitanEntity.class, foe.getBoundingBox().inflate(48),
                o -> o != except && o.isGuardian() && o.getTarget() == foe).size();
    }
}
