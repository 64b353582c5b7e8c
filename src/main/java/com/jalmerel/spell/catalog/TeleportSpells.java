package com.jalmerel.spell.catalog;

import com.jalmerel.spell.FallProtection;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellTargeting;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Teleport effects that share one safe-landing rule; a cast is refused when
 * no safe landing is found.
 */
public final class TeleportSpells {

    private TeleportSpells() {}

    /**
     * The exact footprint is free of collisions and holds no liquid.
     */
    private static boolean fits(ServerLevel level, LivingEntity entity, Vec3 feet) {
        // The box is built from the entity's current pose, so a crouching mover is tested at its
        // crouching size.
        AABB footprint = entity.getDimensions(entity.getPose()).makeBoundingBox(feet);
        return level.noCollision(entity, footprint)
            && !level.containsAnyLiquid(footprint.deflate(0.3));
    }

    /**
     * Find a landing that has ground within three blocks below and room for the
     * mover: first at the target, then up to three blocks above and below.
     * Null when nothing works or the chunk is not loaded.
     */
    @Nullable
    public static Vec3 safeSpot(ServerLevel level, LivingEntity mover, Vec3 wanted) {
        // An unloaded target chunk returns null at once and is never loaded here.
        if (!level.hasChunkAt(BlockPos.containing(wanted))) return null;
        for (int lift = 0; lift <= 3; lift++) {
            // Each lift tries above before below; lift 0 tests the same spot twice.
            for (int s = 1; s >= -1; s -= 2) {
                // Candidates sit on block centers: a wanted point of (10.7, 64.2, -3.4) yields
                // (10.5, 64, -2.5) at lift 0.
                Vec3 candidate = new Vec3(Math.floor(wanted.x) + 0.5, Math.floor(wanted.y) + lift * s,
                    Math.floor(wanted.z) + 0.5);
                if (!fits(level, mover, candidate)) continue;
                double ground = SpellTargeting.groundBelow(level, candidate.x, candidate.y, candidate.z, 3.0);
                if (Double.isNaN(ground)) continue;
                Vec3 grounded = new Vec3(candidate.x, ground, candidate.z);
                // The footprint is tested both at the candidate and after dropping to the ground,
                // since the dropped spot can collide where the candidate did not.
                if (fits(level, mover, grounded)) return grounded;
            }
        }
        return null;
    }

    /** Teleport along the gaze up to the given distance, stopping short of a wall. */
    public static boolean aimed(LivingEntity caster, SpellDefinition element, double distance) {
        if (!(caster.level() instanceof ServerLevel level)) return false;
        Vec3 from = caster.getEyePosition();
        Vec3 to = from.add(caster.getLookAngle().scale(distance));
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, caster));
        Vec3 wanted = hit.getType() == HitResult.Type.MISS ? to
            : hit.getLocation().subtract(caster.getLookAngle().scale(0.6));
        Vec3 spot = safeSpot(level, caster, wanted);
        if (spot == null) return false;
        return go(level, caster, element, spot);
    }

    /** Ghostwalk: phase through the wall in view to the next passable cell behind it. */
    public static boolean ghostwalk(LivingEntity caster) {
        if (!(caster.level() instanceof ServerLevel level)) return false;
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        BlockHitResult wall = level.clip(new ClipContext(eye, eye.add(look.scale(4.5)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (wall.getType() == HitResult.Type.MISS) return false;
        // Looking far down: phase through the floor to the space beneath.
        boolean dropping = look.y < -0.75;
        Vec3 step = dropping ? new Vec3(0, -1, 0)
            : new Vec3(look.x, 0, look.z).normalize();
        // A 0.1 nudge past the hit point puts the first probe inside the wall block, not on its
        // face.
        Vec3 probe = wall.getLocation().add(step.scale(0.1));
        for (int i = 0; i <= 5; i++) {
            BlockPos cell = BlockPos.containing(probe);
            BlockState state = level.getBlockState(cell);
            // Negative destroy speed marks unbreakable blocks; the search stops there instead of
            // passing through them.
            if (state.getDestroySpeed(level, cell) < 0) return false; // bedrock and kin
            if (state.getCollisionShape(level, cell).isEmpty()) {
                Vec3 spot = safeSpot(level, caster, dropping
                    ? new Vec3(caster.getX(), cell.getY() - caster.getBbHeight() + 0.99, caster.getZ())
                    : new Vec3(probe.x, caster.getY(), probe.z));
                if (spot != null) {
                    SpellFx.at(level, SpellFx.PORTAL, SpellDefinition.GHOSTWALK, wall.getLocation(),
                        dropping ? new Vec3(0, 1, 0) : step.scale(-1), 1.0f, 30);
                    return go(level, caster, SpellDefinition.GHOSTWALK, spot);
                }
            }
            // At most five cells past the wall are probed.
            if (i >= 4) break;
            probe = probe.add(step);
        }
        return false;
    }

    private static boolean go(ServerLevel level, LivingEntity caster, SpellDefinition element, Vec3 spot) {
        SpellFx.at(level, SpellFx.PORTAL, element, caster.position().add(0, caster.getBbHeight() * 0.5, 0),
            caster.getLookAngle(), 1.1f, 20);
        if (caster instanceof ServerPlayer player) {
            // Players need the level-aware teleport, keeping their view angles, so the client is
            // told of the move.
            player.teleportTo(level, spot.x, spot.y, spot.z, player.getYRot(), player.getXRot());
        } else {
            caster.teleportTo(spot.x, spot.y, spot.z);
        }
        // Fall distance is reset and brief fall protection granted so a teleport landing never
        // deals fall damage from the old height.
        caster.resetFallDistance();
        FallProtection.grant(caster, 20, true);
        SpellFx.at(level, SpellFx.PORTAL, element, spot.add(0, caster.getBbHeight() * 0.5, 0),
            caster.getLookAngle(), 1.1f, 20);
        return true;
    }
}
