/*
 * Keeps a shared list of timed spherical spell fields and runs each one on every server tick.
 * create starts a lasting visual effect, builds a Field whose end is the level's game time plus
 * its lifetime, and appends it under a lock on the list. onServerTick copies the list under that
 * lock, ticks each copy outside it, and removes fields that expire or whose tick reports an early
 * end. tick re-centers following fields on the caster, then applies the spell's behaviour to
 * projectiles or to living enemies near the center. dispelAround and find remove or look up fields
 * in the same list, onIncomingDamage checks it for Overshield domes, and onStopping empties it.
 */
package com.jalmerel.spell.catalog;

import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellTargeting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Timed spherical spell fields: shields, walls, storms and snares.
 *
 * <p>A field is a center and radius with a lifetime. Each server tick every live field
 * deflects or dissolves projectiles, pulls, hurts or afflicts enemies, or binds them.
 */
@EventBusSubscriber(modid = "huntik")
public final class FieldManager {
    private FieldManager() {
    }

    /**
     * Mutable state of one live field. center changes only for following fields, which are moved
     * each tick, and age counts the ticks run so far, which drives the every-5, 10, 20 and 40 tick
     * pulses.
     */
    public static final class Field {
        final SpellDefinition spell;
        final ServerLevel level;
        final LivingEntity caster;
        Vec3 center;
        final double radius;
        /**
         * Absolute game time, not a countdown: a field created at game time 1000 with lifeTicks
         * 200 gets end 1200, and the ticker expires it once game time reaches 1200.
         */
        final long end;
        /**
         * Handle from SpellFx.lasting, passed back to SpellFx.end when the field is removed early.
         */
        final int fxId;
        /**
         * When true the center tracks the caster each tick, and the field also expires if the
         * caster dies or is removed; fixed fields outlive their caster.
         */
        final boolean follows;
        int age;

        Field(SpellDefinition spell, ServerLevel level, LivingEntity caster, Vec3 center, double radius, int lifeTicks, int fxId, boolean follows) {
            this.spell = spell;
            this.level = level;
            this.caster = caster;
            this.center = center;
            this.radius = radius;
            this.end = level.getGameTime() + lifeTicks;
            this.fxId = fxId;
            this.follows = follows;
        }
    }

    /**
     * Every read and write holds a lock on this list itself. The ticker iterates over a copy, so
     * removals during a tick never disturb its loop.
     */
    private static final List<Field> FIELDS = new ArrayList<>();

    public static Field create(SpellDefinition spell, LivingEntity caster, Vec3 center, double radius, int lifeTicks, boolean follows) {
        ServerLevel level = (ServerLevel) caster.level();
        // Picks the visual shape for the lasting effect; any spell not listed uses the generic
        // FIELD shape.
        int fxKind = switch (spell) {
            case STORMSHIELD -> SpellFx.SHELL;
            case EARTHBAND -> SpellFx.PLATE;
            case BLASTEATER -> SpellFx.MAW;
            case ABYSSALFALL -> SpellFx.PORTAL;
            default -> SpellFx.FIELD;
        };
        // The effect is attached to the caster only for following fields; otherwise it stays at
        // the given center. It is started with the same radius and lifeTicks as the field.
        int fxId = SpellFx.lasting(level, fxKind, spell, follows ? caster : null, null, center, new Vec3(0, 1, 0), (float) radius, lifeTicks);
        Field field = new Field(spell, level, caster, center, radius, lifeTicks, fxId, follows);
        synchronized (FIELDS) {
            FIELDS.add(field);
        }
        return field;
    }

    /**
     * Removes up to {@code max} fields that either belong to the entity or overlap
     * the sphere of {@code range} around it. With {@code buffsOnly}, only protective
     * fields (Overshield, Stormshield, Earthband, Blasteater) are removed.
     * Returns how many were removed.
     */
    public static int dispelAround(LivingEntity entity, double range, boolean buffsOnly, int max) {
        // A field qualifies if the entity cast it or if the spheres overlap. For example, range 3
        // and field radius 5 match any field in the same level whose center is within 8 blocks.
        // With max 0 the loop never runs and 0 is returned.
        int removed = 0;
        synchronized (FIELDS) {
            Iterator<Field> iterator = FIELDS.iterator();
            while (iterator.hasNext() && removed < max) {
                Field field = iterator.next();
                boolean owned = field.caster == entity;
                boolean atPoint = field.level == entity.level()
                        && field.center.distanceTo(entity.position()) <= range + field.radius;
                boolean buff = field.spell == SpellDefinition.OVERSHIELD
                        || field.spell == SpellDefinition.STORMSHIELD
                        || field.spell == SpellDefinition.EARTHBAND
                        || field.spell == SpellDefinition.BLASTEATER;
                // Owned fields qualify even in another level; the distance test applies only
                // within the entity's own level.
                if (!owned && !atPoint) continue;
                if (buffsOnly && !buff) continue;
                iterator.remove();
                // Removed fields never reach the ticker again, so their lasting effect is ended
                // here.
                SpellFx.end(field.level, SpellFx.FIELD, field.spell, field.fxId, field.center);
                removed++;
            }
        }
        return removed;
    }

    /** The caster's live field of {@code spell}, or null. */
    @Nullable
    public static Field find(LivingEntity caster, SpellDefinition spell) {
        synchronized (FIELDS) {
            // Returns the first match in insertion order, so if a caster has two fields of the
            // same spell, the older one is found.
            for (Field field : FIELDS) {
                if (field.caster == caster && field.spell == spell) {
                    return field;
                }
            }
        }
        return null;
    }

    // ---- Ticking -------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        List<Field> snapshot;
        synchronized (FIELDS) {
            // Skips the copy entirely when no field is live.
            if (FIELDS.isEmpty()) {
                return;
            }
            // The copy lets tick run without holding the lock and lets expired fields be removed
            // from FIELDS while this loop continues over the snapshot.
            snapshot = new ArrayList<>(FIELDS);
        }

        for (Field field : snapshot) {
            // Expires on reaching the end time, or for a following field when its caster is dead
            // or removed.
            boolean expired = field.level.getGameTime() >= field.end || (field.follows && (!field.caster.isAlive() || field.caster.isRemoved()));
            if (!expired) {
                // A tick returning false, as a spent snare does, ends the field at once.
                if (!tick(field)) {
                    expired = true;
                }
            }
            if (expired) {
                synchronized (FIELDS) {
                    FIELDS.remove(field);
                }
                // SpellFx.end is called only when the field ends before its end time. On natural
                // expiry no end call is made, since the lasting effect was started with the same
                // lifeTicks.
                if (field.level.getGameTime() < field.end) {
                    SpellFx.end(field.level, SpellFx.FIELD, field.spell, field.fxId, field.center);
                }
            }
        }
    }

    /**
     * A valid target must be alive, not a spectator, not an ally of the caster, and harmable by
     * the caster according to SpellTargeting.
     */
    private static boolean enemy(Field field, LivingEntity entity) {
        return entity.isAlive() && !entity.isSpectator()
                && !SpellRules.isAlly(field.caster, entity) && SpellTargeting.canHarm(field.caster, entity);
    }

    /** One tick of a field. Returns false when the field should end early. */
    private static boolean tick(Field field) {
        // Incremented first, so the first tick sees age 1, and an every-5 pulse first fires on the
        // fifth tick.
        field.age++;
        LivingEntity caster = field.caster;
        if (field.follows) {
            Vec3 look = caster.getLookAngle();
            // Flattened facing, used only to place the Earthband wall in front of the caster.
            Vec3 horiz = new Vec3(look.x, 0, look.z).normalize();
            // Earthband sits at 55% of body height, 1.4 blocks ahead horizontally. Blasteater sits
            // 1.9 blocks along the full look from the eyes. Other spells are centered at mid-body.
            field.center = switch (field.spell) {
                case EARTHBAND -> caster.position().add(0, caster.getBbHeight() * 0.55, 0).add(horiz.scale(1.4));
                case BLASTEATER -> caster.getEyePosition().add(look.scale(1.9));
                default -> caster.position().add(0, caster.getBbHeight() * 0.5, 0);
            };
        }
        // The box extends radius plus 1 on each side, so it can only over-collect candidates; each
        // case below applies its own exact distance test.
        AABB box = new AABB(field.center, field.center).inflate(field.radius + 1.0);

        switch (field.spell) {
            case STORMSHIELD, EARTHBAND, BLASTEATER -> {
                // Deflect hostile projectiles entering the sphere; the caster becomes their owner.
                for (Projectile projectile : field.level.getEntitiesOfClass(Projectile.class, box)) {
                    // The caster's own shots pass, which also covers projectiles this shield has
                    // already deflected and re-owned.
                    if (projectile.getOwner() == caster) {
                        continue;
                    }
                    if (projectile.getOwner() instanceof LivingEntity owner && SpellRules.isAlly(caster, owner)) {
                        continue; // don't deflect allies' shots or your own
                    }
                    Vec3 toProj = projectile.position().subtract(field.center);
                    // Exact sphere test; projectiles in the box corners beyond the radius are
                    // ignored.
                    if (toProj.length() > field.radius) {
                        continue;
                    }
                    Vec3 velocity = projectile.getDeltaMovement();
                    if (field.spell == SpellDefinition.BLASTEATER) {
                        // Dissolved outright — a hungry zone, not a wall.
                        SpellFx.at(field.level, SpellFx.BURST, field.spell, projectile.position(), Vec3.ZERO, 0.7f, 6);
                        projectile.discard();
                        continue;
                    }
                    // A non-negative dot product of velocity with the outward offset means the
                    // projectile is moving outward or sideways, so only incoming shots are turned.
                    if (velocity.dot(toProj) >= 0) {
                        continue; // already leaving
                    }
                    Vec3 normal;
                    if (field.spell == SpellDefinition.EARTHBAND) {
                        // The wall turns away only what is on its front (the caster's
                        // facing side); projectiles behind it are ignored.
                        Vec3 wallFacing = new Vec3(caster.getLookAngle().x, 0, caster.getLookAngle().z).normalize();
                        // Projectiles up to 0.2 blocks behind the wall plane along the facing
                        // still count as being in front of it.
                        if (toProj.dot(wallFacing) < -0.2) {
                            continue;
                        }
                        normal = wallFacing;
                    } else {
                        normal = toProj.normalize();
                    }
                    // Mirror reflection v − 2(v·n)n. For example, velocity (0,0,-1) against normal
                    // (0,0,1) gives v·n = −1, and the reflection is (0,0,1). It is then scaled to
                    // 0.85, so a deflected shot keeps 85% of its speed.
                    Vec3 reflected = velocity.subtract(normal.scale(2 * velocity.dot(normal)));
                    projectile.setDeltaMovement(reflected.scale(0.85));
                    // Re-owning attributes later hits to the caster and makes the owner check
                    // above skip this projectile on later ticks.
                    projectile.setOwner(caster);
                    // Flags the new motion so it is sent to clients.
                    projectile.hasImpulse = true;
                    SpellFx.at(field.level, SpellFx.BURST, field.spell, projectile.position(), Vec3.ZERO, 0.5f, 5);
                }
            }
            case ABYSSALFALL -> {
                // Pulls enemies toward the center and down, hurting them every 5 ticks.
                for (LivingEntity target : field.level.getEntitiesOfClass(LivingEntity.class, box, e -> enemy(field, e))) {
                    Vec3 toCenter = target.position().subtract(field.center);
                    // Membership is a cylinder: horizontal distance within the radius, and no more
                    // than 3 blocks above or below the center.
                    double horizontal = Math.sqrt(toCenter.x * toCenter.x + toCenter.z * toCenter.z);
                    if (horizontal > field.radius || Math.abs(toCenter.y) > 3.0) {
                        continue;
                    }
                    // A unit horizontal vector toward the axis, scaled to 0.11. A target offset
                    // (4,0,3) has horizontal 5, giving a pull of (−0.088,0,−0.066). Within 0.1 of
                    // the axis no pull is applied, which avoids dividing by a near-zero distance.
                    Vec3 pull = horizontal > 0.1 ? new Vec3(-toCenter.x / horizontal, 0, -toCenter.z / horizontal).scale(0.11) : Vec3.ZERO;
                    // Each tick, horizontal speed is damped to 60% and the pull is added, along
                    // with a fixed downward push of 0.12.
                    target.setDeltaMovement(target.getDeltaMovement().multiply(0.6, 1.0, 0.6).add(pull.x, -0.12, pull.z));
                    // Marks the velocity change so it is sent to the target's client.
                    target.hurtMarked = true;
                    if (field.age % 5 == 0) {
                        SpellRules.hurt(caster, target, field.spell, 4.5f, field.center);
                    }
                }
            }
            case DARKFOG, SANDSTORM, FIRESTORM -> {
                // Storms act only on every 10th tick. Their 25 to 30 tick effects last past the
                // next pulse, so targets that stay inside keep them without a gap.
                if (field.age % 10 != 0) {
                    break;
                }
                for (LivingEntity target : field.level.getEntitiesOfClass(LivingEntity.class, box, e -> enemy(field, e))) {
                    if (target.position().distanceTo(field.center) > field.radius) {
                        continue;
                    }
                    switch (field.spell) {
                        case DARKFOG -> {
                            target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false, true), caster);
                            target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 30, 0, false, false, true), caster);
                            // Only on ticks that are multiples of 40, which are also pulse ticks,
                            // a mob targeting the caster loses its target.
                            if (target instanceof Mob mob && mob.getTarget() == caster && field.age % 40 == 0) {
                                mob.setTarget(null);
                            }
                        }
                        case SANDSTORM -> {
                            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1, false, false, true), caster);
                            target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 25, 0, false, false, true), caster);
                            // Sandstorm damage lands on every second pulse, that is, every 20
                            // ticks.
                            if (field.age % 20 == 0) {
                                SpellRules.hurt(caster, target, field.spell, 4.0f, field.center);
                            }
                        }
                        case FIRESTORM -> {
                            // Firestorm damages on every pulse, every 10 ticks.
                            SpellRules.hurt(caster, target, field.spell, 5.0f, field.center);
                            target.igniteForSeconds(2.0f);
                        }
                        default -> {
                        }
                    }
                }
            }
            case OVERSHIELD -> {
                // A dome that stops projectiles from OUTSIDE but lets anything fired
                // from inside, or by an ally, straight out.
                for (Projectile projectile : field.level.getEntitiesOfClass(Projectile.class, box)) {
                    // Allows a 0.4-block margin beyond the dome radius, so shots are caught just
                    // before they cross it.
                    if (projectile.position().distanceTo(field.center) > field.radius + 0.4) {
                        continue;
                    }
                    Entity owner = projectile.getOwner();
                    // A shot counts as from inside if its owner stands within the dome or is the
                    // caster's ally. Projectiles with no owner are always discarded.
                    boolean inside = owner != null
                            && (owner.position().distanceTo(field.center) <= field.radius
                            || (owner instanceof LivingEntity living && SpellRules.isAlly(caster, living)));
                    if (!inside) {
                        SpellFx.at(field.level, SpellFx.BURST, field.spell, projectile.position(), Vec3.ZERO, 0.6f, 6);
                        projectile.discard();
                    }
                }
            }
            case SLIPSNARE -> {
                for (LivingEntity target : field.level.getEntitiesOfClass(LivingEntity.class, box, e -> enemy(field, e))) {
                    // Triggers only for a grounded enemy within 0.95 blocks of the center, and
                    // binds it for 60 ticks. The return ends the field, so at most one enemy is
                    // ever bound.
                    if (target.position().distanceTo(field.center) <= 0.95 && target.onGround()) {
                        RestraintManager.bind(caster, target, SpellDefinition.SLIPSNARE, 60);
                        return false; // snared — the coil is spent
                    }
                }
            }
            default -> {
            }
        }
        return true;
    }

    /**
     * Cancels damage whose source lies outside an Overshield dome when the target
     * is inside it and is the caster or an ally.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        Vec3 sourcePos = event.getSource().getSourcePosition();
        // Damage without a source position is never blocked here, and client-side events are
        // ignored.
        if (sourcePos == null || victim.level().isClientSide) return;
        synchronized (FIELDS) {
            for (Field field : FIELDS) {
                if (field.spell != SpellDefinition.OVERSHIELD) continue;
                if (field.level != victim.level()) continue;
                // Uses the exact radius, with no 0.4 margin as the projectile check has; the first
                // matching dome cancels the damage.
                boolean victimInside = victim.position().distanceTo(field.center) <= field.radius; // sheltered
                boolean sourceOutside = sourcePos.distanceTo(field.center) > field.radius;
                if (victimInside && sourceOutside && SpellRules.isAlly(field.caster, victim)) {
                    // Only shield the caster and their allies.
                    event.setCanceled(true);
                    return;
                }
            }
        }
    }

    /**
     * FIELDS is static, so clearing it stops fields from carrying over into a later server run in
     * the same process. No effect end calls are made here.
     */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        synchronized (FIELDS) {
            FIELDS.clear();
        }
    }
}
