/*
 * Defines the server-to-client packet that carries one Kopesh effect event: a kind code, two
 * entity ids, a world position, a tick count and a radius. The codec writes and reads the eight
 * fields in one fixed order, and `handle` defers delivery to the client's main thread. Nothing is
 * dropped on the way; every decoded payload reaches `KopeshFxClient`.
 */
package com.jalmerel.network;

import com.jalmerel.client.KopeshFxClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client Kopesh FX, handed to {@link KopeshFxClient}. */
public record KopeshFxPayload(int kind, int titan, int target,
                              double x, double y, double z,
                              int ticks, float radius) implements CustomPacketPayload {

    /**
     * Values for the `kind` field; the codec sends it as a plain int, so it does no range check.
     */
    public static final int SWARM = 0;
    public static final int SWARM_END = 1;
    public static final int PUDDLE = 2;
    public static final int CLEAR = 3;
    public static final int SPIRIT = 4;

    public static final Type<KopeshFxPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "kopesh_fx"));

    /**
     * The encoder and decoder must keep the same field order and widths, or every later field is
     * misread. `target` is sent as a fixed four-byte INT while `titan` and `ticks` use VAR_INT, so
     * a negative `target` costs four bytes instead of five.
     */
    public static final StreamCodec<ByteBuf, KopeshFxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.kind);
                ByteBufCodecs.VAR_INT.encode(buf, p.titan);
                ByteBufCodecs.INT.encode(buf, p.target);
                ByteBufCodecs.DOUBLE.encode(buf, p.x);
                ByteBufCodecs.DOUBLE.encode(buf, p.y);
                ByteBufCodecs.DOUBLE.encode(buf, p.z);
                ByteBufCodecs.VAR_INT.encode(buf, p.ticks);
                ByteBufCodecs.FLOAT.encode(buf, p.radius);
            },
            buf -> new KopeshFxPayload(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.INT.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * `enqueueWork` moves the call from the network thread onto the main game thread, so
     * `KopeshFxClient` can touch client state.
     */
    public static void handle(KopeshFxPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> KopeshFxClient.receive(payload));
    }
}
