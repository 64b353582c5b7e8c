package com.jalmerel.entity;

import com.jalmerel.artifact.piedpipe.PiedPipe;
import com.jalmerel.entity.ai.WalkingFollowOwnerGoal;
import com.jalmerel.entity.ai.YmirCombatGoal;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanMount;
import com.jalmerel.titan.TitanService;
import com.jalmerel.titan.summon.DependentSummons;
import com.jalmerel.titan.ymir.YmirArmy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class TitanEntity extends TamableAnimal implements GeoEntity, PlayerRideableJumping {
    /**
     * Each defineId call registers a synced slot for this class. Client and server must define the
     * same slots in the same order, so add new ones rather than reordering.
     */
    private static final EntityDataAccessor<Boolean> MAINTAINING_CONTROL = SynchedEntityData.defineId(
            TitanEntity.class,
            EntityDataSerializers.BOOLEAN
    );

    /**
     * At 20 ticks per second, 36 ticks is 1.8 s for the recall and 22 ticks is 1.1 s of afterglow.
     */
    public static final int RECALL_DURATION_TICKS = 36;
    public static final int RECALL_AFTERGLOW_TICKS = 22;

    public void setMaintainingControlVisual(boolean maintainingControl) {
        this.entityData.set(MAINTAINING_CONTROL, maintainingControl);
    }

    /**
     * thenLoop repeats a clip; thenPlay runs it once; thenPlayAndHold stops on its last frame.
     * Play-then-loop chains, such as carry_handler then hold_idle, move into the loop after one
     * pass.
     */
    private static final RawAnimation KIPPERIN_IDLE = RawAnimation.begin().thenLoop("animation.kipperin.idle");
    private static final RawAnimation KIPPERIN_FLY = RawAnimation.begin().thenLoop("animation.kipperin.fly");
    private static final RawAnimation KIPPERIN_CARRY_HANDLER = RawAnimation.begin().thenPlay("animation.kipperin.carry_handler").thenLoop("animation.kipperin.hold_idle");
    private static final RawAnimation KIPPERIN_GRAB_HOSTILE = RawAnimation.begin().thenPlay("animation.kipperin.grab_hostile").thenLoop("animation.kipperin.hold_idle");
    private static final RawAnimation KIPPERIN_HOLD_IDLE = RawAnimation.begin().thenLoop("animation.kipperin.hold_idle");
    private static final RawAnimation KIPPERIN_HARNESS = RawAnimation.begin().thenLoop("animation.kipperin.harness_fly");
    private static final RawAnimation ANUBIAN_IDLE = RawAnimation.begin().thenLoop("animation.anubian.idle");
    private static final RawAnimation ANUBIAN_ATTACK = RawAnimation.begin().thenPlay("animation.anubian.attack");
    private static final RawAnimation ANUBIAN_SWORD_SWING = RawAnimation.begin().thenPlay("animation.anubian.sword");
    private static final RawAnimation ANUBIAN_SMASH = RawAnimation.begin().thenPlay("animation.anubian.smash");
    private static final RawAnimation ANUBIAN_FLAME = RawAnimation.begin().thenPlay("animation.anubian.flame");
    private static final RawAnimation PELLINORE_IDLE = RawAnimation.begin().thenLoop("animation.pellinore.idle");
    private static final RawAnimation PELLINORE_WALK = RawAnimation.begin().thenLoop("animation.pellinore.walk");
    private static final RawAnimation PELLINORE_ATTACK = RawAnimation.begin().thenPlayAndHold("animation.pellinore.attack");
    private static final RawAnimation PALAMEDES_IDLE = RawAnimation.begin().thenLoop("animation.palamedes.idle");
    private static final RawAnimation PALAMEDES_WALK = RawAnimation.begin().thenLoop("animation.palamedes.walk");
    private static final RawAnimation PALAMEDES_ATTACK = RawAnimation.begin().thenPlayAndHold("animation.palamedes.attack");
    private static final RawAnimation LINDORM_IDLE = RawAnimation.begin().thenLoop("animation.lindorm.idle");
    private static final RawAnimation LINDORM_MOVE_FORWARD = RawAnimation.begin().thenLoop("animation.lindorm.move_forward");
    private static final RawAnimation LINDORM_RUN = RawAnimation.begin().thenLoop("animation.lindorm.run");
    private static final RawAnimation LINDORM_ATTACK = RawAnimation.begin().thenPlay("animation.lindorm.attack");
    private static final RawAnimation LINDORM_CURL_AND_ROLL = RawAnimation.begin().thenPlay("animation.lindorm.curl_and_roll");
    private static final RawAnimation LINDORM_ROLL = RawAnimation.begin().thenLoop("animation.lindorm.roll");
    private static final RawAnimation LINDORM_UNCURL = RawAnimation.begin().thenPlayAndHold("animation.lindorm.uncurl");
    private static final RawAnimation LINDORM_TAIL_WHIP = RawAnimation.begin().thenPlay("animation.lindorm.tail_whip");
    private static final RawAnimation BRAHE_IDLE = RawAnimation.begin().thenLoop("animation.brahe.idle");
    private static final RawAnimation BRAHE_WALK = RawAnimation.begin().thenLoop("animation.brahe.walk");
    private static final RawAnimation BRAHE_ATTACK = RawAnimation.begin().thenPlay("animation.brahe.attack");
    private static final RawAnimation BRAHE_STOMP = RawAnimation.begin().thenPlay("animation.brahe.stomp");
    private static final RawAnimation BRAHE_RUN = RawAnimation.begin().thenLoop("animation.brahe.run");
    private static final RawAnimation BRAHE_ROAR_ANIM = RawAnimation.begin().thenPlay("animation.brahe.roar");
    private static final RawAnimation BRAHE_RAM_ANIM = RawAnimation.begin().thenPlay("animation.brahe.ram");
    private static final RawAnimation BRAHE_POUND_ANIM = RawAnimation.begin().thenPlay("animation.brahe.pound");
    private static final RawAnimation BRAHE_GRAPPLE_ANIM = RawAnimation.begin().thenPlay("animation.brahe.grapple");
    private static final RawAnimation BRAHE_LEAP_ANIM = RawAnimation.begin().thenPlay("animation.brahe.leap");
    private static final RawAnimation BRAHE_THROW_ANIM = RawAnimation.begin().thenPlay("animation.brahe.throw");
    private static final RawAnimation BRAHE_ARRIVE_ANIM = RawAnimation.begin().thenPlay("animation.brahe.arrive");
    private static final RawAnimation DENDRAS_IDLE = RawAnimation.begin().thenLoop("animation.dendras.idle");
    private static final RawAnimation DENDRAS_WALK = RawAnimation.begin().thenLoop("animation.dendras.walk");
    private static final RawAnimation DENDRAS_CRIMSON_LASH = RawAnimation.begin().thenPlay("animation.dendras.crimson_lash");
    private static final RawAnimation DENDRAS_TWIN_CROSS = RawAnimation.begin().thenPlay("animation.dendras.twin_cross");
    private static final RawAnimation DENDRAS_SUMMON = RawAnimation.begin().thenPlay("animation.dendras.summon");
    private static final String WILD_TITAN_TAG = "HuntikWildTitan";
    private static final String COMMAND_SUMMONED_TAG = "HuntikCommandSummoned";
    /**
     * 100 ticks, or 5 s at 20 ticks per second.
     */
    private static final int OWNER_LOAD_GRACE_TICKS = 100;
    /**
     * 100 ticks, or 5 s during which the most recent attacker keeps priority as target.
     */
    private static final int LATEST_ATTACKER_PRIORITY_TICKS = 100;

    private static final EntityDataAccessor<Boolean> RECALLING = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BOOLEAN
    );

    private static final EntityDataAccessor<Byte> PIED_PIPE_STATE = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BYTE
    );

    private static final EntityDataAccessor<Boolean> POWERBONDED = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BOOLEAN
    );

    /**
     * These ids name the powerbond attribute modifiers. Keeping the same id lets a modifier be
     * found again and replaced instead of stacking.
     */
    private static final ResourceLocation POWERBOND_HEALTH = ResourceLocation.fromNamespaceAndPath("huntik", "powerbond_health");
    private static final ResourceLocation POWERBOND_DAMAGE = ResourceLocation.fromNamespaceAndPath("huntik", "powerbond_damage");
    private static final ResourceLocation POWERBOND_ARMOR = ResourceLocation.fromNamespaceAndPath("huntik", "powerbond_armor");
    private static final ResourceLocation POWERBOND_SCALE = ResourceLocation.fromNamespaceAndPath("huntik", "powerbond_scale");

    private static final EntityDataAccessor<Integer> RECALL_START_TICK = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.INT
    );

    private static final EntityDataAccessor<Integer> FREELANCER_ACTION = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.INT
    );

    private static final EntityDataAccessor<Integer> ACTION_START_TICK = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.INT
    );

    private static final EntityDataAccessor<Boolean> GAREON_LIMITED_INVISIBILITY = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BOOLEAN
    );

    private static final EntityDataAccessor<Boolean> LAIR_ENRAGED_SYNC = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BOOLEAN
    );
    private static final EntityDataAccessor<Boolean> ANUBIAN_SUBDIVISION_ACTIVE = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BOOLEAN
    );
    private static final EntityDataAccessor<Boolean> ANTEDELUVIAN_VAPOREAL = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BOOLEAN
    );
    private static final EntityDataAccessor<Integer> MINDRONE_MOVE = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Boolean> MINDRONE_SCOUT = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BOOLEAN
    );
    private static final EntityDataAccessor<Boolean> DEFEAT_RECALL = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BOOLEAN
    );


    private static final RawAnimation YMIR_IDLE = RawAnimation.begin().thenLoop("animation.ymir.idle");

    private static final RawAnimation YMIR_WALK = RawAnimation.begin().thenLoop("animation.ymir.walk");

    private static final RawAnimation YMIR_ATTACK = RawAnimation.begin().thenPlay("animation.ymir.attack");

    private static final RawAnimation YMIR_STOMP = RawAnimation.begin().thenPlay("animation.ymir.stomp");
    private final TitanDefinition definition;
    /**
     * Tracks summons that depend on this titan.
     */
    private final DependentSummons dependentSummons = new DependentSummons();

    private long ymirSummonReadyAt;
    private boolean ymirSummonRequested;

    @Nullable
    private YmirCombatGoal ymirGoal;

    private double ymirStepDistance;
    private boolean ymirStepLeft;
    private double clientGroundSpeed;

    public double clientGroundSpeed() {
        return this.clientGroundSpeed;
    }

    /**
     * Integer.MIN_VALUE marks "never started". Check for it before subtracting from tickCount,
     * because tickCount - MIN_VALUE wraps around: 100 - MIN_VALUE gives MIN_VALUE + 100, a
     * negative number.
     */
    private int ymirAnimatedActionStart = Integer.MIN_VALUE;
    private final AnimatableInstanceCache geckoAnimationCache = GeckoLibUtil.createInstanceCache(this);
    private boolean returning;
    private int recallTicks;
    private boolean shieldBashReady;
    private boolean freelancerFirstHitBlocked;
    private int freelancerFirstBlockTicks;
    private MeleeAttackGoal defaultMeleeGoal;
    private WalkingFollowOwnerGoal defaultFollowOwnerGoal;

    /**
     * These tick stamps share the MIN_VALUE "never happened" sentinel and need the same check
     * before any subtraction.
     */
    private int lastLanceHitTick = Integer.MIN_VALUE;
    private int lastChargeHitTick = Integer.MIN_VALUE;
    private int lastShieldBashTick = Integer.MIN_VALUE;
    private int closeRangeChargeStarts;
    private int lastCloseRangeChargeStartTick = Integer.MIN_VALUE;
    /**
     * NaN means no charge has started yet. Every comparison against NaN is false, so distance
     * tests fail until a real value is stored.
     */
    private double lastChargeStartDistanceSqr = Double.NaN;
    private boolean wild;
    private boolean commandSummoned;
    private int ownerMissingTicks;
    private long ownerRecallEpoch;
    @Nullable private LivingEntity configuredOwner;
    private final TitanControl.State controlState = new TitanControl.State();
    @Nullable private UUID amuletId;

    public TitanControl.State controlState() {
        return this.controlState;
    }

    public LivingEntity getCombatOwner() {
        return TitanControl.combatOwner(this);
    }

    public UUID getCombatOwnerUUID() {
        return TitanControl.combatOwnerId(this);
    }

    /**
     * Clears the latest-attacker priority together with the vanilla hurt-by memory and target, so
     * none of them can re-acquire the old target on the next tick.
     */
    public void clearCombatIntent() {
        this.latestAttackerTarget = null;
        this.latestAttackerPriorityTicks = 0;
        this.setLastHurtByMob(null);
        super.setTarget(null);
        this.getNavigation().stop();
        // Ends with the action reset so the animation state matches the now idle navigation.
        this.setTitanAction(TitanAction.IDLE);
    }

    /**
     * Stores the recall epoch handed in from outside so this titan keeps the owner's epoch after
     * it is recreated.
     */
    public void preserveRecallEpoch(long epoch) {
        this.ownerRecallEpoch = epoch;
    }

    /**
     * Server-side teardown runs before super.remove so the harness and control links are released
     * while the entity still counts as alive.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!this.level().isClientSide) {
            this.releaseKipperinHarness();
            TitanControl.end(this);
            // The Ymir army is dissolved only on removals that destroy the entity or move it to
            // another dimension; other removals, such as chunk unloads, leave it in place.
            if (reason.shouldDestroy() || reason == Entity.RemovalReason.CHANGED_DIMENSION) {
                YmirArmy.dissolveAll(this);
            }
        }
        super.remove(reason);
    }

    /**
     * Pied Pipe state is a synced byte, so the client sees changes without a custom packet.
     */
    public void setPiedPipeState(byte state) {
        this.entityData.set(PIED_PIPE_STATE, state);
    }
    public byte piedPipeState() {
        return this.entityData.get(PIED_PIPE_STATE);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // A titan that is maintaining control never attacks. This check comes first so no later
        // rule can override it.
        if (TitanControl.maintaining(this)) {
            return false;
        }
        if (PiedPipe.forbidsAttack(this, target)) {
            return false;
        }
        // Controlled titans on either side defer to the control rules.
        if (TitanControl.controlled(this) || (target instanceof TitanEntity targetTitan && TitanControl.controlled(targetTitan))) {
            return TitanControl.validCombatTarget(this, target);
        }
        if (SeekerNpcEntity.areHeroAllianceAllies(this, target)) {
            return false;
        }
        return super.canAttack(target);
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        // Dendras never lands a plain melee hit through this path; it always reports a miss.
        if (this.definition == TitanDefinition.DENDRAS) {
            return false;
        }
        // Same gates as canAttack, repeated here because a hit can be attempted without a fresh
        // canAttack check.
        if (TitanControl.maintaining(this) || PiedPipe.forbidsAttack(this, entity)) {
            return false;
        }
        return super.doHurtTarget(entity);
    }

    private final Map<String, Integer> powerCooldowns = new HashMap<>();
    private int powerGuardTicks;
    private float  powerEmpowerMultiplier;
    private int    powerEmpowerTicks;
    private int    powerHasteTicks;
    private int    powerFeatherTicks;
    private final AnubianSubdivisionTiming subdivisionTiming = new AnubianSubdivisionTiming();
    @Nullable private LivingEntity subdivisionAttacker;
    @Nullable private LivingEntity latestAttackerTarget;
    private int latestAttackerPriorityTicks;
    private boolean applyingLatestAttackerTarget;
    private long angerUntilTick;
    @Nullable private UUID angryAtPlayer;
    /**
     * Id of the step-height modifier used while rolling. Keeping it stable lets the roll remove
     * exactly the modifier it added.
     */
    private static final ResourceLocation LINDORM_ROLL_STEP_MODIFIER =
        ResourceLocation.fromNamespaceAndPath("huntik", "lindorm_roll_step_height");
    private Vec3 activeRollDirection;
    private boolean seekerRollActive;
    private double lindormRollDistance;
    private int activeRollOutTicks;
    private int activeRollTicks;
    private int activeRollCooldown;
    /**
     * Per-target hit timers for the roll, keyed by entity UUID so each target is timed on its own.
     */
    private final Map<UUID, Integer> activeRollHitTimers = new HashMap<>();
    private int activeRockCooldown;
    private float riddenVerticalInput;
    private int riddenInputTick;
    private static final int GAREON_PERCH_CALM_TICKS = 30;
    /**
     * Distance in blocks within which the owner can be perched on.
     */
    private static final double GAREON_PERCH_REACH = 2.25D;
    private static final int GAREON_CLIMB_TICKS = 12;
    /**
     * Shoulder offset from the owner: 0.4 to the right, at 78% of its height, and 0.05 back. For
     * an owner 1.8 tall the height is about 1.40.
     */
    private static final double GAREON_SHOULDER_RIGHT = 0.4D;
    private static final double GAREON_SHOULDER_HEIGHT_FRACTION = 0.78D;
    private static final double GAREON_SHOULDER_FORWARD = -0.05D;
    private int perchCalmTicks;
    private int jerichoAnimatedActionStart = Integer.MIN_VALUE;
    private int anubianAnimatedActionStart = Integer.MIN_VALUE;
    @Nullable private LivingEntity pendingSubdivisionCounter;
    private int perchClimbTicks;
    @Nullable private Vec3 perchClimbStart;

    public boolean isOwnerPilotedKipperin() {
        return this.isKipperinHarnessed();
    }

    public boolean isKipperinHarnessed() {
        if (this.definition != TitanDefinition.KIPPERIN) {
            return false;
        }
        UUID ownerId = this.getOwnerUUID();
        // Harnessed means this is a Kipperin that has an owner UUID and is riding the player with
        // that same UUID. A titan with no owner is never harnessed.
        return ownerId != null && this.getVehicle() instanceof Player player && ownerId.equals(player.getUUID());
    }

    private boolean isRidingOwner() {
        // Either shoulder perch or harness counts as riding the owner.
        return this.isShoulderPerched() || this.isKipperinHarnessed();
    }

    public void setKipperinVerticalInput(float input) {
        // Vertical input is kept in [-1, 1]; for example 2.5 is stored as 1.0.
        this.riddenVerticalInput = Mth.clamp(input, -1.0F, 1.0F);
        // Stamps the tick of the latest input so its age can be measured against tickCount.
        this.riddenInputTick = this.tickCount;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Mounting needs the main hand, an empty hand and no sneaking, so sneaking or holding an
        // item falls through to the other interactions.
        if (hand == InteractionHand.MAIN_HAND && player.getItemInHand(hand).isEmpty() && !player.isShiftKeyDown()
                && TitanMount.canMount(this, player)) {
            // Riding starts only on the server. The client still returns sidedSuccess so the hand
            // swing plays without a second mount request.
            if (!this.level().isClientSide) {
                this.setTarget(null);
                this.getNavigation().stop();
                player.startRiding(this);
            }
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        // Controlled titans always return FAIL after the recall check, so they never reach the
        // vanilla taming interactions in super.mobInteract.
        if (TitanControl.controlled(this)) {
            if (!this.level().isClientSide) {
                TitanService.canRecall(player, this);
            }
            return InteractionResult.FAIL;
        }
        return super.mobInteract(player, hand);
    }

}
