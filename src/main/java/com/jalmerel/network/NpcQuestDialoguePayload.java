/*
 * Sends an NPC's display name and a quest id from server to client, where
 * ClientPayloadHandler.handleNpcDialogue handles them on the client game thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.ClientPayloadHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NpcQuestDialoguePayload(Component npcName, String questId) implements CustomPacketPayload {

    public static final Type<NpcQuestDialoguePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "npc_quest_dialogue")
    );

    /**
     * ComponentSerialization.STREAM_CODEC needs registry access to encode a Component, which is
     * why this codec is over RegistryFriendlyByteBuf. The name is written first and then the quest
     * id as UTF-8, and they are read back in that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NpcQuestDialoguePayload> STREAM_CODEC = StreamCodec.composite(
            ComponentSerialization.STREAM_CODEC,
            NpcQuestDialoguePayload::npcName,
            ByteBufCodecs.STRING_UTF8,
            NpcQuestDialoguePayload::questId,
            NpcQuestDialoguePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(NpcQuestDialoguePayload payload, IPayloadContext context) {
        // Deferred to the client's main thread before the dialogue handler runs.
        context.enqueueWork(() -> ClientPayloadHandler.handleNpcDialogue(payload));
    }
}
