/*
 * Carries out a decoded companion action on the server by switching on its action code. Owner-only
 * actions check ownership first, and arguments that index an enum are bounds-checked before use.
 * Most work goes to CompanionService, while a few settings are written straight into
 * CompanionData. Actions that read an item tray need the menu from the payload handler and return
 * quietly without it. Text results pass through reply, which hides the "OK" result.
 */
package com.jalmerel.companion;

import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.seeker.SeekerStat;
import com.jalmerel.titan.TitanDefinition;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side execution of companion control-panel actions.
 * Results are reported to the player as chat messages.
 */
final class CompanionActions {

	private CompanionActions() {}

	/**
	 * Service calls that return a message use "OK" for success; any other text is shown in yellow
	 * in chat, since false selects chat over the action bar.
	 */
	private static void reply(ServerPlayer player, String msg) {
		if (!"OK".equals(msg)) {
			player.displayClientMessage(Component.literal(msg).withStyle(ChatFormatting.YELLOW), false);
		}
	}

	static void handle(ServerPlayer player, SeekerNpcEntity entity, @Nullable CompanionMenu menu,
	                   CompanionActionPayload p) {
		CompanionData data = entity.companion();
		if (data == null) return;
		// Ownership is computed once here. TALK, GIFT, DELIVER, ASK_JOIN, SET_HOME, the patrol
		// actions, SET_ACTIVE_SPELL, SPEND_STAT and SET_TAB are not gated on it in this method.
		boolean owner = data.isOwner(player.getUUID());

		switch (p.action()) {
			case CompanionActionPayload.TALK -> {
				String line = CompanionDialogue.greeting(data,
					CompanionService.trust(entity, player), true);
				CompanionService.say(entity, player, line);
			}
			case CompanionActionPayload.GIFT -> {
				if (menu == null) return;
				ItemStack gift = menu.tray(CompanionMenu.TRAY_GIFT);
				if (gift.isEmpty()) { reply(player, "Put a gift in the slot first."); return; }
				// They asked for this item — route to the delivery path.
				if (data.request != null && data.request.kind == CompanionRequest.Kind.BRING_ITEM
					&& CompanionService.deliverRequestItem(entity, player, gift)) {
					// Leaving the switch here stops a fulfilled request from also going through
					// the ordinary gift path; when the delivery returns false, the item is treated
					// as a normal gift.
					break;
				}
				CompanionService.gift(entity, player, gift);
			}
			case CompanionActionPayload.DELIVER -> {
				if (menu == null) return;
				if (!CompanionService.deliverRequestItem(entity, player, menu.tray(CompanionMenu.TRAY_GIFT))) {
					reply(player, "That is not what they asked for.");
				}
			}
			case CompanionActionPayload.ASK_JOIN -> CompanionService.askToJoin(entity, player);
			case CompanionActionPayload.DISMISS -> {
				if (owner) CompanionService.dismiss(entity, player);
			}
			case CompanionActionPayload.SET_ORDER -> {
				if (!owner) return;
				CompanionData.Order[] orders = CompanionData.Order.values();
				// The arg is an enum ordinal sent by the client; an arg that is negative or too
				// large is dropped without a message. For example, with three orders, an arg of 3
				// does nothing.
				if (p.arg() >= 0 && p.arg() < orders.length) {
					CompanionService.setOrder(entity, player, orders[p.arg()]);
				}
			}
			case CompanionActionPayload.SET_STANCE -> {
				if (!owner) return;
				CompanionData.Stance[] stances = CompanionData.Stance.values();
				if (p.arg() >= 0 && p.arg() < stances.length) {
					CompanionService.setStance(entity, player, stances[p.arg()]);
				}
			}
			case CompanionActionPayload.SET_ENERGY_MODE -> {
				if (!owner) return;
				CompanionData.EnergyMode[] modes = CompanionData.EnergyMode.values();
				// The mode is written straight into the companion data, without a CompanionService
				// call.
				if (p.arg() >= 0 && p.arg() < modes.length) data.energyMode = modes[p.arg()];
			}
			case CompanionActionPayload.SET_HOME -> {
				// Home anchors around the player's position — where they're standing.
				CompanionService.setHome(entity, player, player.blockPosition());
			}
			case CompanionActionPayload.ADD_PATROL -> {
				if (!CompanionService.addPatrolPoint(entity, player, player.blockPosition())) {
					reply(player, "Patrol is full (8 points).");
				} else {
					// The size is read after a successful add, so the third point reports "Patrol
					// point 3 added."
					reply(player, "Patrol point " + data.patrol.size() + " added.");
				}
			}
			case CompanionActionPayload.CLEAR_PATROL -> CompanionService.clearPatrol(entity, player);
			case CompanionActionPayload.GIVE_AMULET -> {
				if (menu == null || !owner) return;
				ItemStack amulet = menu.tray(CompanionMenu.TRAY_AMULET);
				if (amulet.isEmpty()) { reply(player, "Put an unbonded Titan amulet in the slot first."); return; }
				// Only a non-"OK" outcome from offerAmulet reaches the player.
				reply(player, CompanionService.offerAmulet(entity, player, amulet));
			}
			case CompanionActionPayload.LEARN_SPELL -> {
				if (menu == null || !owner) return;
				ItemStack book = menu.tray(CompanionMenu.TRAY_BOOK);
				if (book.isEmpty()) { reply(player, "Put a spell book in the slot first."); return; }
				reply(player, CompanionService.teachSpell(entity, player, book));
			}
			case CompanionActionPayload.SET_ACTIVE_SPELL ->
				CompanionService.setActiveSpell(entity, player, p.arg(), p.text());
			case CompanionActionPayload.SPEND_STAT -> {
				SeekerStat[] stats = SeekerStat.values();
				if (p.arg() >= 0 && p.arg() < stats.length) {
					CompanionService.spendStat(entity, player, stats[p.arg()]);
				}
			}
			case CompanionActionPayload.TOGGLE_AUTO_SUMMON -> { if (owner) data.autoSummon = !data.autoSummon; }
			case CompanionActionPayload.TOGGLE_AUTO_RECALL -> { if (owner) data.autoRecallLowHp = !data.autoRecallLowHp; }
			case CompanionActionPayload.TOGGLE_AUTO_STATS -> { if (owner) data.autoStats = !data.autoStats; }
			case CompanionActionPayload.SET_PREFERRED -> {
				if (!owner) return;
				// The preference is cleared when the text is empty, names no known titan, or
				// equals the current choice. Sending the current id therefore toggles it off: with
				// "x" set, sending "x" gives null, while sending a known "y" gives "y".
				data.preferredTitan = p.text().isEmpty()
					|| TitanDefinition.byId(p.text()).isEmpty()
					|| p.text().equals(data.preferredTitan) ? null : p.text();
			}
			case CompanionActionPayload.RECALL_TITANS -> {
				if (owner) NpcTitanService.recallAll(entity);
			}
			case CompanionActionPayload.SET_TAB -> {
				// The tab index is stored without any range check, so any int the client sends is
				// kept.
				if (menu != null) menu.clientTab = p.arg();
			}
			// Unknown action codes are ignored.
			default -> {}
		}
	}

}
