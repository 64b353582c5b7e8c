package com.jalmerel.entity;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.spell.catalog.BuffManager;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.gaze.Petrification;
import com.jalmerel.titan.ymir.YmirArmy;

import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class TitanEntity extends TamableAnimal implements GeoEntity, PlayerRideableJumping
{
    private static final EntityDataAccessor<Boolean> RECALLING = SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> RECALL_START_TICK = SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Boolean> GAREON_LIMITED_INVISIBILITY = SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ANUBIAN_SUBDIVISION_ACTIVE = SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ANTEDELUVIAN_VAPOREAL = SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.BOOLEAN);

    private final TitanDefinition definition;
    private long ymirSummonReadyAt;

    public boolean isRecalling()
    {
        return this.entityData.get(RECALLING);
    }

    public int recallStartTick()
    {
        return this.entityData.get(RECALL_START_TICK);
    }

    /** 0..1 progress of the recall; 0 when not recalling. */
    public float recallProgress(float partialTicks)
    {
        if (!isRecalling()) return 0;
        // Ticks since the recall began, plus the render fraction so the value moves smoothly
        // between ticks. A recall finishes after 36 ticks; at 18 ticks in, the progress is 0.5.
        float t = tickCount - recallStartTick() + partialTicks;
        // The clamp keeps the value between 0 and 1, even if the start tick is later than
        // tickCount or the titan stays past 36 ticks.
        return Mth.clamp(t / 36.0F, 0, 1);
    }

    @Override
    public boolean isBlocking()
    {
        return titanAction() == TitanAction.BLOCK;
    }

    public boolean isLimitedInvisibilityActive()
    {
        return definition == TitanDefinition.GAREON && this.entityData.get(GAREON_LIMITED_INVISIBILITY);
    }

    public void breakLimitedInvisibility()
    {
        // This runs only on the server for a Gareon that is currently invisible. The ambush event
        // fires before the flag is cleared, so it still sees the titan as invisible.
        if (this.level().isClientSide || definition != TitanDefinition.GAREON || !isLimitedInvisibilityActive()) return;
        com.jalmerel.titan.bond.BondingEvents.ambushStarted(this);
        this.entityData.set(GAREON_LIMITED_INVISIBILITY, false);
    }

    private void tickLimitedInvisibility()
    {
        if (definition != TitanDefinition.GAREON || this.level().isClientSide) return;
        // Invisibility comes back only when the titan is idle and has no target. If it is already
        // active, the method returns early so the trackers are not cleared every tick.
        if (isLimitedInvisibilityActive() || getTarget() != null || titanAction() != TitanAction.IDLE) return;
        this.entityData.set(GAREON_LIMITED_INVISIBILITY, true);
        clearLimitedInvisibilityTrackers();
    }

    private void clearLimitedInvisibilityTrackers()
    {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        LivingEntity owner = getOwner();
        // Mobs within 64 blocks that are targeting this titan lose their target. The owner is
        // skipped, so a mob owner keeps its target.
        for (Mob mob : serverLevel.getEntitiesOfClass(Mob.class, getBoundingBox().inflate(64),
                mob -> mob != owner && mob.getTarget() == this))
        {
            mob.setTarget(null);
        }
    }

    @Override
    public boolean isInvisible()
    {
        return isLimitedInvisibilityActive() || super.isInvisible();
    }

    @Override
    public boolean isInvisibleTo(Player observer)
    {
        UUID ownerId = getOwnerUUID();
        // While Gareon is invisible, its owner can still see it. Every other player gets the
        // default invisibility check.
        if (isLimitedInvisibilityActive() && observer != null && ownerId != null && ownerId.equals(observer.getUUID()))
        {
            return false;
        }
        return super.isInvisibleTo(observer);
    }

    @Override
    public boolean canBeSeenAsEnemy()
    {
        return !isLimitedInvisibilityActive() && super.canBeSeenAsEnemy();
    }

    @Override
    public boolean displayFireAnimation()
    {
        return !isLimitedInvisibilityActive() && super.displayFireAnimation();
    }

    public boolean isVaporealActive()
    {
        return definition == TitanDefinition.ANTEDELUVIAN && this.entityData.get(ANTEDELUVIAN_VAPOREAL);
    }

    public void setVaporealActive(boolean active)
    {
        if (definition != TitanDefinition.ANTEDELUVIAN || this.level().isClientSide) return;
        // The synced value is written only when it changes, so an unchanged value is never sent
        // again.
        if (this.entityData.get(ANTEDELUVIAN_VAPOREAL) != active)
        {
            this.entityData.set(ANTEDELUVIAN_VAPOREAL, active);
        }
    }

    @Override
    public boolean isPushable()
    {
        return !isVaporealActive() && super.isPushable();
    }

    @Override
    public boolean canBeCollidedWith()
    {
        return !isVaporealActive() && super.canBeCollidedWith();
    }

    @Override
    public void push(Entity entity)
    {
        if (!isVaporealActive()) super.push(entity);
    }

    public boolean isSubdivisionActive()
    {
        return definition == TitanDefinition.ANUBIAN && this.entityData.get(ANUBIAN_SUBDIVISION_ACTIVE);
    }

    public boolean tryBlockWithSubdivision(DamageSource source, float amount)
    {
        if (this.level().isClientSide || definition != TitanDefinition.ANUBIAN) return false;
        // Damage of zero or less, damage during a recall and damage that bypasses invulnerability
        // are never blocked. These hits go through to normal damage handling.
        if (amount <= 0 || isRecalling() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        LivingEntity attacker = resolveSubdivisionAttacker(source);
        if (!isValidSubdivisionCounterTarget(attacker)) return false;
        long gameTime = this.level().getGameTime();
        // A hit during the current defense window is absorbed. It does not restart the window or
        // change the stored attacker.
        if (subdivisionTiming.isDefending(gameTime)) return true;
        // If the flag is still set but the window has run out, the earlier defense is ended first,
        // so the counter goes to its attacker before a new one is stored.
        if (isSubdivisionActive()) finishSubdivisionDefense();
        // The window lasts 60 to 100 ticks. When powerbonded it is cut to 70%, with a floor of 30;
        // for example, 100 becomes 70 and 60 becomes 42.
        int defenseLength = 60 + this.getRandom().nextInt(41);
        if (isPowerbonded()) defenseLength = Math.max(30, Math.round(defenseLength * 0.7f));
        // If the timing object refuses to start a new window, the hit goes through and nothing is
        // stored.
        if (!subdivisionTiming.tryActivate(gameTime, defenseLength)) return false;
        subdivisionAttacker = attacker;
        this.entityData.set(ANUBIAN_SUBDIVISION_ACTIVE, true);
        return true;
    }

    private void tickSubdivision()
    {
        if (definition != TitanDefinition.ANUBIAN) return;
        if (isSubdivisionActive() && !subdivisionTiming.isDefending(this.level().getGameTime()))
        {
            finishSubdivisionDefense();
        }
    }

    private void finishSubdivisionDefense()
    {
        this.entityData.set(ANUBIAN_SUBDIVISION_ACTIVE, false);
        LivingEntity attacker = subdivisionAttacker;
        subdivisionAttacker = null;
        // The attacker is cleared either way. A counter is queued only if the attacker is still a
        // valid target when the defense ends.
        if (isRecalling() || !isValidSubdivisionCounterTarget(attacker)) return;
        setTarget(attacker);
        pendingSubdivisionCounter = attacker;
    }

    @Nullable
    public LivingEntity consumeSubdivisionCounterTarget()
    {
        // This reads and clears the counter target in one call, so the counter is consumed at most
        // once.
        LivingEntity target = pendingSubdivisionCounter;
        pendingSubdivisionCounter = null;
        return target;
    }

    public boolean performScaledTitanAttack(LivingEntity target, double bonusDamage)
    {
        return performScaledAttack(target, bonusDamage);
    }

    /** Draws a line of flame from Anubian's arms to the target. */
    public void playAnubianArmFlames(LivingEntity target)
    {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        Vec3 forward = getLookAngle();
        Vec3 flatForward = new Vec3(forward.x, 0, forward.z);
        // When looking almost straight up or down, the flat direction would be close to zero. In
        // that case +Z is used instead of normalizing a near-zero vector.
        if (flatForward.lengthSqr() < 1.0E-4) flatForward = new Vec3(0, 0, 1);
        else flatForward = flatForward.normalize();
        // This is the sideways vector, at a right angle to forward in the horizontal plane. It
        // places each arm 34% of the body width from the center.
        Vec3 horizontal = new Vec3(-flatForward.z, 0, flatForward.x).scale(this.getBbWidth() * 0.34);
        Vec3 chest = position().add(0, getBbHeight() * 0.55, 0);
        Vec3 targetChest = target.position().add(0, target.getBbHeight() * 0.55, 0);
        for (double side : new double[] { -1, 1 })
        {
            Vec3 start = chest.add(horizontal.scale(side)).add(flatForward.scale(0.4));
            Vec3 delta = targetChest.subtract(start);
            // There are 21 points from each arm to the target's chest, both ends included. Every
            // third point also gets a small flame.
            for (int i = 0; i <= 20; i++)
            {
                Vec3 point = start.add(delta.scale(i / 20.0));
                serverLevel.sendParticles(ParticleTypes.FLAME, point.x, point.y, point.z, 1, 0.05, 0.05, 0.05, 0.01);
                if (i % 3 == 0)
                {
                    serverLevel.sendParticles(ParticleTypes.SMALL_FLAME, point.x, point.y, point.z, 1, 0.08, 0.08, 0.08, 0.0);
                }
            }
        }
        serverLevel.sendParticles(ParticleTypes.LAVA, targetChest.x, targetChest.y, targetChest.z, 4, 0.25, 0.25, 0.25, 0.0);
        playSound(SoundEvents.FIRECHARGE_USE, 1.3f, 0.7f);
    }

    @Nullable
    private LivingEntity resolveSubdivisionAttacker(DamageSource source)
    {
        // The credited source (the owner of a projectile) is preferred, and the direct entity is
        // the fallback. A shot from a living shooter is countered at the shooter.
        LivingEntity attacker = resolveLivingOwner(source.getEntity());
        if (attacker != null) return attacker;
        return resolveLivingOwner(source.getDirectEntity());
    }

    @Nullable
    private static LivingEntity resolveLivingOwner(@Nullable Entity entity)
    {
        if (entity instanceof LivingEntity living) return living;
        // For a traceable entity such as a projectile, its living owner is used as the attacker.
        if (entity instanceof TraceableEntity traceable && traceable.getOwner() instanceof LivingEntity owner) return owner;
        return null;
    }

    private boolean isValidSubdivisionCounterTarget(@Nullable LivingEntity candidate)
    {
        return candidate != null && candidate != this && candidate.isAlive() && !candidate.isRemoved()
                && candidate.level() == this.level()
                && candidate != getCombatOwner()
                && !isAlliedTo(candidate)
                && !candidate.isAlliedTo(this)
                && canAttack(candidate);
    }

    private final java.util.Map<String, Integer> powerCooldowns = new java.util.HashMap<>();
    private int powerGuardTicks;
    private float powerEmpowerMultiplier;
    private int powerEmpowerTicks;
    private int powerHasteTicks;
    private int powerFeatherTicks;
    private final AnubianSubdivisionTiming subdivisionTiming = new AnubianSubdivisionTiming();
    @Nullable
    private LivingEntity subdivisionAttacker;
    @Nullable
    private LivingEntity pendingSubdivisionCounter;
    private boolean seekerRollActive;
    private double lindormRollDistance;
    private int activeRollOutTicks;
    private int activeRollTicks;
    private int activeRollCooldown;
    private final java.util.Map<UUID, Integer> activeRollHitTimers = new java.util.HashMap<>();
    private int activeRockCooldown;

    public boolean isPowerReady(String power)
    {
        // Powers with no entry count as ready. Entries are removed once they reach zero, so a
        // missing key means no cooldown.
        return powerCooldowns.getOrDefault(power, 0) <= 0;
    }

    public void setPowerCooldown(String power, int ticks)
    {
        // A cooldown of zero or less removes the entry instead of storing a value that is not
        // positive.
        if (ticks <= 0) powerCooldowns.remove(power);
        else powerCooldowns.put(power, ticks);
    }

    public boolean isPowerGuarded()
    {
        return powerGuardTicks > 0;
    }

    public void setPowerGuardTicks(int ticks)
    {
        powerGuardTicks = Math.max(0, ticks);
    }

    public boolean isPowerEmpowered()
    {
        return powerEmpowerMultiplier > 0 && powerEmpowerTicks > 0;
    }

    public void setPowerEmpower(float multiplier, int ticks)
    {
        powerEmpowerMultiplier = Math.max(0, multiplier);
        powerEmpowerTicks = Math.max(0, ticks);
    }

    public boolean isPowerHasted()
    {
        return powerHasteTicks > 0;
    }

    public void setPowerHasteTicks(int ticks)
    {
        powerHasteTicks = Math.max(0, ticks);
    }

    public double powerSpeedMultiplier()
    {
        return isPowerHasted() ? 1.6 : 1.0;
    }

    public boolean isPowerFeathered()
    {
        return powerFeatherTicks > 0;
    }

    public void setPowerFeatherTicks(int ticks)
    {
        powerFeatherTicks = Math.max(0, ticks);
    }

    private void tickPowers()
    {
        if (!powerCooldowns.isEmpty())
        {
            // Every cooldown is lowered by one each tick, and finished ones are removed in the
            // same pass.
            powerCooldowns.entrySet().removeIf(entry ->
            {
                entry.setValue(entry.getValue() - 1);
                return entry.getValue() <= 0;
            });
        }
        if (powerGuardTicks > 0)
        {
            powerGuardTicks--;
            // While the guard is active, particles appear every 10 ticks, and also on the tick it
            // runs out.
            if (powerGuardTicks % 10 == 0 && this.level() instanceof ServerLevel serverLevel)
            {
                Vec3 center = position().add(0, getBbHeight() * 0.55, 0);
                serverLevel.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z,
                        2, 0.4, 0.4, 0.4, 0.01);
            }
        }
        // When the empower timer reaches zero, the multiplier is reset, so isPowerEmpowered turns
        // false on both counts.
        if (powerEmpowerTicks > 0 && --powerEmpowerTicks <= 0) powerEmpowerMultiplier = 0;
        if (powerHasteTicks > 0) powerHasteTicks--;
        if (powerFeatherTicks > 0)
        {
            powerFeatherTicks--;
            // While feathered, fall distance is reset every tick, so landing causes no fall
            // damage.
            this.resetFallDistance();
        }
    }

    public void firePowerProjectile(com.jalmerel.spell.SpellDefinition spell, float damage, float velocity)
    {
        if (TitanControl.maintaining(this)) return;
        if (this.level().isClientSide) return;
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive()) return;
        if (!(this.level() instanceof ServerLevel level)) return;
        breakLimitedInvisibility();
        var projectile = com.jalmerel.spell.SpellEffects.spawnProjectile(level, this, spell,
                spell.projectileDamage() > 0 ? damage / spell.projectileDamage() : 1f);
        if (projectile == null) return;
        // The projectile is added to the world only if aiming succeeds. Otherwise it is dropped
        // and never spawned.
        if (com.jalmerel.spell.SpellEffects.aimAtTarget(projectile,
                position().add(0, getBbHeight() * 0.72, 0), target, velocity, 0.5f))
        {
            level.addFreshEntity(projectile);
        }
    }

    private static final ResourceLocation LINDORM_ROLL_STEP_MODIFIER = ResourceLocation.fromNamespaceAndPath("huntik", "lindorm_roll_step_height");

    private Vec3 activeRollDirection;

    public boolean isSeekerRollActive()
    {
        return definition == TitanDefinition.LINDORM && seekerRollActive;
    }

    public boolean isRolling()
    {
        return definition == TitanDefinition.LINDORM && (titanAction() == TitanAction.LINDORM_ROLL
                || titanAction() == TitanAction.LINDORM_CURL || titanAction() == TitanAction.LINDORM_UNCURL);
    }

    public void lindormRollStepAssist(boolean active)
    {
        // Turning off the step assist keeps the modifier while a seeker roll is active. That roll
        // removes it when it ends.
        if (active) applyLindormRollStepModifier();
        else if (!seekerRollActive) removeLindormRollStepModifier();
    }

    private void applyLindormRollStepModifier()
    {
        AttributeInstance step = getAttribute(Attributes.STEP_HEIGHT);
        // The modifier is added at most once, because adding the same id twice to an attribute is
        // not allowed.
        if (step != null && !step.hasModifier(LINDORM_ROLL_STEP_MODIFIER))
        {
            step.addTransientModifier(new AttributeModifier(
                    LINDORM_ROLL_STEP_MODIFIER, 1.0, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private void removeLindormRollStepModifier()
    {
        AttributeInstance step = getAttribute(Attributes.STEP_HEIGHT);
        if (step != null && step.hasModifier(LINDORM_ROLL_STEP_MODIFIER))
        {
            step.removeModifier(LINDORM_ROLL_STEP_MODIFIER);
        }
    }

    public boolean triggerActiveAbility(LivingEntity user, Vec3 direction)
    {
        if (TitanControl.controlled(this) || TitanControl.maintaining(this)) return false;
        if (Petrification.isPetrified(this)) return false;
        if (this.level().isClientSide || !this.isAlive() || isRecalling()) return false;
        if (BuffManager.hasFlag(this, BuffManager.Flag.SILENCED))
        {
            if (user instanceof Player player)
            {
                player.displayClientMessage(
                        Component.translatable("message.huntik.titan.sealed"), true);
            }
            return false;
        }

        if (definition == TitanDefinition.LINDORM)
        {
            // A new roll cannot start during the cooldown or while any roll, curl or uncurl
            // animation is still playing.
            if (activeRollCooldown > 0 || isRolling()) return false;
            Vec3 direction2d = new Vec3(direction.x, 0, direction.z);
            if (direction2d.lengthSqr() < 1.0E-4)
            {
                // With no usable horizontal direction, the roll goes where the titan faces. For
                // yaw 0 that is +Z.
                direction2d = new Vec3(-Math.sin(Math.toRadians(getYRot())), 0,
                        Math.cos(Math.toRadians(getYRot())));
            }
            activeRollDirection = direction2d.normalize();
            seekerRollActive = true;
            activeRollTicks = 28;
            activeRollOutTicks = 0;
            activeRollHitTimers.clear();
            // The roll direction is turned back into a yaw, so the body, head and movement all
            // line up with the roll.
            float rollYaw = (float) (Mth.atan2(-activeRollDirection.x, activeRollDirection.z)
                    * (180D / Math.PI));
            setYRot(rollYaw);
            setYHeadRot(rollYaw);
            setYBodyRot(rollYaw);
            setTitanAction(TitanAction.LINDORM_ROLL);
            setSprinting(true);
            getNavigation().stop();
            applyLindormRollStepModifier();
            this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.3f, 0.65f);
            return true;
        }

        if (definition == TitanDefinition.BRAHE)
        {
            if (activeRockCooldown > 0) return false;
            return triggerBraheRockBarrage(direction);
        }

        if (definition == TitanDefinition.KIPPERIN)
        {
            return false;
        }

        if (definition != TitanDefinition.YMIR) return false;
        long now = this.level().getGameTime();
        if (now < ymirSummonReadyAt)
        {
            if (user instanceof Player player)
            {
                // Seconds are rounded up, so 1 to 20 ticks left shows as 1 second.
                long secondsLeft = (ymirSummonReadyAt - now + 19) / 20;
                player.displayClientMessage(Component.translatable(
                        "message.huntik.ymir.summon_cooldown", secondsLeft), true);
            }
            return false;
        }
        // If no ground or air soldiers are missing, the army is full and nothing is summoned.
        if (YmirArmy.missingGround(this) + YmirArmy.missingAir(this) == 0)
        {
            if (user instanceof Player player)
            {
                player.displayClientMessage(Component.translatable(
                        "message.huntik.ymir.army_full"), true);
            }
            return false;
        }
        return requestYmirSummon();
    }

    private boolean triggerBraheRockBarrage(Vec3 aim)
    {
        if (!(this.level() instanceof ServerLevel level)) return false;
        // If aim is the zero vector, normalize gives zero. The length check then falls back to the
        // facing direction.
        Vec3 direction = aim.normalize();
        if (direction.lengthSqr() < 1.0E-4)
        {
            float yaw = (float) Math.toRadians(getYRot());
            direction = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        }
        float yaw = (float) (Mth.atan2(-direction.x, direction.z) * (180D / Math.PI));
        setYRot(yaw);
        setYHeadRot(yaw);
        setYBodyRot(yaw);
        setTitanAction(TitanAction.MELEE);
        // Powerbonded Brahe waits 60 ticks between barrages; otherwise it waits 80.
        activeRockCooldown = isPowerbonded() ? 60 : 80;
        double yawRadians = Math.toRadians(getYRot());
        // This gives the sideways axis for the current yaw. The rocks start 1.5 blocks to the side
        // and 0.8 blocks along the aim.
        double sideX = Math.cos(yawRadians);
        double sideZ = Math.sin(yawRadians);
        Vec3 origin = position().add(sideX * 1.5, getBbHeight() * 0.65, sideZ * 1.5)
                .add(direction.scale(0.8));
        float rockDamage = effectiveBasicDamage() * 0.9f;
        int rocks = isPowerbonded() ? 6 : 4;
        for (int i = 0; i < rocks; i++)
        {
            SpellProjectileEntity rock = ModEntities.SPELL_PROJECTILE.get().create(level);
            // If a rock cannot be created, it is skipped and the rest of the barrage still fires.
            if (rock == null) continue;
            rock.configure(this, com.jalmerel.spell.SpellDefinition.BOLTFLARE);
            rock.setItem(new ItemStack(Blocks.COBBLESTONE.asItem()));
            rock.setDamageOverride(rockDamage);
            rock.setPos(origin.x, origin.y, origin.z);
            // Each rock gets a small random spread, wider sideways (±0.09) than up and down
            // (±0.06) before normalizing.
            Vec3 shotDirection = direction.add(
                    (random.nextDouble() - 0.5) * 0.18,
                    (random.nextDouble() - 0.5) * 0.12,
                    (random.nextDouble() - 0.5) * 0.18).normalize();
            rock.shoot(shotDirection.x, shotDirection.y, shotDirection.z, 1.85f, 1.0f);
            level.addFreshEntity(rock);
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.COBBLESTONE.defaultBlockState()), origin.x, origin.y, origin.z,
                25, 0.4, 0.4, 0.4, 0.1);
        this.playSound(SoundEvents.STONE_BREAK, 1.4f, 0.75f);
        this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.35f);
        return true;
    }

    private void tickActiveRocks()
    {
        if (activeRockCooldown > 0) activeRockCooldown--;
    }

    public double lindormRollPower()
    {
        // Roll power starts at 0.5 and grows by 0.1 per block rolled, up to 3.0. For example, 15
        // blocks gives 2.0.
        return Mth.clamp(0.5 + lindormRollDistance / 10.0, 0.5, 3.0);
    }

    public boolean lindormOpponentInReach()
    {
        return !lindormOpponents(5.0).isEmpty();
    }
}
