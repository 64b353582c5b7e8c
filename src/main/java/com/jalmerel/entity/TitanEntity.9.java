package com.jalmerel.entity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.titan.AnubianConfig;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanMount;
import com.jalmerel.titan.TitanService;
import com.jalmerel.titan.baselaird.BaselairdTuning;
import com.jalmerel.titan.guardian.GuardianAnchors;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animation.RawAnimation;

public class TitanEntity extends TamableAnimal implements GeoEntity, PlayerRideableJumping {
    private static final RawAnimation LINDORM_ROLL = RawAnimation.begin().thenLoop("animation.lindorm.roll");

    private final TitanDefinition definition;

    private boolean wild;
    private boolean commandSummoned;

    private int ownerMissingTicks;
    private long ownerRecallEpoch;
    @Nullable
    private UUID amuletId;
    private float powerEmpowerMultiplier;
    private int powerEmpowerTicks;
    private int perchCalmTicks;
    @Nullable
    private net.minecraft.world.phys.Vec3 perchClimbStart;
    private int perchClimbTicks;
    @Nullable
    private BlockPos guardianAnchor;

    private boolean canPerchOn(@Nullable LivingEntity entity, boolean kipperin) {
        if (entity == null || !entity.isAlive() || entity.isRemoved() || entity.level() != level()) {
            return false;
        }
        if (!(entity instanceof Player) && !(entity instanceof SeekerNpcEntity)) {
            return false;
        }
        if (entity instanceof Player player && player.isSpectator()) {
            return false;
        }
        // Sleeping holders and holders under 1 block tall cannot carry a perch, since the
        // 0.78-height shoulder would be at ground level.
        if (entity.isSleeping() || entity.getBbHeight() < 1.0F) {
            return false;
        }
        // A shoulder holder must carry nothing. For the Kipperin case, exactly one passenger must
        // already be riding.
        return kipperin ? entity.getPassengers().size() == 1 : entity.getPassengers().isEmpty();
    }

    private void climbOntoShoulder(LivingEntity holder) {
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        if (startRiding(holder, true)) {
            perchCalmTicks = 0;
            syncPerchToOwner(holder);
            this.playSound(net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.5F, 1.4F);
        }
    }

    private void leaveShoulder(boolean jumpOff) {
        Entity vehicle = getVehicle();
        // The shoulder point is taken before stopRiding(), while the holder is still known, so the
        // hop-off can start from it.
        Vec3 shoulder = vehicle instanceof LivingEntity livingVehicle
            ? shoulderWorldPosition(livingVehicle) : null;
        stopRiding();
        perchCalmTicks = 0;
        if (vehicle instanceof LivingEntity previous) {
            syncPerchToOwner(previous);
            if (jumpOff && shoulder != null
                && level().noCollision(this, getDimensions(getPose()).makeBoundingBox(shoulder))) {
                Vec3 jump = bodyRight(previous).scale(0.22);
                LivingEntity target = getTarget();
                if (target != null) {
                    Vec3 towardTarget = target.position().subtract(shoulder);
                    Vec3 horizontal = new Vec3(towardTarget.x, 0.0, towardTarget.z);
                    // Skips the push toward the target when it is almost straight above or below,
                    // where normalizing would blow up a tiny vector.
                    if (horizontal.lengthSqr() > 1.0E-4) {
                        jump = jump.add(horizontal.normalize().scale(0.25));
                    }
                }
                setPos(shoulder.x, shoulder.y, shoulder.z);
                setDeltaMovement(jump.x, 0.28, jump.z);
                this.hasImpulse = true;
            }
        }
    }

    private void syncPerchToOwner(LivingEntity riding) {
        if (riding instanceof ServerPlayer owner) {
            // The holder's own client gets a fresh passenger list right away, so the perch shows
            // on it without waiting for the tracker.
            owner.connection.send(new ClientboundSetPassengersPacket(riding));
        }
    }

    private static Vec3 bodyRight(LivingEntity rider) {
        // Right and forward come from body yaw, not head yaw, so the perch does not swing when the
        // holder only turns their head.
        float yaw = rider.yBodyRot * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.cos(yaw), 0.0, -Mth.sin(yaw));
    }

    private static Vec3 bodyForward(LivingEntity rider) {
        float yaw = rider.yBodyRot * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
    }

    private static Vec3 fromBodyFrame(LivingEntity rider, double right, double height,
        double forward) {
        return rider.position().add(bodyRight(rider).scale(right))
            .add(bodyForward(rider).scale(forward))
            .add(0.0, height, 0.0);
    }

    private Vec3 shoulderWorldPosition(LivingEntity rider) {
        return fromBodyFrame(rider, 0.4, rider.getBbHeight() * 0.78, -0.05);
    }

    private Vec3 perchWorldPosition(LivingEntity rider) {
        double targetHeight = rider.getBbHeight() * 0.78;
        // Until the 12-tick climb has a start point, the perch sits at the fixed shoulder offset:
        // 0.4 to the right, 0.78 of the holder's height up, 0.05 behind.
        if (perchClimbStart == null || perchClimbTicks >= 12) {
            return fromBodyFrame(rider, 0.4, targetHeight, -0.05);
        }
        // The climb splits the 12 ticks into two eased phases: rising toward 0.52 to the side over
        // the first 60%, then sliding in to 0.4 and up to shoulder height from 20% on. At tick 6,
        // progress is 0.5, so up is about 0.83 before easing and sideways is 0.375.
        float progress = Mth.clamp(perchClimbTicks / 12.0F, 0.0F, 1.0F);
        float up = Mth.clamp(progress / 0.6F, 0.0F, 1.0F);
        float sideways = Mth.clamp((progress - 0.2F) / 0.8F, 0.0F, 1.0F);
        up = smoothstep(up);
        sideways = smoothstep(sideways);
        // The start vector stores side in x, height in y and forward in z, all in the holder's
        // body frame, not in world axes.
        double side = net.minecraft.util.Mth.lerp(up, perchClimbStart.x, 0.52);
        double forward = net.minecraft.util.Mth.lerp(up, perchClimbStart.z, -0.05);
        return fromBodyFrame(
            rider,
            net.minecraft.util.Mth.lerp(sideways, side, 0.4),
            net.minecraft.util.Mth.lerp(sideways, perchClimbStart.y, targetHeight),
            forward);
    }

    /**
     * Cubic ease with zero slope at 0 and 1, so the climb starts and lands without a jolt. It
     * expects input already clamped to the range 0 to 1.
     */
    private static float smoothstep(float f) {
        return f * f * (3.0F - 2.0F * f);
    }

    @Override
    public boolean startRiding(Entity vehicle, boolean bl) {
        boolean result = super.startRiding(vehicle, bl);
        if (result && isShoulderPerched() && vehicle instanceof LivingEntity rider) {
            // The climb start is saved relative to the holder's body frame so the animation
            // follows them as they turn. Horizontal reach is capped at 2.25 blocks, and height is
            // kept between -1 and the holder's height. For example, a start 3 right and 0 forward
            // becomes 2.25 right.
            net.minecraft.world.phys.Vec3 start = position().subtract(rider.position());
            double side = start.dot(bodyRight(rider));
            double forward = start.dot(bodyForward(rider));
            double horizontal = Math.sqrt(side * side + forward * forward);
            if (horizontal > 2.25) {
                side *= 2.25 / horizontal;
                forward *= 2.25 / horizontal;
            }
            double height = Math.max(-1.0, Math.min(rider.getBbHeight(), start.y));
            perchClimbStart = new net.minecraft.world.phys.Vec3(side, height, forward);
            perchClimbTicks = 0;
        }
        return result;
    }

    @Override
    public void stopRiding() {
        super.stopRiding();
        perchClimbStart = null;
        perchClimbTicks = 0;
    }

    @Override
    public void rideTick() {
        // The perch state is read before super.rideTick(), which can dismount. The later rotation
        // sync only runs if the titan was perched both before and after that call.
        boolean wasPerchClimbing = isShoulderPerched();
        // The counter stops at 12, which perchWorldPosition treats as the climb being done.
        if (wasPerchClimbing && perchClimbTicks < 12) {
            perchClimbTicks++;
        }
        super.rideTick();
        // A harnessed titan takes the full body yaw and a level pitch, and skips the perch
        // head-follow below.
        if (isKipperinHarnessed() && getVehicle() instanceof LivingEntity rider) {
            setYRot(rider.yBodyRot);
            yBodyRot = rider.yBodyRot;
            setYHeadRot(rider.yBodyRot);
            setXRot(0.0F);
            resetFallDistance();
            return;
        }
        if (wasPerchClimbing && isShoulderPerched() && getVehicle() instanceof LivingEntity rider) {
            setYRot(rider.yBodyRot);
            yBodyRot = rider.yBodyRot;
            setYHeadRot(rider.getYHeadRot());
            setXRot(rider.getXRot() * 0.5F);
            resetFallDistance();
        }
    }

    @Override
    public Vec3 getVehicleAttachmentPoint(Entity entity) {
        // Returns the offset from the holder's passenger anchor to the wanted world point, so the
        // engine's anchor plus this offset lands on the harness or perch spot.
        if (isKipperinHarnessed() && entity == getVehicle() && entity instanceof LivingEntity rider) {
            return rider.getPassengerRidingPosition(this)
                .subtract(harnessWorldPosition(rider));
        }
        if (isShoulderPerched()
            && entity == getVehicle() && entity instanceof LivingEntity rider) {
            return rider.getPassengerRidingPosition(this).subtract(perchWorldPosition(rider));
        }
        return super.getVehicleAttachmentPoint(entity);
    }

    @Override
    public boolean canControlVehicle() {
        return definition != TitanDefinition.GAREON && super.canControlVehicle();
    }

    @Override
    public float getPickRadius() {
        return definition == TitanDefinition.YMIR ? 1.0F : super.getPickRadius();
    }

    @Override
    public boolean isPickable() {
        return !isRidingOwner() && super.isPickable();
    }

    @Override
    public boolean shouldRender(double x, double y, double z) {
        if (isRidingOwner()
            && getVehicle() instanceof LivingEntity rider) {
            // Hides the titan when the camera is within half a block of the holder's eyes. That
            // radius grows with speed: at 1 block per tick it is 2.0.
            double safeRadius = 0.5 + rider.getDeltaMovement().length() * 1.5;
            if (rider.getEyePosition().distanceToSqr(x, y, z) < safeRadius * safeRadius) {
                return false;
            }
        }
        return super.shouldRender(x, y, z);
    }

    @Override
    public boolean save(CompoundTag compound) {
        // While riding its owner, the titan is saved as a passenger of the owner and not as a
        // loose entity. A removal whose reason says not to save stops it from being written at
        // all.
        if (isRidingOwner()) {
            Entity.RemovalReason reason = getRemovalReason();
            return (reason == null || reason.shouldSave()) && saveAsPassenger(compound);
        }
        return super.save(compound);
    }

    @Override
    public boolean shouldBeSaved() {
        if (isRidingOwner()) {
            Entity.RemovalReason reason = getRemovalReason();
            return reason == null || reason.shouldSave();
        }
        return super.shouldBeSaved();
    }

    @Override
    public boolean canStandOnFluid(FluidState state) {
        return (definition == TitanDefinition.LINDORM && state.is(FluidTags.WATER))
            || super.canStandOnFluid(state);
    }

    @Override
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        if (definition == TitanDefinition.LINDORM
            && titanAction() == TitanAction.LINDORM_ROLL) {
            Vec3 look = getLookAngle();
            Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
            // A nearly vertical look has no usable horizontal heading, so +Z is used as forward.
            Vec3 forward = horizontal.horizontalDistanceSqr() < 1.0E-5
                ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
            return position().add(forward.scale(Math.max(0.8, getBbWidth() * 0.2)))
                .add(0.0, getBbHeight() * 0.34, 0.0);
        }
        if (TitanMount.mountable(this) && passenger instanceof Player) {
            return TitanMount.seat(this);
        }
        if (definition == TitanDefinition.JERICHO) {
            Vec3 look = getLookAngle();
            Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
            Vec3 forward = horizontal.horizontalDistanceSqr() < 1.0E-5
                ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
            double offset = getBbWidth() * 0.5 + passenger.getBbWidth() * 0.5 + 0.25;
            // The carried entity is held in front at least 0.20 up, centered near 47% of the
            // titan's height. The offset keeps the two hitboxes 0.25 apart.
            double height = Math.max(0.20, getBbHeight() * 0.47 - passenger.getBbHeight() * 0.50);
            return position().add(forward.scale(offset)).add(0.0, height, 0.0);
        }
        if (definition == TitanDefinition.KIPPERIN) {
            Vec3 look = getLookAngle();
            Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
            Vec3 forward = horizontal.horizontalDistanceSqr() < 1.0E-5
                ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
            return position().add(forward.scale(0.50)).add(0.0, 0.35, 0.0);
        }
        return super.getPassengerRidingPosition(passenger);
    }

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        if (definition == TitanDefinition.KIPPERIN || definition == TitanDefinition.JERICHO) {
            return null;
        }
        if (TitanMount.mountable(this)) {
            // A mountable titan only takes steering from a player rider who is its owner. Anyone
            // else rides without control.
            return getFirstPassenger() instanceof Player rider
                && rider.getUUID().equals(getOwnerUUID()) ? rider : null;
        }
        return super.getControllingPassenger();
    }

    @Override
    protected void tickRidden(net.minecraft.world.entity.player.Player rider, net.minecraft.world.phys.Vec3 travelVector) {
        super.tickRidden(rider, travelVector);
        if (TitanMount.mountable(this)) {
            TitanMount.steer(this, rider);
        }
    }

    @Override
    protected net.minecraft.world.phys.Vec3 getRiddenInput(net.minecraft.world.entity.player.Player rider, net.minecraft.world.phys.Vec3 travelVector) {
        // Mountable titans ignore vanilla ridden input. Movement comes from TitanMount.steer in
        // tickRidden.
        return TitanMount.mountable(this) ? net.minecraft.world.phys.Vec3.ZERO
            : super.getRiddenInput(rider, travelVector);
    }

    @Override
    public void travel(Vec3 travelVector) {
        super.travel(travelVector);
    }

    @Override
    public boolean shouldRiderSit() {
        return definition != TitanDefinition.JERICHO && super.shouldRiderSit();
    }

    @Override
    public boolean canJump() {
        return false;
    }

    @Override
    public void onPlayerJump(int jumpPower) {
    }

    @Override
    public void handleStartJump(int jumpPower) {
    }

    @Override
    public void handleStopJump() {
    }

    @Override
    protected void removePassenger(Entity passenger) {
        if (definition == TitanDefinition.KIPPERIN
            && passenger instanceof Player player) {
            // Clearing vertical input and giving Slow Falling for 120 ticks keeps a player dropped
            // mid-air from falling hard. The carry action also ends so the titan does not keep a
            // pose with no one to carry.
            setKipperinVerticalInput(0.0F);
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 120, 0, false, false, true));
            if (titanAction() == TitanAction.KIPPERIN_CARRY) {
                setTitanAction(TitanAction.IDLE);
            }
        }
        super.removePassenger(passenger);
    }

    public boolean isTemporaryBody() {
        return false;
    }

    protected boolean validateOwnerOrWild() {
        // Checks run in priority order: controlled, guardian-anchored, then wild, summoned or
        // recalling titans all skip the owner check. A tamed titan with no owner UUID is
        // discarded.
        if (TitanControl.controlled(this)) {
            return true;
        }
        if (guardianAnchor != null) {
            ownerMissingTicks = 0;
            return GuardianAnchors.stillValid(this);
        }
        if (wild || commandSummoned || isRecalling()) {
            ownerMissingTicks = 0;
            return true;
        }
        if (getOwnerUUID() == null) {
            discard();
            return false;
        }
        LivingEntity owner = getOwner();
        if (owner != null) {
            if (owner instanceof ServerPlayer player && amuletId != null) {
                // An amulet titan from an older recall epoch, or one no longer listed as the
                // player's active titan, is recalled on the spot and returns false.
                boolean staleEpoch = ownerRecallEpoch != SeekerManager.titanRecallEpoch(player);
                boolean noLongerActive = !SeekerManager.isActiveTitan(player, getUUID());
                if (staleEpoch || noLongerActive) {
                    TitanService.autoRecallStaleTitan(player, this);
                    return false;
                }
            }
            if (!owner.isAlive() || owner.isRemoved() || owner.level() != level()) {
                if (TitanService.handleForcedReturn(this)) return true;
                beginRecall();
                return true;
            }
            ownerMissingTicks = 0;
            return true;
        }
        // An owner who is offline or not loaded gets 100 ticks of grace, about five seconds at 20
        // ticks per second, before a forced return or recall.
        if (++ownerMissingTicks >= 100) {
            if (TitanService.handleForcedReturn(this)) return true;
            beginRecall();
            return true;
        }
        return true;
    }

    public boolean performTitanAttack(LivingEntity target, TitanAction action, boolean perfect) {
        if (definition == TitanDefinition.DENDRAS) return false;
        if (TitanControl.maintaining(this) || isAlliedTitanTarget(target)) return false;
        if (isVaporealActive()) return false;
        double multiplier = damageMultiplier(action, perfect);
        // An empowered hit is used up by the first physical action listed here, even if
        // performScaledAttack later fails. Other actions leave it charged.
        if (isPowerEmpowered() && (action == TitanAction.MELEE
            || action == TitanAction.KICK || action == TitanAction.CHARGE
            || action == TitanAction.SLAM || action == TitanAction.BEHEMOTH_SWIPE
            || action == TitanAction.BEHEMOTH_GLOBE || action == TitanAction.BEHEMOTH_STOMP
            || action == TitanAction.HEARTHWARDEN_STRIKE
            || action == TitanAction.HEARTHWARDEN_SWEEP
            || action == TitanAction.BASELAIRD_SLASH
            || action == TitanAction.BASELAIRD_STRIKE)) {
            multiplier *= powerEmpowerMultiplier;
            powerEmpowerMultiplier = 0.0F;
            powerEmpowerTicks = 0;
            if (level() instanceof ServerLevel server) {
                Vec3 fire = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
                server.sendParticles(ParticleTypes.FLAME, fire.x, fire.y, fire.z, 14,
                    0.30, 0.40, 0.30, 0.06);
            }
        }
        if (!performScaledAttack(target, multiplier, meleeDamageSource(action))) return false;
        switch (action) {
            case MELEE -> {
                if (definition == TitanDefinition.WARDEN) {
                    playSound(SoundEvents.WARDEN_ATTACK_IMPACT, 4.0F, 1.0F);
                } else {
                    playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 0.82F);
                }
            }
            case RANGED -> playRangedBeam(target);
            case DIVE -> playDiveImpact(target);
            case SLAM -> playSlamImpact(target, multiplier);
            case KICK -> {
                target.knockback(1.35, getX() - target.getX(), getZ() - target.getZ());
                playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, 0.8F);
            }
            case LINDORM_ROLL -> playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 0.68F);
            default -> { }
        }
        return true;
    }

    private double damageMultiplier(TitanAction action, boolean perfect) {
        double value = switch (definition) {
            case VIGILANTE, HARLEKIN -> 0.9;
            case STRIX -> 1.35;
            case ANTEDELUVIAN -> action == TitanAction.ANTEDELUVIAN_DRAIN ? 0.55 : 1.1;
            case ANUBIAN -> action == TitanAction.ANUBIAN_SWORD ? AnubianConfig.SWORD_DAMAGE_MULTIPLIER.get()
                : action == TitanAction.SLAM ? 1.3 : 1.0;
            case CALIBAN -> action == TitanAction.KICK ? 0.85 : 1.15;
            case JERICHO -> switch (action) {
                case JERICHO_SWIPE -> 0.85;
                case JERICHO_PUNCH -> 1.15;
                case JERICHO_GRAB -> 0.5;
                case JERICHO_SPIKE -> 1.1;
                case DIVE -> 1.5;
                default -> 1.0;
            };
            case SABRIEL -> action == TitanAction.SABRIEL_THRUST ? 1.2 : 1.0;
            case MINDRONE -> action == TitanAction.MINDZAP ? 1.0 : 0.8;
            case BRAHE -> action == TitanAction.SLAM ? 1.5 : 1.25;
            case BEHEMOTH -> switch (action) {
                case BEHEMOTH_STOMP -> 1.25;
                case BEHEMOTH_GLOBE -> 1.5;
                default -> 1.0;
            };
            case BASELAIRD -> BaselairdTuning.damageMultiplier(action);
            case HEARTHWARDEN -> switch (action) {
                case HEARTHWARDEN_SWEEP_GRAZE -> 0.5;
                case HEARTHWARDEN_GUARDIAN_SWEEP -> 1.2;
                default -> 1.0;
            };
            default -> 1.0;
        };
        if (definition == TitanDefinition.LINDORM && action == TitanAction.LINDORM_ROLL) {
            // The Lindorm roll multiplies its damage by three times the current roll power.
            value *= 3.0 * lindormRollPower();
        }
        if (definition == TitanDefinition.LINDORM && action == TitanAction.LINDORM_TAIL) {
            value *= 1.6;
        }
        // A perfect hit multiplies the final value by 1.3 after any per-titan and Lindorm scaling.
        // For example, a perfect Strix hit gives 1.35 × 1.3 = 1.755.
        return perfect ? value * 1.3 : value;
    }

    private void playRangedBeam(LivingEntity target) {
        if (!(level() instanceof ServerLevel server)) return;
        if (definition == TitanDefinition.ENFORCER) {
            playEnforcerEyeLasers(server, target);
            return;
        }
        Vector3f color = definition == TitanDefinition.ICARUS
            ? new Vector3f(0.28F, 0.72F, 1.0F)
            : new Vector3f(0.38F, 1.0F, 0.42F);
        DustParticleOptions dust = new DustParticleOptions(color,
            definition == TitanDefinition.ICARUS ? 0.85F : 0.62F);
        Vec3 from = position().add(0.0, getBbHeight() * 0.72, 0.0);
        Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        Vec3 step = to.subtract(from);
        // 23 particles placed evenly from the titan's upper body to the target's center, both ends
        // included.
        for (int i = 0; i <= 22; i++) {
            Vec3 point = from.add(step.scale(i / 22.0));
            server.sendParticles(dust, point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        server.sendParticles(ParticleTypes.ELECTRIC_SPARK, to.x, to.y, to.z, 12,
            0.25, 0.25, 0.25, 0.08);
        playSound(SoundEvents.GUARDIAN_ATTACK, 0.75F,
            definition == TitanDefinition.ICARUS ? 1.35F : 1.65F);
    }
}
