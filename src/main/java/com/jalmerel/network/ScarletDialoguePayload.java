/*
 * Carries a dialogue stage, a flags value and a text key to the client.
 * ClientPayloadHandler.handleScarletDialogue receives the full record on the main thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.ClientPayloadHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: a Scarlet dialogue stage to show. */
public record ScarletDialoguePayload(int stage, int flags, String key) implements CustomPacketPayload {
    public static final Type<ScarletDialoguePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "scarlet_dialogue"));
    /**
     * The key is limited to 128 characters by stringUtf8(128). A longer key makes encoding or
     * decoding throw instead of being cut short.
     */
    public static final StreamCodec<ByteBuf, ScarletDialoguePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ScarletDialoguePayload::stage,
            ByteBufCodecs.VAR_INT, ScarletDialoguePayload::flags,
            ByteBufCodecs.stringUtf8(128), ScarletDialoguePayload::key,
            ScarletDialoguePayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final ScarletDialoguePayload payload, final IPayloadContext context) {
        // The handler only queues the dialogue work, which then runs on the main thread.
        context.enqueueWork(() -> ClientPayloadHandler.handleScarletDialogue(payload));
    }
}
