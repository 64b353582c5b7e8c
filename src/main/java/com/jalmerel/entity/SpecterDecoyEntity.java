/*
 * Runs a short-lived decoy mob with 1 health that wanders at random and carries a source entity's
 * UUID and network id in synced data. It vanishes in a cloud of particles once its lifetime passes
 * or the first time it is damaged, and it deals no damage, drops no loot, takes no fall damage,
 * cannot be pushed and is never saved.
 */
package com.jalmerel.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.level.Level;

public final class SpecterDecoyEntity extends PathfinderMob {
    /**
     * Lifetime in ticks, checked against tickCount; 200 ticks is ten seconds at 20 ticks per
     * second.
     */
    public static final int LIFETIME = 200;
    private static final EntityDataAccessor<Optional<UUID>> SOURCE = SynchedEntityData.defineId(SpecterDecoyEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Network id of the source; -1 means no source was set.
     */
    private static final EntityDataAccessor<Integer> SOURCE_ID = SynchedEntityData.defineId(SpecterDecoyEntity.class, EntityDataSerializers.INT);

    public SpecterDecoyEntity(EntityType<? extends SpecterDecoyEntity> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 1.0D).add(Attributes.MOVEMENT_SPEED, 0.28D);
    }

    /**
     * Writes both the UUID and the id, so readers can use either one.
     */
    public void setSource(LivingEntity source) {
        entityData.set(SOURCE, Optional.of(source.getUUID()));
        entityData.set(SOURCE_ID, source.getId());
    }

    public Optional<UUID> sourceUuid() { return entityData.get(SOURCE); }

    public int sourceId() { return entityData.get(SOURCE_ID); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SOURCE, Optional.empty());
        builder.define(SOURCE_ID, -1);
    }

    @Override
    protected void registerGoals() {
        // Random wandering with an interval of 1, so the decoy starts a new stroll at nearly every
        // chance.
        this.goalSelector.addGoal(1, new RandomStrollGoal(this, 1.0D, 1));
    }

    @Override
    public void tick() {
        super.tick();
        // Runs only on the server, where discard removes the decoy for everyone.
        if (!level().isClientSide && tickCount > LIFETIME) vanish();
    }

    private void vanish() {
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 1.0D, getZ(), 14, 0.3D, 0.5D, 0.3D, 0.02D);
        }
        discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any damage dispels the decoy, and returning false means the hit is not counted as
        // landing.
        if (!level().isClientSide) vanish();
        return false;
    }

    @Override
    public boolean doHurtTarget(Entity target) { return false; }

    @Override
    protected boolean shouldDropLoot() { return false; }

    /**
     * Not written to the world save, so a decoy never survives an unload.
     */
    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) { return false; }

    @Override
    public boolean isPushable() { return false; }
}
