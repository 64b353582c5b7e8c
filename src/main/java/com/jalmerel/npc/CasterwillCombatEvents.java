/*
 * Routes damage dealt to a TitanEntity back to the SeekerNpcEntity that owns it, so the seeker can
 * respond to whoever hit it. Two handlers do this. One listens to incoming damage and serves
 * seekers whose usesRassimovCombatAi() is true. The other runs at lowest priority after damage is
 * applied and serves seekers using the Casterwill AI. Both skip zero damage and titans not owned
 * by a seeker, resolve the attacker with resolveAttacker, and skip self-hits and dead or removed
 * attackers before calling onOwnedTitanAttacked.
 */
package com.jalmerel.npc;

import com.jalmerel.entity.TitanEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Tells a Seeker NPC when one of the titans it owns is attacked, so its combat AI can react.
 */
@EventBusSubscriber(modid = "huntik")
public final class CasterwillCombatEvents {
    private CasterwillCombatEvents() {
    }

    @SubscribeEvent
    private static void onAnubianAttacked(final LivingIncomingDamageEvent event) {
        // Incoming-damage stage, before the hit lands; a non-positive amount or a titan without a
        // seeker owner ends the handler.
        if (event.getAmount() <= 0.0F || !(event.getEntity() instanceof TitanEntity titan)
                || !(titan.getOwner() instanceof SeekerNpcEntity seeker) || !seeker.usesRassimovCombatAi()) {
            return;
        }
        final LivingEntity attacker = resolveAttacker(event.getSource().getEntity(), event.getSource().getDirectEntity());
        // The check against the titan covers a projectile the titan fired itself, whose owner
        // resolves back to the titan.
        if (attacker == null || attacker == titan || !attacker.isAlive() || attacker.isRemoved()) {
            return;
        }
        seeker.onOwnedTitanAttacked(attacker);
    }

    /**
     * LOWEST priority on the Post event means other listeners have already adjusted the hit, and
     * getNewDamage is the amount actually taken, so a fully absorbed hit (0) is ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    private static void onOwnedTitanDamaged(final LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0.0F || !(event.getEntity() instanceof TitanEntity titan)
                || !(titan.getOwner() instanceof SeekerNpcEntity seeker) || !seeker.usesCasterwillCombatAi()) {
            return;
        }
        final LivingEntity attacker = resolveAttacker(event.getSource().getEntity(), event.getSource().getDirectEntity());
        if (attacker == null || attacker == titan || !attacker.isAlive() || attacker.isRemoved()) {
            return;
        }
        seeker.onOwnedTitanAttacked(attacker);
    }

    /** The living source entity, or else the living owner of a projectile that dealt the hit. */
    private static LivingEntity resolveAttacker(final Entity sourceEntity, final Entity directEntity) {
        if (sourceEntity instanceof LivingEntity living) {
            return living;
        }
        // Fallback for sources whose causing entity is missing or not living; a projectile without
        // a living owner yields null, and both handlers then return.
        if (directEntity instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }
}
