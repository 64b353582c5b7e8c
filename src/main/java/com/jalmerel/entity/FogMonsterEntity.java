package com.jalmerel.entity;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.Level;

/**
 * The Fog Monster spell's summon: a monster of magical fog that fights for its caster for 30
 * seconds. It takes on whoever hurts the caster or is hurt by them, follows the caster otherwise,
 * and dissolves when its time is up or the caster is gone.
 */
public final class FogMonsterEntity extends PathfinderMob {
    /** Lifetime in ticks; 600 is 30 seconds. */
    public static final int LIFETIME = 600;
    /** Farther than this from the caster, with nothing to fight, it walks back. */
    private static final double FOLLOW_DISTANCE = 6.0D;

    /**
     * With no owner it dissolves on its next server tick, so setOwner must be called right after
     * creating it.
     */
    @Nullable
    private LivingEntity owner;

    public FogMonsterEntity(EntityType<? extends FogMonsterEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.ATTACK_DAMAGE, 5.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FOLLOW_RANGE, 24.0D);
    }

    public void setOwner(@Nullable LivingEntity owner) {
        this.owner = owner;
    }

    @Nullable
    public LivingEntity owner() {
        return owner;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Runs after FloatGoal. The chase is 1.2 times walking speed, and the true flag keeps it
        // chasing a target it cannot see.
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.2D, true));
    }

    @Override
    public void tick() {
        super.tick();
        // Lifetime, targeting and dissolving are decided only on the server.
        if (level().isClientSide) {
            return;
        }
        // An owner who dies, is removed or changes dimension ends the summon as surely as its
        // 600-tick lifetime does.
        if (tickCount > LIFETIME || owner == null || !owner.isAlive() || owner.level() != level()) {
            dissolve();
            return;
        }
        LivingEntity target = getTarget();
        // Keeps its current fight. It only picks again when the target is gone, dead, or has
        // become an ally.
        if (target == null || !target.isAlive() || isAlliedTo(target)) {
            // pickTarget may return null, which leaves it free to follow the caster.
            setTarget(pickTarget());
        }
        // Compared squared, so 6 blocks is a limit of 36.
        if (getTarget() == null && distanceToSqr(owner) > FOLLOW_DISTANCE * FOLLOW_DISTANCE) {
            getNavigation().moveTo(owner, 1.1D);
        }
    }

    /** Whoever last hurt the caster, else whoever the caster last hurt. */
    @Nullable
    private LivingEntity pickTarget() {
        // owner is non-null here, because tick dissolves and returns before calling this when it
        // is null.
        LivingEntity attacker = owner.getLastHurtByMob();
        if (attacker != null && attacker.isAlive() && !isAlliedTo(attacker)) {
            return attacker;
        }
        LivingEntity victim = owner.getLastHurtMob();
        return victim != null && victim.isAlive() && !isAlliedTo(victim) ? victim : null;
    }

    private void dissolve() {
        // The cloud burst is 20 particles spread around the body.
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 1.0D, getZ(), 20, 0.4D, 0.8D, 0.4D, 0.02D);
        }
        discard();
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Allies are itself, the caster, and whoever the caster counts as allied. With no owner,
        // only itself and the inherited alliances count.
        return other == this || other == owner || owner != null && owner.isAlliedTo(other) || super.isAlliedTo(other);
    }

    @Override
    protected boolean shouldDropLoot() {
        // A summon leaves no loot.
        return false;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // Takes no fall damage.
        return false;
    }
}
