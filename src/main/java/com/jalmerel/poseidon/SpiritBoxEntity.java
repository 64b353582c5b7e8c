/*
 * Runs the floating box that the riddle relief spawns for its solver and that hands out the titan
 * amulet. Its phase is kept in synced entity data: emerging slides it out of the relief, drifting
 * holds it in front of the relief or in the owner's view, and opening, started only by the owner's
 * interaction, gives the amulet once and then discards the box. Giving also records the claim in
 * PoseidonData and calls the relief's onClaimed, which stops the relief from sending more boxes.
 * The client only draws particles and animations from the synced phase.
 */
package com.jalmerel.poseidon;

import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.AmuletBond;
import com.jalmerel.titan.TitanDefinition;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Blue Box. Rises out of the riddle relief in Baselaird's lair, drifts into view of the
 * seeker who solved the riddle, and only that seeker can open it. Opening it gives the titan
 * amulet. It cannot be damaged.
 */
public final class SpiritBoxEntity extends Entity implements GeoEntity {

    /**
     * Stored as an Optional because the relief may have no recorded solver; owner() turns the
     * empty case back into null, and then no player can open the box.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(SpiritBoxEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Synced so the client's lid controller can choose OPEN or CLOSED and the client can reset its
     * own phaseTicks when the phase changes.
     */
    private static final EntityDataAccessor<Byte> PHASE =
            SynchedEntityData.defineId(SpiritBoxEntity.class, EntityDataSerializers.BYTE);

    /** Rising out of the relief. */
    public static final byte EMERGING = 0;
    /** Hovering near its seeker. */
    public static final byte DRIFTING = 1;
    /** Open: the lid swings and the amulet comes out. */
    public static final byte OPENING = 2;

    /**
     * Over these 30 ticks each step is (stepX, 0.25, stepZ) scaled by 1.6/30, so the box ends 1.6
     * blocks out along out and 0.4 blocks higher.
     */
    private static final int EMERGE_TICKS = 30;
    /** Tick of the opening phase at which the amulet is given. */
    public static final int GIVE_AT = 14;
    /**
     * At this opening tick the box bursts into dust, chimes and is discarded; until then it emits
     * END_ROD particles on every even tick.
     */
    public static final int FADE_AT = 50;
    /** Distance from the relief within which the box follows its owner. */
    private static final double TEMPLE_LEASH = 32;
    private static final Vector3f BLUE = new Vector3f(0.45f, 0.8f, 1.0f);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Stays ZERO until setup or load sets it; the relief's boxNearby matches boxes to itself
     * through this value.
     */
    private BlockPos reliefPos = BlockPos.ZERO;
    /**
     * The relief's facing, used as the direction both to emerge in and to keep the box in front
     * of.
     */
    private Direction out = Direction.SOUTH;
    private String ownerName = "";
    /**
     * Ticks since the last phase change. It is not saved, so a reloaded box starts counting from
     * zero.
     */
    private int phaseTicks;
    /**
     * Guards give so the amulet step runs once per box. It is not saved, but an opening box is
     * never saved either.
     */
    private boolean given;

    public SpiritBoxEntity(EntityType<? extends SpiritBoxEntity> type, Level level) {
        super(type, level);
        // With no physics and no gravity, setPos calls are the only motion, so the box can pass
        // out through the relief's own blocks.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Must be called before the box is added to the level; the relief calls it and then moveTo
     * before addFreshEntity.
     */
    public void setup(BlockPos reliefPos, Direction out, @Nullable UUID owner, String ownerName) {
        this.reliefPos = reliefPos.immutable();
        this.out = out;
        this.entityData.set(OWNER, Optional.ofNullable(owner));
        this.ownerName = ownerName;
    }

    public BlockPos reliefPos() { return reliefPos; }

    @Nullable
    public UUID owner() { return entityData.get(OWNER).orElse(null); }

    public byte phase() { return entityData.get(PHASE); }

    public int phaseTicks() { return phaseTicks; }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Setting synced data triggers this hook on the side that set it and on clients receiving
        // the update, so each side's phaseTicks restarts at zero on a phase change.
        if (PHASE.equals(key)) phaseTicks = 0;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, Optional.empty());
        builder.define(PHASE, EMERGING);
    }

    @Override
    public void tick() {
        super.tick();
        // Counted before the phase logic runs, so the first tick after setPhase already reads 1
        // and GIVE_AT is reached on the fourteenth tick of opening.
        phaseTicks++;

        if (level().isClientSide) {
            // On every third tick, one blue dust particle appears inside a 0.7-wide, 0.6-tall
            // volume around the box.
            if (tickCount % 3 == 0) {
                level().addParticle(new DustParticleOptions(BLUE, 1f),
                        getX() + (random.nextDouble() - 0.5) * 0.7,
                        getY() + random.nextDouble() * 0.6,
                        getZ() + (random.nextDouble() - 0.5) * 0.7, 0, 0.01, 0);
            }
            return;
        }

        ServerLevel level = (ServerLevel) level();
        switch (phase()) {
            case EMERGING -> {
                Vec3 up = new Vec3(out.getStepX(), 0.25, out.getStepZ()).scale(1.6 / EMERGE_TICKS);
                setPos(position().add(up));
                if (phaseTicks >= EMERGE_TICKS) setPhase(DRIFTING);
            }
            case DRIFTING -> {
                ServerPlayer owner = ownerPlayer(level);
                // Wait in front of the relief; once the owner is within range, float into their view.
                Vec3 perch = Vec3.atBottomCenterOf(reliefPos)
                        .add(out.getStepX() * 2.2, 1.4, out.getStepZ() * 2.2);
                Vec3 target = perch;
                // The leash is measured from the relief's center: 32 squared is 1024. If the owner
                // is farther away, offline, in another level or dead, the box heads back to the
                // perch 2.2 blocks out and 1.4 up.
                if (owner != null && owner.distanceToSqr(Vec3.atCenterOf(reliefPos)) < TEMPLE_LEASH * TEMPLE_LEASH) {
                    target = inSight(level, owner);
                    lookAt(owner);
                }
                // A small, steady pursuit: smooth enough to read as floating.
                Vec3 step = target.subtract(position());
                // Moves 7% of the remaining gap each tick, so the box eases in: from 2 blocks away
                // it first moves 0.14, then about 0.13.
                setPos(position().add(step.scale(Math.min(1.0, 0.07))));
            }
            case OPENING -> {
                // Uses an exact tick match plus the given flag, so the amulet step cannot repeat
                // in later ticks.
                if (phaseTicks == GIVE_AT && !given) give(level);
                if (phaseTicks % 2 == 0 && phaseTicks < FADE_AT) {
                    level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.6, getZ(), 2, 0.12, 0.25, 0.12, 0.03);
                }
                if (phaseTicks >= FADE_AT) {
                    level.sendParticles(new DustParticleOptions(BLUE, 1.6f), getX(), getY() + 0.3, getZ(),
                            16, 0.3, 0.3, 0.3, 0);
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                            SoundSource.NEUTRAL, 1f, 1.4f);
                    discard();
                }
            }
        }
    }

    /** Turns the box to face the given entity. */
    private void lookAt(Entity subject) {
        double dx = subject.getX() - getX();
        double dz = subject.getZ() - getZ();
        // Converts the planar angle to Minecraft yaw, where 0 faces +Z. For example, a player due
        // +Z (dx 0, dz 1) gives atan2 = 90°, so the yaw is 0.
        setYRot((float) (Mth.atan2(dz, dx) * (180 / Math.PI)) - 90);
    }

    @Nullable
    private Vec3 inSight(ServerLevel level, ServerPlayer owner) {
        // Aims 1.7 blocks along the owner's look, starting from a point 0.45 below the eyes so the
        // box sits a little below eye level.
        Vec3 eye = owner.getEyePosition().add(0, -0.45, 0);
        Vec3 target = eye.add(owner.getLookAngle().scale(1.7));
        // Keep it at least a block out in front of the relief.
        Vec3 out2d = new Vec3(out.getStepX(), 0, out.getStepZ());
        // Measured from a plane half a block out from the relief's center. If the target lies only
        // 0.4 beyond it, 0.6 more is added along out.
        Vec3 toTarget = target.subtract(Vec3.atCenterOf(reliefPos).add(out2d.scale(0.5)));
        double ahead = toTarget.dot(out2d);
        if (ahead < 1.0) target = target.add(out2d.scale(1.0 - ahead));
        // Pull it back toward the eye until it fits without colliding.
        for (int i = 0; i < 10; i++) {
            if (level.noCollision(this, getDimensions(getPose()).makeBoundingBox(target))) return target;
            // Each failed fit moves the point 30% of the way toward the eye and 0.08 up. After ten
            // failures, the last point is returned even if it collides.
            target = target.add(eye.subtract(target).scale(0.3)).add(0, 0.08, 0);
        }
        return target;
    }

    /**
     * Returns null when the owner is offline, in another level or dead, and the callers fall back
     * to the perch or skip the amulet.
     */
    private ServerPlayer ownerPlayer(ServerLevel level) {
        UUID id = owner();
        if (id == null) return null;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
        return player != null && player.level() == level && player.isAlive() ? player : null;
    }

    private void setPhase(byte phase) {
        entityData.set(PHASE, phase);
        phaseTicks = 0;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // The client reports success for the hand swing, and the server makes the decision.
        if (level().isClientSide) return InteractionResult.SUCCESS;
        // Once the box is opening, further clicks pass through instead of restarting the phase and
        // its tick count.
        if (phase() == OPENING) return InteractionResult.PASS;
        UUID owner = owner();
        // Only the owner can open the box.
        if (owner != null && owner.equals(player.getUUID())) {
            setPhase(OPENING);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.CHEST_OPEN,
                    SoundSource.NEUTRAL, 0.8f, 1.5f);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.NEUTRAL, 0.8f, 1.6f);
            return InteractionResult.CONSUME;
        }
        // Anyone else sees the owner's name in the action bar. The interaction is still consumed,
        // so the click goes no further.
        player.displayClientMessage(Component.translatable("message.huntik.blue_box.not_yours", ownerName)
                .withStyle(ChatFormatting.GRAY), true);
        return InteractionResult.CONSUME;
    }

    private void give(ServerLevel level) {
        given = true;
        // The claim and onClaimed happen before the owner check, so the relief stops ticking even
        // when no amulet is handed out here. The amulet is only created when claim reports a fresh
        // claim and the owner is present.
        boolean fresh = PoseidonData.get(level).claim(reliefPos);
        if (level.getBlockEntity(reliefPos) instanceof RiddleReliefBlockEntity relief) {
            relief.onClaimed();
        }
        ServerPlayer player = ownerPlayer(level);
        if (!fresh || player == null) return;

        // The amulet comes bound to the owner; with a full inventory it drops at their feet.
        ItemStack amulet = new ItemStack(ModItems.amulet(TitanDefinition.BASELAIRD));
        AmuletBond.bind(amulet, player);
        player.sendSystemMessage(Component.translatable("message.huntik.blue_box.opened")
                .withStyle(ChatFormatting.AQUA));
        // If the inventory is full, the drop is targeted at the owner, has no pickup delay and
        // never despawns.
        if (!player.getInventory().add(amulet)) {
            ItemEntity drop = new ItemEntity(level, player.getX(), player.getY() + 0.5, player.getZ(), amulet);
            drop.setTarget(player.getUUID());
            drop.setNoPickUpDelay();
            drop.setUnlimitedLifetime();
            level.addFreshEntity(drop);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    /**
     * Needed so the player's crosshair can hit the box and interact is called.
     */
    @Override
    public boolean isPickable() { return true; }

    /** The box cannot be damaged. */
    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }

    @Override
    public boolean isInvulnerable() { return true; }

    @Override
    public boolean shouldBeSaved() {
        // An opening box is left out of saves, because readAdditionalSaveData would otherwise
        // reload it as drifting.
        return phase() != OPENING && super.shouldBeSaved();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        reliefPos = NbtUtils.readBlockPos(tag, "Relief").orElse(BlockPos.ZERO);
        // The stored index maps back to a horizontal direction; a missing key reads as 0.
        out = Direction.from2DDataValue(tag.getInt("Out"));
        entityData.set(OWNER, tag.hasUUID("Owner") ? Optional.of(tag.getUUID("Owner")) : Optional.empty());
        this.ownerName = tag.getString("OwnerName");
        // A loaded box has already emerged, so it resumes drifting where it was left.
        entityData.set(PHASE, DRIFTING);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("Relief", NbtUtils.writeBlockPos(reliefPos));
        tag.putInt("Out", out.get2DDataValue());
        UUID owner = owner();
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName);
    }

    private static final RawAnimation FLOAT = RawAnimation.begin().thenLoop("animation.blue_box.float");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlayAndHold("animation.blue_box.open");
    private static final RawAnimation CLOSED = RawAnimation.begin().thenPlayAndHold("animation.blue_box.closed");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The hover animation loops in every phase with a 4-tick blend. The lid holds OPEN from
        // the moment the synced phase becomes opening.
        registrar.add(new AnimationController<>(this, "hover", 4, state -> state.setAndContinue(FLOAT)));
        registrar.add(new AnimationController<>(this, "lid", 0, state -> state.setAndContinue(
                phase() == OPENING ? OPEN : CLOSED)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
