package com.jalmerel.spell;

import com.jalmerel.artifact.heart.HeartPower;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.spell.catalog.BuffManager;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared Powerscan reveal logic: applies the vanilla Glowing effect to nearby
 * living entities, skipping those veiled by {@link BuffManager.Flag#SCAN_VEIL}
 * and Titans whose owner is veiled.
 */
public final class PowerscanManager {

    private PowerscanManager() {}

    /** Reveal radius on every Powerscan cast. */
    public static final double RADIUS = 24.0;

    /** How long a revealed entity keeps glowing, in server ticks. */
    public static final int GLOW_DURATION_TICKS = 600; // 30 seconds

    /**
     * Runs a full Powerscan cast: reveal + confirmation message +
     * {@link HeartPower} side effect.
     */
    public static boolean reveal(ServerPlayer player) {
        // The origin is raised by one block so the box is centred near the player's body instead
        // of the feet.
        int revealed = revealAround(player.serverLevel(), player.position().add(0, 1, 0),
                RADIUS, GLOW_DURATION_TICKS, player);
        player.displayClientMessage(Component.translatable(
                "message.huntik.powerscan.revealed", revealed), true);
        HeartPower.powerscan(player);
        return true;
    }

    /**
     * Applies the Glowing effect to every qualifying living entity within
     * {@code radius} blocks of {@code origin}, excluding {@code caster} itself.
     *
     * @return how many entities were revealed
     */
    public static int revealAround(ServerLevel level, Vec3 origin, double radius,
                                   int durationTicks, LivingEntity caster) {
        // The area is a cube, so corner entities up to radius times sqrt(3), about 41.6 blocks at
        // 24, are also included.
        AABB area = new AABB(
                origin.x - radius, origin.y - radius, origin.z - radius,
                origin.x + radius, origin.y + radius, origin.z + radius);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e != caster
                        && e.isAlive()
                        && !e.isSpectator()
                        && !BuffManager.hasFlag(e, BuffManager.Flag.SCAN_VEIL)
                        && !(e instanceof TitanEntity t
                        && t.getOwner() != null
                        && BuffManager.hasFlag(t.getOwner(), BuffManager.Flag.SCAN_VEIL)));
        for (LivingEntity target : targets) {
            // No particles, but the effect icon is shown.
            target.addEffect(new MobEffectInstance(
                    MobEffects.GLOWING, durationTicks, 0, false, false, true));
        }
        // The count includes entities that were already glowing.
        return targets.size();
    }
}
