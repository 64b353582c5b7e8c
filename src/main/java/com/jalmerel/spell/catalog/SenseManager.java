/*
 * Every 5 ticks, a server player with the `REAR_EYES` or `FORESIGHT` buff flag scans 16 blocks for
 * mobs, players and projectiles. It judges each one as a threat or not and marks threats through
 * `SpellFx.only`. `FORESIGHT` marks every threat with the `MINDSIGHT` marker, while `REAR_EYES`
 * alone marks only threats behind the player with the `REARVIEW` marker.
 */
package com.jalmerel.spell.catalog;

import com.jalmerel.spell.SpellDefinition;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "huntik")
public final class SenseManager {
    private SenseManager() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 5 != 0) return;
        boolean rear = BuffManager.hasFlag(player, BuffManager.Flag.REAR_EYES);
        boolean sight = BuffManager.hasFlag(player, BuffManager.Flag.FORESIGHT);
        if (!rear && !sight) return;
        Vec3 look = player.getViewVector(1.0F);
        // Looking straight up or down leaves no horizontal component, so `flat` is zero and
        // nothing counts as behind.
        Vec3 flat = new Vec3(look.x, 0.0D, look.z).normalize();
        List<Entity> found = player.level().getEntities(player, player.getBoundingBox().inflate(16.0D), entity ->
                entity instanceof Mob || entity instanceof ServerPlayer || entity instanceof Projectile);
        for (Entity entity : found) {
            Vec3 toward = entity.position().subtract(player.position());
            boolean threat;
            if (entity instanceof Projectile projectile) {
                // Someone else's projectile flying toward the player
                Vec3 velocity = projectile.getDeltaMovement();
                // A velocity above 0.1 blocks per tick is required, and the heading must lie
                // within about 32 degrees of the direction to the player.
                threat = projectile.getOwner() != player && velocity.lengthSqr() > 0.01D
                        && velocity.normalize().dot(toward.normalize().scale(-1.0D)) > 0.85D;
            } else if (entity instanceof Mob mob) {
                threat = mob.getTarget() == player;
            } else {
                // Other players count as threats unless `SpellRules.isAlly` reports them allied.
                threat = entity instanceof LivingEntity living && !SpellRules.isAlly(player, living);
            }
            if (!threat) continue;
            // Behind means the horizontal direction to the entity is more than about 101 degrees
            // from the facing.
            boolean behind = new Vec3(toward.x, 0.0D, toward.z).normalize().dot(flat) < -0.2D;
            // When both flags are set, a threat behind gets the `REARVIEW` marker and any other
            // threat gets `MINDSIGHT`.
            if ((rear && behind) || sight) SpellFx.only(player, SpellFx.MARKER, rear && behind ? SpellDefinition.REARVIEW : SpellDefinition.MINDSIGHT, null, entity, entity.position(), 0.8F, 8);
        }
    }
}
