/*
 * Runs the knight on the server as a small state machine. The Close goal walks it toward its
 * target, and stops it in place while a move runs. aiStep counts down three cooldowns, picks a
 * move by distance and feeds each tick to tickMove until that move calls end. The move field is
 * the state the two share: begin sets it and fires an animation trigger, and end clears it and
 * raises the melee cooldown. The trigger names begin sends must match the keys registered on the
 * action controller in registerControllers.
 */
package com.jalmerel.lancelot;

import java.util.EnumSet;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * The Ghost Knight: slash, thrust, shield bash and a thrown sword. {@code aiStep}
 * starts a whole move and runs it tick by tick to its end before choosing the
 * next one.
 */
public final class GhostKnightEntity extends LancelotGhostEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.lan_ghost_knight.idle");
    private static final RawAnimation MOVE = RawAnimation.begin().thenLoop("animation.lan_ghost_knight.move");
    private static final RawAnimation EMERGE = RawAnimation.begin().thenPlay("animation.lan_ghost_knight.emerge");
    private static final RawAnimation SLASH = RawAnimation.begin().thenPlay("animation.lan_ghost_knight.slash");
    private static final RawAnimation THRUST = RawAnimation.begin().thenPlay("animation.lan_ghost_knight.thrust");
    private static final RawAnimation BASH = RawAnimation.begin().thenPlay("animation.lan_ghost_knight.bash");
    private static final RawAnimation THROW = RawAnimation.begin().thenPlay("animation.lan_ghost_knight.throw");

    /**
     * NONE means no move is running, so aiStep may choose one; any other value locks the knight
     * into that move until end or busy clears it.
     */
    private enum Move { NONE, SLASH, THRUST, BASH, THROW }

    private Move move = Move.NONE;
    /**
     * Ticks since begin. begin resets it to 0 and aiStep raises it before each tickMove, so the
     * first tickMove of a move sees 1.
     */
    private int moveTicks;
    /**
     * Cooldowns are in ticks and start nonzero, so after spawning the knight waits 20 ticks before
     * melee, 60 before a thrust and 80 before a throw. Each drops by one per server aiStep while
     * not busy, stopping at 0.
     */
    private int meleeCooldown = 20;
    private int lungeCooldown = 60;
    private int throwCooldown = 80;

    public GhostKnightEntity(final EntityType<? extends GhostKnightEntity> type, final Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 120.0D)
                .add(Attributes.ATTACK_DAMAGE, 11.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.27D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.ARMOR, 8.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 2.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6D);
    }

    @Override
    protected int experience() {
        return 40;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Priority 2 outranks the look goals at 7 and 8, and Close claims both MOVE and LOOK, so
        // those goals are held off while a foe exists.
        this.goalSelector.addGoal(2, new Close());
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    /** Walks up to attack range, then holds position. */
    private final class Close extends Goal {
        Close() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return GhostKnightEntity.this.foe() != null;
        }

        @Override
        public void tick() {
            final LivingEntity target = GhostKnightEntity.this.foe();

            if (target == null) {
                return;
            }
            final GhostKnightEntity knight = GhostKnightEntity.this;

            knight.getLookControl().setLookAt(target, 30.0F, 30.0F);
            // Stopping navigation on every tick of a move keeps the knight planted for the whole
            // move, not just when begin runs.
            if (knight.move != Move.NONE) {
                knight.getNavigation().stop();
                return;
            }
            // Beyond 2.4 blocks a new path is requested only on every 8th tick or once the old one
            // is done, which limits repathing; within 2.4 the knight halts. Melee starts below
            // 3.2, so it comes to rest inside melee range.
            if (knight.distanceTo(target) > 2.4D && (knight.tickCount % 8 == 0 || knight.getNavigation().isDone())) {
                knight.getNavigation().moveTo(target, 1.05D);
            } else if (knight.distanceTo(target) <= 2.4D) {
                knight.getNavigation().stop();
            }
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // While busy, a running move is dropped without end, so no post-move cooldown is applied,
        // and the cooldowns do not count down.
        if (this.level().isClientSide() || this.busy()) {
            if (this.busy()) {
                this.move = Move.NONE;
            }
            return;
        }
        final ServerLevel level = (ServerLevel) this.level();

        if (this.meleeCooldown > 0) {
            this.meleeCooldown--;
        }
        if (this.lungeCooldown > 0) {
            this.lungeCooldown--;
        }
        if (this.throwCooldown > 0) {
            this.throwCooldown--;
        }
        final LivingEntity entity = this.foe();

        // A running move continues even if the target is gone, so tickMove can get a null entity;
        // only THROW checks for it.
        if (this.move != Move.NONE) {
            this.moveTicks++;
            if (entity != null) {
                this.faceTowards(entity);
            }
            this.tickMove(level, entity);
            return;
        }
        if (entity == null) {
            return;
        }
        final double dist = this.distanceTo(entity);

        // Ranges are checked in this order. nextInt(5) gives 0 to 4, so 0, 1 and 2 pick SLASH (3
        // in 5) and 3 and 4 pick BASH. From 3.2 to 3.5 blocks nothing starts, and only THRUST and
        // THROW need line of sight.
        if (dist < 3.2D && this.meleeCooldown == 0) {
            this.begin(this.random.nextInt(5) < 3 ? Move.SLASH : Move.BASH);
        } else if (dist >= 3.5D && dist < 7.0D && this.lungeCooldown == 0 && this.hasLineOfSight(entity)) {
            this.begin(Move.THRUST);
        } else if (dist >= 7.0D && dist < 18.0D && this.throwCooldown == 0 && this.hasLineOfSight(entity)) {
            this.begin(Move.THROW);
        }
    }

    /**
     * Snaps yaw straight at the entity with no turn limit, so the forward vectors in tickMove
     * point at it. atan2 gives the angle from +X, and subtracting 90 gives Minecraft yaw, where 0
     * faces +Z: a target due +Z gives 90 degrees, so yaw 0, and one due +X gives yaw -90.
     */
    private void faceTowards(final LivingEntity entity) {
        final double dx = entity.getX() - this.getX();
        final float yaw = (float) (Math.atan2(entity.getZ() - this.getZ(), dx) * 180.0D / Math.PI) - 90.0F;

        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    /**
     * Trigger names must match the triggerableAnim keys on the action controller; NONE triggers
     * nothing.
     */
    private void begin(final Move newMove) {
        this.move = newMove;
        this.moveTicks = 0;
        this.getNavigation().stop();
        switch (newMove) {
            case SLASH -> this.triggerAnim("action", "slash");
            case THRUST -> this.triggerAnim("action", "thrust");
            case BASH -> this.triggerAnim("action", "bash");
            case THROW -> this.triggerAnim("action", "throw");
            default -> { }
        }
    }

    /**
     * Each move is a fixed timeline keyed on t, and each branch calls end once t reaches its last
     * tick. Damage goes only to what inArc returns, and fling runs only when hurt reports that the
     * hit landed.
     */
    private void tickMove(final ServerLevel level, final LivingEntity entity) {
        final int t = this.moveTicks;

        switch (this.move) {
            case SLASH -> {
                if (t == 5) {
                    level.playSound(null, this.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.0F, 0.6F);
                }
                // At tick 11 the slash deals the ATTACK_DAMAGE attribute, 11 by default, and shows
                // dust and a sweep 2 blocks ahead along the current yaw.
                if (t == 11) {
                    for (final LivingEntity hit : this.inArc(3.6D, 0.35D)) {
                        if (hit.hurt(this.damageSources().mobAttack(this), (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE))) {
                            this.fling(hit, 1.3D, 0.45D);
                        }
                    }
                    final Vec3 reach = this.position().add(Vec3.directionFromRotation(0.0F, this.getYRot()).scale(2.0D));
                    level.sendParticles(new DustParticleOptions(GLOW, 1.6F), reach.x, this.getY() + 0.2D, reach.z, 30, 0.8D, 0.1D, 0.8D, 0.0D);
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK, reach.x, this.getY() + 1.0D, reach.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                    level.playSound(null, this.blockPosition(), SoundEvents.TRIDENT_HIT, SoundSource.HOSTILE, 1.0F, 0.7F);
                }
                // The slash lasts 20 ticks and leaves at least 26 ticks before the next melee
                // move.
                if (t >= 20) {
                    this.end(26);
                }
            }
            case THRUST -> {
                final Vec3 forward = Vec3.directionFromRotation(0.0F, this.getYRot());

                // From tick 5 to 10 the knight is driven 0.75 blocks per tick along its yaw,
                // keeping its vertical speed. hurtMarked makes the server send that velocity to
                // clients. Hits are tried on each of those 6 ticks.
                if (t >= 5 && t <= 10) {
                    this.setDeltaMovement(forward.x * 0.75D, this.getDeltaMovement().y, forward.z * 0.75D);
                    this.hurtMarked = true;
                    for (final LivingEntity hit : this.inArc(2.4D, 0.6D)) {
                        // A landed hit sets invulnerableTime to 20, and it falls by one per tick,
                        // so it stays above 10 for the rest of the 6-tick window. This check keeps
                        // one thrust from hitting the same target again.
                        if (hit.invulnerableTime <= 10 && hit.hurt(this.damageSources().mobAttack(this), 9.0F)) {
                            this.fling(hit, 1.0D, 0.3D);
                        }
                    }
                }
                if (t == 5) {
                    level.playSound(null, this.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.0F, 0.6F);
                }
                // At tick 18 the thrust sets a 90-tick lunge cooldown, and end keeps melee off for
                // at least 20 ticks.
                if (t >= 18) {
                    this.lungeCooldown = 90;
                    this.end(20);
                }
            }
            case BASH -> {
                // The bash lands once, at tick 7, for a fixed 7 damage regardless of
                // ATTACK_DAMAGE.
                if (t == 7) {
                    for (final LivingEntity hit : this.inArc(3.0D, 0.5D)) {
                        if (hit.hurt(this.damageSources().mobAttack(this), 7.0F)) {
                            this.fling(hit, 2.0D, 0.5D);
                            // Stagger the target.
                            hit.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 1));
                        }
                    }
                    level.playSound(null, this.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.2F, 0.6F);
                    level.sendParticles(ParticleTypes.SONIC_BOOM, this.getX() + Vec3.directionFromRotation(0.0F, this.getYRot()).x * 1.2D, this.getY(0.55D), this.getZ() + Vec3.directionFromRotation(0.0F, this.getYRot()).z * 1.2D, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }
                // The bash ends at tick 14 with at least 22 ticks before the next melee move.
                if (t >= 14) {
                    this.end(22);
                }
            }
            case THROW -> {
                // The sword is thrown only at tick 9. If the target is gone by then, nothing is
                // thrown, but the move still runs to tick 32.
                if (t == 9 && entity != null) {
                    final GhostSwordEntity sword = new GhostSwordEntity(LancelotRegistry.GHOST_SWORD.get(), level);
                    final Vec3 launchPos = new Vec3(this.getX(), this.getY(0.75D), this.getZ());
                    // The aim runs from 75% of the knight's height to 0.4 below the target's eyes,
                    // normalized to length 1.
                    final Vec3 aim = entity.getEyePosition().add(0.0D, -0.4D, 0.0D).subtract(launchPos).normalize();

                    sword.setOwner(this);
                    // The sword starts 0.8 blocks out along the aim and is launched at 1.35 times
                    // the unit aim.
                    sword.setPos(launchPos.add(aim.scale(0.8D)));
                    sword.launch(aim.scale(1.35D));
                    level.addFreshEntity(sword);
                    level.playSound(null, this.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 1.0F, 0.6F);
                }
                // The throw lasts 32 ticks, then sets a 140-tick throw cooldown and at least 16
                // ticks before melee.
                if (t >= 32) {
                    this.throwCooldown = 140;
                    this.end(16);
                }
            }
            // Only NONE falls here, and aiStep calls tickMove only when move is not NONE.
            default -> this.move = Move.NONE;
        }
    }

    /**
     * Max keeps a longer remaining melee cooldown: with 30 ticks left, end(26) leaves 30; with 5
     * left, it sets 26.
     */
    private void end(final int minCooldown) {
        this.move = Move.NONE;
        this.meleeCooldown = Math.max(this.meleeCooldown, minCooldown);
    }

    /**
     * Returning false makes a generic melee attack deal nothing, so all of the knight's damage
     * comes from tickMove.
     */
    @Override
    public boolean doHurtTarget(final Entity entity) {
        return false;
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, "move", 4, state -> {
            if (this.emerging()) {
                return state.setAndContinue(EMERGE);
            }
            return state.isMoving() ? state.setAndContinue(MOVE) : state.setAndContinue(IDLE);
        }));
        // The action controller plays nothing by itself; it runs only the animations that begin
        // fires through triggerAnim.
        registrar.add(new AnimationController<>(this, "action", 1, state -> PlayState.STOP)
                .triggerableAnim("slash", SLASH)
                .triggerableAnim("thrust", THRUST)
                .triggerableAnim("bash", BASH)
                .triggerableAnim("throw", THROW));
    }
}
