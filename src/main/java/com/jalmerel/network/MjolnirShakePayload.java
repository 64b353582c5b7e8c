/*
 * Tells the client to shake the screen. The packet carries one float strength, which is passed
 * unchanged to `MjolnirClient` on the main thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.MjolnirClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: shake the screen with the given `strength`. */
public record MjolnirShakePayload(float strength) implements CustomPacketPayload {

    public static final Type<MjolnirShakePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "mjolnir_shake"));

    /**
     * The strength is written as a fixed four-byte FLOAT, and the decoder reads back exactly that
     * one value.
     */
    public static final StreamCodec<ByteBuf, MjolnirShakePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> ByteBufCodecs.FLOAT.encode(buf, p.strength),
            buf -> new MjolnirShakePayload(ByteBufCodecs.FLOAT.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Deferred with `enqueueWork` so the shake is applied on the main client thread, not the
     * network thread.
     */
    public static void handle(MjolnirShakePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> MjolnirClient.shake(payload.strength()));
    }
}
