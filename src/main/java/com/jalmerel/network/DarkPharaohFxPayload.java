/*
 * Carries every Dark Pharaoh visual effect from server to client in one packet type, with kind
 * choosing among SPHERE, IMPACT and STAGGER and the remaining fields giving the titan, an id, a
 * position, a velocity and a tick count. The hand-written codec writes the ten fields in a fixed
 * order, and the decoder reads them back in that same order before DarkPharaohFxClient.receive
 * gets the record on the main thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.DarkPharaohFxClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** The Pharaoh's S→C effects bus (see DarkPharaohFxClient for the renderer side).
 *  One payload type, multiple kinds: {@link #SPHERE}, {@link #IMPACT}, {@link #STAGGER}. */
public record DarkPharaohFxPayload(int kind,
                                   int titan,
                                   int id,
                                   double x, double y, double z,
                                   float vx, float vy, float vz,
                                   int ticks) implements CustomPacketPayload {

    /** kind: sphere effect. */
    public static final int SPHERE = 0;
    /** kind: impact effect. */
    public static final int IMPACT = 1;
    /** kind: stagger effect. */
    public static final int STAGGER = 2;

    public static final Type<DarkPharaohFxPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "dark_pharaoh_fx"));

    /**
     * Encoder and decoder must list the fields in the same order and with the same codecs; a
     * mismatch shifts every later field onto the wrong bytes.
     */
    public static final StreamCodec<ByteBuf, DarkPharaohFxPayload> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> {
            ByteBufCodecs.VAR_INT.encode(buf, p.kind);
            ByteBufCodecs.VAR_INT.encode(buf, p.titan);
            // id is a fixed four-byte INT, while kind, titan and ticks are VarInts.
            ByteBufCodecs.INT.encode(buf, p.id);
            ByteBufCodecs.DOUBLE.encode(buf, p.x);
            ByteBufCodecs.DOUBLE.encode(buf, p.y);
            ByteBufCodecs.DOUBLE.encode(buf, p.z);
            ByteBufCodecs.FLOAT.encode(buf, p.vx);
            ByteBufCodecs.FLOAT.encode(buf, p.vy);
            ByteBufCodecs.FLOAT.encode(buf, p.vz);
            // The decoder below relies on Java evaluating constructor arguments left to right, so
            // its reads follow exactly this order.
            ByteBufCodecs.VAR_INT.encode(buf, p.ticks);
        },
        buf -> new DarkPharaohFxPayload(
            ByteBufCodecs.VAR_INT.decode(buf),
            ByteBufCodecs.VAR_INT.decode(buf),
            ByteBufCodecs.INT.decode(buf),
            ByteBufCodecs.DOUBLE.decode(buf),
            ByteBufCodecs.DOUBLE.decode(buf),
            ByteBufCodecs.DOUBLE.decode(buf),
            ByteBufCodecs.FLOAT.decode(buf),
            ByteBufCodecs.FLOAT.decode(buf),
            ByteBufCodecs.FLOAT.decode(buf),
            ByteBufCodecs.VAR_INT.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final DarkPharaohFxPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // CLIENT ONLY
            DarkPharaohFxClient.receive(payload);
        });
    }
}
