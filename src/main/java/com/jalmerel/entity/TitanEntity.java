/*
 * One tamable, GeckoLib-animated mob class serves every titan kind, branching on its fixed
 * TitanDefinition for goals, move controls, attributes, animation clips, damage rules and active
 * powers. On the server, tick validates control and ownership, runs the vanilla tick, then a fixed
 * chain of feature steps: attacker priority, fight continuation, hall, lair, guardian and castle
 * logic, flight tactics, powers, recall countdown, Lindorm roll, perching, Kipperin harness and
 * Ymir footfalls. The client learns the current action, its start tick, recall status and per-kind
 * flags through synched entity data. Incoming damage passes through hurt's ordered reductions, and
 * outgoing damage scales the attack-damage attribute in performScaledAttack.
 */
package com.jalmerel.entity;

import com.jalmerel.artifact.nullifier.NullifierDominion;
import com.jalmerel.artifact.piedpipe.PiedPipe;
import com.jalmerel.entity.ai.AntedeluvianCombatGoal;
import com.jalmerel.entity.ai.AnubianCombatGoal;
import com.jalmerel.entity.ai.AraknosCombatGoal;
import com.jalmerel.entity.ai.BraheCombatGoal;
import com.jalmerel.entity.ai.ControlledTitanTargetGoal;
import com.jalmerel.entity.ai.DendrasCombatGoal;
import com.jalmerel.entity.ai.EnforcerCombatGoal;
import com.jalmerel.entity.ai.EnforcerTitanTargetGoal;
import com.jalmerel.entity.ai.FactionEnemyTargetGoal;
import com.jalmerel.entity.ai.FlyingFollowOwnerGoal;
import com.jalmerel.entity.ai.FlyingRestGoal;
import com.jalmerel.entity.ai.FreelancerCombatGoal;
import com.jalmerel.entity.ai.GuardianHomeGoal;
import com.jalmerel.entity.ai.GuardianTargetGoal;
import com.jalmerel.entity.ai.IcarusCombatGoal;
import com.jalmerel.entity.ai.JerichoCombatGoal;
import com.jalmerel.entity.ai.MindroneCombatGoal;
import com.jalmerel.entity.ai.NearestSeekerTargetGoal;
import com.jalmerel.entity.ai.PendragonCombatGoal;
import com.jalmerel.entity.ai.ProtectOwnerFromTitanGoal;
import com.jalmerel.entity.ai.SabrielCombatGoal;
import com.jalmerel.entity.ai.SabrielGuardTargetGoal;
import com.jalmerel.entity.ai.TitanCombatGoal;
import com.jalmerel.entity.ai.TitanFlightMoveControl;
import com.jalmerel.entity.ai.TitanMoveControl;
import com.jalmerel.entity.ai.WalkingFollowOwnerGoal;
import com.jalmerel.entity.ai.YmirCombatGoal;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.network.CastleMusicPayload;
import com.jalmerel.network.JumpscarePayload;
import com.jalmerel.npc.SeekerFaction;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModSounds;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.seeker.SeekerProgression;
import com.jalmerel.seeker.SeekerXpEvents;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellEffects;
import com.jalmerel.spell.catalog.BuffManager;
import com.jalmerel.titan.AnubianConfig;
import com.jalmerel.titan.BraheTuning;
import com.jalmerel.titan.ControlFireDamage;
import com.jalmerel.titan.ControlledTitanBetrayal;
import com.jalmerel.titan.LegendaryDamageRule;
import com.jalmerel.titan.PendragonConfig;
import com.jalmerel.titan.SabrielConfig;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanInteractions;
import com.jalmerel.titan.TitanMount;
import com.jalmerel.titan.TitanService;
import com.jalmerel.titan.TitanStride;
import com.jalmerel.titan.TitanThickSkin;
import com.jalmerel.titan.baselaird.BaselairdTuning;
import com.jalmerel.titan.behemoth.BehemothTuning;
import com.jalmerel.titan.bond.BondingEvents;
import com.jalmerel.titan.bond.power.PowerbondPowers;
import com.jalmerel.titan.canon.AttackIntents;
import com.jalmerel.titan.flight.TitanFlightController;
import com.jalmerel.titan.gaze.Petrification;
import com.jalmerel.titan.guardian.GuardianAnchors;
import com.jalmerel.titan.guardian.GuardianBrain;
import com.jalmerel.titan.guardian.GuardianRuntime;
import com.jalmerel.titan.guardian.GuardianSettings;
import com.jalmerel.titan.hearthwarden.HearthwardenTuning;
import com.jalmerel.titan.mindrone.MindroneFeed;
import com.jalmerel.titan.mindrone.MindroneMove;
import com.jalmerel.titan.summon.DependentSummon;
import com.jalmerel.titan.summon.DependentSummons;
import com.jalmerel.titan.ymir.YmirArmy;
import com.jalmerel.titan.ymir.YmirMoveControl;
import com.jalmerel.titan.ymir.YmirTuning;
import com.jalmerel.world.structure.CastleHull;
import com.jalmerel.world.structure.LairTrail;
import com.jalmerel.world.structure.VladDraculCastlePiece;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

import org.joml.Vector3f;

/** Generic controllable titan host. Specific behavior is driven by its TitanDefinition. */
public class TitanEntity extends TamableAnimal implements GeoEntity, PlayerRideableJumping {

    /**
     * Synced so the client can show the maintaining-control pose. The Dendras animation selector
     * reads it and holds Dendras in idle while it is set; it is written only through
     * setMaintainingControlVisual.
     */
    private static final EntityDataAccessor<Boolean> MAINTAINING_CONTROL = SynchedEntityData.defineId(
            TitanEntity.class,
            EntityDataSerializers.BOOLEAN
    );

    /**
     * Recall length in ticks. beginRecall loads recallTicks with it, the server tick discards the
     * entity when that count reaches zero, and recallProgress divides the client-side elapsed
     * ticks by it, so changing it changes both the lifetime and the visual progress.
     */
    public static final int RECALL_DURATION_TICKS = 36;
    public static final int RECALL_AFTERGLOW_TICKS = 22;

    public void setMaintainingControlVisual(boolean maintainingControl) {
        this.entityData.set(MAINTAINING_CONTROL, maintainingControl);
    }

    /**
     * Clip names refer to animations in the GeckoLib resources: thenLoop repeats, thenPlay plays
     * once, and thenPlayAndHold stops on the last frame. The Kipperin carry and grab clips play
     * once and then settle into the hold loop.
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
    private static final int OWNER_LOAD_GRACE_TICKS = 100;
    private static final int LATEST_ATTACKER_PRIORITY_TICKS = 100;

    /**
     * Synced recall flag. isRecalling reads it on both sides, so the client animation selectors
     * and the server invulnerability check agree on when a recall is running.
     */
    private static final EntityDataAccessor<Boolean> RECALLING = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BOOLEAN
    );

    /**
     * Raw byte owned by the pied pipe code; this class only stores and returns it.
     */
    private static final EntityDataAccessor<Byte> PIED_PIPE_STATE = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BYTE
    );

    /**
     * Synced powerbond flag. While it is set, effectiveAttack and effectiveDefense switch to the
     * definition's powerbond stats, and several cooldowns and projectile counts change.
     */
    private static final EntityDataAccessor<Boolean> POWERBONDED = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BOOLEAN
    );

    /**
     * Fixed modifier ids let setPowerbonded remove its own modifiers by id before re-adding them,
     * so toggling the bond never stacks modifiers.
     */
    private static final ResourceLocation POWERBOND_HEALTH = ResourceLocation.fromNamespaceAndPath("huntik", "powerbond_health");
    private static final ResourceLocation POWERBOND_DAMAGE = ResourceLocation.fromNamespaceAndPath("huntik", "powerbond_damage");
    private static final ResourceLocation POWERBOND_ARMOR = ResourceLocation.fromNamespaceAndPath("huntik", "powerbond_armor");
    private static final ResourceLocation POWERBOND_SCALE = ResourceLocation.fromNamespaceAndPath("huntik", "powerbond_scale");

    /**
     * Server tickCount when the recall began. On the client, onSyncedDataUpdated records the local
     * tickCount at arrival instead, since the client and server tick counters of the same entity
     * need not match.
     */
    private static final EntityDataAccessor<Integer> RECALL_START_TICK = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.INT
    );

    /**
     * Ordinal of the current TitanAction. titanAction maps any out-of-range value back to IDLE.
     */
    private static final EntityDataAccessor<Integer> TITAN_ACTION = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.INT
    );

    /**
     * Server tickCount of the last action change. Animation selectors keep the last value they
     * reacted to and force a clip reset when it changes, so each new action start restarts its
     * clip; Dendras also picks its attack clip from its parity.
     */
    private static final EntityDataAccessor<Integer> ACTION_START_TICK = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.INT
    );

    /**
     * Defaults to true, so a newly spawned Gareon starts invisible. isLimitedInvisibilityActive
     * still requires the Gareon definition, so the value is meaningless for other kinds.
     */
    private static final EntityDataAccessor<Boolean> GAREON_LIMITED_INVISIBILITY = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BOOLEAN
    );

    /**
     * Rendering copy of the enraged state, written by tickLairBoss and tickCastleEmpowerment from
     * the persistent-data rage flag and read by isLairEnragedVisual.
     */
    private static final EntityDataAccessor<Boolean> LAIR_ENRAGED_SYNC = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BOOLEAN
    );
    /**
     * True during an Anubian subdivision defense window; while set, knockback is ignored.
     */
    private static final EntityDataAccessor<Boolean> ANUBIAN_SUBDIVISION_ACTIVE = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BOOLEAN
    );
    /**
     * While set for an Antedeluvian, the titan cannot be pushed or collided with, does not push
     * others, and performTitanAttack refuses to strike.
     */
    private static final EntityDataAccessor<Boolean> ANTEDELUVIAN_VAPOREAL = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BOOLEAN
    );
    /**
     * Ordinal of the MindroneMove, decoded through MindroneMove.byId.
     */
    private static final EntityDataAccessor<Integer> MINDRONE_MOVE = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.INT
    );
    /**
     * Scout flag. It silences the ambient sound, softens footsteps, selects the scout idle clip,
     * and exempts the Mindrone from the fight lock in mustKeepFighting.
     */
    private static final EntityDataAccessor<Boolean> MINDRONE_SCOUT = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BOOLEAN
    );
    /** Synced flag: set once the titan is defeated. */
    private static final EntityDataAccessor<Boolean> DEFEAT_RECALL = SynchedEntityData.defineId(
            TitanEntity.class, EntityDataSerializers.BOOLEAN
    );


    /**
     * Ymir uses one stomp clip for both the slam and the summon-allies actions.
     */
    private static final RawAnimation YMIR_IDLE = RawAnimation.begin().thenLoop("animation.ymir.idle");

    private static final RawAnimation YMIR_WALK = RawAnimation.begin().thenLoop("animation.ymir.walk");

    private static final RawAnimation YMIR_ATTACK = RawAnimation.begin().thenPlay("animation.ymir.attack");

    private static final RawAnimation YMIR_STOMP = RawAnimation.begin().thenPlay("animation.ymir.stomp");
    /**
     * Fixed at construction. Most overrides branch on it, which is how a single class serves every
     * titan kind.
     */
    private final TitanDefinition definition;
    /**
     * Ymir's raised army. It is saved under YmirArmy and reloaded by loadYmirState.
     */
    private final DependentSummons dependentSummons = new DependentSummons();

    /**
     * Game time before which triggerActiveAbility rejects a Ymir summon; saved with the entity.
     */
    private long ymirSummonReadyAt;
    /**
     * Set by requestYmirSummon and cleared through clearYmirSummonRequest; the combat goal reads
     * it through the accessor.
     */
    private boolean ymirSummonRequested;

    @Nullable
    private YmirCombatGoal ymirGoal;

    /**
     * Horizontal distance walked since the last Ymir footfall. tickYmir resets it at each stride
     * and flips ymirStepLeft, so the feet alternate.
     */
    private double ymirStepDistance;
    private boolean ymirStepLeft;
    /**
     * Client-only smoothed horizontal speed in blocks per tick, updated in tick. The Brahe and
     * Ymir animation speed handlers read it to decide whether to scale the walk clips.
     */
    private double clientGroundSpeed;

    public double clientGroundSpeed() {
        return this.clientGroundSpeed;
    }

    /**
     * Last action start tick the Ymir selector has reacted to. MIN_VALUE never equals a real start
     * tick, so the first attack always resets the clip.
     */
    private int ymirAnimatedActionStart = Integer.MIN_VALUE;
    private final AnimatableInstanceCache geckoAnimationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Set by beginRecall and by die. It makes the defeat handling in die run only once, and keeps
     * a titan that is already returning from reporting a second defeat.
     */
    private boolean returning;
    private int recallTicks;
    /**
     * Armed when a hit is blocked and handed out once by consumeShieldBashReady.
     */
    private boolean shieldBashReady;
    /**
     * The Freelancer blocks the first hit of its life completely; afterwards this stays set. It is
     * saved, so reloading the titan does not grant a second free block.
     */
    private boolean freelancerFirstHitBlocked;
    /**
     * Ticks left in the shield pose after that first block. tick returns the Freelancer to idle
     * when the count reaches zero, but only if it is still shielding.
     */
    private int freelancerFirstBlockTicks;
    /**
     * Kept so the constructor can take these default goals out again after registerGoals installs
     * them.
     */
    private MeleeAttackGoal defaultMeleeGoal;
    private WalkingFollowOwnerGoal defaultFollowOwnerGoal;

    /**
     * Ticks of the last landed lance, charge and shield-bash hits, exposed to the Freelancer
     * combat goal; MIN_VALUE means the hit has never landed.
     */
    private int lastLanceHitTick = Integer.MIN_VALUE;
    private int lastChargeHitTick = Integer.MIN_VALUE;
    private int lastShieldBashTick = Integer.MIN_VALUE;
    /**
     * Charge bookkeeping recorded through recordChargeStart. The count only grows and is never
     * reset here.
     */
    private int closeRangeChargeStarts;
    private int lastCloseRangeChargeStartTick = Integer.MIN_VALUE;
    private double lastChargeStartDistanceSqr = Double.NaN;
    private boolean wild;
    private boolean commandSummoned;
    /**
     * Consecutive ticks in which the owner UUID resolved to no loaded entity. At 100,
     * validateOwnerOrWild forces a return or a recall.
     */
    private int ownerMissingTicks;
    /**
     * Copy of the player's titan recall epoch, taken in configureFor. A mismatch with
     * SeekerManager later marks this titan as stale, and it is auto-recalled.
     */
    private long ownerRecallEpoch;
    /** Fallback owner used when the regular owner lookup finds nobody. */
    @Nullable private LivingEntity configuredOwner;
    /**
     * Shared with TitanControl. Its ready-at times are saved under Dendras and Araknos keys and
     * restored on load.
     */
    private final TitanControl.State controlState = new TitanControl.State();
    @Nullable private UUID amuletId;

    public TitanControl.State controlState() {
        return this.controlState;
    }

    /**
     * The owner for combat purposes, as TitanControl resolves it. Ally, counter and
     * invulnerability checks in this class use it rather than getOwner.
     */
    public LivingEntity getCombatOwner() {
        return TitanControl.combatOwner(this);
    }

    public UUID getCombatOwnerUUID() {
        return TitanControl.combatOwnerId(this);
    }

    /**
     * Drops every reason to fight: the latest-attacker priority, the last hurt-by mob, the target,
     * the path and the current action. It calls super.setTarget, so the guards in this class's
     * setTarget cannot keep the old target alive.
     */
    public void clearCombatIntent() {
        this.latestAttackerTarget = null;
        this.latestAttackerPriorityTicks = 0;
        this.setLastHurtByMob(null);
        super.setTarget(null);
        this.getNavigation().stop();
        this.setTitanAction(TitanAction.IDLE);
    }

    public void preserveRecallEpoch(long epoch) {
        this.ownerRecallEpoch = epoch;
    }

    /**
     * On the server, a harnessed owner is released and control ended before removal. The Ymir army
     * is dissolved only when the entity is destroyed or changes dimension; an unload leaves it in
     * place.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!this.level().isClientSide) {
            this.releaseKipperinHarness();
            TitanControl.end(this);
            if (reason.shouldDestroy() || reason == Entity.RemovalReason.CHANGED_DIMENSION) {
                YmirArmy.dissolveAll(this);
            }
        }
        super.remove(reason);
    }

    public void setPiedPipeState(byte state) {
        this.entityData.set(PIED_PIPE_STATE, state);
    }
    public byte piedPipeState() {
        return this.entityData.get(PIED_PIPE_STATE);
    }

    /**
     * The order of checks matters. Maintaining control or the pied pipe vetoes any attack first.
     * If either side is controlled, TitanControl decides alone. Hero-alliance allies are refused
     * before the vanilla check runs.
     */
    @Override
    public boolean canAttack(LivingEntity target) {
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

    /**
     * Dendras never lands a vanilla melee hit. Maintaining control or a pied-pipe ban blocks it
     * for every other kind.
     */
    @Override
    public boolean doHurtTarget(Entity entity) {
        if (this.definition == TitanDefinition.DENDRAS) {
            return false;
        }
        if (TitanControl.maintaining(this) || PiedPipe.forbidsAttack(this, entity)) {
            return false;
        }
        return super.doHurtTarget(entity);
    }

    /**
     * Per-power cooldowns in ticks, keyed by power name. tickPowers counts each one down and
     * removes it at zero, so a missing key means the power is ready.
     */
    private final Map<String, Integer> powerCooldowns = new HashMap<>();
    /**
     * Remaining ticks of the timed power buffs. Each is counted down in tickPowers and saved only
     * while positive.
     */
    private int powerGuardTicks;
    /**
     * Multiplier for the next qualifying strike. That strike consumes it, zeroing both the
     * multiplier and powerEmpowerTicks.
     */
    private float  powerEmpowerMultiplier;
    private int    powerEmpowerTicks;
    private int    powerHasteTicks;
    private int    powerFeatherTicks;
    private final AnubianSubdivisionTiming subdivisionTiming = new AnubianSubdivisionTiming();
    /**
     * Attacker remembered when a subdivision defense opens, so that finishSubdivisionDefense can
     * counter it.
     */
    @Nullable private LivingEntity subdivisionAttacker;
    /**
     * The entity that most recently hurt this titan. For 100 ticks after the hit, setTarget
     * ignores any other target.
     */
    @Nullable private LivingEntity latestAttackerTarget;
    private int latestAttackerPriorityTicks;
    /**
     * Raised while this class assigns the latest attacker itself. setTarget lets a target change
     * through when it is set.
     */
    private boolean applyingLatestAttackerTarget;
    /**
     * Game-time end of anger at one player. isAngryAt compares against it, and both values are
     * saved.
     */
    private long angerUntilTick;
    @Nullable private UUID angryAtPlayer;
    /**
     * Adds one block of step height while rolling, so the roll climbs ledges.
     */
    private static final ResourceLocation LINDORM_ROLL_STEP_MODIFIER =
        ResourceLocation.fromNamespaceAndPath("huntik", "lindorm_roll_step_height");
    /**
     * Horizontal unit direction of a seeker-triggered roll; null once the roll ends.
     */
    private Vec3 activeRollDirection;
    /**
     * True from triggerActiveAbility until the uncurl finishes. While it is true,
     * lindormRollStepAssist(false) keeps the step bonus.
     */
    private boolean seekerRollActive;
    /**
     * Blocks travelled in the current roll; this distance feeds lindormRollPower.
     */
    private double lindormRollDistance;
    /**
     * One-tick roll extensions granted so far, capped at 60.
     */
    private int activeRollOutTicks;
    /**
     * Countdown for the roll phase, then reused for the uncurl phase.
     */
    private int activeRollTicks;
    private int activeRollCooldown;
    /**
     * For each target, the tickCount after which the roll may hit it again. Cleared at the start
     * and end of a roll.
     */
    private final Map<UUID, Integer> activeRollHitTimers = new HashMap<>();
    private int activeRockCooldown;
    /**
     * Clamped to -1..1 together with the tick it was set. It is zeroed when the Kipperin loses its
     * player passenger.
     */
    private float riddenVerticalInput;
    private int riddenInputTick;
    /**
     * Gareon perching: the calm ticks needed before trying, the reach at which it climbs on, the
     * climb duration, and the shoulder offset in the holder's body frame (right, fraction of
     * height, forward).
     */
    private static final int GAREON_PERCH_CALM_TICKS = 30;
    private static final double GAREON_PERCH_REACH = 2.25D;
    private static final int GAREON_CLIMB_TICKS = 12;
    private static final double GAREON_SHOULDER_RIGHT = 0.4D;
    private static final double GAREON_SHOULDER_HEIGHT_FRACTION = 0.78D;
    private static final double GAREON_SHOULDER_FORWARD = -0.05D;
    /**
     * Consecutive calm ticks before a perch attempt; reset by anything that breaks calm.
     */
    private int perchCalmTicks;
    /**
     * Last action start ticks the Jericho and Anubian selectors reacted to, so each new action
     * forces a clip reset.
     */
    private int jerichoAnimatedActionStart = Integer.MIN_VALUE;
    private int anubianAnimatedActionStart = Integer.MIN_VALUE;
    /**
     * Attacker handed to the combat goal once, through consumeSubdivisionCounterTarget, after a
     * subdivision defense ends.
     */
    @Nullable private LivingEntity pendingSubdivisionCounter;
    /**
     * Climb progress (0 to 12 ticks) and the titan's start offset in the holder's body frame
     * (side, height, forward). startRiding captures them and stopRiding clears them.
     */
    private int perchClimbTicks;
    @Nullable private Vec3 perchClimbStart;

    public boolean isOwnerPilotedKipperin() {
        return this.isKipperinHarnessed();
    }

    /**
     * A Kipperin counts as harnessed exactly when it rides its own owner. There is no separate
     * flag, so starting or stopping that ride changes the state.
     */
    public boolean isKipperinHarnessed() {
        if (this.definition != TitanDefinition.KIPPERIN) {
            return false;
        }
        UUID ownerId = this.getOwnerUUID();
        return ownerId != null && this.getVehicle() instanceof Player player && ownerId.equals(player.getUUID());
    }

    /**
     * True when a Gareon sits on its owner's shoulder or a Kipperin is harnessed; several pick,
     * render, save and damage rules follow from it.
     */
    private boolean isRidingOwner() {
        return this.isShoulderPerched() || this.isKipperinHarnessed();
    }

    /**
     * Stores the vertical steering input clamped to -1..1, with the tick it arrived.
     */
    public void setKipperinVerticalInput(float input) {
        this.riddenVerticalInput = Mth.clamp(input, -1.0F, 1.0F);
        this.riddenInputTick = this.tickCount;
    }

    /**
     * An empty main hand without sneaking mounts a titan that TitanMount allows. The ride starts
     * only on the server, and sidedSuccess reports success on the client so the hand swings. A
     * controlled titan refuses other interactions after passing the player to
     * TitanService.canRecall. The vanilla tamable handling runs only when neither case applies.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND && player.getItemInHand(hand).isEmpty() && !player.isShiftKeyDown()
                && TitanMount.canMount(this, player)) {
            if (!this.level().isClientSide) {
                this.setTarget(null);
                this.getNavigation().stop();
                player.startRiding(this);
            }
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        if (TitanControl.controlled(this)) {
            if (!this.level().isClientSide) {
                TitanService.canRecall(player, this);
            }
            return InteractionResult.FAIL;
        }
        return super.mobInteract(player, hand);
    }

    /** Freelancer move set. */
    public enum FreelancerAction { IDLE, LANCE_THRUST, SHIELD_DEFENSE, CHARGE }

    /**
     * registerGoals, which runs during super construction on the server, has already installed the
     * defaults, so the default melee goal is removed here and each kind adds its own combat goal,
     * Dendras at priority 0 and the rest at 2. Pendragon, Sabriel, Enforcer, Ymir and Brahe also
     * add titan-targeting goals, and Ymir installs its own move control. Gremlow, Adamastor,
     * Behemoth, Baselaird and kinds handled by CanonTitanEntity get no combat goal here. Flyers
     * other than Pendragon then swap in flying follow, rest, flight move control and navigation
     * with gravity off.
     */
    public TitanEntity(EntityType<? extends TitanEntity> type, Level level, TitanDefinition definition) {
        super(type, level);
        this.definition = definition;
        goalSelector.removeGoal(defaultMeleeGoal);
        if (definition == TitanDefinition.DENDRAS) goalSelector.addGoal(0, new DendrasCombatGoal(this));
        else if (definition == TitanDefinition.PENDRAGON) {
            goalSelector.removeGoal(defaultFollowOwnerGoal);
            goalSelector.addGoal(2, new PendragonCombatGoal(this));
            targetSelector.addGoal(0, new EnforcerTitanTargetGoal(this, () -> PendragonConfig.TITAN_SEARCH_RANGE.get()));
        } else if (definition == TitanDefinition.ARAKNOS) goalSelector.addGoal(2, new AraknosCombatGoal(this));
        else if (definition == TitanDefinition.FREELANCER) goalSelector.addGoal(2, new FreelancerCombatGoal(this));
        else if (definition == TitanDefinition.SABRIEL) { goalSelector.addGoal(2, new SabrielCombatGoal(this)); targetSelector.addGoal(-1, new SabrielGuardTargetGoal(this)); }
        else if (definition == TitanDefinition.ANUBIAN) goalSelector.addGoal(2, new AnubianCombatGoal(this));
        else if (definition == TitanDefinition.ANTEDELUVIAN) goalSelector.addGoal(2, new AntedeluvianCombatGoal(this));
        else if (definition == TitanDefinition.JERICHO) goalSelector.addGoal(2, new JerichoCombatGoal(this));
        else if (definition == TitanDefinition.ENFORCER) { goalSelector.addGoal(2, new EnforcerCombatGoal(this)); targetSelector.addGoal(0, new EnforcerTitanTargetGoal(this)); }
        else if (definition == TitanDefinition.MINDRONE) goalSelector.addGoal(2, mindroneGoal = new MindroneCombatGoal(this));
        else if (definition == TitanDefinition.ICARUS) goalSelector.addGoal(2, new IcarusCombatGoal(this));
        else if (definition == TitanDefinition.YMIR) {
            goalSelector.addGoal(2, ymirGoal = new YmirCombatGoal(this));
            targetSelector.addGoal(0, new EnforcerTitanTargetGoal(this, () -> YmirTuning.TITAN_SEARCH_RANGE, () -> YmirCombatGoal.mayRetarget(this)));
            moveControl = new YmirMoveControl(this);
        } else if (definition != TitanDefinition.GREMLOW && definition != TitanDefinition.ADAMASTOR
                && definition != TitanDefinition.BEHEMOTH && definition != TitanDefinition.BASELAIRD
                && !CanonTitanEntity.handles(definition)) {
            if (definition == TitanDefinition.BRAHE) {
                goalSelector.addGoal(2, new BraheCombatGoal(this));
                targetSelector.addGoal(0, new EnforcerTitanTargetGoal(this, () -> BraheTuning.TITAN_SEARCH_RANGE, () -> BraheCombatGoal.mayRetarget(this)));
            } else goalSelector.addGoal(2, new TitanCombatGoal(this));
        }
        if (definition.isFlying() && definition != TitanDefinition.PENDRAGON) {
            goalSelector.removeGoal(defaultFollowOwnerGoal);
            goalSelector.addGoal(3, new FlyingFollowOwnerGoal(this));
            goalSelector.addGoal(2, new FlyingRestGoal(this));
            moveControl = new TitanFlightMoveControl(this);
            navigation = new FlyingPathNavigation(this, level);
            setNoGravity(true);
        } else if (moveControl.getClass() == MoveControl.class) moveControl = groundMoveControl();
        // Every titan starts tame and persistent. configureAsWild and finalizeSpawn clear the tame
        // flag where they need to.
        setTame(true, false);
        setPersistenceRequired();
        setInvulnerable(false);
        goalSelector.addGoal(1, new GuardianHomeGoal(this));
        targetSelector.addGoal(0, new GuardianTargetGoal(this));
    }

    public TitanDefinition definition() { return definition; }

    /**
     * One controller per titan, chosen by kind. The number argument is the transition length in
     * ticks, so Ymir blends between clips over 4 ticks while Brahe, Dendras and the Pendragon
     * group switch instantly.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        if (definition == TitanDefinition.BRAHE) {
            AnimationController<TitanEntity> controller = new AnimationController<>(this, "brahe", 0, this::selectBraheAnimation);
            // Walk and run clips follow the stride rate while moving without an action.
            controller.setAnimationSpeedHandler(entity -> {
                boolean horizontal = entity.titanAction() == TitanAction.IDLE
                        && entity.clientGroundSpeed() > 0.01D;
                if (horizontal && entity.isSprinting()) return TitanStride.walkRate(entity, 2.4D);
                return horizontal ? TitanStride.walkRate(entity, 1.6D) : 1.0D;
            });
            registrar.add(controller);
        }
        else if (definition == TitanDefinition.PENDRAGON || definition == TitanDefinition.JERICHO || definition == TitanDefinition.ENFORCER) registrar.add(new AnimationController(this, definition.id(), 0, this::selectNativeAnimation));
        else if (definition == TitanDefinition.YMIR) {
            AnimationController<TitanEntity> controller = new AnimationController<>(this, "ymir", 4, this::selectYmirAnimation);
            // Ymir's melee and slam clips run 25 percent faster, and walking follows the stride
            // rate with 2.0 as the stride argument.
            controller.setAnimationSpeedHandler(entity -> {
                TitanAction action = entity.titanAction();
                if (action == TitanAction.MELEE || action == TitanAction.SLAM) return 1.25D;
                return action == TitanAction.IDLE && entity.clientGroundSpeed() > 0.01D
                        ? TitanStride.walkRate(entity, 2.0D) : 1.0D;
            });
            registrar.add(controller);
        } else if (definition == TitanDefinition.DENDRAS) registrar.add(new AnimationController(this, "dendras", 0, this::selectDendrasAnimation));
        else if (definition == TitanDefinition.MINDRONE) registrar.add(new AnimationController(this, "mindrone", 3, this::selectMindroneAnimation));
        else registrar.add(new AnimationController(this, "native_titan", 3, this::selectNativeAnimation));
    }

    /**
     * While recalling, Brahe counts as idle, so a recall cuts off any attack clip. Each action
     * maps to one clip, with charge reusing the run loop. With no action, motion or a velocity
     * above 0.01 blocks per tick (1.0E-4 squared) picks walk, or run when sprinting.
     */
    private PlayState selectBraheAnimation(AnimationState<TitanEntity> state) {
        TitanAction action = isRecalling() ? TitanAction.IDLE : titanAction();
        if (action == TitanAction.SLAM) return state.setAndContinue(BRAHE_STOMP);
        if (action == TitanAction.MELEE) return state.setAndContinue(BRAHE_ATTACK);
        switch (action) {
            case BRAHE_ROAR -> { return state.setAndContinue(BRAHE_ROAR_ANIM); }
            case BRAHE_CHARGE -> { return state.setAndContinue(BRAHE_RUN); }
            case BRAHE_RAM -> { return state.setAndContinue(BRAHE_RAM_ANIM); }
            case BRAHE_POUND -> { return state.setAndContinue(BRAHE_POUND_ANIM); }
            case BRAHE_GRAPPLE -> { return state.setAndContinue(BRAHE_GRAPPLE_ANIM); }
            case BRAHE_LEAP -> { return state.setAndContinue(BRAHE_LEAP_ANIM); }
            case BRAHE_THROW -> { return state.setAndContinue(BRAHE_THROW_ANIM); }
            case BRAHE_ARRIVE -> { return state.setAndContinue(BRAHE_ARRIVE_ANIM); }
            default -> {}
        }
        return state.setAndContinue(state.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 1.0E-4 ? (isSprinting() ? BRAHE_RUN : BRAHE_WALK) : BRAHE_IDLE);
    }

    /**
     * Recall or death always shows idle. Summon, slam and melee force a clip reset whenever a new
     * action start tick arrives, so back-to-back stomps replay from the beginning; melee uses the
     * attack clip and the other two share the stomp clip.
     */
    private PlayState selectYmirAnimation(AnimationState<TitanEntity> state) {
        if (isRecalling() || isDeadOrDying()) {
            if (!entityData.get(DEFEAT_RECALL) && !isDeadOrDying()) return state.setAndContinue(YMIR_IDLE);
            return state.setAndContinue(YMIR_IDLE);
        }
        TitanAction action = titanAction();
        if (action == TitanAction.YMIR_SUMMON_ALLIES || action == TitanAction.SLAM || action == TitanAction.MELEE) {
            if (actionStartTick() != ymirAnimatedActionStart) {
                ymirAnimatedActionStart = actionStartTick();
                state.getController().forceAnimationReset();
            }
            return state.setAndContinue(action == TitanAction.MELEE ? YMIR_ATTACK : YMIR_STOMP);
        }
        return state.setAndContinue(state.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 1.0E-4 ? YMIR_WALK : YMIR_IDLE);
    }

    /**
     * Maintaining control freezes Dendras in idle. The ice action plays the twin-cross clip and a
     * ranged action the crimson lash. During the first 48 ticks of the entity's life the summon
     * clip plays, unless it is recalling.
     */
    private PlayState selectDendrasAnimation(AnimationState<TitanEntity> state) {
        if (entityData.get(MAINTAINING_CONTROL)) return state.setAndContinue(DENDRAS_IDLE);
        TitanAction action = isRecalling() ? TitanAction.IDLE : titanAction();
        if (action == TitanAction.RANGED || action == TitanAction.DENDRAS_ICE) return state.setAndContinue(action == TitanAction.DENDRAS_ICE ? DENDRAS_TWIN_CROSS : DENDRAS_CRIMSON_LASH);
        if (!isRecalling() && tickCount < 48) return state.setAndContinue(DENDRAS_SUMMON);
        return state.setAndContinue(state.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 1.0E-4 ? DENDRAS_WALK : DENDRAS_IDLE);
    }

    /**
     * Builds a looping clip from the Mindrone animation prefix.
     */
    private static RawAnimation mindroneLoop(String name) { return RawAnimation.begin().thenLoop("animation.mindrone." + name); }

    /**
     * Client-side Mindrone animation state: the last movement mode seen, the transition clip and
     * the tick it ends, and the action-restart bookkeeping.
     */
    private MindroneMove mindroneLastMove = MindroneMove.GROUND;
    private int mindroneTransitionUntil = Integer.MIN_VALUE;
    private String mindroneTransitionClip = "land";
    private int mindroneAnimatedActionStart = Integer.MIN_VALUE;
    private int mindroneActionClientTick;

    public int mindroneActionClientTick() { return mindroneActionClientTick; }

    /**
     * A return to the ground from another mode plays a 10-tick transition: wall_detach after a
     * wall mode, otherwise land. Attack actions reset their clip on each new start tick and record
     * the client tick for mindroneActionClientTick. Otherwise the clip follows the movement mode
     * and the position change since the last tick, and on the ground the first 24 ticks show the
     * summon clip.
     */
    private PlayState selectMindroneAnimation(AnimationState<TitanEntity> state) {
        MindroneMove move = mindroneMove();
        if (move != mindroneLastMove) {
            if (move == MindroneMove.GROUND) { mindroneTransitionClip = mindroneLastMove.onWall() ? "wall_detach" : "land"; mindroneTransitionUntil = tickCount + 10; }
            mindroneLastMove = move;
        }
        if (isRecalling()) return state.setAndContinue(mindroneLoop(move == MindroneMove.GROUND ? "idle" : "levitate_idle"));
        String action = switch (titanAction()) { case MELEE -> "attack"; case MINDZAP -> "mindzap"; case STINGER_LEFT -> "stinger_left";
            case STINGER_RIGHT -> "stinger_right"; case STINGER_DOUBLE -> "stinger_double"; default -> null; };
        if (action != null) {
            if (actionStartTick() != mindroneAnimatedActionStart) { mindroneAnimatedActionStart = actionStartTick(); mindroneActionClientTick = tickCount; state.getController().forceAnimationReset(); }
            return state.setAndContinue(RawAnimation.begin().thenPlay("animation.mindrone." + action));
        }
        // Speeds are per-tick position deltas, so 0.2 means 4 blocks per second. Climbing faster
        // than 0.04 sideways with little vertical motion shows side movement, and levitation
        // beyond 0.06 vertically shows up or down.
        double dx = getX() - xo, dy = getY() - yo, dz = getZ() - zo, speed = Math.sqrt(dx * dx + dz * dz);
        return switch (move) {
            case CLIMBING -> state.setAndContinue(mindroneLoop(speed > 0.04 && Math.abs(dy) < 0.03 ? "wall_move_side" : "wall_climb"));
            case WALL_CLING -> state.setAndContinue(mindroneLoop("wall_cling_idle"));
            case LEVITATING -> dy > 0.06 ? state.setAndContinue(mindroneLoop("levitate_up"))
                    : dy < -0.06 ? state.setAndContinue(mindroneLoop("levitate_down"))
                    : state.setAndContinue(mindroneLoop(speed > 0.05 ? "levitate_forward" : "levitate_idle"));
            default -> tickCount < mindroneTransitionUntil ? state.setAndContinue(RawAnimation.begin().thenPlay("animation.mindrone." + mindroneTransitionClip))
                    : tickCount < 24 ? state.setAndContinue(RawAnimation.begin().thenPlay("animation.mindrone.summon"))
                    : state.setAndContinue(state.isMoving() || speed > 0.01 ? mindroneLoop(speed > 0.2 ? "run" : "walk") : mindroneLoop(isMindroneScout() ? "scout_idle" : "idle"));
        };
    }


    /**
     * Alternates by the parity of the action start tick: an even start tick picks the twin cross.
     */
    public boolean usesDendrasTwinCross() {
        return definition == TitanDefinition.DENDRAS && (actionStartTick() & 1) == 0;
    }


    private int freelancerAnimatedActionStart = -1;
    @Nullable private MindroneCombatGoal mindroneGoal;

    /**
     * The clip names here are bare, unlike those of the other kinds. Recall plays and holds the
     * recall clip, and the first 14 ticks play summon at 25/14, about 1.79 times speed. Lance,
     * block and charge follow the action and restart on each new start tick. A vanilla swing with
     * no action plays attack; otherwise the titan walks at stride rate, runs while sprinting, or
     * idles. Every branch sets the speed explicitly, so one branch's speed never carries into
     * another.
     */
    private PlayState selectFreelancerAnimation(AnimationState<TitanEntity> state) {
        AnimationController controller = state.getController();
        if (isRecalling()) { controller.setAnimationSpeed(1.0D); return state.setAndContinue(RawAnimation.begin().thenPlayAndHold("recall")); }
        if (tickCount < 14) { controller.setAnimationSpeed(25.0D / 14.0D); return state.setAndContinue(RawAnimation.begin().thenPlayAndHold("summon")); }
        FreelancerAction action = freelancerAction();
        if (action != FreelancerAction.IDLE) {
            if (actionStartTick() != freelancerAnimatedActionStart) {
                freelancerAnimatedActionStart = actionStartTick();
                controller.forceAnimationReset();
            }
            controller.setAnimationSpeed(1.0D);
            return state.setAndContinue(switch (action) {
                case LANCE_THRUST -> RawAnimation.begin().thenPlayAndHold("attack");
                case SHIELD_DEFENSE -> RawAnimation.begin().thenLoop("block");
                default -> RawAnimation.begin().thenLoop("run");
            });
        }
        if (swinging) { controller.setAnimationSpeed(1.0D); return state.setAndContinue(RawAnimation.begin().thenPlay("attack")); }
        if (state.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 1.0E-4) {
            boolean sprinting = isSprinting();
            controller.setAnimationSpeed(sprinting ? 1.0D : TitanStride.walkRate(this, 1.2D));
            return state.setAndContinue(RawAnimation.begin().thenLoop(sprinting ? "run" : "walk"));
        }
        controller.setAnimationSpeed(1.0D);
        return state.setAndContinue(RawAnimation.begin().thenLoop("idle"));
    }

    /**
     * Shared by Pendragon, Jericho, Enforcer and every kind without its own controller; the
     * Freelancer is redirected first. Kinds with no branch here return STOP, so no clip plays for
     * them, and a still Araknos also stops.
     */
    private PlayState selectNativeAnimation(AnimationState<TitanEntity> event) {
        TitanAction action = isRecalling() ? TitanAction.IDLE : titanAction();
        if (definition == TitanDefinition.FREELANCER) return selectFreelancerAnimation(event);
        if (definition == TitanDefinition.ENFORCER) return event.setAndContinue(action == TitanAction.MELEE || action == TitanAction.DIVE ? RawAnimation.begin().thenPlay("animation.enforcer.claw_swing") : RawAnimation.begin().thenLoop("animation.enforcer.idle"));
        if (definition == TitanDefinition.JERICHO) {
            RawAnimation jericho = switch (action) {
                case MELEE -> RawAnimation.begin().thenPlay("animation.jericho.attack");
                case DIVE -> RawAnimation.begin().thenLoop("animation.jericho.dive");
                case JERICHO_WINDUP -> RawAnimation.begin().thenPlayAndHold("animation.jericho.dive_windup");
                case JERICHO_PUNCH -> RawAnimation.begin().thenPlay("animation.jericho.punch");
                case JERICHO_SWIPE -> RawAnimation.begin().thenPlay("animation.jericho.swipe");
                case JERICHO_GRAB -> RawAnimation.begin().thenPlay("animation.jericho.grab");
                case JERICHO_SPIKE -> RawAnimation.begin().thenPlay("animation.jericho.spike");
                default -> null;
            };
            if (jericho != null) {
                if (actionStartTick() != jerichoAnimatedActionStart) {
                    jerichoAnimatedActionStart = actionStartTick();
                    event.getController().forceAnimationReset();
                }
                return event.setAndContinue(jericho);
            }
            boolean moving = event.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 0.0001D;
            return event.setAndContinue(RawAnimation.begin().thenLoop(moving ? "animation.jericho.move" : "animation.jericho.idle"));
        }
        if (definition == TitanDefinition.PENDRAGON) {
            boolean moving = event.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 0.0001D;
            // Attack wins, then fly while gravity is off, then walk or idle. The attack clip runs
            // at 1.5 speed and walk follows the stride rate.
            String variant = action == TitanAction.MELEE ? "attack" : isNoGravity() ? "fly" : moving ? "walk" : "idle";
            event.getController().setAnimationSpeed(variant.equals("attack") ? 1.5D : variant.equals("walk") ? TitanStride.walkRate(this, 1.2D) : 1.0D);
            return event.setAndContinue(variant.equals("attack") ? RawAnimation.begin().thenPlay("animation.pendragon.attack") : RawAnimation.begin().thenLoop("animation.pendragon." + variant));
        }
        if (definition == TitanDefinition.ARAKNOS) {
            if (action == TitanAction.RANGED || action == TitanAction.MELEE) {
                event.getController().setAnimationSpeed(1.0D);
            }
            if (action == TitanAction.RANGED) return event.setAndContinue(RawAnimation.begin().thenPlay("animation.araknos.shoot_web"));
            if (action == TitanAction.MELEE) return event.setAndContinue(RawAnimation.begin().thenPlay("animation.araknos.attack"));
            event.getController().setAnimationSpeed(event.isMoving() ? TitanStride.walkRate(this, 1.2D) : 1.0D);
            return event.isMoving() ? event.setAndContinue(RawAnimation.begin().thenLoop("animation.araknos.walk")) : PlayState.STOP;
        }
        if (definition == TitanDefinition.ANUBIAN) {
            RawAnimation animation = switch (action) {
                case MELEE -> ANUBIAN_ATTACK;
                case RANGED -> ANUBIAN_FLAME;
                case SLAM -> ANUBIAN_SMASH;
                case ANUBIAN_SWORD -> ANUBIAN_SWORD_SWING;
                default -> null;
            };
            if (animation != null) {
                if (actionStartTick() != anubianAnimatedActionStart) {
                    anubianAnimatedActionStart = actionStartTick();
                    event.getController().forceAnimationReset();
                }
                return event.setAndContinue(animation);
            }
            return event.setAndContinue(ANUBIAN_IDLE);
        }
        if (definition == TitanDefinition.PELLINORE) {
            return action == TitanAction.MELEE ? event.setAndContinue(PELLINORE_ATTACK) : event.setAndContinue(event.isMoving() ? PELLINORE_WALK : PELLINORE_IDLE);
        }
        if (definition == TitanDefinition.PALAMEDES) {
            return action == TitanAction.MELEE ? event.setAndContinue(PALAMEDES_ATTACK) : event.setAndContinue(event.isMoving() ? PALAMEDES_WALK : PALAMEDES_IDLE);
        }
        if (definition == TitanDefinition.LINDORM) {
            AnimationController controller = event.getController();
            // Curl runs at 5 times speed, roll and uncurl at 2 times, and melee and tail whip at
            // 1.5 times.
            controller.setAnimationSpeed(switch (action) {
                case MELEE, LINDORM_TAIL -> 1.5D;
                case LINDORM_ROLL, LINDORM_UNCURL -> 2.0D;
                case LINDORM_CURL -> 5.0D;
                default -> 1.0D;
            });
            if (action == TitanAction.LINDORM_CURL) return event.setAndContinue(LINDORM_CURL_AND_ROLL);
            if (action == TitanAction.LINDORM_ROLL) return event.setAndContinue(LINDORM_ROLL);
            if (action == TitanAction.LINDORM_UNCURL) return event.setAndContinue(LINDORM_UNCURL);
            if (action == TitanAction.LINDORM_TAIL) return event.setAndContinue(LINDORM_TAIL_WHIP);
            if (action == TitanAction.MELEE) return event.setAndContinue(LINDORM_ATTACK);
            if (event.isMoving()) return event.setAndContinue(isSprinting() ? LINDORM_RUN : LINDORM_MOVE_FORWARD);
            return event.setAndContinue(LINDORM_IDLE);
        }
        // Being harnessed outranks every action. Carrying, or having any passenger, shows the hold
        // idle clip, and a vertical speed above 0.04 also counts as flying.
        if (definition == TitanDefinition.KIPPERIN) {
            if (isKipperinHarnessed()) return event.setAndContinue(KIPPERIN_HARNESS);
            if (action == TitanAction.KIPPERIN_GRAB) return event.setAndContinue(KIPPERIN_GRAB_HOSTILE);
            if (action == TitanAction.KIPPERIN_CARRY || isVehicle()) return event.setAndContinue(KIPPERIN_HOLD_IDLE);
            return event.setAndContinue(event.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 0.0001D || Math.abs(getDeltaMovement().y) > 0.04D ? KIPPERIN_FLY : KIPPERIN_IDLE);
        }
        return PlayState.STOP;
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() { return geckoAnimationCache; }

    /**
     * Every accessor declared above needs a default here, or reading it fails. The Gareon starts
     * invisible and the action starts as IDLE.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MAINTAINING_CONTROL, false);
        builder.define(RECALLING, false);
        builder.define(PIED_PIPE_STATE, (byte) 0);
        builder.define(RECALL_START_TICK, 0);
        builder.define(TITAN_ACTION, TitanAction.IDLE.ordinal());
        builder.define(ACTION_START_TICK, 0);
        builder.define(GAREON_LIMITED_INVISIBILITY, true);
        builder.define(LAIR_ENRAGED_SYNC, false);
        builder.define(ANUBIAN_SUBDIVISION_ACTIVE, false);
        builder.define(ANTEDELUVIAN_VAPOREAL, false);
        builder.define(POWERBONDED, false);
        builder.define(MINDRONE_MOVE, 0);
        builder.define(MINDRONE_SCOUT, false);
        builder.define(DEFEAT_RECALL, false);
    }

    @Nullable public MindroneCombatGoal mindroneGoal() { return mindroneGoal; }

    public MindroneMove mindroneMove() { return MindroneMove.byId(entityData.get(MINDRONE_MOVE)); }

    /**
     * Ignored for other kinds. Any mode except GROUND turns gravity off. The path is dropped and
     * fall distance cleared, so the switch itself cannot cause fall damage.
     */
    public void setMindroneMove(MindroneMove move) {
        if (definition != TitanDefinition.MINDRONE) return;
        entityData.set(MINDRONE_MOVE, move.ordinal());
        setNoGravity(move != MindroneMove.GROUND);
        getNavigation().stop();
        fallDistance = 0.0F;
    }

    public boolean isMindroneScout() { return entityData.get(MINDRONE_SCOUT); }

    public void setMindroneScout(boolean scout) { if (definition == TitanDefinition.MINDRONE) entityData.set(MINDRONE_SCOUT, scout); }

    /**
     * The Mindrone reports its interpolated head yaw as its view yaw, so its look direction
     * follows the head.
     */
    @Override
    public float getViewYRot(float partialTick) {
        return definition == TitanDefinition.MINDRONE
                ? Mth.rotLerp(partialTick, yHeadRotO, yHeadRot)
                : super.getViewYRot(partialTick);
    }

    public boolean isPowerbonded() { return entityData.get(POWERBONDED); }

    /**
     * Keeps the health fraction across the change: a titan at 30 of 60 health stays at half of the
     * new maximum. The old health, damage and armor modifiers are removed by id, only the 8
     * percent total-multiplied scale modifier is re-added, and applyFormBase then sets base health
     * and damage from the powerbond or normal stats. Health never drops below 1.
     */
    public void setPowerbonded(boolean powerbonded) {
        entityData.set(POWERBONDED, powerbonded);
        float healthFraction = getMaxHealth() <= 0.0F ? 1.0F : getHealth() / getMaxHealth();
        for (Object[] modifier : new Object[][]{{Attributes.MAX_HEALTH, POWERBOND_HEALTH}, {Attributes.ATTACK_DAMAGE, POWERBOND_DAMAGE}, {Attributes.ARMOR, POWERBOND_ARMOR}}) {
            var instance = getAttribute((Holder<net.minecraft.world.entity.ai.attributes.Attribute>) modifier[0]);
            if (instance != null) instance.removeModifier((ResourceLocation) modifier[1]);
        }
        var scale = getAttribute(Attributes.SCALE);
        if (scale != null) {
            scale.removeModifier(POWERBOND_SCALE);
            if (powerbonded) scale.addPermanentModifier(new AttributeModifier(POWERBOND_SCALE, 0.08D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        applyFormBase();
        setHealth(Math.max(1.0F, getMaxHealth() * healthFraction));
    }

    /**
     * Base max health comes from SeekerProgression for the effective defense, and base attack
     * damage is five per effective attack point.
     */
    protected void applyFormBase() {
        if (definition == null) return;
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(effectiveMaxHealth());
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(effectiveBasicDamage());
    }

    public int effectiveAttack() { return isPowerbonded() ? definition.powerbondAttack() : definition.attack(); }
    public int effectiveDefense() { return isPowerbonded() ? definition.powerbondDefense() : definition.defense(); }
    /**
     * For example, an attack stat of 4 gives 20 base attack damage.
     */
    public float effectiveBasicDamage() { return effectiveAttack() * 5.0F; }
    public float effectiveMaxHealth() { return SeekerProgression.titanMaxHealth(effectiveDefense()); }
    public boolean isCommandSummoned() { return commandSummoned; }

    /**
     * Binds the titan to a player owner. It clears the wild and command flags, keeps the player as
     * configuredOwner for getOwner's fallback, copies the player's current recall epoch, and
     * re-applies the definition attributes, which also restores full health.
     */
    public void configureFor(Player player) {
        wild = false;
        commandSummoned = false;
        ownerMissingTicks = 0;
        configuredOwner = player;
        setOwnerUUID(player.getUUID());
        setTame(true, false);
        setOrderedToSit(false);
        setInvulnerable(false);
        ownerRecallEpoch = SeekerManager.titanRecallEpoch(player);
        applyDefinitionAttributes();
    }
    /**
     * Like configureFor, but it also marks the titan persistent and uses epoch 0, because the
     * stale-epoch check only runs for ServerPlayer owners.
     */
    public void configureForNpc(LivingEntity owner) {
        wild = false;
        commandSummoned = false;
        ownerMissingTicks = 0;
        configuredOwner = owner;
        setOwnerUUID(owner.getUUID());
        setTame(true, false);
        setOrderedToSit(false);
        setPersistenceRequired();
        setInvulnerable(false);
        ownerRecallEpoch = 0L;
        applyDefinitionAttributes();
    }
    /**
     * Removes owner and tame state so the wild targeting goal and the lair and hall logic apply;
     * the attributes are reset to full health.
     */
    public void configureAsWild() {
        wild = true;
        commandSummoned = false;
        ownerMissingTicks = 0;
        configuredOwner = null;
        setOwnerUUID(null);
        setTame(false, false);
        setOrderedToSit(false);
        setPersistenceRequired();
        setInvulnerable(false);
        ownerRecallEpoch = 0L;
        applyDefinitionAttributes();
    }

    public @Nullable UUID getAmuletId() { return amuletId; }
    public void setAmuletId(@Nullable UUID id) { amuletId = id; }

    private static final ResourceLocation GUARDIAN_HEALTH = ResourceLocation.fromNamespaceAndPath("huntik", "guardian_health");
    private static final ResourceLocation GUARDIAN_DAMAGE = ResourceLocation.fromNamespaceAndPath("huntik", "guardian_damage");

    /** Non-null means this titan is a guardian leashed to this position. */
    @Nullable private BlockPos guardianAnchor;
    private boolean storyGuardian;
    private GuardianSettings guardianSettings = new GuardianSettings();
    private final GuardianRuntime guardianRuntime = new GuardianRuntime();
    @Nullable private OpenDoorGoal guardianDoorGoal;

    public boolean isGuardian() { return guardianAnchor != null; }
    public @Nullable BlockPos guardianAnchor() { return guardianAnchor; }
    public boolean isStoryGuardian() { return storyGuardian; }
    public GuardianSettings guardianSettings() { return guardianSettings; }
    public GuardianRuntime guardianRuntime() { return guardianRuntime; }

    /**
     * The order matters. The definition attributes restore base stats and full health, the
     * powerbond then rescales, fortification multiplies health and damage, mobility toggles door
     * opening, and health is topped up last, so a guardian starts at its fortified maximum.
     */
    public void configureAsGuardian(UUID ownerId, BlockPos anchor, @Nullable UUID amulet, boolean powerbonded, GuardianSettings settings) {
        wild = false;
        commandSummoned = false;
        ownerMissingTicks = 0;
        configuredOwner = null;
        setOwnerUUID(ownerId);
        setTame(true, false);
        setOrderedToSit(false);
        setPersistenceRequired();
        setInvulnerable(false);
        ownerRecallEpoch = 0L;
        amuletId = amulet;
        guardianAnchor = anchor.immutable();
        storyGuardian = false;
        guardianSettings = settings.copy();
        applyDefinitionAttributes();
        if (powerbonded) setPowerbonded(true);
        applyGuardianFortification();
        applyGuardianMobility();
        setHealth(getMaxHealth());
    }

    /**
     * Builds on the wild setup, so a story guardian has no owner. Door opening stays off because
     * applyGuardianMobility excludes story guardians.
     */
    public void configureAsStoryGuardian(BlockPos anchor, GuardianSettings settings) {
        configureAsWild();
        guardianAnchor = anchor.immutable();
        storyGuardian = true;
        guardianSettings = settings.copy();
        applyGuardianFortification();
        applyGuardianMobility();
        setHealth(getMaxHealth());
    }

    /**
     * Re-applies both fortification and mobility, so changed settings take effect without
     * rebuilding the titan.
     */
    public void updateGuardianSettings(GuardianSettings settings) {
        guardianSettings = settings.copy();
        applyGuardianFortification();
        applyGuardianMobility();
    }

    private void tickGuardianLeash() {
        if (guardianAnchor != null) GuardianBrain.tick(this);
    }

    /**
     * A guardian cannot change dimension; unanchored titans follow the vanilla rule.
     */
    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return guardianAnchor == null && super.canChangeDimensions(from, to);
    }

    /**
     * Persistent-data keys. The lair and the Avalon hall are six-int boxes, and the home and
     * treasure positions are three-int coordinates.
     */
    public static final String LAIR_GUARDIAN_TAG = "huntik.lair_guardian";
    public static final String LAIR_KEY = "huntik.lair";
    public static final String LAIR_HOME_KEY = "huntik.lair_home";
    public static final String LAIR_TRAIL_KEY = "huntik.lair_trail";
    public static final String LAIR_TREASURE_KEY = "huntik.lair_treasure";
    private static final double LAIR_MARGIN = 3.0D;
    public static final String AVALON_HALL_KEY = "huntik.avalon_hall";
    /**
     * Flight resting state. While restingOnGround is set, tick stops forcing gravity off and
     * flight tactics and flight control stand down.
     */
    private boolean restingOnGround;
    private boolean restDescending;
    private static final double FLIGHT_ACCELERATION = 0.22D;
    /** Closest distance-squared to the target reached while chasing in the lair. */
    private double lairChaseBest = Double.MAX_VALUE;
    /** Consecutive chasing ticks without {@link #lairChaseBest} improving; triggers the blink. */
    private int lairStuckTicks;

    /**
     * Only anchored guardians use the fortification factor; others use 1.0, which simply removes
     * the modifiers. A factor of 1.5 adds a total multiplier of +0.5, so 80 max health becomes
     * 120, and a titan at 40 of 80 lands at 60. The resulting health stays between 1 and the new
     * maximum.
     */
    public void applyGuardianFortification()
    {
        double fortification = guardianAnchor == null ? 1.0 : guardianSettings.fortification();
        // Keep the current health fraction while the max health changes.
        float healthFraction = getMaxHealth() <= 0.0F ? 1.0F : getHealth() / getMaxHealth();
        for (Object[] pair : new Object[][]{{Attributes.MAX_HEALTH, GUARDIAN_HEALTH},
                {Attributes.ATTACK_DAMAGE, GUARDIAN_DAMAGE}})
        {
            AttributeInstance attribute = getAttribute((Holder) pair[0]);
            if (attribute == null) continue;
            attribute.removeModifier((ResourceLocation) pair[1]);
            if (fortification > 1.0)
            {
                attribute.addPermanentModifier(new AttributeModifier((ResourceLocation) pair[1], fortification - 1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        setHealth(Math.max(1.0F, Math.min(getMaxHealth(), getMaxHealth() * healthFraction)));
    }

    /**
     * Only owned, non-story guardians with mobility 1 or more open doors, and only with ground
     * navigation. guardianDoorGoal tracks the goal so it is added once and removed when the
     * setting drops. Every ground-navigating titan that passes through here may pass through
     * doors.
     */
    public void applyGuardianMobility()
    {
        boolean canOpenDoors = guardianAnchor != null && !storyGuardian && guardianSettings.mobility() >= 1;
        if (getNavigation() instanceof GroundPathNavigation navigation)
        {
            navigation.setCanOpenDoors(canOpenDoors);
            navigation.setCanPassDoors(true);
            if (canOpenDoors && guardianDoorGoal == null)
            {
                guardianDoorGoal = new OpenDoorGoal(this, true);
                goalSelector.addGoal(4, guardianDoorGoal);
            }
            else if (!canOpenDoors && guardianDoorGoal != null)
            {
                goalSelector.removeGoal(guardianDoorGoal);
                guardianDoorGoal = null;
            }
        }
    }

    public boolean isWild()
    {
        return wild;
    }

    public boolean isAvalonGuardian()
    {
        return getTags().contains("huntik.avalon_guardian");
    }

    public boolean isLairGuardian()
    {
        return getTags().contains("huntik.lair_guardian");
    }

    /**
     * The lair is stored as two corners, six ints (x, y, z, x, y, z). The zone is that box grown
     * by 3 blocks on every side, or null when the array is missing or has the wrong length.
     */
    @Nullable
    private AABB lairZone()
    {
        int[] lair = getPersistentData().getIntArray("huntik.lair");
        return lair.length == 6 ? new AABB(lair[0], lair[1], lair[2], lair[3], lair[4], lair[5]).inflate(3) : null;
    }

    public boolean insideLair(Entity e)
    {
        return insideLair(e.position());
    }

    public boolean insideLair(Vec3 p)
    {
        AABB zone = lairZone();
        return zone != null && zone.contains(p);
    }

    /**
     * Runs only for an unowned, uncontrolled, wild lair guardian whose lair box and home are both
     * stored. It runs boss and containment logic each tick, stops early while hidden or while the
     * lair sleeps, and otherwise teleports home when far outside, drops targets that died or left,
     * rescans every 10 ticks, and walks home when it has no target.
     */
    private void tickLairGuardian()
    {
        if (!isLairGuardian() || !isWild() || getOwnerUUID() != null || TitanControl.controlled(this)) return;
        AABB zone = lairZone();
        int[] home = getPersistentData().getIntArray("huntik.lair_home");
        if (zone == null || home.length != 3) return;
        BlockPos anchor = new BlockPos(home[0], home[1], home[2]);
        // The 12-block restriction around home is refreshed every 100 ticks, so changes to home
        // are picked up.
        if (!hasRestriction() || tickCount % 100 == 0) restrictTo(anchor, 12);
        tickLairBoss(zone);
        tickLairContainment();
        if (tickLairHiding(zone)) return;
        // While asleep the guardian drops any target and walks back to its home.
        if (!isLairAwake())
        {
            if (getTarget() != null) super.setTarget(null);
            // While asleep, it walks home only when more than 3 blocks away (9 squared), checked
            // once a second.
            if (tickCount % 20 == 0 && distanceToSqr(home[0] + 0.5, home[1], home[2] + 0.5) > 9.0)
                getNavigation().moveTo(home[0] + 0.5, home[1], home[2] + 0.5, 1.0);
            return;
        }
        // More than 16 blocks beyond the grown zone counts as escaped.
        if (!zone.inflate(16).contains(position()))
        {
            // Too far outside the lair: drop the target and teleport back home.
            setTarget(null);
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
            teleportTo(home[0] + 0.5, home[1], home[2] + 0.5);
            return;
        }
        // Targets that died or left the lair are dropped.
        LivingEntity target = getTarget();
        if (target != null && (!target.isAlive() || !zone.contains(target.position())))
        {
            setTarget(null);
            getNavigation().stop();
            target = null;
        }
        // Every 10 ticks, unless already chasing a player, pick the nearest attackable creature,
        // preferring players over anything else.
        if (tickCount % 10 == 0 && !(target instanceof Player))
        {
            LivingEntity best = null;
            double bestDist = Double.MAX_VALUE;
            boolean bestIsPlayer = false;
            // Armor stands, other lair guardians, and creative or spectator players are never
            // candidates.
            for (LivingEntity candidate : level().getEntitiesOfClass(LivingEntity.class,
                    zone,
                    entity -> entity != this
                            && entity.isAlive()
                            && !(entity instanceof ArmorStand)
                            && !(entity instanceof TitanEntity titan && titan.isLairGuardian())
                            && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(entity)))
            {
                // Skips anything canAttack refuses and anything on this titan's own side.
                if (!canAttack(candidate) || isAlliedTitanTarget(candidate)) continue;
                boolean candidateIsPlayer = candidate instanceof Player;
                // Once a player is the best, non-players are skipped. The first player found
                // replaces a non-player best even when farther away, and within the same class the
                // nearer one wins: a zombie at 4 blocks loses to a player at 10.
                if (bestIsPlayer && !candidateIsPlayer) continue;
                double distance = distanceToSqr(candidate);
                if ((candidateIsPlayer && !bestIsPlayer) || distance < bestDist)
                {
                    best = candidate;
                    bestDist = distance;
                    bestIsPlayer = candidateIsPlayer;
                }
            }

            // A new pick replaces an existing target only when it is a player. The chase
            // bookkeeping resets so the stuck timer starts fresh.
            if (best != null && (target == null || bestIsPlayer))
            {
                setTarget(best);
                target = best;
                lairChaseBest = Double.MAX_VALUE;
                lairStuckTicks = 0;
            }
        }

        // Without a target, it walks home when more than 5 blocks (25 squared) away, checked once
        // a second.
        if (target != null) tickLairPursuit(target, zone);
        else if (tickCount % 20 == 0 && distanceToSqr(home[0] + 0.5, home[1], home[2] + 0.5) > 25.0)
            getNavigation().moveTo(home[0] + 0.5, home[1], home[2] + 0.5, 1.0);
    }

    /**
     * Runs only for an unowned, uncontrolled, wild Avalon guardian with a six-int hall box.
     * Targets outside the hall are dropped, and a titan outside the hall walks back, or teleports
     * to the hall centre on its floor when farther out.
     */
    private void tickAvalonHallLeash()
    {
        if (!isAvalonGuardian() || !isWild() || getOwnerUUID() != null || TitanControl.controlled(this)) return;
        int[] hallBounds = getPersistentData().getIntArray("huntik.avalon_hall");
        if (hallBounds.length != 6) return;
        AABB hall = new AABB(hallBounds[0], hallBounds[1], hallBounds[2], hallBounds[3], hallBounds[4], hallBounds[5]);
        // The centre uses x and z only. The floor y (hallBounds[1]) is used as the return height.
        double cx = (hallBounds[0] + hallBounds[3]) / 2.0;
        double cz = (hallBounds[2] + hallBounds[5]) / 2.0;
        BlockPos anchor = BlockPos.containing(cx, hallBounds[1], cz);
        // Restrict to the hall centre, refreshed every 100 ticks.
        if (!hasRestriction() || tickCount % 100 == 0) restrictTo(anchor, 12);

        LivingEntity target = getTarget();
        if (target != null && !hall.contains(target.position()))
        {
            setTarget(null);
            getNavigation().stop();
        }

        Vec3 position = position();
        if (hall.contains(position)) return;
        // Per-axis distance outside the box, zero on any axis where the titan lies within it.
        // Being 3 blocks past maxX and 3 blocks below minY gives 18, which is over 16 and
        // teleports.
        double dx = Math.max(Math.max(hall.minX - position.x, 0.0), position.x - hall.maxX);
        double dy = Math.max(Math.max(hall.minY - position.y, 0.0), position.y - hall.maxY);
        double dz = Math.max(Math.max(hall.minZ - position.z, 0.0), position.z - hall.maxZ);
        // More than 4 blocks outside the hall teleports back; closer, it walks back.
        if (dx * dx + dy * dy + dz * dz > 16.0)
        {
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
            teleportTo(cx, hallBounds[1], cz);
        }
        else if (tickCount % 10 == 0) getNavigation().moveTo(cx, hallBounds[1], cz, 1.1);
    }

    /**
     * Anger is tied to one player at a time; angerAt replaces any earlier player.
     */
    public boolean isAngryAt(Player player)
    {
        return player != null && player.getUUID().equals(angryAtPlayer)
                && level().getGameTime() < angerUntilTick;
    }

    public void angerAt(Player player, long durationTicks)
    {
        angryAtPlayer = player.getUUID();
        angerUntilTick = level().getGameTime() + durationTicks;
    }

    /**
     * Angers this guardian and the Avalon guardians and Casterwill seekers within 48 blocks at the
     * player, and makes them target the player where they have no target yet.
     */
    public void alertAvalonAllies(Player player)
    {
        if (!(level() instanceof ServerLevel level)) return;
        // 600 ticks is 30 seconds of anger. The guardian and its allies within 48 blocks all get
        // the same window, and only those without a target switch to the player.
        angerAt(player, 600L);
        setTarget(player);
        AABB area = getBoundingBox().inflate(48);
        for (TitanEntity guardian : level.getEntitiesOfClass(TitanEntity.class, area,
                entity -> entity != this && entity.isAlive() && entity.isAvalonGuardian()))
        {
            guardian.angerAt(player, 600L);
            if (guardian.getTarget() == null) guardian.setTarget(player);
        }
        for (SeekerNpcEntity herald : level.getEntitiesOfClass(SeekerNpcEntity.class, area,
                entity -> entity.isAlive() && entity.faction() == SeekerFaction.CASTERWILL))
        {
            herald.angerAt(player, 600L);
            if (herald.getTarget() == null) herald.setTarget(player);
        }
    }

    /**
     * Spawn eggs and dispensers make wild titans. The command reason makes an unowned, untamed
     * titan marked commandSummoned, which validateOwnerOrWild lets live without an owner. Other
     * reasons keep the constructor defaults until a configure method runs.
     */
    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            MobSpawnType reason,
            @Nullable SpawnGroupData data)
    {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data);
        if (reason == MobSpawnType.SPAWN_EGG || reason == MobSpawnType.DISPENSER)
        {
            configureAsWild();
        }
        if (reason == MobSpawnType.COMMAND)
        {
            wild = false;
            commandSummoned = true;
            ownerMissingTicks = 0;
            configuredOwner = null;
            setOwnerUUID(null);
            setTame(false, false);
            setOrderedToSit(false);
            setPersistenceRequired();
            setInvulnerable(false);
            ownerRecallEpoch = 0L;
            applyDefinitionAttributes();
        }

        return result;
    }

    /**
     * Ymir and Mindrone data, guardian data, the amulet and active buffs are written only when
     * they apply. readAdditionalSaveData treats a missing key as zero, false or absent, so the two
     * methods must keep the same key names.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag)
    {
        super.addAdditionalSaveData(tag);
        if (freelancerFirstHitBlocked) tag.putBoolean("FreelancerFirstHitBlocked", true);
        tag.putLong("DendrasControlReadyAt", controlState.readyAt);
        tag.putLong("AraknosMastermindReadyAt", controlState.mastermindReadyAt);
        tag.putLong("AraknosHumanoidWebReadyAt", controlState.humanoidWebReadyAt);
        tag.putLong("AraknosDefensiveWebReadyAt", controlState.defensiveWebReadyAt);
        tag.putBoolean("HuntikWildTitan", wild);
        tag.putBoolean("HuntikCommandSummoned", commandSummoned);
        tag.putLong("HuntikAngerUntil", angerUntilTick);
        if (angryAtPlayer != null) tag.putUUID("HuntikAngryAtPlayer", angryAtPlayer);
        tag.putBoolean("Powerbonded", isPowerbonded());
        if (definition == TitanDefinition.MINDRONE) tag.putBoolean("MindroneScout", isMindroneScout());
        if (definition == TitanDefinition.YMIR)
        {
            tag.put("YmirArmy", dependentSummons.save());
            tag.putLong("YmirSummonReadyAt", ymirSummonReadyAt);
        }
        if (amuletId != null) tag.putUUID("AmuletId", amuletId);
        if (guardianAnchor != null)
        {
            tag.put("GuardianAnchor", NbtUtils.writeBlockPos(guardianAnchor));
            tag.putBoolean("StoryGuardian", storyGuardian);
            tag.put("GuardianSettings", guardianSettings.save());
        }
        tag.putLong("OwnerRecallEpoch", ownerRecallEpoch);
        if (!powerCooldowns.isEmpty())
        {
            CompoundTag powers = new CompoundTag();
            powerCooldowns.forEach(powers::putInt);
            tag.put("TitanPowers", powers);
        }
        if (powerGuardTicks > 0) tag.putInt("PowerGuardTicks", powerGuardTicks);
        if (powerEmpowerMultiplier > 0.0F && powerEmpowerTicks > 0)
        {
            tag.putFloat("PowerEmpowerMultiplier", powerEmpowerMultiplier);
            tag.putInt("PowerEmpowerTicks", powerEmpowerTicks);
        }
        if (powerHasteTicks > 0) tag.putInt("PowerHasteTicks", powerHasteTicks);
        if (powerFeatherTicks > 0) tag.putInt("PowerFeatherTicks", powerFeatherTicks);
    }

    /**
     * Any active control is ended first, because control is not saved. The Mindrone is put back on
     * the ground, power cooldowns at or below zero are dropped, and negative timers are clamped to
     * zero.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag)
    {
        super.readAdditionalSaveData(tag);
        freelancerFirstHitBlocked = tag.getBoolean("FreelancerFirstHitBlocked");
        TitanControl.end(this);
        controlState.readyAt = tag.getLong("DendrasControlReadyAt");
        controlState.mastermindReadyAt = tag.getLong("AraknosMastermindReadyAt");
        controlState.humanoidWebReadyAt = tag.getLong("AraknosHumanoidWebReadyAt");
        controlState.defensiveWebReadyAt = tag.getLong("AraknosDefensiveWebReadyAt");
        wild = tag.getBoolean("HuntikWildTitan");
        commandSummoned = tag.getBoolean("HuntikCommandSummoned");
        angerUntilTick = tag.getLong("HuntikAngerUntil");
        angryAtPlayer = tag.hasUUID("HuntikAngryAtPlayer") ? tag.getUUID("HuntikAngryAtPlayer") : null;
        ownerMissingTicks = 0;
        // setPowerbonded runs only on a change, because it rescales health and modifiers.
        if (tag.getBoolean("Powerbonded") != isPowerbonded()) setPowerbonded(tag.getBoolean("Powerbonded"));
        if (definition == TitanDefinition.MINDRONE)
        {
            setMindroneScout(tag.getBoolean("MindroneScout"));
            setMindroneMove(MindroneMove.GROUND);
        }
        powerCooldowns.clear();
        if (tag.contains("TitanPowers", CompoundTag.TAG_COMPOUND))
        {
            CompoundTag powers = tag.getCompound("TitanPowers");
            for (String key : powers.getAllKeys())
            {
                int cooldown = powers.getInt(key);
                if (cooldown > 0) powerCooldowns.put(key, cooldown);
            }
        }
        powerGuardTicks = Math.max(0, tag.getInt("PowerGuardTicks"));
        if (tag.contains("PowerEmpowerMultiplier", CompoundTag.TAG_FLOAT)
                && tag.getInt("PowerEmpowerTicks") > 0)
        {
            powerEmpowerMultiplier = tag.getFloat("PowerEmpowerMultiplier");
            powerEmpowerTicks = tag.getInt("PowerEmpowerTicks");
        }
        else
        {
            powerEmpowerMultiplier = 0.0F;
            powerEmpowerTicks = 0;
        }
        powerHasteTicks = Math.max(0, tag.getInt("PowerHasteTicks"));
        powerFeatherTicks = Math.max(0, tag.getInt("PowerFeatherTicks"));
        if (tag.hasUUID("AmuletId")) amuletId = tag.getUUID("AmuletId");
        else amuletId = null;
        ownerRecallEpoch = Math.max(0L, tag.getLong("OwnerRecallEpoch"));
        guardianAnchor = NbtUtils.readBlockPos(tag, "GuardianAnchor").orElse(null);
        storyGuardian = tag.getBoolean("StoryGuardian");
        guardianSettings = GuardianSettings.load(tag.getCompound("GuardianSettings"));
        loadYmirState(tag);
        // Saved health is read before applyDefinitionAttributes, because that call resets health
        // to the definition maximum. Afterwards it is restored, capped at the recomputed maximum;
        // a saved health of 0 keeps the full reset.
        float savedHealth = tag.contains("Health", CompoundTag.TAG_ANY_NUMERIC)
                ? tag.getFloat("Health") : getHealth();
        applyDefinitionAttributes();
        applyGuardianFortification();
        applyGuardianMobility();
        if (savedHealth > 0.0F) setHealth(Math.min(savedHealth, getMaxHealth()));
        setInvulnerable(false);
    }

    private void loadYmirState(CompoundTag tag)
    {
        if (definition != TitanDefinition.YMIR) return;
        if (tag.contains("YmirArmy", CompoundTag.TAG_COMPOUND))
        {
            dependentSummons.load(tag.getCompound("YmirArmy"));
        }
        ymirSummonReadyAt = tag.getLong("YmirSummonReadyAt");
    }

    /**
     * Sets the base stats from the definition, then kind-specific movement, knockback and step
     * height. Flyers get a follow range of at least 48, and every titan at least 1.1 step height.
     * It ends by setting health to the definition maximum, which the vanilla setter clamps to the
     * current maximum, so callers that must keep health save it first.
     */
    protected void applyDefinitionAttributes()
    {
        applyFormBase();
        if (definition.isFlying() && getAttribute(Attributes.FOLLOW_RANGE) != null)
        {
            // Flying titans get a follow range of at least 48 blocks.
            getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(Math.max(48.0D,
                    getAttribute(Attributes.FOLLOW_RANGE).getBaseValue()));
        }
        if (getAttribute(Attributes.STEP_HEIGHT) != null && getAttribute(Attributes.STEP_HEIGHT).getBaseValue() < 1.1D)
        {
            getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.1D);
        }
        if (definition == TitanDefinition.WARDEN)
        {
            getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0D);
            getAttribute(Attributes.ATTACK_KNOCKBACK).setBaseValue(1.5D);
        }
        if (definition == TitanDefinition.BRAHE)
        {
            getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(BraheTuning.KNOCKBACK_RESISTANCE);
            getAttribute(Attributes.ATTACK_KNOCKBACK).setBaseValue(1.5D);
        }
        if (definition == TitanDefinition.SABRIEL)
        {
            getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(SabrielConfig.KNOCKBACK_RESISTANCE.get());
        }
        if (definition == TitanDefinition.PENDRAGON)
        {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.64D);
            getAttribute(Attributes.FLYING_SPEED).setBaseValue(0.55D);
            getAttribute(Attributes.KNOCKBACK_RESISTANCE)
                    .setBaseValue(PendragonConfig.KNOCKBACK_RESISTANCE.get());
        }
        else if (definition.isFlying())
        {
            // Flyers other than Pendragon move and fly at 1.4; Cavalier and Vulcana override this
            // further down.
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(1.4);
            getAttribute(Attributes.FLYING_SPEED).setBaseValue(1.4);
        }
        if (definition == TitanDefinition.METAGOLEM)
        {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.45D);
        }
        if (definition == TitanDefinition.UNDERGOLEM)
        {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.285D);
        }
        if (definition == TitanDefinition.BRAHE)
        {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.30D);
        }
        if (definition == TitanDefinition.CAVALIER)
        {
            double s = 1.6099999999999999;
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(s);
            getAttribute(Attributes.FLYING_SPEED).setBaseValue(s);
        }
        if (definition == TitanDefinition.VULCANA)
        {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(1.61);
            getAttribute(Attributes.FLYING_SPEED).setBaseValue(1.61);
        }
        if (definition == TitanDefinition.YMIR)
        {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(YmirTuning.MOVEMENT_SPEED);
            getAttribute(Attributes.STEP_HEIGHT).setBaseValue(YmirTuning.STEP_HEIGHT);
            getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(YmirTuning.KNOCKBACK_RESISTANCE);
            getAttribute(Attributes.ATTACK_KNOCKBACK).setBaseValue(1.5D);
        }
        setHealth(definition.maxHealth());
    }

    /** {@inheritDoc} Falls back to the configured owner, then to any loaded entity in
     *  this server level that carries the owner UUID. */
    @Override
    @Nullable
    public LivingEntity getOwner() {
        LivingEntity direct = super.getOwner();
        if (direct != null) return direct;
        UUID ownerId = getOwnerUUID();
        if (ownerId == null) return null;
        // configuredOwner is trusted only while it is alive and still matches the UUID. It covers
        // owners the base lookup does not return, such as NPC owners; the last fallback searches
        // loaded entities of the server level by UUID.
        if (configuredOwner != null && configuredOwner.isAlive() && ownerId.equals(configuredOwner.getUUID())) {
            return configuredOwner;
        }
        if (level() instanceof ServerLevel serverLevel
                && serverLevel.getEntity(ownerId) instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    /** Cruising altitude above the terrain for flying Titans. */
    public double cruiseAltitude() {
        // Blocks above terrain. Kinds not listed, including non-flyers, get 0, which flightCeiling
        // still adds to.
        return switch (definition) {
            case DENDRAS -> 3.0;
            case JERICHO -> 4.0;
            case KOPESH -> 3.0;
            case CAVALIER -> 5.0;
            case OVERLOS, ANTEDELUVIAN, KIPPERIN -> 8.0;
            case SOLWING -> 7.0;
            case ICARUS -> 7.5;
            case STRIX -> 8.5;
            case SHAKRIT -> 12.0;
            case VULCANA -> 6.0;
            case TAO -> 4.0;
            case DARK_PHARAOH -> 2.0;
            default -> 0.0;
        };
    }

    public boolean isRestingOnGround() { return restingOnGround; }

    public void setRestDescending(boolean descending) { this.restDescending = descending; }

    /** Land to rest where it is: stop flying, get back on the ground (non-Pendragon flyers). */
    public void landToRest() {
        // Only flyers other than Pendragon rest; Pendragon changes mode through setPendragonFlying
        // instead. Gravity returns and movement switches to ground control and navigation, and
        // while restingOnGround is set, tick stops forcing gravity off.
        if (restingOnGround || !definition.isFlying() || definition == com.jalmerel.titan.TitanDefinition.PENDRAGON) return;
        this.getNavigation().stop();
        this.restingOnGround = true;
        this.setNoGravity(false);
        this.moveControl = groundMoveControl();
        this.navigation = new net.minecraft.world.entity.ai.navigation.GroundPathNavigation(this, level());
    }

    /** Move control used while the Titan is on the ground. */
    private MoveControl groundMoveControl() {
        return new TitanMoveControl(this);
    }

    /** Maximum body turn, as given by {@link TitanMoveControl}. */
    public float maxBodyTurn() {
        return TitanMoveControl.turnFor(this);
    }

    /** Stand up from rest and take off again. */
    public void takeOffFromRest() {
        // Reverses landToRest and starts a takeoff toward the combat owner through the flight
        // controller.
        if (!restingOnGround) return;
        this.getNavigation().stop();
        this.restingOnGround = false;
        this.setNoGravity(true);
        this.moveControl = new TitanFlightMoveControl(this);
        this.navigation = new net.minecraft.world.entity.ai.navigation.FlyingPathNavigation(this, level());
        this.flightController.beginTakeoff(getCombatOwner());
    }

    /** Switch the Pendragon between flying and grounded movement. */
    public void setPendragonFlying(boolean flying) {
        // Does nothing when already in the requested mode, judged by the gravity flag. Flying uses
        // the vanilla FlyingMoveControl with a 20-degree maximum turn and hovering enabled.
        if (definition != TitanDefinition.PENDRAGON || this.isNoGravity() == flying) return;
        this.getNavigation().stop();
        this.setNoGravity(flying);
        if (flying) {
            this.moveControl = new FlyingMoveControl(this, 20, true);
            this.navigation = new net.minecraft.world.entity.ai.navigation.FlyingPathNavigation(this, level());
        } else {
            this.moveControl = groundMoveControl();
            this.navigation = new net.minecraft.world.entity.ai.navigation.GroundPathNavigation(this, level());
        }
    }

    /** Fly toward a point, with combat intent while a target is set. */
    public void accelerateFlightToward(double tx, double ty, double tz, double speed) {
        accelerateFlightToward(tx, ty, tz, speed, getTarget() != null
                ? com.jalmerel.titan.flight.TitanFlightController.Intent.COMBAT
                : com.jalmerel.titan.flight.TitanFlightController.Intent.MOVE);
    }

    /**
     * With TitanFlightMoveControl the request is queued on the flight controller. Otherwise the
     * velocity is steered directly. The desired speed is the smaller of speed and 0.45 times the
     * distance plus 0.02, so it slows on approach, and the change per call is capped at the larger
     * of 0.015 and 22 percent of speed. At speed 1.0 and 1 block away, it wants 0.47 and changes
     * by at most 0.22 per call.
     */
    public void accelerateFlightToward(double tx, double ty, double tz, double speed,
                                       com.jalmerel.titan.flight.TitanFlightController.Intent intent) {
        if (!definition.isFlying() || speed <= 0) return;
        if (this.moveControl instanceof TitanFlightMoveControl) {
            flightController.request(new Vec3(tx, ty, tz), speed, intent);
            return;
        }
        // Without the flight move control, steer the velocity directly with capped acceleration.
        Vec3 steerPoint = flightSteerPoint(new Vec3(tx, ty, tz));
        Vec3 to = steerPoint.subtract(this.position());
        double len = to.length();
        // Within 0.1 block no push is applied, which also avoids dividing by a tiny length.
        if (len < 0.1) return;
        Vec3 desired = to.scale(Math.min(speed, len * 0.45 + 0.02) / len);
        Vec3 motion = this.getDeltaMovement();
        Vec3 delta = desired.subtract(motion);
        double maxAcceleration = Math.max(0.015, speed * 0.22);
        double deltaLength = delta.length();
        setDeltaMovement(deltaLength <= maxAcceleration
                ? desired : motion.add(delta.scale(maxAcceleration / deltaLength)));
        this.hasImpulse = true;
    }

    /**
     * Pursuit state for flightSteerPoint: a private navigation used only to plan paths, the
     * current path, the goal it was planned for, and the goal last line-checked.
     */
    private final TitanFlightController flightController = new TitanFlightController(this);
    @Nullable private net.minecraft.world.entity.ai.navigation.FlyingPathNavigation pursuitNavigation;
    @Nullable private Path pursuitPath;
    @Nullable private Vec3 pursuitGoal;
    @Nullable private Vec3 pursuitCheckedGoal;

    public com.jalmerel.titan.flight.TitanFlightController flight() { return flightController; }

    /** True only when this server-side flying Titan steers itself through its flight
     *  controller: not resting, riding, ridden by a controller, recalling or AI-disabled. */
    public boolean flightControlled() {
        return !level().isClientSide && definition.isFlying()
                && definition != com.jalmerel.titan.TitanDefinition.PENDRAGON && !restingOnGround
                && !isPassenger() && (!isVehicle() || getControllingPassenger() == null)
                && !isRecalling() && !isNoAi() && this.moveControl instanceof TitanFlightMoveControl;
    }

    public Vec3 flightSteerTarget(Vec3 original) {
        return flightSteerPoint(original);
    }

    public double flightGroundBelow(double x, double y, double z) {
        return groundBelow(x, y, z);
    }

    /**
     * Game times of the last line check and the last path plan, and whether the last check found
     * the straight line blocked.
     */
    private long pursuitPathTick = Long.MIN_VALUE;
    private long pursuitCheckTick = Long.MIN_VALUE;
    private boolean pursuitBlocked;
    private boolean flyingTargetMemoryApplied;
    /** How long flying Titans' target goals keep remembering a target they cannot see. */
    public static final int FLYING_TARGET_MEMORY_TICKS = 600;

    /**
     * Turns a flight goal into a waypoint that goes around walls. Within 2 blocks, or with a clear
     * straight line, the goal is returned unchanged. When the line is blocked, a flying path is
     * planned to an open point near the goal, nodes already reached are skipped, and the waypoint
     * returned is the farthest of the next five nodes still visible in a straight line.
     */
    private Vec3 flightSteerPoint(Vec3 original) {
        if (level().isClientSide || noPhysics || isPassenger()) return original;
        long now = level().getGameTime();
        if (this.position().distanceToSqr(original) < 4.0) return original;
        // The line is rechecked at most every 4 ticks, unless the goal has moved more than 2
        // blocks since the last check.
        if (now - this.pursuitCheckTick >= 4L || this.pursuitCheckedGoal == null
                || this.pursuitCheckedGoal.distanceToSqr(original) > 4.0) {
            this.pursuitCheckTick = now;
            this.pursuitCheckedGoal = original;
            this.pursuitBlocked = !clearFlightLine(this.position(), original);
        }
        if (!this.pursuitBlocked) {
            this.pursuitPath = null;
            return original;
        }
        // The path is replanned after 30 ticks, or after 10 ticks if the goal has moved more than
        // 3 blocks, or when it is missing or finished.
        if (this.pursuitPath == null || this.pursuitPath.isDone() || this.pursuitGoal == null
                || now - this.pursuitPathTick > 30L
                || (this.pursuitGoal.distanceToSqr(original) > 9.0 && now - this.pursuitPathTick > 10L)) {
            this.pursuitPathTick = now;
            this.pursuitGoal = original;
            Vec3 openGoal = openFlightPoint(original);
            if (this.pursuitNavigation == null) {
                this.pursuitNavigation = new net.minecraft.world.entity.ai.navigation.FlyingPathNavigation(this, level());
                this.pursuitNavigation.setCanOpenDoors(false);
                this.pursuitNavigation.setCanPassDoors(true);
                this.pursuitNavigation.setCanFloat(true);
            }
            this.pursuitPath = this.pursuitNavigation.createPath(net.minecraft.core.BlockPos.containing(openGoal), 1);
        }
        Path path = this.pursuitPath;
        if (path == null || path.isDone()) return original;
        // A node counts as reached within a squared distance of half the width squared, and at
        // least 1. For a titan 4 blocks wide that is 8, so nodes within about 2.8 blocks are
        // skipped.
        double reach = Math.max(1.0, this.getBbWidth() * this.getBbWidth() * 0.5);
        while (!path.isDone() && this.position().distanceToSqr(
                path.getEntityPosAtNode(this, path.getNextNodeIndex())) < reach) path.advance();
        if (path.isDone()) return original;
        Vec3 probe = path.getEntityPosAtNode(this, path.getNextNodeIndex());
        // Looks ahead at most four nodes past the next one and stops at the first one that is not
        // visible in a straight line.
        int last = Math.min(path.getNodeCount(), path.getNextNodeIndex() + 5);
        for (int i = path.getNextNodeIndex() + 1; i < last; i++) {
            Vec3 candidate = path.getEntityPosAtNode(this, i);
            if (!clearFlightLine(this.position(), candidate)) break;
            probe = candidate;
        }
        return probe;
    }

    /**
     * Casts five block-collider rays between the two positions: one at mid-height through the
     * centre and four near the corners of the body at low and high points. A gap that only the
     * centre fits through therefore counts as blocked. Fluids are ignored.
     */
    private boolean clearFlightLine(Vec3 from, Vec3 to) {
        double r = this.getBbWidth() * 0.45;
        double h = this.getBbHeight();
        for (double[] p : new double[][]{
                {0, h * 0.5, 0}, {r, h * 0.15, r}, {-r, h * 0.85, r},
                {r, h * 0.85, -r}, {-r, h * 0.15, -r}}) {
            Vec3 start = from.add(p[0], p[1], p[2]);
            Vec3 end = to.add(p[0], p[1], p[2]);
            if (level().clip(new net.minecraft.world.level.ClipContext(start, end,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, this))
                    .getType() != net.minecraft.world.phys.HitResult.Type.MISS) return false;
        }
        return true;
    }

    /**
     * Looks for a spot where the titan's box fits at the point. It checks each offset from 0 to 12
     * blocks downward and, for offsets 1 to 4, the same distance upward; downward wins at equal
     * offsets, and the point is returned unchanged when nothing fits.
     */
    private Vec3 openFlightPoint(Vec3 point) {
        net.minecraft.world.phys.AABB footprint = this.getBoundingBox()
                .move(point.subtract(this.position()));
        for (int y = 0; y <= 12; y++) {
            if (this.level().noCollision(this, footprint.move(0, -y, 0))) {
                return point.add(0, -y, 0);
            }
            // Also try a few blocks upward.
            if (y > 0 && y <= 4 && this.level().noCollision(this, footprint.move(0, y, 0))) {
                return point.add(0, y, 0);
            }
        }
        return point;
    }

    /**
     * Runs on the first tick and then every 100 ticks, so target goals added later also get the
     * 600-tick memory.
     */
    private void applyFlyingTargetMemory() {
        if (!definition.isFlying() || (flyingTargetMemoryApplied && tickCount % 100 != 0)) return;
        flyingTargetMemoryApplied = true;
        for (net.minecraft.world.entity.ai.goal.WrappedGoal goal : targetSelector.getAvailableGoals()) {
            if (goal.getGoal() instanceof net.minecraft.world.entity.ai.goal.target.TargetGoal targetGoal) {
                targetGoal.setUnseenMemoryTicks(FLYING_TARGET_MEMORY_TICKS);
            }
        }
    }

    /** Y just above the first solid or fluid block at or below the given point,
     *  searching at most 48 blocks down. */
    public double groundBelow(double x, double y, double z) {
        net.minecraft.core.BlockPos.MutableBlockPos p =
            net.minecraft.core.BlockPos.containing(x, y, z).mutable();
        // The search stops 48 blocks down or at the world floor, and the bottom is returned when
        // nothing is found. From y 100 over open air to solid ground at y 60, the result is 61.
        int bottom = Math.max(level().getMinBuildHeight(), p.getY() - 48);
        while (p.getY() > bottom) {
            net.minecraft.world.level.block.state.BlockState state = level().getBlockState(p);
            if (!state.getCollisionShape(level(), p).isEmpty() || !state.getFluidState().isEmpty()) {
                return p.getY() + 1.0;
            }
            p.move(0, -1, 0);
        }
        return bottom;
    }

    /** Highest flight Y near the target: a margin above cruise altitude over its ground,
     *  kept below the build limit. */
    public double flightCeiling(net.minecraft.world.entity.Entity target) {
        double ground = groundBelow(target.getX(), target.getY(), target.getZ());
        double cap = level().getMaxBuildHeight() - this.getBbHeight() - 4.0;
        // For example, ground at 64 and cruise altitude 8 give 86, unless that exceeds the build
        // limit minus the titan's height minus 4.
        return Math.min(ground + cruiseAltitude() + 14.0, cap);
    }

    /**
     * Clamps between one block above the target's ground and the ceiling. If the ceiling lies
     * below ground plus one, the ground bound wins, so the result never sinks into the ground.
     */
    public double capFlightY(net.minecraft.world.entity.Entity target, double requestedY) {
        double ground = groundBelow(target.getX(), target.getY(), target.getZ());
        double ceiling = flightCeiling(target);
        return Mth.clamp(requestedY, ground + 1.0, Math.max(ground + 1.0, ceiling));
    }

    /** Combat flight height relative to the target. Airborne targets get a clamped
     *  offset plus a slow vertical weave at range. */
    public double combatFlightY(LivingEntity target, double requestedOffset) {
        double ground = groundBelow(target.getX(), target.getY(), target.getZ());
        boolean airborne = !target.onGround() && !target.isInWater()
                && target.getY() - ground > 2.5;
        // Against an airborne target the offset is limited to ±1.5 blocks, and beyond 6 blocks (36
        // squared) a sine weave of ±3 blocks is added. The entity id shifts the phase, so several
        // titans do not weave in step. A target counts as airborne when it is neither on the
        // ground nor in water and is more than 2.5 blocks above the ground.
        double desired = airborne
                ? target.getY() + Mth.clamp(requestedOffset, -1.5, 1.5)
                + (distanceToSqr(target) > 36.0
                    ? Math.sin((this.tickCount + this.getId() * 31) * 0.08) * 3.0
                    : 0.0)
                : target.getY() + requestedOffset;
        return capFlightY(target, desired);
    }

    /** The current flight manoeuvre; one at a time, with cooldowns between them. */
    private enum FlightTactic { NONE, JUKE, DISENGAGE }
    /**
     * The single running manoeuvre, its remaining ticks, the cooldowns before a new juke or
     * disengage, and its destination. disengageCooldown starts at 200, so a fresh titan cannot
     * disengage in its first 10 seconds.
     */
    private FlightTactic flightTactic = FlightTactic.NONE;
    private int flightTacticTicks;
    private int jukeCooldown;
    private int disengageCooldown = 200;
    @Nullable private Vec3 flightTacticPoint;
    /**
     * Last tick's health, -1 until first sampled. recentDamage sums damage until 100 ticks pass
     * with none.
     */
    private float tacticHealth = -1.0F;
    private float recentDamage;
    private int recentDamageTicks;
    private static final String LAIR_ENRAGED_KEY = "huntik.lair_enraged";
    public static final String LAIR_DARKNESS_KEY = "huntik.lair_darkness";

    /** Evasive flight while fighting: jukes when hit or at close range, disengages
     *  after heavy recent damage. */
    private void tickFlightTactics() {
        float health = getHealth();
        // Damage is measured as the drop in health since the last tick, so healing counts as none
        // and damage from any source counts.
        float damageTaken = tacticHealth < 0.0F ? 0.0F : tacticHealth - health;
        tacticHealth = health;
        if (damageTaken > 0.0F) {
            recentDamage += damageTaken;
            recentDamageTicks = 100;
        } else if (recentDamageTicks > 0 && --recentDamageTicks == 0) {
            recentDamage = 0.0F;
        }
        if (jukeCooldown > 0) jukeCooldown--;
        if (disengageCooldown > 0) disengageCooldown--;
        LivingEntity target = getTarget();
        // Tactics apply only to airborne flyers fighting a live target under their own AI. Kopesh,
        // controlled, maintaining, recalling, riding and harnessed titans skip them, and any
        // running tactic is cancelled.
        if (!definition.isFlying() || definition == TitanDefinition.KOPESH || !isNoGravity()
                || TitanControl.controlled(this) || TitanControl.maintaining(this) || isRecalling()
                || isPassenger() || isKipperinHarnessed() || target == null || !target.isAlive()) {
            flightTactic = FlightTactic.NONE;
            return;
        }
        // A titan mid-action, or a busy canon titan, starts no tactic and aborts a running one.
        boolean idle = titanAction() == TitanAction.IDLE
                && (!(this instanceof CanonTitanEntity canon) || !canon.busy());
        if (flightTactic == FlightTactic.NONE && idle) {
            double distSq = distanceToSqr(target);
            // Choice order: after taking damage, a 65 percent chance to juke; else a disengage
            // after losing 18 percent of max health recently, or on a 1 in 700 roll, when a lair
            // guardian or within 20 blocks; else a 1 in 60 juke within 14 blocks. With 100 max
            // health, 18 recent damage triggers the disengage.
            if (damageTaken > 0.0F && jukeCooldown <= 0 && random.nextFloat() < 0.65F) {
                startJuke(target);
            } else if (disengageCooldown <= 0 && (isLairGuardian() || distSq < 400.0)
                    && (recentDamage >= getMaxHealth() * 0.18F || random.nextInt(700) == 0)) {
                startDisengage(target);
            } else if (jukeCooldown <= 0 && distSq < 196.0 && random.nextInt(60) == 0) {
                startJuke(target);
            }
        }
        if (flightTactic == FlightTactic.NONE || flightTacticPoint == null) return;
        if (--flightTacticTicks <= 0 || !idle) {
            flightTactic = FlightTactic.NONE;
            return;
        }
        Vec3 point = flightTacticPoint;
        // Jukes fly at 0.95 and disengages at 1.15. The flight-controller override is renewed
        // every tick while the tactic runs.
        double speed = flightTactic == FlightTactic.JUKE ? 0.95 : 1.15;
        if (moveControl instanceof TitanFlightMoveControl) {
            flightController.override(point, speed, TitanFlightController.Intent.COMBAT, 2);
        } else {
            accelerateFlightToward(point.x, point.y, point.z, speed);
        }
        if (flightTactic == FlightTactic.JUKE) {
            getLookControl().setLookAt(target, 45.0F, 45.0F);
        }
    }

    /** Horizontal unit vector pointing from the entity to this Titan (random if on top of it). */
    private Vec3 horizontalAwayFrom(LivingEntity entity) {
        Vec3 away = position().subtract(entity.position()).multiply(1.0, 0.0, 1.0);
        if (away.lengthSqr() < 0.0001) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            away = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
        }
        return away.normalize();
    }

    /** Short sideways and vertical dodge relative to the target, kept between ground and ceiling. */
    private void startJuke(LivingEntity target) {
        Vec3 away = horizontalAwayFrom(target);
        Vec3 side = new Vec3(-away.z, 0.0, away.x).scale(random.nextBoolean() ? 3.5 : -3.5);
        double ground = groundBelow(getX(), getY(), getZ());
        double ceiling = flightCeiling(target);
        // A titan less than 5 blocks above the ground always goes up, and one within 5 blocks of
        // the ceiling always goes down; the ceiling check wins when both apply. The lift is 3 to
        // 5.5 blocks, combined with 3.5 blocks sideways and 1.5 blocks away from the target.
        boolean up = random.nextBoolean();
        if (getY() - ground < 5.0) up = true;
        if (ceiling - getY() < 5.0) up = false;
        double lift = (up ? 1.0 : -1.0) * (3.0 + random.nextDouble() * 2.5);
        Vec3 point = position().add(side).add(away.scale(1.5)).add(0.0, lift, 0.0);
        flightTacticPoint = new Vec3(point.x,
                Mth.clamp(point.y, ground + 2.0, Math.max(ground + 2.0, ceiling)), point.z);
        flightTactic = FlightTactic.JUKE;
        flightTacticTicks = 12;
        // A juke lasts 12 ticks and cannot repeat for 30 to 59 ticks.
        jukeCooldown = 30 + random.nextInt(30);
    }

    private static final net.minecraft.resources.ResourceLocation LAIR_RAGE_SPEED_ID =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("huntik", "lair_rage_speed");
    private static final net.minecraft.resources.ResourceLocation LAIR_RAGE_FLY_ID =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("huntik", "lair_rage_flying_speed");
    /** Share of max health below which a lair guardian enrages. */
    private static final float LAIR_ENRAGE_HEALTH = 0.35F;
    /** Ticks a lair must stay abandoned before the Titan resets. */
    private static final int LAIR_ABANDON_RESET_TICKS = 200;
    private int lairEmptyTicks;
    /** Cooldown between blink attempts. */
    private int lairBlinkCooldown;
    public static final String LAIR_REVEALED_KEY = "huntik.lair_revealed";

    /** Stuck failsafe for chasing inside a lair: when the Titan stops closing in on its
     *  target it first forces a replan, then blinks to a nearby visible floor spot. */
    private void tickLairPursuit(LivingEntity target, AABB inner) {
        if (lairBlinkCooldown > 0) lairBlinkCooldown--;
        double dist = this.distanceToSqr(target);
        // Within melee range, during an action or a tactic, or while vaporeal, the titan counts as
        // making progress. Melee range is both half widths plus 2.5 blocks, compared squared.
        double melee = this.getBbWidth() * 0.5 + target.getBbWidth() * 0.5 + 2.5;
        if (dist <= melee * melee || this.titanAction() != TitanAction.IDLE
                || flightTactic != FlightTactic.NONE || isVaporealActive()) {
            this.lairChaseBest = dist;
            this.lairStuckTicks = 0;
            return;
        }
        // Progress means beating the best squared distance by more than 2. At 60 stuck ticks the
        // path is dropped and a line check forced, and from 120 a blink is tried at most every 40
        // ticks.
        if (dist < this.lairChaseBest - 2.0) {
            this.lairChaseBest = dist;
            this.lairStuckTicks = 0;
            return;
        }
        this.lairStuckTicks++;
        if (this.lairStuckTicks == 60) {
            // First remedy: force a full replan.
            this.pursuitPath = null;
            // Half of Long.MIN_VALUE makes the current time minus this value large without
            // overflowing, so the next steer call rechecks the line.
            this.pursuitCheckTick = Long.MIN_VALUE / 2;
            this.getNavigation().stop();
        }
        if (this.lairStuckTicks < 120 || this.lairBlinkCooldown > 0) return;
        Vec3 to = findLairBlinkSpot(target, inner);
        this.lairBlinkCooldown = 40;
        if (to == null) return;
        if (level() instanceof ServerLevel sl) {
            double x = this.getX(), y = this.getY(0.5), z = this.getZ();
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                x, y, z, 40, this.getBbWidth() * 0.4, this.getBbHeight() * 0.4, this.getBbWidth() * 0.4, 0.02);
            sl.playSound(null, this.blockPosition(), net.minecraft.sounds.SoundEvents.ILLUSIONER_MIRROR_MOVE,
                this.getSoundSource(), 1.3F, 0.7F);
            this.getNavigation().stop();
            this.setDeltaMovement(Vec3.ZERO);
            this.teleportTo(to.x, to.y, to.z);
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                to.x, to.y + this.getBbHeight() * 0.5, to.z,
                40, this.getBbWidth() * 0.4, this.getBbHeight() * 0.4, this.getBbWidth() * 0.4, 0.02);
            sl.playSound(null, BlockPos.containing(to), net.minecraft.sounds.SoundEvents.ILLUSIONER_MIRROR_MOVE,
                this.getSoundSource(), 1.3F, 0.9F);
            this.pursuitPath = null;
            this.lairStuckTicks = 0;
            this.lairChaseBest = this.distanceToSqr(target);
        }
    }

    /** A collision-free spot inside the lair near the target with line of sight to its
     *  eyes. Rings grow outward; the nearest spot in the first ring with any wins. */
    @Nullable
    private Vec3 findLairBlinkSpot(LivingEntity target, AABB inner) {
        Vec3 eye = target.getEyePosition();
        Vec3 best = null;
        double bestD2 = Double.MAX_VALUE;
        for (int r = 2; r <= 7; r++) {
            for (int i = 0; i < 16; i++) {
                // Sixteen angles per ring, with each ring rotated by 0.37 radians per block of
                // radius so the rings do not line up. Heights run from one block below to three
                // above the target's floor.
                double ang = (Math.PI * i / 8.0) + r * 0.37;
                for (int y = -1; y <= 3; y++) {
                    Vec3 cand = new Vec3(
                        target.getX() + Math.cos(ang) * r,
                        Math.floor(target.getY()) + y,
                        target.getZ() + Math.sin(ang) * r);
                    if (!inner.contains(cand)) continue;
                    // A candidate must lie in the zone and inside the castle hull, fit the titan's
                    // box, and see the target's eyes from 0.8 of the titan's height.
                    if (!insideLairInterior(cand.add(0, getBbHeight() * 0.5, 0))) continue;
                    AABB box = getDimensions(getPose()).makeBoundingBox(cand);
                    if (!level().noCollision(this, box)) continue;
                    Vec3 checkFrom = cand.add(0, getBbHeight() * 0.8, 0);
                    if (level().clip(new net.minecraft.world.level.ClipContext(checkFrom, eye,
                            net.minecraft.world.level.ClipContext.Block.COLLIDER,
                            net.minecraft.world.level.ClipContext.Fluid.NONE, this))
                            .getType() != net.minecraft.world.phys.HitResult.Type.MISS) continue;
                    double d2 = cand.distanceToSqr(target.position());
                    if (d2 < bestD2) { bestD2 = d2; best = cand; }
                }
            }
            // First (nearest) ring with any valid spot wins.
            if (best != null) return best;
        }
        return null;
    }
    /** Offset from the lair origin to the spot where the hidden guardian waits. */
    private static final double[] LAIR_HIDE_OFFSET = {5.0 + 32.5, 31.0, 31.5};
    /**
     * Ticks between the darkness warning and the jump-out.
     */
    private static final int LAIR_REVEAL_DELAY = 30;
    private int lairRevealCountdown;
    @Nullable
    private UUID lairScareTarget;

    /** True while this owned antediluvian stands inside the castle interior. */
    private boolean castleEmpowered;
    /**
     * Castle origin and zone found on the last 20-tick scan; insideLairInterior uses the origin
     * when no lair array is stored.
     */
    @Nullable
    private BlockPos castleOrigin;
    @Nullable
    private AABB castleZone;
    /** Last position inside the castle interior — containment snaps back here. */
    @Nullable
    private Vec3 lairLastInside;


    /**
     * Only an unrevealed, unowned, wild Antedeluvian lair guardian with a valid lair array hides.
     * The revealed flag lives in persistent data, so the titan stays revealed until an
     * abandoned-lair reset clears it.
     */
    public boolean isLairHidden() {
        return this.definition == TitanDefinition.ANTEDELUVIAN && isLairGuardian()
                && isWild() && getOwnerUUID() == null
                && !getPersistentData().getBoolean("huntik.lair_revealed")
                && lairHideSpot() != null;
    }

    @Nullable
    private Vec3 lairHideSpot() {
        int[] lair = getPersistentData().getIntArray("huntik.lair");
        return lair.length == 6
                ? new Vec3(lair[0] + LAIR_HIDE_OFFSET[0], lair[1] + LAIR_HIDE_OFFSET[1],
                        lair[2] + LAIR_HIDE_OFFSET[2])
                : null;
    }

    /** Keeps the hidden guardian invisible, silent and frozen at its hide spot. Once the lair is awake
     *  and players are present it darkens them, counts down and jumps out at the closest one.
     *  Returns true while it is still hiding. */
    private boolean tickLairHiding(AABB castleZone) {
        if (!isLairHidden() || !(level() instanceof ServerLevel sl)) return false;
        Vec3 spot = lairHideSpot();
        setInvisible(true);
        setSilent(true);
        if (getTarget() != null) super.setTarget(null);
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        // The titan snaps back only when more than 0.2 blocks off the spot, and its facing is
        // pinned to yaw -90.
        if (distanceToSqr(spot) > 0.04) teleportTo(spot.x, spot.y, spot.z);
        setYRot(-90.0F);
        setYHeadRot(-90.0F);
        this.yBodyRot = -90.0F;
        if (!isLairAwake()) { lairRevealCountdown = 0; return true; }
        List<Player> crowd = sl.getEntitiesOfClass(Player.class, castleZone, p ->
                p.isAlive() && !p.isCreative() && !p.isSpectator());
        if (crowd.isEmpty()) { lairRevealCountdown = 0; return true; }
        // On the first tick with players it darkens everyone for 160 ticks, picks the closest as
        // the scare target and starts the 30-tick countdown. The countdown stops only by jumping
        // out, or by losing every player, which resets it to zero.
        if (lairRevealCountdown == 0) {
            Player scare = null;
            for (Player p : crowd) {
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 160, 0, false, false), this);
                if (scare == null || p.distanceToSqr(this) < scare.distanceToSqr(this)) scare = p;
            }
            lairScareTarget = scare.getUUID();
            lairRevealCountdown = LAIR_REVEAL_DELAY;
            sl.playSound(null, scare.blockPosition(), SoundEvents.WARDEN_NEARBY_CLOSEST,
                    SoundSource.HOSTILE, 1.0F, 0.5F);
            return true;
        }
        if (--lairRevealCountdown > 0) return true;
        Player target = null;
        // If the chosen player has left the zone, the first player in the list is used instead.
        for (Player p : crowd) if (p.getUUID().equals(lairScareTarget)) target = p;
        if (target == null) target = crowd.get(0);
        lairJumpOut(sl, target, castleZone);
        return false;
    }

    private void lairJumpOut(ServerLevel sl, Player target, AABB castleZone) {
        // prefer popping out just beside that player, where they're actually looking; otherwise the
        // generic opening-up blink spot, then finally right where it stands
        Vec3 jump = lairScareSpot(target, castleZone);
        if (jump == null) jump = findLairBlinkSpot(target, castleZone);
        if (jump == null) jump = position();
        teleportTo(jump.x, jump.y, jump.z);
        double dx = target.getX() - jump.x;
        // atan2 of the z and x differences minus 90 degrees gives the yaw that faces the target in
        // Minecraft's yaw convention.
        float face = (float) (Mth.atan2(target.getZ() - jump.z, dx) * (180.0 / Math.PI)) - 90.0F;
        setYRot(face);
        setYHeadRot(face);
        this.yBodyRot = face;
        // Setting the revealed flag ends hiding until tickLairBoss resets an abandoned fight.
        getPersistentData().putBoolean("huntik.lair_revealed", true);
        lairRevealCountdown = 0;
        setInvisible(false);
        setSilent(false);
        // super.setTarget bypasses the guards in this class's setTarget.
        super.setTarget(target);
        lairChaseBest = Double.MAX_VALUE;
        lairStuckTicks = 0;
        sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                jump.x, jump.y + getBbHeight() * 0.5, jump.z, 60,
                getBbWidth() * 0.4, getBbHeight() * 0.4, getBbWidth() * 0.4, 0.03);
        sl.sendParticles(new DustParticleOptions(
                        new Vector3f(0.7F, 0.0F, 0.05F), 2.0F),
                jump.x, jump.y + getBbHeight() * 0.6, jump.z, 50,
                1.0, 1.0, 1.0, 0.0);
        sl.playSound(null, BlockPos.containing(jump),
                SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 2.5F, 0.55F);
        sl.playSound(null, BlockPos.containing(jump),
                SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 2.0F, 0.5F);
        if (target instanceof ServerPlayer scared) {
            PacketDistributor.sendToPlayer(scared,
                    new JumpscarePayload(getId()));
        }
    }

    /** A free spot a few blocks ahead along the player's horizontal gaze, roughly at eye height, within
     *  the castle zone and inside the interior; null means the caller falls back to the blink search. */
    @Nullable
    private Vec3 lairScareSpot(Player target, AABB castleZone) {
        Vec3 look = target.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // A player looking straight up or down has no horizontal look, so the player's yaw is used
        // instead.
        if (flat.lengthSqr() < 0.0001) flat = Vec3.directionFromRotation(0.0F, target.getYRot());
        Vec3 away = flat.normalize();
        // Chosen so that 82 percent of the titan's height sits at the player's eye level.
        // Distances from 2.5 to 5 blocks are tried, starting at 3.5, each at four heights, and the
        // first free spot wins.
        double eyeCentreY = target.getEyeY() - getBbHeight() * 0.82;
        for (double dist : new double[]{3.5, 3.0, 4.0, 2.5, 4.5, 5.0}) {
            for (double y : new double[]{eyeCentreY, target.getY(), target.getY() - 1.0, eyeCentreY + 1.0}) {
                Vec3 spot = new Vec3(target.getX() + away.x * dist, y, target.getZ() + away.z * dist);
                if (!castleZone.contains(spot) || !insideLairInterior(spot.add(0.0, getBbHeight() * 0.5, 0.0))
                        || !level().noCollision(this, getDimensions(getPose()).makeBoundingBox(spot))) continue;
                return spot;
            }
        }
        return null;
    }

    /**
     * The darkness key doubles as the awake flag.
     */
    public boolean isLairAwake() {
        return getPersistentData().getBoolean("huntik.lair_darkness");
    }

    /** Marks the lair as awake. Idempotent. */
    public void wakeLair() {
        getPersistentData().putBoolean("huntik.lair_darkness", true);
    }

    /** Whether the point lies inside the castle hull, in castle-local coordinates; true when no
     *  castle origin is known. */
    public boolean insideLairInterior(Vec3 p) {
        int[] lair = getPersistentData().getIntArray("huntik.lair");
        BlockPos org = lair.length == 6
                ? new BlockPos(lair[0], lair[1], lair[2]) : castleOrigin;
        if (org == null) return true;
        // CastleHull works in block offsets from the castle's minimum corner.
        return CastleHull.inside(
                Mth.floor(p.x) - org.getX(),
                Mth.floor(p.y) - org.getY(),
                Mth.floor(p.z) - org.getZ());
    }

    /** Castle-boss status — wild lair guardians, or an owned antediluvian empowered by the castle. */
    public boolean isCastleBoss() {
        return (isLairGuardian() && isWild()) || castleEmpowered;
    }

    /** An owned antediluvian inside the castle acts as its boss: it enrages at 35% health, calms once
     *  fully healed, cloaks player targets in darkness and pursues its target within the castle. */
    private void tickCastleEmpowerment() {
        if (!(level() instanceof ServerLevel sl)) return;
        if (definition != TitanDefinition.ANTEDELUVIAN || isWild() || getOwnerUUID() == null) return;
        // Every 20 ticks the castle structure at this block is looked up, and being inside the
        // hull of its castle piece sets castleEmpowered. Leaving the castle clears the rage and
        // its speed modifiers at once.
        if (tickCount % 20 == 0) {
            boolean inside = false;
            Structure castle = sl.registryAccess()
                    .registryOrThrow(Registries.STRUCTURE)
                    .get(ResourceLocation.fromNamespaceAndPath("huntik", "vlad_dracul_castle"));
            if (castle != null) {
                StructureStart start = sl.structureManager()
                        .getStructureWithPieceAt(blockPosition(), castle);
                if (start.isValid()) {
                    for (StructurePiece p : start.getPieces()) {
                        if (!(p instanceof VladDraculCastlePiece)) continue;
                        BoundingBox bb = p.getBoundingBox();
                        castleOrigin = new BlockPos(bb.minX(), bb.minY(), bb.minZ());
                        castleZone = AABB.of(bb).inflate(3.0);
                        inside = insideLairInterior(position().add(0.0, getBbHeight() * 0.5, 0.0));
                    }
                }
            }
            if (castleEmpowered && !inside) {
                // it left the castle interior: drop the rage rather than carry it outside the walls
                getPersistentData().putBoolean("huntik.lair_enraged", false);
                setLairRageModifiers(false);
                entityData.set(LAIR_ENRAGED_SYNC, false);
            }
            castleEmpowered = inside;
        }
        if (!castleEmpowered) return;
        boolean enraged = getPersistentData().getBoolean("huntik.lair_enraged");
        // Rage ends only at full health and starts at 35 percent or less. With 200 max health it
        // triggers at 70 and lasts until health is back to 200.
        if (enraged && getHealth() >= getMaxHealth()) {
            // fully healed again: the rage ends
            enraged = false;
            getPersistentData().putBoolean("huntik.lair_enraged", false);
        }
        if (!enraged && getHealth() <= getMaxHealth() * 0.35f) {
            enraged = true;
            getPersistentData().putBoolean("huntik.lair_enraged", true);
            sl.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR,
                    getSoundSource(), 2.0F, 0.6F);
            sl.sendParticles(ParticleTypes.CRIMSON_SPORE,
                    getX(), getY(0.5), getZ(), 120, 1.5, 1.5, 1.5, 0.05);
        }
        setLairRageModifiers(enraged);
        entityData.set(LAIR_ENRAGED_SYNC, enraged);
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive()) return;
        // while calm and healthy, periodically cloak a player target in darkness
        if (!enraged && target instanceof Player tp && getHealth() > getMaxHealth() * 0.75f
                && tickCount % 80 == 0 && !tp.isCreative() && !tp.isSpectator()) {
            tp.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 140, 0, false, false), this);
        }
        if (castleZone != null) tickLairPursuit(target, castleZone);
    }

    /** Snaps the guardian back to its last position inside the castle interior whenever it leaves it. */
    private void tickLairContainment() {
        if (insideLairInterior(position().add(0.0, getBbHeight() * 0.5, 0.0))) {
            lairLastInside = position();
            return;
        }
        // Before any inside position has been recorded, a titan outside is left where it is.
        if (lairLastInside == null) return;
        setPos(lairLastInside);
        setDeltaMovement(Vec3.ZERO);
        getNavigation().stop();
        pursuitPath = null;
        flightTactic = FlightTactic.NONE;
    }

    /** Synced enraged flag, for rendering. */
    public boolean isLairEnragedVisual() {
        return entityData.get(LAIR_ENRAGED_SYNC);
    }

    /**
     * Only castle bosses count as enraged, even if the persistent flag is still set.
     */
    public boolean isLairEnraged() {
        return isCastleBoss() && getPersistentData().getBoolean("huntik.lair_enraged");
    }

    /** Speed and cooldown multipliers while enraged; neutral otherwise. */
    public double lairRageSpeed() {
        // While enraged the titan moves 35 percent faster and its cooldowns are cut to 60 percent.
        return isLairEnraged() ? 1.35 : 1.0;
    }
    public double lairRageCooldown() {
        return isLairEnraged() ? 0.6 : 1.0;
    }
    /** Lifesteal fraction for castle bosses — highest during an enraged dive. */
    public float lairLifeSteal() {
        // Castle bosses steal 25 percent of damage as life, or 60 percent during an enraged dive;
        // others steal none.
        if (!isCastleBoss()) return 0;
        if (isLairEnraged() && titanAction() == TitanAction.DIVE) return 0.60f;
        return 0.25f;
    }

    /**
     * Transient modifiers are not saved, so the tick steps re-apply them from the persistent flag
     * every tick; hasModifier prevents adding one twice.
     */
    private void setLairRageModifiers(boolean enraged) {
        AttributeInstance move = getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance fly = getAttribute(Attributes.FLYING_SPEED);
        if (enraged) {
            if (move != null && !move.hasModifier(LAIR_RAGE_SPEED_ID))
                move.addTransientModifier(new AttributeModifier(LAIR_RAGE_SPEED_ID, 0.35,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            if (fly != null && !fly.hasModifier(LAIR_RAGE_FLY_ID))
                fly.addTransientModifier(new AttributeModifier(LAIR_RAGE_FLY_ID, 0.35,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        } else {
            if (move != null) move.removeModifier(LAIR_RAGE_SPEED_ID);
            if (fly != null) fly.removeModifier(LAIR_RAGE_FLY_ID);
        }
    }

    /**
     * Each tick it copies the persistent rage flag into the speed modifiers and the synced flag,
     * and starts the rage at 35 percent health. Unlike the owned castle boss, a lair guardian's
     * rage does not end on healing; only the abandoned-lair reset below clears it.
     */
    private void tickLairBoss(AABB castleZone) {
        if (!(level() instanceof ServerLevel sl)) return;
        boolean enraged = isLairEnraged();
        setLairRageModifiers(enraged);
        entityData.set(LAIR_ENRAGED_SYNC, enraged);
        if (!enraged && getHealth() <= getMaxHealth() * 0.35f) {
            getPersistentData().putBoolean("huntik.lair_enraged", true);
            setLairRageModifiers(true);
            entityData.set(LAIR_ENRAGED_SYNC, true);
            sl.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR,
                    getSoundSource(), 2.0F, 0.6F);
            sl.playSound(null, blockPosition(), SoundEvents.PHANTOM_SWOOP,
                    getSoundSource(), 2.0F, 0.5F);
            sl.sendParticles(ParticleTypes.CRIMSON_SPORE,
                    getX(), getY(0.5), getZ(), 120, 1.5, 1.5, 1.5, 0.05);
            sl.sendParticles(new DustParticleOptions(
                            new Vector3f(0.7F, 0.0F, 0.05F), 2.0F),
                    getX(), getY(0.5), getZ(), 80, 1.2, 1.2, 1.2, 0.0);
            enraged = true;
        }
        if (tickCount % 20 != 0) return;
        List<Player> crowd = sl.getEntitiesOfClass(Player.class, castleZone, p ->
                p.isAlive() && !p.isCreative() && !p.isSpectator());
        // Each empty once-a-second check adds 20 ticks. After 200 ticks, an engaged fight (hurt,
        // enraged or revealed) resets to full health, hidden, asleep and without a target.
        if (crowd.isEmpty()) {
            lairEmptyTicks += 20;
            // after ten seconds without players, a fight that has started resets
            if (lairEmptyTicks >= 200 && (getHealth() < getMaxHealth() || enraged
                    || getPersistentData().getBoolean("huntik.lair_revealed"))) {
                getPersistentData().putBoolean("huntik.lair_revealed", false);
                lairRevealCountdown = 0;
                setHealth(getMaxHealth());
                getPersistentData().putBoolean("huntik.lair_enraged", false);
                getPersistentData().putBoolean("huntik.lair_darkness", false);
                setLairRageModifiers(false);
                entityData.set(LAIR_ENRAGED_SYNC, false);
                setTarget(null);
                sl.sendParticles(ParticleTypes.HEART,
                        getX(), getY(0.7), getZ(), 10, 0.8, 0.6, 0.8, 0.1);
                sl.playSound(null, blockPosition(), SoundEvents.ILLUSIONER_PREPARE_MIRROR,
                        getSoundSource(), 1.2F, 0.5F);
            }
            return;
        }
        lairEmptyTicks = 0;
        // castle music for every player in the zone while the lair is awake
        if (getPersistentData().getBoolean("huntik.lair_darkness"))
            for (Player p : crowd)
                if (p instanceof ServerPlayer sp)
                    PacketDistributor.sendToPlayer(sp,
                            new CastleMusicPayload(true));
        // With players present and the lair awake, castle music is sent to each of them. While
        // calm and above 75 percent health with a target, darkness pulses over everyone every 80
        // ticks.
        if (!enraged && getPersistentData().getBoolean("huntik.lair_darkness")
                && getHealth() > getMaxHealth() * 0.75f && getTarget() != null && tickCount % 80 == 0)
            // while calm and healthy, darkness pulses over everyone in the zone
            for (Player p : crowd)
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 140, 0, false, false), this);
    }

    /**
     * Heals a flat 50 with hearts and spores, only for a living castle boss on the server.
     */
    public void lairGuardianFlyOffHeal() {
        if (!isCastleBoss() || level().isClientSide || !isAlive()) return;
        heal(50.0F);
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.HEART, getX(), getY(0.7), getZ(), 8, getBbWidth() * 0.4,
                    getBbHeight() * 0.3, getBbWidth() * 0.4, 0.1);
            sl.sendParticles(ParticleTypes.CRIMSON_SPORE, getX(), getY(0.5), getZ(), 40, getBbWidth() * 0.5,
                    getBbHeight() * 0.4, getBbWidth() * 0.5, 0.02);
            sl.playSound(null, blockPosition(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, getSoundSource(), 1.2F,
                    0.6F);
        }
    }

    /** Health a castle boss regains when it breaks off. */
    public static final float LAIR_GUARDIAN_FLY_OFF_HEAL = 50.0f;
    /**
     * Key of the player's saved flight state, the flying speed given to a harnessed player, and
     * harness offsets.
     */
    public static final String KIPPERIN_HARNESS_KEY = "huntik.kipperin_harness";
    private static final float KIPPERIN_FLY_SPEED = 0.07F;
    private static final double KIPPERIN_HARNESS_BACK = 0.5;
    private static final double KIPPERIN_HARNESS_DROP = 0.35;
    /**
     * Ticks spent flying toward the owner; after 200 the harness attaches regardless of distance.
     */
    private int kipperinApproachTicks;
    /** Set by hits heavy enough to interrupt Brahe; read and cleared by {@link #consumeBraheInterrupt}. */
    private boolean braheInterrupted;
    /** Remaining ticks of the Brahe arrival animation; non-zero = arrival in progress. */
    private int braheArriveTicks;
    /**
     * The Sabriel cooldowns are decremented only inside the damage handlers, so they count
     * incoming hits rather than ticks.
     */
    private int sabrielLastStandCooldown;
    private int sabrielParryCooldown;
    /** Parry riposte: the deflected attacker, handed out once by {@link #consumeSabrielRiposteTarget}. */
    @Nullable
    private LivingEntity sabrielRiposteTarget;
    private static final float JERICHO_ENERGY_ABSORPTION = 0.8F;
    private static final float JERICHO_ABSORB_HEAL = 0.25F;
    public static final double FIGHT_LOCK_RANGE = 48.0;
    /**
     * True only during aiStep. It lets setTarget tell goal-driven target clears apart from calls
     * made elsewhere.
     */
    private boolean inOwnAi;

    /**
     * Lair guardians with a home retreat for 60 ticks to an open point within 5 blocks of home
     * horizontally and 6 to 16 blocks above it, and heal. Others fly 18 blocks away from the
     * target with up to 35 degrees of random sway, 2 to 6 blocks up, held between 3 blocks above
     * ground and the flight ceiling, for 50 ticks; a castle-empowered titan also heals. Both reset
     * the recent damage and hold jukes off for 20 ticks.
     */
    private void startDisengage(LivingEntity target) {
        // lair guardians retreat to an open point above their home and heal
        int[] home = getPersistentData().getIntArray("huntik.lair_home");
        if (isLairGuardian() && home.length == 3) {
            Vec3 roost = new Vec3(home[0] + 0.5 + (random.nextDouble() - 0.5) * 10.0,
                    home[1] + 6.0 + random.nextDouble() * 10.0,
                    home[2] + 0.5 + (random.nextDouble() - 0.5) * 10.0);
            flightTacticPoint = openFlightPoint(roost);
            flightTactic = FlightTactic.DISENGAGE;
            flightTacticTicks = 60;
            disengageCooldown = 220 + random.nextInt(160);
            recentDamage = 0;
            jukeCooldown = 20;
            lairGuardianFlyOffHeal();
            return;
        }
        // a castle-empowered guardian also heals when it breaks off
        if (castleEmpowered) lairGuardianFlyOffHeal();
        Vec3 away = horizontalAwayFrom(target);
        double sway = Math.toRadians((random.nextDouble() - 0.5) * 70.0);
        // Rotates the away direction by the sway angle around the vertical axis.
        Vec3 dir = new Vec3(away.x * Math.cos(sway) - away.z * Math.sin(sway), 0,
                away.x * Math.sin(sway) + away.z * Math.cos(sway));
        Vec3 out = position().add(dir.scale(18.0));
        Vec3 climbed = out.add(0, 2 + random.nextDouble() * 4.0, 0);
        double ground = groundBelow(climbed.x, getY(), climbed.z);
        // keep the retreat point at least 3 blocks above ground and below the flight ceiling
        flightTacticPoint = new Vec3(climbed.x,
                Mth.clamp(climbed.y, ground + 3.0, Math.max(ground + 3.0,
                        flightCeiling(target))), climbed.z);
        flightTactic = FlightTactic.DISENGAGE;
        flightTacticTicks = 50;
        disengageCooldown = 260 + random.nextInt(200);
        recentDamage = 0;
        jukeCooldown = 20;
    }

    /** Only one Strix of the same owner dives at a time within 32 blocks. */
    public boolean canBeginStrixDive() {
        // Other kinds, the client and unowned Strix are never limited; owned Strix check
        // same-owner Strix within 32 blocks.
        if (definition != TitanDefinition.STRIX || !(level() instanceof ServerLevel sl)) return true;
        UUID owner = getOwnerUUID();
        if (owner == null) return true;
        return sl.getEntitiesOfClass(TitanEntity.class, getBoundingBox().inflate(32.0),
                t -> t != this && t.definition() == TitanDefinition.STRIX
                        && owner.equals(t.getOwnerUUID()) && !t.isRemoved()
                        && t.titanAction() == TitanAction.DIVE).isEmpty();
    }

    public boolean isRecalling()
    {
        return this.entityData.get(RECALLING);
    }

    public int recallStartTick()
    {
        return this.entityData.get(RECALL_START_TICK);
    }

    /** Client tickCounts at which the synced recall and action starts arrived. */
    private int clientRecallStart;
    private int clientActionStart;

    public int clientActionStartTick()
    {
        return clientActionStart;
    }

    public int clientRecallStartTick()
    {
        return clientRecallStart;
    }

    /**
     * Runs on both sides, but only the client records its own tickCount. recallProgress and
     * clientActionStartTick use these values because the synced server tick is not comparable with
     * the client counter.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key)
    {
        super.onSyncedDataUpdated(key);
        if (RECALL_START_TICK.equals(key) && level().isClientSide) clientRecallStart = tickCount;
        if (ACTION_START_TICK.equals(key) && level().isClientSide) clientActionStart = tickCount;
    }

    /** 0..1 progress of the recall on the client; 0 when not recalling. */
    public float recallProgress(float partialTicks)
    {
        if (!isRecalling()) return 0;
        // Ticks since the client saw the recall begin, plus the render fraction so the value moves
        // smoothly between ticks. A recall finishes after 36 ticks; at 18 ticks in, the progress is 0.5.
        float t = tickCount - clientRecallStart + partialTicks;
        return Mth.clamp(t / RECALL_DURATION_TICKS, 0, 1);
    }

    /**
     * Reports blocking only during the BLOCK action; hurt also reads this to cut blocked damage to
     * a quarter.
     */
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
        // Server-only. Also notifies the bonding system that an ambush started.
        if (this.level().isClientSide || definition != TitanDefinition.GAREON || !isLimitedInvisibilityActive()) return;
        com.jalmerel.titan.bond.BondingEvents.ambushStarted(this);
        this.entityData.set(GAREON_LIMITED_INVISIBILITY, false);
    }

    /**
     * Invisibility returns once the Gareon has no target and is idle. Mobs within 64 blocks that
     * target it, other than its owner, then lose it as a target.
     */
    private void tickLimitedInvisibility()
    {
        if (definition != TitanDefinition.GAREON || this.level().isClientSide) return;
        if (isLimitedInvisibilityActive() || getTarget() != null || titanAction() != TitanAction.IDLE) return;
        this.entityData.set(GAREON_LIMITED_INVISIBILITY, true);
        clearLimitedInvisibilityTrackers();
    }

    private void clearLimitedInvisibilityTrackers()
    {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        LivingEntity owner = getOwner();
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

    /**
     * The owner can always see an invisible Gareon.
     */
    @Override
    public boolean isInvisibleTo(Player observer)
    {
        UUID ownerId = getOwnerUUID();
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
        // Server-only, and ignored for other kinds.
        if (definition != TitanDefinition.ANTEDELUVIAN || this.level().isClientSide) return;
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

    /**
     * Server-only Anubian defense. Hits that bypass invulnerability, zero-damage hits, hits during
     * a recall, and hits with no valid counter target are not blocked. During an open defense
     * window every hit is blocked. Otherwise a finished window is closed, a new cooldown is
     * rolled, and the timing object decides whether a new window opens; on success the attacker is
     * remembered for the counter.
     */
    public boolean tryBlockWithSubdivision(DamageSource source, float amount)
    {
        if (this.level().isClientSide || definition != TitanDefinition.ANUBIAN) return false;
        if (amount <= 0 || isRecalling() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        LivingEntity attacker = resolveSubdivisionAttacker(source);
        if (!isValidSubdivisionCounterTarget(attacker)) return false;
        long gameTime = this.level().getGameTime();
        if (subdivisionTiming.isDefending(gameTime)) return true;
        if (isSubdivisionActive()) finishSubdivisionDefense();
        // The cooldown is 60 to 100 ticks. When powerbonded it is cut to 70%, with a floor of 30;
        // for example, 100 becomes 70 and 60 becomes 42.
        int cooldown = 60 + this.getRandom().nextInt(41);
        if (isPowerbonded()) cooldown = Math.max(30, Math.round(cooldown * 0.7f));
        if (!subdivisionTiming.tryActivate(gameTime, cooldown)) return false;
        subdivisionAttacker = attacker;
        this.entityData.set(ANUBIAN_SUBDIVISION_ACTIVE, true);
        return true;
    }

    private void tickSubdivision()
    {
        if (definition != TitanDefinition.ANUBIAN) return;
        // Closes the window once the timing object says the defense is over.
        if (isSubdivisionActive() && !subdivisionTiming.isDefending(this.level().getGameTime()))
        {
            finishSubdivisionDefense();
        }
    }

    /**
     * Closes the window and, if the attacker is still a valid target and no recall runs, targets
     * it and queues it for the combat goal's counter.
     */
    private void finishSubdivisionDefense()
    {
        this.entityData.set(ANUBIAN_SUBDIVISION_ACTIVE, false);
        LivingEntity attacker = subdivisionAttacker;
        subdivisionAttacker = null;
        if (isRecalling() || !isValidSubdivisionCounterTarget(attacker)) return;
        setTarget(attacker);
        pendingSubdivisionCounter = attacker;
    }

    @Nullable
    public LivingEntity consumeSubdivisionCounterTarget()
    {
        LivingEntity target = pendingSubdivisionCounter;
        pendingSubdivisionCounter = null;
        return target;
    }

    public boolean performScaledTitanAttack(LivingEntity target, double scale)
    {
        return performScaledAttack(target, scale);
    }

    /** Draws a line of flame from Anubian's arms to the target. */
    public void playAnubianArmFlames(LivingEntity target)
    {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        Vec3 forward = getLookAngle();
        Vec3 flatForward = new Vec3(forward.x, 0, forward.z);
        if (flatForward.lengthSqr() < 1.0E-4) flatForward = new Vec3(0, 0, 1);
        else flatForward = flatForward.normalize();
        // Two flame lines start 34 percent of the body width to either side at 55 percent of its
        // height, each drawn as 21 evenly spaced points with a small flame on every third.
        Vec3 sideways = new Vec3(-flatForward.z, 0, flatForward.x).scale(this.getBbWidth() * 0.34);
        Vec3 chest = position().add(0, getBbHeight() * 0.55, 0);
        Vec3 targetChest = target.position().add(0, target.getBbHeight() * 0.55, 0);
        for (double side : new double[] { -1, 1 })
        {
            Vec3 start = chest.add(sideways.scale(side)).add(flatForward.scale(0.4));
            Vec3 delta = targetChest.subtract(start);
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
        LivingEntity attacker = resolveLivingOwner(source.getEntity());
        if (attacker != null) return attacker;
        return resolveLivingOwner(source.getDirectEntity());
    }

    /**
     * A projectile or other traceable entity resolves to its living owner; anything else gives
     * null.
     */
    @Nullable
    private static LivingEntity resolveLivingOwner(@Nullable Entity entity)
    {
        if (entity instanceof LivingEntity living) return living;
        if (entity instanceof TraceableEntity traceable && traceable.getOwner() instanceof LivingEntity owner) return owner;
        return null;
    }

    /**
     * Same rules as isValidLatestAttacker: alive, same level, not the combat owner, not allied
     * either way, and attackable.
     */
    private boolean isValidSubdivisionCounterTarget(@Nullable LivingEntity candidate)
    {
        return candidate != null && candidate != this && candidate.isAlive() && !candidate.isRemoved()
                && candidate.level() == this.level()
                && candidate != getCombatOwner()
                && !isAlliedTo(candidate)
                && !candidate.isAlliedTo(this)
                && canAttack(candidate);
    }

    public boolean isPowerReady(String power)
    {
        return powerCooldowns.getOrDefault(power, 0) <= 0;
    }

    /**
     * Zero or negative removes the entry, so the map holds only running cooldowns.
     */
    public void setPowerCooldown(String power, int ticks)
    {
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

    /**
     * Called once per server tick. Cooldowns count down and are dropped at zero, guard shows
     * particles every 10 ticks, empowerment loses its multiplier when it runs out, and feather
     * keeps fall distance at zero.
     */
    private void tickPowers()
    {
        if (!powerCooldowns.isEmpty())
        {
            powerCooldowns.entrySet().removeIf(entry ->
            {
                entry.setValue(entry.getValue() - 1);
                return entry.getValue() <= 0;
            });
        }
        if (powerGuardTicks > 0)
        {
            powerGuardTicks--;
            if (powerGuardTicks % 10 == 0 && this.level() instanceof ServerLevel serverLevel)
            {
                Vec3 center = position().add(0, getBbHeight() * 0.55, 0);
                serverLevel.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z,
                        2, 0.4, 0.4, 0.4, 0.01);
            }
        }
        if (powerEmpowerTicks > 0 && --powerEmpowerTicks <= 0) powerEmpowerMultiplier = 0;
        if (powerHasteTicks > 0) powerHasteTicks--;
        if (powerFeatherTicks > 0)
        {
            powerFeatherTicks--;
            this.resetFallDistance();
        }
    }

    /**
     * Needs a living target on the server, and breaks Gareon invisibility. The spell projectile is
     * scaled so its damage matches the request: damage 12 for a spell dealing 6 gives a scale of
     * 2. The projectile is added only if aiming from 72 percent of body height succeeds.
     */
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
        if (com.jalmerel.spell.SpellEffects.aimAtTarget(projectile,
                position().add(0, getBbHeight() * 0.72, 0), target, velocity, 0.5f))
        {
            level.addFreshEntity(projectile);
        }
    }

    public boolean isSeekerRollActive()
    {
        return definition == TitanDefinition.LINDORM && seekerRollActive;
    }

    public boolean isRolling()
    {
        return definition == TitanDefinition.LINDORM && (titanAction() == TitanAction.LINDORM_ROLL
                || titanAction() == TitanAction.LINDORM_CURL || titanAction() == TitanAction.LINDORM_UNCURL);
    }

    /**
     * Turning the assist off keeps the step bonus while a seeker roll still needs it.
     */
    public void lindormRollStepAssist(boolean active)
    {
        if (active) applyLindormRollStepModifier();
        else if (!seekerRollActive) removeLindormRollStepModifier();
    }

    private void applyLindormRollStepModifier()
    {
        AttributeInstance step = getAttribute(Attributes.STEP_HEIGHT);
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

    /**
     * Seeker-triggered ability. It is refused while controlled, maintaining, petrified,
     * client-side, dead, recalling or silenced, and silence also tells a player why. Lindorm
     * starts a 28-tick roll, Brahe throws a rock barrage when off cooldown, Kipperin has no active
     * ability, and Ymir requests a summon if off cooldown with a free ground or air slot.
     */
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
            if (activeRollCooldown > 0 || isRolling()) return false;
            // With no horizontal part in the direction, the roll uses the titan's own facing.
            Vec3 direction2d = new Vec3(direction.x, 0, direction.z);
            if (direction2d.lengthSqr() < 1.0E-4)
            {
                direction2d = new Vec3(-Math.sin(Math.toRadians(getYRot())), 0,
                        Math.cos(Math.toRadians(getYRot())));
            }
            activeRollDirection = direction2d.normalize();
            seekerRollActive = true;
            activeRollTicks = 28;
            activeRollOutTicks = 0;
            activeRollHitTimers.clear();
            // Yaw from the direction in Minecraft's convention, where yaw 0 faces +z.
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
                // Rounds up to whole seconds: 21 ticks left shows 2.
                long secondsLeft = (ymirSummonReadyAt - now + 19) / 20;
                player.displayClientMessage(Component.translatable(
                        "message.huntik.ymir.summon_cooldown", secondsLeft), true);
            }
            return false;
        }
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

    /**
     * Vec3.normalize returns zero for a near-zero vector, so a missing aim falls back to Brahe's
     * facing. It throws four rocks, or six when powerbonded, each dealing 90 percent of base
     * damage with a small random spread, and sets a cooldown of 80 ticks, or 60 when powerbonded.
     */
    private boolean triggerBraheRockBarrage(Vec3 aim)
    {
        if (!(this.level() instanceof ServerLevel level)) return false;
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
        activeRockCooldown = isPowerbonded() ? 60 : 80;
        double yawRadians = Math.toRadians(getYRot());
        double sideX = Math.cos(yawRadians);
        double sideZ = Math.sin(yawRadians);
        Vec3 origin = position().add(sideX * 1.5, getBbHeight() * 0.65, sideZ * 1.5)
                .add(direction.scale(0.8));
        float rockDamage = effectiveBasicDamage() * 0.9f;
        int rocks = isPowerbonded() ? 6 : 4;
        for (int i = 0; i < rocks; i++)
        {
            SpellProjectileEntity rock = ModEntities.SPELL_PROJECTILE.get().create(level);
            if (rock == null) continue;
            rock.configure(this, com.jalmerel.spell.SpellDefinition.BOLTFLARE);
            rock.setItem(new ItemStack(Blocks.COBBLESTONE.asItem()));
            rock.setDamageOverride(rockDamage);
            rock.setPos(origin.x, origin.y, origin.z);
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

    /**
     * 0.5 plus a tenth of the distance rolled, kept between 0.5 and 3.0: 15 blocks gives 2.0, and
     * 25 or more gives the cap.
     */
    public double lindormRollPower()
    {
        return Mth.clamp(0.5 + lindormRollDistance / 10.0, 0.5, 3.0);
    }

    public boolean lindormOpponentInReach()
    {
        return !lindormOpponents(5.0).isEmpty();
    }

	/**
	 * Counts the current target, hostile monsters, and mobs targeting this titan or its owner.
	 * Allies, the owner, and creative or spectator players are excluded.
	 */
	public List<LivingEntity> lindormOpponents(double range) {
		LivingEntity owner = getOwner();
		LivingEntity current = getTarget();
		return level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(range),
				entity -> entity != this
						&& entity != owner && entity.isAlive()
						&& !isAlliedTitanTarget(entity) && (!(entity instanceof Player player)
								|| !player.isCreative() && !player.isSpectator())
						&& (entity == current || entity instanceof Enemy || (entity instanceof Mob mob)
								&& (mob.getTarget() == this || owner != null && mob.getTarget() == owner)));
	}

	/**
	 * Roll distance grows during any roll, by at most 4 blocks per tick, and resets outside roll
	 * and uncurl. A seeker roll faces its direction each tick, drives at 1.7 blocks per tick, and
	 * hits each nearby non-ally at most once per 15 ticks for 2.8 times the roll power. When time
	 * runs out it extends one tick at a time, up to 60 times, while an opponent is within 5 blocks
	 * and no wall is hit; then a 9-tick uncurl follows and a 140-tick cooldown starts.
	 */
	private void tickActiveRoll() {
		if (definition != TitanDefinition.LINDORM)
			return;
		if (titanAction() == TitanAction.LINDORM_ROLL) {
			double xPerTick = getX() - xo;
			double zPerTick = getZ() - zo;
			lindormRollDistance += Math.min(4.0, Math.sqrt(xPerTick * xPerTick + zPerTick * zPerTick));
		} else if (titanAction() != TitanAction.LINDORM_UNCURL)
			lindormRollDistance = 0;
		if (activeRollCooldown > 0)
			activeRollCooldown--;
		if (!seekerRollActive)
			return;
		if (titanAction() == TitanAction.LINDORM_UNCURL) {
			removeLindormRollStepModifier();
			if (--activeRollTicks <= 0) {
				setTitanAction(TitanAction.IDLE);
				setSprinting(false);
				seekerRollActive = false;
			}
			return;
		}
		// Another action replaced the roll, so the seeker roll ends without an uncurl.
		if (titanAction() != TitanAction.LINDORM_ROLL || activeRollDirection == null) {
			seekerRollActive = false;
			removeLindormRollStepModifier();
			return;
		}
		activeRollTicks--;
		float yaw = (float) (Mth.atan2(-activeRollDirection.x, activeRollDirection.z) * (180.0D / Math.PI));
		setYRot(yaw);
		setYHeadRot(yaw);
		setYBodyRot(yaw);
		getLookControl().setLookAt(getX() + activeRollDirection.x * 5.0D, getEyeY(),
				getZ() + activeRollDirection.z * 5.0D, 90.0F, 90.0F);
		getMoveControl().setWantedPosition(getX() + activeRollDirection.x * 3.0D, getY(),
				getZ() + activeRollDirection.z * 3.0D, 1.8D);
		double rollSpeed = 1.7D;
		setDeltaMovement(new Vec3(activeRollDirection.x * rollSpeed, getDeltaMovement().y,
				activeRollDirection.z * rollSpeed));
		hasImpulse = true;
		if (level() instanceof ServerLevel sl) {
			sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + 0.4, getZ(), 4, 0.3, 0.2, 0.3, 0.05);
			sl.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.1, getZ(), 2, 0.3, 0.1, 0.3, 0.02);
			List<LivingEntity> targets = sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(1.2),
					target -> target != this && target.isAlive()
							&& !isAlliedTitanTarget(target));
			for (LivingEntity target : targets) {
				if (tickCount >= activeRollHitTimers.getOrDefault(target.getUUID(), 0)) {
					activeRollHitTimers.put(target.getUUID(), tickCount + 15);
					if (performScaledAttack(target, 2.8 * lindormRollPower())) {
						target.knockback(1.5, activeRollDirection.x, activeRollDirection.z);
						sl.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY() + 0.5,
								target.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
						playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2F, 0.8F);
					}
				}
			}
		}
		// Keep rolling one more tick while an opponent is still in reach.
		if (activeRollTicks <= 0 && activeRollOutTicks < 60 && !horizontalCollision && lindormOpponentInReach()) {
			activeRollOutTicks++;
			activeRollTicks = 1;
		}
		if (activeRollTicks <= 0) {
			setTitanAction(TitanAction.LINDORM_UNCURL);
			activeRollTicks = 9;
			activeRollCooldown = 7 * 20;
			activeRollDirection = null;
			activeRollHitTimers.clear();
			removeLindormRollStepModifier();
			setDeltaMovement(0, getDeltaMovement().y, 0);
			getNavigation().stop();
		}
	}

	/**
	 * Out-of-range ordinals fall back to IDLE instead of throwing.
	 */
	public TitanAction titanAction() {
		int ordinal = entityData.get(TITAN_ACTION);
		TitanAction[] values = TitanAction.values();
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : TitanAction.IDLE;
	}

	/**
	 * Offensive actions break Gareon invisibility first. Only a real change writes the synced
	 * action and start tick and notifies AttackIntents on the server; setting the current action
	 * again does nothing, so no clip restarts.
	 */
	public void setTitanAction(TitanAction action) {
		if (definition == TitanDefinition.GAREON && isOffensiveAction(action))
			breakLimitedInvisibility();
		if (titanAction() != action) {
			entityData.set(TITAN_ACTION, action.ordinal());
			entityData.set(ACTION_START_TICK, tickCount);
			if (!level().isClientSide)
				AttackIntents.titanAction(this, action);
		}
	}

	private static boolean isOffensiveAction(TitanAction action) {
		return action == TitanAction.MELEE || action == TitanAction.CHARGE
				|| action == TitanAction.RANGED || action == TitanAction.DIVE
				|| action == TitanAction.SLAM || action == TitanAction.KICK;
	}

	/**
	 * Freelancer view of the shared action: MELEE is the lance thrust, BLOCK the shield, CHARGE
	 * the charge.
	 */
	public FreelancerAction freelancerAction() {
		return switch (titanAction()) {
		case MELEE -> FreelancerAction.LANCE_THRUST;
		case CHARGE -> FreelancerAction.CHARGE;
		case BLOCK -> FreelancerAction.SHIELD_DEFENSE;
		default -> FreelancerAction.IDLE;
		};
	}

	public int actionStartTick() {
		return entityData.get(ACTION_START_TICK);
	}

	public void setFreelancerAction(FreelancerAction action) {
		setTitanAction(switch (action) {
		case IDLE -> TitanAction.IDLE;
		case LANCE_THRUST -> TitanAction.MELEE;
		case SHIELD_DEFENSE -> TitanAction.BLOCK;
		case CHARGE -> TitanAction.CHARGE;
		});
	}

	public boolean consumeShieldBashReady() {
		boolean ready = shieldBashReady;
		shieldBashReady = false;
		return ready;
	}

	public int lastLanceHitTick() {
		return lastLanceHitTick;
	}

	public int lastChargeHitTick() {
		return lastChargeHitTick;
	}

	public int lastShieldBashTick() {
		return lastShieldBashTick;
	}

	public void recordChargeStart(double distanceSqr, boolean closeRange) {
		lastChargeStartDistanceSqr = distanceSqr;
		if (closeRange) {
			closeRangeChargeStarts++;
			lastCloseRangeChargeStartTick = tickCount;
		}
	}

	public int closeRangeChargeStarts() {
		return closeRangeChargeStarts;
	}

	public int lastCloseRangeChargeStartTick() {
		return lastCloseRangeChargeStartTick;
	}

	public double lastChargeStartDistanceSqr() {
		return lastChargeStartDistanceSqr;
	}

	/**
	 * A controlled titan cannot be recalled. Control is ended even when a recall is already
	 * running, but the rest runs only once: the attacker priority and target are cleared, the
	 * 36-tick countdown starts, a wall-clinging Mindrone levitates, and the Ymir army dissolves.
	 * AI is then disabled and the titan made invulnerable, and health is raised to 1 if it is 0,
	 * so the titan is not dead during the recall.
	 */
	public void beginRecall() {
		if (TitanControl.controlled(this))
			return;
		if (!level().isClientSide) {
			releaseKipperinHarness();
			setVaporealActive(false);
		}
		TitanControl.end(this);
		if (isRecalling())
			return;
		latestAttackerTarget = null;
		latestAttackerPriorityTicks = 0;
		returning = true;
		recallTicks = RECALL_DURATION_TICKS;
		entityData.set(RECALL_START_TICK, tickCount);
		entityData.set(RECALLING, true);
		setTitanAction(TitanAction.IDLE);
		setTarget(null);
		getNavigation().stop();
		setDeltaMovement(Vec3.ZERO);
		if (definition == TitanDefinition.MINDRONE) {
			if (mindroneMove().onWall())
				setMindroneMove(MindroneMove.LEVITATING);
			MindroneFeed.endFor(this);
		}
		if (!level().isClientSide)
			YmirArmy.dissolveAll(this);
		setNoAi(true);
		setInvulnerable(true);
		if (getHealth() <= 0)
			setHealth(1);
		playSound(SoundEvents.BEACON_DEACTIVATE, 1.1F, 1.32F);
		playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9F, 1.55F);
	}

	/**
	 * Server order: Brahe and Freelancer timers, control validation, then owner validation, which
	 * stops the tick when the titan was discarded or auto-recalled. After the vanilla tick the
	 * feature steps run in a fixed order: latest-attacker priority before fight continuation, and
	 * the leash and lair steps before flight tactics, so tactics see the target those steps left.
	 */
	@Override
	public void tick() {
		// A Brahe whose AI was disabled while airborne gets gravity back and drops out of its leap
		// action.
		if (definition == TitanDefinition.BRAHE && !level().isClientSide && isNoAi() && isNoGravity()) {
			setNoGravity(false);
			if (titanAction() == TitanAction.BRAHE_LEAP)
				setTitanAction(TitanAction.IDLE);
		}
		if (braheArriveTicks > 0 && !level().isClientSide && --braheArriveTicks == 0
				&& titanAction() == TitanAction.BRAHE_ARRIVE)
			setTitanAction(TitanAction.IDLE);
		if (!level().isClientSide && freelancerFirstBlockTicks > 0 && --freelancerFirstBlockTicks == 0
				&& freelancerAction() == FreelancerAction.SHIELD_DEFENSE)
			setFreelancerAction(FreelancerAction.IDLE);
		if (!level().isClientSide)
			TitanControl.validate(this);
		if (!level().isClientSide && !validateOwnerOrWild())
			return;
		super.tick();
		if (level().isClientSide) {
			double xPerTick = getX() - xo;
			double zPerTick = getZ() - zo;
			// Exponential smoothing: each tick moves 35 percent of the way to the measured speed,
			// so a speed of 0.2 from rest reads 0.07 after one tick.
			clientGroundSpeed += (Math.sqrt(xPerTick * xPerTick + zPerTick * zPerTick) - clientGroundSpeed) * 0.35;
		}
		// Flyers keep gravity off every tick unless resting, overriding anything that turned it
		// back on.
		if (definition.isFlying() && definition != TitanDefinition.PENDRAGON && !restingOnGround)
			setNoGravity(true);
		if (!level().isClientSide) {
			// A ridden mountable titan under rider control drops its target and its path.
			if (isVehicle() && TitanMount.mountable(this) && getControllingPassenger() != null) {
				if (getTarget() != null)
					setTarget(null);
				getNavigation().stop();
			}
			tickLatestAttackerTarget();
			tickFightContinuation();
			tickAvalonHallLeash();
			tickLairGuardian();
			tickGuardianLeash();
			tickCastleEmpowerment();
			applyFlyingTargetMemory();
			tickFlightTactics();
			// A target titan that became invisible is dropped.
			if (getTarget() instanceof TitanEntity titanTarget && titanTarget.isLimitedInvisibilityActive())
				setTarget(null);
			tickPowers();
			tickSubdivision();
			if (isRecalling()) {
				removeLindormRollStepModifier();
				setTarget(null);
				getNavigation().stop();
				setDeltaMovement(Vec3.ZERO);
				// Recall sounds play at 23 and 7 ticks left, and the entity is discarded at zero.
				if (recallTicks == 23)
					playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.05F, 1.8F);
				if (recallTicks == 7)
					playSound(SoundEvents.BEACON_POWER_SELECT, 1.2F, 1.65F);
				if (--recallTicks <= 0) {
					playSound(SoundEvents.TOTEM_USE, 1.35F, 1.35F);
					discard();
				}
			}
			tickLimitedInvisibility();
			tickActiveRoll();
			tickActiveRocks();
			tickShoulderPerch();
			tickKipperinHarness();
			tickYmir();
		} else if (definition == TitanDefinition.YMIR && !isRecalling() && random.nextInt(4) == 0) {
			level().addParticle(ParticleTypes.SNOWFLAKE,
					getRandomX(0.9),
					getY(random.nextDouble() * 0.7),
					getRandomZ(0.9), 0, -0.02, 0);
			if (random.nextInt(6) == 0) {
				double headYaw = Math.toRadians(yHeadRot);
				level().addParticle(ParticleTypes.CLOUD,
						getX() - Math.sin(headYaw) * 1.4,
						getEyeY() - 0.6,
						getZ() + Math.cos(headYaw) * 1.4,
						-Math.sin(headYaw) * 0.04, -0.01, Math.cos(headYaw) * 0.04);
			}
		}
	}

	/**
	 * Only an owned Kipperin that is not controlled, wild or command-summoned qualifies, with a
	 * live player owner in the same level who is not a spectator, not sleeping and not riding
	 * anything.
	 */
	private boolean canHarness(@Nullable LivingEntity owner) {
		return definition == TitanDefinition.KIPPERIN && isAlive() && !isRecalling()
				&& !wild && !commandSummoned
				&& !TitanControl.controlled(this)
				&& owner instanceof ServerPlayer serverPlayer && serverPlayer.isAlive()
				&& !serverPlayer.isRemoved() && !serverPlayer.isSpectator()
				&& !serverPlayer.isSleeping() && serverPlayer.getVehicle() == null
				&& serverPlayer.level() == level();
	}

	/**
	 * While harnessed, it releases as soon as canHarness fails; otherwise it drops path and
	 * target, keeps granting flight, and resends the passenger packet every second. When not
	 * harnessed, it attaches within grab range, during the first 5 ticks of its life, or after 200
	 * approach ticks, and in between flies to half a block behind the owner.
	 */
	private void tickKipperinHarness() {
		if (definition != TitanDefinition.KIPPERIN || level().isClientSide)
			return;
		LivingEntity owner = getOwner();
		if (isKipperinHarnessed()) {
			if (!canHarness(owner)) {
				releaseKipperinHarness();
				return;
			}
			getNavigation().stop();
			if (getTarget() != null)
				super.setTarget(null);
			grantKipperinFlight((ServerPlayer) owner, isPowerbonded());
			if (tickCount % 20 == 0)
				syncPerchToOwner(owner);
			return;
		}
		if (!canHarness(owner))
			return;

		double grabRange = getBbWidth() * 0.5 + owner.getBbWidth() * 0.5 + 1.5;
		if (tickCount <= 5 || distanceTo(owner) <= grabRange
				|| ++kipperinApproachTicks > 200) {
			kipperinApproachTicks = 0;
			attachKipperinHarness((ServerPlayer) owner);
			return;
		}
		// Fly to a point just behind the owner's back.
		float yaw = owner.getYRot() * Mth.DEG_TO_RAD;
		double targetX = owner.getX() + Mth.sin(yaw) * 0.5;
		double targetZ = owner.getZ() - Mth.cos(yaw) * 0.5;
		// The approach speed rises with distance from 0.35 up to 1.2: 10 blocks away gives 0.75.
		double speed = Math.min(1.2, 0.35 + distanceTo(owner) * 0.04);
		accelerateFlightToward(targetX, owner.getY() - 0.35, targetZ, speed,
				TitanFlightController.Intent.MOVE);
	}

	public boolean kipperinWantsGrab() {
		return definition == TitanDefinition.KIPPERIN && !isKipperinHarnessed()
				&& !level().isClientSide && canHarness(getOwner());
	}

	/**
	 * Leaves any mount and drops its passengers first, since the Kipperin then rides the player;
	 * forced riding skips the normal riding checks. On success the player is put into flight at
	 * once.
	 */
	private void attachKipperinHarness(ServerPlayer owner) {
		if (isPassenger())
			stopRiding();
		ejectPassengers();
		getNavigation().stop();
		setDeltaMovement(Vec3.ZERO);
		setOrderedToSit(false);
		super.setTarget(null);
		if (!startRiding(owner, true))
			return;
		syncPerchToOwner(owner);
		setTitanAction(TitanAction.KIPPERIN_CARRY);
		grantKipperinFlight(owner, isPowerbonded());
		owner.getAbilities().flying = true;
		owner.onUpdateAbilities();
		playSound(SoundEvents.PHANTOM_FLAP, 1.3F, 0.9F);
	}

	/**
	 * The vehicle is read before stopRiding clears it, so the player's saved flight state can
	 * still be restored.
	 */
	public void releaseKipperinHarness() {
		if (!isKipperinHarnessed())
			return;
		Entity vehicle = getVehicle();
		stopRiding();
		if (titanAction() == TitanAction.KIPPERIN_CARRY)
			setTitanAction(TitanAction.IDLE);
		if (vehicle instanceof ServerPlayer player) {
			syncPerchToOwner(player);
			restoreKipperinFlight(player);
		}
	}

	/**
	 * Abilities are sent to the client only when mayfly or speed actually changed. The snapshot
	 * check means repeated grants never overwrite the original state with the harness speed.
	 */
	private static void grantKipperinFlight(ServerPlayer player, boolean powerbonded) {
		CompoundTag persistent = player.getPersistentData();
		Abilities abilities = player.getAbilities();
		boolean changed = false;
		// Remember the player's own flight state once, so it can be restored on release.
		if (!persistent.contains("huntik.kipperin_harness")) {
			CompoundTag saved = new CompoundTag();
			saved.putBoolean("MayFly", abilities.mayfly);
			saved.putFloat("FlySpeed", abilities.getFlyingSpeed());
			persistent.put("huntik.kipperin_harness", saved);
		}
		if (!abilities.mayfly) {
			abilities.mayfly = true;
			changed = true;
		}
		float speed = powerbonded ? PowerbondPowers.KIPPERIN_FUSION_FLY_SPEED : KIPPERIN_FLY_SPEED;
		if (abilities.getFlyingSpeed() != speed) {
			abilities.setFlyingSpeed(speed);
			changed = true;
		}
		player.resetFallDistance();
		if (changed)
			player.onUpdateAbilities();
	}

	/**
	 * Does nothing without a saved snapshot. Creative and spectator players keep flight, and
	 * others stop flying if they could not fly before. A snapshot without a speed restores 0.05.
	 */
	public static void restoreKipperinFlight(ServerPlayer player) {
		CompoundTag persistent = player.getPersistentData();
		if (!persistent.contains("huntik.kipperin_harness"))
			return;
		CompoundTag saved = persistent.getCompound("huntik.kipperin_harness");
		persistent.remove("huntik.kipperin_harness");
		Abilities abilities = player.getAbilities();
		boolean retainFlight = player.isCreative() || player.isSpectator();
		abilities.setFlyingSpeed(saved.contains("FlySpeed") ? saved.getFloat("FlySpeed") : 0.05F);
		abilities.mayfly = retainFlight || saved.getBoolean("MayFly");
		if (!abilities.mayfly)
			abilities.flying = false;
		player.onUpdateAbilities();
	}

	public static boolean isCarriedByKipperin(Player player) {
		for (Entity passenger : player.getPassengers()) {
			if (passenger instanceof TitanEntity titan && titan.isKipperinHarnessed())
				return true;
		}
		return false;
	}

	/**
	 * Half a block behind the holder's body and 0.35 below its feet.
	 */
	private Vec3 harnessWorldPosition(LivingEntity owner) {
		return fromBodyFrame(owner, 0, -0.35, -0.5);
	}

	public boolean isShoulderPerched() {
		if (definition != TitanDefinition.GAREON)
			return false;
		UUID owner = getOwnerUUID();
		Entity vehicle = getVehicle();
		return owner != null && vehicle instanceof LivingEntity
				&& owner.equals(vehicle.getUUID());
	}

	/**
	 * A perched Gareon leaves, jumping off, when it is no longer calm or the holder stops
	 * qualifying, and stays put while recalling. Unperched, it needs 30 calm ticks in a row; then
	 * it climbs on within 2.25 blocks, steers straight at the owner within 6, or paths toward it
	 * within 24, refreshing the path every 10 ticks.
	 */
	private void tickShoulderPerch() {
		if (definition != TitanDefinition.GAREON || level().isClientSide)
			return;
		LivingEntity owner = getOwner();
		if (isShoulderPerched()) {
			if (isRecalling())
				return;
			if (!isCalmForPerch() || !canPerchOn(owner, true)) {
				leaveShoulder(true);
				return;
			}
			// Rest on the shoulder while calm.
			getNavigation().stop();
			return;
		}
		if (isPassenger() || !isCalmForPerch() || !canPerchOn(owner, false)) {
			perchCalmTicks = 0;
			return;
		}
		if (++perchCalmTicks < GAREON_PERCH_CALM_TICKS)
			return;
		double distance = distanceToSqr(owner);
		if (distance <= GAREON_PERCH_REACH * GAREON_PERCH_REACH) {
			climbOntoShoulder(owner);
		} else if (distance < 6.0D * 6.0D) {
			getMoveControl().setWantedPosition(owner.getX(), owner.getY(), owner.getZ(), 1.15D);
		} else if (distance < 24.0D * 24.0D
				&& (getNavigation().isDone() || tickCount % 10 == 0)) {
			getNavigation().moveTo(owner, 1.2D);
		}
	}

	/**
	 * Calm means alive, owned, idle, not sitting, with no target or recent attacker, and neither
	 * controlled nor maintaining.
	 */
	private boolean isCalmForPerch() {
		return isAlive() && !isRecalling()
				&& !wild && !commandSummoned
				&& getTarget() == null
				&& latestAttackerTarget == null && titanAction() == TitanAction.IDLE
				&& !isOrderedToSit()
				&& !TitanControl.controlled(this)
				&& !TitanControl.maintaining(this);
	}

    /**
     * Holders are players or seeker NPCs at least one block tall, alive, awake, in the same level
     * and not spectating. With the flag set, the holder must have exactly one passenger, this
     * titan; without it, none.
     */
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
        if (entity.isSleeping() || entity.getBbHeight() < 1.0F) {
            return false;
        }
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

    /**
     * The shoulder position is computed before dismounting because it depends on the holder's
     * pose. When jumping and the spot is free, the titan starts there with a hop of 0.28 up, 0.22
     * outward to the holder's right, and 0.25 toward its target if it has one.
     */
    private void leaveShoulder(boolean jumpOff) {
        Entity vehicle = getVehicle();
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

    /**
     * Sends the holder's passenger list to that player only, so the client sees the perch or
     * harness change at once.
     */
    private void syncPerchToOwner(LivingEntity riding) {
        if (riding instanceof ServerPlayer owner) {
            owner.connection.send(new ClientboundSetPassengersPacket(riding));
        }
    }

    /**
     * Right and forward unit vectors from the holder's body yaw; fromBodyFrame combines them with
     * a height to get a world position.
     */
    private static Vec3 bodyRight(LivingEntity holder) {
        float yaw = holder.yBodyRot * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.cos(yaw), 0.0, -Mth.sin(yaw));
    }

    private static Vec3 bodyForward(LivingEntity holder) {
        float yaw = holder.yBodyRot * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
    }

    private static Vec3 fromBodyFrame(LivingEntity holder, double right, double height,
        double forward) {
        return holder.position().add(bodyRight(holder).scale(right))
            .add(bodyForward(holder).scale(forward))
            .add(0.0, height, 0.0);
    }

    private Vec3 shoulderWorldPosition(LivingEntity holder) {
        return fromBodyFrame(holder, GAREON_SHOULDER_RIGHT, holder.getBbHeight() * GAREON_SHOULDER_HEIGHT_FRACTION, GAREON_SHOULDER_FORWARD);
    }

    /**
     * During the 12-tick climb, the lift runs over the first 60 percent and the sideways move from
     * 20 to 100 percent, each eased by smoothstep. At tick 6 progress is 0.5, giving eased lift
     * 0.93 and eased sideways 0.32. The side offset first heads toward 0.52 while rising, then
     * settles on the shoulder.
     */
    private Vec3 perchWorldPosition(LivingEntity holder) {
        double targetHeight = holder.getBbHeight() * GAREON_SHOULDER_HEIGHT_FRACTION;
        if (perchClimbStart == null || perchClimbTicks >= GAREON_CLIMB_TICKS) {
            return fromBodyFrame(holder, GAREON_SHOULDER_RIGHT, targetHeight, GAREON_SHOULDER_FORWARD);
        }
        float progress = Mth.clamp(perchClimbTicks / 12.0F, 0.0F, 1.0F);
        float up = Mth.clamp(progress / 0.6F, 0.0F, 1.0F);
        float sideways = Mth.clamp((progress - 0.2F) / 0.8F, 0.0F, 1.0F);
        up = smoothstep(up);
        sideways = smoothstep(sideways);
        double side = net.minecraft.util.Mth.lerp(up, perchClimbStart.x, 0.52);
        double forward = net.minecraft.util.Mth.lerp(up, perchClimbStart.z, GAREON_SHOULDER_FORWARD);
        return fromBodyFrame(
            holder,
            net.minecraft.util.Mth.lerp(sideways, side, GAREON_SHOULDER_RIGHT),
            net.minecraft.util.Mth.lerp(sideways, perchClimbStart.y, targetHeight),
            forward);
    }

    /**
     * 3f² − 2f³: 0 at 0, 1 at 1, and flat at both ends, so the climb starts and stops gently.
     */
    private static float smoothstep(float f) {
        return f * f * (3.0F - 2.0F * f);
    }

    /**
     * Records where a newly perched Gareon started relative to the holder's body. The horizontal
     * offset is scaled down to at most 2.25 blocks and the height clamped between -1 and the
     * holder's height; an offset of 3 sideways and 4 forward becomes 1.35 and 1.8.
     */
    @Override
    public boolean startRiding(Entity vehicle, boolean bl) {
        boolean result = super.startRiding(vehicle, bl);
        if (result && isShoulderPerched() && vehicle instanceof LivingEntity holder) {
            net.minecraft.world.phys.Vec3 start = position().subtract(holder.position());
            double side = start.dot(bodyRight(holder));
            double forward = start.dot(bodyForward(holder));
            double horizontal = Math.sqrt(side * side + forward * forward);
            if (horizontal > 2.25) {
                side *= 2.25 / horizontal;
                forward *= 2.25 / horizontal;
            }
            double height = Math.max(-1.0, Math.min(holder.getBbHeight(), start.y));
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

    /**
     * The climb counter advances before the vanilla ride tick. A harnessed Kipperin copies the
     * holder's body yaw with level pitch; a perched Gareon copies body and head yaw and half the
     * holder's pitch. Both clear fall distance.
     */
    @Override
    public void rideTick() {
        boolean wasPerchClimbing = isShoulderPerched();
        if (wasPerchClimbing && perchClimbTicks < 12) {
            perchClimbTicks++;
        }
        super.rideTick();
        if (isKipperinHarnessed() && getVehicle() instanceof LivingEntity holder) {
            setYRot(holder.yBodyRot);
            yBodyRot = holder.yBodyRot;
            setYHeadRot(holder.yBodyRot);
            setXRot(0.0F);
            resetFallDistance();
            return;
        }
        if (wasPerchClimbing && isShoulderPerched() && getVehicle() instanceof LivingEntity holder) {
            setYRot(holder.yBodyRot);
            yBodyRot = holder.yBodyRot;
            setYHeadRot(holder.getYHeadRot());
            setXRot(holder.getXRot() * 0.5F);
            resetFallDistance();
        }
    }

    /**
     * Returns the offset that makes the vanilla passenger placement land on the harness or perch
     * point computed here.
     */
    @Override
    public Vec3 getVehicleAttachmentPoint(Entity entity) {
        if (isKipperinHarnessed() && entity == getVehicle() && entity instanceof LivingEntity holder) {
            return holder.getPassengerRidingPosition(this)
                .subtract(harnessWorldPosition(holder));
        }
        if (isShoulderPerched()
            && entity == getVehicle() && entity instanceof LivingEntity holder) {
            return holder.getPassengerRidingPosition(this).subtract(perchWorldPosition(holder));
        }
        return super.getVehicleAttachmentPoint(entity);
    }

    /**
     * A Gareon never steers the entity it rides.
     */
    @Override
    public boolean canControlVehicle() {
        return definition != TitanDefinition.GAREON && super.canControlVehicle();
    }

    @Override
    public float getPickRadius() {
        return definition == TitanDefinition.YMIR ? 1.0F : super.getPickRadius();
    }

    /**
     * Not pickable while riding its owner, so the owner's clicks pass through it.
     */
    @Override
    public boolean isPickable() {
        return !isRidingOwner() && super.isPickable();
    }

    /**
     * Hidden while the camera is within 0.5 blocks of the holder's eyes, plus 1.5 times the
     * holder's speed, so it does not block a first-person view.
     */
    @Override
    public boolean shouldRender(double x, double y, double z) {
        if (isRidingOwner()
            && getVehicle() instanceof LivingEntity holder) {
            double safeRadius = 0.5 + holder.getDeltaMovement().length() * 1.5;
            if (holder.getEyePosition().distanceToSqr(x, y, z) < safeRadius * safeRadius) {
                return false;
            }
        }
        return super.shouldRender(x, y, z);
    }

    /**
     * The base save and shouldBeSaved skip any entity that is a passenger. A titan riding its
     * owner is still saved unless its removal reason forbids it.
     */
    @Override
    public boolean save(CompoundTag compound) {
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

    /**
     * A Lindorm can stand on water.
     */
    @Override
    public boolean canStandOnFluid(FluidState state) {
        return (definition == TitanDefinition.LINDORM && state.is(FluidTags.WATER))
            || super.canStandOnFluid(state);
    }

    /**
     * Seat positions: a rolling Lindorm holds its passenger ahead at a third of its height,
     * players on mountable titans use TitanMount, Jericho holds passengers in front of its body,
     * and Kipperin half a block ahead. A zero horizontal look falls back to +z.
     */
    @Override
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        if (definition == TitanDefinition.LINDORM
            && titanAction() == TitanAction.LINDORM_ROLL) {
            Vec3 look = getLookAngle();
            Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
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

    /**
     * Kipperin and Jericho are never steered by passengers. A mountable titan is steered only by
     * its owner riding as the first passenger.
     */
    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        if (definition == TitanDefinition.KIPPERIN || definition == TitanDefinition.JERICHO) {
            return null;
        }
        if (TitanMount.mountable(this)) {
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

    /**
     * Mountable titans take no vanilla ridden input; TitanMount.steer moves them in tickRidden
     * instead.
     */
    @Override
    protected net.minecraft.world.phys.Vec3 getRiddenInput(net.minecraft.world.entity.player.Player rider, net.minecraft.world.phys.Vec3 travelVector) {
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

    /**
     * Jumping is disabled even though the titan is rideable; the jump callbacks below do nothing.
     */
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

    /**
     * A player dismounting a Kipperin gets 120 ticks of slow falling, and a carry action returns
     * to idle.
     */
    @Override
    protected void removePassenger(Entity passenger) {
        if (definition == TitanDefinition.KIPPERIN
            && passenger instanceof Player player) {
            setKipperinVerticalInput(0.0F);
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 120, 0, false, false, true));
            if (titanAction() == TitanAction.KIPPERIN_CARRY) {
                setTitanAction(TitanAction.IDLE);
            }
        }
        super.removePassenger(passenger);
    }

    /**
     * Overridable hook; here it is always false, so die runs the full defeat handling.
     */
    public boolean isTemporaryBody() {
        return false;
    }

    /**
     * Returns false only when the titan was discarded or auto-recalled this tick. Controlled,
     * guardian (checked through GuardianAnchors), wild, command-summoned and recalling titans
     * pass. A tame titan with no owner UUID is discarded. A player owner with an amulet must still
     * list this titan as active under the same recall epoch. An owner that died, was removed or
     * left the level triggers a forced return or a recall, as do 100 consecutive ticks with no
     * owner found.
     */
    protected boolean validateOwnerOrWild() {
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
        if (++ownerMissingTicks >= 100) {
            if (TitanService.handleForcedReturn(this)) return true;
            beginRecall();
            return true;
        }
        return true;
    }

    /**
     * Empowerment is spent on the first melee-type strike, multiplying damage once and clearing
     * the buff even if the hit then fails. Effects play only after damage actually lands.
     */
    public boolean performTitanAttack(LivingEntity target, TitanAction action, boolean perfect) {
        if (definition == TitanDefinition.DENDRAS) return false;
        if (TitanControl.maintaining(this) || isAlliedTitanTarget(target)) return false;
        if (isVaporealActive()) return false;
        double multiplier = damageMultiplier(action, perfect);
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

    /**
     * Per-kind multiplier for an action, then the Lindorm adjustments, then 1.3 for a perfect hit.
     * A perfect Lindorm roll with power 2.0 gives 1.0 × 3 × 2.0 × 1.3 = 7.8.
     */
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
                case BEHEMOTH_STOMP -> BehemothTuning.STOMP_DAMAGE_MULTIPLIER;
                case BEHEMOTH_GLOBE -> BehemothTuning.GLOBE_DAMAGE_MULTIPLIER;
                default -> 1.0;
            };
            case BASELAIRD -> BaselairdTuning.damageMultiplier(action);
            case HEARTHWARDEN -> switch (action) {
                case HEARTHWARDEN_SWEEP_GRAZE -> HearthwardenTuning.SWEEP_SECONDARY_MULTIPLIER;
                case HEARTHWARDEN_GUARDIAN_SWEEP -> HearthwardenTuning.GUARDIAN_SWEEP_DAMAGE_MULTIPLIER;
                default -> 1.0;
            };
            default -> 1.0;
        };
        if (definition == TitanDefinition.LINDORM && action == TitanAction.LINDORM_ROLL) {
            value *= 3.0 * lindormRollPower();
        }
        if (definition == TitanDefinition.LINDORM && action == TitanAction.LINDORM_TAIL) {
            value *= 1.6;
        }
        return perfect ? value * 1.3 : value;
    }

    /**
     * Draws 23 dust points from 72 percent of body height to the target's middle; Icarus uses a
     * larger blue dust and others green, and Enforcer draws eye lasers instead.
     */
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
        for (int i = 0; i <= 22; i++) {
            Vec3 point = from.add(step.scale(i / 22.0));
            server.sendParticles(dust, point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        server.sendParticles(ParticleTypes.ELECTRIC_SPARK, to.x, to.y, to.z, 12,
            0.25, 0.25, 0.25, 0.08);
        playSound(SoundEvents.GUARDIAN_ATTACK, 0.75F,
            definition == TitanDefinition.ICARUS ? 1.35F : 1.65F);
    }

	/**
	 * Draws red dust beams from one eye, or sometimes three, to the target's center,
	 * followed by a burst and sparks at the impact point.
	 */
	private void playEnforcerEyeLasers(ServerLevel level, LivingEntity target) {
		DustParticleOptions coreRed = new DustParticleOptions(new Vector3f(1.0F, 0.015F, 0.015F), 0.9F);
		DustParticleOptions edgeRed = new DustParticleOptions(new Vector3f(1.0F, 0.28F, 0.18F), 0.48F);
		Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);

		Vec3 toTarget = targetCenter.subtract(this.getEyePosition());
		Vec3 horizontal = new Vec3(toTarget.x, 0.0D, toTarget.z);
		if (horizontal.horizontalDistanceSqr() < 1.0E-5D) {
			Vec3 look = this.getLookAngle();
			horizontal = new Vec3(look.x, 0.0D, look.z);
		}
		Vec3 forward = horizontal.horizontalDistanceSqr() < 1.0E-5D ?
				new Vec3(0.0D, 0.0D, 1.0D) :
				horizontal.normalize();
		Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
		double eyeSpacing = Math.max(0.08D, this.getBbWidth() * 0.11D);
		Vec3 eyeBase = new Vec3(this.getX(), this.getEyeY(), this.getZ())
				.add(forward.scale(this.getBbWidth() * 0.28D));
		// 38 percent of shots draw three beams, otherwise one from the upper eye. Beam density is
		// at least 18 points, or 2.25 per block on longer beams.
		Vec3[] eyes = this.getRandom().nextFloat() < 0.38F ?
				new Vec3[] {
						eyeBase.add(0.0D, eyeSpacing * 0.72D, 0.0D),
						eyeBase.add(side.scale(-eyeSpacing)).add(0.0D, -eyeSpacing * 0.42D, 0.0D),
						eyeBase.add(side.scale(eyeSpacing)).add(0.0D, -eyeSpacing * 0.42D, 0.0D)
				} :
				new Vec3[] { eyeBase.add(0.0D, eyeSpacing * 0.72D, 0.0D) };

		for (Vec3 eye : eyes) {
			Vec3 toImpact = targetCenter.subtract(eye);
			int steps = Math.max(18, Mth.ceil(toImpact.length() * 2.25D));
			for (int i = 0; i <= steps; i++) {
				Vec3 point = eye.add(toImpact.scale((double) i / steps));
				level.sendParticles(coreRed, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
				if ((i & 1) == 0) {
					level.sendParticles(edgeRed, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
				}
			}
			level.sendParticles(coreRed, eye.x, eye.y, eye.z, 5, 0.035D, 0.035D, 0.035D, 0.0D);
		}

		level.sendParticles(coreRed, targetCenter.x, targetCenter.y, targetCenter.z,
				18, 0.30D, 0.30D, 0.30D, 0.06D);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
				targetCenter.x, targetCenter.y, targetCenter.z, 8, 0.20D, 0.20D, 0.20D, 0.05D);
		this.playSound(SoundEvents.GUARDIAN_ATTACK, 1.0F, 0.72F);
	}

	/**
	 * With control on either side, only TitanControl decides. Otherwise itself, its owner, mutual
	 * allies and titans with the same owner count as allied. An unowned titan, apart from an
	 * Avalon guardian's allies, treats only itself as allied here.
	 */
	public boolean isAlliedTitanTarget(LivingEntity target) {
		if (TitanControl.controlled(this) || (target instanceof TitanEntity titan && TitanControl.controlled(titan))) {
			return TitanControl.allied(this, target);
		}
		if (target == this) return true;
		if (this.isAvalonGuardian() && this.isAlliedTo(target)) return true;
		UUID owner = this.getOwnerUUID();
		if (owner == null) return false;
		if (owner.equals(target.getUUID())) return true;
		if (target.isAlliedTo(this) || this.isAlliedTo(target)) return true;
		return target instanceof TitanEntity other && owner.equals(other.getOwnerUUID());
	}

	/**
	 * Splash radius by kind: Brahe 5.5, Undergolem 4.25, Metagolem 3.75 and others 2.5, measured
	 * around the struck target. Others nearby take 90 percent of the slam scale for Brahe and 70
	 * percent otherwise, plus knockback; Brahe also lifts them and Metagolem launches them upward.
	 */
	private void playSlamImpact(LivingEntity hit, double scale) {
		if (!(this.level() instanceof ServerLevel level)) return;
		double radius = switch (this.definition) {
			case BRAHE -> 5.5D;
			case UNDERGOLEM -> 4.25D;
			case METAGOLEM -> 3.75D;
			default -> 2.5D;
		};
		double knockback = this.definition == TitanDefinition.BRAHE ? 1.75D : 1.0D;
		if (this.definition == TitanDefinition.METAGOLEM) {
			hit.knockback(1.2D, this.getX() - hit.getX(), this.getZ() - hit.getZ());
			launchFromMetagolem(hit, 1.1D);
		}
		List<LivingEntity> victims = level.getEntitiesOfClass(LivingEntity.class,
				hit.getBoundingBox().inflate(radius),
				entity -> entity != this
						&& entity != hit
						&& entity.isAlive()
						&& !this.isAlliedTitanTarget(entity));
		for (LivingEntity victim : victims) {
			this.performScaledAttack(victim, scale * (this.definition == TitanDefinition.BRAHE ? 0.9D : 0.7D));
			victim.knockback(knockback, this.getX() - victim.getX(), this.getZ() - victim.getZ());
			if (this.definition == TitanDefinition.BRAHE) {
				victim.push(0.0D, 0.45D, 0.0D);
			} else if (this.definition == TitanDefinition.METAGOLEM) {
				launchFromMetagolem(victim, 0.85D);
			}
		}
		if (this.definition == TitanDefinition.BRAHE) {
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBBLESTONE.defaultBlockState()),
					hit.getX(), hit.getY(0.1D), hit.getZ(), 64, radius * 0.5D, 0.3D, radius * 0.5D, 0.15D);
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DIRT.defaultBlockState()),
					hit.getX(), hit.getY(0.1D), hit.getZ(), 40, radius * 0.5D, 0.25D, radius * 0.5D, 0.12D);
			level.sendParticles(ParticleTypes.EXPLOSION, hit.getX(), hit.getY(0.2D), hit.getZ(), 2,
					0.5D, 0.2D, 0.5D, 0.0D);
			this.playSound(SoundEvents.RAVAGER_ATTACK, 1.4F, 0.7F);
			this.playSound(SoundEvents.ANVIL_LAND, 1.2F, 0.55F);
		} else {
			level.sendParticles(ParticleTypes.POOF,
					hit.getX(), hit.getY(0.15D), hit.getZ(),
					this.definition == TitanDefinition.METAGOLEM ? 32 : 22,
					radius * 0.4D, 0.18D, radius * 0.4D, 0.08D);
			level.sendParticles(ParticleTypes.CRIT,
					hit.getX(), hit.getY(0.45D), hit.getZ(), 18,
					radius * 0.28D, 0.35D, radius * 0.28D, 0.06D);
			this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 0.8F, this.definition == TitanDefinition.REDCAP ? 1.25F : 0.65F);
		}
	}

	/** Raises the entity's upward velocity to at least the given value, keeping any stronger rise. */
	private static void launchFromMetagolem(LivingEntity hit, double upwardVelocity) {
		Vec3 velocity = hit.getDeltaMovement();
		hit.setDeltaMovement(velocity.x, Math.max(velocity.y, upwardVelocity), velocity.z);
		hit.hasImpulse = true;
		hit.hurtMarked = true;
	}

	/**
	 * Every dive knocks the victim back. Strix dives splash 75 percent damage within 3.25 blocks
	 * of the victim, and an Antedeluvian heals 2.
	 */
	private void playDiveImpact(LivingEntity victim) {
		if (!(this.level() instanceof ServerLevel level)) return;
		victim.knockback(this.definition == TitanDefinition.STRIX ? 1.65D : 1.15D,
				this.getX() - victim.getX(), this.getZ() - victim.getZ());
		if (this.definition == TitanDefinition.STRIX) {
			for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class,
					victim.getBoundingBox().inflate(3.25D),
					entity -> entity != this && entity != victim && entity.isAlive()
							&& !this.isAlliedTitanTarget(entity))) {
				this.performScaledAttack(nearby, 0.75D);
				nearby.knockback(1.2D, this.getX() - nearby.getX(), this.getZ() - nearby.getZ());
			}
			this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.3F, 1.15F);
		} else if (this.definition == TitanDefinition.SOLWING) {
			level.sendParticles(ParticleTypes.CLOUD, victim.getX(), victim.getY(0.5D), victim.getZ(), 20,
					0.55D, 0.35D, 0.55D, 0.1D);
		} else if (this.definition == TitanDefinition.ANTEDELUVIAN) {
			this.heal(2.0F);
			level.sendParticles(ParticleTypes.SOUL, victim.getX(), victim.getY(0.55D), victim.getZ(), 14,
					0.35D, 0.45D, 0.35D, 0.04D);
		}
		if (this.definition != TitanDefinition.STRIX) {
			this.playSound(SoundEvents.PHANTOM_BITE, 0.9F, this.definition == TitanDefinition.SOLWING ? 1.45F : 0.8F);
		}
	}

	/**
	 * Lance attack; a charge hit deals more damage and, when it lands, adds extra
	 * knockback, a sound and a cloud of particles.
	 */
	public boolean performLanceStrike(LivingEntity target, boolean chargeHit) {
		this.swing(InteractionHand.MAIN_HAND);
		// A charge hit deals 1.5 times damage. The tick of a landed hit is recorded separately for
		// lance and charge.
		boolean hit = this.performScaledAttack(target, chargeHit ? 1.5D : 1.0D);
		if (hit) {
			if (chargeHit) {
				this.lastChargeHitTick = this.tickCount;
			} else {
				this.lastLanceHitTick = this.tickCount;
			}
		}
		if (hit && chargeHit) {
			target.knockback(1.35D, this.getX() - target.getX(), this.getZ() - target.getZ());
			this.playSound(SoundEvents.IRON_GOLEM_ATTACK, 1.1F, 0.8F);
			if (this.level() instanceof ServerLevel level) {
				level.sendParticles(ParticleTypes.CLOUD, target.getX(), target.getY(0.5D), target.getZ(),
						14, 0.35D, 0.35D, 0.35D, 0.08D);
			}
		}
		return hit;
	}

	/**
	 * Deals 65 percent damage with a strong knockback of 1.8, recorded as the last bash tick.
	 */
	public void performShieldBash(LivingEntity target) {
		this.swing(InteractionHand.OFF_HAND);
		if (this.performScaledAttack(target, 0.65D)) {
			this.lastShieldBashTick = this.tickCount;
			target.knockback(1.8D, this.getX() - target.getX(), this.getZ() - target.getZ());
			this.playSound(SoundEvents.SHIELD_BLOCK, 1.0F, 0.75F);
		}
	}

	public void playChargeStartEffect() {
		this.playSound(SoundEvents.RAVAGER_ROAR, 0.45F, 1.45F);
		if (this.level() instanceof ServerLevel level) {
			level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY(0.25D), this.getZ(),
					10, 0.35D, 0.10D, 0.35D, 0.04D);
		}
	}

	/**
	 * Overridable per action; here every action uses a plain mob-attack source.
	 */
	protected DamageSource meleeDamageSource(TitanAction action) {
		return this.damageSources().mobAttack(this);
	}

	private boolean performScaledAttack(LivingEntity target, double scale) {
		return this.performScaledAttack(target, scale, this.damageSources().mobAttack(this));
	}

	/**
	 * Damage is the live attack-damage attribute times the scale, so powerbond, fortification and
	 * other modifiers all apply: 20 attack damage at scale 1.3 deals 26. The source may be
	 * adjusted by ControlledTitanBetrayal before the hit. Any attempt that passes the first checks
	 * breaks Gareon invisibility, even a miss.
	 */
	private boolean performScaledAttack(LivingEntity target, double scale, DamageSource damageSource) {
		if (this.definition == TitanDefinition.DENDRAS
				|| TitanControl.maintaining(this)
				|| this.isAlliedTitanTarget(target)) return false;
		this.breakLimitedInvisibility();
		if (this.getAttribute(Attributes.ATTACK_DAMAGE) == null) return false;
		float damage = (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * scale);
		boolean hurt = target.hurt(ControlledTitanBetrayal.adjust(this, target, damageSource), damage);
		if (hurt) this.setLastHurtMob(target);
		return hurt;
	}

	@Override
	public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource damageSource) {
		if (this.definition.isFlying()
				|| this.definition == TitanDefinition.MINDRONE
				|| SpellEffects.hasFallImmunity(this)
				|| this.isRidingOwner()) {
			return false;
		}
		return super.causeFallDamage(fallDistance, multiplier, damageSource);
	}

	@Override
	public void knockback(double strength, double directionX, double directionZ) {
		if (!this.isSubdivisionActive()) super.knockback(strength, directionX, directionZ);
	}

	@Override
	protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
		if (this.definition.isFlying() || this.definition == TitanDefinition.MINDRONE || SpellEffects.hasFallImmunity(this)) return;
		super.checkFallDamage(y, onGround, state, pos);
	}

	/**
	 * Order of checks: a rolling or curling Lindorm ignores damage; thick skin reduces it; a
	 * force-return interaction ends in a forced return; hero-alliance allies and invulnerability
	 * block the hit; Avalon guardians rally allies against players. Retargeting to the attacker
	 * happens before any block, so even a blocked hit retargets. Power guard, the Freelancer's
	 * first block, shield reduction, Sabriel, Pendragon and Jericho rules follow, and the
	 * legendary rule runs last.
	 */
	@Override
	public boolean hurt(DamageSource damageSource, float amount) {
		if (this.definition == TitanDefinition.LINDORM
				&& (this.titanAction() == TitanAction.LINDORM_ROLL || this.titanAction() == TitanAction.LINDORM_CURL)
				&& !damageSource.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
		if (!this.level().isClientSide) amount = TitanThickSkin.apply(this.definition, damageSource, amount);
		if (!this.level().isClientSide && !this.isRecalling() && this.isAlive()
				&& TitanInteractions.resultFor(this.definition, damageSource) == TitanInteractions.Result.FORCE_RETURN) {
			return this.forceReturnByInteraction(damageSource);
		}
		if (SeekerNpcEntity.areHeroAllianceAllies(this, this.resolveDamageAttacker(damageSource))) return false;
		if (this.isInvulnerableTo(damageSource)) return false;
		if (!this.level().isClientSide && this.isAvalonGuardian() && damageSource.getEntity() instanceof Player player) {
			this.alertAvalonAllies(player);
		}

		if (!this.level().isClientSide) {
			LivingEntity attacker = this.resolveDamageAttacker(damageSource);
			if (this.definition == TitanDefinition.BRAHE) {
				this.noteBraheHit(attacker, amount);
			}
			if (isValidLatestAttacker(attacker) && !this.braheKeepsTarget(attacker)) {
				retargetToLatestAttacker(attacker);
			}
		}
		if (!this.level().isClientSide && this.isPowerGuarded()
				&& damageSource.getDirectEntity() instanceof SpellProjectileEntity spell) {
			amount = SpellEffects.guardedSpellDamage(this, amount, spell.spell());
			if (!spell.spell().bypassesHonorguard()) {
				this.playSound(SoundEvents.SHIELD_BLOCK, 0.9F, 1.1F);
			}
			if (amount <= 0.0F) return false;
		}
		if (!this.level().isClientSide && this.definition == TitanDefinition.FREELANCER
				&& !this.freelancerFirstHitBlocked
				&& damageSource.getEntity() != null
				&& !damageSource.is(DamageTypeTags.BYPASSES_SHIELD)
				&& !damageSource.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			this.freelancerFirstHitBlocked = true;
			this.freelancerFirstBlockTicks = 12;
			this.setFreelancerAction(FreelancerAction.SHIELD_DEFENSE);
			this.shieldBashReady = true;
			this.playSound(SoundEvents.SHIELD_BLOCK, 1.0F, 0.9F);
			if (this.level() instanceof ServerLevel level) {
				level.sendParticles(ParticleTypes.CRIT, this.getX(), this.getY(0.65D), this.getZ(),
						12, 0.3D, 0.45D, 0.3D, 0.05D);
			}
			return false;
		}
		if (!this.level().isClientSide && this.isBlocking() && damageSource.getDirectEntity() != null
				&& !damageSource.is(DamageTypeTags.BYPASSES_SHIELD)) {
			// A shield block leaves a quarter, so 20 damage becomes 5, and arms the shield bash.
			amount *= 0.25F;
			this.shieldBashReady = true;
			this.playSound(SoundEvents.SHIELD_BLOCK, 0.9F, 0.9F);
			if (this.level() instanceof ServerLevel level) {
				level.sendParticles(ParticleTypes.CRIT, this.getX(), this.getY(0.65D), this.getZ(),
						8, 0.3D, 0.45D, 0.3D, 0.05D);
			}
		}
		if (!this.level().isClientSide && this.definition == TitanDefinition.SABRIEL) {
			if (this.trySabrielParry(damageSource)) return false;
			amount = this.applyUnaffectedByInjury(damageSource, amount);
			if (amount <= 0.0F) return false;
		}
		// Pendragon's Legendary Resilience reduces hits from non-Legendary titans
		// by the configured fraction.
		if (!this.level().isClientSide && this.definition == TitanDefinition.PENDRAGON) {
			amount = this.applyLegendaryResilience(damageSource, amount);
			if (amount <= 0.0F) return false;
		}
		// Jericho absorbs 80% of energy damage; the absorbed part is passed on
		// once the hit lands.
		float jerichoAbsorbed = 0.0F;
		if (!this.level().isClientSide && this.definition == TitanDefinition.JERICHO
				&& isEnergyAttack(damageSource)) {
			// With 10 energy damage, 8 is absorbed and 2 applied; once the hit lands, Jericho
			// heals a quarter of the absorbed amount, 2.
			jerichoAbsorbed = amount * 0.8F;
			amount -= jerichoAbsorbed;
		}
		if (!this.level().isClientSide) {
			amount = LegendaryDamageRule.apply(this, damageSource, amount);
		}
		boolean hurt = super.hurt(damageSource, amount);
		if (hurt && !this.level().isClientSide && ControlFireDamage.isFire(damageSource)) {
			TitanControl.onFireDamage(this);
		}
		if (hurt && jerichoAbsorbed > 0.0F) {
			this.onJerichoAbsorbed(jerichoAbsorbed);
		}
		return hurt;
	}

	/**
	 * Reduces damage dealt by a titan other than this one that is not Legendary
	 * by the configured resilience fraction; other damage is unchanged.
	 */
	private float applyLegendaryResilience(DamageSource damageSource, float amount) {
		double fraction = PendragonConfig.RESILIENCE_FRACTION.get();
		if (fraction <= 0.0D || amount <= 0.0F) return amount;
		TitanEntity attacker = damageSource.getEntity() instanceof TitanEntity t ? t
				: damageSource.getDirectEntity() instanceof TitanEntity t2 ? t2 : null;
		if (attacker != null && attacker != this && !attacker.definition().isLegendary()) {
			// A resilience fraction of 0.3 leaves 70 percent, so 10 damage becomes 7.
			return (float) (amount * (1.0D - fraction));
		}
		return amount;
	}

	/**
	 * Dissolves the Ymir army, plays a lightning effect and deals an overwhelming
	 * amount of damage, ignoring the current invulnerability time.
	 */
	public boolean forceReturnByInteraction(DamageSource cause) {
		if (!(this.level() instanceof ServerLevel level) || this.isRecalling() || !this.isAlive()) {
			return false;
		}
		YmirArmy.dissolveAll(this);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY(0.6D), this.getZ(),
				80, this.getBbWidth() * 0.4D, this.getBbHeight() * 0.35D, this.getBbWidth() * 0.4D, 0.4D);
		level.sendParticles(ParticleTypes.FLASH, this.getX(), this.getY(0.6D), this.getZ(),
				1, 0.0D, 0.0D, 0.0D, 0.0D);
		level.playSound(null, this.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER,
				SoundSource.HOSTILE, 3.0F, 0.8F);
		level.playSound(null, this.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT,
				SoundSource.HOSTILE, 2.0F, 0.7F);
		// Clearing invulnerableTime keeps the recent-hit cooldown from reducing or ignoring the
		// lethal hit.
		this.invulnerableTime = 0;
		return super.hurt(cause, 1.0E6F);
	}

	public DependentSummons dependentSummons() { return this.dependentSummons; }
	public long ymirSummonReadyAt() { return this.ymirSummonReadyAt; }
	public void setYmirSummonReadyAt(long readyAt) { this.ymirSummonReadyAt = readyAt; }
	public boolean ymirSummonRequested() { return this.ymirSummonRequested; }
	public void clearYmirSummonRequest() { this.ymirSummonRequested = false; }

	/** Flags a summon request; only a Ymir that is not recalling accepts it. */
	public boolean requestYmirSummon() {
		if (this.definition == TitanDefinition.YMIR && !this.isRecalling()) {
			this.ymirSummonRequested = true;
			return true;
		}
		return false;
	}
	@Nullable public YmirCombatGoal ymirGoal() { return this.ymirGoal; }

	public boolean isDefeatRecall() { return this.entityData.get(DEFEAT_RECALL); }

    /**
     * Ymir's strike: a scaled attack (consuming any power empowerment), knockback, an optional upward
     * lift reduced by the target's knockback resistance, and crit/ice particles.
     */
    public boolean ymirStrike(LivingEntity target, double damage, double knockback, double lift) {
        if (definition != TitanDefinition.YMIR || TitanControl.maintaining(this) || isAlliedTitanTarget(target)) {
            return false;
        }
        double scaled = damage;
        if (isPowerEmpowered()) {
            scaled *= powerEmpowerMultiplier;
            powerEmpowerMultiplier = 0.0f;
            powerEmpowerTicks = 0;
        }
        if (!performScaledAttack(target, scaled)) {
            return false;
        }
        target.knockback(knockback, getX() - target.getX(), getZ() - target.getZ());
        if (lift > 0) {
            // Lift is scaled by one minus knockback resistance, never below zero: a lift of 0.6
            // against 0.5 resistance pushes 0.3. hurtMarked makes the server send the new velocity
            // to clients.
            target.push(0, lift * Math.max(0.0, 1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)), 0);
            target.hurtMarked = true;
        }
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.6), target.getZ(), 10, 0.5, 0.5, 0.5, 0.2);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                    target.getX(), target.getY(0.5), target.getZ(), 12, 0.4, 0.4, 0.4, 0.1);
        }
        return true;
    }

    /**
     * Ymir's footfalls: every {@link TitanStride#strideBlocks} of ground movement a step lands on
     * alternating feet, with block and snowflake particles and a low, heavy step sound.
     */
    private void tickYmir() {
        if (definition != TitanDefinition.YMIR || isRecalling()) {
            return;
        }
        if (!onGround() || getDeltaMovement().horizontalDistanceSqr() <= 0.00025) {
            return;
        }
        ymirStepDistance += Math.sqrt(getDeltaMovement().horizontalDistanceSqr());
        if (ymirStepDistance < TitanStride.strideBlocks(TitanDefinition.YMIR)) {
            return;
        }
        ymirStepDistance = 0.0;
        ymirStepLeft = !ymirStepLeft;
        // The feet sit 1.6 blocks to either side of the body along the body's side axis,
        // alternating each stride; steps count only while on the ground and moving.
        double rad = Math.toRadians(yBodyRot);
        double side = ymirStepLeft ? -1.6 : 1.6;
        double fx = getX() + Math.cos(rad) * side;
        double fz = getZ() + Math.sin(rad) * side;
        if (level() instanceof ServerLevel level) {
            // Dust from the block under the foot.
            BlockState under = level.getBlockState(BlockPos.containing(fx, getY() - 0.2, fz));
            if (!under.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under), fx, getY() + 0.1, fz,
                        10, 0.8, 0.05, 0.8, 0.05);
            }
            level.sendParticles(ParticleTypes.SNOWFLAKE, fx, getY() + 0.2, fz, 8, 0.7, 0.1, 0.7, 0.02);
        }
        playSound(SoundEvents.BASALT_STEP, 1.6f, 0.45f);
        playSound(SoundEvents.POWDER_SNOW_STEP, 1.0f, 0.5f);
    }

    /** Returns whether Brahe was interrupted since the last call, and clears the flag. */
    public boolean consumeBraheInterrupt() {
        boolean fired = braheInterrupted;
        braheInterrupted = false;
        return fired;
    }

    /** Flags an interrupt when a hit deals enough of the max health; titan attackers need less. */
    private void noteBraheHit(@Nullable LivingEntity attacker, float amount) {
        double threshold = attacker instanceof TitanEntity ? BraheTuning.INTERRUPT_TITAN_FRACTION : BraheTuning.INTERRUPT_HEALTH_FRACTION;
        // With 300 max health and a fraction of 0.1, for example, a hit of 30 or more interrupts.
        if (amount >= getMaxHealth() * threshold) {
            braheInterrupted = true;
        }
    }

    /** Whether Brahe keeps its current, nearby target instead of switching to the given entity. */
    private boolean braheKeepsTarget(@Nullable LivingEntity candidate) {
        if (definition != TitanDefinition.BRAHE) {
            return false;
        }
        LivingEntity current = getTarget();
        if (current == null || !current.isAlive() || current == candidate || candidate == null) {
            return false;
        }
        double reach = BraheTuning.COMMIT_DISTANCE;
        // Beyond the commit distance Brahe always switches to the new attacker.
        if (distanceToSqr(current) > reach * reach) {
            return false;
        }
        // A titan only takes precedence over a current target that is not itself a titan.
        return !(candidate instanceof TitanEntity) || current instanceof TitanEntity;
    }

    /** World position of Brahe's throwing hand, offset forward and to the side of the body. */
    public Vec3 braheHandPos() {
        double rad = Math.toRadians(yBodyRot);
        double side = 0.8;
        double forward = 1.5;
        return position().add(Math.cos(rad) * forward + -Math.sin(rad) * side,
                getBbHeight() * 0.65,
                Math.sin(rad) * forward + Math.cos(rad) * side);
    }

    /** Throws a cobblestone projectile from the hand toward a world point. */
    public void braheThrowRock(Vec3 aim) {
        if (!(level() instanceof ServerLevel level) || TitanControl.maintaining(this)
                || isVaporealActive()) {
            return;
        }
        Vec3 hand = braheHandPos();
        Vec3 dir = aim.subtract(hand);
        // An aim point at the hand itself throws nothing.
        if (dir.lengthSqr() < 1.0e-4) {
            return;
        }
        dir = dir.normalize();
        SpellProjectileEntity rock = ModEntities.SPELL_PROJECTILE.get().create(level);
        if (rock == null) {
            return;
        }
        rock.configure(this, SpellDefinition.BOLTFLARE);
        rock.setItem(new ItemStack(Blocks.COBBLESTONE.asItem()));
        rock.setDamageOverride((float) (effectiveBasicDamage() * BraheTuning.ROCK_DAMAGE));
        rock.setPos(hand.x, hand.y, hand.z);
        rock.shoot(dir.x, dir.y, dir.z, BraheTuning.ROCK_SPEED, BraheTuning.ROCK_INACCURACY);
        level.addFreshEntity(rock);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBBLESTONE.defaultBlockState()),
                hand.x, hand.y, hand.z, 18, 0.3, 0.3, 0.3, 0.08);
        playSound(SoundEvents.STONE_BREAK, 1.4f, 0.6f);
        playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.5f);
    }

    /** Brahe's damage multiplier per attack tier. */
    private double braheDamageMultiplier(int tier) {
        // Tier 1 is the smash, tier 2 the backhand, and any other tier the punch.
        return switch (tier) {
            case 1 -> BraheTuning.SMASH_DAMAGE;
            case 2 -> BraheTuning.BACKHAND_DAMAGE;
            default -> BraheTuning.PUNCH_DAMAGE;
        };
    }

    /**
     * Brahe's tiered melee strike: scaled damage and tier-dependent knockback on the target (tier 1
     * also lifts it), then a splash hitting other valid targets within 2.75 blocks for a share of
     * the damage. Allied titans are never hit.
     */
    public boolean braheStrike(LivingEntity target, int tier) {
        if (definition != TitanDefinition.BRAHE || TitanControl.maintaining(this)
                || isVaporealActive() || isAlliedTitanTarget(target)) {
            return false;
        }
        if (!(level() instanceof ServerLevel level)) {
            return false;
        }
        double base = braheDamageMultiplier(tier);
        if (isPowerEmpowered()) {
            base *= powerEmpowerMultiplier;
            powerEmpowerMultiplier = 0.0f;
            powerEmpowerTicks = 0;
        }
        if (!performScaledAttack(target, base)) {
            return false;
        }
        double knock = switch (tier) {
            case 1 -> BraheTuning.SMASH_KNOCKBACK;
            case 2 -> BraheTuning.BACKHAND_KNOCKBACK;
            default -> BraheTuning.PUNCH_KNOCKBACK;
        };
        target.knockback(knock, getX() - target.getX(), getZ() - target.getZ());
        if (tier == 1) {
            target.push(0, BraheTuning.SMASH_POP, 0);
            target.hurtMarked = true;
        }
        // Splash around the struck target.
        double rippleFrac = BraheTuning.CLEAVE_FRACTION;
        double radius = BraheTuning.CLEAVE_RADIUS;
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.4, 0);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(radius),
                e -> e != this && e != target && e.isAlive() && TitanControl.validCombatTarget(this, e)
                        && !isAlliedTitanTarget(e)
                        && e.distanceToSqr(at) <= radius * radius)) {
            performScaledAttack(victim, base * rippleFrac);
            victim.knockback(BraheTuning.CLEAVE_KNOCKBACK, getX() - victim.getX(), getZ() - victim.getZ());
        }
        braheImpactEffects(level, target, tier);
        return true;
    }

    /** Brahe's sweep: hits every valid target within reach that is not behind it. Allies untouched. */
    public boolean braheSweep(int tier) {
        if (!(level() instanceof ServerLevel level) || TitanControl.maintaining(this)
                || isVaporealActive()) {
            return false;
        }
        double rad = Math.toRadians(yBodyRot);
        Vec3 fwd = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        double reach = getBbWidth() * 0.5 + BraheTuning.REACH_BONUS + BraheTuning.BACKHAND_ARC_REACH_BONUS;
        boolean struck = false;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(reach, 2.0, reach),
                e -> e != this && e.isAlive() && TitanControl.validCombatTarget(this, e)
                        && !isAlliedTitanTarget(e))) {
            Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
            // Skips targets beyond reach plus half their width, and anything standing at the exact
            // centre.
            if (to.horizontalDistance() > reach + e.getBbWidth() * 0.5 || to.lengthSqr() < 1.0e-4) {
                continue;
            }
            // A dot product below -0.2 means more than about 101 degrees from forward, that is,
            // behind Brahe.
            if (fwd.dot(to.normalize()) < -0.2) {
                continue;
            }
            if (performScaledAttack(e, braheDamageMultiplier(tier))) {
                e.knockback(BraheTuning.BACKHAND_KNOCKBACK, getX() - e.getX(), getZ() - e.getZ());
                braheImpactEffects(level, e, tier);
                struck = true;
            }
        }
        return struck;
    }

    /** Brahe's single-target hit with explicit damage, knockback and upward push. */
    public boolean braheHit(LivingEntity target, double damage, double shove, double lift) {
        if (definition != TitanDefinition.BRAHE || TitanControl.maintaining(this)
                || isVaporealActive() || isAlliedTitanTarget(target)) {
            return false;
        }
        if (!(level() instanceof ServerLevel level)) {
            return false;
        }
        double scaled = damage;
        if (isPowerEmpowered()) {
            scaled *= powerEmpowerMultiplier;
            powerEmpowerMultiplier = 0.0f;
            powerEmpowerTicks = 0;
        }
        if (!performScaledAttack(target, scaled)) {
            return false;
        }
        if (shove > 0) {
            target.knockback(shove, getX() - target.getX(), getZ() - target.getZ());
        }
        if (lift > 0) {
            target.push(0, lift, 0);
            target.hurtMarked = true;
        }
        braheImpactEffects(level, target, 0);
        return true;
    }

    /**
     * Brahe's shockwave: every valid target in range takes damage and knockback that fall off
     * linearly to half at the rim. Returns the number of targets hit.
     */
    public int braheShockwave(Vec3 center, double radius, double damage, double knockUp, double knockOut) {
        if (!(level() instanceof ServerLevel level) || TitanControl.maintaining(this)
                || isVaporealActive()) {
            return 0;
        }
        int struck = 0;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius, 3.0, radius),
                t -> t != this && t.isAlive() && TitanControl.validCombatTarget(this, t)
                        && !isAlliedTitanTarget(t))) {
            // Distance is measured to the target's near edge. At radius 6, a target whose edge is
            // 3 blocks out gets 75 percent damage and knockback, and one at the rim gets 50
            // percent.
            double flat = target.position().subtract(center).horizontalDistance() - target.getBbWidth() * 0.5;
            if (flat > radius || Math.abs(target.getY() - center.y) > 3.0) {
                continue;
            }
            double falloff = 1.0 - 0.5 * Math.max(0.0, flat) / radius;
            if (!performScaledAttack(target, damage * falloff)) {
                continue;
            }
            Vec3 away = target.position().subtract(center).multiply(1, 0, 1);
            if (away.lengthSqr() < 1.0e-4) {
                away = new Vec3(1, 0, 0);
            }
            // Vanilla knockback pushes away from the given direction, so the negated offset throws
            // the target outward.
            target.knockback(knockOut * falloff, -away.x, -away.z);
            target.push(0, knockUp * falloff, 0);
            target.hurtMarked = true;
            struck++;
        }
        // Ring of particles from the block under the center.
        BlockState material = level.getBlockState(BlockPos.containing(center).below());
        if (material.isAir()) {
            material = Blocks.COBBLESTONE.defaultBlockState();
        }
        int rays = 28;
        for (int i = 0; i < rays; i++) {
            double a = 2.0 * Math.PI * i / rays;
            double dx = Math.cos(a), dz = Math.sin(a);
            for (double r = 1.0; r <= radius; r += 1.5) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, material),
                        center.x + dx * r, center.y + 0.1, center.z + dz * r, 2, 0.2, 0.1, 0.2, 0.15);
            }
            level.sendParticles(ParticleTypes.WITCH, center.x + dx * radius * 0.7, center.y + 0.4,
                    center.z + dz * radius * 0.7, 1, 0.1, 0.2, 0.1, 0.02);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 0.4, center.z, 3, 0.8, 0.2, 0.8, 0.0);
        level.sendParticles(ParticleTypes.CLOUD, center.x, center.y + 0.2, center.z, 30, radius * 0.4, 0.1, radius * 0.4, 0.08);
        playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.3f, 0.55f);
        playSound(SoundEvents.ANVIL_LAND, 1.2f, 0.45f);
        return struck;
    }

    /**
     * Brahe's arrival: faces the given entity's horizontal look direction (or its own), moves forward,
     * starts the arrival action and plays particles and a roar.
     */
    public void braheArrive(@Nullable LivingEntity summoner) {
        if (definition != TitanDefinition.BRAHE || !(level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 forward = summoner != null
                ? summoner.getLookAngle().multiply(1, 0, 1)
                : getLookAngle().multiply(1, 0, 1);
        if (forward.lengthSqr() < 1.0e-4) {
            forward = new Vec3(0, 0, 1);
        }
        forward = forward.normalize();
        float face = (float) (Mth.atan2(-forward.x, forward.z) * (180.0 / Math.PI));
        setYRot(face);
        setYBodyRot(face);
        setYHeadRot(face);
        // A short forward lunge. hurtMarked sends the new velocity, and tick ends the arrival
        // action after 20 ticks.
        setDeltaMovement(forward.scale(0.9).add(0, 0.05, 0));
        hurtMarked = true;
        setTitanAction(TitanAction.BRAHE_ARRIVE);
        braheArriveTicks = 20;
        level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 0.3, getZ(), 40, 1.2, 0.2, 1.2, 0.05);
        level.sendParticles(ParticleTypes.WITCH, getX(), getY() + 2.0, getZ(), 40, 1.5, 1.5, 1.5, 0.1);
        playSound(SoundEvents.RAVAGER_ROAR, 1.2f, 0.6f);
    }

    public boolean braheArriving() {
        return braheArriveTicks > 0;
    }

    /** Shared impact particles and sounds for Brahe's hits; tier 1 is heavier. Cosmetic only. */
    private void braheImpactEffects(ServerLevel level, LivingEntity at, int tier) {
        BlockState material = level.getBlockState(at.blockPosition().below());
        if (material.isAir()) {
            material = Blocks.COBBLESTONE.defaultBlockState();
        }
        double cx = at.getX(), y = at.getY(0.1), cz = at.getZ();
        boolean heavy = tier == 1;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, material),
                cx, y, cz, heavy ? 38 : 20, 0.9, 0.15, 0.9, 0.12);
        level.sendParticles(ParticleTypes.CRIT, cx, at.getY(0.6), cz, heavy ? 14 : 10, 0.5, 0.5, 0.5, 0.2);
        if (heavy) {
            level.sendParticles(ParticleTypes.POOF, cx, y, cz, 12, 1.1, 0.1, 1.1, 0.05);
        }
        playSound(heavy ? SoundEvents.ANVIL_LAND : SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                heavy ? 1.1f : 1.3f, heavy ? 0.5f : 0.45f);
        playSound(SoundEvents.GENERIC_BIG_FALL, 1.0f, 0.55f);
    }

    /**
     * Sabriel's parry: a configurable chance to deflect a direct hit from a living attacker within
     * the frontal arc. Bypass-invulnerability and bypass-armor damage is never parried. A successful
     * parry starts the cooldown, targets the attacker and arms the riposte.
     */
    private boolean trySabrielParry(DamageSource source) {
        // The cooldown is counted down here, once for each hit that reaches this check, not once
        // per tick.
        if (sabrielParryCooldown > 0) {
            sabrielParryCooldown--;
            return false;
        }
        if (isRecalling() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            return false;
        }
        // Only hits where the attacker is both the direct and the causing entity can be parried,
        // so projectiles are not.
        if (!(source.getDirectEntity() instanceof LivingEntity attacker) || source.getEntity() != attacker) {
            return false;
        }
        // The attacker must be within the frontal arc.
        Vec3 toward = attacker.position().subtract(position());
        Vec3 flatToward = new Vec3(toward.x, 0, toward.z);
        if (flatToward.lengthSqr() < 1.0e-4) {
            return false;
        }
        Vec3 look = getLookAngle();
        Vec3 flatLook = new Vec3(look.x, 0, look.z);
        if (flatLook.lengthSqr() < 1.0e-4) {
            return false;
        }
        double arcDegrees = SabrielConfig.PARRY_ARC_DEGREES.get();
        // Arc test: with a 120-degree arc the attacker must be within 60 degrees of the look
        // direction, a dot product of at least 0.5.
        if (flatLook.normalize().dot(flatToward.normalize()) < Math.cos(Math.toRadians(arcDegrees * 0.5))) {
            return false;
        }
        if (getRandom().nextDouble() >= SabrielConfig.PARRY_CHANCE.get()) {
            return false;
        }
        sabrielParryCooldown = SabrielConfig.PARRY_COOLDOWN.get();
        sabrielRiposteTarget = attacker;
        setTarget(attacker);
        playSound(SoundEvents.ANVIL_LAND, 0.55f, 2.0f);
        playSound(SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.9f, 1.6f);
        if (level() instanceof ServerLevel level) {
            Vec3 spark = position().add(flatLook.normalize().scale(0.8)).add(0, getBbHeight() * 0.6, 0);
            level.sendParticles(ParticleTypes.CRIT, spark.x, spark.y, spark.z, 12, 0.18, 0.18, 0.18, 0.25);
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, spark.x, spark.y, spark.z, 8, 0.15, 0.15, 0.15, 0.1);
        }
        return true;
    }

    /** Returns the pending riposte target, if any, and clears it. */
    @Nullable
    public LivingEntity consumeSabrielRiposteTarget() {
        LivingEntity target = sabrielRiposteTarget;
        sabrielRiposteTarget = null;
        return target;
    }

    /** Ymir cannot freeze. */
    @Override
    public boolean canFreeze() {
        return definition != TitanDefinition.YMIR && super.canFreeze();
    }

    /** Ymir speaks with a low, slightly varied pitch. */
    @Override
    public float getVoicePitch() {
        if (definition == TitanDefinition.YMIR) {
            return 0.45f + random.nextFloat() * 0.1f;
        }
        return super.getVoicePitch();
    }

    /** Sabriel is immune to slowness, weakness and mining fatigue. */
    @Override
    public boolean canBeAffected(MobEffectInstance instance) {
        if (definition == TitanDefinition.SABRIEL && (instance.is(MobEffects.MOVEMENT_SLOWDOWN)
                || instance.is(MobEffects.WEAKNESS) || instance.is(MobEffects.DIG_SLOWDOWN))) {
            return false;
        }
        return super.canBeAffected(instance);
    }

    /**
     * Sabriel's damage reduction, with a last stand on a cooldown: a hit that would kill her leaves
     * her at one health instead.
     */
    private float applyUnaffectedByInjury(DamageSource source, float amount) {
        if (sabrielLastStandCooldown > 0) {
            sabrielLastStandCooldown--;
        }
        if (amount <= 0 || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return amount;
        }
        // With a reduction of 0.3, 50 damage against 20 health becomes 35. That would kill, so
        // when the last stand is ready it becomes 19, leaving 1 health, and the stand cooldown
        // starts. A stand cooldown of 0 in the config disables the last stand.
        float reduced = amount * (float) (1.0 - SabrielConfig.INJURY_DAMAGE_REDUCTION.get());
        int standTicks = SabrielConfig.INJURY_STAND_COOLDOWN.get();
        float remaining = getHealth() - reduced;
        if (standTicks > 0 && remaining <= 0.0f && sabrielLastStandCooldown <= 0 && getHealth() > 1.0f) {
            sabrielLastStandCooldown = standTicks;
            reduced = Math.max(0.0f, getHealth() - 1.0f);
            playSound(SoundEvents.ANVIL_LAND, 0.7f, 1.9f);
            playSound(SoundEvents.PLAYER_ATTACK_NODAMAGE, 1.2f, 0.7f);
            if (level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.ENCHANTED_HIT, getX(), getY(0.6), getZ(), 26, 0.4, 0.6, 0.4, 0.25);
            }
        }
        return reduced;
    }

    /** Whether the damage counts as an energy attack: magic-type damage or a titan's ranged attack. */
    private static boolean isEnergyAttack(DamageSource source) {
        if (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.is(DamageTypes.SONIC_BOOM) || source.is(DamageTypes.DRAGON_BREATH)) {
            return true;
        }
        // A titan's projectile entity counts when its own current action is RANGED.
        return source.getDirectEntity() instanceof TitanEntity titan
                && titan.titanAction() == TitanAction.RANGED;
    }

    private void onJerichoAbsorbed(float healAmount) {
        heal(healAmount * 0.25F);
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.ENCHANT, getX(), getY(0.55D), getZ(),
                    24, 0.6D, 0.8D, 0.6D, 0.6D);
            server.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, getX(), getY(0.55D), getZ(),
                    6, 0.4D, 0.5D, 0.4D, 0.02D);
        }
        playSound(SoundEvents.BEACON_POWER_SELECT, 0.8F, 1.7F);
    }

    /**
     * Grants the attacker a 100-tick priority, records it as the last hurt-by mob, targets it
     * directly through the vanilla setter, and drops the path so the chase replans.
     */
    private void retargetToLatestAttacker(LivingEntity attacker) {
        latestAttackerTarget = attacker;
        latestAttackerPriorityTicks = 100;
        setLastHurtByMob(attacker);
        applyingLatestAttackerTarget = true;
        super.setTarget(attacker);
        applyingLatestAttackerTarget = false;
        getNavigation().stop();
    }

    /**
     * Each tick, a priority attacker that is no longer valid is cleared; otherwise it is
     * re-applied as target while priority ticks remain and forgotten once they run out.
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

    /**
     * inOwnAi is reset in finally, so an exception in the AI cannot leave setTarget thinking it is
     * still inside aiStep.
     */
    @Override
    public void aiStep() {
        inOwnAi = true;
        try {
            super.aiStep();
        } finally {
            inOwnAi = false;
        }
    }

    /**
     * Every condition under which a fight may not be given up: both alive in the same level; no
     * recall, maintaining, harness, lair-guardian or scout state; a valid, non-allied target that
     * is not the combat owner, not a recalling or invisible titan and not a titan with the same
     * owner; within 48 blocks (2304 squared) and in line of sight.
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

    /**
     * -1000 keeps a fresh titan outside the 60-tick re-engage window.
     */
    private int lastInFightTick = -1000;

    /**
     * For 60 ticks after the last tick with a target, every 5 ticks, it looks within 24 blocks for
     * the nearest entity still involved in the fight: one targeting this titan, its owner or an
     * ally, one that hurt this titan within 200 ticks, or one that hurt or was hurt by the owner,
     * provided mustKeepFighting accepts it.
     */
    private void tickFightContinuation() {
        if (getTarget() != null) {
            lastInFightTick = tickCount;
            return;
        }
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

    /**
     * Guards in order: goal code inside aiStep may not clear a target that mustKeepFighting still
     * holds; a sleeping or hidden wild lair guardian takes none; a harnessed Kipperin always
     * clears; hero-alliance allies clear all combat intent; maintaining control clears; a
     * controlled titan rejects invalid targets; and during the latest-attacker window any other
     * target is ignored.
     */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        if (target == null && inOwnAi && !level().isClientSide && mustKeepFighting(getTarget())) {
            return;
        }
        if (target != null && isLairGuardian() && isWild() && (!isLairAwake() || isLairHidden())) {
            return;
        }
        if (target != null && isKipperinHarnessed()) {
            super.setTarget(null);
            return;
        }
        if (!TitanControl.controlled(this) && target != null
                && SeekerNpcEntity.areHeroAllianceAllies(this, target)) {
            clearCombatIntent();
            return;
        }
        if (TitanControl.maintaining(this)) {
            super.setTarget(null);
            return;
        }
        if (TitanControl.controlled(this) && target != null
                && !TitanControl.validCombatTarget(this, target)) {
            return;
        }
        if (!applyingLatestAttackerTarget
                && latestAttackerPriorityTicks > 0
                && latestAttackerTarget != null
                && isValidLatestAttacker(latestAttackerTarget)
                && target != latestAttackerTarget) {
            return;
        }
        super.setTarget(target);
    }

    /**
     * A recalling titan takes no damage at all. Ymir ignores freezing, flyers ignore falls, and a
     * titan riding its owner ignores suffocation and falls.
     */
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
        UUID own = getCombatOwnerUUID();
        // Damage caused by the titan's own combat owner never hurts it.
        if (attacker != null && own != null && own.equals(attacker.getUUID())) return true;
        return super.isInvulnerableTo(source);
    }

    /**
     * Checks run from the strongest rule down: the nullifier's answer while controlled, dependent
     * summons by their parent, control rules, hero alliance, Avalon membership and unangered
     * willblade holders, faction friendship, companion NPCs, the owner and same-owner titans, and
     * finally anything the owner is allied to.
     */
    @Override
    public boolean isAlliedTo(Entity other) {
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
            // The parent-versus-other check stops a summon that is its own parent from recursing
            // forever.
            if (parent != null && parent != other) {
                return isAlliedTo(parent);
            }
        }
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

    /**
     * Lower numbers take precedence. The wild-only attack goal checks wildness twice, in its
     * filter and in canUse, so tamed titans never run it. Lair guardians only pick targets inside
     * the lair, and Avalon guardians spare willblade holders they are not angry at.
     */
    @Override
    protected void registerGoals() {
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
                return TitanEntity.this.isWild() && super.canUse();
            }
        });
        targetSelector.addGoal(5, new NearestAttackableTargetGoal<>(this, Monster.class, true));

        targetSelector.addGoal(5, new NearestAttackableTargetGoal<EnderDragon>(this, EnderDragon.class, false));
    }

    /**
     * Defaults that applyDefinitionAttributes later replaces with definition and kind-specific
     * values.
     */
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

    /**
     * Server cleanup comes first. The first death sets the defeat flag, awards XP and notifies
     * bonding once, guarded by returning, and if TitanService handles a forced return, the vanilla
     * death is skipped. An unowned wild lair guardian stops castle music for players near its zone
     * and starts the treasure trail when a treasure position is stored.
     */
    @Override
    public void die(DamageSource source) {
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
        // The isRemoved check keeps a titan already removed by the forced-return path from
        // starting the trail.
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

    /**
     * Ymir's footfalls come from tickYmir and the Conquistador is silent; Medusa and Mindrone use
     * quieter custom steps.
     */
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

    /**
     * Ordinals are synced as ints, so client and server must use the same order; titanAction maps
     * unknown ordinals to IDLE.
     */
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
}
