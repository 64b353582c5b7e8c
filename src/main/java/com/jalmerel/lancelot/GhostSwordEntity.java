/*
 * The sword is a projectile that moves itself each tick instead of relying on physics. Each tick
 * it ray-casts along its velocity, lets the server resolve any hit, then steps its position and
 * re-aims yaw and pitch along the motion. A block hit pins it just short of the surface and sets
 * the synced STUCK flag, which halts movement and switches the animation; an entity hit deals
 * damage and knockback and removes it. Server-side counters fade it after more than 60 ticks of
 * flight or 40 ticks stuck, and it is never written to disk.
 */
package com.jalmerel.lancelot;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Spectral sword projectile — flies straight, can stick in terrain, and fades after a short time. */
public final class GhostSwordEntity extends Projectile implements GeoEntity {

    /**
     * Synced so clients also stop stepping the sword and switch to the stuck animation; only
     * onHitBlock sets it.
     */
    private static final EntityDataAccessor<Boolean> STUCK =
            SynchedEntityData.defineId(GhostSwordEntity.class, EntityDataSerializers.BOOLEAN);

    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.lan_ghost_sword.fly");
    private static final RawAnimation STUCK_ANIM = RawAnimation.begin().thenLoop("animation.lan_ghost_sword.stuck");
    private static final Vector3f GLOW = new Vector3f(0.35f, 1.0f, 0.55f);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Both counters advance only on the server and are not saved.
     */
    private int life;
    private int stuckTicks;

    public GhostSwordEntity(EntityType<? extends GhostSwordEntity> type, Level level) {
        super(type, level);
        // Collision is left to the ray cast in tick, which moves the position directly with
        // setPos.
        this.noPhysics = true;
    }

    public boolean stuck() {
        return this.entityData.get(STUCK);
    }

    /** Flight is driven manually in {@code tick}; {@code launch} just sets the start velocity and facing. */
    public void launch(Vec3 velocity) {
        setDeltaMovement(velocity);
        face(velocity);
        // face stores the old rotation as the previous one; overwriting it with the new rotation
        // keeps the first rendered frame from interpolating from the spawn rotation.
        this.yRotO = getYRot();
        this.xRotO = getXRot();
    }

    private void face(Vec3 velocity) {
        // A near-zero velocity has no direction, so the last facing is kept; a stuck sword with
        // zero velocity keeps its angle.
        if (velocity.lengthSqr() < 1.0e-6) {
            return;
        }
        // Converts to Minecraft yaw, where 0 faces +Z: velocity (0,0,1) gives atan2 = 90, minus 90
        // = 0; velocity (1,0,0) gives -90, facing +X.
        float yaw = (float) (Math.atan2(velocity.z, velocity.x) * (180.0 / Math.PI)) - 90.0f;
        // Negated so rising motion gives negative pitch: velocity (1,1,0) gives -45, pointing
        // upward.
        float pitch = (float) (-Math.atan2(velocity.y, Math.sqrt(velocity.horizontalDistanceSqr()))
                * (180.0 / Math.PI));
        this.yRotO = getYRot();
        this.xRotO = getXRot();
        setYRot(yaw);
        setXRot(pitch);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STUCK, false);
    }

    @Override
    public void tick() {
        super.tick();
        if (stuck()) {
            // A stuck sword neither moves nor leaves a trail; only the server counts down and
            // removes it.
            if (!level().isClientSide && ++stuckTicks >= 40) {
                fade();
            }
            return;
        }
        if (!level().isClientSide && ++life > 60) {
            fade();
            return;
        }

        // Casts from the current position along the full velocity, skipping entities rejected by
        // canHitEntity.
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) {
            if (!level().isClientSide) {
                // Dispatches to onHitEntity or onHitBlock below, so damage and sticking happen
                // only on the server.
                hitTargetOrDeflectSelf(hit);
            } else if (hit.getType() == HitResult.Type.BLOCK) {
                // Stopping here keeps the client from stepping through the wall before the synced
                // STUCK flag arrives.
                return; // client waits out the server's verdict
            }
        }
        // A hit may have discarded or stuck the sword this tick; stepping on would carry it past
        // the hit point.
        if (isRemoved() || stuck()) {
            return;
        }

        Vec3 velocity = getDeltaMovement();
        setPos(getX() + velocity.x, getY() + velocity.y, getZ() + velocity.z);
        face(velocity);

        if (level().isClientSide) {
            level().addParticle(new DustParticleOptions(GLOW, 1.0f), getX(), getY(), getZ(), 0, 0, 0);
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Other ghost swords and ghosts are excluded, so a volley does not collide with itself or
        // its allies.
        return super.canHitEntity(target)
                && !(target instanceof LancelotGhostEntity) && !(target instanceof GhostSwordEntity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        Entity owner = getOwner();
        // Knockback and sound follow only if hurt accepts the 9 damage, which is credited to the
        // owner.
        if (target instanceof LivingEntity living
                && living.hurt(damageSources().thrown(this, owner), 9.0f)) {
            // Flattens velocity to a horizontal unit direction, then adds a 0.3 upward lift.
            Vec3 shove = getDeltaMovement().multiply(1, 0, 1).normalize().scale(1.0);
            living.setDeltaMovement(living.getDeltaMovement().add(shove.x, 0.3, shove.z));
            // Marks the target so its new velocity is sent to clients.
            living.hurtMarked = true;
            level().playSound(null, blockPosition(), SoundEvents.TRIDENT_HIT, SoundSource.HOSTILE, 1.0f, 0.7f);
        }
        // The sword vanishes even when the target is not living or takes no damage.
        fade();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        Vec3 at = result.getLocation();
        // Backs up 0.25 along the travel direction: flying +X and hitting at x = 10.0 leaves it at
        // x = 9.75, just outside the surface.
        Vec3 back = getDeltaMovement().normalize().scale(0.25);
        setPos(at.x - back.x, at.y - back.y, at.z - back.z);
        setDeltaMovement(Vec3.ZERO);
        // From the next tick, tick takes the stuck branch and starts stuckTicks.
        this.entityData.set(STUCK, true);
        level().playSound(null, blockPosition(), SoundEvents.TRIDENT_HIT_GROUND, SoundSource.HOSTILE, 1.0f, 0.6f);
    }

    private void fade() {
        if (level() instanceof ServerLevel world) {
            // Particles are sent only from the server, but discard runs on either side.
            world.sendParticles(new DustParticleOptions(GLOW, 1.2f), getX(), getY(), getZ(), 20, 0.3, 0.3, 0.3, 0);
            world.sendParticles(ParticleTypes.SOUL, getX(), getY(), getZ(), 4, 0.2, 0.2, 0.2, 0.02);
        }
        discard();
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Each frame, the controller picks the stuck or fly loop from the synced flag, with no
        // transition ticks.
        controllers.add(new AnimationController<>(this, "main", 0,
                state -> state.setAndContinue(stuck() ? STUCK_ANIM : FLY)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
