/*
 * Asks a client to start the jumpscare for one entity, sent as a single VarInt id and forwarded to
 * JumpscareClient on the main thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.JumpscareClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: start the jumpscare for the given entity. */
public record JumpscarePayload(int entityId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<JumpscarePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "jumpscare"));

    /**
     * A hand-written codec for one field, writing and reading the entity id as a VarInt.
     */
    public static final StreamCodec<ByteBuf, JumpscarePayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> ByteBufCodecs.VAR_INT.encode(buf, payload.entityId),
            buf -> new JumpscarePayload(ByteBufCodecs.VAR_INT.decode(buf)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(JumpscarePayload payload, IPayloadContext context) {
        // enqueueWork defers the start to the client main thread rather than running it on the
        // network thread.
        context.enqueueWork(() -> JumpscareClient.start(payload.entityId));
    }
}
