/*
 * Decides whether a canon titan's stone gaze petrifies a target and for how long. worthCasting and
 * priority screen and rank targets before casting. resolve repeats the checks in a fixed order,
 * reports the first failure as an Outcome, asks the registered gaze defenses and finally calls
 * petrify. Range, sight and facing are worked out from eye positions, block raycasts and the
 * cosine between a look vector and the direction to a point.
 */
package com.jalmerel.titan.gaze;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.TitanDefinition;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Stonegaze {

    public enum Outcome { PETRIFIED, LOOKED_AWAY, NO_SIGHT, OUT_OF_RANGE, BLOCKED, INVALID }

    private Stonegaze() {}

    public static Vec3 eyes(LivingEntity entity) {
        return entity.getEyePosition();
    }

    /**
     * Only titans whose definition is MEDUSA are immune.
     */
    public static boolean immune(LivingEntity target) {
        return target instanceof TitanEntity titan && titan.definition() == TitanDefinition.MEDUSA;
    }

    public static boolean lineOfSight(LivingEntity viewer, LivingEntity target) {
        Vec3 from = eyes(viewer);
        // Visible if either the eyes or the body centre can be reached without hitting a block
        for (Vec3 to : new Vec3[] {
                target.getEyePosition(),
                target.position().add(0, target.getBbHeight() * 0.5, 0) }) {
            // Only collider shapes of blocks stop the ray and fluids are ignored; the first ray
            // that hits nothing proves sight.
            var hit = viewer.level().clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
            if (hit.getType() == HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cosine of the angle between the viewer's look and the direction to the point, from 1
     * straight ahead to -1 straight behind. A point within 0.001 blocks of the eyes counts as 1,
     * which also avoids normalizing a zero vector.
     */
    public static double facing(LivingEntity viewer, Vec3 point) {
        Vec3 look = viewer.getViewVector(1.0F);
        Vec3 to = point.subtract(viewer.getEyePosition());
        if (to.lengthSqr() < 1.0e-6) {
            return 1.0;
        }
        return look.normalize().dot(to.normalize());
    }

    /**
     * Players must aim within about 55 degrees (cos 0.574), other creatures within 60 degrees (cos
     * 0.5).
     */
    public static boolean looksAt(LivingEntity viewer, Vec3 point) {
        double threshold = viewer instanceof Player
                ? StonegazeTuning.PLAYER_LOOK_COS
                : StonegazeTuning.CREATURE_LOOK_COS;
        return facing(viewer, point) >= threshold;
    }

    /**
     * Length in ticks. Checks run in order, so a legendary titan gets 30 even when it is Large or
     * Colossal; a non-legendary Colossal titan gets 50, other titans 60, seeker NPCs 70, players
     * 50 and everything else 80.
     */
    public static int duration(LivingEntity target) {
        if (target instanceof Player) {
            return 50;
        }
        if (target instanceof TitanEntity titan) {
            TitanDefinition def = titan.definition();
            if (def.isLegendary()) {
                return 30;
            }
            String size = def.sizeClass();
            if (size.equals("Large") || size.equals("Colossal")) {
                return 50;
            }
            return 60;
        }
        if (target instanceof SeekerNpcEntity) {
            return 70;
        }
        return 80;
    }

    /**
     * Stricter than resolve: it also skips invisible targets, recalling titans and targets below
     * 15% of max health, for example 2.9 of 20 where the limit is 3.
     */
    public static boolean worthCasting(CanonTitanEntity titan, @Nullable LivingEntity target) {
        if (target == null || !target.isAlive() || immune(target) || Petrification.isPetrified(target)) {
            return false;
        }
        if (target.isInvisible()) {
            return false;
        }
        boolean enemy = target == titan.getTarget() || titan.isAreaEnemy(target);
        if (!enemy || titan.isAlliedTo(target) || target == titan.getOwner()) {
            return false;
        }
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        if (target instanceof TitanEntity other && other.isRecalling()) {
            return false;
        }
        if (target.getHealth() < target.getMaxHealth() * StonegazeTuning.NOT_WORTH_BELOW) {
            return false;
        }
        if (eyes(titan).distanceTo(target.getEyePosition()) > StonegazeTuning.RANGE) {
            return false;
        }
        if (!lineOfSight(titan, target)) {
            return false;
        }
        // A loose facing test: a target passes unless it is clearly turned away (cosine above
        // -0.2), whereas resolve later requires the looksAt cone.
        return facing(target, eyes(titan)) > -0.2;
    }

    /**
     * Higher is better. A titan target facing the caster head on (+2), being a titan (+3),
     * targeting the caster (+2) and being its current target (+1) at 10 blocks (-0.5) scores 7.5.
     */
    public static double priority(CanonTitanEntity titan, LivingEntity target) {
        double score = 0;
        score += facing(target, eyes(titan)) * 2.0;
        if (target instanceof TitanEntity) {
            score += 3.0;
        }
        if (target instanceof Mob mob && mob.getTarget() == titan) {
            score += 2.0;
        }
        LivingEntity owner = titan.getOwner();
        // A mob attacking the owner weighs more than one attacking the titan itself, 2.5 against
        // 2.
        if (owner != null && target instanceof Mob mob && mob.getTarget() == owner) {
            score += 2.5;
        }
        if (target instanceof SeekerNpcEntity || target instanceof Player) {
            score += 1.5;
        }
        if (target == titan.getTarget()) {
            score += 1.0;
        }
        score -= titan.distanceTo(target) * 0.05;
        return score;
    }

    /**
     * Checks run in this order and the first failure sets the Outcome, so an out-of-range target
     * reports OUT_OF_RANGE even if it is also hidden or looking away.
     */
    public static Outcome resolve(CanonTitanEntity titan, @Nullable LivingEntity target) {
        if (target == null || !target.isAlive() || immune(target) || Petrification.isPetrified(target)) {
            return Outcome.INVALID;
        }
        if (target == titan.getOwner() || titan.isAlliedTo(target)) {
            return Outcome.INVALID;
        }
        if (!(target == titan.getTarget() || titan.isAreaEnemy(target))) {
            return Outcome.INVALID;
        }
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return Outcome.INVALID;
        }
        Vec3 eyes = eyes(titan);
        if (eyes.distanceTo(target.getEyePosition()) > StonegazeTuning.RANGE) {
            return Outcome.OUT_OF_RANGE;
        }
        if (!lineOfSight(titan, target)) {
            return Outcome.NO_SIGHT;
        }
        // The target has to be looking at the titan's eyes; the titan's own facing is not checked.
        if (!looksAt(target, eyes)) {
            return Outcome.LOOKED_AWAY;
        }
        // Any answer other than NONE, REFLECT included, is reported as BLOCKED, and nothing is
        // reflected here.
        if (GazeDefense.resolve(target, titan, GazeAbility.STONEGAZE) != GazeDefense.Result.NONE) {
            return Outcome.BLOCKED;
        }
        // petrify can still refuse, and that case is reported as INVALID.
        return Petrification.petrify(target, duration(target)) ? Outcome.PETRIFIED : Outcome.INVALID;
    }
}
