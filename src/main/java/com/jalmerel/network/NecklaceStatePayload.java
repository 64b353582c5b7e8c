/*
 * Carries one player's necklace state from server to client in a fixed field order and passes it
 * to NecklaceClient.update on the client game thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.NecklaceClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The server's view of one player's necklace state, handed to
 * {@link NecklaceClient} on arrival.
 */
public record NecklaceStatePayload(boolean active, int remaining, int duration,
                                   int count, int cap, int command,
                                   String necklace) implements CustomPacketPayload {

    /**
     * A ready-made payload for a player with no active necklace: every counter is 0 except
     * duration, which is 1, and the necklace name is empty.
     */
    public static final NecklaceStatePayload INACTIVE = new NecklaceStatePayload(false, 0, 1, 0, 0, 0, "");

    public static final Type<NecklaceStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "necklace_state"));

    /**
     * The encoder and the decoder must keep exactly the same field order; swapping two VAR_INT
     * lines on one side only would silently mix up values. VAR_INT uses fewer bytes for small
     * non-negative numbers, so a remaining of 100 takes one byte, while a negative value takes
     * five.
     */
    public static final StreamCodec<ByteBuf, NecklaceStatePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.BOOL.encode(buf, p.active);
                ByteBufCodecs.VAR_INT.encode(buf, p.remaining);
                ByteBufCodecs.VAR_INT.encode(buf, p.duration);
                ByteBufCodecs.VAR_INT.encode(buf, p.count);
                ByteBufCodecs.VAR_INT.encode(buf, p.cap);
                ByteBufCodecs.VAR_INT.encode(buf, p.command);
                ByteBufCodecs.STRING_UTF8.encode(buf, p.necklace);
            },
            buf -> new NecklaceStatePayload(
                    ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf)
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(NecklaceStatePayload payload, IPayloadContext context) {
        // Runs the update on the client's main thread rather than the network thread.
        context.enqueueWork(() -> NecklaceClient.update(payload));
    }
}
