/*
 * Defines a large ground titan that fights with three frontal area strikes and a blast that runs
 * on a cooldown. Each strike gathers nearby living entities, filters them through isAreaEnemy and
 * a shape test, and hits them through performTitanAttack with knockback. It then sends particles
 * and sound, and the globe slam also sends a ground shake. For the blast, triggerActiveAbility
 * checks the cooldown and that victims exist, then only raises a request flag. The flag is read
 * through earthshakerRequested, and earthshakerImpact clears it, sets earthshakerReadyAt from game
 * time and deals damage by distance band. Incoming hits pass through a rear reduction and stamp
 * lastDamagedAt, which delays the regeneration in tickRecovery.
 */
package com.jalmerel.entity;

import com.jalmerel.entity.ai.BehemothCombatGoal;
import com.jalmerel.entity.ai.EnforcerTitanTargetGoal;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.network.EarthshakerFxPayload;
import com.jalmerel.network.MjolnirShakePayload;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanStride;
import com.jalmerel.titan.TitanThickSkin;
import com.jalmerel.titan.behemoth.AmazonTrial;
import com.jalmerel.titan.behemoth.BehemothMoveControl;
import com.jalmerel.titan.behemoth.BehemothTuning;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public final class BehemothEntity extends TitanEntity {
    /**
     * source() resolves these keys against the level's damage type registry with getHolderOrThrow,
     * so each key must be present in the loaded data.
     */
    public static final ResourceKey<DamageType> SWIPE = key("behemoth_swipe");
    public static final ResourceKey<DamageType> GLOBE = key("behemoth_globe");
    public static final ResourceKey<DamageType> STOMP = key("behemoth_stomp");
    public static final ResourceKey<DamageType> EARTHSHAKER = key("behemoth_earthshaker");
    /**
     * The idle and walk clips loop, while the four action clips play once; selectAnimation chooses
     * among them.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.behemoth.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.behemoth.walk");
    private static final RawAnimation SWIPE_CLIP = RawAnimation.begin().thenPlay("animation.behemoth.swipe");
    private static final RawAnimation GLOBE_CLIP = RawAnimation.begin().thenPlay("animation.behemoth.globe_slam");
    private static final RawAnimation STOMP_CLIP = RawAnimation.begin().thenPlay("animation.behemoth.stomp");
    private static final RawAnimation EARTHSHAKER_CLIP = RawAnimation.begin().thenPlay("animation.behemoth.earthshaker");
    /**
     * The same tag as TitanThickSkin.PHYSICAL; durableDamage tests against it to decide whether
     * the rear reduction can apply.
     */
    public static final TagKey<DamageType> PHYSICAL = TitanThickSkin.PHYSICAL;
    /**
     * The game tick from which the blast may be used again. It starts at zero, so a new Behemoth
     * is ready at once, and it is the only blast field kept in save data.
     */
    private long earthshakerReadyAt;
    /**
     * This is half of Long.MIN_VALUE rather than the minimum itself, so that now minus
     * lastDamagedAt in tickRecovery stays positive instead of overflowing to a negative value
     * before the first hit.
     */
    private long lastDamagedAt = Long.MIN_VALUE / 2;
    /**
     * Set only by triggerActiveAbility. It is cleared by earthshakerImpact,
     * clearEarthshakerRequest, beginRecall and die, and it is not saved.
     */
    private boolean earthshakerRequested;
    /**
     * The horizontal distance walked on the ground since the last footfall sound played in tick().
     */
    private double stepDistance;
    /**
     * The actionStartTick for which the current action clip was last reset. Integer.MIN_VALUE
     * makes the first action tick differ from it, so the first clip is reset.
     */
    private int animatedActionStart = Integer.MIN_VALUE;

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("huntik", name));
    }

    /**
     * Combat goal at priority 2, and a titan target goal at priority 0 whose range and retarget
     * gate are suppliers, read again each time rather than fixed here. The move control is
     * replaced after the goals are added.
     */
    public BehemothEntity(EntityType<? extends TitanEntity> type, Level level) {
        super(type, level, TitanDefinition.BEHEMOTH);
        goalSelector.addGoal(2, new BehemothCombatGoal(this));
        targetSelector.addGoal(0, new EnforcerTitanTargetGoal(this, () -> BehemothTuning.TITAN_SEARCH_RANGE, () -> BehemothCombatGoal.mayRetarget(this)));
        moveControl = new BehemothMoveControl(this);
    }

    @Override
    protected void applyDefinitionAttributes() {
        // The parent runs first, so these three base values overwrite anything the definition set
        // for the same attributes.
        super.applyDefinitionAttributes();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(BehemothTuning.MOVEMENT_SPEED);
        getAttribute(Attributes.STEP_HEIGHT).setBaseValue(BehemothTuning.STEP_HEIGHT);
        getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(BehemothTuning.KNOCKBACK_RESISTANCE);
    }

    /**
     * Both the causing and the direct entity are the Behemoth itself.
     */
    private DamageSource source(ResourceKey<DamageType> key) {
        Holder.Reference<DamageType> holder = level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(key);
        return new DamageSource(holder, this, this);
    }

    @Override
    protected DamageSource meleeDamageSource(TitanAction action) {
        // Plain MELEE uses the swipe damage type; any other action falls through to the parent's
        // choice.
        return switch (action) {
            case BEHEMOTH_SWIPE, MELEE -> source(SWIPE);
            case BEHEMOTH_GLOBE -> source(GLOBE);
            case BEHEMOTH_STOMP -> source(STOMP);
            default -> super.meleeDamageSource(action);
        };
    }

    // ------------------------------------------------ Targets and footing

    /**
     * Whether an area attack may hit this entity: valid, non-allied targets that are
     * hostile, the current target, or involved in a fight with the Behemoth or its owner.
     */
    public boolean isAreaEnemy(LivingEntity living) {
        // The Behemoth itself, dead, removed and invulnerable entities are rejected before any
        // alliance lookup.
        if (living == this || !living.isAlive() || living.isRemoved() || living.isInvulnerable()) {
            return false;
        }
        // Alliance is checked in both directions, so either side declaring the other allied is
        // enough to spare it.
        if (!TitanControl.validCombatTarget(this, living) || isAlliedTitanTarget(living) || isAlliedTo(living)
                || living.isAlliedTo(this)) {
            return false;
        }
        // Recalling titans are rejected here, ahead of the clause below that would otherwise
        // accept every titan.
        if (living instanceof TitanEntity titan && titan.isRecalling()) {
            return false;
        }
        // Any titan that is not allied and not recalling counts as an enemy, as do hostile mobs,
        // the current target and faction enemies.
        if (living == getTarget() || FactionRelationService.areEnemies(this, living)
                || living instanceof Enemy || living instanceof TitanEntity) {
            return true;
        }
        // A neutral mob becomes a valid target once it targets the Behemoth or something allied to
        // it.
        if (living instanceof Mob mob && mob.getTarget() != null
                && (mob.getTarget() == this || TitanControl.allied(this, mob.getTarget()))) {
            return true;
        }
        LivingEntity owner = getOwner();
        // The && binds tighter than ||: with no owner, only the Behemoth's own last attacker
        // qualifies here; with an owner, the owner's last attacker and last victim also count.
        return living == getLastHurtByMob()
                || owner != null && (living == owner.getLastHurtByMob() || living == owner.getLastHurtMob());
    }

    /** Standing on or just above solid ground; flight does not count. */
    public static boolean isGrounded(LivingEntity living) {
        // A reported onGround wins at once; otherwise no-gravity entities and flying titans are
        // never grounded.
        if (living.onGround()) {
            return true;
        }
        if (living.isNoGravity()
                || living instanceof TitanEntity titan && titan.definition().isFlying()) {
            return false;
        }
        // Vertical speed above 0.12 blocks per tick counts as airborne, which lets jumping or
        // falling targets escape the blast.
        if (Math.abs(living.getDeltaMovement().y) > 0.12) {
            return false;
        }
        // Probes 0.3 below the feet: an entity at y 64.2 checks the block at y 63, and any
        // collision shape there counts as ground.
        BlockPos below = BlockPos.containing(living.getX(), living.getY() - 0.3, living.getZ());
        return !living.level().getBlockState(below).getCollisionShape(living.level(), below).isEmpty();
    }

    /** Small enough to shove aside and to stomp. */
    public boolean isSmallBody(Entity entity) {
        // Compares heights only; a Behemoth 6 tall with a ratio of 0.5 treats anything up to 3
        // tall as small, whatever its width.
        return entity.getBbHeight() <= getBbHeight() * BehemothTuning.SMALL_BODY_RATIO;
    }

    // ------------------------------------------------ Strikes

    public Vec3 forward() {
        // Horizontal unit facing from body yaw: yaw 0 gives (0, 0, 1), yaw 90 gives (-1, 0, 0).
        double yaw = Math.toRadians(yBodyRot);
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    public int swipeImpact(LivingEntity primary) {
        List<LivingEntity> hits = new ArrayList<>();
        // Reach is measured from the Behemoth's side, so half its width is added to the bonus.
        double reach = getBbWidth() * 0.5 + BehemothTuning.REACH_BONUS;
        for (LivingEntity nearby : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(reach, 1.0, reach))) {
            // The primary target is kept even when isAreaEnemy rejects it; all others must pass
            // that filter.
            if (nearby != primary && !isAreaEnemy(nearby)) {
                continue;
            }
            if (inArc(nearby, reach)) {
                hits.add(nearby);
            }
        }
        int struck = 0;
        // Hits are collected before any attack runs, so knockback from one hit cannot change which
        // others are inside the arc.
        for (LivingEntity living : hits) {
            if (performTitanAttack(living, TitanAction.BEHEMOTH_SWIPE, false)) {
                struck++;
                // Passing Behemoth minus target as the direction pushes the target away from the
                // Behemoth.
                living.knockback(BehemothTuning.SWIPE_KNOCKBACK, getX() - living.getX(), getZ() - living.getZ());
            }
        }
        if (level() instanceof ServerLevel server) {
            // The effect anchor sits 1.6 blocks past the front edge and 1.6 blocks up.
            Vec3 arm = position().add(forward().scale(getBbWidth() * 0.5 + 1.6)).add(0.0, 1.6, 0.0);
            server.sendParticles(ParticleTypes.SWEEP_ATTACK, arm.x, arm.y, arm.z, 2, 0.6, 0.2, 0.6, 0.0);
            server.sendParticles(ParticleTypes.POOF, arm.x, arm.y, arm.z, 6, 0.8, 0.3, 0.8, 0.02);
        }
        // The impact sound plays only when at least one hit landed; a miss plays the sweep sound
        // instead.
        playSound(struck > 0 ? SoundEvents.PLAYER_ATTACK_KNOCKBACK : SoundEvents.PLAYER_ATTACK_SWEEP, 1.6F, 0.45F);
        if (struck > 0) {
            playSound(SoundEvents.RAVAGER_ATTACK, 1.0F, 0.6F);
        }
        return struck;
    }

    public boolean inArc(LivingEntity target, double reach) {
        Vec3 toward = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
        double horizontal = toward.length();
        // Distance is measured to the target's near edge: a target of width 0.6 whose centre is
        // 4.2 away fits a reach of 4.
        if (horizontal - target.getBbWidth() * 0.5 > reach) {
            return false;
        }
        // The target must overlap a band running from 1 below the Behemoth's feet to the top of
        // its body.
        if (target.getBoundingBox().maxY < getY() - 1.0 || target.getY() > getY() + getBbHeight()) {
            return false;
        }
        // Anything inside the Behemoth's own half-width is hit whatever its angle, which also
        // skips normalising a near-zero vector.
        if (horizontal < getBbWidth() * 0.5) {
            return true;
        }
        // With an arc cosine of 0.5, the swipe covers 60 degrees on each side of the facing.
        return forward().dot(toward.normalize()) >= BehemothTuning.SWIPE_ARC_COS;
    }

    public Vec3 globeImpactPoint() {
        return position().add(forward().scale(getBbWidth() * 0.5 + BehemothTuning.GLOBE_IMPACT_FORWARD));
    }

    /**
     * The filter, edge distance and vertical limit are all measured from the point ahead of the
     * body, not from the Behemoth.
     */
    public int globeImpact(LivingEntity primary) {
        Vec3 impact = globeImpactPoint();
        double radius = BehemothTuning.GLOBE_IMPACT_RADIUS;
        int struck = 0;
        for (LivingEntity nearby : level().getEntitiesOfClass(LivingEntity.class,
                new AABB(impact, impact).inflate(radius + 2.0, 3.0, radius + 2.0))) {
            if (nearby != primary && !isAreaEnemy(nearby)) {
                continue;
            }
            // With a radius of 3, a target of width 0.6 whose centre is 3.2 away gives 2.9 and is
            // hit.
            if (nearby.position().subtract(impact).horizontalDistance() - nearby.getBbWidth() * 0.5 > radius) {
                continue;
            }
            if (Math.abs(nearby.getY() - impact.y) > 3.0) {
                continue;
            }
            if (performTitanAttack(nearby, TitanAction.BEHEMOTH_GLOBE, false)) {
                struck++;
                // Knockback points away from the impact point, so targets beside it are thrown
                // sideways rather than straight back.
                nearby.knockback(BehemothTuning.GLOBE_KNOCKBACK, impact.x - nearby.getX(), impact.z - nearby.getZ());
            }
        }
        if (level() instanceof ServerLevel server) {
            BlockState ground = groundUnder(impact);
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    impact.x, impact.y + 0.2, impact.z, 40, 1.4, 0.2, 1.4, 0.15);
            server.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, impact.x, impact.y + 0.3,
                    impact.z, 6, 1.0, 0.1, 1.0, 0.01);
            server.sendParticles(ParticleTypes.POOF, impact.x, impact.y + 0.3, impact.z, 12, 1.2, 0.2, 1.2, 0.04);
            server.playSound(null, impact.x, impact.y, impact.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.4F, 0.4F);
            server.playSound(null, impact.x, impact.y, impact.z, SoundEvents.GENERIC_BIG_FALL, SoundSource.HOSTILE, 2.0F, 0.45F);
            // A weaker, shorter-range shake than the blast's, which uses 18 and 0.7.
            shake(server, impact, 10.0, 0.35);
        }
        return struck;
    }

    public int stompImpact(LivingEntity primary) {
        // The foot lands at the front edge of the body, and the radius is fixed rather than tuned.
        Vec3 foot = position().add(forward().scale(getBbWidth() * 0.5));
        double radius = 4.5;
        int struck = 0;
        for (LivingEntity nearby : level().getEntitiesOfClass(LivingEntity.class,
                new AABB(foot, foot).inflate(radius + 1.0, 2.0, radius + 1.0))) {
            if (nearby != primary && !isAreaEnemy(nearby)) {
                continue;
            }
            // Only small bodies are stomped; larger ones are skipped even when they are the
            // primary target.
            if (!isSmallBody(nearby)) {
                continue;
            }
            if (nearby.position().subtract(foot).horizontalDistance() - nearby.getBbWidth() * 0.5 > radius) {
                continue;
            }
            // Height is compared with the Behemoth's feet, not with the foot point.
            if (Math.abs(nearby.getY() - getY()) > 2.0) {
                continue;
            }
            if (performTitanAttack(nearby, TitanAction.BEHEMOTH_STOMP, false)) {
                struck++;
                nearby.knockback(BehemothTuning.STOMP_KNOCKBACK, getX() - nearby.getX(), getZ() - nearby.getZ());
                Vec3 thrown = nearby.getDeltaMovement();
                // Vertical speed after knockback is capped at 0.1, so stomped targets slide along
                // the ground instead of being launched.
                nearby.setDeltaMovement(thrown.x, Math.min(thrown.y, 0.1), thrown.z);
            }
        }
        if (level() instanceof ServerLevel server) {
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundUnder(foot)),
                    foot.x, foot.y + 0.1, foot.z, 24, 0.9, 0.1, 0.9, 0.12);
            server.playSound(null, foot.x, foot.y, foot.z, SoundEvents.GENERIC_BIG_FALL, SoundSource.HOSTILE, 1.8F, 0.5F);
            server.playSound(null, foot.x, foot.y, foot.z, SoundEvents.RAVAGER_STEP, SoundSource.HOSTILE, 1.6F, 0.5F);
        }
        return struck;
    }

    // ------------------------------------------------ Earthshaker

    public boolean isEarthshakerReady() {
        return level().getGameTime() >= earthshakerReadyAt;
    }

    /**
     * An absolute game tick, not a count of remaining ticks.
     */
    public long earthshakerReadyAt() {
        return earthshakerReadyAt;
    }

    public boolean earthshakerRequested() {
        return earthshakerRequested;
    }

    /**
     * Drops a pending request without firing it or starting the cooldown.
     */
    public void clearEarthshakerRequest() {
        earthshakerRequested = false;
    }

    /** Grounded, living enemies inside the maximum blast damage radius. */
    public List<LivingEntity> earthshakerVictims() {
        double range = BehemothTuning.EARTHSHAKER_RADIUS;
        double height = BehemothTuning.EARTHSHAKER_VERTICAL;
        List<LivingEntity> found = new ArrayList<>();
        for (LivingEntity nearby : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(range, height, range))) {
            if (!isAreaEnemy(nearby) || !isGrounded(nearby)) {
                continue;
            }
            // This limits the gap between feet to the vertical range, closing the extra height the
            // box inflation added.
            if (Math.abs(nearby.getY() - getY()) > height) {
                continue;
            }
            if (earthshakerDistance(nearby) > range) {
                continue;
            }
            found.add(nearby);
        }
        return found;
    }

    /**
     * The gap between the two bodies' edges, never negative. Width 4 and width 0.6 with centres 5
     * apart gives 5 - 2 - 0.3 = 2.7.
     */
    public double earthshakerDistance(LivingEntity living) {
        double gap = living.position().subtract(position()).horizontalDistance()
                - getBbWidth() * 0.5 - living.getBbWidth() * 0.5;
        return Math.max(0.0, gap);
    }

    public static float earthshakerDamage(double distance) {
        // Bands are tested from inner to outer, so a distance exactly on a boundary takes the
        // closer, earlier band.
        if (distance > BehemothTuning.EARTHSHAKER_RADIUS) {
            return 0.0F;
        }
        if (distance <= BehemothTuning.EARTHSHAKER_INNER) {
            return BehemothTuning.EARTHSHAKER_INNER_DAMAGE;
        }
        if (distance <= BehemothTuning.EARTHSHAKER_MIDDLE) {
            return BehemothTuning.EARTHSHAKER_MIDDLE_DAMAGE;
        }
        return BehemothTuning.EARTHSHAKER_OUTER_DAMAGE;
    }

    /** Server-only: deal the blast and start the cooldown. Returns the number struck. */
    public int earthshakerImpact() {
        if (!(level() instanceof ServerLevel server) || isRecalling() || !isAlive()) {
            return 0;
        }
        // The cooldown starts before any damage, so a blast that hits nobody still spends it.
        earthshakerReadyAt = server.getGameTime() + BehemothTuning.EARTHSHAKER_COOLDOWN;
        earthshakerRequested = false;
        int struck = 0;
        DamageSource blast = source(EARTHSHAKER);
        for (LivingEntity living : earthshakerVictims()) {
            double distance = earthshakerDistance(living);
            float damage = earthshakerDamage(distance);
            if (damage <= 0.0F) {
                continue;
            }
            // Clearing the hurt-immunity timer lets the blast deal full damage to a target hit
            // moments earlier.
            living.invulnerableTime = 0;
            if (living.hurt(blast, damage)) {
                struck++;
                // The knockback bands match the damage bands in earthshakerDamage.
                living.knockback(distance <= BehemothTuning.EARTHSHAKER_INNER ? BehemothTuning.EARTHSHAKER_KNOCKBACK_INNER
                        : distance <= BehemothTuning.EARTHSHAKER_MIDDLE ? BehemothTuning.EARTHSHAKER_KNOCKBACK_MIDDLE : BehemothTuning.EARTHSHAKER_KNOCKBACK_OUTER,
                        getX() - living.getX(), getZ() - living.getZ());
            }
        }
        Vec3 at = position();
        BlockState ground = groundUnder(at);
        server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                at.x, at.y + 0.2, at.z, 60, 2.0, 0.2, 2.0, 0.2);
        server.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.5, at.z, 2, 1.0, 0.1, 1.0, 0.0);
        server.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.6F, 0.45F);
        server.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.2F, 0.35F);
        server.playSound(null, at.x, at.y, at.z, SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.4F, 0.5F);
        EarthshakerFxPayload payload = new EarthshakerFxPayload(at.x, at.y, at.z,
                12.0F,
                ground.getBlock() == Blocks.AIR ? 0 : Block.getId(ground));
        for (ServerPlayer player : server.players()) {
            // Compared squared: only players within 64 blocks, 4096 squared, receive the effect
            // packet.
            if (player.distanceToSqr(at) < 64.0 * 64.0) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
        // Sent after damage, so players knocked airborne by the blast may fail isGrounded and feel
        // no shake.
        shake(server, at, 18.0, 0.7);
        return struck;
    }

    private BlockState groundUnder(Vec3 at) {
        // Looks half a block below the point, and uses dirt for air so the block particles always
        // have a state.
        BlockPos pos = BlockPos.containing(at.x, at.y - 0.5, at.z);
        BlockState state = level().getBlockState(pos);
        return state.isAir() ? Blocks.DIRT.defaultBlockState() : state;
    }

    private void shake(ServerLevel server, Vec3 at, double radius, double scale) {
        for (ServerPlayer player : server.players()) {
            // Intensity falls linearly from scale to zero at radius: radius 18 and scale 0.7 give
            // 0.35 to a player 9 away.
            double distance = player.position().distanceTo(at);
            if (distance < radius && isGrounded(player)) {
                PacketDistributor.sendToPlayer(player,
                        new MjolnirShakePayload((float) (scale * (1.0 - distance / radius))));
            }
        }
    }

    // ------------------------------------------------ Active ability

    @Override
    public boolean triggerActiveAbility(LivingEntity riderOrOwner, Vec3 cameraLook) {
        // A refusal returns false with no message for client calls, dead or recalling Behemoths,
        // and controlled ones.
        if (level().isClientSide || !isAlive() || isRecalling() || TitanControl.controlled(this)) {
            return false;
        }
        if (!isEarthshakerReady()) {
            if (riderOrOwner instanceof Player player) {
                // Rounds up to whole seconds: 21 ticks left show 2 seconds, and 20 ticks show 1.
                long seconds = (earthshakerReadyAt - level().getGameTime() + 19) / 20;
                player.displayClientMessage(Component.translatable(
                        "message.huntik.behemoth.earthshaker_cooldown", seconds), true);
            }
            return false;
        }
        // Without victims the request is refused and the cooldown is left untouched.
        if (earthshakerVictims().isEmpty()) {
            if (riderOrOwner instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "message.huntik.behemoth.earthshaker_no_enemies"), true);
            }
            return false;
        }
        // Only the flag is set here; damage and the cooldown wait for earthshakerImpact.
        earthshakerRequested = true;
        return true;
    }

    // ------------------------------------------------ Damage

    /**
     * Physical and explosive hits that land from behind the Behemoth are halved.
     */
    public float durableDamage(DamageSource source, float amount) {
        // Hits that are neither physical nor explosive are never reduced.
        if (!source.is(PHYSICAL) && !source.is(DamageTypeTags.IS_EXPLOSION)) {
            return amount;
        }
        Vec3 origin = source.getSourcePosition();
        if (origin == null) {
            return amount;
        }
        Vec3 toward = origin.subtract(position()).multiply(1.0, 0.0, 1.0);
        // A source within about 0.01 blocks horizontally has no usable direction, so it is left
        // unchanged.
        if (toward.lengthSqr() <= 1.0E-4) {
            return amount;
        }
        // The dot product is the cosine between facing and the way to the source; with a rear
        // cosine of -0.5, sources within 60 degrees of straight behind are reduced.
        if (forward().dot(toward.normalize()) <= BehemothTuning.GLOBE_GUARD_REAR_COS) {
            amount *= BehemothTuning.GLOBE_GUARD_MULTIPLIER;
            if (level() instanceof ServerLevel server) {
                Vec3 rump = position().subtract(forward().scale(getBbWidth() * 0.5))
                        .add(0.0, getBbHeight() * 0.7, 0.0);
                server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.STONE.defaultBlockState()),
                        rump.x, rump.y, rump.z, 10, 0.5, 0.5, 0.5, 0.1);
                server.playSound(null, rump.x, rump.y, rump.z,
                        SoundEvents.STONE_HIT, SoundSource.HOSTILE, 1.4F, 0.6F);
            }
        }
        return amount;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The reduction runs only on the server and only for positive amounts.
        if (!level().isClientSide && amount > 0.0F) {
            amount = durableDamage(source, amount);
        }
        boolean hurt = super.hurt(source, amount);
        // Only accepted hits restart the regeneration delay; hits blocked by the parent do not.
        if (hurt && !level().isClientSide) {
            lastDamagedAt = level().getGameTime();
        }
        return hurt;
    }

    @Override
    public void knockback(double strength, double x, double z) {
        // The Behemoth cannot be knocked back while any action other than IDLE is running.
        if (titanAction() != TitanAction.IDLE) {
            return;
        }
        super.knockback(strength, x, z);
    }

    /** After 5 seconds without damage, heals 1 HP every second. */
    private void tickRecovery(ServerLevel server) {
        // Nothing heals while recalling, dying or already at full health.
        if (isRecalling() || isDeadOrDying() || getHealth() >= getMaxHealth()) {
            return;
        }
        if (server.getGameTime() - lastDamagedAt < BehemothTuning.REGEN_DELAY_TICKS) {
            return;
        }
        // Heals on game ticks that are multiples of the interval, so the first heal after the
        // delay can come up to one interval later.
        if (server.getGameTime() % BehemothTuning.REGEN_INTERVAL == 0L) {
            heal(BehemothTuning.REGEN_AMOUNT);
        }
    }

    /**
     * Small bodies are shoved aside instead of pushing the Behemoth.
     */
    @Override
    public void push(Entity other) {
        // Small bodies are shoved unless either side has noPhysics; larger bodies use the parent's
        // two-way push.
        if (isSmallBody(other) && !other.noPhysics && !noPhysics) {
            shove(other);
            return;
        }
        super.push(other);
    }

    @Override
    protected void doPush(Entity other) {
        // Unlike push, this path shoves small bodies without checking noPhysics.
        if (isSmallBody(other)) {
            shove(other);
            return;
        }
        super.doPush(other);
    }

    private void shove(Entity other) {
        if (other.isPassengerOfSameVehicle(this)) {
            return;
        }
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        // Uses the larger axis offset and its square root, as the vanilla entity push does: an
        // offset of (4, 0) gives a distance of 2, so dx becomes 2 and force is 0.05, and the push
        // is 0.1.
        double distance = Math.max(Math.abs(dx), Math.abs(dz));
        if (distance < 0.01) {
            return;
        }
        distance = Math.sqrt(distance);
        dx /= distance;
        dz /= distance;
        double force = Math.min(1.0, 1.0 / distance) * 0.1;
        if (other.isVehicle() || !other.isPushable()) {
            return;
        }
        // Only the other entity moves; the Behemoth gets no opposing push.
        other.push(dx * force, 0.0, dz * force);
    }

    // ------------------------------------------------ Tick

    @Override
    public void tick() {
        super.tick();
        // All later logic runs only on the server, and stops once the entity is removed.
        if (!(level() instanceof ServerLevel server) || isRemoved()) {
            return;
        }
        tickRecovery(server);
        // Motion only counts while the Behemoth is on the ground, so a fall or knockback through
        // the air adds no stride.
        boolean moving = getDeltaMovement().horizontalDistanceSqr() > 1.0E-4 && onGround();
        if (moving) {
            stepDistance += Math.sqrt(getDeltaMovement().horizontalDistanceSqr());
        }
        if (moving && stepDistance >= TitanStride.strideBlocks(TitanDefinition.BEHEMOTH)) {
            // Any distance past the stride length is dropped, not carried into the next step.
            stepDistance = 0.0;
            playSound(SoundEvents.RAVAGER_STEP, 1.3F, 0.5F);
            playSound(SoundEvents.GENERIC_BIG_FALL, 0.5F, 0.6F);
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundUnder(position())),
                    getX(), getY() + 0.1, getZ(), 6, 1.0, 0.05, 1.0, 0.05);
        }
    }

    @Override
    public void beginRecall() {
        // Cleared before the parent recall, so no blast can fire during it.
        earthshakerRequested = false;
        super.beginRecall();
    }

    @Override
    public void die(DamageSource source) {
        earthshakerRequested = false;
        if (!level().isClientSide) {
            // Server-side only, and called before the parent death handling.
            AmazonTrial.onBehemothDefeated(this);
        }
        super.die(source);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putLong("BehemothEarthshakerReadyAt", earthshakerReadyAt);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without this key reads zero, which leaves the blast ready.
        earthshakerReadyAt = tag.getLong("BehemothEarthshakerReadyAt");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 4 is the transition time in ticks when switching between clips.
        controllers.add(new AnimationController<>(this, "behemoth", 4, this::selectAnimation));
    }

    private PlayState selectAnimation(AnimationState<TitanEntity> state) {
        // Dying and recalling both show the idle clip.
        if (isDeadOrDying()) {
            return state.setAndContinue(IDLE);
        }
        if (isRecalling()) {
            return state.setAndContinue(isDefeatRecall() ? IDLE : IDLE);
        }
        TitanAction action = titanAction();
        // Speed resets to 1 on each call, so the walk rate never carries over into an action clip
        // or idle.
        state.getController().setAnimationSpeed(1.0);
        RawAnimation clip = switch (action) {
            case BEHEMOTH_SWIPE -> SWIPE_CLIP;
            case BEHEMOTH_GLOBE -> GLOBE_CLIP;
            case BEHEMOTH_STOMP -> STOMP_CLIP;
            case BEHEMOTH_EARTHSHAKER -> EARTHSHAKER_CLIP;
            default -> null;
        };
        if (clip != null) {
            // A new actionStartTick forces a restart, so the same action repeated back to back
            // plays from its first frame.
            if (actionStartTick() != animatedActionStart) {
                animatedActionStart = actionStartTick();
                state.getController().forceAnimationReset();
            }
            return state.setAndContinue(clip);
        }
        // Either the animation state or the Behemoth's own horizontal motion can mark it as
        // moving.
        boolean moving = state.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 1.0E-4;
        if (moving) {
            state.getController().setAnimationSpeed(TitanStride.walkRate(this, 1.6));
            return state.setAndContinue(WALK);
        }
        return state.setAndContinue(IDLE);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.RAVAGER_AMBIENT;
    }

    public int getAmbientSoundInterval() {
        return 240;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.RAVAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.RAVAGER_DEATH;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Footfalls are played from tick() by stride distance.
    }

    @Override
    public float getVoicePitch() {
        // Pitch falls between 0.5 and 0.6.
        return 0.5F + random.nextFloat() * 0.1F;
    }

    protected float getSoundVolume() {
        return 1.6F;
    }

    @Nullable
    public String debugLine() {
        long now = level().getGameTime();
        return "Behemoth " + getUUID().toString().substring(0, 8)
                + "  owner: " + (getOwnerUUID() == null ? (isWild() ? "wild" : "-")
                : getOwnerUUID().toString().substring(0, 8))
                + "  HP " + String.format("%.0f/%.0f", getHealth(), getMaxHealth())
                + "  ATK " + definition().attack() + " DEF " + definition().defense()
                + "  Earthshaker: " + (isEarthshakerReady() ? "ready"
                : Math.max(0.0, (earthshakerReadyAt - now) / 20.0) + "s")
                + "  target: " + (getTarget() == null ? "-" : getTarget().getName().getString())
                + "  powerbonded: " + isPowerbonded();
    }
}
