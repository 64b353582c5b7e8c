package com.jalmerel.entity;

import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.bond.BondingEvents;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Entity-level combat hooks for titans and seekers.
 */
@EventBusSubscriber(modid = "huntik")
public final class TitanCombatEvents {
	private TitanCombatEvents() {
	}

	/**
	 * The vanilla invulnerability window is shared by all attackers. When a
	 * Huntik combatant is involved and the hit comes from a different attacker
	 * than the last one, cut the remaining window down to 10 ticks so that
	 * attacker's hit is not swallowed.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	private static void isolateDamageCooldownPerAttacker(
			LivingIncomingDamageEvent event) {
		LivingEntity struck = event.getEntity();
		// Only hits with more than 10 ticks of window left are trimmed; at 10 or below nothing
		// changes.
		if (event.getAmount() <= 0F || struck.invulnerableTime <= 10) {
			return;
		}
		if (!(event.getSource().getEntity() instanceof LivingEntity attacker)
				|| (!isHuntikCombatant(struck) && !isHuntikCombatant(attacker))) {
			return;
		}
		LivingEntity lastAttacker = struck.getLastHurtByMob();
		// A first attacker, or the same attacker again, keeps the full window.
		if (lastAttacker != null && !lastAttacker.getUUID().equals(attacker.getUUID())) {
			struck.invulnerableTime = 10;
		}
	}

	private static boolean isHuntikCombatant(LivingEntity entity) {
		return entity instanceof TitanEntity || entity instanceof SeekerNpcEntity;
	}

	/**
	 * Anubian Subdivision: a titan may cancel the whole incoming hit; a
	 * successful block counts as an ability success for bonding. Runs at
	 * LOWEST priority, after the other handlers.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	private static void applyAnubianSubdivision(
			LivingIncomingDamageEvent event) {
		// Skips hits another handler already cancelled, so the block is not spent on them.
		if (event.isCanceled() || !(event.getEntity() instanceof TitanEntity titan)) {
			return;
		}
		if (titan.tryBlockWithSubdivision(event.getSource(), event.getAmount())) {
			event.setCanceled(true);
			if (event.getSource().getEntity() instanceof LivingEntity attacker) {
				BondingEvents.abilitySucceeded(titan, attacker);
			}
		}
	}

	@SubscribeEvent
	private static void onTitanAttacksCarrier(LivingIncomingDamageEvent event) {
		if (!(event.getEntity().level() instanceof ServerLevel level)) {
			return;
		}
		LivingEntity carrier = event.getEntity();
		if (!(event.getSource().getEntity() instanceof TitanEntity attacker)
				|| event.getAmount() <= 0) {
			return;
		}
		UUID carrierId = carrier.getUUID();
		// Titans within 64 blocks owned by the struck entity retaliate, unless the attacker shares
		// that owner.
		for (TitanEntity ally : level.getEntitiesOfClass(TitanEntity.class,
				carrier.getBoundingBox().inflate(64),
				titan -> titan.isAlive() && !titan.isRecalling()
						&& carrierId.equals(titan.getOwnerUUID())
						&& !carrierId.equals(attacker.getOwnerUUID()))) {
			// The carrier's own titans nearby turn on the attacking titan.
			ally.setTarget(attacker);
		}
	}
}
