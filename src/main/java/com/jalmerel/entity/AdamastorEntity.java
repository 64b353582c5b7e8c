/*
 * Runs one water-walking Titan. The constructor swaps in water-surface navigation and movement. On
 * the server, tick() keeps it afloat, counts down the storm, drives the entrance roar and paces
 * footfalls, while clients only spawn storm particles. The storm moves through request, start,
 * countdown and end: triggerActiveAbility only sets a request flag, beginStorm loads the synced
 * STORM_TICKS counter, tickStorm damages hostile Titans at intervals and decrements it, and
 * endStorm zeroes it and, if it was running, sets the next ready time. Synced STORM_TICKS and
 * ENTRANCE let the client animation controller and particles follow server state.
 */
package com.jalmerel.entity;

import com.jalmerel.entity.ai.AdamastorCombatGoal;
import com.jalmerel.entity.ai.EnforcerTitanTargetGoal;
import com.jalmerel.entity.ai.WaterWalkerNavigation;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanStride;
import com.jalmerel.titan.adamastor.AdamastorMoveControl;
import com.jalmerel.titan.adamastor.AdamastorTuning;
import com.jalmerel.titan.adamastor.CapeOfStorms;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Adamastor Titan.
 *
 * Walks on the water surface as if it were solid, and can unleash a storm
 * that periodically damages enemy Titans around it while it lasts. Water
 * walking is handled by {@link WaterWalkerNavigation} and
 * {@link AdamastorMoveControl}; footfall sounds are paced by
 * {@link TitanStride}.
 */
public final class AdamastorEntity extends TitanEntity {
    /**
     * Remaining storm ticks, synced so clients can show storm particles; any value above zero
     * means the storm is active.
     */
    private static final EntityDataAccessor<Integer> STORM_TICKS = SynchedEntityData.defineId(AdamastorEntity.class, EntityDataSerializers.INT);

    // Entrance: Adamastor roars for the first moments after it appears.
    private static final EntityDataAccessor<Boolean> ENTRANCE =
            SynchedEntityData.defineId(AdamastorEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Key of the damage type used for storm hits; stormDamageSource() resolves it from the level's
     * registry and throws if it is not registered.
     */
    public static final ResourceKey<DamageType> STORM_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("huntik", "adamastor_storm"));

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.adamastor.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.adamastor.walk");
    private static final RawAnimation PUNCH = RawAnimation.begin().thenPlay("animation.adamastor.punch");
    private static final RawAnimation SLAM = RawAnimation.begin().thenPlay("animation.adamastor.slam");
    // Entrance and storm ability animations.
    private static final RawAnimation ROAR = RawAnimation.begin().thenPlay("animation.adamastor.roar");
    private static final RawAnimation STORM = RawAnimation.begin().thenPlay("animation.adamastor.tidal_surge");

    /**
     * Absolute game time at which the storm may start again; saved with the entity, and pushed
     * forward only when a running storm ends.
     */
    private long stormReadyAt;
    /**
     * Ticks since the current storm began; the damage interval and thunder timing are measured
     * from it, and it is not saved.
     */
    private int stormElapsed;
    /** Set when the storm is requested; cleared once it begins. */
    private boolean stormRequested;

    // Save-loaded Adamastor must not replay the roaring entrance.
    private boolean loadedFromSave;
    // -1 = entrance not yet evaluated; the decision is made on the first
    // server tick, once the saved flag is known.
    private int entranceTicks = -1;
    /**
     * Horizontal distance walked since the last footfall sound, compared in tick() against the
     * stride length.
     */
    private double stepDistance;
    // Start tick of the last animated action, so each action clip restarts
    // once per activation.
    private int animatedActionStart = Integer.MIN_VALUE;

    /**
     * Replaces FloatGoal and zeroes the water path penalties so the pathfinder treats water as
     * open ground rather than something to swim in or avoid; the target goal uses a fixed search
     * range and asks the combat goal whether switching targets is allowed.
     */
    public AdamastorEntity(EntityType<? extends TitanEntity> type, Level level) {
        super(type, level, TitanDefinition.ADAMASTOR);
        // Combat: the water-walking chase + storm.
        goalSelector.addGoal(2, new AdamastorCombatGoal(this));
        targetSelector.addGoal(0, new EnforcerTitanTargetGoal(this, () -> AdamastorTuning.TITAN_SEARCH_RANGE,
                () -> AdamastorCombatGoal.mayRetarget(this)));
        // Water walking navigation & movement (see class doc).
        moveControl = new AdamastorMoveControl(this);
        // Removing FloatGoal stops the mob from swimming upward in water, leaving vertical
        // placement to tickWaterSurface and the water-standing rule.
        goalSelector.removeAllGoals(goal -> goal instanceof FloatGoal);
        setPathfindingMalus(PathType.WATER, 0.0F);
        setPathfindingMalus(PathType.WATER_BORDER, 0.0F);
        getNavigation().setCanFloat(true);
    }

    /** Water-walker navigation: walks the water surface as though solid. */
    @Override
    protected PathNavigation createNavigation(Level level) {
        return new WaterWalkerNavigation(this, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STORM_TICKS, 0);
        builder.define(ENTRANCE, false);
    }

    @Override
    protected void applyDefinitionAttributes() {
        super.applyDefinitionAttributes();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(AdamastorTuning.MOVEMENT_SPEED);
        // Climbs two-block steps.
        getAttribute(Attributes.STEP_HEIGHT).setBaseValue(AdamastorTuning.STEP_HEIGHT);
        getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(AdamastorTuning.KNOCKBACK_RESISTANCE);
        // Attack knockback is a fixed value here, unlike the other attributes, which come from
        // AdamastorTuning.
        getAttribute(Attributes.ATTACK_KNOCKBACK).setBaseValue(1.5D);
    }

    /** Stands on water as if it were solid. */
    @Override
    public boolean canStandOnFluid(FluidState state) {
        return state.is(FluidTags.WATER) || super.canStandOnFluid(state);
    }

    /**
     * True when the block at the feet holds water, or when the block below holds water and the
     * entity is on the ground; && binds tighter than ||, so onGround only qualifies the second
     * case.
     */
    public boolean isWaterWalking() {
        // Inside the water block itself, or standing on ground above water.
        return level().getFluidState(blockPosition()).is(FluidTags.WATER)
                || level().getFluidState(blockPosition().below()).is(FluidTags.WATER) && onGround();
    }

    /** Pushes Adamastor back up when submerged and clears its fall distance. */
    private void tickWaterSurface() {
        if (!isInWater()) return;
        double depth = getFluidHeight(FluidTags.WATER);
        // Only acts once water is deeper than 0.6 blocks, and the upward speed is a floor, not an
        // addition: with depth 1.0 and a vertical speed of -0.3 it becomes 0.12, with depth 2.5 it
        // becomes 0.25, and an already faster rise is kept.
        if (depth > 0.6) {
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(motion.x, Math.max(motion.y, depth > 2.0 ? 0.25 : 0.12), motion.z);
            // Clearing fall distance keeps the sink-and-rise motion from counting toward fall
            // damage.
            fallDistance = 0.0F;
        }
    }

    public int stormTicks() {
        return entityData.get(STORM_TICKS);
    }

    public boolean isStormActive() {
        return stormTicks() > 0;
    }

    public boolean isStormReady() {
        return !isStormActive() && level().getGameTime() >= stormReadyAt;
    }

    public long stormReadyAt() {
        return stormReadyAt;
    }

    public boolean stormRequested() {
        return stormRequested;
    }

    public void clearStormRequest() {
        stormRequested = false;
    }

    /** Starts the storm, unless one is active or Adamastor is recalling or dead. */
    public void beginStorm() {
        // Server only; the pattern binding supplies the ServerLevel needed for sendParticles.
        // Starting also clears any pending request, so one trigger yields at most one storm.
        if (!(level() instanceof ServerLevel level) || isStormActive() || isRecalling() || !isAlive()) return;
        entityData.set(STORM_TICKS, AdamastorTuning.STORM_DURATION_TICKS);
        stormElapsed = 0;
        stormRequested = false;
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 1.6F, 0.55F);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 0.6F, 0.45F);
        level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + getBbHeight() + 1.5, getZ(), 40, 4.0D, 0.8D, 4.0D, 0.02D);
        level.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.3, getZ(), 60, 4.0D, 0.2D, 4.0D, 0.3D);
    }

    public void endStorm() {
        if (level().isClientSide) return;
        // The cooldown starts only if a storm was actually running, so recall, death and other
        // calls on an idle Adamastor do not push back the ready time.
        boolean active = isStormActive();
        entityData.set(STORM_TICKS, 0);
        stormElapsed = 0;
        if (active) {
            stormReadyAt = level().getGameTime() + AdamastorTuning.STORM_COOLDOWN_TICKS;
        }
    }

    private void tickStorm(ServerLevel level) {
        int ticks = stormTicks();
        if (ticks <= 0) return;
        // A storm ends early, with its cooldown, if Adamastor starts recalling or dies.
        if (isRecalling() || !isAlive()) {
            endStorm();
            return;
        }
        stormElapsed++;
        // Enemies caught inside the storm take damage every 20 ticks.
        if (stormElapsed % AdamastorTuning.STORM_DAMAGE_INTERVAL == 0) {
            stormDamageTick(level);
        }
        // Thunder may sound on elapsed ticks 7, 47, 87 and so on, each time with a one in three
        // chance.
        if (stormElapsed % 40 == 7 && random.nextInt(3) == 0) {
            level.playSound(null, getX(), getY() + getBbHeight(), getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.WEATHER, 0.7F, 0.5F + random.nextFloat() * 0.2F);
        }
        // The counter drops after the damage check, so a storm of N ticks runs N ticks. The last
        // tick goes through endStorm, which sets the cooldown instead of just writing zero.
        ticks--;
        if (ticks <= 0) {
            endStorm();
        } else {
            entityData.set(STORM_TICKS, ticks);
        }
    }

    private void stormDamageTick(ServerLevel level) {
        for (TitanEntity titan : titansInStorm()) {
            if (!isStormEnemy(titan)) continue;
            // Resetting invulnerableTime lets each storm hit apply in full even when the target
            // was hurt moments earlier; the usual hurt cooldown would otherwise block or reduce
            // it.
            titan.invulnerableTime = 0;
            titan.hurt(stormDamageSource(), AdamastorTuning.STORM_DAMAGE_PER_SECOND);
            level.sendParticles(ParticleTypes.SPLASH, titan.getX(), titan.getY(0.9), titan.getZ(),
                    12, titan.getBbWidth() * 0.4D, 0.3D, titan.getBbWidth() * 0.4D, 0.2D);
        }
    }

    /** Every living Titan within the storm's reach, allies included. */
    public List<TitanEntity> titansInStorm() {
        double radius = AdamastorTuning.STORM_RADIUS;
        AABB area = new AABB(
                getX() - radius, getY() - AdamastorTuning.STORM_BELOW, getZ() - radius,
                getX() + radius, getY() + AdamastorTuning.STORM_ABOVE, getZ() + radius);
        // A box query comes first, then a horizontal circle test widened by half the titan's
        // width, so a body overlapping the edge counts: with a radius of 10 and a width of 4,
        // centres up to 12 blocks away qualify. The box's vertical extent is the only height
        // limit.
        return level().getEntitiesOfClass(TitanEntity.class, area,
                titan -> titan != this && titan.isAlive()
                        && titan.position().subtract(position()).horizontalDistance() <= radius + titan.getBbWidth() * 0.5);
    }

    public boolean isStormEnemy(TitanEntity titan) {
        // Rejects self, dead, removed, recalling and invulnerable Titans before asking
        // TitanControl; the alliance check then runs in both directions.
        if (titan == this || !titan.isAlive() || titan.isRemoved() || titan.isRecalling() || titan.isInvulnerable()) return false;
        if (!TitanControl.validCombatTarget(this, titan)) return false;
        // Never the storm's own side: allied Titans are never struck.
        if (isAlliedTitanTarget(titan) || isAlliedTo(titan) || titan.isAlliedTo(this)) return false;
        return true;
    }

    /**
     * Counts the same Titans that stormDamageTick would hit, using the same two filters.
     */
    public int stormEnemiesInRange() {
        int count = 0;
        for (TitanEntity titan : titansInStorm()) {
            if (isStormEnemy(titan)) count++;
        }
        return count;
    }

    /**
     * Looks the type up on every call; both the direct and the causing entity are Adamastor.
     */
    private DamageSource stormDamageSource() {
        net.minecraft.core.Registry<DamageType> registry = level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        Holder.Reference<DamageType> holder = registry.getHolderOrThrow(STORM_DAMAGE);
        return new DamageSource(holder, this, this);
    }

    // -- Ability hooks --

    @Override
    public boolean triggerActiveAbility(LivingEntity rider, Vec3 movement) {
        // Refused on the client, when dead or recalling, when TitanControl reports it controlled,
        // and while a storm runs.
        if (level().isClientSide || !isAlive() || isRecalling() || TitanControl.controlled(this)) return false;
        if (isStormActive()) return false;
        if (!isStormReady()) {
            if (rider instanceof Player player) {
                // Rounds up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2, and 20 ticks
                // gives 1.
                long seconds = (stormReadyAt - level().getGameTime() + 19L) / 20L;
                player.displayClientMessage(Component.translatable(
                        "message.huntik.adamastor.storm_cooldown", seconds), true);
            }
            return false;
        }
        // Only records the request; the storm itself starts later through beginStorm, which clears
        // the flag.
        stormRequested = true;
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // All server work happens in this branch and returns early, so the particle code below
        // runs only on clients.
        if (level() instanceof ServerLevel level && !isRemoved()) {
            tickWaterSurface();
            tickStorm(level);
            // Entrance: decided on the first server tick, skipped for
            // save-loaded Adamastor.
            if (entranceTicks < 0) {
                // loadedFromSave is set by readAdditionalSaveData, which runs before a loaded
                // entity's first tick, so a loaded Adamastor gets 0 and never sets ENTRANCE.
                entranceTicks = loadedFromSave ? 0 : AdamastorTuning.ENTRANCE_TICKS;
                if (entranceTicks > 0) {
                    entityData.set(ENTRANCE, true);
                    playSound(SoundEvents.ELDER_GUARDIAN_AMBIENT, 2.0F, 0.45F);
                    playSound(SoundEvents.RAVAGER_ROAR, 1.6F, 0.4F);
                }
            } else if (entranceTicks > 0 && (--entranceTicks == 0
                    || getTarget() != null
                    // any action cuts the entrance short.
                    || titanAction() != TitanAction.IDLE)) {
                // The decrement runs first through short-circuit evaluation; after it, a new
                // target or any non-idle action also ends the roar at once.
                entranceTicks = 0;
                entityData.set(ENTRANCE, false);
            }
            // Moving means more than 0.01 blocks per tick horizontally (squared threshold 1.0E-4)
            // while on the ground. The stride check resets the distance to zero, dropping any
            // overshoot.
            boolean walking = getDeltaMovement().horizontalDistanceSqr() > 1.0E-4D && onGround();
            if (walking) stepDistance += Math.sqrt(getDeltaMovement().horizontalDistanceSqr());
            if (walking && stepDistance >= TitanStride.strideBlocks(TitanDefinition.ADAMASTOR)) {
                stepDistance = 0.0D;
                // Splash on water, heavy footfall on land.
                if (isWaterWalking()) {
                    playSound(SoundEvents.GENERIC_SPLASH, 1.2F, 0.5F);
                    level.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.2, getZ(), 30, 1.6D, 0.1D, 1.6D, 0.3D);
                } else {
                    playSound(SoundEvents.GENERIC_BIG_FALL, 0.9F, 0.45F);
                }
            }
            return;
        }
        // Clients add storm particles on about half of their ticks.
        if (level().isClientSide && isStormActive() && random.nextInt(2) == 0) {
            clientStormBody();
        }
    }

    private void clientStormBody() {
        double h = getBbHeight();
        level().addParticle(ParticleTypes.CLOUD,
                getRandomX(1.6D), getY() + h + 0.5D + random.nextDouble(), getRandomZ(1.6D),
                (random.nextDouble() - 0.5D) * 0.06D, 0.0D, (random.nextDouble() - 0.5D) * 0.06D);
        if (isWaterWalking()) {
            level().addParticle(ParticleTypes.SPLASH,
                    getRandomX(2.5D), getY() + 0.2D, getRandomZ(2.5D), 0.0D, 0.15D, 0.0D);
        }
    }

    @Override
    public void beginRecall() {
        // A running storm ends, with its cooldown, when recall begins.
        endStorm();
        super.beginRecall();
    }

    @Override
    public void die(DamageSource source) {
        endStorm();
        if (!level().isClientSide) {
            CapeOfStorms.onAdamastorDefeated(this);
        }
        super.die(source);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!level().isClientSide) {
            // Removal zeroes the counter directly instead of calling endStorm, so no cooldown is
            // written.
            entityData.set(STORM_TICKS, 0);
        }
        super.remove(reason);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saved as absolute game time, so the cooldown continues across reloads.
        tag.putLong("AdamastorStormReadyAt", stormReadyAt);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        stormReadyAt = tag.getLong("AdamastorStormReadyAt");
        // A stored storm is not resumed: the counter is zeroed, and stormElapsed starts over with
        // the next storm.
        loadedFromSave = true;
        entityData.set(STORM_TICKS, 0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 5 is the transition length in ticks between animations.
        controllers.add(new AnimationController<>(this, "adamastor", 5, this::selectAnimation));
    }

    private PlayState selectAnimation(AnimationState<TitanEntity> state) {
        if (isDeadOrDying()) return state.setAndContinue(IDLE);
        if (isRecalling()) return state.setAndContinue(isDefeatRecall() ? IDLE : IDLE);
        TitanAction action = titanAction();
        // Speed is reset on each call so the walk rate set below does not carry over into action
        // clips.
        state.getController().setAnimationSpeed(1.0D);
        if (action == TitanAction.ADAMASTOR_STORM || action == TitanAction.MELEE || action == TitanAction.SLAM) {
            // A new action start tick forces the clip to restart, so two punches in a row each
            // play from the start even though the same animation stays selected.
            if (actionStartTick() != animatedActionStart) {
                animatedActionStart = actionStartTick();
                state.getController().forceAnimationReset();
            }
            return state.setAndContinue(action == TitanAction.ADAMASTOR_STORM ? STORM : (action == TitanAction.SLAM ? SLAM : PUNCH));
        }
        boolean walking = state.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 1.0E-4D;
        // The roar shows only while standing still; walking overrides it even during the entrance.
        if (!walking && entityData.get(ENTRANCE)) {
            return state.setAndContinue(ROAR);
        }
        if (walking) state.getController().setAnimationSpeed(TitanStride.walkRate(this, 1.8D));
        return state.setAndContinue(walking ? WALK : IDLE);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.ELDER_GUARDIAN_AMBIENT;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 260;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.RAVAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ELDER_GUARDIAN_DEATH;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Footfalls are played from tick().
    }

    @Override
    public float getVoicePitch() {
        // Pitch falls between 0.45 and 0.55.
        return 0.45F + random.nextFloat() * 0.1F;
    }

    @Override
    protected float getSoundVolume() {
        return 2.0F;
    }

    @Nullable
    public String debugLine() {
        long gameTime = level().getGameTime();
        // Shows the first eight characters of each UUID, health rounded to whole numbers, and
        // storm time and cooldown in seconds at 20 ticks per second, with the cooldown floored at
        // zero.
        return "Adamastor " + getUUID().toString().substring(0, 8)
                + "  owner: " + (getOwnerUUID() == null ? (isWild() ? "wild" : "-") : getOwnerUUID().toString().substring(0, 8))
                + "  HP " + String.format("%.0f/%.0f", getHealth(), getMaxHealth())
                + "  storm: " + (isStormActive() ? "ACTIVE " + (stormTicks() / 20.0) + "s left" : "off")
                + "  cooldown: " + Math.max(0.0, (stormReadyAt - gameTime) / 20.0) + "s"
                + "  target: " + (getTarget() == null ? "-" : getTarget().getName().getString())
                + "  on water: " + isWaterWalking()
                + "  powerbonded: " + isPowerbonded();
    }
}
