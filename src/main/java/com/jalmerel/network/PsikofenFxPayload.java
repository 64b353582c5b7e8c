/*
 * Carries one effect event to the client and passes it to PsikofenClient.receive on the main
 * thread. The event has kind, titan, side, action and target codes, a world position, and a tick
 * count. A hand-written codec lays out the mix of variable-length ints, one fixed int and three
 * doubles.
 */
package com.jalmerel.network;

import com.jalmerel.client.PsikofenClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PsikofenFxPayload(int kind, int titan, int side, int action, int target,
        double x, double y, double z, int ticks) implements CustomPacketPayload {
    /**
     * Seven named codes, 0 to 6. Neither codec checks any field against them, so whatever value
     * was sent reaches the receiver.
     */
    public static final int EXTEND = 0, ATTACH = 1, RETRACT = 2;
    public static final int SWING = 3, LASER_CHARGE = 4, LASER = 5, INTERCEPT = 6;
    public static final Type<PsikofenFxPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "psikofen_fx"));
    public static final StreamCodec<ByteBuf, PsikofenFxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.kind);
                ByteBufCodecs.VAR_INT.encode(buf, p.titan);
                ByteBufCodecs.VAR_INT.encode(buf, p.side);
                ByteBufCodecs.VAR_INT.encode(buf, p.action);
                // target is the only int sent as a fixed four bytes. A negative value therefore
                // costs four bytes here, where a VAR_INT would take five.
                ByteBufCodecs.INT.encode(buf, p.target);
                // The position goes as three full doubles, 24 bytes in all, with no loss of
                // precision.
                ByteBufCodecs.DOUBLE.encode(buf, p.x);
                ByteBufCodecs.DOUBLE.encode(buf, p.y);
                ByteBufCodecs.DOUBLE.encode(buf, p.z);
                ByteBufCodecs.VAR_INT.encode(buf, p.ticks);
            },
            buf -> new PsikofenFxPayload(
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.INT.decode(buf), ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(final PsikofenFxPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> PsikofenClient.receive(payload));
    }
}
