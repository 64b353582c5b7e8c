/*
 * Defines the Hearthwarden Titan: combat target rules, staff and arc attacks, a braced stance that
 * cuts damage, and a Formation Break pulse that frees friends and interrupts enemies. Attack
 * methods share the friend and enemy predicates and the arc geometry built from forward() and
 * inArc(). Ability cooldowns are stored as absolute game-tick deadlines and saved with the entity.
 * legacyActiveAbility only records a Request, which callers read with request() and clear with
 * clearRequest() before they run the matching impact method. Two GeckoLib controllers choose body
 * and hair clips from the current TitanAction, recall state and movement.
 */
package com.jalmerel.entity;

import com.jalmerel.artifact.mjolnir.MjolnirCharge;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.spell.BristlebindManager;
import com.jalmerel.spell.SpellCastAnimations;
import com.jalmerel.spell.catalog.BeamSpells;
import com.jalmerel.spell.catalog.RestraintManager;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.hearthwarden.HearthwardenTuning;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public final class HearthwardenEntity extends TitanEntity {
    // Damage types for staff strikes and arc sweeps.
    public static final ResourceKey<DamageType> STAFF = key("hearthwarden_staff");
    public static final ResourceKey<DamageType> SWEEP = key("hearthwarden_sweep");

    /**
     * Builds a damage-type registry key in the mod's namespace from the given path.
     */
    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("huntik", path));
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.hearthwarden.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.hearthwarden.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.hearthwarden.run");

    private static final RawAnimation STRIKE_CLIP = RawAnimation.begin().thenPlay("animation.hearthwarden.strike");
    private static final RawAnimation SWEEP_CLIP = RawAnimation.begin().thenPlay("animation.hearthwarden.sweep");
    private static final RawAnimation GUARDIAN_SWEEP_CLIP = RawAnimation.begin()
            .thenPlay("animation.hearthwarden.guardian_sweep");
    private static final RawAnimation BRACE_CLIP = RawAnimation.begin().thenPlay("animation.hearthwarden.brace");
    private static final RawAnimation FORMATION_BREAK_CLIP = RawAnimation.begin()
            .thenPlay("animation.hearthwarden.formation_break");
    private static final RawAnimation INTERCEPT_CLIP = RawAnimation.begin().thenLoop("animation.hearthwarden.intercept");
    private static final RawAnimation SUMMON = RawAnimation.begin().thenPlay("animation.hearthwarden.summon");
    private static final RawAnimation RECALL = RawAnimation.begin().thenPlayAndHold("animation.hearthwarden.recall");
    private static final RawAnimation HAIR_IDLE = RawAnimation.begin().thenLoop("animation.hearthwarden.hair_idle");
    private static final RawAnimation HAIR_MOVE = RawAnimation.begin().thenLoop("animation.hearthwarden.hair_move");

    /**
     * Colours are RGB fractions in the 0 to 1 range, and the last argument is particle size; steel
     * dust marks arcs and inner rings, pink marks accents.
     */
    public static final DustParticleOptions STEEL_DUST =
            new DustParticleOptions(new Vector3f(0.36f, 0.5f, 0.66f), 1.1f);
    public static final DustParticleOptions PINK_DUST =
            new DustParticleOptions(new Vector3f(0.84f, 0.67f, 0.72f), 1.0f);

    /**
     * Game-tick deadlines: an ability is ready once the level's game time reaches its value, so
     * the default zero means ready at once.
     */
    private long guardianSweepReadyAt;
    private long formationBreakReadyAt;
    private long interceptReadyAt;
    /**
     * Set by legacyActiveAbility, cleared by clearRequest or beginRecall, and never written to
     * NBT.
     */
    private Request request = Request.NONE;
    /**
     * Inclusive brace window in game ticks; Long.MIN_VALUE for both means no brace has been
     * started.
     */
    private long bracedFrom = Long.MIN_VALUE;
    private long bracedUntil = Long.MIN_VALUE;
    /**
     * Last action start tick the animation controller reacted to; the Integer.MIN_VALUE default
     * makes the first action always count as new.
     */
    private int animatedActionStart = Integer.MIN_VALUE;
    /**
     * Entity tickCount when the current action clip was last restarted, read through
     * clientActionTick().
     */
    private int clientActionTick;

    /** Pending ability request; not saved. */
    public enum Request {
        NONE,
        GUARDIAN_SWEEP,
        FORMATION_BREAK
    }

    public HearthwardenEntity(EntityType<? extends TitanEntity> type, Level level) {
        super(type, level, TitanDefinition.HEARTHWARDEN);
    }

    @Override
    protected void applyDefinitionAttributes() {
        // Super runs first so these two base values replace whatever the definition set.
        super.applyDefinitionAttributes();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(HearthwardenTuning.MOVEMENT_SPEED);
        getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(HearthwardenTuning.KNOCKBACK_RESISTANCE);
    }

    private DamageSource source(ResourceKey<DamageType> key) {
        // getHolderOrThrow throws if the damage type is absent from the registry, so the STAFF and
        // SWEEP types must exist in the loaded data.
        var holder = level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(key);
        // The Hearthwarden is both direct and causing entity.
        return new DamageSource(holder, this, this);
    }

    @Override
    protected DamageSource meleeDamageSource(TitanAction action) {
        // Staff hits and plain melee use STAFF, all three sweep variants use SWEEP, and every
        // other action keeps the parent's source.
        return switch (action) {
            case HEARTHWARDEN_STRIKE, MELEE -> source(STAFF);
            case HEARTHWARDEN_SWEEP, HEARTHWARDEN_SWEEP_GRAZE, HEARTHWARDEN_GUARDIAN_SWEEP ->
                source(SWEEP);
            default -> super.meleeDamageSource(action);
        };
    }

    /**
     * Decides who area attacks may hit: exclusions are checked first, then reasons to treat the
     * candidate as hostile, and the default is false.
     */
    public boolean isAreaEnemy(LivingEntity candidate) {
        // Self, dead, removed and invulnerable entities are never targets.
        if (candidate == this || !candidate.isAlive() || candidate.isRemoved() || candidate.isInvulnerable()) {
            return false;
        }
        if (isFriend(candidate)) {
            return false;
        }
        if (!TitanControl.validCombatTarget(this, candidate) || isAlliedTitanTarget(candidate)
                || isAlliedTo(candidate) || candidate.isAlliedTo(this)) {
            return false;
        }
        // Recalling Titans are left alone.
        if (candidate instanceof TitanEntity titan && titan.isRecalling()) {
            return false;
        }
        // An explicit current target or a faction enemy counts even when it is not a monster.
        if (candidate == getTarget() || FactionRelationService.areEnemies(this, candidate)) {
            return true;
        }
        // Any remaining Titan that passed the ally and recall checks counts as hostile.
        if (candidate instanceof Enemy || candidate instanceof TitanEntity) {
            return true;
        }
        // A mob counts when it is aiming at this Titan or at something allied to it.
        if (candidate instanceof Mob mob && mob.getTarget() != null
                && (mob.getTarget() == this || TitanControl.allied(this, mob.getTarget()))) {
            return true;
        }
        // Last fallback: whoever last hurt this Titan, or whoever last hurt or was hurt by the
        // owner.
        LivingEntity owner = getOwner();
        return candidate == getLastHurtByMob()
                || owner != null
                        && (candidate == owner.getLastHurtByMob() || candidate == owner.getLastHurtMob());
    }

    /**
     * Friend test used for rescue, interruption and area filtering; it never counts self.
     */
    public boolean isFriend(LivingEntity candidate) {
        if (candidate == this) {
            return false;
        }
        LivingEntity owner = getOwner();
        if (owner != null && candidate == owner) {
            return true;
        }
        // Titans sharing the same owner are friends; with a null owner UUID this rule is skipped,
        // so wild Titans are not grouped by it.
        if (getOwnerUUID() != null && candidate instanceof TitanEntity titan
                && getOwnerUUID().equals(titan.getOwnerUUID())) {
            return true;
        }
        return TitanControl.allied(this, candidate);
    }

    /** Held, rooted, or a Titan controlled by a non-friend. */
    public boolean needsRescue(LivingEntity friend) {
        if (RestraintManager.isHeld(friend) || BristlebindManager.isRooted(friend)) {
            return true;
        }
        // A Titan controlled by a friend does not need rescue; only a foreign controller does.
        return friend instanceof TitanEntity titan && TitanControl.controlled(titan)
                && titan.controlState().controller != null && !isFriend(titan.controlState().controller);
    }

    /** Casting, streaming a beam, charging Mjolnir, or a Titan controlling a friend. */
    public boolean isControlling(LivingEntity actor) {
        if (SpellCastAnimations.isCasting(actor) || BeamSpells.isStreaming(actor)
                || MjolnirCharge.sessionOf(actor) != null) {
            return true;
        }
        // Beyond casting, beams and charge sessions, only a Titan that is actively controlling can
        // count.
        if (!(actor instanceof TitanEntity titan) || !TitanControl.controlling(titan)) {
            return false;
        }
        // Counts as controlling when its victim, or any Titan in its webs, is a friend of this
        // Hearthwarden.
        if (titan.controlState().victim != null && isFriend(titan.controlState().victim)) {
            return true;
        }
        for (TitanEntity web : titan.controlState().webs.keySet()) {
            if (isFriend(web)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Horizontal unit vector from body yaw: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
     */
    public Vec3 forward() {
        double yaw = Math.toRadians(yBodyRot);
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    /**
     * Tests reach, a vertical band, then angle; minimumDot is the cosine limit, so -1.0 accepts
     * every direction and 0.0 the front half.
     */
    public boolean inArc(LivingEntity target, double reach, double minimumDot) {
        // Vertical offset is dropped so pitch and height differences do not change distance or
        // angle.
        Vec3 delta = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
        double horizontalDistance = delta.length();
        // Reach is measured to the near side of the target's box: a target 2.0 wide at 4.0 blocks
        // passes with reach 3.0.
        if (horizontalDistance - target.getBbWidth() * 0.5 > reach) {
            return false;
        }
        // Rejects targets whose box top is more than one block below the feet, or whose feet are
        // over half a block above the head.
        if (target.getBoundingBox().maxY < getY() - 1.0 || target.getY() > getY() + getBbHeight() + 0.5) {
            return false;
        }
        // Targets inside this Titan's own half width always pass, because the direction to them is
        // unreliable at such short range.
        if (horizontalDistance < getBbWidth() * 0.5) {
            return true;
        }
        return forward().dot(delta.normalize()) >= minimumDot;
    }

    /**
     * Reach is counted from the body centre, so half the body width is added to the tuned reach.
     */
    public double sweepReach() {
        return getBbWidth() * 0.5 + HearthwardenTuning.SWEEP_REACH;
    }

    public double guardianSweepReach() {
        return getBbWidth() * 0.5 + HearthwardenTuning.GUARDIAN_SWEEP_RANGE;
    }

    /**
     * The search box is inflated by reach horizontally and one block vertically; inArc then
     * applies the exact distance, height and angle filters.
     */
    public List<LivingEntity> enemiesInArc(double reach, double minimumDot) {
        List<LivingEntity> enemies = new ArrayList<>();
        for (LivingEntity candidate : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(reach, 1.0, reach))) {
            if (isAreaEnemy(candidate) && inArc(candidate, reach, minimumDot)) {
                enemies.add(candidate);
            }
        }
        return enemies;
    }

    /**
     * Hits only the given target; the tip point ahead of the body serves only as the particle
     * origin.
     */
    public boolean strikeImpact(@Nullable LivingEntity primary) {
        Vec3 tip = position().add(forward().scale(getBbWidth() * 0.5 + 3.1))
                .add(0.0, getBbHeight() * 0.54, 0.0);
        boolean struck = primary != null
                && performTitanAttack(primary, TitanAction.HEARTHWARDEN_STRIKE, false);
        if (struck) {
            // Vanilla knockback pushes opposite to the given vector, so passing the attacker minus
            // target offset drives the target away from the Hearthwarden.
            primary.knockback(HearthwardenTuning.STRIKE_KNOCKBACK, getX() - primary.getX(), getZ() - primary.getZ());
        }
        if (level() instanceof ServerLevel server) {
            // Six crit particles on a hit, two on a miss.
            server.sendParticles(ParticleTypes.CRIT, tip.x, tip.y, tip.z, struck ? 6 : 2,
                    0.2, 0.2, 0.2, 0.1);
        }
        playSound(struck ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.PLAYER_ATTACK_WEAK,
                1.1f, 0.75f);
        return struck;
    }

    /** Base Sweep fully damages its single selected primary; every other hostile is grazed. */
    public int sweepImpact(@Nullable LivingEntity primary) {
        double reach = sweepReach();
        int hit = 0;
        // The primary gets 0.75 extra reach so the chosen target is hit slightly beyond the graze
        // range.
        if (primary != null && inArc(primary, reach + 0.75, HearthwardenTuning.SWEEP_ARC_COS)
                && performTitanAttack(primary, TitanAction.HEARTHWARDEN_SWEEP, false)) {
            hit++;
            primary.knockback(HearthwardenTuning.SWEEP_KNOCKBACK, getX() - primary.getX(), getZ() - primary.getZ());
        }
        for (LivingEntity candidate : enemiesInArc(reach, HearthwardenTuning.SWEEP_ARC_COS)) {
            // The primary is left out of grazing even when its full hit failed, so it is never
            // damaged twice, and it takes no graze either when the full hit misses.
            if (candidate != primary
                    && performTitanAttack(candidate, TitanAction.HEARTHWARDEN_SWEEP_GRAZE, false)) {
                hit++;
                candidate.knockback(HearthwardenTuning.SWEEP_KNOCKBACK, getX() - candidate.getX(), getZ() - candidate.getZ());
            }
        }
        sweepTrail(reach * 0.8, 5, false);
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.3f, 0.7f);
        if (hit > 0) {
            playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.8f);
        }
        return hit;
    }

    /**
     * Server-only; on the client it returns 0 and leaves the cooldown unchanged.
     */
    public int guardianSweepImpact() {
        if (!(level() instanceof ServerLevel server)) {
            return 0;
        }
        // The cooldown starts before any hit is tried, so a sweep that hits nobody still costs a
        // full cooldown.
        guardianSweepReadyAt = server.getGameTime() + HearthwardenTuning.GUARDIAN_SWEEP_COOLDOWN;
        int hit = 0;
        for (LivingEntity candidate : enemiesInArc(guardianSweepReach(), HearthwardenTuning.GUARDIAN_SWEEP_ARC_COS)) {
            // Clearing invulnerability ticks lets the sweep land on targets that were damaged just
            // before.
            candidate.invulnerableTime = 0;
            if (performTitanAttack(candidate, TitanAction.HEARTHWARDEN_GUARDIAN_SWEEP, false)) {
                hit++;
                candidate.knockback(HearthwardenTuning.GUARDIAN_SWEEP_KNOCKBACK, getX() - candidate.getX(), getZ() - candidate.getZ());
                Vec3 motion = candidate.getDeltaMovement();
                // Enforces an upward speed of at least 0.25 while keeping any faster upward motion
                // already present.
                candidate.setDeltaMovement(motion.x, Math.max(motion.y, 0.25), motion.z);
                // hurtMarked makes the server send the changed velocity to clients.
                candidate.hurtMarked = true;
            }
        }
        sweepTrail(guardianSweepReach() * 0.75, 11, true);
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.6f, 0.55f);
        playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2f, 0.6f);
        return hit;
    }

    /**
     * Draws count steel dust points along an arc of the given radius, with the last point pink,
     * plus a sweep particle straight ahead; the guardian arc is wider and doubles the sweep
     * particle.
     */
    private void sweepTrail(double reach, int count, boolean guardian) {
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        Vec3 forward = forward();
        // side is forward turned a quarter turn in the horizontal plane: forward (0, 0, 1) gives
        // side (-1, 0, 0).
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        // Dust points spread evenly across the arc, the last one pink.
        double particleY = getY() + getBbHeight() * 0.48;
        double span = guardian ? 2.9845130209103035 : Math.PI * 0.75;
        for (int index = 0; index < count; index++) {
            // Angles run from +span/2 to -span/2 in equal steps: with count 5 and span 3π/4 they
            // are 3π/8, 3π/16, 0, -3π/16 and -3π/8; Math.max avoids division by zero when count is
            // 1.
            double angle = span / 2.0 - span * index / Math.max(1, count - 1);
            Vec3 arm = forward.scale(Math.cos(angle)).add(side.scale(Math.sin(angle)));
            Vec3 point = position().add(arm.scale(reach));
            server.sendParticles(index == count - 1 ? PINK_DUST : STEEL_DUST,
                    point.x, particleY, point.z, 1, 0.05, 0.05, 0.05, 0.0);
        }
        Vec3 center = position().add(forward.scale(reach));
        server.sendParticles(ParticleTypes.SWEEP_ATTACK, center.x, particleY, center.z,
                guardian ? 2 : 1, 0.4, 0.1, 0.4, 0.0);
    }

    /** Frees friends and interrupts enemies within six blocks. */
    public int formationBreakImpact() {
        if (!(level() instanceof ServerLevel server)) {
            return 0;
        }
        // As with the guardian sweep, the cooldown is charged before any target is examined.
        formationBreakReadyAt = server.getGameTime() + HearthwardenTuning.FORMATION_BREAK_COOLDOWN;
        double radius = HearthwardenTuning.FORMATION_BREAK_RANGE;
        int affected = 0;
        for (LivingEntity candidate : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(radius, 3.0, radius))) {
            // Exact range check: centre distance may exceed the radius by half the candidate's
            // width, so wide targets at the edge still count.
            if (candidate == this || !candidate.isAlive() || candidate.distanceTo(this) > radius + candidate.getBbWidth() * 0.5) {
                continue;
            }
            if (isFriend(candidate)) {
                // The non-short-circuit | makes both release and dispel run even when the first
                // already changed something.
                boolean changed = RestraintManager.release(candidate, true)
                        | BristlebindManager.dispel(candidate);
                // A friendly Titan under a non-friend's control is released; control by a friend
                // is left in place.
                if (candidate instanceof TitanEntity ally && TitanControl.controlled(ally)
                        && ally.controlState().controller != null
                        && !isFriend(ally.controlState().controller)) {
                    TitanControl.release(ally);
                    changed = true;
                }
                // Only friends that actually changed count toward the result and get particles and
                // the chain sound.
                if (changed) {
                    affected++;
                    Vec3 center = candidate.position().add(0.0, candidate.getBbHeight() * 0.5, 0.0);
                    server.sendParticles(PINK_DUST, center.x, center.y, center.z, 10,
                            candidate.getBbWidth() * 0.4, candidate.getBbHeight() * 0.3,
                            candidate.getBbWidth() * 0.4, 0.0);
                    server.playSound(null, center.x, center.y, center.z,
                            SoundEvents.CHAIN_BREAK, SoundSource.NEUTRAL, 0.9f, 1.2f);
                }
            } else if (isAreaEnemy(candidate)) {
                if (interrupt(candidate)) {
                    affected++;
                }
                // Enemies are pushed back even when there was nothing to interrupt, but only
                // interrupted ones are counted.
                candidate.knockback(HearthwardenTuning.FORMATION_BREAK_KNOCKBACK, getX() - candidate.getX(), getZ() - candidate.getZ());
            }
        }
        // Three rings at one, two and three thirds of the radius with 16, 22 and 28 points; the
        // outer ring is pink.
        for (int ring = 1; ring <= 3; ring++) {
            double ringRadius = radius * ring / 3.0;
            int points = 10 + ring * 6;
            for (int index = 0; index < points; index++) {
                double angle = Math.PI * 2.0 * index / points;
                server.sendParticles(ring == 3 ? PINK_DUST : STEEL_DUST,
                        getX() + Math.cos(angle) * ringRadius, getY() + 0.25,
                        getZ() + Math.sin(angle) * ringRadius, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        Vec3 leadPoint = position().add(forward().scale(getBbWidth() * 0.5 + 2.9))
                .add(0.0, 0.4, 0.0);
        server.sendParticles(ParticleTypes.END_ROD, leadPoint.x, leadPoint.y, leadPoint.z, 4,
                0.3, 0.1, 0.3, 0.02);
        server.playSound(null, getX(), getY(), getZ(), SoundEvents.BELL_RESONATE,
                SoundSource.NEUTRAL, 0.7f, 1.4f);
        server.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.NEUTRAL, 1.2f, 0.7f);
        return affected;
    }

    /**
     * Applies every applicable interruption rather than stopping at the first, and reports whether
     * any took effect.
     */
    private boolean interrupt(LivingEntity entity) {
        boolean changed = false;
        if (BeamSpells.interrupt(entity)) {
            changed = true;
        }
        MjolnirCharge.Session hammer = MjolnirCharge.sessionOf(entity);
        if (hammer != null) {
            MjolnirCharge.interrupt(hammer, "message.huntik.mjolnir.interrupted");
            changed = true;
        }
        // Casters already held are not stunned again.
        if (SpellCastAnimations.isCasting(entity) && !RestraintManager.isHeld(entity)) {
            RestraintManager.stun(this, entity, HearthwardenTuning.FORMATION_BREAK_INTERRUPT_TICKS);
            changed = true;
        }
        if (entity instanceof TitanEntity titan && TitanControl.controlling(titan)) {
            if (titan.controlState().victim != null && isFriend(titan.controlState().victim)) {
                TitanControl.release(titan.controlState().victim);
                changed = true;
            }
            // Loops over a snapshot of the web keys, so it does not depend on the live key set
            // staying unchanged while release runs.
            for (TitanEntity web : java.util.List.copyOf(titan.controlState().webs.keySet())) {
                if (isFriend(web)) {
                    TitanControl.release(web);
                    changed = true;
                }
            }
        }
        if (changed && level() instanceof ServerLevel server) {
            Vec3 center = entity.getEyePosition();
            server.sendParticles(PINK_DUST, center.x, center.y, center.z, 8, 0.3, 0.3, 0.3, 0.0);
            server.sendParticles(ParticleTypes.SMOKE, center.x, center.y, center.z, 4,
                    0.2, 0.2, 0.2, 0.01);
        }
        return changed;
    }

    /** True when a nearby friend needs rescue or a nearby enemy is controlling. */
    public boolean formationBreakWanted() {
        // A Titan under control never asks for Formation Break.
        if (TitanControl.controlled(this)) {
            return false;
        }
        double radius = HearthwardenTuning.FORMATION_BREAK_RANGE;
        // Uses the same box and distance filter as formationBreakImpact, so it answers for the
        // same set of candidates.
        for (LivingEntity candidate : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(radius, 3.0, radius))) {
            if (candidate == this || !candidate.isAlive() || candidate.distanceTo(this) > radius + candidate.getBbWidth() * 0.5) {
                continue;
            }
            if (isFriend(candidate)) {
                if (needsRescue(candidate)) {
                    return true;
                }
            } else if (isAreaEnemy(candidate) && isControlling(candidate)) {
                return true;
            }
        }
        return false;
    }

    public int clientActionTick() {
        return clientActionTick;
    }

    /**
     * Readiness is checked against the level's current game time, so it works on either side,
     * though only the server writes these deadlines.
     */
    public boolean isGuardianSweepReady() {
        return level().getGameTime() >= guardianSweepReadyAt;
    }

    public boolean isFormationBreakReady() {
        return level().getGameTime() >= formationBreakReadyAt;
    }

    public boolean isInterceptReady() {
        return level().getGameTime() >= interceptReadyAt;
    }

    public void startInterceptCooldown() {
        // Callers must call this when an intercept starts, because no method here sets the
        // intercept deadline.
        interceptReadyAt = level().getGameTime() + HearthwardenTuning.INTERCEPT_COOLDOWN;
    }

    public Request request() {
        return request;
    }

    public void clearRequest() {
        request = Request.NONE;
    }

    /** Prepares a request; it never calls any action's impact itself. */
    public boolean legacyActiveAbility(LivingEntity actor, Vec3 aim) {
        if (level().isClientSide || !isAlive() || isRecalling() || TitanControl.controlled(this)) {
            return false;
        }
        if (isFormationBreakReady() && formationBreakWanted()) {
            request = Request.FORMATION_BREAK;
            return true;
        }
        if (!isGuardianSweepReady()) {
            if (actor instanceof Player player) {
                // Rounds remaining ticks up to whole seconds at 20 ticks each: 21 ticks left gives
                // (21 + 19) / 20 = 2, and 20 gives 1.
                long seconds = (guardianSweepReadyAt - level().getGameTime() + 19L) / 20L;
                player.displayClientMessage(Component.translatable(
                        "message.huntik.hearthwarden.guardian_sweep_cooldown", seconds), true);
            }
            return false;
        }
        // A minimum dot of -1.0 accepts enemies in every direction, not only those within
        // GUARDIAN_SWEEP_ARC_COS.
        if (enemiesInArc(guardianSweepReach(), -1.0).isEmpty()) {
            if (actor instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "message.huntik.hearthwarden.no_enemies"), true);
            }
            return false;
        }
        request = Request.GUARDIAN_SWEEP;
        return true;
    }

    public void beginBrace() {
        long now = level().getGameTime();
        // Tuning offsets are one-based ticks from the call: with now 100 and a start offset of 5,
        // bracing begins at tick 104.
        bracedFrom = now + HearthwardenTuning.BRACE_FROM_TICK - 1L;
        bracedUntil = now + HearthwardenTuning.BRACE_UNTIL_TICK - 1L;
    }

    public void endBrace() {
        // Only the end is reset, which closes the window at once whatever bracedFrom holds.
        bracedUntil = Long.MIN_VALUE;
    }

    public boolean isBraced() {
        long now = level().getGameTime();
        // Both the brace action and the tick window are required, so a leftover window does
        // nothing once the action changes.
        return titanAction() == TitanAction.HEARTHWARDEN_BRACE
                && now >= bracedFrom && now <= bracedUntil;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Reduction applies server-side only, to positive damage while braced; damage tagged to
        // bypass invulnerability is never reduced.
        if (!level().isClientSide && amount > 0.0f && isBraced()
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            Vec3 sourcePos = source.getSourcePosition();
            // A source with no position is treated as frontal, as is one standing almost exactly
            // at the Titan's position.
            boolean front = sourcePos == null;
            if (!front) {
                Vec3 horizontal = sourcePos.subtract(position()).multiply(1.0, 0.0, 1.0);
                // Front means the cosine between facing and the horizontal direction to the source
                // is at least BRACE_FRONT_COS.
                front = horizontal.lengthSqr() < 0.0001 || forward().dot(horizontal.normalize()) >= HearthwardenTuning.BRACE_FRONT_COS;
            }
            amount *= front ? HearthwardenTuning.BRACE_FRONT_MULTIPLIER : HearthwardenTuning.BRACE_OTHER_MULTIPLIER;
            if (level() instanceof ServerLevel server) {
                Vec3 center = position().add(forward().scale(getBbWidth() * 0.5 + 0.7))
                        .add(0.0, getBbHeight() * 0.63, 0.0);
                server.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z, 6,
                        0.3, 0.4, 0.3, 0.15);
                server.sendParticles(PINK_DUST, center.x, center.y, center.z, 4, 0.25, 0.35, 0.25, 0.0);
                server.playSound(null, center.x, center.y, center.z, SoundEvents.SHIELD_BLOCK,
                        SoundSource.NEUTRAL, 1.0f, 0.7f);
            }
        }
        // The scaled amount still goes through the parent's normal damage handling.
        return super.hurt(source, amount);
    }

    @Override
    public void knockback(double strength, double x, double z) {
        // While braced, knockback is ignored completely rather than reduced.
        if (!isBraced()) {
            super.knockback(strength, x, z);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server) || isRemoved()) {
            return;
        }
        // One-time arrival burst on the second tick of life, skipped if the Titan is already
        // recalling.
        if (tickCount == 2 && !isRecalling()) {
            server.sendParticles(PINK_DUST, getX(), getY() + getBbHeight() * 0.35, getZ(),
                    18, 0.8, 1.3, 0.8, 0.0);
            server.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.3, getZ(),
                    5, 0.6, 0.1, 0.6, 0.01);
        }
    }

    @Override
    public void beginRecall() {
        // A pending request and any brace window are cleared before the parent starts the recall.
        request = Request.NONE;
        endBrace();
        super.beginRecall();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the three cooldown deadlines persist; the request and the brace window reset on
        // reload.
        tag.putLong("HearthwardenSweepReadyAt", guardianSweepReadyAt);
        tag.putLong("HearthwardenBreakReadyAt", formationBreakReadyAt);
        tag.putLong("HearthwardenInterceptReadyAt", interceptReadyAt);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys read as zero, so those cooldowns start ready.
        guardianSweepReadyAt = tag.getLong("HearthwardenSweepReadyAt");
        formationBreakReadyAt = tag.getLong("HearthwardenBreakReadyAt");
        interceptReadyAt = tag.getLong("HearthwardenInterceptReadyAt");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The third argument is the blend time in ticks between clips: 4 for the body and 8 for
        // the hair.
        controllers.add(new AnimationController<>(this, "hearthwarden", 4, this::selectAnimation));
        controllers.add(new AnimationController<>(this, "hearthwarden_hair", 8, this::selectHair));
    }

    private PlayState selectAnimation(AnimationState<TitanEntity> state) {
        // Speed is set back to normal on every frame, so no other speed carries over between
        // clips.
        state.getController().setAnimationSpeed(1.0);
        if (isDeadOrDying()) {
            return state.setAndContinue(IDLE);
        }
        if (isRecalling()) {
            // A defeat recall shows idle instead of the held recall clip.
            return state.setAndContinue(isDefeatRecall() ? IDLE : RECALL);
        }
        RawAnimation action = switch (titanAction()) {
            case HEARTHWARDEN_STRIKE, MELEE -> STRIKE_CLIP;
            case HEARTHWARDEN_SWEEP -> SWEEP_CLIP;
            case HEARTHWARDEN_GUARDIAN_SWEEP -> GUARDIAN_SWEEP_CLIP;
            case HEARTHWARDEN_BRACE -> BRACE_CLIP;
            case HEARTHWARDEN_FORMATION_BREAK -> FORMATION_BREAK_CLIP;
            case HEARTHWARDEN_INTERCEPT -> INTERCEPT_CLIP;
            default -> null;
        };
        if (action != null) {
            // Restart the clip whenever a new action start tick arrives.
            if (actionStartTick() != animatedActionStart) {
                animatedActionStart = actionStartTick();
                clientActionTick = tickCount;
                state.getController().forceAnimationReset();
            }
            return state.setAndContinue(action);
        }
        double horizontalSpeed = getDeltaMovement().horizontalDistance();
        boolean moving = state.isMoving() || horizontalSpeed > 0.01;
        // During the first SUMMON_CLIP_TICKS ticks a standing Titan plays the summon clip;
        // movement goes straight to walk or run.
        if (tickCount < HearthwardenTuning.SUMMON_CLIP_TICKS && !moving) {
            return state.setAndContinue(SUMMON);
        }
        if (moving) {
            // Above 0.2 blocks per tick, or while sprinting, the run clip is chosen.
            return state.setAndContinue(horizontalSpeed > 0.2 || isSprinting() ? RUN : WALK);
        }
        return state.setAndContinue(IDLE);
    }

    private PlayState selectHair(AnimationState<TitanEntity> state) {
        if (isDeadOrDying() || isRecalling()) {
            return state.setAndContinue(HAIR_IDLE);
        }
        // Any action other than IDLE counts as movement for the hair, so it moves during attacks
        // even when standing still.
        boolean moving = titanAction() != TitanAction.IDLE || state.isMoving()
                || getDeltaMovement().horizontalDistance() > 0.01;
        return state.setAndContinue(moving ? HAIR_MOVE : HAIR_IDLE);
    }

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        return null;
    }

    @Nullable
    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.IRON_GOLEM_HURT;
    }

    @Nullable
    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.IRON_GOLEM_DEATH;
    }

    @Override
    public float getVoicePitch() {
        // Pitch is drawn uniformly from 1.35 up to 1.45.
        return 1.35f + random.nextFloat() * 0.1f;
    }

    @Nullable
    public String debugLine() {
        // One status line: short UUID, owner or wild state, health, each cooldown in seconds
        // (remaining ticks / 20, floored at zero) or "ready", and the current target's name.
        long now = level().getGameTime();
        return "Hearthwarden " + getUUID().toString().substring(0, 8)
                + "  owner: " + (getOwnerUUID() == null ? (isWild() ? "wild" : "-")
                        : getOwnerUUID().toString().substring(0, 8))
                + "  HP " + String.format("%.0f/%.0f", getHealth(), getMaxHealth())
                + "  Guardian Sweep: " + (isGuardianSweepReady()
                         ? "ready"
                         : Math.max(0.0, (guardianSweepReadyAt - now) / 20.0) + "s")
                + "  Formation Break: " + (isFormationBreakReady()
                         ? "ready"
                         : Math.max(0.0, (formationBreakReadyAt - now) / 20.0) + "s")
                + "  Interception: " + (isInterceptReady()
                         ? "ready"
                         : Math.max(0.0, (interceptReadyAt - now) / 20.0) + "s")
                + "  target: "
                + (getTarget() == null ? "-" : getTarget().getName().getString());
    }
}
