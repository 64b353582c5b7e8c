/*
 * A ghost that stays put: she has no gravity and zero speed, her velocity is zeroed each tick, she
 * cannot be pushed, and only damage that bypasses invulnerability reaches her. On the server,
 * while fading is -1, she heals living, non-vanishing cavaliers in range once a second, and
 * mobInteract refuses help while any remain. Otherwise a click starts a 50-tick countdown in
 * fading and plays the offer animation. When the countdown ends, aiStep opens the nearest closed,
 * non-fake crypt door in range, messages nearby players and discards her. fading is saved, so a
 * countdown survives a reload.
 */
package com.jalmerel.lancelot;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Stationary, invulnerable ghost lady. While ghost cavaliers are nearby she heals them and refuses
 * to help; once none remain, right-clicking her makes her fade and open the nearest closed crypt door.
 */
public final class GuideLadyEntity extends PathfinderMob implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.lan_ghost_lady.idle");
    /**
     * Plays once and holds its last frame; started by name on the "action" controller.
     */
    private static final RawAnimation OFFER = RawAnimation.begin().thenPlayAndHold("animation.lan_ghost_lady.offer");

    private static final Vector3f GLOW = new Vector3f(0.4f, 1.0f, 0.6f);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * -1 means idle; a positive value is the number of ticks left before she vanishes.
     */
    private int fading = -1;

    public GuideLadyEntity(EntityType<? extends GuideLadyEntity> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this means she never despawns.
        setPersistenceRequired();
        setNoGravity(true);
    }

    /**
     * With zero speed, her one goal, looking at players within 8 blocks, only turns her.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0f));
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Once the countdown has started, further clicks do nothing.
        if (fading >= 0) {
            return InteractionResult.PASS;
        }
        // ghosts() is checked on both sides so the client agrees on the result; only the server
        // sends the message.
        if (!ghosts().isEmpty()) {
            if (!level().isClientSide) {
                player.displayClientMessage(Component
                        .translatable("message.huntik.lancelot.lady_refuses")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.ITALIC), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (!level().isClientSide) {
            fading = 50;
            triggerAnim("action", "offer");
            level().playSound(null, blockPosition(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1.5f, 0.8f);
            player.displayClientMessage(Component
                    .translatable("message.huntik.lancelot.lady_hand")
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.ITALIC), true);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Zeroes any velocity gained during the AI step, including knockback.
        setDeltaMovement(getDeltaMovement().multiply(0, 0, 0));
        if (level().isClientSide) {
            // Roughly one client tick in three emits a rising glow mote.
            if (random.nextInt(3) == 0) {
                level().addParticle(new DustParticleOptions(GLOW, 0.9f),
                        getRandomX(0.6), getY() + random.nextDouble() * 0.6, getRandomZ(0.6), 0.0, 0.02, 0.0);
            }
            return;
        }

        if (fading < 0) {
            // tickCount % 20 runs the heal once every 20 ticks.
            if (tickCount % 20 == 0) {
                healGhosts((ServerLevel) level());
            }
            return;
        }

        ServerLevel world = (ServerLevel) level();
        // fading is checked before the decrement, so over values 50 down to 1 a puff fires at 48,
        // 42, 36, 30, 24, 18, 12 and 6, eight in all.
        if (fading % 6 == 0) {
            world.sendParticles(new DustParticleOptions(GLOW, 1.2f), getX(), getY(1.0), getZ(), 10, 0.4, 1.0, 0.4, 0);
        }
        // Reaches zero on the 50th server tick after the click.
        if (--fading <= 0) {
            // Once she has faded, the nearest closed, real crypt door opens.
            BlockPos door = null;
            // Searches ±6 horizontally and -2 to +3 vertically, keeping the closest by squared
            // distance; on a tie the earlier position stays.
            for (BlockPos near : BlockPos.betweenClosed(
                    blockPosition().offset(-6, -2, -6), blockPosition().offset(6, 3, 6))) {
                BlockState state = world.getBlockState(near);
                if (state.getBlock() instanceof CryptDoorBlock && !state.getValue(CryptDoorBlock.FAKE)
                        && !state.getValue(CryptDoorBlock.OPEN)
                        && (door == null || near.distSqr(blockPosition()) < door.distSqr(blockPosition()))) {
                    door = near.immutable();
                }
            }
            // With no door in range she still fades and sends her message.
            if (door != null) {
                BlockState slab = world.getBlockState(door);
                ((CryptDoorBlock) slab.getBlock()).open(world, door, slab);
            }
            world.sendParticles(ParticleTypes.SOUL, getX(), getY(1.0), getZ(), 30, 0.4, 1.0, 0.4, 0.04);
            world.sendParticles(ParticleTypes.END_ROD, getX(), getY(1.0), getZ(), 20, 0.3, 0.8, 0.3, 0.05);
            world.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                    SoundSource.NEUTRAL, 2.0f, 0.8f);
            // Players within 16 blocks of her bounding box get the notice.
            for (ServerPlayer near : world.getEntitiesOfClass(ServerPlayer.class,
                    getBoundingBox().inflate(16))) {
                near.displayClientMessage(Component
                        .translatable("message.huntik.lancelot.lady_fades")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.ITALIC), true);
            }
            discard();
        }
    }

    /**
     * Dead and vanishing cavaliers are excluded, so both the refusal and the healing stop once
     * every ghost is gone or fading.
     */
    private List<GhostCavalierEntity> ghosts() {
        return level().getEntitiesOfClass(GhostCavalierEntity.class,
                getBoundingBox().inflate(40.0, 20.0, 40.0),
                g -> g.isAlive() && !g.vanishing());
    }

    private void healGhosts(ServerLevel world) {
        for (GhostCavalierEntity ghost : ghosts()) {
            if (ghost.getHealth() >= ghost.getMaxHealth()) {
                continue;
            }
            // Heals the larger of 1.5 and 3% of max health: max 100 heals 3.0, while max 40 would
            // give 1.2, so it heals 1.5.
            ghost.heal(Math.max(1.5f, ghost.getMaxHealth() * 0.03f));
            // A trail of glow particles runs from her to the healed ghost.
            Vec3 from = new Vec3(getX(), getY(0.6), getZ());
            Vec3 to = new Vec3(ghost.getX(), ghost.getY(0.5), ghost.getZ());
            Vec3 step = to.subtract(from);
            // About 2.5 beads per block, at least 4; the inclusive loop sends beads + 1 particles,
            // so a 10-block gap gives 25 beads and 26 particles.
            int beads = (int) Math.max(4, step.length() * 2.5);
            for (int i = 0; i <= beads; i++) {
                Vec3 at = from.add(step.scale(i / (double) beads));
                world.sendParticles(new DustParticleOptions(GLOW, 0.9f), at.x, at.y, at.z, 1, 0.02, 0.02, 0.02, 0);
            }
            world.sendParticles(ParticleTypes.HAPPY_VILLAGER, ghost.getX(), ghost.getY(0.6), ghost.getZ(),
                    6, 0.6, 1.0, 0.6, 0);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any other damage is refused before super.hurt runs.
        return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && super.hurt(source, amount);
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saving the countdown lets a fade in progress finish after a reload; a missing tag reads
        // back as -1.
        tag.putInt("Fading", fading);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.fading = tag.contains("Fading") ? tag.getInt("Fading") : -1;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Left empty so she pushes nothing.
     */
    @Override
    protected void doPush(Entity other) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The move controller loops idle, and the action controller stays stopped until the offer
        // animation is triggered.
        controllers.add(new AnimationController<>(this, "move", 4, state -> state.setAndContinue(IDLE)));
        controllers.add(new AnimationController<>(this, "action", 4, state -> PlayState.STOP)
                .triggerableAnim("offer", OFFER));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
