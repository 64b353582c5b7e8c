/*
 * A sword-and-shield Titan mob whose public impact methods each resolve one ability: they pick
 * targets, apply damage through performTitanAttack, push targets back, play server-side particles
 * and sounds, and set ready times for the cooldown checks. Incoming hits and knockback pass
 * through hurt and knockback, which cancel or reduce frontal attacks while the current titan
 * action is a guard and the shield has not been pulled aside. Each server tick moves launched
 * slash waves, rescans for double aggression at intervals while powerbonded, and refreshes stance
 * speed modifiers. triggerActiveAbility does not act itself; it only records a Request that
 * request(), requestAim() and clearRequest expose to whatever consumes it. Ready times are saved
 * to NBT, while jam windows, waves, requests and double aggression stay in memory only.
 */
package com.jalmerel.entity;

import com.jalmerel.artifact.heart.HuntikFire;
import com.jalmerel.entity.ai.BaselairdCombatGoal;
import com.jalmerel.entity.ai.BaselairdDefendGoal;
import com.jalmerel.entity.ai.EnforcerTitanTargetGoal;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.baselaird.BaselairdFocusBlade;
import com.jalmerel.titan.baselaird.BaselairdTuning;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * A heavy sword-and-shield Titan.
 *
 * <p>It has its own parry, sword, bash, charge, stomp and powerbond-only shooting
 * slash. The blade is physical: a braced target or a wall jams it for a while.
 */
public final class BaselairdEntity extends TitanEntity {
    /**
     * Damage-type keys in the huntik namespace. meleeDamageSource maps each Baselaird action to
     * one of them, and hurt checks SHIELD_SPIKE so that spikes do not reflect each other. They are
     * resolved only when a hit is built, and source() throws if a key is missing from the
     * registry.
     */
    public static final ResourceKey<DamageType> SWORD = key("baselaird_sword");
    public static final ResourceKey<DamageType> SHIELD = key("baselaird_shield");
    public static final ResourceKey<DamageType> STOMP = key("baselaird_stomp");
    public static final ResourceKey<DamageType> SHOOTING_SLASH = key("baselaird_shooting_slash");
    public static final ResourceKey<DamageType> SHIELD_SPIKE = key("baselaird_shield_spike");

    /**
     * Ids of attribute modifiers that applyFormStats removes before it sets the health and damage
     * base values, so a modifier with one of these ids never stacks on top of the form stats.
     */
    private static final ResourceLocation POWERBOND_HEALTH =
            ResourceLocation.fromNamespaceAndPath("huntik", "powerbond_health");
    private static final ResourceLocation POWERBOND_DAMAGE =
            ResourceLocation.fromNamespaceAndPath("huntik", "powerbond_damage");
    /**
     * Two separate ids, so the stance slowdown and the double-aggression boost are added, replaced
     * and removed on their own by setModifier and can be active together.
     */
    private static final ResourceLocation SPEED_STATE =
            ResourceLocation.fromNamespaceAndPath("huntik", "baselaird_stance_speed");
    private static final ResourceLocation SPEED_AGGRESSION =
            ResourceLocation.fromNamespaceAndPath("huntik", "baselaird_double_aggression");

    /**
     * RGB components from 0 to 1, followed by a particle scale. GOLD_DUST marks strikes,
     * powerbonded effects and hits; PALE_GOLD is the softer accent used for trail ends and idle
     * shimmer.
     */
    public static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(1.0f, 0.8f, 0.28f), 1.3f);
    public static final DustParticleOptions PALE_GOLD =
            new DustParticleOptions(new Vector3f(1.0f, 0.93f, 0.62f), 0.9f);

    /**
     * Builds a damage-type key under the huntik namespace; the key is looked up in the registry
     * only later, in source().
     */
    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("huntik", name));
    }

    // Ready times, compared against the absolute level game time.
    private long bashReadyAt;
    /**
     * All of these default to 0. Level game time is never below 0, so each ability counts as ready
     * until its cooldown is first started.
     */
    private long chargeReadyAt;
    private long stompReadyAt;
    private long blockReadyAt;
    private long shootingSlashReadyAt;
    /**
     * Set only when focusBladeImpact actually grants the blade, so a call that finds no recipient
     * costs no cooldown.
     */
    private long focusBladeReadyAt;

    /** Pending request set by triggerActiveAbility. */
    public enum Request { NONE, DEFEND, SHOOTING_SLASH }
    /**
     * Written by triggerActiveAbility and reset by clearRequest and beginRecall. It is not saved,
     * so a reload drops any pending request.
     */
    private Request request = Request.NONE;
    /**
     * Only the SHOOTING_SLASH branch sets the aim; a DEFEND request leaves whatever aim remains,
     * and clearRequest nulls it.
     */
    @Nullable
    private Vec3 requestAim;

    /** Sword jam and recovery windows. */
    private long stuckUntil = Long.MIN_VALUE;
    /**
     * jamSword always sets this to stuckUntil plus RECOVER_TICKS. With both values at
     * Long.MIN_VALUE, isSwordStuck and isRecoveringSword are both false.
     */
    private long recoverUntil = Long.MIN_VALUE;
    /**
     * Turned on and off only by scanDoubleAggression, which runs only while powerbonded;
     * applyStanceSpeed also checks the form, so a stale true has no speed effect in base form.
     */
    private boolean doubleAggression;
    /**
     * Game time of the last scan that counted enough engaging enemies; the grace period is
     * measured from this value.
     */
    private long doubleAggressionSeen = Long.MIN_VALUE;

    /** A shooting slash is a physical wave that must travel, not an instant invisible hit. */
    private static final class Wave {
        /**
         * The only mutable vector: tickWaves moves it forward one step per tick and may lift or
         * drop a ground wave by one block.
         */
        Vec3 pos;
        final Vec3 dir;
        final boolean ground;
        /**
         * Sum of the step lengths so far; the wave bursts once this reaches SHOOTING_SLASH_RANGE.
         */
        double travelled;
        /**
         * UUIDs are added before the attack is attempted, so an entity is tested at most once per
         * wave, even if that attack fails.
         */
        final Set<UUID> hit = new HashSet<>();

        Wave(Vec3 pos, Vec3 dir, boolean ground) {
            this.pos = pos;
            this.dir = dir;
            this.ground = ground;
        }
    }

    /**
     * Server-side waves in flight, advanced by tickWaves and emptied by beginRecall; they are not
     * persisted.
     */
    private final List<Wave> waves = new ArrayList<>();
    /**
     * Game time until which isShielding reports false; the default of 0 leaves the guard usable
     * from the start.
     */
    private long shieldAsideUntil;

    /**
     * Lower goal priorities run first, so the defend target goal (0) comes before the
     * Titan-targeting goal (1). The search range and the retarget check are passed as lambdas, not
     * as fixed values.
     */
    public BaselairdEntity(EntityType<? extends TitanEntity> type, Level level) {
        super(type, level, TitanDefinition.BASELAIRD);
        goalSelector.addGoal(2, new BaselairdCombatGoal(this));
        targetSelector.addGoal(0, new BaselairdDefendGoal(this));
        targetSelector.addGoal(1, new EnforcerTitanTargetGoal(
                this, () -> BaselairdTuning.TITAN_SEARCH_RANGE, () -> BaselairdCombatGoal.mayRetarget(this)));
    }

    /**
     * applyFormStats runs after super, so the form's health and damage base values are the last
     * ones written here; speed and knockback resistance then come from BaselairdTuning.
     */
    @Override
    protected void applyDefinitionAttributes() {
        super.applyDefinitionAttributes();
        applyFormStats();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(BaselairdTuning.MOVEMENT_SPEED);
        getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(BaselairdTuning.KNOCKBACK_RESISTANCE);
    }

    /**
     * Keeps the same health fraction across the form change. Example: 60 of 120 health is 0.5;
     * with a new maximum of 200 the Titan gets 100. A zero maximum counts as full health, and the
     * result is never below 1.
     */
    @Override
    public void setPowerbonded(boolean powerbonded) {
        super.setPowerbonded(powerbonded);
        float ratio = getMaxHealth() <= 0.0f ? 1.0f : getHealth() / getMaxHealth();
        applyFormStats();
        setHealth(Math.max(1.0f, getMaxHealth() * ratio));
    }

    /**
     * The powerbond stats apply only when the Titan is powerbonded and its definition has a
     * powerbond profile; otherwise it uses the base values. If either attribute is missing,
     * nothing changes.
     */
    private void applyFormStats() {
        TitanDefinition def = definition();
        boolean form = isPowerbonded() && def.hasPowerbondProfile();
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance damage = getAttribute(Attributes.ATTACK_DAMAGE);
        if (health == null || damage == null) {
            return;
        }
        health.removeModifier(POWERBOND_HEALTH);
        damage.removeModifier(POWERBOND_DAMAGE);
        health.setBaseValue(form ? def.powerbondMaxHealth() : def.maxHealth());
        // In powerbond form the attack damage base is powerbondAttack times 5, while base form
        // uses basicDamage directly. For example, a powerbondAttack of 4 gives a base of 20.
        damage.setBaseValue(form ? def.powerbondAttack() * 5.0 : def.basicDamage());
    }

    /**
     * Returns the raw attack stat of the current form, not the ×5 damage base that applyFormStats
     * writes.
     */
    public int formAttack() {
        return isPowerbonded() ? definition().powerbondAttack() : definition().attack();
    }

    /**
     * The Titan is both the direct and the causing entity, so hurt and spike on the victim side
     * see a direct melee-style hit.
     */
    private DamageSource source(ResourceKey<DamageType> type) {
        return new DamageSource(level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(type), this, this);
    }

    /**
     * The generic MELEE action also counts as a sword hit, and bash, tackle and leading charge all
     * share the shield type.
     */
    @Override
    protected DamageSource meleeDamageSource(TitanAction action) {
        return switch (action) {
            case BASELAIRD_SLASH, BASELAIRD_STRIKE, MELEE -> source(SWORD);
            case BASELAIRD_BASH, BASELAIRD_TACKLE, BASELAIRD_LEADING_CHARGE -> source(SHIELD);
            case BASELAIRD_STOMP -> source(STOMP);
            case BASELAIRD_SLASH_WAVE -> source(SHOOTING_SLASH);
            case BASELAIRD_SHIELD_SPIKE -> source(SHIELD_SPIKE);
            default -> super.meleeDamageSource(action);
        };
    }

    /** Target rule used by the area attacks. */
    public boolean isAreaEnemy(LivingEntity entity) {
        // The exclusions come first: dead, removed or invulnerable entities, friends, invalid
        // combat targets, allies and recalling Titans can never qualify, whatever the inclusion
        // rules below say.
        if (entity == this || !entity.isAlive() || entity.isRemoved() || entity.isInvulnerable()) {
            return false;
        }
        if (isFriend(entity) || !TitanControl.validCombatTarget(this, entity)) {
            return false;
        }
        if (isAlliedTitanTarget(entity) || isAlliedTo(entity) || entity.isAlliedTo(this)) {
            return false;
        }
        if (entity instanceof TitanEntity titan && titan.isRecalling()) {
            return false;
        }
        // An entity qualifies through any one of these: it is the current target, a faction enemy,
        // a hostile Enemy, any other Titan, a mob hunting this Titan or an ally, this Titan's last
        // attacker, or the owner's last attacker or last victim.
        return entity == getTarget()
                || FactionRelationService.areEnemies(this, entity)
                || entity instanceof Enemy
                || entity instanceof TitanEntity
                // Other mobs count only while they target this Titan or an ally, or after a
                // recent exchange with this Titan or its owner.
                || (entity instanceof Mob mob && mob.getTarget() != null
                && (mob.getTarget() == this || TitanControl.allied(this, mob.getTarget())))
                || entity == getLastHurtByMob()
                || (getOwner() != null && (entity == getOwner().getLastHurtByMob()
                || entity == getOwner().getLastHurtMob()));
    }

    /**
     * Friends are the owner, any Titan with the same owner UUID, and anything TitanControl.allied
     * accepts. The Titan itself is not its own friend.
     */
    public boolean isFriend(LivingEntity entity) {
        if (entity == this) {
            return false;
        }
        if (getOwner() != null && entity == getOwner()) {
            return true;
        }
        UUID owner = getOwnerUUID();
        if (owner != null && entity instanceof TitanEntity titan && owner.equals(titan.getOwnerUUID())) {
            return true;
        }
        return TitanControl.allied(this, entity);
    }

    /** Whether an area enemy is actively fighting this Titan. */
    public boolean engaging(LivingEntity entity) {
        // Stricter than isAreaEnemy: the entity must also be the target, the last attacker, a mob
        // targeting this Titan, or something that hit it within the last 100 ticks (5 seconds).
        if (!isAreaEnemy(entity)) {
            return false;
        }
        if (entity == getTarget() || entity == getLastHurtByMob()) {
            return true;
        }
        if (entity instanceof Mob mob && mob.getTarget() == this) {
            return true;
        }
        // Only a recent hit on this Titan counts.
        return entity.getLastHurtMob() == this
                && entity.tickCount - entity.getLastHurtMobTimestamp() < 100;
    }

    /**
     * Unit horizontal facing vector from the body yaw, with yaw 0 facing +Z. Example: a yaw of 90°
     * gives (-1, 0, 0).
     */
    public Vec3 forward() {
        double yaw = Math.toRadians(yBodyRot);
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    /** Horizontal frontal arc test within a radius, shared by swing, bash and stomp. */
    public boolean inArc(LivingEntity target, double radius, double minimumDot) {
        // The horizontal distance is measured to the target's near edge. Example: a centre 4.6
        // blocks away with a width of 1.4 gives 3.9, which is inside a radius of 4. minimumDot is
        // a cosine; 0.4 allows about 66° to either side of forward.
        Vec3 flat = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
        double distance = flat.length() - target.getBbWidth() * 0.5;
        if (distance > radius) {
            return false;
        }
        // Targets clearly below the feet or above the head are out of reach.
        if (target.getBoundingBox().maxY < getY() - 1.0 || target.getY() > getY() + getBbHeight() + 0.5) {
            return false;
        }
        // A target whose centre lies within this Titan's own half-width skips the angle test,
        // because a direction that short says little about the side it is on.
        if (flat.length() < getBbWidth() * 0.5) {
            return true;
        }
        return forward().dot(flat.normalize()) >= minimumDot;
    }

    /**
     * Fixed tuning value with no form scaling; slashImpact uses it both for the arc radius and,
     * scaled to 80%, for the trail.
     */
    public double swordReach() {
        return BaselairdTuning.SWORD_REACH;
    }

    /** Area enemies within the given frontal arc. */
    public List<LivingEntity> enemiesInArc(double radius, double minimumDot) {
        // The search box only pads the hitbox by the radius and by 1 block vertically; inArc does
        // the real distance, height and angle checks.
        List<LivingEntity> result = new ArrayList<>();
        for (LivingEntity entity : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(radius, 1.0, radius))) {
            if (isAreaEnemy(entity) && inArc(entity, radius, minimumDot)) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * A null source position never counts as frontal, so such hits are never blocked. A source
     * less than 1 cm away horizontally always counts as frontal.
     */
    private boolean fromFront(@Nullable Vec3 source, double minimumDot) {
        if (source == null) {
            return false;
        }
        Vec3 flat = source.subtract(position()).multiply(1.0, 0.0, 1.0);
        return flat.lengthSqr() < 1.0e-4 || forward().dot(flat.normalize()) >= minimumDot;
    }

    /**
     * Compares hitbox heights. For example, with a ratio of 0.5, a Titan 4 blocks tall can stomp
     * targets up to 2 blocks tall.
     */
    public boolean stompable(LivingEntity target) {
        return target.getBbHeight() <= getBbHeight() * BaselairdTuning.STOMP_HEIGHT_RATIO;
    }

    /**
     * Horizontal sword cut (and advanced Strike) across every frontal enemy. A braced primary
     * target or a wall jams the blade.
     */
    public int slashImpact(@Nullable LivingEntity primary, boolean strike) {
        // Returns the number of enemies hit. Every area enemy in the sword arc is attacked, not
        // only primary. The blade jams if a failed hit on primary came from a braced target, or if
        // enough of the arc is solid wall.
        double reach = swordReach();
        TitanAction action = strike ? TitanAction.BASELAIRD_STRIKE : TitanAction.BASELAIRD_SLASH;
        double knockback = strike ? BaselairdTuning.STRIKE_KNOCKBACK : BaselairdTuning.SLASH_KNOCKBACK;
        int hits = 0;
        boolean blocked = false;
        for (LivingEntity target : enemiesInArc(reach, BaselairdTuning.SWORD_ARC_COS)) {
            // Strike ignores the ordinary hit cooldown.
            if (strike) {
                target.invulnerableTime = 0;
            }
            // Passing the vector from the target toward this Titan pushes the target away,
            // following vanilla knockback's direction rule.
            if (performTitanAttack(target, action, false)) {
                ++hits;
                target.knockback(knockback, getX() - target.getX(), getZ() - target.getZ());
            } else if (target == primary && braced(target)) {
                blocked = true;
            }
        }
        // The trail is drawn at 80% of the reach, so it sits inside the hit area.
        swingTrail(reach * 0.8, strike);
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, strike ? 1.5f : 1.2f, strike ? 0.6f : 0.75f);
        if (hits > 0) {
            playSound(strike ? SoundEvents.PLAYER_ATTACK_KNOCKBACK : SoundEvents.PLAYER_ATTACK_STRONG,
                    1.1f, 0.75f);
        }
        // The wall test runs after every swing, even one that hit, so cutting through a crowd
        // beside a wall can still jam the blade.
        if (blocked || bladeObstructed()) {
            jamSword(BaselairdTuning.STUCK_TICKS);
        }
        return hits;
    }

    /**
     * Only two kinds of target can brace: a Hearthwarden that reports isBraced, or another
     * Baselaird that is shielding.
     */
    private boolean braced(LivingEntity target) {
        if (target instanceof HearthwardenEntity warden) {
            return warden.isBraced();
        }
        return target instanceof BaselairdEntity laird && laird.isShielding();
    }

    /** Samples solid full blocks across the blade's arc; air does not count. */
    private boolean bladeObstructed() {
        // Samples 9 directions × 3 distances × 2 heights, 54 points in all. A block counts only if
        // its collision shape is a full cube, so slabs, fences and plants are ignored.
        Level level = level();
        Vec3 forward = forward();
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        int solid = 0;
        int tested = 0;
        for (int i = 0; i < 9; ++i) {
            // The angles run from +55° at i = 0 to -55° at i = 8 in steps of 13.75°, covering the
            // same 110° arc that swingTrail draws.
            double arc = Math.toRadians(55.0 - 110.0 * i / 8.0);
            Vec3 direction = forward.scale(Math.cos(arc)).add(side.scale(Math.sin(arc)));
            for (double distance : new double[]{2.7, 3.35, 4.0}) {
                for (double height : new double[]{1.2, 2.1}) {
                    BlockPos pos = BlockPos.containing(position().add(direction.scale(distance)).add(0.0, height, 0.0));
                    BlockState state = level.getBlockState(pos);
                    ++tested;
                    if (!state.isAir() && state.isCollisionShapeFullBlock(level, pos)) {
                        ++solid;
                    }
                }
            }
        }
        // A share threshold rather than any hit. For example, with a share of 0.5, 27 of the 54
        // samples must be solid.
        return solid >= tested * BaselairdTuning.STUCK_SOLID_SHARE;
    }

    /**
     * Works only on the server and does nothing while recalling. Calling it again restarts both
     * the stuck window and the recovery window from the current time.
     */
    public void jamSword(int ticks) {
        if (!(level() instanceof ServerLevel level) || isRecalling()) {
            return;
        }
        stuckUntil = level.getGameTime() + ticks;
        recoverUntil = stuckUntil + BaselairdTuning.RECOVER_TICKS;
        // The tip point is 3 blocks ahead and 1.3 up. Block-break particles appear only when that
        // point is inside a non-air block; crit particles and the sound always play.
        Vec3 tip = position().add(forward().scale(3.0)).add(0.0, 1.3, 0.0);
        BlockState state = level.getBlockState(BlockPos.containing(tip));
        if (!state.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    tip.x, tip.y, tip.z, 14, 0.3, 0.3, 0.3, 0.1);
        }
        level.sendParticles(ParticleTypes.CRIT, tip.x, tip.y, tip.z, 8, 0.2, 0.2, 0.2, 0.2);
        level.playSound(null, tip.x, tip.y, tip.z, SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 0.6f, 1.4f);
    }

    public boolean isSwordStuck() {
        return level().getGameTime() < stuckUntil;
    }

    /**
     * True only in the window after the jam ends and before recoverUntil; both checks read the
     * live game time, so no tick needs to update them.
     */
    public boolean isRecoveringSword() {
        long now = level().getGameTime();
        return now >= stuckUntil && now < recoverUntil;
    }

    /**
     * The cooldown starts before the hit test, so a miss uses the bash as well. Only primary can
     * be hit, within the Titan's half-width plus BASH_REACH and a dot of at least 0.4.
     */
    public boolean bashImpact(@Nullable LivingEntity primary) {
        if (level() instanceof ServerLevel level) {
            bashReadyAt = level.getGameTime() + BaselairdTuning.BASH_COOLDOWN;
        }
        boolean hit = primary != null && inArc(primary, getBbWidth() * 0.5 + BaselairdTuning.BASH_REACH, 0.4)
                && performTitanAttack(primary, TitanAction.BASELAIRD_BASH, false);
        if (hit) {
            // Powerbonded bashes push 20% harder.
            primary.knockback(BaselairdTuning.BASH_KNOCKBACK * (isPowerbonded() ? 1.2 : 1.0), getX() - primary.getX(), getZ() - primary.getZ());
            Vec3 velocity = primary.getDeltaMovement();
            // Gives an upward speed of at least 0.2 so the target leaves the ground; hurtMarked
            // makes vanilla send the changed velocity to clients.
            primary.setDeltaMovement(velocity.x, Math.max(velocity.y, 0.2), velocity.z);
            primary.hurtMarked = true;
        }
        if (level() instanceof ServerLevel level) {
            Vec3 impact = position().add(forward().scale(getBbWidth() * 0.5 + 1.0)).add(0.0, getBbHeight() * 0.45, 0.0);
            // The impact effects play on a miss too, with 3 crit particles instead of 10.
            level.sendParticles(ParticleTypes.CRIT, impact.x, impact.y, impact.z, hit ? 10 : 3, 0.3, 0.5, 0.3, 0.15);
            level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.SHIELD_BLOCK, SoundSource.NEUTRAL, 1.2f, 0.6f);
            if (hit) {
                level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.ANVIL_PLACE, SoundSource.NEUTRAL, 0.4f, 0.8f);
            }
        }
        return hit;
    }

    /**
     * No cooldown is set here; callers start it through startChargeCooldown. The hit always uses
     * the target passed in, with no arc or range check.
     */
    public boolean chargeImpact(LivingEntity target, boolean leading) {
        TitanAction action = leading ? TitanAction.BASELAIRD_LEADING_CHARGE : TitanAction.BASELAIRD_TACKLE;
        // Ignore the ordinary hit cooldown so consecutive charges land.
        target.invulnerableTime = 0;
        boolean hit = performTitanAttack(target, action, false);
        if (hit) {
            Vec3 forward = forward();
            // Passing the negated forward vector pushes the target along this Titan's facing, so
            // it is driven ahead of the charge rather than away from the Titan's centre.
            target.knockback(leading ? BaselairdTuning.CHARGE_KNOCKBACK : BaselairdTuning.TACKLE_KNOCKBACK, -forward.x, -forward.z);
            int ticks = leading ? BaselairdTuning.CHARGE_STAGGER_TICKS : BaselairdTuning.TACKLE_INTERRUPT_TICKS;
            // Amplifier 3 is Slowness IV. The three false flags mark it as non-ambient and hide
            // its particles and icon.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 3, false, false, false), this);
            if (target instanceof Mob mob) {
                mob.getNavigation().stop();
            }
        }
        if (level() instanceof ServerLevel level) {
            Vec3 impact = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            level.sendParticles(ParticleTypes.CRIT, impact.x, impact.y, impact.z, 12, 0.4, 0.4, 0.4, 0.2);
            level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.2, getZ(), 8, 0.6, 0.1, 0.6, 0.02);
            if (leading) {
                level.sendParticles(GOLD_DUST, impact.x, impact.y, impact.z, 10, 0.5, 0.5, 0.5, 0.0);
            }
            level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, SoundSource.NEUTRAL, 1.0f, 0.6f);
            level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.SHIELD_BLOCK, SoundSource.NEUTRAL, 1.1f, 0.5f);
        }
        return hit;
    }

    /**
     * Frontal stomp. Only targets at most half the Baselaird's height take damage; the
     * ground impact effects play either way.
     */
    public boolean stompImpact(@Nullable LivingEntity primary) {
        // On the client this returns before any cooldown is set, so only the server starts the
        // stomp cooldown.
        if (!(level() instanceof ServerLevel level)) {
            return false;
        }
        stompReadyAt = level.getGameTime() + BaselairdTuning.STOMP_COOLDOWN;
        // The target must be short enough to stomp, within half-width plus STOMP_RANGE, and inside
        // the wide 0.2-dot arc, which allows about 78° to either side.
        boolean hit = primary != null && stompable(primary) && inArc(primary, getBbWidth() * 0.5 + BaselairdTuning.STOMP_RANGE, 0.2)
                && performTitanAttack(primary, TitanAction.BASELAIRD_STOMP, false);
        if (hit) {
            primary.knockback(BaselairdTuning.STOMP_KNOCKBACK, getX() - primary.getX(), getZ() - primary.getZ());
            Vec3 velocity = primary.getDeltaMovement();
            // Forces a downward speed of at least 0.3, the opposite of the bash lift.
            primary.setDeltaMovement(velocity.x, Math.min(velocity.y, -0.3), velocity.z);
            primary.hurtMarked = true;
        }
        // The quake point is just ahead of the front edge; its block particles use the block half
        // a block below the feet there and are skipped over air.
        Vec3 quake = position().add(forward().scale(getBbWidth() * 0.5 + 0.6));
        BlockState ground = level.getBlockState(BlockPos.containing(quake.x, getY() - 0.5, quake.z));
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    quake.x, getY() + 0.1, quake.z, 24, 0.7, 0.05, 0.7, 0.15);
        }
        level.sendParticles(ParticleTypes.POOF, quake.x, getY() + 0.1, quake.z, 6, 0.5, 0.05, 0.5, 0.02);
        level.playSound(null, quake.x, getY(), quake.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.NEUTRAL, 0.35f, 1.6f);
        level.playSound(null, quake.x, getY(), quake.z, SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 0.5f, 0.5f);
        return hit;
    }

    /** Powerbonded shooting slash; launches a travelling wave along the aim. */
    public void fireShootingSlash(Vec3 aim, boolean ground) {
        // In base form this does nothing and starts no cooldown.
        if (!(level() instanceof ServerLevel level) || !isPowerbonded()) {
            return;
        }
        shootingSlashReadyAt = level.getGameTime() + BaselairdTuning.SHOOTING_SLASH_COOLDOWN;
        // Ground waves are flat, while air waves have their vertical aim clamped to ±0.35 before
        // normalizing. Example: an aim of (0.6, -0.8, 0) becomes (0.6, -0.35, 0), about (0.864,
        // -0.504, 0) after normalizing.
        Vec3 direction = new Vec3(aim.x, ground ? 0.0 : Mth.clamp(aim.y, -0.35, 0.35), aim.z);
        // A zero direction, such as a ground slash aimed straight up, falls back to the body's
        // facing.
        if (direction.lengthSqr() < 1e-4) {
            direction = forward();
        }
        direction = direction.normalize();
        // Starts ahead of the front edge: 0.3 above the feet for ground waves, and at 42% of the
        // body height for air waves.
        Vec3 origin = position().add(direction.scale(getBbWidth() * 0.5 + 1.2))
                .add(0.0, ground ? 0.3 : getBbHeight() * 0.42, 0.0);
        waves.add(new Wave(origin, direction, ground));
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.NEUTRAL, 1.6f, 1.4f);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1.4f, 0.6f);
        if (ground) {
            BlockState state = level.getBlockState(BlockPos.containing(origin.x, getY() - 0.5, origin.z));
            if (!state.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        origin.x, getY() + 0.1, origin.z, 18, 0.5, 0.05, 0.5, 0.2);
            }
        }
    }

    /**
     * Moves each wave one fixed step per tick, tests for hits over the volume swept, draws it, and
     * removes it through the iterator when it bursts, so removal does not disturb the loop.
     */
    private void tickWaves(ServerLevel level) {
        Iterator<Wave> iterator = waves.iterator();
        while (iterator.hasNext()) {
            Wave wave = iterator.next();
            double step = BaselairdTuning.SHOOTING_SLASH_SPEED;
            Vec3 next = wave.pos.add(wave.dir.scale(step));
            // A ground wave follows the terrain: a one-block step ahead lifts it by 1, a two-block
            // wall ends it, and a single-block drop with solid floor two below lowers it by 1.
            // Larger drops keep it at the same height.
            if (wave.ground) {
                BlockPos floor = BlockPos.containing(next);
                if (level.getBlockState(floor).isCollisionShapeFullBlock(level, floor)) {
                    if (level.getBlockState(floor.above()).isCollisionShapeFullBlock(level, floor.above())) {
                        // A wall dissipates the wave rather than letting it phase through.
                        waveBurst(level, wave.pos);
                        iterator.remove();
                        continue;
                    }
                    next = next.add(0.0, 1.0, 0.0);
                } else if (!level.getBlockState(floor.below()).isCollisionShapeFullBlock(level, floor.below())
                        && level.getBlockState(floor.below(2)).isCollisionShapeFullBlock(level, floor.below(2))) {
                    next = next.add(0.0, -1.0, 0.0);
                }
            } else if (level.getBlockState(BlockPos.containing(next)).isCollisionShapeFullBlock(
                    level, BlockPos.containing(next))) {
                waveBurst(level, wave.pos);
                iterator.remove();
                continue;
            }
            Vec3 previous = wave.pos;
            wave.pos = next;
            wave.travelled += step;
            // Hit test covers the whole volume swept during this step.
            double radius = BaselairdTuning.SHOOTING_SLASH_RADIUS;
            // Ground waves get a fixed vertical reach of 1.2 so they catch standing targets; air
            // waves use the same radius on all three axes.
            AABB swept = new AABB(previous, next).inflate(radius, wave.ground ? 1.2 : radius, radius);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, swept)) {
                if (!wave.hit.contains(target.getUUID()) && isAreaEnemy(target)) {
                    wave.hit.add(target.getUUID());
                    // Ignore the hit cooldown left by earlier attacks.
                    target.invulnerableTime = 0;
                    if (performTitanAttack(target, TitanAction.BASELAIRD_SLASH_WAVE, false)) {
                        target.knockback(0.6, -wave.dir.x, -wave.dir.z);
                        level.sendParticles(GOLD_DUST, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                                target.getZ(), 8, 0.3, 0.4, 0.3, 0.0);
                    }
                }
            }
            Vec3 across = new Vec3(-wave.dir.z, 0.0, wave.dir.x);
            for (int i = -3; i <= 3; ++i) {
                // Seven particles across the wave, each set back by 0.12·i² along the travel
                // direction. Example: the outer points at i = ±3 trail 1.08 blocks behind the
                // centre, forming a crescent.
                Vec3 shape = wave.pos.add(across.scale(i * 0.32)).subtract(wave.dir.scale(0.12 * i * i));
                level.sendParticles(Math.abs(i) == 3 ? PALE_GOLD : GOLD_DUST,
                        shape.x, shape.y + (wave.ground ? 0.0 : Math.abs(i) * 0.04), shape.z, 1, 0.02, 0.02, 0.02, 0.0);
            }
            if (wave.ground) {
                BlockState low = level.getBlockState(BlockPos.containing(wave.pos.x, wave.pos.y - 0.6, wave.pos.z));
                // A coin flip keeps the debris from the ground under the wave to about half of all
                // ticks.
                if (!low.isAir() && level.random.nextInt(2) == 0) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, low),
                            wave.pos.x, wave.pos.y, wave.pos.z, 3, 0.3, 0.02, 0.3, 0.1);
                }
            }
            // Checked after the move and the hit test, so the last step still deals damage before
            // the wave bursts.
            if (wave.travelled >= BaselairdTuning.SHOOTING_SLASH_RANGE) {
                waveBurst(level, wave.pos);
                iterator.remove();
            }
        }
    }

    private void waveBurst(ServerLevel level, Vec3 at) {
        level.sendParticles(GOLD_DUST, at.x, at.y, at.z, 10, 0.4, 0.3, 0.4, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 3, 0.2, 0.2, 0.2, 0.02);
    }

    /**
     * Grants the Focus Blade to the nearby owner and draws a particle link to them.
     */
    public boolean focusBladeImpact() {
        // With no recipient this returns false before the cooldown is set, so the ability can be
        // tried again on the next check.
        if (!(level() instanceof ServerLevel level) || !isPowerbonded()) {
            return false;
        }
        LivingEntity recipient = focusBladeRecipient();
        if (recipient == null) {
            return false;
        }
        focusBladeReadyAt = level.getGameTime() + BaselairdTuning.FOCUS_BLADE_COOLDOWN;
        BaselairdFocusBlade.grant(recipient, this, BaselairdTuning.FOCUS_BLADE_DURATION);
        Vec3 from = position().add(forward().scale(1.2)).add(0.0, getBbHeight() * 0.75, 0.0);
        Vec3 to = recipient.position().add(0.0, recipient.getBbHeight() * 0.55, 0.0);
        // One particle per half block, clamped to between 6 and 24 steps. Example: a 5-block gap
        // gives 10 steps and 11 points, every third of them pale.
        int steps = (int) Math.max(6, Math.min(24, from.distanceTo(to) * 2.0));
        for (int i = 0; i <= steps; ++i) {
            Vec3 point = from.lerp(to, i / (double) steps);
            level.sendParticles(i % 3 == 0 ? PALE_GOLD : GOLD_DUST,
                    point.x, point.y, point.z, 1, 0.03, 0.03, 0.03, 0.0);
        }
        level.sendParticles(ParticleTypes.END_ROD, to.x, to.y, to.z, 4, 0.25, 0.25, 0.25, 0.01);
        level.playSound(null, to.x, to.y, to.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.NEUTRAL, 0.5f, 1.5f);
        if (recipient instanceof Player player) {
            player.displayClientMessage(Component.translatable("message.huntik.baselaird.focus_blade"), true);
        }
        return true;
    }

    @Nullable
    public LivingEntity focusBladeRecipient() {
        // The owner must be alive, in the same level, within FOCUS_BLADE_RANGE, and the Titan must
        // not be under TitanControl.controlled; otherwise there is no recipient.
        LivingEntity owner = getOwner();
        if (owner == null || !owner.isAlive() || owner.level() != level() || TitanControl.controlled(this)) {
            return null;
        }
        return owner.distanceTo(this) <= BaselairdTuning.FOCUS_BLADE_RANGE ? owner : null;
    }

    /**
     * True when the owner can receive the blade, does not already hold one, and has traded hits in
     * the last 80 ticks (4 seconds), within 12 blocks, with an area enemy that is a Titan or has
     * max health of at least FOCUS_BLADE_DANGER_HEALTH.
     */
    public boolean seekerInDangerousFight() {
        LivingEntity seeker = focusBladeRecipient();
        if (seeker == null || BaselairdFocusBlade.active(seeker)) {
            return false;
        }
        for (LivingEntity attacker : new LivingEntity[]{seeker.getLastHurtMob(), seeker.getLastHurtByMob()}) {
            // If one entity is both the last victim and the last attacker, the ternary tests it
            // against the last-hurt-mob timestamp both times.
            if (attacker != null && attacker.isAlive() && attacker.distanceTo(seeker) <= 12.0
                    && isAreaEnemy(attacker)
                    && (attacker == seeker.getLastHurtMob()
                            ? seeker.tickCount - seeker.getLastHurtMobTimestamp() < 80
                            : seeker.tickCount - seeker.getLastHurtByMobTimestamp() < 80)
                    && (attacker instanceof TitanEntity || attacker.getMaxHealth() >= BaselairdTuning.FOCUS_BLADE_DANGER_HEALTH)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares an absolute game-time stamp, so a cooldown keeps running while nothing checks it.
     */
    private boolean ready(long readyAt) {
        return level().getGameTime() >= readyAt;
    }

    public boolean isBashReady() { return ready(bashReadyAt); }
    public boolean isChargeReady() { return ready(chargeReadyAt); }
    public boolean isStompReady() { return ready(stompReadyAt); }
    public boolean isBlockReady() { return ready(blockReadyAt); }
    /**
     * The powerbond-only abilities also report not ready in base form, whatever their stamps say.
     */
    public boolean isShootingSlashReady() { return isPowerbonded() && ready(shootingSlashReadyAt); }
    public boolean isFocusBladeReady() { return isPowerbonded() && ready(focusBladeReadyAt); }

    public void startChargeCooldown(boolean leading) {
        chargeReadyAt = level().getGameTime() + (leading ? BaselairdTuning.CHARGE_COOLDOWN : BaselairdTuning.TACKLE_COOLDOWN);
    }

    /**
     * Total Defense and plain Block have separate cooldown lengths, chosen by the caller.
     */
    public void startBlockCooldown(boolean total) {
        blockReadyAt = level().getGameTime() + (total ? BaselairdTuning.TOTAL_DEFENSE_COOLDOWN : BaselairdTuning.BLOCK_COOLDOWN);
    }

    public boolean isDoubleAggression() { return doubleAggression; }

    public Request request() { return request; }
    @Nullable
    public Vec3 requestAim() { return requestAim; }
    public void clearRequest() {
        request = Request.NONE;
        requestAim = null;
    }

    /**
     * Runs only on the server, for a live Titan that is not recalling or under direct control. It
     * returns true when a request was recorded, not when an ability fired. Powerbonded Titans
     * queue the shooting slash; the base form queues Defend.
     */
    @Override
    public boolean triggerActiveAbility(LivingEntity user, Vec3 aim) {
        if (level().isClientSide || !isAlive() || isRecalling() || TitanControl.controlled(this)) {
            return false;
        }
        if (isPowerbonded()) {
            if (!isShootingSlashReady()) {
                if (user instanceof Player p) {
                    // Rounds the remaining ticks up to whole seconds. Example: 21 ticks left gives
                    // (21 + 19) / 20 = 2.
                    long seconds = (shootingSlashReadyAt - level().getGameTime() + 19) / 20;
                    p.displayClientMessage(Component.translatable(
                            "message.huntik.baselaird.shooting_slash_cooldown", seconds), true);
                }
                return false;
            }
            request = Request.SHOOTING_SLASH;
            requestAim = aim;
            return true;
        }
        // The base-form Defend message, unlike the slash one, shows no remaining time.
        if (!isBlockReady()) {
            if (user instanceof Player p) {
                p.displayClientMessage(Component.translatable("message.huntik.baselaird.defender_cooldown"), true);
            }
            return false;
        }
        request = Request.DEFEND;
        return true;
    }

    // ---- Parry ----

    public boolean isShielding() {
        // The guard stays open while the shield is pulled aside, even during Total Defense.
        if (level().getGameTime() < shieldAsideUntil) {
            return false;
        }
        // Otherwise the guard is up only while the current action is Block or Total Defense; no
        // separate flag is kept.
        TitanAction action = titanAction();
        return action == TitanAction.BASELAIRD_BLOCK
                || action == TitanAction.BASELAIRD_TOTAL_DEFENSE;
    }

    /** Opens the guard for the given ticks and delays the next block at least as long. */
    public void pullShieldAside(int coolOffTicks) {
        long time = level().getGameTime();
        long until = time + coolOffTicks;
        shieldAsideUntil = until;
        // Takes the later of the two times, so a longer block cooldown that is already running is
        // never shortened.
        blockReadyAt = Math.max(blockReadyAt, until);
        TitanAction action = titanAction();
        // Dropping to IDLE ends a guard in progress, so hurt and knockback stop treating hits as
        // blocked right away.
        if (action == TitanAction.BASELAIRD_BLOCK || action == TitanAction.BASELAIRD_TOTAL_DEFENSE) {
            setTitanAction(TitanAction.IDLE);
        }
    }

    /**
     * Shield-bypassing, invulnerability-bypassing, fire, fall, drowning and freezing damage can
     * never be blocked.
     */
    private static boolean blockable(DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_SHIELD) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypeTags.IS_FALL)
                || source.is(DamageTypeTags.IS_DROWNING) || source.is(DamageTypeTags.IS_FREEZING)) {
            return false;
        }

        // Spells marked to bypass Honorguard pierce the shield; a spell projectile carries its
        // own definition, otherwise the spell currently being cast is used.
        SpellDefinition resolved = HuntikFire.currentSpell();
        // A spell projectile's own definition takes the place of the spell currently being cast.
        if (source.getDirectEntity() instanceof SpellProjectileEntity projectile) {
            resolved = projectile.spell();
        }
        if (resolved != null && resolved.bypassesHonorguard()) {
            return false;
        }
        // Damage with neither a causing entity nor a direct entity is never blocked.
        return source.getEntity() != null || source.getDirectEntity() != null;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The block is decided only on the server, for positive damage. Total Defense uses
        // TOTAL_DEFENSE_ARC_COS and Block uses DEFENDER_ARC_COS; hits from outside the arc go
        // through to normal damage.
        if (!level().isClientSide && amount > 0.0f && isShielding() && blockable(source)) {
            TitanAction guard = titanAction();
            boolean total = guard == TitanAction.BASELAIRD_TOTAL_DEFENSE;
            // Total Defense covers a wider frontal arc than Block.
            if (fromFront(source.getSourcePosition(), total ? BaselairdTuning.TOTAL_DEFENSE_ARC_COS : BaselairdTuning.DEFENDER_ARC_COS)) {
                shieldFlash(total);
                // Shield spikes do not reflect each other.
                if (!source.is(SHIELD_SPIKE)) {
                    spike(source);
                }
                // Returning false here skips super.hurt entirely, so the blocked hit also causes
                // no hurt sound and no invulnerability frames.
                return false; // The blocked hit deals no damage.
            }
        }
        return super.hurt(source, amount);
    }

    /** Reflects damage onto a direct attacker standing within contact range. */
    private void spike(DamageSource source) {
        // Only hits where the causing entity is also the direct one are reflected, so projectile
        // and spell-projectile attackers are never spiked; friends and invalid combat targets are
        // skipped as well.
        if (!(source.getEntity() instanceof LivingEntity attacker) || source.getDirectEntity() != attacker
                || attacker == this || !attacker.isAlive() || isFriend(attacker)
                || !TitanControl.validCombatTarget(this, attacker)) {
            return;
        }
        // Contact range, with extra room for other Titans.
        double contact = getBbWidth() * 0.5 + attacker.getBbWidth() * 0.5 + BaselairdTuning.SPIKE_CONTACT;
        // Contact range is the sum of both half-widths plus SPIKE_CONTACT, with 4 more blocks when
        // the attacker is a Titan.
        if (attacker.position().subtract(position()).horizontalDistance()
                > contact + (attacker instanceof TitanEntity ? 4.0 : 0.0)) {
            return;
        }
        // Ignore the hit cooldown so the reflected hit lands.
        attacker.invulnerableTime = 0;
        // Effects play only when the reflected attack lands.
        if (performTitanAttack(attacker, TitanAction.BASELAIRD_SHIELD_SPIKE, false)
                && level() instanceof ServerLevel level) {
            Vec3 impact = attacker.position().add(0.0, attacker.getBbHeight() * 0.5, 0.0);
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, impact.x, impact.y, impact.z, 3, 0.2, 0.2, 0.2, 0.1);
            level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.THORNS_HIT, SoundSource.NEUTRAL, 1.0f, 0.8f);
        }
    }

    private void shieldFlash(boolean total) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // The flash sits half a block ahead of the front edge at mid-height; Total Defense adds
        // gold dust and a lower pitch.
        Vec3 front = position().add(forward().scale(getBbWidth() * 0.5 + 0.5)).add(0.0, getBbHeight() * 0.5, 0.0);
        level.sendParticles(ParticleTypes.CRIT, front.x, front.y, front.z, 8, 0.4, 0.6, 0.4, 0.15);
        if (total) {
            level.sendParticles(GOLD_DUST, front.x, front.y, front.z, 10, 0.5, 0.8, 0.5, 0.0);
        }
        level.playSound(null, front.x, front.y, front.z, SoundEvents.SHIELD_BLOCK, SoundSource.NEUTRAL,
                1.1f, total ? 0.55f : 0.75f);
    }

    @Override
    public void knockback(double strength, double x, double z) {
        // (x, z) points from this Titan toward the source of the push, matching the calls in this
        // class, so a dot with forward at or above the arc cosine means a frontal push. A zero
        // vector skips this test and takes full knockback.
        if (isShielding() && (x != 0.0 || z != 0.0)
                && forward().dot(new Vec3(x, 0.0, z).normalize()) >= (titanAction() == TitanAction.BASELAIRD_TOTAL_DEFENSE ? BaselairdTuning.TOTAL_DEFENSE_ARC_COS : BaselairdTuning.DEFENDER_ARC_COS)) {
            // Total Defense ignores frontal knockback; Block reduces it to 15%.
            if (titanAction() == TitanAction.BASELAIRD_TOTAL_DEFENSE) {
                // Total Defense takes no frontal knockback at all; plain Block keeps
                // BLOCK_KNOCKBACK_SHARE of it.
                return;
            }
            super.knockback(strength * BaselairdTuning.BLOCK_KNOCKBACK_SHARE, x, z);
            return;
        }
        super.knockback(strength, x, z);
    }

    // ---- Passive feedback ----

    @Override
    public void tick() {
        // super.tick runs first, so the later steps see this tick's action and movement state;
        // everything after it runs on the server only.
        super.tick();
        if (!(level() instanceof ServerLevel level) || isRemoved()) {
            return;
        }
        // A one-time burst on the second tick of life, suppressed if the Titan is already
        // recalling.
        if (tickCount == 2 && !isRecalling()) {
            level.sendParticles(isPowerbonded() ? GOLD_DUST : PALE_GOLD,
                    getX(), getY() + getBbHeight() * 0.4, getZ(), isPowerbonded() ? 24 : 14, 0.6, 1.0, 0.6, 0.0);
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.3, getZ(), 4, 0.5, 0.1, 0.5, 0.01);
        }
        if (!waves.isEmpty()) {
            tickWaves(level);
        }
        // The double-aggression scan runs only every DOUBLE_AGGRESSION_SCAN ticks while
        // powerbonded, so the flag can lag behind by up to one interval.
        if (isPowerbonded() && tickCount % BaselairdTuning.DOUBLE_AGGRESSION_SCAN == 0) {
            scanDoubleAggression(level);
        }
        if (isPowerbonded() && tickCount % 40 == 0 && !isRecalling()) {
            level.sendParticles(PALE_GOLD, getX(), getY() + getBbHeight() * 0.55, getZ(), 2, 0.5, 0.8, 0.5, 0.0);
        }
        // Mark an owner holding this Titan's Focus Blade.
        LivingEntity seeker = getOwner();
        // Marks the owner every 12 ticks for as long as they hold this Titan's Focus Blade.
        if (seeker != null && tickCount % 12 == 0 && BaselairdFocusBlade.grantedBy(seeker, this)) {
            level.sendParticles(PALE_GOLD, seeker.getX(), seeker.getY() + seeker.getBbHeight() * 0.5, seeker.getZ(),
                    2, 0.3, 0.2, 0.3, 0.0);
        }
        // Runs every server tick, so stance and jam changes reach movement speed without delay.
        applyStanceSpeed();
    }

    private void scanDoubleAggression(ServerLevel level) {
        long now = level.getGameTime();
        // Enemies are counted only while the Titan has a target or a recent attacker; otherwise
        // the count stays 0 and the grace timer runs.
        int surrounding = 0;
        if (getTarget() != null || getLastHurtByMob() != null) {
            double range = BaselairdTuning.DOUBLE_AGGRESSION_RADIUS;
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(range, 4.0, range))) {
                // The box is padded by 4 blocks vertically, then distanceTo applies the exact
                // radius. Counting stops as soon as the threshold is reached.
                if (entity.distanceTo(this) <= range && engaging(entity) && ++surrounding >= BaselairdTuning.DOUBLE_AGGRESSION_ENEMIES) {
                    break;
                }
            }
        }
        if (surrounding >= BaselairdTuning.DOUBLE_AGGRESSION_ENEMIES) {
            // The gold burst and sound play only when the mode turns on, not on every scan that
            // keeps it on.
            if (!doubleAggression) {
                level.sendParticles(GOLD_DUST, getX(), getY() + getBbHeight() * 0.6, getZ(), 12, 0.6, 0.8, 0.6, 0.0);
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.ARMOR_EQUIP_GOLD.value(),
                        SoundSource.NEUTRAL, 1.2f, 0.7f);
            }
            doubleAggression = true;
            doubleAggressionSeen = now;
        } else if (doubleAggression && now - doubleAggressionSeen > BaselairdTuning.DOUBLE_AGGRESSION_GRACE) {
            doubleAggression = false;
        }
    }

    /** Slows the Titan in Total Defense or while stuck; speeds it up under double aggression. */
    private void applyStanceSpeed() {
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }
        // Total Defense takes precedence over a jammed sword; when neither applies, the amount is
        // 0 and the modifier is removed.
        double state = titanAction() == TitanAction.BASELAIRD_TOTAL_DEFENSE ? BaselairdTuning.TOTAL_DEFENSE_SPEED
                : isSwordStuck() ? BaselairdTuning.STUCK_SPEED : 0.0;
        setModifier(speed, SPEED_STATE, state);
        setModifier(speed, SPEED_AGGRESSION, isPowerbonded() && doubleAggression ? BaselairdTuning.DOUBLE_AGGRESSION_SPEED : 0.0);
    }

    /**
     * ADD_MULTIPLIED_TOTAL scales the final speed by (1 + amount); for example, -0.5 halves it. An
     * unchanged amount is left in place, and 0 removes the modifier.
     */
    private static void setModifier(AttributeInstance speed, ResourceLocation id, double amount) {
        AttributeModifier existing = speed.getModifier(id);
        if (amount == 0.0) {
            if (existing != null) {
                speed.removeModifier(id);
            }
            return;
        }
        if (existing != null && existing.amount() == amount) {
            return;
        }
        speed.removeModifier(id);
        // Transient modifiers are not saved with the entity, which fits because applyStanceSpeed
        // rebuilds them on every tick.
        speed.addTransientModifier(new AttributeModifier(id, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    @Override
    public void beginRecall() {
        // Clears the pending request, waves, jam windows and double aggression before super runs;
        // the ability ready times are kept.
        clearRequest();
        waves.clear();
        stuckUntil = Long.MIN_VALUE;
        recoverUntil = Long.MIN_VALUE;
        doubleAggression = false;
        super.beginRecall();
    }

    // ---- Persistence ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the ready times are saved. They are absolute game-time values, so they keep
        // counting while the world is unloaded.
        tag.putLong("BaselairdBashReadyAt", bashReadyAt);
        tag.putLong("BaselairdChargeReadyAt", chargeReadyAt);
        tag.putLong("BaselairdStompReadyAt", stompReadyAt);
        tag.putLong("BaselairdBlockReadyAt", blockReadyAt);
        tag.putLong("BaselairdShootingSlashReadyAt", shootingSlashReadyAt);
        tag.putLong("BaselairdFocusBladeReadyAt", focusBladeReadyAt);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // CompoundTag.getLong returns 0 for a missing key, so an entity saved without these fields
        // loads with every ability ready.
        bashReadyAt = tag.getLong("BaselairdBashReadyAt");
        chargeReadyAt = tag.getLong("BaselairdChargeReadyAt");
        stompReadyAt = tag.getLong("BaselairdStompReadyAt");
        blockReadyAt = tag.getLong("BaselairdBlockReadyAt");
        shootingSlashReadyAt = tag.getLong("BaselairdShootingSlashReadyAt");
        focusBladeReadyAt = tag.getLong("BaselairdFocusBladeReadyAt");
        // Re-derives max health and damage base values from the current form after super has read
        // its own data.
        applyFormStats();
    }

    // ---- Animation ----

    private static RawAnimation loop(String name) {
        // Every clip name is prefixed with animation.baselaird.; loop repeats, once plays a single
        // time, and hold stops on the last frame.
        return RawAnimation.begin().thenLoop("animation.baselaird." + name);
    }

    private static RawAnimation once(String name) {
        return RawAnimation.begin().thenPlay("animation.baselaird." + name);
    }

    private static RawAnimation hold(String name) {
        return RawAnimation.begin().thenPlayAndHold("animation.baselaird." + name);
    }

    /**
     * One animation set for each form, so selectAnimation can switch every movement and action
     * clip at once by choosing BASE or PB.
     */
    private record Clips(
            RawAnimation idle, RawAnimation walk, RawAnimation run, RawAnimation slash,
            RawAnimation block, RawAnimation bash, RawAnimation charge, RawAnimation stomp,
            RawAnimation summon, RawAnimation recall
    ) {}

    /**
     * The return clip holds its last frame so the Titan stays posed until the recall completes.
     */
    private static final Clips BASE = new Clips(loop("idle"), loop("walk"), loop("run"),
            once("sword_slash"), loop("shield_block"), once("shield_bash"), loop("tackle"),
            once("stomp"), once("summon"), hold("return"));

    private static final Clips PB = new Clips(loop("pb_idle"), loop("pb_walk"), loop("pb_run"),
            once("pb_sword_strike"), loop("pb_total_defense"), once("pb_shield_bash"),
            loop("pb_leading_charge"), once("pb_stomp"), once("pb_summon"), hold("pb_return"));

    /**
     * Form-independent clips: the jam and recovery clips are shared, and the shooting, ground and
     * focus clips only have PB versions.
     */
    private static final RawAnimation STUCK = loop("sword_stuck");
    private static final RawAnimation RECOVER = once("sword_recover");
    private static final RawAnimation SHOOTING = once("pb_shooting_slash");
    private static final RawAnimation GROUND = once("pb_ground_slash");
    private static final RawAnimation FOCUS = once("pb_focus_blade");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named baselaird with 4 transition ticks; selectAnimation picks the clip
        // on every call.
        controllers.add(new AnimationController<>(this, "baselaird", 4, this::selectAnimation));
    }

    private PlayState selectAnimation(AnimationState<TitanEntity> state) {
        // The speed is reset to 1.0 on every call, so an earlier change made to the controller
        // never carries over.
        state.getController().setAnimationSpeed(1.0);
        Clips clips = isPowerbonded() ? PB : BASE;
        // Death and defeat recalls fall back to idle instead of the return clip.
        if (isDeadOrDying() || (isRecalling() && isDefeatRecall())) {
            return state.setAndContinue(clips.idle());
        }
        if (isRecalling()) {
            return state.setAndContinue(clips.recall());
        }
        RawAnimation oneShot = switch (titanAction()) {
            case BASELAIRD_SLASH, BASELAIRD_STRIKE -> clips.slash();
            case BASELAIRD_BASH -> clips.bash();
            // The charge and guard clips are chosen by action, not by current form: tackle and
            // Block always use BASE clips, leading charge and Total Defense always use PB clips.
            case BASELAIRD_TACKLE -> BASE.charge();
            case BASELAIRD_LEADING_CHARGE -> PB.charge();
            case BASELAIRD_STOMP -> clips.stomp();
            case BASELAIRD_BLOCK -> BASE.block();
            case BASELAIRD_TOTAL_DEFENSE -> PB.block();
            case BASELAIRD_STUCK -> STUCK;
            case BASELAIRD_RECOVER -> RECOVER;
            case BASELAIRD_SHOOTING_SLASH -> SHOOTING;
            case BASELAIRD_GROUND_SLASH -> GROUND;
            case BASELAIRD_FOCUS_BLADE -> FOCUS;
            default -> null;
        };
        if (oneShot != null) {
            // Restart the clip whenever a new action begins.
            if (actionStartTick() != animatedActionStart) {
                animatedActionStart = actionStartTick();
                state.getController().forceAnimationReset();
            }
            return state.setAndContinue(oneShot);
        }
        double planarSpeed = getDeltaMovement().horizontalDistance();
        // Any horizontal speed above 0.01 counts as moving, and above 0.2 or while sprinting the
        // run clip plays instead of walk.
        if (state.isMoving() || planarSpeed > 0.01) {
            return state.setAndContinue(planarSpeed > 0.2 || isSprinting() ? clips.run() : clips.walk());
        }
        return state.setAndContinue(clips.idle());
    }

    /**
     * Start tick of the action whose clip was last reset; the initial Integer.MIN_VALUE makes the
     * first action always reset.
     */
    private int animatedActionStart = Integer.MIN_VALUE;

    // ---- Sound ----

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        // The Titan plays no ambient sound.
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
        // Randomizes the voice pitch between 0.9 and 1.0.
        return 0.9f + this.random.nextFloat() * 0.1f;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState block) {
        // The metallic tick is gated on tickCount being even, so whether a footfall clicks depends
        // on the tick it lands on.
        super.playStepSound(pos, block);
        // Plate, not flesh: a faint metallic tick on every other footfall.
        if (this.tickCount % 2 == 0) {
            playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 0.25f, 0.6f);
        }
    }

    /** Server-side blade-arc trail particles. */
    private void swingTrail(double radius, boolean strike) {
        // Draws a 110° arc of dust from +55° to -55°, with each point lower than the last, so the
        // trail slants like a diagonal cut. Example: 6 points step by 22° and drop 0.2 blocks
        // each.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 forward = forward();
        Vec3 lateral = new Vec3(-forward.z, 0.0, forward.x);
        double height = getY() + getBbHeight() * 0.45;
        int points = strike ? 9 : 6;
        double arc = Math.toRadians(110.0);
        for (int i = 0; i < points; ++i) {
            // The Math.max guard keeps the divisor above 0 even with a single point.
            double angle = arc / 2.0 - arc * i / Math.max(1, points - 1);
            Vec3 point = position().add(forward.scale(Math.cos(angle) * radius))
                    .add(lateral.scale(Math.sin(angle) * radius));
            level.sendParticles(strike ? GOLD_DUST : PALE_GOLD, point.x, height + 0.6 - 1.2 * i / points, point.z, 1, 0.05, 0.05, 0.05, 0.0);
        }
        Vec3 centre = position().add(forward.scale(radius));
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, centre.x, height, centre.z, strike ? 2 : 1, 0.4, 0.1, 0.4, 0.0);
    }

    @Nullable
    public String debugLine() {
        // Times left are raw ticks divided by 20, shown as decimal seconds, and the UUID is cut to
        // its first 8 characters; the slash, focus and aggression fields appear only while
        // powerbonded.
        long now = level().getGameTime();
        return "Baselaird " + getUUID().toString().substring(0, 8)
                + (isPowerbonded() ? " [Powerbonded]" : "")
                + "  ATK " + formAttack() + "  HP " + String.format("%.0f/%.0f", getHealth(), getMaxHealth())
                + "  action " + titanAction()
                + "  bash " + (isBashReady() ? "ready" : (bashReadyAt - now) / 20.0 + "s")
                + "  charge " + (isChargeReady() ? "ready" : (chargeReadyAt - now) / 20.0 + "s")
                + "  shield " + (isBlockReady() ? "ready" : (blockReadyAt - now) / 20.0 + "s")
                + (isPowerbonded()
                    ? "  slash " + (isShootingSlashReady() ? "ready" : (shootingSlashReadyAt - now) / 20.0 + "s")
                    + "  focus " + (isFocusBladeReady() ? "ready" : (focusBladeReadyAt - now) / 20.0 + "s")
                    + "  double aggression " + (doubleAggression ? "ON" : "off")
                    : "")
                + (isSwordStuck() ? "  SWORD STUCK" : "")
                + "  target: " + (getTarget() == null ? "-" : getTarget().getName().getString());
    }
}
