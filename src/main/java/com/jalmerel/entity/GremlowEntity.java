/*
 * Runs the Gremlow titan, whose original (root) body can have temporary swarm copies that share
 * its allegiance and live only while it stays valid. A copy is tied to its root by a synced clone
 * flag, a stored root UUID and a live reference. validateOwnerOrWild relinks or dissolves copies
 * whose root is gone, defeated, recalling or too far away. On the server, tick drives the root's
 * swarm and church logic and mirrors the stagger window into synced data, which the client-side
 * animation selector reads. Removal, recall and death of a root disband its swarm state, while a
 * copy only detaches itself from its root.
 */
package com.jalmerel.entity;

import com.jalmerel.artifact.piedpipe.PiedPipeSwarm;
import com.jalmerel.entity.ai.GremlowCombatGoal;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.gremlow.ChurchGremlow;
import com.jalmerel.titan.gremlow.GremlowInfestation;
import com.jalmerel.titan.gremlow.GremlowSwarm;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/** The Gremlow titan; a root Gremlow can spawn temporary swarm copies that follow its allegiance. */
public final class GremlowEntity extends TitanEntity {
    /**
     * Fixed max-health base for copies, applied in applyDefinitionAttributes and re-applied
     * whenever the bond toggles.
     */
    public static final float CLONE_HEALTH = 10f;
    public static final double MOVEMENT_SPEED = 0.36D;
    /**
     * Animation speed multiplier while the melee action plays.
     */
    public static final double BITE_SPEED = 1.2D;
    public static final int BITE_FRAME = 7;
    public static final int BITE_LENGTH = 13;
    /**
     * Animation speed multiplier for a copy's emerge window and for the swarm action.
     */
    public static final double MULTIPLY_ANIMATION_SPEED = 1.25D;
    public static final int SWARM_BURST_FRAME = 19;
    public static final int SWARM_LENGTH = 29;
    /**
     * Ticks after spawning during which a copy plays EMERGE at the faster speed.
     */
    public static final int EMERGE_LENGTH = 11;
    /**
     * Id of the bond's max-health modifier, stripped from copies in setPowerbonded.
     */
    private static final ResourceLocation POWERBOND_HEALTH =
            ResourceLocation.fromNamespaceAndPath("huntik", "powerbond_health");

    /**
     * Synced so that isSwarmClone answers the same on client and server, which the animation
     * selector depends on.
     */
    private static final EntityDataAccessor<Boolean> CLONE =
            SynchedEntityData.defineId(GremlowEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Client mirror of the server-only staggeredUntil; tick writes it only when the value flips.
     */
    private static final EntityDataAccessor<Boolean> STAGGERED =
            SynchedEntityData.defineId(GremlowEntity.class, EntityDataSerializers.BOOLEAN);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.gremlow.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.gremlow.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.gremlow.run");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("animation.gremlow.bite");
    private static final RawAnimation SWARM = RawAnimation.begin().thenPlay("animation.gremlow.swarm");
    private static final RawAnimation CHARMED = RawAnimation.begin().thenLoop("animation.gremlow.charmed");
    private static final RawAnimation EMERGE = RawAnimation.begin().thenPlay("animation.gremlow.emerge");
    private static final RawAnimation STAGGER = RawAnimation.begin().thenLoop("animation.gremlow.stagger");

    /**
     * Kept separately from root so that a copy can relink by UUID after its root reference is
     * lost.
     */
    @Nullable private UUID rootId;
    @Nullable private GremlowEntity root;
    /**
     * Consecutive validation calls a copy has spent without a root; past 40 it dissolves.
     */
    private int orphanTicks;
    private int swarmIndex;
    private boolean dissolving;
    /**
     * Makes the swarm and infestation notifications in die run at most once per entity.
     */
    private boolean deathHandled;
    @Nullable private GremlowSwarm.State swarm;
    /**
     * Game-time tick until which the stagger lasts; compared against level game time on the
     * server.
     */
    private long staggeredUntil;
    private long fearUntil;
    @Nullable private Vec3 fearFrom;
    /**
     * Start tick of the last action whose animation was reset; the minimum int value makes the
     * first action always force a reset.
     */
    private int animatedActionStart = Integer.MIN_VALUE;
    /** Set while {@link #die} runs the parent death so {@link #getOwner} reports no owner. */
    private boolean silentDeath;

    public GremlowEntity(EntityType<? extends TitanEntity> type, Level level) {
        super(type, level, TitanDefinition.GREMLOW);
        goalSelector.addGoal(2, new GremlowCombatGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(CLONE, false);
        data.define(STAGGERED, false);
    }

    public boolean isSwarmClone() {
        return entityData.get(CLONE);
    }

    @Override public boolean isTemporaryBody() { return isSwarmClone(); }

    /**
     * A root reports its own UUID, so a root and its copies resolve to the same value; a copy
     * whose root was never set returns null.
     */
    @Nullable public UUID rootId() { return isSwarmClone() ? rootId : getUUID(); }

    @Nullable public GremlowEntity swarmRoot() { return isSwarmClone() ? root : this; }

    public int swarmIndex() { return isSwarmClone() ? swarmIndex : 0; }

    public void setSwarmIndex(int index) { swarmIndex = index; }

    /** Whether the other entity is a Gremlow with the same known swarm root. */
    public boolean sameSwarm(@Nullable Entity other) {
        // A null root id never matches, so copies with no known root count as no one's
        // swarm-mates, while a root matches its own copies.
        if (!(other instanceof GremlowEntity g)) return false;
        UUID mine = rootId();
        UUID theirs = g.rootId();
        return mine != null && mine.equals(theirs);
    }

    public GremlowSwarm.State swarmState() {
        // Created lazily; swarmStateIfAny and remove read the field directly, so a Gremlow that
        // never needed swarm state has nothing to disband.
        if (swarm == null) swarm = new GremlowSwarm.State();
        return swarm;
    }

    @Nullable public GremlowSwarm.State swarmStateIfAny() { return swarm; }

    public boolean isDissolving() { return dissolving; }

    /** Turns this Gremlow into a swarm copy of {@code root}, taking the root's current allegiance. */
    public void becomeCloneOf(GremlowEntity root, int index) {
        // The clone flag is set first so that applyDefinitionAttributes in the tame branch already
        // sees a copy and applies the 10-HP pool.
        entityData.set(CLONE, true);
        rootId = root.getUUID();
        this.root = root;
        swarmIndex = index;
        PiedPipeSwarm.markClone(root, this);
        // An owned root's copies are tamed to the same owner; a wild root's copies stay wild.
        if (!root.isWild() && root.getOwnerUUID() != null) {
            setOwnerUUID(root.getOwnerUUID());
            this.setTame(true, false);
            applyDefinitionAttributes();
        } else {
            configureAsWild();
        }
        // Copies of a powerbonded root are powerbonded too.
        if (root.isPowerbonded()) {
            setPowerbonded(true);
        }
        // Health is topped up last, after the bond toggle may have clamped it, so each copy starts
        // at its own maximum.
        setHealth(getMaxHealth()); // each copy starts at full health of its own pool
    }

    @Override
    protected void applyDefinitionAttributes() {
        super.applyDefinitionAttributes();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(MOVEMENT_SPEED);
        // Only copies get the fixed health; a root keeps whatever the parent definition set.
        if (isSwarmClone()) {
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(CLONE_HEALTH);
            setHealth(CLONE_HEALTH);
        }
    }

    /** A copy does not take the bond's health bonus: its fixed 10-HP base is re-applied after any bond toggle. */
    @Override
    public void setPowerbonded(boolean powerbonded) {
        super.setPowerbonded(powerbonded);
        if (isSwarmClone()) {
            // Removing the bond modifier and resetting the base undoes any bonus the parent call
            // added, e.g. 14 max health falls back to 10 and current health is clamped to 10.
            AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
            if (health != null) {
                health.removeModifier(POWERBOND_HEALTH);
                health.setBaseValue(CLONE_HEALTH);
            }
            setHealth(Math.min(getHealth(), getMaxHealth()));
        }
    }

    /** A copy whose root is dead, recalling or lost dissolves; a copy without a root retires after a short grace. */
    @Override
    protected boolean validateOwnerOrWild() {
        // Roots keep the parent owner rules; everything below applies only to copies.
        if (!isSwarmClone()) return super.validateOwnerOrWild();
        if (root == null || root.isRemoved()) {
            // Root reference lost: try to relink by UUID every 10 ticks before orphaning.
            root = null;
            // Relinking is tried only on ticks divisible by 10, and only to a living root that
            // GremlowSwarm accepts; other calls just count towards the grace.
            if (rootId != null && level() instanceof ServerLevel server
                && tickCount % 10 == 0
                && server.getEntity(rootId) instanceof GremlowEntity found
                && !found.isSwarmClone() && found.isAlive()
                && GremlowSwarm.relink(found, this)) {
                root = found;
                orphanTicks = 0;
                return true;
            }
            // Pre-increment means the 41st consecutive call without a root dissolves the copy.
            if (++orphanTicks > 40) {
                dissolve(GremlowSwarm.Cleanup.ORPHANED);
                return false;
            }
            return true;
        }
        GremlowEntity r = root;
        // A root in another level, or farther than 48 blocks (compared squared, 2304), counts as
        // lost.
        if (!r.isAlive() || r.isRecalling() || r.level() != level()
            || r.distanceToSqr(this) > 48D * 48D) {
            // Cause precedence: a dead root wins over recall, and recall wins over being lost.
            GremlowSwarm.Cleanup cause = !r.isAlive()
                ? GremlowSwarm.Cleanup.ROOT_DEFEATED
                : r.isRecalling() ? GremlowSwarm.Cleanup.RECALL : GremlowSwarm.Cleanup.ROOT_LOST;
            dissolve(cause);
            return false;
        }
        orphanTicks = 0;
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // The stagger sync and the root logic run on the server only.
        if (level().isClientSide || isRemoved()) return;
        boolean staggered = level().getGameTime() < staggeredUntil;
        if (staggered != entityData.get(STAGGERED)) entityData.set(STAGGERED, staggered);
        // Only a living root drives swarm upkeep and church behaviour; copies are steered through
        // it.
        if (!isSwarmClone() && isAlive()) {
            GremlowSwarm.tickRoot(this);
            ChurchGremlow.tick(this);
        }
    }

    /** A Church Gremlow that holds fire takes no new target. */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Only new targets are refused; clearing the target with null still goes through.
        if (target != null && !level().isClientSide && ChurchGremlow.holdsFire(this)) return;
        super.setTarget(target);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        // The church hook runs only when the parent accepted the damage.
        if (hurt && !level().isClientSide) ChurchGremlow.onHurt(this, source);
        return hurt;
    }

    /** A swarm copy is temporary and is never saved. */
    @Override
    public boolean shouldBeSaved() {
        // Copies are excluded from both saving paths, so they never come back after a reload.
        return !isSwarmClone() && super.shouldBeSaved();
    }

    @Override
    public boolean save(CompoundTag tag) {
        return !isSwarmClone() && super.save(tag);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!level().isClientSide) {
            // A copy only detaches from its root, and a root without swarm state skips disbanding.
            if (isSwarmClone()) {
                if (root != null) GremlowSwarm.forget(root, this);
            } else if (swarm != null) {
                // The removal reason picks the cleanup cause: chunk unload, dimension change, or
                // any other removal as root removed.
                GremlowSwarm.disband(this, reason == RemovalReason.UNLOADED_TO_CHUNK ? GremlowSwarm.Cleanup.CHUNK_UNLOAD
                    : reason == RemovalReason.CHANGED_DIMENSION ? GremlowSwarm.Cleanup.DIMENSION
                    : GremlowSwarm.Cleanup.ROOT_REMOVED);
            }
        }
        // Swarm cleanup runs before the parent removal, while the entity is still intact.
        super.remove(reason);
    }

    @Override
    public void beginRecall() {
        // The isRecalling check runs before the parent call, so a root already recalling does not
        // disband twice.
        if (!level().isClientSide && !isSwarmClone() && !isRecalling()) {
            GremlowSwarm.disband(this, GremlowSwarm.Cleanup.RECALL);
        }
        super.beginRecall();
    }

    @Override
    public void die(DamageSource source) {
        if (!level().isClientSide && !deathHandled) {
            deathHandled = true;
            // A copy's death is reported separately from a root's death.
            if (isSwarmClone()) GremlowSwarm.onCopyDefeated(this, source);
            else {
                // The original's death disbands the whole swarm and notifies the infestation.
                GremlowSwarm.disband(this, GremlowSwarm.Cleanup.ROOT_DEFEATED);
                GremlowInfestation.onRootDefeated(this);
            }
        }
        // The Gremlow is reported as ownerless while the parent death runs.
        silentDeath = true;
        // The finally block resets the flag even if the parent death throws.
        try {
            super.die(source);
        } finally {
            silentDeath = false;
        }
    }

    @Nullable @Override
    public LivingEntity getOwner() {
        // Null only while die is running and the dead flag is set; otherwise the normal owner is
        // returned.
        return silentDeath && dead ? null : super.getOwner();
    }

    /** Removes this Gremlow, with a small particle puff when the cleanup is visible. */
    public void dissolve(GremlowSwarm.Cleanup reason) {
        // Repeated calls, or a call on an entity already removed, do nothing, so the visible
        // particles come once.
        if (dissolving || isRemoved()) return;
        dissolving = true;
        if (level() instanceof ServerLevel server && reason.visible()) {
            server.sendParticles(ParticleTypes.WITCH, getX(), getY(0.5D), getZ(), 4, 0.25D, 0.25D, 0.25D, 0.02D);
            server.sendParticles(ParticleTypes.POOF, getX(), getY(0.4D), getZ(), 2, 0.15D, 0.1D, 0.15D, 0.01D);
        }
        discard();
    }

    /** Damage from an entity or an explosion counts as combat; kill commands and the world's limits don't. */
    public static boolean isCombatDeath(DamageSource source) {
        // These types are ruled out first, so a kill command with an attacking entity still does
        // not count as combat.
        if (source.is(DamageTypes.GENERIC_KILL)
            || source.is(DamageTypes.FELL_OUT_OF_WORLD)
            || source.is(DamageTypes.OUTSIDE_BORDER)) return false;
        return source.getEntity() != null
            || source.getDirectEntity() != null
            || source.is(DamageTypeTags.IS_EXPLOSION);
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        // A copy also takes on its root's alliances.
        if (sameSwarm(entity)) return true;
        if (isSwarmClone() && root != null && entity != root) return root.isAlliedTo(entity);
        return super.isAlliedTo(entity);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Swarm-mates and the root's allies are never attacked.
        if (sameSwarm(target)) return false;
        // A copy will not attack anything its root is allied to, matching the isAlliedTo
        // delegation.
        if (isSwarmClone() && root != null && root.isAlliedTo(target)) return false;
        return super.canAttack(target);
    }

    /** Copies fight under their root's combat owner. */
    @Override
    public LivingEntity getCombatOwner() {
        // A copy without a live root falls back to its own combat owner.
        return isSwarmClone() && root != null ? root.getCombatOwner() : super.getCombatOwner();
    }

    @Override
    public UUID getCombatOwnerUUID() {
        return isSwarmClone() && root != null ? root.getCombatOwnerUUID() : super.getCombatOwnerUUID();
    }

    /** Swarm-mates don't push each other. */
    @Override
    public void push(Entity entity) {
        // Pushing is skipped both ways between swarm-mates, here and in doPush.
        if (!sameSwarm(entity)) super.push(entity);
    }

    @Override
    protected void doPush(Entity entity) {
        if (!sameSwarm(entity)) super.doPush(entity);
    }

    @Override
    protected boolean shouldDropLoot() {
        // Copies drop no loot and give no experience.
        return !isSwarmClone() && super.shouldDropLoot();
    }

    @Override
    protected int getBaseExperienceReward() {
        return isSwarmClone() ? 0 : super.getBaseExperienceReward();
    }

    /**
     * Sonic stagger: the Gremlow stops for {@code staggerTicks}; given a source, it is also
     * frightened away from it for {@code fearTicks}.
     */
    public void sonicStagger(@Nullable Vec3 fearFrom, int staggerTicks, int fearTicks) {
        long now = level().getGameTime();
        // Windows only lengthen: with the game time at 100 and staggeredUntil at 130, a 10-tick
        // stagger leaves it at 130.
        staggeredUntil = Math.max(staggeredUntil, now + staggerTicks);
        if (fearFrom != null && fearTicks > 0) {
            fearUntil = Math.max(fearUntil, now + fearTicks);
            // The fear source is replaced by the latest one even when the window is not extended.
            this.fearFrom = fearFrom;
        }
        // Stagger cancels the current action and the current path at once.
        setTitanAction(TitanAction.IDLE);
        getNavigation().stop();
    }

    public boolean isStaggered() {
        // The client reads the synced flag, since only the server holds staggeredUntil.
        return level().isClientSide
            ? entityData.get(STAGGERED)
            : level().getGameTime() < staggeredUntil;
    }

    public boolean isFrightened() {
        // Fear needs a source as well as a live window.
        return fearFrom != null && level().getGameTime() < fearUntil;
    }

    @Nullable public Vec3 fearFrom() { return fearFrom; }

    public long staggeredUntil() { return staggeredUntil; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // One controller named gremlow, with a 3-tick transition between animations.
        registrar.add(new AnimationController<>(this, "gremlow", 3, this::selectAnimation));
    }

    private PlayState selectAnimation(AnimationState<TitanEntity> state) {
        // Speed is chosen before the animation: 1.25 for emerge or the swarm action, 1.2 for
        // melee, otherwise normal.
        boolean fastTimeline = (isSwarmClone() && tickCount < EMERGE_LENGTH)
            || titanAction() == TitanAction.GREMLOW_SWARM;
        state.getController().setAnimationSpeed(fastTimeline ? MULTIPLY_ANIMATION_SPEED
            : titanAction() == TitanAction.MELEE ? BITE_SPEED : 1D);
        // Precedence: dying, recalling, emerging, charmed, staggered, attacking, then movement.
        if (isDeadOrDying()) return state.setAndContinue(IDLE);
        if (isRecalling()) return state.setAndContinue(isDefeatRecall() ? IDLE : IDLE);
        if (isSwarmClone() && tickCount < EMERGE_LENGTH) return state.setAndContinue(EMERGE);
        // Counts as moving when the animation state reports it or horizontal speed exceeds 0.01
        // blocks per tick (squared, 1.0E-4).
        boolean moving = state.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 1.0E-4D;
        byte charmedState = piedPipeState();
        // Any nonzero pied-pipe state plays the charmed loop; state 2 walks instead while moving.
        if (charmedState != 0) {
            return state.setAndContinue(charmedState == 2 && moving ? WALK : CHARMED);
        }
        // A staggered Gremlow that is moving plays the run.
        if (isStaggered()) return state.setAndContinue(moving ? RUN : STAGGER);
        TitanAction action = titanAction();
        if (action == TitanAction.GREMLOW_SWARM || action == TitanAction.MELEE) {
            // A new start tick restarts the one-shot animation, so back-to-back bites each play
            // from the beginning.
            if (actionStartTick() != animatedActionStart) {
                animatedActionStart = actionStartTick();
                state.getController().forceAnimationReset();
            }
            // Melee plays the bite; the swarm Special plays its burst.
            return state.setAndContinue(action == TitanAction.MELEE ? BITE : SWARM);
        }
        if (!moving) return state.setAndContinue(IDLE);
        // 0.0144 is 0.12 squared: above 0.12 blocks per tick horizontally it runs, otherwise it
        // walks.
        return state.setAndContinue(getDeltaMovement().horizontalDistanceSqr() > 0.0144D ? RUN : WALK);
    }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.SILVERFISH_AMBIENT; }
    /**
     * Copies make their ambient sound less often and, below, use quieter steps and a lower volume.
     */
    @Override public int getAmbientSoundInterval() { return isSwarmClone() ? 320 : 140; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.SILVERFISH_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.SILVERFISH_DEATH; }
    @Override protected void playStepSound(BlockPos position, BlockState block) {
        playSound(SoundEvents.SILVERFISH_STEP, isSwarmClone() ? 0.08F : 0.15F, 1);
    }
    @Override public float getVoicePitch() { return 0.75F + random.nextFloat() * 0.2F; }
    @Override protected float getSoundVolume() { return isSwarmClone() ? 0.35F : 0.6F; }
}
