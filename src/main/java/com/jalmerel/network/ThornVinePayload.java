/*
 * Starts a Thorn Vine effect on clients from a titan id, a mode, a target entity id, a point and
 * two extra integers. The codec is written out by hand with mixed encodings: titan and hold are
 * VAR_INTs, mode, target and side are fixed 4-byte INTs, and the point is three doubles. handle
 * passes the decoded record to the client vine code on the game thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.ThornVineClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: starts a Thorn Vine effect, handled by {@code ThornVineClient}.
 * {@code mode} selects the effect, {@code target} is an entity id, {@code x/y/z} a point,
 * and {@code hold}/{@code side} further parameters.
 */
public record ThornVinePayload(int titan, int mode, int target,
                               double x, double y, double z,
                               int hold, int side) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ThornVinePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "thorn_vine"));

    /**
     * Eight writes are matched by eight reads in the same order. Because mode, target and side
     * share INT, and titan and hold share VAR_INT, swapping two of the same encoding on one side
     * would still decode without error but deliver wrong values.
     */
    public static final StreamCodec<ByteBuf, ThornVinePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.titan);
                ByteBufCodecs.INT.encode(buf, p.mode);
                ByteBufCodecs.INT.encode(buf, p.target);
                ByteBufCodecs.DOUBLE.encode(buf, p.x);
                ByteBufCodecs.DOUBLE.encode(buf, p.y);
                ByteBufCodecs.DOUBLE.encode(buf, p.z);
                ByteBufCodecs.VAR_INT.encode(buf, p.hold);
                // side is fixed-width, so any int, negative included, costs 4 bytes.
                ByteBufCodecs.INT.encode(buf, p.side);
            },
            buf -> new ThornVinePayload(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.INT.decode(buf),
                    ByteBufCodecs.INT.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.INT.decode(buf)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final ThornVinePayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> ThornVineClient.start(payload));
    }
}
