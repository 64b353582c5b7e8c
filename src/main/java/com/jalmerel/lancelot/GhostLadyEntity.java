/*
 * Runs a support ghost on the server. The KeepBack goal adjusts her distance on every 10th tick
 * and holds still while a cast runs, reading the casting counter that aiStep owns. aiStep counts
 * down two cooldowns and starts a 28-tick cast when one is ready, preferring a mend over a wail.
 * It fires the chosen spell partway through, and mending records which spell that is. knight()
 * caches a nearby knight, which is used both to decide on a mend and to apply the heal.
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
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * The Ghost Lady, a support caster. She keeps 5 to 9 blocks from her target and
 * casts one of two spells: a wail that hurts, slows and weakens everything
 * within 9 blocks, or a chime that heals a nearby Ghost Knight below 70% health.
 */
public final class GhostLadyEntity extends LancelotGhostEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.lan_ghost_lady.idle");
    private static final RawAnimation MOVE = RawAnimation.begin().thenLoop("animation.lan_ghost_lady.move");
    private static final RawAnimation EMERGE = RawAnimation.begin().thenPlay("animation.lan_ghost_lady.emerge");
    private static final RawAnimation CAST = RawAnimation.begin().thenPlay("animation.lan_ghost_lady.cast");

    /**
     * Both cooldowns count down once per server aiStep while not busy; their start values delay
     * the first wail by 60 ticks and the first mend by 100.
     */
    private int wailCooldown = 60;
    private int mendCooldown = 100;
    /**
     * Remaining ticks of the current cast, 0 when idle.
     */
    private int casting;
    private boolean mending;
    private GhostKnightEntity knightCache;
    /**
     * Tick count at or after which knight() may search again.
     */
    private int knightLookup;

    public GhostLadyEntity(final EntityType<? extends GhostLadyEntity> type, final Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 70.0D)
                .add(Attributes.ATTACK_DAMAGE, 3.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.ARMOR, 4.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4D);
    }

    @Override
    protected int experience() {
        return 25;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(2, new KeepBack());
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
    }

    private final class KeepBack extends Goal {
        KeepBack() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return GhostLadyEntity.this.foe() != null;
        }

        @Override
        public void tick() {
            final GhostLadyEntity self = GhostLadyEntity.this;
            final LivingEntity target = self.foe();

            if (target == null) {
                return;
            }
            self.getLookControl().setLookAt(target, 30.0F, 30.0F);
            if (self.casting > 0) {
                self.getNavigation().stop();
                return;
            }
            final double dist = self.distanceTo(target);

            // Spacing is decided only on every 10th tick; in between, the last path keeps running.
            if (self.tickCount % 10 != 0) {
                return;
            }
            if (dist > 9.0D) {
                self.getNavigation().moveTo(target, 1.0D);
            } else if (dist < 5.0D) {
                // Back up four blocks, away from the target.
                final Vec3 retreat = self.position().subtract(target.position()).multiply(1.0D, 0.0D, 1.0D).normalize().scale(4.0D).add(self.position());

                // Example: standing at x 3 with the target at x 0, the flattened away vector is
                // (1, 0, 0), so the goal is x 7. If both stand on the same spot, the vector
                // normalizes to zero and the goal is her own position.
                self.getNavigation().moveTo(retreat.x, retreat.y, retreat.z, 1.1D);
            } else {
                self.getNavigation().stop();
            }
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // While busy nothing counts down, so a cast in progress pauses and resumes later instead
        // of being cancelled.
        if (this.level().isClientSide() || this.busy()) {
            return;
        }
        final ServerLevel level = (ServerLevel) this.level();

        if (this.wailCooldown > 0) {
            this.wailCooldown--;
        }
        if (this.mendCooldown > 0) {
            this.mendCooldown--;
        }

        // A cast starts at 28. After 12 decrements it reaches 16 and the spell fires, then 16 more
        // ticks pass before another cast can start. Returning here blocks new casts for all 28
        // ticks.
        if (this.casting > 0) {
            this.casting--;
            if (this.casting == 16) {
                if (this.mending) {
                    this.mend(level);
                } else {
                    this.wail(level);
                }
            }
            return;
        }
        final LivingEntity target = this.foe();

        if (target == null) {
            return;
        }
        final GhostKnightEntity knight = this.knight();

        // Mending is checked first and also needs a current target. For the knight's default 120
        // max health, the 70% line is 84. Each cooldown is set when the cast starts, not when the
        // spell fires.
        if (knight != null && this.mendCooldown == 0 && knight.getHealth() < knight.getMaxHealth() * 0.7F) {
            this.mending = true;
            this.casting = 28;
            this.mendCooldown = 220;
            this.triggerAnim("action", "cast");
        } else if (this.wailCooldown == 0 && this.distanceTo(target) < 11.0D && this.hasLineOfSight(target)) {
            this.mending = false;
            this.casting = 28;
            this.wailCooldown = 150 + this.random.nextInt(40);
            this.triggerAnim("action", "cast");
        }
    }

    /** A living Ghost Knight within 24 blocks, searched for at most once every 20 ticks. */
    private GhostKnightEntity knight() {
        // A cached knight that died, was removed or is vanishing is dropped, so a new search can
        // run.
        if (this.knightCache != null && (!this.knightCache.isAlive() || this.knightCache.isRemoved() || this.knightCache.vanishing())) {
            this.knightCache = null;
        }
        // The search runs only when nothing is cached and the 20-tick wait has passed. It keeps
        // the first match in list order, not the nearest, and inflate(24) makes a box, so the
        // range is 24 blocks per axis.
        if (this.knightCache == null && this.tickCount >= this.knightLookup) {
            this.knightLookup = this.tickCount + 20;
            this.knightCache = this.level().getEntitiesOfClass(GhostKnightEntity.class,
                    this.getBoundingBox().inflate(24.0D), e -> e.isAlive() && !e.vanishing()).stream().findFirst().orElse(null);
        }
        return this.knightCache;
    }

    private void wail(final ServerLevel level) {
        level.playSound(null, this.blockPosition(), SoundEvents.GHAST_SCREAM, SoundSource.HOSTILE, 1.0F, 1.5F);
        level.playSound(null, this.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 1.5F, 0.6F);

        // The ring, outward over a few blocks.
        for (int i = 0; i < 48; i++) {
            // 48 angles 7.5 degrees apart, each with dust at radii 1.5, 4, 6.5 and 9: 192
            // particles out to the wail's reach.
            final double angle = i * Math.PI * 2.0D / 48.0D;

            for (double radius = 1.5D; radius <= 9.0D; radius += 2.5D) {
                level.sendParticles(new DustParticleOptions(GLOW, 1.2F), this.getX() + Math.cos(angle) * radius, this.getY(0.5D), this.getZ() + Math.sin(angle) * radius, 1, 0.0D, 0.1D, 0.0D, 0.0D);
            }
        }
        level.sendParticles(ParticleTypes.SCULK_SOUL, this.getX(), this.getY(0.8D), this.getZ(), 20, 0.5D, 0.6D, 0.5D, 0.05D);
        // The box query reaches 9 blocks per axis, and the distanceTo check trims it to a 9-block
        // sphere. Other ghosts and her allies are left out.
        for (final LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(9.0D),
                e -> e.isAlive() && !(e instanceof LancelotGhostEntity) && !this.isAlliedTo(e) && e.distanceTo(this) <= 9.0F)) {
            if (victim instanceof Player player && (player.isCreative() || player.isSpectator())) {
                continue;
            }
            victim.hurt(this.damageSources().indirectMagic(this, this), 3.0F);
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1));
            victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
        }
    }

    private void mend(final ServerLevel level) {
        // The knight is looked up again when the spell fires. If no knight is found, the spell
        // does nothing, and the mend cooldown stays spent.
        final GhostKnightEntity knight = this.knight();

        if (knight == null) {
            return;
        }
        knight.heal(18.0F);

        // Kite-string between the chest and the Knight.
        final Vec3 from = this.position().add(0.0D, 1.4D, 0.0D);
        final Vec3 to = knight.position().add(0.0D, 1.2D, 0.0D);
        // At least 4 steps, otherwise 3 per block, truncated: 5 blocks apart gives 15 steps and 16
        // points, counting both ends.
        final int steps = (int) Math.max(4.0D, from.distanceTo(to) * 3.0D);

        for (int i = 0; i <= steps; i++) {
            final Vec3 point = from.lerp(to, (double) i / steps);

            level.sendParticles(new DustParticleOptions(GLOW, 1.0F), point.x, point.y, point.z, 1, 0.05D, 0.05D, 0.05D, 0.0D);
        }
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, to.x, to.y, to.z, 12, 0.4D, 0.6D, 0.4D, 0.0D);
        level.playSound(null, knight.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.5F, 0.7F);
    }

    /**
     * With no contact attack, the wail is her only source of damage.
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
        // The action controller plays only the cast, when triggerAnim fires it, blending in over 2
        // ticks.
        registrar.add(new AnimationController<>(this, "action", 2, state -> PlayState.STOP)
                .triggerableAnim("cast", CAST));
    }
}
