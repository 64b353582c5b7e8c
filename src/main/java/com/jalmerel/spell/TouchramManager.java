package com.jalmerel.spell;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Touchram: a charging body-slam that sweeps everything just ahead of the caster.
 */
public final class TouchramManager {
    private TouchramManager() {
    }

    /**
     * Horizontal launch speed of the charge.
     */
    public static final double DASH_SPEED = 1.7;
    /**
     * Horizontal half-width of the sweep box ahead of the charger.
     */
    public static final double SWEEP_RANGE = 3.5;
    public static final float SWEEP_DAMAGE = 6.0f;

    /**
     * Launch the caster forward and hit everything in a box just ahead of them.
     */
    public static boolean ram(ServerPlayer caster) {
        ServerLevel level = caster.serverLevel();
        Vec3 look = caster.getLookAngle();
        // The upward motion is kept at 0.15 or more, so the charge lifts slightly off the ground,
        // but a jump already in progress is not cut short.
        caster.setDeltaMovement(look.x * DASH_SPEED, Math.max(caster.getDeltaMovement().y, 0.15), look.z * DASH_SPEED);
        caster.hasImpulse = true;
        // hurtMarked makes the server send the new velocity to the caster's own client, which moves
        // the player; without it the charge would not happen.
        caster.hurtMarked = true;
        // The fall distance is reset so that landing at the end of the charge deals no fall
        // damage.
        caster.resetFallDistance();
        // The sweep box is centred 1.5 blocks along the look vector and 1 block up, roughly at the
        // torso. It spans 7 by 4 by 7 blocks.
        Vec3 center = caster.position().add(look.scale(1.5)).add(0, 1.0, 0);
        AABB box = new AABB(center.x - SWEEP_RANGE, center.y - 2.0, center.z - SWEEP_RANGE,
                center.x + SWEEP_RANGE, center.y + 2.0, center.z + SWEEP_RANGE);
        // The caster, dead entities and spectators are excluded from the hit list, and so is
        // anything behind the caster along the horizontal look, where the box reaches back past it.
        List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != caster && e.isAlive() && !e.isSpectator()
                        && look.x * (e.getX() - caster.getX()) + look.z * (e.getZ() - caster.getZ()) >= 0);
        for (LivingEntity target : hit) {
            SpellMark.mark(caster, target);
            SpellDamage.deal(target, level.damageSources().playerAttack(caster), SWEEP_DAMAGE);
            // A target is shoved away from the caster and slightly upward. If a target stands
            // exactly at the caster's position, normalize yields a zero vector, so only the 0.3
            // lift remains.
            Vec3 shove = target.position().subtract(caster.position()).normalize().scale(1.1).add(0, 0.3, 0);
            target.setDeltaMovement(shove);
            target.hasImpulse = true;
        }
        level.sendParticles(ParticleTypes.CLOUD, center.x, center.y, center.z, 14, 0.4, 0.3, 0.4, 0.06);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                SoundSource.PLAYERS, 1.0f, 0.8f);
        // The message reports how many entities were hit, which may be zero. The method always
        // returns true.
        caster.displayClientMessage(Component.translatable("message.huntik.touchram.rammed", hit.size()), true);
        return true;
    }
}
