/*
 * Links controller Titans to the Titans they take over and keeps both sides of each link in the
 * per-Titan State. activate creates a link in one of two ways: Dendras holds a single victim with
 * one end tick and snaps onto it, while Araknos adds victims to its webs map, each with its own
 * expiry. validate rechecks every link an actor is part of, and release or end drop a link from
 * both sides. While a link holds, the controller's owner becomes the victim's combat owner, and
 * allied and validCombatTarget use that to choose who fights whom.
 */
package com.jalmerel.titan;

import com.jalmerel.artifact.nullifier.NullifierDominion;
import com.jalmerel.entity.GremlowEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.baselaird.BaselairdSynergy;
import com.jalmerel.titan.bond.BondingEvents;
import com.jalmerel.titan.gremlow.GremlowSwarm;
import com.jalmerel.titan.summon.DependentSummon;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared controlled-Titan state. Direct Dendras control uses one victim.
 * Araknos mastermind uses a bounded set of victims, each with an independent
 * expiry.
 */
public final class TitanControl {
    /**
     * Dendras timings in game ticks, so 600 is 30 seconds and 300 is 15 seconds at 20 ticks per
     * second; Araknos reads its timings from AraknosConfig instead.
     */
    public static final int DURATION = 600, COOLDOWN = 300;
    /**
     * Each Titan has one State, and a link is kept on both sides: the victim's controller field
     * points back to the Titan whose victim or webs entry holds it.
     */
    public static final class State {
        public TitanEntity controller, victim;
        /** Titans currently held in a mastermind web, with their expiry ticks. */
        public final Map<TitanEntity, Long> webs = new LinkedHashMap<>();
        /**
         * All are absolute game-time ticks compared against getGameTime(); release resets endsAt
         * to 0.
         */
        public long endsAt, readyAt, mastermindReadyAt, humanoidWebReadyAt, defensiveWebReadyAt;
    }
    private TitanControl() {}

    /** Point ahead of the Titan along its body yaw, at about eye height, where a Dendras controller sits. */
    public static Vec3 anchor(TitanEntity titan) {
        // Reach is at least 0.6 blocks, otherwise 40% of the width, so a width of 3 gives 1.2; the
        // height is eye height less half a block, floored at the feet.
        double r = Math.toRadians(titan.yBodyRot), reach = Math.max(0.6, titan.getBbWidth() * 0.4);
        return titan.position().add(-Math.sin(r) * reach, Math.max(0.0, titan.getEyeHeight() - .5), Math.cos(r) * reach);
    }
    /**
     * Distance from a point to the nearest point of the Titan's box, 0 when the point is inside;
     * with box x 0..4 and y and z inside, a point at x 5 gives 1.
     */
    private static double contactDistance(TitanEntity titan, Vec3 point) {
        AABB b = titan.getBoundingBox();
        Vec3 closest = new Vec3(Mth.clamp(point.x, b.minX, b.maxX),
                Mth.clamp(point.y, b.minY, b.maxY),
                Mth.clamp(point.z, b.minZ, b.maxZ));
        return point.distanceTo(closest);
    }
    /**
     * Control and owner queries read the Titan returned by GremlowSwarm.anchor, not the Titan
     * passed in.
     */
    private static TitanEntity side(TitanEntity titan) { return GremlowSwarm.anchor(titan); }

    public static boolean controlled(TitanEntity titan) { return side(titan).controlState().controller != null; }
    public static boolean maintaining(TitanEntity titan) { return titan.controlState().victim != null; }
    /**
     * True for a Dendras victim or any Araknos web; validEnemy rejects such Titans so control
     * never chains.
     */
    public static boolean controlling(TitanEntity titan) {
        return maintaining(titan) || !titan.controlState().webs.isEmpty();
    }
    /**
     * A controlled Titan fights for its controller's owner rather than its own.
     */
    public static LivingEntity combatOwner(TitanEntity titan) {
        TitanEntity s = side(titan), c = s.controlState().controller;
        return c == null ? s.getOwner() : c.getOwner();
    }
    public static UUID combatOwnerId(TitanEntity titan) {
        TitanEntity s = side(titan), c = s.controlState().controller;
        return c == null ? s.getOwnerUUID() : c.getOwnerUUID();
    }
    public static boolean validEnemy(TitanEntity actor, TitanEntity victim) {
        if (victim == actor || !victim.isAlive() || victim.isRemoved() || victim.isRecalling()
                || GremlowSwarm.isCopy(victim) || victim.isInvulnerable() || victim.isLimitedInvisibilityActive()
                || controlled(victim) || controlling(victim)
                || victim.isVehicle() || victim.isPassenger() || victim.level() != actor.level()
                || actor.isAlliedTo(victim) || victim.isAlliedTo(actor) || !actor.getSensing().hasLineOfSight(victim)) return false;
        // Configured immunity prevents Araknos from controlling these Titans.
        if (actor.definition() == TitanDefinition.ARAKNOS && AraknosConfig.immune(victim)) return false;
        // Dendras cannot control Overlos.
        return actor.definition() != TitanDefinition.DENDRAS
                || victim.definition() != TitanDefinition.OVERLOS;
    }
    /**
     * The inflated box is a cube and the squared-distance filter trims it to a sphere; Titans
     * threatening the actor sort above the rest, ties go to DendrasControlPolicy.Candidate's
     * ordering, and null means no valid enemy.
     */
    public static TitanEntity bestEnemy(TitanEntity actor) {
        double r = actor.definition() == TitanDefinition.ARAKNOS ? AraknosConfig.RANGE.get() : 24.0;
        return actor.level().getEntitiesOfClass(TitanEntity.class, actor.getBoundingBox().inflate(r),
                v -> actor.distanceToSqr(v) <= r * r && validEnemy(actor, v)).stream()
                .max(Comparator.comparing((TitanEntity v) -> threatens(v, actor))
                .thenComparing(v -> new DendrasControlPolicy.Candidate(v.definition().attack(), v.definition().defense(),
                        v.getHealth(), actor.distanceToSqr(v))))
                .orElse(null);
    }
    /**
     * A threat is an enemy targeting the actor, the actor's owner, or a Titan the actor holds in a
     * web.
     */
    private static boolean threatens(TitanEntity enemy, TitanEntity actor) {
        LivingEntity target = enemy.getTarget(); if (target == null) return false;
        return target == actor || target == actor.getOwner() || actor.controlState().webs.containsKey(target);
    }

    /** Activates control or rejects without spending resources unless it succeeds. */
    public static boolean activate(TitanEntity controller, TitanEntity victim) {
        if (controller.level().isClientSide || controlled(controller) || controller.isRecalling()
                || !controller.isAlive() || !validEnemy(controller, victim)) return false;
        long now = controller.level().getGameTime();
        NullifierDominion.yieldToStrongerControl(victim);
        // Read before the link is made, so the victim can be turned against this owner at the end.
        LivingEntity previousOwner = victim.getOwner();
        if (controller.definition() == TitanDefinition.ARAKNOS) {
            // Araknos rejects while on cooldown, at MAX_TARGETS, or beyond RANGE, comparing
            // squared distances.
            if (now < controller.controlState().mastermindReadyAt
                    || controller.controlState().webs.size() >= AraknosConfig.MAX_TARGETS.get()
                    || controller.distanceToSqr(victim) > AraknosConfig.RANGE.get() * AraknosConfig.RANGE.get()) return false;
            // Each web gets its own expiry, but the single mastermind cooldown allows only one new
            // web per cooldown.
            controller.controlState().webs.put(victim, now + AraknosConfig.DURATION.get());
            controller.controlState().mastermindReadyAt = now + AraknosConfig.COOLDOWN.get();
            BondingEvents.controlHeld(controller, controller.controlState().webs.size());
        } else if (controller.definition() == TitanDefinition.DENDRAS) {
            // Range is measured from the controller to the surface of the victim's box, so a large
            // victim can be reached without nearing its centre.
            if (!DendrasControlPolicy.ready(now, controller.controlState().readyAt, maintaining(controller))
                    || contactDistance(victim, controller.position())
                    > DendrasConfig.CONTROL_DISTANCE.get()) return false;
            controller.controlState().victim = victim;
            // The synergy factor scales the duration, so a factor of 1.5 gives 900 ticks.
            controller.controlState().endsAt = now + Math.round(DURATION * BaselairdSynergy.dendrasControlDuration(controller));
            controller.controlState().readyAt = now + COOLDOWN;
            controller.setMaintainingControlVisual(true);
            // validatePair later measures the controller's distance from this same anchor.
            Vec3 target = anchor(victim); controller.setPos(target.x, target.y, target.z); controller.setDeltaMovement(Vec3.ZERO);
        } else {
            return false;
        }
        // Credited before the link, while the victim still counts as an opponent.
        BondingEvents.abilitySucceeded(controller, victim);
        // From here controlled(victim) is true and combatOwner(victim) returns the controller's
        // owner.
        victim.controlState().controller = controller;
        // Both sides drop their current combat intent.
        controller.clearCombatIntent();
        victim.clearCombatIntent();
        // The controlled Titan turns on its own owner.
        if (previousOwner != null && validCombatTarget(victim, previousOwner))
            victim.setTarget(previousOwner);
        return true;
    }

    /**
     * The key copy is needed because validatePair can call release, which removes entries from
     * webs during the loop.
     */
    public static void validate(TitanEntity actor) {
        if (actor.controlState().controller != null) validatePair(actor.controlState().controller, actor);
        if (maintaining(actor)) validatePair(actor, actor.controlState().victim);
        for (TitanEntity victim : List.copyOf(actor.controlState().webs.keySet())) validatePair(actor, victim);
        // Redraw the web every third tick while any victim is held.
        if (!actor.controlState().webs.isEmpty() && actor.tickCount % 3 == 0)
            AraknosWebVisuals.render(actor);
    }
    /**
     * The first check catches a link already broken from the victim side.
     */
    private static void validatePair(TitanEntity controller, TitanEntity victim) {
        boolean release = victim.controlState().controller != controller || !controller.isAlive()
                || controller.isRemoved() || controller.isRecalling() || !victim.isAlive() || victim.isRemoved()
                || victim.isRecalling() || controller.level() != victim.level();
        if (controller.definition() == TitanDefinition.ARAKNOS) {
            // A missing entry yields 0, which any game time reaches, so the victim is released.
            long end = controller.controlState().webs.getOrDefault(victim, 0L);
            release |= controller.level().getGameTime() >= end || AraknosConfig.immune(victim)
                    || controller.distanceToSqr(victim) > AraknosConfig.HARD_RELEASE_DISTANCE.get()
                    * AraknosConfig.HARD_RELEASE_DISTANCE.get();
        } else {
            // The Dendras verdict comes from the end tick, the distance to the victim's anchor and
            // whether the shared checks passed.
            release |= DendrasControlPolicy.expired(controller.level().getGameTime(),
                    controller.controlState().endsAt, controller.position().distanceTo(anchor(victim)),
                    DendrasConfig.CONTROL_DISTANCE.get(), !release);
        }
        if (release) release(victim);
    }
    /**
     * The victim's link is cleared first, so a repeated call returns early; cooldowns are left
     * unchanged.
     */
    public static void release(TitanEntity victim) {
        TitanEntity controller = victim.controlState().controller; victim.controlState().controller = null;
        if (controller == null) return;
        NullifierDominion.noteControlChange(victim);
        controller.controlState().webs.remove(victim);
        if (controller.controlState().victim == victim) {
            controller.controlState().victim = null; controller.controlState().endsAt = 0;
            controller.setMaintainingControlVisual(false);
            controller.clearCombatIntent();
        }
        // The freed Titan drops any combat intent taken while controlled.
        victim.clearCombatIntent();
    }
    /**
     * Frees the actor from its own controller, then releases its Dendras victim and every web
     * victim, iterating a copy because release edits webs.
     */
    public static void end(TitanEntity actor) {
        release(actor);
        if (maintaining(actor)) release(actor.controlState().victim);
        for (TitanEntity victim : List.copyOf(actor.controlState().webs.keySet())) release(victim);
    }
    /** Fire damage to a Titan held in an Araknos web burns the web and frees it. */
    public static void onFireDamage(TitanEntity victim) {
        // Only victims held by Araknos react; Dendras control ignores fire.
        if (victim.controlState().controller == null
                || victim.controlState().controller.definition() != TitanDefinition.ARAKNOS) return;
        // Read before release, which nulls the link.
        TitanEntity controller = victim.controlState().controller;
        release(victim);
        if (victim.level() instanceof ServerLevel level) {
            // The flame line runs from 58% of the controller's height to 62% of the victim's.
            Vec3 from = controller.position().add(0, controller.getBbHeight() * 0.58, 0);
            Vec3 to = victim.position().add(0, victim.getBbHeight() * 0.62, 0);
            // Fifteen points, i from 0 to 14, spaced evenly and including both ends.
            for (int i = 0; i <= 14; i++) {
                Vec3 point = from.add(to.subtract(from).scale(i / 14.0));
                level.sendParticles(ParticleTypes.SMALL_FLAME,
                        point.x, point.y, point.z, 1, 0.05, 0.05, 0.05, 0);
            }
            level.sendParticles(ParticleTypes.LARGE_SMOKE,
                    to.x, to.y, to.z, 12, 0.5, 0.6, 0.5, 0.03);
            level.playSound(null, victim.blockPosition(), SoundEvents.COBWEB_BREAK,
                    SoundSource.HOSTILE, 1.3F, 0.8F);
            level.playSound(null, victim.blockPosition(), SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.HOSTILE, 0.8F, 1.2F);
        }
    }
    public static String controllerName(TitanEntity victim) {
        TitanEntity c = victim.controlState().controller; return c == null ? "another Titan" : c.definition().displayName();
    }
    /**
     * Checks run in order and the first match decides, so an own seeker is hostile before any
     * alliance rule applies.
     */
    public static boolean allied(TitanEntity actor, Entity other) {
        if (other == actor) return true;
        if (ControlledTitanBetrayal.isOwnSeeker(actor, other)) return false;
        // Members of the same Gremlow swarm are allies.
        if (actor instanceof GremlowEntity g && g.sameSwarm(other)) return true;
        // Compare a swarm copy through the Titan it belongs to.
        if (other instanceof TitanEntity o && o != side(o)) return allied(actor, side(o));
        // A dependent summon sides with its parent.
        if (other instanceof DependentSummon ds) {
            LivingEntity owner = ds.summonParent();
            if (owner == actor) return true;
            // The owner != other check stops a summon listed as its own parent from recursing
            // forever.
            if (owner != null && owner != other) return allied(actor, owner);
        }
        // A controlled Titan ignores its Hero alliance.
        if (!controlled(actor) && SeekerNpcEntity.areHeroAllianceAllies(actor, other)) return true;
        // For a Titan the other side's owner is its combat owner, for another living entity the
        // entity itself, otherwise null.
        LivingEntity ownerA = combatOwner(actor);
        LivingEntity ownerB = other instanceof TitanEntity o ? combatOwner(o)
                : other instanceof LivingEntity l ? l : null;
        TitanEntity side = side(actor);
        // The actor's own controller, Dendras victim and web victims all count as allies.
        if (other == side.controlState().controller || other == side.controlState().victim
                || side.controlState().webs.containsKey(other)) return true;
        // Titans held by the same controller are allies.
        if (other instanceof TitanEntity o && controlled(o) && controlled(actor)
                && side(o).controlState().controller == side.controlState().controller) return true;
        // For example, a controlled Titan and its controller's other Titans share the controller's
        // owner.
        if (ownerA != null && ownerA == ownerB) return true;
        // Friendly factions, or owners allied to each other.
        if (FactionRelationService.areFriendly(actor, other)) return true;
        // isAlliedTo is not consulted when the other owner is itself a Titan.
        return ownerA != null && ownerB != null && !(ownerB instanceof TitanEntity)
                && ownerA.isAlliedTo(ownerB);
    }
    /**
     * Creative and spectator players are never targets, and an Avalon guardian spares targets it
     * is allied to unless it is controlled.
     */
    public static boolean validCombatTarget(TitanEntity actor, LivingEntity target) {
        return target != null && target != actor && target.isAlive() && !target.isRemoved()
                && target.level() == actor.level()
                && (!(target instanceof Player p)
                || !p.isCreative() && !p.isSpectator()) && !allied(actor, target)
                && (!actor.isAvalonGuardian() || controlled(actor) || !actor.isAlliedTo(target));
    }
}
