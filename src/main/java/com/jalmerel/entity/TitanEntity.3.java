package com.jalmerel.entity;
import com.jalmerel.entity.ai.MindroneCombatGoal;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.seeker.SeekerProgression;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanStride;
import com.jalmerel.titan.guardian.GuardianBrain;
import com.jalmerel.titan.guardian.GuardianRuntime;
import com.jalmerel.titan.guardian.GuardianSettings;
import com.jalmerel.titan.mindrone.MindroneMove;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class TitanEntity extends TamableAnimal implements GeoEntity, PlayerRideableJumping {
    private static final EntityDataAccessor<Boolean> MAINTAINING_CONTROL = SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.BOOLEAN);
    private static final RawAnimation KIPPERIN_IDLE = RawAnimation.begin().thenLoop("animation.kipperin.idle");
    private static final RawAnimation KIPPERIN_FLY = RawAnimation.begin().thenLoop("animation.kipperin.fly");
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
    private static final EntityDataAccessor<Boolean> RECALLING = SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Byte> PIED_PIPE_STATE = SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> POWERBONDED = SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> RECALL_START_TICK = SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FREELANCER_ACTION = SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_START_TICK = SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> GAREON_LIMITED_INVISIBILITY = SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.BOOLEAN);

    private PlayState selectNativeAnimation(AnimationState<TitanEntity> event) {
        // While recalling, every form falls back to its idle choice regardless of the synced
        // action, so no attack clip plays during recall.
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
                // A new action start tick means a new swing even if the action is unchanged, so
                // the controller is reset to replay a non-looping clip from its first frame;
                // without it, repeated identical attacks would show no animation.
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
            // The attack clip takes priority over flight, and flight takes priority over walking;
            // flight is detected only by gravity being off.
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
            // An Araknos that is neither acting nor moving stops its controller rather than
            // looping an idle clip.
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
                // Same rule as Jericho: a changed action start tick restarts the clip so
                // back-to-back uses of the same Anubian move each play from the start.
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
            controller.setAnimationSpeed(switch (action) {
                case MELEE, LINDORM_TAIL -> 1.5D;
                case LINDORM_ROLL, LINDORM_UNCURL -> 2.0D;
                // The curl clip plays at five times normal speed, roll and uncurl at double speed,
                // and the melee and tail attacks at 1.5 times.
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
        if (definition == TitanDefinition.KIPPERIN) {
            if (isKipperinHarnessed()) return event.setAndContinue(KIPPERIN_HARNESS);
            if (action == TitanAction.KIPPERIN_GRAB) return event.setAndContinue(KIPPERIN_GRAB_HOSTILE);
            if (action == TitanAction.KIPPERIN_CARRY || isVehicle()) return event.setAndContinue(KIPPERIN_HOLD_IDLE);
            // Kipperin shows its flying loop on any small horizontal drift or on a vertical speed
            // above 0.04, not only when navigation reports motion.
            return event.setAndContinue(event.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 0.0001D || Math.abs(getDeltaMovement().y) > 0.04D ? KIPPERIN_FLY : KIPPERIN_IDLE);
        }
        return PlayState.STOP;
    }
    private final TitanDefinition definition;
    private final AnimatableInstanceCache geckoAnimationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Integer.MIN_VALUE differs from any synced start tick, which is defined as 0, so the first
     * Jericho action always forces a reset.
     */
    private int jerichoAnimatedActionStart = Integer.MIN_VALUE;
    private int anubianAnimatedActionStart = Integer.MIN_VALUE;

    public AnimatableInstanceCache getAnimatableInstanceCache() { return geckoAnimationCache; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MAINTAINING_CONTROL, false);
        builder.define(RECALLING, false);
        builder.define(PIED_PIPE_STATE, (byte) 0);
        builder.define(RECALL_START_TICK, 0);
        // The action is synced as the enum ordinal, so reordering TitanAction changes what stored
        // and synced values mean.
        builder.define(FREELANCER_ACTION, TitanAction.IDLE.ordinal());
        builder.define(ACTION_START_TICK, 0);
        // Limited invisibility is on by default, unlike the other flags.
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

    public void setMindroneMove(MindroneMove move) {
        // Only the Mindrone form uses these moves; other forms ignore the call.
        if (definition != TitanDefinition.MINDRONE) return;
        entityData.set(MINDRONE_MOVE, move.ordinal());
        // Every move except GROUND turns off gravity, and fall distance is cleared so switching
        // back to the ground does not deal stored fall damage.
        setNoGravity(move != MindroneMove.GROUND);
        getNavigation().stop();
        fallDistance = 0.0F;
    }

    public boolean isMindroneScout() { return entityData.get(MINDRONE_SCOUT); }

    public void setMindroneScout(boolean scout) { if (definition == TitanDefinition.MINDRONE) entityData.set(MINDRONE_SCOUT, scout); }

    @Override
    public float getViewYRot(float partialTick) {
        // The Mindrone reports its head yaw as its view direction, interpolated between the
        // previous and current head rotation.
        return definition == TitanDefinition.MINDRONE
                ? Mth.rotLerp(partialTick, yHeadRotO, yHeadRot)
                : super.getViewYRot(partialTick);
    }

    public boolean isPowerbonded() { return entityData.get(POWERBONDED); }

    /**
     * Current health is kept as a fraction of max health across the change, so toggling the
     * powerbond neither heals nor hurts in relative terms. For example, 30 of 60 health becomes 40
     * of 80 after the max rises.
     */
    public void setPowerbonded(boolean powerbonded) {
        entityData.set(POWERBONDED, powerbonded);
        // A non-positive max health would divide by zero, so the fraction falls back to full
        // health.
        float percent = getMaxHealth() <= 0.0F ? 1.0F : getHealth() / getMaxHealth();
        // The health, damage and armor powerbond modifiers are removed in both directions and none
        // are re-added here; the powerbond values reach these stats only through the base values
        // set in applyFormBase.
        for (Object[] modifier : new Object[][]{{Attributes.MAX_HEALTH, POWERBOND_HEALTH}, {Attributes.ATTACK_DAMAGE, POWERBOND_DAMAGE}, {Attributes.ARMOR, POWERBOND_ARMOR}}) {
            var instance = getAttribute((Holder<net.minecraft.world.entity.ai.attributes.Attribute>) modifier[0]);
            if (instance != null) instance.removeModifier((ResourceLocation) modifier[1]);
        }
        var scale = getAttribute(Attributes.SCALE);
        if (scale != null) {
            scale.removeModifier(POWERBOND_SCALE);
            // ADD_MULTIPLIED_TOTAL with 0.08 scales the final size by 1.08, so a titan of scale
            // 1.0 becomes 1.08. The scale modifier is removed first so repeated calls never stack
            // it.
            if (powerbonded) scale.addPermanentModifier(new AttributeModifier(POWERBOND_SCALE, 0.08D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        applyFormBase();
        // At least 1 health is kept so a low fraction cannot leave the titan at zero health.
        setHealth(Math.max(1.0F, getMaxHealth() * percent));
    }

    protected void applyFormBase() {
        // The definition is final, but this can run while the superclass constructor is still
        // executing, before it is assigned; the null check skips that case.
        if (definition == null) return;
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(effectiveMaxHealth());
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(effectiveBasicDamage());
    }

    public int effectiveAttack() { return isPowerbonded() ? definition.powerbondAttack() : definition.attack(); }
    public int effectiveDefense() { return isPowerbonded() ? definition.powerbondDefense() : definition.defense(); }
    /**
     * Damage is five points per attack stat, so an attack of 4 gives a base damage of 20.
     */
    public float effectiveBasicDamage() { return effectiveAttack() * 5.0F; }
    public float effectiveMaxHealth() { return SeekerProgression.titanMaxHealth(effectiveDefense()); }
    public boolean isCommandSummoned() { return commandSummoned; }

    /**
     * Binds the titan to a player. It takes the player's current recall epoch, while the NPC, wild
     * and guardian setups reset it to 0. Player titans are not made persistent, unlike the other
     * setups.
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
     * Order matters: definition attributes are applied first, then the powerbond, then the
     * guardian fortification and mobility, and health is filled last so the guardian starts at the
     * final maximum.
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
        // The settings are copied so later changes to the caller's object do not alter this
        // guardian without going through updateGuardianSettings.
        guardianSettings = settings.copy();
        applyDefinitionAttributes();
        if (powerbonded) setPowerbonded(true);
        applyGuardianFortification();
        applyGuardianMobility();
        setHealth(getMaxHealth());
    }

    /**
     * Starts from the wild setup, so a story guardian has no owner and is not tame, and is then
     * anchored like any guardian.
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
     * Fortification and mobility are re-applied, but health is not refilled.
     */
    public void updateGuardianSettings(GuardianSettings settings) {
        guardianSettings = settings.copy();
        applyGuardianFortification();
        applyGuardianMobility();
    }

    private void tickGuardianLeash() {
        if (guardianAnchor != null) GuardianBrain.tick(this);
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        // A guardian with an anchor never changes dimension, because its anchor is a position in
        // its current world.
        return guardianAnchor == null && super.canChangeDimensions(from, to);
    }

    public static final String LAIR_GUARDIAN_TAG = "huntik.lair_guardian";
    public static final String LAIR_KEY = "huntik.lair";
    public static final String LAIR_HOME_KEY = "huntik.lair_home";
    public static final String LAIR_TRAIL_KEY = "huntik.lair_trail";
    public static final String LAIR_TREASURE_KEY = "huntik.lair_treasure";
    private static final double LAIR_MARGIN = 3.0D;
    public static final String AVALON_HALL_KEY = "huntik.avalon_hall";
    private boolean restingOnGround;
    private boolean restDescending;
    private static final double FLIGHT_ACCELERATION = 0.22D;
}
