/*
 * A talking spirit entity that never takes damage, ignores block collision and floats. A main-hand
 * right-click on the server turns it to face the player and passes the conversation to
 * AtlantisEvents.talkToSpirit. speak stores a tick count in synced entity data. The server counts
 * that value down each tick, and the client's animation controller plays SPEAK while it is above
 * zero. Clients also spawn glow particles around it. It is never saved with the chunk, so it keeps
 * no save data.
 */
package com.jalmerel.atlantis;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A floating, invulnerable spirit without physics or gravity. Right-clicking it turns it towards the player and
 * hands the conversation to {@link AtlantisEvents}.
 */
public final class AtlanteanSpiritEntity extends Entity implements GeoEntity {
    /** Server-driven speaking timer; the model plays its speaking animation while > 0. */
    private static final EntityDataAccessor<Integer> SPEAKING =
        SynchedEntityData.defineId(AtlanteanSpiritEntity.class, EntityDataSerializers.INT);

    /**
     * Both clips loop; the main controller switches between them using the synced timer.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.atlantean_spirit.idle");
    private static final RawAnimation SPEAK = RawAnimation.begin().thenLoop("animation.atlantean_spirit.speak");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public AtlanteanSpiritEntity(EntityType<? extends AtlanteanSpiritEntity> type, Level level) {
        super(type, level);
        // No block collision and no gravity, so it hovers where it is.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Play the speaking animation for the given number of ticks. */
    public void speak(int ticks) {
        // Replaces rather than adds: speak(40) during a running count of 10 restarts it at 40. The
        // value is synced to clients.
        this.entityData.set(SPEAKING, ticks);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // SPEAKING is the only value this class defines; it starts at 0, meaning idle.
        builder.define(SPEAKING, 0);
    }

    @Override
    public void tick() {
        super.tick();
        int speaking = this.entityData.get(SPEAKING);
        // Only the server counts down and clients just see the synced value, so speak(40) plays
        // for 40 ticks, about two seconds.
        if (!this.level().isClientSide && speaking > 0) this.entityData.set(SPEAKING, speaking - 1);
        // About one tick in four spawns a glow particle within the entity's width and up to 2.2
        // blocks above its feet, drifting slowly upward.
        if (this.level().isClientSide && this.random.nextInt(4) == 0) {
            this.level().addParticle(ParticleTypes.GLOW, this.getRandomX(0.6D), this.getY() + this.random.nextDouble() * 2.2D,
                this.getRandomZ(0.6D), 0.0D, 0.02D, 0.0D);
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Interaction fires once per hand; ignoring the off hand keeps one click from talking
        // twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // Turning and dialogue happen only on the server; the client only reports success.
        if (!this.level().isClientSide && player instanceof ServerPlayer sp) {
            lookAtPlayer(sp);
            AtlantisEvents.talkToSpirit(sp, this);
        }
        // Returns SUCCESS on the client, which swings the arm, and CONSUME on the server, so no
        // further interaction handling runs.
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    /** Turn body and head to face the player. */
    public void lookAtPlayer(Player player) {
        double dx = player.getX() - this.getX();
        double dz = player.getZ() - this.getZ();
        // atan2 gives the angle from the +x axis; subtracting 90 converts it to yaw, where 0 faces
        // +z. A player straight along +z (dx 0, dz 1) gives 90 - 90 = 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        this.setYRot(yaw);
        this.setYHeadRot(yaw);
    }

    @Override
    public boolean isPickable() {
        // Lets the player's ray trace hit it, which interact needs.
        return true;
    }

    /** Cannot be damaged. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isInvulnerable() {
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /** Nothing to save. */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Cross-fades over 6 ticks whenever the timer crosses zero.
        registrar.add(new AnimationController<>(this, "main", 6, state -> state.setAndContinue(
            this.entityData.get(SPEAKING) > 0 ? SPEAK : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
