package com.jalmerel.titan.canon;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.spell.SpellCatalog;
import com.jalmerel.spell.SpellCategory;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.titan.BraheTuning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Attack <b>foreknowledge</b>: strike sites (canon moves in {@link #titanMove}, vanilla titan actions in
 * {@link #titanAction} and hostile spells in {@link #spellCast}) describe their forthcoming hit here, and
 * everything funnels through one broadcast to the listening Foreseers in range. Every call is a no-op
 * unless a Foreseer is listening ({@link #FORESEERS} empty).
 */
public final class AttackIntents {

    private AttackIntents() {}

    /** Shape of the incoming strike. */
    public enum Kind { MELEE, LINE, AREA }

    /** One incoming attack, as broadcast to listening Foreseers. */
    public record Intent(LivingEntity attacker, @Nullable LivingEntity target, Kind kind,
                         long impactAt, Vec3 origin, Vec3 dir, double reach, double width, boolean homing) {}

    /** The Foreseers currently listening (added by {@link #listen}). */
    private static final Set<CanonTitanEntity> FORESEERS = Collections.newSetFromMap(new WeakHashMap<>());

    public static void listen(CanonTitanEntity titan) { FORESEERS.add(titan); }
    public static void stopListening(CanonTitanEntity titan) { FORESEERS.remove(titan); }
    /**
     * Returns an empty list without allocating when nobody listens; only living, loaded Foreseers
     * in the same level within r count.
     */
    public static List<CanonTitanEntity> foreseersNear(ServerLevel level, Vec3 c, double r) {
        if (FORESEERS.isEmpty()) return List.of();
        List<CanonTitanEntity> near = new ArrayList<>();
        for (CanonTitanEntity t : FORESEERS)
            if (t.level() == level && t.isAlive() && !t.isRemoved() && t.distanceToSqr(c) <= r * r) near.add(t);
        return near;
    }

    private static final double LISTEN = 40.0; // a Foreseer only hears attackers inside this radius

    /** Hand the foreseen strike to nearby Foreseers. */
    private static void announce(Intent in) {
        // Iterates over a copy because foresee may make a Foreseer stop listening, which would
        // otherwise modify FORESEERS mid-loop; the attacker never foresees its own strike.
        if (FORESEERS.isEmpty() || !(in.attacker().level() instanceof ServerLevel level)) return;
        for (CanonTitanEntity f : new ArrayList<>(FORESEERS)) {
            if (f == in.attacker() || f.isRemoved() || !f.isAlive() || f.level() != level) continue;
            // Distance is to the attacker, not to the impact point, so a far attacker striking a
            // nearby spot goes unheard.
            if (f.distanceToSqr(in.attacker()) > LISTEN * LISTEN) continue;
            SentryPowers.foresee(level, f, in);
        }
    }

    private static net.minecraft.world.phys.Vec3 flat(net.minecraft.world.phys.Vec3 v) {
        net.minecraft.world.phys.Vec3 f = new net.minecraft.world.phys.Vec3(v.x, 0.0, v.z);
        // A vertical or zero vector has no horizontal heading, so it falls back to +Z instead of
        // normalizing a near-zero length into NaN.
        return f.lengthSqr() < 1.0e-6 ? new net.minecraft.world.phys.Vec3(0, 0, 1) : f.normalize();
    }

    /** Direction from the attacker's eye to its target (or its facing when untargeted). */
    private static net.minecraft.world.phys.Vec3 toward(LivingEntity from, @Nullable net.minecraft.world.entity.Entity target) {
        if (target != null) {
            // Aims at the target's mid-height from the attacker's eye, so a LINE direction tilts
            // up or down with the height difference.
            return target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(from.getEyePosition()).normalize();
        }
        return from.getViewVector(1.0f);
    }

    /** Travel time (ticks) for a shot covering the attacker→target gap at {@code speed} blocks/tick. */
    private static int flight(LivingEntity from, @Nullable net.minecraft.world.entity.Entity target, double speed) {
        // Untargeted shots get a flat 6 tick travel time since there is no gap to measure.
        if (target == null) return 6;
        // The gap is measured from the attacker's edge, clamped at zero when overlapping; e.g. 10
        // blocks apart, width 2, speed 1.5 gives ceil(9 / 1.5) = 6 ticks.
        double meters = Math.max(0.0, from.distanceTo(target) - from.getBbWidth() * 0.5);
        return (int) Math.ceil(meters / speed);
    }

    /**
     * A canon move's commit: derives its origin, direction, reach and impact tick from the move and
     * announces it.
     */
    public static void titanMove(CanonTitanEntity titan, CanonTitanEntity.Move move, @Nullable LivingEntity target) {
        if (FORESEERS.isEmpty() || !(titan.level() instanceof ServerLevel level)) return;
        // Game time is taken one tick back so impact ticks count from the tick the move committed
        // rather than the tick after; vanilla actions in titanAction use the current time.
        long now = level.getGameTime() - 1L;
        double hw = titan.getBbWidth() * 0.5;
        net.minecraft.world.phys.Vec3 eye = titan.getEyePosition();
        // Melee and area intents use a flattened heading toward the target, so vertical offset
        // never tilts the swing cone.
        net.minecraft.world.phys.Vec3 look = (target != null)
                ? flat(target.position().subtract(titan.position())) : titan.forward();
        Intent in;
        switch (move) {
            // MELEE swings — reach per move.
            case PUNCH, CLAW, BITE, SHAKRIT_BITE, DUAL_SLASH, CROSS_SLASH, SWORD, FURY_BLADE,
                 SWIPE, GRAPPLE, HEAVY_SWORD, THRUST, SPEAR, SHIELD_BASH,
                 KOP_CLAW, KOP_DOUBLE, KOP_KHOPESH,
                 SEK_SLASH_L, SEK_SLASH_R, SEK_DUAL, SEK_CROSS, SEK_BACKSTAB, SEK_CLAW, SEK_BITE,
                 TRI_PUNCH, TRI_PUNCH_LOW, TRI_BACKHAND, TRI_COUNTER, TRI_COUNTER_LOW, TRI_GRAB, PSI_SWING,
                 FEN_CLAW_L, FEN_CLAW_R, FEN_MAUL, FEN_BITE, FEN_FURY, FEN_DOUBLE, FEN_PRIMAL,
                 MED_CLAW, MED_CLAW_L, MED_DOUBLE ->
                in = new Intent(titan, target, Kind.MELEE, now + impactTicks(move), titan.position(),
                        look, hw + reach(move), 0, false);
            // Dives launch from the body's mid-height and cover 30 blocks, wider than the titan's
            // half-width by 0.5.
            case DIVE, KOP_DIVE -> in = new Intent(titan, target, Kind.LINE, now + impactTicks(move),
                    titan.position().add(0, titan.getBbHeight() * 0.5, 0), toward(titan, target), 30.0, hw + 0.5, false);
            // The impact tick is a 10 tick windup plus travel time at 1.3 blocks per tick.
            case DP_CHARGE -> in = new Intent(titan, target, Kind.LINE, now + CanonTuning.CHARGE_WINDUP + flight(titan, target, CanonTuning.CHARGE_TOP_SPEED),
                    titan.position().add(0, titan.getBbHeight() * 0.5, 0), toward(titan, target), 15.0, hw + 0.5, false);
            case FIREBALL -> in = line(titan, target, eye, now + CanonTuning.FIREBALL_RELEASE + flight(titan, target, CanonTuning.FIREBALL_SPEED), 24, 1.4, false);
            case DP_SHOT -> in = line(titan, target, eye, now + CanonTuning.SAND_SHOT_FIRE + flight(titan, target, CanonTuning.SAND_SPEED), 24, 1.0, false);
            // The sweep's first shot fires at the first entry of SWEEP_FIRES, so that array must
            // hold at least one value.
            case DP_SWEEP -> in = line(titan, target, eye, now + CanonTuning.SWEEP_FIRES[0] + flight(titan, target, CanonTuning.SAND_SPEED), 24, 1.4, false);
            case KOP_SLUDGE -> in = line(titan, target, eye, now + CanonTuning.KOP_SLUDGE_RELEASE + flight(titan, target, CanonTuning.SLUDGE_SPEED), 16, 1.0, false);
            // Straight beams and lashes from the eye, width per move.
            case ENERGY_BLAST, PSI_PIERCE, PSI_DISARM, PSI_LASER,
                 VINE_WHIP, VINE_SLICE, VINE_STAB, VINE_ENTANGLE, VINE_TRIP, VINE_PULL,
                 FLARE -> in = line(titan, target, eye, now + impactTicks(move), 24, lineWidth(move), false);
            // Homing snares.
            case PSI_SNARE_L, PSI_SNARE_R -> in = line(titan, target, eye, now + impactTicks(move), 24, 0.8, true);
            // Self-centered bursts.
            case BREATH, AURA, TAIL, DEFEND, REPEL, MED_TAIL -> in = new Intent(titan, target, Kind.AREA, now + impactTicks(move), titan.position(), look, hw + areaReach(move), 0, false);
            // Bursts centered on the target.
            case FIRE_RING, HIGH_POWER -> in = target == null ? null
                    : new Intent(titan, target, Kind.AREA, now + impactTicks(move), target.position(), look, areaReach(move), 0, false);
            // The pounce lands after 7 + 7 + 10 = 24 ticks, at where the target stands now.
            case FEN_POUNCE -> in = target == null ? null
                    : new Intent(titan, target, Kind.AREA, now + 7 + 7 + 10, target.position(), look, 1.9, 0, false);
            case KOP_LOCUSTS -> in = target == null ? null : new Intent(titan, target, Kind.AREA,
                    now + CanonTuning.KOP_LOCUST_CAST + flight(titan, target, CanonTuning.LOCUST_SPEED), target.position(), look, areaReach(move), 0, true);
            default -> in = null; // other moves stay unannounced
        }
        // Moves without a mapping, and target-centred bursts with no target, yield null and are
        // not broadcast.
        if (in != null) announce(in);
    }

    /** A LINE intent from {@code origin} toward the target (or the attacker's facing). */
    private static Intent line(LivingEntity titan, @Nullable LivingEntity target,
                               net.minecraft.world.phys.Vec3 origin, long sendTick, double reach, double width, boolean homing) {
        return new Intent(titan, target, Kind.LINE, sendTick, origin, toward(titan, target), reach, width, homing);
    }

    /** The stated telegraph length for a strike about to be sent, consumed by the next {@link #titanAction}.
     *  Only populated when a Foreseer is listening, so the map never grows otherwise. */
    private static final Map<TitanEntity, Integer> NEXT_IMPACT = new WeakHashMap<>();

    /**
     * Storing only while someone listens keeps NEXT_IMPACT empty in ordinary play; the weak keys
     * also drop titans that are unloaded.
     */
    public static void expectImpact(TitanEntity titan, int impactTicks) {
        if (!FORESEERS.isEmpty()) NEXT_IMPACT.put(titan, impactTicks);
    }

    /** If a telegraph is pending for this titan, announce the action now (consuming it). */
    public static void flushExpected(TitanEntity titan, TitanEntity.TitanAction action) {
        // Only announces when expectImpact stored a telegraph, so strikes with no stated windup
        // are not flushed here.
        if (NEXT_IMPACT.containsKey(titan)) titanAction(titan, action);
    }

    /**
     * A vanilla titan's strike is about to fire; the intent is derived from the action. Any pending
     * telegraph is consumed. No-op unless a Foreseer is listening, and for canon titans (those announce
     * in {@link #titanMove}).
     */
    public static void titanAction(TitanEntity titan, TitanEntity.TitanAction action) {
        // The pending telegraph is removed before any early return, so a stale value never carries
        // over to a later action.
        Integer telegraphTicks = NEXT_IMPACT.remove(titan);
        if (FORESEERS.isEmpty() || !(titan.level() instanceof ServerLevel level)) return;
        // Canon titans announce via titanMove; returning here stops one strike being broadcast
        // twice.
        if (titan instanceof CanonTitanEntity) return; // canon strikes announce in titanMove
        LivingEntity target = titan.getTarget();
        long now = level.getGameTime();
        // A stated telegraph is clamped to at least 1 tick so impact is never now or in the past;
        // without one the default is 9 ticks.
        int impact = telegraphTicks != null ? Math.max(1, telegraphTicks) : 9;
        double hw = titan.getBbWidth() * 0.5;
        net.minecraft.world.phys.Vec3 look = (target != null)
                ? flat(target.position().subtract(titan.position())) : flat(titan.getViewVector(1));
        Intent in;
        switch (action) {
            case MELEE, KICK, JERICHO_WINDUP -> in = new Intent(titan, target, Kind.MELEE,
                    now + impact, titan.position(), look, hw + 3.5, 0, false);
            case SLAM -> in = new Intent(titan, target, Kind.AREA, now + impact,
                    titan.position().add(look.scale(hw + 1.5)), look, hw + 3.5, 0, false);
            case DIVE -> in = new Intent(titan, target, Kind.LINE, now + impact,
                    titan.position().add(0, titan.getBbHeight() * 0.5, 0), toward(titan, target), 24, hw + 0.5, false);
            // Charges never land in under 6 ticks, even at point-blank range.
            case CHARGE, BRAHE_CHARGE -> in = new Intent(titan, target, Kind.LINE,
                    now + Math.max(6, flight(titan, target, 0.6)), titan.position().add(0, titan.getBbHeight() * 0.5, 0),
                    toward(titan, target), 24, hw + 0.5, false);
            case BRAHE_POUND -> in = new Intent(titan, target, Kind.AREA, now + BraheTuning.POUND_IMPACT_TICK,
                    titan.position().add(look.scale(hw + 1.0)), look, BraheTuning.POUND_RADIUS, 0, false);
            case BRAHE_LEAP -> in = target == null ? null
                    : new Intent(titan, target, Kind.AREA, now + BraheTuning.LEAP_LAND_TICK, target.position(), look, BraheTuning.LEAP_RADIUS, 0, false);
            // Ranged impact adds the telegraph to the projectile's travel time at 1.5 blocks per
            // tick.
            case RANGED -> in = new Intent(titan, target, Kind.LINE, now + impact + flight(titan, target, 1.5),
                    titan.getEyePosition(), toward(titan, target), 32, 0.8, false);
            default -> in = null; // other actions stay unannounced
        }
        if (in != null) announce(in);
    }

    /** A hostile spell just cast by {@code caster}; offensive and restrictive casts are announced
     *  through the single {@link #announce} broadcast point. */
    public static void spellCast(LivingEntity caster, SpellDefinition spell, @Nullable Entity target, int castTicks) {
        if (FORESEERS.isEmpty() || !(caster.level() instanceof ServerLevel level)) return;
        SpellCategory category = SpellCatalog.category(spell);
        // Only offensive and restrictive spells are announced; other categories never reach
        // Foreseers.
        if (category != SpellCategory.OFFENSIVE && category != SpellCategory.RESTRICTIVE) return;

        SpellCatalog.TargetType targetType = SpellCatalog.targetType(spell);
        LivingEntity tgt = target instanceof LivingEntity le ? le : null;
        long now = level.getGameTime();
        // Non-projectile spells land after a fixed 2 tick delay instead of a distance-based travel
        // time.
        int flight = SpellCatalog.isProjectileSpell(spell) ? flight(caster, target, 1.2) : 2;

        Intent in;
        if (targetType == SpellCatalog.TargetType.AREA) {
            // AoE casts: announce the hit center (the target, or 6 blocks ahead of the caster).
            net.minecraft.world.phys.Vec3 aim = target != null ? target.position()
                    : caster.position().add(flat(caster.getViewVector(1)).scale(6.0));
            in = new Intent(caster, tgt, Kind.AREA, now + castTicks + 3, aim, flat(caster.getViewVector(1)), 4.5, 0, false);
        } else if (targetType == SpellCatalog.TargetType.ENEMY || targetType == SpellCatalog.TargetType.DIRECTION) {
            // Line/projectile casts: DARKWAVE/BLADEWAVE are wider sweeps; other lines use the default width.
            net.minecraft.world.phys.Vec3 dir = target != null ? toward(caster, target) : caster.getViewVector(1);
            // Darkwave and Bladewave get wider lines (2.6 and 2.0) than the 0.7 default.
            double width = spell == SpellDefinition.DARKWAVE ? 2.6 : spell == SpellDefinition.BLADEWAVE ? 2.0 : 0.7;
            in = new Intent(caster, tgt, Kind.LINE, now + castTicks + flight, caster.getEyePosition(), dir, 36, width, false);
        } else {
            return; // other target types are not announced
        }
        announce(in);
    }

    /** Runs the defense a listening sentry would against the given intent. */
    public static void seen(ServerLevel level, CanonTitanEntity foreseer, Intent intent) {
        // Bypasses the range and self checks in announce, so the caller chooses which Foreseer
        // reacts.
        SentryPowers.foresee(level, foreseer, intent);
    }

    /** Hit-windup (ticks from commit to impact) per move; everything else falls back to a default. */
    private static int impactTicks(CanonTitanEntity.Move m) {
        return switch (m) {
            case PUNCH -> CanonTuning.PUNCH_HIT;
            case CLAW -> CanonTuning.CLAW_HIT_1;
            case BITE -> CanonTuning.BITE_HIT;
            case SHAKRIT_BITE -> CanonTuning.SHAKRIT_BITE_HIT;
            case DUAL_SLASH -> CanonTuning.SLASH_HIT_1;
            case CROSS_SLASH -> CanonTuning.CROSS_HIT;
            case SWORD -> CanonTuning.SWORD_HIT;
            case FURY_BLADE -> CanonTuning.FURY_HIT;
            case SWIPE -> CanonTuning.SWIPE_HIT_1;
            case GRAPPLE -> CanonTuning.GRAPPLE_GRAB;
            case HEAVY_SWORD -> CanonTuning.HEAVY_HIT;
            case THRUST -> CanonTuning.THRUST_HIT;
            case SPEAR -> CanonTuning.SPEAR_HIT;
            case SHIELD_BASH -> CanonTuning.BASH_HIT;
            case KOP_CLAW -> CanonTuning.KOP_CLAW_HIT;
            case KOP_DOUBLE -> CanonTuning.KOP_DOUBLE_HIT_1;
            case KOP_KHOPESH -> CanonTuning.KOP_KHOPESH_HIT;
            case SEK_SLASH_L, SEK_SLASH_R -> 6;
            case SEK_DUAL -> 6;
            case SEK_CROSS -> 9;
            case SEK_BACKSTAB -> 7;
            case SEK_CLAW -> 5;
            case SEK_BITE -> 6;
            case TRI_PUNCH -> 12;
            case TRI_PUNCH_LOW -> 10;
            case TRI_BACKHAND -> 10;
            case TRI_COUNTER -> 18;
            case TRI_COUNTER_LOW -> 17;
            case TRI_GRAB -> 7;
            case PSI_SWING -> CanonTuning.PSI_SWING_START;
            case FEN_CLAW_L, FEN_CLAW_R -> 15;
            case FEN_MAUL -> 18;
            case FEN_BITE -> 14;
            // Fury and Primal time to their first hit plus 7 ticks, so those track arrays must not
            // be empty.
            case FEN_FURY -> FenrisTracks.FURY_HITS[0] + 7;
            case FEN_DOUBLE -> 14;
            case FEN_PRIMAL -> FenrisTracks.PRIMAL_HITS[0] + 7;
            case MED_CLAW, MED_CLAW_L -> MedusaPowers.CLAW_HIT;
            case MED_DOUBLE -> MedusaPowers.DOUBLE_HIT_1;
            case DIVE -> CanonTuning.DIVE_HIT;
            case KOP_DIVE -> CanonTuning.KOP_DIVE_HIT;
            case ENERGY_BLAST -> CanonTuning.BLAST_RELEASE;
            case PSI_PIERCE -> 7;
            case PSI_DISARM -> 7;
            case PSI_LASER -> CanonTuning.PSI_LASER_FIRE;
            case VINE_WHIP -> CanonTuning.WHIP_HIT;
            case VINE_SLICE -> CanonTuning.SLICE_HIT;
            case VINE_STAB -> CanonTuning.STAB_HIT;
            case VINE_ENTANGLE -> CanonTuning.ENTANGLE_HIT;
            case VINE_TRIP -> CanonTuning.TRIP_HIT;
            case VINE_PULL -> CanonTuning.PULL_HIT;
            case FLARE -> CanonTuning.FLARE_HIT;
            case PSI_SNARE_L, PSI_SNARE_R -> 11;
            case BREATH -> CanonTuning.BREATH_FIRST;
            case AURA -> CanonTuning.AURA_BURST;
            case TAIL -> CanonTuning.TAIL_HIT;
            case DEFEND -> CanonTuning.DEFENDER_SHOVE;
            case REPEL -> CanonTuning.REPEL_HIT;
            case MED_TAIL -> MedusaPowers.TAIL_HIT;
            case FIRE_RING -> CanonTuning.RING_CAST;
            case HIGH_POWER -> CanonTuning.HIGH_POWER_IMPACT;
            // Moves without a stated windup are assumed to hit 10 ticks after commit.
            default -> 10;
        };
    }

    /** Melee reach beyond the attacker's half-width for a move's {@link Kind#MELEE} strike. */
    private static double reach(CanonTitanEntity.Move m) {
        return switch (m) {
            case BITE, SHAKRIT_BITE, SEK_CLAW, SEK_BITE, FEN_BITE -> 1.6;
            case FURY_BLADE, HEAVY_SWORD, THRUST, SPEAR, KOP_KHOPESH -> 5.0;        // long-blade commits
            case SEK_SLASH_L, SEK_SLASH_R, SEK_DUAL, SEK_CROSS, SEK_BACKSTAB -> 2.8;
            case PSI_SWING -> CanonTuning.PSI_SWING_RANGE;
            case FEN_CLAW_L, FEN_CLAW_R, FEN_FURY, FEN_DOUBLE, FEN_PRIMAL -> 1.9;
            case FEN_MAUL -> 1.8;
            // Reach is added to the attacker's half-width, so 3.5 on a 2-wide titan covers 4.5
            // blocks.
            default -> 3.5;
        };
    }

    /** Effective impact radius of a straight-line volley (beam width). */
    private static double lineWidth(CanonTitanEntity.Move m) {
        return switch (m) {
            case FIREBALL, DP_SHOT, DP_SWEEP, ENERGY_BLAST -> 1.4;
            case PSI_LASER -> 0.6;
            default -> 0.8;
        };
    }

    /** Reach radius of a committed {@link Kind#AREA} burst. */
    private static double areaReach(CanonTitanEntity.Move m) {
        return switch (m) {
            case BREATH -> 9.0;
            case AURA -> 8.0;
            case TAIL, DEFEND, REPEL -> 4.0;
            case FIRE_RING -> 4.0;
            case HIGH_POWER -> 5.0;
            case KOP_LOCUSTS -> CanonTuning.LOCUST_RADIUS;
            default -> 3.0;
        };
    }
}
