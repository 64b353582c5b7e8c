/*
 * Runs the combat of one family of titans through a single entity type, with the definition picked
 * at construction choosing the combat goal, attribute tuning, per-tick passives, sounds and
 * animation clips. A goal calls startMove or forceMove, and each server tick then advances the
 * current Move through tickMove. tickMove fires hits on set beats and ends the move once its
 * duration passes, while several kinds hand their moves to Powers helpers that keep lazily created
 * state here. Bolts, fire rings and a launched target are stepped after the move each tick. The
 * move ordinal and its start tick are synched so the client can restart clips and time them.
 */
package com.jalmerel.entity;

import com.jalmerel.artifact.piedpipe.PiedPipe;
import com.jalmerel.entity.ai.CanonTitanCombatGoal;
import com.jalmerel.entity.ai.FenrisCombatGoal;
import com.jalmerel.entity.ai.FreelancerCombatGoal;
import com.jalmerel.entity.ai.MedusaCombatGoal;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.network.TaoFxPayload;
import com.jalmerel.npc.ai.CombatContext;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.canon.AttackIntents;
import com.jalmerel.titan.canon.CanonTuning;
import com.jalmerel.titan.canon.DarkPharaohPowers;
import com.jalmerel.titan.canon.FenrisPowers;
import com.jalmerel.titan.canon.HoplitePowers;
import com.jalmerel.titan.canon.KopeshPowers;
import com.jalmerel.titan.canon.MedusaPowers;
import com.jalmerel.titan.canon.PsikofenPowers;
import com.jalmerel.titan.canon.SekhmetPowers;
import com.jalmerel.titan.canon.SentryPowers;
import com.jalmerel.titan.canon.ThornmentVines;
import com.jalmerel.titan.gaze.StonegazeTuning;
import com.jalmerel.titan.summon.DependentSummon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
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
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Final: per-kind behaviour branches on definition() instead of on subclasses, so a new titan kind
 * needs cases in handles, applyDefinitionAttributes, tickMove, clipFor, tick and the sound
 * switches to behave fully.
 */
public final class CanonTitanEntity extends TitanEntity {

    /**
     * The ordinal is sent as MOVE and decoded with values()[id], so reordering or inserting
     * constants changes which move the client shows for an id. NONE must stay at ordinal 0, since
     * syncedMove and the animation selectors read 0 and below as idle. NONE is also used as the
     * readyAt key for the Overlos shield cooldown.
     */
    public enum Move {NONE, PUNCH, CLAW, BITE, DEFEND, SHAKRIT_BITE, TAIL, BREATH, FIREBALL, FIRE_RING, FLARE, ENERGY_BLAST, AURA, HIGH_POWER, REPEL, DUAL_SLASH, CROSS_SLASH, DIVE, SWORD, FURY_BLADE, SUMMON, SWIPE, GRAPPLE, HEAVY_SWORD, THRUST, PLANT, SPEAR, SHIELD_BASH, RIFT, VINE_WHIP, VINE_SLICE, VINE_STAB, VINE_ENTANGLE, VINE_TRIP, VINE_PULL, KOP_CLAW, KOP_DOUBLE, KOP_KHOPESH, KOP_DIVE, KOP_LOCUSTS, KOP_SLUDGE, DP_SHOT, DP_SWEEP, DP_CHARGE, PSI_SNARE_L, PSI_SNARE_R, PSI_PIERCE, PSI_SWING, PSI_DISARM, PSI_DRAG_L, PSI_DRAG_R, PSI_INTERCEPT, PSI_LASER, PSI_TRIP, SEK_SLASH_L, SEK_SLASH_R, SEK_DUAL, SEK_CROSS, SEK_BACKSTAB, SEK_CLAW, SEK_BITE, SEK_PARRY, SEK_PARRY_CROSS, SEK_DODGE_L, SEK_DODGE_R, SEK_LEAP, TRI_PUNCH, TRI_PUNCH_LOW, TRI_BACKHAND, TRI_COUNTER, TRI_COUNTER_LOW, TRI_GRAB, TRI_DODGE_L, TRI_DODGE_R, TRI_DODGE_B
            , HOP_SLASH, HOP_FOLLOW, HOP_BASH, HOP_RALLY, FEN_CLAW_L, FEN_CLAW_R, FEN_MAUL, FEN_BITE, FEN_POUNCE, FEN_ROAR, FEN_FURY, FEN_DOUBLE, FEN_SNARL, FEN_PRIMAL, MED_CLAW, MED_CLAW_L, MED_DOUBLE, MED_TAIL, MED_DODGE, MED_GAZE}

    /**
     * Ordinal of the current move, or 0 when idle; startMove writes it and endMove resets it to 0.
     */
    private static final EntityDataAccessor<Integer> MOVE = SynchedEntityData.defineId(CanonTitanEntity.class, EntityDataSerializers.INT);
    /**
     * tickCount at which the current move began. It is never reset, so a new value is what tells
     * the client that a move restarted, even when the same Move is chosen twice in a row and MOVE
     * itself does not change.
     */
    private static final EntityDataAccessor<Integer> MOVE_START = SynchedEntityData.defineId(CanonTitanEntity.class, EntityDataSerializers.INT);
    /**
     * Raised-shield flag. raiseShield sets it, tick clears it for Overlos once shieldUntil passes,
     * and pullShieldAside clears it at once.
     */
    private static final EntityDataAccessor<Boolean> SHIELD = SynchedEntityData.defineId(CanonTitanEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Packed Psikofen bits: bits 0–1 hold the left chain state, bits 2–3 the right, and bits 4–5
     * the tier, as read by psiChain and psiTier.
     */
    private static final EntityDataAccessor<Integer> PSI = SynchedEntityData.defineId(CanonTitanEntity.class, EntityDataSerializers.INT);
    /**
     * Sekhmet flags: bit 0 means stalking and bit 1 means on guard.
     */
    private static final EntityDataAccessor<Integer> SEK = SynchedEntityData.defineId(CanonTitanEntity.class, EntityDataSerializers.INT);
    /**
     * Fenris binding state. Any value above 0 plays a binding clip, and 2 selects the held
     * "captured" clip over the looping "bound" one.
     */
    private static final EntityDataAccessor<Integer> GLEIPNIR = SynchedEntityData.defineId(CanonTitanEntity.class, EntityDataSerializers.INT);
    /**
     * Hoplite bits: bits 0–1 hold the tier, read as at least 1, and bit 2 is the shield-wall flag.
     * It defaults to 1 so the tier reads 1 before setHopBits is first called.
     */
    private static final EntityDataAccessor<Integer> HOP = SynchedEntityData.defineId(CanonTitanEntity.class, EntityDataSerializers.INT);

    /**
     * Id of the transient knockback-resistance modifier; tickGuardStance uses it both to test
     * whether the modifier is present and to remove it.
     */
    private static final ResourceLocation GUARD_STANCE = ResourceLocation.fromNamespaceAndPath("huntik", "relentless_guard");

    /**
     * Group key under which dependentSummons counts and records this titan's calbolgs.
     */
    public static final String CALBOLG = "calbolg";

    private Move move = Move.NONE;
    /**
     * Ticks since startMove. tickMove increments it before dispatching, so the first beat a move
     * sees is 1, not 0.
     */
    private int moveTick;
    @Nullable
    private LivingEntity moveTarget;
    /**
     * Point the move aims at. startMove sets it to the target's feet or to 6 blocks ahead, and
     * breath, flare, beam and high-power moves refresh it each tick while a target exists.
     */
    private Vec3 moveAim = Vec3.ZERO;
    /**
     * Game time at which each move may start again. A missing key counts as 0, so a move with no
     * entry is ready at once.
     */
    private final Map<Move, Long> readyAt = new HashMap<>();
    /**
     * Live projectiles stepped once per server tick by stepBolts. They are not written to save
     * data, and tick empties the list while recalling or dying.
     */
    private final List<Bolt> bolts = new ArrayList<>();
    private final List<FireRing> rings = new ArrayList<>();
    /**
     * Game time until which abilitiesSuppressed reports true; disrupt only ever pushes it later.
     */
    private long suppressedUntil;

    private long berserkerUntil;
    private boolean berserkerSpent;
    /**
     * Starts at half of Long.MIN_VALUE so that gameTime - lastCombatAt in tickBerserker is huge
     * but cannot overflow before the first fight.
     */
    private long lastCombatAt = Long.MIN_VALUE / 2;

    @Nullable
    private LivingEntity held;

    @Nullable
    private BlockPos guardAnchor;
    /**
     * Kept only while an anchor exists; setGuardAnchor forces it false when the anchor is null.
     */
    private boolean guardOrdered;

    private boolean barrierLowered;

    /**
     * Game time at which a raised Overlos shield drops by itself.
     */
    private long shieldUntil;
    private boolean ritualSummon;
    /**
     * Game time at which a ritual-summoned Overlos begins recalling, checked in tick.
     */
    private long ritualEndsAt;

    /**
     * Last MOVE_START value selectAnimation acted on. The MIN_VALUE start guarantees that the
     * first move seen forces a clip reset.
     */
    private int animatedMoveStart = Integer.MIN_VALUE;

    @Nullable
    private LivingEntity launched;
    private int launchedTicks;
    /**
     * Last known position of the launched target. The landing blast is centred here even when the
     * entity is already gone.
     */
    private Vec3 launchedLast = Vec3.ZERO;
    /**
     * While set, every strike is multiplied by CHARGED_BLOW. startMove and endMove both clear it,
     * so it lasts for one move at most.
     */
    private boolean chargedBlow;
    /**
     * Entities hit by the first swipe beat, which the second beat may reach from further away. It
     * is cleared at both beats.
     */
    private final List<LivingEntity> swipeCaught = new ArrayList<>();

    /**
     * Installs one combat goal at priority 2 according to the definition. The Hoplite goal
     * receives its distances already squared: for example sq(3.40) passes 11.56, so it can compare
     * against squared distances directly.
     */
    public CanonTitanEntity(EntityType<? extends TitanEntity> type, Level level, TitanDefinition definition) {
        super(type, level, definition);
        if (definition == TitanDefinition.HOPLITE) this.goalSelector.addGoal(2, new FreelancerCombatGoal(this, sq(3.40D), sq(4.0D), sq(3.0D)));
        else if (definition == TitanDefinition.MEDUSA) this.goalSelector.addGoal(2, new MedusaCombatGoal(this));
        else if (definition == TitanDefinition.FENRIS) this.goalSelector.addGoal(2, new FenrisCombatGoal(this));
        else this.goalSelector.addGoal(2, new CanonTitanCombatGoal(this));
    }

    /**
     * Lists the definitions this entity class is built for; every other definition returns false.
     */
    public static boolean handles(TitanDefinition definition) {
        return switch (definition) {
            case BONELASHER, SHAKRIT, VULCANA, TAO, CAVALIER, GYBOLG, BREAKER, CONQUISTADOR, OVERLOS, THORNMENT, KOPESH, DARK_PHARAOH, PSIKOFEN, SEKHMET, SENTRY_TRICLOPS, HOPLITE, FENRIS, MEDUSA -> true;
            default -> false;
        };
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MOVE, 0);
        builder.define(MOVE_START, 0);
        builder.define(SHIELD, false);
        builder.define(PSI, 0);
        builder.define(SEK, 0);
        builder.define(HOP, 1);
        builder.define(GLEIPNIR, 0);
    }

    /**
     * A speed or knockback value of -1 means the base attribute from the parent is left alone,
     * because only positive values are applied. Step height is raised for Shakrit, Overlos and
     * Medusa. Only Sekhmet's follow range and jump strength are null-checked before being set.
     */
    @Override
    protected void applyDefinitionAttributes() {
        super.applyDefinitionAttributes();
        double speed = switch (definition()) {
            case BONELASHER, GYBOLG -> 0.32D;
            case BREAKER -> 0.30D;
            case CONQUISTADOR -> CanonTuning.CONQ_MOVEMENT_SPEED;
            case KOPESH -> 0.33D;
            case PSIKOFEN -> CanonTuning.PSI_SPEED;
            case SEKHMET -> CanonTuning.SEK_SPEED;
            case SENTRY_TRICLOPS -> CanonTuning.TRI_SPEED;
            case HOPLITE -> 0.36D;
            case FENRIS -> 0.36D;
            case MEDUSA -> 0.38D;
            default -> -1D;
        };
        if (speed > 0) getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(speed);
        if (definition() == TitanDefinition.SEKHMET) {
            if (this.getAttribute(Attributes.FOLLOW_RANGE) != null) this.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(CanonTuning.SEK_FOLLOW_RANGE);
            if (this.getAttribute(Attributes.JUMP_STRENGTH) != null) this.getAttribute(Attributes.JUMP_STRENGTH).setBaseValue(CanonTuning.SEK_JUMP);
        }
        double kb = switch (definition()) {
            case BONELASHER, GYBOLG -> 0.4D;
            case SHAKRIT, OVERLOS -> 0.95D;
            case TAO, BREAKER, CONQUISTADOR -> 0.6D;
            case SENTRY_TRICLOPS -> CanonTuning.TRI_KNOCKBACK_RESISTANCE;
            case HOPLITE -> 0.5D;
            case FENRIS -> 0.6D;
            case MEDUSA -> 0.35D;
            default -> -1D;
        };
        if (kb > 0) getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(kb);
        if (definition() == TitanDefinition.SHAKRIT || definition() == TitanDefinition.OVERLOS) getAttribute(Attributes.STEP_HEIGHT).setBaseValue(2.0D);
        if (definition() == TitanDefinition.MEDUSA) getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.1D);
    }

    /**
     * Checks exclusions before inclusions, so an entity that is an ally, a creative or spectator
     * player, its own or an allied titan's summon, or a recalling titan is never an enemy, even
     * when it is the current target. After that, the current target, faction foes, Enemy mobs,
     * other titans and mobs targeting this titan or its allies all qualify. The last line reads as
     * lastHurtByMob OR (owner present AND the owner's attacker or last victim), because && binds
     * tighter than ||.
     */
    public boolean isAreaEnemy(LivingEntity entity) {
        if (entity == this || !entity.isAlive() || entity.isRemoved() || entity.isInvulnerable()) return false;
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        if (DependentSummon.parentOf(entity) == this) return false;
        if (DependentSummon.parentOf(entity) instanceof TitanEntity parentTitan && TitanControl.allied(this, parentTitan)) return false;
        if (!TitanControl.validCombatTarget(this, entity) || isAlliedTitanTarget(entity)) return false;
        if (isAlliedTo(entity) || entity.isAlliedTo(this)) return false;
        if (entity instanceof TitanEntity recallingTitan && recallingTitan.isRecalling()) return false;
        if (entity == getTarget()) return true;
        if (FactionRelationService.areEnemies(this, entity) || entity instanceof Enemy || entity instanceof TitanEntity) return true;
        if (entity instanceof Mob mob && mob.getTarget() != null && (mob.getTarget() == this || TitanControl.allied(this, mob.getTarget()))) return true;
        LivingEntity owner = getOwner();
        return entity == getLastHurtByMob() || owner != null && (entity == owner.getLastHurtByMob() || entity == owner.getLastHurtMob());
    }

    /**
     * The box inflate is only a coarse search in all three axes. edgeDistance then filters by the
     * horizontal gap between bodies, so vertical reach depends only on the inflated box.
     */
    public List<LivingEntity> enemiesWithin(double radius) {
        List<LivingEntity> result = new ArrayList<>();
        for (LivingEntity entity : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius))) {
            if (isAreaEnemy(entity) && edgeDistance(entity) <= radius) result.add(entity);
        }
        return result;
    }

    /**
     * Horizontal distance between centres minus both half-widths, floored at 0. For example,
     * centres 5 apart with widths 2 and 1 give 5 - 1.5 = 3.5, and overlapping bodies give 0.
     */
    public double edgeDistance(Entity entity) {
        return Math.max(0, position().subtract(entity.position()).horizontalDistance() - (getBbWidth() + entity.getBbWidth()) * 0.5D);
    }

    /**
     * Unit vector in the XZ plane from the body yaw using Minecraft's convention: yaw 0 gives (0,
     * 0, 1) and yaw 90 gives (-1, 0, 0).
     */
    public Vec3 forward() {
        double yaw = Math.toRadians(yBodyRot);
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /**
     * An entity must be within reach by edge distance and within a band from 2 blocks below the
     * feet to 2 blocks above the head. Anything whose centre lies inside half this titan's width
     * counts as in the arc regardless of direction. Otherwise the cosine of the angle from forward
     * must reach cosHalfAngle: 0.5 means a 60° half-angle, and -1 means the full circle.
     */
    public boolean inArc(Entity entity, double reach, double cosHalfAngle) {
        if (edgeDistance(entity) > reach) return false;
        if (entity.getBoundingBox().maxY < getY() - 2.0D || entity.getY() > getY() + getBbHeight() + 2.0D) return false;
        Vec3 toEntity = entity.position().subtract(position()).multiply(1, 0, 1);
        if (toEntity.length() < getBbWidth() * 0.5D) return true;
        return forward().dot(toEntity.normalize()) >= cosHalfAngle;
    }

    /**
     * Returns 1 unless a berserk Gybolg is attacking. In that case it scales damage as if
     * BERSERKER_BONUS were added to the attack stat; for example, a base of 8 with a bonus of 4
     * gives 12 / 8 = 1.5.
     */
    public double attackScale() {
        if (definition() != TitanDefinition.GYBOLG || !isBerserk()) return 1.0D;
        double baseAttack = effectiveAttack();
        return (baseAttack + CanonTuning.BERSERKER_BONUS) / baseAttack;
    }

    /**
     * Clearing invulnerableTime first lets rapid multi-hit beats land inside the target's hurt
     * cooldown. Knockback and burning apply only when performScaledTitanAttack reports a hit, and
     * burning is converted from ticks to seconds, so 60 ticks ignites for 3 seconds.
     */
    public boolean strike(LivingEntity entity, double multiplier, double knockback, int burnTicks, boolean invulnerableFrames) {
        if (invulnerableFrames) entity.invulnerableTime = 0;
        boolean hit = performScaledTitanAttack(entity, multiplier * attackScale() * (chargedBlow ? CanonTuning.CHARGED_BLOW : 1.0D));
        if (hit) {
            if (knockback > 0) entity.knockback(knockback, getX() - entity.getX(), getZ() - entity.getZ());
            if (burnTicks > 0 && !entity.fireImmune()) entity.igniteForSeconds(burnTicks / 20.0F);
        }
        return hit;
    }

    /**
     * Arc strike for the combat goals and Powers helpers, always without burn.
     */
    public int strikeArcPublic(@Nullable LivingEntity primary, double reach, double cosHalfAngle, double multiplier, double knockback, boolean invulnerableFrames) {
        return strikeArc(primary, reach, cosHalfAngle, multiplier, knockback, 0, invulnerableFrames);
    }

    /**
     * atan2 gives the maths angle from +X, and subtracting 90 converts it to Minecraft yaw.
     * Rotation, body and head are set together so the next forward() already uses the new facing.
     * Targets within 0.01 block horizontally are ignored to avoid an undefined angle.
     */
    public void turnToward(LivingEntity entity, float maxStep) {
        Vec3 toTarget = entity.position().subtract(position());
        if (toTarget.horizontalDistanceSqr() < 0.0001D) return;
        float desired = (float)(Math.toDegrees(Math.atan2(toTarget.z, toTarget.x)) - 90.0D);
        float angle = Mth.approachDegrees(yBodyRot, desired, maxStep);
        setYRot(angle);
        yBodyRot = angle;
        yHeadRot = angle;
    }

    /**
     * The primary target gets CAVALIER_SURE_HIT_SLACK added to reach and to the height band. It is
     * turned to face fully and has its invulnerability cleared, and it is not checked with
     * isAreaEnemy. It is skipped in the loop so it is struck at most once. Other entities still
     * need isAreaEnemy and inArc.
     */
    private int cavalierStrike(@Nullable LivingEntity primary, double reach, double cosHalfAngle, double multiplier, double knockback, int burnTicks, boolean invulnerableFrames) {
        int count = 0;
        if (primary != null && edgeDistance(primary) <= reach + CanonTuning.CAVALIER_SURE_HIT_SLACK && primary.getBoundingBox().maxY >= getY() - CanonTuning.CAVALIER_SURE_HIT_SLACK && primary.getY() <= getY() + getBbHeight() + CanonTuning.CAVALIER_SURE_HIT_SLACK) {
            turnToward(primary, 180.0F);
            primary.invulnerableTime = 0;
            if (strike(primary, multiplier, knockback, burnTicks, true)) count++;
        }
        for (LivingEntity entity : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(reach + 1.0D, 2.0D, reach + 1.0D))) {
            if (entity == primary || !isAreaEnemy(entity) || !inArc(entity, reach, cosHalfAngle)) continue;
            if (strike(entity, multiplier, knockback, burnTicks, invulnerableFrames)) count++;
        }
        return count;
    }

    /**
     * The primary bypasses the enemy test but still has to be inside the arc; with a null primary,
     * every entity must pass isAreaEnemy. The returned hit count feeds impactSound.
     */
    private int strikeArc(@Nullable LivingEntity primary, double reach, double cosHalfAngle, double multiplier, double knockback, int burnTicks, boolean invulnerableFrames) {
        int count = 0;
        for (LivingEntity entity : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(reach + 1.0D, 2.0D, reach + 1.0D))) {
            if (entity != primary && !isAreaEnemy(entity)) continue;
            if (!inArc(entity, reach, cosHalfAngle)) continue;
            if (strike(entity, multiplier, knockback, burnTicks, invulnerableFrames)) count++;
        }
        return count;
    }

    public Move move() {
        return move;
    }

    public boolean isSpecialMove() {
        return switch (move) {
            case BREATH, FIREBALL, FIRE_RING, FLARE, ENERGY_BLAST, AURA, HIGH_POWER, REPEL, FURY_BLADE, SUMMON, GRAPPLE, PLANT, RIFT, VINE_ENTANGLE, VINE_TRIP, VINE_PULL, KOP_DIVE, KOP_LOCUSTS, KOP_SLUDGE, DP_SHOT, DP_SWEEP, DP_CHARGE, PSI_SNARE_L, PSI_SNARE_R, PSI_DISARM, PSI_DRAG_L, PSI_DRAG_R, PSI_LASER, PSI_TRIP, SEK_BACKSTAB, SEK_LEAP, TRI_GRAB, FEN_POUNCE, FEN_ROAR, FEN_FURY, FEN_PRIMAL, MED_GAZE -> true;
            default -> false;
        };
    }

    /**
     * A subset of the special moves; like isSpecialMove, it reads the current server-side move,
     * and NONE gives false.
     */
    public boolean isHinderingMove() {
        return switch (move) {
            case GRAPPLE, VINE_ENTANGLE, VINE_TRIP, VINE_PULL, KOP_SLUDGE, PSI_SNARE_L, PSI_SNARE_R, PSI_DISARM, PSI_DRAG_L, PSI_DRAG_R, PSI_TRIP, TRI_GRAB, MED_GAZE -> true;
            default -> false;
        };
    }

    public boolean busy() {
        return move != Move.NONE;
    }

    /**
     * True when the stored ready time has passed, or when the move has never been put on cooldown.
     */
    public boolean ready(Move move) {
        return level().getGameTime() >= readyAt.getOrDefault(move, 0L);
    }

    /**
     * Overwrites any earlier ready time, even a later one, so a short cooldown can shorten a long
     * one; raiseShield passes 0 to make bash ready at once.
     */
    public void cooldown(Move move, int ticks) {
        readyAt.put(move, level().getGameTime() + ticks);
    }

    /**
     * Ticks left before the move is ready, clamped at 0; debugLine divides it by 20 for whole
     * seconds.
     */
    public long readyIn(Move move) {
        return Math.max(0, readyAt.getOrDefault(move, 0L) - level().getGameTime());
    }

    /**
     * Suppression only extends and never shortens. Only the channelled moves listed are cancelled;
     * other moves keep running. The sparks are sent even when nothing was interrupted.
     */
    public void disrupt(int ticks) {
        suppressedUntil = Math.max(suppressedUntil, level().getGameTime() + ticks);
        if (move == Move.RIFT || move == Move.AURA || move == Move.HIGH_POWER || move == Move.SUMMON || move == Move.FIRE_RING || move == Move.KOP_LOCUSTS || move == Move.KOP_SLUDGE || move == Move.DP_SWEEP || move == Move.PSI_LASER || move == Move.MED_GAZE) endMove();
        if (level() instanceof ServerLevel level) level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY(0.6D), getZ(), 30, getBbWidth() * 0.4D, getBbHeight() * 0.3D, getBbWidth() * 0.4D, 0.2D);
    }

    public boolean abilitiesSuppressed() {
        return level().getGameTime() < suppressedUntil;
    }

    private int medusaDodgeSide = 1;

    public int medusaDodgeSide() {
        return medusaDodgeSide;
    }

    public void setMedusaDodgeSide(int side) {
        // Normalises any input to ±1, with 0 counting as the positive side.
        medusaDodgeSide = side >= 0 ? 1 : -1;
    }

    /**
     * Does not end the previous move, so a grapple or sentry hold in progress is not released
     * here; forceMove exists for that. The DP_SWEEP shot count is rolled as 2 or 3 before anything
     * else. chargedBlow is cleared, so markChargedBlow has to be called after this. Attack intents
     * are announced only on the server.
     */
    public void startMove(Move move, @Nullable LivingEntity target) {
        if (move == Move.DP_SWEEP) dpShots = 2 + random.nextInt(2);
        this.move = move;
        this.chargedBlow = false;
        moveTick = 0;
        moveTarget = target;
        moveAim = target != null ? target.position() : position().add(forward().scale(6));
        entityData.set(MOVE, move.ordinal());
        entityData.set(MOVE_START, tickCount);
        SoundEvent sound = switch (move) {
            case DEFEND -> SoundEvents.RAVAGER_ROAR;
            case BREATH, FLARE -> SoundEvents.BLAZE_SHOOT;
            case FIREBALL -> SoundEvents.FIRECHARGE_USE;
            case FIRE_RING -> SoundEvents.FIRECHARGE_USE;
            case ENERGY_BLAST, HIGH_POWER -> SoundEvents.BEACON_POWER_SELECT;
            case AURA -> SoundEvents.BEACON_ACTIVATE;
            case SUMMON -> SoundEvents.EVOKER_PREPARE_SUMMON;
            case GRAPPLE -> SoundEvents.POLAR_BEAR_WARNING;
            case RIFT -> SoundEvents.PORTAL_TRIGGER;
            default -> null;
        };
        if (sound != null) playSound(sound, 1.2F, move == Move.RIFT ? 0.6F : 0.85F);
        if (!level().isClientSide) AttackIntents.titanMove(this, move, target);
    }

    /**
     * Ends the running move first so its cleanup, such as releasing a grapple, runs before the new
     * move starts.
     */
    public void forceMove(Move move, @Nullable LivingEntity target) {
        if (this.move != Move.NONE) endMove();
        startMove(move, target);
    }

    public int moveTick() {
        return moveTick;
    }

    /**
     * Only meaningful after startMove, which would otherwise clear the flag; it lasts until the
     * move ends.
     */
    public void markChargedBlow() {
        this.chargedBlow = true;
    }

    public void cancelMove() {
        if (move != Move.NONE) endMove();
    }

    /**
     * MOVE_START is left unchanged, because the client detects new moves by that value changing.
     * Grapple and sentry holds are released before the move is cleared, while move still names
     * them.
     */
    private void endMove() {
        this.chargedBlow = false;
        if (move == Move.GRAPPLE) release(false);
        if (move == Move.TRI_GRAB && sentryState != null) SentryPowers.releaseHeld(this, false);
        move = Move.NONE;
        moveTick = 0;
        moveTarget = null;
        entityData.set(MOVE, 0);
    }

    @Nullable
    public LivingEntity moveTarget() {
        return moveTarget;
    }

    /**
     * A target counts as gone once it dies, is removed or changes dimension; the move then runs on
     * with a null target.
     */
    private boolean targetStillThere(@Nullable LivingEntity target) {
        return target != null && target.isAlive() && !target.isRemoved() && target.level() == level();
    }

    /**
     * beat equals moveTick after the increment, so the beats named in CanonTuning start at 1. Hits
     * fire only on exact beat numbers. duration defaults to 1, so a move with no case ends after
     * one tick. The end check comes after the switch and re-tests move because a case such as
     * tickGrapple may already have ended it. Delegated moves return their duration from the Powers
     * helper on every tick.
     */
    private void tickMove(ServerLevel level) {
        moveTick++;
        int duration = 1;
        int beat = moveTick;
        LivingEntity target = targetStillThere(moveTarget) ? moveTarget : null;
        // Head tracking only; the body turns only in cases that call turnToward.
        if (target != null) getLookControl().setLookAt(target, 30.0F, 30.0F);

        switch (move) {
            case PUNCH -> {
                duration = CanonTuning.PUNCH_END;
                if (beat == CanonTuning.PUNCH_HIT) impactSound(strikeArc(target, CanonTuning.BONELASHER_REACH, 0.5D, CanonTuning.PUNCH, CanonTuning.PUNCH_KNOCKBACK, 0, false), SoundEvents.PLAYER_ATTACK_KNOCKBACK);
            }
            case CLAW -> {
                duration = CanonTuning.CLAW_END;
                // The second claw beat clears invulnerability frames so it is not swallowed by the
                // hurt cooldown from the first beat.
                if (beat == CanonTuning.CLAW_HIT_1 || beat == CanonTuning.CLAW_HIT_2) impactSound(strikeArc(target, CanonTuning.BONELASHER_REACH, 0.4D, CanonTuning.CLAW, 0.3D, 0, beat == CanonTuning.CLAW_HIT_2), SoundEvents.PLAYER_ATTACK_SWEEP);
            }
            case BITE -> {
                duration = CanonTuning.BITE_END;
                // The bite only ever hits the move target, and only within 1.4 blocks of edge gap.
                if (beat == CanonTuning.BITE_HIT && target != null && edgeDistance(target) <= 1.4D) impactSound(strike(target, CanonTuning.BITE, 0.4D, 0, false) ? 1 : 0, SoundEvents.RAVAGER_ATTACK);
            }
            case DEFEND -> {
                duration = CanonTuning.DEFENDER_END;
                if (beat == 25) playSound(SoundEvents.RAVAGER_ROAR, 1.6F, 0.9F);
                if (beat == CanonTuning.DEFENDER_SHOVE) impactSound(strikeArc(target, 2.2D, 0.3D, 1.0D, CanonTuning.DEFENDER_SHOVE_KNOCKBACK, 0, false), SoundEvents.PLAYER_ATTACK_KNOCKBACK);
            }
            case SHAKRIT_BITE -> {
                duration = CanonTuning.SHAKRIT_BITE_END;
                if (beat == CanonTuning.SHAKRIT_BITE_HIT && target != null) {
                    // Converts the edge reach into a centre-to-centre reach and then adds 2 blocks
                    // of slack. For example, widths 4 and 1 with a reach of 2 give 4.5 + 2 = 6.5,
                    // compared in 3D as a squared distance of 42.25.
                    double reach = getBbWidth() * 0.5D + target.getBbWidth() * 0.5D + CanonTuning.SHAKRIT_BITE_REACH;
                    if (distanceToSqr(target) <= sq(reach + 2.0D)) impactSound(strike(target, CanonTuning.SHAKRIT_BITE, 0.8D, 0, false) ? 1 : 0, SoundEvents.RAVAGER_ATTACK);
                }
            }
            case TAIL -> {
                duration = CanonTuning.TAIL_END;
                if (beat == CanonTuning.TAIL_HIT) {
                    int count = 0;
                    for (LivingEntity entity : enemiesWithin(CanonTuning.TAIL_REACH)) {
                        Vec3 toEntity = entity.position().subtract(position()).multiply(1, 0, 1);
                        // Entities in front (dot above 0.2) are skipped, so the tail covers the
                        // sides and rear. An entity almost at the centre is not direction-tested
                        // and is always eligible.
                        if (toEntity.lengthSqr() > 0.0001D && forward().dot(toEntity.normalize()) > 0.2D) continue;
                        if (Math.abs(entity.getY() - getY()) > getBbHeight()) continue;
                        if (strike(entity, CanonTuning.TAIL, CanonTuning.TAIL_KNOCKBACK, 0, false)) count++;
                    }
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK, getX(), getY(0.3D), getZ(), 6, getBbWidth(), 0.5D, getBbWidth(), 0.0D);
                    impactSound(count, SoundEvents.PLAYER_ATTACK_KNOCKBACK);
                }
            }
            case BREATH -> {
                duration = CanonTuning.BREATH_END;
                if (target != null) moveAim = target.position().add(0, target.getBbHeight() * 0.5D, 0);
                // The cone is drawn on every beat of the window, but damage is passed only on
                // multiples of BREATH_EVERY; on other beats dps is 0 and breathCone returns after
                // the particles.
                if (beat >= CanonTuning.BREATH_FIRST && beat <= CanonTuning.BREATH_LAST) breathCone(level, CanonTuning.BREATH_RANGE, CanonTuning.BREATH_ARC_COS, beat % CanonTuning.BREATH_EVERY == 0 ? CanonTuning.BREATH : 0.0D);
            }
            case FIREBALL -> {
                duration = CanonTuning.FIREBALL_END;
                if (beat == CanonTuning.FIREBALL_RELEASE) launch(target, Bolt.Kind.FIREBALL, CanonTuning.FIREBALL_SPEED, CanonTuning.FIREBALL, 0.0D, CanonTuning.VULCANA_BURN);
            }
            case FIRE_RING -> {
                duration = CanonTuning.RING_END;
                if (beat == CanonTuning.RING_CAST) {
                    // The ring is pinned where the target stood on the cast beat and does not
                    // follow it afterwards.
                    Vec3 center = target != null ? target.position() : moveAim;
                    rings.add(new FireRing(center, level.getGameTime() + CanonTuning.RING_DURATION));
                    level.playSound(null, center.x, center.y, center.z, SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 1.5F, 0.6F);
                }
            }
            case FLARE -> {
                duration = CanonTuning.FLARE_END;
                if (target != null) moveAim = target.position().add(0, target.getBbHeight() * 0.5D, 0);
                // Damage lands only on the first flare beat, while the flames keep being drawn
                // until beat 18.
                if (beat >= CanonTuning.FLARE_HIT && beat <= 18) breathCone(level, CanonTuning.FLARE_RANGE, 0.5D, beat == CanonTuning.FLARE_HIT ? CanonTuning.FLARE : 0.0D);
            }
            case ENERGY_BLAST -> {
                duration = CanonTuning.BLAST_END;
                // All charge, beam and impact timing lives in spiritBeam, which is called on every
                // beat.
                spiritBeam(level, target, beat);
            }
            case AURA -> {
                duration = CanonTuning.AURA_END;
                if (beat < CanonTuning.AURA_BURST && beat % 4 == 0) level.sendParticles(ParticleTypes.END_ROD, getX(), getY(0.5D), getZ(), 8, getBbWidth() * 0.6D, getBbHeight() * 0.4D, getBbWidth() * 0.6D, 0.02D);
                if (beat == CanonTuning.AURA_BURST) radiatingAura(level);
            }
            case HIGH_POWER -> {
                duration = CanonTuning.HIGH_POWER_END;
                if (target != null) moveAim = target.position();
                // The light gathers at the burst curve's point for the current beat, so it follows
                // the animated brow until impact.
                if (beat < CanonTuning.HIGH_POWER_IMPACT) gatherLight(level, taoBrow(this, 1.0F, true, beat), beat, 1.8D);
                if (beat == CanonTuning.HIGH_POWER_IMPACT) radiantBurst(level, target);
            }
            case REPEL -> {
                duration = CanonTuning.REPEL_END;
                if (beat == CanonTuning.REPEL_HIT) {
                    // A cosine of -1 makes this a full circle around the titan, reaching 2.5
                    // blocks past its half-width.
                    int count = strikeArc(target, getBbWidth() * 0.5D + 2.5D, -1.0D, CanonTuning.REPEL, CanonTuning.REPEL_KNOCKBACK, 0, false);
                    level.sendParticles(ParticleTypes.END_ROD, getX(), getY(0.3D), getZ(), 30, 2.0D, 0.6D, 2.0D, 0.1D);
                    impactSound(count, SoundEvents.PLAYER_ATTACK_KNOCKBACK);
                }
            }
            case DUAL_SLASH -> {
                duration = CanonTuning.SLASH_END;
                // The Cavalier keeps turning toward the target on every beat, at most
                // CAVALIER_TURN degrees per tick, so its slashes track a moving target.
                if (target != null) turnToward(target, CanonTuning.CAVALIER_TURN);
                if (beat == CanonTuning.SLASH_HIT_1 || beat == CanonTuning.SLASH_HIT_2) {
                    // As with the claw, only the second slash clears invulnerability frames.
                    int count = cavalierStrike(target, CanonTuning.CAVALIER_REACH, 0.4D, CanonTuning.DUAL_SLASH, 0.3D, CanonTuning.SWORD_BURN, beat == CanonTuning.SLASH_HIT_2);
                    swordFlames(level);
                    impactSound(count, SoundEvents.PLAYER_ATTACK_SWEEP);
                }
            }
            case CROSS_SLASH -> {
                duration = CanonTuning.CROSS_END;
                if (target != null) turnToward(target, CanonTuning.CAVALIER_TURN);
                if (beat == CanonTuning.CROSS_HIT) {
                    int count = cavalierStrike(target, 2.2D, CanonTuning.CROSS_ARC_COS, CanonTuning.CROSS_SLASH, 0.8D, CanonTuning.SWORD_BURN, false);
                    swordFlames(level);
                    impactSound(count, SoundEvents.PLAYER_ATTACK_STRONG);
                }
            }
            case DIVE -> {
                duration = CanonTuning.DIVE_END;
                if (target != null) turnToward(target, CanonTuning.CAVALIER_TURN);
                if (target != null && beat < CanonTuning.DIVE_HIT) {
                    // Before beat 16 the titan climbs to 7 blocks above the target's height at its
                    // own x and z. After that it accelerates harder at the target's mid-body,
                    // trailing flames on even beats.
                    Vec3 goal = beat < 16 ? new Vec3(getX(), target.getY() + 7.0D, getZ()) : target.position().add(0, target.getBbHeight() * 0.5D, 0);
                    accelerateFlightToward(goal.x, goal.y, goal.z, beat < 16 ? 0.6D : 1.3D);
                    if (beat > 16 && beat % 2 == 0) swordFlames(level);
                }
                if (beat == CanonTuning.DIVE_HIT) {
                    int count = cavalierStrike(target, 2.6D, -0.2D, CanonTuning.DIVE, CanonTuning.DIVE_KNOCKBACK, CanonTuning.SWORD_BURN, false);
                    swordFlames(level);
                    impactSound(count, SoundEvents.PLAYER_ATTACK_KNOCKBACK);
                }
            }
            case SWORD -> {
                duration = CanonTuning.SWORD_END;
                if (beat == CanonTuning.SWORD_HIT) impactSound(strikeArc(target, CanonTuning.GYBOLG_REACH, 0.45D, CanonTuning.SWORD, 0.4D, 0, false), SoundEvents.PLAYER_ATTACK_SWEEP);
            }
            case FURY_BLADE -> {
                duration = CanonTuning.FURY_END;
                if (beat < CanonTuning.FURY_HIT && beat % 4 == 0) level.sendParticles(ParticleTypes.CRIT, getX(), getY(0.6D), getZ(), 6, 0.6D, 0.6D, 0.6D, 0.2D);
                if (beat == CanonTuning.FURY_HIT) {
                    int count = strikeArc(target, 4.8D, CanonTuning.FURY_ARC_COS, CanonTuning.FURY_BLADE, 1.0D, 0, false);
                    Vec3 center = position().add(forward().scale(getBbWidth() * 0.5D + 1.5D)).add(0, 1.2D, 0);
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK, center.x, center.y, center.z, 4, 1.2D, 0.2D, 1.2D, 0.0D);
                    impactSound(count, SoundEvents.PLAYER_ATTACK_STRONG);
                }
            }
            case SUMMON -> {
                duration = CanonTuning.SUMMON_END;
                if (beat == CanonTuning.SUMMON_AT) summonCalbolgs(level);
            }
            case SWIPE -> {
                duration = CanonTuning.SWIPE_END;
                // first swipe marks who was hit so the follow-up can reach them further out
                if (beat == CanonTuning.SWIPE_HIT_1) { swipeCaught.clear(); int count = 0; for (LivingEntity entity : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(2.8D, 2.0D, 2.8D))) { if (entity != target && !isAreaEnemy(entity)) continue; if (!inArc(entity, CanonTuning.BREAKER_REACH, 0.4D)) continue; if (strike(entity, CanonTuning.CLAW_SWIPE, 0.0D, 0, false)) { swipeCaught.add(entity); count++; } } impactSound(count, SoundEvents.PLAYER_ATTACK_SWEEP); }
                // Entities caught by the first beat stay hittable anywhere within 4.3 blocks of
                // edge gap, while others must be in a 2.8-block arc with cosine 0.2.
                // Invulnerability is cleared so the follow-up lands right after the first hit.
                // swipeCaught is emptied afterwards so it never carries into another swipe.
                if (beat == CanonTuning.SWIPE_HIT_2) { int count = 0; for (LivingEntity entity : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(5.8D, 2.5D, 5.8D))) { if (entity != target && !isAreaEnemy(entity)) continue; if (!entity.isAlive()) continue; if (!((swipeCaught.contains(entity) && edgeDistance(entity) <= 4.3D) || inArc(entity, 2.8D, 0.2D))) continue; if (strike(entity, CanonTuning.CLAW_SWIPE, 0.4D, 0, true)) count++; } swipeCaught.clear(); impactSound(count, SoundEvents.PLAYER_ATTACK_SWEEP); }
            }
            case GRAPPLE -> {
                duration = CanonTuning.GRAPPLE_END;
                tickGrapple(level, target, beat);
            }
            case HEAVY_SWORD -> {
                duration = CanonTuning.HEAVY_END;
                if (beat == CanonTuning.HEAVY_HIT) {
                    int count = strikeArc(target, CanonTuning.CONQ_REACH, CanonTuning.HEAVY_ARC_COS, CanonTuning.HEAVY_SWORD, CanonTuning.HEAVY_KNOCKBACK, 0, false);
                    Vec3 center = position().add(forward().scale(getBbWidth() * 0.5D + 2.0D)).add(0, 1.0D, 0);
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK, center.x, center.y, center.z, 5, 1.5D, 0.3D, 1.5D, 0.0D);
                    impactSound(count, SoundEvents.ANVIL_LAND);
                }
            }
            case THRUST -> {
                duration = CanonTuning.THRUST_END;
                if (beat == CanonTuning.THRUST_HIT) impactSound(strikeArc(target, 3.2D, 0.8D, CanonTuning.THRUST, 0.6D, 0, false), SoundEvents.PLAYER_ATTACK_STRONG);
            }
            case PLANT -> {
                duration = CanonTuning.PLANT_END;
                // Visual and sound only; the barrier state itself is held in barrierLowered.
                if (beat == CanonTuning.PLANT_AT) {
                    level.sendParticles(ParticleTypes.CRIT, getX(), getY() + 0.2D, getZ(), 20, 1.0D, 0.1D, 1.0D, 0.1D);
                    playSound(SoundEvents.ANVIL_PLACE, 1.0F, 0.6F);
                }
            }
            case SPEAR -> {
                duration = CanonTuning.SPEAR_END;
                if (beat == CanonTuning.SPEAR_HIT) impactSound(strikeArc(target, CanonTuning.SPEAR_REACH, 0.75D, CanonTuning.SPEAR, 1.0D, 0, false), SoundEvents.TRIDENT_HIT);
            }
            case SHIELD_BASH -> {
                duration = CanonTuning.BASH_END;
                if (beat == CanonTuning.BASH_HIT) impactSound(strikeArc(target, CanonTuning.BASH_REACH, 0.4D, CanonTuning.SHIELD_BASH, CanonTuning.BASH_KNOCKBACK, 0, false), SoundEvents.SHIELD_BLOCK);
            }
            case RIFT -> {
                duration = CanonTuning.RIFT_END;
                tickRift(level, target, beat);
            }
            case VINE_WHIP -> { duration = CanonTuning.WHIP_END; ThornmentVines.tick(level, this, ThornmentVines.WHIP, target, beat); }
            case VINE_SLICE -> { duration = CanonTuning.SLICE_END; ThornmentVines.tick(level, this, ThornmentVines.SLICE, target, beat); }
            case VINE_STAB -> { duration = CanonTuning.STAB_END; ThornmentVines.tick(level, this, ThornmentVines.STAB, target, beat); }
            case VINE_ENTANGLE -> { duration = CanonTuning.ENTANGLE_END; ThornmentVines.tick(level, this, ThornmentVines.ENTANGLE, target, beat); }
            case VINE_TRIP -> { duration = CanonTuning.TRIP_END; ThornmentVines.tick(level, this, ThornmentVines.TRIP, target, beat); }
            case VINE_PULL -> { duration = CanonTuning.PULL_END; ThornmentVines.tick(level, this, ThornmentVines.PULL, target, beat); }
            // The helper both performs the beat and returns the duration, so its value decides
            // when the move ends.
            case KOP_CLAW, KOP_DOUBLE, KOP_KHOPESH, KOP_DIVE, KOP_LOCUSTS, KOP_SLUDGE -> duration = KopeshPowers.tickMove(level, this, move, target, beat);
            case DP_SHOT, DP_SWEEP, DP_CHARGE -> duration = DarkPharaohPowers.tickMove(level, this, move, target, beat);
            case PSI_SNARE_L, PSI_SNARE_R, PSI_PIERCE, PSI_SWING, PSI_DISARM, PSI_DRAG_L, PSI_DRAG_R, PSI_INTERCEPT, PSI_LASER, PSI_TRIP -> duration = PsikofenPowers.tickMove(level, this, move, target, beat);
            case SEK_SLASH_L, SEK_SLASH_R, SEK_DUAL, SEK_CROSS, SEK_BACKSTAB, SEK_CLAW, SEK_BITE, SEK_PARRY, SEK_PARRY_CROSS, SEK_DODGE_L, SEK_DODGE_R, SEK_LEAP -> duration = SekhmetPowers.tickMove(level, this, move, target, beat);
            case TRI_PUNCH, TRI_PUNCH_LOW, TRI_BACKHAND, TRI_COUNTER, TRI_COUNTER_LOW, TRI_GRAB, TRI_DODGE_L, TRI_DODGE_R, TRI_DODGE_B -> duration = SentryPowers.tickMove(level, this, move, target, beat);
            case HOP_SLASH, HOP_FOLLOW, HOP_BASH, HOP_RALLY -> duration = HoplitePowers.tickMove(level, this, move, target, beat);
            case FEN_CLAW_L, FEN_CLAW_R, FEN_MAUL, FEN_BITE, FEN_POUNCE, FEN_ROAR, FEN_FURY, FEN_DOUBLE, FEN_SNARL, FEN_PRIMAL -> duration = FenrisPowers.tickMove(level, this, move, target, beat);
            case MED_CLAW, MED_CLAW_L, MED_DOUBLE, MED_TAIL, MED_DODGE, MED_GAZE -> duration = MedusaPowers.tickMove(level, this, move, target, beat);
            default -> {
            }
        }
        // moveTick >= duration ends the move; for example, a duration of 20 lets beats 1 to 20
        // run.
        if (move != Move.NONE && moveTick >= duration) endMove();
    }

    private void impactSound(int count, SoundEvent hit) {
        // With no hits, the no-damage sound plays instead, at a slightly higher pitch.
        playSound(count > 0 ? hit : SoundEvents.PLAYER_ATTACK_NODAMAGE, 1.1F, count > 0 ? 0.75F : 0.9F);
    }

    private static double sq(double value) {
        return value * value;
    }

    /**
     * Flames are drawn at eight points along the aim line from the titan's front face at
     * three-quarters of its height, with spread growing linearly. With a reach of 8, point 4 sits
     * 4 blocks out with a spread of 1.0. Damage covers entities whose mid-body lies within reach
     * plus half their width and within the cone angle, and a block between the mouth and their
     * eyes shields them. The move target is hit even when it fails isAreaEnemy.
     */
    private void breathCone(ServerLevel level, double reach, double cosHalfAngle, double dps) {
        Vec3 origin = position().add(forward().scale(getBbWidth() * 0.5D)).add(0, getBbHeight() * 0.75D, 0);
        Vec3 toAim = moveAim.subtract(origin);
        Vec3 direction = toAim.lengthSqr() < 0.0001D ? forward() : toAim.normalize();
        for (int i = 1; i <= 8; i++) {
            Vec3 point = origin.add(direction.scale(reach * i / 8.0D));
            double spread = reach * i / 8.0D * 0.25D;
            level.sendParticles(ParticleTypes.FLAME, point.x, point.y, point.z, 3, spread, spread * 0.5D, spread, 0.02D);
        }
        if (dps <= 0) return;
        for (LivingEntity entity : level().getEntitiesOfClass(LivingEntity.class, new AABB(origin, origin).inflate(reach))) {
            if (!isAreaEnemy(entity) && entity != moveTarget) continue;
            Vec3 toEntity = entity.position().add(0, entity.getBbHeight() * 0.5D, 0).subtract(origin);
            double distance = toEntity.length();
            if (distance > reach + entity.getBbWidth() * 0.5D || distance < 0.001D) continue;
            if (direction.dot(toEntity.scale(1.0D / distance)) < cosHalfAngle) continue;
            if (level().clip(new ClipContext(origin, entity.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.BLOCK) continue;
            strike(entity, dps, 0.0D, fireBurn(), true);
        }
    }

    /**
     * The aim starts at the target's mid-body and is pushed ahead by its velocity times the
     * estimated flight time, capped at 30 ticks. Two passes let the corrected distance refine the
     * estimate: at 12 blocks and speed 1.5 the flight takes 8 ticks, so a target moving 0.2 per
     * tick is led by 1.6 blocks. Vertical velocity is ignored for targets on the ground. With no
     * target, the bolt flies 10 blocks straight ahead.
     */
    private void launch(@Nullable LivingEntity target, Bolt.Kind kind, double speed, double multiplier, double knockback, int burnTicks) {
        Vec3 origin = position().add(forward().scale(getBbWidth() * 0.5D + 0.4D)).add(0, getBbHeight() * 0.65D, 0);
        Vec3 aim = origin.add(forward().scale(10.0D));
        if (target != null) {
            Vec3 targetPoint = target.position().add(0, target.getBbHeight() * 0.5D, 0);
            Vec3 targetVelocity = target.getDeltaMovement().multiply(1, target.onGround() ? 0 : 1, 1);
            aim = targetPoint;
            // lead the target by its velocity over the estimated flight time
            for (int i = 0; i < 2; i++) aim = targetPoint.add(targetVelocity.scale(Math.min(aim.distanceTo(origin) / speed, 30.0D)));
        }
        Vec3 velocity = aim.subtract(origin).normalize().scale(speed);
        bolts.add(new Bolt(kind, origin, velocity, multiplier, knockback, burnTicks, target));
    }

    /**
     * Fireballs home by blending their direction toward the target's mid-body by FIREBALL_HOMING
     * while keeping their speed. Each step is clipped against blocks first so the segment stops at
     * walls, and then the first qualifying entity whose inflated box crosses the segment is taken.
     * A bolt is removed on an entity hit, a block hit or expiry, and only the entity hit does
     * damage.
     */
    private void stepBolts(ServerLevel level) {
        Iterator<Bolt> iterator = bolts.iterator();
        while (iterator.hasNext()) {
            Bolt bolt = iterator.next();
            if (bolt.kind == Bolt.Kind.FIREBALL && bolt.target != null && bolt.target.isAlive() && !bolt.target.isRemoved()) {
                Vec3 toTarget = bolt.target.position().add(0, bolt.target.getBbHeight() * 0.5D, 0).subtract(bolt.pos);
                if (toTarget.lengthSqr() > 0.0001D) {
                    double speed = bolt.vel.length();
                    bolt.vel = bolt.vel.normalize().lerp(toTarget.normalize(), CanonTuning.FIREBALL_HOMING).normalize().scale(speed);
                }
            }
            Vec3 next = bolt.pos.add(bolt.vel);
            BlockHitResult block = level.clip(new ClipContext(bolt.pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            Vec3 end = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : next;
            LivingEntity hit = null;
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(bolt.pos, end).inflate(0.9D))) {
                if (entity == this) continue;
                if (entity != bolt.target && !isAreaEnemy(entity)) continue;
                if (entity.getBoundingBox().inflate(bolt.kind == Bolt.Kind.FIREBALL ? 0.7D : 0.4D).clip(bolt.pos, end).isPresent()) { hit = entity; break; }
            }
            ParticleOptions trail = bolt.kind == Bolt.Kind.FIREBALL ? ParticleTypes.FLAME : new DustParticleOptions(new Vector3f(0.55F, 0.85F, 1.0F), 1.4F);
            for (int i = 0; i < 3; i++) {
                Vec3 point = bolt.pos.add(end.subtract(bolt.pos).scale(i / 3.0D));
                level.sendParticles(trail, point.x, point.y, point.z, 2, 0.08D, 0.08D, 0.08D, 0.0D);
            }
            if (bolt.kind == Bolt.Kind.ENERGY) level.sendParticles(ParticleTypes.END_ROD, end.x, end.y, end.z, 1, 0.05D, 0.05D, 0.05D, 0.0D);
            bolt.pos = end;
            bolt.life++;
            // life is incremented before the test, so a bolt makes 60 steps and is removed on its
            // 61st.
            boolean expired = bolt.life > 60;
            if (hit != null || block.getType() == HitResult.Type.BLOCK || expired) {
                if (hit != null) strike(hit, bolt.mult, bolt.kind == Bolt.Kind.ENERGY ? 0.4D : 0.2D, bolt.burn, true);
                level.sendParticles(bolt.kind == Bolt.Kind.FIREBALL ? ParticleTypes.LAVA : ParticleTypes.FLASH, end.x, end.y, end.z, bolt.kind == Bolt.Kind.FIREBALL ? 6 : 1, 0.2D, 0.2D, 0.2D, 0.0D);
                level.playSound(null, end.x, end.y, end.z, bolt.kind == Bolt.Kind.FIREBALL ? SoundEvents.FIRECHARGE_USE : SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 1.0F, 1.2F);
                iterator.remove();
            }
        }
    }

    /**
     * Expired rings are dropped before drawing. Flames rotate around the ring every other tick,
     * and damage lands only on ticks divisible by RING_PULSE. Damage covers a band and not a
     * filled disc: an entity is hit only when its horizontal distance from the centre is within
     * 0.8 plus half its width of RING_RADIUS, and it is less than 2 blocks off the ring's height.
     */
    private void stepRings(ServerLevel level) {
        long gameTime = level.getGameTime();
        Iterator<FireRing> iterator = rings.iterator();
        while (iterator.hasNext()) {
            FireRing ring = iterator.next();
            if (gameTime >= ring.endsAt) { iterator.remove(); continue; }
            if (gameTime % 2 == 0) {
                for (int i = 0; i < 24; i++) {
                    double angle = (gameTime * 0.05D + i) * Math.PI * 2.0D / 24.0D;
                    level.sendParticles(ParticleTypes.FLAME, ring.center.x + Math.cos(angle) * CanonTuning.RING_RADIUS, ring.center.y + 0.2D, ring.center.z + Math.sin(angle) * CanonTuning.RING_RADIUS, 1, 0.05D, 0.25D, 0.05D, 0.01D);
                }
            }
            if (gameTime % CanonTuning.RING_PULSE != 0) continue;
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(ring.center, ring.center).inflate(5.5D, 2.5D, 5.5D))) {
                if (!isAreaEnemy(entity)) continue;
                if (Math.abs(entity.position().subtract(ring.center).horizontalDistance() - CanonTuning.RING_RADIUS) > 0.8D + entity.getBbWidth() * 0.5D) continue;
                if (Math.abs(entity.getY() - ring.center.y) >= 2.0D) continue;
                strike(entity, CanonTuning.RING_DAMAGE, 0.0D, fireBurn(), true);
            }
        }
    }

    /**
     * Every enemy in AURA_RADIUS is struck with invulnerability cleared. The particles form 48
     * spokes marked every 2.5 blocks, starting 2 blocks out.
     */
    private void radiatingAura(ServerLevel level) {
        int count = 0;
        for (LivingEntity entity : enemiesWithin(CanonTuning.AURA_RADIUS)) {
            if (strike(entity, CanonTuning.AURA, 1.2D, 0, true)) count++;
        }
        for (int i = 0; i < 48; i++) {
            double angle = i * Math.PI * 2.0D / 48.0D;
            for (double r = 2.0D; r <= CanonTuning.AURA_RADIUS; r += 2.5D) {
                level.sendParticles(ParticleTypes.END_ROD, getX() + Math.cos(angle) * r, getY(0.4D), getZ() + Math.sin(angle) * r, 1, 0.0D, 0.2D, 0.0D, 0.01D);
            }
        }
        level.sendParticles(ParticleTypes.FLASH, getX(), getY(0.5D), getZ(), 1, 0, 0, 0, 0);
        playSound(SoundEvents.BEACON_DEACTIVATE, 2.0F, 0.5F);
        playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 1.4F);
    }

    /**
     * Rows are x, y, z points that taoBrow scales by renderScale/16. Row i is used at keyframe i,
     * with linear interpolation between neighbouring rows. The spirit beam samples this curve.
     */
    private static final float[][] BROW_BEAM = {
            {0.00F, 105.60F, -7.50F},
            {-0.20F, 105.60F, -6.40F},
            {-0.30F, 105.50F, -5.40F},
            {-0.30F, 105.50F, -4.30F},
            {-0.30F, 105.40F, -3.20F},
            {-0.30F, 105.30F, -2.10F},
            {-0.10F, 105.10F, -1.00F},
            {0.00F, 105.00F, 0.10F},
            {0.20F, 104.80F, 1.20F},
            {0.50F, 104.60F, 2.20F},
            {0.70F, 104.50F, 2.80F},
            {0.90F, 104.40F, 3.50F},
            {1.10F, 104.30F, 4.10F},
            {-0.50F, 105.30F, -3.90F},
            {2.00F, 104.20F, -18.00F},
            {4.50F, 102.80F, -23.70F},
            {4.20F, 102.50F, -24.80F},
            {3.90F, 102.90F, -24.00F},
            {3.60F, 103.20F, -23.20F},
            {3.90F, 103.00F, -23.50F},
            {3.10F, 103.40F, -22.70F},
            {3.50F, 103.20F, -22.90F},
            {3.80F, 103.00F, -23.20F},
            {3.00F, 103.40F, -22.40F},
            {3.40F, 103.20F, -22.70F},
            {3.70F, 103.00F, -22.90F},
            {2.90F, 103.30F, -22.10F},
            {2.80F, 103.50F, -21.70F},
            {2.30F, 104.00F, -20.00F},
            {1.80F, 104.40F, -18.20F},
            {1.40F, 104.80F, -16.40F},
            {1.00F, 105.10F, -14.60F},
            {0.80F, 105.30F, -13.10F},
            {0.50F, 105.40F, -11.70F},
            {0.30F, 105.50F, -10.30F},
            {0.10F, 105.60F, -8.90F},
            {0.00F, 105.60F, -7.50F}
    };

    /**
     * Same row layout as BROW_BEAM, sampled for the radiant burst and its gathering light.
     */
    private static final float[][] BROW_BURST = {
            {0.00F, 105.60F, -7.50F},
            {0.00F, 104.80F, -9.50F},
            {0.00F, 103.90F, -11.50F},
            {0.00F, 102.90F, -13.50F},
            {0.00F, 101.80F, -15.40F},
            {0.00F, 100.60F, -17.20F},
            {0.00F, 99.50F, -18.70F},
            {0.00F, 98.30F, -20.20F},
            {0.00F, 97.10F, -21.50F},
            {0.00F, 95.80F, -22.90F},
            {0.00F, 94.40F, -24.10F},
            {0.00F, 106.20F, -5.30F},
            {0.00F, 107.60F, 16.90F},
            {0.00F, 107.40F, 17.40F},
            {0.00F, 107.10F, 17.90F},
            {0.00F, 107.10F, 17.60F},
            {0.20F, 107.30F, 16.90F},
            {-0.20F, 107.00F, 17.60F},
            {0.00F, 107.20F, 16.80F},
            {0.20F, 107.40F, 16.10F},
            {-0.20F, 107.10F, 16.70F},
            {0.00F, 107.20F, 16.00F},
            {0.00F, 107.70F, 14.10F},
            {0.00F, 108.00F, 11.80F},
            {0.00F, 108.20F, 9.50F},
            {0.00F, 108.30F, 7.10F},
            {0.00F, 108.20F, 4.80F},
            {0.00F, 108.00F, 2.40F},
            {0.00F, 107.70F, 0.40F},
            {0.00F, 107.30F, -1.60F},
            {0.00F, 106.80F, -3.60F},
            {0.00F, 106.30F, -5.60F},
            {0.00F, 105.60F, -7.50F}
    };

    /**
     * The keyframe is clamped to the curve, and the index is capped at length-2 so index + 1 is
     * always valid; the last keyframe therefore uses f = 1 on the final pair. For example,
     * keyframe 2.25 blends rows 2 and 3 by 25%. Curve x maps onto the horizontal axis built from
     * fwdX and fwdZ and curve -z onto the other horizontal axis, both scaled by renderScale/16
     * times thickness; y uses the scale alone, plus 0.6. Server callers pass a partialTick of 1,
     * which uses the current position and yaw.
     */
    public static Vec3 taoBrow(LivingEntity actor, float partialTick, boolean burst, float keyframe) {
        float[][] curve = burst ? BROW_BURST : BROW_BEAM;
        float tick = Mth.clamp(keyframe, 0, curve.length - 1.0F);
        int index = Math.min((int)tick, curve.length - 2);
        float f = tick - index;
        double x = Mth.lerp(f, curve[index][0], curve[index + 1][0]);
        double y = Mth.lerp(f, curve[index][1], curve[index + 1][1]);
        double z = Mth.lerp(f, curve[index][2], curve[index + 1][2]);
        double scale = TitanDefinition.TAO.renderScale() / 16.0D;
        double yaw = Math.toRadians(Mth.rotLerp(partialTick, actor.yBodyRotO, actor.yBodyRot));
        double rxX = -Math.sin(yaw);
        double rxZ = Math.cos(yaw);
        double fwdX = -Math.cos(yaw);
        double fwdZ = -Math.sin(yaw);
        double thick = scale * TitanDefinition.TAO.thickness();
        double right = -z * thick;
        double forward = x * thick;
        return new Vec3(
                Mth.lerp(partialTick, actor.xo, actor.getX()) + rxX * right + fwdX * forward,
                Mth.lerp(partialTick, actor.yo, actor.getY()) + y * scale + 0.6D,
                Mth.lerp(partialTick, actor.zo, actor.getZ()) + rxZ * right + fwdZ * forward);
    }

    /**
     * Client tickCount at which the latest MOVE_START arrived.
     */
    private int clientMoveStart;
    /**
     * Per-kind helper states are created on first access and stay null for kinds that never use
     * them; cleanup code tests for null before clearing.
     */
    @Nullable
    private ThornmentVines.State thornState;
    @Nullable
    private KopeshPowers.State kopeshState;
    @Nullable
    private DarkPharaohPowers.State dpState;
    @Nullable
    private PsikofenPowers.State psiState;
    @Nullable private SekhmetPowers.State sekState;
    @Nullable private SentryPowers.State sentryState;
    @Nullable private HoplitePowers.State hopState;
    @Nullable private FenrisPowers.State fenState;

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Timing the move from the arrival of the packet measures client elapsed time from when
        // the client learned of the move, not from the server's tick.
        if (MOVE_START.equals(accessor) && level().isClientSide) clientMoveStart = tickCount;
    }

    public float syncedMoveTicks(float partialTick) {
        return tickCount - clientMoveStart + partialTick;
    }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        // The Sentry ward may absorb the sound; when wardSound returns true, the normal sound is
        // not played at all.
        if (sentryState != null && level() instanceof ServerLevel level && SentryPowers.wardSound(level, this, sound, volume, pitch)) return;
        super.playSound(sound, volume, pitch);
    }

    public Move syncedMove() {
        int id = entityData.get(MOVE);
        // Out-of-range ids decode to NONE instead of throwing.
        return id <= 0 || id >= Move.values().length ? Move.NONE : Move.values()[id];
    }

    /**
     * Runs only on even ticks. With a particle count of 0, sendParticles treats the offset
     * arguments as a motion direction, so each of the 4 motes starts radius to radius+1 out and
     * travels back toward the centre.
     */
    private void gatherLight(ServerLevel level, Vec3 center, int tick, double radius) {
        if (tick % 2 != 0) return;
        RandomSource random = getRandom();
        for (int i = 0; i < 4; i++) {
            Vec3 offset = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize().scale(radius + random.nextDouble());
            Vec3 source = center.add(offset);
            level.sendParticles(ParticleTypes.END_ROD, source.x, source.y, source.z, 0, -offset.x, -offset.y, -offset.z, 0.12D);
        }
        level.sendParticles(new DustParticleOptions(new Vector3f(0.45F, 0.9F, 1.0F), 1.8F), center.x, center.y, center.z, 3, 0.25D, 0.25D, 0.25D, 0.0D);
    }

    private void sendTaoFx(TaoFxPayload payload) {
        PacketDistributor.sendToPlayersTrackingEntity(this, payload);
    }

    /**
     * The end point is the aim point, clamped to BEAM_RANGE along the aim direction; a zero-length
     * aim falls back to straight ahead. The beam is then cut at the first block in the way.
     */
    private Vec3 beamEnd(ServerLevel level, Vec3 origin) {
        Vec3 toAim = moveAim.subtract(origin);
        double distance = toAim.length();
        Vec3 end = distance < 0.001D ? origin.add(forward().scale(CanonTuning.BEAM_RANGE)) : distance <= CanonTuning.BEAM_RANGE ? moveAim : origin.add(toAim.scale(CanonTuning.BEAM_RANGE / distance));
        BlockHitResult block = level.clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return block.getType() == HitResult.Type.BLOCK ? block.getLocation() : end;
    }

    /**
     * Before BLAST_RELEASE the beat only gathers light at the brow. The beam then runs from offset
     * 0 to BEAM_TICKS inclusive. The client effect and sounds are sent once at offset 0. Damage
     * pulses every BEAM_PULSE_EVERY ticks, except on the last one, and hits a body whose box,
     * widened by BEAM_WIDTH, contains the end point or crosses the segment. The final offset adds
     * the flash, and later ticks do nothing.
     */
    private void spiritBeam(ServerLevel level, @Nullable LivingEntity target, int tick) {
        Vec3 origin = taoBrow(this, 1.0F, false, tick);
        if (target != null) moveAim = target.position().add(0, target.getBbHeight() * 0.5D, 0);
        if (tick < CanonTuning.BLAST_RELEASE) {
            gatherLight(level, origin, tick, 1.8D);
            return;
        }
        int beam = tick - CanonTuning.BLAST_RELEASE;
        if (beam > CanonTuning.BEAM_TICKS) return;
        Vec3 end = beamEnd(level, origin);
        if (beam == 0) {
            sendTaoFx(new TaoFxPayload(TaoFxPayload.BEAM, getId(), target != null ? target.getId() : -1, end.x, end.y, end.z, CanonTuning.BEAM_TICKS));
            playSound(SoundEvents.BEACON_ACTIVATE, 2.0F, 1.7F);
            playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0F, 0.6F);
        }
        if (beam % CanonTuning.BEAM_PULSE_EVERY == 0 && beam < CanonTuning.BEAM_TICKS) {
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(origin, end).inflate(1.8D))) {
                if (entity == this) continue;
                if (entity != target && !isAreaEnemy(entity)) continue;
                AABB body = entity.getBoundingBox().inflate(CanonTuning.BEAM_WIDTH);
                if (body.contains(end) || body.clip(origin, end).isPresent()) strike(entity, 0.50D, 0.25D, 0, true);
            }
            level.playSound(null, end.x, end.y, end.z, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 1.2F, 1.5F);
        }
        if (beam % 2 == 0) level.sendParticles(ParticleTypes.END_ROD, end.x, end.y, end.z, 6, 0.3D, 0.3D, 0.3D, 0.12D);
        if (beam == CanonTuning.BEAM_TICKS) {
            level.sendParticles(ParticleTypes.FLASH, end.x, end.y, end.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.END_ROD, end.x, end.y, end.z, 30, 0.5D, 0.5D, 0.5D, 0.25D);
            level.playSound(null, end.x, end.y, end.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.2F, 1.5F);
        }
    }

    /**
     * The flash, particles and client radiance always play, but damage needs a target in line of
     * sight. Others are hit only if they are enemies within HIGH_POWER_RADIUS of the target.
     * Velocity is replaced, not added, and is damped by knockback resistance: resistance 0.5 gives
     * 1 - 0.3 = 0.7, and full resistance still keeps 40%. The launch is tracked only when the
     * target itself was struck.
     */
    private void radiantBurst(ServerLevel level, @Nullable LivingEntity target) {
        Vec3 origin = taoBrow(this, 1.0F, true, CanonTuning.HIGH_POWER_IMPACT);
        sendTaoFx(new TaoFxPayload(TaoFxPayload.RADIANCE, getId(), target != null ? target.getId() : -1, origin.x, origin.y, origin.z, 0));
        level.sendParticles(ParticleTypes.FLASH, origin.x, origin.y, origin.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.END_ROD, origin.x, origin.y, origin.z, 40, 0.6D, 0.6D, 0.6D, 0.35D);
        playSound(SoundEvents.BEACON_POWER_SELECT, 2.0F, 1.6F);
        playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 1.8F);
        if (target == null || !hasLineOfSight(target)) return;

        boolean struck = false;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(CanonTuning.HIGH_POWER_RADIUS))) {
            if (entity != target && (!isAreaEnemy(entity) || entity.distanceTo(target) > CanonTuning.HIGH_POWER_RADIUS)) continue;
            if (!strike(entity, 1.1375D, 0, 0, true)) continue;
            Vec3 away = entity.position().subtract(this.position()).multiply(1, 0, 1);
            Vec3 direction = away.lengthSqr() < 0.0001D ? forward() : away.normalize();
            double resist = 1.0D - Mth.clamp(entity.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0D, 1.0D) * 0.6D;
            entity.setDeltaMovement(direction.scale((entity == target ? CanonTuning.HIGH_POWER_LAUNCH : 0.85D) * resist).add(0, CanonTuning.HIGH_POWER_LIFT * resist, 0));
            entity.hurtMarked = true;
            entity.hasImpulse = true;
            if (entity == target) struck = true;
        }
        if (!struck) return;

        launched = target;
        launchedTicks = 0;
        launchedLast = target.position();
        sendTaoFx(new TaoFxPayload(TaoFxPayload.TRAIL, getId(), target.getId(), 0, 0, 0, CanonTuning.LAUNCH_MAX_TICKS));
    }

    /**
     * Ends when the target is gone, has landed, or after LAUNCH_MAX_TICKS. Landing is ignored for
     * the first 3 ticks, so ground contact on the launch tick does not count. launched is cleared
     * before the blast, so a later burst can start a new launch. The blast hits enemies within 3
     * blocks plus half their width of the last known position, and gives the launched entity
     * itself no knockback.
     */
    private void stepLaunched(ServerLevel level) {
        LivingEntity entity = launched;
        launchedTicks++;
        boolean gone = entity.isRemoved() || !entity.isAlive() || entity.level() != level;
        if (!gone) {
            launchedLast = entity.position();
            Vec3 center = entity.position().add(0, entity.getBbHeight() * 0.5D, 0);
            level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 3, entity.getBbWidth() * 0.3D, entity.getBbHeight() * 0.3D, entity.getBbWidth() * 0.3D, 0.02D);
        }
        boolean landed = !gone && launchedTicks > 3 && (entity.onGround() || entity.horizontalCollision || entity.isInWater());
        if (!gone && !landed && launchedTicks < CanonTuning.LAUNCH_MAX_TICKS) return;
        launched = null;

        Vec3 blast = launchedLast;
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, new AABB(blast, blast).inflate(4.0D))) {
            if (victim != entity && !isAreaEnemy(victim)) continue;
            if (victim.position().distanceTo(blast) - victim.getBbWidth() * 0.5D > 3.0D) continue;
            strike(victim, 0.6124999999999999D, victim == entity ? 0.0D : 0.8D, 0, true);
        }
        sendTaoFx(new TaoFxPayload(TaoFxPayload.DOME, getId(), -1, blast.x, blast.y + 0.2D, blast.z, 4.5F));
        level.sendParticles(ParticleTypes.FLASH, blast.x, blast.y + 0.6D, blast.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.END_ROD, blast.x, blast.y + 0.6D, blast.z, 40, 1.0D, 0.6D, 1.0D, 0.2D);
        level.playSound(null, blast.x, blast.y, blast.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.4F, 1.3F);
    }

    private int fireBurn() {
        // Burn length for breath and ring fire, longer for Vulcana.
        return definition() == TitanDefinition.VULCANA ? CanonTuning.VULCANA_BURN : CanonTuning.BURN_SHORT;
    }

    private void swordFlames(ServerLevel level) {
        Vec3 center = position().add(forward().scale(getBbWidth() * 0.5D + 0.8D)).add(0, getBbHeight() * 0.5D, 0);
        level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z, 12, 0.6D, 0.4D, 0.6D, 0.03D);
    }

    public boolean isBerserk() {
        return level().getGameTime() < berserkerUntil;
    }

    /**
     * Berserk triggers once per fight, on the first tick with a living target. While a target
     * lives, lastCombatAt moves forward each tick. The charge returns only after more than
     * BERSERKER_RESET ticks without one. The red dust shows every 5 ticks while berserk.
     */
    private void tickBerserker(ServerLevel level) {
        long gameTime = level.getGameTime();
        LivingEntity target = getTarget();
        if (target != null && target.isAlive()) {
            lastCombatAt = gameTime;
            if (!berserkerSpent) {
                berserkerSpent = true;
                berserkerUntil = gameTime + CanonTuning.BERSERKER_TICKS;
                playSound(SoundEvents.RAVAGER_ROAR, 1.3F, 1.2F);
                level.sendParticles(ParticleTypes.ANGRY_VILLAGER, getX(), getY(0.9D), getZ(), 6, 0.5D, 0.3D, 0.5D, 0.0D);
            }
        } else if (berserkerSpent && gameTime - lastCombatAt > CanonTuning.BERSERKER_RESET) {
            berserkerSpent = false;
        }
        if (isBerserk() && gameTime % 5 == 0) {
            level.sendParticles(new DustParticleOptions(new Vector3f(0.85F, 0.1F, 0.1F), 1.0F), getX(), getY(0.6D), getZ(), 3, 0.4D, 0.6D, 0.4D, 0.0D);
        }
    }

    public int calbolgs() {
        // Prunes stale entries on the server before counting, so the result reflects calbolgs that
        // still exist.
        if (level() instanceof ServerLevel level) dependentSummons().prune(level, getUUID());
        return dependentSummons().count(CALBOLG);
    }

    private void summonCalbolgs(ServerLevel level) {
        // Spawns only up to the cap; when the titan is already at or over it, the count is 0 or
        // below and the loop does nothing. The first calbolg goes 1.2 radians to one side of the
        // facing and every later one to the other side. Each sits just outside the titan's
        // half-width, falling back to the titan's own position if that spot collides.
        int spawn = Math.min(CanonTuning.CALBOLG_PER_CALL, CanonTuning.CALBOLG_CAP - calbolgs());
        for (int i = 0; i < spawn; i++) {
            CalbolgEntity calbolg = ModEntities.CALBOLG.get().create(level);
            if (calbolg == null) continue;
            double yaw = yBodyRot * Mth.DEG_TO_RAD + (i == 0 ? -1.2D : 1.2D);
            double outward = getBbWidth() * 0.5D + 1.6D;
            double x = getX() - Math.sin(yaw) * outward;
            double z = getZ() + Math.cos(yaw) * outward;
            calbolg.moveTo(x, getY(), z, getYRot(), 0);
            if (!level.noCollision(calbolg)) calbolg.moveTo(getX(), getY(), getZ(), getYRot(), 0);
            calbolg.bind(this, dependentSummons().groupId(), calbolgs() + i);
            dependentSummons().add(CALBOLG, calbolg.getUUID());
            level.addFreshEntity(calbolg);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, getY() + 1.0D, z, 16, 0.4D, 0.8D, 0.4D, 0.0D);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, getY() + 0.2D, z, 4, 0.3D, 0.1D, 0.3D, 0.01D);
        }
        playSound(SoundEvents.EVOKER_CAST_SPELL, 1.0F, 0.8F);
    }

    public boolean crushingGrip() {
        // The stronger grip applies only to a powerbonded Breaker.
        return definition() == TitanDefinition.BREAKER && isPowerbonded();
    }

    /**
     * Only enemies that are not riding or carrying and are not Colossal titans can be grabbed.
     * Size is bounded relative to this titan: with a limit of 0.8 and height 4, the prey may be up
     * to 3.2 tall and up to 0.96 times this titan's width. It must also be within GRAPPLE_RANGE by
     * edge gap.
     */
    public boolean canGrapple(LivingEntity entity) {
        if (!isAreaEnemy(entity) || entity.isPassenger() || entity.isVehicle()) return false;
        if (entity instanceof TitanEntity other && "Colossal".equals(other.definition().sizeClass())) return false;
        double limit = crushingGrip() ? CanonTuning.CRUSH_MAX_SIZE : CanonTuning.GRAPPLE_MAX_SIZE;
        return entity.getBbHeight() <= getBbHeight() * limit && entity.getBbWidth() <= getBbWidth() * limit * 1.2D && edgeDistance(entity) <= CanonTuning.GRAPPLE_RANGE;
    }

    @Nullable
    public LivingEntity held() {
        return held;
    }

    /**
     * Nothing happens until the grip beat, because held is still null before it. On that beat an
     * invalid target ends the move. Afterwards, every tick re-checks the break conditions, pulls
     * the prey toward a point just in front of the titan, 0.4 above its feet, closing 45% of the
     * gap, and refreshes a 10-tick heavy slowness. Damage pulses every GRAPPLE_PULSE_EVERY ticks
     * after the grip, up to GRAPPLE_PULSES times. On GRAPPLE_RELEASE the prey is thrown, after a
     * crushing finisher that is larger against legendary titans.
     */
    private void tickGrapple(ServerLevel level, @Nullable LivingEntity target, int beat) {
        int gripTick = crushingGrip() ? CanonTuning.CRUSH_GRAB : CanonTuning.GRAPPLE_GRAB;

        if (beat == gripTick) {
            if (target == null || !canGrapple(target)) {
                endMove();
                return;
            }
            held = target;
            playSound(crushingGrip() ? SoundEvents.RAVAGER_ROAR : SoundEvents.POLAR_BEAR_HURT, 1.4F, 0.6F);
        }

        if (held == null) return;
        LivingEntity prey = held;
        // Any of these ends the hold early: the prey died or left, this titan is recalling or
        // under direct control, the prey stopped counting as an enemy, it is more than 5.5 blocks
        // away, or it is shielded.
        if (!prey.isAlive() || prey.isRemoved() || prey.level() != level() || isRecalling() || TitanControl.controlled(this) || !isAreaEnemy(prey) || edgeDistance(prey) > 5.5D || grappleBroken(prey, 0)) {
            release(false);
            endMove();
            return;
        }

        Vec3 hold = position().add(forward().scale((getBbWidth() + prey.getBbWidth()) * 0.5D + 0.1D));
        prey.setDeltaMovement(new Vec3(hold.x - prey.getX(), getY() + 0.4D - prey.getY(), hold.z - prey.getZ()).scale(0.45D));
        prey.hurtMarked = true;
        prey.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 5, false, false));
        if (prey instanceof Mob mob) mob.getNavigation().stop();

        int elapsed = beat - gripTick;
        if (elapsed > 0 && elapsed % CanonTuning.GRAPPLE_PULSE_EVERY == 0 && elapsed / CanonTuning.GRAPPLE_PULSE_EVERY <= CanonTuning.GRAPPLE_PULSES) {
            if (strike(prey, crushingGrip() ? CanonTuning.CRUSH_PULSE : CanonTuning.GRAPPLE_PULSE, 0, 0, true)) {
                level.sendParticles(ParticleTypes.CRIT, prey.getX(), prey.getY(0.5D), prey.getZ(), crushingGrip() ? 16 : 8, 0.3D, 0.4D, 0.3D, 0.15D);
                playSound(SoundEvents.PLAYER_ATTACK_STRONG, 1.0F, crushingGrip() ? 0.5F : 0.7F);
            }
        }

        if (beat == CanonTuning.GRAPPLE_RELEASE) {
            if (crushingGrip() && strike(prey, prey instanceof TitanEntity other && other.definition() != null && other.definition().isLegendary() ? CanonTuning.CRUSH_FINISH_LEGENDARY : CanonTuning.CRUSH_FINISH, 0, 0, true)) {
                level.sendParticles(ParticleTypes.EXPLOSION, prey.getX(), prey.getY(0.5D), prey.getZ(), 1, 0, 0, 0, 0);
                playSound(SoundEvents.ANVIL_LAND, 1.2F, 0.5F);
            }
            release(true);
        }
    }

    /**
     * From tickGrapple the amount is 0, so only the shield test can break the grip. From hurt, a
     * single hit of at least maxHealth × share breaks it: with 200 health and a share of 0.1, that
     * is 20 damage.
     */
    private boolean grappleBroken(LivingEntity prey, float amount) {
        double threshold = crushingGrip() ? CanonTuning.CRUSH_BREAK_SHARE : CanonTuning.GRAPPLE_BREAK_SHARE;
        return amount >= getMaxHealth() * threshold || CombatContext.isShielded(prey);
    }

    /**
     * held is cleared before anything else so the prey is let go even if the knockback below
     * triggers further callbacks. The cooldown starts when living prey is released. With no living
     * prey, only a Breaker gets it, which includes the calls from die and beginRecall when nothing
     * is held.
     */
    private void release(boolean blasted) {
        LivingEntity prey = held;
        held = null;
        if (prey != null && prey.isAlive()) {
            prey.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            if (blasted) {
                prey.knockback(CanonTuning.THROW_KNOCKBACK, getX() - prey.getX(), getZ() - prey.getZ());
                prey.hurtMarked = true;
                playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2F, 0.6F);
            }
            cooldown(Move.GRAPPLE, crushingGrip() ? CanonTuning.CRUSH_COOLDOWN : CanonTuning.GRAPPLE_COOLDOWN);
        } else if (definition() == TitanDefinition.BREAKER) cooldown(Move.GRAPPLE, crushingGrip() ? CanonTuning.CRUSH_COOLDOWN : CanonTuning.GRAPPLE_COOLDOWN);
    }

    /**
     * Breaker only, and only while it has no target. The check runs once a second, on game ticks
     * whose remainder by 20 is 7. It targets the first invisible enemy within SMELL_RANGE, because
     * visible entities are skipped here.
     */
    private void tickSmell(ServerLevel level) {
        if (getTarget() != null || level.getGameTime() % 20 != 7) return;
        for (LivingEntity entity : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(CanonTuning.SMELL_RANGE))) {
            if (!entity.isInvisible() || !isAreaEnemy(entity) || distanceTo(entity) > CanonTuning.SMELL_RANGE) continue;
            setTarget(entity);
            playSound(SoundEvents.POLAR_BEAR_AMBIENT, 1.0F, 0.7F);
            return;
        }
    }

    @Nullable
    public BlockPos guardAnchor() {
        return guardAnchor;
    }

    public void setGuardAnchor(@Nullable BlockPos anchor, boolean ordered) {
        // Stored as an immutable copy so a mutable position passed in cannot move the anchor
        // later.
        this.guardAnchor = anchor == null ? null : anchor.immutable();
        this.guardOrdered = anchor != null && ordered;
    }

    public boolean guarding() {
        // Only a Conquistador with an anchor guards, and PiedPipe can suspend it.
        return definition() == TitanDefinition.CONQUISTADOR && guardAnchor != null && !PiedPipe.guardSuppressed(this);
    }

    public boolean withinGuardArea(Vec3 position) {
        // Measured in 3D from the bottom centre of the anchor block.
        return guardAnchor != null && position.distanceTo(Vec3.atBottomCenterOf(guardAnchor)) <= CanonTuning.GUARD_CHASE;
    }

    public boolean barrierLowered() {
        return barrierLowered;
    }

    /**
     * Acts only on a change. Lowering plays PLANT when the titan is idle; raising only flips the
     * flag.
     */
    public void lowerBarrier(boolean lowered) {
        if (barrierLowered == lowered) return;
        barrierLowered = lowered;
        if (lowered && !busy()) startMove(Move.PLANT, null);
    }

    /**
     * The modifier amount is the target minus the base, so with no other modifiers the total
     * equals GUARD_KNOCKBACK_RESISTANCE; a base of 0.6 and a target of 1.0 add 0.4. The amount is
     * fixed when the modifier is added. It is transient, so it is not saved and is rebuilt by this
     * check.
     */
    private void tickGuardStance() {
        AttributeInstance resistance = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        boolean wanted = guarding() && withinGuardArea(position());
        boolean applied = resistance.getModifier(GUARD_STANCE) != null;
        if (wanted && !applied) {
            resistance.addTransientModifier(new AttributeModifier(GUARD_STANCE, CanonTuning.GUARD_KNOCKBACK_RESISTANCE - resistance.getBaseValue(), AttributeModifier.Operation.ADD_VALUE));
        } else if (!wanted && applied) {
            resistance.removeModifier(GUARD_STANCE);
        }
    }

    public boolean shieldRaised() {
        return entityData.get(SHIELD);
    }

    /**
     * Resets the bash cooldown so a bash can follow the raise at once. The shield's own cooldown
     * starts from now in the NONE slot.
     */
    public void raiseShield() {
        shieldUntil = level().getGameTime() + CanonTuning.SHIELD_TICKS;
        entityData.set(SHIELD, true);
        cooldown(Move.SHIELD_BASH, 0);
        // the Move.NONE slot holds the shield's own cooldown
        readyAt.put(Move.NONE, level().getGameTime() + CanonTuning.SHIELD_COOLDOWN);
        playSound(SoundEvents.SHIELD_BLOCK, 1.2F, 0.6F);
    }

    public boolean shieldReady() {
        return ready(Move.NONE);
    }

    /**
     * Drops the shield at once and delays the next raise by at least the given ticks, without
     * shortening a longer cooldown already running.
     */
    public void pullShieldAside(int ticks) {
        entityData.set(SHIELD, false);
        shieldUntil = level().getGameTime();
        readyAt.put(Move.NONE, Math.max(readyAt.getOrDefault(Move.NONE, 0L), level().getGameTime() + ticks));
    }

    /**
     * Only owned, living, non-temporary legendary titans other than Overlos can be rifted.
     * Story-immune titans and castle, lair and Avalon guardians are excluded. The titan must also
     * be an enemy within RIFT_RANGE.
     */
    public boolean riftable(@Nullable LivingEntity entity) {
        if (!(entity instanceof TitanEntity titan)) return false;
        if (!titan.definition().isLegendary() || titan.definition() == TitanDefinition.OVERLOS) return false;
        if (titan.getOwnerUUID() == null || titan.isRecalling() || !titan.isAlive() || titan.isTemporaryBody()) return false;
        if (titan.getTags().contains("huntik.story_immune") || titan.isCastleBoss() || titan.isLairGuardian() || titan.isAvalonGuardian()) return false;
        return isAreaEnemy(titan) && distanceTo(titan) <= CanonTuning.RIFT_RANGE;
    }

    /**
     * Portal particles swirl on even beats, with the radius growing from 1 to 3 over the first 32
     * beats. On the channel beat the target is checked again, together with suppression, before it
     * is forced back. The cooldown starts on that beat whether or not the rift succeeded.
     */
    private void tickRift(ServerLevel level, @Nullable LivingEntity target, int beat) {
        Vec3 center = target != null ? target.position() : moveAim;
        if (beat % 2 == 0) {
            for (int i = 0; i < 10; i++) {
                double angle = (beat * 0.2D + i) * Math.PI * 2.0D / 10.0D;
                double radius = 1.0D + Math.min(1.0D, beat / 32.0D) * 2.0D;
                level.sendParticles(ParticleTypes.PORTAL, center.x + Math.cos(angle) * radius, center.y + 1.0D + Math.sin(angle) * radius, center.z, 2, 0.05D, 0.05D, 0.05D, 0.3D);
            }
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y + 1.0D, center.z, 6, 0.4D, 0.8D, 0.4D, 0.05D);
        }
        if (beat == CanonTuning.RIFT_CHANNEL) {
            if (target != null && riftable(target) && !abilitiesSuppressed() && target instanceof TitanEntity titan) {
                level.sendParticles(ParticleTypes.FLASH, center.x, center.y + 1.0D, center.z, 1, 0, 0, 0, 0);
                level.playSound(null, center.x, center.y, center.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 1.4F, 0.8F);
                titan.forceReturnByInteraction(damageSources().mobAttack(this));
            } else {
                playSound(SoundEvents.PORTAL_TRAVEL, 0.5F, 1.6F);
            }
            cooldown(Move.RIFT, CanonTuning.RIFT_COOLDOWN);
        }
    }

    public void markRitualSummon(long endsAt) {
        this.ritualSummon = true;
        this.ritualEndsAt = endsAt;
    }

    public boolean isRitualSummon() {
        return ritualSummon;
    }

    @Override
    public boolean fireImmune() {
        return definition() == TitanDefinition.VULCANA || super.fireImmune();
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        if (definition() == TitanDefinition.VULCANA && source.is(DamageTypeTags.IS_FIRE)) return true;
        return super.isInvulnerableTo(source);
    }

    /**
     * Damage is adjusted in this order: the Psikofen, Hoplite and Sekhmet helpers, and then the
     * Overlos shield. A negative Hoplite result cancels the hit outright. The shield cuts hits
     * from its front arc to 40% unless they bypass armour, and hits with no source position are
     * not reduced. After super.hurt, the Fenris stagger check uses the health actually lost, while
     * the grapple break uses the pre-armour amount.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!level().isClientSide && amount > 0 && psiState != null && definition() == TitanDefinition.PSIKOFEN) amount = PsikofenPowers.incoming(this, amount);
        if (!level().isClientSide && amount > 0 && definition() == TitanDefinition.HOPLITE && !isRecalling()) { amount = HoplitePowers.incoming(this, source, amount); if (amount < 0) return false; }
        if (!level().isClientSide && amount > 0 && definition() == TitanDefinition.SEKHMET && !isRecalling()) amount = SekhmetPowers.incoming(this, source, amount);
        if (!level().isClientSide && amount > 0 && definition() == TitanDefinition.OVERLOS && shieldRaised() && !source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            Vec3 from = source.getSourcePosition();
            if (from != null) {
                Vec3 toSource = from.subtract(position()).multiply(1, 0, 1);
                if (toSource.lengthSqr() > 0.0001D && forward().dot(toSource.normalize()) >= CanonTuning.SHIELD_ARC_COS) {
                    amount *= 0.4F;
                    playSound(SoundEvents.SHIELD_BLOCK, 1.0F, 0.8F);
                }
            }
        }
        float before = getHealth();
        boolean hurt = super.hurt(source, amount);
        if (hurt && !level().isClientSide && definition() == TitanDefinition.FENRIS && FenrisPowers.breaksOff(this, before - getHealth())) {
            staggerFor(14);
            if (level() instanceof ServerLevel w) w.sendParticles(ParticleTypes.CRIT, getX(), getY(0.6D), getZ(), 12, 0.5D, 0.5D, 0.5D, 0.2D);
        }
        if (hurt && !level().isClientSide && move == Move.GRAPPLE && held != null && grappleBroken(held, amount)) {
            release(false);
            endMove();
        }
        if (hurt && !level().isClientSide && definition() == TitanDefinition.VULCANA) {
            Entity immediate = source.getDirectEntity();
            // Only a melee attacker within 3 blocks is set alight, because the direct entity must
            // be the attacker itself, which excludes projectiles.
            if (immediate instanceof LivingEntity attacker && source.getEntity() == attacker && edgeDistance(attacker) < 3.0D && !attacker.fireImmune() && !isAlliedTo(attacker)) attacker.igniteForSeconds(3.0F);
        }
        return hurt;
    }

    /**
     * Knockback is ignored while a crushing grip holds prey, and while a guarding Conquistador is
     * mid-move.
     */
    @Override
    public void knockback(double strength, double x, double z) {
        if (move == Move.GRAPPLE && held != null && crushingGrip()) return;
        if (definition() == TitanDefinition.CONQUISTADOR && guarding() && busy()) return;
        super.knockback(strength, x, z);
    }

    /**
     * Runs super first. The client only updates stride tracking, and the server does the rest. A
     * recalling or dying titan ends its move and clears bolts and helper states on every such
     * tick, then skips the rest. Otherwise the order is move, bolts, rings, launch, then the
     * per-kind passive, so a bolt launched this tick takes its first step in the same tick.
     */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) tickStride();
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;

        if (isRecalling() || isDeadOrDying()) {
            if (move != Move.NONE) endMove();
            bolts.clear();
            if (kopeshState != null) KopeshPowers.clear(this);
            if (dpState != null) DarkPharaohPowers.clear(this);
            if (psiState != null) PsikofenPowers.clear(this);
            if (sekState != null) SekhmetPowers.clear(this);
            if (sentryState != null) SentryPowers.clear(this);
            if (hopState != null) HoplitePowers.clear(this);
            return;
        }

        // A titan with AI turned off keeps no move running.
        if (isNoAi() && move != Move.NONE) endMove();
        if (move != Move.NONE) tickMove(level);
        if (!bolts.isEmpty()) stepBolts(level);
        if (!rings.isEmpty()) stepRings(level);
        if (launched != null) stepLaunched(level);

        switch (definition()) {
            case VULCANA -> {
                // Vulcana is kept from burning visibly on every tick.
                clearFire();
                if (tickCount % 4 == 0) level.sendParticles(ParticleTypes.FLAME, getX(), getY(0.85D), getZ(), 2, 0.25D, 0.3D, 0.25D, 0.01D);
            }
            case TAO -> {
                if (tickCount % 6 == 0) level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.2D, getZ(), 2, getBbWidth() * 0.4D, 0.1D, getBbWidth() * 0.4D, 0.0D);
            }
            case GYBOLG -> tickBerserker(level);
            case BREAKER -> tickSmell(level);
            case CONQUISTADOR -> tickGuardStance();
            // The shield drops when its time runs out, and a ritual Overlos starts recalling once
            // its ritual time has passed.
            case OVERLOS -> { if (shieldRaised() && level.getGameTime() >= shieldUntil) entityData.set(SHIELD, false); if (ritualSummon && level.getGameTime() >= ritualEndsAt) beginRecall(); }
            case KOPESH -> KopeshPowers.tick(level, this);
            case DARK_PHARAOH -> DarkPharaohPowers.tick(level, this);
            case PSIKOFEN -> PsikofenPowers.tick(level, this);
            case SEKHMET -> SekhmetPowers.tick(level, this);
            case SENTRY_TRICLOPS -> SentryPowers.tick(level, this);
            case HOPLITE -> HoplitePowers.tick(level, this);
            default -> {
            }
        }
    }

    /**
     * Lets go of prey and removes rings before the parent recall begins. Helper cleanup runs only
     * on the server and only for states that exist.
     */
    @Override
    public void beginRecall() {
        release(false);
        rings.clear();
        if (kopeshState != null && !level().isClientSide) KopeshPowers.clear(this);
        if (dpState != null && !level().isClientSide) DarkPharaohPowers.clear(this);
        if (psiState != null && !level().isClientSide) PsikofenPowers.clear(this);
        super.beginRecall();
    }

    /**
     * Same cleanup as recall, plus releasing Thornment vines and clearing Sentry state, done
     * before the parent death logic.
     */
    @Override
    public void die(DamageSource source) {
        release(false);
        rings.clear();
        if (thornState != null && !level().isClientSide) ThornmentVines.release(this);
        if (kopeshState != null && !level().isClientSide) KopeshPowers.clear(this);
        if (dpState != null && !level().isClientSide) DarkPharaohPowers.clear(this);
        if (psiState != null && !level().isClientSide) PsikofenPowers.clear(this);
        if (sentryState != null && !level().isClientSide) SentryPowers.clear(this);
        super.die(source);
    }

    /**
     * Covers removal without death, such as unloading, so vines and helper state are released then
     * too.
     */
    @Override
    public void remove(RemovalReason reason) {
        if (thornState != null && !level().isClientSide) ThornmentVines.release(this);
        if (kopeshState != null && !level().isClientSide) KopeshPowers.clear(this);
        if (dpState != null && !level().isClientSide) DarkPharaohPowers.clear(this);
        if (psiState != null && !level().isClientSide) PsikofenPowers.clear(this);
        if (sentryState != null && !level().isClientSide) SentryPowers.clear(this);
        super.remove(reason);
    }

    public void setGleipnirBound(int state) {
        entityData.set(GLEIPNIR, state);
    }

    public int gleipnirState() {
        return entityData.get(GLEIPNIR);
    }

    /**
     * Helper states are created on first call, on whichever side calls them.
     */
    public FenrisPowers.State fenState() {
        if (fenState == null) fenState = new FenrisPowers.State();
        return fenState;
    }

    public HoplitePowers.State hopState() {
        if (hopState == null) hopState = new HoplitePowers.State();
        return hopState;
    }

    public void setHopBits(int bits) {
        if (entityData.get(HOP) != bits) entityData.set(HOP, bits);
    }

    /**
     * Bits 0–1 hold the tier, and a stored 0 reads as 1.
     */
    public int hopTier() {
        return Math.max(1, entityData.get(HOP) & 3);
    }

    public boolean hopWall() {
        // Bit 2 is the shield-wall flag that selectShieldWall checks.
        return (entityData.get(HOP) & 4) != 0;
    }

    public SentryPowers.State sentryState() {
        if (sentryState == null) sentryState = new SentryPowers.State();
        return sentryState;
    }

    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        // A Sentry's ward can hide it from chosen players by refusing to send it to them.
        return definition() == TitanDefinition.SENTRY_TRICLOPS && SentryPowers.wardHides(this, player) ? false : super.broadcastToPlayer(player);
    }

    public SekhmetPowers.State sekState() {
        if (sekState == null) sekState = new SekhmetPowers.State();
        return sekState;
    }

    public void setSekBits(int bits) {
        if (entityData.get(SEK) != bits) entityData.set(SEK, bits);
    }

    public boolean sekStalking() {
        return (entityData.get(SEK) & 1) != 0;
    }

    public boolean sekOnGuard() {
        return (entityData.get(SEK) & 2) != 0;
    }

    public PsikofenPowers.State psiState() {
        if (psiState == null) psiState = new PsikofenPowers.State();
        return psiState;
    }

    public void setPsiBits(int bits) {
        entityData.set(PSI, bits);
    }

    /**
     * arm 0 reads bits 0–1 and arm 1 reads bits 2–3. For example, a PSI value of 38 (binary
     * 100110) gives left 2, right 1 and tier 2.
     */
    public int psiChain(int arm) {
        return (entityData.get(PSI) >> (arm * 2)) & 3;
    }

    public int psiTier() {
        return (entityData.get(PSI) >> 4) & 3;
    }

    /**
     * Shot count for the current sand sweep, rolled by startMove as 2 or 3.
     */
    private int dpShots = 3;

    private long staggeredUntil;

    public DarkPharaohPowers.State dpState() {
        if (dpState == null) dpState = new DarkPharaohPowers.State();
        return dpState;
    }

    public int dpShots() {
        return dpShots;
    }

    /**
     * Server only. Cancels the current move and extends the stagger without shortening an existing
     * one.
     */
    public void staggerFor(int ticks) {
        if (level().isClientSide) return;
        if (move != Move.NONE) endMove();
        staggeredUntil = Math.max(staggeredUntil, level().getGameTime() + ticks);
    }

    public boolean staggered() {
        return level().getGameTime() < staggeredUntil;
    }

    public KopeshPowers.State kopeshState() {
        if (kopeshState == null) kopeshState = new KopeshPowers.State();
        return kopeshState;
    }

    public ThornmentVines.State thornState() {
        if (thornState == null) thornState = new ThornmentVines.State();
        return thornState;
    }

    /**
     * Only the guard anchor and the ritual are saved. Moves, cooldowns, bolts, rings and helper
     * states start fresh after a reload.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (guardAnchor != null) {
            tag.put("CanonGuardAnchor", NbtUtils.writeBlockPos(guardAnchor));
            tag.putBoolean("CanonGuardOrdered", guardOrdered);
        }
        if (ritualSummon) {
            tag.putBoolean("OverlosRitual", true);
            tag.putLong("OverlosRitualEnds", ritualEndsAt);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys give defaults: a null anchor, false flags and an end time of 0.
        super.readAdditionalSaveData(tag);
        guardAnchor = NbtUtils.readBlockPos(tag, "CanonGuardAnchor").orElse(null);
        guardOrdered = tag.getBoolean("CanonGuardOrdered");
        ritualSummon = tag.getBoolean("OverlosRitual");
        ritualEndsAt = tag.getLong("OverlosRitualEnds");
    }

    @Override
    public void configureAsWild() {
        super.configureAsWild();
        // A wild Conquistador with no anchor guards the block it stands on.
        if (definition() == TitanDefinition.CONQUISTADOR && guardAnchor == null) guardAnchor = blockPosition();
    }

    /**
     * Static cache shared by all instances, keyed by definition id, clip name and mode.
     */
    private static final Map<String, RawAnimation> CLIPS = new HashMap<>();

    /**
     * Mode 0 loops, mode 1 plays once, and any other mode plays and holds the last frame. The mode
     * is part of the key because one clip name can be requested in different modes.
     */
    private RawAnimation clip(String name, int mode) {
        String key = definition().id() + "." + name + "." + mode;
        return CLIPS.computeIfAbsent(key, ignored -> {
            String path = "animation." + definition().id() + "." + name;
            return mode == 0 ? RawAnimation.begin().thenLoop(path) : mode == 1 ? RawAnimation.begin().thenPlay(path) : RawAnimation.begin().thenPlayAndHold(path);
        });
    }

    @Nullable
    public static String clipFor(TitanDefinition definition, Move move) {
        return switch (move) {
            case PUNCH -> "wall_punch";
            case CLAW -> "claw_swipe";
            case BITE -> definition == TitanDefinition.BONELASHER ? "bite" : "claw_swipe";
            case DEFEND -> "legendary_defender";
            case SHAKRIT_BITE -> "bite";
            case TAIL -> "tail_whip";
            case BREATH, FLARE -> "fire_breath";
            case FIREBALL -> "fireball";
            case FIRE_RING -> "ring_of_fire";
            case ENERGY_BLAST -> "spirit_beam";
            case AURA -> "radiating_aura";
            case HIGH_POWER -> "radiant_burst";
            case REPEL -> "spirit_swipe";
            case DUAL_SLASH -> "slash";
            case CROSS_SLASH -> "cross_slash";
            case DIVE -> "flame_swords";
            case SWORD -> "slash";
            case FURY_BLADE -> "fury_blade";
            case SUMMON -> "summon_calbolg";
            case SWIPE -> "swipe";
            case GRAPPLE -> "grapple";
            case HEAVY_SWORD -> "sword_slash";
            case THRUST -> "thrust";
            case PLANT -> "relentless_guard";
            case SPEAR -> "spear_thrust";
            case SHIELD_BASH -> "shield_bash";
            case RIFT -> "dimension_rift";
            case VINE_WHIP -> "vine_whip";
            case VINE_SLICE -> "vine_slice";
            case VINE_STAB -> "vine_stab";
            case VINE_ENTANGLE -> "vine_entangle";
            case VINE_TRIP -> "vine_trip";
            case VINE_PULL -> "vine_pull";
            case KOP_CLAW -> "claw_slash";
            case KOP_DOUBLE -> "double_claw";
            case KOP_KHOPESH -> "head_khopesh";
            case KOP_DIVE -> "claw_dive";
            case KOP_LOCUSTS -> "locust_swarm";
            case KOP_SLUDGE -> "black_sludge";
            case DP_SHOT -> "sand_shot";
            case DP_SWEEP -> "sandsweep";
            case DP_CHARGE -> "charge";
            case PSI_SNARE_L -> "snare_left";
            case PSI_SNARE_R -> "snare_right";
            case PSI_PIERCE -> "pierce";
            case PSI_SWING -> "swing";
            case PSI_DISARM -> "disarm";
            case PSI_DRAG_L -> "drag_left";
            case PSI_DRAG_R -> "drag_right";
            case PSI_INTERCEPT -> "intercept";
            case PSI_LASER -> "laser";
            case PSI_TRIP -> "trip";
            case SEK_SLASH_L -> "slash_left";
            case SEK_SLASH_R -> "slash_right";
            case SEK_DUAL -> "dual_slash";
            case SEK_CROSS -> "cross_cut";
            case SEK_BACKSTAB -> "backstab";
            case SEK_CLAW -> "claw";
            case SEK_BITE -> "bite";
            case SEK_PARRY -> "parry";
            case SEK_PARRY_CROSS -> "parry_cross";
            case SEK_DODGE_L -> "dodge_left";
            case SEK_DODGE_R -> "dodge_right";
            case SEK_LEAP -> "leap_back";
            case TRI_PUNCH -> "punch";
            case TRI_PUNCH_LOW -> "punch_low";
            case TRI_BACKHAND -> "backhand";
            case TRI_COUNTER -> "double_slam";
            case TRI_COUNTER_LOW -> "double_slam_low";
            case TRI_GRAB -> "grab_throw";
            case TRI_DODGE_L -> "dodge_left";
            case TRI_DODGE_R -> "dodge_right";
            case TRI_DODGE_B -> "dodge_back";
            case HOP_SLASH, HOP_FOLLOW -> "sword_slash";
            case HOP_BASH -> "shield_bash";
            case HOP_RALLY -> "teamwork";
            case FEN_CLAW_L -> "claw_left";
            case FEN_CLAW_R -> "claw_right";
            case FEN_MAUL -> "maul";
            case FEN_BITE -> "bite";
            case FEN_POUNCE -> "pounce";
            case FEN_ROAR -> "roar";
            case FEN_FURY -> "fury_attack";
            case FEN_DOUBLE -> "double_claw";
            case FEN_SNARL -> "snarl";
            case FEN_PRIMAL -> "primal_fury";
            case MED_CLAW -> "claw_slash";
            case MED_CLAW_L -> "claw_slash_left";
            case MED_DOUBLE -> "double_claw";
            case MED_TAIL -> "tail_whip";
            case MED_DODGE -> "dodge";
            case MED_GAZE -> "stonegaze";
            default -> null;
        };
    }

    /**
     * The main controller uses the steady-time subclass. The number passed is GeckoLib's
     * transition length in ticks. The chain and shield-wall layers are added only for Psikofen and
     * Hoplite.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new SteadyController(this, "canon", 4, this::selectAnimation));
        if (definition() == TitanDefinition.PSIKOFEN) registrar.add(new AnimationController<>(this, "chains", 5, this::selectChainHold));
        if (definition() == TitanDefinition.HOPLITE) registrar.add(new AnimationController<>(this, "shield_wall", 6, this::selectShieldWall));
    }

    private PlayState selectShieldWall(AnimationState<TitanEntity> state) {
        // The guard loop plays only with the wall bit set, no move running, an idle action, and no
        // shield-bash window open.
        if (isDeadOrDying() || isRecalling() || !hopWall() || entityData.get(MOVE) != 0 || titanAction() != TitanAction.IDLE || tickCount < hopBashUntil) return PlayState.STOP;
        return state.setAndContinue(clip("guard", 0));
    }

    /**
     * An arm holds its chain when its chain state is 2 and the current move is not striking from
     * that side; PSI_TRIP releases both arms.
     */
    private PlayState selectChainHold(AnimationState<TitanEntity> state) {
        if (isDeadOrDying() || isRecalling()) return PlayState.STOP;
        int id = entityData.get(MOVE);
        Move current = id <= 0 || id >= Move.values().length ? Move.NONE : Move.values()[id];
        int striking = PsikofenPowers.sideOf(current);
        boolean left = psiChain(0) == 2 && striking != 0 && current != Move.PSI_TRIP;
        boolean right = psiChain(1) == 2 && striking != 1 && current != Move.PSI_TRIP;
        if (!left && !right) return PlayState.STOP;
        return state.setAndContinue(clip(left && right ? "hold_both" : left ? "hold_left" : "hold_right", 0));
    }

    /**
     * Accumulates played time itself as speed multiplied by each tick delta. A speed change
     * therefore affects only later ticks, instead of rescaling the whole elapsed time and jumping
     * the clip.
     */
    private static final class SteadyController extends AnimationController<TitanEntity> {
        private double played;
        private double lastTick = Double.NaN;

        SteadyController(TitanEntity entity, String name, int priority, AnimationStateHandler<TitanEntity> handler) {
            super(entity, name, priority, handler);
        }

        @Override
        protected double adjustTick(double tick) {
            // A reset restarts the accumulator from the current tick. Backward tick deltas are
            // clamped to 0, so time never runs in reverse.
            if (shouldResetTick) { played = 0; lastTick = tick; return super.adjustTick(tick); }
            if (Double.isNaN(lastTick)) lastTick = tick;
            played += getAnimationSpeed() * Math.max(tick - lastTick, 0.0D);
            lastTick = tick;
            return played;
        }
    }

    private int hopActionStart = Integer.MIN_VALUE;
    private int hopBashUntil;

    /**
     * An off-hand swing opens a 20-tick shield-bash clip that overrides everything else. Melee and
     * block clips restart whenever actionStartTick changes, and charging runs. A null return hands
     * control back to the move and movement clips.
     */
    @Nullable
    private PlayState selectHopliteFight(AnimationState<TitanEntity> state) {
        if (swinging && this.swingingArm == InteractionHand.OFF_HAND && tickCount >= hopBashUntil) { hopBashUntil = tickCount + 20; state.getController().forceAnimationReset(); }
        if (tickCount < hopBashUntil) return state.setAndContinue(clip("shield_bash", 1));

        TitanAction action = titanAction();
        if (action == TitanAction.MELEE || action == TitanAction.BLOCK) {
            int start = actionStartTick();
            if (start != hopActionStart) { hopActionStart = start; state.getController().forceAnimationReset(); }
            return state.setAndContinue(action == TitanAction.MELEE ? clip("strike", 1) : clip("shield_defense", 2));
        }
        if (action == TitanAction.CHARGE) return state.setAndContinue(clip("run", 0));
        return null;
    }

    private float strideSpeed;
    private double strideDistance;
    private boolean striding;

    /**
     * Client only. The smoothed speed closes 30% of the gap each tick, so it goes from 0 to 0.06
     * on the first tick of moving 0.2 blocks. A Conquistador walking on the ground plays a
     * footstep every CONQ_FOOTFALL blocks, carrying the remainder forward so steps stay evenly
     * spaced.
     */
    private void tickStride() {
        double dx = getX() - xo;
        double dz = getZ() - zo;
        float horizontal = (float)Math.sqrt(dx * dx + dz * dz);
        strideSpeed += (horizontal - strideSpeed) * 0.3F;
        if (definition() != TitanDefinition.CONQUISTADOR) return;
        boolean walking = onGround() && strideSpeed > 0.03F && entityData.get(MOVE) == 0 && !isDeadOrDying();
        if (!walking) { striding = false; return; }
        if (!striding) { striding = true; strideDistance = 0; }
        strideDistance += horizontal;
        if (strideDistance >= CanonTuning.CONQ_FOOTFALL) {
            strideDistance -= CanonTuning.CONQ_FOOTFALL;
            level().playLocalSound(getX(), getY(), getZ(), SoundEvents.IRON_GOLEM_STEP, getSoundSource(), 1.0F, 0.7F, false);
        }
    }

    private double walkPlayback() {
        if (definition() != TitanDefinition.CONQUISTADOR) return 1.0D;
        // Converts blocks per tick into blocks per second and divides by the clip's native speed,
        // clamped to 0.35–1.6.
        return Mth.clamp(strideSpeed * 20.0D / CanonTuning.CONQ_WALK_CLIP_SPEED, 0.35D, 1.6D);
    }

    /**
     * Precedence: dead or recalling titans play the calm loop, then Fenris binding, then Hoplite
     * fight clips, then move clips, then movement clips. Speed is reset to 1 before any override
     * so earlier overrides never persist. Move clips restart when MOVE_START changes; Fenris holds
     * their last frame, and other kinds play them once.
     */
    private PlayState selectAnimation(AnimationState<TitanEntity> state) {
        String calm = definition() == TitanDefinition.DARK_PHARAOH ? "hover" : "idle";
        if (isDeadOrDying()) return state.setAndContinue(clip(calm, 0));
        if (isRecalling()) return state.setAndContinue(clip(calm, 0));
        state.getController().setAnimationSpeed(1.0D);

        if (definition() == TitanDefinition.FENRIS && entityData.get(GLEIPNIR) > 0) return state.setAndContinue(entityData.get(GLEIPNIR) == 2 ? clip("captured", 2) : clip("bound", 0));
        if (definition() == TitanDefinition.HOPLITE) { PlayState fight = selectHopliteFight(state); if (fight != null) return fight; }

        int id = entityData.get(MOVE);
        Move current = id <= 0 || id >= Move.values().length ? Move.NONE : Move.values()[id];
        String clipName = clipFor(definition(), current);
        if (clipName != null) {
            int start = entityData.get(MOVE_START);
            if (start != animatedMoveStart) { animatedMoveStart = start; state.getController().forceAnimationReset(); }
            if (current == Move.GRAPPLE && isPowerbonded()) state.getController().setAnimationSpeed(1.2D);
            if (current == Move.HOP_FOLLOW) state.getController().setAnimationSpeed(1.22D);
            if (current == Move.MED_CLAW || current == Move.MED_CLAW_L) state.getController().setAnimationSpeed(1.25D);
            if (current == Move.MED_TAIL) state.getController().setAnimationSpeed(1.15D);
            if (current == Move.MED_GAZE) state.getController().setAnimationSpeed(StonegazeTuning.CLIP_SPEED);
            return state.setAndContinue(clip(clipName, definition() == TitanDefinition.FENRIS ? 2 : 1));
        }

        boolean moving = state.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 0.001D;
        switch (definition()) {
            // A ridden Shakrit plays the ride loop. A grounded Vulcana or Cavalier walks or idles.
            // A Shakrit uses the fly clip whenever it moves, even on the ground. Fly speed is 0.55
            // + 1.1 × speed + 0.8 × climb, clamped to 0.55–1.5, so moving 0.3 while rising 0.1
            // gives 0.96.
            case SHAKRIT, VULCANA, CAVALIER -> {
                if (definition() == TitanDefinition.SHAKRIT && isVehicle()) {
                    state.getController().setAnimationSpeed(moving ? 1.0D : 0.6D);
                    return state.setAndContinue(clip("ride", 0));
                }
                boolean wings = !onGround();
                if (!wings && definition() != TitanDefinition.SHAKRIT) return state.setAndContinue(clip(moving ? "walk" : "idle", 0));
                if (!moving && !wings) return state.setAndContinue(clip("idle", 0));
                double dx = getX() - xo, dy = getY() - yo, dz = getZ() - zo;
                double speed = Math.sqrt(dx * dx + dy * dy + dz * dz);
                state.getController().setAnimationSpeed(Mth.clamp(0.55D + speed * 1.1D + Math.max(0,
                        dy) * 0.8D, 0.55D, 1.5D));
                return state.setAndContinue(clip("fly", 0));
            }
            case TAO, OVERLOS -> { if (definition() == TitanDefinition.OVERLOS && onGround() && moving) return state.setAndContinue(clip("walk", 0)); return state.setAndContinue(clip("idle", 0)); }
            case KOPESH -> {
                if (!onGround() && !isInWater()) {
                    double dx = getX() - xo, dz = getZ() - zo;
                    double horizontal = Math.sqrt(dx * dx + dz * dz);
                    if (horizontal > 0.12D) { state.getController().setAnimationSpeed(Mth.clamp(0.7D + horizontal * 0.8D, 0.7D, 1.4D)); return state.setAndContinue(clip("fly", 0)); }
                    return state.setAndContinue(clip("hover", 0));
                }
                if (!moving) return state.setAndContinue(clip("idle", 0));
                // A squared horizontal speed above 0.04 means more than 0.2 blocks per tick, which
                // switches to the run clip.
                return state.setAndContinue(clip(getDeltaMovement().horizontalDistanceSqr() > 0.04000000000000001D ? "run" : "walk", 0));
            }
            case DARK_PHARAOH -> {
                double dx = getX() - xo, dz = getZ() - zo;
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                // Glides above 0.08 blocks per tick and hovers below that.
                if (horizontal > 0.08D) { state.getController().setAnimationSpeed(Mth.clamp(0.8D + horizontal * 0.6D, 0.8D, 1.3D)); return state.setAndContinue(clip("glide", 0)); }
                return state.setAndContinue(clip("hover", 0));
            }
            case PSIKOFEN -> {
                // From tier 2 upward the fatigue idle plays and walking slows to 0.8.
                if (!moving) return state.setAndContinue(clip(psiTier() >= 2 ? "fatigue" : "idle", 0));
                boolean run = getDeltaMovement().horizontalDistanceSqr() > 0.04000000000000001D;
                if (psiTier() >= 2) state.getController().setAnimationSpeed(0.8D);
                return state.setAndContinue(clip(run ? "run" : "walk", 0));
            }
            case SEKHMET -> {
                if (!moving) return state.setAndContinue(clip(sekOnGuard() ? "guard" : "idle", 0));
                double dx = getX() - xo, dz = getZ() - zo;
                Vec3 facing = forward();
                // Splits the last tick's motion into forward and sideways parts along the facing.
                // A strafe clip plays when the sideways part exceeds 1.2 times the forward part
                // and 0.03 blocks.
                double forward = dx * facing.x + dz * facing.z;
                double side = dx * -facing.z + dz * facing.x;
                if (Math.abs(side) > Math.abs(forward) * 1.2D && Math.abs(side) > 0.03D) return state.setAndContinue(clip(side > 0 ? "strafe_right" : "strafe_left", 0));
                if (sekStalking()) return state.setAndContinue(clip("stalk", 0));
                return state.setAndContinue(clip(getDeltaMovement().horizontalDistanceSqr() > 0.04000000000000001D ? "run" : "walk", 0));
            }
            case SENTRY_TRICLOPS -> {
                if (!moving) return state.setAndContinue(clip("idle", 0));
                double horizontal = Math.sqrt(getDeltaMovement().horizontalDistanceSqr());
                state.getController().setAnimationSpeed(Mth.clamp(0.8D + horizontal * 2.0D, 0.8D, 1.4D));
                return state.setAndContinue(clip("walk", 0));
            }
            case FENRIS -> {
                if (!moving) return state.setAndContinue(clip("idle", 0));
                double horizontal = Math.sqrt(getDeltaMovement().horizontalDistanceSqr());
                // Runs above 0.16 blocks per tick or while sprinting; otherwise it walks at a
                // speed scaled to its pace.
                if (horizontal > 0.16D || isSprinting()) { state.getController().setAnimationSpeed(Mth.clamp(0.75D + horizontal * 1.4D, 0.8D, 1.35D)); return state.setAndContinue(clip("run", 0)); }
                state.getController().setAnimationSpeed(Mth.clamp(0.7D + horizontal * 3.0D, 0.75D, 1.2D));
                return state.setAndContinue(clip("walk", 0));
            }
            case MEDUSA -> {
                if (!moving) return state.setAndContinue(clip("idle", 0));
                double horizontal = Math.sqrt(getDeltaMovement().horizontalDistanceSqr());
                state.getController().setAnimationSpeed(Mth.clamp(0.75D + horizontal * 3.2D, 0.8D, 1.9D));
                return state.setAndContinue(clip("slither", 0));
            }
            default -> {
                if (!moving) return state.setAndContinue(clip("idle", 0));
                if (definition() == TitanDefinition.BONELASHER && isSprinting()) return state.setAndContinue(clip("charge", 0));
                // 0.0324 is 0.18 squared, so more than 0.18 blocks per tick runs; slower movement
                // walks at walkPlayback's rate.
                boolean fast = getDeltaMovement().horizontalDistanceSqr() > 0.0324D;
                if (!fast) state.getController().setAnimationSpeed(walkPlayback());
                return state.setAndContinue(clip(fast ? "run" : "walk", 0));
            }
        }
    }

    @Nullable
    @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() {
        // A null sound leaves the titan silent between ambient checks.
        return switch (definition()) {
            case BONELASHER, BREAKER -> SoundEvents.POLAR_BEAR_AMBIENT;
            case SHAKRIT -> SoundEvents.ENDER_DRAGON_AMBIENT;
            case VULCANA -> SoundEvents.BLAZE_AMBIENT;
            case TAO -> SoundEvents.BEACON_AMBIENT;
            case CONQUISTADOR -> SoundEvents.IRON_GOLEM_STEP;
            case KOPESH -> SoundEvents.WOLF_GROWL;
            case DARK_PHARAOH -> SoundEvents.BEACON_AMBIENT;
            case PSIKOFEN -> SoundEvents.HUSK_AMBIENT;
            case SEKHMET -> SoundEvents.CAT_PURREOW;
            case FENRIS -> SoundEvents.WOLF_GROWL;
            case MEDUSA -> SoundEvents.CAT_HISS;
            default -> null;
        };
    }

    @Override
    public int getAmbientSoundInterval() {
        // At most one ambient sound every 320 ticks on average, under the parent's random check.
        return 320;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
        return switch (definition()) {
            case BONELASHER, BREAKER -> SoundEvents.POLAR_BEAR_HURT;
            case SHAKRIT -> SoundEvents.ENDER_DRAGON_HURT;
            case VULCANA -> SoundEvents.BLAZE_HURT;
            case CAVALIER, CONQUISTADOR, OVERLOS, HOPLITE -> SoundEvents.IRON_GOLEM_HURT;
            case KOPESH -> SoundEvents.WOLF_HURT;
            case DARK_PHARAOH -> SoundEvents.SAND_BREAK;
            case PSIKOFEN -> SoundEvents.HUSK_HURT;
            case SEKHMET, MEDUSA -> SoundEvents.CAT_HISS;
            case SENTRY_TRICLOPS -> SoundEvents.IRON_GOLEM_HURT;
            case FENRIS -> SoundEvents.WOLF_HURT;
            default -> SoundEvents.PLAYER_HURT;
        };
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return switch (definition()) {
            case BONELASHER, BREAKER -> SoundEvents.POLAR_BEAR_DEATH;
            case SHAKRIT -> SoundEvents.ENDER_DRAGON_GROWL;
            case VULCANA -> SoundEvents.BLAZE_DEATH;
            case DARK_PHARAOH -> SoundEvents.SAND_FALL;
            case FENRIS -> SoundEvents.WOLF_DEATH;
            default -> SoundEvents.IRON_GOLEM_DEATH;
        };
    }

    @Override
    public float getVoicePitch() {
        float base = switch (definition()) {
            case SHAKRIT, OVERLOS, DARK_PHARAOH -> 0.5F;
            case TAO, BREAKER, CONQUISTADOR, KOPESH, PSIKOFEN -> 0.7F;
            case SEKHMET -> 0.55F;
            case SENTRY_TRICLOPS, FENRIS -> 0.5F;
            case MEDUSA -> 0.45F;
            default -> 0.9F;
        };
        // Adds up to 0.1 of random variation above each kind's base pitch.
        return base + random.nextFloat() * 0.1F;
    }

    @Nullable
    public String debugLine() {
        // Shows only the first 8 characters of the UUID.
        String line = definition().displayName() + " " + getUUID().toString().substring(0, 8)
                + "  HP " + String.format("%.0f/%.0f", getHealth(), getMaxHealth())
                + "  ATK " + definition().attack() + " DEF " + definition().defense()
                + (isPowerbonded() ? " (Powerbonded)" : "")
                + "  move: " + move
                + "  target: " + (getTarget() == null ? "-" : getTarget().getName().getString());
        if (definition() == TitanDefinition.GYBOLG) line += "  berserk: " + isBerserk() + "  calbolgs: " + calbolgs();
        if (definition() == TitanDefinition.CONQUISTADOR) line += "  anchor: " + guardAnchor + "  barrier lowered: " + barrierLowered;
        // The rift cooldown is shown in whole seconds, rounded down.
        if (definition() == TitanDefinition.OVERLOS) line += "  rift: " + readyIn(Move.RIFT) / 20 + "s" + "  ritual: " + ritualSummon;
        if (definition() == TitanDefinition.KOPESH) line += KopeshPowers.debug(this);
        if (definition() == TitanDefinition.DARK_PHARAOH) line += DarkPharaohPowers.debug(this);
        if (definition() == TitanDefinition.PSIKOFEN) line += PsikofenPowers.debug(this);
        if (definition() == TitanDefinition.SEKHMET) line += SekhmetPowers.debug(this);
        if (definition() == TitanDefinition.SENTRY_TRICLOPS) line += SentryPowers.debug(this);
        if (definition() == TitanDefinition.HOPLITE) line += HoplitePowers.debug(this);
        if (definition() == TitanDefinition.FENRIS) line += FenrisPowers.debug(this);
        if (staggered()) line += "  STAGGERED";
        return line;
    }

    /**
     * Position, velocity and life change as stepBolts advances the bolt; the other fields are
     * fixed at launch.
     */
    private static final class Bolt {

        enum Kind {FIREBALL, ENERGY}

        final Kind kind;
        Vec3 pos;
        Vec3 vel;
        final double mult;
        final double knockback;
        final int burn;
        @Nullable
        final LivingEntity target;
        int life;

        Bolt(Kind kind, Vec3 pos, Vec3 vel, double mult, double knockback, int burn, @Nullable LivingEntity target) {
            this.kind = kind;
            this.pos = pos;
            this.vel = vel;
            this.mult = mult;
            this.knockback = knockback;
            this.burn = burn;
            this.target = target;
        }
    }

    private record FireRing(Vec3 center, long endsAt) {
    }

    /**
     * Tests a disc and not the damage band: true when an unexpired ring's centre is within 4.5
     * blocks horizontally and 3 vertically. Expired rings still in the list are skipped.
     */
    public boolean fireRingAround(Vec3 position) {
        long gameTime = level().getGameTime();
        for (FireRing ring : rings) {
            if (gameTime >= ring.endsAt) continue;
            if (Math.abs(ring.center.y - position.y) < 3.0D
                    && ring.center.subtract(position).horizontalDistance() < 4.5D) return true;
        }
        return false;
    }

    public UUID parentlessId() {
        return getUUID();
    }
}
