package com.jalmerel.titan.mindrone;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModEffects;
import com.jalmerel.registry.ModSounds;
import com.jalmerel.spell.catalog.RestraintManager;
import com.jalmerel.titan.TitanDefinition;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.joml.Vector3f;

/**
 * Mindrone-specific rules gathered in one place: who the Mindrone is, where its "eye" is, the
 * Mindzap and Stinger numbers, the venom rule, the grip rules for wall-climbing and the ground
 * lookup below a point. It is a pure static helper with no state of its own.
 *
 * Mindzap is a hitscan beam, not a projectile: the ray is clipped against blocks to find where it
 * dies, then swept for the target along the same line, so what the red beam visibly strikes is
 * what gets hit. Mindzap never breaks blocks.
 */
public final class MindroneAbilities {
    /** Ticks the Mindzap charge lasts. */
    public static final int MINDZAP_CHARGE_TICKS = 8;
    /** Tick the Mindzap sequence ends on. */
    public static final int MINDZAP_END_TICK = 14;
    /**
     * Ticks before Mindzap can be used again.
     */
    public static final int MINDZAP_COOLDOWN = 60;
    /**
     * Beam length in blocks from the eye; terrain can cut it shorter.
     */
    public static final double MINDZAP_RANGE = 28.0;
    /**
     * Fire ticks set on the target; an existing longer burn is kept, never shortened.
     */
    public static final int MINDZAP_BURN_TICKS = 30;
    /**
     * Stun length for light non-boss mobs.
     */
    public static final int MINDZAP_MOB_STUN_TICKS = 50;
    /** Non-player, non-titan targets at or under this maximum health (and not bosses) are stunned. */
    public static final float MINDZAP_MOB_STUN_MAX_HEALTH = 40.0F;
    /**
     * Slowness on players, applied at amplifier 3.
     */
    public static final int MINDZAP_PLAYER_SLOW_TICKS = 22;
    /**
     * Blindness on players, applied without the effect icon.
     */
    public static final int MINDZAP_PLAYER_BLIND_TICKS = 20;
    /** Ticks the Mindzap aim lags behind. */
    public static final int MINDZAP_AIM_LAG = 3;

    /**
     * Reach in blocks, measured between the edges of the two bounding boxes, not their centres.
     */
    public static final double STINGER_REACH = 3.0;
    /** Single and double stinger end and hit ticks. */
    public static final int STINGER_SINGLE_END = 12;
    /**
     * Tick the double-stinger sequence ends on.
     */
    public static final int STINGER_DOUBLE_END = 16;
    /**
     * Tick of the single stinger on which the hit resolves.
     */
    public static final int STINGER_SINGLE_HIT = 6;
    /**
     * Tick of the double stinger on which the hit resolves.
     */
    public static final int STINGER_DOUBLE_HIT = 7;
    /**
     * Ticks before the single stinger can be used again.
     */
    public static final int STINGER_COOLDOWN = 30;
    /**
     * Ticks before the double stinger can be used again.
     */
    public static final int STINGER_DOUBLE_COOLDOWN = 46;

    /** Venom durations for the single and double stinger; legendary titans get half. */
    public static final int VENOM_TICKS = 120;
    /**
     * Double-stinger venom ticks, before any titan defense or legendary reduction.
     */
    public static final int VENOM_DOUBLE_TICKS = 160;

    /** Climb and hover speeds. */
    public static final double CLIMB_SPEED = 0.16;
    /**
     * Hover speed; twice the climb speed.
     */
    public static final double HOVER_SPEED = 0.32;

    /** How far out to search for a climbable wall. */
    public static final int WALL_SEARCH_RADIUS = 8;

    /**
     * Static helper only; never instantiated.
     */
    private MindroneAbilities() {
    }

    /**
     * True only for a titan whose definition is the Mindrone; any other entity, or null, gives
     * false.
     */
    public static boolean is(Entity entity) {
        return entity instanceof TitanEntity titan && titan.definition() == TitanDefinition.MINDRONE;
    }

    /**
     * The beam origin: a point above the feet, pushed forward along the head yaw, both scaled with
     * the entity. Interpolated when a partial tick is given.
     */
    public static Vec3 eyeOrigin(TitanEntity entity, float partialTicks) {
        float scale = entity.getScale();
        // A partial tick of exactly 1.0 reads the current yaw and position with no interpolation,
        // which is the server-side case.
        float yaw = partialTicks == 1.0F
                ? entity.getYHeadRot()
                : Mth.rotLerp(partialTicks, entity.yHeadRotO, entity.getYHeadRot());
        Vec3 forward = Vec3.directionFromRotation(0.0F, yaw);
        Vec3 feet = partialTicks == 1.0F ? entity.position() : entity.getPosition(partialTicks);
        // Example at scale 2: the eye sits 6.181 blocks above the feet and 0.476 blocks forward
        // along the head yaw.
        return feet.add(0.0, 3.0905 * scale, 0.0).add(forward.scale(0.238 * scale));
    }

    /** Server-side charge feedback: a build-up sound on the first tick, then growing particles. */
    public static void chargeEffects(TitanEntity entity, int chargeTicks) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // Tick 0 is the only tick that plays the charge sound, so it sounds once per charge.
        if (chargeTicks == 0) {
            level.playSound(null, entity.getX(), entity.getEyeY(), entity.getZ(),
                    ModSounds.MINDRONE_MINDZAP_CHARGE.get(), SoundSource.HOSTILE, 0.9F, 1.0F);
        }
        // Even ticks from 4 onward only. Example: at tick 6 the spread is 0.17 and 4 particles are
        // sent.
        if (chargeTicks >= 3 && (chargeTicks & 1) == 0) {
            Vec3 eye = eyeOrigin(entity, 1.0F);
            double spread = 0.05 + chargeTicks * 0.02;
            level.sendParticles(RED_BEAM, eye.x, eye.y, eye.z, 2 + chargeTicks / 3, spread, spread, spread, 0.0);
        }
    }

    /**
     * Fires the beam from the eye towards {@code aimPoint}, up to the Mindzap range. Only
     * {@code target} can be struck. Returns whether the beam hit the target.
     */
    public static boolean releaseMindzap(TitanEntity entity, LivingEntity target, Vec3 aimPoint) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return false;
        }
        Vec3 eye = eyeOrigin(entity, 1.0F);
        Vec3 direction = aimPoint.subtract(eye);
        // An aim point on the eye itself gives no direction, so the beam falls back to the head's
        // pitch and yaw.
        if (direction.lengthSqr() < 1.0E-4) {
            direction = Vec3.directionFromRotation(entity.getXRot(), entity.getYHeadRot());
        }
        Vec3 maxEnd = eye.add(direction.normalize().scale(MINDZAP_RANGE));

        // The beam dies where it strikes terrain and sweeps for the target along the same line.
        Vec3 terrainEnd = maxEnd;
        BlockHitResult blockHit = level.clip(new ClipContext(
                eye, maxEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // A miss leaves the beam at full range.
        if (blockHit.getType() != HitResult.Type.MISS) {
            terrainEnd = blockHit.getLocation();
        }
        Vec3 end = terrainEnd;

        boolean struck = false;
        // The sweep stops at the terrain end, so a target behind a wall cannot be hit. The filter
        // accepts only the given living target, with 0.3 of extra margin on its box.
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(level, entity, eye, terrainEnd,
                new AABB(eye, terrainEnd).inflate(1.0),
                candidate -> candidate == target && candidate.isAlive(), 0.3F);
        if (entityHit != null) {
            end = entityHit.getLocation();
            // Effects follow only when the attack actually lands. A blocked attack still draws the
            // beam to the target.
            struck = entity.performTitanAttack(target, TitanEntity.TitanAction.MINDZAP, false);
            if (struck) {
                applyMindzapEffects(entity, target);
            }
        }

        // The beam, sounds and impact particles play on both hit and miss.
        drawBeam(level, eye, end);
        level.playSound(null, eye.x, eye.y, eye.z, ModSounds.MINDRONE_MINDZAP_FIRE.get(),
                SoundSource.HOSTILE, 1.1F, 0.95F + entity.getRandom().nextFloat() * 0.1F);
        level.playSound(null, end.x, end.y, end.z, ModSounds.MINDRONE_MINDZAP_IMPACT.get(),
                SoundSource.HOSTILE, 0.8F, 1.0F);
        level.sendParticles(ParticleTypes.SMALL_FLAME, end.x, end.y, end.z, 6, 0.12, 0.12, 0.12, 0.02);
        level.sendParticles(RED_BEAM, end.x, end.y, end.z, 10, 0.2, 0.2, 0.2, 0.0);
        return struck;
    }

    /** Dust particles for the beam, its core and the venom cloud. */
    private static final DustParticleOptions RED_BEAM = new DustParticleOptions(new Vector3f(1.0F, 0.08F, 0.05F), 0.9F);
    private static final DustParticleOptions RED_CORE = new DustParticleOptions(new Vector3f(1.0F, 0.75F, 0.6F), 0.45F);
    private static final DustParticleOptions VENOM = new DustParticleOptions(new Vector3f(0.55F, 0.85F, 0.15F), 0.8F);

    /** Dust samples along the whole beam line. */
    private static void drawBeam(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 line = to.subtract(from);
        // Roughly one sample every 0.35 blocks, and at least three points. Example: a 7-block beam
        // gives 20 segments and 21 points.
        int segments = Math.max(2, (int) (line.length() / 0.35));
        for (int i = 0; i <= segments; i++) {
            Vec3 point = from.add(line.scale(i / (double) segments));
            level.sendParticles(RED_BEAM, point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
            // The core is drawn on every other sample only.
            if ((i & 1) == 0) {
                level.sendParticles(RED_CORE, point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /** Burns the target, then slows and blinds players or stuns light non-boss mobs. */
    private static void applyMindzapEffects(TitanEntity caster, LivingEntity target) {
        // Fire-immune targets skip the burn but still get the player or mob effects below.
        if (!target.fireImmune()) {
            target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), MINDZAP_BURN_TICKS));
        }
        if (target instanceof TitanEntity) {
            // Titans only take the burn.
            return;
        }
        if (target instanceof Player player) {
            // Player effects use the caster as their source entity.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, MINDZAP_PLAYER_SLOW_TICKS, 3, false, true), caster);
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, MINDZAP_PLAYER_BLIND_TICKS, 0, false, false), caster);
            return;
        }
        // Bosses are never stunned, whatever their health.
        if (target.getMaxHealth() <= MINDZAP_MOB_STUN_MAX_HEALTH && !target.getType().is(Tags.EntityTypes.BOSSES)) {
            RestraintManager.stun(caster, target, MINDZAP_MOB_STUN_TICKS);
        }
    }

    // ----------------------------------------------------------------------------------------
    // The Stinger - close-range venom
    // ----------------------------------------------------------------------------------------

    /**
     * A target is in reach when the horizontal gap between the two bodies is within the stinger
     * reach, its box overlaps the Mindrone's vertical band (half a block below the feet to one
     * block above the top) and the Mindrone can see it.
     */
    public static boolean inStingerReach(TitanEntity mindrone, LivingEntity target) {
        // Example: with centres 4 blocks apart and widths of 1 and 1, the gap is 3, which is just
        // within reach.
        double horizontal = mindrone.position().subtract(target.position()).horizontalDistance()
                - (mindrone.getBbWidth() + target.getBbWidth()) * 0.5;
        double targetTop = target.getBoundingBox().maxY;
        // The target's top must be no lower than half a block below the Mindrone's feet. Its feet
        // must be no higher than one block above the Mindrone's top.
        boolean bandOverlap = targetTop >= mindrone.getY() - 0.5
                && target.getY() <= mindrone.getBoundingBox().maxY + 1.0;
        return horizontal <= STINGER_REACH && bandOverlap && mindrone.getSensing().hasLineOfSight(target);
    }

    /** The stinger whip sound. */
    public static void stingerWhip(TitanEntity mindrone) {
        mindrone.level().playSound(null, mindrone.getX(), mindrone.getY(1.6), mindrone.getZ(),
                ModSounds.MINDRONE_STINGER.get(), SoundSource.HOSTILE, 0.9F, 0.9F + mindrone.getRandom().nextFloat() * 0.2F);
    }

    /**
     * Resolves a stinger hit: checks reach, then, when {@code requireEntity} is set, performs the
     * stinger attack and only applies venom if it landed; otherwise venom is applied directly.
     * Returns whether the target took the hit.
     */
    public static boolean stingerHit(TitanEntity mindrone, LivingEntity target, boolean requireEntity, int venomTicks) {
        if (!inStingerReach(mindrone, target)) {
            return false;
        }
        // With requireEntity false, reach alone counts as a hit and venom is applied with no
        // attack roll.
        boolean hit = !requireEntity || mindrone.performTitanAttack(target, TitanEntity.TitanAction.STINGER_RIGHT, false);
        if (hit) {
            applyVenom(mindrone, target, venomTicks);
        }
        return hit;
    }

    /** Applies venom: titans get the duration trimmed by their defense (to no less than 40%) and
     * legendary titans get it halved; an existing longer venom is left alone. */
    public static void applyVenom(TitanEntity mindrone, LivingEntity victim, int ticks) {
        int scaled = ticks;
        if (victim instanceof TitanEntity titan) {
            // Each defense point removes 8%, with a floor of 40%. Example: defense 5 gives 60%, so
            // 120 ticks become 72, or 36 for a legendary.
            double resistance = 1.0 - titan.definition().defense() * 0.08;
            // The cast truncates toward zero.
            scaled = (int) (scaled * Math.max(0.4, resistance));
            if (titan.definition().isLegendary()) {
                scaled /= 2;
            }
        }
        MobEffectInstance current = victim.getEffect(ModEffects.MINDRONE_VENOM);
        // Only a longer duration replaces current venom. The particles and sound still play either
        // way.
        if (current == null || current.getDuration() < scaled) {
            victim.addEffect(new MobEffectInstance(ModEffects.MINDRONE_VENOM, scaled, 0, false, true), mindrone);
        }
        if (mindrone.level() instanceof ServerLevel level) {
            level.sendParticles(VENOM, victim.getX(), victim.getY(0.6), victim.getZ(), 8, 0.25, 0.3, 0.25, 0.0);
            level.playSound(null, victim.getX(), victim.getY(0.6), victim.getZ(),
                    ModSounds.MINDRONE_VENOM.get(), SoundSource.HOSTILE, 0.8F, 1.0F);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Wall grip
    // ----------------------------------------------------------------------------------------

    /**
     * Whether the Mindrone can hold onto a face: the block must be sturdy on that face and not
     * air, fluid or leaves.
     */
    public static boolean grippable(TitanEntity mindrone, BlockPos pos, Direction face) {
        BlockState state = mindrone.level().getBlockState(pos);
        // Leaves are excluded even when sturdy.
        if (state.isAir() || !state.getFluidState().isEmpty() || state.is(BlockTags.LEAVES)) {
            return false;
        }
        return state.isFaceSturdy(mindrone.level(), pos, face);
    }

    /** Whether a grippable block stands just ahead in the given direction, up to two blocks up. */
    public static boolean wallAhead(TitanEntity mindrone, Direction faceToward) {
        // Probes just past the Mindrone's half-width, 0.3 blocks beyond its edge, at feet level.
        BlockPos ahead = BlockPos.containing(
                mindrone.getX() + faceToward.getStepX() * (mindrone.getBbWidth() * 0.5 + 0.3),
                mindrone.getY(), mindrone.getZ() + faceToward.getStepZ() * (mindrone.getBbWidth() * 0.5 + 0.3));
        // Sturdiness is checked on the face pointing back toward the Mindrone.
        Direction facing = faceToward.getOpposite();
        // Checks at one and two blocks up before feet level; any single grippable block is enough.
        return grippable(mindrone, ahead.above(), facing)
                || grippable(mindrone, ahead.above(2), facing)
                || grippable(mindrone, ahead, facing);
    }

    /** How many grippable blocks stack up from the feet just ahead in a direction, capped at
     * {@code wanted}. */
    public static int wallHeight(TitanEntity mindrone, Direction faceToward, int wanted) {
        BlockPos ahead = BlockPos.containing(
                mindrone.getX() + faceToward.getStepX() * (mindrone.getBbWidth() * 0.5 + 0.3),
                mindrone.getY(), mindrone.getZ() + faceToward.getStepZ() * (mindrone.getBbWidth() * 0.5 + 0.3));
        int height = 0;
        // Counting stops at the first gap, so blocks above a gap never count.
        while (height < wanted && grippable(mindrone, ahead.above(height), faceToward.getOpposite())) {
            height++;
        }
        return height;
    }

    /** A wall face the Mindrone could reach: the cell to stand in, the direction into the wall, and height. */
    public record WallSpot(BlockPos stand, Direction into, int height) {
    }

    /**
     * Looks in each horizontal direction up to {@code search} blocks out for the first wall with at
     * least {@code minHeight} grippable blocks, and picks the best one, favouring closer and taller
     * walls. Null when none is found.
     */
    @Nullable
    public static WallSpot findWall(TitanEntity mindrone, int search, int minHeight) {
        // Each of the four directions keeps only its first wall that is tall enough.
        BlockPos origin = mindrone.blockPosition();
        WallSpot best = null;
        double bestScore = Double.MAX_VALUE;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            for (int distance = 1; distance <= search; distance++) {
                BlockPos blocker = origin.relative(dir, distance);
                BlockPos stand = blocker.relative(dir.getOpposite());
                BlockState approach = mindrone.level().getBlockState(stand);
                // This is the cell in front of the wall. A solid cell there ends the search in that
                // direction.
                if (!approach.getCollisionShape(mindrone.level(), stand).isEmpty()) {
                    break; // the approach cell is blocked
                }
                int height = 0;
                // The height count is capped at 10.
                while (height < 10 && grippable(mindrone, blocker.above(height), dir.getOpposite())) {
                    height++;
                }
                if (height >= minHeight) {
                    // Nearer and taller score better; height counts only up to 8.
                    double score = distance - Math.min(height, 8) * 0.3;
                    if (score < bestScore) {
                        bestScore = score;
                        best = new WallSpot(stand, dir, height);
                    }
                    break;
                }
                if (height > 0) {
                    break; // a wall too short to climb blocks the view past it
                }
            }
        }
        return best;
    }

    /** Whether the entity is a titan that is at least four blocks tall or has an attack of five or more. */
    public static boolean heavyMelee(LivingEntity entity) {
        // Either condition is enough; non-titans are never heavy.
        return entity instanceof TitanEntity titan
                && (titan.definition().entityHeight() >= 4.0F || titan.definition().attack() >= 5);
    }

    /** Whether the entity is off the ground, out of water and nothing solid stands within four blocks below. */
    public static boolean airborne(LivingEntity entity) {
        if (entity.onGround() || entity.isInWater()) {
            return false;
        }
        BlockPos below = entity.blockPosition();
        // Checks the four blocks below the entity's own block, not that block itself.
        for (int i = 0; i < 4; i++) {
            below = below.below();
            if (!entity.level().getBlockState(below).getCollisionShape(entity.level(), below).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The Y on top of the first solid or fluid block at or below the given point, searching up to
     * 24 blocks down and not below the world's minimum height; {@code anchorY - 24} when nothing is
     * found.
     */
    public static double groundBelow(TitanEntity mindrone, double x, double anchorY, double z) {
        BlockPos.MutableBlockPos cursor = BlockPos.containing(x, anchorY, z).mutable();
        // Stops at the minimum build height, so that layer itself is never tested.
        for (int i = 0; i < 24 && cursor.getY() > mindrone.level().getMinBuildHeight(); i++) {
            if (!mindrone.level().getBlockState(cursor).getCollisionShape(mindrone.level(), cursor).isEmpty()) {
                // Solid and fluid blocks both count as ground, and the result is the top of the
                // block.
                return cursor.getY() + 1.0;
            }
            if (!mindrone.level().getFluidState(cursor).isEmpty()) {
                return cursor.getY() + 1.0;
            }
            cursor.move(Direction.DOWN);
        }
        // Fallback when nothing is found within 24 blocks or the search reaches the build floor.
        return anchorY - 24.0;
    }
}
