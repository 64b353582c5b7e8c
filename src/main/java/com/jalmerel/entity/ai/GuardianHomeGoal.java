/*
 * canUse both decides whether to move and picks the destination by guardian mode, advancing the
 * shared GuardianRuntime patrol counters as it goes. canContinueToUse ends the trip on arrival
 * within 2.5 blocks, after 400 stuck ticks, or when eligibility lapses. tick repaths every 20
 * ticks toward a gate waypoint if one is set, else the destination. On failed routes it escalates
 * by mobility from seeking a friendly gate to phasing. start and stop clear the gate waypoint so
 * it does not carry over between trips.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.guardian.GuardianBrain;
import com.jalmerel.titan.guardian.GuardianIndex;
import com.jalmerel.titan.guardian.GuardianRuntime;
import com.jalmerel.titan.guardian.GuardianSettings;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Moves an idle Guardian Titan between its home and patrol stations according to its guardian
 * mode, routing through friendly gates or phasing when the path is blocked. Only runs while the
 * titan has no target.
 */
public final class GuardianHomeGoal extends Goal {
    private static final int WAIT_AT_POINT = 60;
    private final TitanEntity titan;
    @Nullable private Vec3 destination;
    /**
     * stuckTicks rises 20 per failed route and falls 20 per good one, never below 0.
     */
    private int repath, stuckTicks;

    public GuardianHomeGoal(TitanEntity titan) {
        this.titan = titan;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    private boolean eligible() {
        // A newly gained target makes this false, which ends a running trip through
        // canContinueToUse.
        return titan.isGuardian() && !titan.level().isClientSide
                && !TitanControl.controlled(titan) && !titan.isRecalling()
                && titan.getTarget() == null && !titan.isNoAi();
    }

    private List<Vec3> stations() {
        List<Vec3> out = new ArrayList<>();
        GuardianSettings s = titan.guardianSettings();
        s.patrolPoints().forEach(pos -> out.add(Vec3.atBottomCenterOf(pos)));
        // Home goes in at index 0 when there are no patrol points or in GUARD_AREA mode, so the
        // list is never empty and nearest can start from element 0.
        if (out.isEmpty() || s.mode() == GuardianSettings.Mode.GUARD_AREA) out.add(0, GuardianBrain.home(titan));
        return out;
    }

    private Vec3 nearest(List<Vec3> stations, Vec3 from) {
        Vec3 best = stations.get(0);
        // Strict less-than keeps the earlier spot on ties, so home wins a tie when present; height
        // is ignored.
        for (Vec3 spot : stations) if (GuardianBrain.horizontalDistSqr(spot, from) < GuardianBrain.horizontalDistSqr(best, from)) best = spot;
        return best;
    }

    @Override public boolean canUse() {
        if (!eligible()) return false;
        GuardianSettings s = titan.guardianSettings();
        GuardianRuntime rt = titan.guardianRuntime();
        List<Vec3> stations = stations();
        Vec3 now = titan.position();
        switch (s.mode()) {
            case HOLD_POSITION -> {
                Vec3 hold = s.patrolPoints().isEmpty() ? GuardianBrain.home(titan)
                        : Vec3.atBottomCenterOf(s.patrolPoints().get(s.holdIndex()));
                // 9.0 squared is a 3 block horizontal arrival radius, shared by the other
                // branches.
                if (GuardianBrain.horizontalDistSqr(now, hold) <= 9.0D) return false;
                destination = air(hold); return true;
            }
            case PATROL_ROUTE, BASE_COMMANDER -> {
                // A base commander with a threat in the last 600 game ticks heads to the station
                // nearest that threat instead of patrolling.
                if (s.mode() == GuardianSettings.Mode.BASE_COMMANDER && rt.lastThreatPos != null
                        && titan.level().getGameTime() - rt.lastThreatAt < 600L) {
                    Vec3 watchpost = nearest(stations, Vec3.atBottomCenterOf(rt.lastThreatPos));
                    if (GuardianBrain.horizontalDistSqr(now, watchpost) <= 9.0D) return false;
                    destination = air(watchpost); return true;
                }
                Vec3 station = stations.get(Math.floorMod(rt.patrolIndex, stations.size()));
                if (GuardianBrain.horizontalDistSqr(now, station) <= 9.0D) {
                    // waitTicks counts canUse calls made while parked; on the 30th the index
                    // advances, wrapping to 0 after the last station.
                    rt.waitTicks++; if (rt.waitTicks < 30) return false;
                    rt.waitTicks = 0; rt.patrolIndex = (rt.patrolIndex + 1) % stations.size();
                    station = stations.get(rt.patrolIndex);
                }
                destination = air(station); return true;
            }
            default -> {
                Vec3 anchor = nearest(stations, now);
                // Beyond the leash (6 or 12 blocks, horizontal) the titan returns to the nearest
                // station.
                double leash = colossal() ? 6.0D : 12.0D;
                if (GuardianBrain.horizontalDistSqr(now, anchor) > leash * leash) {
                    destination = air(anchor); return true;
                }
                // Odds per canUse call of starting a stroll: 1 in 900 if colossal, 1 in 120 for
                // the Gremlow definition, 1 in 260 otherwise.
                int wander = colossal() ? 900 : scout() ? 120 : 260;
                if (titan.getRandom().nextInt(wander) != 0) return false;
                Vec3 stroll = stations.get(titan.getRandom().nextInt(stations.size()));
                double radius = colossal() ? 2.5D : 6.0D, theta = titan.getRandom().nextDouble() * Math.PI * 2.0D;
                // Each axis uses its own random factor, so the point lies within radius of the
                // chosen station on each axis.
                destination = air(stroll.add(Math.cos(theta) * radius * titan.getRandom().nextDouble(), 0.0D,
                        Math.sin(theta) * radius * titan.getRandom().nextDouble()));
                return true;
            }
        }
    }

    private Vec3 air(Vec3 point) {
        // Flying titans aim 3 to 6 blocks above the point.
        return titan.definition().isFlying()
                ? point.add(0.0D, 3.0D + titan.getRandom().nextDouble() * 3.0D, 0.0D) : point;
    }

    @Override public boolean canContinueToUse() {
        // Arrival here is a 3D test, unlike canUse's horizontal one, so a flying titan must also
        // reach the raised height.
        return eligible() && destination != null
                && titan.position().distanceToSqr(destination) > 2.5D * 2.5D && stuckTicks < 400;
    }

    @Override public void start() { repath = 0; stuckTicks = 0; titan.guardianRuntime().gateWaypoint = null; }

    @Override public void stop() { destination = null; titan.guardianRuntime().gateWaypoint = null; titan.getNavigation().stop(); }
    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override public void tick() {
        if (destination == null) return;
        GuardianRuntime rt = titan.guardianRuntime();
        GuardianSettings s = titan.guardianSettings();
        Vec3 waypoint = rt.gateWaypoint != null ? Vec3.atBottomCenterOf(rt.gateWaypoint) : destination;
        // Reaching the gate clears it and repaths toward the destination on this same tick.
        if (rt.gateWaypoint != null && titan.position().distanceToSqr(waypoint) < 2.5D * 2.5D) { rt.gateWaypoint = null; repath = 0; waypoint = destination; }
        if (--repath <= 0) {
            repath = 20;
            Path route = titan.getNavigation().createPath(waypoint.x, waypoint.y, waypoint.z, 1);
            boolean routed = route != null && route.canReach();
            // A route that cannot reach is still followed as far as it goes.
            if (route != null) titan.getNavigation().moveTo(route, 1.0D);
            if (!routed) {
                // Twenty failed requests in a row reach the 400 limit and end the goal.
                stuckTicks += 20;
                if (s.mobility() >= 3 && rt.gateWaypoint == null && titan.level() instanceof ServerLevel level) rt.gateWaypoint = friendlyGate(level);
                // Mobility 5 or more phases after three net failures (60) once the phase cooldown
                // allows; success resets the count.
                if (s.mobility() >= 5 && stuckTicks >= 60 && titan.level() instanceof ServerLevel level && level.getGameTime() >= rt.phaseReadyAt
                        && GuardianBrain.phaseToward(level, titan, destination, null, s)) { stuckTicks = 0; }
            } else stuckTicks = Math.max(0, stuckTicks - 20);
        }
        titan.getLookControl().setLookAt(waypoint.x, waypoint.y + 1.0D, waypoint.z);
    }

    @Nullable private BlockPos friendlyGate(ServerLevel level) {
        BlockPos best = null;
        double score = Double.MAX_VALUE;
        for (GuardianIndex.Anchor gate : GuardianIndex.get(level.getServer()).gatesNear(level.dimension(), titan.blockPosition(), 32.0D)) {
            if (!FactionRelationService.friendlyPlayers(titan, titan.getOwnerUUID(), gate.owner())) continue;
            // Score sums squared distances titan to gate and gate to destination; gates 4 and 10
            // blocks away give 16 + 100 = 116. The lowest wins, and null means no friendly gate
            // lies within 32 blocks.
            double candidate = gate.pos().distSqr(titan.blockPosition()) + gate.pos().distSqr(BlockPos.containing(destination));
            if (candidate < score) { score = candidate; best = gate.pos(); }
        }
        return best;
    }

    private boolean colossal() { return titan.getBbHeight() >= 7.0F || titan.definition().sizeClass().toLowerCase().contains("colossal"); }
    private boolean scout() { return titan.definition() == TitanDefinition.GREMLOW; }
}
