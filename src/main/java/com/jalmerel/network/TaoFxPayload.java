/*
 * Starts a titan visual effect on clients from an effect kind, a titan, a target id, a position as
 * three doubles and one float parameter. The codec writes kind and titan as VAR_INTs, target as a
 * fixed INT, the position at full double precision and value as a float. handle hands the record
 * to the client effect starter on the game thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.TaoFxClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: a titan visual effect, handled by {@code TaoFxClient}. {@code kind}
 * selects the effect, {@code x/y/z} locate it and {@code value} parameterises it.
 */
public record TaoFxPayload(int kind, int titan, int target, double x, double y, double z,
                           float value) implements CustomPacketPayload {

    /**
     * Codes for the kind field; each fits in one VAR_INT byte.
     */
    public static final int BEAM = 0, RADIANCE = 1, TRAIL = 2, DOME = 3;
    /**
     * SPHERE is negative, set apart from the non-negative codes above; a negative int sent through
     * VAR_INT takes 5 bytes, and through a fixed INT field the usual 4.
     */
    public static final int SPHERE = -2;

    public static final CustomPacketPayload.Type<TaoFxPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "tao_fx"));

    /**
     * Reads must mirror the writes exactly, in the same order and with the same codec for each
     * field, since the constructor arguments are decoded left to right.
     */
    public static final StreamCodec<ByteBuf, TaoFxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.kind);
                ByteBufCodecs.VAR_INT.encode(buf, p.titan);
                ByteBufCodecs.INT.encode(buf, p.target);
                ByteBufCodecs.DOUBLE.encode(buf, p.x);
                ByteBufCodecs.DOUBLE.encode(buf, p.y);
                ByteBufCodecs.DOUBLE.encode(buf, p.z);
                ByteBufCodecs.FLOAT.encode(buf, p.value);
            },
            buf -> new TaoFxPayload(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.INT.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final TaoFxPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> TaoFxClient.start(payload));
    }
}
