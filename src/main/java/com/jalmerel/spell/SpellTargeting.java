/*
 * Geometry and filtering helpers that spells use to choose what they act on: a look-ray entity
 * picker, a look-ray block hit, friend-or-foe and buff filters, and a downward ground probe.
 * pickEntity and pickSurface both cast from the eye along getLookAngle against colliders with
 * fluids ignored, so the two agree on where the crosshair stops. canHarm, isSeekerLike and
 * isBuffable each take an Entity and return a boolean, the shape of the Predicate that pickEntity
 * accepts. Nothing is cached, so every answer follows the live world state.
 */
package com.jalmerel.spell;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.npc.SeekerNpcEntity;

import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SpellTargeting {
    private SpellTargeting() {
    }

    /** Eye position of the caster. */
    public static Vec3 eye(LivingEntity caster) {
        return caster.getEyePosition();
    }

    /**
     * Nearest entity along the caster's look ray within {@code range} that passes {@code eligible}.
     * With {@code stopAtBlocks} the ray ends at the first block it hits. An entity whose inflated
     * box contains the eye is returned at once.
     */
    @Nullable
    public static Entity pickEntity(LivingEntity caster, double range, float inflate,
            Predicate<Entity> eligible, boolean stopAtBlocks) {
        Vec3 origin = eye(caster);
        Vec3 look = caster.getLookAngle();
        // end starts at full range; with stopAtBlocks it is pulled back to the block hit, which
        // then limits the segment the clip below tests.
        Vec3 end = origin.add(look.scale(range));
        if (stopAtBlocks) {
            BlockHitResult block = caster.level().clip(new ClipContext(origin, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (block.getType() != HitResult.Type.MISS) {
                end = block.getLocation();
            }
        }
        // The search box is the caster's box stretched along the whole look vector plus one block
        // on every side, always at full range even when a block cut the ray short; only the clip
        // segment honours the block.
        AABB sweep = caster.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0D);
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity candidate : caster.level().getEntities(caster, sweep,
                other -> other != caster && (other.isPickable() || other instanceof ItemEntity))) {
            if (!eligible.test(candidate)) {
                continue;
            }
            // The larger of the entity's own pick radius and the caller's inflate is used, so
            // inflate 0.5 turns a 0.6-wide box into a 1.6-wide one.
            AABB box = candidate.getBoundingBox().inflate(Math.max(candidate.getPickRadius(), inflate));
            // A caster standing inside a candidate's box gets no clip hit from it, so that
            // candidate is returned at once, ahead of any nearer one found later in iteration
            // order.
            if (box.contains(origin)) {
                return candidate;
            }
            Optional<Vec3> hit = box.clip(origin, end);
            if (hit.isPresent()) {
                // Squared distances order the same as real ones and spare a square root.
                double far = origin.distanceToSqr(hit.get());
                if (far < bestDistance) {
                    bestDistance = far;
                    best = candidate;
                }
            }
        }
        // Null when no eligible box crosses the segment.
        return best;
    }

    /** Block surface under the crosshair within {@code range}, or null if the ray hits nothing. */
    @Nullable
    public static Vec3 pickSurface(LivingEntity caster, double range) {
        Vec3 origin = eye(caster);
        Vec3 end = origin.add(caster.getLookAngle().scale(range));
        BlockHitResult hit = caster.level().clip(new ClipContext(origin, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.getType() == HitResult.Type.MISS ? null : hit.getLocation();
    }

    /** Whether the caster may harm the candidate, honouring faction relations, companions and Titan ownership. */
    public static boolean canHarm(LivingEntity caster, Entity candidate) {
        // Each check from here on can only veto; a candidate that survives all of them may be
        // harmed.
        if (!(candidate instanceof LivingEntity living) || candidate == caster
                || !living.isAlive() || living.isSpectator()) {
            return false;
        }
        if (living instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        if (SeekerNpcEntity.areHeroAllianceAllies(caster, living)) {
            return false;
        }
        // Faction rules are consulted only on the server; on the client this step is skipped, so
        // client and server answers can differ.
        if (!caster.level().isClientSide && !FactionRelationService.canDamage(caster, living)) {
            return false;
        }
        // A companion NPC allied to the caster is spared, and the next check likewise spares
        // whatever a companion caster is allied to.
        if (living instanceof SeekerNpcEntity npc && npc.companion() != null && npc.isAlliedTo(caster)) {
            return false;
        }
        if (caster instanceof SeekerNpcEntity companion && companion.companion() != null
                && companion.isAlliedTo(living)) {
            return false;
        }
        if (living instanceof TitanEntity titan) {
            // Ownership is compared by reference, so only the owner's current entity instance
            // matches.
            if (titan.getOwner() == caster) {
                return false;
            }
            if (caster instanceof TitanEntity ownTitan && ownTitan.isAlliedTitanTarget(titan)) {
                return false;
            }
        }
        // Applies to any living candidate, not only Titans, so a Titan caster also spares every
        // entity it counts as an allied target.
        return !(caster instanceof TitanEntity ownTitan && ownTitan.isAlliedTitanTarget(living));
    }

    /** True for players and seeker NPCs. */
    public static boolean isSeekerLike(Entity candidate) {
        return candidate instanceof Player || candidate instanceof SeekerNpcEntity;
    }

    /** True for players, seeker NPCs and Titans. */
    public static boolean isBuffable(Entity candidate) {
        return candidate instanceof Player
                || candidate instanceof SeekerNpcEntity
                || candidate instanceof TitanEntity;
    }

    /** Top of the first collision shape at or below {@code y} within {@code probe} blocks, or NaN when there is none. */
    public static double groundBelow(ServerLevel level, double x, double y, double z, double probe) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // For y 64.3 and probe 3 the loop checks cells 64 down to 61, top first, so the highest
        // solid shape wins.
        int topCell = (int) Math.floor(y);
        int lowCell = (int) Math.floor(y - probe);
        for (int cell = topCell; cell >= lowCell; cell--) {
            // Setting from doubles floors x and z, so the column is the block containing the
            // point.
            at.set(x, cell, z);
            VoxelShape shape = level.getBlockState(at).getCollisionShape(level, at);
            // Air and passable blocks have an empty collision shape and are skipped.
            if (shape.isEmpty()) {
                continue;
            }
            // Adds the shape's top within its cell, so a bottom slab in cell 63 yields 63.5 and a
            // full block there 64.0.
            return cell + shape.max(Direction.Axis.Y);
        }
        // A negative probe makes lowCell exceed topCell, so the loop never runs and NaN comes
        // back; callers must test with Double.isNaN, since NaN compares equal to nothing.
        return Double.NaN;
    }
}
