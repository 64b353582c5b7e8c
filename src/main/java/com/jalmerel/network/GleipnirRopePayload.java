/*
 * Carries three integers from one side of the connection to the client-side rope handler: the
 * codec writes them in a fixed order and the handler replays the decoded record on the game thread
 * through GleipnirRopeClient.accept.
 */
package com.jalmerel.network;

import com.jalmerel.client.GleipnirRopeClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GleipnirRopePayload(int titan, int binder, int ticks) implements CustomPacketPayload {
    public static final Type<GleipnirRopePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "gleipnir_rope"));
    /**
     * Encoder and decoder must keep the same field order, titan then binder then ticks; binder
     * goes as a fixed four-byte int while the other two are variable-length.
     */
    public static final StreamCodec<ByteBuf, GleipnirRopePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                ByteBufCodecs.VAR_INT.encode(buffer, payload.titan);
                ByteBufCodecs.INT.encode(buffer, payload.binder);
                ByteBufCodecs.VAR_INT.encode(buffer, payload.ticks);
            },
            buffer -> new GleipnirRopePayload(ByteBufCodecs.VAR_INT.decode(buffer), ByteBufCodecs.INT.decode(buffer), ByteBufCodecs.VAR_INT.decode(buffer)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(GleipnirRopePayload payload, IPayloadContext context) { context.enqueueWork(() -> GleipnirRopeClient.accept(payload)); }
}
