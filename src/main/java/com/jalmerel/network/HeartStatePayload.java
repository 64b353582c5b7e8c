/*
 * Server-to-client heart status, an active flag and three counters, sent through a composite codec
 * and applied on the client thread by HeartClient.update.
 */
package com.jalmerel.network;

import com.jalmerel.client.HeartClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HeartStatePayload(boolean active, int instability, int remaining, int duration) implements CustomPacketPayload {
    /**
     * Ready-made inactive state: every counter zero except duration, which is 1.
     */
    public static final HeartStatePayload INACTIVE = new HeartStatePayload(false, 0, 0, 1);
    public static final Type<HeartStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "heart_state"));
    /**
     * Wire order is active as a boolean, then instability, remaining and duration as var-ints; the
     * constructor reference receives them in that order.
     */
    public static final StreamCodec<ByteBuf, HeartStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, HeartStatePayload::active, ByteBufCodecs.VAR_INT, HeartStatePayload::instability,
            ByteBufCodecs.VAR_INT, HeartStatePayload::remaining, ByteBufCodecs.VAR_INT, HeartStatePayload::duration, HeartStatePayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(HeartStatePayload payload, IPayloadContext context) { context.enqueueWork(() -> HeartClient.update(payload)); }
}
