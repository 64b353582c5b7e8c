/*
 * Client-to-server quest book request: an action code and a quest id. On the server thread the
 * handler ignores non-server players, answers SYNC without a quest, looks the quest up and then
 * gates each action on whether the player has the Holotome menu open or a valid dialogue for that
 * quest.
 */
package com.jalmerel.network;

import com.jalmerel.menu.HolotomeMenu;
import com.jalmerel.quest.MissionCategory;
import com.jalmerel.quest.QuestDefinition;
import com.jalmerel.quest.QuestLocator;
import com.jalmerel.quest.QuestNpcDialogue;
import com.jalmerel.quest.QuestRegistry;
import com.jalmerel.quest.QuestService;
import com.jalmerel.story.MissionUnlockService;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HolotomeActionPayload(int action, String questId) implements CustomPacketPayload {
    public static final int SYNC = 0, ACCEPT = 1, TRACK = 2, UNTRACK = 3, CLAIM = 4, LOCATE = 5, ABANDON = 6, SEEN = 7;
    public static final Type<HolotomeActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "holotome_action"));
    public static final StreamCodec<ByteBuf, HolotomeActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, HolotomeActionPayload::action, ByteBufCodecs.STRING_UTF8, HolotomeActionPayload::questId,
            HolotomeActionPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(HolotomeActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // SYNC is checked before the registry lookup, so its questId is never used and may be
            // any string.
            if (payload.action == SYNC) {
                QuestService.sync(player);
                return;
            }
            QuestDefinition quest = QuestRegistry.get(payload.questId);
            // An unknown id ends the request with no reply.
            if (quest == null) return;
            boolean inTome = player.containerMenu instanceof HolotomeMenu;
            boolean inDialogue = QuestNpcDialogue.valid(player, quest.key());
            // Accepting must come from the quest's own source: a quest with fromHolotome set needs
            // the menu open, any other needs the NPC dialogue, so an open book alone cannot accept
            // a dialogue quest.
            boolean allowed = quest.fromHolotome() ? inTome : inDialogue;
            // Tracking and claiming work from either the book or the quest dialogue
            boolean inTomeOrDialogue = inTome || inDialogue;
            switch (payload.action) {
                case ACCEPT -> { if (allowed) QuestService.accept(player, quest); }
                case TRACK -> { if (inTomeOrDialogue) QuestService.track(player, quest, true); }
                case UNTRACK -> { if (inTomeOrDialogue) QuestService.track(player, quest, false); }
                case CLAIM -> { if (inTomeOrDialogue) QuestService.claim(player, quest); }
                case LOCATE -> { if (inTome) QuestLocator.locate(player, quest); }
                // CANON quests cannot be abandoned; other categories can, from the book only.
                case ABANDON -> { if (inTome && quest.category() != MissionCategory.CANON) QuestService.abandon(player, quest); }
                // Only a quest still marked new is marked seen, followed by a sync so the client
                // gets the updated state.
                case SEEN -> { if (inTome && MissionUnlockService.isNew(player, quest)) { MissionUnlockService.markSeen(player, quest.key()); QuestService.sync(player); } }
                // Unrecognised action codes are ignored.
                default -> {}
            }
        });
    }
}
