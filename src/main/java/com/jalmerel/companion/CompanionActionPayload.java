/*
 * Carries one companion control-panel request from client to server as an entity id, an action
 * code, an int argument and a text argument, encoded in that order as three var-ints and a UTF-8
 * string. On receipt, handle moves the work onto the server thread. There it drops the request
 * unless the sender is a server player, the id names a SeekerNpcEntity with companion data, and
 * that entity is within 8 blocks. It then passes the player's open CompanionMenu along only when
 * that menu belongs to the same entity.
 */
package com.jalmerel.companion;

import com.jalmerel.npc.SeekerNpcEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S request from the companion screen's control panel. One packet with an int action and
 * args covers the lot; the server resolves the companion, range-checks, and
 * {@link CompanionActions} validates before acting.
 */
public record CompanionActionPayload(int entityId, int action, int arg, String text) implements CustomPacketPayload {

	public static final Type<CompanionActionPayload> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("huntik", "companion_action"));

	/**
	 * The codec pairs are read and written in record-component order, and the constructor
	 * reference takes them positionally, so the two orders must stay the same.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CompanionActionPayload> STREAM_CODEC =
		StreamCodec.composite(
			ByteBufCodecs.VAR_INT, CompanionActionPayload::entityId,
			ByteBufCodecs.VAR_INT, CompanionActionPayload::action,
			ByteBufCodecs.VAR_INT, CompanionActionPayload::arg,
			ByteBufCodecs.STRING_UTF8, CompanionActionPayload::text,
			CompanionActionPayload::new);

	/**
	 * CompanionActions matches these codes by value; a code outside 0 to 20 reaches its default
	 * branch and does nothing. Client and server must agree on every number.
	 */
	public static final int TALK = 0;
	public static final int GIFT = 1;
	public static final int DELIVER = 2;
	public static final int ASK_JOIN = 3;
	public static final int DISMISS = 4;
	public static final int SET_ORDER = 5;
	public static final int SET_STANCE = 6;
	public static final int SET_ENERGY_MODE = 7;
	public static final int SET_HOME = 8;
	public static final int ADD_PATROL = 9;
	public static final int CLEAR_PATROL = 10;
	public static final int GIVE_AMULET = 11;
	public static final int LEARN_SPELL = 12;
	public static final int SET_ACTIVE_SPELL = 13;
	public static final int SPEND_STAT = 14;         // arg=SeekerStat ordinal
	public static final int TOGGLE_AUTO_SUMMON = 15;
	public static final int TOGGLE_AUTO_RECALL = 16;
	public static final int TOGGLE_AUTO_STATS = 17;
	public static final int SET_PREFERRED = 18;      // text=titan id, "" clears
	public static final int RECALL_TITANS = 19;
	public static final int SET_TAB = 20;            // arg=tab index

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(CompanionActionPayload payload, IPayloadContext context) {
		// enqueueWork defers the lambda to the main server thread, so world and entity lookups
		// below run on that thread rather than the network thread.
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)) return;
			if (!(player.level().getEntity(payload.entityId()) instanceof SeekerNpcEntity entity)) return;
			// The 64.0 is a squared distance, so the limit is 8 blocks: a player 9 blocks away
			// gives 81, which is over 64, and the request is ignored.
			if (entity.companion() == null || player.distanceToSqr(entity) > 64.0D) return;
			// The menu is null unless the open container is a CompanionMenu whose entityId matches
			// the payload, which makes tray-based actions return early.
			CompanionMenu menu = player.containerMenu instanceof CompanionMenu cm
				&& cm.entityId == payload.entityId() ? cm : null;
			CompanionActions.handle(player, entity, menu, payload);
		});
	}
}
