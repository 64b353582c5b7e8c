/*
 * Resolves the spells declared after Targetfind in the spell enum. begin checks a spell's gates
 * and picks its target or point at call time. It then returns a NewSpells.Action whose lambda does
 * the work when invoked, or it returns null after a grey hint to a player caster. Private helpers
 * build the shared shapes: bolt fans, beams, restraints, mind spells, fields and grapples, and
 * fire and beam spend a Doublespell charge to repeat their pass. Delayed steps go through later
 * into the static TASKS list, which the server tick handler drains and the stopping handler
 * empties; bolt hits come back through onProjectileHit for per-spell status effects.
 */
package com.jalmerel.spell.catalog;

import com.jalmerel.HuntikMod;
import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.EarthriftManager;
import com.jalmerel.spell.FallProtection;
import com.jalmerel.spell.FriendfaceManager;
import com.jalmerel.spell.NewSpells;
import com.jalmerel.spell.SpellCategory;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellEffects;
import com.jalmerel.spell.SpellTargeting;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "huntik")
public final class CatalogSpells {

    private CatalogSpells() {
    }

    /** True for every spell declared after Targetfind. */
    public static boolean handles(SpellDefinition spell) {
        // Relies purely on declaration order in SpellDefinition: inserting a spell before
        // Targetfind, or moving Targetfind, changes which spells are routed here. For example, the
        // constant declared directly after Targetfind has an ordinal one higher and returns true.
        return spell.ordinal() > SpellDefinition.TARGETFIND.ordinal();
    }

    // ------------------------------------------------------------------ scheduler

    private record Task(ServerLevel level, long due, Runnable run) {
    }

    /**
     * Pending delayed actions. Each carries its level so its due time is compared with that
     * level's own game clock. Every access is synchronized on the list itself; onServerTick drains
     * it and onStopping empties it.
     */
    private static final List<Task> TASKS = new ArrayList<>();

    /**
     * Runs an action on the server after the given number of ticks.
     */
    static void later(ServerLevel level, int ticks, Runnable run) {
        // due is an absolute game time: scheduling 6 ticks at game time 1000 stores 1006. A count
        // of 0 makes the task due at once, so it runs at the next post-tick drain, which can be
        // the end of the tick in which it was queued.
        synchronized (TASKS) {
            TASKS.add(new Task(level, level.getGameTime() + ticks, run));
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Due tasks are copied out under the lock and run only after it is released. A task that
        // itself calls later therefore only appends to TASKS and never touches the list during
        // removeIf. Anything it queues runs on a following tick at the earliest.
        List<Task> due = new ArrayList<>();

        synchronized (TASKS) {
            // The early return keeps the idle case down to one lock and one empty check per server
            // tick.
            if (TASKS.isEmpty()) return;

            TASKS.removeIf(task -> {
                // Uses >= rather than == so a task whose exact tick was passed still runs instead
                // of staying queued.
                if (task.level().getGameTime() >= task.due()) {
                    due.add(task);
                    return true;
                }
                return false;
            });
        }

        for (Task task : due) {
            // Each task runs inside its own try, so one failing effect is logged and the remaining
            // due tasks of the same tick still run.
            try {
                task.run().run();
            } catch (RuntimeException e) {
                HuntikMod.LOGGER.warn("Delayed spell effect failed", e);
            }
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Dropping queued tasks on shutdown keeps closures that hold this server's levels and
        // entities from running later against a new server started in the same process.
        synchronized (TASKS) {
            TASKS.clear();
        }
    }

    // ------------------------------------------------------------------ helpers

    private static void fail(LivingEntity caster, String message) {
        // Only server players see the hint, shown on the action bar because of the true argument;
        // mob casters fail silently.
        if (caster instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.GRAY), true);
        }
    }

    private static boolean isPlayer(LivingEntity caster) {
        return caster instanceof Player;
    }

    /** A harmful target: the crosshair pick for players, else the preferred target within range. */
    @Nullable
    private static LivingEntity enemy(LivingEntity caster, @Nullable LivingEntity prefer, double range) {
        // Mob casters depend on the target handed to them. It is kept only while alive and within
        // range, compared squared, so range 16 means a squared distance of at most 256. Player
        // casters ignore prefer and use their crosshair pick instead.
        if (!isPlayer(caster)) {
            return prefer != null && prefer.isAlive() && caster.distanceToSqr(prefer) <= range * range
                ? prefer : null;
        }
        // Only entities that canHarm accepts for this caster are eligible, and a pick that is not
        // living yields null.
        Entity picked = SpellTargeting.pickEntity(caster, range, 0.3F,
            e -> SpellTargeting.canHarm(caster, e), true);
        return picked instanceof LivingEntity living ? living : null;
    }

    @Nullable
    private static LivingEntity pickLiving(LivingEntity caster, double range, Predicate<LivingEntity> ok) {
        // Unlike enemy, the filter is the caller's predicate plus being alive, so allies, Titans
        // and the caster's own summons can be chosen; the player branches of ally and subject
        // selection use this.
        Entity picked = SpellTargeting.pickEntity(caster, range, 0.3F,
            e -> e instanceof LivingEntity living && living.isAlive() && ok.test(living), true);
        return picked instanceof LivingEntity living ? living : null;
    }

    /** The point an effect should land on: the target if present, else where looked. */
    private static Vec3 aimPoint(LivingEntity caster, @Nullable LivingEntity target, double range) {
        // A non-null target wins and the effect lands at its feet. Otherwise it lands on the
        // looked-at surface within range. Failing that, it lands on a point at most 6 blocks along
        // the look direction from the caster's feet, so a range of 24 over open sky still lands 6
        // blocks ahead.
        if (target != null) return target.position();
        Vec3 surface = SpellTargeting.pickSurface(caster, range);
        return surface != null ? surface : caster.position().add(caster.getLookAngle().scale(Math.min(range, 6.0)));
    }

    /** The unit vector a cast should travel along for an entity caster. */
    private static Vec3 dirTo(LivingEntity caster, @Nullable LivingEntity target) {
        // Players always cast along their look direction. Mobs aim from the eye to the target's
        // bounding-box centre. The squared-length test (under 0.0001, i.e. closer than 0.01 block)
        // avoids normalising a near-zero vector and falls back to the look angle.
        if (target != null && !isPlayer(caster)) {
            Vec3 to = target.getBoundingBox().getCenter().subtract(caster.getEyePosition());
            if (to.lengthSqr() > 1.0e-4) return to.normalize();
        }
        return caster.getLookAngle();
    }

    /** Owned Titans nearby (Bloodrank / Powerlock). */
    private static List<TitanEntity> ownedTitans(LivingEntity caster, double range) {
        // The search box is the caster's box grown by range on every side, so the area is a cube,
        // not a sphere. Recalling Titans and Titans owned by anyone else are left out; the order
        // is whatever the level query returns.
        return caster.level().getEntitiesOfClass(TitanEntity.class, caster.getBoundingBox().inflate(range),
            t -> t.isAlive() && !t.isRecalling() && t.getOwner() == caster);
    }

    private static boolean holdsMelee(LivingEntity caster) {
        // This is Lightedge's gate. Vanilla swords, axes and tridents, the two blade item classes
        // and two registered items count as melee; anything else, including an empty main hand,
        // does not.
        var item = caster.getMainHandItem().getItem();
        return item instanceof net.minecraft.world.item.SwordItem
            || item instanceof net.minecraft.world.item.AxeItem
            || item instanceof net.minecraft.world.item.TridentItem
            || item instanceof com.jalmerel.item.WillbladeItem
            || item instanceof com.jalmerel.item.SwordOfSaintGeorgeItem
            || item == ModItems.BATTLEFORGE_BLADE.get()
            || item == ModItems.THORNSTAFF.get();
    }

    /** Harmable living things inside a forward cone. */
    private static List<LivingEntity> cone(LivingEntity caster, Vec3 dir, double range, double minDot) {
        // Collects the bodies hit by Auraforce, Sacroblade and Seashift; only entities that
        // canHarm allows are considered at all.
        List<LivingEntity> inside = new ArrayList<>();
        Vec3 origin = caster.getEyePosition();
        for (LivingEntity e : caster.level().getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(range), t -> SpellTargeting.canHarm(caster, t))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(origin);
            // A worked example for the two tests below: with range 7, a body 2 wide still counts
            // at a centre distance of 8. minDot is a cosine, so 0.6 admits directions within about
            // 53 degrees of dir, 0.7 within about 46 and 0.5 within exactly 60. Skipping distances
            // under 0.001 avoids dividing by zero when normalising.
            double dist = to.length();
            // Reach is measured centre to bounding box, so a massive close body
            // that would touch the caster still counts.
            if (dist > range + e.getBbWidth() * 0.5 || dist < 1.0e-3) continue;

            // Bodies closer than their own width count whatever the angle.
            if (to.scale(1.0 / dist).dot(dir) < minDot && dist > e.getBbWidth()) continue;
            // Line of sight is tested last, after the cheaper geometry, so bodies behind walls are
            // dropped.
            if (caster.hasLineOfSight(e)) inside.add(e);
        }
        return inside;
    }

    /** Living things within a radius of a point. */
    private static List<LivingEntity> around(LivingEntity caster, Vec3 at, double radius) {
        // The query box is a cube of half-size radius around the point. It is then trimmed by
        // distance to each entity's feet plus half its width, so with radius 6 a body 0.6 wide is
        // accepted with its feet up to 6.3 away. Only entities that canHarm allows are returned.
        return caster.level().getEntitiesOfClass(LivingEntity.class,
            new AABB(at, at).inflate(radius),
            t -> SpellTargeting.canHarm(caster, t) && t.position().distanceTo(at) <= radius + t.getBbWidth() * 0.5);
    }

    private static boolean looksAt(LivingEntity victim, Vec3 point) {
        // Anything within 2 blocks of the victim's eyes (squared length under 4) counts as seen,
        // whatever its facing. Beyond that, the view vector must point within about 63 degrees of
        // the point (a cosine above 0.45).
        Vec3 toPoint = point.subtract(victim.getEyePosition());
        if (toPoint.lengthSqr() < 4.0) return true;
        return victim.getViewVector(1.0F).dot(toPoint.normalize()) > 0.45;
    }

    private static void effect(LivingEntity target, LivingEntity source, SpellDefinition spell,
                               MobEffectInstance instance) {
        // Sends a catalogue status effect through SpellRules.effectsApply first, so per-target
        // immunity is decided in one place. The source is passed so the effect is attributed to
        // the caster.
        if (SpellRules.effectsApply(target, spell)) target.addEffect(instance, source);
    }

    // -------------------------------------------------------------------- casting

    /**
     * Fires a fan of bolts, twice when a Doublespell charge is paid for.
     */
    private static boolean fire(ServerLevel level, LivingEntity caster, SpellDefinition spell,
                                @Nullable LivingEntity prefer, int bolts, double spread, float speed,
                                int maxHitsPerTarget, double range) {
        // Mobs aim at prefer here, while players use their look direction; the same direction
        // serves both passes.
        Vec3 dir = dirTo(caster, prefer);
        // One volley id is shared by every bolt of both passes, which groups them under
        // BladewaveVolleys with the given hit limit per target.
        java.util.UUID volley = com.jalmerel.spell.BladewaveVolleys.start(level.getGameTime(), maxHitsPerTarget);
        // The charge is checked and spent once, before any bolt exists, and it sets whether the
        // outer loop runs one pass or two.
        boolean doubled = Doublespell.consume(caster, spell);
        boolean any = false;

        for (int pass = 0; pass < (doubled ? 2 : 1); pass++) {
            // The doubled pass fires from the off-hand side.
            double sideways = pass == 0 ? 0.0
                : (caster.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT ? -0.45 : 0.45);
            // side is (-z, 0, x), the horizontal perpendicular pointing to the caster's right:
            // facing south, dir (0,0,1) gives side (-1,0,0), which is west. A right-handed
            // caster's second pass shifts by -0.45, to the left, the off-hand side.
            Vec3 side = new Vec3(-dir.z, 0, dir.x).normalize();
            // The muzzle sits 0.2 below the eyes and half a block forward, plus the sideways
            // shift.
            Vec3 muzzle = caster.getEyePosition().add(0, -0.2, 0)
                .add(side.scale(sideways)).add(dir.scale(0.5));

            for (int i = 0; i < bolts; i++) {
                // Angles spread evenly across a fan centred on dir: 7 bolts over 70 degrees give
                // -35, -23.3, -11.7, 0, 11.7, 23.3 and 35. A single bolt gets angle 0, which also
                // avoids dividing by bolts - 1 = 0.
                double angle = bolts == 1 ? 0 : Math.toRadians(-spread / 2 + spread * i / (bolts - 1));
                // A rotation about the vertical axis. y is kept and x and z are rotated, so pitch
                // and vector length are unchanged.
                Vec3 skewed = new Vec3(dir.x * Math.cos(angle) - dir.z * Math.sin(angle), dir.y,
                    dir.x * Math.sin(angle) + dir.z * Math.cos(angle));

                SpellProjectileEntity bolt = SpellEffects.spawnProjectile(level, caster, spell,
                    BuffManager.spellMultiplier(caster));
                // A bolt that could not be created is skipped; the rest of the fan is still fired.
                if (bolt == null) continue;
                bolt.setPos(muzzle.x, muzzle.y, muzzle.z);
                bolt.shoot(skewed.x, skewed.y, skewed.z, speed, 0);
                // Ties the bolt to the volley id shared by every bolt of this cast and gives it
                // its range.
                bolt.configureVolley(volley, range);
                any |= level.addFreshEntity(bolt);
            }
        }
        // True when at least one bolt entered the world in any pass.
        return any;
    }

    // --------------------------------------------------------------- projectile

    /** Status effects applied when a catalogue bolt hits. */
    public static void onProjectileHit(SpellProjectileEntity bolt, LivingEntity victim, @Nullable Entity owner) {
        // The spell comes from the bolt itself. A non-living owner leaves the effects with a null
        // source.
        SpellDefinition spell = bolt.spell();
        LivingEntity source = owner instanceof LivingEntity living ? living : null;
        // A victim immune to this spell's effects gets none of the cases below, including
        // Shieldbreaker's shield break.
        if (!SpellRules.effectsApply(victim, spell)) return;

        boolean titan = victim instanceof TitanEntity;
        switch (spell) {
            case ACIDHEART -> {
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, titan ? 40 : 120, titan ? 0 : 1), source);
                if (!titan) victim.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0), source);
            }
            case SHIELDBREAKER -> {
                int broke = SpellDispel.breakShields(victim);
                // The burst plays only when at least one shield broke, and only on a server level.
                if (broke > 0 && victim.level() instanceof ServerLevel level) {
                    SpellFx.at(level, SpellFx.BURST, spell, victim.getBoundingBox().getCenter(),
                        net.minecraft.world.phys.Vec3.ZERO, 1.6F, 14);
                }
            }
            case THUNDERCUT -> RestraintManager.stun(source, victim, 10);
            case FIRESWARM -> victim.igniteForSeconds(2.0F);
            case ROCKFORCE -> SpellRules.push(victim, bolt.position(), 0.3, 0.25);
            // Vanilla knockback pushes away from the x and z it is given, so passing the bolt's
            // negated horizontal motion pushes the victim along the bolt's flight.
            case SHADOWKNIFE -> victim.knockback(0.2, -bolt.getDeltaMovement().x, -bolt.getDeltaMovement().z);
            default -> {
            }
        }
    }

    // -------------------------------------------------------------------- casting

    @Nullable
    public static NewSpells.Action begin(LivingEntity caster, SpellDefinition spell, @Nullable LivingEntity prefer) {
        // Client-side calls return null at once, since every effect and every scheduled step below
        // needs a ServerLevel.
        if (!(caster.level() instanceof ServerLevel level)) return null;
        // Captured once; many cases branch on it, using crosshair picks for players and prefer for
        // mobs.
        boolean player = isPlayer(caster);

        // Hard gates shared by the whole catalogue.
        if (BuffManager.hasFlag(caster, BuffManager.Flag.SILENCED)) {
            // Banebound's SILENCED flag stops every spell in this switch before any target is
            // picked.
            fail(caster, "Your magic is sealed by Banebound.");
            return null;
        }

        // Every case follows one contract. Gates and targets are evaluated now, and a refusal
        // returns null, usually with a hint. The returned lambda runs the effect later and gives a
        // boolean result, which many cases leave true even when the target resisted. Entities
        // picked here are captured, which is why several lambdas recheck isAlive.
        switch (spell) {
            // ---------------------------------------------------- combat: seeker
            case ACIDHEART, SHIELDBREAKER -> {
                // Both fire a single bolt with one hit per target over 40 blocks; only the speed
                // differs.
                float speed = spell == SpellDefinition.ACIDHEART ? 2.4F : 2.6F;
                return () -> fire(level, caster, spell, prefer, 1, 0, speed, 1, 40);
            }
            case THUNDERCUT -> {
                // A target within reach is struck and stunned directly; otherwise a bolt flies.
                LivingEntity near = enemy(caster, prefer, 3.5);
                // near is fixed at begin. If it was absent or has died since, the cast becomes a
                // bolt of range 18 instead of the 3.5-block strike.
                return () -> {
                    if (near != null && near.isAlive()) {
                        SpellRules.hurt(caster, near, spell, spell.projectileDamage(), caster.position());
                        RestraintManager.stun(caster, near, 10);
                        SpellFx.at(level, SpellFx.BURST, spell, near.getBoundingBox().getCenter(),
                            net.minecraft.world.phys.Vec3.ZERO, 1.0F, 10);
                        return true;
                    }
                    return fire(level, caster, spell, prefer, 1, 0, 2.2F, 1, 18);
                };
            }
            case FIRESWARM -> {
                // The target found here within 28 blocks is used only for homing; the fan itself
                // is aimed by fire.
                LivingEntity target = enemy(caster, prefer, 28);
                return () -> {
                    // Seven bolts; the freshly fired ones home in on the target.
                    boolean any = fire(level, caster, spell, prefer, 7, 70, 1.3F, 5, 30);
                    if (target != null) {
                        // The freshly fired bolts are found by a query rather than returned from
                        // fire. They are bolts owned by the caster, of spell Fireswarm, within 3
                        // blocks and under 2 ticks old. With no target, they fly straight.
                        for (SpellProjectileEntity bolt : level.getEntitiesOfClass(SpellProjectileEntity.class,
                                caster.getBoundingBox().inflate(3), p -> p.getOwner() == caster
                                    && p.spell() == SpellDefinition.FIRESWARM && p.tickCount < 2)) {
                            com.jalmerel.spell.TargetfindManager.home(bolt, target, 60, Math.toRadians(5));
                        }
                    }
                    return any;
                };
            }
            case ROCKFORCE -> {
                Vec3 aim = aimPoint(caster, enemy(caster, prefer, 24), 24);
                // One volley is created at begin and shared by all eight rocks, so the whole
                // shower hits each target at most twice.
                java.util.UUID volley = com.jalmerel.spell.BladewaveVolleys.start(level.getGameTime(), 2);
                return () -> {
                    // Eight rocks drop from above around the aim point, a few ticks apart.
                    for (int i = 0; i < 8; i++) {
                        int index = i;
                        // Rocks fall at ticks 4, 7, 10 and on to 25 after the action runs. index
                        // is copied into a final local because the lambda cannot capture the
                        // changing loop variable.
                        later(level, 4 + i * 3, () -> {
                            double angle = level.random.nextDouble() * Math.PI * 2;
                            // The landing spot takes a random angle and a radius uniform from 0 to
                            // 3, so rocks cluster towards the aim point.
                            double reach = level.random.nextDouble() * 3.0;
                            Vec3 spot = aim.add(Math.cos(angle) * reach, 0, Math.sin(angle) * reach);
                            // Each rock starts 14 blocks up, offset -3, -2 or -1 in x by index and
                            // -2 in z, so it falls at a slant. Index 0 starts at (-3,14,-2) from
                            // its spot and travels along (3,-14,2) normalised.
                            Vec3 high = spot.add(-3 + index % 3, 14, -2);
                            SpellProjectileEntity bolt = SpellEffects.spawnProjectile(level, caster, spell,
                                BuffManager.spellMultiplier(caster));
                            if (bolt == null) return;
                            bolt.setPos(high.x, high.y, high.z);
                            Vec3 down = spot.subtract(high).normalize();
                            bolt.shoot(down.x, down.y, down.z, 1.7F, 0);
                            // 40 is the range each rock is given within the shared volley.
                            bolt.configureVolley(volley, 40);
                            level.addFreshEntity(bolt);
                        });
                    }
                    return true;
                };
            }
            // Shadowknife and Shadowpoint are both single bolts; Shadowpoint flies faster (3.6
            // against 3.0) and further (48 against 40).
            case SHADOWKNIFE ->
                { return () -> fire(level, caster, spell, prefer, 1, 0, 3.0F, 1, 40); }
            case SHADOWPOINT ->
                { return () -> fire(level, caster, spell, prefer, 1, 0, 3.6F, 1, 48); }
            case BLADESTORM -> {
                // dir is the mob's aim, fixed at begin; players re-read their look direction for
                // each blade.
                Vec3 dir = dirTo(caster, prefer);
                java.util.UUID volley = com.jalmerel.spell.BladewaveVolleys.start(level.getGameTime(), 3);
                return () -> {
                    // Ten blades launched in turn from an arc above the caster.
                    for (int i = 0; i < 10; i++) {
                        int index = i;
                        // A blade is launched every 2 ticks, at ticks 2 through 20, and a blade is
                        // not launched if the caster has died by then.
                        later(level, 2 + i * 2, () -> {
                            if (!caster.isAlive()) return;
                            Vec3 forward = isPlayer(caster) ? caster.getLookAngle() : dir;
                            Vec3 right = new Vec3(-forward.z, 0, forward.x).normalize();
                            // t runs from -1 for the first blade to +1 for the tenth, so blades
                            // sit on an arc 2.6 blocks wide above the head. The height offset 0.7
                            // + 0.25·cos(1.5t) is 0.95 in the middle and about 0.72 at the ends.
                            double t = (index - 4.5) / 4.5;
                            Vec3 origin = caster.getEyePosition().add(0, 0.7 + 0.25 * Math.cos(t * 1.5), 0)
                                .add(right.scale(t * 1.3));
                            SpellProjectileEntity blade = SpellEffects.spawnProjectile(level, caster, spell,
                                BuffManager.spellMultiplier(caster));
                            if (blade == null) return;
                            blade.setPos(origin.x, origin.y, origin.z);
                            // Blades fly at prefer's current centre while it lives, otherwise at a
                            // point 20 blocks along forward; the 1.5 inaccuracy scatters them.
                            Vec3 aim = prefer != null && prefer.isAlive()
                                ? prefer.getBoundingBox().getCenter() : caster.getEyePosition().add(forward.scale(20));
                            Vec3 line = aim.subtract(origin).normalize();

                            blade.shoot(line.x, line.y, line.z, 2.6F, 1.5F);
                            blade.configureVolley(volley, 32);
                            level.addFreshEntity(blade);
                        });
                    }
                    return true;
                };
            }
            // ---------------------------------------------------------------- beams
            case KINDLESTRIKE -> {
                // After the fx kind, beam takes range, beam radius, damage, knockback, lift and an
                // optional per-hit callback. Kindlestrike is the long, thin, light-knockback
                // variant with no callback.
                return beam(level, caster, spell, prefer, SpellFx.BEAM, 30, 0.25,
                    spell.projectileDamage(), 0.2, 0, null);
            }
            case DRYBITE -> {
                return beam(level, caster, spell, prefer, SpellFx.STREAM, 20, 0.35,
                    spell.projectileDamage(), 1.0, 0.15, v -> RestraintManager.stun(caster, v, 10));
            }
            case STORMFLARE -> {
                return beam(level, caster, spell, prefer, SpellFx.BEAM, 24, 0.4,
                    spell.projectileDamage(), 1.8, 0.3, v -> v.igniteForSeconds(3));
            }
            case SHOCKLASH -> {
                return beam(level, caster, spell, prefer, SpellFx.LASH, 16, 0.45,
                    spell.projectileDamage(), 2.0, 0.35, null);
            }
            case HOPESHATTER -> {
                // A non-legendary Titan left under a quarter of its health is forced back.
                return beam(level, caster, spell, prefer, SpellFx.BEAM, 30, 0.45,
                    spell.projectileDamage(), 1.2, 0.2, victim -> {
                        // Runs after the beam's damage and only on a victim still alive, so a
                        // Titan with 40 maximum health is forced back if it is left under 10.
                        if (victim instanceof TitanEntity titan && victim.isAlive()
                                && !titan.definition().isLegendary()
                                && victim.getHealth() < victim.getMaxHealth() * 0.25F) {
                            com.jalmerel.titan.TitanService.handleForcedReturn(titan);
                        }
                    });
            }
            case SLAMCANNON -> {
                return beam(level, caster, spell, prefer, SpellFx.BEAM, 20, 0.5,
                    spell.projectileDamage(), 3.0, 0.45, victim -> SpellFx.at(level, SpellFx.RING, spell,
                        victim.position().add(0, 0.1, 0), new Vec3(0, 1, 0), 2.5F, 10));
            }
            case POISONFANG -> {
                return beam(level, caster, spell, prefer, SpellFx.STREAM, 16, 0.35,
                    spell.projectileDamage(), 0.3, 0, victim -> effect(victim, caster, spell,
                    new MobEffectInstance(MobEffects.POISON, 100, 1)));
            }
            case POISONHEAT -> {
                return beam(level, caster, spell, prefer, SpellFx.STREAM, 16, 0.35,
                    spell.projectileDamage(), 0.3, 0, victim -> {
                        effect(victim, caster, spell, new MobEffectInstance(MobEffects.POISON, 60, 0));
                        victim.igniteForSeconds(3);
                    });
            }
            case HYDROLASH -> {
                // Hydrolash douses its victim with BeamSpells::douse, the same helper Riptide
                // applies to every swept body.
                return beam(level, caster, spell, prefer, SpellFx.LASH, 10, 0.5,
                    spell.projectileDamage(), 1.2, 0.2, BeamSpells::douse);
            }
            // --------------------------------------------------------------- naturals
            case RIPPLEBURST -> {
                // Unlike the beam helper, Rippleburst damages and pushes every body swept along
                // the ray, not only the first hit, and it spends no Doublespell charge.
                return () -> {
                    BeamSpells.Hit hit = BeamSpells.cast(caster, prefer, 22, 1.0);
                    SpellFx.beam(level, SpellFx.BEAM, spell, caster, hit.entity(), hit.point(), 1.0F, 10);
                    for (LivingEntity victim : hit.swept()) {
                        if (!SpellTargeting.canHarm(caster, victim)) continue;
                        SpellRules.hurt(caster, victim, spell, spell.projectileDamage(), caster.position());
                        SpellRules.push(victim, caster.position(), 2.0, 0.4);
                    }
                    return true;
                };
            }
            case ENDERFLAME ->
                { return () -> {
                    // A 20-tick stream. Damage, fire and push happen only on ticks where t is a
                    // multiple of 4, with a fixed 9 damage instead of the spell's projectile
                    // damage.
                    BeamSpells.stream(caster, spell, SpellFx.STREAM, 8.0, 0.8, 20, (c, hit, t) -> {
                        if (t % 4 == 0) {
                            for (LivingEntity victim : hit.swept()) {
                                if (!SpellTargeting.canHarm(c, victim)) continue;
                                SpellRules.hurt(c, victim, spell, 9, c.position());
                                victim.igniteForSeconds(5);
                                SpellRules.push(victim, c.position(), 0.3, 0.05);
                            }
                        }
                        return true;
                    });
                    return true;
                }; }
            case RIPTIDE ->
                { return () -> {
                    BeamSpells.stream(caster, spell, SpellFx.STREAM, 10.0, 0.6, 20, (c, hit, t) -> {
                        for (LivingEntity victim : hit.swept()) {
                            if (!SpellTargeting.canHarm(c, victim)) continue;
                            // The push and the dousing apply every tick, but damage (a fixed 6)
                            // only on every fifth; afterwards BeamSpells.pushLoose is applied to
                            // the whole hit.
                            if (t % 5 == 0) SpellRules.hurt(c, victim, spell, 6, c.position());
                            SpellRules.push(victim, c.position(), 0.22, 0.02);
                            BeamSpells.douse(victim);
                        }
                        BeamSpells.pushLoose(c, hit, 0.15);
                        return true;
                    });
                    return true;
                }; }
            case WINDRUSH ->
                { return () -> {
                    // struck lives for one cast, so each victim takes Windrush's 4 damage only
                    // once, however many ticks it stays in the stream. The push, slow fall and
                    // fire removal repeat every tick.
                    java.util.ArrayList<UUID> struck = new java.util.ArrayList<>();
                    BeamSpells.stream(caster, spell, SpellFx.STREAM, 12.0, 0.9, 20, (c, hit, t) -> {
                        for (LivingEntity victim : hit.swept()) {
                            // Bodies are skipped by an ally check rather than canHarm, so anything
                            // that is not the caster or an ally gets pushed.
                            if (victim == c || SpellRules.isAlly(c, victim)) continue;
                            if (!struck.contains(victim.getUUID())) {
                                struck.add(victim.getUUID());
                                SpellRules.hurt(c, victim, spell, 4, c.position());
                            }
                            SpellRules.push(victim, c.position(), 0.35, 0.04);
                            BeamSpells.slowFall(victim);
                            victim.clearFire();
                        }
                        BeamSpells.pushLoose(c, hit, 0.3);
                        return true;
                    });
                    return true;
                }; }
            case CHANNELMIGHT -> {
                // Players pick within 12 blocks. A mob falls back to itself when prefer is not an
                // ally, and the check below then refuses, so a mob can cast only with an allied
                // prefer.
                LivingEntity ally = player ? pickLiving(caster, 12, v -> SpellRules.isAlly(caster, v) && v != caster
                    || v instanceof Player && v != caster)
                    : (prefer != null && SpellRules.isAlly(caster, prefer) ? prefer : caster);
                if (ally == null || ally == caster) {
                    fail(caster, "Channelmight needs an ally in sight.");
                    return null;
                }
                return () -> {
                    // Heals over time; it breaks if the ally dies or moves too far away.
                    caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1, false, false, true));
                    SpellFx.send(level, SpellFx.TETHER, spell, 0, caster, ally, caster.position(), ally.position(), 1.0F, 60);
                    BeamSpells.stream(caster, spell, 0, 1, 0.1, 60, (c, hit, t) -> {
                        // 256 is 16 squared, so the channel ends once the ally is more than 16
                        // blocks away. On every fifth tick it heals 1 health, or 0.5 for a Titan.
                        if (!ally.isAlive() || c.distanceToSqr(ally) > 256) return false;
                        if (t % 5 == 0) ally.heal(ally instanceof TitanEntity ? 0.5F : 1.0F);
                        return true;
                    });
                    return true;
                };
            }
            // ------------------------------------------------------------------ area
            case AURAFORCE -> {
                return () -> {
                    // The direction is read when the action runs, so it follows the caster's aim
                    // at that moment, not at begin.
                    Vec3 dir = dirTo(caster, prefer);
                    SpellFx.send(level, SpellFx.CONE, spell, 0, caster, null, caster.getEyePosition(), dir, 7.0F, 10);
                    // A 7-block cone about 53 degrees to each side. Each body inside is hurt and
                    // shoved with strength 2.4 and lift 0.45.
                    for (LivingEntity victim : cone(caster, dir, 7, 0.6)) {
                        SpellRules.hurt(caster, victim, spell, spell.projectileDamage(), caster.position());
                        SpellRules.push(victim, caster.position(), 2.4, 0.45);
                    }
                    return true;
                };
            }
            case SACROBLADE ->
                { return () -> {
                    Vec3 dir = dirTo(caster, prefer);
                    SpellFx.send(level, SpellFx.ARC, spell, 0, caster, null, caster.getEyePosition(), dir, 8.0F, 10);
                    // Sacroblade's arc is longer but narrower than Auraforce's (8 blocks, about 46
                    // degrees to each side) and pushes only 0.6.
                    for (LivingEntity victim : cone(caster, dir, 8, 0.7)) {
                        SpellRules.hurt(caster, victim, spell, spell.projectileDamage(), caster.position());
                        SpellRules.push(victim, caster.position(), 0.6, 0.15);
                    }
                    return true;
                }; }
            case CLATTERBANG ->
                { return () -> {
                    SpellFx.at(level, SpellFx.RING, spell, caster.position().add(0, 1, 0), new Vec3(0, 1, 0), 6, 12);
                    // Each harmable body within 6 blocks gets Nausea and brief Slowness through
                    // effect, a small push and a Sonic strike of 1; no spell damage is dealt.
                    for (LivingEntity victim : around(caster, caster.position(), 6)) {
                        effect(victim, caster, spell, new MobEffectInstance(MobEffects.CONFUSION, 100, 0));
                        effect(victim, caster, spell, new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
                        SpellRules.push(victim, caster.position(), 0.6, 0.15);
                        com.jalmerel.combat.Sonic.strike(caster, victim, 1);
                    }
                    return true;
                }; }
            case RUNAMOK ->
                { return () -> {
                    SpellFx.at(level, SpellFx.RING, spell, caster.position().add(0, 1, 0), new Vec3(0, 1, 0), 6, 12);
                    SpellFx.at(level, SpellFx.FLASH, spell, caster.getEyePosition(), net.minecraft.world.phys.Vec3.ZERO, 2.0F, 8);
                    // Runamok covers the same 6-block area but adds spell damage, Blindness and
                    // Slowness II to the Nausea.
                    for (LivingEntity victim : around(caster, caster.position(), 6)) {
                        SpellRules.hurt(caster, victim, spell, spell.projectileDamage(), caster.position());
                        effect(victim, caster, spell, new MobEffectInstance(MobEffects.BLINDNESS, 40, 0));
                        effect(victim, caster, spell, new MobEffectInstance(MobEffects.CONFUSION, 100, 0));
                        effect(victim, caster, spell, new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
                    }
                    return true;
                }; }
            case FLASHBULB ->
                { return () -> {
                    // Only eyes that were looking get seared.
                    Vec3 eye = caster.getEyePosition();
                    // The flash is centred on the caster's eyes, and looksAt tests each victim's
                    // gaze against that same point.
                    SpellFx.at(level, SpellFx.FLASH, spell, eye, net.minecraft.world.phys.Vec3.ZERO, 3.0F, 8);
                    // Victims are gathered within 10 blocks of the caster's feet, while the gaze
                    // test uses the eye point.
                    for (LivingEntity victim : around(caster, caster.position(), 10)) {
                        if (looksAt(victim, eye))
                            effect(victim, caster, spell, new MobEffectInstance(MobEffects.BLINDNESS, 60, 0));
                    }
                    return true;
                }; }
            case LIGHTBURST -> {
                // The burst point is fixed at begin, 1.2 above the aimed spot, and goes off 6
                // ticks after the action runs; only those facing it within the 8-block radius are
                // blinded.
                Vec3 at = aimPoint(caster, enemy(caster, prefer, 16), 16).add(0, 1.2, 0);
                return () -> {
                    later(level, 6, () -> {
                        SpellFx.at(level, SpellFx.FLASH, spell, at, net.minecraft.world.phys.Vec3.ZERO, 5.0F, 14);
                        for (LivingEntity victim : around(caster, at, 8)) {
                            if (looksAt(victim, at))
                                effect(victim, caster, spell, new MobEffectInstance(MobEffects.BLINDNESS, 50, 0));
                        }
                    });
                    return true;
                };
            }
            case EARTHTIDE -> {
                // groundBelow gives NaN when it finds no ground under a point just above the feet,
                // so Earthtide is refused in mid-air before any energy-bearing action is returned.
                if (Double.isNaN(SpellTargeting.groundBelow(level, caster.getX(), caster.getY() + 0.2,
                        caster.getZ(), 6))) {
                    fail(caster, "Earthtide needs solid ground.");
                    return null;
                }
                return () -> EarthriftManager.start(caster, dirTo(caster, prefer), spell, 10,
                    spell.projectileDamage(), 0.9);
            }
            case STONEBLADE -> {
                Vec3 aim = aimPoint(caster, enemy(caster, prefer, 16), 16);
                return () -> {
                    // It erupts a moment after the marker appears.
                    double groundY = SpellTargeting.groundBelow(level, aim.x, aim.y + 1, aim.z, 4);
                    // Ground is searched from 1 above the aim point; with none found, the blade
                    // stands at the aim point's own height.
                    Vec3 blade = new Vec3(aim.x, Double.isNaN(groundY) ? aim.y : groundY, aim.z);
                    SpellFx.at(level, SpellFx.PILLAR, spell, blade, new Vec3(0, 1, 0), 1.0F, 30);
                    // The pillar marker appears at once, and the hit lands 6 ticks later within
                    // 1.4 of a point half a block above the base; the base is the damage origin.
                    later(level, 6, () -> {
                        for (LivingEntity victim : around(caster, blade.add(0, 0.5, 0), 1.4)) {
                            SpellRules.hurt(caster, victim, spell, spell.projectileDamage(), blade);
                            // Adds 0.7 upward to the victim's current motion; hurtMarked makes the
                            // server send the changed velocity to clients.
                            victim.setDeltaMovement(victim.getDeltaMovement().add(0, 0.7, 0));
                            victim.hurtMarked = true;
                        }
                    });
                    return true;
                };
            }
            // ----------------------------------------------------------------- buffs
            case FIREBRAND ->
                { return () -> {
                    // The fist buffs differ only in duration (200, or 100 for Venomhand) and in
                    // the final flag, which only Stoneglove sets.
                    FistManager.arm(caster, spell, 200, false); return true; };
            }
            case IRONHAND ->
                { return () -> {
                    FistManager.arm(caster, spell, 200, false); return true; };
            }
            case VENOMHAND ->
                { return () -> {
                    FistManager.arm(caster, spell, 100, false); return true; };
            }
            case STONEGLOVE ->
                { return () -> {
                    FistManager.arm(caster, spell, 200, true); return true; };
            }
            case ARMORBURN ->
                { return buff(caster, spell, 300, new BuffManager.Spec()
                    .effect(MobEffects.FIRE_RESISTANCE, 0).flag(BuffManager.Flag.CONTACT_BURN)); }
            case CHILLSKIN -> {
                return () -> {
                    // Mutually exclusive with Armorburn.
                    caster.clearFire();
                    BuffManager.remove(caster, SpellDefinition.ARMORBURN);
                    BuffManager.apply(caster, spell, 300, new BuffManager.Spec()
                        .effect(MobEffects.FIRE_RESISTANCE, 0).flag(BuffManager.Flag.CONTACT_CHILL));
                    return true;
                };
            }
            case LASTEDGE ->
                { return buff(caster, spell, 200, new BuffManager.Spec()
                    .flag(BuffManager.Flag.CONTACT_SPINES)); }
            case HEADCAGE -> {
                return () -> {
                    // Snaps a current mind-spell out, then guards against new ones.
                    MindManager.clear(caster);
                    BuffManager.apply(caster, spell, 300, new BuffManager.Spec()
                        .flag(BuffManager.Flag.MIND_GUARD));
                    return true;
                };
            }
            case STOPSCAN ->
                { return () -> {
                    // Also strips glowing off the caster.
                    caster.removeEffect(MobEffects.GLOWING);
                    BuffManager.apply(caster, spell, 300, new BuffManager.Spec()
                        .flag(BuffManager.Flag.SCAN_VEIL));
                    return true;
                }; }
            case MINDSIGHT ->
                { return buff(caster, spell, 160, new BuffManager.Spec()
                    .total(Attributes.MOVEMENT_SPEED, 0.10).flag(BuffManager.Flag.FORESIGHT)); }
            case REARVIEW ->
                { return buff(caster, spell, 300, new BuffManager.Spec()
                    .flag(BuffManager.Flag.REAR_EYES)); }
            case CAMOFORGE -> {
                return buff(caster, spell, 300, new BuffManager.Spec()
                    .effect(MobEffects.INVISIBILITY, 0).flag(BuffManager.Flag.BREAK_ON_ATTACK));
            }
            case CUTRACE ->
                { return buff(caster, spell, 100, new BuffManager.Spec()
                    .total(Attributes.MOVEMENT_SPEED, 1.5)); }
            case NIMBLEFIRE ->
                { return buff(caster, spell, 160, new BuffManager.Spec()
                    .total(Attributes.MOVEMENT_SPEED, 0.6).add(Attributes.STEP_HEIGHT, 0.4)); }
            case SHADOWSPEED ->
                { return buff(caster, spell, 120, new BuffManager.Spec()
                    .total(Attributes.MOVEMENT_SPEED, 2.0)); }
            case SLITHERFOOT ->
                { return buff(caster, spell, 160, new BuffManager.Spec()
                    .total(Attributes.MOVEMENT_SPEED, 0.7).add(Attributes.STEP_HEIGHT, 0.5)); }
            case DOUBLESPELL ->
                { return buff(caster, spell, 200, new BuffManager.Spec()
                    .flag(BuffManager.Flag.DOUBLESPELL)); }
            // Oceankind lasts 2400 ticks, two minutes at 20 ticks per second, far longer than the
            // other buffs here.
            case OCEANKIND -> {
                return buff(caster, spell, 2400, new BuffManager.Spec()
                    .flag(BuffManager.Flag.OCEAN));
            }
            case NEWFURY -> {
                return () -> {
                    // Ten energy comes back: players get it through restoreEnergy and Seeker NPCs
                    // through restoreEnergyDirect. Other casters get none but still receive the
                    // buff below.
                    if (caster instanceof net.minecraft.server.level.ServerPlayer sp) {
                        com.jalmerel.seeker.SeekerManager.restoreEnergy(sp, 10);
                    } else if (caster instanceof com.jalmerel.npc.SeekerNpcEntity) {
                        com.jalmerel.seeker.SeekerManager.restoreEnergyDirect(caster, 10);
                    }

                    SpellDefinition bound = RestraintManager.heldBy(caster);
                    // Only these three restraints are broken here; any other restraint stays,
                    // though RESTRAINT_RESIST is applied afterwards.
                    if (bound == SpellDefinition.STOPGLUE || bound == SpellDefinition.SPIDERTOUCH
                            || bound == SpellDefinition.SLIPSNARE) {
                        RestraintManager.release(caster, true);
                    }
                    BuffManager.apply(caster, spell, 160, new BuffManager.Spec()
                        .total(Attributes.MOVEMENT_SPEED, 0.4).total(Attributes.ATTACK_SPEED, 0.15)
                        .flag(BuffManager.Flag.RESTRAINT_RESIST));
                    return true;
                };
            }
            case LIGHTEDGE -> {
                // Checked at begin only, so swapping weapons after casting does not remove the
                // buff.
                if (!holdsMelee(caster)) {
                    fail(caster, "Lightedge needs a melee weapon in your hand.");
                    return null;
                }
                return buff(caster, spell, 300, new BuffManager.Spec()
                    .total(Attributes.ATTACK_DAMAGE, 0.3).add(Attributes.ATTACK_KNOCKBACK, 0.8)
                    .total(Attributes.ATTACK_SPEED, 0.1));
            }
            case SOULBURN -> {
                // By operator precedence this reads: (neither a server player nor a Seeker NPC) or
                // health of at most 1.5.
                if (!(caster instanceof net.minecraft.server.level.ServerPlayer)
                        && !(caster instanceof com.jalmerel.npc.SeekerNpcEntity) || caster.getHealth() <= 1.5F) {
                    fail(caster, "Too weak to burn your soul.");
                    return null;
                }
                return () -> {
                    // The cost is health minus one, capped at 10, and the energy returned is twice
                    // the cost. At 20 health the caster drops to 10 and gains 20 energy; at 4
                    // health it drops to 1 and gains 6.
                    float cost = Math.min(10, caster.getHealth() - 1);
                    caster.setHealth(caster.getHealth() - cost);
                    if (caster instanceof net.minecraft.server.level.ServerPlayer sp) {
                        com.jalmerel.seeker.SeekerManager.restoreEnergy(sp, cost * 2);
                    } else {
                        com.jalmerel.seeker.SeekerManager.restoreEnergyDirect(caster, cost * 2);
                    }
                    SpellFx.at(level, SpellFx.FLASH, spell, caster.getBoundingBox().getCenter(),
                        net.minecraft.world.phys.Vec3.ZERO, 1.2F, 10);
                    return true;
                };
            }
            case LIGHTCOAT -> {
                // Players may target any player or ally within 12 blocks. With no pick, or for a
                // mob without an allied prefer, the buff falls back to the caster itself.
                LivingEntity ally = player
                    ? pickLiving(caster, 12, v -> SpellRules.isAlly(caster, v) || v instanceof Player)
                    : (prefer != null && SpellRules.isAlly(caster, prefer) ? prefer : null);
                return buff(ally == null ? caster : ally, spell, 300,
                    new BuffManager.Spec().effect(MobEffects.DAMAGE_RESISTANCE, 0));
            }
            case POWERMARK -> {
                LivingEntity ally = player
                    ? pickLiving(caster, 12, v -> SpellRules.isAlly(caster, v) || v instanceof Player)
                    : (prefer != null && SpellRules.isAlly(caster, prefer) ? prefer : null);
                // Powermark uses the same targeting as Lightcoat, lasting 400 ticks with a 0.2
                // attack-damage total and a 1.15 spell multiplier.
                return buff(ally == null ? caster : ally, spell, 400, new BuffManager.Spec()
                    .total(Attributes.ATTACK_DAMAGE, 0.2).spell(1.15F));
            }
            // ----------------------------------------------------------- utility
            case EVERHEAL -> {
                // The caster is excluded on both paths, so, unlike Lightcoat, there is no fallback
                // to self and the cast is refused instead.
                LivingEntity ally = player
                    ? pickLiving(caster, 12, v -> v != caster && (SpellRules.isAlly(caster, v) || v instanceof Player))
                    : (prefer != null && prefer != caster && SpellRules.isAlly(caster, prefer) ? prefer : null);
                if (ally == null) {
                    fail(caster, "Everheal needs another Seeker or Titan in sight.");
                    return null;
                }
                return () -> {
                    // An instant 4 health, plus Regeneration II for 120 ticks attributed to the
                    // caster.
                    ally.heal(4);
                    ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 120, 1), caster);
                    SpellFx.send(level, SpellFx.TETHER, spell, 0, caster, ally, caster.position(), ally.position(), 1.0F, 14);
                    SpellFx.at(level, SpellFx.FLASH, spell, ally.getBoundingBox().getCenter(),
                        net.minecraft.world.phys.Vec3.ZERO, 1.2F, 16);
                    return true;
                };
            }
            case BATTLEFORGE -> {
                // A player gives the blade to another server player under the crosshair within 12
                // blocks, or else to themselves. A non-player caster gets null and no hint.
                net.minecraft.server.level.ServerPlayer bearer = (player
                    ? pickLiving(caster, 12, v -> v instanceof net.minecraft.server.level.ServerPlayer && v != caster)
                    : null) instanceof net.minecraft.server.level.ServerPlayer other ? other
                    : (caster instanceof net.minecraft.server.level.ServerPlayer self ? self : null);
                if (bearer == null) return null;
                return () -> ConjuredItems.give(bearer,
                    new net.minecraft.world.item.ItemStack(ModItems.BATTLEFORGE_BLADE.get()), 600);
            }
            // Only server players receive Thornstaff or Logosbook; any other caster gets null
            // without a hint.
            case THORNSTAFF ->
                { if (caster instanceof net.minecraft.server.level.ServerPlayer sp)
                    return () -> ConjuredItems.give(sp,
                        new net.minecraft.world.item.ItemStack(ModItems.THORNSTAFF.get()), 600);
                return null; }
            case LOGOSBOOK ->
                { if (caster instanceof net.minecraft.server.level.ServerPlayer sp)
                    return () -> ConjuredItems.give(sp,
                        new net.minecraft.world.item.ItemStack(ModItems.LOGOSBOOK.get()), 1200);
                return null; }
            case CYPHERCALL, CYPHERSUMMON -> {
                // Clears earlier conjured items, then hands over the Cypherdex.
                if (caster instanceof net.minecraft.server.level.ServerPlayer sp)
                    return () -> {
                        // Both Cyphercall and Cyphersummon play the Cyphercall ring. The action's
                        // result is whether the Cypherdex was handed over.
                        ConjuredItems.purge(sp, false);
                        SpellFx.at(level, SpellFx.RING, SpellDefinition.CYPHERCALL, caster.position().add(0, 1, 0),
                            new Vec3(0, 1, 0), 1.2F, 16);
                        return ConjuredItems.give(sp,
                            new net.minecraft.world.item.ItemStack(ModItems.CYPHERDEX.get()), 1200);
                    };
                return null;
            }
            // ----------------------------------------------------------- summons
            case BLOODRANK -> {
                List<TitanEntity> owned = ownedTitans(caster, 32);
                // Fewer than two owned, non-recalling Titans within the 32-block box refuses the
                // cast.
                if (owned.size() < 2) {
                    fail(caster, "Bloodrank needs at least two of your Titans summoned.");
                    return null;
                }
                // A player may aim at any Titan they own within 32 blocks. Otherwise the owned
                // Titan with the highest attack stat is the one fed, and orElseThrow cannot throw
                // because the list holds at least two.
                TitanEntity chosen = player
                    ? pickLiving(caster, 32, v -> v instanceof TitanEntity t && t.getOwner() == caster)
                        instanceof TitanEntity t ? t : null : null;
                TitanEntity titan = chosen != null ? chosen
                    : owned.stream().max(java.util.Comparator.comparingInt(t -> t.definition().attack())).orElseThrow();
                // The feed is the two other owned Titans nearest the chosen one, by squared
                // distance; it holds fewer only when the chosen Titan is not in the owned list.
                List<TitanEntity> feed = owned.stream().filter(t -> t != titan)
                    .sorted(java.util.Comparator.comparingDouble(t -> t.distanceToSqr(titan))).limit(2).toList();
                return () -> {
                    int sacrificed = 0;
                    for (TitanEntity fed : feed) {
                        SpellFx.send(level, SpellFx.TETHER, spell, 0, fed, titan, fed.position(), titan.position(), 1.5F, 20);
                        if (com.jalmerel.titan.TitanService.sacrifice(caster, fed)) sacrificed++;
                    }
                    // If nothing was sacrificed, nothing is granted and the action reports false.
                    if (sacrificed == 0) return false;
                    // The buff scales with the sacrifices: one gives a +0.25 attack total and
                    // Resistance I, two give +0.5 and Resistance II, for 600 ticks.
                    BuffManager.apply(titan, spell, 600, new BuffManager.Spec()
                        .total(Attributes.ATTACK_DAMAGE, sacrificed == 1 ? 0.25 : 0.5)
                        .effect(MobEffects.DAMAGE_RESISTANCE, sacrificed == 1 ? 0 : 1));
                    return true;
                };
            }
            case POWERLOCK -> {
                List<TitanEntity> owned = ownedTitans(caster, 32);
                if (owned.isEmpty()) {
                    fail(caster, "Powerlock needs one of your Titans summoned.");
                    return null;
                }
                TitanEntity chosen = player
                    ? pickLiving(caster, 32, v -> v instanceof TitanEntity t && t.getOwner() == caster)
                        instanceof TitanEntity t ? t : null : null;
                // Without a pick, the owned Titan nearest the caster is sacrificed; orElseThrow
                // cannot throw because the list was checked to be non-empty.
                TitanEntity titan = chosen != null ? chosen
                    : owned.stream().min(java.util.Comparator.comparingDouble(t -> t.distanceToSqr(caster))).orElseThrow();
                return () -> {
                    SpellFx.send(level, SpellFx.TETHER, spell, 0, titan, caster, titan.position(), caster.position(), 1.5F, 20);
                    // The buff is granted only when the sacrifice succeeds; otherwise the action
                    // returns false.
                    if (!com.jalmerel.titan.TitanService.sacrifice(caster, titan)) return false;
                    BuffManager.apply(caster, spell, 400, new BuffManager.Spec()
                        .total(Attributes.ATTACK_DAMAGE, 0.4).total(Attributes.MOVEMENT_SPEED, 0.2)
                        .effect(MobEffects.DAMAGE_RESISTANCE, 0).spell(1.25F));
                    return true;
                };
            }
            case COPYKIND -> {
                // Grants the caster the power of an owned or allied Titan for a while.
                TitanEntity ally = player
                    ? pickLiving(caster, 16, v -> v instanceof TitanEntity t
                        && (t.getOwner() == caster || SpellRules.isAlly(caster, t)))
                        instanceof TitanEntity t ? t : null
                    : (prefer instanceof TitanEntity t && (t.getOwner() == caster
                        || SpellRules.isAlly(caster, t)) && t.distanceToSqr(caster) <= 256
                        ? t : null);
                // When a Titan is found but CopiedPowers.powerOf gives null, the hint reports a
                // Legendary Titan whose power cannot be copied.
                CopiedPowers.Power power = ally == null ? null : CopiedPowers.powerOf(ally);
                if (power == null) {
                    fail(caster, ally == null ? "Copykind needs an allied Titan in sight."
                        : "A Legendary Titan's power cannot be copied.");
                    return null;
                }
                return () -> {
                    // The Titan was chosen at begin, so it is rechecked here. The tether is tinted
                    // with the copied power's colour.
                    if (!ally.isAlive()) return false;
                    SpellFx.send(level, SpellFx.TETHER, spell, 0, ally, caster, ally.position(),
                        caster.position(), 1.2F, 20, power.color());
                    CopiedPowers.grant(caster, ally, 500);
                    return true;
                };
            }
            // --------------------------------------------------- status debuffs
            case WEAKENSHADE -> {
                LivingEntity target = enemy(caster, prefer, 16);
                // noTarget sends the hint and returns null, which ends the cast.
                if (target == null) return noTarget(caster, spell);
                return () -> {
                    SpellFx.beam(level, SpellFx.BEAM, spell, caster, target, target.getBoundingBox().getCenter(), 0.3F, 10);
                    // The beam shows even on an immune target, and the cast still counts as done.
                    if (!SpellRules.effectsApply(target, spell)) return true;

                    BuffManager.apply(target, spell, SpellRules.scaled(target, 200), new BuffManager.Spec()
                        .total(Attributes.ATTACK_DAMAGE, -0.3).total(Attributes.MOVEMENT_SPEED, -0.1)
                        .spell(0.7F).flag(BuffManager.Flag.HARMFUL));
                    return true;
                };
            }
            case BANEBOUND -> {
                LivingEntity target = enemy(caster, prefer, 16);
                if (target == null) return noTarget(caster, spell);
                return () -> {
                    SpellFx.beam(level, SpellFx.BEAM, spell, caster, target, target.getBoundingBox().getCenter(), 0.3F, 10);
                    // Beneficial magic on the target and fields near it are dispelled before
                    // SILENCED is applied. SILENCED then makes the target's own casts through
                    // begin fail at the gate for the scaled duration.
                    SpellDispel.stripBeneficial(target, 8);
                    FieldManager.dispelAround(target, 3, false, 4);
                    BuffManager.apply(target, spell, SpellRules.scaled(target, 300),
                        new BuffManager.Spec().flag(BuffManager.Flag.SILENCED)
                            .flag(BuffManager.Flag.HARMFUL));
                    return true;
                };
            }
            case HEXKILL -> {
                // Players may pick any living thing other than themselves within 16 blocks, and
                // mobs use prefer. With nothing chosen, the caster becomes its own subject.
                LivingEntity target = player ? pickLiving(caster, 16, v -> v != caster) : prefer;
                LivingEntity subject = target == null ? caster : target;
                return () -> {
                    boolean worked = SpellDispel.hexkill(caster, subject);
                    // A player caster also breaks a Knowledgelock seal.
                    if (caster instanceof ServerPlayer sp) worked |= KnowledgeLock.breakSeal(sp);
                    SpellFx.at(level, SpellFx.BURST, spell, subject.getBoundingBox().getCenter(),
                        net.minecraft.world.phys.Vec3.ZERO, 1.2F, 12);
                    // Finding nothing is reported, yet the action still returns true.
                    if (!worked) fail(caster, "Hexkill found no magic to destroy.");
                    return true;
                };
            }
            case POWERDRAIN -> {
                LivingEntity target = enemy(caster, prefer, 14);
                if (target == null) return noTarget(caster, spell);
                return () -> {
                    SpellFx.send(level, SpellFx.TETHER, spell, 0, target, caster, target.position(), caster.position(), 1.0F, 20);
                    int drained = 0;
                    if (target instanceof ServerPlayer sp) {
                        // A player victim loses up to 10 energy, rounded down, so 7.6 energy
                        // yields 7. If consuming fails, nothing counts as drained.
                        drained = (int) Math.min(10, Math.floor(
                            com.jalmerel.seeker.SeekerManager.energy(sp)));
                        if (drained > 0 && !com.jalmerel.seeker.SeekerManager.consumeEnergy(sp, drained)) drained = 0;
                    } else if (target instanceof com.jalmerel.npc.SeekerNpcEntity victim) {
                        // Seeker NPCs are all or nothing: exactly 10 if they have it, else 0. A
                        // Titan whose owner is a server player drains up to 5 from that owner.
                        drained = com.jalmerel.seeker.SeekerManager.hasEnergy(victim, 10)
                            && com.jalmerel.seeker.SeekerManager.consumeEnergy(victim, 10) ? 10 : 0;
                    } else if (target instanceof TitanEntity titan
                            && titan.getOwner() instanceof ServerPlayer sp) {
                        drained = (int) Math.min(5, Math.floor(
                            com.jalmerel.seeker.SeekerManager.energy(sp)));
                        if (drained > 0 && !com.jalmerel.seeker.SeekerManager.consumeEnergy(sp, drained)) drained = 0;
                    }
                    // The caster regains half of what was drained.
                    if (drained > 0 && caster instanceof ServerPlayer sp) {
                        // Half is restored as a double, so 7 drained returns 3.5. Casters other
                        // than players and Seeker NPCs regain nothing.
                        com.jalmerel.seeker.SeekerManager.restoreEnergy(sp, drained / 2.0);
                    } else if (drained > 0 && caster instanceof com.jalmerel.npc.SeekerNpcEntity) {
                        com.jalmerel.seeker.SeekerManager.restoreEnergyDirect(caster, drained / 2.0);
                    }
                    return true;
                };
            }
            case SORROWBOND -> {
                LivingEntity picked = enemy(caster, prefer, 16);
                // The pick must be a Titan that has an owner, and the owner must not be the
                // caster.
                if (!(picked instanceof TitanEntity titan) || titan.getOwnerUUID() == null
                        || titan.getOwner() == caster) {
                    fail(caster, "Sorrowbond needs an enemy Seeker's Titan in sight.");
                    return null;
                }
                return () -> {
                    // BondManager.sever decides; a refusal is shown to the caster and the action
                    // returns false.
                    if (!BondManager.sever(titan, 200)) {
                        fail(caster, "This bond is too strong to sever.");
                        return false;
                    }
                    return true;
                };
            }
            // ----------------------------------------------------- restraints
            case MAGICNET -> {
                // The restraint spells differ only in the range and duration passed to bind:
                // Magicnet and Trapcage hold for 100, Sunlock and Typhoonbind for 60, the others
                // for 70.
                return bind(level, caster, spell, prefer, 18, 100);
            }
            case SKINGRIP -> {
                return bind(level, caster, spell, prefer, 14, 70);
            }
            case SUNLOCK -> {
                return bind(level, caster, spell, prefer, 14, 60);
            }
            case SHADOWLOCK -> {
                return bind(level, caster, spell, prefer, 16, 70);
            }
            case TRAPCAGE -> {
                return bind(level, caster, spell, prefer, 16, 100);
            }
            case TYPHOONBIND -> {
                return bind(level, caster, spell, prefer, 16, 60);
            }
            case STOPGLUE -> {
                LivingEntity target = enemy(caster, prefer, 12);
                if (target == null) return noTarget(caster, spell);
                return () -> {
                    SpellFx.beam(level, SpellFx.STREAM, spell, caster, target, target.position(), 0.3F, 8);
                    if (!SpellRules.effectsApply(target, spell)) return true;

                    // A target that is already slowed is glued for 120 instead of 80.
                    return RestraintManager.bind(caster, target, spell,
                        target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) ? 120 : 80);
                };
            }
            case SLIPSNARE -> {
                // Ground-targeted trap, laid at the aimed surface or else at the preferred target.
                Vec3 surface = SpellTargeting.pickSurface(caster, 12);
                // The aimed surface within 12 blocks wins; otherwise the trap goes at prefer's
                // feet. A player aiming at no surface passes null for prefer and is refused.
                Vec3 at = surface != null ? surface : prefer != null ? prefer.position() : null;
                if (at == null) {
                    fail(caster, "Aim Slipsnare at the ground.");
                    return null;
                }
                return () -> {
                    FieldManager.create(spell, caster, at, 1, 600, false);
                    return true;
                };
            }
            case DARKSLEEP -> {
                LivingEntity target = enemy(caster, prefer, 12);
                if (target == null) return noTarget(caster, spell);
                return () -> {
                    SpellFx.beam(level, SpellFx.STREAM, spell, caster, target, target.getEyePosition(), 0.4F, 12);
                    // Mind-immune and effect-immune targets both still count as a successful cast.
                    if (SpellRules.mindImmune(target) || !SpellRules.effectsApply(target, spell)) return true;

                    // Players are held for 60, everything else for 100.
                    return RestraintManager.bind(caster, target, spell, target instanceof Player ? 60 : 100);
                };
            }
            // -------------------------------------------------------------- minds
            case SIMPLEMIND ->
                { return mind(level, caster, spell, prefer, 12, 80); }
            // The mind spells vary only range and duration; Underfear lasts longest at 160.
            case TERRORSIGHT ->
                { return mind(level, caster, spell, prefer, 14, 80); }
            case UNDERFEAR ->
                { return mind(level, caster, spell, prefer, 14, 160); }
            case OVERSIGHT ->
                { return mind(level, caster, spell, prefer, 16, 120); }
            case OATHMAKER -> {
                // Players only: a mob caster gets null and goes down the no-target path, whose
                // hint reaches only players.
                LivingEntity picked = player ? pickLiving(caster, 12, v -> v != caster) : null;
                if (picked == null) return noTarget(caster, spell);
                return () -> {
                    // An empty Spec still records Oathmaker on the target as a 200-tick buff
                    // entry, even when it reveals nothing.
                    BuffManager.apply(picked, spell, 200, new BuffManager.Spec());
                    // A Seeker NPC reveals its faction, hostility and Titan.
                    if (caster instanceof ServerPlayer sp && picked instanceof com.jalmerel.npc.SeekerNpcEntity npc) {
                        sp.sendSystemMessage(Component.literal("\u2726 Oathmaker: "
                            + npc.getDisplayName().getString()
                            + " speaks the truth \u2726").withStyle(ChatFormatting.AQUA));
                        // The faction's enum name is lowercased and its underscores become spaces,
                        // so a constant named A_B reads as "a b".
                        sp.sendSystemMessage(Component.literal(" Faction: "
                            + npc.faction().name().toLowerCase().replace('_', ' '))
                            .withStyle(ChatFormatting.GRAY));
                        // Hostility reflects only whether the NPC's current target is this player
                        // at the moment of casting.
                        sp.sendSystemMessage(Component.literal(" Hostile to you: "
                            + (npc.getTarget() == sp ? "yes" : "not right now"))
                            .withStyle(ChatFormatting.GRAY));
                        sp.sendSystemMessage(Component.literal(" Titan: "
                            + npc.titanDefinition().displayName())
                            .withStyle(ChatFormatting.GRAY));
                    } else if (caster instanceof ServerPlayer sp) {
                        sp.displayClientMessage(
                            Component.literal("Marked by Oathmaker.").withStyle(ChatFormatting.AQUA), true);
                    }
                    return true;
                };
            }
            // ------------------------------------------------------------- fields
            case DARKFOG ->
                { return field(caster, spell, prefer, 16, 6, 160); }
            // Darkfog and Sandstorm share radius 6 and 160 ticks; Firestorm is smaller (5) and
            // shorter (100). All three centre on the target, the aimed surface or the caster.
            case SANDSTORM ->
                { return field(caster, spell, prefer, 16, 6, 160); }
            case FIRESTORM ->
                { return field(caster, spell, prefer, 16, 5, 100); }
            case NEVERLOST ->
                { return () -> com.jalmerel.spell.neverlost.Neverlost.cast(level, caster); }
            case OVERSHIELD ->
                { return () -> {
                    // Overshield sits half a block above the caster's feet with radius 4. The
                    // three personal shields below centre on the body or the eyes, with radii
                    // under 2.
                    FieldManager.create(spell, caster, caster.position().add(0, 0.5, 0),
                        4, 160, false);
                    return true;
                }; }
            case STORMSHIELD ->
                { return () -> {
                    FieldManager.create(spell, caster, caster.getBoundingBox().getCenter(),
                        1.9, 160, true);
                    return true;
                }; }
            case EARTHBAND ->
                { return () -> {
                    FieldManager.create(spell, caster, caster.getBoundingBox().getCenter(),
                        1.7, 100, true);
                    return true;
                }; }
            case BLASTEATER ->
                { return () -> {
                    FieldManager.create(spell, caster, caster.getEyePosition(),
                        1.5, 80, true);
                    return true;
                }; }
            case ABYSSALFALL -> {
                // The aim point is fixed at begin, while the ground search happens when the action
                // runs.
                Vec3 at = aimPoint(caster, enemy(caster, prefer, 18), 18);
                return () -> {
                    double groundY = SpellTargeting.groundBelow(level, at.x, at.y + 1, at.z, 4);
                    // The field is lifted 0.02 above the found ground; with no ground, it sits at
                    // the aim height.
                    FieldManager.create(spell, caster,
                        new Vec3(at.x, Double.isNaN(groundY) ? at.y : groundY + 0.02, at.z),
                        2.6, 60, false);
                    return true;
                };
            }
            // --------------------------------------------------------- movement
            case FIREPORT ->
                { return () -> {
                    // TeleportSpells.aimed reports whether the step happened; Slipstream uses the
                    // same helper with 24 instead of 20.
                    if (TeleportSpells.aimed(caster, spell, 20)) return true;
                    fail(caster, "No safe place to step through."); return false;
                }; }
            case SLIPSTREAM ->
                { return () -> {
                    if (TeleportSpells.aimed(caster, spell, 24)) return true;
                    fail(caster, "No safe place in sight."); return false;
                }; }
            case GHOSTWALK ->
                { return () -> {
                    if (TeleportSpells.ghostwalk(caster)) return true;
                    fail(caster, "No passable wall (max 4 blocks, nothing unbreakable)."); return false;
                }; }
            case OVERSLAM -> {
                return () -> {
                    // A ten-tick horizontal charge that strikes each body in its path once.
                    Vec3 flat = new Vec3(caster.getLookAngle().x, 0, caster.getLookAngle().z).normalize();
                    // done spans all ten steps, so each body is struck at most once per charge.
                    java.util.ArrayList<UUID> done = new java.util.ArrayList<>();
                    SpellFx.lasting(level, SpellFx.SHELL, spell, caster, null, caster.position(), flat, 1.2F, 10);
                    // The steps run at ticks 0 to 9 after the action, one per tick.
                    for (int step = 0; step < 10; step++) {
                        final int n = step;
                        later(level, n, () -> {
                            if (!caster.isAlive()) return;
                            // Horizontal speed is 1.5 blocks per tick along the flattened look
                            // direction. Upward speed is capped at 0.1 so the charge cannot launch
                            // the caster, while any fall speed is kept.
                            caster.setDeltaMovement(flat.x * 1.5, Math.min(caster.getDeltaMovement().y, 0.1), flat.z * 1.5);
                            caster.hurtMarked = true;
                            // Fall distance is reset every step, so landing at the end of the
                            // charge does no fall damage.
                            caster.resetFallDistance();
                            // Victims are gathered within 1.6 of a point one block ahead and 0.8
                            // up from the feet.
                            for (LivingEntity victim : around(caster, caster.position().add(flat.scale(1)).add(0, 0.8, 0), 1.6)) {
                                if (done.contains(victim.getUUID())) continue;
                                done.add(victim.getUUID());
                                SpellRules.hurt(caster, victim, spell, spell.projectileDamage(), caster.position());
                                SpellRules.push(victim, caster.position(), 2.2, 0.45);
                            }
                            // Leaves and glass in the line give way.
                            if (level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_MOBGRIEFING)) {
                                // With the mobGriefing rule on, the block just ahead at 0.5 up and
                                // the block above it are broken if they are leaves or glass,
                                // dropping their items.
                                net.minecraft.core.BlockPos ahead = net.minecraft.core.BlockPos.containing(
                                    caster.position().add(flat.scale(0.9)).add(0, 0.5, 0));
                                for (net.minecraft.core.BlockPos pos : new net.minecraft.core.BlockPos[] {ahead, ahead.above()}) {
                                    net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
                                    if (state.is(net.minecraft.tags.BlockTags.LEAVES)
                                            || state.is(Tags.Blocks.GLASS_BLOCKS)
                                            || state.is(Tags.Blocks.GLASS_PANES))
                                        level.destroyBlock(pos, true, caster);
                                }
                            }
                        });
                    }
                    return true;
                }; }
            case SEASHIFT -> {
                return () -> {
                    // In water the caster surges forward too, and the cone reaches further.
                    Vec3 dir = caster.getLookAngle();
                    // The surge adds 1.2 times the look vector to current motion, and hurtMarked
                    // sends it to the client.
                    if (caster.isInWater()) {
                        caster.setDeltaMovement(caster.getDeltaMovement().add(dir.scale(1.2)));
                        caster.hurtMarked = true;
                    }

                    // The cone is 10 blocks long in water and 6 out of it, about 60 degrees to
                    // each side. Victims in water get twice the kick (1.0 against 0.5), and no
                    // damage is dealt.
                    for (LivingEntity victim : cone(caster, dir, caster.isInWater() ? 10 : 6, 0.5)) {
                        double kick = victim.isInWater() ? 1.0 : 0.5;
                        victim.setDeltaMovement(victim.getDeltaMovement().add(dir.scale(kick)));
                        victim.hurtMarked = true;
                    }
                    SpellFx.send(level, SpellFx.CONE, spell, 0, caster, null, caster.getEyePosition(), dir, 8.0F, 14);
                    return true;
                };
            }
            case ROPETRICK -> {
                // Players only. A lead or string must be somewhere in the inventory, but nothing
                // here uses it up.
                if (!(caster instanceof ServerPlayer sp) || (!sp.getInventory()
                        .contains(new ItemStack(Items.LEAD))
                        && !sp.getInventory().contains(new ItemStack(Items.STRING)))) {
                    fail(caster, "Ropetrick needs a lead or string to work with.");
                    return null;
                }
                return grapple(level, caster, spell, prefer, 16);
            }
            case SPIDERTOUCH -> {
                return grapple(level, caster, spell, prefer, 18);
            }
            // --------------------------------------------------------------- clones
            case CLONEMASK -> {
                // Only players can cast; the one mimicked must be another player or a Seeker NPC
                // within 16 blocks.
                LivingEntity mimicked = player
                    ? pickLiving(caster, 16, v -> v != caster && (v instanceof Player || v instanceof SeekerNpcEntity))
                    : null;
                if (mimicked == null) return noTarget(caster, spell);
                return () -> {
                    BuffManager.apply(caster, spell, 1200, new BuffManager.Spec()
                        .flag(BuffManager.Flag.BREAK_ON_ATTACK));
                    // The mask visual is sent for the same 1200 ticks the buff lasts.
                    SpellFx.send(level, SpellFx.MASK, spell, 0, caster, mimicked, caster.position(), mimicked.position(), 1.0F, 1200);
                    return true;
                };
            }
            case DOPPLEMORPH -> {
                // Only another server player within 16 blocks can be copied, so non-player casters
                // are always refused with the hint.
                net.minecraft.server.level.ServerPlayer target = player
                    ? pickLiving(caster, 16, v -> v instanceof net.minecraft.server.level.ServerPlayer
                        && v != caster) instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null : null;
                if (!(caster instanceof net.minecraft.server.level.ServerPlayer me) || target == null) {
                    fail(caster, "Dopplemorph needs another player in sight to copy.");
                    return null;
                }
                return () -> FriendfaceManager.disguiseAs(me, target, 900);
            }
            case THOUGHTSPECTER -> {
                return () -> {
                    // Two decoys flank the caster; mobs hunting the caster switch to one of them.
                    java.util.List<com.jalmerel.entity.SpecterDecoyEntity> made = new java.util.ArrayList<>();
                    // flank is the caster's horizontal right-hand vector. Sides -1 and +1 place
                    // decoys 1.6 blocks to the left and right, at the caster's height and facing.
                    Vec3 flank = new Vec3(-caster.getLookAngle().z, 0, caster.getLookAngle().x).normalize();
                    for (int side = -1; side <= 1; side += 2) {
                        com.jalmerel.entity.SpecterDecoyEntity decoy = com.jalmerel.registry.ModEntities.SPECTER_DECOY.get().create(level);
                        if (decoy == null) continue;
                        Vec3 spot = caster.position().add(flank.scale(1.6 * side));
                        decoy.moveTo(spot.x, caster.getY(), spot.z, caster.getYRot(), 0);
                        decoy.setSource(caster);
                        // Only decoys actually added to the level are kept, so retargeting never
                        // points at an entity that failed to spawn.
                        if (level.addFreshEntity(decoy)) made.add(decoy);
                    }
                    if (made.isEmpty()) return false;
                    // Every mob within 16 blocks that is currently targeting the caster switches
                    // to a random decoy; if only one spawned, they all go to it.
                    for (Mob mob : level.getEntitiesOfClass(Mob.class,
                            caster.getBoundingBox().inflate(16), m -> m.getTarget() == caster))
                        mob.setTarget(made.get(level.random.nextInt(made.size())));
                    return true;
                };
            }
            case FOG_MONSTER -> {
                return () -> {
                    com.jalmerel.entity.FogMonsterEntity monster = com.jalmerel.registry.ModEntities
                        .FOG_MONSTER.get().create(level);
                    if (monster == null) return false;
                    // The monster spawns 1.5 blocks ahead horizontally; the vertical part of the
                    // look is dropped and the caster's own Y is used.
                    Vec3 at = caster.position().add(caster.getLookAngle().multiply(1.5, 0, 1.5));
                    monster.moveTo(at.x, caster.getY(), at.z, caster.getYRot(), 0);
                    monster.setOwner(caster);
                    SpellFx.at(level, SpellFx.RING, spell, at.add(0, 0.2, 0), new Vec3(0, 1, 0), 1.5F, 16);
                    return level.addFreshEntity(monster);
                };
            }
            case FINDSHAPE -> {
                // A journal action comes first; otherwise it mends the damaged item in hand.
                NewSpells.Action pageAction = com.jalmerel.journal.JournalService.findshapeAction(caster);
                // A journal action takes priority over mending whenever JournalService returns
                // one.
                if (pageAction != null) return pageAction;
                // The main hand is used if it holds a damaged item; otherwise the off-hand is
                // checked, even when the main hand is not empty. Conjured items are then refused.
                net.minecraft.world.item.ItemStack held = !caster.getMainHandItem().isEmpty()
                    && caster.getMainHandItem().isDamaged() ? caster.getMainHandItem() : caster.getOffhandItem();
                if (!held.isDamageableItem() || !held.isDamaged()
                        || ConjuredItems.isConjured(held)) {
                    fail(caster, "Findshape needs a damaged item in your hand.");
                    return null;
                }
                return () -> {
                    // Repairs half the maximum durability, clamped at zero damage. With a maximum
                    // of 250 (half is 125 by integer division), damage 200 becomes 75 and damage
                    // 100 becomes 0.
                    held.setDamageValue(Math.max(0, held.getDamageValue() - held.getMaxDamage() / 2));
                    SpellFx.at(level, SpellFx.FLASH, spell, caster.getBoundingBox().getCenter(),
                        net.minecraft.world.phys.Vec3.ZERO, 0.8F, 14);
                    return true;
                };
            }
            case KNOWLEDGELOCK -> {
                if (caster instanceof net.minecraft.server.level.ServerPlayer sp) {
                    return () -> {
                        if (KnowledgeLock.cast(sp)) return true;
                        fail(caster, "Hold a book or look at a container you may seal.");
                        return false;
                    };
                }
                return null;
            }
            // A spell without a case here produces no action, and no hint is sent.
            default -> { return null; }
        }
    }

    // ------------------------------------------------------------------ builders

    /** Compass direction from one entity to another. */
    private static String compass(LivingEntity from, @Nullable Entity to) {
        // With no entity, the result is an empty string.
        if (to == null) return "";
        double dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ();
        String[] pts = {"south", "south-west", "west", "north-west",
            "north", "north-east", "east", "south-east"};
        // In Minecraft +x is east and +z is south, so atan2(-dx, dz) is 0 degrees due south and
        // rises through west. Dividing by 45 and rounding snaps the angle to eight points, and
        // floorMod folds negatives. For example, dx 1 and dz 0 give -90 degrees, -2 and index 6,
        // "east".
        int octant = Math.floorMod(Math.round(Math.toDegrees(Math.atan2(-dx, dz)) / 45.0), 8);
        return "to the " + pts[octant];
    }

    /**
     * Typed as an Action that is always null, so cases can write return noTarget(...) after
     * sending the hint.
     */
    private static NewSpells.Action noTarget(LivingEntity caster, SpellDefinition spell) {
        fail(caster, spell.displayName() + " needs a valid target in sight.");
        return null;
    }

    private static NewSpells.Action buff(LivingEntity caster, SpellDefinition spell, int ticks,
                                         BuffManager.Spec spec) {
        return () -> {
            // The spec built at begin is applied unchanged when the action runs, to whoever was
            // passed in, which is an ally for Lightcoat and Powermark.
            BuffManager.apply(caster, spell, ticks, spec);
            return true;
        };
    }

    /**
     * A beam cast that damages and pushes the first harmable entity it hits.
     *
     * @param onHit called per struck victim, after common damage and knockback
     */
    private static NewSpells.Action beam(ServerLevel level, LivingEntity caster, SpellDefinition spell,
                                         @Nullable LivingEntity prefer, int kind, double range, double radius,
                                         float damage, double knockback, double lift,
                                         @Nullable Consumer<LivingEntity> onHit) {
        return () -> {
            // The Doublespell charge is spent when the action runs, not at begin.
            boolean doubled = Doublespell.consume(caster, spell);
            for (int pass = 0; pass < (doubled ? 2 : 1); pass++) {
                // The beam is retraced on each pass, so a doubled cast can hit the same target
                // twice, or reach a new one if the first died.
                BeamSpells.Hit hit = BeamSpells.cast(caster, prefer, range, radius);
                SpellFx.beam(level, kind, spell, caster, hit.entity(), hit.point(), (float) radius, kind == SpellFx.STREAM ? 12 : 8);

                LivingEntity primary = hit.entity();
                // Only the first entity hit is affected; any other swept bodies are ignored by
                // this helper.
                if (primary != null && SpellTargeting.canHarm(caster, primary)) {
                    SpellRules.hurt(caster, primary, spell, damage, caster.position());
                    if (knockback > 0) SpellRules.push(primary, caster.position(), knockback, lift);
                    // The callback is skipped when the damage killed the victim.
                    if (onHit != null && primary.isAlive()) onHit.accept(primary);
                }
            }
            return true;
        };
    }

    /** The shared shape of every binding cast: a beam and a restraint. */
    private static NewSpells.Action bind(ServerLevel level, LivingEntity caster, SpellDefinition spell,
                                         @Nullable LivingEntity prefer, double range, int ticks) {
        // The target is chosen at begin, with enemy handling player against mob selection.
        LivingEntity target = enemy(caster, prefer, range);
        if (target == null) return noTarget(caster, spell);
        return () -> {
            SpellFx.beam(level, SpellFx.BEAM, spell, caster, target, target.getBoundingBox().getCenter(), 0.25F, 8);
            // An immune target still counts as a successful cast; otherwise the result of
            // RestraintManager.bind is returned.
            if (!SpellRules.effectsApply(target, spell)) return true;
            return RestraintManager.bind(caster, target, spell, ticks);
        };
    }

    private static NewSpells.Action mind(ServerLevel level, LivingEntity caster, SpellDefinition spell,
                                         @Nullable LivingEntity prefer, double range, int ticks) {
        // The same shape as bind, but with a stream aimed at the eyes and MindManager.affect;
        // every path of the lambda returns true.
        LivingEntity target = enemy(caster, prefer, range);
        if (target == null) return noTarget(caster, spell);
        return () -> {
            SpellFx.beam(level, SpellFx.STREAM, spell, caster, target, target.getEyePosition(), 0.3F, 10);
            if (!SpellRules.effectsApply(target, spell)) return true;
            MindManager.affect(caster, target, spell, ticks);
            return true;
        };
    }

    private static NewSpells.Action field(LivingEntity caster, SpellDefinition spell,
                                          @Nullable LivingEntity prefer, double range,
                                          double radius, int ticks) {
        LivingEntity target = enemy(caster, prefer, range);
        Vec3 at = target != null ? target.position() : SpellTargeting.pickSurface(caster, range);
        // A field is never refused: it goes at the target's feet, else the aimed surface, else the
        // caster's feet.
        if (at == null) at = caster.position();

        // at is reassigned above, so it is not effectively final; this copy is what the lambda may
        // capture.
        Vec3 center = at;
        return () -> {
            FieldManager.create(spell, caster, center, radius, ticks, false);
            return true;
        };
    }

    /** Pull yourself to a thing, a surface, or a safe place below. */
    private static NewSpells.Action grapple(ServerLevel level, LivingEntity caster, SpellDefinition spell,
                                            @Nullable LivingEntity prefer, double range) {
        // Players grab an item entity or a living entity under the crosshair, while mobs can
        // anchor only to prefer.
        Entity anchor = isPlayer(caster) ? SpellTargeting.pickEntity(caster, range, 0.4F,
            e -> e instanceof ItemEntity || (e instanceof LivingEntity living && living.isAlive()), true) : prefer;

        Vec3 surface = SpellTargeting.pickSurface(caster, range);

        // With neither a thing nor a surface, a falling caster still gets a slowed,
        // protected descent.
        boolean falling = caster.fallDistance > 2 || caster.getDeltaMovement().y < -0.5;
        // The grapple is refused only when there is no anchor, no surface and the caster is not
        // falling.
        if (anchor == null && surface == null && !falling) {
            fail(caster, spell.displayName() + " needs something to attach to.");
            return null;
        }

        return () -> {
            // The choice when the action runs goes in order: item, then living entity, then
            // surface, then the free-fall fallback.
            if (anchor instanceof ItemEntity item) {
                // Reeled in: it flies into your reach.
                item.setDeltaMovement(caster.getEyePosition().subtract(item.position())
                    .normalize().scale(0.9).add(0, 0.25, 0));
                SpellFx.send(level, SpellFx.TETHER, spell, 0, caster, item, caster.position(), item.position(), 1.0F, 12);
                return true;
            }
            if (anchor instanceof LivingEntity victim) {
                SpellFx.send(level, SpellFx.TETHER, spell, 0, caster, victim, caster.position(), victim.position(), 1.0F, 60);
                // Enemies are bound; anyone else is caught with slow falling.
                if (SpellTargeting.canHarm(caster, victim)) {
                    // An immune enemy still counts as success; otherwise it is restrained for 60.
                    if (!SpellRules.effectsApply(victim, spell)) return true;
                    return RestraintManager.bind(caster, victim, spell, 60);
                }
                // A target that cannot be harmed is caught instead, with its fall reset and Slow
                // Falling for 60 ticks.
                victim.resetFallDistance();
                victim.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0), caster);
                return true;
            }

            if (surface != null) {
                // Pull speed grows with distance and caps at 1.6: 5 blocks gives 1.5, while 10
                // blocks would give 2.4 and is capped. A 0.25 upward lift is added on top.
                Vec3 pull = surface.subtract(caster.position()).normalize()
                    .scale(Math.min(1.6, surface.distanceTo(caster.position()) * 0.18 + 0.6)).add(0, 0.25, 0);
                caster.setDeltaMovement(pull);

                // hurtMarked sends the new velocity. The fall reset, FallProtection and hidden
                // Slow Falling together cover the landing.
                caster.hurtMarked = true;
                caster.resetFallDistance();
                FallProtection.grant(caster, 80, false);
                caster.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, true));
                SpellFx.send(level, SpellFx.TETHER, spell, 0, caster, null, caster.position(), surface, 1.0F, 30);
                return true;
            }

            // Reeled against nothing: bleed off the fall and keep the soft landing.
            caster.setDeltaMovement(caster.getDeltaMovement().multiply(0.5, 0, 0.5));
            // Horizontal motion has just been halved and vertical motion zeroed; the caster is
            // also given a fall reset, protection and Slow Falling.
            caster.hurtMarked = true;
            caster.resetFallDistance();
            FallProtection.grant(caster, 60, true);
            caster.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, true));
            SpellFx.send(level, SpellFx.TETHER, spell, 0, caster, null, caster.position(),
                caster.position().add(0, 6, 0), 1.0F, 30);
            return true;
        };
    }

    // ----------------------------------------------------------------- doublespell

    /** Shared by every effect that should ever be doubled. Consumed on use. */
    public static final class Doublespell {

        private Doublespell() {
        }

        /** @return true when a cast should resolve twice */
        public static boolean consume(LivingEntity caster, SpellDefinition spell) {
            // No charge is spent unless the caster carries the DOUBLESPELL flag and the spell is
            // offensive.
            if (!BuffManager.hasFlag(caster, BuffManager.Flag.DOUBLESPELL) || !spell.offensive())
                return false;
            // Spells that are never doubled.
            if (spell == SpellDefinition.NEWLIFE || spell == SpellDefinition.BLOODRANK
                || spell == SpellDefinition.POWERLOCK || spell == SpellDefinition.SOULBURN
                || spell.category() == SpellCategory.PORTAL) return false;

            // The second cast costs half the spell's energy, rounded up.
            if (caster instanceof ServerPlayer player) {
                // Half the cost, rounded up: 7 gives 4, 8 gives 4 and 1 gives 1. If the player
                // cannot pay, the buff is kept and the cast resolves once.
                if (!SeekerManager.consumeEnergy(player, (spell.energyCost() + 1) / 2)) return false;
            } else {
                int cost = (spell.energyCost() + 1) / 2;
                // Non-players check the same cost first and then consume it.
                if (!com.jalmerel.seeker.SeekerManager.hasEnergy(caster, cost)
                        || !com.jalmerel.seeker.SeekerManager.consumeEnergy(caster, cost)) return false;
            }
            // Removing the buff makes one Doublespell cast worth exactly one doubled spell.
            BuffManager.remove(caster, SpellDefinition.DOUBLESPELL);
            return true;
        }
    }
}
