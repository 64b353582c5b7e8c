package com.jalmerel.entity;

import com.jalmerel.registry.ModEntities;
import com.jalmerel.spell.FallProtection;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Water bubble that seals an entity inside and lifts it for a few seconds.
 *
 * Popping it (a hit, the occupant vanishing or dying, or the timer running out) frees the occupant and
 * grants them {@link FallProtection fall protection}.
 */
public final class BubbleEntity extends Entity {

    /** Total lifetime in ticks before the bubble pops on its own. */
    public static final int LIFETIME = 100;
    /** Maximum height above its starting point the bubble can rise. */
    public static final double MAX_LIFT = 3.5;

    /** Ticks for the bubble to glide up to full height. */
    private static final int RISE_TICKS = 14;
    /** Ticks a popped bubble lingers before the entity is removed. */
    private static final int POP_TICKS = 8;

    private static final EntityDataAccessor<Float> WIDTH =
            SynchedEntityData.defineId(BubbleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEIGHT =
            SynchedEntityData.defineId(BubbleEntity.class, EntityDataSerializers.FLOAT);
    /** Tick the bubble popped at, or -1 while still intact. Drives the pop animation. */
    private static final EntityDataAccessor<Integer> POPPED_AT =
            SynchedEntityData.defineId(BubbleEntity.class, EntityDataSerializers.INT);
    /** Direction from the bubble's centre toward whatever popped it. */
    private static final EntityDataAccessor<Vector3f> POP_DIR =
            SynchedEntityData.defineId(BubbleEntity.class, EntityDataSerializers.VECTOR3);

    private static final DustParticleOptions GATHER =
            new DustParticleOptions(new Vector3f(0.35F, 0.75F, 1.0F), 0.7F);

    /** Everyone currently caught in a bubble. */
    private static final Set<UUID> BUBBLED = ConcurrentHashMap.newKeySet();

    @Nullable
    private UUID occupantId;
    private boolean selfCast;
    /** Bubble base height at spawn, just below the occupant's feet; it rises from here. */
    private double startY;
    /** How far the bubble lifts over its life. Shortened at spawn if there's a ceiling overhead. */
    private double lift;
    /** Ticks alive, counted on the server only. */
    private int life;
    private boolean released;
    /** Client tickCount at which the synced pop arrived; the client times the pop from it. */
    private int clientPoppedAt;

    /** Pops the nearby bubble holding {@code entity}, if any. Returns whether one was popped. */
    public static boolean popAround(Entity entity) {
        // Only the set is checked first, so non-bubbled entities skip the world query; the 4-block
        // search must cover the bubble's offset from its occupant.
        if (BUBBLED.contains(entity.getUUID()) && entity.level() instanceof ServerLevel level) {
            for (BubbleEntity bubble : level.getEntitiesOfClass(BubbleEntity.class,
                    entity.getBoundingBox().inflate(4.0))) {
                if (entity.getUUID().equals(bubble.occupantId)) {
                    bubble.pop(true);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /** Returns {@code true} when the given entity is currently trapped inside a bubble. */
    public static boolean isBubbled(Entity entity) {
        return BUBBLED.contains(entity.getUUID());
    }

    public BubbleEntity(EntityType<? extends BubbleEntity> type, Level level) {
        super(type, level);
        // The bubble is moved only by setPos in tick and ignores block collision.
        this.noPhysics = true;
    }

    /** Seals {@code target} inside a freshly spawned bubble. Returns whether the bubble entered the world. */
    public static boolean spawn(ServerLevel level, Entity target, boolean selfCast) {
        BubbleEntity bubble = ModEntities.BUBBLE.get().create(level);
        if (bubble == null) {
            return false;
        }

        // Pads the occupant's box by 1.0 wide and 0.8 tall, never below 1.4 either way; a 0.6 by
        // 1.8 player gets a 1.6 by 2.6 bubble, matching the synced defaults.
        bubble.setSize(Math.max(1.4F, target.getBbWidth() + 1.0F), Math.max(1.4F, target.getBbHeight() + 0.8F));
        bubble.occupantId = target.getUUID();
        bubble.selfCast = selfCast;
        bubble.startY = target.getY() - 0.4;
        bubble.lift = freeLift(level, target);
        bubble.moveTo(target.getX(), bubble.startY, target.getZ(), 0.0f, 0.0f);

        // Heavy slowdown for the bubble's lifetime; removed again on release.
        if (target instanceof LivingEntity living) {
            // Lasts 10 ticks past LIFETIME so it covers the whole hold; release removes it early
            // only if it still matches this amplifier and duration bound.
            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, LIFETIME + 10, 5, false, false, true));
        }

        level.playSound(null, target.getX(), target.getY() + 1.0, target.getZ(),
                SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, SoundSource.PLAYERS, 0.9f, 1.2f);

        // The occupant is tracked only once the bubble is in the world, so a failed add leaves no
        // stale entry in BUBBLED.
        boolean added = level.addFreshEntity(bubble);
        if (added) {
            BUBBLED.add(target.getUUID());
        }
        return added;
    }

    /**
     * Height {@code target} can rise, in quarter-block steps up to {@link #MAX_LIFT}, before a ceiling
     * blocks the bubble.
     */
    private static double freeLift(ServerLevel level, Entity target) {
        AABB box = target.getBoundingBox();
        double clear = 0.0;
        // The epsilon lets the last 3.5 step pass despite float drift from repeated 0.25
        // additions; the result is 0, 0.25 ... 3.5, and 0 means a ceiling sits right overhead.
        for (double h = 0.25; h <= MAX_LIFT + 1.0E-6; h += 0.25) {
            // Each probe is 0.3 above the step, so a step counts only if the occupant's box fits
            // 0.3 higher than that lift.
            if (!level.noCollision(target, box.move(0.0, h + 0.3, 0.0))) {
                break;
            }
            clear = h;
        }
        return clear;
    }

    private void setSize(float width, float height) {
        this.entityData.set(WIDTH, width);
        this.entityData.set(HEIGHT, height);
        this.refreshDimensions();
    }

    public float bubbleWidth() {
        return this.entityData.get(WIDTH);
    }

    public float bubbleHeight() {
        return this.entityData.get(HEIGHT);
    }

    /** Server tick the bubble popped at (synced), or -1 while intact. */
    public int poppedAt() {
        return this.entityData.get(POPPED_AT);
    }

    public int clientPoppedAt() {
        return this.clientPoppedAt;
    }

    public boolean isPopped() {
        return poppedAt() >= 0;
    }

    public Vector3f popDirection() {
        return this.entityData.get(POP_DIR);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(WIDTH, 1.6F);
        builder.define(HEIGHT, 2.6F);
        builder.define(POPPED_AT, -1);
        builder.define(POP_DIR, new Vector3f(0.0f, 1.0f, 0.0f));
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (WIDTH.equals(key) || HEIGHT.equals(key)) {
            this.refreshDimensions();
        }
        // The client records its own tickCount when the pop arrives, because server and client
        // tick counts differ.
        if (POPPED_AT.equals(key) && this.level().isClientSide) {
            this.clientPoppedAt = this.tickCount;
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.scalable(bubbleWidth(), bubbleHeight());
    }

    @Nullable
    private Entity occupant() {
        // Resolves by UUID each call and only on the server; on the client this is always null.
        return this.occupantId != null && this.level() instanceof ServerLevel level
                ? level.getEntity(this.occupantId) : null;
    }

    @Override
    public void tick() {
        super.tick();

        if (this.level().isClientSide) {
            // Gather a thin crackle of bubbles as it forms; stops the moment it pops.
            if (this.tickCount <= 4 && !isPopped()) {
                float width = bubbleWidth();
                float height = bubbleHeight();
                for (int i = 0; i < 3; i++) {
                    double theta = this.random.nextDouble() * Math.PI * 2.0;
                    double r = width * 0.9;
                    double x = this.getX() + Math.cos(theta) * r;
                    double z = this.getZ() + Math.sin(theta) * r;
                    double y = this.getY() + this.random.nextDouble() * height;
                    this.level().addParticle(GATHER, x, y, z,
                            (this.getX() - x) * 0.15, 0.0, (this.getZ() - z) * 0.15);
                }
            }
            return;
        }

        if (isPopped()) {
            // Popped bubbles linger POP_TICKS ticks so clients can play the shatter before
            // removal.
            if (this.tickCount - poppedAt() > POP_TICKS) {
                this.discard();
            }
            return;
        }

        Entity occupant = occupant();
        // Any lost occupant pops the bubble so BUBBLED is cleared and effects are lifted promptly.
        if (occupant == null || occupant.isRemoved() || (occupant instanceof LivingEntity living && !living.isAlive())) {
            pop(false);
            return;
        }

        // life counts only intact server ticks, separate from tickCount, so rise timing starts at
        // zero regardless of pops.
        this.life++;
        if (this.life >= LIFETIME) {
            pop(false);
            return;
        }

        // Glide up with an ease-out, bob gently once risen, and hold the occupant at the bubble's station.
        double t = Mth.clamp(this.life / (double) RISE_TICKS, 0.0, 1.0);
        // Cubic ease-out: at life 7 of 14, t is 0.5 and eased is 0.875, so most of the rise
        // happens early.
        double eased = 1.0 - Math.pow(1.0 - t, 3.0);
        // Bob starts at zero phase once fully risen, so height has no jump at tick 14; amplitude
        // is 0.1 blocks.
        double bob = t >= 1.0 ? Math.sin((this.life - RISE_TICKS) * 0.12) * 0.1 : 0.0;
        double bubbleY = this.startY + this.lift * eased + bob;

        this.setPos(this.getX(), bubbleY, this.getZ());
        // The occupant is held 0.4 above the bubble base, undoing the 0.4 drop applied to startY
        // at spawn.
        double stationY = bubbleY + 0.4;

        occupant.resetFallDistance();
        if (occupant instanceof ServerPlayer player) {
            // Players are steered by velocity; hurtMarked sends it to their client.
            double dy = Mth.clamp((stationY - player.getY()) * 0.5, -0.5, 0.5);
            player.setDeltaMovement(
                    Mth.clamp((this.getX() - player.getX()) * 0.35, -0.3, 0.3),
                    dy,
                    Mth.clamp((this.getZ() - player.getZ()) * 0.35, -0.3, 0.3));
            // Without this flag the server-side velocity would not reach the player's client,
            // which owns player movement.
            player.hurtMarked = true;
        } else {
            // Non-players are pinned by position each tick; zeroing velocity and stopping
            // navigation keeps them from drifting out between ticks.
            occupant.setPos(this.getX(), stationY, this.getZ());
            occupant.setDeltaMovement(Vec3.ZERO);
            if (occupant instanceof Mob mob) {
                mob.getNavigation().stop();
            }
        }
    }

    /** Marks the bubble popped, releases the occupant and plays the pop sound. */
    public void pop(boolean ejectFromHit) {
        // Guard keeps POPPED_AT at the first pop tick; later calls or client calls do nothing.
        if (isPopped() || this.level().isClientSide) {
            return;
        }
        // Set before release so isPopped is already true while the occupant is being freed.
        this.entityData.set(POPPED_AT, this.tickCount);
        release();
        this.level().playSound(null, this.getX(), this.getY() + bubbleHeight() * 0.5, this.getZ(),
                SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS, ejectFromHit ? 1.2f : 0.8f,
                ejectFromHit ? 0.9f : 1.2f);
    }

    /** Frees the occupant once: stops tracking them, lifts the slowdown and grants fall protection. */
    private void release() {
        // release can be reached from both pop and remove; the flag makes the second call a no-op
        // so fall protection is granted once.
        if (this.released) {
            return;
        }
        this.released = true;
        if (this.occupantId != null) {
            // Removed even if the occupant is no longer loaded, so the UUID cannot stay bubbled
            // forever.
            BUBBLED.remove(this.occupantId);
        }

        Entity occupant = occupant();
        if (occupant instanceof LivingEntity living) {
            // Remove the slowdown applied at spawn, if it still looks like ours.
            MobEffectInstance slow = living.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
            // Another slowness effect that is stronger, weaker or longer than the one applied at
            // spawn is left in place.
            if (slow != null && slow.getAmplifier() == 5 && slow.getDuration() <= LIFETIME + 10) {
                living.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            }
            FallProtection.grant(living, 40, false);
        } else if (occupant instanceof ItemEntity item) {
            item.setDeltaMovement(Vec3.ZERO);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide || isPopped()) {
            return false;
        }
        // Only damage caused by an entity pops it, so falling, drowning, burning and the like can't.
        // Unless the bubble was self-cast, the occupant's own hits don't pop it either.
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        // Damage with no causing entity returns false and leaves the bubble intact.
        if (attacker == null && direct == null) {
            return false;
        }
        Entity occupant = occupant();
        if (!this.selfCast && occupant != null && (attacker == occupant || direct == occupant)) {
            return false;
        }

        // Record the direction toward whatever hit it for the shatter animation.
        Vec3 sourcePos = source.getSourcePosition();
        if (sourcePos == null) {
            // Falls back to the projectile or other direct entity first, then the attacker, when
            // the source has no position.
            sourcePos = (direct != null ? direct : attacker).position();
        }
        Vec3 dir = sourcePos.subtract(this.getX(), this.getY() + bubbleHeight() * 0.5, this.getZ());
        // A hit from essentially the bubble's centre cannot be normalized, so POP_DIR keeps its
        // previous value, upward by default.
        if (dir.lengthSqr() > 1.0e-4) {
            dir = dir.normalize();
            this.entityData.set(POP_DIR, new Vector3f((float) dir.x, (float) dir.y, (float) dir.z));
        }
        pop(true);
        return true;
    }

    @Override
    public void remove(RemovalReason reason) {
        // Covers discards and unloads that bypass pop, so the occupant is still freed on the
        // server.
        if (!this.level().isClientSide) {
            release();
        }
        super.remove(reason);
    }

    // Only intact bubbles can be hit.
    @Override
    public boolean isPickable() {
        return !isPopped();
    }

    // Only intact bubbles can be attacked.
    public boolean isAttackable() {
        return !isPopped();
    }

    // Never pushed by other entities.
    @Override
    public boolean isPushable() {
        return false;
    }

    // Nothing collides with the bubble.
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Bubbles are never written to disk, which is why the save methods below are empty and the
        // BUBBLED set needs no restore.
        return false;
    }

    public boolean isNoGravity() {
        return true;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
