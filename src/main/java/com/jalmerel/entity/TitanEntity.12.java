package com.jalmerel.entity;

import com.jalmerel.artifact.nullifier.NullifierDominion;
import com.jalmerel.entity.ai.ControlledTitanTargetGoal;
import com.jalmerel.entity.ai.FactionEnemyTargetGoal;
import com.jalmerel.entity.ai.NearestSeekerTargetGoal;
import com.jalmerel.entity.ai.ProtectOwnerFromTitanGoal;
import com.jalmerel.entity.ai.WalkingFollowOwnerGoal;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.network.CastleMusicPayload;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModSounds;
import com.jalmerel.seeker.SeekerXpEvents;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanService;
import com.jalmerel.titan.bond.BondingEvents;
import com.jalmerel.titan.summon.DependentSummon;
import com.jalmerel.titan.ymir.YmirArmy;
import com.jalmerel.world.structure.LairTrail;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;

/** Generic controllable titan host. Specific behavior is driven by its TitanDefinition. */
public class TitanEntity extends TamableAnimal implements GeoEntity, PlayerRideableJumping {
    /** Synced flag: set once the titan is defeated. */
    private static final EntityDataAccessor<Boolean> DEFEAT_RECALL =
            SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.BOOLEAN);

    private final TitanDefinition definition;
    private boolean returning;
    private MeleeAttackGoal defaultMeleeGoal;
    private WalkingFollowOwnerGoal defaultFollowOwnerGoal;
    @Nullable
    private LivingEntity latestAttackerTarget;

    private void onJerichoAbsorbed(float healAmount) {
        // Only a quarter of the absorbed amount is healed; for example, 20 absorbed heals 5.
        heal(healAmount * 0.25F);
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.ENCHANT, getX(), getY(0.55D), getZ(),
                    24, 0.6D, 0.8D, 0.6D, 0.6D);
            server.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, getX(), getY(0.55D), getZ(),
                    6, 0.4D, 0.5D, 0.4D, 0.02D);
        }
        playSound(SoundEvents.BEACON_POWER_SELECT, 0.8F, 1.7F);
    }

    private int latestAttackerPriorityTicks;
    private boolean applyingLatestAttackerTarget;
    private boolean inOwnAi;

    /**
     * Forces the attacker as target for 100 ticks, about five seconds at 20 ticks per second. The
     * flag is raised around super.setTarget so the priority check in setTarget does not block this
     * same change.
     */
    private void retargetToLatestAttacker(LivingEntity attacker) {
        latestAttackerTarget = attacker;
        latestAttackerPriorityTicks = 100;
        setLastHurtByMob(attacker);
        applyingLatestAttackerTarget = true;
        super.setTarget(attacker);
        applyingLatestAttackerTarget = false;
        // Stopping the path drops any route toward the old target, so movement can switch to the
        // attacker.
        getNavigation().stop();
    }

    /**
     * Runs the priority window down by one tick per call. While it lasts, the attacker is put back
     * whenever something else has taken the target slot. An attacker that stops being valid is
     * dropped at once, and the target is cleared if it was that attacker.
     */
    private void tickLatestAttackerTarget() {
        if (latestAttackerTarget == null) {
            latestAttackerPriorityTicks = 0;
            return;
        }
        if (!isValidLatestAttacker(latestAttackerTarget)) {
            if (getTarget() == latestAttackerTarget) {
                setTarget(null);
            }
            latestAttackerTarget = null;
            latestAttackerPriorityTicks = 0;
            return;
        }
        if (latestAttackerPriorityTicks > 0) {
            latestAttackerPriorityTicks--;
            if (getTarget() != latestAttackerTarget) {
                applyingLatestAttackerTarget = true;
                super.setTarget(latestAttackerTarget);
                applyingLatestAttackerTarget = false;
            }
        } else {
            // Once the window runs out, the attacker is forgotten but stays the current target, so
            // normal goals can replace it from here on.
            latestAttackerTarget = null;
        }
    }

    @Nullable
    private LivingEntity resolveDamageAttacker(DamageSource source) {
        LivingEntity attacker = resolveLivingOwner(source.getEntity());
        return attacker != null ? attacker : resolveLivingOwner(source.getDirectEntity());
    }

    private boolean isValidLatestAttacker(@Nullable LivingEntity attacker) {
        return attacker != null
                && attacker != this
                && attacker.isAlive()
                && !attacker.isRemoved()
                && attacker.level() == level()
                && attacker != getCombatOwner()
                && !isAlliedTo(attacker)
                && !attacker.isAlliedTo(this)
                && canAttack(attacker);
    }

    @Override
    public void aiStep() {
        // Marks that target changes come from this titan's own goal and AI pass, which lets
        // setTarget tell them apart from outside calls; the finally block resets the flag even if
        // a goal throws.
        inOwnAi = true;
        try {
            super.aiStep();
        } finally {
            inOwnAi = false;
        }
    }

    /**
     * Every condition must hold for a fight to go on. 2304 is 48 squared, so the target must be
     * within 48 blocks and in sight. Titans that share this titan's owner are never kept as
     * targets, and neither are titans that are recalling or using limited invisibility.
     */
    public boolean mustKeepFighting(@Nullable LivingEntity target) {
        return target != null
                && target != this
                && target.isAlive()
                && !target.isRemoved()
                && target.level() == level()
                && isAlive()
                && !isRecalling()
                && !TitanControl.maintaining(this)
                && !isKipperinHarnessed()
                && !isLairGuardian()
                && !(definition == TitanDefinition.MINDRONE && isMindroneScout())
                && TitanControl.validCombatTarget(this, target)
                && !isAlliedTo(target)
                && !target.isAlliedTo(this)
                && target != getCombatOwner()
                && !(target instanceof TitanEntity other && (other.isRecalling() || other.isLimitedInvisibilityActive()))
                && (getOwnerUUID() == null || !(target instanceof TitanEntity other) || !getOwnerUUID().equals(other.getOwnerUUID()))
                && distanceToSqr(target) <= 2304.0D
                && hasLineOfSight(target);
    }

    private int lastInFightTick = -1000;

    /**
     * Runs every fifth tick, and only during the first 60 ticks after the titan last had a target.
     * It picks the nearest living entity within 24 blocks that is tied to the fight: one targeting
     * this titan, its owner or an ally; one that hit this titan in the last 200 ticks; or one the
     * owner hit or was hit by.
     */
    private void tickFightContinuation() {
        if (getTarget() != null) {
            lastInFightTick = tickCount;
            return;
        }
        // Any tick that has a target refreshes lastInFightTick, so this 60-tick window always
        // counts from the last moment of combat. The starting value of -1000 keeps the search from
        // running right after spawn.
        if (tickCount - lastInFightTick > 60 || tickCount % 5 != 0) {
            return;
        }
        if (isRecalling() || TitanControl.maintaining(this) || isNoAi() || isOrderedToSit()) {
            return;
        }
        LivingEntity owner = getCombatOwner();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity nearby : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(24.0D),
                entity -> entity != this && entity.isAlive())) {
            LivingEntity entityTarget = nearby instanceof Mob mob ? mob.getTarget() : null;
            boolean involved = (entityTarget != null && (entityTarget == this || entityTarget == owner
                    || TitanControl.allied(this, entityTarget) || isAlliedTo(entityTarget)))
                    || nearby == getLastHurtByMob() && tickCount - getLastHurtByMobTimestamp() < 200
                    || owner != null && (nearby == owner.getLastHurtByMob() || nearby == owner.getLastHurtMob());
            if (!involved || !mustKeepFighting(nearby)) {
                continue;
            }
            double distance = distanceToSqr(nearby);
            if (distance < bestDist) {
                bestDist = distance;
                best = nearby;
            }
        }
        if (best != null) {
            setTarget(best);
        }
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // A clear issued from inside this titan's own AI step is dropped while the current target
        // still passes mustKeepFighting, so goals that stop cannot end a live fight; clears from
        // outside aiStep still go through.
        if (target == null && inOwnAi && !level().isClientSide && mustKeepFighting(getTarget())) {
            return;
        }
        // A wild lair guardian takes no target while the lair is asleep or hidden, and the call
        // leaves the current target untouched.
        if (target != null && isLairGuardian() && isWild() && (!isLairAwake() || isLairHidden())) {
            return;
        }
        // A harnessed Kipperin always drops its target, whatever target is requested.
        if (target != null && isKipperinHarnessed()) {
            super.setTarget(null);
            return;
        }
        // An uncontrolled titan never attacks hero-alliance allies, and the attempt also wipes its
        // combat intent.
        if (!TitanControl.controlled(this) && target != null
                && SeekerNpcEntity.areHeroAllianceAllies(this, target)) {
            clearCombatIntent();
            return;
        }
        if (TitanControl.maintaining(this)) {
            super.setTarget(null);
            return;
        }
        // A controlled titan ignores invalid targets and keeps its current one rather than
        // clearing it.
        if (TitanControl.controlled(this) && target != null
                && !TitanControl.validCombatTarget(this, target)) {
            return;
        }
        // While the latest attacker still holds priority, target changes from goals or other code
        // are ignored unless they point at that attacker; the tick and retarget paths pass through
        // by raising applyingLatestAttackerTarget.
        if (!applyingLatestAttackerTarget
                && latestAttackerPriorityTicks > 0
                && latestAttackerTarget != null
                && isValidLatestAttacker(latestAttackerTarget)
                && target != latestAttackerTarget) {
            return;
        }
        super.setTarget(target);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        if (isRecalling()) return true;
        if (definition == TitanDefinition.YMIR
                && source.is(DamageTypes.FREEZE)) {
            return true;
        }
        if (definition.isFlying() && source.is(DamageTypeTags.IS_FALL)) {
            return true;
        }
        if (isRidingOwner() && (source.is(DamageTypes.IN_WALL) || source.is(DamageTypeTags.IS_FALL))) return true;
        // Attacks from the titan's own combat owner never hurt it.
        Entity attacker = source.getEntity();
        // Compared by UUID, so hits from the combat owner are blocked even when the owner entity
        // is not loaded as the titan's owner.
        UUID own = getCombatOwnerUUID();
        if (attacker != null && own != null && own.equals(attacker.getUUID())) return true;
        return super.isInvulnerableTo(source);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // On the server, a non-null answer from the Nullifier check overrides every rule below.
        if (!level().isClientSide) {
            Boolean nullifier = NullifierDominion.alliedWhileControlled(this, other);
            if (nullifier != null) {
                return nullifier;
            }
        }
        if (other instanceof DependentSummon dependent) {
            LivingEntity parent = dependent.summonParent();
            if (parent == this) {
                return true;
            }
            // An allied summon is judged by its parent. The parent != other guard stops a summon
            // that names itself as parent from recursing forever.
            if (parent != null && parent != other) {
                return isAlliedTo(parent);
            }
        }
        // Once either side is controlled, only TitanControl.allied decides, and the faction, owner
        // and guardian rules below are skipped.
        if (TitanControl.controlled(this) || other instanceof TitanEntity linked && TitanControl.controlled(linked)) {
            return TitanControl.allied(this, other);
        }
        if (SeekerNpcEntity.areHeroAllianceAllies(this, other)) {
            return true;
        }
        if (isAvalonGuardian()) {
            if (other instanceof TitanEntity guardian && guardian.isAvalonGuardian()) {
                return true;
            }
            if (other instanceof Player player && !isAngryAt(player) && SeekerNpcEntity.isHoldingWillblade(player)) {
                return true;
            }
        }
        if (FactionRelationService.areFriendly(this, other)) return true;
        if (other instanceof SeekerNpcEntity npc && npc.companion() != null && npc.isAlliedTo(this)) return true;
        UUID ownerUUID = getOwnerUUID();
        if (ownerUUID != null && ownerUUID.equals(other.getUUID())) return true;
        if (other instanceof TitanEntity linked) {
            if (ownerUUID != null && ownerUUID.equals(linked.getOwnerUUID())) return true;
        }
        LivingEntity owner = getOwner();
        if (owner != null && owner != other && owner.isAlliedTo(other)) return true;
        return super.isAlliedTo(other);
    }

    @Override
    protected void registerGoals() {
        // Priority -1 makes the controlled-target goal come before every other target goal.
        targetSelector.addGoal(-1, new ControlledTitanTargetGoal(this));
        goalSelector.addGoal(1, new FloatGoal(this));
        defaultMeleeGoal = new MeleeAttackGoal(this, 1.15D, true);
        goalSelector.addGoal(2, defaultMeleeGoal);
        defaultFollowOwnerGoal = new WalkingFollowOwnerGoal(this);
        goalSelector.addGoal(3, defaultFollowOwnerGoal);
        goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
        targetSelector.addGoal(0, new ProtectOwnerFromTitanGoal(this));
        targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
        targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
        targetSelector.addGoal(3, new HurtByTargetGoal(this));
        targetSelector.addGoal(4, new NearestSeekerTargetGoal(this));
        targetSelector.addGoal(4, new FactionEnemyTargetGoal(this));
        // Only wild titans use this catch-all goal. A lair guardian only picks targets inside its
        // lair. An Avalon guardian spares a player who holds a willblade unless it is already
        // angry at that player.
        targetSelector.addGoal(4, new NearestAttackableTargetGoal<LivingEntity>(this, LivingEntity.class, 10, true, false,
                entity -> {
                    if (!isWild() || entity == this || !entity.isAlive()) {
                        return false;
                    }
                    if (isLairGuardian() && !insideLair(entity)) {
                        return false;
                    }
                    if (isAvalonGuardian() && entity instanceof Player player) {
                        if (isAngryAt(player)) {
                            return true;
                        }
                        if (SeekerNpcEntity.isHoldingWillblade(player)) {
                            return false;
                        }
                    }
                    return true;
                }) {
            @Override
            public boolean canUse() {
                // isWild is checked again here because the predicate only filters candidates, and
                // this stops the goal from starting at all once the titan is tamed.
                return TitanEntity.this.isWild() && super.canUse();
            }
        });
        targetSelector.addGoal(5, new NearestAttackableTargetGoal<>(this, Monster.class, true));

        targetSelector.addGoal(5, new NearestAttackableTargetGoal<EnderDragon>(this, EnderDragon.class, false));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 50.0D)
                .add(Attributes.ATTACK_DAMAGE, 5.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FLYING_SPEED, 0.3D)
                .add(Attributes.STEP_HEIGHT, 1.1D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.25D)
                .add(Attributes.ATTACK_KNOCKBACK, 0.0D);
    }

    @Override
    public void die(DamageSource source) {
        // The harness is released and vaporeal mode is switched off before death handling, so a
        // forced return cannot skip them.
        if (!level().isClientSide) {
            releaseKipperinHarness();
            setVaporealActive(false);
        }
        TitanControl.end(this);
        removeLindormRollStepModifier();
        // Dissolve any army this titan raised.
        if (!level().isClientSide) {
            YmirArmy.dissolveAll(this);
        }
        // A temporary body simply dies; no defeat handling or recall.
        if (isTemporaryBody()) {
            super.die(source);
            return;
        }
        // The returning flag makes XP, bonding and recall happen only once, even if die is called
        // again. When a forced return is handled, vanilla death is skipped entirely.
        if (!level().isClientSide && !returning) {
            returning = true;
            entityData.set(DEFEAT_RECALL, true);
            // Award seeker XP for the kill.
            SeekerXpEvents.awardFor(this, source);
            // Let the bonding system react to the defeat.
            BondingEvents.defeated(this, source);
            if (TitanService.handleForcedReturn(this)) {
                return;
            }
        }
        // Only a wild, ownerless lair guardian stops the castle music for players within 16 blocks
        // of its lair and starts the trail. The trail needs all three treasure coordinates.
        if (level() instanceof ServerLevel server && isWild() && isLairGuardian() && getOwnerUUID() == null
                && !isRemoved()) {
            AABB zone = lairZone();
            if (zone != null) {
                for (ServerPlayer player : server.getEntitiesOfClass(ServerPlayer.class, zone.inflate(16.0D))) {
                    PacketDistributor.sendToPlayer(player, new CastleMusicPayload(false));
                }
            }
            int[] lairTreasure = getPersistentData().getIntArray("huntik.lair_treasure");
            if (lairTreasure.length == 3) {
                LairTrail.start(server, position(), getPersistentData().getIntArray("huntik.lair_trail"),
                        new BlockPos(lairTreasure[0], lairTreasure[1], lairTreasure[2]));
            }
        }
        super.die(source);
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return false;
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        if (definition == TitanDefinition.YMIR) return SoundEvents.RAVAGER_AMBIENT;
        if (definition == TitanDefinition.MINDRONE) {
            // A Mindrone scout stays silent.
            return isMindroneScout() ? null : ModSounds.MINDRONE_HUM.get();
        }
        return SoundEvents.AMETHYST_BLOCK_CHIME;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        if (definition == TitanDefinition.YMIR) return SoundEvents.RAVAGER_HURT;
        return definition == TitanDefinition.MINDRONE ? ModSounds.MINDRONE_HURT.get() : SoundEvents.IRON_GOLEM_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        if (definition == TitanDefinition.YMIR) return SoundEvents.RAVAGER_DEATH;
        return definition == TitanDefinition.MINDRONE ? ModSounds.MINDRONE_HURT.get() : SoundEvents.IRON_GOLEM_DEATH;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        if (definition == TitanDefinition.YMIR) {
            return;
        }
        if (definition == TitanDefinition.CONQUISTADOR) {
            return;
        }
        if (definition == TitanDefinition.MEDUSA) {
            playSound(SoundEvents.SAND_STEP, 0.25F, 0.6F);
            return;
        }
        // A Mindrone steps softly, a scout even more quietly.
        if (definition == TitanDefinition.MINDRONE) {
            playSound(SoundEvents.SPIDER_STEP,
                    isMindroneScout() ? 0.08F : 0.18F, 1.4F);
            return;
        }
        playSound(SoundEvents.IRON_GOLEM_STEP, 0.5F, 1.0F);
    }

    public enum TitanAction {
        IDLE, MELEE, CHARGE, BLOCK, RANGED, DIVE, SLAM, KICK, RISE, LINDORM_CURL, LINDORM_ROLL, LINDORM_UNCURL,
        KIPPERIN_GRAB, KIPPERIN_CARRY, DENDRAS_ICE,
        JERICHO_WINDUP, JERICHO_PUNCH, JERICHO_SWIPE, JERICHO_GRAB, JERICHO_SPIKE,
        ANTEDELUVIAN_DRAIN,
        ANUBIAN_SWORD, SABRIEL_THRUST,
        MINDZAP, STINGER_LEFT, STINGER_RIGHT, STINGER_DOUBLE,
        YMIR_SUMMON_ALLIES,
        GREMLOW_SWARM,
        ADAMASTOR_STORM,
        BEHEMOTH_SWIPE, BEHEMOTH_GLOBE, BEHEMOTH_STOMP, BEHEMOTH_EARTHSHAKER,
        HEARTHWARDEN_STRIKE, HEARTHWARDEN_SWEEP, HEARTHWARDEN_SWEEP_GRAZE, HEARTHWARDEN_BRACE,
        HEARTHWARDEN_GUARDIAN_SWEEP, HEARTHWARDEN_FORMATION_BREAK, HEARTHWARDEN_INTERCEPT,
        BASELAIRD_SLASH, BASELAIRD_STRIKE, BASELAIRD_BLOCK, BASELAIRD_TOTAL_DEFENSE,
        BASELAIRD_BASH, BASELAIRD_TACKLE, BASELAIRD_LEADING_CHARGE, BASELAIRD_STOMP,
        BASELAIRD_STUCK, BASELAIRD_RECOVER,
        BASELAIRD_SHOOTING_SLASH, BASELAIRD_GROUND_SLASH, BASELAIRD_SLASH_WAVE,
        BASELAIRD_SHIELD_SPIKE, BASELAIRD_FOCUS_BLADE,
        LINDORM_TAIL,
        BRAHE_ROAR, BRAHE_CHARGE, BRAHE_RAM, BRAHE_POUND, BRAHE_GRAPPLE,
        BRAHE_LEAP, BRAHE_THROW, BRAHE_ARRIVE
    }

    /** Freelancer move set. */
    public enum FreelancerAction { IDLE, LANCE_THRUST, SHIELD_DEFENSE, CHARGE }

}
