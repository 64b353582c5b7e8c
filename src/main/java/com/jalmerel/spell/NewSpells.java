/*
 * Turns a cast of one of the spells listed in handles into a prepared Action, in two stages. begin
 * runs when casting starts: it picks and validates a target, using crosshair picks for players and
 * the supplied target for NPCs. When the cast cannot go ahead, begin sends players a failure
 * notice and returns null. The returned lambda captures that target and runs later, re-checking
 * that the target is still alive or present before applying the effect through the relevant
 * manager, and reports success as a boolean. Private helpers supply targeting, aim direction,
 * particle beams and the leap and blade-volley effects.
 */
package com.jalmerel.spell;

import com.jalmerel.entity.BubbleEntity;
import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.network.SpellAuraPayload;
import com.jalmerel.spell.catalog.SpellFx;

import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Spells that need more than SpellEffects' (player, spell) signature: POWERSTRIDE, the Mode pair,
 * BLADEWAVE, EARTHRIFT, BRISTLEBIND, BUBBLELIFT, both ARMOR spells and TARGETFIND. Each gets a
 * prepared server action so execution runs at release time; unhandled ids return null.
 * MODE buffs fall back to the caster when targeting misses.
 */
public final class NewSpells {

    // Ranges (player path).
    public static final double STRIKE_RANGE = 16.0;
    /**
     * Used for the crosshair pick and the surface fallback; the run-time check in BRISTLEBIND
     * allows 28 blocks, so a picked target may move a little before release.
     */
    public static final double BIND_RANGE = 20.0;
    public static final double BUBBLE_RANGE = 20.0;
    /**
     * Passed to each blade through configureVolley.
     */
    public static final double BLADE_RANGE = 28.0;

    /**
     * Dust colours are RGB in 0 to 1 followed by particle size; these feed beam.
     */
    private static final DustParticleOptions RED = dust(1.0f, 0.15f, 0.12f, 0.9f);
    private static final DustParticleOptions YELLOW = dust(1.0f, 0.85f, 0.2f, 0.75f);
    private static final DustParticleOptions CRIMSON = dust(0.6f, 0.02f, 0.05f, 1.1f);
    private static final DustParticleOptions BLUE = dust(0.3f, 0.65f, 1.0f, 0.8f);
    private static final DustParticleOptions THORN_RED = dust(0.85f, 0.05f, 0.1f, 0.9f);

    private NewSpells() {}

    private static DustParticleOptions dust(float r, float g, float b, float size) {
        return new DustParticleOptions(new Vector3f(r, g, b), size);
    }

    /**
     * The spells this handler resolves; keep in sync with {@link #begin}.
     */
    public static boolean handles(SpellDefinition spell) {
        // Every spell listed here must have a case in begin. A missing case there returns null for a
        // spell this class claims to handle.
        return switch (spell) {
            // Must match the non-default cases in begin, which returns null for anything else.
            case POWERSTRIDE, STRIKEMODE, OVERMODE, BLADEWAVE, EARTHRIFT, BRISTLEBIND, BUBBLELIFT,
                    ARMORBRAND, ARMORFORGE, TARGETFIND -> true;
            default -> false;
        };
    }

    /** Failure notice on the action bar. */
    private static void fail(LivingEntity caster, Component message) {
        // Only players see the notice; NPC casts fail silently.
        if (caster instanceof ServerPlayer player) {
            player.displayClientMessage(message, true);
        }
    }

    /**
     * Validate an NPC-supplied target: an owned Titan or an ally within 16 blocks.
     */
    @Nullable
    private static LivingEntity npcAlly(LivingEntity caster, @Nullable LivingEntity target,
                                        Predicate<LivingEntity> validity) {
        // Rejects a missing target, the caster itself, a dead target, or one failing the spell's
        // own check before any range test.
        if (target == null || target == caster || !target.isAlive() || !validity.test(target)) {
            return null;
        }
        // Compared squared, so the limit is 256, or 16 blocks.
        if (target.distanceToSqr(caster) > 16.0 * 16.0) {
            return null;
        }
        // The ternary binds last, so this reads (owned or allied) ? target : null.
        boolean owned = target instanceof TitanEntity titan && caster.getUUID().equals(titan.getOwnerUUID());
        return owned || caster.isAlliedTo(target) ? target : null;
    }

    /** NPC effect beams/pulses look AT their chosen target, not merely along its bearing. */
    private static Vec3 aimDirection(LivingEntity caster, @Nullable LivingEntity target) {
        // Players keep their look angle even when a target is passed.
        if (target != null && !(caster instanceof Player)) {
            Vec3 toward = target.getBoundingBox().getCenter().subtract(caster.getEyePosition());
            // Guards against normalising a near-zero vector when the eye sits at the target's
            // centre; the look angle is used instead.
            if (toward.lengthSqr() > 1.0e-4) {
                return toward.normalize();
            }
        }
        return caster.getLookAngle();
    }

    @Nullable
    public static Action begin(LivingEntity caster, SpellDefinition spell, @Nullable LivingEntity npcTarget) {
        // Returns null on the client, so no action is ever prepared there.
        if (!(caster.level() instanceof ServerLevel level)) return null;
        boolean player = caster instanceof Player;
        return switch (spell) {
            // The direction is fixed when begin runs, not when the action is released.
            case POWERSTRIDE -> {
                Vec3 dir = aimDirection(caster, npcTarget);
                yield () -> powerstride(caster, dir);
            }
            case STRIKEMODE -> {
                // Buffable target, or the caster when nothing is picked.
                LivingEntity target = player
                        ? pickLiving(caster, STRIKE_RANGE, SpellTargeting::isBuffable)
                        : npcAlly(caster, npcTarget, SpellTargeting::isBuffable);
                if (target == null) {
                    target = caster;
                }
                // Also covers the fallback: if the caster itself is not buffable, begin returns
                // null with no message.
                if (!SpellTargeting.isBuffable(target)) {
                    yield null;
                }
                // A target already under OVER cannot receive STRIKE; the check happens before
                // casting, so nothing is spent.
                if (PowerUpManager.isOver(target)) {
                    fail(caster, Component.translatable("message.huntik.spell2.strike_blocked", target.getDisplayName()));
                    yield null;
                }
                // Effectively final copy, needed for capture by the lambda.
                LivingEntity locked = target;
                yield () -> {
                    // Re-checked at release because the target may have died during the cast.
                    if (!locked.isAlive()) return false;
                    if (locked != caster) {
                        SpellFx.send(level, SpellFx.BEAM, SpellDefinition.STORMFLARE, 0, caster, locked,
                                caster.position(), locked.getBoundingBox().getCenter(), 0.3f, 10, 0xFF4A1A);
                    }
                    // Ring radius is the larger of 1.6 and 1.8 times the target's width, for
                    // example 1.6 for a width of 0.6 and 3.6 for a width of 2.0.
                    SpellFx.send(level, SpellFx.RING, SpellDefinition.STORMFLARE, 0, null, null,
                            locked.position().add(0, 0.1, 0), new Vec3(0, 1, 0),
                            Math.max(1.6f, locked.getBbWidth() * 1.8f), 12, 0xFFC93C);
                    AuraSync.send(locked, SpellAuraPayload.FLASH_STRIKE, 8);
                    // 600 ticks is 30 seconds at the normal 20 ticks per second.
                    return PowerUpManager.apply(locked, PowerUpManager.Kind.STRIKE, 600);
                };
            }
            case OVERMODE -> {
                // MODE: a real seeker-like or nobody.
                LivingEntity target = player
                        ? pickLiving(caster, STRIKE_RANGE, SpellTargeting::isSeekerLike)
                        : npcAlly(caster, npcTarget, SpellTargeting::isSeekerLike);
                if (target == null) {
                    target = caster;
                }
                // Unlike STRIKEMODE, the caster fallback must pass the same check, so a caster
                // that is not seeker-like gets the invalid message.
                if (!SpellTargeting.isSeekerLike(target)) {
                    fail(caster, Component.translatable("message.huntik.spell2.over_invalid"));
                    yield null;
                }
                LivingEntity locked = target;
                yield () -> {
                    if (!locked.isAlive()) return false;
                    beam(level, caster, locked, CRIMSON, RED); // self-beams flare from your chest
                    AuraSync.send(locked, SpellAuraPayload.FLASH_OVER, 14);
                    return PowerUpManager.apply(locked, PowerUpManager.Kind.OVER, 600);
                };
            }
            // No checks happen before casting, and the aim is taken at release rather than when
            // begin runs.
            case BLADEWAVE -> () -> bladewave(level, caster, npcTarget);
            case EARTHRIFT -> {
                // Fail before casting when there is no floor to ride.
                if (Double.isNaN(SpellTargeting.groundBelow(level, caster.getX(), caster.getY() + 0.2, caster.getZ(), 6.0))) {
                    fail(caster, Component.translatable("message.huntik.earthrift.no_ground"));
                    yield null;
                }
                yield () -> EarthriftManager.start(caster, aimDirection(caster, npcTarget));
            }
            case BRISTLEBIND -> {
                // An NPC's supplied target is used as given, without npcAlly; an NPC with no
                // target falls back to the same look pick as a player.
                LivingEntity target = npcTarget != null && !player ? npcTarget
                        : pickLiving(caster, BIND_RANGE, t -> SpellTargeting.canHarm(caster, t));
                // The surface fallback applies to players only.
                if (target == null && player) {
                    // Missed pick: fall back to the nearest harmable entity near the aimed surface.
                    Vec3 surface = SpellTargeting.pickSurface(caster, BIND_RANGE);
                    if (surface != null) {
                        target = nearestNear(level, caster, surface, 3.5);
                    }
                }
                if (target == null) {
                    fail(caster, Component.translatable("message.huntik.spell2.no_target", spell.displayName()));
                    yield null;
                }
                LivingEntity locked = target;
                yield () -> {
                    // 784 is 28 squared, so the target must still be within 28 blocks at release.
                    if (!locked.isAlive() || caster.distanceToSqr(locked) > 784.0) return false;
                    beam(level, caster, locked, THORN_RED, RED);
                    AuraSync.send(locked, SpellAuraPayload.FLASH_BIND, 8);
                    return BristlebindManager.apply(caster, locked);
                };
            }
            case BUBBLELIFT -> {
                // ItemEntity is not a LivingEntity, but the bubble gate accepts it too.
                Entity held = player
                        ? SpellTargeting.pickEntity(caster, BUBBLE_RANGE, 0.4f,
                                e -> bubbleable(e), true)
                        : npcTarget;
                if (held == null && player && caster.isShiftKeyDown()) {
                    // Sneaking with no pick bubbles the caster.
                    held = caster;
                }
                // The caster passes even though bubbleable might reject it; anything already in a
                // bubble is refused.
                if (held == null || (!bubbleable(held) && held != caster) || BubbleEntity.isBubbled(held)) {
                    // A player not sneaking gets the hint to sneak to bubble themselves; sneaking
                    // players and NPCs get the generic no-target notice.
                    fail(caster, Component.translatable(player && !caster.isShiftKeyDown()
                            ? "message.huntik.bubblelift.sneak_self"
                            : "message.huntik.spell2.no_target", spell.displayName()));
                    yield null;
                }
                Entity carried = held;
                // Tells BubbleEntity.spawn whether the caster is carrying itself.
                boolean self = carried == caster;
                yield () -> {
                    // Checked again at release because the entity may have been removed or bubbled
                    // by something else during the cast.
                    if (carried.isRemoved() || BubbleEntity.isBubbled(carried)) return false;
                    if (!self && carried instanceof LivingEntity living) beam(level, caster, living, BLUE, BLUE);
                    return BubbleEntity.spawn(level, carried, self);
                };
            }
            case ARMORBRAND -> () -> ArmorbrandManager.activate(caster);
            case ARMORFORGE -> {
                // Players only; canCast is checked before casting and produces no notice here when
                // it fails.
                if (!(caster instanceof ServerPlayer sp) || !ArmorforgeManager.canCast(sp)) yield null;
                yield () -> ArmorforgeManager.activate(sp);
            }
            case TARGETFIND -> {
                // Same rule as BRISTLEBIND: an NPC's target is used directly, otherwise
                // TargetfindManager chooses.
                LivingEntity target = npcTarget != null && !player ? npcTarget
                        : TargetfindManager.pick(caster);
                if (target == null) {
                    fail(caster, Component.translatable("message.huntik.targetfind.none"));
                    yield null;
                }
                LivingEntity locked = target;
                yield () -> {
                    if (!locked.isAlive()) return false;
                    TargetfindManager.lock(caster, locked);
                    return true;
                };
            }
            default -> null;
        };
    }

    private static boolean bubbleable(Entity entity) {
        // Living entities must be alive and not spectating; dropped items also qualify.
        boolean held = (entity instanceof LivingEntity living && living.isAlive() && !living.isSpectator())
                || entity instanceof ItemEntity;
        // Creative and spectator players are never carried.
        if (entity instanceof Player p && (p.isCreative() || p.isSpectator())) held = false;
        return held;
    }

    /** Crosshair pick restricted to living entities that pass the given check. */
    @Nullable
    private static LivingEntity pickLiving(LivingEntity caster, double range, Predicate<Entity> valid) {
        // The LivingEntity test sits inside the pick predicate, so the result below is null only
        // when nothing passed.
        Entity picked = SpellTargeting.pickEntity(caster, range, 0.3f,
                e -> e instanceof LivingEntity && valid.test(e), true);
        return picked instanceof LivingEntity living ? living : null;
    }

    /** Nearest harmable living entity to a surface point within the radius. */
    @Nullable
    private static LivingEntity nearestNear(ServerLevel level, LivingEntity caster, Vec3 point,
            double radius) {
        LivingEntity best = null;
        // Starting at the squared radius turns the cube search box into a sphere, for example
        // 12.25 for a radius of 3.5; with <= ties go to the later candidate.
        double bestD = radius * radius;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(point, point).inflate(radius),
                e -> SpellTargeting.canHarm(caster, e))) {
            double d = candidate.distanceToSqr(point);
            if (d <= bestD) {
                bestD = d;
                best = candidate;
            }
        }
        return best;
    }

    private static boolean powerstride(LivingEntity caster, Vec3 axis) {
        // Only the horizontal part of the aim is kept and rescaled to length one, so looking up or
        // down does not shorten the leap.
        double length = Math.sqrt(axis.x * axis.x + axis.z * axis.z);
        // A straight-up or straight-down aim leaves no horizontal direction, so the leap is purely
        // vertical at 0.82.
        double fx = length < 1.0e-4 ? 0 : axis.x / length;
        double fz = length < 1.0e-4 ? 0 : axis.z / length;
        caster.setDeltaMovement(fx * 1.12, 0.82, fz * 1.12);
        caster.hasImpulse = true;
        // Marking the entity hurt makes the server send the new velocity to the client.
        caster.hurtMarked = true;
        caster.resetFallDistance();
        // Grants 80 ticks of fall protection so the landing from the leap is covered.
        FallProtection.grant(caster, 80, true);
        AuraSync.send(caster, SpellAuraPayload.POWERSTRIDE, 14);
        return true;
    }

    private static boolean bladewave(ServerLevel level, LivingEntity caster, @Nullable LivingEntity npcTarget) {
        Vec3 aim = aimDirection(caster, npcTarget);
        // One volley id shared by the five blades of this arc.
        UUID volley = BladewaveVolleys.start(level.getGameTime());
        // Blades start 0.25 below eye height and 0.6 ahead along the horizontal aim, so they
        // appear in front of the caster.
        Vec3 genesis = caster.getEyePosition().add(0, -0.25, 0)
                .add(new Vec3(aim.x, 0, aim.z).normalize().scale(0.6));
        boolean spawned = false;
        // Five blades at -15, -7.5, 0, 7.5 and 15 degrees around the vertical axis.
        for (int i = -2; i <= 2; i++) {
            double a = Math.toRadians(i * 7.5);
            double ca = Math.cos(a);
            double sa = Math.sin(a);
            // Rotates the horizontal part of the aim by angle a and keeps its vertical component.
            Vec3 dir = new Vec3(aim.x * ca - aim.z * sa, aim.y, aim.x * sa + aim.z * ca);
            SpellProjectileEntity blade = SpellEffects.spawnProjectile(level, caster, SpellDefinition.BLADEWAVE, 1.0f);
            // A blade that fails to spawn is skipped and the rest are still fired.
            if (blade == null) continue;
            blade.setPos(genesis.x, genesis.y, genesis.z);
            blade.shoot(dir.x, dir.y, dir.z, 2.4f, 0f);
            blade.configureVolley(volley, BLADE_RANGE);
            // The action succeeds if at least one blade entered the world.
            spawned |= level.addFreshEntity(blade);
        }
        return spawned;
    }

    private static void beam(ServerLevel level, LivingEntity caster, LivingEntity target,
                             ParticleOptions colour, ParticleOptions accent) {
        // A self-beam starts at mid-height of the caster; otherwise it starts at the casting hand.
        Vec3 from = target == caster
                ? caster.position().add(0, caster.getBbHeight() * 0.5, 0)
                : SpellCastAnimations.handPosition(caster);
        Vec3 to = target.getBoundingBox().getCenter();
        Vec3 run = to.subtract(from);
        // Two particles per block, clamped between 4 and 36 segments: a 5-block run gives 10
        // segments, or 11 points, and a 30-block run gives 36.
        int segments = Math.min(36, Math.max(4, (int) (run.length() * 2)));
        for (int i = 0; i <= segments; i++) {
            Vec3 at = from.add(run.scale((double) i / segments));
            // Points 0, 3, 6 and so on use the accent colour.
            ParticleOptions type = (i % 3 == 0) ? accent : colour;
            level.sendParticles(type, at.x, at.y, at.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    /** A prepared spell effect; returns whether it took effect. */
    public interface Action {
        /**
         * Called once at release; false means the effect did not apply, for example because the
         * target died.
         */
        boolean run();
    }
}
