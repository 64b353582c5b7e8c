package com.jalmerel.spell;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;

/**
 * Backend of the Hidesight spell: the Seeker aims at a living entity, casts,
 * and it turns invisible; with nothing in the crosshair (or while crouching)
 * the caster hides themself instead. The effect is vanilla
 * {@code INVISIBILITY}, so its expiry is handled by vanilla.
 */
public final class HidesightManager {

    /** Ray-cast reach for picking a living target in the caster's crosshair. */
    public static final double REACH = 16.0;

    /** Duration of the applied {@code INVISIBILITY} effect in ticks. */
    public static final int INVIS_DURATION_TICKS = 1200;

    /**
     * Static-only class; not meant to be instantiated.
     */
    private HidesightManager() {}

    /**
     * Make the targeted living entity invisible, or the caster when
     * {@link #pickTarget} finds nothing. Always returns {@code true}.
     */
    public static boolean concealTarget(ServerPlayer player) {
        LivingEntity target = pickTarget(player);
        // With no target found, the caster becomes the target, so a cast never fails.
        if (target == null) {
            target = player;
        }

        // Amplifier 0, with ambient and particles off and the icon shown. Adding the effect again
        // refreshes its duration.
        target.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY,
                INVIS_DURATION_TICKS, 0, false, false, /*showIcon*/ true));
        if (target == player) {
            player.displayClientMessage(Component.translatable(
                    "message.huntik.hidesight.concealed_self"), true);
        } else {
            player.displayClientMessage(Component.translatable(
                    "message.huntik.hidesight.concealed_other"), true);
        }
        return true;
    }

    /**
     * Eye-based ray-cast over {@code REACH} blocks for a living, non-spectator
     * entity other than the caster. Returns null while the caster is
     * crouching, so the cast falls back to the caster.
     */
    private static LivingEntity pickTarget(ServerPlayer player) {
        // Either crouch check forces the self-cast.
        if (player.isShiftKeyDown() || player.isCrouching()) {
            return null;
        }
        var level = player.serverLevel();
        var eye = player.getEyePosition();
        var look = player.getLookAngle();
        var end = eye.add(look.scale(REACH));
        // The search box spans the whole ray plus 1.5 blocks, so targets near the look line are
        // found.
        var box = player.getBoundingBox().expandTowards(look.scale(REACH)).inflate(1.5);
        var hit = ProjectileUtil.getEntityHitResult(
                level, player, eye, end, box,
                e -> e instanceof LivingEntity living
                        && e != player && living.isAlive() && !e.isSpectator());
        if (hit != null && hit.getEntity() instanceof LivingEntity living) {
            return living;
        }
        return null;
    }

    /** Apply (or refresh) the invisibility effect on {@code target} for
     *  {@code durationTicks}. */
    public static void conceal(LivingEntity target, int durationTicks) {
        target.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY,
                durationTicks, 0, false, false, /*showIcon*/ true));
    }

    /** True when {@code player} currently has the invisibility effect. */
    public static boolean isConcealedBySpell(Player player) {
        // Any invisibility effect counts, whatever its source.
        return player.hasEffect(MobEffects.INVISIBILITY);
    }
}
