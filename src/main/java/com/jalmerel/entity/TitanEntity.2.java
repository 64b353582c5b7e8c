package com.jalmerel.entity;

import com.jalmerel.entity.ai.AntedeluvianCombatGoal;
import com.jalmerel.entity.ai.AnubianCombatGoal;
import com.jalmerel.entity.ai.AraknosCombatGoal;
import com.jalmerel.entity.ai.BraheCombatGoal;
import com.jalmerel.entity.ai.DendrasCombatGoal;
import com.jalmerel.entity.ai.EnforcerCombatGoal;
import com.jalmerel.entity.ai.EnforcerTitanTargetGoal;
import com.jalmerel.entity.ai.FlyingFollowOwnerGoal;
import com.jalmerel.entity.ai.FlyingRestGoal;
import com.jalmerel.entity.ai.FreelancerCombatGoal;
import com.jalmerel.entity.ai.GuardianHomeGoal;
import com.jalmerel.entity.ai.GuardianTargetGoal;
import com.jalmerel.entity.ai.IcarusCombatGoal;
import com.jalmerel.entity.ai.JerichoCombatGoal;
import com.jalmerel.entity.ai.MindroneCombatGoal;
import com.jalmerel.entity.ai.PendragonCombatGoal;
import com.jalmerel.entity.ai.SabrielCombatGoal;
import com.jalmerel.entity.ai.SabrielGuardTargetGoal;
import com.jalmerel.entity.ai.TitanCombatGoal;
import com.jalmerel.entity.ai.TitanFlightMoveControl;
import com.jalmerel.entity.ai.WalkingFollowOwnerGoal;
import com.jalmerel.entity.ai.YmirCombatGoal;
import com.jalmerel.titan.PendragonConfig;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanStride;
import com.jalmerel.titan.mindrone.MindroneMove;
import com.jalmerel.titan.ymir.YmirMoveControl;

import javax.annotation.Nullable;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public class TitanEntity extends TamableAnimal implements GeoEntity, PlayerRideableJumping {
    private static final EntityDataAccessor<Boolean> MAINTAINING_CONTROL = SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.BOOLEAN);

    public enum FreelancerAction { IDLE, LANCE_THRUST, SHIELD_DEFENSE, CHARGE }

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

    private static final EntityDataAccessor<Boolean> DEFEAT_RECALL = SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.BOOLEAN);
    private static final RawAnimation YMIR_IDLE = RawAnimation.begin().thenLoop("animation.ymir.idle");
    private static final RawAnimation YMIR_WALK = RawAnimation.begin().thenLoop("animation.ymir.walk");
    private static final RawAnimation YMIR_ATTACK = RawAnimation.begin().thenPlay("animation.ymir.attack");
    private static final RawAnimation YMIR_STOMP = RawAnimation.begin().thenPlay("animation.ymir.stomp");

    private final TitanDefinition definition;
    @Nullable private YmirCombatGoal ymirGoal;
    private int ymirAnimatedActionStart = Integer.MIN_VALUE;
    private MeleeAttackGoal defaultMeleeGoal;
    private WalkingFollowOwnerGoal defaultFollowOwnerGoal;

    public TitanEntity(EntityType<? extends TitanEntity> type, Level level, TitanDefinition definition) {
        super(type, level);
        this.definition = definition;
        // The constructor runs after super(), so this field is still null when removed here; the
        // base goal list is left as built.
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
            // The goal is kept in a field so animation and other code can reach the Ymir combat
            // state.
            goalSelector.addGoal(2, ymirGoal = new YmirCombatGoal(this));
            // Retargeting uses a fixed 32-block range and is gated by the combat goal, so a target
            // is not switched mid-action.
            targetSelector.addGoal(0, new EnforcerTitanTargetGoal(this, () -> 32.0D, () -> YmirCombatGoal.mayRetarget(this)));
            moveControl = new YmirMoveControl(this);
        } else if (definition != TitanDefinition.GREMLOW && definition != TitanDefinition.ADAMASTOR
                && definition != TitanDefinition.BEHEMOTH && definition != TitanDefinition.BASELAIRD
                && !CanonTitanEntity.handles(definition)) {
            if (definition == TitanDefinition.BRAHE) {
                goalSelector.addGoal(2, new BraheCombatGoal(this));
                targetSelector.addGoal(0, new EnforcerTitanTargetGoal(this, () -> 32.0D, () -> BraheCombatGoal.mayRetarget(this)));
            } else goalSelector.addGoal(2, new TitanCombatGoal(this));
        }
        // Pendragon is excluded because its branch already replaced the walking follow goal with
        // its own combat goal; flying titans otherwise swap in flight movement, flight navigation
        // and no gravity together.
        if (definition.isFlying() && definition != TitanDefinition.PENDRAGON) {
            goalSelector.removeGoal(defaultFollowOwnerGoal);
            goalSelector.addGoal(3, new FlyingFollowOwnerGoal(this));
            goalSelector.addGoal(2, new FlyingRestGoal(this));
            moveControl = new TitanFlightMoveControl(this);
            navigation = new FlyingPathNavigation(this, level);
            setNoGravity(true);
        } else if (moveControl.getClass() == MoveControl.class) moveControl = groundMoveControl();
        // Every titan starts tamed and persistent, so it is never despawned with natural mobs.
        setTame(true, false);
        setPersistenceRequired();
        setInvulnerable(false);
        // Home and guardian targeting are added last and apply to every titan, whatever branch ran
        // above.
        goalSelector.addGoal(1, new GuardianHomeGoal(this));
        targetSelector.addGoal(0, new GuardianTargetGoal(this));
    }

    public TitanDefinition definition() { return definition; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        if (definition == TitanDefinition.BRAHE) {
            AnimationController controller = new AnimationController(this, "brahe", 0, this::selectBraheAnimation);
            // Walk and run clips follow the stride rate while moving without an action.
            controller.setAnimationSpeedHandler(entity -> {
                // Stride scaling applies only while idle and moving; any action plays at normal
                // speed.
                boolean horizontal = entity.titanAction() == TitanAction.IDLE
                        && entity.clientGroundSpeed() > 0.01D;
                // Sprinting uses a longer reference stride (2.4) than walking (1.6), so the run
                // clip cycles slower per block than the walk clip.
                if (horizontal && entity.isSprinting()) return TitanStride.walkRate(entity, 2.4D);
                return horizontal ? TitanStride.walkRate(entity, 1.6D) : 1.0D;
            });
            registrar.add(controller);
        }
        else if (definition == TitanDefinition.PENDRAGON || definition == TitanDefinition.JERICHO || definition == TitanDefinition.ENFORCER) registrar.add(new AnimationController(this, definition.id(), 0, this::selectNativeAnimation));
        else if (definition == TitanDefinition.YMIR) {
            // A 4-tick transition blends Ymir's clips; Brahe and Dendras switch instantly with 0.
            AnimationController controller = new AnimationController(this, "ymir", 4, this::selectYmirAnimation);
            controller.setAnimationSpeedHandler(entity -> {
                TitanAction action = entity.titanAction();
                // Melee and slam play 25% faster, so a clip is about 0.8 of its authored length.
                if (action == TitanAction.MELEE || action == TitanAction.SLAM) return 1.25D;
                return action == TitanAction.IDLE && entity.clientGroundSpeed() > 0.01D
                        ? TitanStride.walkRate(entity, 2.0D) : 1.0D;
            });
            registrar.add(controller);
        } else if (definition == TitanDefinition.DENDRAS) registrar.add(new AnimationController(this, "dendras", 0, this::selectDendrasAnimation));
        else if (definition == TitanDefinition.MINDRONE) registrar.add(new AnimationController(this, "mindrone", 3, this::selectMindroneAnimation));
        else registrar.add(new AnimationController(this, "native_titan", 3, this::selectNativeAnimation));
    }

    private PlayState selectBraheAnimation(AnimationState<TitanEntity> state) {
        // While recalling, any action is ignored so the titan falls back to idle or walk.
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
        // Movement is also read from the velocity, since the animation state can report not moving
        // while the entity still drifts; 1.0E-4 squared is about 0.01 blocks per tick.
        return state.setAndContinue(state.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 1.0E-4 ? (isSprinting() ? BRAHE_RUN : BRAHE_WALK) : BRAHE_IDLE);
    }

    private PlayState selectYmirAnimation(AnimationState<TitanEntity> state) {
        if (isRecalling() || isDeadOrDying()) {
            // Both paths give the idle clip, so recall and death look the same here.
            if (!entityData.get(DEFEAT_RECALL) && !isDeadOrDying()) return state.setAndContinue(YMIR_IDLE);
            return state.setAndContinue(YMIR_IDLE);
        }
        TitanAction action = titanAction();
        if (action == TitanAction.YMIR_SUMMON_ALLIES || action == TitanAction.SLAM || action == TitanAction.MELEE) {
            // The action start tick identifies one use of an action; a new value restarts the clip
            // even when the same action repeats back to back.
            if (actionStartTick() != ymirAnimatedActionStart) {
                ymirAnimatedActionStart = actionStartTick();
                state.getController().forceAnimationReset();
            }
            return state.setAndContinue(action == TitanAction.MELEE ? YMIR_ATTACK : YMIR_STOMP);
        }
        return state.setAndContinue(state.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 1.0E-4 ? YMIR_WALK : YMIR_IDLE);
    }

    private PlayState selectDendrasAnimation(AnimationState<TitanEntity> state) {
        // While maintaining control Dendras shows only idle, over any action.
        if (entityData.get(MAINTAINING_CONTROL)) return state.setAndContinue(DENDRAS_IDLE);
        TitanAction action = isRecalling() ? TitanAction.IDLE : titanAction();
        if (action == TitanAction.RANGED || action == TitanAction.DENDRAS_ICE) return state.setAndContinue(action == TitanAction.DENDRAS_ICE ? DENDRAS_TWIN_CROSS : DENDRAS_CRIMSON_LASH);
        // For the first 48 ticks after spawn the summon clip plays unless recalling or attacking.
        if (!isRecalling() && tickCount < 48) return state.setAndContinue(DENDRAS_SUMMON);
        return state.setAndContinue(state.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 1.0E-4 ? DENDRAS_WALK : DENDRAS_IDLE);
    }

    private static RawAnimation mindroneLoop(String name) { return RawAnimation.begin().thenLoop("animation.mindrone." + name); }

    private MindroneMove mindroneLastMove = MindroneMove.GROUND;
    private int mindroneTransitionUntil = Integer.MIN_VALUE;
    private String mindroneTransitionClip = "land";
    private int mindroneAnimatedActionStart = Integer.MIN_VALUE;
    private int mindroneActionClientTick;

    public int mindroneActionClientTick() { return mindroneActionClientTick; }

    private PlayState selectMindroneAnimation(AnimationState<TitanEntity> state) {
        MindroneMove move = mindroneMove();
        if (move != mindroneLastMove) {
            // The landing clip is chosen from the move just left: leaving a wall gives
            // wall_detach, anything else gives land, and it shows for 10 ticks.
            if (move == MindroneMove.GROUND) { mindroneTransitionClip = mindroneLastMove.onWall() ? "wall_detach" : "land"; mindroneTransitionUntil = tickCount + 10; }
            mindroneLastMove = move;
        }
        if (isRecalling()) return state.setAndContinue(mindroneLoop(move == MindroneMove.GROUND ? "idle" : "levitate_idle"));
        String action = switch (titanAction()) { case MELEE -> "attack"; case MINDZAP -> "mindzap"; case STINGER_LEFT -> "stinger_left";
            case STINGER_RIGHT -> "stinger_right"; case STINGER_DOUBLE -> "stinger_double"; default -> null; };
        if (action != null) {
            // The client tick of the reset is kept so callers can time effects against the clip's
            // start.
            if (actionStartTick() != mindroneAnimatedActionStart) { mindroneAnimatedActionStart = actionStartTick(); mindroneActionClientTick = tickCount; state.getController().forceAnimationReset(); }
            return state.setAndContinue(RawAnimation.begin().thenPlay("animation.mindrone." + action));
        }
        // Speed is horizontal only, from the change since the previous tick; dy is handled
        // separately for climbing and levitation.
        double dx = getX() - xo, dy = getY() - yo, dz = getZ() - zo, speed = Math.sqrt(dx * dx + dz * dz);
        return switch (move) {
            // On a wall, horizontal motion with little vertical change (under 0.03) counts as
            // sideways movement.
            case CLIMBING -> state.setAndContinue(mindroneLoop(speed > 0.04 && Math.abs(dy) < 0.03 ? "wall_move_side" : "wall_climb"));
            case WALL_CLING -> state.setAndContinue(mindroneLoop("wall_cling_idle"));
            // Vertical motion past 0.06 per tick picks up or down before any forward check.
            case LEVITATING -> dy > 0.06 ? state.setAndContinue(mindroneLoop("levitate_up"))
                    : dy < -0.06 ? state.setAndContinue(mindroneLoop("levitate_down"))
                    : state.setAndContinue(mindroneLoop(speed > 0.05 ? "levitate_forward" : "levitate_idle"));
            // The landing transition takes priority over the 24-tick summon clip, and both over
            // walk or idle.
            default -> tickCount < mindroneTransitionUntil ? state.setAndContinue(RawAnimation.begin().thenPlay("animation.mindrone." + mindroneTransitionClip))
                    : tickCount < 24 ? state.setAndContinue(RawAnimation.begin().thenPlay("animation.mindrone.summon"))
                    : state.setAndContinue(state.isMoving() || speed > 0.01 ? mindroneLoop(speed > 0.2 ? "run" : "walk") : mindroneLoop(isMindroneScout() ? "scout_idle" : "idle"));
        };
    }


    public boolean usesDendrasTwinCross() {
        // Even start ticks choose twin cross and odd ones crimson lash, so the choice is the same
        // on every side that shares the start tick.
        return definition == TitanDefinition.DENDRAS && (actionStartTick() & 1) == 0;
    }


    private int freelancerAnimatedActionStart = -1;
    @Nullable private MindroneCombatGoal mindroneGoal;

    private PlayState selectFreelancerAnimation(AnimationState<TitanEntity> state) {
        AnimationController controller = state.getController();
        // Speed is reset on every path because the controller keeps the last speed set.
        if (isRecalling()) { controller.setAnimationSpeed(1.0D); return state.setAndContinue(RawAnimation.begin().thenPlayAndHold("recall")); }
        // The summon clip is played at 25/14 speed so that it ends within the first 14 ticks; for
        // example, a clip of 25 ticks finishes in 14.
        if (tickCount < 14) { controller.setAnimationSpeed(25.0D / 14.0D); return state.setAndContinue(RawAnimation.begin().thenPlayAndHold("summon")); }
        FreelancerAction action = freelancerAction();
        if (action != FreelancerAction.IDLE) {
            if (actionStartTick() != freelancerAnimatedActionStart) {
                freelancerAnimatedActionStart = actionStartTick();
                controller.forceAnimationReset();
            }
            controller.setAnimationSpeed(1.0D);
            // Charge and any other action fall back to the run loop.
            return state.setAndContinue(switch (action) {
                case LANCE_THRUST -> RawAnimation.begin().thenPlayAndHold("attack");
                case SHIELD_DEFENSE -> RawAnimation.begin().thenLoop("block");
                default -> RawAnimation.begin().thenLoop("run");
            });
        }
        // A plain swing with no Freelancer action still plays the attack clip once.
        if (swinging) { controller.setAnimationSpeed(1.0D); return state.setAndContinue(RawAnimation.begin().thenPlay("attack")); }
        if (state.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 1.0E-4) {
            boolean sprinting = isSprinting();
            // Only walking is stride-scaled; running keeps normal speed.
            controller.setAnimationSpeed(sprinting ? 1.0D : TitanStride.walkRate(this, 1.2D));
            return state.setAndContinue(RawAnimation.begin().thenLoop(sprinting ? "run" : "walk"));
        }
        controller.setAnimationSpeed(1.0D);
        return state.setAndContinue(RawAnimation.begin().thenLoop("idle"));
    }

}
