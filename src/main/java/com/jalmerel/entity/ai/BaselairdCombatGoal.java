package com.jalmerel.entity.ai;

import com.jalmerel.entity.BaselairdEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.baselaird.BaselairdTuning;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Combat for {@link BaselairdEntity}: sword slash or Sword Strike, Shield Bash,
 * stomp, Defender and Total Defense, tackle and Leading Charge, the Shooting
 * Slash with its ground variant, and the Focus Blade.
 */
public final class BaselairdCombatGoal extends Goal {

    /**
     * Move kinds; kind holds one of these while a move runs and -1 when none does. The values also
     * key the switches in begin, impactTick, endTick, finish and currentMove, so a new kind must
     * be added to each.
     */
    private static final int SLASH = 0;
    private static final int BASH = 1;
    private static final int STOMP = 2;
    private static final int BLOCK = 3;
    private static final int CHARGE = 4;
    /** Shooting Slash; GROUND_SHOOT is its variant along the ground. */
    private static final int SHOOT = 5;
    private static final int GROUND_SHOOT = 6;
    /** Focus Blade. */
    private static final int FOCUS = 7;

    private final BaselairdEntity titan;
    private int kind = -1;
    /**
     * Ticks into the current move, starting at 1 in begin; zero means no move is running and tick
     * chooses a new one.
     */
    private int moveTicks;
    private int blowCooldown;
    /**
     * Countdown before the navigation path is asked for again, so moveTo is not called every tick.
     */
    private int pathTicks;
    /**
     * Countdown to the next full decision pass; each pass resets it to 6, so block, charge and
     * shooting slash are weighed about three times a second.
     */
    private int decisionTicks;
    /** Slashes at a target; paces the Shield Bash and the ground slash. */
    private int blows;
    /** Countdown between looks for a chance to use the Focus Blade. */
    private int focusScan;
    private boolean totalDefense;
    private boolean leadingCharge;
    /** Who is being blocked this time—declared or detected. */
    @Nullable
    private LivingEntity blockThreat;
    /** Direction of the pending shooting slash. */
    @Nullable
    private Vec3 aim;

    public BaselairdCombatGoal(BaselairdEntity titan) {
        this.titan = titan;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** Whether the titan may switch away from its current target. */
    public static boolean mayRetarget(TitanEntity titan) {
        LivingEntity current = titan.getTarget();
        // A dead or missing target, or a titan under maintenance, never holds him, so retargeting
        // is allowed.
        if (current == null || !current.isAlive() || TitanControl.maintaining(titan)) {
            return true;
        }
        // Within 6.5 blocks, compared squared (42.25), he stays on the current foe.
        double close = 6.5;
        return titan.distanceToSqr(current) > close * close;
    }

    private boolean hasTarget() {
        LivingEntity target = titan.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public boolean canUse() {
        if (titan.isRecalling() || TitanControl.maintaining(titan)) {
            return false;
        }
        if (!hasTarget() && titan.request() == BaselairdEntity.Request.NONE
                && !titan.isSwordStuck() && !titan.isRecoveringSword()) {
            // Without an enemy he only acts when his Focus Blade can help the
            // seeker in a dangerous fight.
            if (titan.isPowerbonded() && --focusScan <= 0) {
                focusScan = 10;
                // Rechecked only every 10 ticks so the seeker scan stays cheap while he has
                // nothing to do.
                return titan.isFocusBladeReady() && titan.seekerInDangerousFight();
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (titan.isRecalling() || !titan.isAlive() || TitanControl.maintaining(titan)) {
            return false;
        }
        // A running move is finished even if the target is lost mid-swing, so the action and
        // cooldowns are reset in finish.
        return (kind >= 0 && moveTicks > 0) || hasTarget()
                || titan.request() != BaselairdEntity.Request.NONE
                || titan.isSwordStuck() || titan.isRecoveringSword();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        // Started without a target: go straight into the Focus Blade.
        if (!hasTarget() && titan.request() == BaselairdEntity.Request.NONE
                && titan.isFocusBladeReady() && titan.seekerInDangerousFight()) {
            begin(FOCUS, null);
        }
    }

    @Override
    public void stop() {
        titan.getNavigation().stop();
        titan.setSprinting(false);
        titan.setTitanAction(TitanEntity.TitanAction.IDLE);
        kind = -1;
        moveTicks = 0;
        blockThreat = null;
    }

    /** Horizontal distance between the two positions. */
    private double flatDistance(LivingEntity e) {
        return titan.position().subtract(e.position()).horizontalDistance();
    }

    /**
     * Whether the target is within sword reach horizontally and at a height
     * the blade can hit.
     */
    private boolean inSwordReach(LivingEntity target, double slack) {
        // Reach is measured to the foe's near edge: half its width plus 4.5 plus slack. A 0.6-wide
        // foe with no slack is reachable up to 4.8 blocks.
        double reach = target.getBbWidth() * 0.5 + BaselairdTuning.SWORD_REACH + slack;
        return flatDistance(target) <= reach
                && target.getBoundingBox().maxY >= titan.getY() - 1.0
                && target.getY() <= titan.getY() + titan.getBbHeight() + 0.5;
    }

    /** Whether the target is roughly ahead; minDot is the least cosine allowed. */
    private boolean inFront(LivingEntity target, double minDot) {
        Vec3 to = target.position().subtract(titan.position()).multiply(1.0, 0.0, 1.0);
        double flat = to.length();
        if (flat < 0.01) {
            return true;
        }
        // At point-blank ranges angles are unstable. If the enemy is pressed
        // against the titan, treat them as being in front so blows can connect.
        if (flat < titan.getBbWidth() * 0.5) {
            return true;
        }
        return titan.forward().dot(to.normalize()) >= minDot;
    }

    /** Turn the body a few degrees toward the target each tick. */
    private void faceToward(LivingEntity target, float maxDegrees) {
        double dx = target.getX() - titan.getX();
        double dz = target.getZ() - titan.getZ();
        // No turning when standing on top of each other.
        if (dx * dx + dz * dz < 0.0001) {
            return;
        }
        // atan2 gives radians measured from +X; times 180/pi gives degrees, and the -90 turns that
        // into the game's yaw, where 0 faces +Z.
        float want = (float) (Mth.atan2(dz, dx) * 57.29577951308232) - 90.0F;
        float yaw = Mth.approachDegrees(titan.yBodyRot, want, maxDegrees);
        titan.setYRot(yaw);
        titan.setYBodyRot(yaw);
        // The head turns 1.5 times as fast as the body so the gaze leads the turn.
        titan.setYHeadRot(Mth.approachDegrees(titan.getYHeadRot(), want, maxDegrees * 1.5F));
    }

    /** Whether the pathfinder can actually reach the target before attempting a long dash. */
    private boolean pathTo(LivingEntity target) {
        Path path = titan.getNavigation().createPath(target, 1);
        return path != null && path.canReach();
    }

    @Override
    public void tick() {
        if (blowCooldown > 0) {
            blowCooldown--;
        }
        if (pathTicks > 0) {
            pathTicks--;
        }
        LivingEntity target = titan.getTarget();
        // Allies and the dead are never fought whatever brought them in.
        if (target != null && (!target.isAlive()
                || !TitanControl.validCombatTarget(titan, target) || titan.isFriend(target))) {
            titan.setTarget(null);
            target = null;
        }
        // An owner in another level holds no leash.
        LivingEntity owner = titan.getOwner();
        if (owner != null && owner.level() != titan.level()) {
            owner = null;
        }
        // Targets too far from the owner are dropped, unless the titan is
        // under direct control.
        if (target != null && owner != null && !TitanControl.controlled(titan)
                && beyondLeash(target, owner)) {
            titan.setTarget(null);
            target = null;
        }

        // A running move owns every tick until finish; no new decision is made meanwhile.
        if (moveTicks > 0) {
            tickMove(target);
            return;
        }

        // With the sword stuck he can only block; while recovering it he waits.
        if (titan.isSwordStuck()) {
            titan.getNavigation().stop();
            if (target != null && titan.isBlockReady() && threatened(target)) {
                begin(BLOCK, target);
            } else {
                titan.setTitanAction(TitanEntity.TitanAction.BASELAIRD_STUCK);
            }
            return;
        }
        if (titan.isRecoveringSword()) {
            titan.getNavigation().stop();
            if (titan.titanAction() != TitanEntity.TitanAction.BASELAIRD_RECOVER) {
                titan.setTitanAction(TitanEntity.TitanAction.BASELAIRD_RECOVER);
                titan.playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.0F, 0.7F);
            }
            return;
        }

        titan.setSprinting(false);
        titan.setTitanAction(TitanEntity.TitanAction.IDLE);

        BaselairdEntity.Request request = titan.request();
        if (request != BaselairdEntity.Request.NONE) {
            Vec3 requestAim = titan.requestAim();
            // The request is consumed even when its move is on cooldown, so a denied request is
            // dropped, not queued.
            titan.clearRequest();
            if (request == BaselairdEntity.Request.DEFEND && titan.isBlockReady()) {
                begin(BLOCK, target);
                return;
            }
            if (request == BaselairdEntity.Request.SHOOTING_SLASH && titan.isShootingSlashReady()) {
                // A live target overrides the requested direction.
                aim = target != null ? aimAt(target) : requestAim;
                begin(SHOOT, target);
                return;
            }
        }
        if (target == null) {
            titan.getNavigation().stop();
            // Without a target the Focus Blade may still help the seeker.
            if (titan.isFocusBladeReady() && titan.seekerInDangerousFight()) {
                begin(FOCUS, null);
            }
            return;
        }
        titan.getLookControl().setLookAt(target, BaselairdTuning.TURN_SPEED, BaselairdTuning.TURN_SPEED);

        // Block, Focus Blade, retarget, shooting slash and charge are checked only on decision
        // ticks; ordinary blows below are checked every tick.
        if (--decisionTicks <= 0) {
            decisionTicks = BaselairdTuning.DECISION_INTERVAL;
            // Block first when a blow or projectile is coming.
            if (titan.isBlockReady() && threatened(target)) {
                begin(BLOCK, target);
                return;
            }
            if (titan.isFocusBladeReady() && titan.seekerInDangerousFight()) {
                begin(FOCUS, target);
                return;
            }
            // Double Aggression: with the target out of reach, switch to an
            // engaging enemy close by.
            if (titan.isDoubleAggression() && !inSwordReach(target, 0.0)) {
                LivingEntity near = titan.enemiesInArc(BaselairdTuning.SWORD_REACH, -1.0).stream()
                        .filter(titan::engaging).findFirst().orElse(null);
                if (near != null) {
                    titan.setTarget(near);
                    target = near;
                }
            }
            double d = flatDistance(target);
            // Shooting Slash at a visible foe ahead at mid range; every other
            // one runs along the ground when the foe stands level with him.
            if (titan.isShootingSlashReady() && d >= BaselairdTuning.SHOOTING_SLASH_MIN && d <= BaselairdTuning.SHOOTING_SLASH_RANGE
                    && titan.hasLineOfSight(target) && inFront(target, 0.8)) {
                aim = aimAt(target);
                // Odd blow counts choose the ground variant, so it alternates with the flying
                // slash as slashes land.
                boolean ground = target.onGround()
                        && Math.abs(target.getY() - titan.getY()) < 1.5
                        && (blows & 1) == 1;
                begin(ground ? GROUND_SHOOT : SHOOT, target);
                return;
            }
            // Charge at a reachable foe ahead; the Leading Charge reaches farther.
            boolean pb = titan.isPowerbonded();
            double min = pb ? BaselairdTuning.CHARGE_MIN : BaselairdTuning.TACKLE_MIN;
            double max = pb ? BaselairdTuning.CHARGE_MAX : BaselairdTuning.TACKLE_MAX;
            if (titan.isChargeReady() && d >= min && d <= max && inFront(target, 0.7)
                    && titan.onGround() && Math.abs(target.getY() - titan.getY()) < 2.5
                    && pathTo(target)) {
                // Set before begin, because begin reads it to choose the action and the cooldown.
                leadingCharge = pb;
                begin(CHARGE, target);
                return;
            }
        }

        if (inSwordReach(target, 0.0)) {
            titan.getNavigation().stop();
            faceToward(target, BaselairdTuning.FACE_TURN);
            // A foe behind cannot be swept—turn rather than swing.
            if (!inFront(target, BaselairdTuning.FACING_DOT)) {
                return;
            }
            if (blowCooldown <= 0) {
                // Stomp close foes, bash every third blow, slash otherwise.
                double close = titan.getBbWidth() * 0.5 + target.getBbWidth() * 0.5;
                if (titan.isStompReady() && titan.stompable(target)
                        && flatDistance(target) <= close + BaselairdTuning.STOMP_RANGE) {
                    begin(STOMP, target);
                } else if (titan.isBashReady() && (blows % 3) == 2
                        && flatDistance(target) <= close + BaselairdTuning.BASH_REACH) {
                    begin(BASH, target);
                } else {
                    begin(SLASH, target);
                }
            }
            return;
        }
        // Exactly zero: the counter only reaches zero here and is reset to 10 right after.
        if (pathTicks == 0) {
            titan.getNavigation().moveTo(target, BaselairdTuning.WALK_SPEED_MODIFIER);
            pathTicks = 10;
        }
    }

    /** Vector from the titan's blade height to the middle of the foe. */
    private Vec3 aimAt(LivingEntity target) {
        Vec3 from = titan.position().add(0.0, titan.getBbHeight() * 0.42, 0.0);
        return target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(from);
    }

    /** Whether the fight has moved too far from the owner. */
    private boolean beyondLeash(LivingEntity target, LivingEntity owner) {
        // Some fights must be finished wherever they lead.
        if (titan.mustKeepFighting(target)) {
            return false;
        }
        // Enemies attacking the owner close by are always fought.
        if (HearthwardenGuardTargetGoal.attacking(target, owner)
                && target.distanceTo(owner) <= BaselairdTuning.LEASH) {
            return false;
        }
        // Leash: the foe must be within 16 blocks of the owner and the titan within 22.
        return target.distanceTo(owner) > BaselairdTuning.LEASH || titan.distanceTo(owner) > BaselairdTuning.MAX_FROM_SEEKER;
    }

    /**
     * Whether a blow, a swelling creeper or a projectile is about to hit him
     * or his owner.
     */
    private boolean threatened(LivingEntity target) {
        LivingEntity owner = titan.getOwner();
        if (target instanceof TitanEntity t) {
            LivingEntity aimAt = t.getTarget();
            if (t.titanAction() != TitanEntity.TitanAction.IDLE
                    && (aimAt == titan || aimAt == owner)
                    && t.definition().attack() >= titan.formAttack() - 1
                    && t.distanceTo(titan) < 8.0) {
                return true;
            }
        } else if (target instanceof Creeper c) {
            if (c.getSwellDir() > 0 && c.distanceTo(titan) < 5.0) {
                return true;
            }
        } else if (target instanceof Mob mob) {
            if (mob.getTarget() == titan
                    && mob.getAttribute(Attributes.ATTACK_DAMAGE) != null
                    && mob.getAttributeValue(Attributes.ATTACK_DAMAGE) >= 10.0
                    && mob.swinging) {
                return true;
            }
        }
        // Projectiles in flight heading at him.
        for (Entity e : titan.level().getEntities(titan,
                titan.getBoundingBox().inflate(8.0, 3.0, 8.0),
                candidate -> candidate instanceof Projectile p
                        && !p.onGround() && p.getOwner() != titan
                        && !(p.getOwner() instanceof LivingEntity l && titan.isFriend(l)))) {
            Vec3 to = titan.position().add(0.0, titan.getBbHeight() * 0.5, 0.0).subtract(e.position());
            Vec3 v = e.getDeltaMovement();
            // lengthSqr over 0.04 means faster than 0.2 blocks per tick, and a dot over 0.9 means
            // within about 26 degrees of heading at his middle.
            if (v.lengthSqr() > 0.04 && v.normalize().dot(to.normalize()) > 0.9) {
                // The side effect records the shooter so the block faces where the shot came from;
                // a shooter that is not living leaves it null.
                blockThreat = ((Projectile) e).getOwner() instanceof LivingEntity shooter
                        ? shooter : null;
                return true;
            }
        }
        return false;
    }

    private void begin(int kind, @Nullable LivingEntity target) {
        this.kind = kind;
        // Set to 1 so canContinueToUse and tick see a running move right away.
        this.moveTicks = 1;
        // Only the charge keeps moving; every other move is made standing.
        if (kind != CHARGE) {
            titan.getNavigation().stop();
        }
        this.totalDefense = kind == BLOCK && titan.isPowerbonded();
        if (kind == BLOCK && blockThreat == null) {
            // No shooter detected: the target is the one blocked.
            blockThreat = target;
        }
        boolean pb = titan.isPowerbonded();
        TitanEntity.TitanAction action = switch (kind) {
            case BASH -> TitanEntity.TitanAction.BASELAIRD_BASH;
            case STOMP -> TitanEntity.TitanAction.BASELAIRD_STOMP;
            case BLOCK -> totalDefense ? TitanEntity.TitanAction.BASELAIRD_TOTAL_DEFENSE
                    : TitanEntity.TitanAction.BASELAIRD_BLOCK;
            case CHARGE -> leadingCharge ? TitanEntity.TitanAction.BASELAIRD_LEADING_CHARGE
                    : TitanEntity.TitanAction.BASELAIRD_TACKLE;
            case SHOOT -> TitanEntity.TitanAction.BASELAIRD_SHOOTING_SLASH;
            case GROUND_SHOOT -> TitanEntity.TitanAction.BASELAIRD_GROUND_SLASH;
            case FOCUS -> TitanEntity.TitanAction.BASELAIRD_FOCUS_BLADE;
            default -> pb ? TitanEntity.TitanAction.BASELAIRD_STRIKE : TitanEntity.TitanAction.BASELAIRD_SLASH;
        };
        titan.setTitanAction(action);
        switch (kind) {
            case BLOCK -> titan.playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.3F, totalDefense ? 0.5F : 0.7F);
            case CHARGE -> {
                titan.startChargeCooldown(leadingCharge);
                titan.setSprinting(true);
                // Path toward the target on the next tick.
                this.pathTicks = 0;
                titan.playSound(SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1.3F, 0.6F);
            }
            case SHOOT, GROUND_SHOOT, FOCUS -> titan.playSound(
                    SoundEvents.ARMOR_EQUIP_GOLD.value(), 1.3F, 0.6F);
            default -> {}
        }
    }

    private void tickMove(@Nullable LivingEntity target) {
        moveTicks++;
        if (kind == CHARGE) {
            tickCharge(target);
            return;
        }
        if (kind == BLOCK) {
            tickBlock(target);
            return;
        }
        titan.getNavigation().stop();
        // Standing moves keep 20% of horizontal speed each tick and all vertical speed, so he
        // stops sliding but can still fall.
        titan.setDeltaMovement(titan.getDeltaMovement().multiply(0.2, 1.0, 0.2));
        if (target != null) {
            titan.getLookControl().setLookAt(target, BaselairdTuning.TURN_SPEED_ATTACKING, BaselairdTuning.TURN_SPEED_ATTACKING);
            if (moveTicks < impactTick()) {
                faceToward(target, BaselairdTuning.FACE_TURN_ATTACKING);
            }
        }
        final boolean pb = titan.isPowerbonded();
        // Gold dust gathers at the blade while the blade moves wind up.
        if ((kind == SHOOT || kind == GROUND_SHOOT || kind == FOCUS)
                && moveTicks < impactTick() && moveTicks % 3 == 0
                && titan.level() instanceof ServerLevel level) {
            Vec3 blade = titan.position().add(titan.forward().scale(1.0))
                    .add(0.0, titan.getBbHeight() * (kind == FOCUS ? 0.85 : 0.75), 0.0);
            level.sendParticles(BaselairdEntity.GOLD_DUST, blade.x, blade.y, blade.z, 2, 0.4, 0.4, 0.4, 0.0);
        }
        // The move lands one tick after its impact tick.
        if (moveTicks - 1 == impactTick()) {
            switch (kind) {
                case BASH -> titan.bashImpact(target);
                case STOMP -> titan.stompImpact(target);
                case SHOOT, GROUND_SHOOT -> {
                    Vec3 shotAim = aim != null ? aim : target != null
                            ? aimAt(target) : titan.forward();
                    titan.fireShootingSlash(shotAim, kind == GROUND_SHOOT);
                }
                case FOCUS -> titan.focusBladeImpact();
                default -> {
                    // Only slashes at a target count toward the blow rhythm.
                    if (target != null) {
                        blows++;
                    }
                    titan.slashImpact(target, pb);
                }
            }
        }
        if (moveTicks - 1 >= endTick()) {
            finish();
        }
    }

    /**
     * Offsets within a move; impactTick must stay below endTick or the impact is skipped.
     */
    private int impactTick() {
        boolean pb = titan.isPowerbonded();
        return switch (kind) {
            case BASH -> BaselairdTuning.BASH_IMPACT_TICK;
            case STOMP -> BaselairdTuning.STOMP_IMPACT_TICK;
            case SHOOT -> BaselairdTuning.SHOOTING_SLASH_IMPACT_TICK;
            case GROUND_SHOOT -> BaselairdTuning.GROUND_SLASH_IMPACT_TICK;
            case FOCUS -> BaselairdTuning.FOCUS_BLADE_IMPACT_TICK;
            default -> pb ? BaselairdTuning.STRIKE_IMPACT_TICK : BaselairdTuning.SLASH_IMPACT_TICK;
        };
    }

    private int endTick() {
        boolean pb = titan.isPowerbonded();
        return switch (kind) {
            case BASH -> BaselairdTuning.BASH_END_TICK;
            case STOMP -> BaselairdTuning.STOMP_END_TICK;
            case SHOOT -> BaselairdTuning.SHOOTING_SLASH_END_TICK;
            case GROUND_SHOOT -> BaselairdTuning.GROUND_SLASH_END_TICK;
            case FOCUS -> BaselairdTuning.FOCUS_BLADE_END_TICK;
            default -> pb ? BaselairdTuning.STRIKE_END_TICK : BaselairdTuning.SLASH_END_TICK;
        };
    }

    private void tickBlock(@Nullable LivingEntity target) {
        // With no living declared or detected threat the guard faces the
        // current combat target.
        LivingEntity threat = blockThreat != null && blockThreat.isAlive()
                ? blockThreat : target;
        // Only Total Defense may walk while blocking.
        if (!totalDefense) {
            titan.getNavigation().stop();
        }
        if (threat != null) {
            faceToward(threat, BaselairdTuning.FACE_TURN_BLOCKING);
            titan.getLookControl().setLookAt(threat, BaselairdTuning.TURN_SPEED, BaselairdTuning.TURN_SPEED);
            // Total Defense advances on the target while blocking.
            if (totalDefense && pathTicks == 0 && target != null
                    && !inSwordReach(target, -1.0)) {
                titan.getNavigation().moveTo(target, BaselairdTuning.WALK_SPEED_MODIFIER);
                pathTicks = 10;
            }
        }
        // Held up to the limit; after 16 ticks it drops once no threat remains,
        // rechecked every fifth tick.
        int max = totalDefense ? BaselairdTuning.TOTAL_DEFENSE_MAX_TICKS : BaselairdTuning.BLOCK_MAX_TICKS;
        // The && binds tighter than ?:. With a target, the real check runs every fifth tick and
        // other ticks count as threatened. Without a target, the block holds only until tick 16.
        boolean stillThreatened = target != null && moveTicks % 5 == 0 ? threatened(target)
                : moveTicks < BaselairdTuning.BLOCK_MIN_TICKS || target != null;
        if (moveTicks >= max || (moveTicks >= BaselairdTuning.BLOCK_MIN_TICKS && !stillThreatened)) {
            finish();
        }
    }

    private void tickCharge(@Nullable LivingEntity target) {
        // The charge ends when the target is gone or its time runs out.
        int max = leadingCharge ? BaselairdTuning.CHARGE_MAX_TICKS : BaselairdTuning.TACKLE_MAX_TICKS;
        // Passing max ends the charge without impact; the charge cooldown was already started in
        // begin.
        if (target == null || !target.isAlive() || moveTicks > max) {
            finish();
            return;
        }
        titan.setSprinting(true);
        titan.getLookControl().setLookAt(target, BaselairdTuning.TURN_SPEED, BaselairdTuning.TURN_SPEED);
        faceToward(target, BaselairdTuning.FACE_TURN_CHARGING);
        if (pathTicks == 0) {
            titan.getNavigation().moveTo(target, leadingCharge ? BaselairdTuning.CHARGE_SPEED_MODIFIER : BaselairdTuning.TACKLE_SPEED_MODIFIER);
            pathTicks = 4;
        }
        if (titan.level() instanceof ServerLevel level && moveTicks % 3 == 0) {
            level.sendParticles(ParticleTypes.POOF,
                    titan.getX(), titan.getY() + 0.1, titan.getZ(), 1, 0.3, 0.0, 0.3, 0.01);
            if (leadingCharge) {
                Vec3 front = titan.position().add(titan.forward().scale(1.0))
                        .add(0.0, titan.getBbHeight() * 0.5, 0.0);
                level.sendParticles(BaselairdEntity.GOLD_DUST, front.x, front.y, front.z, 2, 0.3, 0.5, 0.3, 0.0);
            }
        }
        // Contact is at touching edges plus 1.3 blocks; cosine 0.3 allows hits about 72 degrees
        // off forward.
        double contact = (titan.getBbWidth() + target.getBbWidth()) * 0.5 + BaselairdTuning.CHARGE_CONTACT;
        if (flatDistance(target) <= contact && inFront(target, 0.3)) {
            titan.chargeImpact(target, leadingCharge);
            titan.getNavigation().stop();
            titan.setDeltaMovement(titan.getDeltaMovement().multiply(0.2, 1.0, 0.2));
            // A short pause before the next blow after a landed charge.
            blowCooldown = Math.max(blowCooldown, 6);
            finish();
        }
    }

    private void finish() {
        // Double Aggression recovers faster between moves.
        double recovery = titan.isDoubleAggression() ? BaselairdTuning.DOUBLE_AGGRESSION_RECOVERY : 1.0;
        switch (kind) {
            // Eight ticks, or round(6.8) = 7 under Double Aggression.
            case SLASH, BASH, STOMP -> blowCooldown = (int) Math.round(BaselairdTuning.BLOW_RECOVERY * recovery);
            case BLOCK -> {
                titan.startBlockCooldown(totalDefense);
                // A block leaves no delay before the next blow.
                blowCooldown = 0;
            }
            // The flying sword needs a moment's breath before the next flight.
            case SHOOT, GROUND_SHOOT, FOCUS -> blowCooldown = Math.max(blowCooldown, (int) Math.round(4 * recovery));
            default -> {}
        }
        moveTicks = 0;
        kind = -1;
        blockThreat = null;
        aim = null;
        titan.setSprinting(false);
        titan.setTitanAction(TitanEntity.TitanAction.IDLE);
    }

    /** The name of the move in progress, or null. */
    @Nullable
    public String currentMove() {
        return switch (kind) {
            case SLASH -> titan.isPowerbonded() ? "Sword Strike" : "sword slash";
            case BASH -> "Shield Bash";
            case STOMP -> "stomp";
            case BLOCK -> totalDefense ? "Total Defense" : "Defender";
            case CHARGE -> leadingCharge ? "Leading Charge" : "tackle";
            case SHOOT -> "Shooting Slash";
            case GROUND_SHOOT -> "Shooting Slash (ground)";
            case FOCUS -> "Focus Blade";
            default -> null;
        };
    }
}
