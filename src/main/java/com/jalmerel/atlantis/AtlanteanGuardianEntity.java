/*
 * A hostile guardian tied to a single player's trial. setup fixes its tier stats and owner, and
 * from then on the owner is the only target it accepts and the only side whose damage it takes. On
 * server ticks where the owner is alive, AtlantisEvents allows powers and difficulty is not
 * peaceful, aiStep runs the tier's powers through usePowers. Every tenth tick it also asks
 * AtlantisEvents whether the owner is online and the guardian still wanted, and removes itself if
 * not. belongsToTrial is shared by hurt and isAlliedTo to decide which entities act for the owner.
 */
package com.jalmerel.atlantis;

import com.jalmerel.npc.SeekerNpcEntity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A guardian bound to one player's trial: it fights only that player, can only be harmed by that player's side,
 * and vanishes once the trial no longer wants it.
 */
public final class AtlanteanGuardianEntity extends Monster implements GeoEntity {
    /** Variant tier, 0 to 2; 2 is the strongest. */
    private static final EntityDataAccessor<Integer> VARIANT =
        SynchedEntityData.defineId(AtlanteanGuardianEntity.class, EntityDataSerializers.INT);

    /**
     * Idle and walk loop for the move controller; ATTACK plays once and starts only through the
     * triggerable thrust animation.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.atlantean_guardian.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.atlantean_guardian.walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.atlantean_guardian.attack");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** The player whose trial this guardian belongs to, and the only one it fights. */
    private @Nullable UUID trialOwner;

    /**
     * Tick countdowns: powerCooldown gates the pull and ranged strike, wardCooldown the healing
     * ward, quakeCooldown the shockwave. They only decrease while usePowers runs; the starting 80
     * and 100 delay the first attacks, and setup rerolls powerCooldown.
     */
    private int powerCooldown = 80;
    private int wardCooldown = 0;
    private int quakeCooldown = 100;

    public AtlanteanGuardianEntity(EntityType<? extends AtlanteanGuardianEntity> type, Level level) {
        super(type, level);
        // No experience is dropped on death.
        this.xpReward = 0;
    }

    /**
     * Registered defaults. setup overwrites health, damage, armor, toughness, speed and knockback
     * resistance with tier values and leaves follow range at 32.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 24.0D)
            .add(Attributes.ATTACK_DAMAGE, 4.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.27D)
            .add(Attributes.FOLLOW_RANGE, 32.0D)
            .add(Attributes.ARMOR, 4.0D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.30D)
            .add(Attributes.ARMOR_TOUGHNESS, 0.0D);
    }

    // Per-tier base stats, indexed by the clamped variant.
    private static final double[] HEALTH  = {60.0D, 75.0D, 180.0D};
    private static final double[] DAMAGE  = {7.0D,  8.0D,  12.0D};
    private static final double[] ARMOR   = {8.0D,  10.0D, 16.0D};

    /** Binds the guardian to its trial owner, applies the tier's stats and targets the owner. */
    public void setup(int variant, ServerPlayer owner) {
        this.entityData.set(VARIANT, variant);
        this.trialOwner = owner.getUUID();
        // The raw variant is stored as given, but the stats index the arrays by a clamped tier, so
        // 5 uses tier 2 and -1 uses tier 0.
        int tier = Math.max(0, Math.min(2, variant));
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(HEALTH[tier]);
        this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(DAMAGE[tier]);
        this.getAttribute(Attributes.ARMOR).setBaseValue(ARMOR[tier]);
        this.getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(tier == 2 ? 6.0D : 2.0D);
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(tier == 2 ? 0.30D : 0.29D);
        this.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(tier == 2 ? 0.8D : 0.5D);
        // Runs after MAX_HEALTH is changed, so the guardian starts full at the tier's value, e.g.
        // 180 for tier 2.
        this.setHealth(this.getMaxHealth());
        // trialOwner is already set at this point, so the setTarget override accepts the owner.
        this.setTarget(owner);
        // Keeps the usual despawn rules from removing it; removal is left to the trial check in
        // aiStep.
        this.setPersistenceRequired();
        // The first power comes after 60 to 119 ticks.
        this.powerCooldown = 60 + this.random.nextInt(60);
    }

    public int variant() {
        return this.entityData.get(VARIANT);
    }

    public @Nullable UUID trialOwner() {
        return this.trialOwner;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Variant 0 until setup or a loaded tag sets it.
        builder.define(VARIANT, 0);
    }

    @Override
    protected void registerGoals() {
        // Floating has the highest priority, melee chasing comes next and looking at players the
        // lowest.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.1D, true));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 12.0F));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The owner check runs only on the server and only every 10 ticks, i.e. twice a second.
        if (this.level() instanceof ServerLevel level && this.tickCount % 10 == 0) {
            ServerPlayer owner = this.trialOwner == null
                ? null : level.getServer().getPlayerList().getPlayer(this.trialOwner);
            // An unset owner counts the same as an offline one.
            if (owner == null || !AtlantisEvents.guardianStillWanted(this, owner)) {
                // The owner is gone or the trial no longer wants this guardian: vanish.
                this.discard();
                return;
            }
            // Re-aims at the owner if the target was cleared or changed.
            if (this.getTarget() != owner) {
                this.setTarget(owner);
            }
        }
        // Powers are considered every tick, so the cooldowns inside usePowers are measured in
        // ticks.
        if (this.level() instanceof ServerLevel level && this.trialOwner != null) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(this.trialOwner);
            if (owner != null && owner.isAlive() && AtlantisEvents.powersAllowed(owner)
                    && level.getDifficulty() != Difficulty.PEACEFUL) {
                usePowers(level, owner);
            }
        }
    }

    /**
     * Light cyan dust colour shared by the ward and the trail.
     */
    private static final Vector3f TIDE = new Vector3f(0.35f, 0.85f, 1.0f);

    /** Tier-specific powers: a healing ward, a shockwave, a pulling current and a ranged water strike. */
    private void usePowers(ServerLevel level, ServerPlayer target) {
        // All cooldowns tick down first, so a power with cooldown 1 can fire in this same call.
        if (this.powerCooldown > 0) this.powerCooldown--;
        if (this.wardCooldown > 0) this.wardCooldown--;
        if (this.quakeCooldown > 0) this.quakeCooldown--;

        int tier = variant();
        double dist = this.distanceTo(target);
        // Tiers 0 and 2: a ward when badly wounded.
        if ((tier == 0 || tier == 2) && this.wardCooldown == 0 && this.getHealth() < this.getMaxHealth() * 0.55f) {
            this.wardCooldown = 400;
            // Amplifier 1 gives level II resistance and regeneration for 100 ticks.
            this.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 1));
            this.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
            level.sendParticles(ParticleTypes.BUBBLE_POP, this.getX(), this.getY(1.0), this.getZ(),
                40, 0.6D, 1.0D, 0.6D, 0.05D);
            level.sendParticles(new DustParticleOptions(TIDE, 1.8f), this.getX(), this.getY(0.5), this.getZ(),
                30, 0.7D, 1.0D, 0.7D, 0.0D);
            level.playSound(null, this.blockPosition(), SoundEvents.CONDUIT_ATTACK_TARGET, SoundSource.HOSTILE, 1.0f, 1.2f);
            return;
        }
        // Tier 2: a shockwave that hurts and flings the target when close.
        if (tier == 2 && this.quakeCooldown == 0 && dist < 5.0D) {
            this.quakeCooldown = 160;
            this.triggerAnim("attack", "thrust");
            // The box search is filtered to the target alone, so it only checks that the target is
            // inside the box inflated by 5 blocks; other players are unaffected.
            for (ServerPlayer nearby : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(5.0D),
                    p -> p == target)) {
                nearby.hurt(this.damageSources().indirectMagic(this, this), 9.0f);
                // The horizontal push grows with distance: a target 4 blocks east gets +0.48 x and
                // +0.55 y added to its motion.
                nearby.setDeltaMovement(nearby.getDeltaMovement().add(
                    (nearby.getX() - this.getX()) * 0.12D, 0.55D, (nearby.getZ() - this.getZ()) * 0.12D));
                // hurtMarked makes the server send the changed velocity to the player's client.
                nearby.hurtMarked = true;
            }
            level.sendParticles(ParticleTypes.SPLASH, this.getX(), this.getY() + 0.2D, this.getZ(),
                120, 2.5D, 0.2D, 2.5D, 0.3D);
            level.sendParticles(ParticleTypes.EXPLOSION, this.getX(), this.getY() + 0.3D, this.getZ(),
                3, 1.5D, 0.1D, 1.5D, 0.0D);
            level.playSound(null, this.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE,
                0.8f, 1.4f);
            return;
        }
        // From here on, pull and strike share powerCooldown and both need line of sight.
        if (this.powerCooldown > 0 || !this.hasLineOfSight(target)) return;
        // Tiers 1 and 2: sometimes pull the target in from mid range.
        if ((tier == 1 || tier == 2) && dist > 5.0D && dist < 16.0D && this.random.nextInt(3) == 0) {
            this.powerCooldown = 140 + this.random.nextInt(40);
            this.triggerAnim("attack", "thrust");
            // Points from the target toward the guardian. The motion is set rather than added, so
            // the player's current horizontal movement is replaced by a pull of length 1.1.
            Vec3 pull = this.position().subtract(target.position()).normalize().scale(1.1D);
            target.setDeltaMovement(pull.x, 0.25D, pull.z);
            target.hurtMarked = true;
            // Amplifier 2 is slowness III for 60 ticks.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2));
            trail(level, target, ParticleTypes.BUBBLE_COLUMN_UP);
            level.playSound(null, target.blockPosition(), SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE,
                SoundSource.HOSTILE, 1.0f, 1.0f);
            return;
        }
        // Otherwise: a ranged water strike that shoves the target away.
        if (dist > 2.5D && dist < 20.0D) {
            // Tier 2 recharges in 60 to 99 ticks, the others in 90 to 129.
            this.powerCooldown = (tier == 2 ? 60 : 90) + this.random.nextInt(40);
            this.triggerAnim("attack", "thrust");
            target.hurt(this.damageSources().indirectMagic(this, this), tier == 2 ? 8.0f : 5.0f);
            // Unlike the pull, this push is added to the target's motion: 0.35 away from the
            // guardian plus a small lift.
            Vec3 shove = target.position().subtract(this.position()).normalize().scale(0.35D);
            target.setDeltaMovement(target.getDeltaMovement().add(shove.x, 0.10D, shove.z));
            target.hurtMarked = true;
            trail(level, target, ParticleTypes.SPLASH);
            level.playSound(null, this.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 1.0f, 0.8f);
            level.playSound(null, target.blockPosition(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.HOSTILE, 0.8f, 1.2f);
        }
    }

    /** A thin line of particles between caster and target. */
    private void trail(ServerLevel level, LivingEntity target, ParticleOptions water) {
        Vec3 from = this.getEyePosition();
        Vec3 to = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        // About three points per block, with at least four steps. For example, 10 blocks gives 30
        // steps and 31 points, and i / steps runs from 0 to 1 without dividing by zero.
        int steps = (int) Math.max(4.0D, from.distanceTo(to) * 3.0D);
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.lerp(to, (double) i / steps);
            level.sendParticles(water, p.x, p.y, p.z, 1, 0.05D, 0.05D, 0.05D, 0.0D);
            level.sendParticles(new DustParticleOptions(TIDE, 1.2f),
                p.x, p.y, p.z, 1, 0.03D, 0.03D, 0.03D, 0.0D);
        }
    }

    /** Only ever targets the trial owner once one is set. */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Null still passes, so the target can always be cleared; before setup any target is
        // allowed.
        if (target != null && this.trialOwner != null && !this.trialOwner.equals(target.getUUID())) return;
        super.setTarget(target);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only the trial owner's side can harm it.
        if (this.trialOwner != null && !belongsToTrial(source.getEntity())) return false;
        // Reached before setup or for the owner's side; any other hit returned false without
        // calling super, so it had no effect. Damage with no causing entity, such as a fall, is
        // refused too, because belongsToTrial returns false for null.
        return super.hurt(source, amount);
    }

    /** Does this entity act, directly or through an owner chain, on the trial owner's side? */
    private boolean belongsToTrial(@Nullable Entity entity) {
        // Follows at most four TraceableEntity links, e.g. from a projectile to its shooter.
        // Longer chains, or a null owner along the way, count as outside the trial.
        int depth = 0;
        while (entity != null && depth < 4) {
            // A player decides the answer directly: only the owner belongs.
            if (entity instanceof Player player) return player.getUUID().equals(this.trialOwner);
            // An owned entity belongs exactly when its owner is the trial owner; one without an
            // owner falls through to the next checks.
            if (entity instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) {
                return ownable.getOwnerUUID().equals(this.trialOwner);
            }
            if (entity instanceof TraceableEntity traceable) { entity = traceable.getOwner(); depth++; continue; }
            // Seeker NPCs are never on the owner's side.
            if (entity instanceof SeekerNpcEntity) return false;
            // Any other entity counts, unless it is one of the trial's actors.
            return !AtlantisEvents.isActor(entity);
        }
        return false;
    }

    /** Entities outside the trial are treated as allies, so the guardian leaves them alone. */
    @Override
    public boolean isAlliedTo(Entity other) {
        // Other guardians and trial actors always count as allies.
        if (other instanceof AtlanteanGuardianEntity || AtlantisEvents.isActor(other)) return true;
        // Any living entity not acting for the owner is an ally, such as another player or that
        // player's pet. An unowned mob that is not a trial actor passes belongsToTrial, so it is
        // not an ally.
        if (this.trialOwner != null && other instanceof LivingEntity && !belongsToTrial(other)) return true;
        return super.isAlliedTo(other);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Starts the one-shot thrust clip on every melee swing, before the normal hit is applied.
        this.triggerAnim("attack", "thrust");
        return super.doHurtTarget(target);
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // it belongs to the trial it was summoned for
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false; // only AtlantisEvents decides it should vanish
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false; // never despawns by distance
    }

    @Override
    protected boolean shouldDropLoot() {
        // Drops nothing on death.
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the variant is written; the owner UUID and the cooldowns are not stored in the tag.
        tag.putInt("Variant", this.variant());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(VARIANT, tag.getInt("Variant"));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Blends over 4 ticks between the walk and idle loops depending on movement.
        registrar.add(new AnimationController<>(this, "move", 4, state -> {
            if (state.isMoving()) {
                return state.setAndContinue(WALK);
            }
            return state.setAndContinue(IDLE);
        }));
        // Returns STOP unless a triggered animation is running, so ATTACK plays only when
        // triggerAnim("attack", "thrust") fires it.
        registrar.add(new AnimationController<>(this, "attack", 0, state -> PlayState.STOP)
            .triggerableAnim("thrust", ATTACK));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
