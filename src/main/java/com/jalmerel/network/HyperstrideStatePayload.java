/*
 * Tells clients whether an entity is in HyperStride, as a VarInt entity id and a boolean flag;
 * handle forwards the pair to HyperstrideClient.setActive on the client main thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.HyperstrideClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: an entity starts or stops HyperStriding. */
public record HyperstrideStatePayload(int entityId, boolean active) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<HyperstrideStatePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "hyperstride_state"));
    /**
     * The composite's field order must match the record's constructor order, id first and then the
     * flag.
     */
    public static final StreamCodec<ByteBuf, HyperstrideStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, HyperstrideStatePayload::entityId,
            ByteBufCodecs.BOOL, HyperstrideStatePayload::active,
            HyperstrideStatePayload::new);

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(HyperstrideStatePayload payload, IPayloadContext context) {
        // enqueueWork defers the update from the network thread to the client main thread.
        context.enqueueWork(() -> HyperstrideClient.setActive(payload.entityId, payload.active));
    }
}
