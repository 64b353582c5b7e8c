/*
 * Decides where a seeker NPC walks when it is not fighting, using four movement goals that install
 * registers: fleeing danger, following the owner, carrying out standing orders, and keeping a day
 * schedule around home. Each goal reads the NPC's CompanionData on every check, so a change of
 * order, stance or home takes effect without reinstalling anything. FollowGoal handles the FOLLOW
 * order and OrderGoal handles the other orders. ScheduleGoal runs for unrecruited NPCs and for
 * recruits ordered HOME. FleeGoal depends on stance, weapon and background instead. All four claim
 * the MOVE flag, and all but FleeGoal back off while the NPC has a valid combat target.
 */
package com.jalmerel.companion;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionService;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.TitanControl;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;

/** Travel-layer goals for recruited companions and wild seekers alike. */
public final class CompanionGoals {
    private CompanionGoals() {}

    /**
     * Registers the four goals. FleeGoal gets the smallest priority number, and OrderGoal and
     * ScheduleGoal share priority 5.
     */
    public static void install(SeekerNpcEntity npc) {
        npc.addCompanionGoal(1, new FleeGoal(npc));
        npc.addCompanionGoal(4, new FollowGoal(npc));
        npc.addCompanionGoal(5, new OrderGoal(npc));
        npc.addCompanionGoal(5, new ScheduleGoal(npc));
    }

    private static double speed(SeekerNpcEntity npc) {
        return 1.0;
    }

    // ------------------------------------------------------------------ travel
    static final class FollowGoal extends Goal {
        private final SeekerNpcEntity npc;
        /**
         * Set by canUse, which canContinueToUse re-runs, so tick always sees the owner from the
         * latest successful check.
         */
        private ServerPlayer owner;
        /**
         * start zeroes this so the pre-decrement in tick drops to -1 and paths on the first tick.
         * After that it repaths every 8 ticks.
         */
        private int repathTicks;

        FollowGoal(SeekerNpcEntity npc) {
            this.npc = npc;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            CompanionData d = npc.companion();
            if (d == null || !d.isRecruited() || d.order != CompanionData.Order.FOLLOW || npc.isSleeping()) return false;
            ServerPlayer player = CompanionService.ownerPlayer(npc);
            if (player == null || player.level() != npc.level() || player.isSpectator()) return false;
            owner = player;
            // Companions with a live combat target near the owner fight before travelling.
            if (npc.getTarget() != null && npc.isValidCombatTarget(npc.getTarget()) && npc.distanceToSqr(owner) < 400) return false;
            // 25 is 5 blocks squared, so following only begins once the owner is more than 5
            // blocks away.
            return npc.distanceToSqr(owner) > 25;
        }

        @Override
        public boolean canContinueToUse() {
            // && binds tighter than ||, so this continues while canUse holds and either a path is
            // still running or the owner is beyond 3.5 blocks (12.25). Starting at 5 blocks and
            // settling at 3.5 keeps the goal from toggling at one distance.
            return canUse() && !npc.getNavigation().isDone() || npc.distanceToSqr(owner) > 12.25 && canUse();
        }

        @Override
        public void start() { repathTicks = 0; }

        @Override
        public void stop() { npc.getNavigation().stop(); }

        @Override
        public void tick() {
            npc.getLookControl().setLookAt(owner, 10.0F, npc.getMaxHeadXRot());
            if (--repathTicks > 0) return;
            repathTicks = 8;
            Vec3 slot = npc.brain().formationTarget(owner);
            double dist = npc.distanceToSqr(owner);
            // Catch up harder the further behind we fall; walk when merely settling into formation.
            double speed = dist > 144 ? 1.35 : dist > 49 ? 1.15 : 0.95;
            // If no path to the formation slot can be made, the NPC paths straight at the owner
            // instead.
            if (!npc.getNavigation().moveTo(slot.x, slot.y, slot.z, speed)) npc.getNavigation().moveTo(owner, speed);
            if (npc.level() instanceof ServerLevel level) npc.brain().tickCatchUp(level, owner);
        }
    }

    // ------------------------------------------------------ standing orders
    static final class OrderGoal extends Goal {
        private final SeekerNpcEntity npc;
        /**
         * Decremented only after the other canUse checks pass. stop sets it to 10, so the goal
         * waits about ten passing checks before it restarts.
         */
        private int cooldown;
        /**
         * Shared by wanderNear's rest timer and PATROL's time spent on one waypoint. start resets
         * it.
         */
        private int idleTicks;
        private int homeStuckTicks;

        OrderGoal(SeekerNpcEntity npc) {
            this.npc = npc;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Nullable
        private BlockPos anchor(CompanionData d) {
            return switch (d.order) {
                case STAY -> d.stayPos;
                case GUARD -> d.guardPos;
                case HOME -> {
                    GlobalPos h = d.useFactionHome ? FactionService.factionHome(npc) : d.home;
                    if (h == null) h = d.home; // no faction home — fall back to the own home
                    // A home in another dimension counts as no anchor.
                    yield h != null && h.dimension().equals(npc.level().dimension()) ? h.pos() : null;
                }
                // floorMod keeps a stale index in range. Index 5 with 3 waypoints picks 2, and -1
                // also picks 2.
                case PATROL -> d.patrol.isEmpty() ? null : d.patrol.get(Math.floorMod(d.patrolIndex, d.patrol.size()));
                default -> null;
            };
        }

        @Override
        public boolean canUse() {
            CompanionData d = npc.companion();
            if (d == null || !d.isRecruited() || d.order == CompanionData.Order.FOLLOW || npc.isSleeping()) return false;
            if (npc.getTarget() != null && npc.isValidCombatTarget(npc.getTarget())) return false;
            if (anchor(d) == null) return false;
            return --cooldown <= 0;
        }

        @Override
        public boolean canContinueToUse() {
            CompanionData d = npc.companion();
            // Stricter than canUse: any target at all, valid or not, ends the goal.
            return d != null && d.isRecruited() && d.order != CompanionData.Order.FOLLOW
                && anchor(d) != null && npc.getTarget() == null;
        }

        @Override
        public void start() { idleTicks = 0; }

        @Override
        public void stop() { cooldown = 10; }

        @Override
        public void tick() {
            CompanionData d = npc.companion();
            if (d == null) return;
            BlockPos anchor = anchor(d);
            if (anchor == null) return;
            double dist = npc.distanceToSqr(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5);
            switch (d.order) {
                case STAY -> {
                    // 9 is 3 blocks squared. Beyond it the NPC walks back, and inside it the NPC
                    // idles nearby.
                    if (dist > 9) move(anchor, 1.0);
                    else wanderNear(anchor, 3);
                }
                case GUARD -> {
                    // With the default leash of 16, the NPC returns beyond 16 blocks and wanders
                    // within max(3, 9.6), which is 9 blocks once truncated.
                    double leash = CompanionConfig.get(CompanionConfig.GUARD_RADIUS, 16);
                    if (dist > leash * leash) move(anchor, 1.0);
                    else wanderNear(anchor, (int) Math.max(3, leash * 0.6));
                }
                case HOME -> {
                    if (dist > 16) {
                        boolean moved = move(anchor, 1.0);
                        // A companion stuck far from home for a long stretch appears at home
                        // rather than being lost forever — but never pops in mid-fight.
                        if (moved && !npc.getNavigation().isStuck()) homeStuckTicks = 0;
                        else if (++homeStuckTicks > 600 && npc.level() instanceof ServerLevel level
                            && !npc.brain().inCombat(level.getGameTime())) {
                            homeStuckTicks = 0;
                            CompanionService.teleportHome(npc);
                        }
                    } else wanderNear(anchor, 6);
                }
                case PATROL -> {
                    if (dist < 4 || idleTicks > 200) {
                        // Math.max(1, ...) keeps floorMod from dividing by zero. Reaching within 2
                        // blocks, or spending more than 200 ticks on one point, advances the
                        // patrol, so an unreachable waypoint is skipped.
                        d.patrolIndex = Math.floorMod(d.patrolIndex + 1, Math.max(1, d.patrol.size()));
                        idleTicks = 0;
                    } else {
                        idleTicks++;
                        // Only repaths once the previous path has ended.
                        if (npc.getNavigation().isDone()) move(anchor, 0.9);
                    }
                }
                default -> { }
            }
        }

        /**
         * Repaths when navigation is idle or on every 20th tick. Otherwise it returns true without
         * trying, so true means only that no path attempt failed.
         */
        private boolean move(BlockPos pos, double mul) {
            if (npc.getNavigation().isDone() || npc.tickCount % 20 == 0) {
                return npc.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, mul);
            }
            return true;
        }

        private void wanderNear(BlockPos anchor, int leash) {
            // Rests at least 100 ticks and until the current path ends. The random reset to 0–59
            // means the next wander comes 41–100 ticks later.
            if (++idleTicks < 100 || !npc.getNavigation().isDone()) return;
            idleTicks = npc.getRandom().nextInt(60);
            Vec3 to = new Vec3(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5);
            Vec3 pos = LandRandomPos.getPosTowards(npc, leash, 3, to);
            // Rejects a random point that lies outside the leash radius measured from the anchor.
            if (pos != null && pos.distanceToSqr(to) <= leash * leash) npc.getNavigation().moveTo(pos.x, pos.y, pos.z, 0.7);
        }
    }

    // ------------------------------------------------------------ flee
    static final class FleeGoal extends Goal {
        private final SeekerNpcEntity npc;
        @Nullable
        private LivingEntity threat;
        /**
         * Limits the area scan to one run every 10 canUse calls. The cheaper stance and sleep
         * checks come first.
         */
        private int checkTicks;

        FleeGoal(SeekerNpcEntity npc) {
            this.npc = npc;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        private boolean shouldFlee(CompanionData d) {
            if (d.isRecruited()) {
                // Passive or fleeing companions keep their distance.
                if (d.stance == CompanionData.Stance.PASSIVE || npc.isFleeing()) return true;
                // Unarmed, undedicated recruits bolt from danger.
                return !d.seeker && npc.getMainHandItem().isEmpty() && d.background != CompanionData.Background.GUARD;
            }
            // Unrecruited non-Seekers flee from danger; Seekers stand their ground.
            return !d.seeker;
        }

        @Override
        public boolean canUse() {
            CompanionData d = npc.companion();
            if (d == null || !shouldFlee(d) || npc.isSleeping()) return false;
            if (--checkTicks > 0) return false;
            checkTicks = 10;
            ServerPlayer owner = CompanionService.ownerPlayer(npc);
            // Scans 8 blocks horizontally and 4 vertically, then keeps only the nearest dangerous
            // entity as the threat.
            List<LivingEntity> nearby = npc.level().getEntitiesOfClass(LivingEntity.class,
                npc.getBoundingBox().inflate(8, 4, 8), e -> e != npc && e.isAlive() && isDanger(e, owner));
            LivingEntity nearest = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity e : nearby) {
                double sq = npc.distanceToSqr(e);
                if (sq < best) { best = sq; nearest = e; }
            }
            threat = nearest;
            return nearest != null;
        }

        private boolean isDanger(LivingEntity e, @Nullable ServerPlayer owner) {
            // Allies are checked first, so an allied monster or titan is never treated as danger.
            if (npc.isAlliedTo(e)) return false;
            if (e instanceof Monster) return true;
            if (e instanceof TitanEntity titan) {
                // A titan counts as danger if it is wild or controlled, or if its owner is neither
                // the owner player nor a seeker companion of that same player. When no owner
                // player is found, an ownerless tame titan is not counted.
                return titan.isWild() || TitanControl.controlled(titan)
                    || (titan.getOwner() != owner && !(titan.getOwner() instanceof SeekerNpcEntity other
                        && other.companion() != null && owner != null && other.companion().isOwner(owner.getUUID())));
            }
            // Other seekers are dangerous only when their faction is hostile or they are targeting
            // this NPC.
            if (e instanceof SeekerNpcEntity seeker) return seeker.faction().hostile() || seeker.getTarget() == npc;
            return npc.isEngaged(e);
        }

        @Override
        public boolean canContinueToUse() {
            // Fleeing lasts while the threat lives, stays within 12 blocks (144) and a path is
            // running. A finished path ends the goal.
            return threat != null && threat.isAlive() && npc.distanceToSqr(threat) < 144 && !npc.getNavigation().isDone();
        }

        @Override
        public void start() { run(); }

        @Override
        public void tick() {
            // Picks a new destination when the path ends, or every 10 ticks as the threat moves.
            if (npc.getNavigation().isDone() || npc.tickCount % 10 == 0) run();
        }

        private void run() {
            if (threat == null) return;
            ServerPlayer owner = CompanionService.ownerPlayer(npc);
            Vec3 flee = null;
            // Runs to the owner only when the owner is in the same level and more than 6 blocks
            // (36) from the threat.
            if (owner != null && owner.level() == npc.level() && owner.distanceToSqr(threat) > 36) flee = owner.position();
            else {
                CompanionData d = npc.companion();
                // Home is a refuge only if it is in this dimension, more than 10 blocks from the
                // threat (100), and within 40 blocks of the NPC (1600).
                if (d != null && d.home != null && d.home.dimension().equals(npc.level().dimension())
                    && d.home.pos().distSqr(threat.blockPosition()) > 100 && npc.distanceToSqr(Vec3.atCenterOf(d.home.pos())) < 1600) {
                    flee = Vec3.atCenterOf(d.home.pos());
                }
            }
            // As a last resort, picks a random point away from the threat, up to 12 blocks
            // horizontally and 6 vertically.
            if (flee == null) flee = DefaultRandomPos.getPosAway(npc, 12, 6, threat.position());
            if (flee != null) npc.getNavigation().moveTo(flee.x, flee.y, flee.z, 1.2);
        }

        @Override
        public void stop() { threat = null; }
    }

    // ------------------------------------------------------- schedules
    static final class ScheduleGoal extends Goal {
        private final SeekerNpcEntity npc;
        private int idleTicks;
        @Nullable
        private BlockPos bed;
        /**
         * A tickCount deadline that holds off rescanning for a bed after a failed search.
         */
        private int nextBedSearch;

        ScheduleGoal(SeekerNpcEntity npc) {
            this.npc = npc;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            CompanionData d = npc.companion();
            if (d == null) return false;
            // Standing orders outrank schedules; unrecruited NPCs live by schedule instead.
            if (d.isRecruited() && d.order != CompanionData.Order.HOME) return false;
            if (npc.getTarget() != null && npc.isValidCombatTarget(npc.getTarget())) return false;
            return d.home != null && d.home.dimension().equals(npc.level().dimension());
        }

        @Override
        public boolean canContinueToUse() { return canUse(); }

        @Override
        public void tick() {
            CompanionData d = npc.companion();
            if (d == null || d.home == null) return;
            // Reduces day time to the time of day within one 24000-tick cycle.
            long time = npc.level().getDayTime() % 24000L;
            BlockPos home = d.home.pos();
            // Sleep runs from 13000 through 23000. Dusk, from 11500 to 12999, sends the NPC back
            // toward home first.
            boolean sleepTime = time >= 13000 && time <= 23000;
            boolean duskReturn = time >= 11500 && time < 13000;

            if (npc.isSleeping()) {
                // Waking uses a wider window than falling asleep: the NPC sleeps on until before
                // 12000 or after 23500, unless it is threatened.
                if (time < 12000 || time > 23500 || npc.brain().threatened()) npc.stopSleeping();
                return;
            }
            if (sleepTime) {
                // Every 100 ticks the cached bed is dropped if it has been broken or someone else
                // is in it.
                if (bed != null && npc.tickCount % 100 == 0 && !freeBed(bed)) bed = null;
                if (bed == null && npc.tickCount >= nextBedSearch) {
                    bed = findBed(home);
                    // A failed search of the 17×7×17 box waits 300–399 ticks before scanning
                    // again.
                    if (bed == null) nextBedSearch = npc.tickCount + 300 + npc.getRandom().nextInt(100);
                }
                if (bed != null) {
                    // Within 2 blocks of the bed's center, the NPC stops and lies down.
                    if (npc.distanceToSqr(Vec3.atCenterOf(bed)) < 4) {
                        npc.getNavigation().stop();
                        npc.startSleeping(bed);
                    } else if (npc.getNavigation().isDone() || npc.tickCount % 40 == 0) {
                        npc.getNavigation().moveTo(bed.getX() + 0.5, bed.getY(), bed.getZ() + 0.5, 0.8);
                    }
                    return;
                }
                // With no bed, the NPC settles within 3 blocks of home instead.
                goHome(home, 3);
                return;
            }
            if (duskReturn) { goHome(home, 6); return; }

            // Daytime: head back if far from home, otherwise wander nearby.
            if (npc.distanceToSqr(Vec3.atCenterOf(home)) > 24 * 24) {
                goHome(home, 12);
                return;
            }
            if (++idleTicks < 120 || !npc.getNavigation().isDone()) return;
            // Resets to 0–79, so daytime wanders come every 41–120 ticks.
            idleTicks = npc.getRandom().nextInt(80);
            Vec3 pos = LandRandomPos.getPosTowards(npc, 10, 4, Vec3.atCenterOf(home));
            if (pos != null) npc.getNavigation().moveTo(pos.x, pos.y, pos.z, 0.6);
        }

        private void goHome(BlockPos home, int within) {
            // Paths only while outside the given radius, and repaths when idle or on every 40th
            // tick.
            if (npc.distanceToSqr(Vec3.atCenterOf(home)) > within * within
                && (npc.getNavigation().isDone() || npc.tickCount % 40 == 0)) {
                npc.getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0.8);
            }
        }

        private boolean freeBed(BlockPos pos) {
            var state = npc.level().getBlockState(pos);
            // The position must still hold a bed and that bed must not be occupied.
            return state.getBlock() instanceof BedBlock && !state.getValue(BedBlock.OCCUPIED);
        }

        @Nullable
        private BlockPos findBed(BlockPos home) {
            if (!(npc.level() instanceof ServerLevel level)) return null;
            BlockPos best = null;
            double bestDist = Double.MAX_VALUE;
            // Checks every position within 8 blocks horizontally and 3 vertically of home, taking
            // only bed heads. A strict < keeps the first of equally near beds, and immutable() is
            // needed because betweenClosed reuses one mutable position.
            for (BlockPos pos : BlockPos.betweenClosed(home.offset(-8, -3, -8), home.offset(8, 3, 8))) {
                var state = level.getBlockState(pos);
                if (state.getBlock() instanceof BedBlock
                    && !state.getValue(BedBlock.OCCUPIED)
                    && state.getValue(BedBlock.PART) == BedPart.HEAD) {
                    double dist = pos.distSqr(home);
                    if (dist < bestDist) { bestDist = dist; best = pos.immutable(); }
                }
            }
            return best;
        }

        @Override
        public void stop() {
            // Wakes the NPC whenever the goal ends, so it never stays asleep after its schedule is
            // overridden.
            if (npc.isSleeping()) npc.stopSleeping();
        }
    }
}
