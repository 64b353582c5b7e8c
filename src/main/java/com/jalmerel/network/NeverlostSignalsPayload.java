/*
 * Sends a duration and a list of nearby signals from server to client, capped at MAX_SIGNALS, and
 * passes them to NeverlostClient.receive on the client game thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.NeverlostClient;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Nearby Neverlost signals sent to the client and handed to
 * {@link NeverlostClient}; each signal carries an entity id.
 */
public record NeverlostSignalsPayload(int duration, List<Entry> entries) implements CustomPacketPayload {

    /** The most signals written to or read from the wire. */
    public static final int MAX_SIGNALS = 16;

    /** One signal: its position, tier, entity id and delay. */
    public record Entry(float x, float y, float z, int tier, int entityId, int delay) {}

    public static final Type<NeverlostSignalsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "neverlost_signals"));

    public static final StreamCodec<ByteBuf, NeverlostSignalsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Entries beyond the cap are dropped on send: 20 entries become the first 16, and
                // the count written is 16, so the decoder reads exactly what was written.
                int n = Math.min(p.entries.size(), MAX_SIGNALS);
                ByteBufCodecs.VAR_INT.encode(buf, p.duration);
                ByteBufCodecs.VAR_INT.encode(buf, n);
                for (int i = 0; i < n; i++) {
                    Entry e = p.entries.get(i);
                    ByteBufCodecs.FLOAT.encode(buf, e.x);
                    ByteBufCodecs.FLOAT.encode(buf, e.y);
                    ByteBufCodecs.FLOAT.encode(buf, e.z);
                    ByteBufCodecs.VAR_INT.encode(buf, e.tier);
                    // The entity id is a fixed four-byte INT, while tier and delay use VAR_INT.
                    ByteBufCodecs.INT.encode(buf, e.entityId);
                    ByteBufCodecs.VAR_INT.encode(buf, e.delay);
                }
            },
            buf -> {
                int duration = ByteBufCodecs.VAR_INT.decode(buf);
                // The count is clamped again on read, so a stream that claims 40 entries still
                // yields at most 16, and the list is sized to the clamped count.
                int n = Math.min(MAX_SIGNALS, ByteBufCodecs.VAR_INT.decode(buf));
                List<Entry> entries = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // Java evaluates constructor arguments left to right, so the six decode calls
                    // consume x, y, z, tier, entityId and delay in the order the encoder wrote
                    // them.
                    entries.add(new Entry(ByteBufCodecs.FLOAT.decode(buf), ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf)));
                }
                return new NeverlostSignalsPayload(duration, entries);
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(NeverlostSignalsPayload payload, IPayloadContext context) {
        // Hands the decoded payload to the client on its main thread.
        context.enqueueWork(() -> NeverlostClient.receive(payload));
    }
}
